package imsdk.data.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imsdk.data.IMMyself;
import imtest.Peer;
import imtest.StubTestCase;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 26 and 27: the customer-service agents of stubs/service.json, and its service numbers. */
public class CustomerServiceJobsTest extends StubTestCase {
    @Test
    public void agentListAfterLoginAndRequestingOne() throws Exception {
        registerAndLogin("client", "secret1");
        waitFor(IMSDKCustomerService::isInitialized);
        assertEquals(Arrays.asList("kefu001", "kefu002"), IMSDKCustomerService.getList());
        assertEquals("Bob", IMSDKCustomerService.getCustomerServiceInfo("kefu002").getNickName());

        final Object[] result = new Object[1];
        IMSDKCustomerService.request("kefu001", 10, new IMMyself.OnActionResultListener() {
            public void onSuccess(Object info) {
                result[0] = info;
            }

            public void onFailure(String error) {
                result[0] = error;
            }
        });
        waitFor(() -> result[0] != null);
        IMSDKCustomerService.IMCustomerServiceInfo agent = (IMSDKCustomerService.IMCustomerServiceInfo) result[0];
        assertEquals("kefu001", agent.getID());
        assertEquals("alice@support.example", agent.getEmail());
    }

    private static class Numbers implements IMSDKCustomerService.OnGetServiceNumberInfoListener,
            IMSDKCustomerService.OnGetBatchServiceNumberInfoListener {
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
        waitFor(() -> n.one != null || n.error != null);
        return n;
    }

    @Test
    public void serviceNumbersFoundAndUnknownOnesRefused() throws Exception {
        new Peer(server.tcpPort(), "plainuser", "secret1").close();
        registerAndLogin("reader", "secret1");
        assertEquals("Daily News", one("news001").one.getServiceName());

        Numbers n = new Numbers();
        IMSDKCustomerService.getBatchServiceNumberInfo(Arrays.asList("help001", "news001"), n);
        waitFor(() -> n.batch != null || n.error != null);
        assertEquals(n.error, 2, n.batch.size());
        assertEquals("Help Desk", n.batch.get(0).getServiceName());
        assertEquals("news001", n.batch.get(1).getServiceId());
        assertTrue(n.batch.get(1).getUid() != 0);

        // an unknown id, and a user that is not a service number
        assertEquals("ServiceID don't Exist", one("nosuch001").error);
        assertEquals("ServiceID don't Exist", one("plainuser").error);
    }
}
