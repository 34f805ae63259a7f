/*
 * Tests groups from the side of the SDK user and of peers acting as the other members. login
 * registers group listeners that turn each event and message into a line in the shared `events`
 * list, and tests poll that list with waitFor. Peers create teams, change membership and send
 * notices through raw commands in the SDK's own wire format, and they read pushes with `message`
 * and `teamMsg`, which skip frames of other types. Group sends are limited to one per second, so
 * `nextSecond` spaces out sends between steps and between tests.
 */
package imsdk.data.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.a.a.b.io.AppDataStore;
import imsdk.animation.EmoticonTextLoader;
import imsdk.audio.AudioRecorder;
import imsdk.chat.TeamChatAdapter;
import imsdk.chatview.BaseChatView;
import imsdk.data.IMMyself;
import imsdk.image.ResourceIdHelper;
import imsdk.views.IMChatView;
import imstub.Frame;
import imtest.Peer;
import imtest.StubTestCase;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 14 to 16: groups, group info, group chat. Other members are peers. */
public class GroupJobsTest extends StubTestCase {
    /**
     * Copy-on-write, because the SDK's callbacks append while the test thread checks contains;
     * JUnit creates a new instance per test, so each test starts with an empty list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Bitmap sends need a progress listener; progress is ignored and only the final outcome held
     * by Result counts.
     */
    private static class Progress extends Result implements IMMyself.OnActionProgressListener {
        public void onProgress(double progress) {
        }
    }

    /** Waits until the group may be sent to again. */
    private void nextSecond() throws Exception {
        // The last send time is read once, so the wait is measured from that send. For example, a
        // send at 5000 ms ends the wait at 6000 ms.
        long last = IMMyselfGroup.getLastSendTextTimeMillis();
        waitFor(() -> System.currentTimeMillis() - last >= 1000);
    }

    private interface Call {
        void run(Result result);
    }

    /**
     * Starts the operation with a fresh Result and blocks in await. The Result is returned even on
     * failure, so tests can assert the error text.
     */
    private Result call(Call call) throws Exception {
        Result result = new Result() {
        };
        call.run(result);
        return await(result);
    }

    /**
     * On failure the error text becomes the assertion message.
     */
    private void ok(Call call) throws Exception {
        Result result = call(call);
        assertTrue(result.error, result.ok);
    }

    /** Logs in and waits for the group module, recording group events and messages. */
    private void login(String cid) throws Exception {
        registerAndLogin(cid, "secret1");
        waitFor(IMMyselfGroup::isInitialized);
        nextSecond(); // after the sends of an earlier test
        // Member lists are recorded through ArrayList.toString, giving lines such as "members 12
        // [pat, reader]" that the tests match exactly.
        IMMyselfGroup.setOnGroupEventsListener(new IMMyselfGroup.OnGroupEventsListener() {
            public void onInitialized() {
            }

            public void onGroupDeletedByUser(String gid, String owner, long seq) {
                events.add("deleted " + gid + " " + owner);
            }

            public void onGroupNameUpdated(String gid, String name, long seq) {
                events.add("name " + gid + " " + name);
            }

            public void onCustomGroupInfoUpdated(String gid, String info, long seq) {
                events.add("info " + gid + " " + info);
            }

            public void onGroupMemberUpdated(ArrayList<String> members, String gid, long seq) {
                events.add("members " + gid + " " + members);
            }

            public void onAddedToGroup(String gid, long seq) {
                events.add("added " + gid);
            }

            public void onRemovedFromGroup(String gid, String reason, long seq) {
                events.add("removed " + gid);
            }
        });
        IMMyselfGroup.setOnGroupMessageListener(new IMMyselfGroup.OnGroupMessageListener() {
            public void onReceiveText(String text, String gid, String from, long time) {
                events.add("text " + gid + " " + from + " " + text);
            }

            public void onReceiveCustomMessage(String text, String gid, String from, long time) {
            }

            public void onReceiveBitmapMessage(String id, String gid, String from, long time) {
            }

            public void onReceiveBitmap(Bitmap bm, String gid, String from, long time) {
                events.add("bitmap " + gid + " " + from + " " + bm.getWidth());
            }

            public void onReceiveBitmapProgress(double p, String gid, String from, long time) {
            }
        });
    }

