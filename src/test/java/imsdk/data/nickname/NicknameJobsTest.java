/*
 * Checks nicknames in both directions. The peer writes "Erin E" into its base info directly, and
 * the SDK user requests it and then reads it from the cache. The SDK user then commits "Frank F",
 * and the peer fetches the user's base info, Base64-decodes it and finds the nickname under "n".
 */
package imsdk.data.nickname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import imsdk.data.IMMyself;
import imtest.Peer;
import imtest.StubTestCase;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 19: nicknames, committed by one user and read by another. */
public class NicknameJobsTest extends StubTestCase {
    @Test
    public void nicknamesCommittedAndReadByTheOtherUser() throws Exception {
        try (Peer erin = new Peer(server.tcpPort(), "nick_erin", "secret1")) {
            // Erin sets her nickname before Frank logs in, so the request below reads a value the
            // server already holds.
            erin.call(CommandType.IM_CMD_USER_SET_INFO, new JSONObject().put("baseinfo",
                    new JSONObject().put("n", "Erin E").toString()));
            registerAndLogin("nick_frank", "secret1");

            // The slot holds either the nickname or an AssertionError, so a failed request shows
            // up in the assertEquals below.
            final Object[] nickname = new Object[1];
            IMSDKNickname.request("nick_erin", 10000, new IMMyself.OnActionResultListener() {
                public void onSuccess(Object result) {
                    nickname[0] = result;
                }

                public void onFailure(String error) {
                    nickname[0] = new AssertionError(error);
                }
            });
            waitFor(() -> nickname[0] != null);
            assertEquals("Erin E", nickname[0]);
            // get returns the value the request cached, without asking the server again.
            assertEquals("Erin E", IMSDKNickname.get("nick_erin"));

            Result committed = await(new Result() {
                {
                    IMSDKNickname.commit("Frank F", 10000, this);
                }
            });
            assertTrue(committed.error, committed.ok);
            // get with no user ID returns the user's own nickname, as just committed.
            assertEquals("Frank F", IMSDKNickname.get());
            JSONObject ask = new JSONObject().put("keys", new JSONArray().put("baseinfo"))
                    .put("uidlist", new JSONArray().put(IMPrivateMyself.getInstance().getUID()));
            // The peer reads the committed value straight from the server, independent of the
            // SDK's cache.
            String baseinfo = erin.call(CommandType.IM_CMD_USER_GET_INFO, ask).body
                    .getJSONArray("infolist").getJSONObject(0).getString("baseinfo");
            assertEquals("Frank F", new JSONObject(new String(Base64.getDecoder().decode(baseinfo),
                    StandardCharsets.UTF_8)).getString("n"));
        }
    }
}
