/*
 * Maintains one framed socket connection through the native IMProtocol calls, and moves commands
 * and replies between the main thread and worker threads. Address lookups run on background
 * threads and store their results in SdkEnvironment. The connect logic then walks a list of
 * candidate "host:port" addresses until one connects. The main thread queues commands in
 * sendQueue, and a send thread connects, starts a receive thread and writes each command after
 * parking it in pendingQueue. The receive thread fills recvBuffer and parses frames, and replies,
 * pushes, failures and status changes are all posted back through AppEnv's handler. The lock field
 * guards status and the thread references, and each queue is guarded by its own monitor.
 */
package am.net.socket;

import am.core.jni.IMProtocol;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.sdk.core.app.env.AppEnv;
import am.sdk.core.config.SdkEnvironment;

import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the push-handler lookup and assign the shared instance field, since nothing
 * here creates one.
 */
public abstract class SocketManager {
    /**
     * Only read here; getInstance logs and returns null until a subclass stores an instance.
     */
    protected static volatile SocketManager instance = null;

    private boolean initialized = false;
    private String sisDomainName = "";
    private String sisDefaultAddress = "";
    private String privateDomainName = "";
    private String preferredAddress = "";
    private String lastAddress = "";
    private String currentIMAddress = "";
    private String imAddress = "";
    private long recvTimeout = 0;

    /**
     * Compared at delivery time against each command's sender uid, so failures of commands queued
     * under an earlier uid are dropped silently.
     */
    long uid = 0;
    private long lastTryConnectTime = 0;

    /**
     * Guards status, sendThread and lastRecvThread; the worker loops recheck sendThread under it
     * after every blocking native call.
     */
    Object lock = new Object();
    /**
     * The one live connection attempt; a worker that finds this no longer points at its own
     * thread, or finds it closed, stops.
     */
    SendThread sendThread = null;
    /**
     * Kept so the next send loop can join the previous receive thread before it opens a new
     * connection.
     */
    private Thread lastRecvThread = null;

    private Status status = Status.None;

    /**
     * Fixed receive capacity; parseRecvBuffer treats any frame whose header length exceeds it as
     * corrupt and reconnects.
     */
    int recvBufferSize = 3072;
    byte[] recvBuffer = new byte[recvBufferSize];
    int recvBufferContentSize = 0;

    /**
     * Commands waiting for the send thread; also the monitor that the send loop waits on and
     * sendCommand notifies.
     */
    private ArrayList sendQueue = new ArrayList();
    /**
     * Commands already handed to the socket, waiting for a reply matched by type and sequence ID,
     * or for a timeout sweep.
     */
    private ArrayList pendingQueue = new ArrayList();


    /**
     * Does not create an instance; callers get null if no subclass has assigned one.
     */
    public static SocketManager getInstance() {
        if (instance == null) {
            DTLog.e("sSingleton is null");
        }
        return instance;
    }

    public final Status getStatus() {
        synchronized (lock) {
            return status;
        }
    }

    /**
     * The early return compares before taking the lock, so the check and the write are not atomic.
     * Entering Connected saves the address that worked as the default and cancels the connect
     * watchdog. Each change is posted as "SOCKET_UPDATED" on the main thread.
     */
    private void setStatus(Status newStatus) {
        if (getStatus() == newStatus) {
            return;
        }

        synchronized (lock) {
            status = newStatus;
        }

        if (newStatus == Status.Connected) {
            SdkEnvironment.getInstance().defaultAddress = currentIMAddress;
            SdkEnvironment.getInstance().saveFile();
            AppEnv.removeCallbacks(checkConnectTask);
        }

        DTLog.d("newStatus:" + newStatus.toString());
        AppEnv.getHandler().post(new Runnable() {
            public void run() {
                DTNotificationCenter.getInstance().postNotification("SOCKET_UPDATED");
            }
        });
    }

    private synchronized boolean isReady() {
        return false;
    }

    public final void setSisDefaultAddress(String defaultAddress) {
        sisDefaultAddress = defaultAddress;
    }

    private String getSisDefaultAddress() {
        return sisDefaultAddress;
    }

    public final void setSisDomainName(String domainName) {
        sisDomainName = domainName;
    }

    private String getSisDomainName() {
        return sisDomainName;
    }

    public final void setPrivateDomainName(String domainName) {
        privateDomainName = domainName;
    }

    private String getPrivateDomainName() {
        return privateDomainName;
    }

    public final void setPreferredAddress(String newPrefAddr) {
        preferredAddress = newPrefAddr;
    }

    public final String getPreferredAddress() {
        return preferredAddress;
    }

    private void setLastAddress(String newLastAddr) {
        lastAddress = newLastAddr;
    }

    private String getLastAddress() {
        return lastAddress;
    }

    private String getCurrentIMAddress() {
        return currentIMAddress;
    }

    public final String getImAddress() {
        return imAddress;
    }

    public final void setImAddress(String address) {
        imAddress = address;
    }

