package am.imsdk.model.amimteam;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's team messages in memory: unsent ones by (team, client send time), sent and
 * received ones by msgid. Each is read from its file the first time it is asked for.
 */
public final class IMTeamMsgsMgr
{
	private static IMTeamMsgsMgr sSingleton;
	
	private HashMap<String, IMTeamMsg> mUnsentTeamMsgs = new HashMap<String, IMTeamMsg>();
	private HashMap<Long, IMTeamMsg> mTeamMsgs = new HashMap<Long, IMTeamMsg>();
	
	public static IMTeamMsgsMgr getInstance()
	{
		if (sSingleton == null)
		{
			sSingleton = new IMTeamMsgsMgr();
		}
		return sSingleton;
	}
	
	public static void newInstance()
	{
		// This drops every cached message; later requests read their files again.
		sSingleton = new IMTeamMsgsMgr();
	}
	
	/**
	 * The logged-in user's message to teamID at clientSendTime, loaded or new. Null for an illegal
	 * team ID or a zero time.
	 */
	public IMTeamMsg getUnsentTeamMsg(long teamID, long clientSendTime)
	{
		if (!IMParamJudge.isTeamIDLegal(teamID) || clientSendTime == 0)
		{
			DTLog.e("getUnsentTeamMsg teamID=" + teamID + " clientSendTime=" + clientSendTime);
			return null;
		}
		
		// This key must match the one moveUnsentTeamMsgToBeSent removes.
		String key = teamID + ":" + clientSendTime;
		IMTeamMsg teamMsg = mUnsentTeamMsgs.get(key);
		if (teamMsg == null)
		{
			teamMsg = new IMTeamMsg();
			teamMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
			teamMsg.mTeamID = teamID;
			teamMsg.mClientSendTime = clientSendTime;
			// A missing file is expected for a new message; it is cached anyway.
			teamMsg.readFromFile();
			mUnsentTeamMsgs.put(key, teamMsg);
		}
		return teamMsg;
	}
	
	/**
	 * The sent or received message with this msgid; null when it has no file.
	 */
	public IMTeamMsg getTeamMsg(long msgID)
	{
		IMTeamMsg teamMsg = mTeamMsgs.get(msgID);
		if (teamMsg == null)
		{
			teamMsg = new IMTeamMsg();
			teamMsg.mMsgID = msgID;
			// For a msgid, no file means no such message, and nothing is cached.
			if (!teamMsg.readFromFile())
			{
				DTLog.e("no file for team msg " + msgID);
				return null;
			}
			mTeamMsgs.put(msgID, teamMsg);
		}
		return teamMsg;
	}
	
	/**
	 * Called once the server gave the message its msgid: from now on it is found, and saved, by
	 * that msgid.
	 */
	public void moveUnsentTeamMsgToBeSent(IMTeamMsg teamMsg)
	{
		// mTeamMsgs is keyed by mMsgID, so the msgid must be set before this call.
		mUnsentTeamMsgs.remove(teamMsg.mTeamID + ":" + teamMsg.mClientSendTime);
		teamMsg.removeUnsentFile();
		mTeamMsgs.put(teamMsg.mMsgID, teamMsg);
	}
	
	/**
	 * A message from a team-msg push {fromuid, teamid, type, content, msgid, sendtime}; the
	 * sender's ID must be known by then. Null when the push can't be read.
	 */
	public IMTeamMsg getRecvTeamMsg(JSONObject json)
	{
		IMTeamMsg teamMsg = new IMTeamMsg();
		try
		{
			long fromUID = json.getLong("fromuid");
			// Agents are checked first, then ordinary users. An unknown sender leaves the ID
			// empty.
			teamMsg.mFromCustomUserID = IMCustomerServiceMgr.getInstance().getCustomUserID(fromUID);
			if (teamMsg.mFromCustomUserID.length() == 0)
			{
				teamMsg.mFromCustomUserID = IMUsersMgr.getInstance().getCustomUserID(fromUID);
			}
			teamMsg.mTeamMsgType = TeamMsgType.fromValue(json.getInt("type"));
			teamMsg.mTeamID = json.getLong("teamid");
			teamMsg.mContent = json.getString("content");
			teamMsg.mMsgID = json.getLong("msgid");
			teamMsg.mServerSendTime = json.getLong("sendtime");
		}
		catch (JSONException e)
		{
			DTLog.e("getRecvTeamMsg error! json=" + json);
			return null;
		}
		// An unknown type, or a team or msgid of 0, rejects the push.
		if (teamMsg.mTeamMsgType == null || teamMsg.mTeamID == 0 || teamMsg.mMsgID == 0)
		{
			DTLog.e("getRecvTeamMsg illegal json=" + json);
			return null;
		}
		teamMsg.mIsRecv = true;
		// The message is cached under its msgid, not written to a file here.
		mTeamMsgs.put(teamMsg.mMsgID, teamMsg);
		return teamMsg;
	}
}
