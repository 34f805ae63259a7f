/*
 * Tests custom user info: committing one's own, requesting another user's, and the data-changed
 * listeners that a request notifies. It also covers checking which custom user IDs exist, singly
 * and in a batch, even before login. Peers create the other accounts and set or read exinfo
 * through raw commands, so each SDK result is compared with what the stub server stores.
 */
package imsdk.data.customuserinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imtest.Peer;
import imtest.StubTestCase;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 20 and 21: custom user info, own and others', and whether custom user IDs exist. */
public class CustomUserInfoJobsTest extends StubTestCase {
    @Test
    public void customInfoCommittedAndRequested() throws Exception {
        try (Peer gina = new Peer(server.tcpPort(), "info_gina", "secret1")) {
            // The peer sets its exinfo through the raw command before the SDK user logs in, so the
            // later request has something to fetch.
            gina.call(CommandType.IM_CMD_USER_SET_INFO,
                    new JSONObject().put("exinfo", "{\"city\":\"Oslo\"}"));
            registerAndLogin("info_hank", "secret1");
            // Commit and get are only used once the module reports it is initialized.
            waitFor(IMMyselfCustomUserInfo::isInitialized);

            Result committed = await(new Result() {
                {
                    IMMyselfCustomUserInfo.commit("{\"age\":30}", this);
                }
            });
            assertTrue(committed.error, committed.ok);
            assertEquals("{\"age\":30}", IMMyselfCustomUserInfo.get());
            // The peer reads the SDK user's exinfo straight from the server by UID, which shows
            // that the commit reached the server and not only the local copy.
            JSONObject ask = new JSONObject().put("keys", new JSONArray().put("exinfo"))
                    .put("uidlist", new JSONArray().put(IMPrivateMyself.getInstance().getUID()));
            assertEquals("{\"age\":30}", gina.call(CommandType.IM_CMD_USER_GET_INFO, ask).body
                    .getJSONArray("infolist").getJSONObject(0).getString("exinfo"));

            final int[] changes = new int[1];
            // a listener that goes once it is told leaves the next one to be told
            IMSDK.OnDataChangedListener[] once = new IMSDK.OnDataChangedListener[1];
            // This listener removes itself while being notified; the count below checks that the
            // listener added after it is still notified.
            once[0] = () -> IMSDKCustomUserInfo.removeOnDataChangedListener(once[0]);
            IMSDKCustomUserInfo.addOnDataChangedListener("info_gina", once[0]);
            IMSDK.OnDataChangedListener listener = () -> changes[0]++;
            IMSDKCustomUserInfo.addOnDataChangedListener("info_gina", listener);
            Result requested = await(new Result() {
                {
                    IMSDKCustomUserInfo.request("info_gina", this);
                }
            });
            assertTrue(requested.error, requested.ok);
            assertEquals("{\"city\":\"Oslo\"}", IMSDKCustomUserInfo.get("info_gina"));
            assertEquals("info_gina", IMSDKCustomUserInfo.getIMUser("info_gina").getCustomUserID());
            // Exactly one notification for one request, and none lost to the self-removing
            // listener before it.
            assertEquals(1, changes[0]);
        }
    }

    /** The existing ID the check answers, or "none". */
    private String check(String customUserID) throws Exception {
        // A null answer is stored as "none", because a null slot means the callback has not run
        // yet.
        final String[] answer = new String[1];
        IMSDKCustomUserInfo.checkCustomUserIDExist(customUserID,
                new IMMyself.OnCheckCIDExistActionListener() {
                    public void onSuccess(String existing) {
                        answer[0] = existing == null ? "none" : existing;
                    }

                    public void onFailure(String error) {
                        throw new AssertionError(error);
                    }
                });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** Asked before login, the check connects by itself. */
    @Test
    public void existingAndUnknownCustomUserIDs() throws Exception {
        // Connecting once and closing creates the account whose existence is checked.
        new Peer(server.tcpPort(), "info_ivy", "secret1").close();
        // Only init, no login: the check must open the connection itself.
        assertTrue(IMMyself.init(app, APP_KEY, null));
        assertEquals("info_ivy", check("info_ivy"));
        assertEquals("none", check("info_nobody"));

        final Object[] many = new Object[1];
        // The batch answer lists only the IDs that exist; "info_nobody" is dropped from it.
        IMSDKCustomUserInfo.checkCustomUserIDExist(Arrays.asList("info_nobody", "info_ivy"),
                new IMMyself.OnBatchCheckCIDExistActionListener() {
                    public void onSuccess(List<String> existing) {
                        many[0] = existing;
                    }

                    public void onFailure(String error) {
                        many[0] = error;
                    }
                });
        waitFor(() -> many[0] != null);
        // Both callbacks write the slot, so an error String would make this comparison fail and
        // show the text.
        assertEquals(Arrays.asList("info_ivy"), many[0]);
    }
}
