package am.imsdk.model;

import am.imsdk.model.userinfo.IMUsersMgr;
import am.sdk.io.file.base.BaseLocalFile;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

/**
 * The logged-in user's list of users around: their uids in order, the last page fetched, the
 * paging state and the position they were fetched at. Saved per user.
 */
public final class IMPrivateAroundUsers extends BaseLocalFile
{
	public IMMyselfAround.State mState = IMMyselfAround.State.Normal;
	public int mPage;
	public double mLatitude;
	public double mLongitude;
	/**
	 * Both lists hold Long uids.
	 */
	private ArrayList mUIDs = new ArrayList();
	private ArrayList mUIDsInLastPage = new ArrayList();
	
	private static volatile IMPrivateAroundUsers sSingleton;
	
	private IMPrivateAroundUsers()
	{
		mLevel = 2;
		readFromFile();
	}
	
	@Override
	public boolean generateLocalFullPath()
	{
		mLocalFileName = "around";
		return true;
	}
	
	/**
	 * The state, page and position are left as they are.
	 */
	public void clear()
	{
		mUIDs.clear();
		mUIDsInLastPage.clear();
	}
	
	/**
	 * Adds one user to the list and to the last page.
	 */
	public void add(long uid)
	{
		// mUIDs keeps each uid once, in first-seen order. The last page keeps uids exactly as
		// given, duplicates included.
		if (!mUIDs.contains(uid))
		{
			mUIDs.add(uid);
		}
		mUIDsInLastPage.add(uid);
	}
	
	/**
	 * Adds a new page of users; it becomes the last page.
	 */
	public void add(ArrayList uids)
	{
		// Only the last page is reset; mUIDs keeps growing across pages until clear().
		mUIDsInLastPage.clear();
		for (Object uid : uids)
		{
			// Every element must be a Long, or the cast throws ClassCastException.
			add(((Long) uid).longValue());
		}
	}
	
	/**
	 * The custom user IDs of all users around; users whose ID is not known yet are left out.
	 */
	public ArrayList getCustomUserIDsList()
	{
		return getCustomUserIDs(mUIDs);
	}
	
	/**
	 * The custom user IDs of the last page added.
	 */
	public ArrayList getUsersInLastPage()
	{
		return getCustomUserIDs(mUIDsInLastPage);
	}
	
	private static ArrayList getCustomUserIDs(ArrayList uids)
	{
		ArrayList<String> result = new ArrayList<String>();
		for (Object uid : uids)
		{
			String customUserID = IMUsersMgr.getInstance().getCustomUserID((Long) uid);
			// An empty ID means the user is not known yet. So the result can be shorter than the
			// uid list.
			if (customUserID.length() > 0)
			{
				result.add(customUserID);
			}
		}
		return result;
	}
	
	public static IMPrivateAroundUsers getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMPrivateAroundUsers.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMPrivateAroundUsers();
				}
			}
		}
		return sSingleton;
	}
	
	public static void newInstance()
	{
		synchronized (IMPrivateAroundUsers.class)
		{
			// This replaces the instance even when one exists, so the data is read again from its
			// file.
			sSingleton = new IMPrivateAroundUsers();
		}
	}
}
