package am.imsdk.model.kefu;

import am.sdk.io.file.base.BaseLocalFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * The app's customer-service agents, kept by uid and saved app-wide, so that the list stays
 * valid while IMAppSettings.mCustomerServiceVersion says it is current.
 */
public final class IMCustomerServiceMgr extends BaseLocalFile
{
	/**
	 * Keys are the uid boxed as Long, so lookups must also pass a long.
	 */
	private HashMap mCSInfos = new HashMap();		// uid -> IMPrivateCSInfo
	
	private static volatile IMCustomerServiceMgr sSingleton;
	
	private IMCustomerServiceMgr()
	{
		// Loads the saved list, so the first getInstance() already has it.
		readFromFile();
	}
	
	@Override
	public boolean generateLocalFullPath()
	{
		mLocalFileName = "customerservices";
		return true;
	}
	
	/**
	 * Stores one agent's info and saves the list. A 0 uid is ignored.
	 */
	public void setCSInfo(long uid, String customUserID, String nickName, String email,
			long version)
	{
		if (uid == 0)
		{
			return;
		}
		
		IMPrivateCSInfo csInfo = new IMPrivateCSInfo();
		csInfo.mUID = uid;
		csInfo.mCustomUserID = customUserID;
		csInfo.mNickName = nickName;
		csInfo.mEmail = email;
		csInfo.mVersion = version;
		// Replaces any earlier info for this uid; the whole list is written on every call.
		mCSInfos.put(uid, csInfo);
		saveFile();
	}
	
	/**
	 * Null when the agent is not known.
	 */
	public IMPrivateCSInfo getCSInfo(long uid)
	{
		return (IMPrivateCSInfo) mCSInfos.get(uid);
	}
	
	/**
	 * 0 when no known agent has this custom user ID.
	 */
	public long getUID(String customUserID)
	{
		// Linear scan; with two agents sharing a custom user ID the one met first in HashMap order
		// wins. A null ID never matches, so it gives 0.
		for (Object csInfo : mCSInfos.values())
		{
			if (((IMPrivateCSInfo) csInfo).getCustomUserID().equals(customUserID))
			{
				return ((IMPrivateCSInfo) csInfo).mUID;
			}
		}
		return 0;
	}
	
	/**
	 * "" when the uid is not a known agent.
	 */
	public String getCustomUserID(long uid)
	{
		IMPrivateCSInfo csInfo = getCSInfo(uid);
		return csInfo == null ? "" : csInfo.getCustomUserID();
	}
	
	/**
	 * The agents' custom user IDs, in uid order.
	 */
	public ArrayList getCustomerServiceList()
	{
		ArrayList<String> result = new ArrayList<String>();
		// TreeMap orders by uid: uids 30, 7, 12 give the IDs of 7, 12, 30.
		for (Object csInfo : new TreeMap(mCSInfos).values())
		{
			result.add(((IMPrivateCSInfo) csInfo).getCustomUserID());
		}
		return result;
	}
	
	public static IMCustomerServiceMgr getInstance()
	{
		// The field is volatile, so a thread that skips the lock still sees a fully built
		// instance.
		if (sSingleton == null)
		{
			synchronized (IMCustomerServiceMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMCustomerServiceMgr();
				}
			}
		}
		return sSingleton;
	}
}
