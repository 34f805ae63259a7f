package am.imsdk.model.amimteam;

import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;
import am.sdk.io.file.base.BaseLocalFile;

import imsdk.data.recentgroups.IMGroupChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群消息
 * <p>
 * One message in a team, saved in the logged-in user's folder: while unsent under team and client
 * send time, then under its msgid. Content follows IMUserMsg: photo {fileID, width, height}, audio
 * {fileID, duration}, *FileText the uploaded text's file ID.
 * </p>
 */
public final class IMTeamMsg extends BaseLocalFile
{
	/**
	 * 消息类型, sent as its int value
	 */
	public enum TeamMsgType
	{
		/**
		 * The numbers match IMUserMsg.UserMsgType where a type exists in both; 5, 8 and 10 to 16
		 * are absent here.
		 */
		Unit(0),
		Normal(1),
		Photo(2),
		Audio(3),
		Custom(4),
		NormalFileText(6),
		CustomFileText(7),
		System(9),
		IMSDKGroupInfoUpdate(20),
		IMSDKGroupNewUser(21),
		IMSDKGroupUserRemoved(22),
		IMSDKGroupDeleted(23),
		IMSDKGroupQuit(24);
		
		private final int value;
		
		private TeamMsgType(int value)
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
		public static TeamMsgType fromValue(int value)
		{
			for (TeamMsgType type : values())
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
	 * The message an IMGroupChatMessage under construction wraps.
	 */
	public static IMTeamMsg sCreatingTeamMsg;
	
	public TeamMsgType mTeamMsgType;
	public long mTeamID;
	public String mContent = "";
	public String mFromCustomUserID = "";
	public long mClientSendTime;
	public long mServerSendTime;
	public long mMsgID;
	
	/**
	 * 1 sending or receiving, 0 done, -1 failed
	 */
	public int mStatus;
	public boolean mIsRecv;
	
	/**
	 * Not saved: whether the chat row shows the time.
	 */
	public transient boolean showMsgTime;
	
	private transient IMGroupChatMessage mGroupChatMessage;
	
	public IMTeamMsg()
	{
		mLevel = 2;
	}
	
	@Override
	public final boolean generateLocalFullPath()
	{
		// Once a msgid exists, the file is named by it, and the unsent file keeps its old name.
		if (mMsgID != 0)
		{
			mLocalFileName = String.valueOf(mMsgID);
			return true;
		}
		// Without a team or a time there is no name to use.
		if (mTeamID == 0 || mClientSendTime == 0)
		{
			return false;
		}
		// Two unsent messages in one team differ only by client send time.
		mLocalFileName = DTTool.getMD5String("unsent:" + mTeamID + ":" + mClientSendTime);
		return true;
	}
	
	/**
	 * Deletes the file the message had before it got a msgid.
	 */
	final void removeUnsentFile()
	{
		long msgID = mMsgID;
		// With mMsgID at 0, generateLocalFullPath yields the unsent name. The msgid is restored
		// after.
		mMsgID = 0;
		removeFile();
		mMsgID = msgID;
	}
	
	public final String getGroupID()
	{
		// For team 1234 this gives "1234", which isGroupIDLegal accepts.
		return String.valueOf(mTeamID);
	}
	
	public final long getFromUID()
	{
		// Agents are looked up before ordinary users; 0 means the sender is unknown.
		long uid = IMCustomerServiceMgr.getInstance().getUID(mFromCustomUserID);
		if (uid == 0)
		{
			uid = IMUsersMgr.getInstance().getUID(mFromCustomUserID);
		}
		return uid;
	}
	
	/**
	 * The "fileID" in a photo's or audio's content; the whole content for other types.
	 */
	public final String getFileID()
	{
		if (mTeamMsgType != TeamMsgType.Photo && mTeamMsgType != TeamMsgType.Audio)
		{
			return mContent;
		}
		try
		{
			// A missing "fileID" also throws, giving "".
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
		if (mTeamMsgType != TeamMsgType.Photo && mTeamMsgType != TeamMsgType.Audio)
		{
			mContent = fileID;
			return;
		}
		try
		{
			JSONObject jsonObject = new JSONObject(mContent);
			// Width, height or duration already in the content are kept.
			jsonObject.put("fileID", fileID);
			mContent = jsonObject.toString();
		}
		catch (JSONException e)
		{
			DTLog.e("setFileID error! mContent=" + mContent);
		}
	}
	
	/**
	 * Seconds, from an audio's content; 0 for other types.
	 */
	public final long getAudioDuration()
	{
		if (mTeamMsgType != TeamMsgType.Audio)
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
	
	/**
	 * Stays the same while the message is sent, so a row can wait for it.
	 */
	public final String getSendStatusChangedNotificationKey()
	{
		// The key uses team and client send time because the msgid only exists after sending.
		return "IMTeamMsgSendStatusChanged:" + mTeamID + ":" + mClientSendTime;
	}
	
	/**
	 * The public view of this message, made once.
	 */
	public final IMGroupChatMessage getGroupChatMessage()
	{
		if (mGroupChatMessage == null)
		{
			// The IMGroupChatMessage constructor takes its message from sCreatingTeamMsg, so it is
			// set just around the call.
			sCreatingTeamMsg = this;
			mGroupChatMessage = new IMGroupChatMessage();
			sCreatingTeamMsg = null;
		}
		return mGroupChatMessage;
	}
}
