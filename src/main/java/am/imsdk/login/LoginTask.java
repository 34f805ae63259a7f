/*
 * Drives one login attempt over the socket as a two-step action: step 1 asks CommandFactory to
 * reconnect, and step 2 sends a register, login, or setup-ID login request chosen by LoginType.
 * validateParams checks inputs, marks IMPrivateMyself as logging in, and registers a
 * "SOCKET_UPDATED" observer that moves from step 1 to step 2 once the socket reports Connected.
 * Each request's receive callback stores the reply in mCmdResult before calling finish. onFinished
 * then reads uid, sid and httptoken, updates user, app and login state, and posts
 * "IMActionLogin_done". The static sInstance marks the current attempt, and callbacks or observers
 * from any other instance return without acting.
 */
package am.imsdk.login;

import am.net.socket.SocketManager;
import am.net.socket.SocketCommand;
import am.imsdk.action.BaseAction;
import am.imsdk.command.CommandFactory;
import am.imsdk.command.request.FetchSettingsRequest;
import am.imsdk.command.request.FetchSetupIdRequest;
import am.imsdk.command.request.LoginByUidRequest;
import am.imsdk.command.request.LoginRequest;
import am.imsdk.command.request.RegisterRequest;
import am.imsdk.facade.IMLoginManager;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.util.SparseArray;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginTask
extends BaseAction
{
    /**
     * The current login attempt. It is volatile because socket callbacks and observers read it,
     * and resetInstance swaps it under the LoginTask.class lock. onFinished and onFailed set it to
     * null, and every callback compares itself against it so that replies for a replaced task are
     * dropped.
     */
    private static volatile LoginTask sInstance = null;
    
    /**
     * Non-zero only when startReconnect copies in the stored UID. Its value picks the step-2
     * branch: for OneKeyLogin, 0 means register and anything else means log in. For PureRegister,
     * a non-zero value fails the attempt. For Reconnect and AutoLogin, 0 is an SDK error.
     */
    private long mRequestUid = 0L;
	private String mPassword = null;
    private String mCustomUserID = null;
    private String mSessionToken = null;
	private LoginType mLoginType = LoginType.None;
    /**
     * The server reply saved by a receive callback just before finish(). onFinished treats null as
     * an SDK error and reads uid, sid, httptoken and, when needed, cid from it.
     */
    JSONObject mCmdResult = null;

    /**
     * Kept so that a later validateParams or resetInstance can unregister the previous observer
     * before a new one is added.
     */
    private Observer mSocketObserver;
    
    /**
     * The constructor is private, so instances come from resetInstance or the AutoLogin branch of
     * onFailed. Two steps are used here: step 1 connects the socket and step 2 sends the request.
     */
    private LoginTask()
    {
        super();
        
        //覆盖基类中的变量
        stepCount = 2;
    }
    
    /**
     * Each check fails the task and returns early, so the later state changes and the observer
     * registration happen only when all inputs pass. A null or empty password fails here before
     * any per-type rule is applied.
     */
    @Override
    public final void validateParams()
    {
        if(null == mLoginType)
        {
            DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
        }
        
        if(LoginType.None == mLoginType)
        {
            DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
        }
        
	    if(null == mPassword || mPassword.length() == 0)
	    {
            DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
	    }
        
        // A custom user ID that IMCustomerServiceMgr maps to a non-zero UID belongs to a customer
        // service account. That case fails with a message of its own instead of an SDK error.
        if(0 != IMCustomerServiceMgr.getInstance().getUID(mCustomUserID))
        {
            this.fail("Client can't login customer service account");
            return;
        }

	    // For OneKeyLogin, a null ID fails the instanceof test, but an empty ID passes because the
	    // legality check is skipped when the length is 0. For example, "" is accepted here and
	    // later leads to a fresh registration.
	    if(LoginType.OneKeyLogin == mLoginType)
	    {
	        //帐号为空时会重新注册
            if(!(mCustomUserID instanceof String))
            {
                DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
            }

	        if(!IMParamJudge.isCustomUserIDLegal(mCustomUserID) && null != mCustomUserID && mCustomUserID.length() != 0)
	        {
                DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
	        }
	    }
	    else
	    {
	        if(!IMParamJudge.isCustomUserIDLegal(mCustomUserID))
	        {
                DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
	        }
	    }
        
	    // The OneKeyLogin password rule mirrors the ID rule. An empty ID also forces mRequestUid
	    // to 0, so step 2 registers even if a UID had been copied in.
	    if(LoginType.OneKeyLogin == mLoginType)
	    {
            if(!(mPassword instanceof String))
            {
                DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
            }

	        if(!IMParamJudge.isPasswordLegal(mPassword) && null != mPassword && mPassword.length() != 0)
            {
                DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
            }

	        //为空的话表示重新注册
	        if(null == mCustomUserID || 0 == mCustomUserID.length())
	        {
	            // Clearing mRequestUid here makes executeStep take the requestRegister branch and
	            // makes onFinished take the new-user path.
	            mRequestUid = 0;
	        }
	    }
	    else
	    {
	        if(!IMParamJudge.isPasswordLegal(mPassword))
	        {
                DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
	        }
	    }

        
        //检测参数的合法性
        if(!IMParamJudge.isAppKeyLegal(IMMyself.getAppKey()))
        {
            DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
        }

        // A fresh login clears the "inited in fact" flags for custom user info, groups, relations
        // and app info, so they count as not loaded until the new session fills them. The state is
        // saved before any request is sent.
        if(mLoginType == LoginType.PureLogin || mLoginType == LoginType.PureRegister || mLoginType == LoginType.OneKeyLogin)
        {
            //正常的登录
            IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Logining);
            //标注现在还没有获取自定义信息和群信息
            IMPrivateMyself.getInstance().setCustomUserInfoInitedInFact(false);
            IMPrivateMyself.getInstance().setGroupInfoInitedInFact(false);
            IMPrivateMyself.getInstance().setRelationsInitedInFact(false);
            IMPrivateMyself.getInstance().setAppInfoInitedInFact(false);
            
            IMPrivateMyself.getInstance().saveFile();
        }
        else if(mLoginType == LoginType.Reconnect)
        {
            // Reconnect and AutoLogin keep the existing session data and mark user info and app
            // info as already inited. Only the status differs, and onFinished checks that status
            // later.
            IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Reconnecting);
            IMPrivateMyself.getInstance().setCustomUserInfoInited(true);
            IMPrivateMyself.getInstance().setAppInfoInited(true);
            
            IMPrivateMyself.getInstance().saveFile();
        }
        else if(mLoginType == LoginType.AutoLogin)
        {
            IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);
            IMPrivateMyself.getInstance().setCustomUserInfoInited(true);
            IMPrivateMyself.getInstance().setAppInfoInited(true);
            
            IMPrivateMyself.getInstance().saveFile();
        }
        else
        {
            DTLog.e("onActionBegan mType error! mType = " + mLoginType);
        }
	    
        // Unregistering the previous observer keeps more than one observer from reacting to each
        // socket update for this task.
        if(null != mSocketObserver)
        {
            DTNotificationCenter.getInstance().removeObserver(mSocketObserver);
        }
        
        // The observer reacts to every "SOCKET_UPDATED" post. It advances only while the task is
        // still at step 1 and the socket is Connected, and it re-requests a connection when the
        // status has fallen back to None.
        mSocketObserver = new Observer()
        {
            @Override
            public final void update(Observable observable, Object data)
            {
                // When the task is over or has been replaced in sInstance, the observer
                // unregisters itself. This way stale tasks stop listening without a separate
                // cleanup call.
                if(isOver() || getInstance() != LoginTask.this)
                {
                    DTNotificationCenter.getInstance().removeObserver(this);
                    return;
                }
                else if(CommandFactory.getInstance().getStatus() == SocketManager.Status.Connected)
                {
                    DTLog.d("====getCurrentStep():" + getStep());
                    if(getStep() == 1)
                    {
                        nextStep();
                    }
                }
                else if(CommandFactory.getInstance().getStatus() == SocketManager.Status.None)
                {
                    CommandFactory.getInstance().reconnect();
                }
            }  
        };
        
        DTNotificationCenter.getInstance().addObserver("SOCKET_UPDATED", mSocketObserver);
    }
    
    /**
     * Step 1 only starts the connection. Step 2 is reached through the socket observer and
     * re-checks the socket status before choosing the request from mLoginType.
     */
    @Override
    public final void executeStep(int stepNumber)
    {
        switch(stepNumber)
        {
            case 1:
                CommandFactory.getInstance().reconnect();
                break;
            case 2:
                // If the socket has dropped again between the observer's check and this step, the
                // attempt ends as a network error instead of sending a request.
                if(CommandFactory.getInstance().getStatus() != SocketManager.Status.Connected)
                {
                    DTLog.w("doneWithNetworkError");
                    failNetworkError();
                    break;
                }
                
                switch(mLoginType)
                {
                    case PureLogin:
                        requestAuth(true);
                        break;
                    case PureRegister:
                        // The shown code sets mRequestUid only in startReconnect and for an empty
                        // OneKeyLogin ID. A PureRegister attempt that carries a UID therefore
                        // fails as "CustomUserID Already Exist" without contacting the server.
                        if(mRequestUid != 0)
                        {
                            fail("CustomUserID Already Exist");
                            break;
                        }
                        requestAuth(false);
                        break;
                    case OneKeyLogin:
                        if(mRequestUid == 0) //重新注册
                        {
                            // Null fields become empty strings so the register request never
                            // carries null. An empty password is then replaced with a default
                            // inside requestRegister.
                            if(null == this.mCustomUserID) this.mCustomUserID = "";
                            if(null == this.mPassword) this.mPassword = "";
                            
                            requestRegister();
                        }
                        else //登录
                        {
                            requestLogin();
                        }
                        break;
                    // Both machine-driven types log in by setup ID and need the UID copied from
                    // the stored session. With mRequestUid at 0 they fail as an SDK error.
                    case Reconnect:
                    case AutoLogin:
                        //如果没有Uid就不能做自动重连
                        if(mRequestUid == 0)
                        {
                            DTLog.w("doneWithIMSDKError!");
                            failSdkError();
                            break;
                        }
                        requestSetupLogin();
                        break;
                    default:
                        DTLog.e("mType error! mType=" + mLoginType);
                        break;
                }
                break;
            default:
                DTLog.e("stepNumber error! stepNumber=" + stepNumber);
                break;
        }
    }
    
    @Override
    public final void onPrepare()
    {
        
    }
    
    /**
     * Runs after a receive callback has stored mCmdResult and called finish(). Each guard before
     * the JSON parse returns silently, so a stale or mismatched task changes no state.
     */
    @Override
    public final void onFinished()
    {
        // If this task's ID differs from the ID IMMyself currently reports, the task is ignored.
        // For example, a task for "u1" finishing while IMMyself holds "u2" returns here. A null ID
        // skips this check.
        if(null != this.mCustomUserID && !this.mCustomUserID.equals(IMMyself.getCustomUserID())) return;
        
        if(sInstance != this) return;
        
        // A new user session starts with an empty team list. Reconnect and AutoLogin keep the
        // stored list.
        if(LoginType.Reconnect != mLoginType && LoginType.AutoLogin != mLoginType)
        {
            IMPrivateMyself.getInstance().setTeamIDs(new ArrayList<>());
            IMPrivateMyself.getInstance().saveFile();
        }
        
        // The status set in validateParams must still hold. If something else changed it in the
        // meantime, such as a logout, the reply is ignored and logged.
        switch(mLoginType)
        {
            case PureLogin:
            case PureRegister:
            case OneKeyLogin:
                if(IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logining)
                {
                    DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Logining");
                    return;
                }
                break;
                
            case Reconnect:
                if(IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Reconnecting)
                {
                    DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Reconnecting");
                    return;
                }
                break;
                
            case AutoLogin:
                if(IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.AutoLogining)
                {
                    DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining");
                    return;
                }
                break;
                
            default:
                DTLog.e("mType error! mType = " + mLoginType);
                return;
        }
        
        if(null == mCmdResult)
        {
            DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
        }
        
        long serviceCoreUid = 0;
        long serviceCoreRecvTimeout = 0;
        String serviceCoreHttptoken = null;
        // This is true when the caller gave no ID, which happens in a OneKeyLogin fresh
        // registration. The server-assigned ID is then read from the "cid" field.
        boolean isCustomUserIDNeedSet = (null == mCustomUserID || 0 == mCustomUserID.length()); //是否需要从返回值中获取CustomUserID
        
        try
        {
            // A missing key throws JSONException and fails the task with "IMSDK Server error". A
            // value of 0 for uid or sid fails it as a server error before anything is stored.
            serviceCoreUid = mCmdResult.getLong("uid");
            serviceCoreRecvTimeout = mCmdResult.getLong("sid");
            serviceCoreHttptoken = mCmdResult.getString("httptoken");
            
            if(serviceCoreUid == 0)
            {
                failServerError(); return;
            }
            
            if(serviceCoreRecvTimeout == 0)
            {
                failServerError(); return;
            }
            
            // The socket layer receives the new UID and the "sid" value as its receive timeout
            // before any later command is sent.
            CommandFactory.getInstance().setUid(serviceCoreUid);
            CommandFactory.getInstance().setRecvTimeout(serviceCoreRecvTimeout);
            
            if(isCustomUserIDNeedSet)
            {
                // The server-assigned ID is checked with the same legality rule as user input. It
                // is stored through IMLoginManager.setCustomUserIDSilently before being mapped to
                // the UID.
                mCustomUserID = mCmdResult.getString("cid");
                
                if(!IMParamJudge.isCustomUserIDLegal(mCustomUserID))
                {
                    DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
                }
                
                IMLoginManager.setCustomUserIDSilently(mCustomUserID);
            }
            
            IMUsersMgr.getInstance().setCustomUserIDForUID(mCustomUserID, serviceCoreUid);
            IMUsersMgr.getInstance().saveFile();
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            DTLog.e("mCmdJsonObjectResult.get error!" + "\n" + e.getMessage());
            this.fail("IMSDK Server error"); return;
        }
        // cleared once the reply is taken, so that a fail above still reaches onFailed
        sInstance = null;

        // A password that is already stored is kept. mPassword fills it only when it is empty, and
        // the new-user branch below overwrites it anyway.
        if(IMPrivateMyself.getInstance().getPassword().length() == 0)
        {
            IMPrivateMyself.getInstance().setPassword(mPassword);
        }
        
        // mRequestUid is 0 for a new login or registration. That path re-initialises
        // IMPrivateMyself for user-driven types and stores the new password, then expects
        // IMPrivateMyself to report a non-zero UID.
        if(0 == mRequestUid)
        {
            if(serviceCoreUid == 0)
            {
                DTLog.e("uid == 0"); return;
            }
            IMUsersMgr.getInstance().setCustomUserIDForUID(mCustomUserID, serviceCoreUid);
            IMUsersMgr.getInstance().saveFile();
                
            if(mLoginType != LoginType.AutoLogin && mLoginType != LoginType.Reconnect)
            {
                IMPrivateMyself.getInstance().reinit();
            } 
            
            IMPrivateMyself.getInstance().setPassword(mPassword);  
            
            IMPrivateMyself.getInstance().saveFile();
            
            if(IMPrivateMyself.getInstance().getUID() == 0)
            {
                DTLog.e("IMPrivateMyself.getInstance().getUID() == 0"); return;
            }
        }
        
        // The status becomes Logined before the init hook runs. PureLogin and OneKeyLogin share
        // the login hook, PureRegister has its own, and Reconnect and AutoLogin use the
        // machine-login hook.
        IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Logined);  
        if(mLoginType == LoginType.PureLogin || mLoginType == LoginType.OneKeyLogin)
        {
            IMPrivateMyself.getInstance().onUserLoginInit();
        }
        else if(mLoginType == LoginType.PureRegister)
        {
            IMPrivateMyself.getInstance().onUserRegisterInit();
        }
        else
        {
            IMPrivateMyself.getInstance().onMachineLoginInit();
        }
        
        // A zero setup ID means none is stored yet, so one is requested. Otherwise the settings
        // for the stored setup ID are fetched.
        if(IMAppSettings.getInstance().mSetupID == 0L)
        {
            new FetchSetupIdRequest().send();
        }
        else
        {
            FetchSettingsRequest settingsRequest = new FetchSettingsRequest();
            settingsRequest.setupID = IMAppSettings.getInstance().mSetupID;
            settingsRequest.send();
        }
        
        // If IMPrivateMyself reports a different ID than this task, the task returns before the
        // last-login fields are written.
        if(!mCustomUserID.equals(IMPrivateMyself.getInstance().getCustomUserID()))
        {
            DTLog.e("!mCustomUserID.equals(IMPrivateMyself.getInstance().getCustomUserID())"); return;
        }
        
        // These last-login fields are written from IMPrivateMyself's values and the reply's uid
        // and httptoken. They are saved together with the one-key fields below.
        IMAppSettings.getInstance().mLastLoginCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
        IMAppSettings.getInstance().mLastLoginPassword = IMPrivateMyself.getInstance().getPassword();
        
        IMAppSettings.getInstance().mLastLoginUid = serviceCoreUid;
        IMAppSettings.getInstance().mLastLoginHttptoken = serviceCoreHttptoken;
        
        // When the stored one-key ID matches this ID, a different non-empty stored password is
        // only logged. A fresh one-key registration records the new ID and password as the one-key
        // account, replacing any earlier one after logging it.
        if(mLoginType == LoginType.OneKeyLogin)
        {
            if(null != IMAppSettings.getInstance().mOneKeyLoginCustomUserID && 0 != IMAppSettings.getInstance().mOneKeyLoginCustomUserID.length()
                    && IMAppSettings.getInstance().mOneKeyLoginCustomUserID.equals(mCustomUserID))
            {
                if(null != IMAppSettings.getInstance().mOneKeyLoginPassword && 0 != IMAppSettings.getInstance().mOneKeyLoginPassword.length()
                        && !IMAppSettings.getInstance().mOneKeyLoginPassword.equals(mPassword))
                {
                    DTLog.e("!IMAppSettings.getInstance().mOneKeyLoginPassword.equals(mPassword)");
                }
            }
            else if(isCustomUserIDNeedSet)
            {
                if(null != IMAppSettings.getInstance().mOneKeyLoginCustomUserID && 0 < IMAppSettings.getInstance().mOneKeyLoginCustomUserID.length())
                {
                    DTLog.e("IMAppSettings.getInstance().mOneKeyLoginCustomUserID.length() > 0"
                        + " , mOneKeyLoginCustomUserID= " + IMAppSettings.getInstance().mOneKeyLoginCustomUserID);
                }
                
                IMAppSettings.getInstance().mOneKeyLoginCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
                IMAppSettings.getInstance().mOneKeyLoginPassword = IMPrivateMyself.getInstance().getPassword();
            }
        }
        
        IMAppSettings.getInstance().saveFile();
        
        DTNotificationCenter.getInstance().postNotification("IMActionLogin_done");  
        
        // The success notification has already been posted by this point, so an empty last-login
        // ID is only logged.
        if(null == IMAppSettings.getInstance().mLastLoginCustomUserID || 0 == IMAppSettings.getInstance().mLastLoginCustomUserID.length())
        {
            DTLog.e("IMAppSettings.getInstance().mLastLoginCustomUserID.length() == 0"
                + " , mLastLoginCustomUserID=" + IMAppSettings.getInstance().mLastLoginCustomUserID); return;
        }
    }
    
    /**
     * Only the current task reacts, and it clears sInstance first. User-driven types reset the
     * status, close the socket, clear the last login ID and post "IMActionUserLogin_failed".
     * Reconnect and AutoLogin treat only "Wrong Password" and "Login Conflict" as final and
     * otherwise ask the socket to reconnect.
     */
    @Override
    public final void onFailed(String errorString)
    {
        if(sInstance != this) return;
        sInstance = null;
        switch(mLoginType)
        {
            case PureLogin:
            case PureRegister:
            case OneKeyLogin:
                IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
                CommandFactory.getInstance().closeSocket();
                
                IMAppSettings.getInstance().mLastLoginCustomUserID = "";
                IMAppSettings.getInstance().saveFile();
                
                DTNotificationCenter.getInstance().postNotification("IMActionUserLogin_failed", errorString);
                break;
                
            case Reconnect:
                // The error string is compared by exact text. It must match the messages passed to
                // fail() by the request callbacks, for example "Wrong Password" from error code
                // 100.
                if(errorString.equals("Wrong Password") || errorString.equals("Login Conflict"))
                {
                    IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
                    CommandFactory.getInstance().closeSocket();
                    
                    IMAppSettings.getInstance().mLastLoginCustomUserID = "";
                    IMAppSettings.getInstance().saveFile();
                    
                    DTNotificationCenter.getInstance().postNotification("LoginConflict", errorString);
                }
                else
                {
                    CommandFactory.getInstance().reconnect();
                }
                break;
                
            case AutoLogin:
                DTLog.d("AutoLogin done");   
                // The first notification carries true only for "Login Conflict". A transient
                // failure posts false after asking for a reconnect.
                if(errorString.equals("Wrong Password") || errorString.equals("Login Conflict"))
                {
                    IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
                    CommandFactory.getInstance().closeSocket();
                    
                    IMAppSettings.getInstance().mLastLoginCustomUserID = "";
                    IMAppSettings.getInstance().saveFile();
                    
                    DTNotificationCenter.getInstance().postNotification("IMActionLogin_failed", errorString.equals("Login Conflict"));
                    DTNotificationCenter.getInstance().postNotification("LoginConflict", errorString);
                }
                else
                {
                    CommandFactory.getInstance().reconnect();
                    DTNotificationCenter.getInstance().postNotification("IMActionLogin_failed", false);
                }
                
                // Leaves a fresh, unconfigured LoginTask in sInstance under the class lock. It is
                // not started here.
                synchronized(LoginTask.class)
                {
                    if(null != sInstance && null != sInstance.mSocketObserver)
                    {
                        DTNotificationCenter.getInstance().removeObserver(sInstance.mSocketObserver);
                    }
                    sInstance = new LoginTask();
                }
                break;
                

            default:
                break;
        }   
    }
    
    //设置登录类型
    private void setLoginType(LoginType type)
    {
        // Whatever was set here decides the branch chosen in validateParams, executeStep,
        // onFinished and onFailed, so it must be set before start().
        mLoginType = type;
        
        DTLog.d("IMActionLoginType:" + type.toString());
    }
    
    //MARK:拿取当前的类型
    private LoginType getLoginType()
    {
        return mLoginType;
    }
    
    /**
     * A null or empty password is logged and ignored, which leaves mPassword unchanged. With a
     * fresh instance it stays null, and validateParams then fails as an SDK error.
     */
    private void setPassword(String password)
    {
        if(null == password || 0 == password.length())
        {
            DTLog.e("password is null"); return;
        }
        
        mPassword = password;
    }

    
    
    /**
     * Returns null between attempts, because onFinished and onFailed clear the field.
     */
    public static LoginTask getInstance()
    {
        return sInstance;
    }

    /**
     * Logs the current user in again, by setup ID, after the connection dropped.
     */
    public static void startReconnect()
    {
        // The stored password, the ID and the UID are copied in before start(). A stored UID of 0
        // makes step 2 fail as an SDK error.
        resetInstance();
        sInstance.setLoginType(LoginType.Reconnect);
        sInstance.setPassword(IMPrivateMyself.getInstance().getPassword());
        sInstance.mCustomUserID = IMMyself.getCustomUserID();
        sInstance.mRequestUid = IMPrivateMyself.getInstance().getUID();
        sInstance.start();
    }
    
    /**
     * The old task's socket observer is removed before the task is replaced. This keeps it from
     * receiving socket updates that it would only ignore.
     */
    private static void resetInstance()
    {
        synchronized(LoginTask.class)
        {
            if(null != sInstance && null != sInstance.mSocketObserver)
            {
                DTNotificationCenter.getInstance().removeObserver(sInstance.mSocketObserver);
            }
            sInstance = new LoginTask();
        }
    }
    
    /**
     * Sends a register request and maps failures to fail() messages. A receive error with code 100
     * becomes "Wrong Password" and code 9 becomes "CustomUserID Already Exist". Any other code
     * passes on the reply text or the code, and non-receive errors ask the socket to reconnect.
     */
    private void requestRegister()
    {
        RegisterRequest request = new RegisterRequest();
        
        // The request is built before this check, but it is sent only when this task is still
        // current and not over.
        if(sInstance != this || isOver()) return;
        
        final LoginTask self = this;
        
        // An empty password is replaced with a fixed default before sending. The registered
        // account then carries that default, which onFinished stores as the password.
        if(null == mPassword || 0 == mPassword.length())
        {
            mPassword = "www.IMSDK.im";
        }
        
        request.customUserID = mCustomUserID;
        request.password = mPassword;
        request.extraInfo = null;
        
        request.failedCallback = new SocketCommand.FailedCallback()
        {
            @Override
            public final void onCommonFailed(SocketCommand.ErrorResult errorResult, long errorCode, JSONObject commandResult)
            {
                if(sInstance != self || self.isOver()) return;
                
                if(errorResult == SocketCommand.ErrorResult.RecvError)
                {
                    if(100 == errorCode)
                    {
                        self.fail("Wrong Password"); return;
                    }
                    else if(9 == errorCode)
                    {
                        self.fail("CustomUserID Already Exist"); return;
                    }
                    else
                    {
                        self.fail(commandResult != null ? commandResult.toString() : "Error code:" + errorCode); return;
                    }
                }
                else
                {
                    // Transport errors do not fail the task. The reconnect is expected to produce
                    // another socket update for the observer.
                    CommandFactory.getInstance().reconnect(); return;
                }
            }
        };
        
        request.receiveEndCallback = new SocketCommand.ReceiveEndCallback()
        {
            @Override
            public final void onRecvEnd(JSONObject commandResult)
            {
                // mCmdResult is set before finish() so that onFinished can read the reply.
                if(sInstance != self || self.isOver()) return;
                
                mCmdResult = commandResult;
                self.finish();
            }
        };
        
        request.send();
    }

    /**
     * Logs in with a LoginByUidRequest that carries uid 0L and this task's password. Code 108 maps
     * to "CustomUserID don't Exist", and other errors are handled as in requestRegister.
     */
    private void requestLogin()
    {
        LoginByUidRequest request = new LoginByUidRequest();
        
        if(sInstance != this || isOver()) return;
        
        final LoginTask self = this;
        
        request.uid = 0L;
        request.password = mPassword;
        request.extraInfo = null;
        
        request.failedCallback = new SocketCommand.FailedCallback()
        {
            @Override
            public final void onCommonFailed(SocketCommand.ErrorResult errorResult, long errorCode, JSONObject commandResult)
            {
                if(sInstance != self || self.isOver()) return;
                
                if(errorResult == SocketCommand.ErrorResult.RecvError)
                {
                    if(100 == errorCode)
                    {
                        self.fail("Wrong Password"); return;
                    }
                    else if(108 == errorCode)
                    {
                        self.fail("CustomUserID don't Exist"); return;
                    }
                    else
                    {
                        self.fail(commandResult != null ? commandResult.toString() : "Error code:" + errorCode); return;
                    }
                }
                else
                {
                    CommandFactory.getInstance().reconnect(); return;
                }
            }
        };
        
        request.receiveEndCallback = new SocketCommand.ReceiveEndCallback()
        {
            @Override
            public final void onRecvEnd(JSONObject commandResult)
            {
                if(sInstance != self || self.isOver()) return;
                
                mCmdResult = commandResult;
                self.finish();
            }
        };
        
        request.send();
    }
    
    /**
     * A setup ID of 0 fails as an SDK error before a request is built. The reply callbacks are
     * named inner classes that hold this task as mParent.
     */
    private void requestSetupLogin()
    {
        if(0 == IMAppSettings.getInstance().mSetupID)
        {
            DTLog.w("doneWithIMSDKError!"); {failSdkError(); return;}
        }
        
        
        LoginByUidRequest request = new LoginByUidRequest();
        
        if(sInstance != this || isOver()) return;
        
        request.uid = 0L;
        request.password = mPassword;
        request.extraInfo = null;
        // With bySetupID set, the request carries the stored setup ID instead of a custom user ID.
        request.bySetupID = true; //通过设置ID方式登录
        request.setupID = IMAppSettings.getInstance().mSetupID;
        

        request.failedCallback = new SetupIdFailCallback(this);
        request.receiveEndCallback = new SetupIdEndCallback(this);
        
        request.send();
    }
    
    /**
     * Handles both PureLogin and PureRegister through one LoginRequest. The failure mapping covers
     * codes 100, 9 and 108.
     */
    private void requestAuth(final boolean isPureLogin)
    {
        LoginRequest loginRequest = new LoginRequest();
        
        if(sInstance != this || isOver()) return;
        
        if(!IMParamJudge.isCustomUserIDLegal(mCustomUserID))
        {
            DTLog.w("doneWithIMSDKError!"); {failSdkError();}
        }
        
        final LoginTask self = this;
        
        // true is passed for PureLogin and false for PureRegister.
        loginRequest.isLogin = isPureLogin;
        loginRequest.customUserID = mCustomUserID;
        loginRequest.password = mPassword;
        loginRequest.extraInfo = null;
        
        loginRequest.failedCallback = new SocketCommand.FailedCallback()
        {
            @Override
            public final void onCommonFailed(SocketCommand.ErrorResult errorResult, long errorCode, JSONObject commandResult)
            {
                if(sInstance != self || self.isOver()) return;
                
                if(errorResult == SocketCommand.ErrorResult.RecvError)
                {
                    if(100 == errorCode)
                    {
                        self.fail("Wrong Password"); return;
                    }
                    else if(9 == errorCode)
                    {
                        self.fail("CustomUserID Already Exist"); return;
                    }
                    else if(108 == errorCode)
                    {
                        self.fail("CustomUserID don't Exist"); return;
                    }
                    else
                    {
                        self.fail(commandResult != null ? commandResult.toString() : "Error code:" + errorCode); return;
                    }
                }
                else
                {
                    CommandFactory.getInstance().reconnect(); return;
                }
            }
        };
        
        loginRequest.receiveEndCallback = new SocketCommand.ReceiveEndCallback()
        {
            @Override
            public final void onRecvEnd(JSONObject commandResult)
            {
                if(sInstance != self || self.isOver()) return;
                
                mCmdResult = commandResult;
                self.finish();
            }
        };
        
        //发送网络指令
        loginRequest.send();
    }
    
    //登录类型
    public enum LoginType
    {
        /**
         * The numeric codes are not consecutive: user-driven types use 1 to 3 and machine-driven
         * types use 10 and 11. fromCode looks them up through sCodeMap rather than by ordinal.
         */
        None(0),
        
        // 普通的登录state。发给server的是 自定義ID和pwd
        PureLogin(1),
        
        // 普通的注册state 。发给server的是  自定義ID和pwd
        PureRegister(2),
        
        // 自动识别用户state。自动注册、登录
        OneKeyLogin(3),
        
        // 断开服务器连接之后的重新连接state
        Reconnect(10),
        
        // 自动登录的state
        AutoLogin(11);
        
        private final int code;
        /**
         * Filled once in the static block from values(), mapping each code to its constant.
         */
        private static final SparseArray sCodeMap = new SparseArray();
        static
        {
            for(LoginType type : LoginType.values())
            {
                sCodeMap.put(type.code, type);
            }
        }
        
        private LoginType(int code)
        {
            this.code = code;
        }
        
        private int getCode()
        {
            return this.code;
        }
        
        /**
         * An unknown code is logged and returns null.
         */
        private static LoginType fromCode(int code)
        {
            LoginType type = (LoginType)sCodeMap.get(code);
            if(type == null) {DTLog.e("type == null"); return null;}
            return type;
        }
        
    }
    
    /**
     * Handles setup-ID login failures. It maps only code 100 to "Wrong Password", passes other
     * receive errors on as reply text or as "Error code:" plus the code, and asks the socket to
     * reconnect for non-receive errors.
     */
    private class SetupIdFailCallback implements SocketCommand.FailedCallback
    {
        LoginTask mParent = null;
        
        public SetupIdFailCallback(LoginTask parent)
        {
            super();
            mParent = parent;
        }
        
        public final void onCommonFailed(SocketCommand.ErrorResult errorResult, long errorCode, JSONObject commandResult)
        {
            if(sInstance != mParent || this.mParent.isOver()) return;
            
            if(errorResult == SocketCommand.ErrorResult.RecvError)
            {
                if(100 == errorCode)
                {
                    this.mParent.fail("Wrong Password"); return;
                }
                else
                {
                    this.mParent.fail(commandResult != null ? commandResult.toString() : "Error code:" + errorCode); return;
                }
            }
            else
            {
                CommandFactory.getInstance().reconnect(); return;
            }
        }
    }
    
    /**
     * Stores the reply in the parent's mCmdResult and finishes the parent, but only while the
     * parent is still sInstance and not over.
     */
    private class SetupIdEndCallback implements SocketCommand.ReceiveEndCallback
    {
        LoginTask mParent = null;
        
        public SetupIdEndCallback(LoginTask parent)
        {
            super();
            mParent = parent;
        }
        
        public final void onRecvEnd(JSONObject commandResult)
        {
            if(sInstance != this.mParent || this.mParent.isOver()) return;
            
            mParent.mCmdResult = commandResult;
            this.mParent.finish();
        }
    }
    
}
