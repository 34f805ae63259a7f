package imtest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.command.CommandFactory;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.sdk.core.app.env.AppEnv;
import imsdk.data.IMMyself;
import imstub.StubServer;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stub server on free ports and points the SDK's settings at it; waits by running the
 * main looper, whose clock follows real time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestCase {
    protected static final String APP_KEY = "testappkey";
    protected StubServer server;
    protected Application app;

    @Before
    public void startStub() throws Exception {
        server = new StubServer(0, 0);
        server.start();
        app = RuntimeEnvironment.getApplication();
        AppEnv.setContext(app);
        Properties settings = AppEnv.getProperties();
        settings.setProperty("im_port", String.valueOf(server.tcpPort()));
        settings.setProperty("file_host", "http://127.0.0.1:" + server.httpPort());
        settings.setProperty("community_host", "http://127.0.0.1:" + server.httpPort());
        // a new server knows none of the users the app-wide user map remembers
        IMUsersMgr.newInstance();
        AppEnv.setContext(null);
    }

    @After
    public void stopStub() {
        // one process, one SDK: leave no session for the next test
        if (AppEnv.getContext() != null) {
            IMMyself.logout();
            CommandFactory.getInstance().closeSocket();
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Listener that records the outcome of one action. */
    protected static class Result implements IMMyself.OnActionListener {
        public volatile Boolean ok;
        public volatile String error;

        public void onSuccess() {
            ok = true;
        }

        public void onFailure(String error) {
            this.error = error;
            ok = false;
        }
    }

    protected Result await(Result result) throws Exception {
        waitFor(() -> result.ok != null);
        return result;
    }

    /** Inits the SDK, registers the user and waits until logged in. */
    protected void registerAndLogin(String cid, String password) throws Exception {
        assertTrue(IMMyself.init(app, APP_KEY, null));
        IMMyself.setCustomUserID(cid);
        IMMyself.setPassword(password);
        Result result = await(new Result() {
            {
                IMMyself.register(10, this);
            }
        });
        assertTrue(result.error, result.ok);
    }
}
