/*
 * Checks recent groups. The SDK user creates two groups with bob, bob posts to them, and the list
 * order, unread counts, stored messages and data-change calls are checked. groupWith waits for
 * each created group's ID before adding the member, since addMember needs that ID. A send by the
 * SDK user moves its group to the front. Clearing unread counts and removing a group then shrink
 * the counts and the list.
 */
package imsdk.data.recentgroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.imsdk.command.CommandType;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;
import imtest.Peer;
import imtest.StubTestCase;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** Job 17: recent groups, their unread counts and their messages. */
public class RecentGroupsJobsTest extends StubTestCase {
    private String groupWith(String name, String member) throws Exception {
        String[] gid = new String[1];
        IMMyselfGroup.createGroup(name, new IMMyself.OnActionResultListener() {
            public void onSuccess(Object result) {
                // On success the result is the new group's ID as a String.
                gid[0] = (String) result;
            }

            public void onFailure(String error) {
                gid[0] = error;
            }
        });
        waitFor(() -> gid[0] != null);
        Result added = await(new Result() {
            {
                IMMyselfGroup.addMember(gid[0], member, this);
            }
        });
        assertTrue(added.error, added.ok);
        return gid[0];
    }

    private static void send(Peer from, String gid, String text) throws Exception {
        // Group IDs are Strings on the SDK side but are sent as a long teamid; each message is a
        // stored Normal team message.
        JSONObject body = new JSONObject().put("teamid", Long.parseLong(gid)).put("content", text)
                .put("type", TeamMsgType.Normal.getValue()).put("store", true);
        assertEquals(0, from.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, body).errorCode);
    }

    @Test
    public void groupMessagesAreKeptAndCountedUnreadUntilCleared() throws Exception {
        registerAndLogin("reader", "secret1");
        // Groups must finish initializing before the user can create one.
        waitFor(IMMyselfGroup::isInitialized);
        int[] changes = new int[1];
        // Three received messages give exactly three calls, which is the count asserted below.
        IMMyselfRecentGroups.setOnDataChangedListener(() -> changes[0]++);
        try (Peer bob = new Peer(server.tcpPort(), "bob", "secret1")) {
            String first = groupWith("first", "bob");
            String second = groupWith("second", "bob");
            send(bob, first, "one");
            send(bob, first, "two");
            send(bob, second, "three");
            // Two messages in first plus one in second make 3 unread.
            waitFor(() -> IMMyselfRecentGroups.getUnreadChatMessageCount() == 3);
            // second received the latest message, so it comes first.
            assertEquals(Arrays.asList(second, first), IMMyselfRecentGroups.getGroupsList());
            assertEquals(3, changes[0]);

            long last = IMMyselfGroup.getLastSendTextTimeMillis();
            // Group text sends are limited to one per second, so the test waits a full second
            // after the last one.
            waitFor(() -> System.currentTimeMillis() - last >= 1000); // one group send a second
            Result sent = await(new Result() {
                {
                    IMMyselfGroup.sendText(first, "four", this);
                }
            });
            assertTrue(sent.error, sent.ok);
            // The user's own send moves first back to the front.
            assertEquals(Arrays.asList(first, second), IMMyselfRecentGroups.getGroupsList());
            // first holds three messages: two received and one sent. Index 1 is bob's "two" and
            // index 2 is the sent "four".
            assertEquals(3, IMMyselfRecentGroups.getChatMessageCount(first));
            IMGroupChatMessage two = IMMyselfRecentGroups.getGroupChatMessage(first, 1);
            assertEquals("two", two.getText());
            assertEquals("bob", two.getFromCustomUserID());
            assertTrue(two.isReceivedMessage());
            IMGroupChatMessage four = IMMyselfRecentGroups.getGroupChatMessage(first, 2);
            assertEquals("four", four.getText());
            assertFalse(four.isReceivedMessage());
            assertEquals(IMGroupChatMessage.SUCCESS, four.getStatus());

            // Clearing first leaves 1, which is second's "three"; the sent "four" never counted as
            // unread.
            assertTrue(IMMyselfRecentGroups.clearUnreadChatMessage(first));
            assertEquals(1, IMMyselfRecentGroups.getUnreadChatMessageCount());
            assertTrue(IMMyselfRecentGroups.clearUnreadChatMessage());
            assertEquals(0, IMMyselfRecentGroups.getUnreadChatMessageCount());
            // removeGroup returns true for a group in the list and false once it is gone.
            assertTrue(IMMyselfRecentGroups.removeGroup(second));
            assertFalse(IMMyselfRecentGroups.removeGroup(second));
            assertEquals(Arrays.asList(first), IMMyselfRecentGroups.getGroupsList());
        }
    }
}
