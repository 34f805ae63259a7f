/*
 * Moves a user, given by custom user ID, into the blacklist through four ordered steps. First it
 * resolves the user's uid, then it drops an existing friendship, then it uploads a blacklist
 * notice message to that user, and last it sends the blacklist relation command. Each step
 * advances only from the success callback of its asynchronous request, so the steps never overlap.
 * A failure callback at any step ends the action. The uid found in step 2 is kept in targetUid for
 * both the delete and the blacklist commands.
 */
package am.imsdk.d.friendship;

import am.imsdk.action.BaseAction;
import am.imsdk.msgsend.UserMsgUploadTask;
import am.imsdk.command.relation.DeleteRelationCommand;
import am.imsdk.command.relation.RelationCommand;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import imsdk.data.IMMyself;
import imsdk.data.relations.IMMyselfRelations;

import org.json.JSONObject;

public final class BlacklistAddAction extends BaseAction {
	/**
	 * Filled in step 2 and read by both relation commands; a lookup that yields 0 ends the action
	 * instead.
	 */
	private long targetUid;
	/**
	 * Set by the caller before the action starts; every step and the validation read it.
	 */
	public String customUserId = "";

	public BlacklistAddAction() {
		// Matches the four cases handled in executeStep.
		this.stepCount = 4;
	}

	@Override
	public final void onPrepare() {

	}

	@Override
	public final void onFinished() {

	}

	@Override
	public final void onFailed(String reason) {

	}

	@Override
	public final void validateParams()
	{
		// 客服检查失败后不返回, 继续后面的检查
		if (IMCustomerServiceMgr.getInstance().getUID(customUserId) != 0) {
			fail("Can't move customer service to blacklist");
		}
		if (!IMParamJudge.isCustomUserIDLegal(customUserId)) {
			DTLog.w("doneWithIMSDKError!");
			this.failSdkError();
			return;
		}
		// A user already on the blacklist is rejected up front rather than blacklisted a second
		// time.
		if (IMMyselfRelations.isMyBlacklistUser(customUserId)) {
			DTLog.w("doneWithIMSDKError!");
			this.failSdkError();
			return;
		}
	}

	@Override
	public final void executeStep(int stepNo)
	{
		switch (stepNo) {

		case 1:
			/*
			 * 获取该用户的uid
			 */
			this.fetchByCustomUserId(this.customUserId);
			break;

		case 2:
			this.targetUid = IMUsersMgr.getInstance().getUID(this.customUserId);
			// 0 means no uid is known for the custom ID, so no relation command could target the
			// user.
			if (this.targetUid == 0) {
				DTLog.w("doneWithIMSDKError!");
				this.failSdkError();
				return;
			}
			// Users who are not friends skip the delete and go straight to the notice message.
			if (!IMMyselfRelations.isMyFriend(customUserId)) {
				this.nextStep();
				return;
			}
			//如果本来就是好友, 删除好友
			DeleteRelationCommand deleteFriendCommand = new DeleteRelationCommand();
			deleteFriendCommand.relationType = RelationCommand.RelationType.Friends;
			deleteFriendCommand.targetUid = this.targetUid;
			deleteFriendCommand.failedCallback = new FailedCallback() {
				@Override
				public void onCommonFailed(ErrorResult error, long errorcode, JSONObject errorjson) {
					failWithError(error);
				}
			};
			deleteFriendCommand.receiveEndCallback = new ReceiveEndCallback() {
				@Override
				public void onRecvEnd(JSONObject jsonobject) {
					// Only after the server confirms the deletion does the blacklist notice go
					// out.
					nextStep();
				}
			};
			deleteFriendCommand.send();
			break;

			/*
			 * 发送黑名单消息
			 */
		case 3:
			UserMsgUploadTask uploadTask = new UserMsgUploadTask();
			uploadTask.failedListener = new ActionFailedListener() {
			    @Override
			    public void onActionFailed(String reason) {
			        fail(reason);
			    }
			};
			uploadTask.doneEndListener = new ActionDoneEndListener() {
			    @Override
			    public void onActionDoneEnd() {
			        nextStep();
			    }
			};
			
			IMUserMsg msg = new IMUserMsg();
			msg.mUserMsgType = IMUserMsg.UserMsgType.IMSDKBlacklist;
			msg.mToCustomUserID = customUserId;
			msg.mContent = "";
			msg.mFromCustomUserID = IMMyself.getCustomUserID();
			// Stamped with the action's startTime, not the moment this step runs.
			msg.mClientSendTime = startTime;
			
			uploadTask.userMsg = msg;
			// The upload task inherits this action's timeout.
			uploadTask.timeoutSeconds = this.timeoutSeconds;
			uploadTask.start();
			
			break;

			/*
			 *发送服务器命令
			 */
		case 4:
			RelationCommand command = new RelationCommand();
			command.failedCallback = new FailedCallback() {
				@Override
				public void onCommonFailed(ErrorResult error, long errorcode, JSONObject errorjson) {
					failWithError(error);
				}
			};
			command.receiveEndCallback = new ReceiveEndCallback() {
				@Override
				public void onRecvEnd(JSONObject jsonobject) {
					nextStep();
				}
			};
			command.relationType = RelationCommand.RelationType.BlackList;
			command.targetUid = this.targetUid;
			// Last step; its success callback calls nextStep past the final step count.
			command.send();
			break;
		}
	}
}
