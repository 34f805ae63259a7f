/*
 * Holds the signed-in account's state as a process-wide singleton: password, login status,
 * auto-login choice, the team and group ID lists, and a set of initialization flags that are saved
 * with the user-info file. After login, registration or automatic login, the matching on*Init
 * method resets or marks these flags and starts sync actions for user info, groups, relations, app
 * info and the main photo. Each action's completion callback sets its flags, saves, posts a
 * notification and calls checkAllInited. The instance also runs a repeating heartbeat that sends a
 * request while logged in; newInstance and reinit replace the singleton and cancel the old
 * heartbeat.
 */
package am.imsdk.model;

import am.sdk.core.app.env.AppEnv;
import am.imsdk.action.ActionManager;
import am.imsdk.action.BaseAction;
import am.imsdk.action.CustomerServiceSyncAction;
import am.imsdk.action.ExtraInfoAction;
import am.imsdk.d.friendship.SyncRelationsAction;
import am.imsdk.team.TeamSyncTask;
import am.imsdk.command.session.HeartbeatRequest;
import am.imsdk.facade.MainPhotoManager;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.LoginStatus;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

public final class IMPrivateMyself extends IMPrivateUserInfo {

	/**
	 * Normalized to "" by getPassword, so a null passed to setPassword is never returned.
	 */
	private String mPassword = "";
	/**
	 * mAryTeamIDs holds every team ID as a Long; mGroupIDsList is the subset whose team info has
	 * type Group, kept in step by addTeamID, removeTeam and setTeamIDs.
	 */
	private ArrayList mAryTeamIDs = new ArrayList();
	private ArrayList mGroupIDsList = new ArrayList();
	private LoginStatus mLoginStatus = LoginStatus.None;
	private boolean mAutoLogin = true;
	
	/**
	 * Flags without "InFact" mean an attempt finished, even a failed one; "InFact" flags are set
	 * only on success and are the ones re-checked on automatic login.
	 */
	private boolean mCustomUserInfoInited;						//是否初始化过了
	private boolean mAppInfoInited;
	private boolean mCustomUserInfoInitedInFact;					//会被存储到本地
	private boolean mGroupInfoInitedInFact = false;
	private boolean mRelationsInitedInFact = false;
	private boolean mAppInfoInitedInFact;
	private boolean mMainPhotoInitedInFact;
	private boolean mNicknameInitedInFact;
	private boolean mCustomerServiceInitedInFact;
	private boolean mAllInited;
	
	private static volatile IMPrivateMyself sSingleton;			//单例
	
	/**
	 * The listed names are registered as ignored with the base class, so login status, the attempt
	 * flags, mAllInited and the heartbeat objects stay out of what readFromFile and saveFile
	 * handle.
	 */
	private IMPrivateMyself() {
		mLevel = 2;
		
		addIgnoreField("mLoginStatus");
		addIgnoreField("mCustomUserInfoInited");
		addIgnoreField("mGroupInited");
		addIgnoreField("mRelationInited");
		addIgnoreField("mAllInited");
		addIgnoreField("mHeartbeatRunnable");
		addIgnoreField("mHeartbeatObserver");
		addRenameField("mGroupIDsList", "mGroupIDsList");
		
		// The UID is resolved from the custom user ID, and the local file is read only for a
		// positive UID; a file whose UID differs from the resolved one is logged but still kept.
		if (IMMyself.getCustomUserID() != null && IMMyself.getCustomUserID().length() > 0) {
			mUID = IMUsersMgr.getInstance().getUID(IMMyself.getCustomUserID());
			if (mUID > 0) {
				//如果UID有效，那么尝试读信息文件
				long uid = mUID;
				readFromFile();   //可以读不到数据，此时本地文件没有数据
				if (mUID != uid) {
					DTLog.e("mUID != uid");
				}
			}
		}
		
		// Starts the heartbeat loop for this instance and also runs it on every "heartbeat"
		// notification, until newInstance replaces it.
		heartbeat();
		
		//收到心跳通知时执行心跳
		DTNotificationCenter.getInstance().addObserver("heartbeat", mHeartbeatObserver);
	}
	
