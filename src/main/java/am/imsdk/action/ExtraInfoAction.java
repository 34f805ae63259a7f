/*
 * Fetches the exinfo property of a user named by a custom user id, in two steps. Step 1 resolves
 * the id to a uid, from cache or over the socket; step 2 sends a UserInfoRequest for exinfo and
 * finishes on any reply.
 */
package am.imsdk.action;

import am.imsdk.command.user.UserInfoRequest;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand;

import org.json.JSONObject;

public final class ExtraInfoAction extends BaseAction {
    public String customUserId;

    private long uid;

    public ExtraInfoAction() {
        this.stepCount = 2;
    }

    @Override
    public final void validateParams() {
        if (!IMParamJudge.isCustomUserIDLegal(this.customUserId)) {
            DTLog.w("doneWithIMSDKError!");
            this.failSdkError();
            return;
        }
    }

    @Override
    public final void executeStep(int step) {
        switch (step) {
            case 1: {
                this.fetchByCustomUserId(this.customUserId);
                return;
            }
            case 2: {
                // Only the user cache is read, so an id that step 1 resolved through the
                // customer-service cache still gives 0 here and fails with IMSDK Error.
                uid = IMUsersMgr.getInstance().getUID(this.customUserId);
                if (uid == 0) {
                    DTLog.w("doneWithIMSDKError!");
                    this.failSdkError();
                    return;
                }

                UserInfoRequest request = new UserInfoRequest();
                request.addUid(uid);
                request.addProperty("exinfo");

                request.failedCallback = new SocketCommand.FailedCallback() {
                    @Override
                    public void onCommonFailed(
                            SocketCommand.ErrorResult errorResult, long error,
                            JSONObject json) {
                        // The error code is ignored: RecvError maps to IMSDK Error and other
                        // results map to Network Error.
                        ExtraInfoAction.this.failWithError(errorResult);
                    }
                };
                request.receiveEndCallback = new SocketCommand.ReceiveEndCallback() {
                    @Override
                    public void onRecvEnd(JSONObject json) {
                        ExtraInfoAction.this.finish();
                    }
                };
                request.send();
            }
        }
    }
}
