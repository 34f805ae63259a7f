/*
 * Keeps one chat history and one custom-message history per other user in two separate maps. Each
 * getter checks the ID, then returns the cached object or builds, reads and caches a new one.
 * newInstance replaces the singleton, so histories cached so far are dropped and later calls read
 * their files again.
 */
package am.imsdk.model.im;

import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTLog;

import java.util.HashMap;

/**
 * The logged-in user's histories, one per other user, each read from its file when first asked
 * for.
 */
public final class IMUserMsgHistoriesMgr
{
	private static IMUserMsgHistoriesMgr sSingleton;
	
	/**
	 * Both maps are keyed by custom user ID, so one user can have a chat history and a custom
	 * history at once.
	 */
	private HashMap<String, IMUserChatMsgHistory> mChatHistories = new HashMap<String, IMUserChatMsgHistory>();
	private HashMap<String, IMUserCustomMsgHistory> mCustomHistories = new HashMap<String, IMUserCustomMsgHistory>();
	
	public static IMUserMsgHistoriesMgr getInstance()
	{
		if (sSingleton == null)
		{
			sSingleton = new IMUserMsgHistoriesMgr();
		}
		return sSingleton;
	}
	
	public static void newInstance()
	{
		sSingleton = new IMUserMsgHistoriesMgr();
	}
	
	/**
	 * Null for an illegal user ID.
	 */
	public IMUserChatMsgHistory getUserChatMsgHistory(String customUserID)
	{
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			DTLog.e("getUserChatMsgHistory customUserID=" + customUserID);
			return null;
		}
		IMUserChatMsgHistory history = mChatHistories.get(customUserID);
		if (history == null)
		{
			history = new IMUserChatMsgHistory(customUserID);
			// The read's result is not checked: the history is cached either way, so a later call
			// returns this same object without reading again.
			history.readFromFile();
			mChatHistories.put(customUserID, history);
		}
		return history;
	}
	
	/**
	 * Null for an illegal user ID.
	 */
	public IMUserCustomMsgHistory getUserCustomMsgHistory(String customUserID)
	{
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			DTLog.e("getUserCustomMsgHistory customUserID=" + customUserID);
			return null;
		}
		IMUserCustomMsgHistory history = mCustomHistories.get(customUserID);
		if (history == null)
		{
			history = new IMUserCustomMsgHistory(customUserID);
			history.readFromFile();
			mCustomHistories.put(customUserID, history);
		}
		return history;
	}
}
