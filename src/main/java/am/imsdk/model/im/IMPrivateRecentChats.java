package am.imsdk.model.im;

import am.sdk.io.file.base.BaseLocalFile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The IDs the logged-in user chatted with, the latest first, with the count of received messages
 * not read yet for each. Saved per user under the file name given.
 */
public abstract class IMPrivateRecentChats extends BaseLocalFile
{
	private ArrayList<String> mIDs = new ArrayList<String>();
	private HashMap<String, Long> mUnreadCounts = new HashMap<String, Long>();
	
	protected IMPrivateRecentChats(String fileName)
	{
		mLevel = 2;
		mLocalFileName = fileName;
		readFromFile();
	}
	
	/**
	 * Puts the ID first.
	 */
	public void insert(String id)
	{
		// Removing first keeps each ID once. A new ID also lands at the front.
		mIDs.remove(id);
		mIDs.add(0, id);
	}
	
	public boolean contains(String id)
	{
		return mIDs.contains(id);
	}
	
	/**
	 * False when the ID was not in the list.
	 */
	public boolean remove(String id)
	{
		// The unread count goes with the ID.
		mUnreadCounts.remove(id);
		return mIDs.remove(id);
	}
	
	/**
	 * A copy, the latest first.
	 */
	public ArrayList<String> getIDsList()
	{
		return new ArrayList<String>(mIDs);
	}
	
	public void addUnreadCount(String id)
	{
		// A count can exist for an ID that is not in the list; the first call gives 1.
		mUnreadCounts.put(id, getUnreadCount(id) + 1);
	}
	
	public long getUnreadCount(String id)
	{
		Long count = mUnreadCounts.get(id);
		return count == null ? 0 : count;
	}
	
	public long getTotalUnreadCount()
	{
		long total = 0;
		// This sums every stored count, including those of IDs not in the list.
		for (Long count : mUnreadCounts.values())
		{
			total += count;
		}
		return total;
	}
	
	public void clearUnreadCount(String id)
	{
		mUnreadCounts.remove(id);
	}
	
	public void clearAllUnreadCount()
	{
		mUnreadCounts.clear();
	}
}
