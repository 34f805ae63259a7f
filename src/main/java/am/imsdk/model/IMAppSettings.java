package am.imsdk.model;

import am.sdk.io.file.base.BaseLocalFile;

/**
 * App-wide settings kept across launches (not per user): the app key, the data version, the last
 * login and the setup ID. Callers read it with readFromFile() at init and save it after changes.
 */
public final class IMAppSettings extends BaseLocalFile
{
	public String mAppKey = "";
	public int mClientDataVersion;
	public long mCustomerServiceVersion;
	public String mLastLoginCustomUserID = "";
	public String mLastLoginPassword = "";
	public long mLastLoginUid;
	public String mLastLoginHttptoken = "";
	public String mOneKeyLoginCustomUserID = "";
	public String mOneKeyLoginPassword = "";
	public long mSetupID;
	private boolean mAutoLogin = true;
	
	private static volatile IMAppSettings sSingleton;
	
	private IMAppSettings()
	{
	}
	
	@Override
	public boolean generateLocalFullPath()
	{
		// A fixed file name gives one settings file per app, not per user.
		mLocalFileName = "settings";
		return true;
	}
	
	public boolean getAutoLogin()
	{
		return mAutoLogin;
	}
	
	public static IMAppSettings getInstance()
	{
		// Double-checked locking: volatile on sSingleton keeps a half-built instance from being
		// seen.
		if (sSingleton == null)
		{
			synchronized (IMAppSettings.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMAppSettings();
				}
			}
		}
		return sSingleton;
	}
	
	/**
	 * Starts over with default settings, after the data folder was wiped.
	 */
	public static void newInstance()
	{
		synchronized (IMAppSettings.class)
		{
			// Later getInstance calls get the new instance; references taken before keep the old
			// one.
			sSingleton = new IMAppSettings();
		}
	}
}
