/*
 * Runs an asynchronous task as a numbered sequence of steps on the main handler, with a timeout
 * that fails it if it does not end in time. start captures the current user id, registers with
 * ActionManager, queues validateParams and step 1, and arms the timer. Subclasses move forward
 * through nextStep or goToStep, usually from network callbacks, and the step after stepCount calls
 * finish. finish and fail set over, cancel the timer, notify listeners or the onFinished/onFailed
 * hooks, and deregister. The fetch helpers resolve a uid or custom user id, first from the local
 * managers and then over the socket, and call nextStep once it is resolved.
 */
package am.imsdk.action;

import am.imsdk.command.user.CustomUserIdRequest;
import am.imsdk.command.request.CustomerServiceInfoRequest;
import am.imsdk.command.user.UserInfoRequest;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.sdk.core.app.env.AppEnv;
import am.net.socket.SocketCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step machine. Each step runs on the main handler, from 1 to stepCount. Going past stepCount
 * finishes the action. over becomes true exactly once, through finish or fail, and later calls are
 * ignored, but for a fail from onFinished, which makes the action a failed one.
 */
public abstract class BaseAction {

    // 超时后如未结束，则调用fail方法结束
    public long timeoutSeconds = 10;

    /**
     * Seconds since the epoch of the first start; it is only set while 0, so a restart keeps the
     * original value.
     */
    public long startTime = 0;

    // listeners
    public ActionDoneListener doneListener;
    public ProgressListener progressListener;
    public ActionDoneEndListener doneEndListener;
    public ActionFailedListener failedListener;
    public ActionFailedEndListener failedEndListener;

    /**
     * User id captured at start; ChangePasswordAction and advanceIfCurrent compare it with the
     * current id to detect a change of user.
     */
    private long uid;

    private boolean over;
    /**
     * True only while finish is running onFinished; it lets a fail called from onFinished go
     * through even though over is already set, and tells finish afterwards whether that happened.
     */
    private boolean finishing;

    private Runnable timeoutTask; // 超时任务Runnable
    /**
     * Number of steps, set by subclasses in their constructor; goToStep finishes as soon as the
     * step number exceeds it.
     */
    protected int stepCount = 2;
    /**
     * Current step, starting at 1; nextStep pre-increments it.
     */
    private int step = 1;

    /**
     * Runs on the handler before step 1 and reports bad input by calling fail, which stops the
     * queued step from running.
     */
    public abstract void validateParams();

    /**
     * Called with a step number from 1 to stepCount; each implementation has to lead to nextStep,
     * goToStep, finish or fail, otherwise the timeout ends the action.
     */
    public abstract void executeStep(int step);

    public final boolean isOver() {
        return over;
    }

    public final long getUid() {
        return uid;
    }

    protected final int getStep() {
        return step;
    }

    /**
     * 开始Action
     */
    public void start() {
        DTLog.d("begin " + this.getClass().getSimpleName());

        // Clears over so the action can run again; over is set only by finish or fail.
        this.over = false;

        this.uid = IMPrivateMyself.getInstance().getUID();

        ActionManager.getInstance().addAction(this);

        if (this.startTime == 0) {
            this.startTime = System.currentTimeMillis() / 1000;
        }

        // Posted before goToStep(1) posts the first step, so validation is queued ahead of it; if
        // validation calls fail, the step's runnable sees isOver and returns.
        AppEnv.getHandler().post(new Runnable() {

            @Override
            public void run() {
                // 检查参数合法性
                BaseAction.this.validateParams();
            }
        });

        // 进入第一步
        this.goToStep(1);

        // 启动超时任务
        if (this.timeoutSeconds <= 0) {
            // A zero or negative timeout is replaced by 60 before the timer is armed.
            this.timeoutSeconds = 60;
        }

        if (this.timeoutTask == null) {
            this.timeoutTask = new Runnable() {

                @Override
                public void run() {
                    BaseAction.this.fail("Timeout");
                }
            };
        }

        // 先取消已有的超时任务
        AppEnv.removeCallbacks(this.timeoutTask);
        AppEnv.postDelayed(this.timeoutSeconds, this.timeoutTask);
    }

