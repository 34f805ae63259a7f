package am.net.socket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.command.CommandFactory;
import am.imsdk.command.session.HeartbeatRequest;
import am.sdk.core.app.env.AppEnv;
import am.sdk.core.config.SdkEnvironment;
import imstub.Frame;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The frame rules every job rests on, against a scripted server. */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {
    private ServerSocket listener;
    private Socket server;
    private SocketManager manager;
    private final List<String> events = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port.
        listener = new ServerSocket(0);
        AppEnv.setContext(RuntimeEnvironment.getApplication());
        SdkEnvironment.initialize();
        manager = CommandFactory.getInstance();
        manager.setPreferredAddress("127.0.0.1:" + listener.getLocalPort());
        manager.reconnect();
        // accept blocks until reconnect has opened the connection.
        server = listener.accept();
        // Waits up to 20 s for the manager to report Connected.
        idleUntil(() -> manager.getStatus() == SocketManager.Status.Connected);
    }

    @After
    public void close() throws Exception {
        manager.closeSocket();
        server.close();
        listener.close();
    }

    private interface Check {
        boolean done();
    }

    /** Runs the main looper, its clock in step with real time, for up to 20 seconds. */
    private void idleUntil(Check check) throws Exception {
        // 1000 steps of 20 ms give the 20 s; each step advances the looper clock and lets the
        // socket threads run.
        for (int i = 0; i < 1000 && !check.done(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private SocketCommand send() {
        final SocketCommand cmd = new HeartbeatRequest();
        // Successes are logged as "seq json" and failures as "result code json", so each assertion
        // can tell them apart.
        cmd.receiveEndCallback = json -> events.add(cmd.getSequenceID() + " " + json);
        cmd.failedCallback = (result, code, json) -> events.add(result + " " + code + " " + json);
        cmd.send();
        return cmd;
    }

    private byte[] reply(SocketCommand cmd, int cmdType, long errorCode, String key) throws Exception {
        return new Frame(cmdType, cmd.getSequenceID(), errorCode, 0, new JSONObject().put("k", key)).encode();
    }

    @Test
    public void partialFrameWaitsAndTwoFramesInOneReadBothArrive() throws Exception {
        SocketCommand a = send();
        SocketCommand b = send();
        InputStream in = server.getInputStream();
        // Both requests must be read off the socket before the replies are written.
        Frame.read(in);
        Frame.read(in);
        byte[] first = reply(a, a.getCmdType(), 0, "a");
        byte[] second = reply(b, b.getCmdType(), 0, "b");
        // The first 10 bytes, short of the 24-byte header, go alone. The rest is the first frame's
        // tail joined to the whole second frame.
        byte[] rest = new byte[first.length - 10 + second.length];
        System.arraycopy(first, 10, rest, 0, first.length - 10);
        System.arraycopy(second, 0, rest, first.length - 10, second.length);
        OutputStream out = server.getOutputStream();
        out.write(first, 0, 10);
        out.flush();
        // The pause lets the reader see the 10 bytes as a separate read.
        Thread.sleep(100);
        out.write(rest);
        idleUntil(() -> events.size() == 2);
        assertEquals(a.getSequenceID() + " {\"k\":\"a\"}", events.get(0));
        assertEquals(b.getSequenceID() + " {\"k\":\"b\"}", events.get(1));
    }

    @Test
    public void replyIsMatchedOnCmdTypeAndSequenceAndErrorCodeFails() throws Exception {
        SocketCommand cmd = send();
        Frame.read(server.getInputStream());
        OutputStream out = server.getOutputStream();
        // A reply carrying the next command type must not reach this command.
        out.write(reply(cmd, cmd.getCmdType() + 1, 0, "wrong type"));
        out.write(reply(cmd, cmd.getCmdType(), 100, "refused"));
        idleUntil(() -> events.size() > 0);
        // Gives a wrongly matched reply time to show up before the events are counted.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertEquals("RecvError 100 {\"k\":\"refused\"}", events.get(0));
    }

    @Test
    public void pushWithNoHandlerOrBadJsonIsDroppedAndLaterFramesArrive() throws Exception {
        SocketCommand cmd = send();
        Frame.read(server.getInputStream());
        byte[] badJson = new Frame(0x1002, 0, 0, 0, new JSONObject().put("k", "x")).encode();
        // Offset 24 is the first body byte, so the JSON no longer parses.
        badJson[24] = '!';
        OutputStream out = server.getOutputStream();
        out.write(new Frame(0x1fff, 0, 0, 0, new JSONObject()).encode());
        out.write(badJson);
        // This reply comes after two dropped frames and must still reach the command.
        out.write(reply(cmd, cmd.getCmdType(), 0, "after"));
        idleUntil(() -> events.size() > 0);
        assertEquals(cmd.getSequenceID() + " {\"k\":\"after\"}", events.get(0));
    }

    @Test
    public void commandWithNoReplyFailsWithNoRecv() throws Exception {
        send();
        Frame.read(server.getInputStream());
        idleUntil(() -> events.size() > 0);
        // No reply ever comes; idling moves the looper clock on until the command gives up.
        assertEquals("NoRecv 0 {}", events.get(0));
    }

    @Test
    public void commandSentWhileNotConnectedFails() throws Exception {
        // A command sent with the socket closed fails as Failed, with code 0.
        manager.closeSocket();
        send();
        idleUntil(() -> events.size() > 0);
        assertEquals("Failed 0 {}", events.get(0));
    }
}
