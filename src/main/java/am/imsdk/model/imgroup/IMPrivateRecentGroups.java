package am.imsdk.model.imgroup;

import am.sdk.io.file.base.BaseLocalFile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The groups the logged-in user chatted in, the latest first, with the count of received messages
 * not read yet for each.
 */
public final class IMPrivateRecentGroups extends BaseLocalFile
{
	private static IMPrivateRecentGroups sSingleton;
	
	private ArrayList<String> mGroupIDs = new ArrayList<String>();
	private HashMap<String, Long> mUnreadCounts = new HashMap<String, Long>();
	
	private IMPrivateRecentGroups()
	{
		mLevel = 2;
		mLocalFileName = "RecentGroups";
		readFromFile();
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
		sSingleton = new IMPrivateRecentGroups();
	}
	
	/**
	 * Puts the group first.
	 */
	public void insert(String groupID)
	{
		mGroupIDs.remove(groupID);
		mGroupIDs.add(0, groupID);
	}
	
	public boolean contains(String groupID)
	{
		return mGroupIDs.contains(groupID);
	}
	
	/**
	 * False when the group was not in the list.
	 */
	public boolean remove(String groupID)
	{
		mUnreadCounts.remove(groupID);
		return mGroupIDs.remove(groupID);
	}
	
	/**
	 * A copy, the latest first.
	 */
	public ArrayList<String> getGroupIDsList()
	{
		return new ArrayList<String>(mGroupIDs);
	}
	
	public void addUnreadCount(String groupID)
	{
		mUnreadCounts.put(groupID, getUnreadCount(groupID) + 1);
	}
	
	public long getUnreadCount(String groupID)
	{
		Long count = mUnreadCounts.get(groupID);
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
	
	public void clearUnreadCount(String groupID)
	{
		mUnreadCounts.remove(groupID);
	}
	
	public void clearAllUnreadCount()
	{
		mUnreadCounts.clear();
	}
}
