package am.imsdk.model.im;

/**
 * The users the logged-in user chatted with, the latest first, with the count of received
 * messages not read yet for each.
 */
public final class IMPrivateRecentContacts extends IMPrivateRecentChats
{
	private static IMPrivateRecentContacts sSingleton;
	
	private IMPrivateRecentContacts()
	{
		// This file name keeps contacts apart from the RecentGroups file.
		super("RecentContacts");
	}
	
	public static IMPrivateRecentContacts getInstance()
	{
		if (sSingleton == null)
		{
			sSingleton = new IMPrivateRecentContacts();
		}
		return sSingleton;
	}
	
	public static void newInstance()
	{
		// This replaces the instance, which reads its file again.
		sSingleton = new IMPrivateRecentContacts();
	}
	
	/**
	 * Posted when the list or a count changed.
	 */
	public String notificationKey()
	{
		return "IMMyRecentContactsDataChanged";
	}
}