    /**
     * Stores the step and then either finishes synchronously, when step exceeds stepCount, or
     * posts executeStep to the handler. With stepCount 2, goToStep(2) posts executeStep(2) and
     * goToStep(3) calls finish at once.
     */
    public final void goToStep(final int step) {

        if (this.over) {
            return;
        }

        if (this.step != step) {
            this.step = step;
        }

        if (step > this.stepCount) { // 超出则自动表示已经结束

            this.finish();

        } else {
            // The runnable checks isOver again because the action may end, by timeout or fail,
            // between posting and running.
            AppEnv.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    // action已结束则不再执行
                    if (BaseAction.this.isOver()) {
                        return;
                    }
                    BaseAction.this.executeStep(step);
                }
            });
        }
    }

    /**
     * Increments the stored step before passing it on, so calling this from step 2 of 2 leads to
     * finish.
     */
    public final void nextStep() {
        goToStep(++this.step);
    }

    /**
     * Ends the action successfully once; later calls only cancel the timer and log. A
     * doneListener, when set, replaces onFinished rather than running alongside it.
     */
    public final void finish() {
        DTLog.d("done " + this.getClass().getSimpleName());
        // Cancelled before the over check, so even a repeated call leaves no pending timeout.
        AppEnv.removeCallbacks(this.timeoutTask);

        if (this.over) {
            DTLog.d("already isOver " + this.getClass().getSimpleName());
            return;
        }

        if (this.progressListener != null) {
            // Progress 100 is reported while over is still false; reportProgress calls made after
            // this point are dropped.
            this.progressListener.onProgress(100.0);
        }

        this.over = true;

        if (this.doneListener != null) {
            DTLog.d("mOnActionDoneListener onActionDone "
                    + this.getClass().getSimpleName());
            this.doneListener.onActionDone();
        } else {
            DTLog.d("onActionDone " + this.getClass().getSimpleName());
            // finishing lets onFinished call fail: fail then proceeds despite over, clears
            // finishing, removes the action and fires the failure listeners, and the check below
            // returns without the done-end listener.
            this.finishing = true;
            this.onFinished();
            if (!this.finishing) {
                return;
            }
            this.finishing = false;
        }

        if (this.doneEndListener != null) {
            this.doneEndListener.onActionDoneEnd();
        }

        // Reached only on the success path, so the action is removed once.
        ActionManager.getInstance().removeAction(this);
    }

    public void onPrepare() {
    }

    public void onFinished() {
    }

    public void onFailed(String msg) {
    }

    /**
     * Ends the action with msg. It is ignored once over is set, except while finish is inside
     * onFinished, which turns a finish into a failure. A failedListener, when set, replaces
     * onFailed; failedEndListener runs after either.
     */
    public final void fail(String msg) {
        AppEnv.removeCallbacks(this.timeoutTask);

        if (this.over && !this.finishing) {
            return;
        }

        this.over = true;
        this.finishing = false;

        DTLog.d("done " + msg);
        DTLog.d("done " + this.getClass().getSimpleName());

        if (this.failedListener != null) {
            this.failedListener.onActionFailed(msg);
        } else {
            this.onFailed(msg);
        }

        if (this.failedEndListener != null) {
            this.failedEndListener.onActionFailedEnd(msg);
        }

        ActionManager.getInstance().removeAction(this);
    }

    /**
     * 处理通用错误，SDK异常
     * */
    public final void failSdkError() {
        this.fail("IMSDK Error");
    }

    public final void failServerError() {
        DTLog.w("doneWithServerError!");

        this.fail("IMSDK Server Error");
    }

    public final void failNetworkError() {
        this.fail("Network Error");
    }

    /**
     * Drops values above 100; there is no lower bound. On the UI thread it delivers at once.
     * Otherwise it posts, and the posted runnable checks over when it runs, so a report posted
     * before finish or fail is discarded if the action has ended meanwhile.
     */
    public final void reportProgress(final double percentage) {

        if (percentage > 100.0) {
            DTLog.e("percentage > 100");
            return;
        }

        if (AppEnv.isUIThread()) {
            if (this.over) {
                return;
            }

            if (this.progressListener != null) {
                this.progressListener.onProgress(percentage);
            }
        } else {
            AppEnv.getHandler().post(new Runnable() {

                @Override
                public void run() {

                    if (BaseAction.this.over) {
                        return;
                    }
                    if (BaseAction.this.progressListener != null) {
                        BaseAction.this.progressListener.onProgress(percentage);
                    }
                }
            });
        }
    }

    /**
     * uid网络请求，网络请求方法指定为cid
     * */
    private void fetchUserById(long uid) {
        if (uid == 0) {
            DTLog.w("doneWithIMSDKError!");
            this.fail("IMSDK Error");
            return;
        }

        // The low four bits of the uid pick the request: uid 22 (binary 10110) gives 6 and asks
        // for customer-service info, while uid 23 gives 7 and asks for user info with the cid
        // property.
        if ((uid & 15) == 6) {// 坐席customerServiceID
            CustomerServiceInfoRequest request = new CustomerServiceInfoRequest();
            request.addUid(uid);
            request.failedCallback = new BaseAction.CustomerServiceFailCallback(this);

            request.receiveEndCallback = new CustomerServiceRecvEndCallback(this);
            request.send();
        } else {// 一般用户customerUserID

            UserInfoRequest request = new UserInfoRequest();
            request.addUid(uid);
            request.addProperty("cid");
            request.failedCallback = new BaseAction.UserInfoFailCallback(this);
            request.receiveEndCallback = new UserInfoRecvEndCallBack(this);
            request.send();
        }
    }

    /**
     * uid和customUserId网络请求
     * */
    protected final void fetchByUid(long uid) {
        // Resolves uid to a custom user id. A value cached in either manager advances with
        // nextStep at once; otherwise the same request as in fetchUserById is sent, and its
        // callbacks call nextStep or fail.
        if (uid == 0) {
            DTLog.w("doneWithIMSDKError!");
            this.fail("IMSDK Error");
            return;
        }

        // customUserID是否已经存在
        String customUserID = IMCustomerServiceMgr.getInstance().getCustomUserID(
                uid); // 获取坐席customUserID
        // The customer-service cache is tried first; an empty string means not cached, and only
        // then is the user cache consulted.
        if (customUserID.length() == 0) {
            customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);// 获取普通用户customUserID

        }
        if (customUserID.length() != 0) { // 存在则进入下一步
            this.nextStep();
            return;
        }

        if (uid == 0) {
            DTLog.w("doneWithIMSDKError!");
            this.fail("IMSDK Error");
            return;
        }

        // Same low-four-bits rule as fetchUserById: a value of 6 selects the customer-service
        // request.
        if ((uid & 15) == 6) { // 坐席
            CustomerServiceInfoRequest request = new CustomerServiceInfoRequest();
            request.addUid(uid);

            request.failedCallback = new BaseAction.CustomerServiceFailCallback(this);

            request.receiveEndCallback = new CustomerServiceRecvEndCallback(this);

            request.send();
        } else { // 一般用户
            UserInfoRequest request = new UserInfoRequest();
            request.addUid(uid);
            request.addProperty("cid");
            request.failedCallback = new BaseAction.UserInfoFailCallback(this);

            request.receiveEndCallback = new UserInfoRecvEndCallBack(this);

            request.send();
        }
    }

    /**
     * Requests the baseinfo property for uid and advances one step when the reply arrives, unless
     * the action has already ended; failures go through failWithError. There is no cache check, so
     * a request is always sent.
     */
    protected final void fetchBaseInfo(long uid) {
        UserInfoRequest request = new UserInfoRequest();
        request.addUid(uid);
        request.addProperty("baseinfo");
        request.failedCallback = new SocketCommand.FailedCallback() {
            @Override
            public void onCommonFailed(SocketCommand.ErrorResult errorResult,
                                       long errorCode,
                                       JSONObject json) {
                BaseAction.this.failWithError(errorResult);
            }
        };
        request.receiveEndCallback = new SocketCommand.ReceiveEndCallback() {
            @Override
            public void onRecvEnd(JSONObject json) {
                if (BaseAction.this.isOver()) {
                    return;
                }
                BaseAction.this.nextStep();
            }
        };
        request.send();
    }

    /**
     * Runs targetStep directly on the calling thread, without posting. It does nothing once over
     * or past stepCount. If the user id changed since start, it deregisters the action without
     * calling fail, so no listener hears of it.
     */
    private void advanceIfCurrent(final int targetStep) {
        if (this.over) {
            DTLog.e("mIsOver is true");
            return;
        }

        if (targetStep > this.stepCount) {
            DTLog.e("step > mStepCount");
            return;
        }

        if (this.uid != IMPrivateMyself.getInstance().getUID()) {
            ActionManager.getInstance().removeAction(this);
            return;
        }
        this.step = targetStep;
        this.executeStep(targetStep);
    }

    /**
     * Maps a socket failure to a message: RecvError becomes IMSDK Error and every other
     * ErrorResult becomes Network Error. It is ignored once over is set.
     */
    protected final void failWithError(SocketCommand.ErrorResult errorResult) {
        if (this.over) {
            return;
        }
        if (errorResult == SocketCommand.ErrorResult.RecvError) {
            DTLog.w("doneWithIMSDKError!");
            this.fail("IMSDK Error");
        } else {
            DTLog.w("doneWithNetworkError");
            this.fail("Network Error");
        }
    }

    /**
     * Like failWithError, but a RecvError with a nonzero code carries the code and the reply: code
     * 5 with no JSON gives errorCode:5;errorJsonObject:null. Code 0 still gives IMSDK Error.
     */
    protected final void failWithErrorDetail(
            SocketCommand.ErrorResult errorResult, long errorCode,
            JSONObject json) {
        if (this.over) {
            return;
        }

        if (errorResult == SocketCommand.ErrorResult.RecvError) {
            if (errorCode == 0) {
                DTLog.w("doneWithIMSDKError!");
                this.fail("IMSDK Error");
            } else {

                this.fail("errorCode:" + errorCode + ";errorJsonObject:"
                        + (json == null ? "null" : json.toString()));
            }
        } else {
            DTLog.w("doneWithNetworkError");
            this.fail("Network Error");
        }
    }

    /**
     * Resolves a custom user id to a uid. A uid already cached in either manager advances at once;
     * otherwise a CustomUserIdRequest is sent, and its reply chains into an info request whose
     * callback calls nextStep.
     */
    protected final void fetchByCustomUserId(String customUserID) {
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.w("doneWithIMSDKError!");
            this.fail("IMSDK Error");
            return;
        }

        // customUserID是否已经存在
        long uid = IMCustomerServiceMgr.getInstance().getUID(customUserID);
        if (uid == 0) {
            uid = IMUsersMgr.getInstance().getUID(customUserID);
        }
        if (uid != 0) {
            this.nextStep();
            return;
        }

        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.w("doneWithIMSDKError!");
            this.fail("IMSDK Error");
            return;
        }

        CustomUserIdRequest request = new CustomUserIdRequest();
        request.addCustomUserId(customUserID);
        request.failedCallback = new CustomUserIdFailCallback(this);
        request.receiveEndCallback = new BaseAction.CustomUserIdRecvEndCallback(this);
        request.send();
    }

    /**
     * Same as fetchByCustomUserId without the cache lookup, so a request is sent for every legal
     * id.
     */
    private void fetchByCustomUserIdOnly(String customUserID) {
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.w("doneWithIMSDKError!");
            this.fail("IMSDK Error");
            return;
        }
        CustomUserIdRequest request = new CustomUserIdRequest();
        request.addCustomUserId(customUserID);
        request.failedCallback = new CustomUserIdFailCallback(this);
        request.receiveEndCallback = new BaseAction.CustomUserIdRecvEndCallback(this);
        request.send();
    }

    // 非坐席用户
    private static class CustomUserIdRecvEndCallback implements
            SocketCommand.ReceiveEndCallback {
        private BaseAction action;

        CustomUserIdRecvEndCallback(BaseAction action) {
            this.action = action;
        }

        /**
         * Reads the uid from the reply (getLong throws JSONException if it is missing) and fails
         * on 0. It then fetches info for that uid with the request type chosen by the low four
         * bits, reusing the action's info callbacks to advance or fail.
         */
        public void onRecvEnd(JSONObject json) throws JSONException {

            final long uid = json.getLong("uid");
            if (uid == 0L) {
                DTLog.w("doneWithIMSDKError!");
                this.action.failSdkError();
                return;
            }

            if ((uid & 15) == 6) {// 坐席
                CustomerServiceInfoRequest request = new CustomerServiceInfoRequest();
                request.addUid(uid);
                request.failedCallback = new CustomerServiceFailCallback(action);
                request.receiveEndCallback = new CustomerServiceRecvEndCallback(action);
                request.send();
            } else {// 一般用户
                UserInfoRequest userInfoRequest = new UserInfoRequest();
                userInfoRequest.addUid(uid);
                userInfoRequest.addProperty("uid");
                userInfoRequest.failedCallback = new UserInfoFailCallback(action);
                userInfoRequest.receiveEndCallback = new UserInfoRecvEndCallBack(action);
                userInfoRequest.send();
            }
        }
    }

    /**
     * 非坐席用户
     */
    private static class UserInfoRecvEndCallBack implements
            SocketCommand.ReceiveEndCallback {
        private BaseAction action;

        UserInfoRecvEndCallBack(BaseAction action) {
            this.action = action;
        }

        @Override
        public void onRecvEnd(JSONObject jsonObject) {

            // The reply is not read here; the callback only advances the step unless the action
            // has ended.
            if (this.action.isOver())
                return;

            action.nextStep();
        }
    }

    /**
     * 坐席用户
     */
    private static class CustomerServiceRecvEndCallback implements SocketCommand.ReceiveEndCallback {
        private BaseAction action;

        CustomerServiceRecvEndCallback(BaseAction action) {
            this.action = action;
        }

        public void onRecvEnd(JSONObject json) throws JSONException {
            if (this.action.isOver())
                return;

            // A uid in the reply goes back through fetchByUid, which advances if the id is now
            // cached and otherwise requests it again.
            if (json.has("uid")) {
                action.fetchByUid(json.getLong("uid"));

            } else {
                // 没有数据回调，走超时fail的流程
            }
        }
    }

    private static class UserInfoFailCallback implements
            SocketCommand.FailedCallback {
        private BaseAction action;

        UserInfoFailCallback(BaseAction action) {
            this.action = action;
        }

        @Override
        public void onCommonFailed(SocketCommand.ErrorResult errorResult,
                                   long errorCode,
                                   JSONObject json) {
            // The error code and JSON are ignored; only the ErrorResult decides the message.
            this.action.failWithError(errorResult);
        }
    }

    private static class CustomerServiceFailCallback implements
            SocketCommand.FailedCallback {
        private BaseAction action;

        CustomerServiceFailCallback(BaseAction action) {
            this.action = action;
        }

        public void onCommonFailed(SocketCommand.ErrorResult errorResult,
                                   long errorCode, JSONObject json) {
            // Passes the code and JSON on, so server error codes appear in the failure message.
            this.action.failWithErrorDetail(errorResult, errorCode,
                    json);
        }
    }

    /**
     * finish reports 100 through this just before the done callbacks.
     */
    public interface ProgressListener {
        /**
         * progress 取值不超过 100
         */
        public void onProgress(double progress);
    }

    /**
     * When set, it replaces onFinished and is called after over is set.
     */
    public interface ActionDoneListener {
        public void onActionDone();
    }

    /**
     * Called after onActionDone or onFinished on success, but not when onFinished turned the
     * finish into a failure.
     */
    public interface ActionDoneEndListener {
        public void onActionDoneEnd();
    }

    public interface ActionFailedListener {
        public void onActionFailed(String msg);
    }

    /**
     * Called after onActionFailed or onFailed on every failure that is not ignored.
     */
    public interface ActionFailedEndListener {
        public void onActionFailedEnd(String msg);
    }
}
