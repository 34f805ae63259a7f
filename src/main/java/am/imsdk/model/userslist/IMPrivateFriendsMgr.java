/*
 * Keeps one shared friends list, a uid list read from its file when the instance is made;
 * newInstance makes a fresh instance that reads the file again.
 */
package am.imsdk.model.userslist;

/**
 * The logged-in user's friends, as uids (Long). Saved per user.
 */
public final class IMPrivateFriendsMgr extends IMPrivateUIDList
{
	private static volatile IMPrivateFriendsMgr sSingleton;
	
	private IMPrivateFriendsMgr()
	{
		super("friends");
	}
	
	public static IMPrivateFriendsMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMPrivateFriendsMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMPrivateFriendsMgr();
				}
			}
		}
		return sSingleton;
	}
	
	public static void newInstance()
	{
		synchronized (IMPrivateFriendsMgr.class)
		{
			// Replaces the instance unconditionally, so any reference held to the old one keeps
			// the old list.
			sSingleton = new IMPrivateFriendsMgr();
		}
	}
}
