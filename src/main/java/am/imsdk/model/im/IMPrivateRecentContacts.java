package am.imsdk.model.im;

import am.sdk.io.file.base.BaseLocalFile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The users the logged-in user chatted with, the latest first, with the count of received
 * messages not read yet for each.
 */
public final class IMPrivateRecentContacts extends BaseLocalFile
{
	private static IMPrivateRecentContacts sSingleton;
	
	private ArrayList<String> mCustomUserIDs = new ArrayList<String>();
	private HashMap<String, Long> mUnreadCounts = new HashMap<String, Long>();
	
	private IMPrivateRecentContacts()
	{
		mLevel = 2;
		mLocalFileName = "RecentContacts";
		readFromFile();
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
		sSingleton = new IMPrivateRecentContacts();
	}
	
	/**
	 * Puts the user first.
	 */
	public void insert(String customUserID)
	{
		mCustomUserIDs.remove(customUserID);
		mCustomUserIDs.add(0, customUserID);
	}
	
	public boolean contains(String customUserID)
	{
		return mCustomUserIDs.contains(customUserID);
	}
	
	/**
	 * False when the user was not in the list.
	 */
	public boolean remove(String customUserID)
	{
		mUnreadCounts.remove(customUserID);
		return mCustomUserIDs.remove(customUserID);
	}
	
	/**
	 * A copy, the latest first.
	 */
	public ArrayList<String> getCustomUserIDsList()
	{
		return new ArrayList<String>(mCustomUserIDs);
	}
	
	public void addUnreadCount(String customUserID)
	{
		mUnreadCounts.put(customUserID, getUnreadCount(customUserID) + 1);
	}
	
	public long getUnreadCount(String customUserID)
	{
		Long count = mUnreadCounts.get(customUserID);
		return count == null ? 0 : count;
	}
	
	public long getTotalUnreadCount()
	{
		long total = 0;
		for (Long count : mUnreadCounts.values())
		{
			total += count;
		}
		return total;
	}
	
	public void clearUnreadCount(String customUserID)
	{
		mUnreadCounts.remove(customUserID);
	}
	
	public void clearAllUnreadCount()
	{
		mUnreadCounts.clear();
	}
	
	/**
	 * Posted when the list or a count changed.
	 */
	public String notificationKey()
	{
		return "IMMyRecentContactsDataChanged";
	}
}
