/*
 * Checks friend requests, the friends list and the blacklist between the SDK user and a peer that
 * talks to the stub server directly. Each SDK action reaches the peer as a user message push whose
 * type the test checks. The peer's own request reaches the SDK as a user message and comes out
 * through the relations listener. The first test runs request, agree, then remove. The second
 * makes the peer a friend on the server and logs in again so the list is read. It then moves the
 * peer to the blacklist and takes it out again.
 */
package imsdk.data.relations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import imsdk.data.IMMyself;
import imstub.Frame;
import imtest.Peer;
import imtest.StubTestCase;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 18: friend requests, friends and the blacklist. */
public class RelationsJobsTest extends StubTestCase {
    /**
     * Asks the server for the peer's relation list of type 1, the list the tests check for
     * friends, as an array of UIDs.
     */
    private static JSONArray friendsOf(Peer peer) throws Exception {
        JSONObject body = new JSONObject().put("type", 1);
        return peer.call(CommandType.IM_CMD_RELATION_GET_LIST, body).body.getJSONArray("uidlist");
    }

    /** The peer's next user message push, of this type; returns its content. */
    private static String pushed(Peer peer, int type) throws Exception {
        // A push of any other type fails immediately with the expected type in the message.
        Frame push = peer.push(CommandType.IM_PUSH_CMD_IM_USER_MSG);
        assertEquals(type, push.body.getInt("type"));
        return push.body.getString("content");
    }

    @Test
    public void friendRequestAgreedUpdatesBothListsAndRemoveDropsIt() throws Exception {
        try (Peer bob = new Peer(server.tcpPort(), "rel_bob", "secret1")) {
            registerAndLogin("rel_alice", "secret1");
            // bob addresses his messages to alice by this numeric UID.
            long alice = IMPrivateMyself.getInstance().getUID();
            // The listeners are set only after relations finish initializing.
            waitFor(IMMyselfRelations::isInitialized);
            final String[] request = new String[1];
            // Events implements every callback as a no-op, so only the request callback needs
            // overriding here.
            IMMyselfRelations.setOnRelationsEventListener(new Events() {
                @Override
                public void onReceiveFriendRequest(String from, String text, long time) {
                    request[0] = from + ": " + text;
                }
            });
            final int[] changes = new int[1];
            IMMyselfRelations.setOnFriendsListDataChangedListener(() -> changes[0]++);

            assertTrue(await(new Result() {
                {
                    IMMyselfRelations.sendFriendRequest("rel_bob", "hi bob", 10000, this);
                }
            }).ok);
            // alice's request text reaches bob as the content of the push.
            assertEquals("hi bob", pushed(bob, 12));

            // bob's own request is a user message of the same type, which the SDK reports as a
            // friend request formatted as "from: text".
            bob.call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("touid", alice)
                    .put("type", 12).put("content", "hi alice").put("store", 0));
            waitFor(() -> request[0] != null);
            assertEquals("rel_bob: hi alice", request[0]);

            Result agreed = await(new Result() {
                {
                    IMMyselfRelations.agreeToFriendRequest("rel_bob", 10000, this);
                }
            });
            assertTrue(agreed.error, agreed.ok);
            // Agreeing makes rel_bob the only friend, and the list listener must have fired at
            // least once.
            assertEquals(Collections.singletonList("rel_bob"), IMMyselfRelations.getFriendsList());
            assertTrue(changes[0] > 0);
            // bob is notified by push, and the server then lists alice as his friend.
            pushed(bob, 13);
            assertEquals(alice, friendsOf(bob).getLong(0));

            Result removed = await(new Result() {
                {
                    IMMyselfRelations.removeUserFromFriendsList("rel_bob", 10000, this);
                }
            });
            assertTrue(removed.error, removed.ok);
            // Removal takes effect on both sides: the SDK no longer treats bob as a friend, and
            // his server list is empty.
            assertFalse(IMMyselfRelations.isMyFriend("rel_bob"));
            assertEquals(0, friendsOf(bob).length());
        }
    }

    @Test
    public void friendFromLoginMovedToBlacklistAndRemovedFromIt() throws Exception {
        try (Peer dan = new Peer(server.tcpPort(), "rel_dan", "secret1")) {
            registerAndLogin("rel_carol", "secret1");
            long carol = IMPrivateMyself.getInstance().getUID();
            waitFor(IMMyselfRelations::isInitialized);
            // dan adds carol on the server after she is logged in, so the SDK does not know yet;
            // logging out and back in makes it read the list.
            dan.call(CommandType.IM_CMD_RELATION_ADD,
                    new JSONObject().put("type", 1).put("uid", carol));
            // the friends list is read at login
            IMMyself.logout();
            assertTrue(await(new Result() {
                {
                    IMMyself.login(0, false, 10, this);
                }
            }).ok);
            waitFor(IMMyselfRelations::isInitialized);
            assertTrue(IMMyselfRelations.isMyFriend("rel_dan"));

            Result moved = await(new Result() {
                {
                    // Moving dan to the blacklist ends the friendship on both sides and sends dan
                    // a push.
                    IMMyselfRelations.moveUserToBlacklist("rel_dan", 10000, this);
                }
            });
            assertTrue(moved.error, moved.ok);
            assertFalse(IMMyselfRelations.isMyFriend("rel_dan"));
            assertEquals(Arrays.asList("rel_dan"), IMMyselfRelations.getBlacklist());
            pushed(dan, 11);
            assertEquals(0, friendsOf(dan).length());

            Result removed = await(new Result() {
                {
                    IMMyselfRelations.removeUserFromBlacklist("rel_dan", 10000, this);
                }
            });
            assertTrue(removed.error, removed.ok);
            // Removing dan leaves the blacklist empty.
            assertEquals(0, IMMyselfRelations.getBlacklist().size());
        }
    }

    private static class Events implements IMMyselfRelations.OnRelationsEventListener {
        public void onInitialized() {
        }

        public void onReceiveFriendRequest(String from, String text, long time) {
        }

        public void onReceiveAgreeToFriendRequest(String from, long time) {
        }

        public void onReceiveRejectToFriendRequest(String from, String text, long time) {
        }

        public void onBuildFriendshipWithUser(String with, long time) {
        }
    }
}
