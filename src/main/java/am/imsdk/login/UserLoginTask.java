/*
 * Runs a login, a register or a one-key login as a two-step action. validateParams first checks
 * the password, a customer-service clash, the custom user ID and the app key. Step 1 reconnects
 * and waits for the socket to reach Connected. Step 2 sends the request chosen by loginType; its
 * callbacks either store the reply in cmdResult and finish, fail with a message, or return to step
 * 1 on network errors. onFinished then takes uid, sid, httptoken and an optional cid from the
 * reply, saves them to the command layer, user map, profile and app settings, and fetches setup
 * data.
 */
package am.imsdk.login;

import am.imsdk.action.BaseAction;
import am.imsdk.command.CommandFactory;
import am.imsdk.command.request.FetchSettingsRequest;
import am.imsdk.command.request.FetchSetupIdRequest;
import am.imsdk.command.request.LoginByUidRequest;
import am.imsdk.command.request.LoginRequest;
import am.imsdk.command.request.RegisterRequest;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.net.socket.SocketManager;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserLoginTask extends BaseAction {

    public LoginType loginType;
    public String password;
    public String customUserID;
    public String appKey;
    /**
     * Reply of the last successful request, set by the receive callbacks just before finish();
     * onFinished expects it to contain uid, sid and httptoken.
     */
    JSONObject cmdResult = null;

    /**
     * Sent with login requests and saved on success; when it is 0, validateParams rejects an ID
     * that IMCustomerServiceMgr knows as a customer-service account.
     */
    public int userType = 0;
    /**
     * UID read from IMPrivateMyself in step 2 for OneKeyLogin; 0 means none is stored, which picks
     * register over login by uid.
     */
    private long storedUid;

    // Initialize
    public UserLoginTask() {
        // Step 1 waits for a connected socket, step 2 sends the request.
        stepCount = 2;
    }

    public enum LoginType {
        PureLogin(0x01), // Pure Login.
        PureRegister(0x02), // Pure Register.
        OneKeyLogin(0x03), // Login with the stored UID, or register when there is none.

        ;

        private final int code;

        private LoginType(int code) {
            this.code = code;
        }

        private int getCode() {
            return code;
        }
    }

    // Validate params
    @Override
    public final void validateParams() {
        // Each check returns right after fail(), so only the first problem found is reported.
        if (password == null || password.length() == 0) {
            DTLog.w("Password is null");
            fail("Password is null");
            return;
        }
        
		// if not login or register with CustomerServiceAccount , it's illegal.
		if (userType == 0) {
			// A nonzero UID here means the ID belongs to a customer-service account.
			long csuid = IMCustomerServiceMgr.getInstance().getUID(customUserID);
			if (csuid != 0) {
				fail("CustomUserID isn't Common-User Account");
				return;
			}
		}
        
		// OneKeyLogin , don't judge CustomUserID.
        if (loginType != LoginType.OneKeyLogin) {
            // OneKeyLogin may run without a custom user ID; registerAccount turns a null one into
            // an empty string.
            if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
                DTLog.w("doneWithIMSDKError!" + IMParamJudge.getLastError());
                fail(IMParamJudge.getLastError());
                return;
            }
        }

        if (!IMParamJudge.isAppKeyLegal(appKey)) {
            DTLog.w("doneWithIMSDKError!" + IMParamJudge.getLastError());
            fail(IMParamJudge.getLastError());
            return;
        }

    }

    @Override
    public final void executeStep(int currentStep) {

        switch (currentStep) {
            case 1:
                // Requests sent before the socket is Connected are dropped, so step 2 waits for it.
                DTNotificationCenter.getInstance().addObserver("SOCKET_UPDATED", new Observer() {
                    public void update(Observable observable, Object data) {
                        // The observer removes itself once the task is over or once the socket is
                        // Connected, and it removes itself before calling nextStep().
                        if (isOver()) {
                            DTNotificationCenter.getInstance().removeObserver(this);
                        } else if (CommandFactory.getInstance().getStatus() == SocketManager.Status.Connected) {
                            DTNotificationCenter.getInstance().removeObserver(this);
                            nextStep();
                        }
                    }
                });
                // The observer is added before the reconnect, so a status update raised by this
                // reconnect reaches it.
                CommandFactory.getInstance().reconnect();
                break;

            case 2:
                // Send the request for the login type.
                switch (loginType) {
                    case PureLogin:
                        requestLogin(true);
                        break;
                    case PureRegister:
                        requestLogin(false);
                        break;
                    case OneKeyLogin: {
                        // Read at send time, so a retry after restartAtStep(1) picks up a UID
                        // stored in the meantime.
                        storedUid = IMPrivateMyself.getInstance().getUID();
                        if (storedUid == 0) {
                            // Register and login.
                            registerAccount();
                        } else {
                            // Only login.
                            loginWithUid();
                        }

                    }
                    break;
                    default:
                        DTLog.w("IMActionLoginType is error , type=" + loginType);
                        fail("IMActionLoginType is error");
                        break;
                }

            default:
                break;
        }
    }

    private void registerAccount() {
        // RegisterRequest gets "" instead of null when OneKeyLogin starts without a custom user
        // ID.
        if (customUserID == null) {
            customUserID = "";
        }

        RegisterRequest cmd = new RegisterRequest();
        cmd.customUserID = customUserID; // first register with customUserID.
        cmd.password = password;
        cmd.appKey = appKey;

        // These callbacks report back through fail, restartAtStep(1) and finish, which this task's
        // fields and methods stay compatible with.
        cmd.failedCallback = new RegisterFailedCallback(this);
        cmd.receiveEndCallback = new RegisterReceiveEndCallback(this);

        cmd.send();
    }

    private void loginWithUid() {
        LoginByUidRequest cmd = new LoginByUidRequest();
        // Logs in by the stored UID, so customUserID is not sent with this request.
        cmd.uid = storedUid;
        cmd.password = password;
        cmd.appKey = appKey;
        cmd.userType = userType;

        cmd.failedCallback = new LoginByUidFailedCallback(this);
        cmd.receiveEndCallback = new LoginByUidReceiveEndCallback(this);

        cmd.send();
    }
    
    /**
     * One LoginRequest covers both cases: true sends a login, false a register. Its failure
     * handler joins the codes of the login and register callbacks: 100, 9, 108, 110 and 115.
     */
    private void requestLogin(boolean isPureLogin) {

        LoginRequest cmd = new LoginRequest();

        cmd.isLogin = isPureLogin;
        cmd.customUserID = customUserID;
        cmd.password = password;
        cmd.appKey = appKey;
        cmd.userType = userType;

        cmd.failedCallback = new FailedCallback() {
            @Override
            public void onCommonFailed(ErrorResult result, long code,
                    JSONObject json) {
                if ((result == ErrorResult.RecvError)) {
                    if (100 == code) {
                        fail("Wrong Password");
                    } else if (9==code) {
                        fail("CustomUserID Already Exist");
                    } else if (108==code) {
                        fail("CustomUserID don't Exist");
                    } else if (110==code) {
                        // 不能用普通用户账号登录客服账号
                        fail("CustomUserID isn't Common-User Account");
                    } else if (115==code) {
                        // 不能用客服账号登录普通用户账号
                        fail("CustomUserID isn't Customer-Service Account");
                    } else {
                        fail(null != json ? json.toString() : ("Error code:" + code));
                    }
                } else {
                    // Network error: reconnect and retry from step 1.
                    CommandFactory.getInstance().reconnect();
                    // Same move the package callbacks make through restartAtStep(1): step 1 waits
                    // for the reconnect before resending.
                    goToStep(1);
                }
            }
        };

        cmd.receiveEndCallback = new ReceiveEndCallback() {
            @Override
            public void onRecvEnd(JSONObject json) {
                cmdResult = json;
                finish();
            }
        };

        cmd.send();

    }
    
    @Override
    public final void onFinished() {
        super.onFinished();
        
		// These defaults are not used when parsing fails, because that path returns early.
		long uid = 0;
		String httptoken = "";
		boolean isNewOneKeyLogin = false;
		// getLong and getString throw JSONException for a missing key, so a reply without uid, sid
		// or httptoken ends in "IMSDK Server error".
		try {
			// Get httptoken
			uid = cmdResult.getLong("uid");
			long sid = cmdResult.getLong("sid");
			httptoken = cmdResult.getString("httptoken");

			// A uid or sid of 0 counts as a server error and stops before anything is saved.
			if ((uid == 0) || (sid == 0)) {
				failServerError();
				return;
			}

			// Save uid and sid
			CommandFactory.getInstance().setUid(uid);
			CommandFactory.getInstance().setRecvTimeout(sid);

			// Only set the custom user ID when the server returns a cid.
			if (cmdResult.has("cid")) {
				// A cid marks a newly created one-key account: it replaces customUserID and later
				// makes its ID and password the stored one-key pair.
				isNewOneKeyLogin = true;
				customUserID = cmdResult.getString("cid");
				IMMyself.setCustomUserID(customUserID);
			}

			// Register the cid to mgr.
			IMUsersMgr.getInstance().setCustomUserIDForUID(customUserID, uid);
			IMUsersMgr.getInstance().saveFile();

		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.w("mCmdJsonObjectResult.get error!\n" + e.getMessage());

			fail("IMSDK Server error");
			return;
		}

        // 设置用户信息
        IMPrivateMyself.getInstance().reinit();
        // The setters that follow run after readFromFile, so they override what it loaded before
        // saveFile persists the profile.
        IMPrivateMyself.getInstance().readFromFile();
        IMPrivateMyself.getInstance().setTeamIDs(new ArrayList<>());
        IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Logined);
        IMPrivateMyself.getInstance().setPassword(password);
        IMPrivateMyself.getInstance().setUID(uid);
        IMPrivateMyself.getInstance().setUserType(userType);

        IMPrivateMyself.getInstance().saveFile();

        // 更新全局配置文件。
        IMAppSettings.getInstance().mLastLoginCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
        IMAppSettings.getInstance().mLastLoginPassword = IMPrivateMyself.getInstance().getPassword();
        IMAppSettings.getInstance().mLastLoginUid = uid;
        IMAppSettings.getInstance().mLastLoginHttptoken = httptoken;
        if (isNewOneKeyLogin) {
            IMAppSettings.getInstance().mOneKeyLoginCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
            IMAppSettings.getInstance().mOneKeyLoginPassword = IMPrivateMyself.getInstance().getPassword();
        }
        IMAppSettings.getInstance().saveFile();

        // onNewUserLogin
        if ((loginType == LoginType.PureLogin) || (loginType == LoginType.OneKeyLogin)) {
            // Login and Register here
            IMPrivateMyself.getInstance().onUserLoginInit();
        } else if (loginType == LoginType.PureRegister) {
            // Register only
            IMPrivateMyself.getInstance().onUserLoginInit();
        } else {
            IMPrivateMyself.getInstance().onMachineLoginInit();
        }

        // A SetupID of 0 means none is stored, so one is requested; otherwise settings are fetched
        // for the known ID.
        if (0 == IMAppSettings.getInstance().mSetupID) {
            new FetchSetupIdRequest().send();
        } else {
            FetchSettingsRequest fetchCmd = new FetchSettingsRequest();
            fetchCmd.setupID = IMAppSettings.getInstance().mSetupID;
            fetchCmd.send();
        }
    }

    // Lets the callbacks of this package go back to a step.
    void restartAtStep(int step) {
        goToStep(step);
    }

}
