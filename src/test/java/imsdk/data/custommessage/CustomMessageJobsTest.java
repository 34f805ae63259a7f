/*
 * Sends custom messages between the SDK user and a peer over the stub server. In one direction the
 * SDK sends and the peer reads its push frames; in the other the peer calls the send command and
 * the SDK's listener fires. The test also checks local tips, which go only to this device's chat
 * history. It then checks the timing rules: a second custom send within the same second is
 * refused, while a tip and a normal text sent within the same second do not interfere.
 */
package imsdk.data.custommessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import imsdk.data.IMMyself;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;
import imtest.Peer;
import imtest.StubTestCase;

import org.json.JSONObject;
import org.junit.Test;

/** Job 11: custom messages both ways, and local tips. */
public class CustomMessageJobsTest extends StubTestCase {
    @Test
    public void customMessagesBothWaysAndALocalTip() throws Exception {
        // A one-element array so the lambda can store the received message for the test thread.
        final String[] received = new String[1];
        // The peer connects first, so the account exists when the SDK sends to it.
        try (Peer bob = new Peer(server.tcpPort(), "bob", "secret1")) {
            registerAndLogin("alice", "secret1");
            // The listener is set before the peer sends; a message that arrives earlier would not
            // be recorded here.
            IMMyselfCustomMessage.setOnReceiveCustomMessageListener(
                    (text, from, time) -> received[0] = from + ": " + text);
            Result result = await(new Result() {
                {
                    IMMyselfCustomMessage.sendText("{\"move\":\"e4\"}", "bob", 10, this);
                }
            });
            assertTrue(result.error, result.ok);
            // push blocks for the next frame of that command on the peer's connection.
            JSONObject push = bob.push(CommandType.IM_PUSH_CMD_IM_USER_MSG).body;
            assertEquals(UserMsgType.Custom.getValue(), push.getInt("type"));
            assertEquals("{\"move\":\"e4\"}", push.getString("content"));

            JSONObject body = new JSONObject().put("touid", IMPrivateMyself.getInstance().getUID())
                    .put("content", "{\"move\":\"e5\"}").put("type", UserMsgType.Custom.getValue()).put("store", true);
            assertEquals(0, bob.call(CommandType.IM_CMD_IM_SEND_USER_MSG, body).errorCode);
            waitFor(() -> received[0] != null);
            assertEquals("bob: {\"move\":\"e5\"}", received[0]);
            // what was sent to bob is kept with what came from him
            assertEquals(2, IMUserMsgHistoriesMgr.getInstance().getUserCustomMsgHistory("bob").getCount());

            // a tip stays on this device, in the chat with bob
            IMMyselfCustomMessage.sendTipsText("bob is offline", "bob");
            // Index 0 is the newest entry, as the later checks of indexes 0 and 1 show.
            assertEquals("bob is offline", IMMyselfLocalChatMessageHistory.getChatMessage("bob", 0).getText());

            // one custom send a second
            Thread.sleep(1000);
            // This Result is not awaited yet, so the second send below starts while the first is
            // still in flight, within the same second.
            Result first = new Result() {
            };
            IMMyselfCustomMessage.sendText("rapid A", "bob", 10, first);
            Result second = await(new Result() {
                {
                    IMMyselfCustomMessage.sendText("rapid B", "bob", 10, this);
                }
            });
            // The second send is refused with the SDK's rate-limit error, while the first still
            // succeeds.
            assertEquals("操作太频繁", second.error);
            assertTrue(first.error, await(first).ok);
            assertEquals("rapid A", bob.push(CommandType.IM_PUSH_CMD_IM_USER_MSG).body.getString("content"));

            // a tip in the second of a text being sent leaves the text alone
            waitFor(() -> System.currentTimeMillis() - IMMyself.getLastSendTextTimeMillis() >= 1000
                    && System.currentTimeMillis() % 1000 < 500);
            Result text = new Result() {
            };
            IMMyself.sendText("text then tip", "bob", 10, text);
            // Sent while the text is still in flight; the text must still reach the peer
            // unchanged.
            IMMyselfCustomMessage.sendTipsText("tip right after", "bob");
            assertTrue(text.error, await(text).ok);
            push = bob.push(CommandType.IM_PUSH_CMD_IM_USER_MSG).body;
            assertEquals(UserMsgType.Normal.getValue(), push.getInt("type"));
            assertEquals("text then tip", push.getString("content"));
            // The tip is newest at index 0, and the text sent before it is at index 1.
            assertEquals("tip right after", IMMyselfLocalChatMessageHistory.getChatMessage("bob", 0).getText());
            assertEquals("text then tip", IMMyselfLocalChatMessageHistory.getChatMessage("bob", 1).getText());

            // a text in the second of a tip leaves the tip alone
            waitFor(() -> System.currentTimeMillis() - IMMyself.getLastSendTextTimeMillis() >= 1000
                    && System.currentTimeMillis() % 1000 < 500);
            // The same timing window, with the order reversed: tip first, then text.
            IMMyselfCustomMessage.sendTipsText("tip then text", "bob");
            Result after = new Result() {
            };
            IMMyself.sendText("text after tip", "bob", 10, after);
            assertTrue(after.error, await(after).ok);
            assertEquals("text after tip", bob.push(CommandType.IM_PUSH_CMD_IM_USER_MSG).body.getString("content"));
            // This time the text is newest, and the earlier tip stays below it.
            assertEquals("text after tip", IMMyselfLocalChatMessageHistory.getChatMessage("bob", 0).getText());
            assertEquals("tip then text", IMMyselfLocalChatMessageHistory.getChatMessage("bob", 1).getText());
        }
    }
}