    private String createGroup(String name) throws Exception {
        // Slot 1 holds an error; on failure slot 0 is set to "" so the wait ends, and the null
        // check on slot 1 then fails and shows the error.
        String[] gid = new String[2];
        IMMyselfGroup.createGroup(name, new IMMyself.OnActionResultListener() {
            public void onSuccess(Object result) {
                gid[0] = (String) result;
            }

            public void onFailure(String error) {
                gid[1] = error;
                gid[0] = "";
            }
        });
        waitFor(() -> gid[0] != null);
        assertEquals(null, gid[1]);
        return gid[0];
    }

    /** A group the peer owns, with the SDK's user added the way the SDK adds members. */
    private String peerGroup(Peer owner, String name) throws Exception {
        JSONObject team = new JSONObject().put("teamname", name).put("teamtype", 0);
        // The stub's response carries the new team's id, used as the group ID from here on.
        String gid = owner.call(CommandType.IM_CMD_TEAM_CREATE, team).body.getString("teamid");
        long me = IMPrivateMyself.getInstance().getUID();
        // Adding the SDK user on the server alone is not enough: the notice message below,
        // carrying the group ID, is what makes the SDK put the group in its list.
        owner.call(CommandType.IM_CMD_TEAM_ADD_MEMBER, new JSONObject().put("teamid", gid).put("uid", me));
        send(owner, CommandType.IM_CMD_IM_SEND_USER_MSG, "touid", me, UserMsgType.IMSDKGroupNoticeBeAdded.getValue(), gid);
        // Waits for the SDK's added event before checking the list, since the notice arrives
        // asynchronously.
        waitFor(() -> events.contains("added " + gid));
        assertTrue(IMMyselfGroup.isGroupInMyList(gid));
        return gid;
    }

    private static void send(Peer from, CommandType cmd, String key, Object to, int type, String content)
            throws Exception {
        JSONObject body = new JSONObject().put(key, to).put("type", type).put("content", content).put("store", true);
        assertEquals(0, from.call(cmd, body).errorCode);
    }

    /** The next message of this type the peer gets, skipping others. */
    private static JSONObject message(Peer peer, CommandType push, int type) throws Exception {
        // Frames of other types are dropped while searching; a null frame ends the search with an
        // AssertionError.
        for (Frame f; (f = peer.push(push)) != null;) {
            if (f.body.getInt("type") == type) {
                return f.body;
            }
        }
        throw new AssertionError("no message of type " + type);
    }

    private static JSONObject teamMsg(Peer peer, TeamMsgType type) throws Exception {
        return message(peer, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, type.getValue());
    }

    private static JSONArray teams(Peer peer) throws Exception {
        return peer.call(CommandType.IM_CMD_TEAM_GET_ALL, new JSONObject()).body.getJSONArray("teamidlist");
    }

    /** The member uids the stub has for the group. */
    private static String members(Peer peer, String gid) throws Exception {
        // The members command takes the team id as a number, so the string group ID is parsed
        // first.
        JSONObject team = new JSONObject().put("teamid", Long.parseLong(gid));
        return peer.call(CommandType.IM_CMD_TEAM_GET_MEMBERS, team).body.getJSONArray("members").toString();
    }

    @Test
    public void ownerCreatesAddsRemovesAndDismisses() throws Exception {
        login("owner");
        try (Peer bob = new Peer(server.tcpPort(), "bob", "secret1");
                Peer carol = new Peer(server.tcpPort(), "carol", "secret1")) {
            String gid = createGroup("friends");
            assertTrue(IMMyselfGroup.isMyOwnGroup(gid));
            assertTrue(IMMyselfGroup.getMyGroupsList().contains(gid));

            ok(r -> IMMyselfGroup.addMember(gid, "bob", r));
            // The added member is told by a user message whose content is the group ID.
            JSONObject notice = message(bob, CommandType.IM_PUSH_CMD_IM_USER_MSG,
                    UserMsgType.IMSDKGroupNoticeBeAdded.getValue());
            assertEquals(gid, notice.getString("content"));
            ok(r -> IMMyselfGroup.addMember(gid, "carol", r));
            ok(r -> IMMyselfGroup.sendText(gid, "hello", r));
            assertEquals("hello", teamMsg(bob, TeamMsgType.Normal).getString("content"));

            ok(r -> IMMyselfGroup.removeMember(gid, "bob", r));
            notice = message(bob, CommandType.IM_PUSH_CMD_IM_USER_MSG, UserMsgType.IMSDKGroupNoticeBeRemoved.getValue());
            assertEquals(gid, notice.getString("content"));
            // After the removal the server lists no teams for that member.
            assertEquals(0, teams(bob).length());
            assertFalse(IMSDKGroup.getGroupInfo(gid).getMemberList().contains("bob"));

            ok(r -> IMMyselfGroup.deleteGroup(gid, r));
            // The remaining member gets the deletion as a team message naming the team.
            assertEquals(gid, teamMsg(carol, TeamMsgType.IMSDKGroupDeleted).getString("teamid"));
            assertEquals(0, teams(carol).length());
            assertFalse(IMMyselfGroup.getMyGroupsList().contains(gid));
        }
    }

