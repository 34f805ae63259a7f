/*
 * Drives hold-to-talk on the record button. A press asks the chat view to start recording and, if
 * it did, shows the record dialog. Dragging above the button switches the dialog to cancel mode
 * and back. Lifting or cancelling dismisses the dialog and tells the chat view whether to send.
 */
package imsdk.chatview;

import android.view.MotionEvent;
import android.view.View;

/**
 * 按住说话：按下开始录音并弹出录音框，上滑到按钮外取消，松开发送。
 */
final class RecordBtnTouchListener implements View.OnTouchListener
{
	private final BaseChatView mChatView;

	private boolean mRecording;

	private boolean mCancel;

	RecordBtnTouchListener(BaseChatView chatView)
	{
		mChatView = chatView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			v.setPressed(true);
			mCancel = false;
			// MOVE, UP and CANCEL act only when this returned true.
			mRecording = mChatView.onStartRecording();
			
			if (mRecording) {
				mChatView.mVoiceRecordDialog.showRecording();
			}
			break;
			
		case MotionEvent.ACTION_MOVE: {
			
			// Above the button's top edge the release cancels.
			boolean cancel = event.getY() < 0;
			
			// Redraws the dialog only when the finger crosses the top edge.
			if (mRecording && cancel != mCancel) {
				mCancel = cancel;
				
				if (cancel) {
					mChatView.mVoiceRecordDialog.showCancel();
				} else {
					mChatView.mVoiceRecordDialog.showRecording();
				}
			}
		}
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			
			v.setPressed(false);
			
			if (mRecording) {
				mRecording = false;
				mChatView.mVoiceRecordDialog.dismiss();
				// Sends only on a real lift outside cancel mode. ACTION_CANCEL always discards.
				mChatView.onStopRecording(!mCancel && event.getAction() == MotionEvent.ACTION_UP);
			}
			break;
			
		default:
			break;
		}
		
		// Consuming every event keeps this gesture's later events coming here.
		return true;
	}
}
