package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import am.imsdk.command.CommandFactory;
import am.imsdk.command.CommandType;
import am.imsdk.facade.SdkInitializer;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMPrivateMyself;
import am.net.socket.SocketManager;
import am.sdk.core.app.env.AppEnv;
import am.sdk.core.config.SdkEnvironment;
import imsdk.data.group.IMMyselfGroup;
import imtest.Peer;
import imtest.StubTestCase;

import android.content.ContextWrapper;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 1 to 7: initialise, register, log in, auto-login, reconnect, log out, change password. */
public class AccountJobsTest extends StubTestCase {
    private Result login() throws Exception {
        return await(new Result() {
            {
                IMMyself.login(0, false, 10, this);
            }
        });
    }

    @Test
    public void initRefusesAnIllegalAppKeyAndTheInitializerConnects() throws Exception {
        assertFalse(IMMyself.init(app, "bad key", null));
        assertFalse(IMMyself.init(null, APP_KEY, null));

        SdkInitializer.initialize(app, APP_KEY);
        waitFor(() -> CommandFactory.getInstance().getStatus() == SocketManager.Status.Connected);
    }

    /** Settings naming a private SIS server: both initializers ask it for the IM addresses. */
    @Test
    public void privateSisSettingsAreAsked() throws Exception {
        Properties settings = AppEnv.getProperties();
        settings.setProperty("sis_domain", "sis.invalid"); // no lookup finds it: sis_ip is asked
        settings.setProperty("sis_ip", "127.0.0.1");
        settings.setProperty("sis_port", String.valueOf(server.tcpPort()));
        String stub = "127.0.0.1:" + server.tcpPort();
        try {
            assertTrue(IMMyself.init(app, APP_KEY, null));
            waitFor(() -> SdkEnvironment.getInstance().ipList.contains(stub));
            SdkEnvironment.getInstance().ipList.clear();
            SdkEnvironment.getInstance().saveFile();
            SdkInitializer.initialize(new ContextWrapper(app), APP_KEY);
            waitFor(() -> SdkEnvironment.getInstance().ipList.contains(stub));
        } finally {
            settings.remove("sis_domain");
            settings.remove("sis_ip");
            settings.remove("sis_port");
        }
    }

    @Test
    public void registerLogoutLoginAndWrongPassword() throws Exception {
        registerAndLogin("alice", "secret1");
        assertEquals(IMMyself.LoginStatus.Logined, IMMyself.getLoginStatus());

        IMMyself.logout();
        assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());

        IMMyself.setCustomUserID("alice");
        IMMyself.setPassword("wrong1");
        assertEquals("Wrong Password", login().error);

        IMMyself.setPassword("secret1");
        Result again = login();
        assertTrue(again.error, again.ok);
        assertTrue(IMMyself.isLogined());
    }

    @Test
    public void registeringATakenIdIsRefused() throws Exception {
        new Peer(server.tcpPort(), "bob", "secret1").close();
        assertTrue(IMMyself.init(app, APP_KEY, null));
        IMMyself.setCustomUserID("bob");
        IMMyself.setPassword("secret2");
        Result result = await(new Result() {
            {
                IMMyself.register(10, this);
            }
        });
        assertEquals("CustomUserID Already Exist", result.error);
    }

    @Test
    public void secondInitLogsInAutomatically() throws Exception {
        registerAndLogin("carol", "secret1");
        waitFor(() -> IMAppSettings.getInstance().mSetupID != 0);
        final boolean[] done = new boolean[1];
        assertTrue(IMMyself.init(new ContextWrapper(app), APP_KEY, new IMMyself.OnAutoLoginListener() {
            public void onAutoLoginBegan() {
            }

            public void onAutoLoginSuccess() {
                done[0] = true;
            }

            public void onAutoLoginFailure(boolean conflict) {
            }
        }));
        waitFor(() -> done[0]);
        assertEquals("carol", IMMyself.getCustomUserID());
        assertTrue(IMMyself.isLogined());
    }

    @Test
    public void droppedConnectionLogsInAgainAndConflictLogsOut() throws Exception {
        registerAndLogin("dave", "secret1");
        // the groups are initialised by replies that come after the one to the setup ID request
        waitFor(IMMyselfGroup::isInitialized);
        final Boolean[] disconnected = new Boolean[1];
        IMMyself.setOnConnectionChangedListener(conflict -> disconnected[0] = conflict);
        server.disconnect(IMPrivateMyself.getInstance().getUID());
        // Reconnecting is reported as a disconnect without conflict, then the login comes back
        waitFor(() -> Boolean.FALSE.equals(disconnected[0]) && IMMyself.isLogined());

        // the same user logging in elsewhere pushes a conflict
        JSONObject account = new JSONObject().put("cid", "dave").put("password", "secret1");
        try (Peer other = new Peer(server.tcpPort(), "other", "secret1")) {
            assertEquals(0, other.call(CommandType.IM_CMD_USER_LOGIN, account).errorCode);
            waitFor(() -> Boolean.TRUE.equals(disconnected[0]));
        }
        assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
    }

    @Test
    public void changedPasswordRefusesTheOldOne() throws Exception {
        registerAndLogin("erin", "secret1");
        Result result = await(new Result() {
            {
                IMMyself.changePassword("secret1", "secret2", 10, this);
            }
        });
        assertTrue(result.error, result.ok);
        assertEquals("secret2", IMMyself.getPassword());

        IMMyself.logout();
        IMMyself.setPassword("secret1");
        assertEquals("Wrong Password", login().error);
        IMMyself.setPassword("secret2");
        assertTrue(login().ok);
        assertNotEquals("", IMMyself.getCustomUserID());

        // asked with no listener, the change is kept too
        IMMyself.changePassword("secret2", "secret3", null);
        waitFor(() -> "secret3".equals(IMMyself.getPassword()));
    }
}
