/*
 * Checks that one-to-one chat messages are kept in the local history and can be read back after
 * the SDK is initialized again. The test logs alice in, sends one text to a peer through IMMyself,
 * and has the peer send a stored user message back over its own connection. It waits until both
 * messages are counted and the app settings hold a nonzero setup ID. It then runs init again,
 * waits for the automatic login, reads the history, and finally clears it.
 */
package imsdk.data.localchatmessagehistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import imsdk.data.IMMyself;
import imtest.Peer;
import imtest.StubTestCase;

import android.content.ContextWrapper;

import org.json.JSONObject;
import org.junit.Test;

/** Job 12: the local chat history, kept across a restart of the SDK. */
public class ChatHistoryJobsTest extends StubTestCase {
    @Test
    public void historySurvivesARestart() throws Exception {
        // try-with-resources closes the peer's connection when the test ends, even after a failed
        // assertion.
        try (Peer bob = new Peer(server.tcpPort(), "bob", "secret1")) {
            registerAndLogin("alice", "secret1");
            // sendText refuses a second send within the same second
            while (System.currentTimeMillis() - IMMyself.getLastSendTextTimeMillis() < 1000) {
                Thread.sleep(50);
            }
            // await returns once the anonymous Result, which starts the send in its instance
            // initializer, has been given the outcome; result.error becomes the assertion message.
            Result result = await(new Result() {
                {
                    IMMyself.sendText("hello bob", "bob", 10, this);
                }
            });
            assertTrue(result.error, result.ok);
            // The peer addresses alice by her numeric UID rather than her custom ID, and sends a
            // Normal user message with store set to true.
            JSONObject body = new JSONObject().put("touid", IMPrivateMyself.getInstance().getUID())
                    .put("content", "hi alice").put("type", UserMsgType.Normal.getValue()).put("store", true);
            assertEquals(0, bob.call(CommandType.IM_CMD_IM_SEND_USER_MSG, body).errorCode);
            // Two entries are expected, one sent and one received; waitFor polls because the reply
            // arrives asynchronously.
            waitFor(() -> IMMyselfLocalChatMessageHistory.getChatMessageCount("bob") == 2);
            // The restart begins only once the setup ID is nonzero.
            waitFor(() -> IMAppSettings.getInstance().mSetupID != 0);

            // a new start of the app: the managers are made anew and read what was saved
            assertTrue(IMMyself.init(new ContextWrapper(app), APP_KEY, null));
            waitFor(IMMyself::isLogined);
            // The count is read without polling, so the history must already be loaded from
            // storage by the time login completes.
            assertEquals(2, IMMyselfLocalChatMessageHistory.getChatMessageCount("bob"));
            IMChatMessage last = IMMyselfLocalChatMessageHistory.getLastChatMessage("bob");
            assertEquals("hi alice", last.getText());
            assertTrue(last.isReceivedMessage());
            // With two messages, index 1 gives the earlier, sent "hello bob", while
            // getLastChatMessage gives the received reply.
            IMChatMessage first = IMMyselfLocalChatMessageHistory.getChatMessage("bob", 1);
            assertEquals("hello bob", first.getText());
            assertEquals("alice", first.getFromCustomUserID());
            assertFalse(first.isReceivedMessage());
            // The sent message keeps its SUCCESS state across the restart.
            assertEquals(IMChatMessage.SUCCESS, first.getState());

            // Removing all of bob's messages drops his count from 2 to 0.
            IMMyselfLocalChatMessageHistory.removeAllChatMessage("bob");
            assertEquals(0, IMMyselfLocalChatMessageHistory.getChatMessageCount("bob"));
        }
    }
}
