/*
 * Plays one audio file at a time through MediaPlayer. Each startPlayback first releases any
 * previous player, then builds a new one, attaches the stored completion listener, and prepares
 * and starts it synchronously. All public methods lock on the instance, so start, stop and
 * listener changes do not interleave.
 */
package imsdk.audio;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * 语音播放器
 */
public final class AudioPlayer {

	private MediaPlayer player = null;

	private MediaPlayer.OnCompletionListener listener = null;

	/**
	 * 开始播放
	 * 
	 * @param filePath
	 * @throws Exception
	 */
	public synchronized void startPlayback(String filePath) throws Exception {
		
		try {
			if (player != null) {
				releasePlayer();
			}

			try 
			{
				player = new MediaPlayer();

				// The listener is read only here, so setOnCompletionListener affects the next
				// playback, not the current one.
				if (listener != null) {
					player.setOnCompletionListener(listener);
				}

				File file = new File(filePath);

				if (file.exists()) 
				{
					player.setDataSource(filePath);
					player.prepare();
					player.start();
				} 
				else 
				{
					throw new Exception("err_unknown");
				}

			} catch (IOException e) {
				throw new Exception("err_unknown");
			}
			
		} catch (Exception ex) {
			throw ex;
		}
	}

	private synchronized MediaPlayer getPlayer() {
		return player;
	}

	public synchronized void stopPlayback() {
		releasePlayer();
	}

	/**
	 * 设置监听器 如果监听器不为空，则在放音结束后，会做出相应的操作
	 * 
	 * @param l
	 */
	public synchronized void setOnCompletionListener(
			MediaPlayer.OnCompletionListener l) {
		listener = l;
	}

	private synchronized void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
