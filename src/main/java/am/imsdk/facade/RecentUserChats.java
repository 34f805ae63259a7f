/*
 * Static facade over the recent-contacts singleton. It lists contacts, removes them, and reads or
 * clears unread counts. Failures store a message in lastError for getLastError. A static
 * initializer forwards change notifications, under the key the contacts singleton supplies, to one
 * settable listener.
 */
package am.imsdk.facade;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMSDK;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 最近联系人: the logged-in user's recent contacts with their unread counts. Local only.
 */
public final class RecentUserChats
{
	/**
	 * Shared by every method and never cleared on success, so after a success it may still hold an
	 * older error.
	 */
	private static String lastError = "";
	private static IMSDK.OnDataChangedListener dataChangedListener;
	
	/**
	 * The observer exists only once the class is initialized, and it calls nothing until
	 * setOnDataChangedListener is given a listener.
	 */
	static
	{
		DTNotificationCenter.getInstance().addObserver(
				IMPrivateRecentContacts.getInstance().notificationKey(), new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						if (dataChangedListener != null)
						{
							dataChangedListener.onDataChanged();
						}
					}
				});
	}
	
	/**
	 * Custom user IDs, the latest first.
	 */
	public static ArrayList getRecentUserIDs()
	{
		return IMPrivateRecentContacts.getInstance().getIDsList();
	}
	
	/**
	 * Fetches the list on each call and checks the bounds. For example, with 3 IDs, index 0 is the
	 * latest, and index 3 or -1 returns null and sets "Illegal Index".
	 */
	public static String getRecentUserID(int index)
	{
		ArrayList list = getRecentUserIDs();
		if (index < 0 || index >= list.size())
		{
			lastError = "Illegal Index";
			return null;
		}
		
		return (String) list.get(index);
	}
	
	/**
	 * The result is that of saveFile, so false can mean either a bad ID, a user not in the list,
	 * or a failed save; only the first two set lastError.
	 */
	public static boolean removeRecentUser(String customUserID)
	{
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return false;
		}
		
		if (!IMPrivateRecentContacts.getInstance().remove(customUserID))
		{
			lastError = "It is not a recent contact.";
			return false;
		}
		
		return IMPrivateRecentContacts.getInstance().saveFile();
	}
	
	public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		dataChangedListener = listener;
	}
	
	public static long getTotalUnreadCount()
	{
		return IMPrivateRecentContacts.getInstance().getTotalUnreadCount();
	}
	
	/**
	 * The counts are cleared in memory before the save, so they stay cleared even when saveFile
	 * returns false.
	 */
	public static boolean clearAllUnread()
	{
		IMPrivateRecentContacts.getInstance().clearAllUnreadCount();
		return IMPrivateRecentContacts.getInstance().saveFile();
	}
	
	/**
	 * Unlike clearUnread, the ID is not checked here.
	 */
	public static long getUnreadCount(String customUserID)
	{
		return IMPrivateRecentContacts.getInstance().getUnreadCount(customUserID);
	}
	
	public static boolean clearUnread(String customUserID)
	{
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return false;
		}
		
		IMPrivateRecentContacts.getInstance().clearUnreadCount(customUserID);
		return IMPrivateRecentContacts.getInstance().saveFile();
	}
	
	public static String getLastError()
	{
		return lastError;
	}
}
