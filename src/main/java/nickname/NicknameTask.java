/*
 * Sets the signed-in user's nickname by merging it into the profile's base info JSON and sending
 * an update request. Step 1 checks that the action targets the signed-in user and then sends the
 * request. The task finishes when the server replies and fails on any request error.
 */
package nickname;

import am.imsdk.action.BaseAction;
import am.imsdk.command.user.UserInfoUpdateRequest;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class NicknameTask extends BaseAction {

	// Parameters
	public String nickname;

	private long lastUpdate;

	public NicknameTask() {
		this.stepCount = 2;
		this.timeoutSeconds = 30;
	}

	@Override
	public final void validateParams() {
		// Whitespace-only names are also rejected because the check trims first, but the stored
		// nickname itself is sent untrimmed.
		if (this.nickname == null || this.nickname.trim().length() == 0) {
			this.fail("nickname is null");
			return;
		}
		// A non-positive timeout, which a caller can only set after construction, falls back to 30
		// seconds.
		if (this.timeoutSeconds <= 0) {
			this.timeoutSeconds = 30;
		}
	}

	@Override
	public final void executeStep(int step) {
		switch (step) {
		case 1:
			// only the current user's own nickname is uploaded
			if (IMPrivateMyself.getInstance().getUID() != this.getUid()) {
				this.finish();
				return;
			}
			this.doUpload();
			break;
		}
	}

	private void doUpload() {
		String info = "";
		UserInfoUpdateRequest request = new UserInfoUpdateRequest();
		info = IMPrivateMyself.getInstance().getBaseInfo();
		JSONObject json;
		try {
			// If the base info cannot be parsed, it is replaced by an empty object, so the update
			// then holds only the nickname key n.
			json = new JSONObject(info);
		} catch (JSONException e) {
			json = new JSONObject();
		}
		try {
			json.put("n", this.nickname);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.w("doneWithIMSDKError!");
			this.failSdkError();
			return;
		}

		DTLog.d("update mNickname: " + this.nickname);
		request.baseInfo = json.toString();
		request.failedCallback = new FailedCallback() {

			@Override
			public void onCommonFailed(ErrorResult errorResult, long recvID,
					JSONObject responseJsonData) {
				DTLog.w("doneWithIMSDKError!");
				NicknameTask.this.failSdkError();
			}
		};
		request.receiveEndCallback = new ReceiveEndCallback() {
			@Override
			public void onRecvEnd(JSONObject userInfoResponse) {
				NicknameTask.this.finish();
			}
		};
		request.send();
	}

}
