package am.imsdk.model.userinfo;

import am.imsdk.model.IMPrivateMyself;
import am.sdk.io.file.base.BaseLocalFile;

import java.util.HashMap;

/**
 * The app-wide map between custom user IDs and uids (saved), and the cache of user infos (each
 * saved in its own file).
 */
public final class IMUsersMgr extends BaseLocalFile
{
	private HashMap mUIDs = new HashMap();				// custom user ID -> uid
	private HashMap mCustomUserIDs = new HashMap();		// uid -> custom user ID
	/**
	 * Not saved in "users"; each user info has its own file.
	 */
	private transient HashMap mUserInfos = new HashMap();	// uid -> IMPrivateUserInfo
	
	private static volatile IMUsersMgr sSingleton;
	
	private IMUsersMgr()
	{
		// Loads the saved ID map, so the first getInstance() already has it.
		readFromFile();
	}
	
	@Override
	public boolean generateLocalFullPath()
	{
		mLocalFileName = "users";
		return true;
	}
	
	/**
	 * 0 when the custom user ID is not known.
	 */
	public long getUID(String customUserID)
	{
		Long uid = (Long) mUIDs.get(customUserID);
		return uid == null ? 0 : uid;
	}
	
	/**
	 * "" when the uid is not known.
	 */
	public String getCustomUserID(long uid)
	{
		String customUserID = (String) mCustomUserIDs.get(uid);
		return customUserID == null ? "" : customUserID;
	}
	
	/**
	 * Maps the custom user ID and the uid to each other, dropping their old pairs. An empty ID or
	 * a 0 uid is ignored. Call saveFile() to keep the change.
	 */
	public void setCustomUserIDForUID(String customUserID, long uid)
	{
		if (customUserID == null || customUserID.length() == 0 || uid == 0)
		{
			return;
		}
		
		// Keeps the two maps inverse. From ("a", 1), setting ("b", 1) drops "a"; then ("b", 2)
		// drops uid 1.
		String oldCustomUserID = (String) mCustomUserIDs.put(uid, customUserID);
		if (oldCustomUserID != null && !oldCustomUserID.equals(customUserID))
		{
			mUIDs.remove(oldCustomUserID);
		}
		Long oldUID = (Long) mUIDs.put(customUserID, uid);
		// oldUID is unboxed here, so this compares values, not objects.
		if (oldUID != null && oldUID != uid)
		{
			mCustomUserIDs.remove(oldUID);
		}
	}
	
	/**
	 * The cached info of the user, loaded from its file on first use, never null. My own uid gives
	 * IMPrivateMyself.
	 */
	public IMPrivateUserInfo getUserInfo(long uid)
	{
		// uid 0 never maps to myself, even while IMPrivateMyself's uid is 0.
		if (uid != 0 && uid == IMPrivateMyself.getInstance().getUID())
		{
			return IMPrivateMyself.getInstance();
		}
		
		IMPrivateUserInfo userInfo = (IMPrivateUserInfo) mUserInfos.get(uid);
		if (userInfo == null)
		{
			userInfo = new IMPrivateUserInfo();
			userInfo.mUID = uid;
			// Cached even with no file, so a later file is not read until newInstance().
			userInfo.readFromFile();
			mUserInfos.put(uid, userInfo);
		}
		return userInfo;
	}
	
	public IMPrivateUserInfo getUserInfo(String customUserID)
	{
		// An unknown custom user ID gives uid 0, and so the info cached under 0.
		return getUserInfo(getUID(customUserID));
	}
	
	public static IMUsersMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMUsersMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMUsersMgr();
				}
			}
		}
		return sSingleton;
	}
	
	/**
	 * Starts over from the saved file, after the data folder was wiped.
	 */
	public static void newInstance()
	{
		// Also drops every cached user info.
		synchronized (IMUsersMgr.class)
		{
			sSingleton = new IMUsersMgr();
		}
	}
}
