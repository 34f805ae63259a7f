/*
 * Reads a user's locally stored chat history, keyed by custom user id, through
 * IMUserMsgHistoriesMgr. It also serves as a download-failure listener that reports to an
 * image-download callback. The count check gates getFirstChatMessage, and getChatMessage only
 * checks the index against the stored keys. Validation problems are recorded in the shared static
 * lastError, which ChatMessageFacade also writes and reads. downloadFile starts a FileDownloadTask
 * and wires three adapters to one progress listener.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.d.download.FileDownloadTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;
import imsdk.data.community.IMCommunity;
import imsdk.data.localchatmessagehistory.IMChatMessage;

public class ChatHistoryHelper implements BaseAction.ActionFailedListener
{
	private final IMCommunity.onDownloadImageListener listener;

	/**
	 * Package-visible and static, so it is shared with ChatMessageFacade. It holds only the most
	 * recent error, and no method shown here clears it.
	 */
	static String lastError;

	ChatHistoryHelper(IMCommunity.onDownloadImageListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void onActionFailed(String errorMessage)
	{
		// The listener is called without a null check, so only an instance built with a non-null
		// listener can be used as a failure listener. The failure is reported with code 1001.
		listener.onFailure(1001, errorMessage);
	}

	/**
	 * Leaves listener null. Such an instance is only suitable where onActionFailed is never
	 * called.
	 */
	public ChatHistoryHelper()
	{
		listener = null;
	}

	public static IMChatMessage getChatMessage(String customUserID, int index)
	{
		// Only a negative index sets lastError. An index past the end and a missing message are
		// just logged, and all three cases return null.
		if (index < 0)
		{
			lastError = "Illegal Index";
			DTLog.e("Illegal Index");
			return null;
		}
		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
		// The upper bound is the number of stored message keys. With 5 keys, indexes 0 to 4 are
		// valid and 5 returns null.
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
		// The count is checked first, so an illegal id or a user who is not a recent contact gives
		// null before the history is read.
		if (getChatMessageCount(customUserID) == 0)
		{
			DTLog.e("getChatMessageCount(customUserID) == 0");
			return null;
		}
		return getChatMessage(customUserID, 0);
	}

	public static long getChatMessageCount(String customUserID)
	{
		// Returns 0 both for an illegal id, which also sets lastError, and for a legal id that is
		// not in the recent contacts, so callers cannot tell those cases from an empty history.
		if (false == IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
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
			lastError = IMParamJudge.getLastError();
			return;
		}

		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
		// Validates the id but does not check recent contacts before asking the history to remove
		// its file.
		history.removeFile();
	}

	public static String getLastError()
	{
		return lastError;
	}

	public static void downloadFile(IMMyself.OnActionDownloadProgressListener listener)
	{
		FileDownloadTask task = new FileDownloadTask();
		// Uses a fixed expected length, timeout and file id. The done adapter receives the task so
		// it can read task.buffer once the download ends.
		task.mRealFileLength = 582045;
		task.timeoutSeconds = 30;
		task.fileId = "c00491677735021792154de316703732c531514bce841cfe25872";
		task.progressListener = new DownloadProgressAdapter(listener);
		task.doneEndListener = new DownloadDoneAdapter(listener, task);
		task.failedListener = new DownloadFailureAdapter(listener);
		task.start();
	}
}
