package am.imsdk.model.imteam;

import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.sdk.io.file.base.BaseLocalFile;

import java.util.ArrayList;

/**
 * One team's chat as the logged-in user has it: message keys, oldest first. "u" plus the client
 * send time keys a message still unsent, "s" plus the msgid one sent or received.
 */
public final class IMTeamChatMsgHistory extends BaseLocalFile
{
	public ArrayList<String> mAryTeamMsgKeys = new ArrayList<String>();
	
	/**
	 * Marked transient; the file name already carries the team ID.
	 */
	private transient long mTeamID;
	
	public IMTeamChatMsgHistory(long teamID)
	{
		// Set before any read or save of the file.
		mLevel = 2;
		mTeamID = teamID;
	}
	
	@Override
	public final boolean generateLocalFullPath()
	{
		// Team ID 0 gives no file name.
		if (mTeamID == 0)
		{
			return false;
		}
		mLocalFileName = String.valueOf(mTeamID);
		return true;
	}
	
	public final int getCount()
	{
		return mAryTeamMsgKeys.size();
	}
	
	/**
	 * Null for an index out of range or a message whose file is gone.
	 */
	public final IMTeamMsg getTeamMsg(int index)
	{
		if (index < 0 || index >= mAryTeamMsgKeys.size())
		{
			return null;
		}
		String key = mAryTeamMsgKeys.get(index);
		// The first character tells the kind and the rest is the number: "s12345" gives msgid
		// 12345, "u1700" gives client send time 1700.
		long value = Long.parseLong(key.substring(1));
		if (key.charAt(0) == 'u')
		{
			return IMTeamMsgsMgr.getInstance().getUnsentTeamMsg(mTeamID, value);
		}
		return IMTeamMsgsMgr.getInstance().getTeamMsg(value);
	}
	
	public final void insertUnsentTeamMsg(long clientSendTime)
	{
		// Appended, so the list is in the order entries were added locally.
		mAryTeamMsgKeys.add("u" + clientSendTime);
	}
	
	/**
	 * Keys the unsent entry with the same client send time by the message's msgid.
	 */
	public final void replaceUnsentTeamMsgToSent(IMTeamMsg teamMsg)
	{
		// Only the first entry with that client send time is rekeyed; with none, nothing changes.
		int index = mAryTeamMsgKeys.indexOf("u" + teamMsg.mClientSendTime);
		if (index >= 0)
		{
			mAryTeamMsgKeys.set(index, "s" + teamMsg.mMsgID);
		}
	}
	
	public final void insertRecvTeamMsg(IMTeamMsg teamMsg)
	{
		mAryTeamMsgKeys.add("s" + teamMsg.mMsgID);
	}
	
	/**
	 * Posted when a message is added.
	 */
	public final String getNewMsgNotificationKey()
	{
		return "IMTeamChatMsgHistoryNewMsg:" + mTeamID;
	}
}
