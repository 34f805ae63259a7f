package am.net.socket;

import am.core.jni.IMProtocol;

/**
 * The thread that connects and sends. Its fields are read and written under SocketManager.lock.
 */
final class SendThread extends Thread {
    /**
     * Once true, nothing in this class sets it back.
     */
    private boolean closed = false;
    private Thread recvThread = null;

    SendThread(Runnable runnable) {
        super(runnable, "IMSDK-send");
    }

    /**
     * Marks the thread closed, closes the native connection so a blocked recv returns, and wakes
     * a send loop waiting on its queue.
     */
    void close() {
        // Set first, so the flag already reads true when IMProtocol.Close and interrupt wake the
        // other threads.
        closed = true;
        IMProtocol.Close();
        interrupt();
    }

    boolean isClosed() {
        return closed;
    }

    Thread getRecvThread() {
        return recvThread;
    }

    void setRecvThread(RecvThread thread) {
        recvThread = thread;
    }
}