	private Observer mHeartbeatObserver = new Observer(){
		@Override
		public void update(Observable observable, Object data) {
			heartbeat();
		}};
	
	public final void setPassword(String password) {
		mPassword = password;
	}
	public final String getPassword() {
		if (mPassword == null) {
			mPassword = "";
		}
		return mPassword;
	}
	
	public final void setUID(long uid) {
		mUID = uid;
	}
	public final void setAutoLogin(boolean autoLogin) {
		mAutoLogin = autoLogin;
	}
	/** 获得自动登录的设置状态  */
	public final boolean getAutoLogin() {
		return mAutoLogin;
	}
	public final boolean getCustomUserInfoInitedInFact() {
		return mCustomUserInfoInitedInFact;
	}
	/**
	 * Reports true only while the current singleton is Logined, so a flag left over from an
	 * earlier session reads as false after logout.
	 */
	public final boolean getCustomUserInfoInited() {
		if (mCustomUserInfoInited 
				&& getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined) {
			return true;
		}
		return false;
	}
	public final boolean getAppInfoInited() {
		if (mAppInfoInited 
				&& getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined) {
			return true;
		}
		return false;
	}
	
	/** 应用信息是否真的初始化过  */
	public final boolean getAppInfoInitedInFact(){
		if (mAppInfoInitedInFact 
				&& getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined) {
			return true;
		}
		return false;
	}
	
	public final void setAppInfoInited(boolean appInfoInited){
		mAppInfoInited = appInfoInited;
	}
	public final void setAppInfoInitedInFact(boolean appInfoInitedInFact){
		this.mAppInfoInitedInFact = appInfoInitedInFact;
	}
	public final boolean getRelationsInited() {
		if (mRelationsInitedInFact 
				&& getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined) {
			return true;
		}
		return false;
	}
	public final void setCustomUserInfoInited(boolean flag) {
		mCustomUserInfoInited = flag;
	}
	/**
	 * Does nothing when the value is unchanged; the "CustomUserInfoInitialized" notification is
	 * posted only on a false-to-true change, and this setter does not save the file.
	 */
	public final void setCustomUserInfoInitedInFact(boolean flag) {
		if (mCustomUserInfoInitedInFact && flag) {
			return;
		} else if (!mCustomUserInfoInitedInFact && !flag) {
			return;
		}
		
		mCustomUserInfoInitedInFact = flag;
		if (mCustomUserInfoInitedInFact){
			DTNotificationCenter.getInstance().postNotification("CustomUserInfoInitialized");
		}
	}
	public final void setRelationsInitedInFact(boolean flag) {
		mRelationsInitedInFact = flag;
	}
	
	public final void setCustomerServiceInitedInFact(boolean customerServiceInitedInFact){
		mCustomerServiceInitedInFact = customerServiceInitedInFact;
	}
	
	public final boolean getCustomerServiceInitedInFact(){
		return mCustomerServiceInitedInFact;
	}
	
	/**
	 * Same condition as checkAllInited, but computed live instead of reading the latched
	 * mAllInited.
	 */
	public final boolean getAllInited() { 
		if (mCustomUserInfoInited 
				&& mGroupInfoInitedInFact 
				&& mRelationsInitedInFact
				&& mAppInfoInited) {
		return true; }
		return false; 
	}
	
	/**
	 * Returns early when no custom user ID is set. Otherwise the singleton and each per-user
	 * manager are recreated so that none keeps data from the previous account.
	 */
	public final void reinit() {
		DTLog.d("reinit");
		
		if (IMMyself.getCustomUserID().length() == 0) { return; }
		//清单例
		newInstance();
		IMPrivateAroundUsers.newInstance();
		IMPrivateFriendsMgr.newInstance();
		IMPrivateBlacklistMgr.newInstance();
		IMUserMsgsMgr.newInstance();
		IMPrivateRecentContacts.newInstance();
		IMPrivateRecentGroups.newInstance();
		IMTeamMsgsMgr.newInstance();
		IMUserMsgHistoriesMgr.newInstance();
		IMTeamMsgHistoriesMgr.newInstance();
		
		//通知Action任务管理器，UID改变了
		ActionManager.getInstance().onUidChanged(mUID);
	}
	
