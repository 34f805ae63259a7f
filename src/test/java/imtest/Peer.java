package imtest;

import am.imsdk.command.CommandType;
import imstub.Frame;

import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A second user, speaking the frame protocol to the stub directly (the SDK holds one user).
 */
public class Peer implements AutoCloseable {
    private final Socket socket;
    private final BlockingQueue<Frame> replies = new LinkedBlockingQueue<>();
    private final BlockingQueue<Frame> pushes = new LinkedBlockingQueue<>();
    private int seq;
    public long uid;

    public Peer(int port, String cid, String password) throws Exception {
        socket = new Socket("127.0.0.1", port);
        Thread reader = new Thread(() -> {
            try {
                InputStream in = socket.getInputStream();
                Frame f;
                while ((f = Frame.read(in)) != null) {
                    (f.seq == 0 ? pushes : replies).add(f);
                }
            } catch (Exception e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        JSONObject account = new JSONObject().put("cid", cid).put("password", password);
        Frame reply = call(CommandType.IM_CMD_USER_REGISTER, account);
        if (reply.errorCode == 9) { // an account of the stub's data: log in
            reply = call(CommandType.IM_CMD_USER_LOGIN, account);
        }
        uid = reply.body.getLong("uid");
    }

    /** Sends a request and returns its reply frame. */
    public synchronized Frame call(CommandType type, JSONObject body) throws Exception {
        Frame request = new Frame(type.getValue(), ++seq, 0, uid, body);
        socket.getOutputStream().write(request.encode());
        Frame reply = replies.poll(10, TimeUnit.SECONDS);
        if (reply == null) {
            throw new AssertionError("no reply to " + type);
        }
        return reply;
    }

    /** The next push of this type, or null after 10 seconds. */
    public Frame push(CommandType type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Frame f;
        while ((f = pushes.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (f.cmdType == type.getValue()) {
                return f;
            }
        }
        return null;
    }

    /** A push of this type that has arrived, or null; doesn't wait. */
    public Frame poll(CommandType type) {
        for (Frame f : pushes) {
            if (f.cmdType == type.getValue() && pushes.remove(f)) {
                return f;
            }
        }
        return null;
    }

    public void close() throws Exception {
        socket.close();
    }
}
