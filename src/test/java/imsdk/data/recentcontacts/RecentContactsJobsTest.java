/*
 * Checks recent contacts as two peers send stored messages to the logged-in user. Unread counts
 * add up per contact and in total. The list puts the contact with the latest message first.
 * Clearing one contact, or all contacts, brings the counts down.
 */
package imsdk.data.recentcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import imtest.Peer;
import imtest.StubTestCase;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** Job 13: recent contacts, the latest first, with their unread counts. */
public class RecentContactsJobsTest extends StubTestCase {
    private static void send(Peer peer, String text) throws Exception {
        // The peer sends a stored Normal message to the SDK user's UID, and the server must answer
        // with error code 0.
        JSONObject body = new JSONObject().put("touid", IMPrivateMyself.getInstance().getUID())
                .put("content", text).put("type", UserMsgType.Normal.getValue()).put("store", true);
        assertEquals(0, peer.call(CommandType.IM_CMD_IM_SEND_USER_MSG, body).errorCode);
    }

    @Test
    public void unreadCountsAddUpAndClear() throws Exception {
        try (Peer bob = new Peer(server.tcpPort(), "bob", "secret1");
                Peer carol = new Peer(server.tcpPort(), "carol", "secret1")) {
            registerAndLogin("alice", "secret1");
            send(bob, "one");
            send(bob, "two");
            // Both of bob's messages are counted before carol sends, so carol's message is the
            // latest.
            waitFor(() -> IMMyselfRecentContacts.getUnreadChatMessageCount("bob") == 2);
            send(carol, "three");
            waitFor(() -> IMMyselfRecentContacts.getUnreadChatMessageCount() == 3);
            // Carol sent last, so she comes first.
            assertEquals(Arrays.asList("carol", "bob"), IMMyselfRecentContacts.getUsersList());

            // Clearing bob lowers the total from 3 to 1, which is carol's single message.
            assertTrue(IMMyselfRecentContacts.clearUnreadChatMessage("bob"));
            assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount("bob"));
            assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount());
            assertTrue(IMMyselfRecentContacts.clearUnreadChatMessage());
            assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount());
        }
    }
}
