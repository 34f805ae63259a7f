/*
 * Checks the customer-service module against the stub server. It covers the agent list, single
 * agent lookups, agent login and service-number queries. Each test logs in through
 * registerAndLogin, waits for the module to initialize, then starts an asynchronous SDK call and
 * polls with waitFor until a listener has stored its outcome. `forget` empties an entry of
 * IMCustomerServiceMgr's private map by reflection, so the next lookup has to go to the server. A
 * Peer opens a second connection as another account, to send messages the SDK must receive.
 */
package imsdk.data.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import imsdk.data.IMMyself;
import imtest.Peer;
import imtest.StubTestCase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 26 and 27: the customer-service agents of stubs/service.json, and its service numbers. */
public class CustomerServiceJobsTest extends StubTestCase {
    /** The agent's info, or the error, that requesting the agent gives. */
    private Object request(String id) throws Exception {
        // Both callbacks write the same slot, so the caller tells the outcome apart by type: an
        // info object on success, a String on failure.
        final Object[] result = new Object[1];
        IMSDKCustomerService.request(id, 10, new IMMyself.OnActionResultListener() {
            public void onSuccess(Object info) {
                result[0] = info;
            }

            public void onFailure(String error) {
                result[0] = error;
            }
        });
        // waitFor polls from the test thread while the listener runs on the SDK's side, so the
        // slot is only read once it is non-null.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void agentListAfterLoginAndRequestingOne() throws Exception {
        registerAndLogin("client", "secret1");
        // The agent list is filled asynchronously after login, so getList is only read once
        // isInitialized turns true.
        waitFor(IMSDKCustomerService::isInitialized);
        // List equality compares order as well, so the agents must come back in this order.
        assertEquals(Arrays.asList("kefu001", "kefu002"), IMSDKCustomerService.getList());
        assertEquals("Bob", IMSDKCustomerService.getCustomerServiceInfo("kefu002").getNickName());

        // The cast only holds if onSuccess fired; an error String here would surface as a
        // ClassCastException.
        IMSDKCustomerService.IMCustomerServiceInfo agent = (IMSDKCustomerService.IMCustomerServiceInfo) request("kefu001");
        assertEquals("kefu001", agent.getID());
        assertEquals("alice@support.example", agent.getEmail());

        // an agent logs in as one, and not as a common user
        IMMyself.logout();
        IMMyself.setCustomUserID("kefu001");
        IMMyself.setPassword("kefu001pw");
        // The instance initializer starts the login with this Result as its listener, and await
        // blocks until the Result has an outcome.
        Result common = await(new Result() {
            {
                // Login kind 0 is refused for an agent's ID, with the error checked next.
                IMMyself.login(0, this);
            }
        });
        assertEquals("CustomUserID isn't Common-User Account", common.error);
        Result asAgent = await(new Result() {
            {
                // The same ID and password succeed with login kind 1.
                IMMyself.login(1, this);
            }
        });
        assertTrue(asAgent.error, asAgent.ok);
    }

    /** Drops the agent from the app's list, as for one the deployment added after the app synced it. */
    private static void forget(String cid) throws Exception {
        // The map is keyed by UID, so the custom ID is first mapped through getUID on the same
        // manager instance.
        Field infos = IMCustomerServiceMgr.class.getDeclaredField("mCSInfos");
        infos.setAccessible(true);
        ((Map<?, ?>) infos.get(IMCustomerServiceMgr.getInstance())).remove(IMCustomerServiceMgr.getInstance().getUID(cid));
    }

    @Test
    public void agentsNotInTheAppsListAreLookedUp() throws Exception {
        registerAndLogin("newcomer", "secret1");
        waitFor(IMSDKCustomerService::isInitialized);
        // This runs after initialization; done earlier, the initial sync would put the agent back.
        forget("kefu001");
        assertEquals("Alice", ((IMSDKCustomerService.IMCustomerServiceInfo) request("kefu001")).getNickName());

        // a text from an agent the app doesn't know yet
        forget("kefu002");
        // A copy-on-write list, because the listener adds from the SDK's thread while the test
        // thread checks isEmpty and reads.
        List<String> texts = new CopyOnWriteArrayList<>();
        IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
            public void onReceiveText(String text, String from, long time) {
                texts.add(from + ": " + text);
            }

            public void onReceiveSystemText(String text, long time) {
            }
        });
        // Try-with-resources closes the peer's connection even when an assertion fails.
        try (Peer agent = new Peer(server.tcpPort(), "kefu002", "kefu002pw")) {
            // Built the way the SDK sends a user message: the numeric UID of the receiver, a
            // Normal type and store set.
            JSONObject text = new JSONObject().put("touid", IMPrivateMyself.getInstance().getUID())
                    .put("content", "how can I help").put("type", UserMsgType.Normal.getValue()).put("store", true);
            // An error code of 0 means the stub accepted and forwarded the message.
            assertEquals(0, agent.call(CommandType.IM_CMD_IM_SEND_USER_MSG, text).errorCode);
            // The SDK has to resolve the forgotten sender before it can report the text with the
            // custom ID "kefu002".
            waitFor(() -> !texts.isEmpty());
            assertEquals("kefu002: how can I help", texts.get(0));
        }
    }

    /**
     * One object serves both listener types; Java picks the onSuccess overload by its argument, a
     * single info or a list.
     */
    private static class Numbers implements IMSDKCustomerService.OnGetServiceNumberInfoListener,
            IMSDKCustomerService.OnGetBatchServiceNumberInfoListener {
        /**
         * Volatile, because the callbacks write from another thread while waitFor polls from the
         * test thread.
         */
        volatile IMServiceNumberInfo one;
        volatile List<IMServiceNumberInfo> batch;
        volatile String error;

        public void onSuccess(IMServiceNumberInfo result) {
            one = result;
        }

        public void onSuccess(List<IMServiceNumberInfo> result) {
            batch = result;
        }

        public void onFailure(String error) {
            this.error = error;
        }
    }

    private Numbers one(String id) throws Exception {
        Numbers n = new Numbers();
        IMSDKCustomerService.getServiceNumberInfo(id, n);
        // Stops waiting on either outcome, so a refusal returns with `error` set and `one` null.
        waitFor(() -> n.one != null || n.error != null);
        return n;
    }

    @Test
    public void serviceNumbersFoundAndUnknownOnesRefused() throws Exception {
        // Connecting once and closing creates "plainuser" on the server as an ordinary account,
        // for the refusal at the end.
        new Peer(server.tcpPort(), "plainuser", "secret1").close();
        registerAndLogin("reader", "secret1");
        assertEquals("Daily News", one("news001").one.getServiceName());

        Numbers n = new Numbers();
        IMSDKCustomerService.getBatchServiceNumberInfo(Arrays.asList("help001", "news001"), n);
        waitFor(() -> n.batch != null || n.error != null);
        // The error text is the assertion message, so a failed batch shows why instead of a
        // NullPointerException on size.
        assertEquals(n.error, 2, n.batch.size());
        assertEquals("Help Desk", n.batch.get(0).getServiceName());
        assertEquals("news001", n.batch.get(1).getServiceId());
        // The UID is filled in by the server, so a non-zero value shows the entry came back
        // complete.
        assertTrue(n.batch.get(1).getUid() != 0);

        // an unknown id, and a user that is not a service number
        assertEquals("ServiceID don't Exist", one("nosuch001").error);
        // An existing user that is not a service number gets the same error as an unknown ID.
        assertEquals("ServiceID don't Exist", one("plainuser").error);
    }
}
