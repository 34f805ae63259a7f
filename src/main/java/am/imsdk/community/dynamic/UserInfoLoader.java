/*
 * A two-step action that collects CMUserInfo records for a set of uids into userInfos. Callers add
 * uids with addUid, configure listeners, then start it. Step 1 reuses locally known users. A user
 * counts as locally known only with a custom ID and either a photo ID or a nickname. Step 1
 * batches all the other uids into one UserInfoRequest asking for "cid" and "baseinfo". The
 * request's receive callback merges the reply into the same map and advances. Step 2 then
 * finishes, or fails if the map is gone. After a request completes or fails, uids is emptied, so
 * the loader cannot repeat the same request without new addUid calls.
 */
package am.imsdk.community.dynamic;

import am.imsdk.command.user.UserInfoRequest;
import am.imsdk.action.BaseAction;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.community.json.CommunityJsonParser;
import am.imsdk.community.json.StringUtil;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import imsdk.data.community.CMUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * userInfos is public because the success handler reads results from it after the action ends.
 */
public final class UserInfoLoader extends BaseAction {
    /**
     * 需要获取详细资料的用户列表
     */
    private List uids = new ArrayList();
    /**
     * 已知的用户信息(uid => CMUserInfo)
     */
    public Map userInfos = new HashMap();

    /**
     * 添加需要获取详细信息的用户uid
     */
    public final void addUid(long uid) {
        // Keeps uids unique. The long is boxed to Long for contains, so equal values match.
        if (!uids.contains(uid)) {
            uids.add(uid);
        }
    }

    @Override
    public final void validateParams() {
        // Fixes the action at two steps; executeStep handles steps 1 and 2.
        stepCount = 2;
    }

    @Override
    public final void executeStep(int step) {
        switch (step) {
            case 1:
                // 如果已经本地验证了所有用户信息都存在，则进入下一步
                // 没有获取到的，标上坐标去获取
                boolean needRequest = false;
                // One request gathers every uid that is missing locally, so N missing users cost a
                // single call.
                UserInfoRequest request = new UserInfoRequest();
                for (int i = 0; i < uids.size(); ++i) {
                    // 寻思能不能先在本地拿
                    IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo((long) uids.get(i));
                    // A cached user must have a photo ID or a nickname, and also a custom ID, to
                    // be reused. Without a custom ID it falls through and is fetched even if other
                    // data exists.
                    if (userInfo != null && (!StringUtil.isEmpty(userInfo.getMainPhotoFileID()) ||
                            !StringUtil.isEmpty(userInfo.getNickname()))) {
                        // 本地已有
                        if (!StringUtil.isEmpty(userInfo.getCustomUserID())) {
                            // Reused entries are copied into a new CMUserInfo keyed by the boxed
                            // uid, the same key type the parsed reply uses.
                            CMUserInfo info = new CMUserInfo();
                            info.setCustomUserID(userInfo.getCustomUserID());
                            info.setHeadPicture(userInfo.getMainPhotoFileID());
                            info.setNickname(userInfo.getNickname());
                            info.setUid((long) uids.get(i));
                            this.userInfos.put((long) uids.get(i), info);
                            continue;
                        }
                    }
                    // 本地没有，标上坐标
                    request.addUid((long) uids.get(i));
                    needRequest = true;
                }
                // 判断是否需要HTTP获取
                if (!needRequest) {                   // 不用获取，直接进入下一步
                    // Every uid was found locally, so no request is sent and step 2 runs at once.
                    nextStep();
                    return;
                }                              // 需要获取
                // Asks the server for the custom ID and base info, the data needed to fill the
                // CMUserInfo fields used above.
                request.addProperty("cid");              // 自定义ID
                request.addProperty("baseinfo");         // 基本信息
                request.failedCallback = new FailedCallback() {
                    @Override
                    public final void onCommonFailed(ErrorResult error, long errorCode, JSONObject extras) {
                        fail("http service error!");
                        // Clears the pending uids after a failed request, so a rerun starts from
                        // an empty list.
                        uids.clear();
                    }
                };
                request.receiveEndCallback = new ReceiveEndCallback() {
                    @Override
                    public final void onRecvEnd(JSONObject json) {
                        // Server results are added to the entries already filled from local data,
                        // so the map holds both kinds.
                        CommunityJsonParser.parseUserInfosIntoMap(userInfos, json);
                        nextStep();
                        // Runs after nextStep, so step 2 and the finish logic have already been
                        // triggered when the list is emptied.
                        uids.clear();
                        System.gc();
                    }
                };
                request.send();
                break;
            case 2:
                // userInfos is public and can be set to null from outside; that is reported as a
                // failure with the same message as an HTTP failure.
                if (userInfos == null) {
                    fail("http service error!");
                } else {
                    finish();
                }
                break;
        }
    }
}
