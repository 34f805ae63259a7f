/*
 * Loads one more page of nearby users around the coordinates stored by the earlier location query,
 * using the page number held in IMPrivateAroundUsers. Step 1 sends AroundGetCommand, collects the
 * returned uids and writes each user's position to its cached info. Step 2 requests cid and
 * baseinfo for uids whose cached info is incomplete, or finishes at once. The shared state is
 * Paging while the task runs. On finish the page is appended and the state becomes Normal or
 * ReachEnd; on failure it returns to Normal.
 */
package am.imsdk.around.task;

import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;
import am.imsdk.action.BaseAction;
import am.imsdk.command.around.AroundGetCommand;
import am.imsdk.command.user.UserInfoRequest;
import am.imsdk.community.json.StringUtil;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近的人分页获取
 */
public final class AroundUsersPageTask extends BaseAction {
	
	// 页号
	private int pageNo;
	// 返回的uid
	private ArrayList uids = new ArrayList();
	// 开始执行操作,有两个步骤
	//第一步,调用AroundGetCommand

	//第二步,对本地信息不全的uid调用UserInfoRequest获取信息
	public AroundUsersPageTask() {
		// Two steps: fetch this page's uids, then fill in missing user info.
		stepCount = 2;
	}
	
	/**
	 * 参数验证
	 */
	@Override
	public void validateParams() {
		// Page 0 is the first query made by AroundLocationTask, so this task accepts only later
		// pages; the page number is read once here and used by step 1.
		pageNo = IMPrivateAroundUsers.getInstance().mPage;
		if (pageNo == 0) {
			DTLog.w("doneWithIMSDKError!");
			failSdkError();
			return;
		}
		IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Paging;
	}

	/**
	 * 操作进行的准备工作，例如初始化。
	 */
	@Override
	public void onPrepare() {
	}

	/**
	 * 操作执行完成后，保存分页结果
	 */
	@Override
	public void onFinished() {
		// 保存这次分页获取的uid
		if (IMPrivateAroundUsers.getInstance().mState == IMMyselfAround.State.Paging) {
			// Results are written only while the state is still Paging; if the state changed while
			// the request ran, this page is dropped.
			IMPrivateAroundUsers.getInstance().add(uids);
			// A full page of 28 leaves the state Normal; a shorter page is the last one and sets
			// ReachEnd.
			if (uids.size() >= 28) {
				IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
			} else {
				IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.ReachEnd;
			}

			IMPrivateAroundUsers.getInstance().saveFile();
		}
	}

	/**
	 * 操作失败后，设置标记为normal
	 */
	@Override
	public void onFailed(String errMsg) {
		// Undoes only this task's own Paging mark, so that the next page can be requested again;
		// any other state set meanwhile is kept.
		if (IMPrivateAroundUsers.getInstance().mState == IMMyselfAround.State.Paging) {
			IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
		}
	}

	@Override
	public void executeStep(int step) {
		switch (step) {
		case 1:
			AroundGetCommand command = new AroundGetCommand();
			//map传X经度,Y维度
			command.xPos = IMPrivateAroundUsers.getInstance().mLongitude;
			command.yPos = IMPrivateAroundUsers.getInstance().mLatitude;
			// The page number comes from validateParams, not from the shared object at send time.
			command.page = pageNo;
			command.failedCallback = new FailedCallback() {
				
				@Override
				public void onCommonFailed(ErrorResult error, long errorCode,
						JSONObject response) {
					failWithError(error);
				}
			};
			command.receiveEndCallback = new ReceiveEndCallback() {
				
				@Override
				public void onRecvEnd(JSONObject response) throws JSONException {
					parseLocations(response);
					nextStep();
				}
			};
			command.send();
			break;
		case 2:
			UserInfoRequest request = new UserInfoRequest();
			request.addProperty("cid");
			request.addProperty("baseinfo");
			request.failedCallback = new FailedCallback() {
				@Override
				public void onCommonFailed(ErrorResult error, long errorCode,
						JSONObject response) {
					failWithError(error);
				}
			};
			request.receiveEndCallback = new ReceiveEndCallback() {
				@Override
				public void onRecvEnd(JSONObject response) {
					finish();
				}
			};
			boolean needSend = false;
			for (Long uid : (ArrayList<Long>) uids) {
				IMPrivateUserInfo info = IMUsersMgr.getInstance().getUserInfo(
						uid);
				// Same completeness test as AroundLocationTask: missing info or custom id, or
				// missing both photo and nickname, queues the uid. Uid 0 is not checked here,
				// because parseLocations already fails the task on it.
				if (info == null || StringUtil.isEmpty(info.getCustomUserID()) || StringUtil.isEmpty(info.getMainPhotoFileID()) && StringUtil.isEmpty(info.getNickname())) {
					request.addUid(uid);
					needSend = true;
				}
			}
			if (needSend) {
				request.send();
			} else {
				finish();
			}
			break;
		}
		
	}
	
	/**
	 * Unlike the first-page parser, this does not require uids to be empty. A uid of 0 fails the
	 * task as a server error and stops parsing, keeping the uids collected before it.
	 */
	private void parseLocations(JSONObject response) throws JSONException {
		JSONArray locations = response.getJSONArray("userlocations");
		for (int i = 0; i < locations.length(); i++) {
			JSONObject location = (JSONObject) locations.get(i);
			long uid = location.getLong("uid");
			if (uid == 0) {
				failServerError();
				return;
			}

			IMPrivateUserInfo info = IMUsersMgr.getInstance().getUserInfo(uid);
			double longitude = location.getDouble("xpos");
			double latitude = location.getDouble("ypos");
			info.mLongitude = longitude;
			info.mLatitude = latitude;
			info.saveFile();

			// The current user's uid goes to the front of this page's list.
			if (uid == IMPrivateMyself.getInstance().getUID()) {
				uids.add(0, uid);
			} else {
				uids.add(uid);
			}
		}
	}

}
