package am.imsdk.model.amim;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's messages in memory: unsent ones by (recipient, client send time), sent and
 * received ones by msgid. Each is read from its file the first time it is asked for.
 */
public final class IMUserMsgsMgr
{
	private static IMUserMsgsMgr sSingleton;
	
	private HashMap<String, IMUserMsg> mUnsentUserMsgs = new HashMap<String, IMUserMsg>();
	private HashMap<Long, IMUserMsg> mUserMsgs = new HashMap<Long, IMUserMsg>();
	
	public static IMUserMsgsMgr getInstance()
	{
		if (sSingleton == null)
		{
			sSingleton = new IMUserMsgsMgr();
		}
		return sSingleton;
	}
	
	public static void newInstance()
	{
		// This drops every cached message; later requests read them from their files again.
		sSingleton = new IMUserMsgsMgr();
	}
	
	/**
	 * The message from the logged-in user to toCustomUserID at clientSendTime, loaded or new. Null
	 * for an illegal user ID or a zero time.
	 */
	public IMUserMsg getUnsentUserMsg(String toCustomUserID, long clientSendTime)
	{
		if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID) || clientSendTime == 0)
		{
			DTLog.e("getUnsentUserMsg toCustomUserID=" + toCustomUserID + " clientSendTime=" + clientSendTime);
			return null;
		}
		
		// This key must match the one moveUnsentUserMsgToBeSent removes, or the entry stays
		// cached.
		String key = toCustomUserID + ":" + clientSendTime;
		IMUserMsg userMsg = mUnsentUserMsgs.get(key);
		if (userMsg == null)
		{
			userMsg = new IMUserMsg();
			userMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
			userMsg.mToCustomUserID = toCustomUserID;
			userMsg.mClientSendTime = clientSendTime;
			// A missing file is expected here for a message not yet saved; the entry is cached
			// either way.
			userMsg.readFromFile();
			mUnsentUserMsgs.put(key, userMsg);
		}
		return userMsg;
	}
	
	/**
	 * The sent or received message with this msgid; null when it has no file.
	 */
	public IMUserMsg getUserMsg(long msgID)
	{
		IMUserMsg userMsg = mUserMsgs.get(msgID);
		if (userMsg == null)
		{
			userMsg = new IMUserMsg();
			userMsg.mMsgID = msgID;
			// For a msgid, no file means no such message, so nothing is cached.
			if (!userMsg.readFromFile())
			{
				DTLog.e("no file for user msg " + msgID);
				return null;
			}
			mUserMsgs.put(msgID, userMsg);
		}
		return userMsg;
	}
	
	/**
	 * Called once the server gave the message its msgid: from now on it is found, and saved, by
	 * that msgid.
	 */
	public void moveUnsentUserMsgToBeSent(IMUserMsg userMsg)
	{
		// mMsgID must already hold the server's msgid. With 0 the message would be cached under 0.
		mUnsentUserMsgs.remove(userMsg.mToCustomUserID + ":" + userMsg.mClientSendTime);
		userMsg.removeUnsentFile();
		mUserMsgs.put(userMsg.mMsgID, userMsg);
	}
	
	/**
	 * A message from a user-msg push {fromuid, touid, type, content, msgid, sendtime}; both users'
	 * IDs must be known by then. Null when the push can't be read.
	 */
	public IMUserMsg getRecvUserMsg(JSONObject json)
	{
		IMUserMsg userMsg = new IMUserMsg();
		try
		{
			userMsg.mUserMsgType = UserMsgType.fromValue(json.getInt("type"));
			// Agents are checked first, then ordinary users. An unknown uid leaves the ID empty
			// rather than failing.
			userMsg.mFromCustomUserID = getCustomUserID(json.getLong("fromuid"));
			userMsg.mToCustomUserID = getCustomUserID(json.getLong("touid"));
			userMsg.mContent = json.getString("content");
			userMsg.mMsgID = json.getLong("msgid");
			userMsg.mServerSendTime = json.getLong("sendtime");
		}
		catch (JSONException e)
		{
			DTLog.e("getRecvUserMsg error! json=" + json);
			return null;
		}
		// A type number no UserMsgType has, or a msgid of 0, rejects the push.
		if (userMsg.mUserMsgType == null || userMsg.mMsgID == 0)
		{
			DTLog.e("getRecvUserMsg illegal json=" + json);
			return null;
		}
		userMsg.mIsRecv = true;
		// The message is cached under its msgid but not written to a file here.
		mUserMsgs.put(userMsg.mMsgID, userMsg);
		return userMsg;
	}
	
	private static String getCustomUserID(long uid)
	{
		String customUserID = IMCustomerServiceMgr.getInstance().getCustomUserID(uid);
		if (customUserID.length() == 0)
		{
			customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
		}
		return customUserID;
	}
}
