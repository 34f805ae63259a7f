/*
 * Static entry point of an IM client SDK that configures server addresses and local data, logs
 * users in, and sends and receives chat messages. Login, auto-login, registration and password
 * changes each build a UserLoginTask or ChangePasswordAction from the current custom user ID, the
 * stored password and the saved app key, then start it. Text, photo and custom-view sends all
 * follow the same steps: store an unsent IMUserMsg, add it to that contact's history, update
 * recent contacts, then run a UserMsgUploadTask whose success marks the entry as sent. State
 * shared across calls lives in static fields: customUserId, the lastSendTime throttle used by
 * every send, and the listener fields. The static initializer subscribes to DTNotificationCenter
 * keys and turns socket, login-status, conflict, audio and receive notifications into listener
 * callbacks. init has to succeed first, because the ID setters refuse to run while the stored app
 * key is illegal.
 */
package am.imsdk.facade;

import am.sdk.core.app.env.AppEnv;
import am.a.a.b.io.AppDataStore;
import am.sdk.core.config.SdkEnvironment;
import am.imsdk.command.CommandFactory;
import am.imsdk.action.BaseAction;
import am.imsdk.action.ChangePasswordAction;
import am.imsdk.login.LoginTask;
import am.imsdk.login.UserLoginTask;
import am.imsdk.msgsend.UserMsgUploadTask;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.net.socket.SocketManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import imsdk.data.IMMyself;
import imsdk.data.IMSystemMessage;

import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so this state lasts for the whole process and is shared by every caller.
 */
public final class IMLoginManager {
  /**
   * The custom user ID that later logins and sends act as; init and autoLogin load it from the
   * last login, the two setters replace it, and getCustomUserID turns null into "".
   */
  private static String customUserId = "";
  /**
   * Milliseconds of the last accepted send, always a whole second because it is stored as actionID
   * * 1000; 0 means nothing has been sent yet, which skips the one-second throttle.
   */
  private static long lastSendTime = 0L;

