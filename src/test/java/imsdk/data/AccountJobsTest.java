package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import imtest.StubTestCase;

import org.junit.Test;

public class AccountJobsTest extends StubTestCase {
    @Test
    public void registerThenLogin() throws Exception {
        registerAndLogin("alice", "secret1");
        assertEquals(IMMyself.LoginStatus.Logined, IMMyself.getLoginStatus());
    }
}
