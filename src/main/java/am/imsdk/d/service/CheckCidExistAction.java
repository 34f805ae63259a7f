/*
 * Asks the server which of a set of custom user IDs exist and leaves the answer in existingCids.
 * Callers add IDs with addCustomUserId, and validateParams rejects an empty set before setting two
 * steps. Step 1 makes sure the socket is connected; if it is not, it waits on the "SOCKET_UPDATED"
 * notification after a reconnect. Step 2 sends the query and copies each returned cid into the
 * result.
 */
package am.imsdk.d.service;

import am.imsdk.action.BaseAction;
import am.imsdk.command.CommandFactory;
import am.imsdk.command.user.CheckCidExistCommand;
import am.imsdk.model.IMAppSettings;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.net.socket.SocketManager;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckCidExistAction
	extends BaseAction
{
	/*
	 * 用户传进来的参数
	 */
	private List requestedCids = new ArrayList();

	/*
	 * 返回给用户的参数
	 */
	public List existingCids = new ArrayList();

	public CheckCidExistAction()
	{
		this.requestedCids.clear();
	}

	/*
	 * 设置用户传进来的参数
	 */
	public final void addCustomUserId(String customUserId)
	{
		//做去重处理
		if (!requestedCids.contains(customUserId)) {
			// contains compares with equals, so the same ID added twice is queried only once.
			this.requestedCids.add(customUserId);
		}
	}

	@Override
	public final void validateParams()
	{
		if (this.requestedCids.size() == 0) {
			this.fail("params is null");
			return;
		}

		this.stepCount = 2;
	}

	@Override
	public final void executeStep(int stepNo)
	{
		switch (stepNo) {
		case 1:
			if (CommandFactory.getInstance().getStatus() != SocketManager.Status.Connected) {
				// step 2 waits for the reconnect, as requests sent before it are dropped
				DTNotificationCenter.getInstance().addObserver("SOCKET_UPDATED", new Observer() {
					public void update(Observable observable, Object data) {
						// If the action has already ended, the observer only unregisters itself
						// and does not advance.
						if (isOver()) {
							DTNotificationCenter.getInstance().removeObserver(this);
						} else if (CommandFactory.getInstance().getStatus() == SocketManager.Status.Connected) {
							DTNotificationCenter.getInstance().removeObserver(this);
							nextStep();
						}
					}
				});
				// The observer is registered before the reconnect, so a status change caused by it
				// cannot be missed.
				CommandFactory.getInstance().reconnect();
			} else {
				this.nextStep();
			}
			break;

		case 2:
			/*
			 * 查询cid是否存在
			 */
			CheckCidExistCommand cmd = new CheckCidExistCommand();
			cmd.cids = this.requestedCids;
			cmd.appKey = IMAppSettings.getInstance().mAppKey;
			cmd.failedCallback = new FailedCallback() {
				@Override
				public void onCommonFailed(final ErrorResult error, final long errorcode, final JSONObject errorjson) {
					DTLog.w("IMCmdCheckCidExist onCommonFailed errorCode=" + errorcode + " errorJsonObject=" + errorjson);
					// The error details are only logged; the caller sees a fixed reason.
					fail("check cid failed");
				}
			};
			cmd.receiveEndCallback = new ReceiveEndCallback() {
				@Override
				public void onRecvEnd(JSONObject jsonobject) throws JSONException {
					if (jsonobject != null) {
						if (jsonobject.has("infolist")) {
							JSONArray infolist = jsonobject.getJSONArray("infolist");
							for (int i = 0; i < infolist.length(); ++i) {
								// Each "infolist" entry adds its "cid"; requested IDs the server
								// leaves out are not added, so existingCids holds only returned
								// IDs.
								existingCids.add(infolist.getJSONObject(i).getString("cid"));
							}
						} else {
							// A reply without "infolist", or a null reply, finishes successfully
							// with an empty result rather than failing.
							existingCids.clear();
						}
						finish();
					} else {
						existingCids.clear();
						finish();
					}
				}
			};
			cmd.send();
			break;
		}
	}
}
