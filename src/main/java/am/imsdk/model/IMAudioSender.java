/*
 * Turns a spoken clip into a sent message: the recorder writes to its own file, and stopRecording
 * reads those bytes into an audio kept under a file ID, then sends that ID with the duration. The
 * fields carry state between the two calls: mRecorder is set only while recording, and mToTeamID,
 * when nonzero, makes the group the target. A start must come before stopRecording, and a second
 * start fails until the stop. Both send paths keep one order: save the message, insert and save
 * the history, notify, update the recent list, then start the upload, whose listeners mark the
 * message sent or report the error.
 */
package am.imsdk.model;

import am.a.a.b.io.AppDataStore;
import am.imsdk.action.BaseAction;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.msgsend.SendTeamFileMsgTask;
import am.imsdk.msgsend.UserMsgUploadTask;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.audio.AudioRecorder;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records one voice message at a time, to a user or to a group, and sends it as an Audio message
 * {fileID, duration} the way text is sent: saved unsent, put in the history and the recent list,
 * then uploaded. Errors are left in IMParamJudge's last error.
 */
public final class IMAudioSender
{
	/**
	 * The record callbacks come straight from stopRecording. The send callbacks come later from
	 * the upload task, and only when send was true and the recording had bytes.
	 */
	public interface OnAudioSenderListener
	{
		void onRecordSuccess();
		
		void onRecordFailure(String error);
		
		void onSendSuccess();
		
		void onSendFailure(String error);
	}
	
	private static IMAudioSender sSingleton;
	
	/**
	 * Set from a successful start until stopRecording; while it is set, any new start fails.
	 */
	private AudioRecorder mRecorder;
	private long mRecordStartTime;
	private String mToCustomUserID = "";
	/**
	 * Zero means the user path. startRecordingToUser resets it, so an earlier group target can't
	 * redirect a user recording.
	 */
	private long mToTeamID;
	
	public static IMAudioSender getInstance()
	{
		if (sSingleton == null)
		{
			sSingleton = new IMAudioSender();
		}
		return sSingleton;
	}
	
	public boolean startRecordingToUser(String toCustomUserID)
	{
		if (!startRecording())
		{
			return false;
		}
		// The target is changed only after recording really started, so a failed start keeps the
		// previous target.
		mToCustomUserID = toCustomUserID;
		mToTeamID = 0;
		return true;
	}
	
	public boolean startRecordingToGroup(String groupID)
	{
		if (!startRecording())
		{
			return false;
		}
		mToCustomUserID = "";
		mToTeamID = Long.parseLong(groupID);
		return true;
	}
	
	private boolean startRecording()
	{
		if (mRecorder != null)
		{
			IMParamJudge.setLastError("Recording already");
			return false;
		}
		AudioRecorder recorder = new AudioRecorder();
		try
		{
			recorder.startRecording();
		}
		catch (Exception e)
		{
			DTLog.e("startRecording error: " + e.getMessage());
			IMParamJudge.setLastError("Record Error");
			return false;
		}
		// Kept only once startRecording returned without throwing, so a recorder that never
		// started is never held.
		mRecorder = recorder;
		mRecordStartTime = System.currentTimeMillis();
		return true;
	}
	
	/**
	 * Stops recording, then sends the audio when send is true or drops it. False when nothing was
	 * being recorded; the outcome reaches the listener otherwise.
	 */
	public boolean stopRecording(boolean send, long timeoutSeconds, OnAudioSenderListener listener, long actionTime)
	{
		if (mRecorder == null)
		{
			IMParamJudge.setLastError("Not recording");
			return false;
		}
		// mRecorder is cleared before the file is read, so the next start works even when reading
		// fails. For the duration, 2001 ms gives (2001 + 999) / 1000 = 3 seconds, and exactly 2000
		// ms gives 2.
		AudioRecorder recorder = mRecorder;
		mRecorder = null;
		// whole seconds, rounded up
		long duration = (System.currentTimeMillis() - mRecordStartTime + 999) / 1000;
		
		// The recorder writes to a file of its own; the sound is read from it into a new audio.
		byte[] buffer = null;
		try
		{
			recorder.stopRecording();
			buffer = AppDataStore.readBytes(recorder.getFilePath());
		}
		catch (Exception e)
		{
			DTLog.e("stopRecording error: " + e.getMessage());
		}
		// The file is deleted whether or not reading worked, because the bytes, if any, now live
		// in buffer.
		new File(recorder.getFilePath()).delete();
		
		if (buffer == null || buffer.length == 0)
		{
			IMParamJudge.setLastError("Record Error");
			if (listener != null)
			{
				listener.onRecordFailure(IMParamJudge.getLastError());
			}
			// Still true, because a recording was stopped; the empty result reaches the listener
			// instead.
			return true;
		}
		if (listener != null)
		{
			listener.onRecordSuccess();
		}
		if (!send)
		{
			return true;
		}
		
		// The bytes are stored in this audio's own file before its mFileID goes into the message,
		// so the message refers to a saved file.
		IMAudio audio = IMAudiosMgr.getInstance().getAudio(buffer);
		audio.mBuffer = buffer;
		audio.saveFile();
		
		String content;
		try
		{
			// A 3-second clip gives content of the form {"fileID": <the audio's mFileID>,
			// "duration": 3}.
			content = new JSONObject().put("fileID", audio.mFileID).put("duration", duration).toString();
		}
		catch (JSONException e)
		{
			IMParamJudge.setLastError("IMSDK Error");
			if (listener != null)
			{
				listener.onSendFailure(IMParamJudge.getLastError());
			}
			return true;
		}
		
		// stopRecording takes no target, so the one stored by the last start decides which path
		// sends.
		if (mToTeamID != 0)
		{
			sendToGroup(content, timeoutSeconds, listener, actionTime);
		}
		else
		{
			sendToUser(content, timeoutSeconds, listener, actionTime);
		}
		return true;
	}
	
