/*
 * Builds a received team message from a JSON object in two steps. validateParams requires json to
 * be set, teamMsg to still be null and a nonzero "fromuid" to be present. Step 1 calls fetchByUid
 * for that sender. Step 2 has IMTeamMsgsMgr build the message from the same JSON and stores it in
 * teamMsg.
 */
package am.imsdk.msgsend;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收群消息
 *
 */
public final class RecvTeamMsgTask extends BaseAction {
	public RecvTeamMsgTask() {
		stepCount = 2;
	}

	public JSONObject json;
	public IMTeamMsg teamMsg;

	// validateParams
	private long fromUid;

	@Override
	public final void validateParams() {
		if (null == json) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		// teamMsg is the result slot that step 2 fills, so a value already present is refused.
		if (null != teamMsg) {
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
			teamMsg = IMTeamMsgsMgr.getInstance().getRecvTeamMsg(json);
			// A null result ends the task as finished, not failed, and leaves teamMsg null.
			if (null == teamMsg) {
				finish();
				return;
			}
			if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
				DTLog.w("doneWithIMSDKError!");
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

	@Override
	public final void onFinished() {

	}
}