    @Test
    public void memberQuitsOneGroupAndSeesAnotherDismissed() throws Exception {
        login("member");
        try (Peer pat = new Peer(server.tcpPort(), "pat", "secret1")) {
            String left = peerGroup(pat, "left");
            String dismissed = peerGroup(pat, "dismissed");

            ok(r -> IMMyselfGroup.quitGroup(left, r));
            // Quitting tells the owner by a team message, and the server then lists only the owner
            // as a member.
            assertEquals(left, teamMsg(pat, TeamMsgType.IMSDKGroupQuit).getString("teamid"));
            assertEquals("[" + pat.uid + "]", members(pat, left));
            assertFalse(IMMyselfGroup.isGroupInMyList(left));

            // The deletion notice goes out while the team still exists on the server; only then is
            // the team deleted.
            send(pat, CommandType.IM_CMD_IM_SEND_TEAM_MSG, "teamid", Long.parseLong(dismissed),
                    TeamMsgType.IMSDKGroupDeleted.getValue(), "");
            pat.call(CommandType.IM_CMD_TEAM_DELETE, new JSONObject().put("teamid", dismissed));
            // The event carries the owner's custom ID, so the SDK resolved the sender of the
            // notice.
            waitFor(() -> events.contains("deleted " + dismissed + " pat"));
            assertFalse(IMMyselfGroup.isGroupInMyList(dismissed));
        }
    }

    @Test
    public void onlyTheOwnerAddsRemovesOrDismissesAndTheOwnerCannotQuit() throws Exception {
        login("plain");
        try (Peer pat = new Peer(server.tcpPort(), "pat", "secret1");
                Peer carol = new Peer(server.tcpPort(), "carol", "secret1")) {
            String theirs = peerGroup(pat, "theirs");
            // Each refused operation has its own error text; adding to a group someone else owns
            // fails on the list check first.
            assertEquals("It is not a group in my list", call(r -> IMMyselfGroup.addMember(theirs, "carol", r)).error);
            assertEquals("It is not my own Group.", call(r -> IMMyselfGroup.removeMember(theirs, "pat", r)).error);
            assertEquals("It is not your own group", call(r -> IMMyselfGroup.deleteGroup(theirs, r)).error);
            // The server's membership is unchanged by the refused calls: still the owner and the
            // SDK user.
            assertEquals("[" + pat.uid + "," + IMPrivateMyself.getInstance().getUID() + "]", members(pat, theirs));

            String mine = createGroup("mine");
            // An owner cannot quit the group, and it stays their own group.
            assertEquals("Couldn't quit your owner Group.", call(r -> IMMyselfGroup.quitGroup(mine, r)).error);
            assertTrue(IMMyselfGroup.isMyOwnGroup(mine));
        }
    }

    @Test
    public void committedGroupInfoReachesTheMembers() throws Exception {
        login("editor");
        try (Peer bob = new Peer(server.tcpPort(), "bob", "secret1")) {
            String gid = createGroup("friends");
            ok(r -> IMMyselfGroup.addMember(gid, "bob", r));
            // The setters below change only this local object until commitGroupInfo sends the
            // changes.
            IMGroupInfo info = IMSDKGroup.getGroupInfo(gid);
            assertEquals("friends", info.getGroupName());
            assertEquals("editor", info.getOwnerCustomUserID());
            assertTrue(info.getMemberList().contains("bob"));

            info.setGroupName("pals");
            info.setCustomGroupInfo("{\"topic\":\"chess\"}");
            // The commit also sends an info-update team message; teamMsg waits for it, so the
            // server read below comes after the change.
            ok(r -> info.commitGroupInfo(r));
            teamMsg(bob, TeamMsgType.IMSDKGroupInfoUpdate);
            // The member reads the team info straight from the server to check what was stored.
            JSONObject request = new JSONObject().put("teamidlist", new JSONArray().put(Long.parseLong(gid)));
            JSONObject team = bob.call(CommandType.IM_CMD_TEAM_GET_INFO, request).body.getJSONArray("teaminfolist")
                    .getJSONObject(0);
            assertEquals("pals", team.getString("teamname"));
            assertEquals("{\"topic\":\"chess\"}", team.getString("exinfo"));
        }
    }

