/*
 * Keeps one shared blacklist, a uid list read from its file when the instance is made; newInstance
 * makes a fresh instance that reads the file again.
 */
package am.imsdk.model.userslist;

/**
 * The logged-in user's blacklist, as uids (Long). Saved per user.
 */
public final class IMPrivateBlacklistMgr extends IMPrivateUIDList
{
	private static volatile IMPrivateBlacklistMgr sSingleton;
	
	private IMPrivateBlacklistMgr()
	{
		super("blacklist");
	}
	
	public static IMPrivateBlacklistMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMPrivateBlacklistMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMPrivateBlacklistMgr();
				}
			}
		}
		return sSingleton;
	}
	
	public static void newInstance()
	{
		synchronized (IMPrivateBlacklistMgr.class)
		{
			// Replaces the instance unconditionally, so any reference held to the old one keeps
			// the old list.
			sSingleton = new IMPrivateBlacklistMgr();
		}
	}
}
