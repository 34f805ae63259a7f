package am.imsdk.model.imgroup;

import am.imsdk.model.im.IMPrivateRecentChats;

/**
 * The groups the logged-in user chatted in, the latest first, with the count of received messages
 * not read yet for each.
 */
public final class IMPrivateRecentGroups extends IMPrivateRecentChats
{
	private static IMPrivateRecentGroups sSingleton;
	
	private IMPrivateRecentGroups()
	{
		// Its own file name keeps groups apart from RecentContacts.
		super("RecentGroups");
	}
	
	public static IMPrivateRecentGroups getInstance()
	{
		if (sSingleton == null)
		{
			sSingleton = new IMPrivateRecentGroups();
		}
		return sSingleton;
	}
	
	public static void newInstance()
	{
		// This replaces the instance, which reads its file again.
		sSingleton = new IMPrivateRecentGroups();
	}
}