    @Test
    public void groupInfoChangedByTheOwnerIsSeen() throws Exception {
        login("reader");
        try (Peer pat = new Peer(server.tcpPort(), "pat", "secret1");
                Peer carol = new Peer(server.tcpPort(), "carol", "secret1")) {
            String gid = peerGroup(pat, "old");
            long teamId = Long.parseLong(gid);
            JSONObject change = new JSONObject().put("teamid", teamId).put("teamname", "new").put("exinfo", "custom");
            // The server is changed first and the notice sent after it, so when the SDK refetches
            // on the notice it gets the new values.
            assertEquals(0, pat.call(CommandType.IM_CMD_TEAM_SET_INFO, change).errorCode);
            send(pat, CommandType.IM_CMD_IM_SEND_TEAM_MSG, "teamid", teamId, TeamMsgType.IMSDKGroupInfoUpdate.getValue(), "");
            // Both the name and the custom-info events must appear, one for each changed field.
            waitFor(() -> events.contains("name " + gid + " new") && events.contains("info " + gid + " custom"));
            IMGroupInfo info = IMSDKGroup.getGroupInfo(gid);
            assertEquals("new", info.getGroupName());
            assertEquals("custom", info.getCustomGroupInfo());
            assertEquals("pat", info.getOwnerCustomUserID());

            JSONObject member = new JSONObject().put("teamid", teamId).put("uid", carol.uid);
            pat.call(CommandType.IM_CMD_TEAM_ADD_MEMBER, member);
            // The notice carries the new member's custom ID; the resulting list keeps join order:
            // owner, SDK user, new member.
            send(pat, CommandType.IM_CMD_IM_SEND_TEAM_MSG, "teamid", teamId, TeamMsgType.IMSDKGroupNewUser.getValue(), "carol");
            waitFor(() -> events.contains("members " + gid + " [pat, reader, carol]"));

            // the notice of a removal comes while the member is still in the group on the server
            send(pat, CommandType.IM_CMD_IM_SEND_TEAM_MSG, "teamid", teamId, TeamMsgType.IMSDKGroupUserRemoved.getValue(), "carol");
            waitFor(() -> events.contains("members " + gid + " [pat, reader]"));
            // The server removal comes after the SDK has already dropped the member on the notice.
            pat.call(CommandType.IM_CMD_TEAM_REMOVE_MEMBER, member);

            // changes nobody announced come with a request
            pat.call(CommandType.IM_CMD_TEAM_ADD_MEMBER, member);
            pat.call(CommandType.IM_CMD_TEAM_SET_INFO, new JSONObject().put("teamid", teamId).put("teamname", "newer"));
            // No notice was sent for these changes, so only the explicit request picks up the new
            // name.
            ok(r -> info.requestUpdateGroupInfo(r));
            assertEquals("newer", info.getGroupName());
            // The member list is requested separately from the group info.
            ok(r -> info.requestUpdateMemberList(r));
            assertEquals(Arrays.asList("pat", "reader", "carol"), info.getMemberList());

            // and so does the notice of a quit
            events.clear();
            // The quitting member sends the notice itself.
            send(carol, CommandType.IM_CMD_IM_SEND_TEAM_MSG, "teamid", teamId, TeamMsgType.IMSDKGroupQuit.getValue(), "carol");
            waitFor(() -> events.contains("members " + gid + " [pat, reader]"));
            assertEquals(Arrays.asList("pat", "reader"), IMSDKGroup.getGroupInfo(gid).getMemberList());
        }
    }

    @Test
    public void groupChatRowsShowTheTimeOverTheOlderMessage() throws Exception {
        login("timer");
        String gid = createGroup("times");
        ok(r -> IMMyselfGroup.sendText(gid, "first", r));
        // The two sends are at least a second apart, which makes the time row show over the older
        // message.
        nextSecond();
        ok(r -> IMMyselfGroup.sendText(gid, "second", r));
        // A Robolectric activity supplies the context that IMChatView needs.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // The chat view's private mIDs list is read by reflection and handed to the adapter as its
        // message list.
        Field ids = BaseChatView.class.getDeclaredField("mIDs");
        ids.setAccessible(true);
        TeamChatAdapter adapter = new TeamChatAdapter(app, new EmoticonTextLoader(9),
                (ArrayList) ids.get(new IMChatView(controller.get(), "timer")), false, false, 0, null, gid);
        // The time row's view id is looked up by resource name at run time.
        int time = ResourceIdHelper.getResourceId(app, "id", "chatting_item_system");
        // newest first; the two are a second apart, and the first has none before it
        assertEquals(View.GONE, adapter.getView(0, null, null).findViewById(time).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(1, null, null).findViewById(time).getVisibility());
        // Destroying the activity ends its lifecycle before the next test.
        controller.destroy();
    }