    /**
     * Needs both the SIS domain and its default address set, or it logs and does nothing. The DNS
     * lookups run on a new thread, and connectSis is called at the end whatever the lookups
     * return.
     */
    public final void resolveSisAddresses() {
        DTLog.d("===begin runSIS");
        if (sisDomainName.length() == 0) {
            DTLog.e("mSISDomainName is null");
            return;
        }

        if (sisDefaultAddress.length() == 0) {
            DTLog.e("mSISDefaultAddress is null");
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                InetAddress inetAddress = null;
                try {
                    inetAddress = InetAddress.getByName(sisDomainName);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    if (AppEnv.isNetworkAvailable()) {
                        DTLog.d("sis==network is ok , but host is unknow " + sisDomainName);
                    }
                }

                String address = "";
                if (inetAddress != null) {
                    address = inetAddress.getHostAddress();
                }

                // A successful lookup stores "ip:18000" and clears the saved default IM address,
                // so the next address choice does not reuse it; a failed lookup leaves the stored
                // values as they were.
                if (address.length() > 0) {
                    SdkEnvironment.getInstance().sisAddress = address + ":18000";
                    SdkEnvironment.getInstance().defaultAddress = "";
                    SdkEnvironment.getInstance().saveFile();
                    DTLog.d("sis==sis domain name " + sisDomainName + " to ip:"
                            + SdkEnvironment.getInstance().sisAddress);
                } else {
                    DTLog.d("sis==Failed transfer sis domain name " + sisDomainName
                            + " to IP Address");
                }

                // Without a private domain only the SIS step runs, and connectSis uses whatever
                // sisAddress is now stored.
                if (privateDomainName.length() == 0) {
                    DTLog.e("mDomainName is null");
                    connectSis();
                    return;
                }

                inetAddress = null;
                try {
                    inetAddress = InetAddress.getByName(privateDomainName);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    if (AppEnv.isNetworkAvailable()) {
                        DTLog.d("sis==network is ok , but host is unknow " + privateDomainName);
                    }
                }

                String imAddress = "";
                if (inetAddress != null) {
                    imAddress = inetAddress.getHostAddress();
                }
                DTLog.d("sis==imAddress: " + imAddress);

                if (imAddress.length() > 0) {
                    SdkEnvironment.getInstance().imAddress = imAddress + ":443";
                    SdkEnvironment.getInstance().saveFile();
                    DTLog.d("sis==domain name " + privateDomainName + " to ip:"
                            + SdkEnvironment.getInstance().imAddress);
                } else {
                    DTLog.d("sis==Failed transfer sis domain name " + privateDomainName
                            + " to IP Address");
                }

                connectSis();
            }

        }).start();

    }

    /**
     * Prefers the resolved sisAddress and falls back to the configured default. The chosen value
     * must split on ':' into exactly two parts with a non-empty host and a nonzero port before a
     * SisConnectTask thread starts.
     */
    public final void connectSis() {
        String address;

        if (SdkEnvironment.getInstance().sisAddress.length() > 0) {
            address = SdkEnvironment.getInstance().sisAddress;
        } else {
            if (sisDefaultAddress.length() == 0) {
                DTLog.e("mSISDefaultAddress is null");
                return;
            }

            address = sisDefaultAddress;
        }

        if (address.length() == 0) {
            DTLog.e("currentSISAddress is null");
            return;
        }

        String[] array = address.split(":");
        if (array.length != 2) {
            DTLog.e("address.length != 2 , address=" + address);
            return;
        }

        String ipAddress = array[0];
        int port = Integer.parseInt(array[1]);

        if (ipAddress.length() == 0) {
            DTLog.e("ipAddress != null");
            return;
        }

        if (port == 0) {
            DTLog.e("port == 0");
            return;
        }

        new Thread(new SisConnectTask(this, ipAddress, port)).start();
    }

    /**
     * Resolves only the private domain on a new thread, and afterwards clears the saved default,
     * SIS address and IP list, so the next address choice falls back to imAddress or the preferred
     * address.
     */
    public final void resolvePrivateSis() {
        DTLog.d("===begin runPrivateSIS");
        new Thread(new Runnable() {
            public void run() {
                // With no private domain every stored address is wiped, imAddress included.
                if (privateDomainName.length() == 0) {
                    DTLog.d("mDomainName is null");

                    SdkEnvironment.getInstance().imAddress = "";
                    SdkEnvironment.getInstance().defaultAddress = "";
                    SdkEnvironment.getInstance().sisAddress = "";
                    SdkEnvironment.getInstance().ipList.clear();
                    SdkEnvironment.getInstance().saveFile();

                    return;
                }

                InetAddress inetAddress = null;
                try {
                    inetAddress = InetAddress.getByName(privateDomainName);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    if (AppEnv.isNetworkAvailable()) {
                        DTLog.d("sis==network is ok , but host is unknow " + privateDomainName);
                    }
                }

                String address = "";
                if (inetAddress != null) {
                    address = inetAddress.getHostAddress();
                }
                DTLog.d("runPrivateSIS==imAddress: " + address);

                if (address.length() > 0) {
                    if (getPreferredAddress().length() > 0) {
                        String[] array = getPreferredAddress().split(":");
                        SdkEnvironment.getInstance().imAddress = address + ":" + array[1];
                    } else {
                        SdkEnvironment.getInstance().imAddress = address;
                    }
                    SdkEnvironment.getInstance().saveFile();
                    DTLog.d("runPrivateSIS==domain name " + privateDomainName + " to ip:"
                            + SdkEnvironment.getInstance().imAddress);
                } else {
                    DTLog.d("runPrivateSIS==Failed transfer sis domain name " + privateDomainName
                            + " to IP Address");
                }

                SdkEnvironment.getInstance().defaultAddress = "";
                SdkEnvironment.getInstance().sisAddress = "";
                SdkEnvironment.getInstance().ipList.clear();
                SdkEnvironment.getInstance().saveFile();
            }

        }).start();
    }

    public final void setRecvTimeout(long timeoutSec) {
        recvTimeout = timeoutSec;
    }

    public final long getRecvTimeout() {
        return recvTimeout;
    }

    public final void setUid(long newUid) {
        uid = newUid;
    }

    public final long getUid() {
        return uid;
    }

    // call by main thread
    public final void sendCommand(final SocketCommand cmd) {
        // Only the main thread may enqueue. Commands sent while not Connected are dropped here,
        // and fail as a command the connection lost does.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            DTLog.e("Looper.myLooper() != Looper.getMainLooper()");
            return;
        }

        if (getStatus() != Status.Connected) {
            DTLog.e("getStatus() != DTSocketStatus.Connected");
            if (cmd != null) {
                AppEnv.getHandler().post(new Runnable() {
                    public void run() {
                        if (cmd.failedCallback != null) {
                            try {
                                cmd.failedCallback.onCommonFailed(
                                        SocketCommand.ErrorResult.Failed, 0, new JSONObject());
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }
                        } else {
                            cmd.notifyFail();
                        }
                    }
                });
            }
            return;
        }

        // A null command still runs the timeout sweep and wakes the send thread.
        if (cmd != null) {
            synchronized (sendQueue) {
                sendQueue.add(cmd);
            }
        }

        // Each send is also a chance to fail pending commands that have outlived their timeout.
        checkRecvTimeouts();

        DTLog.d("notifyAll");
        synchronized (sendQueue) {
            sendQueue.notifyAll();
        }

        // Schedules one more timeout sweep a second after this command's own timeout, so the
        // command is still failed if no later traffic triggers a sweep; the sweep fails only
        // commands more than their timeout old, in whole seconds.
        if (cmd != null) {
            AppEnv.getHandler().postDelayed(new Runnable() {
                public void run() {
                    checkRecvTimeouts();
                }
            }, (cmd.getTimeout() + 1) * 1000L);
        }
    }

    /**
     * Fails every pending command whose age in whole seconds exceeds its timeout, and does nothing
     * while AppEnv has no context. Callbacks run later on the handler thread, but the command
     * leaves pendingQueue now, so a late reply no longer matches it.
     */
    private void checkRecvTimeouts() {
        if (AppEnv.getContext() == null) {
            DTLog.e("DTAppEnv.getContext() == null");
            return;
        }
        synchronized (pendingQueue) {
            // Walks from the end so that remove(i) does not shift any entry that is still to be
            // visited.
            int i = pendingQueue.size() - 1;
            while (i >= 0) {
                final SocketCommand cmd = (SocketCommand) pendingQueue.get(i);
                // Example: sent at second 100 with timeout 10, the command is failed at second 111
                // (diff 11) but not at 110 (diff 10).
                long diff = (System.currentTimeMillis() / 1000) - cmd.getSendTime();
                if (diff > cmd.getTimeout()) {
                    AppEnv.getHandler().post(new Runnable() {
                        public void run() {
                            DTLog.d("DTSocket NoRecv1:" + cmd.getClass().getSimpleName());

                            // The uid is read when the runnable runs, so a uid change between the
                            // sweep and delivery suppresses the callback.
                            if (cmd.getSenderUid() != uid) {
                                DTLog.e("cmd.getSenderUID() != mUID，mUID=" + uid);
                                return;
                            }

                            if (cmd.failedCallback != null) {
                                try {
                                    cmd.failedCallback.onCommonFailed(
                                            SocketCommand.ErrorResult.NoRecv, 0, new JSONObject());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    DTLog.e("cmd.mOnCommonFailedListener.onCommonFailed error!");
                                }
                                return;
                            }

                            cmd.notifyNoRecv();
                        }
                    });

                    pendingQueue.remove(i);
                }
                i -= 1;
            }
        }
    }

    /**
     * Run by the connect watchdog three units after a send thread starts; once Connected it does
     * nothing, since setStatus cancels the watchdog anyway.
     */
    private void retryConnecting() {
        if (getStatus() != Status.Connecting) {
            return;
        }
        reconnectWithNextIMAddress();
    }

    /**
     * Drops the current connection and tries the next candidate from rotateIMAddress. When the
     * list is used up it starts again from the first candidate, but no sooner than ten seconds
     * after the last full start.
     */
    private void reconnectWithNextIMAddress() {
        DTLog.d("reconnectWithNextIMAddress");

        // Both timers are cleared first so an older watchdog or delayed reconnect cannot start a
        // second attempt.
        AppEnv.removeCallbacks(reconnectTask);
        AppEnv.removeCallbacks(checkConnectTask);

        closeSubThreads();
        // A dropped connection is Connecting again, so observers of SOCKET_UPDATED see the drop.
        setStatus(Status.Connecting);

        // Moves currentIMAddress one step along the candidate list, or sets it to null past the
        // last entry.
        rotateIMAddress();

        if (currentIMAddress != null) {
            startSendThread();
        } else {
            // Zero means chooseIMAddress has never run, so there is no cycle to restart from.
            if (lastTryConnectTime == 0) {
                DTLog.e("mLastTryConnectTime == 0");
                return;
            }

            // wait at least 10 seconds before starting over from the first address
            long now = System.currentTimeMillis() / 1000;
            long delta = now - lastTryConnectTime;
            if (delta > 10) {
                chooseIMAddress();
                if (currentIMAddress == null) {
                    DTLog.e("mCurrentIMAddress == null");
                    return;
                }
                startSendThread();
            } else {
                // Example: a cycle that started 4 seconds ago is retried through reconnect after
                // the remaining 6.
                AppEnv.postDelayed(10 - delta, reconnectTask);
            }
        }
    }

    /**
     * Connect watchdog: posted by startSendThread and removed by setStatus(Connected) or by either
     * reconnect path.
     */
    Runnable checkConnectTask = new Runnable() {
        public void run() {
            retryConnecting();
        }
    };

    /**
     * Scheduled by the cycle back-off and by parseRecvBuffer on a bad header; it runs a full
     * reconnect from the first address.
     */
    private Runnable reconnectTask = new Runnable() {
        public void run() {
            reconnect();
        }
    };

    /**
     * Builds the candidates in order: the ipList entries, then the default, IM and preferred
     * addresses, each moved to the end and not duplicated. Example: ipList [A, B], default B, IM C
     * gives [A, B, C]; the current address A becomes B, C becomes null, and an address not in the
     * list becomes A.
     */
    private void rotateIMAddress() {
        ArrayList array = new ArrayList();

        if (SdkEnvironment.getInstance().ipList.size() > 0) {
            for (Object e : SdkEnvironment.getInstance().ipList) {
                array.add((String) e);
            }
        }

        if (SdkEnvironment.getInstance().defaultAddress.length() > 0) {
            array.remove(SdkEnvironment.getInstance().defaultAddress);
            array.add(SdkEnvironment.getInstance().defaultAddress);
        }

        if (SdkEnvironment.getInstance().imAddress.length() > 0) {
            array.remove(SdkEnvironment.getInstance().imAddress);
            array.add(SdkEnvironment.getInstance().imAddress);
        }

        if (getPreferredAddress().length() > 0) {
            array.remove(getPreferredAddress());
            array.add(getPreferredAddress());
        }

        // With no candidates, currentIMAddress is left unchanged.
        if (array.size() <= 0) {
            DTLog.e("array.size() <= 0");
            return;
        }

        int index = array.indexOf(currentIMAddress);
        if (index == -1) {
            currentIMAddress = (String) array.get(0);
            return;
        }

        index++;

        // Null marks that every candidate has been tried; reconnectWithNextIMAddress acts on it.
        if (index == array.size()) {
            currentIMAddress = null;
            return;
        }

        if (index >= array.size()) {
            DTLog.e("index >= array.size()");
            return;
        }

        currentIMAddress = (String) array.get(index);

        if (currentIMAddress.length() <= 0) {
            DTLog.e("mCurrentIMAddress.length() <= 0");
            return;
        }

        if (!currentIMAddress.contains(":")) {
            DTLog.e("!mCurrentIMAddress.contains(:) , mCurrentIMAddress=" + currentIMAddress);
            return;
        }
    }

    /**
     * Fails every queued and pending command with Failed and resets the receive buffer, but does
     * not close the send thread or change status; callers do those themselves.
     */
    private void failPendingCommands() {
        recvBufferContentSize = 0;
        recvBuffer = new byte[recvBufferSize];

        synchronized (sendQueue) {
            for (Object msg : sendQueue) {
                final SocketCommand cmd = (SocketCommand) msg;
                AppEnv.getHandler().post(new Runnable() {
                    public void run() {
                        // The same uid rule as the timeout sweep: commands from another sender are
                        // dropped without a callback.
                        if (cmd.getSenderUid() != uid) {
                            DTLog.e("cmd.getSenderUID() != mUID，mUID=" + uid);
                            return;
                        }

                        if (cmd.failedCallback != null) {
                            try {
                                cmd.failedCallback.onCommonFailed(
                                        SocketCommand.ErrorResult.Failed, 0, new JSONObject());
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }
                        } else {
                            cmd.notifyFail();
                        }
                    }
                });
            }

            sendQueue.clear();
        }

        synchronized (pendingQueue) {
            for (Object msg : pendingQueue) {
                final SocketCommand cmd = (SocketCommand) msg;
                AppEnv.getHandler().post(new Runnable() {
                    public void run() {
                        if (cmd.getSenderUid() != uid) {
                            DTLog.e("cmd.getSenderUID() != mUID，mUID=" + uid);
                            return;
                        }

                        if (cmd.failedCallback != null) {
                            try {
                                cmd.failedCallback.onCommonFailed(
                                        SocketCommand.ErrorResult.Failed, 0, new JSONObject());
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }
                        } else {
                            cmd.notifyFail();
                        }
                    }
                });
            }

            pendingQueue.clear();
        }
    }

    /**
     * Starts again from the first candidate address. The order matters: closeSocket resets to None
     * and fails commands, then the status is set to Connecting, and only then does a new send
     * thread start, so a fast connect's Connected is not overwritten.
     */
    public final void reconnect() {
        DTLog.d("reconnect");
        AppEnv.removeCallbacks(reconnectTask);
        AppEnv.removeCallbacks(checkConnectTask);
        closeSocket();
        setStatus(Status.Connecting);
        resetAndStart();
    }

    /**
     * Starts a fresh cycle; chooseIMAddress also records the cycle's start time used by the
     * ten-second back-off.
     */
    private void resetAndStart() {
        chooseIMAddress();
        startSendThread();
    }

    /**
     * Body of the receive thread. Each pass reads into the free tail of recvBuffer, then parses
     * every complete frame. It exits quietly once it is no longer the receive thread of the
     * current open sendThread, and on a read error it hands recovery to the main thread.
     */
    private void runRecvLoop() {
        DTLog.d("recvThread");

        while (true) {
            DTLog.d("begin RecvIMSDK");
            // The check is repeated around every blocking or long step because close and
            // replacement happen on other threads while this one is inside the native call.
            synchronized (lock) {
                if (sendThread == null
                        || sendThread.getRecvThread() != Thread.currentThread()
                        || sendThread.isClosed()) {
                    break;
                }
            }
            // Reads at most the free space: with 1000 bytes buffered, up to 2072 more are
            // requested at offset 1000.
            int recvSize = IMProtocol.RecvIMSDK(recvBuffer, recvBufferContentSize,
                    recvBufferSize - recvBufferContentSize);
            DTLog.d("end RecvIMSDK");
            DTLog.d("TCP recvSize:" + recvSize + " offset:" + recvBufferContentSize + " size:"
                    + (recvBufferSize - recvBufferContentSize));

            synchronized (lock) {
                if (sendThread == null
                        || sendThread.getRecvThread() != Thread.currentThread()
                        || sendThread.isClosed()) {
                    break;
                }
            }
            // A zero or negative count ends the connection. The main thread closes the send thread
            // and tries the next address, and the shown code fails no commands on this path.
            if (recvSize <= 0) {
                synchronized (lock) {
                    if (sendThread == null
                            || sendThread.getRecvThread() != Thread.currentThread()) {
                        break;
                    }
                }

                AppEnv.getHandler().post(new Runnable() {
                    public void run() {
                        DTLog.d("DTSocket RecvError");
                        synchronized (lock) {
                            if (sendThread == null) {
                                return;
                            }

                            sendThread.close();
                            sendThread = null;
                        }

                        reconnectWithNextIMAddress();
                    }
                });

                break;
            }

            synchronized (lock) {
                if (sendThread == null
                        || sendThread.getRecvThread() != Thread.currentThread()
                        || sendThread.isClosed()) {
                    break;
                }
            }
            // The bytes are appended to whatever partial frame is left from earlier reads.
            recvBufferContentSize += recvSize;

            parseRecvBuffer();

            synchronized (lock) {
                if (sendThread == null
                        || sendThread.getRecvThread() != Thread.currentThread()
                        || sendThread.isClosed()) {
                    break;
                }
            }
        }

    }

    /**
     * Body of the send thread: it parses currentIMAddress, connects, starts the receive thread,
     * then drains sendQueue until it is replaced, closed, or a send fails. It returns early
     * without reconnecting if the address is missing, malformed or has a non-positive port.
     */
    private void runSendLoop() {
        if (currentIMAddress == null) {
            DTLog.e("mCurrentIMAddress == null");
            return;
        }

        if (!currentIMAddress.contains(":")) {
            DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress=" + currentIMAddress);
            return;
        }
        // Only "host:port" with exactly one colon is accepted.
        String[] array = currentIMAddress.split(":");
        int port = 0;

        if (array.length != 2) {
            DTLog.e("arrayStrings.length != 2");
            return;
        }

        port = Integer.parseInt(array[1]);
        if (port <= 0) {
            DTLog.e("port <= 0");
            return;
        }

        // The last recv thread ends before a new connection exists, so a replaced one that has
        // passed its check cannot read from the new connection.
        Thread oldRecvThread;
        synchronized (lock) {
            oldRecvThread = lastRecvThread;
        }
        if (oldRecvThread != null) {
            try {
                oldRecvThread.join();
            } catch (InterruptedException e) {
                return;
            }
        }

        synchronized (lock) {
            if (sendThread == null || sendThread.isClosed()) {
                return;
            }

            if (SendThread.currentThread() != sendThread) {
                return;
            }
        }

        // Blocking native connect; the ownership check after it discards the result if this thread
        // was replaced meanwhile.
        int result = IMProtocol.InitIMSDK(array[0], port);

        synchronized (lock) {
            if (sendThread == null || sendThread.isClosed()) {
                return;
            }

            if (SendThread.currentThread() != sendThread) {
                return;
            }
        }

        // A negative result closes this attempt on the main thread. While still Connecting, the
        // next address is tried; otherwise commands are failed and status goes back to None.
        if (result < 0) {
            AppEnv.getHandler().post(new Runnable() {
                public void run() {
                    DTLog.d("InitIMSDK failed");
                    synchronized (lock) {
                        if (sendThread == null) {
                            return;
                        }

                        sendThread.close();
                        sendThread = null;
                    }

                    // This writes the status field directly rather than through setStatus, so this
                    // change posts no SOCKET_UPDATED.
                    synchronized (lock) {
                        if (status == Status.Connecting) {
                            reconnectWithNextIMAddress();
                        } else {
                            failPendingCommands();
                            status = Status.None;
                        }
                    }
                }
            });

            return;
        }

        synchronized (lock) {
            if (sendThread == null || sendThread.isClosed()) {
                return;
            }

            if (SendThread.currentThread() != sendThread) {
                return;
            }
        }

        DTLog.d("connected");
        // Saves this address as the default and cancels the connect watchdog.
        setStatus(Status.Connected);

        // Created before the ownership check but started only after it is registered, so a receive
        // loop's first check always finds itself as sendThread's receive thread.
        RecvThread recvThread = new RecvThread(new Runnable() {
            public void run() {
                runRecvLoop();
            }
        });

        synchronized (lock) {
            if (sendThread == null || sendThread.isClosed()) {
                return;
            }

            if (SendThread.currentThread() != sendThread) {
                return;
            }

            // Recorded in two places: sendThread lets the receive loop verify it is current, and
            // lastRecvThread lets the next send loop join it.
            sendThread.setRecvThread(recvThread);
            lastRecvThread = recvThread;
        }

        recvThread.start();
        // Takes commands in FIFO order, one at a time under the queue monitor, so a send never
        // blocks sendCommand.
        while (true) {
            SocketCommand cmd = null;
            synchronized (sendQueue) {
                if (sendQueue.size() > 0) {
                    cmd = (SocketCommand) sendQueue.get(0);
                    sendQueue.remove(0);
                }
            }

            if (cmd == null) {
                synchronized (lock) {
                    if (sendThread == null || sendThread.isClosed()) {
                        break;
                    }

                    if (sendThread != SendThread.currentThread()) {
                        break;
                    }
                }

                // The thread sleeps until sendCommand calls notifyAll. The queue is checked again
                // under the lock, so a command added since the empty check is not left waiting.
                synchronized (sendQueue) {
                    try {
                        if (sendQueue.isEmpty()) {
                            sendQueue.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }

                continue;
            }

            // Returning here ends the send loop with the connection still open and the command
            // neither pending nor failed.
            byte[] buffer = cmd.getBuffer();
            if (buffer == null) {
                DTLog.e("buffer == null");
                return;
            }

            if (buffer.length == 0) {
                DTLog.e("buffer.length == 0");
                return;
            }

            // Command type 0 is also what parseRecvBuffer rejects as a corrupt frame, so it is
            // never sent.
            if (cmd.getCmdType() == 0) {
                DTLog.e("cmd.getCmdTypeValue() == 0");
                return;
            }

            DTLog.d("TCP Send CmdType:" + cmd.getClass().getSimpleName() + " "
                    + cmd.getCmdType() + "\n TCP Send Json:" + cmd.getJsonString());

            // Only the first getLength() bytes of the buffer are written.
            int length = cmd.getLength();
            synchronized (lock) {
                if (sendThread == null || sendThread.isClosed()) {
                    break;
                }

                if (sendThread != SendThread.currentThread()) {
                    break;
                }
            }

            // The command waits in pendingQueue before it is sent, so a reply that arrives before
            // SendIMSDK returns still finds it.
            synchronized (pendingQueue) {
                pendingQueue.add(cmd);
            }

            // Zero is taken as success; a thrown exception is not expected from the native call.
            result = IMProtocol.SendIMSDK(buffer, 0, length);
            DTLog.d("TCP length:" + length);
            DTLog.d("TCP Send Result:" + result);
            final SocketCommand errorCmd = cmd;
            synchronized (lock) {
                if (sendThread == null || sendThread.isClosed()) {
                    break;
                }

                if (sendThread != Thread.currentThread()) {
                    break;
                }
            }
            // A nonzero send result tears down the connection and moves on to the next address.
            // Every queued and pending command fails, and the command that failed to send gets its
            // own failure callback as well.
            if (result != 0) {
                synchronized (pendingQueue) {
                    pendingQueue.remove(cmd);
                }
                AppEnv.getHandler().post(new Runnable() {
                    public void run() {
                        DTLog.d("DTSocket send error 2");
                        synchronized (lock) {
                            if (sendThread == null) {
                                DTLog.w("sendThread == null");
                                return;
                            }

                            sendThread.close();
                            sendThread = null;
                        }

                        if (errorCmd == null) {
                            DTLog.e("errorCmd == null");
                            return;
                        }
                        failPendingCommands();
                        reconnectWithNextIMAddress();

                        if (errorCmd.getSenderUid() != uid) {
                            DTLog.e("errorCmd.getSenderUID() != mUID，mUID=" + uid);
                            return;
                        }

                        if (errorCmd.failedCallback != null) {
                            try {
                                errorCmd.failedCallback.onCommonFailed(
                                        SocketCommand.ErrorResult.Failed, 0, new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            errorCmd.notifyFail();
                        }
                    }
                });

                break;
            }

        }
    }

    private void startSendThread() {
        DTLog.d("startSendThread");

        synchronized (lock) {
            if (sendThread != null) {
                return;
            }
        }

        synchronized (lock) {
            sendThread = new SendThread(new Runnable() {
                public void run() {
                    runSendLoop();
                }
            });
            sendThread.start();
        }

        DTLog.d("======Try connect " + currentIMAddress);

        AppEnv.removeCallbacks(checkConnectTask);
        AppEnv.postDelayed(3, checkConnectTask);
    }

    /**
     * Responses are delivered on the handler thread through ResponseTask.
     */
    private void postResult(Response response) {
        AppEnv.getHandler().post(new ResponseTask(this, response));
    }

    /**
     * Filled by parseRecvBuffer: json stays null for a header-only frame, and errorCode is the
     * header's 32-bit error field.
     */
    final class Response {

        public long errorCode;
        public String json;
        public SocketCommand command;
    }

    /**
     * Maps a pushed command type to its handler; returning null makes parseRecvBuffer skip that
     * frame.
     */
    public abstract CmdPush findPushCmd(int cmdTypeValue);

    /**
     * Called only from the receive loop. Each pass decodes one big-endian header, checks it, and
     * dispatches the frame as a reply when the sequence ID is nonzero and as a push otherwise. It
     * then shifts the rest of the buffer down, and stops when fewer than a header's bytes, or less
     * than the whole frame, remain.
     */
    final void parseRecvBuffer() {
        while (recvBufferContentSize >= SocketCommand.HEADER_SIZE) {
            // 24-byte header: length, cmd type, version, sequence id, error code, uid, compress
            int length = 0;
            // Big-endian: bytes 0x01 0x2C give 1 × 256 + 44 = 300; the length counts the header as
            // well as the JSON body.
            for (int i = 0; i < 2; ++i) {
                length <<= 8;
                length += recvBuffer[0 + i] & 0xFF;
            }
            int cmdTypeValue = 0;
            for (int i = 0; i < 2; ++i) {
                cmdTypeValue <<= 8;
                cmdTypeValue += recvBuffer[2 + i] & 0xFF;
            }
            int version = 0;
            for (int i = 0; i < 2; ++i) {
                version <<= 8;
                version += recvBuffer[4 + i] & 0xFF;
            }
            int sequenceID = 0;
            for (int i = 0; i < 2; ++i) {
                sequenceID <<= 8;
                sequenceID += recvBuffer[6 + i] & 0xFF;
            }

            long errorCode = 0;
            for (int i = 0; i < 4; ++i) {
                errorCode <<= 8;
                errorCode += recvBuffer[8 + i] & 0xFF;
            }
            // This local uid shadows the field and is only logged.
            long uid = 0;
            for (int i = 0; i < 8; ++i) {
                uid <<= 8;
                uid += recvBuffer[12 + i] & 0xFF;
            }
            long compress = 0;
            for (int i = 0; i < 4; ++i) {
                compress <<= 8;
                compress += recvBuffer[20 + i] & 0xFF;
            }

            DTLog.d("===length:" + length + " cmdTypeValue:" + cmdTypeValue + " version:"
                    + version + " sequenceID:" + sequenceID + " errorCode:" + errorCode + " uid:"
                    + uid + " compress:" + compress);
            // The header checks that fail schedule an immediate full reconnect and leave the bytes
            // in place; the reconnect's close resets the buffer.
            if (length > recvBufferSize) {
                DTLog.e(cmdTypeValue + " DTSocket recv error: length>" + recvBufferSize);
                AppEnv.removeCallbacks(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);
                return;
            }

            if (version > 10) {
                DTLog.e(cmdTypeValue + " DTSocket recv error: version>10");
                AppEnv.removeCallbacks(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);
                return;
            }

            if (length == 0) {
                DTLog.e(cmdTypeValue + " DTSocket recv error: length=0");
                AppEnv.removeCallbacks(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);
                return;
            }

            if (length < SocketCommand.HEADER_SIZE) {
                DTLog.e(cmdTypeValue + " DTSocket recv error: length<24");
                AppEnv.removeCallbacks(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);
                return;
            }

            if (cmdTypeValue == 0) {
                DTLog.e(cmdTypeValue + " DTSocket recv error: cmdTypeValue=0");
                AppEnv.removeCallbacks(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);
                return;
            }

            // A frame that is not fully read yet is left for the next read.
            if (length > recvBufferContentSize) {
                DTLog.w(cmdTypeValue + " DTSocket recv error: length > mRecvBufferContentSize");
                return;
            }

            String json;
            try {
                // The body is the bytes after the 24-byte header: a length of 300 gives 276 bytes
                // of UTF-8 JSON.
                json = new String(recvBuffer, SocketCommand.HEADER_SIZE,
                        length - SocketCommand.HEADER_SIZE, "UTF8");
            } catch (UnsupportedEncodingException error) {
                error.printStackTrace();
                DTLog.e(error.getMessage());
                DTLog.d(error.toString());
                return;
            }

            final int cmdValue = cmdTypeValue;
            DTLog.d(cmdTypeValue + " DTSocket recv Code: " + errorCode + " \n recv Json:" + json);

            // A reply is matched to the first pending command with the same type and sequence ID.
            // A reply with no match is consumed and dropped.
            if (sequenceID > 0) {
                SocketCommand cmd = null;
                synchronized (pendingQueue) {
                    for (Object msg : pendingQueue) {
                        SocketCommand pendingCmd = (SocketCommand) msg;
                        if (pendingCmd.getCmdType() == cmdValue
                                && pendingCmd.getSequenceID() == sequenceID) {
                            cmd = pendingCmd;
                            pendingQueue.remove(pendingCmd);
                            break;
                        }
                    }
                }

                if (cmd != null) {
                    Response response = new Response();
                    // A header-only reply leaves json null instead of an empty string.
                    if (length > SocketCommand.HEADER_SIZE) {
                        response.json = json;
                    }

                    response.errorCode = errorCode;

                    response.command = cmd;

                    postResult(response);
                }
            } else {
                // Sequence ID 0 marks a server push that no sent command is waiting for.
                CmdPush cmdPush = findPushCmd(cmdValue);
                if (cmdPush == null) {
                    DTLog.e("cmdPush == null");
                    // The frame is dropped, so the frames after it are still parsed.
                    recvBufferContentSize -= length;
                    System.arraycopy(recvBuffer, length, recvBuffer, 0, recvBufferContentSize);
                    continue;
                }

                JSONObject jsonObject;
                try {
                    if (json.length() > 0) {
                        jsonObject = new JSONObject(json);
                    } else {
                        jsonObject = new JSONObject();
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                    DTLog.e(String.format("%s json:%s", error.getMessage(), json));
                    // A push whose JSON fails to parse is dropped like one with no handler.
                    recvBufferContentSize -= length;
                    System.arraycopy(recvBuffer, length, recvBuffer, 0, recvBufferContentSize);
                    continue;
                }

                // For pushes the header's error field is reused as a parameter: a positive value
                // selects the two-argument onRecv.
                final long pushParam = errorCode;

                AppEnv.getHandler().post(new Runnable() {
                    public void run() {
                        DTLog.d("OnRecv Push:" + cmdPush.getClass().getSimpleName());
                        DTLog.d("OnRecv Push:" + json);
                        try {
                            if (pushParam > 0) {
                                cmdPush.onRecv(pushParam, jsonObject);
                            } else {
                                cmdPush.onRecv(jsonObject);
                            }
                        } catch (JSONException error) {
                            error.printStackTrace();
                            DTLog.e(String.format("%s cmdPush.onRecv error!",
                                    error.getMessage()));
                        }
                    }
                });
            }

            // After the earlier length check this holds only if the buffer changed concurrently;
            // returning keeps the frame bytes.
            if (recvBufferContentSize < length) {
                DTLog.w("mRecvBufferContentSize < length");
                return;
            }

            // Example: 500 bytes buffered and a 300-byte frame move bytes 300 to 499 to the front
            // and leave 200.
            int diff = recvBufferContentSize - length;
            if (diff > 0) {
                for (int i = 0; i < diff; ++i) {
                    recvBuffer[i] = recvBuffer[length + i];
                }

                recvBufferContentSize = diff;
            } else {
                recvBufferContentSize = 0;
            }
        }
    }

    /**
     * Picks the first address of a new cycle by priority: the first ipList entry, then the saved
     * default, then imAddress, then the preferred address. It also stamps lastTryConnectTime in
     * seconds. A malformed pick is logged but still kept, and the send loop then refuses it.
     */
    private void chooseIMAddress() {
        currentIMAddress = null;
        lastTryConnectTime = System.currentTimeMillis() / 1000;
        // A non-empty ipList always wins, even over a saved default that connected before.
        if (SdkEnvironment.getInstance().ipList.size() > 0) {
            currentIMAddress = (String) SdkEnvironment.getInstance().ipList.get(0);
            if (currentIMAddress.length() == 0) {
                DTLog.e("mCurrentIMAddress.length() == 0");
                return;
            }

            if (!currentIMAddress.contains(":")) {
                DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress=" + currentIMAddress);
                return;
            }

            return;
        }

        if (SdkEnvironment.getInstance().defaultAddress.length() > 0) {
            currentIMAddress = SdkEnvironment.getInstance().defaultAddress;
            if (currentIMAddress.length() == 0) {
                DTLog.e("mCurrentIMAddress.length() == 0");
                return;
            }

            if (!currentIMAddress.contains(":")) {
                DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress=" + currentIMAddress);
                return;
            }

            return;
        }

        if (SdkEnvironment.getInstance().imAddress.length() > 0) {
            currentIMAddress = SdkEnvironment.getInstance().imAddress;
            if (currentIMAddress.length() == 0) {
                DTLog.e("mCurrentIMAddress.length() == 0");
                return;
            }

            if (!currentIMAddress.contains(":")) {
                DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress=" + currentIMAddress);
                return;
            }

            return;
        }

        // The last resort may be empty, which leaves currentIMAddress as "" rather than null.
        currentIMAddress = getPreferredAddress();
        if (currentIMAddress.length() == 0) {
            DTLog.e("mCurrentIMAddress.length() == 0");
            return;
        }

        if (!currentIMAddress.contains(":")) {
            DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress=" + currentIMAddress);
            return;
        }
    }

    /**
     * Closes the connection and reports None; a manager already at None is left alone, with no
     * notification.
     */
    public final void closeSocket() {
        DTLog.d("checkCloseSocket");
        if (getStatus() == Status.None) {
            return;
        }
        closeSubThreads();
        setStatus(Status.None);
    }

    /**
     * Closes and forgets the send thread, resets the receive buffer and fails every queued and
     * pending command. Status is not changed; callers set it afterwards. It does nothing at None
     * or when no send thread exists, and then commands stay queued.
     */
    final void closeSubThreads() {
        DTLog.d("checkCloseSubThreads");
        if (getStatus() == Status.None) {
            DTLog.e("getStatus() == DTSocketStatus.None");
            return;
        }

        synchronized (lock) {
            if (sendThread == null) {
                return;
            }
            sendThread.close();
            sendThread = null;
        }

        // The partial frame of the old connection must not be parsed together with the new
        // connection's bytes.
        recvBufferContentSize = 0;
        recvBuffer = new byte[recvBufferSize];

        synchronized (sendQueue) {
            for (Object msg : sendQueue) {
                final SocketCommand cmd = (SocketCommand) msg;
                AppEnv.getHandler().post(new Runnable() {
                    public void run() {
                        // Failure callbacks go out only for commands from the current uid, read
                        // when each runnable runs.
                        if (cmd.getSenderUid() != uid) {
                            DTLog.e("cmd.getSenderUID() != mUID，mUID=" + uid);
                            return;
                        }

                        if (cmd.failedCallback != null) {
                            try {
                                cmd.failedCallback.onCommonFailed(
                                        SocketCommand.ErrorResult.Failed, 0, new JSONObject());
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }
                        } else {
                            cmd.notifyFail();
                        }
                    }
                });
            }

            sendQueue.clear();
        }

        synchronized (pendingQueue) {
            for (Object msg : pendingQueue) {
                final SocketCommand cmd = (SocketCommand) msg;
                AppEnv.getHandler().post(new Runnable() {
                    public void run() {
                        if (cmd.getSenderUid() != uid) {
                            DTLog.e("cmd.getSenderUID() != mUID，mUID=" + uid);
                            return;
                        }

                        if (cmd.failedCallback != null) {
                            try {
                                cmd.failedCallback.onCommonFailed(
                                        SocketCommand.ErrorResult.Failed, 0, new JSONObject());
                            } catch (JSONException error) {
                                error.printStackTrace();
                            }
                        } else {
                            cmd.notifyFail();
                        }
                    }
                });
            }

            pendingQueue.clear();
        }
    }

    /**
     * Connection states, kept in the lock-guarded status field; every change made through
     * setStatus is announced as SOCKET_UPDATED.
     */
    public enum Status {
        None(0), Connecting(1), Connected(2);
        private final int value;

        Status(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }
    }
}