	/** 初始化自己的信息  */
	private void initCustomUserInfo() {
		// Success sets both flags, saves and notifies once. Failure sets only the attempt flag, so
		// checkAllInited can still complete, and the next automatic login retries.
		if (mCustomUserInfoInitedInFact) {
			DTLog.e("mCustomUserInfoInitedInFact=true");
			return;
		}
		
		ExtraInfoAction action = new ExtraInfoAction();
		
		action.failedListener = new BaseAction.ActionFailedListener() {
			@Override
			public void onActionFailed(String errorInfo) {
				mCustomUserInfoInited = true;
				checkAllInited();
			}
		};
		
		action.doneEndListener = new BaseAction.ActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				mCustomUserInfoInited = true;
				if (!mCustomUserInfoInitedInFact) {
					mCustomUserInfoInitedInFact = true;
					saveFile();
					DTNotificationCenter.getInstance().postNotification("CustomUserInfoInitialized");
				}
				checkAllInited();	
				
			}
		};
		
		action.customUserId = getCustomUserID();
		action.start();
	}
	
	private void initGroup() {
		DTLog.d("===========initGroup");
		// On failure neither group flag is set and checkAllInited is not called, so mAllInited
		// stays false until a later run succeeds.
		if (mGroupInfoInitedInFact) {
			DTLog.d("mGroupInfoInitedInFact=true");
			return;
		}
		
		TeamSyncTask action = new TeamSyncTask();
		action.timeoutSeconds = 50;
		
		action.failedListener = new BaseAction.ActionFailedListener() {
			@Override
			public void onActionFailed(String errorInfo) {
				DTLog.w("======IMActionTeamInit failed:" + errorInfo);
				//do nothing here
			}
		};
		
		action.doneEndListener = new BaseAction.ActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				DTLog.d("======IMActionTeamInit success");
				if (!mGroupInfoInitedInFact) {
					mGroupInfoInitedInFact = true;
					saveFile();
					DTNotificationCenter.getInstance().postNotification("GroupInitialized");
					
					DTLog.d("IMActionTeamInit onActionDoneEnd getMyGroupsList.size()=" + IMMyselfGroup.getMyGroupsList().size() + " mGroupIDsList=" + mGroupIDsList.size());
				}
				checkAllInited();
			}
		};
		
		action.start();
	}
	
	private void initRelations() {  
		// As with groups, a failed relations sync leaves mRelationsInitedInFact false, which
		// blocks mAllInited until onMachineLoginInit or onUserLoginInit runs it again.
		if (mRelationsInitedInFact) {
			DTLog.e("mRelationsInitedInFact=true");
			return;
		}
		
		SyncRelationsAction action = new SyncRelationsAction();
		
		action.failedListener = new BaseAction.ActionFailedListener() {
			@Override
			public void onActionFailed(String errorInfo) {
				DTLog.w("======IMActionRelationInit faild:" + errorInfo);
				//do nothing here
			}
		};
		
		action.doneEndListener = new BaseAction.ActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				DTLog.d("======IMActionRelationInit success");
				if (!mRelationsInitedInFact) {
					mRelationsInitedInFact = true;
					saveFile();
					DTNotificationCenter.getInstance().postNotification("RelationsInitialzed");
				}
				checkAllInited();
			}
		};
		
		action.start();
	}
	
	/** 登录时初始化，不检查初始化标识，会重新逐一调用初始化接口  */
	public final void onUserLoginInit() {
		DTLog.d("===========onUserLoginInit");
		//置空并保存
		mCustomUserInfoInited = false;
		mAppInfoInited = false;
		mCustomUserInfoInitedInFact = false;
		mGroupInfoInitedInFact = false;
		mRelationsInitedInFact = false;
		mAppInfoInitedInFact = false;
		mMainPhotoInitedInFact = false;
		mNicknameInitedInFact = false;
		saveFile();
		
		//初始化操作
		initCustomUserInfo();
		initGroup();
		initRelations();
		initAppInfo();
	}
	
	/**
	 * A new account has nothing on the server to fetch, so every flag except mAppInfoInitedInFact
	 * is marked done. The checkAllInited call then latches mAllInited, because mAppInfoInited is
	 * true.
	 */
	public final void onUserRegisterInit() {
		//设置为初始化完毕
		mCustomUserInfoInited = true;
		mAppInfoInited = true;
		mCustomUserInfoInitedInFact = true;
		mGroupInfoInitedInFact = true;
		mRelationsInitedInFact = true;
		mAppInfoInitedInFact = false;
		mMainPhotoInitedInFact = true;
		mNicknameInitedInFact = true;
		saveFile();
		
		checkAllInited();
	}
	
	/** 自动登录或由其它地方调入自动登录时进行的初始化  */
	public final void onMachineLoginInit() {
		DTLog.d("===========onMachineLoginInit");
		mCustomUserInfoInited = true;
		mAppInfoInited = true;
		
		checkInitAllInFact();
		checkAllInited();
	}
	
	private void checkInitAllInFact() {
		DTLog.d("===========checkInitAllInFact");
		if (!mCustomUserInfoInitedInFact) { initCustomUserInfo(); }
		
		// Walks the cached group IDs from the end; one ID that IMDataJudge.isMyGroupLegal rejects
		// clears the group flag, so initGroup runs again even though it succeeded before.
		for (int idx = mGroupIDsList.size() - 1; idx >= 0; --idx) {
			long gid = (Long)mGroupIDsList.get(idx);
			if (!IMDataJudge.isMyGroupLegal(gid)) {
				mGroupInfoInitedInFact = false;
				break;
			}
		}
		if (!mGroupInfoInitedInFact) { initGroup(); }
		
		if (!mRelationsInitedInFact) { initRelations(); }
		if (!mAppInfoInitedInFact) { initAppInfo(); }
		if (!mMainPhotoInitedInFact || !mNicknameInitedInFact) {
			initMainPhoto();
		}
	}
	
	/**
	 * Runs only after the user-info attempt has finished and while logged in. With an empty
	 * main-photo file ID, both module flags are set and notified at once, so the download's
	 * onSuccess then returns early.
	 */
	private void initMainPhoto() {
		if (mMainPhotoInitedInFact) {
			DTLog.w("mMainPhotoInitedInFact=true");
			return;
		} else if (!mCustomUserInfoInited) {
			return ;
		} else if (!isLogined()) {
			DTLog.e("!isLogined()");
			return;
		}
		
		if (getInstance().getMainPhotoFileID().length() == 0) {
			if (mMainPhotoInitedInFact) {
				return;
			}
			mMainPhotoInitedInFact = true;
			getInstance().saveFile();
			
			DTNotificationCenter.getInstance().postNotification("MainPhotoModuleInitialized");
			mNicknameInitedInFact = true;
			DTNotificationCenter.getInstance().postNotification("NicknameModuleInitialized");
		}
		
		MainPhotoManager.downloadMainPhoto(getInstance().getCustomUserID(), 20L, new IMSDKMainPhoto.OnBitmapRequestProgressListener() {
			@Override
			public void onSuccess(Bitmap bmp, byte[] picBin) {
				if (mMainPhotoInitedInFact) {
					return;
				}
				getInstance().saveFile();
				
				mMainPhotoInitedInFact = true;
				DTNotificationCenter.getInstance().postNotification("MainPhotoModuleInitialized");
				mNicknameInitedInFact = true;
				DTNotificationCenter.getInstance().postNotification("NicknameModuleInitialized");
			}

			@Override
			public void onProgress(double value) {
				
			}

			@Override
			public void onFailure(String error) {
				
			}
		});
	}
	
	/**
	 * Needs a non-empty app key. Failure sets only mAppInfoInited, so the customer-service sync is
	 * retried on the next automatic login.
	 */
	private void initAppInfo() {
		if(mAppInfoInitedInFact) {
			DTLog.e("mAppInfoInitedInFact=true");
			return;
		} else if(IMMyself.getAppKey().length() == 0) {
			DTLog.e("IMMyself.getAppKey().length() == 0");
			return;
		} 
		
		CustomerServiceSyncAction action = new CustomerServiceSyncAction();
		action.failedEndListener = new BaseAction.ActionFailedEndListener() {			
			@Override
			public void onActionFailedEnd(String errorInfo) {
				mAppInfoInited = true;
				checkAllInited();
			}
		};
		
		action.doneEndListener = new BaseAction.ActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				mAppInfoInited = true;
				mAppInfoInitedInFact = true;
				getInstance().saveFile();
				checkAllInited();
				
				DTNotificationCenter.getInstance().postNotification("CustomerServiceInited");
			}
		};
		
		action.start();
	}
	
	/**
	 * mAllInited latches: once true, it is saved once and never reset here. The call to heartbeat
	 * also sends a request right away when logged in and restarts the delay.
	 */
	public final void checkAllInited() {
		if(!mAllInited && mCustomUserInfoInited 
					   && mGroupInfoInitedInFact 
					   && mRelationsInitedInFact
					   && mAppInfoInited) {
				mAllInited = true;
				saveFile();
			}
		
		heartbeat();
	}
	
	public final boolean getGroupInfoInitedInFact() {
		if (mGroupInfoInitedInFact && mLoginStatus == LoginStatus.Logined) {
			return true;
		}
		return false;
		
	}
	public final void setGroupInfoInitedInFact(boolean flag) {
		mGroupInfoInitedInFact = flag;
	}
	
	/**
	 * A null ID is treated as "", and an unchanged ID is ignored. The ID is stored under key "p"
	 * of the base-info JSON, and mBaseInfo is re-serialized from it; if put throws, the field
	 * keeps the new value while mBaseInfo keeps its old string.
	 */
	public final void setMainPhotoFileID(String mainPhotoFileID) {
		if (mainPhotoFileID == null) { mainPhotoFileID = ""; }
		if (mainPhotoFileID.equals(getMainPhotoFileID())) { 
			return; 
		}
		
		this.mMainPhotoFileID = mainPhotoFileID;

		try {
			mBaseInfoJsonObject.put("p", mMainPhotoFileID);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("mBaseInfoJsonObject.put error! mMainPhotoFileID=" + mMainPhotoFileID + " mBaseInfoJsonObject=" + mBaseInfoJsonObject);
			return;
		}
		
		mBaseInfo = mBaseInfoJsonObject.toString();
	}
	
	/**
	 * Posts "IMLoginStatusUpdated" with the previous status as data, only when the status actually
	 * changes.
	 */
	public final void setLoginStatus(LoginStatus status) {
		if (mLoginStatus == status) { return ; }
		
		LoginStatus lastStatus = mLoginStatus;
		mLoginStatus = status;
		
		DTNotificationCenter.getInstance().postNotification("IMLoginStatusUpdated", lastStatus);
		
		DTLog.d("newLoginStatus:" + mLoginStatus);
	}
	
	public final LoginStatus getLoginStatus() {
		return mLoginStatus;
	}
	
	public final boolean isLogined() {
		if (mLoginStatus == LoginStatus.Logined) {
			return true;
		}
		
		return false;
	}
	
	private Runnable mHeartbeatRunnable = new Runnable() {
		@Override
		public void run() {
			heartbeat();
		}
	};
	
	/**
	 * Removing callbacks before postDelayed keeps at most one pending heartbeat for this instance,
	 * even when the observer, checkAllInited and the runnable all trigger it. The request is sent
	 * only while logged in, but the loop keeps rescheduling while logged out.
	 */
	private void heartbeat() {
		if (mLoginStatus == LoginStatus.Logined) {
			new HeartbeatRequest().send();
			DTLog.d("===========heartbeat");
		}
		
		//开启下次心跳
		AppEnv.removeCallbacks(mHeartbeatRunnable);
		AppEnv.postDelayed(80L, mHeartbeatRunnable);
	}
	
	/**
	 * Returns false for an ID not in the team list, yet still drops it from the group list if it
	 * is there. Long.valueOf makes remove work by value rather than by index.
	 */
	public final boolean removeTeam(long teamID) {
		if (!mAryTeamIDs.contains(teamID)) {
			if (mGroupIDsList.contains(teamID)) {
				mGroupIDsList.remove(Long.valueOf(teamID));
				DTLog.e("mGroupIDsList.contains(teamID), teamID=" + teamID);
			}
			return false;
		}
		
		mAryTeamIDs.remove(Long.valueOf(teamID));
		mGroupIDsList.remove(Long.valueOf(teamID));
		
		return true;
	}
	
	/**
	 * Returns the live list, not a copy; changes made by callers bypass the group-list
	 * bookkeeping.
	 */
	public final ArrayList getTeamIDList() {
		return mAryTeamIDs;
	}
	
	public final ArrayList getGroupIDList() {
		return mGroupIDsList;
	}
	
	/**
	 * The ID always joins the team list, but it joins the group list only when IMTeamsMgr reports
	 * type Group; other types are logged.
	 */
	public final void addTeamID(long teamID){
		if (mAryTeamIDs.contains(teamID)) {
			DTLog.d("addTeamID mAryTeamIDs.contains");
			return ;
		}
		
		mAryTeamIDs.add(teamID);
		
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
		if (teamInfo.mTeamType == IMPrivateTeamInfo.TeamType.Group) {
			if (!mGroupIDsList.contains(teamID)) {
				mGroupIDsList.add(Long.valueOf(teamID));
			}
		} else {
			DTLog.e("addTeamID teamInfo.mTeamType != TeamType.Group , teamID=" + teamID 
					+ " teamInfo.mTeamType=" + teamInfo.mTeamType.getValue()
					+ " TeamType.Group=" + IMPrivateTeamInfo.TeamType.Group.getValue());
		}
		
		return ;
	}
	
	public final void checkIfIPAddressChanged() {
	}
	
	/**
	 * Replaces both lists. The group list is rebuilt from team infos, keeping only Group-type
	 * teams; a repeated group ID is skipped.
	 */
	public final void setTeamIDs(ArrayList teamIDList){
		mAryTeamIDs.clear();
		mAryTeamIDs.addAll(teamIDList);
		
		mGroupIDsList.clear();
		// Each element must be a Long, because the loop unboxes it. For example, [5, 5] with team
		// 5 of type Group gives team list [5, 5] and group list [5].
		for (long teamID : (ArrayList<Long>) mAryTeamIDs) {
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
			if (teamInfo.mTeamType == IMPrivateTeamInfo.TeamType.Group) {
				if (mGroupIDsList.contains(teamID)) {
					continue;
				}
				mGroupIDsList.add(teamID);
			}
		}
	}

	/** 由开发者持有的单例标识，与account实物唯一对应 */
	public static IMPrivateMyself getInstance() { 
		// Double-checked locking relies on sSingleton being volatile, so other threads see a fully
		// built instance.
		if (sSingleton == null) {
			synchronized (IMPrivateMyself.class) {
				if (sSingleton == null) {
					sSingleton = new IMPrivateMyself();
				}
			}
		}
		
		if (sSingleton == null) {
			DTLog.e("sSingleton == null");
		}
		return sSingleton; 
	}
	/**
	 * Cancels the old instance's pending heartbeat and its notification observer before replacing
	 * it; otherwise both instances would keep sending heartbeats. The new constructor starts its
	 * own loop.
	 */
	public static void newInstance() {
		synchronized (IMPrivateMyself.class) {
			if (sSingleton != null) {
				AppEnv.removeCallbacks(sSingleton.mHeartbeatRunnable);
				DTNotificationCenter.getInstance().removeObserver(sSingleton.mHeartbeatObserver);
			}
			sSingleton = new IMPrivateMyself();
		}
	}

}