    @Test
    public void groupSendsAreOneASecond() throws Exception {
        login("hasty");
        try (Peer bob = new Peer(server.tcpPort(), "bob", "secret1")) {
            String gid = createGroup("chat");
            ok(r -> IMMyselfGroup.addMember(gid, "bob", r));
            // Starts in the first half of a second, so the next send falls in the same second; for
            // example, a first send at x.300 leaves 700 ms.
            waitFor(() -> System.currentTimeMillis() % 1000 < 500);
            Result first = new Result() {
            };
            IMMyselfGroup.sendText(gid, "first", first);
            // The second send within the same second gets the group rate-limit error, while the
            // first still goes through.
            assertEquals("发送频率太快", call(r -> IMMyselfGroup.sendText(gid, "second", r)).error);
            assertTrue(first.error, await(first).ok);
            assertEquals("first", teamMsg(bob, TeamMsgType.Normal).getString("content"));

            nextSecond();
            waitFor(() -> System.currentTimeMillis() % 1000 < 500);
            Progress photo = new Progress();
            // A bitmap send counts for the one-per-second limit too, so the text that follows it
            // is refused.
            IMMyselfGroup.sendBitmap(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), gid, 10, photo);
            assertEquals("发送频率太快", call(r -> IMMyselfGroup.sendText(gid, "third", r)).error);
            assertTrue(photo.error, await(photo).ok);
        }
    }

    @Test
    public void groupTextImageAndAudioGoBothWays() throws Exception {
        login("chatter");
        try (Peer bob = new Peer(server.tcpPort(), "bob", "secret1")) {
            String gid = createGroup("chat");
            ok(r -> IMMyselfGroup.addMember(gid, "bob", r));
            long teamId = Long.parseLong(gid);

            ok(r -> IMMyselfGroup.sendText(gid, "hi bob", r));
            assertEquals("hi bob", teamMsg(bob, TeamMsgType.Normal).getString("content"));
            send(bob, CommandType.IM_CMD_IM_SEND_TEAM_MSG, "teamid", teamId, TeamMsgType.Normal.getValue(), "hi all");
            waitFor(() -> events.contains("text " + gid + " bob hi all"));

            // The width, 40, is what the photo's JSON content and the received-bitmap event are
            // checked against.
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            Progress sent = new Progress();
            nextSecond();
            IMMyselfGroup.sendBitmap(bitmap, gid, 10, sent);
            assertTrue(sent.error, await(sent).ok);
            String photo = teamMsg(bob, TeamMsgType.Photo).getString("content");
            assertEquals(40, new JSONObject(photo).getInt("width"));
            // bob passes the picture on
            send(bob, CommandType.IM_CMD_IM_SEND_TEAM_MSG, "teamid", teamId, TeamMsgType.Photo.getValue(), photo);
            // The SDK decodes the forwarded photo and reports it with the peer's ID and the width
            // of 40.
            waitFor(() -> events.contains("bitmap " + gid + " bob 40"));

            // Recording returns true once it has started for the group.
            assertTrue(IMMyselfGroup.startRecording(gid));
            // the microphone's part: the recorder's file gets the sound
            Field recorder = IMAudioSender.class.getDeclaredField("mRecorder");
            recorder.setAccessible(true);
            String path = ((AudioRecorder) recorder.get(IMAudioSender.getInstance())).getFilePath();
            AppDataStore.writeBytes(new byte[] {1, 2, 3, 4}, path);
            Thread.sleep(10); // a recording lasts some time
            // Stopping with true sends the recording; ok waits until the send has succeeded.
            ok(r -> IMMyselfGroup.stopRecording(true, 10, r));
            JSONObject audio = new JSONObject(teamMsg(bob, TeamMsgType.Audio).getString("content"));
            assertFalse(audio.getString("fileID").startsWith("local-")); // uploaded
            // The roughly ten-millisecond recording arrives with a duration of 1.
            assertEquals(1, audio.getInt("duration"));
        }
    }
}
