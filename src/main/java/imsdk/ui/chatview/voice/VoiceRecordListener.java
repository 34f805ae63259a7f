package imsdk.ui.chatview.voice;

/**
 * 按住说话录音的结果回调。
 */
public interface VoiceRecordListener
{
	/**
	 * The record button was let go.
	 * 
	 * @param send false when the finger slid off the button to cancel
	 */
	void onStopRecording(boolean send);

	/**
	 * Recording or sending the clip failed.
	 */
	void onError(String error);
}
