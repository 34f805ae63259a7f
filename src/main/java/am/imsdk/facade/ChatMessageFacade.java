/*
 * Static chat-history accessors with the same behaviour as the static methods in
 * ChatHistoryHelper. Errors are written to and read from ChatHistoryHelper.lastError, so both
 * classes report the same last error. getFirstChatMessage delegates to ChatHistoryHelper, while
 * the other methods repeat its logic inline.
 */
package am.imsdk.facade;

import am.imsdk.d.download.FileDownloadTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;
import imsdk.data.localchatmessagehistory.IMChatMessage;

public final class ChatMessageFacade
{
    private static String lastError;
    
	public static IMChatMessage getChatMessage(String customUserID, int index)
	{
		if (index < 0)
		{
			// The error goes into the static field shared with ChatHistoryHelper, which
			// getLastError below returns.
			ChatHistoryHelper.lastError = "Illegal Index";
			DTLog.e("Illegal Index");
			return null;
		}
		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
		// The index must be below the number of stored message keys; with 3 keys, index 3 returns
		// null and only logs.
		if (index >= history.mAryUserMsgKeys.size())
		{
			DTLog.e("index >= history.mAryUserMsgKeys.size() customUserID=" + customUserID + " index=" + index);
			return null;
		}

		IMUserMsg userMsg = history.getUserMsg(index);
		if (userMsg == null)
		{
			DTLog.e("userMsg == null , customUserID=" + customUserID + " index=" + index);
			return null;
		}

		return userMsg.getUserChatMessage();
	}

	public static IMChatMessage getFirstChatMessage(String customUserID)
	{
		// Both the emptiness check and the lookup of index 0 go through ChatHistoryHelper, so its
		// validation and recent-contacts check apply.
		if (ChatHistoryHelper.getChatMessageCount(customUserID) == 0)
		{
			DTLog.e("getChatMessageCount(customUserID) == 0");
			return null;
		}
		return ChatHistoryHelper.getChatMessage(customUserID, 0);
	}
	
	public static long getChatMessageCount(String customUserID)
	{
		if (false == IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			// Returns 0 for an illegal id after recording the validator's error, and also for a
			// legal id that is not a recent contact.
			ChatHistoryHelper.lastError = IMParamJudge.getLastError();
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
			return 0;
		}

		if (false == IMPrivateRecentContacts.getInstance().contains(customUserID))
		{
			DTLog.e("!IMPrivateRecentContacts.getInstance().contains(customUserID)");
			return 0;
		}

		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
		return history.mAryUserMsgKeys.size();
	}
	
	public static void removeChatHistory(String customUserID)
	{
		if (false == IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			ChatHistoryHelper.lastError = IMParamJudge.getLastError();
			return;
		}

		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
		history.removeFile();
	}
	
	public static String getLastError()
	{
		// Returns the shared ChatHistoryHelper error, not the private field declared in this
		// class.
		return ChatHistoryHelper.lastError;
	}
	
	public static void downloadFile(IMMyself.OnActionDownloadProgressListener listener)
	{
		// Starts the same fixed download as ChatHistoryHelper.downloadFile, with the same length,
		// timeout, file id and adapters.
		FileDownloadTask task = new FileDownloadTask();
		task.mRealFileLength = 582045;
		task.timeoutSeconds = 30;
		task.fileId = "c00491677735021792154de316703732c531514bce841cfe25872";
		task.progressListener = new DownloadProgressAdapter(listener);
		task.doneEndListener = new DownloadDoneAdapter(listener, task);
		task.failedListener = new DownloadFailureAdapter(listener);
		task.start();
	}
}