	private void sendToUser(String content, long timeoutSeconds, final OnAudioSenderListener listener, long actionTime)
	{
		// actionTime is both the client send time that keys the unsent message and the task's
		// startTime.
		final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(mToCustomUserID, actionTime);
		userMsg.mToCustomUserID = mToCustomUserID;
		userMsg.mContent = content;
		userMsg.mUserMsgType = IMUserMsg.UserMsgType.Audio;
		userMsg.saveFile();
		
		final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(mToCustomUserID);
		// Until the upload succeeds, the history holds the message only by its client send time;
		// replaceUnsentUserMsgToSent swaps it for the sent form.
		history.insertUnsentUserMsg(userMsg.mClientSendTime);
		history.saveFile();
		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey(), userMsg);
		
		IMPrivateRecentContacts.getInstance().insert(mToCustomUserID);
		IMPrivateRecentContacts.getInstance().saveFile();
		DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());
		
		UserMsgUploadTask task = new UserMsgUploadTask();
		task.doneEndListener = new BaseAction.ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				history.replaceUnsentUserMsgToSent(userMsg);
				history.saveFile();
				if (listener != null)
				{
					listener.onSendSuccess();
				}
				// Only the user path posts these done and failed notifications; the group path
				// reports through the listener alone.
				DTNotificationCenter.getInstance().postNotification("StopRecordingThenSendAudio", userMsg);
			}
		};
		task.failedEndListener = new BaseAction.ActionFailedEndListener()
		{
			@Override
			public void onActionFailedEnd(String error)
			{
				IMParamJudge.setLastError(error);
				if (listener != null)
				{
					listener.onSendFailure(error);
				}
				DTNotificationCenter.getInstance().postNotification("StopRecordingThenSendAudioFailed", userMsg);
			}
		};
		task.userMsg = userMsg;
		// A timeout of zero or less leaves the task's own timeoutSeconds as it is.
		if (timeoutSeconds > 0)
		{
			task.timeoutSeconds = timeoutSeconds;
		}
		task.startTime = actionTime;
		task.start();
	}
	
	private void sendToGroup(String content, long timeoutSeconds, final OnAudioSenderListener listener, long actionTime)
	{
		final IMTeamMsg teamMsg = IMTeamMsgsMgr.getInstance().getUnsentTeamMsg(mToTeamID, actionTime);
		teamMsg.mContent = content;
		teamMsg.mTeamMsgType = IMTeamMsg.TeamMsgType.Audio;
		teamMsg.saveFile();
		
		final IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistory(mToTeamID);
		history.insertUnsentTeamMsg(teamMsg.mClientSendTime);
		history.saveFile();
		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey(), teamMsg);
		
		// Recent groups are keyed by the message's group ID, the text form of mToTeamID.
		IMPrivateRecentGroups.getInstance().insert(teamMsg.getGroupID());
		IMPrivateRecentGroups.getInstance().saveFile();
		DTNotificationCenter.getInstance().postNotification("IMMyRecentGroupsDataChanged");
		
		SendTeamFileMsgTask task = new SendTeamFileMsgTask();
		task.doneEndListener = new BaseAction.ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				history.replaceUnsentTeamMsgToSent(teamMsg);
				history.saveFile();
				if (listener != null)
				{
					listener.onSendSuccess();
				}
			}
		};
		task.failedEndListener = new BaseAction.ActionFailedEndListener()
		{
			@Override
			public void onActionFailedEnd(String error)
			{
				IMParamJudge.setLastError(error);
				if (listener != null)
				{
					listener.onSendFailure(error);
				}
			}
		};
		task.teamMsg = teamMsg;
		if (timeoutSeconds > 0)
		{
			task.timeoutSeconds = timeoutSeconds;
		}
		task.startTime = actionTime;
		task.start();
	}
}
