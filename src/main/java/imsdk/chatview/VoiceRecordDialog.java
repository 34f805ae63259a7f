/*
 * Shows the record prompt as a titleless dialog with an image over one line of text. The touch
 * listener switches it between a recording state and a cancel state. Each switch reads the chat
 * view's mRecordingImageName, mRecordingImageNums and mRecordCancleImageResId again, so changes to
 * them appear at the next switch.
 */
package imsdk.chatview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import imsdk.image.ResourceIdHelper;

/**
 * 录音时的提示框：录音中显示音量图标，上滑取消时显示取消图标。
 * The pictures are the chat view's setRecordingImage / setRecordCancleImage ones, else the SDK's.
 */
public final class VoiceRecordDialog extends Dialog
{
	private final BaseChatView mChatView;

	private final ImageView mImageView;

	private final TextView mTextView;

	public VoiceRecordDialog(BaseChatView chatView)
	{
		super(chatView.getContext());
		
		mChatView = chatView;
		
		Context context = chatView.getContext();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A touch outside the dialog does not close it.
		setCanceledOnTouchOutside(false);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		
		// 16 dp in pixels, e.g. 32 px at density 2.0.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		
		mImageView = new ImageView(context);
		mTextView = new TextView(context);
		mTextView.setGravity(Gravity.CENTER);
		
		layout.addView(mImageView);
		layout.addView(mTextView);
		setContentView(layout);
	}

	/**
	 * Shows the dialog as recording: the volume pictures prefix1..prefixN in turn.
	 */
	public void showRecording()
	{
		Context context = getContext();
		Drawable drawable;
		
		// Both must be set. Name "rec" with 3 frames gives rec1, rec2 and rec3 at 200 ms each,
		// looping.
		if (mChatView.mRecordingImageName != null && mChatView.mRecordingImageNums > 0) {
			AnimationDrawable animation = new AnimationDrawable();
			
			for (int i = 1; i <= mChatView.mRecordingImageNums; i++) {
				animation.addFrame(context.getResources().getDrawable(
						ResourceIdHelper.getResourceId(context, "drawable", mChatView.mRecordingImageName + i)), 200);
			}
			
			animation.setOneShot(false);
			drawable = animation;
		}
		
		else {
			drawable = context.getResources().getDrawable(
					ResourceIdHelper.getResourceId(context, "drawable", "im_record_recording"));
		}
		
		mImageView.setImageDrawable(drawable);
		mTextView.setText("手指上滑，取消发送");
		
		// This is called again when the finger returns from cancel mode, so the dialog is shown
		// only when hidden.
		if (!isShowing()) {
			show();
		}
		
		// Started after show(), so the frames run with the dialog on screen.
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}

	/**
	 * Shows the dialog as "let go to cancel".
	 */
	public void showCancel()
	{
		// 0 or below means no custom cancel image.
		if (mChatView.mRecordCancleImageResId > 0) {
			mImageView.setImageResource(mChatView.mRecordCancleImageResId);
		}
		
		else {
			mImageView.setImageResource(ResourceIdHelper.getResourceId(getContext(), "drawable", "im_record_cancel"));
		}
		
		mTextView.setText("松开手指，取消发送");
		
		if (!isShowing()) {
			show();
		}
	}
}
