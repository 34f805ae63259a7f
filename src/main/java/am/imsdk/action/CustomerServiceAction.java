/*
 * Fetches info for one customer-service account identified by its custom id, in two steps. Step 1
 * resolves the id to a uid from the customer-service cache, or over the socket through
 * fetchByCustomUserId, whose callbacks call nextStep. Step 2 sends a CustomerServiceInfoRequest
 * with appKey and finishes on any reply.
 */
package am.imsdk.action;

import am.imsdk.command.request.CustomerServiceInfoRequest;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand;

import org.json.JSONObject;

public final class CustomerServiceAction extends BaseAction {
   
    public String appKey = "";
    public String customerServiceId = "";

    private long csUid = 0;

    public CustomerServiceAction() {
        this.stepCount = 2;
    }

    // override base class
    @Override
    public final void validateParams() {
        // An illegal field fails with IMSDK Error; the queued step then sees the action is over
        // and does not run.
        if (!IMParamJudge.isCustomerServiceIDLegal(this.customerServiceId)) {
            DTLog.w("doneWithIMSDKError!");
            this.failSdkError();
            return;
        }

        if (!IMParamJudge.isAppKeyLegal(this.appKey)) {
            DTLog.w("doneWithIMSDKError!");
            this.failSdkError();
            return;
        }
    }

    // override base class
    @Override
    public final void executeStep(int step) {
        switch (step) {
            case 1: { // fetch uid by customUserID
                this.csUid = IMCustomerServiceMgr.getInstance()
                        .getUID(this.customerServiceId);
                // On a cache miss, the lookup's callbacks advance to step 2 or fail, so this step
                // returns without advancing.
                if (csUid == 0) {
                    // fetch by customUserID
                    this.fetchByCustomUserId(this.customerServiceId);
                    return;
                }
                this.nextStep();
                return;
            }
            case 2: { // request
                // Read again: if step 1 had to look the id up, the lookup filled the cache.
                this.csUid = IMCustomerServiceMgr.getInstance().getUID(this.customerServiceId);
                // A value still 0 here, for instance when fetchByCustomUserId found the id only in
                // the user cache, fails with IMSDK Error.
                if (csUid == 0) {
                    DTLog.w("doneWithIMSDKError!");
                    this.failSdkError();
                    return;
                }
                CustomerServiceInfoRequest request = new CustomerServiceInfoRequest();
                request.appKey = appKey;
                request.addUid(csUid);
                request.failedCallback = new SocketCommand.FailedCallback() {

                    @Override
                    public void onCommonFailed(
                            SocketCommand.ErrorResult errorResult, long error,
                            JSONObject json) {
                        // The failure message is the reply JSON as text, or an empty string when
                        // there is none; the code and ErrorResult are not used.
                        CustomerServiceAction.this.fail(json != null ? json
                                .toString() : "");
                    }
                };

                request.receiveEndCallback = new SocketCommand.ReceiveEndCallback() {

                    @Override
                    public void onRecvEnd(JSONObject json) {
                        CustomerServiceAction.this.finish();
                    }
                };

                request.send();
            }
        }
    }

}
