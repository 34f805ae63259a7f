/*
 * Sends a one-to-one message to another user in two steps. validateParams requires legal sender
 * and receiver IDs, a sender equal to the ID held by IMPrivateMyself, content of at most 400
 * characters and a nonzero client send time. Step 1 calls fetchByCustomUserId for the receiver.
 * Step 2 looks up the receiver's UID, sends a SendUserMsgCommand and, on reply, stores the
 * server's message ID and send time before finish().
 */
package am.imsdk.msgsend;

import am.imsdk.action.BaseAction;
import am.imsdk.command.send.SendUserMsgCommand;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送用户消息
 *
 */
public final class SendUserMsgTask extends BaseAction {
	public SendUserMsgTask() {
		stepCount = 2;
	}

	public IMUserMsg userMsg;

	// validateParams

	@Override
	public final void validateParams() {
		if (null == userMsg) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID)) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID)) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (!userMsg.mFromCustomUserID.equals(IMPrivateMyself.getInstance()
				.getCustomUserID())) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (null == userMsg.mContent) {
			userMsg.mContent = "";
		}
		if (userMsg.mContent.length() > 400) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (userMsg.mClientSendTime == 0) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
	}

	@Override
	public final void executeStep(int step) {
		switch (step) {
		case 1: {
			// This fetch runs before the UID lookup in step 2.
			fetchByCustomUserId(userMsg.mToCustomUserID);
		}
			break;
		case 2: {
			// The customer-service manager is asked first. Only a 0 from it falls back to
			// IMUsersMgr, and a 0 from both fails the task.
			long toUid = IMCustomerServiceMgr.getInstance().getUID(userMsg.mToCustomUserID);
			if(0 == toUid){
				toUid = IMUsersMgr.getInstance().getUID(userMsg.mToCustomUserID);
			}
			if (toUid == 0) {
				DTLog.w("doneWithIMSDKError!");
				failSdkError();
				return;
			}

			SendUserMsgCommand cmd = new SendUserMsgCommand();
			cmd.toUid = toUid;
			cmd.content = userMsg.mContent;
			cmd.type = userMsg.mUserMsgType;
			// Only blacklist messages are sent with storeMsg false.
			if (userMsg.mUserMsgType == UserMsgType.IMSDKBlacklist) {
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
					// As in the team version, both values are read first, so a reply missing a key
					// changes nothing and does not finish.
					long userMsgID = jo.getLong("msgid");
					long serverSendTime = jo.getLong("sendtime");
					userMsg.mMsgID = userMsgID;
					userMsg.mServerSendTime = serverSendTime;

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
