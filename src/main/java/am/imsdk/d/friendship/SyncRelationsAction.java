/*
 * Refreshes the local friend list and blacklist from the server and makes sure every listed user
 * has a known custom user ID. Step 1 sends both list fetches together; each callback fills its own
 * list, and the callback that arrives second advances, using the friendsFetched and
 * blacklistFetched flags. Step 2 gathers uids with no cached custom ID, requests their "cid"
 * property, and then reruns itself until nothing is missing. On finish the two lists go to the
 * friend and blacklist managers, and each is saved to file only when setUIDList returns true.
 */
package am.imsdk.d.friendship;

import am.imsdk.action.BaseAction;
import am.imsdk.command.relation.FetchRelationListCommand;
import am.imsdk.command.relation.RelationCommand;
import am.imsdk.command.user.UserInfoRequest;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncRelationsAction extends BaseAction {
	/**
	 * Each flag records that its own list arrived first, so the other callback knows it must
	 * advance.
	 */
	private boolean friendsFetched = false;
	private boolean blacklistFetched = false;

	/**
	 * Raw lists holding Long uids, hence the casts in step 2.
	 */
	private ArrayList friendUids = new ArrayList();
	private ArrayList blacklistUids = new ArrayList();

	@Override
	public final void validateParams()
	{
		if (!IMPrivateMyself.getInstance().isLogined()) {
			DTLog.w("doneWithNetworkError");
			// Without a login no fetch is attempted, and the failure is reported as a network
			// error.
			this.failNetworkError();
			return;
		}
	}

	@Override
	public final void onFinished() {
		//保存数据到缓存文件
		if (IMPrivateFriendsMgr.getInstance().setUIDList(friendUids)) {
			IMPrivateFriendsMgr.getInstance().saveFile();	
		}
		if (IMPrivateBlacklistMgr.getInstance().setUIDList(blacklistUids)) {
			IMPrivateBlacklistMgr.getInstance().saveFile();
		}
	}

	@Override
	public final void executeStep(int stepNo)
	{
		switch (stepNo) {

		case 1:
			/*
			 * 发送拉取好友, 黑名单列表命令
			 */
			FetchRelationListCommand friendsCommand = new FetchRelationListCommand();
			friendsCommand.failedCallback = new FailedCallback() {
				@Override
				public void onCommonFailed(ErrorResult error, long errorcode, JSONObject errorjson) {
					failWithError(error);
				}
			};
			friendsCommand.receiveEndCallback = new ReceiveEndCallback() {

				@Override
				public void onRecvEnd(JSONObject jsonobject) throws JSONException {
					// A non-empty list here means this callback already ran once; a second
					// response is treated as an SDK error rather than appending duplicates.
					if (friendUids.size() != 0) {
						DTLog.w("doneWithIMSDKError!");
						failSdkError();
						return;
					}
					// "uidlist" is required: getJSONArray throws JSONException if it is absent,
					// and this callback declares that. An empty array leaves the list empty.
					JSONArray uidsArray = jsonobject.getJSONArray("uidlist");
					for (int i = 0; i < uidsArray.length(); ++i) {
						friendUids.add(Long.valueOf(uidsArray.getLong(i)));
					}
					if (blacklistFetched) {
						nextStep();
					} else {
						friendsFetched = true;
					}
				}
			};
			friendsCommand.relationType = RelationCommand.RelationType.Friends;
			// Both fetches are sent without waiting on each other, so the replies may arrive in
			// either order.
			friendsCommand.send();

			// blacklist
			FetchRelationListCommand blacklistCommand = new FetchRelationListCommand();
			blacklistCommand.failedCallback = new FailedCallback() {
				@Override
				public void onCommonFailed(ErrorResult error, long errorcode, JSONObject errorjson) {
					failWithError(error);
				}
			};
			blacklistCommand.receiveEndCallback = new ReceiveEndCallback() {
				@Override
				public void onRecvEnd(JSONObject jsonobject) throws JSONException {
					if (blacklistUids.size() != 0) {
						DTLog.w("doneWithIMSDKError!");
						failSdkError();
						return;
					}
					JSONArray uidsArray = jsonobject.getJSONArray("uidlist");
					for (int i = 0; i < uidsArray.length(); ++i) {
						blacklistUids.add(uidsArray.getLong(i));
					}
					if (friendsFetched) {
						nextStep();
					} else {
						blacklistFetched = true;
					}
				}
			};
			blacklistCommand.relationType = RelationCommand.RelationType.BlackList;
			blacklistCommand.send();
			break;

			/*
			 * 拉取缺少cid的用户基本信息
			 */
		case 2:
			UserInfoRequest userIDsRequest = new UserInfoRequest();
			Long targetUID = 0L;
			boolean needRequest = false;
			// Example: friends [5, 9] with 9 lacking a cid, and blacklist [7] also lacking one.
			// The first pass requests only 9 and skips the blacklist. After the reply, goToStep(2)
			// finds the friends complete and requests 7. The third pass finds nothing missing and
			// finishes.
			for (int i = 0; i < friendUids.size(); ++i) {
				targetUID = (Long)friendUids.get(i);
				// A 0 uid in either list is treated as an SDK error and ends the action.
				if (targetUID == 0) {
					DTLog.w("doneWithIMSDKError!");
					failSdkError();
					return;
				}
				if (IMUsersMgr.getInstance().getCustomUserID(targetUID).length() == 0) {
					needRequest = true;
					userIDsRequest.addUid(targetUID);
				}
			}
			// The blacklist is scanned only when every friend already has a custom ID; otherwise
			// it waits for a later pass.
			if (!needRequest) {
				for (int i = 0; i < blacklistUids.size(); ++i) {
					targetUID = (Long)blacklistUids.get(i);
					if (targetUID == 0) {
						DTLog.w("doneWithIMSDKError!");
						failSdkError();
						return;
					}
					if (IMUsersMgr.getInstance().getCustomUserID(targetUID).length() == 0) {
						userIDsRequest.addUid(targetUID);
						needRequest = true;
					}
				}
			}
			if (!needRequest) {
				finish();
				return;
			}
			// Only the cid property is requested, the value the getCustomUserID checks above look
			// for.
			userIDsRequest.addProperty("cid");
			userIDsRequest.failedCallback = new FailedCallback() {
				@Override
				public void onCommonFailed(ErrorResult error, long errorcode, JSONObject errorjson) {
					failWithError(error);
				}
			};
			userIDsRequest.receiveEndCallback = new ReceiveEndCallback() {
				@Override
				public void onRecvEnd(JSONObject jsonobject)
				{
					// Step 2 reruns instead of advancing, rechecking both lists against the
					// updated cache.
					goToStep(2);
				}
			};
			userIDsRequest.send();
			break;
		}

	}

}