  /**
   * Returns false only for a null context or an illegal appKey, with the reason in IMParamJudge's
   * last error; every other path returns true, and the result of any auto-login reaches listener
   * later.
   */
  public static boolean init(Context context, String appKey, final IMMyself.OnAutoLoginListener listener) {
    if (context == null) {
      IMParamJudge.setLastError("context couldn't be null");
      return false;
    }

    if (!IMParamJudge.isAppKeyLegal(appKey)) {
      IMParamJudge.setLastError("appKey is illegal");
      return false;
    }

    // Address setup runs only when the context differs from the stored one, so a second init with
    // the same context skips it and only reloads settings and the user.
    if (AppEnv.getContext() != context) {
      AppEnv.setContext(context);

      AppEnv.setConfigName("IMSDK.im");

      SdkEnvironment.initialize();

      // The im_*, sis_* and im_domain keys are read from the properties AppEnv returns after the
      // config name is set and SdkEnvironment is initialized just above.
      Properties properties = AppEnv.getProperties();

      String imDomainName = (String)properties.get("im_domain");
      String imIP = (String)properties.get("im_ip");
      String imPort = (String)properties.get("im_port");
      // A private deployment needs both im_ip and im_port, while im_domain is optional; if either
      // is missing, the built-in default sis and IM addresses below are used instead.
      if ((imIP != null) && (imPort != null)) {
        String sisDomainName = (String)properties.get("sis_domain");
        String sisIP = (String)properties.get("sis_ip");
        String sisPort = (String)properties.get("sis_port");
        // All three sis keys must be present, so a partial set counts as none: with sis_domain and
        // sis_ip set but no sis_port, privateSis is false and resolvePrivateSis runs.
        boolean privateSis = (sisDomainName != null) && (sisIP != null) && (sisPort != null);
        if (privateSis) {
          // A private sis server, asked as the default one is, adds the IM addresses it lists to
          // im_ip:im_port.
          CommandFactory.getInstance().setSisDomainName(sisDomainName);
          CommandFactory.getInstance().setSisDefaultAddress(sisIP+":"+sisPort);
        }

        if (imDomainName != null) {
          CommandFactory.getInstance().setPrivateDomainName(imDomainName);
        }
        CommandFactory.getInstance().setPreferredAddress(imIP+":"+imPort);
        CommandFactory.getInstance().setImAddress(appKey);
        // With a private sis, the same resolveSisAddresses call as the default path is used;
        // without one, resolvePrivateSis is called instead.
        if (privateSis) {
          CommandFactory.getInstance().resolveSisAddresses();
        } else {
          CommandFactory.getInstance().resolvePrivateSis();
        }
      } else {
        CommandFactory.getInstance().setSisDomainName("sis.messaging.example");
        CommandFactory.getInstance().setSisDefaultAddress("203.0.113.10:18000");

        CommandFactory.getInstance().setPrivateDomainName("chat.messaging.example");
        CommandFactory.getInstance().setPreferredAddress("203.0.113.20:443");
        CommandFactory.getInstance().setImAddress(appKey);
        CommandFactory.getInstance().resolveSisAddresses();
      }
    }

    // Settings are loaded from disk before the comparison, so the check uses the app key saved by
    // an earlier run.
    IMAppSettings.getInstance().readFromFile();
    // If the saved app key differs from the requested one, the whole data directory is deleted and
    // the settings are rebuilt with the new key, so data stored under one app key is not read
    // under another.
    if (!IMAppSettings.getInstance().mAppKey.equals(appKey)) {
      AppDataStore.deleteDirectory(AppEnv.getDataDir());

      // A new settings instance is created and reloaded after the deletion, so fields from the old
      // instance do not carry over.
      IMAppSettings.newInstance();
      IMAppSettings.getInstance().readFromFile();

      IMAppSettings.getInstance().mAppKey = appKey;
      IMAppSettings.getInstance().saveFile();
    }
    // Data at version 0 or below is wiped once and the users cache recreated; saving version 1
    // stops this from running again on later inits.
    if (IMAppSettings.getInstance().mClientDataVersion <= 0) {
      AppDataStore.deleteDirectory(AppEnv.getDataDir());

      IMUsersMgr.newInstance();

      IMAppSettings.getInstance().mClientDataVersion = 1;
      IMAppSettings.getInstance().saveFile();
    }

    // The last logged-in ID becomes current before IMPrivateMyself is reset and reloaded, so the
    // reload happens with that ID already set.
    customUserId = IMAppSettings.getInstance().mLastLoginCustomUserID;
    IMPrivateMyself.getInstance().reinit();
    IMPrivateMyself.getInstance().readFromFile();

    // Auto-login needs the auto-login flag, a non-empty last user ID and a nonzero setup ID; if
    // any is missing, init just returns true.
    if (IMAppSettings.getInstance().getAutoLogin()
      && (customUserId != null) && (customUserId.length() != 0) && (IMAppSettings.getInstance().mSetupID != 0L))
    {
      // If no UID is stored, the current ID is cleared and no login is tried, although init still
      // reports success.
      if (IMPrivateMyself.getInstance().getUID() == 0L) {
        DTLog.w("IMPrivateMyself.getInstance().getUID() == 0");
        customUserId = "";
        return true;
      }

      // Observers left by an earlier auto-login are removed before new ones are added, so one
      // login event does not reach an older listener.
      removeAutoLoginObservers();
      // The action ID is the current time in whole seconds, for example 12345678 ms gives 12345;
      // it tags the "autologin" reports sent to sMyselfListener.
      final long actionID = System.currentTimeMillis() / 1000L;

      DTNotificationCenter.getInstance().addObserver("IMActionLogin_done", new Observer()
      {
        public final void update(Observable observable, Object data)
        {
          if (listener != null) {
            listener.onAutoLoginSuccess();
          }
          IMLoginManager.notifyActionSuccess(null, "autologin", actionID);
        }
      });
      // The failure payload must be a Boolean conflict flag; any other payload is logged and
      // ignored, and no listener is called.
      DTNotificationCenter.getInstance().addObserver("IMActionLogin_failed", new Observer()
      {
        public final void update(Observable observable, Object data)
        {
          if (!(data instanceof Boolean)) {
            DTLog.e("!(data instanceof Boolean)");
            return;
          }
          boolean isLoginConflict = ((Boolean)data).booleanValue();
          if (listener != null) {
            listener.onAutoLoginFailure(isLoginConflict);
          }
          IMLoginManager.notifyActionFailureWithLastError(null, "autologin", actionID);
        }
      });
      // onAutoLoginBegan is posted with zero delay, so it runs after init returns, and only if the
      // current ID and password still pass the checks at that moment.
      if (listener != null)
      {
        AppEnv.postDelayed(0L, new Runnable()
        {
          public final void run() {
            if (!IMParamJudge.isCustomUserIDLegal(IMMyself.getCustomUserID())) {
              DTLog.e("!IMParamJudge.isCustomUserIDLegal(IMMyself.getCustomUserID()), IMMyself.getCustomUserID()=" + IMMyself.getCustomUserID());
              return;
            }
            if (!IMParamJudge.isPasswordLegal(IMMyself.getPassword())) {
              DTLog.e("!IMParamJudge.isPasswordLegal(IMMyself.getPassword())");
              return;
            }
            listener.onAutoLoginBegan();
          }
        });
      }

      // The status is set to AutoLogining before the task starts; the LoginConflict observer and
      // the socket observer both check for this state.
      IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);

      // A one-key login with a 20-second timeout, using the current custom ID, the stored password
      // and the saved app key.
      UserLoginTask task = new UserLoginTask();
      task.loginType = UserLoginTask.LoginType.OneKeyLogin;
      task.timeoutSeconds = 20L;

      task.customUserID = IMMyself.getCustomUserID();
      task.password = IMPrivateMyself.getInstance().getPassword();
      task.appKey = IMAppSettings.getInstance().mAppKey;

      // The task's own end listeners also report to listener, and on this path failure is reported
      // with the conflict flag false.
      task.doneEndListener = new BaseAction.ActionDoneEndListener()
      {
        public final void onActionDoneEnd() {
          if (listener != null) {
            listener.onAutoLoginSuccess();
          }
        }
      };
      task.failedEndListener = new BaseAction.ActionFailedEndListener()
      {
        public final void onActionFailedEnd(String error) {
          if (listener != null) {
            listener.onAutoLoginFailure(false);
          }
        }
      };

      task.start();
    }
    return true;
  }

  /**
   * Runs the same auto-login conditions and task as init, but without address or data setup and
   * without notification observers; onAutoLoginBegan is called at once, before the task starts,
   * and true is returned on every path.
   */
  public static boolean autoLogin(final IMMyself.OnAutoLoginListener listener)
  {
    customUserId = IMAppSettings.getInstance().mLastLoginCustomUserID;
    IMPrivateMyself.getInstance().reinit();
    IMPrivateMyself.getInstance().readFromFile();

    if (IMAppSettings.getInstance().getAutoLogin()
      && (customUserId != null) && (customUserId.length() != 0) && (IMAppSettings.getInstance().mSetupID != 0L))
    {
      // If no UID is stored, the current ID is cleared and true is returned without attempting a
      // login.
      if (IMPrivateMyself.getInstance().getUID() == 0L) {
        DTLog.w("IMPrivateMyself.getInstance().getUID() == 0");
        customUserId = "";
        return true;
      }

      removeAutoLoginObservers();
      if (listener != null) {
        listener.onAutoLoginBegan();
      }

      IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);

      UserLoginTask task = new UserLoginTask();
      task.loginType = UserLoginTask.LoginType.OneKeyLogin;
      task.timeoutSeconds = 20L;

      task.customUserID = IMMyself.getCustomUserID();
      task.password = IMPrivateMyself.getInstance().getPassword();
      task.appKey = IMAppSettings.getInstance().mAppKey;

      task.doneEndListener = new BaseAction.ActionDoneEndListener()
      {
        public final void onActionDoneEnd() {
          if (listener != null) {
            listener.onAutoLoginSuccess();
          }
        }
      };
      task.failedEndListener = new BaseAction.ActionFailedEndListener()
      {
        public final void onActionFailedEnd(String error) {
          if (listener != null) {
            listener.onAutoLoginFailure(false);
          }
        }
      };

      task.start();
    }
    return true;
  }

  /**
   * Returns false if init has not set a legal app key, for a null ID, or for a non-empty illegal
   * ID; an empty string is accepted, because the legality check applies only to non-empty values.
   */
  public static boolean setCustomUserID(String customUserID)
  {
    if (!IMParamJudge.isAppKeyLegal(IMMyself.getAppKey())) {
      IMParamJudge.setLastError("You should init first!");
      return false;
    }

    if (!(customUserID instanceof String)) {
      return false;
    }

    if ((!IMParamJudge.isCustomUserIDLegal(customUserID)) && (customUserID != null) && (customUserID.length() != 0)) {
      return false;
    }

    // Returns early only when the same String object is already current; an equal but different
    // string goes on to the logout and reload.
    if (customUserId == customUserID) {
      return true;
    }

    // Any session other than None is logged out before the ID changes, so a running session never
    // continues under another user's ID.
    if (IMMyself.getLoginStatus() != IMMyself.LoginStatus.None) {
      IMMyself.logout();
    }
    customUserId = customUserID;

    // The new ID is set before IMPrivateMyself is reset and reloaded from file, so the reload
    // happens with the new ID already current.
    IMPrivateMyself.getInstance().reinit();
    IMPrivateMyself.getInstance().readFromFile();

    return true;
  }

  /**
   * Same checks and reload as setCustomUserID, but an existing session is left running rather than
   * logged out.
   */
  public static boolean setCustomUserIDSilently(String customUserID)
  {
    if (!IMParamJudge.isAppKeyLegal(IMMyself.getAppKey())) {
      IMParamJudge.setLastError("You should init first!");
      return false;
    }

    if (!(customUserID instanceof String)) {
      return false;
    }

    if ((!IMParamJudge.isCustomUserIDLegal(customUserID)) && (customUserID != null) && (customUserID.length() != 0)) {
      return false;
    }

    if (customUserId == customUserID) {
      return true;
    }
    customUserId = customUserID;

    IMPrivateMyself.getInstance().reinit();
    IMPrivateMyself.getInstance().readFromFile();

    return true;
  }

  /**
   * Null is rejected; an empty password is accepted; a non-empty password that fails the legality
   * check is rejected. Any session other than None is logged out before the new password is
   * stored.
   */
  public static boolean setPassword(String password)
  {
    if (!(password instanceof String)) {
      return false;
    }

    if ((!IMParamJudge.isPasswordLegal(password)) && (password != null) && (password.length() != 0)) {
      return false;
    }

    if (IMPrivateMyself.getInstance().getPassword() == password) {
      return true;
    }

    if (IMMyself.getLoginStatus() != IMMyself.LoginStatus.None) {
      IMMyself.logout();
    }
    IMPrivateMyself.getInstance().setPassword(password);
    return true;
  }

  /**
   * Uses a 15-second timeout.
   */
  public static void changePassword(String oldPassword, String newPassword, IMMyself.OnActionListener listener)
  {
    changePassword(oldPassword, newPassword, 15L, listener);
  }

  /**
   * The stored password is replaced only in the done-end callback, so a failed or timed-out change
   * leaves the old password in place.
   */
  public static void changePassword(String oldPassword, final String newPassword, long timeoutSeconds, final IMMyself.OnActionListener listener)
  {
    ChangePasswordAction action = new ChangePasswordAction();
    action.newPassword = newPassword;
    action.oldPassword = oldPassword;

    // Failure is reported through failedListener, with the error text passed straight on to
    // listener.
    action.failedListener = new BaseAction.ActionFailedListener()
    {
      public final void onActionFailed(String error) {
        if (listener != null) {
          listener.onFailure(error);
        }
      }
    };
    action.doneEndListener = new BaseAction.ActionDoneEndListener()
    {
      public final void onActionDoneEnd() {
        IMPrivateMyself.getInstance().setPassword(newPassword);
        if (listener != null) {
          listener.onSuccess();
        }
      }
    };
    action.timeoutSeconds = timeoutSeconds;

    action.start();
  }

  public static String getPassword() {
    return IMPrivateMyself.getInstance().getPassword();
  }

  /**
   * Only Logined counts; AutoLogining, Logining and Reconnecting all return false.
   */
  public static boolean isLogined() {
    return IMPrivateMyself.getInstance().getLoginStatus().equals(IMMyself.LoginStatus.Logined);
  }

  /**
   * Registers the current ID with the stored password and app key. Each validation failure is
   * reported to listener right away, and the action ID is returned whether or not the task
   * started.
   */
  public static long pureRegister(long timeoutSeconds, final IMMyself.OnActionListener listener)
  {
    long actionID = System.currentTimeMillis() / 1000L;

    if (!IMParamJudge.isCustomUserIDLegal(getCustomUserID())) {
      if (listener != null) {
        listener.onFailure(IMParamJudge.getLastError());
      }
      return actionID;
    }
    if (!IMParamJudge.isPasswordLegal(IMPrivateMyself.getInstance().getPassword())) {
      if (listener != null) {
        listener.onFailure(IMParamJudge.getLastError());
      }
      return actionID;
    }
    // getAppKey never returns null, because it stores "" in place of null, so length() is safe
    // here.
    if (getAppKey().length() == 0) {
      if (listener != null) {
        listener.onFailure("appKey不能为空");
      }
      return actionID;
    }
    // Observers left by an init auto-login are cleared before this task starts.
    removeAutoLoginObservers();

    UserLoginTask task = new UserLoginTask();
    task.loginType = UserLoginTask.LoginType.PureRegister;
    task.timeoutSeconds = timeoutSeconds;

    task.customUserID = IMMyself.getCustomUserID();
    task.password = IMPrivateMyself.getInstance().getPassword();
    task.appKey = IMAppSettings.getInstance().mAppKey;

    task.doneEndListener = new BaseAction.ActionDoneEndListener()
    {
      public final void onActionDoneEnd() {
        if (listener != null) {
          listener.onSuccess();
        }
      }
    };
    task.failedEndListener = new BaseAction.ActionFailedEndListener()
    {
      public final void onActionFailedEnd(String error) {
        if (listener != null) {
          listener.onFailure(error);
        }
      }
    };
    task.start();
    return actionID;
  }

  /**
   * Logs in as a common user (userType 0), with no listener and a timeout value of 0.
   */
  public static long login() {
    return doLogin(0, false, 0L, null);
  }

  /**
   * Logs in as userType (0 common user, non-zero customer-service account) with the task's default
   * timeout.
   */
  public static long loginWithMode(int userType, IMMyself.OnActionListener listener) {
    return doLogin(userType, false, 0L, listener);
  }

  /**
   * When oneKeyLogin is false this is a PureLogin that needs a legal ID and password; when it is
   * true the ID and password checks are skipped and an empty password is filled with a fixed
   * built-in string. userType and timeoutSeconds go to the task unchanged.
   */
  public static long doLogin(int userType, boolean oneKeyLogin, long timeoutSeconds, final IMMyself.OnActionListener listener)
  {
    long actionID = System.currentTimeMillis() / 1000L;
    Log.d("imsdk", "===login customuserID:" + IMMyself.getCustomUserID());

    if (!oneKeyLogin) {
      if (!IMParamJudge.isCustomUserIDLegal(getCustomUserID())) {
        if (listener != null) {
          listener.onFailure(IMParamJudge.getLastError());
        }
        return actionID;
      }
      if (!IMParamJudge.isPasswordLegal(IMPrivateMyself.getInstance().getPassword())) {
        if (listener != null) {
          listener.onFailure(IMParamJudge.getLastError());
        }
        return actionID;
      }
    }
    else if (IMPrivateMyself.getInstance().getPassword().length() == 0) {
      IMPrivateMyself.getInstance().setPassword("www.messaging.example");
    }

    // This app-key check runs in both modes; the failure text here differs from the one
    // pureRegister uses.
    if (getAppKey().length() == 0) {
      if (listener != null) {
        listener.onFailure("appKey is null");
      }
      return actionID;
    }

    removeAutoLoginObservers();

    UserLoginTask task = new UserLoginTask();
    if (oneKeyLogin)
      task.loginType = UserLoginTask.LoginType.OneKeyLogin;
    else {
      task.loginType = UserLoginTask.LoginType.PureLogin;
    }
    task.timeoutSeconds = timeoutSeconds;

    task.customUserID = IMMyself.getCustomUserID();
    task.password = IMPrivateMyself.getInstance().getPassword();
    task.appKey = IMAppSettings.getInstance().mAppKey;
    task.userType = userType;

    task.doneEndListener = new BaseAction.ActionDoneEndListener()
    {
      public final void onActionDoneEnd() {
        if (listener != null) {
          listener.onSuccess();
        }
      }
    };
    task.failedEndListener = new BaseAction.ActionFailedEndListener()
    {
      public final void onActionFailedEnd(String error) {
        if (listener != null) {
          listener.onFailure(error);
        }
      }
    };
    task.start();
    return actionID;
  }

  /**
   * Clearing the saved last ID and password makes the next init or autoLogin skip auto-login,
   * since that needs a non-empty last ID. The in-memory customUserId is left unchanged.
   */
  public static void logout()
  {
    IMAppSettings.getInstance().mLastLoginCustomUserID = "";
    IMAppSettings.getInstance().mLastLoginPassword = "";
    IMAppSettings.getInstance().saveFile();

    IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
  }

  /**
   * Sends with a 10-second timeout and no per-call listener; only sMyselfListener hears the
   * result.
   */
  public static long sendText(String content, String toCustomUserID)
  {
    return sendTextMessage(content, toCustomUserID, 10L, null);
  }

  /**
   * Validation and throttle failures are reported with IMParamJudge's last error under the API
   * name "sendText"; the returned action ID also keys the stored message.
   */
  public static long sendTextMessage(String content, String toCustomUserID, long timeoutSeconds, final IMMyself.OnActionListener listener)
  {
    final long actionID = System.currentTimeMillis() / 1000L;

    if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
      notifyActionFailureWithLastError(listener, "sendText", actionID);
      return actionID;
    }

    if (!IMParamJudge.isIMTextLegal(content)) {
      notifyActionFailureWithLastError(listener, "sendText", actionID);
      return actionID;
    }

    // Throttle example: a send at 5.700 s stores 5000; a send at 5.900 s sees 900 < 1000 and is
    // refused, while one at 6.100 s sees 1100 and goes ahead. Because the stored value is rounded
    // down to the second, a send at 5.999 s followed by one at 6.001 s gives a gap of 1001 and is
    // allowed.
    if (lastSendTime != 0L)
    {
      if (System.currentTimeMillis() - lastSendTime < 1000L) {
        notifyActionFailureWithLastError(listener, "sendText", actionID);
        return actionID;
      }
    }
    lastSendTime = (actionID * 1000L);

    // The unsent message entry is keyed by recipient and send second; if none comes back, the
    // error is logged and no listener is called.
    final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(toCustomUserID, actionID);
    if (userMsg == null) {
      DTLog.e("userMsg == null");
      return actionID;
    }
    userMsg.mToCustomUserID = toCustomUserID;
    userMsg.mContent = content;
    userMsg.mUserMsgType = IMUserMsg.UserMsgType.Normal;
    // The message is saved before the history refers to it by mClientSendTime.
    userMsg.saveFile();

    final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(toCustomUserID);
    if (history == null) {
      DTLog.e("history == null");
      return actionID;
    }
    history.insertUnsentUserMsg(userMsg.mClientSendTime);
    history.saveFile();
    // Posting the history's key lets open chat views show the unsent message before the upload
    // starts.
    DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());

    // The recipient is moved into recent contacts and observers of that list are notified.
    IMPrivateRecentContacts.getInstance().insert(toCustomUserID);
    IMPrivateRecentContacts.getInstance().saveFile();
    DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());

    UserMsgUploadTask uploadTask = new UserMsgUploadTask();
    uploadTask.doneEndListener = new BaseAction.ActionDoneEndListener()
    {
      // On success the history entry moves from unsent to sent and is saved before listeners hear
      // of it; on failure the entry stays unsent.
      public final void onActionDoneEnd() {
        history.replaceUnsentUserMsgToSent(userMsg);
        history.saveFile();

        IMLoginManager.notifyActionSuccess(listener, "sendText", actionID);
      }
    };
    uploadTask.failedEndListener = new BaseAction.ActionFailedEndListener()
    {
      public final void onActionFailedEnd(String error) {
        IMLoginManager.notifyActionFailure(listener, "sendText", actionID, error);
      }
    };
    uploadTask.userMsg = userMsg;
    uploadTask.timeoutSeconds = timeoutSeconds;
    // startTime equals the action ID, the same second the stored message is keyed by.
    uploadTask.startTime = actionID;
    uploadTask.start();
    return actionID;
  }

  public static long saveUnsentMessage(IMUserMsg.UserMsgType userMsgType, String content, String toCustomUserID)
  {
    // Stores a message locally with no upload, no throttle and no recent-contacts update, and
    // returns the second it was stored under.
    long sendTime = System.currentTimeMillis() / 1000L;

    // Sends take the entry of their own second, so the local message takes the latest earlier
    // second that holds none, which no send, now or later, can take.
    IMUserMsg userMsg;
    do {
      userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(toCustomUserID, --sendTime);
    } while (userMsg != null && userMsg.mUserMsgType != null);
    if (userMsg == null) {
      DTLog.e("userMsg == null");
      return sendTime;
    }
    // Setting a type marks this second as taken, so the search loop in later calls moves past it.
    // Example: called at second 100 with 99 already typed, the loop tries 99, then 98, and returns
    // 98.
    userMsg.mToCustomUserID = toCustomUserID;
    userMsg.mContent = content;
    userMsg.mUserMsgType = userMsgType;
    userMsg.saveFile();

    IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(toCustomUserID);
    if (history == null) {
      DTLog.e("history == null");
      return sendTime;
    }
    history.insertUnsentUserMsg(userMsg.mClientSendTime);
    history.saveFile();
    // Notifies the history's observers so the new local message appears in views like sent ones
    // do.
    DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());
    return sendTime;
  }

  /**
   * Returns false for an illegal target ID without touching the recorder; otherwise returns what
   * IMAudioSender reports.
   */
  public static boolean startRecording(String toCustomUserID)
  {
    if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
      return false;
    }
    return IMAudioSender.getInstance().startRecordingToUser(toCustomUserID);
  }

  /**
   * Results arrive through the IMAudioSender callbacks under "SendAudio" with this action ID.
   * Record and send failures report the last error rather than the callback's error string, and a
   * successful recording reports nothing on its own.
   */
  public static long stopRecordingAndSend(boolean isSend, long timeoutSeconds, final IMMyself.OnActionListener listener) {
    final long actionID = System.currentTimeMillis() / 1000L;

    if (!IMAudioSender.getInstance().stopRecording(isSend, timeoutSeconds, new IMAudioSender.OnAudioSenderListener()
    {
      public final void onRecordSuccess() {
      }

      public final void onRecordFailure(String error) {
        IMLoginManager.notifyActionFailureWithLastError(listener, "SendAudio", actionID);
      }

      public final void onSendSuccess() {
        IMLoginManager.notifyActionSuccess(listener, "SendAudio", actionID);
      }

      public final void onSendFailure(String error) {
        IMLoginManager.notifyActionFailureWithLastError(listener, "SendAudio", actionID);
      }
    }, actionID))
    {
      // If stopRecording returns false, only the per-call listener gets the generic error;
      // sMyselfListener is not told.
      if (listener != null) {
        listener.onFailure("IMSDK Error");
      }
    }
    return actionID;
  }

  /**
   * Follows the text send steps, but reports to listener and sMyselfListener directly: validation
   * and throttle failures use the API name "sendBitmap", and upload results use "SendBitmap".
   */
  public static long sendBitmap(Bitmap bitmap, String toCustomUserID, long timeoutSeconds, final IMMyself.OnActionProgressListener listener)
  {
    final long actionID = System.currentTimeMillis() / 1000L;

    if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
      if (listener != null) {
        listener.onFailure(IMParamJudge.getLastError());
      }
      if (sMyselfListener != null) {
        sMyselfListener.onActionFailure("sendBitmap", IMParamJudge.getLastError(), actionID);
      }
      return actionID;
    }

    if (lastSendTime != 0L)
    {
      if (System.currentTimeMillis() - lastSendTime < 1000L) {
        if (listener != null) {
          listener.onFailure("发送频率太快");
        }
        if (sMyselfListener != null) {
          sMyselfListener.onActionFailure("sendBitmap", "发送频率太快", actionID);
        }
        return actionID;
      }
    }
    // Shares lastSendTime with the text and custom-view sends, so a photo within a second of a
    // text message is refused in the same way.
    lastSendTime = (actionID * 1000L);

    // The photo is saved first, and its file ID and pixel size become the message content, for
    // example {"fileID":"...","width":640,"height":480}.
    IMImagePhoto imagePhoto = IMImagesMgr.getInstance().getPhoto(bitmap);
    imagePhoto.saveFile();

    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("fileID", imagePhoto.mFileID);
      jsonObject.put("width", imagePhoto.getBitmap().getWidth());
      jsonObject.put("height", imagePhoto.getBitmap().getHeight());
    } catch (JSONException e) {
      e.printStackTrace();
      DTLog.e("jsonObject.put error! jsonObject=" + jsonObject + " fileID=" + imagePhoto.mFileID + " width=" + imagePhoto.getBitmap().getWidth() + " height=" + imagePhoto.getBitmap().getHeight());
      if (listener != null) {
        listener.onFailure("IMSDK Error");
      }
      if (sMyselfListener != null) {
        sMyselfListener.onActionFailure("sendBitmap", "IMSDK Error", actionID);
      }
      return actionID;
    }
    final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(toCustomUserID, actionID);
    userMsg.mToCustomUserID = toCustomUserID;
    userMsg.mContent = jsonObject.toString();
    userMsg.mUserMsgType = IMUserMsg.UserMsgType.Photo;
    userMsg.saveFile();

    final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(toCustomUserID);
    history.insertUnsentUserMsg(userMsg.mClientSendTime);
    history.saveFile();
    DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());

    IMPrivateRecentContacts.getInstance().insert(toCustomUserID);
    IMPrivateRecentContacts.getInstance().saveFile();
    DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());

    UserMsgUploadTask uploadTask = new UserMsgUploadTask();
    uploadTask.doneEndListener = new BaseAction.ActionDoneEndListener()
    {
      public final void onActionDoneEnd() {
        history.replaceUnsentUserMsgToSent(userMsg);
        history.saveFile();

        if (listener != null) {
          listener.onSuccess();
        }
        if (sMyselfListener != null)
          sMyselfListener.onActionSuccess("SendBitmap", actionID);
      }
    };
    uploadTask.progressListener = new BaseAction.ProgressListener()
    {
      // Task progress is divided by 100 before reaching listener, so 50 becomes 0.5.
      public final void onProgress(double progress) {
        if (listener != null)
          listener.onProgress(progress / 100.0D);
      }
    };
    uploadTask.failedEndListener = new BaseAction.ActionFailedEndListener()
    {
      public final void onActionFailedEnd(String error) {
        if (listener != null) {
          listener.onFailure(error);
        }
        if (sMyselfListener != null)
          sMyselfListener.onActionFailure("SendBitmap", error, actionID);
      }
    };
    uploadTask.userMsg = userMsg;
    // A timeout of 0 or below leaves the upload task at its own default.
    if (timeoutSeconds > 0L) {
      uploadTask.timeoutSeconds = timeoutSeconds;
    }
    uploadTask.startTime = actionID;
    uploadTask.start();
    return actionID;
  }

  /**
   * Sends content as a CustomViewText message with no content check; only the throttle and
   * recipient ID are validated, and only the per-call listener is notified.
   */
  public static long sendCustomViewText(String content, String toCustomUserID, long timeoutSeconds, final IMMyself.OnActionListener listener)
  {
    final long actionID = System.currentTimeMillis() / 1000L;

    if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
      if (listener != null) {
        listener.onFailure(IMParamJudge.getLastError());
      }
      return actionID;
    }
    if (lastSendTime != 0L)
    {
      if (System.currentTimeMillis() - lastSendTime < 1000L) {
        if (listener != null) {
          listener.onFailure("发送频率太快");
        }
        return actionID;
      }
    }
    lastSendTime = (actionID * 1000L);

    final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(toCustomUserID, actionID);
    userMsg.mToCustomUserID = toCustomUserID;
    userMsg.mContent = content;
    userMsg.mUserMsgType = IMUserMsg.UserMsgType.CustomViewText;
    userMsg.saveFile();

    final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(toCustomUserID);
    history.insertUnsentUserMsg(userMsg.mClientSendTime);
    history.saveFile();
    DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());

    IMPrivateRecentContacts.getInstance().insert(toCustomUserID);
    IMPrivateRecentContacts.getInstance().saveFile();
    DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());

    UserMsgUploadTask uploadTask = new UserMsgUploadTask();
    uploadTask.doneEndListener = new BaseAction.ActionDoneEndListener()
    {
      public final void onActionDoneEnd() {
        history.replaceUnsentUserMsgToSent(userMsg);
        history.saveFile();

        if (listener != null)
          listener.onSuccess();
      }
    };
    uploadTask.failedEndListener = new BaseAction.ActionFailedEndListener()
    {
      public final void onActionFailedEnd(String error) {
        if (listener != null)
          listener.onFailure(error);
      }
    };
    uploadTask.userMsg = userMsg;
    if (timeoutSeconds > 0L) {
      uploadTask.timeoutSeconds = timeoutSeconds;
    }
    uploadTask.startTime = actionID;
    uploadTask.start();
    return actionID;
  }

  /**
   * Global listener that receives action results tagged with an API name and action ID, plus
   * incoming messages and disconnects.
   */
  private static IMMyself.IMMyselfListener sMyselfListener = null;

  public static void setMyselfListener(IMMyself.IMMyselfListener listener)
  {
    sMyselfListener = listener;
  }

  public static String getCustomUserID() {
    if (customUserId != null) {
      return customUserId;
    }
    return "";
  }

  /**
   * A null app key in the settings is replaced with "" and stored, so callers can call length() on
   * the result.
   */
  public static String getAppKey()
  {
    if (IMAppSettings.getInstance().mAppKey == null) {
      IMAppSettings.getInstance().mAppKey = "";
    }
    return IMAppSettings.getInstance().mAppKey;
  }

  public static IMMyself.LoginStatus getLoginStatus() {
    return IMPrivateMyself.getInstance().getLoginStatus();
  }

  /**
   * The per-call listener runs first, then the global one, and either may be null.
   */
  protected static void notifyActionSuccess(IMMyself.OnActionListener listener, String apiName, long actionID) {
    if (listener != null) {
      listener.onSuccess();
    }
    if (sMyselfListener != null)
      sMyselfListener.onActionSuccess(apiName, actionID);
  }

  /**
   * Uses the message left by the most recent failed IMParamJudge check.
   */
  protected static void notifyActionFailureWithLastError(IMMyself.OnActionListener listener, String apiName, long actionID)
  {
    notifyActionFailure(listener, apiName, actionID, IMParamJudge.getLastError());
  }

  protected static void notifyActionFailure(IMMyself.OnActionListener listener, String apiName, long actionID, String errorDescription) {
    if (listener != null) {
      listener.onFailure(errorDescription);
    }
    if (sMyselfListener != null)
      sMyselfListener.onActionFailure(apiName, errorDescription, actionID);
  }

  /**
   * Read by the receive observers in the static block; null means those events are only passed to
   * sMyselfListener.
   */
  private static IMMyself.OnReceiveTextListener receiveTextListener = null;
  private static IMMyself.OnReceiveBitmapListener receiveBitmapListener = null;

  public static void setReceiveTextListener(IMMyself.OnReceiveTextListener listener)
  {
    receiveTextListener = listener;
  }

  public static void setReceiveBitmapListener(IMMyself.OnReceiveBitmapListener listener)
  {
    receiveBitmapListener = listener;
  }

  /**
   * Told of disconnects: false when a session moves to Reconnecting, true on a login conflict.
   */
  private static IMMyself.OnConnectionChangedListener connectionListener = null;

  public static void setConnectionChangedListener(IMMyself.OnConnectionChangedListener listener)
  {
    connectionListener = listener;
  }

  /**
   * Called before each login, registration or auto-login starts, so auto-login observers added by
   * init stop reacting to login notifications.
   */
  private static void removeAutoLoginObservers()
  {
    DTNotificationCenter.getInstance().removeObservers("IMActionLogin_done");
    DTNotificationCenter.getInstance().removeObservers("IMActionUserLogin_failed");
    DTNotificationCenter.getInstance().removeObservers("IMActionLogin_failed");
  }

  /**
   * Returns milliseconds, always a whole second, or 0 if nothing has been sent.
   */
  public static long getLastSendTime() {
    return lastSendTime;
  }

  /**
   * Returns early, logging why, unless auto-login is on, a UID is stored, the status is None or
   * AutoLogining, and a non-empty password is stored.
   */
  private static void tryAutoLogin()
  {
    DTLog.d("tryAutoLogin");

    if (!IMAppSettings.getInstance().getAutoLogin()) {
      return;
    }

    if (IMPrivateMyself.getInstance().getUID() == 0L) {
      DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
      return;
    }

    if ((IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.None) && (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.AutoLogining))
    {
      DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.None && IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining");

      return;
    }

    if ((IMPrivateMyself.getInstance().getPassword() == null) || (IMPrivateMyself.getInstance().getPassword().length() == 0))
    {
      DTLog.e("IMPrivateMyself.getInstance().getPassword() == null || IMPrivateMyself.getInstance().getPassword().length() == 0");

      return;
    }
  }

  /**
   * A Logined session whose socket is not connected is moved to Reconnecting, and the status
   * change then reaches observers as a disconnect; LoginTask then logs the user in again.
   */
  private static void tryReconnect()
  {
    DTLog.d("tryReconnect");

    // Without a stored UID there is no account to reconnect.
    if (IMPrivateMyself.getInstance().getUID() == 0L) {
      DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
      return;
    }

    if (IMPrivateMyself.getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined) {
      // If the socket is already connected, the Logined status is left as it is and nothing
      // further happens.
      if (CommandFactory.getInstance().getStatus() == SocketManager.Status.Connected)
      {
        DTLog.e("IMSocket.getInstance().getStatus() == DTSocketStatus.Connected");

        return;
      }

      IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Reconnecting);
    }

    // A status that was already Reconnecting also reaches LoginTask.startReconnect; None or
    // Logining stops here.
    if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Reconnecting) {
      DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Reconnecting");
      return;
    }

    LoginTask.startReconnect();
  }

  /**
   * Gets the payload of each IMLoginStatusUpdated notification together with the current status.
   */
  private static IMMyself.OnLoginStatusChangedListener loginStatusChangedListener;

  public static void setLoginStatusChangedListener(IMMyself.OnLoginStatusChangedListener listener)
  {
    loginStatusChangedListener = listener;
  }

  private static Observer sSocketUpdatedObserver;

  /**
   * Runs once, when the class is first used; the observers stay registered for the life of the
   * process, so notifications posted before that are not seen here.
   */
  static
  {
    sSocketUpdatedObserver = new Observer() {
      public final void update(Observable observable, Object data) {
        DTLog.d("sSocketUpdatedObserver");
        DTLog.d("IMPrivateMyself.getInstance().getLoginStatus():" + IMPrivateMyself.getInstance().getLoginStatus());
        DTLog.d("IMSocket.getInstance().getStatus():" + CommandFactory.getInstance().getStatus());
        // Socket changes are ignored while the session is None, logging in, reconnecting or
        // auto-logging in; only a Logined session whose socket is None or Connecting triggers
        // tryReconnect.
        switch (IMPrivateMyself.getInstance().getLoginStatus()) {
          case None:
          case Logining:
          case Reconnecting:
          case AutoLogining:
            return;
          case Logined:
            switch (CommandFactory.getInstance().getStatus()) {
              case None:
              case Connecting:
                IMLoginManager.tryReconnect();
                return;
              case Connected:
                DTLog.w("IMSocket.getInstance().getStatus()=Connected");
                return;
              default:
                return;
            }
          default:
            break;
        }
      }
    };
    DTNotificationCenter.getInstance().addObserver("SOCKET_UPDATED", sSocketUpdatedObserver);
    // A change to Reconnecting, which includes the one tryReconnect makes, is reported to both
    // listeners as a disconnect without conflict; the status listener then gets the payload only
    // if it is a LoginStatus.
    DTNotificationCenter.getInstance().addObserver("IMLoginStatusUpdated", new Observer() {
      public final void update(Observable observable, Object data) {
        if (IMPrivateMyself.getInstance().getLoginStatus() == IMMyself.LoginStatus.Reconnecting)
        {
          if (IMLoginManager.connectionListener != null) {
            IMLoginManager.connectionListener.onDisconnected(false);
          }
          if (IMLoginManager.sMyselfListener != null) {
            IMLoginManager.sMyselfListener.onDisconnected(false);
          }
        }

        if (IMLoginManager.loginStatusChangedListener == null) {
          return;
        }

        if (!(data instanceof IMMyself.LoginStatus)) {
          DTLog.e("!(data instanceof LoginStatus)");
          return;
        }

        IMMyself.LoginStatus loginStatus = (IMMyself.LoginStatus)data;
        IMLoginManager.loginStatusChangedListener.onLoginStatusChanged(loginStatus, IMLoginManager.getLoginStatus());
      }
    });
    // Only received Normal messages reach the text listeners, and only while Logined, with a
    // stored UID, and when the message's target UID equals our UID.
    DTNotificationCenter.getInstance().addObserver("IMReceiveText", new Observer() {
      public final void update(Observable observable, Object data) {
        if (!(data instanceof IMUserMsg)) {
          DTLog.e("!(data instanceof IMUserMsg)");
          return;
        }

        IMUserMsg userMsg = (IMUserMsg)data;
        if (!userMsg.mIsRecv) {
          DTLog.e("!userMsg.mIsRecv");
          return;
        }

        if (userMsg.mUserMsgType != IMUserMsg.UserMsgType.Normal) {
          DTLog.w("userMsg.mUserMsgType != UserMsgType.Normal");
          return;
        }

        if (IMLoginManager.getLoginStatus() != IMMyself.LoginStatus.Logined) {
          return;
        }

        if (IMPrivateMyself.getInstance().getUID() == 0L) {
          DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
          return;
        }

        if (userMsg.getToUID() == 0L) {
          DTLog.e("userMsg.getToUID() == 0");
          return;
        }
        if (userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()) {
          DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() , userMsg.getToUID()=" + userMsg.getToUID() + "IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
          return;
        }
        if (IMLoginManager.receiveTextListener != null) {
          IMLoginManager.receiveTextListener.onReceiveText(userMsg.mContent, userMsg.mFromCustomUserID, userMsg.mServerSendTime);
        }
        if (IMLoginManager.sMyselfListener != null)
          IMLoginManager.sMyselfListener.onReceiveText(userMsg.mContent, userMsg.mFromCustomUserID, userMsg.mServerSendTime);
      }
    });
    // System texts need only a Logined session with a stored UID; they have no per-message
    // recipient check.
    DTNotificationCenter.getInstance().addObserver("IMReceiveSystemText", new Observer() {
      public final void update(Observable observable, Object data) {
        if (!(data instanceof IMSystemMessage)) {
          DTLog.e("!(data instanceof IMSystemMessage)");
          return;
        }

        IMSystemMessage systemMessage = (IMSystemMessage)data;

        if (IMLoginManager.getLoginStatus() != IMMyself.LoginStatus.Logined) {
          return;
        }

        if (IMPrivateMyself.getInstance().getUID() == 0L) {
          DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
          return;
        }

        if (IMLoginManager.receiveTextListener != null) {
          DTLog.d("onReceiveText");
          IMLoginManager.receiveTextListener.onReceiveSystemText(systemMessage.mContent, systemMessage.mServerSendTime);
        }
        if (IMLoginManager.sMyselfListener != null) {
          DTLog.d("sListener onReceiveText");
          IMLoginManager.sMyselfListener.onReceiveSystemText(systemMessage.mContent, systemMessage.mServerSendTime);
        }
      }
    });
    // Ignored unless a session is logged in or auto-logging in. The saved last ID is cleared so
    // the next init does not auto-login, the status drops to None, the socket reconnects, and both
    // listeners get a disconnect with the conflict flag true.
    DTNotificationCenter.getInstance().addObserver("LoginConflict", new Observer() {
      public final void update(Observable observable, Object data) {
        if ((!IMPrivateMyself.getInstance().isLogined()) && (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.AutoLogining))
        {
          return;
        }

        IMAppSettings.getInstance().mLastLoginCustomUserID = "";
        IMAppSettings.getInstance().saveFile();

        IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
        CommandFactory.getInstance().reconnect();

        if (IMLoginManager.connectionListener != null) {
          IMLoginManager.connectionListener.onDisconnected(true);
        }
        if (IMLoginManager.sMyselfListener != null)
          IMLoginManager.sMyselfListener.onDisconnected(true);
      }
    });
    // Audio send results are passed on only for Audio messages posted on the UI thread; the
    // message's mClientSendTime serves as the action ID.
    DTNotificationCenter.getInstance().addObserver("StopRecordingThenSendAudio", new Observer() {
      public final void update(Observable observable, Object data) {
        if (!(data instanceof IMUserMsg)) {
          DTLog.e("!(data instanceof IMUserMsg)");
          return;
        }

        IMUserMsg userMsg = (IMUserMsg)data;
        if (userMsg.mUserMsgType != IMUserMsg.UserMsgType.Audio) {
          DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio");
          return;
        }

        if (!AppEnv.isUIThread()) {
          DTLog.e("!DTAppEnv.isUIThread()");
          return;
        }

        if (IMLoginManager.sMyselfListener != null)
          IMLoginManager.sMyselfListener.onActionSuccess("StopRecordingThenSendAudio", userMsg.mClientSendTime);
      }
    });
    // The failure is reported with an empty error string.
    DTNotificationCenter.getInstance().addObserver("StopRecordingThenSendAudioFailed", new Observer() {
      public final void update(Observable observable, Object data) {
        if (!(data instanceof IMUserMsg)) {
          DTLog.e("!(data instanceof IMUserMsg)");
          return;
        }

        IMUserMsg userMsg = (IMUserMsg)data;
        if (userMsg.mUserMsgType != IMUserMsg.UserMsgType.Audio) {
          DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio");
          return;
        }

        if (!AppEnv.isUIThread()) {
          DTLog.e("!DTAppEnv.isUIThread()");
          return;
        }

        if (IMLoginManager.sMyselfListener != null)
          IMLoginManager.sMyselfListener.onActionFailure("StopRecordingThenSendAudio", "", userMsg.mClientSendTime);
      }
    });
    // Announces an incoming photo using the same recipient checks as text, with mMsgID as a string
    // for the message ID.
    DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapMessage", new Observer() {
      public final void update(Observable observable, Object data) {
        if (!(data instanceof IMUserMsg)) {
          DTLog.e("!(data instanceof IMUserMsg)");
          return;
        }

        IMUserMsg userMsg = (IMUserMsg)data;
        if (!userMsg.mIsRecv) {
          DTLog.e("!userMsg.mIsRecv");
          return;
        }

        if (userMsg.mUserMsgType != IMUserMsg.UserMsgType.Photo) {
          DTLog.e("userMsg.mUserMsgType != UserMsgType.Photo");
          return;
        }

        if (IMLoginManager.getLoginStatus() != IMMyself.LoginStatus.Logined) {
          return;
        }

        if (IMPrivateMyself.getInstance().getUID() == 0L) {
          DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
          return;
        }

        if (userMsg.getToUID() == 0L) {
          DTLog.e("userMsg.getToUID() == 0");
          return;
        }
        if (userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()) {
          DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() ,userMsg.getToUID()=" + userMsg.getToUID());
          return;
        }
        if (IMLoginManager.receiveBitmapListener != null) {
          IMLoginManager.receiveBitmapListener.onReceiveBitmapMessage(String.valueOf(userMsg.mMsgID), userMsg.mFromCustomUserID, userMsg.mServerSendTime);
        }

        if (IMLoginManager.sMyselfListener != null)
          IMLoginManager.sMyselfListener.onReceiveBitmapMessage(String.valueOf(userMsg.mMsgID), userMsg.mFromCustomUserID, userMsg.mServerSendTime);
      }
    });
    DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapProgress", new Observer() {
      public final void update(Observable observable, Object data) {
        if (!(data instanceof IMUserMsg)) {
          DTLog.e("!(data instanceof IMUserMsg)");
          return;
        }

        IMUserMsg userMsg = (IMUserMsg)data;
        if (!userMsg.mIsRecv) {
          DTLog.e("!userMsg.mIsRecv");
          return;
        }

        if (userMsg.mUserMsgType != IMUserMsg.UserMsgType.Photo) {
          DTLog.e("userMsg.mUserMsgType != UserMsgType.Photo");
          return;
        }

        if (IMLoginManager.getLoginStatus() != IMMyself.LoginStatus.Logined) {
          return;
        }

        if (IMPrivateMyself.getInstance().getUID() == 0L) {
          DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
          return;
        }

        if (userMsg.getToUID() == 0L) {
          DTLog.e("userMsg.getToUID() == 0");
          return;
        }

        if (userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()) {
          DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() , userMsg.getToUID()=" + userMsg.getToUID());

          return;
        }

        if (userMsg.mExtraData == null) {
          DTLog.e("userMsg.mExtraData == null");
          return;
        }

        // A missing or non-numeric "progress" value leaves progress at 0.0, and the listeners are
        // still called.
        double progress = 0.0D;
        try {
          progress = userMsg.mExtraData.getDouble("progress");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (IMLoginManager.receiveBitmapListener != null) {
          IMLoginManager.receiveBitmapListener.onReceiveBitmapProgress(progress, String.valueOf(userMsg.mMsgID), userMsg.mFromCustomUserID, userMsg.mServerSendTime);
        }

        if (IMLoginManager.sMyselfListener != null)
          IMLoginManager.sMyselfListener.onReceiveBitmapProgress(progress, String.valueOf(userMsg.mMsgID), userMsg.mFromCustomUserID, userMsg.mServerSendTime);
      }
    });
    DTNotificationCenter.getInstance().addObserver("IMReceiveBitmap", new Observer() {
      public final void update(Observable observable, Object data) {
        if (!(data instanceof IMUserMsg)) {
          DTLog.e("!(data instanceof IMUserMsg)");
          return;
        }

        IMUserMsg userMsg = (IMUserMsg)data;
        if (!userMsg.mIsRecv) {
          DTLog.e("!userMsg.mIsRecv");
          return;
        }

        if (userMsg.mUserMsgType != IMUserMsg.UserMsgType.Photo) {
          DTLog.e("userMsg.mUserMsgType != UserMsgType.Photo");
          return;
        }

        if (IMLoginManager.getLoginStatus() != IMMyself.LoginStatus.Logined) {
          return;
        }

        if (IMPrivateMyself.getInstance().getUID() == 0L) {
          DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
          return;
        }

        if (userMsg.getToUID() == 0L) {
          DTLog.e("userMsg.getToUID() == 0");
          return;
        }
        if (userMsg.getToUID() != IMPrivateMyself.getInstance().getUID()) {
          DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() , userMsg.getToUID()=" + userMsg.getToUID());
          return;
        }

        // The photo is looked up by the file ID stored in the message, and the event is dropped if
        // the ID is illegal or no bitmap is loaded yet.
        String fileID = userMsg.getFileID();
        if (!IMParamJudge.isFileIDLegal(fileID)) {
          DTLog.e("!IMParamJudge.isFileIDLegal(fileID)");
          return;
        }
        IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(fileID);
        if (photo.getBitmap() == null) {
          DTLog.e("photo.getBitmap() == null");
          return;
        }
        if (IMLoginManager.receiveBitmapListener != null) {
          IMLoginManager.receiveBitmapListener.onReceiveBitmap(photo.getBitmap(), String.valueOf(userMsg.mMsgID), userMsg.mFromCustomUserID, userMsg.mServerSendTime);
        }

        if (IMLoginManager.sMyselfListener != null)
          IMLoginManager.sMyselfListener.onReceiveBitmap(photo.getBitmap(), String.valueOf(userMsg.mMsgID), userMsg.mFromCustomUserID, userMsg.mServerSendTime);
      }
    });
  }
}
