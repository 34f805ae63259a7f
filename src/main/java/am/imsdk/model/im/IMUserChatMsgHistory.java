package am.imsdk.model.im;

import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.t.DTTool;
import am.sdk.io.file.base.BaseLocalFile;

import java.util.ArrayList;

/**
 * The logged-in user's chat with one user: message keys, newest first. "u" plus the client send
 * time keys a message still unsent, "s" plus the msgid one sent or received.
 */
public class IMUserChatMsgHistory extends BaseLocalFile
{
	public ArrayList<String> mAryUserMsgKeys = new ArrayList<String>();
	
	private transient String mCustomUserID;
	
	public IMUserChatMsgHistory(String customUserID)
	{
		mLevel = 2;
		mCustomUserID = customUserID;
	}
	
	@Override
	public final boolean generateLocalFullPath()
	{
		if (mCustomUserID == null || mCustomUserID.length() == 0)
		{
			return false;
		}
		// The file is named by a hash of the user ID, so any characters in the ID still give a
		// valid name.
		mLocalFileName = DTTool.getMD5String(mCustomUserID);
		return true;
	}
	
	public final int getCount()
	{
		return mAryUserMsgKeys.size();
	}
	
	/**
	 * Null for an index out of range or a message whose file is gone.
	 */
	public final IMUserMsg getUserMsg(int index)
	{
		if (index < 0 || index >= mAryUserMsgKeys.size())
		{
			return null;
		}
		String key = mAryUserMsgKeys.get(index);
		// A key is one letter then a number: "u1700" gives 1700. A malformed key throws
		// NumberFormatException.
		long value = Long.parseLong(key.substring(1));
		if (key.charAt(0) == 'u')
		{
			// Unsent messages are found by this history's user and the time.
			return IMUserMsgsMgr.getInstance().getUnsentUserMsg(mCustomUserID, value);
		}
		return IMUserMsgsMgr.getInstance().getUserMsg(value);
	}
	
	public final void insertUnsentUserMsg(long clientSendTime)
	{
		mAryUserMsgKeys.add(0, "u" + clientSendTime);
	}
	
	/**
	 * Keys the unsent entry with the same client send time by the message's msgid.
	 */
	public final void replaceUnsentUserMsgToSent(IMUserMsg userMsg)
	{
		// Only the first key with this time is replaced. A time not in the list changes nothing.
		int index = mAryUserMsgKeys.indexOf("u" + userMsg.mClientSendTime);
		if (index >= 0)
		{
			mAryUserMsgKeys.set(index, "s" + userMsg.mMsgID);
		}
	}
	
	public final void removeUnsentUserMsgWithClientSendTime(long clientSendTime)
	{
		// This removes only the first matching key.
		mAryUserMsgKeys.remove("u" + clientSendTime);
	}
	
	public final void insertRecvUserMsg(IMUserMsg userMsg)
	{
		mAryUserMsgKeys.add(0, "s" + userMsg.mMsgID);
	}
	
	/**
	 * Posted, with the message, when one is added.
	 */
	public final String getNewMsgNotificationKey()
	{
		// getSimpleName differs for IMUserCustomMsgHistory, so custom and chat histories post
		// different keys.
		return getClass().getSimpleName() + "NewMsg:" + mCustomUserID;
	}
	
	/**
	 * Empties the history and deletes its file.
	 */
	@Override
	public final void removeFile()
	{
		// The keys are cleared too, so the cached instance matches the deleted file.
		mAryUserMsgKeys.clear();
		super.removeFile();
	}
}
