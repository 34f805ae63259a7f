package am.net.socket;

import am.imsdk.t.DTLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every request sent over the IM socket. send() builds the body, stamps the sender uid,
 * send time and sequence id, frames it and queues it on SocketManager. The reply comes back
 * through ResponseTask: onResult and receiveEndCallback, or onError and failedCallback.
 */
public abstract class SocketCommand {
    public enum ErrorResult {
        NoRecv, Failed, RecvError, SendFailed
    }

    public interface FailedCallback {
        void onCommonFailed(ErrorResult errorResult, long errorCode, JSONObject json)
                throws JSONException;
    }

    public interface ReceiveEndCallback {
        void onRecvEnd(JSONObject json) throws JSONException;
    }

    /**
     * Header byte offsets: 0 length, 2 cmd type, 4 version, 6 sequence id, 8 error code, 12 uid,
     * 20 compress.
     */
    static final int HEADER_SIZE = 24;
    private static final int VERSION = 1;
    // seconds SocketManager waits for the reply before failing with NoRecv
    private static final long TIMEOUT = 15;
    /**
     * Shared by all commands, and read and written only under the SocketCommand.class lock.
     */
    private static int lastSequenceID = 0;

    protected int commandCode;
    protected JSONObject body = new JSONObject();
    public FailedCallback failedCallback;
    public ReceiveEndCallback receiveEndCallback;

    private long senderUid;
    private long sendTime;
    private int sequenceID;
    private String jsonString = "";
    /**
     * Null until prepare builds the frame, so getLength needs prepare to have run.
     */
    private byte[] buffer;

    public void buildBody() throws JSONException {
    }

    public void onResult(JSONObject result) {
    }

    public void onError(long resultCode, JSONObject json) {
    }

    public void onStart() {
    }

    public void onEnd() {
    }

    // call by main thread
    public final void send() {
        try {
            // A body that fails to build is logged and dropped: no onStart, no onEnd, and nothing
            // is queued.
            prepare();
        } catch (Exception e) {
            DTLog.e(getClass().getSimpleName() + " build error: " + e);
            return;
        }
        onStart();
        // onStart runs before queueing, so it comes before any result callback.
        SocketManager.getInstance().sendCommand(this);
    }

    final void prepare() throws JSONException, UnsupportedEncodingException {
        buildBody();
        // ResponseTask checks the reply against the uid stamped here, not against the uid at reply
        // time.
        senderUid = SocketManager.getInstance().getUid();
        // Seconds, not milliseconds.
        sendTime = System.currentTimeMillis() / 1000;
        synchronized (SocketCommand.class) {
            // Cycles through 1..65535 and never gives 0, which marks a server push. For example,
            // 65535 % 65535 + 1 = 1.
            lastSequenceID = lastSequenceID % 65535 + 1;
            sequenceID = lastSequenceID;
        }
        jsonString = body.toString();
        buffer = buildFrame(commandCode, sequenceID, senderUid, jsonString);
    }

    /**
     * A frame as SocketManager.parseRecvBuffer reads it: the 24-byte big-endian header (length,
     * cmd type, version, sequence id, error code 0, uid, compress 0), then the UTF-8 JSON.
     */
    static byte[] buildFrame(int cmdType, int sequenceID, long uid, String json)
            throws UnsupportedEncodingException {
        byte[] data = json.getBytes("UTF8");
        byte[] frame = new byte[HEADER_SIZE + data.length];
        // The length counts header and body, e.g. 30 JSON bytes give 54. Only its low 16 bits fit
        // in the two bytes.
        putNumber(frame, 0, 2, frame.length);
        putNumber(frame, 2, 2, cmdType);
        putNumber(frame, 4, 2, VERSION);
        putNumber(frame, 6, 2, sequenceID);
        // Bytes 8-11 (error code) and 20-23 (compress) stay 0 from the new array.
        putNumber(frame, 12, 8, uid);
        System.arraycopy(data, 0, frame, HEADER_SIZE, data.length);
        return frame;
    }

    private static void putNumber(byte[] frame, int offset, int size, long value) {
        // Writes the low size bytes of value big-endian, last byte first, so 0x1234 in 2 bytes
        // gives 0x12 0x34. Higher bytes are dropped.
        for (int i = size - 1; i >= 0; --i) {
            frame[offset + i] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Called when no reply came in time and no failedCallback is set.
     */
    final void notifyNoRecv() {
        DTLog.w(getClass().getSimpleName() + " NoRecv");
        onEnd();
    }

    /**
     * Called when the connection failed and no failedCallback is set.
     */
    final void notifyFail() {
        DTLog.w(getClass().getSimpleName() + " Failed");
        onEnd();
    }

    public final long getTimeout() {
        return TIMEOUT;
    }

    public final long getSendTime() {
        return sendTime;
    }

    public final long getSenderUid() {
        return senderUid;
    }

    public final int getCmdType() {
        return commandCode;
    }

    public final int getSequenceID() {
        return sequenceID;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final int getLength() {
        return buffer.length;
    }

    public final String getJsonString() {
        return jsonString;
    }
}
