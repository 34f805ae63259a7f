package am.imsdk.model.userslist;

import am.sdk.io.file.base.BaseLocalFile;

import java.util.ArrayList;

/**
 * A list of the logged-in user's uids (Long), saved per user under the file name given.
 */
abstract class IMPrivateUIDList extends BaseLocalFile
{
	private ArrayList mUIDList = new ArrayList();
	private final transient String mFileName;
	
	IMPrivateUIDList(String fileName)
	{
		// Set before readFromFile, because generateLocalFullPath uses it.
		mFileName = fileName;
		mLevel = 2;
		readFromFile();
	}
	
	@Override
	public boolean generateLocalFullPath()
	{
		mLocalFileName = mFileName;
		return true;
	}
	
	/**
	 * The live list.
	 */
	public ArrayList getUIDList()
	{
		return mUIDList;
	}
	
	/**
	 * Replaces the list; true when it changed.
	 */
	public boolean setUIDList(ArrayList uidList)
	{
		// ArrayList.equals compares in order, so the same uids in another order count as a change.
		if (mUIDList.equals(uidList))
		{
			return false;
		}
		mUIDList = new ArrayList(uidList);
		return true;
	}
	
	public boolean containsUID(long uid)
	{
		// The long is boxed to Long and matched by value.
		return mUIDList.contains(uid);
	}
	
	/**
	 * True when the uid was not in the list yet.
	 */
	public boolean addUID(long uid)
	{
		// uid 0 is never added.
		if (uid == 0 || mUIDList.contains(uid))
		{
			return false;
		}
		mUIDList.add(uid);
		return true;
	}
	
	/**
	 * True when the uid was in the list.
	 */
	public boolean removeUID(long uid)
	{
		// Boxed so remove(Object) is called; a plain long would call remove(int index).
		return mUIDList.remove(Long.valueOf(uid));
	}
}
