/*
 * Makes the target user a friend by doing two things at once: it uploads an
 * agree-to-friend-request message to that user and sends the Friends relation command to the
 * server. The action has a single step. The two asynchronous results meet through the commandDone
 * and sendActionDone flags, and whichever success callback arrives second calls finish. The action
 * therefore completes only when both sides have succeeded, and a failure on either side fails it.
 */
package am.imsdk.d.friendship;

import am.imsdk.action.BaseAction;
import am.imsdk.msgsend.UserMsgUploadTask;
import am.imsdk.command.relation.RelationCommand;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class BuildFriendshipAction extends BaseAction {
	public String customUserId;//目标用户ID

	/**
	 * Set when the relation command answers before the message upload finishes.
	 */
	private boolean commandDone = false;
	/**
	 * Set when the message upload finishes before the relation command answers.
	 */
	private boolean sendActionDone = false;

	public BuildFriendshipAction() {
		this.stepCount = 1;
	}

	/*
	 * 判断是否是kefuid
	 * cid合法性检查
	 * 检查此cid是否已有uid
	 */
	@Override
	public final void validateParams()
	{
		// 客服检查失败后不返回, 继续后面的检查
		if (IMCustomerServiceMgr.getInstance().getUID(customUserId) != 0) {
			fail("You can't build friendship with customer service");
		}
		if (!IMParamJudge.isCustomUserIDLegal(customUserId)) {
			fail("CustomUserID is Illegal");
			return;
		}
		// A 0 uid means the user is not known locally, and the relation command below needs a uid.
		if (IMUsersMgr.getInstance().getUID(customUserId) == 0) {
			fail("Server Error");
			return;
		}
	}

	@Override
	public final void executeStep(int stepNo)
	{
		switch (stepNo) {
		case 1:
			//发送建立好友系消息
			UserMsgUploadTask uploadTask = new UserMsgUploadTask();
			uploadTask.failedListener = new ActionFailedListener() {
				@Override
				public void onActionFailed(String reason) {
					DTLog.w("IMActionSendUserMsg onActionFailed:" + reason);
					fail(reason);
				}
			};
			uploadTask.doneEndListener = new ActionDoneEndListener() {
				@Override
				public void onActionDoneEnd() {
					if (commandDone) {
						finish();
					} else {
						sendActionDone = true;
					}
				}
			};

			final IMUserMsg msg = new IMUserMsg();
			msg.mUserMsgType = IMUserMsg.UserMsgType.IMSDKAgreeToFriendRequest;
			msg.mToCustomUserID = customUserId;
			msg.mContent = "";
			msg.mFromCustomUserID = IMMyself.getCustomUserID();
			msg.mClientSendTime = startTime;

			uploadTask.userMsg = msg;
			uploadTask.timeoutSeconds = this.timeoutSeconds;
			// The upload is started before the command is even built, so either callback may come
			// first; the two flags cover both orders.
			uploadTask.start();

			//发送建立好友系命令
			RelationCommand command = new RelationCommand();
			command.failedCallback = new FailedCallback() {
				@Override
				public void onCommonFailed(ErrorResult error, long errorcode, JSONObject errorjson) {
					failWithError(error);
					DTLog.w("IMCmdTeamAddMember2WB onCommonFailed:" + errorcode + " json:" + errorjson);
				}
			};
			command.receiveEndCallback = new ReceiveEndCallback() {
				@Override
				public void onRecvEnd(JSONObject jsonobject) {
					// Observers receive the sent message as soon as the server confirms, even if
					// the upload is still running.
					DTNotificationCenter.getInstance().postNotification("BuildFriendshipWithUser", msg);
					if (sendActionDone) {
						finish();
					} else {
						commandDone = true;
					}
				}
			};
			command.relationType = RelationCommand.RelationType.Friends;
			// The target uid comes from the message's recipient, not from a separate lookup here.
			command.targetUid = msg.getToUID();
			command.send();
			break;
		}
	}
}
