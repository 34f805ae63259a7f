package am.net.socket;

/**
 * The thread that reads frames from the native connection.
 */
final class RecvThread extends Thread {
    RecvThread(Runnable runnable) {
        // The name tells this thread apart in thread dumps and logs.
        super(runnable, "IMSDK-recv");
    }
}
