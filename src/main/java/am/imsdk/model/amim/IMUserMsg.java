package am.imsdk.model.amim;

import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;
import am.sdk.io.file.base.BaseLocalFile;

import imsdk.data.localchatmessagehistory.IMChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户消息
 * <p>
 * One message between two users, saved in the logged-in user's folder. An unsent message's file
 * is named by recipient and client send time; once the server gave it a msgid, by that msgid.
 * Photo and audio content is JSON {fileID, width, height} or {fileID, duration}; the *FileText
 * types carry the ID of the uploaded text file as their whole content.
 * </p>
 */
public final class IMUserMsg extends BaseLocalFile
{
	/**
	 * 消息类型, sent as its int value
	 */
	public enum UserMsgType
	{
		/**
		 * These numbers are what is sent. Renumbering changes how existing peers read each type.
		 */
		Unit(0),
		Normal(1),
		Photo(2),
		Audio(3),
		Custom(4),
		CustomViewText(5),
		NormalFileText(6),
		CustomFileText(7),
		CustomViewFileText(8),
		System(9),
		IMSDKNotice(10),
		IMSDKBlacklist(11),
		IMSDKFriendRequest(12),
		IMSDKAgreeToFriendRequest(13),
		IMSDKRejectToFriendRequest(14),
		IMSDKGroupNoticeBeAdded(15),
		IMSDKGroupNoticeBeRemoved(16);
		
		private final int value;
		
		private UserMsgType(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
		
		/**
		 * Null for a value no type has.
		 */
		public static UserMsgType fromValue(int value)
		{
			for (UserMsgType type : values())
			{
				if (type.value == value)
				{
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * The message an IMChatMessage under construction wraps.
	 */
	public static IMUserMsg sCreatingUserMsg;
	
	public UserMsgType mUserMsgType;
	public String mContent = "";
	public String mFromCustomUserID = "";
	public String mToCustomUserID = "";
	public long mClientSendTime;
	public long mServerSendTime;
	public long mMsgID;
	
	/**
	 * 1 sending or receiving, 0 done, -1 failed
	 */
	public int mStatus;
	public boolean mIsRecv;
	
	/**
	 * Not saved: a received photo's download progress ("progress", 0 to 1).
	 */
	public transient JSONObject mExtraData;
	
	private transient boolean mShowMsgTime;
	private transient IMChatMessage mUserChatMessage;
	
	public IMUserMsg()
	{
		mLevel = 2;
	}
	
	@Override
	public final boolean generateLocalFullPath()
	{
		// With a msgid the file name no longer depends on recipient or time, so the unsent file is
		// left under its old name.
		if (mMsgID != 0)
		{
			mLocalFileName = String.valueOf(mMsgID);
			return true;
		}
		// Without a recipient or a time there is no name to use, and the path cannot be made.
		if (mToCustomUserID == null || mToCustomUserID.length() == 0 || mClientSendTime == 0)
		{
			return false;
		}
		// The name comes from recipient and time: two unsent messages to one user differ only by
		// client send time.
		mLocalFileName = DTTool.getMD5String("unsent:" + mToCustomUserID + ":" + mClientSendTime);
		return true;
	}
	
	/**
	 * Deletes the file the message had before it got a msgid.
	 */
	final void removeUnsentFile()
	{
		long msgID = mMsgID;
		// With mMsgID at 0, generateLocalFullPath yields the unsent name. The msgid is put back
		// right after.
		mMsgID = 0;
		removeFile();
		mMsgID = msgID;
	}
	
	public final long getFromUID()
	{
		return getUID(mFromCustomUserID);
	}
	
	public final long getToUID()
	{
		return getUID(mToCustomUserID);
	}
	
	private static long getUID(String customUserID)
	{
		// Customer-service agents are looked up first, then ordinary users; 0 from both means
		// unknown.
		long uid = IMCustomerServiceMgr.getInstance().getUID(customUserID);
		if (uid == 0)
		{
			uid = IMUsersMgr.getInstance().getUID(customUserID);
		}
		return uid;
	}
	
	/**
	 * The "fileID" in a photo's or audio's content; the whole content for other types.
	 */
	public final String getFileID()
	{
		if (mUserMsgType != UserMsgType.Photo && mUserMsgType != UserMsgType.Audio)
		{
			return mContent;
		}
		try
		{
			// A missing "fileID" throws JSONException, so it gives "" too.
			return new JSONObject(mContent).getString("fileID");
		}
		catch (JSONException e)
		{
			DTLog.e("getFileID error! mContent=" + mContent);
			return "";
		}
	}
	
	public final void setFileID(String fileID)
	{
		if (mUserMsgType != UserMsgType.Photo && mUserMsgType != UserMsgType.Audio)
		{
			mContent = fileID;
			return;
		}
		try
		{
			JSONObject jsonObject = new JSONObject(mContent);
			// Other fields such as width, height or duration are kept.
			jsonObject.put("fileID", fileID);
			mContent = jsonObject.toString();
		}
		catch (JSONException e)
		{
			// On content that does not parse, mContent is left unchanged.
			DTLog.e("setFileID error! mContent=" + mContent);
		}
	}
	
	/**
	 * Seconds, from an audio's content; 0 for other types.
	 */
	public final long getAudioDuration()
	{
		if (mUserMsgType != UserMsgType.Audio)
		{
			return 0;
		}
		try
		{
			// optLong gives 0 when "duration" is missing.
			return new JSONObject(mContent).optLong("duration");
		}
		catch (JSONException e)
		{
			DTLog.e("getAudioDuration error! mContent=" + mContent);
			return 0;
		}
	}
	
	public final boolean isShowMsgTime()
	{
		return mShowMsgTime;
	}
	
	public final void setShowMsgTime(boolean showMsgTime)
	{
		mShowMsgTime = showMsgTime;
	}
	
	/**
	 * Stays the same while the message is sent, so a row can wait for it.
	 */
	public final String getSendStatusChangedNotificationKey()
	{
		// This is keyed by recipient and client send time, not the msgid, which only exists after
		// sending.
		return "IMUserMsgSendStatusChanged:" + mToCustomUserID + ":" + mClientSendTime;
	}
	
	/**
	 * The public view of this message, made once.
	 */
	public final IMChatMessage getUserChatMessage()
	{
		if (mUserChatMessage == null)
		{
			// The IMChatMessage constructor takes its message from sCreatingUserMsg, so it must be
			// set before and cleared after.
			sCreatingUserMsg = this;
			mUserChatMessage = new IMChatMessage();
			sCreatingUserMsg = null;
		}
		return mUserChatMessage;
	}
}
