/*
 * Brings the local customer-service cache up to date with the server in up to three steps. Step 1
 * asks for the server's version and finishes early when it is missing, 0 or equal to the stored
 * one. Step 2 fetches the list of ids with their per-id versions and keeps those whose cached info
 * is absent or differs. Step 3 requests info for them in batches of five and finishes when every
 * batch has replied. onFinished then stores the new version, so a failed sync leaves the stored
 * version unchanged.
 */
package am.imsdk.action;

import am.imsdk.command.request.CustomerServiceInfoRequest;
import am.imsdk.command.request.CustomerServiceListRequest;
import am.imsdk.command.request.CustomerServiceVersionRequest;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.t.DTLog;
import am.net.socket.SocketCommand;

import imsdk.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerServiceSyncAction extends BaseAction {
    /**
     * Server version seen in step 1; it stays 0 when no update is needed, which tells onFinished
     * to save nothing.
     */
    private long newVersion;
    /**
     * Batch requests still awaiting a reply; step 3 finishes when this becomes empty.
     */
    private ArrayList requests; // type : CustomerServiceInfoRequest
    /**
     * Ids whose cached info is missing or out of date, filled in step 2 and read in step 3.
     */
    private ArrayList csIds; // type : Long

    public CustomerServiceSyncAction() {
        this.requests = new ArrayList();
        this.csIds = new ArrayList();
        this.stepCount = 3;
    }

    @Override
    public final void validateParams() {
        // Needs an app key and a logged-in session; the first missing condition fails the action
        // and the remaining check is skipped.
        if (IMMyself.getAppKey().length() == 0) {
            DTLog.w("doneWithIMSDKError!");
            this.failSdkError();
            return;
        }

        if (!IMPrivateMyself.getInstance().isLogined()) {
            DTLog.w("doneWithNetworkError");
            this.failNetworkError();
            return;
        }
    }

    @Override
    public final void executeStep(int step) {
        switch (step) {
            case 1: { // check new version
                CustomerServiceVersionRequest request = new CustomerServiceVersionRequest();

                request.failedCallback = new SocketCommand.FailedCallback() {
                    @Override
                    public void onCommonFailed(
                            SocketCommand.ErrorResult errorResult, long error,
                            JSONObject json) {
                        CustomerServiceSyncAction.this
                                .fail(json != null ? json.toString() : "");
                    }
                };
                request.receiveEndCallback = new SocketCommand.ReceiveEndCallback() {
                    @Override
                    public void onRecvEnd(JSONObject json) throws JSONException {
                        if (!json.has("csver")) {
                            CustomerServiceSyncAction.this.finish();
                            return;
                        }
                        long version = json.getLong("csver");
                        // With stored version 4, a reply of 5 keeps 5 and goes to step 2, while a
                        // reply of 4 or 0 finishes with nothing to save.
                        if (version != 0
                                && IMAppSettings.getInstance().mCustomerServiceVersion != version) {
                            CustomerServiceSyncAction.this.newVersion = version;
                            CustomerServiceSyncAction.this.nextStep();
                        } else {
                            CustomerServiceSyncAction.this.finish();
                        }
                    }
                };

                request.send();
                return;
            }
            case 2: { // fetch customerServiceList
                CustomerServiceListRequest request = new CustomerServiceListRequest();
                // Sends the stored version, not newVersion, which is saved only after the whole
                // sync succeeds.
                request.version = IMAppSettings.getInstance().mCustomerServiceVersion;
                request.appKey = IMAppSettings.getInstance().mAppKey;
                request.failedCallback = new SocketCommand.FailedCallback() {
                    @Override
                    public void onCommonFailed(
                            SocketCommand.ErrorResult errorResult, long error,
                            JSONObject json) {
                        CustomerServiceSyncAction.this
                                .fail(json != null ? json.toString() : "");
                    }
                };
                request.receiveEndCallback = new SocketCommand.ReceiveEndCallback() {
                    @Override
                    public void onRecvEnd(JSONObject json) throws JSONException {
                        if (!json.has("csidverlist")) {
                            CustomerServiceSyncAction.this.finish();
                            return;
                        }
                        JSONArray versionArray = json.getJSONArray("csidverlist");

                        for (int i = 0; i < versionArray.length(); i++) {
                            JSONObject versionObject = versionArray
                                    .getJSONObject(i);

                            long csId = versionObject.getLong("csid");
                            long version = versionObject.getLong("v");

                            if (csId == 0) {
                                DTLog.e("uid == 0");
                                return;
                            }

                            IMPrivateCSInfo csInfo = IMCustomerServiceMgr
                                    .getInstance().getCSInfo(csId);
                            // An id is queued if nothing is cached for it or its cached version
                            // differs from the listed one; matching entries are skipped.
                            if (csInfo == null
                                    || csInfo.getVersion() != version) {
                                CustomerServiceSyncAction.this.csIds
                                        .add(Long.valueOf(csId));
                            }
                        }

                        // With no out-of-date ids there is nothing to fetch, so the sync finishes
                        // and onFinished saves the new version.
                        if (CustomerServiceSyncAction.this.csIds.size() == 0) {
                            CustomerServiceSyncAction.this.finish();
                            return;
                        }

                        CustomerServiceSyncAction.this.nextStep();
                    }
                };
                request.send();

                return;
            }
            case 3: { // fetch csinfo
                if (this.csIds.size() <= 0) {
                    DTLog.w("doneWithIMSDKError!");
                    this.failSdkError();
                    return;
                }

                int i = 0;
                // Ceiling division gives the batch count: 12 ids give (12 - 1) / 5 + 1 = 3 batches
                // covering indices 0-4, 5-9 and 10-11, and 5 ids give one batch.
                for (; i < (this.csIds.size() - 1) / 5 + 1; ++i) {
                    final CustomerServiceInfoRequest request = new CustomerServiceInfoRequest();
                    for (int j = i * 5; j < 5 * i + 5
                            && j < this.csIds.size(); ++j) {
                        long uid = ((Long) this.csIds.get(j)).longValue();
                        if (uid == 0) {
                            DTLog.w("doneWithIMSDKError!");
                            this.failSdkError();
                            return;
                        }

                        request.addUid(uid);
                    }

                    // Registered before send so that the reply callback can find and remove it.
                    this.requests.add(request);
                    request.appKey = IMMyself.getAppKey();

                    request.failedCallback = new SocketCommand.FailedCallback() {

                        @Override
                        public void onCommonFailed(
                                SocketCommand.ErrorResult errorResult,
                                long error, JSONObject json) {
                            CustomerServiceSyncAction.this.fail(json != null ? json
                                    .toString() : "");
                        }
                    };

                    request.receiveEndCallback = new SocketCommand.ReceiveEndCallback() {

                        @Override
                        public void onRecvEnd(JSONObject json) {
                            // Each reply removes its own batch, and the last one to arrive
                            // finishes the action. Any batch failure fails the whole action, and a
                            // later finish call then returns at finish's over check.
                            if (CustomerServiceSyncAction.this.requests
                                    .contains(request)) {
                                CustomerServiceSyncAction.this.requests
                                        .remove(request);
                            }

                            if (CustomerServiceSyncAction.this.requests.size() == 0) {
                                CustomerServiceSyncAction.this.finish();
                            }
                        }
                    };

                    request.send();
                }
            }
        }
    }

    /**
     * Runs only when no doneListener is set, since finish calls one or the other; in that case a
     * nonzero new version is stored and saved with saveFile.
     */
    @Override
    public final void onFinished() {
        if (this.newVersion > 0) {
            IMAppSettings.getInstance().mCustomerServiceVersion = this.newVersion;
            IMAppSettings.getInstance().saveFile();
        }
    }
}
