package am.imsdk.model;

import am.imsdk.action.BaseAction;
import am.imsdk.d.download.FileDownloadTask;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.t.DTLog;

import android.media.MediaPlayer;

import imsdk.audio.AudioPlayer;

/**
 * Plays one audio message at a time. An audio not on this device yet is downloaded first; the
 * listener is told when playing ends, or with null when it could not start.
 */
public final class IMAudioPlayer
{
	private static IMAudioPlayer sSingleton;
	
	private final AudioPlayer mPlayer = new AudioPlayer();
	
	/**
	 * The download whose audio plays when it ends; null when none is wanted any more.
	 */
	private FileDownloadTask mDownloadTask;
	
	public static IMAudioPlayer getInstance()
	{
		if (sSingleton == null)
		{
			sSingleton = new IMAudioPlayer();
		}
		return sSingleton;
	}
	
	public void play(IMUserMsg userMsg, MediaPlayer.OnCompletionListener listener)
	{
		play(userMsg.getFileID(), listener);
	}
	
	public void play(IMTeamMsg teamMsg, MediaPlayer.OnCompletionListener listener)
	{
		play(teamMsg.getFileID(), listener);
	}
	
	/**
	 * Stops playing, and drops a download still running.
	 */
	public void stop()
	{
		// Clearing mDownloadTask makes a running download's listeners ignore its end, so a stopped
		// or replaced audio never starts.
		mDownloadTask = null;
		mPlayer.stopPlayback();
	}
	
	private void play(final String fileID, final MediaPlayer.OnCompletionListener listener)
	{
		// Starting a new audio always stops the current one first, so at most one plays.
		stop();
		
		final IMAudio audio = IMAudiosMgr.getInstance().getAudio(fileID);
		if (audio.isLocalFileExist())
		{
			startPlayback(audio, listener);
			return;
		}
		
		final FileDownloadTask task = new FileDownloadTask();
		task.fileId = fileID;
		task.doneEndListener = new BaseAction.ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				// A download superseded by stop() or a later play() ends here without playing.
				if (mDownloadTask != task)
				{
					return;
				}
				mDownloadTask = null;
				// The downloaded bytes are saved so the next play finds the local file.
				audio.mBuffer = task.buffer;
				audio.saveFile();
				startPlayback(audio, listener);
			}
		};
		task.failedEndListener = new BaseAction.ActionFailedEndListener()
		{
			@Override
			public void onActionFailedEnd(String error)
			{
				if (mDownloadTask != task)
				{
					return;
				}
				mDownloadTask = null;
				DTLog.e("audio download failed: " + error + " fileID=" + fileID);
				if (listener != null)
				{
					// A null completion signals a failed start, not a finished playback.
					listener.onCompletion(null);
				}
			}
		};
		// Set before start(), so a download that ends at once still matches.
		mDownloadTask = task;
		task.start();
	}
	
	private void startPlayback(IMAudio audio, MediaPlayer.OnCompletionListener listener)
	{
		// The listener is set before starting so it is in place when playback ends.
		mPlayer.setOnCompletionListener(listener);
		try
		{
			mPlayer.startPlayback(audio.getLocalFullPath());
		}
		catch (Exception e)
		{
			DTLog.e("startPlayback error: " + e.getMessage() + " fileID=" + audio.mFileID);
			if (listener != null)
			{
				listener.onCompletion(null);
			}
		}
	}
}
