/*
 * Static facade for the group-chat feature. It checks caller arguments against the logged-in
 * user's cached group state, then starts network actions or tasks and passes their outcomes to
 * per-call listeners and to an optional global actions listener. The static initializer subscribes
 * to named notifications once, when the class loads. From then on it turns incoming team and user
 * messages into calls on whichever events or message listener is set at that moment. Each method
 * that starts an action returns the current time in whole seconds, which also serves as the action
 * ID given to the actions listener. Failures record a readable reason in a shared lastError
 * string, and the text and bitmap sends share one per-second send throttle.
 */
package am.imsdk.facade;

import am.sdk.core.app.env.AppEnv;
import am.imsdk.action.BaseAction;
import am.imsdk.action.group.CreateGroupAction;
import am.imsdk.action.group.DismissGroupAction;
import am.imsdk.action.group.GroupMemberAction;
import am.imsdk.msgsend.SendTeamFileMsgTask;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.OnActionListener;
import imsdk.data.IMMyself.OnActionProgressListener;
import imsdk.data.IMMyself.OnActionResultListener;
import imsdk.data.IMMyself.OnInitializedListener;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup.OnGroupActionsListener;
import imsdk.data.group.IMMyselfGroup.OnGroupEventsListener;
import imsdk.data.group.IMMyselfGroup.OnGroupMessageListener;
import imsdk.data.group.IMSDKGroup;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final class GroupManager {

    /**
     * Start of the second of the last accepted text or bitmap send, in milliseconds (seconds times
     * 1000). Zero means no send yet, which turns the throttle check off.
     */
    private static long lastSendTime;
    /**
     * Reason for the most recent failure recorded by this class. Successes never clear it, so it
     * only means something right after a call has reported failure.
     */
    private static String lastError;
    /**
     * Receives group lifecycle events from the observers below. The field is read on each
     * notification, so setting it after class load still takes effect; while it is null those
     * events are dropped silently.
     */
    private static OnGroupEventsListener eventsListener;
    /**
     * Global sink for outcomes of the throttled sends, audio sending and bitmap sending, keyed by
     * method name and action ID. The create, dismiss, member and quit methods never report to it.
     */
    private static OnGroupActionsListener actionsListener;
    /**
     * Receives incoming text, custom and bitmap group messages; while null, those messages are
     * dropped after the payload type check.
     */
    private static OnGroupMessageListener messageListener;
    /**
     * Called together with eventsListener when the group module signals that it has finished
     * initializing.
     */
    private static OnInitializedListener initListener;

    static {

        // The static initializer runs once per class load, so each observer below is registered
        // exactly once; this class never removes any of them.
        DTNotificationCenter.getInstance().addObserver(
                "GroupInitialized",
                new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        // No payload check here, because the notification only signals readiness;
                        // each of the two listeners is called whenever it arrives, provided that
                        // listener is set.
                        if (eventsListener != null) {
                            eventsListener.onInitialized();
                        }

                        if (initListener != null) {
                            initListener.onInitialized();
                        }
                    }
                });
        DTNotificationCenter.getInstance().addObserver(
                "GroupDeletedByUser",
                new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        // The payload type check runs before the listener check, so a wrong
                        // payload is logged even when nobody is listening.
                        if (!(data instanceof IMTeamMsg)) {
                            DTLog.e("!(data instanceof IMTeamMsg)");
                            return;
                        }

                        // The event observers share one gate sequence: expected message type,
                        // legal sender ID, nonzero team ID, a legal group ID built from it, then a
                        // nonzero server send time. The first check that fails logs and drops the
                        // event without calling any listener.
                        if (eventsListener != null) {
                            IMTeamMsg teamMsg = (IMTeamMsg) data;
                            if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupDeleted) {
                                DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupDeleted");
                                return;
                            }

                            if (!IMParamJudge
                                    .isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
                                DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID="
                                        + teamMsg.mFromCustomUserID);
                                return;
                            }

                            if (teamMsg.mTeamID == 0) {
                                DTLog.e("teamMsg.mTeamID == 0");
                                return;
                            }

                            // Group IDs are the decimal text of the numeric team ID; for example,
                            // team 12345 becomes "12345". The outgoing methods reverse this with
                            // Long.parseLong.
                            final String groupID = String
                                    .valueOf(teamMsg.mTeamID);

                            if (!IMParamJudge.isGroupIDLegal(groupID)) {
                                DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)");
                                return;
                            }

                            if (teamMsg.mServerSendTime == 0) {
                                DTLog.e("teamMsg.mServerSendTime == 0");
                                return;
                            }

                            // The sender of the team message is reported as the user who deleted
                            // the group.
                            eventsListener.onGroupDeletedByUser(groupID,
                                    teamMsg.mFromCustomUserID,
                                    teamMsg.mServerSendTime);
                        }
                    }
                });
        DTNotificationCenter.getInstance().addObserver(
                "GroupNameUpdated", new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        if (!(data instanceof IMTeamMsg)) {
                            DTLog.e("!(data instanceof IMTeamMsg)");
                            return;
                        }

                        if (eventsListener != null) {
                            IMTeamMsg teamMsg = (IMTeamMsg) data;
                            // Name changes arrive as the generic info-update type, the same type
                            // the custom-info observer accepts. Only the notification name decides
                            // which listener method runs.
                            if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupInfoUpdate) {
                                DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupInfoUpdate,teamMsg.mTeamMsgType="
                                        + teamMsg.mTeamMsgType);
                                return;
                            }

                            if (!IMParamJudge
                                    .isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
                                DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID="
                                        + teamMsg.mFromCustomUserID);
                                return;
                            }

                            if (teamMsg.mTeamID == 0) {
                                DTLog.e("teamMsg.mTeamID == 0");
                                return;
                            }

                            String groupID = String.valueOf(teamMsg.mTeamID);
                            if (!IMParamJudge.isGroupIDLegal(groupID)) {
                                DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID="
                                        + groupID);
                                return;
                            }

                            if (teamMsg.mServerSendTime == 0) {
                                DTLog.e("teamMsg.mServerSendTime == 0");
                                return;
                            }

                            // The current name is taken from the cached group info.
                            IMGroupInfo groupInfo = IMSDKGroup
                                    .getGroupInfo(groupID);
                            eventsListener.onGroupNameUpdated(groupID,
                                    groupInfo.getGroupName(),
                                    teamMsg.mServerSendTime);
                        }
                    }
                });
        DTNotificationCenter.getInstance().addObserver(
                "CustomGroupInfoUpdated",
                new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        if (!(data instanceof IMTeamMsg)) {
                            DTLog.e("!(data instanceof IMTeamMsg)");
                            return;
                        }

                        if (eventsListener != null) {
                            IMTeamMsg teamMsg = (IMTeamMsg) data;
                            if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupInfoUpdate) {
                                DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupInfoUpdate ,teamMsg.mTeamMsgType="
                                        + teamMsg.mTeamMsgType);
                                return;
                            }

                            if (!IMParamJudge
                                    .isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
                                DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID="
                                        + teamMsg.mFromCustomUserID);
                                return;
                            }

                            if (teamMsg.mTeamID == 0) {
                                DTLog.e("teamMsg.mTeamID == 0");
                                return;
                            }

                            String groupID = String.valueOf(teamMsg.mTeamID);
                            if (!IMParamJudge.isGroupIDLegal(groupID)) {
                                DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID="
                                        + groupID);
                                return;
                            }

                            if (teamMsg.mServerSendTime == 0) {
                                DTLog.e("teamMsg.mServerSendTime == 0");
                                return;
                            }

                            IMGroupInfo groupInfo = IMSDKGroup
                                    .getGroupInfo(groupID);
                            // As with name updates, the custom info comes from the cached group
                            // info, not from the message content.
                            eventsListener.onCustomGroupInfoUpdated(groupID,
                                    groupInfo.getCustomGroupInfo(),
                                    teamMsg.mServerSendTime);
                        }
                    }
                });
        DTNotificationCenter.getInstance().addObserver(
                "GroupMemberUpdated", new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        if (!(data instanceof IMTeamMsg)) {
                            DTLog.e("!(data instanceof IMTeamMsg)");
                            return;
                        }

                        if (eventsListener != null) {
                            IMTeamMsg teamMsg = (IMTeamMsg) data;
                            // One observer covers three membership changes (new user, user
                            // removed, user quit). The listener call carries no message type, so
                            // these cases cannot be told apart from its arguments.
                            if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupNewUser
                                    && teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupUserRemoved
                                    && teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.IMSDKGroupQuit) {
                                DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupNewUser && teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupUserRemoved && teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupQuit");
                                return;
                            }

                            if (!IMParamJudge
                                    .isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
                                DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID="
                                        + teamMsg.mFromCustomUserID);
                                return;
                            }

                            if (teamMsg.mTeamID == 0) {
                                DTLog.e("teamMsg.mTeamID == 0");
                                return;
                            }

                            String groupID = String.valueOf(teamMsg.mTeamID);
                            if (!IMParamJudge.isGroupIDLegal(groupID)) {
                                DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID="
                                        + groupID);
                                return;
                            }

                            if (teamMsg.mServerSendTime == 0) {
                                DTLog.e("teamMsg.mServerSendTime == 0");
                                return;
                            }

                            IMGroupInfo groupInfo = IMSDKGroup
                                    .getGroupInfo(groupID);
                            // Passes the whole cached member list rather than the one user who
                            // joined or left.
                            eventsListener.onGroupMemberUpdated(
                                    groupInfo.getMemberList(), groupID,
                                    teamMsg.mServerSendTime);
                        }
                    }
                });

        DTNotificationCenter.getInstance().addObserver(
                "AddedToGroup", new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        // Notices aimed at this user arrive as user messages rather than team
                        // messages, so the group ID is read from the message content instead of a
                        // team ID field.
                        if (!(data instanceof IMUserMsg)) {
                            DTLog.e("!(data instanceof IMUserMsg)");
                            return;
                        }

                        if (eventsListener != null) {
                            IMUserMsg userMsg = (IMUserMsg) data;
                            if (userMsg.mUserMsgType != IMUserMsg.UserMsgType.IMSDKGroupNoticeBeAdded) {
                                DTLog.e("userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeAdded,userMsg.mUserMsgType="
                                        + userMsg.mUserMsgType);
                                return;
                            }

                            if (!IMParamJudge
                                    .isCustomUserIDLegal(userMsg.mFromCustomUserID)) {
                                DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID),userMsg.mFromCustomUserID="
                                        + userMsg.mFromCustomUserID);
                                return;
                            }

                            // The empty-content check comes before the group ID legality check,
                            // which gives a more specific log for a missing group ID.
                            if (userMsg.mContent.length() == 0) {
                                DTLog.e("userMsg.mContent.length() == 0");
                                return;
                            }

                            // The content is used as the group ID exactly as received, with no
                            // numeric conversion.
                            String groupID = userMsg.mContent;
                            if (!IMParamJudge.isGroupIDLegal(groupID)) {
                                DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID="
                                        + groupID);
                                return;
                            }

                            if (userMsg.mServerSendTime == 0) {
                                DTLog.e("userMsg.mServerSendTime == 0");
                                return;
                            }

                            // Unlike the removal notice, the sender is not passed on, only the
                            // group ID and server time.
                            eventsListener.onAddedToGroup(groupID,
                                    userMsg.mServerSendTime);
                        }
                    }
                });
        DTNotificationCenter.getInstance().addObserver(
                "RemovedFromGroup", new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        if (!(data instanceof IMUserMsg)) {
                            DTLog.e("!(data instanceof IMUserMsg)");
                            return;
                        }

                        if (eventsListener != null) {
                            IMUserMsg userMsg = (IMUserMsg) data;
                            if (userMsg.mUserMsgType != IMUserMsg.UserMsgType.IMSDKGroupNoticeBeRemoved) {
                                DTLog.e("userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeRemoved,userMsg.mUserMsgType="
                                        + userMsg.mUserMsgType);
                                return;
                            }

                            if (!IMParamJudge
                                    .isCustomUserIDLegal(userMsg.mFromCustomUserID)) {
                                DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID),userMsg.mFromCustomUserID="
                                        + userMsg.mFromCustomUserID);
                                return;
                            }

                            if (userMsg.mContent.length() == 0) {
                                DTLog.e("userMsg.mContent.length() == 0");
                                return;
                            }

                            String groupID = userMsg.mContent;
                            if (!IMParamJudge.isGroupIDLegal(groupID)) {
                                DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID="
                                        + groupID);
                                return;
                            }

                            if (userMsg.mServerSendTime == 0) {
                                DTLog.e("userMsg.mServerSendTime == 0");
                                return;
                            }

                            // Here the sender is passed on as the user who carried out the
                            // removal.
                            eventsListener.onRemovedFromGroup(groupID,
                                    userMsg.mFromCustomUserID,
                                    userMsg.mServerSendTime);
                        }
                    }
                });

        DTNotificationCenter.getInstance().addObserver(
                "IMReceiveTextFromGroup",
                new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        if (!(data instanceof IMTeamMsg)) {
                            DTLog.e("!(data instanceof IMTeamMsg)");
                            return;
                        }

                        if (messageListener != null) {
                            IMTeamMsg teamMsg = (IMTeamMsg) data;
                            // Only Normal team messages are delivered as text; any other type
                            // arriving on this notification is logged and dropped.
                            if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Normal) {
                                DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Normal,teamMsg.mTeamMsgType="
                                        + teamMsg.mTeamMsgType);
                                return;
                            }

                            if (!IMParamJudge
                                    .isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
                                DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID="
                                        + teamMsg.mFromCustomUserID);
                                return;
                            }

                            if (teamMsg.mTeamID == 0) {
                                DTLog.e("teamMsg.mTeamID == 0");
                                return;
                            }

                            String groupID = String.valueOf(teamMsg.mTeamID);
                            if (!IMParamJudge.isGroupIDLegal(groupID)) {
                                DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID="
                                        + groupID);
                                return;
                            }

                            if (teamMsg.mServerSendTime == 0) {
                                DTLog.e("teamMsg.mServerSendTime == 0");
                                return;
                            }

                            // Arguments are passed in the order content, group ID, sender, server
                            // send time.
                            messageListener.onReceiveText(teamMsg.mContent,
                                    groupID, teamMsg.mFromCustomUserID,
                                    teamMsg.mServerSendTime);
                        }
                    }
                });

        DTNotificationCenter.getInstance().addObserver(
                "IMReceiveCustomMessageFromGroup",
                new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        if (!(data instanceof IMTeamMsg)) {
                            DTLog.e("!(data instanceof IMTeamMsg)");
                            return;
                        }

                        if (messageListener != null) {
                            IMTeamMsg teamMsg = (IMTeamMsg) data;
                            // Custom messages are passed to the listener as the raw content
                            // string, without parsing.
                            if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Custom) {
                                DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Custom,teamMsg.mTeamMsgType="
                                        + teamMsg.mTeamMsgType);
                                return;
                            }

                            if (!IMParamJudge
                                    .isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
                                DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID="
                                        + teamMsg.mFromCustomUserID);
                                return;
                            }

                            if (teamMsg.mTeamID == 0) {
                                DTLog.e("teamMsg.mTeamID == 0");
                                return;
                            }

                            String groupID = String.valueOf(teamMsg.mTeamID);
                            if (!IMParamJudge.isGroupIDLegal(groupID)) {
                                DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID="
                                        + groupID);
                                return;
                            }

                            if (teamMsg.mServerSendTime == 0) {
                                DTLog.e("teamMsg.mServerSendTime == 0");
                                return;
                            }

                            messageListener.onReceiveCustomMessage(
                                    teamMsg.mContent, groupID,
                                    teamMsg.mFromCustomUserID,
                                    teamMsg.mServerSendTime);
                        }
                    }
                });
        DTNotificationCenter.getInstance().addObserver(
                "IMReceiveBitmapFromGroup",
                new Observer() {

                    @Override
                    public void update(Observable observable, Object data) {
                        if (!(data instanceof IMTeamMsg)) {
                            DTLog.e("!(data instanceof IMTeamMsg)");
                            return;
                        }

                        if (messageListener != null) {
                            IMTeamMsg teamMsg = (IMTeamMsg) data;
                            if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Photo) {
                                DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Photo,teamMsg.mTeamMsgType="
                                        + teamMsg.mTeamMsgType);
                                return;
                            }

                            if (!IMParamJudge
                                    .isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
                                DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID="
                                        + teamMsg.mFromCustomUserID);
                                return;
                            }

                            if (teamMsg.mTeamID == 0) {
                                DTLog.e("teamMsg.mTeamID == 0");
                                return;
                            }

                            String groupID = String.valueOf(teamMsg.mTeamID);
                            if (!IMParamJudge.isGroupIDLegal(groupID)) {
                                DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID="
                                        + groupID);
                                return;
                            }

                            if (teamMsg.mServerSendTime == 0) {
                                DTLog.e("teamMsg.mServerSendTime == 0");
                                return;
                            }

                            // Repeats the Photo type check made at the top of this observer,
                            // before the file ID check.
                            if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Photo) {
                                DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Photo,teamMsg.mTeamMsgType="
                                        + teamMsg.mTeamMsgType);
                                return;
                            }

                            // The file ID is checked before the image manager lookup; an illegal
                            // ID drops the message.
                            if (!IMParamJudge.isFileIDLegal(teamMsg.getFileID())) {
                                DTLog.e("!IMParamJudge.isFileIDLegal(teamMsg.getFileID()),teamMsg.getFileID()="
                                        + teamMsg.getFileID());
                                return;
                            }

                            // The image is looked up by file ID in the shared image manager. The
                            // group ID given to the listener comes from teamMsg.getGroupID(), not
                            // from the local groupID string checked above.
                            IMImagePhoto photo = IMImagesMgr.getInstance()
                                    .getPhoto(teamMsg.getFileID());
                            messageListener.onReceiveBitmap(photo.getBitmap(),
                                    teamMsg.getGroupID(),
                                    teamMsg.mFromCustomUserID,
                                    teamMsg.mServerSendTime);
                        }
                    }
                });
        // These starting values are assigned at the end of class initialization, after every
        // observer has been registered.
        lastSendTime = 0;
        lastError = "";
    }

    /**
     * Returns the throttle stamp in milliseconds, which equals the last accepted send's returned
     * action ID times 1000. For example, a send that returned 1700 leaves 1700000 here.
     */
    public static long getLastSendTime() {
        return lastSendTime;
    }

    /**
     * Each kind of listener is a single static slot, so the last caller to set it wins across the
     * whole process, and passing null switches those callbacks off.
     */
    public static void setGroupEventsListener(OnGroupEventsListener listener) {
        eventsListener = listener;
    }

    /**
     * Replaces the single global actions listener used by the sends and the audio and bitmap
     * callbacks.
     */
    public static void setGroupActionsListener(OnGroupActionsListener listener) {
        actionsListener = listener;
    }

    /**
     * Replaces the single listener for incoming text, custom and bitmap group messages.
     */
    public static void setGroupMessageListener(OnGroupMessageListener listener) {
        messageListener = listener;
    }

    /**
     * Replaces the single listener told when the group module finishes initializing.
     */
    public static void setInitializedListener(OnInitializedListener listener) {
        initListener = listener;
    }

    /**
     * Ready means logged in and group info actually loaded. createGroup, dismissGroup and the
     * query methods require this. addMember, removeMember, sendText and quitGroup check only the
     * group-info flag directly, though the list lookups they call then require readiness.
     */
    public static boolean isGroupReady() {
        if (!IMPrivateMyself.getInstance().isLogined()
                || !IMPrivateMyself.getInstance().getGroupInfoInitedInFact()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Converts the cached numeric team ID list to strings, keeping its order. A zero entry is
     * treated as corrupt data: the result becomes an empty list and lastError is set. Callers can
     * only tell this apart from having no groups by calling getLastError.
     */
    public static ArrayList getGroupIDs() {
        if (!isGroupReady()) {
            lastError = "group module not initialized yet.";
            return new ArrayList();
        }

        ArrayList list = new ArrayList();
        // The list size and each element are read again from IMPrivateMyself on every pass rather
        // than from a local copy.
        for (int i = 0; i < IMPrivateMyself.getInstance().getGroupIDList()
                .size(); i++) {
            // The cast requires the cached list to hold Long objects.
            long teamID = (Long) IMPrivateMyself.getInstance().getGroupIDList().get(i);
            if (teamID == 0) {
                DTLog.e("teamID == 0");
                lastError = "IMSDK Error";
                return new ArrayList();
            }
            list.add(String.valueOf(teamID));
        }
        return list;
    }

    /**
     * Keeps only the IDs whose team is a Group, whose owner UID is this user's UID, and whose
     * cached group info also names this user as owner by custom ID; both owner checks must agree.
     * Example: with team 11 owned by me and team 12 owned by someone else, the result is ["11"]. A
     * zero ID empties the whole result, as in getGroupIDs.
     */
    public static ArrayList getOwnedGroupIDs() {
        if (!isGroupReady()) {
            lastError = "group module not initialized yet.";
            return new ArrayList();
        }

        ArrayList list = new ArrayList();
        DTLog.d("IMPrivateMyself.getInstance().getGroupIDList():"
                + IMPrivateMyself.getInstance().getGroupIDList());
        for (int i = 0; i < IMPrivateMyself.getInstance().getGroupIDList()
                .size(); i++) {
            long teamID = (Long) IMPrivateMyself.getInstance().getGroupIDList().get(i);
            if (teamID == 0) {
                DTLog.e("teamID == 0");
                lastError = "IMSDK Error";
                return new ArrayList();
            }

            IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(
                    teamID);
            // A non-group team in the ID list is no group of mine; the groups after it still are.
            if (teamInfo.mTeamType != IMPrivateTeamInfo.TeamType.Group) {
                DTLog.e("teamInfo.mTeamType != TeamType.Group,teamInfo.mTeamType="
                        + teamInfo.mTeamType);
                continue;
            }

            // Teams owned by someone else are skipped without any log.
            if (teamInfo.mOwnerUID == IMPrivateMyself.getInstance().getUID()) {
                IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(
                        teamID);
                // The second ownership check compares custom user IDs. A mismatch logs and skips
                // just that group instead of failing the whole call.
                if (!groupInfo.getOwnerCustomUserID().equals(
                        IMMyself.getCustomUserID())) {
                    DTLog.e("!groupInfo.getOwnerCustomUserID().equals(IMMyself.getCustomUserID()),IMMyself.getCustomUserID()="
                            + IMMyself.getCustomUserID());
                    continue;
                }
                list.add(String.valueOf(teamID));
            }
        }

        DTLog.d("IMPrivateMyself.getInstance().getOwnGroupIDList():" + list);
        return list;
    }

    /**
     * Membership is judged only from the cached team ID list. The string is parsed to a long so
     * that the boxed Long matches the list's entries.
     */
    public static boolean isInGroup(String groupID) {
        if (!isGroupReady()) {
            lastError = "group module not initialized yet.";
            return false;
        }

        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            lastError = IMParamJudge.getLastError();
            return false;
        }

        long teamID = Long.parseLong(groupID);
        return IMPrivateMyself.getInstance().getGroupIDList()
                .contains(teamID);
    }

    /**
     * Owned means the team record's owner UID equals this user's UID and the ID is in the cached
     * list. Unlike getOwnedGroupIDs, this neither checks the team type nor compares owner custom
     * IDs.
     */
    public static boolean isOwnedGroup(String groupID) {
        if (!isGroupReady()) {
            lastError = "group module not initialized yet.";
            return false;
        }

        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            lastError = IMParamJudge.getLastError();
            return false;
        }

        long teamID = Long.parseLong(groupID);

        IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(
                teamID);
        DTLog.d("teamInfo.mOwnerUID:" + teamInfo.mOwnerUID);
        if (teamInfo.mOwnerUID != IMPrivateMyself.getInstance().getUID()) {
            return false;
        }

        DTLog.d("IMPrivateMyself.getInstance().getGroupIDList():"
                + IMPrivateMyself.getInstance().getGroupIDList());
        return IMPrivateMyself.getInstance().getGroupIDList()
                .contains(teamID);
    }

    /**
     * Returns the start time in seconds at once; the outcome arrives later through the listener,
     * which on success receives the new group ID as a string. Early failures are posted through
     * AppEnv's handler, so onFailure does not run inside this call.
     */
    public static long createGroup(final String groupName,
            final OnActionResultListener listener) {
        final long now = System.currentTimeMillis() / 1000;

        if (!isGroupReady()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!IMParamJudge.isGroupNameLegal(groupName)) {
            lastError = IMParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        // Only one group creation may run at a time
        if (CreateGroupAction.getCurrent() != null) {
            // The busy message is stored in lastError and also passed to the listener as a
            // literal.
            lastError = "正在创建群";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure("正在创建群");
                    }
                });
            }
            return now;
        }

        // createCurrent installs the instance that is read back on the next line. While
        // getCurrent() returns non-null, further createGroup calls fail with the busy message.
        CreateGroupAction.createCurrent();
        CreateGroupAction action = CreateGroupAction.getCurrent();
        action.mGroupName = groupName;
        action.doneEndListener = new BaseAction.ActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {
                // If the finished action holds an illegal team ID, the call is logged and the
                // listener receives neither success nor failure.
                if (!IMParamJudge.isTeamIDLegal(action.mTeamID)) {
                    DTLog.e("!IMParamJudge.isTeamIDLegal(action.mTeamID),action.mTeamID="
                            + action.mTeamID);
                    return;
                }
                if (listener != null) {
                    listener.onSuccess(String.valueOf(action.mTeamID));
                }
            }
        };
        action.failedEndListener = new BaseAction.ActionFailedEndListener() {

            @Override
            public void onActionFailedEnd(String message) {
                // Failures whose message contains "errorCode:5" reach the listener as "Has reached
                // Limit"; any other message, null included, is passed on unchanged. This path does
                // not set lastError.
                if (message != null && message.contains("errorCode:5")) {
                    message = "Has reached Limit";
                }
                if (listener != null) {
                    listener.onFailure(message);
                }
            }
        };
        // The action's start time is the same seconds value that is returned to the caller.
        action.startTime = now;

        action.start();

        return now;
    }

    /**
     * Only the owner may dismiss a group, so isOwnedGroup must pass after the readiness and ID
     * checks. isOwnedGroup runs its own readiness and legality checks again, but its failure
     * message is replaced here.
     */
    public static long dismissGroup(final String groupID,
            final OnActionListener listener) {
        final long now = System.currentTimeMillis() / 1000;

        if (!isGroupReady()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            lastError = IMParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!isOwnedGroup(groupID)) {
            lastError = "It is not your own group";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        final long teamID = Long.parseLong(groupID);
        // isOwnedGroup has already required this ID to be in the list, so this guard only logs; it
        // returns without calling the listener.
        if (teamID == 0) {
            DTLog.e("teamID == 0");
            return now;
        }

        DismissGroupAction action = new DismissGroupAction();
        // Dismissal hooks failedListener, whereas createGroup hooks failedEndListener.
        action.failedListener = new BaseAction.ActionFailedListener() {

            @Override
            public void onActionFailed(String why) {
                if (listener != null) {
                    listener.onFailure(why);
                }
            }
        };
        action.doneEndListener = new BaseAction.ActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        action.mTeamID = teamID;
        action.start();
        return now;
    }

    /**
     * Adding requires, in this order: group info loaded, a legal user ID, a legal group ID, the
     * caller owning the group, a non-empty cached member list, and the user not already being a
     * member. getOwnedGroupIDs requires readiness, so a logged-out caller fails here with "It is
     * not a group in my list".
     */
    public static long addMember(final String customUserID,
            final String groupID, final OnActionListener listener) {
        final long now = System.currentTimeMillis() / 1000;

        if (!IMPrivateMyself.getInstance().getGroupInfoInitedInFact()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = IMParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            lastError = IMParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!GroupManager.getOwnedGroupIDs().contains(groupID)) {
            lastError = "It is not a group in my list";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        final long teamID = Long.parseLong(groupID);

        // Reached only after the ownership check; a non-positive ID logs and returns without any
        // callback.
        if (teamID <= 0) {
            DTLog.e("teamID <= 0");
            return now;
        }

        IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
        // An empty cached member list is logged, and the call returns without calling the listener
        // and without setting lastError.
        if (groupInfo.getMemberList().size() <= 0) {
            DTLog.e("groupInfo.getMemberList().size() <= 0");
            return now;
        }

        if (groupInfo.getMemberList().contains(customUserID)) {
            lastError = "Group already contain this member.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        // Built the same way as in removeMember and quitGroup, except that mRemove is not assigned
        // here.
        GroupMemberAction action = new GroupMemberAction();
        action.failedListener = new BaseAction.ActionFailedListener() {

            @Override
            public void onActionFailed(String why) {
                if (listener != null) {
                    listener.onFailure(why);
                }
            }
        };
        action.doneEndListener = new BaseAction.ActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        action.mCustomUserID = customUserID;
        action.mTeamID = teamID;
        action.start();
        return now;
    }

    /**
     * Removal requires, in this order: group info loaded, legal IDs, the group in my list, my
     * ownership of it, a non-empty cached member list, the target being a member, and the target
     * not being me. quitGroup removes the current user instead, but only from groups that user
     * does not own.
     */
    public static long removeMember(final String customUserID,
            final String groupID, final OnActionListener listener) {
        final long now = System.currentTimeMillis() / 1000;
        if (!IMPrivateMyself.getInstance().getGroupInfoInitedInFact()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = IMParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            lastError = IMParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!GroupManager.getGroupIDs().contains(groupID)) {
            lastError = "It is not a group in my list";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!GroupManager.getOwnedGroupIDs().contains(groupID)) {
            lastError = "It is not my own Group.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        final long teamID = Long.parseLong(groupID);

        // Reached only after the ownership checks; a non-positive ID logs and returns without
        // calling the listener.
        if (teamID <= 0) {
            DTLog.e("fromTeamID <= 0");
            return now;
        }

        IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
        if (groupInfo.getMemberList().size() == 0) {
            DTLog.e("groupInfo.getMemberList().size() == 0");
            return now;
        }

        if (!groupInfo.getMemberList().contains(customUserID)) {
            lastError = "The user is not a member of Group.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (customUserID.equals(IMMyself.getCustomUserID())) {
            lastError = "Couldn't remove yourself.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        GroupMemberAction action = new GroupMemberAction();
        action.failedListener = new BaseAction.ActionFailedListener() {

            @Override
            public void onActionFailed(String why) {
                if (listener != null) {
                    listener.onFailure(why);
                }
            }
        };
        action.doneEndListener = new BaseAction.ActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        action.mTeamID = teamID;
        action.mCustomUserID = customUserID;
        action.mRemove = true;
        action.start();
        return now;
    }

    /**
     * Text send flow: validate the input, confirm membership twice (ID list, then cached member
     * list), apply the throttle, and store the message locally as unsent. The message is then
     * added to the group's history and the recent-groups list, notifications are posted, and it is
     * handed to SendTeamFileMsgTask. Only on success is the history entry switched from unsent to
     * sent.
     */
    public static long sendText(final String text, final String groupID,
            final OnActionListener listener) {
        final long now = System.currentTimeMillis() / 1000;

        // Only the group-info flag is checked here; login is covered indirectly because isInGroup
        // below requires isGroupReady.
        if (!IMPrivateMyself.getInstance().getGroupInfoInitedInFact()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!IMParamJudge.isIMTextLegal(text)) {
            lastError = IMParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            lastError = IMParamJudge.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        // isInGroup may set its own lastError, which is overwritten here with the list message.
        if (!GroupManager.isInGroup(groupID)) {
            DTLog.d(GroupManager.getGroupIDs().toString());
            lastError = "It is not a group in my list.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        final long teamID = Long.parseLong(groupID);
        if (teamID == 0) {
            DTLog.e("teamID == 0");
            return now;
        }

        IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
        // Membership is also checked against the cached member list by custom user ID. A failure
        // logs both the team UID list and the member list, then reports the same message as the
        // ID-list check.
        if (!groupInfo.getMemberList().contains(IMMyself.getCustomUserID())) {
            IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(
                    teamID);
            DTLog.d(teamInfo.getUIDList().toString());
            DTLog.d(groupInfo.getMemberList().toString());

            lastError = "It is not a group in my list.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        // One send a second: the unsent message is keyed by group and second.
        if (lastSendTime != 0
                && System.currentTimeMillis() - lastSendTime < 1000) {
            if (listener != null) {
                listener.onFailure("发送频率太快");
            }
            if (actionsListener != null) {
                actionsListener.onActionFailure("sendText", "发送频率太快", now);
            }
            return now;
        }
        // The stamp is set before the message is built, so a send that later fails still counts
        // against the throttle.
        lastSendTime = now * 1000;

        final IMTeamMsg teamMsg = IMTeamMsgsMgr.getInstance()
                .getUnsentTeamMsg(teamID, now);
        teamMsg.mTeamMsgType = IMTeamMsg.TeamMsgType.Normal;
        teamMsg.mTeamID = teamID;
        teamMsg.mContent = text;
        teamMsg.saveFile();

        final IMTeamChatMsgHistory teamChatMsgHistory = IMTeamMsgHistoriesMgr
                .getInstance().getTeamChatMsgHistory(teamID);
        // The history records the unsent entry under now, the same value used to fetch the
        // message, and both are saved before any network work starts.
        teamChatMsgHistory.insertUnsentTeamMsg(now);
        teamChatMsgHistory.saveFile();

        // The new-message notification carries the message object as its payload and is posted
        // before the task starts, so observers see the message while it is still unsent.
        DTNotificationCenter.getInstance().postNotification(
                teamChatMsgHistory.getNewMsgNotificationKey(), teamMsg);

        // The group is inserted into the recent list, and the list is saved before the send task
        // begins.
        IMPrivateRecentGroups.getInstance().insert(groupID);
        IMPrivateRecentGroups.getInstance().saveFile();
        DTNotificationCenter.getInstance().postNotification(
                "recentGroupsChanged");
        SendTeamFileMsgTask task = new SendTeamFileMsgTask();
        task.doneEndListener = new BaseAction.ActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {
                // On success the history entry is switched from unsent to sent and saved, then the
                // caller is told; on failure the unsent entry stays in history and only the
                // listener hears of it.
                teamChatMsgHistory.replaceUnsentTeamMsgToSent(teamMsg);
                teamChatMsgHistory.saveFile();
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        task.failedEndListener = new BaseAction.ActionFailedEndListener() {

            @Override
            public void onActionFailedEnd(String why) {
                if (listener != null) {
                    listener.onFailure(why);
                }
            }
        };
        task.teamMsg = teamMsg;
        task.start();

        return now;
    }

    /**
     * Returns false for an illegal group ID without setting lastError; otherwise returns what the
     * audio sender reports for starting a recording to that group.
     */
    public static boolean startAudioRecording(String groupID) {
        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            return false;
        }

        return IMAudioSender.getInstance().startRecordingToGroup(groupID);
    }

    /**
     * Stops the recording begun by startAudioRecording and passes isSend and timeoutSeconds to the
     * audio sender. The returned seconds value also goes to the sender and serves as the action ID
     * in callbacks. If stopRecording returns false, the listener gets "IMSDK Error" right away,
     * inside this call.
     */
    public static long stopAudioRecording(boolean isSend, long timeoutSeconds,
            final OnActionListener listener) {
        final long now = System.currentTimeMillis() / 1000;
        boolean result = IMAudioSender.getInstance().stopRecording(isSend,
                timeoutSeconds, new IMAudioSender.OnAudioSenderListener() {

                    @Override
                    public void onSendSuccess() {
                        notifySuccess(listener, "SendAudioToGroup", now);
                    }

                    @Override
                    public void onSendFailure(String why) {
                        notifyFailureWithLastError(listener,
                                "SendAudioToGroup", now);
                    }

                    // A successful recording on its own produces no callback; success is reported
                    // only when sending succeeds.
                    @Override
                    public void onRecordSuccess() {
                    }

                    @Override
                    public void onRecordFailure(String why) {
                        notifyFailureWithLastError(listener,
                                "SendAudioToGroup", now);
                    }
                }, now);
        if (!result && listener != null) {
            listener.onFailure("IMSDK Error");
        }
        return now;
    }

    /**
     * Callbacks are delivered only on the UI thread. When called from any other thread this logs
     * and drops both the listener and the actionsListener notifications.
     */
    protected static void notifySuccess(OnActionListener listener,
            String method, long actionID) {
        if (!AppEnv.isUIThread()) {
            DTLog.e("!DTAppEnv.isUIThread()");
            return;
        }

        if (listener != null) {
            listener.onSuccess();
        }
        if (actionsListener != null) {
            actionsListener.onActionSuccess(method, actionID);
        }
    }

    /**
     * The message comes from IMParamJudge's last error, not from this class's lastError field.
     */
    protected static void notifyFailureWithLastError(OnActionListener listener,
            String method, long actionID) {
        notifyFailure(listener, method, actionID,
                IMParamJudge.getLastError());
    }

    /**
     * Uses the same UI-thread gate as notifySuccess, so failures from another thread are dropped
     * after the log.
     */
    private static void notifyFailure(final OnActionListener listener,
            final String method, final long actionID, final String message) {
        if (!AppEnv.isUIThread()) {
            DTLog.e("!DTAppEnv.isUIThread()");
            return;
        }

        if (listener != null) {
            listener.onFailure(message);
        }
        if (actionsListener != null) {
            actionsListener.onActionFailure(method, message, actionID);
        }
    }

    /**
     * Bitmap send: checks only the group ID (no readiness or membership check), applies the shared
     * throttle, saves the image, builds a JSON body, then runs SendTeamFileMsgTask with progress
     * reporting. Early failures call listeners synchronously and report to actionsListener as
     * "sendBitmap", while task outcomes report as "SendBitmap".
     */
    public static long sendBitmap(Bitmap bitmap, String groupID,
            long timeoutSeconds, final OnActionProgressListener listener) {
        final long now = System.currentTimeMillis() / 1000;

        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            if (listener != null) {
                listener.onFailure(IMParamJudge.getLastError());
            }
            if (actionsListener != null) {
                actionsListener.onActionFailure("sendBitmap",
                        IMParamJudge.getLastError(), now);
            }
            return now;
        }

        // Shares lastSendTime with sendText, so a text send blocks a bitmap send in the same
        // second and the other way round.
        if (lastSendTime != 0
                && System.currentTimeMillis() - lastSendTime < 1000) {
            if (listener != null) {
                listener.onFailure("发送频率太快");
            }
            if (actionsListener != null) {
                actionsListener.onActionFailure("sendBitmap", "发送频率太快", now);
            }
            return now;
        }

        // The start of this second, in milliseconds
        lastSendTime = now * 1000;

        // The image is registered and saved locally first. Its file ID, width and height then go
        // into the message content as JSON, for example a 640 by 480 bitmap gives width 640 and
        // height 480 alongside its file ID.
        final IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(bitmap);
        photo.saveFile();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fileID", photo.mFileID);
            jsonObject.put("width", photo.getBitmap().getWidth());
            jsonObject.put("height", photo.getBitmap().getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
            DTLog.e("jsonObject.put error!  fileID=" + photo.mFileID
                    + " width=" + photo.getBitmap().getWidth() + " height="
                    + photo.getBitmap().getHeight());
            if (listener != null) {
                listener.onFailure("IMSDK Error");
            }
            if (actionsListener != null) {
                actionsListener.onActionFailure("sendBitmap", "IMSDK Error",
                        now);
            }
            return now;
        }

        // The group ID is converted back to the numeric team ID under which the message and
        // history are stored.
        final long teamID = Long.parseLong(groupID);

        final IMTeamMsg teamMsg = IMTeamMsgsMgr.getInstance()
                .getUnsentTeamMsg(teamID, now);
        teamMsg.mTeamID = teamID;
        teamMsg.mContent = jsonObject.toString();
        teamMsg.mTeamMsgType = IMTeamMsg.TeamMsgType.Photo;
        teamMsg.saveFile();

        final IMTeamChatMsgHistory teamChatMsgHistory = IMTeamMsgHistoriesMgr
                .getInstance().getTeamChatMsgHistory(teamMsg.mTeamID);
        teamChatMsgHistory.insertUnsentTeamMsg(teamMsg.mClientSendTime);
        teamChatMsgHistory.saveFile();

        // Unlike sendText's, this new-message notification carries no payload.
        DTNotificationCenter.getInstance().postNotification(
                teamChatMsgHistory.getNewMsgNotificationKey());

        // Recent-groups bookkeeping is done and saved before the upload begins.
        IMPrivateRecentGroups.getInstance().insert(groupID);
        IMPrivateRecentGroups.getInstance().saveFile();
        DTNotificationCenter.getInstance().postNotification(
                "IMMyRecentGroupsDataChanged");

        SendTeamFileMsgTask task = new SendTeamFileMsgTask();
        task.doneEndListener = new BaseAction.ActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {
                teamChatMsgHistory.replaceUnsentTeamMsgToSent(teamMsg);
                teamChatMsgHistory.saveFile();

                if (listener != null) {
                    listener.onSuccess();
                }
                if (actionsListener != null) {
                    actionsListener.onActionSuccess("SendBitmap", now);
                }
            }
        };
        task.progressListener = new BaseAction.ProgressListener() {

            @Override
            public void onProgress(double progress) {
                // The task reports progress on a 0–100 scale and the listener receives a fraction;
                // for example, 45 becomes 0.45.
                if (listener != null)
                    listener.onProgress(progress / 100);
            }
        };
        task.failedEndListener = new BaseAction.ActionFailedEndListener() {

            @Override
            public void onActionFailedEnd(String why) {
                if (listener != null) {
                    listener.onFailure(why);
                }
                if (actionsListener != null) {
                    actionsListener.onActionFailure("SendBitmap", why, now);
                }
            }
        };
        task.teamMsg = teamMsg;
        // A non-positive timeoutSeconds leaves the task's own default timeout unchanged.
        if (timeoutSeconds > 0)
            task.timeoutSeconds = timeoutSeconds;
        // startTime records the same seconds value that is returned as the action ID.
        task.startTime = now;
        task.start();

        return now;
    }

    /**
     * Removes the current user from a group they joined but do not own. Only the readiness failure
     * is posted through the handler; every later failure calls the listener synchronously within
     * this call. Checks in order: owned groups are refused, the group must be in my list, and the
     * cached group info must exist and list me as a member.
     */
    public static long quitGroup(String groupID, final OnActionListener listener) {
        final long now = System.currentTimeMillis() / 1000;
        if (!IMPrivateMyself.getInstance().getGroupInfoInitedInFact()) {
            lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return now;
        }

        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            lastError = IMParamJudge.getLastError();
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return now;
        }

        // Ownership is tested before joined membership, so an owned group gets the quit-owner
        // message even though it is also in the joined list.
        if (GroupManager.getOwnedGroupIDs().contains(groupID)) {
            lastError = "Couldn't quit your owner Group.";
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return now;
        }

        if (!GroupManager.getGroupIDs().contains(groupID)) {
            lastError = "It is not a group in my list.";
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return now;
        }

        final IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
        // A missing group info only logs, with no listener callback and no change to lastError.
        if (groupInfo == null) {
            DTLog.e("groupInfo == null");
            return now;
        }

        if (!groupInfo.getMemberList()
                .contains(IMMyself.getCustomUserID())) {
            lastError = "It is not a group in my list.";
            if (listener != null) {
                listener.onFailure(lastError);
            }
            return now;
        }

        final long teamID = Long.parseLong(groupID);
        if (teamID <= 0) {
            DTLog.e("teamID <= 0");
            return now;
        }

        GroupMemberAction action = new GroupMemberAction();
        action.failedListener = new BaseAction.ActionFailedListener() {

            @Override
            public void onActionFailed(String why) {
                if (listener != null) {
                    listener.onFailure(why);
                }
            }
        };
        action.doneEndListener = new BaseAction.ActionDoneEndListener() {

            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        action.mTeamID = teamID;
        // The member removed is the caller's own custom user ID, with mRemove set as in
        // removeMember.
        action.mCustomUserID = IMMyself.getCustomUserID();
        action.mRemove = true;
        action.start();

        return now;
    }

    /**
     * Returns the last recorded reason. Paths that fail with only a log, such as the zero or
     * non-positive team ID guards, leave it unchanged.
     */
    public static String getLastError() {
        return lastError;
    }
}
