/*
 * Builds a received one-to-one message from a JSON object in two steps. validateParams requires
 * json, an empty userMsg and a nonzero "fromuid". Step 1 calls fetchByUid for that sender. Step 2
 * has IMUserMsgsMgr build the message from the same JSON and stores it in userMsg.
 */
package am.imsdk.msgsend;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收用户消息
 *
 */
public final class RecvUserMsgTask extends BaseAction {
	public RecvUserMsgTask() {
		stepCount = 2;
	}

	public JSONObject json;
	public IMUserMsg userMsg;

	// validateParams
	private long fromUid;

	@Override
	public final void validateParams() {
		if (null == json) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (null != userMsg) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		try {
			fromUid = json.getLong("fromuid");
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		if (fromUid == 0) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
	}

	@Override
	public final void executeStep(int step) {
		switch (step) {
		case 1: {
			fetchByUid(fromUid);
		}
			break;
		case 2: {
			userMsg = IMUserMsgsMgr.getInstance().getRecvUserMsg(json);
			// Unlike the team-message task, a null result here fails the task with an SDK error.
			if (null == userMsg) {
				DTLog.w("doneWithIMSDKError!");
				failSdkError();
				return;
			}
			// This check fails without logging a warning.
			if (!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID)) {
				failSdkError();
				return;
			}
			finish();
		}
			break;
		default:
			break;
		}
	}
}
