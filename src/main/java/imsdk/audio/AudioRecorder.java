/*
 * Records microphone audio into a fresh local file. startRecording asks IMAudiosMgr for a new
 * audio entry's path, configures a MediaRecorder if none exists, and prepares and starts it;
 * stopRecording stops and releases it. getFilePath then returns the path of the latest recording.
 * Setup and prepare failures are rethrown as Exceptions carrying short error codes.
 */
package imsdk.audio;

import am.imsdk.model.serverfile.audio.IMAudiosMgr;

import android.media.MediaRecorder;
import android.os.Build;

import java.io.IOException;

/**
 * 语音录制器
 */
public final class AudioRecorder {
	private static String tag;

	private MediaRecorder recorder = null;

	private String filePath = null;

	/***
	 * 初始化录音器，并开始录音
	 */
	public synchronized void startRecording() throws Exception {

		try 
		{	
			// 分配语音文件对象，以准备录音
			filePath = IMAudiosMgr.getInstance().getAudio((byte[]) null).getLocalFullPath();
			
			if (recorder == null)
			{
				try
				{
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

					// API 16 and below use AMR_NB output; newer levels use the AAC_ADTS container,
					// and the encoder below matches each.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
					{
						recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			        }
			        else
			        {
			        	recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			        }
					
					
					// MediaRecorder needs the output format set before the output file and
					// encoder, so this order must be kept.
					recorder.setOutputFile(filePath);
					recorder.setAudioEncoder(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ? MediaRecorder.AudioEncoder.AMR_NB
							: MediaRecorder.AudioEncoder.AAC);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					throw new Exception("err_unknown_startRecorder");
				}
			}

			// Only an IOException from prepare is mapped to an error code; other exceptions from
			// prepare or start pass through unchanged.
			try {
				recorder.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				throw new Exception("err_unknown_prepare");
			}

			recorder.start();
		} 
		catch (Exception e) 
		{
			throw e;
		}
	}

	public synchronized void stopRecording() throws Exception 
	{
		releaseRecorder();
	}

	private synchronized MediaRecorder getRecorder() 
	{
		return recorder;
	}

	public String getFilePath() 
	{
		return filePath;
	}

	private synchronized void releaseRecorder() throws Exception 
	{
		try 
		{
			// With no recorder this returns without error, so stopping twice is harmless.
			if (recorder != null) 
			{
				try 
				{
					// stop() throws if no audio was captured; the recorder is released and
					// cleared all the same.
					recorder.stop();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					throw new Exception("err_unknown_stopRecording");
				}
				finally
				{
					recorder.release();
					recorder = null;
				}
			}
		}
		catch (Exception e) 
		{
			throw e;
		}
	}
}
