/*
 * Sends one team message over the socket in a single step and records the server's reply on it.
 * validateParams requires a type, a legal team ID, a legal sender equal to the ID held by
 * IMPrivateMyself, content of at most 400 characters (null becomes empty) and a nonzero client
 * send time. Step 1 builds a SendTeamMsgCommand. A reply fills mMsgID and mServerSendTime before
 * finish(), and a command failure is passed on through failWithError.
 */
package am.imsdk.msgsend;

import am.imsdk.action.BaseAction;
import am.imsdk.command.send.SendTeamMsgCommand;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送群纯文字消息
 *
 */
public final class SendTeamTextTask extends BaseAction {
	public SendTeamTextTask() {
		stepCount = 1;
	}

	public IMTeamMsg teamMsg;

	// validate params

	@Override
	public final void validateParams() {
		if (null == teamMsg) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (null == teamMsg.mTeamMsgType) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (!IMParamJudge.isTeamIDLegal(teamMsg.mTeamID)) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		// A message whose sender differs from the ID held by IMPrivateMyself is refused.
		if (!teamMsg.mFromCustomUserID.equals(IMPrivateMyself.getInstance()
				.getCustomUserID())) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (null == teamMsg.mContent) {
			teamMsg.mContent = "";
		}
		// 400 matches SendTeamFileMsgTask.maxTextLength, which routes longer text through a file
		// first, so 401 characters arriving here fail.
		if (teamMsg.mContent.length() > 400) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (teamMsg.mClientSendTime == 0) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
	}

	@Override
	public final void executeStep(int step) {
		switch (step) {
		case 1: {
			if (teamMsg.mTeamID == 0) {
				DTLog.w("doneWithIMSDKError!");
				failSdkError();
				return;
			}

			SendTeamMsgCommand cmd = new SendTeamMsgCommand();
			cmd.teamID = teamMsg.mTeamID;
			cmd.content = teamMsg.mContent;
			cmd.type = teamMsg.mTeamMsgType;
			// Group-event types and Custom are sent with storeMsg false; every other type,
			// including Normal and the file-text types, is sent with true.
			if (teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupInfoUpdate
					|| teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupNewUser
					|| teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupUserRemoved
					|| teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupDeleted
					|| teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupQuit
					|| teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupDeleted
					|| teamMsg.mTeamMsgType == TeamMsgType.Custom) {
				cmd.storeMsg = false;
			} else {
				cmd.storeMsg = true;
			}
			cmd.failedCallback = new SocketCommand.FailedCallback() {
				@Override
				public void onCommonFailed(SocketCommand.ErrorResult errResult, long errorCode,
						JSONObject jo) {
					failWithError(errResult);
				}
			};
			cmd.receiveEndCallback = new SocketCommand.ReceiveEndCallback() {
				@Override
				public void onRecvEnd(JSONObject jo) throws JSONException {
					// Both values are read before either is stored, so a reply missing either key
					// leaves teamMsg unchanged and never reaches finish().
					long teamMsgID = jo.getLong("msgid");
					long serverSendTime = jo.getLong("sendtime");
					teamMsg.mMsgID = teamMsgID;
					teamMsg.mServerSendTime = serverSendTime;

					finish();
				}
			};
			cmd.send();
		}
			break;
		default:
			break;
		}
	}

}
