package imsdk.views;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import imsdk.chat.UserChatAdapter;
import imsdk.chatview.BaseChatView;
import imsdk.chatview.VoiceRecordDialog;
import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

/**
 * 与一个用户聊天的界面：消息列表、文字和表情输入、图片和语音。
 * Put it in an Activity's layout (or build it with an Activity), then call setCustomUserID with
 * the other user's ID; the adapter setters of BaseChatView work from then on. The Activity passes
 * its onActivityResult on to this view for the photo buttons.
 */
public class IMChatView extends BaseChatView
{
	/**
	 * Fills the container of a custom-view message (IMMyselfCustomMessage) with its content.
	 */
	public interface OnChatCustomChatViewInitListener
	{
		void onInitView(IMCustomRView view, String content);
	}

	/**
	 * Fills the container of a custom tips row with its content.
	 */
	public interface OnChatCustomTipsViewInitListener
	{
		void onInitView(IMCustomLView view, String content);
	}

	public interface OnHeadPhotoClickListener
	{
		void onClick(View v, String customUserID);
	}

	/**
	 * Kept here because the adapter may not exist yet; setCustomUserID hands it over when it
	 * creates the adapter.
	 */
	private OnHeadPhotoClickListener mHeadPhotoClickListener;

	// refreshes the list when a message is added to the history or a picture arrives
	private final Observer mRefreshObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data)
		{
			// Messages from other chats are ignored. Any other notification, such as a received
			// bitmap, always refreshes.
			if (data instanceof IMUserMsg && !mCustomUserID.equals(((IMUserMsg) data).mFromCustomUserID)
					&& !mCustomUserID.equals(((IMUserMsg) data).mToCustomUserID)) {
				return;
			}
			
			mAdapter.notifyDataSetChanged();
			// Scrolls to the newest message after each refresh.
			mListView.setSelection(mAdapter.getCount() - 1);
		}
	};

	public IMChatView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// A view inflated from a layout has no user yet and shows nothing until setCustomUserID is
		// called.
		mVoiceRecordDialog = new VoiceRecordDialog(this);
	}

	public IMChatView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mVoiceRecordDialog = new VoiceRecordDialog(this);
	}

	public IMChatView(Activity activity, String customUserID)
	{
		super(activity);
		mVoiceRecordDialog = new VoiceRecordDialog(this);
		setCustomUserID(customUserID);
	}

	/**
	 * Shows the chat with this user; false when the ID is not legal.
	 */
	public boolean setCustomUserID(String customUserID)
	{
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			return false;
		}
		
		// Stop first: the new-message key depends on the user ID, so the old registration must go
		// before the ID changes.
		stopObserving();
		mCustomUserID = customUserID;
		
		if (mAdapter == null) {
			// The adapter is made only once; later calls just switch its user.
			mAdapter = new UserChatAdapter(this, getActivity(), mGifEmotionUtils, mIDs, mUserNameVisible,
					mUserMainPhotoVisible, mUserMainPhotoCornerRadius, mOnChatViewTouchListener, customUserID);
			mAdapter.setHeadPhotoClickListener(mHeadPhotoClickListener);
			mListView.setAdapter(mAdapter);
		}
		
		else {
			((UserChatAdapter) mAdapter).setCustomUserID(customUserID);
			mAdapter.notifyDataSetChanged();
		}
		
		mListView.setSelection(mAdapter.getCount() - 1);
		
		// Observe only while attached. Otherwise onAttachedToWindow starts observing later, and
		// detaching stops it.
		if (getWindowToken() != null) {
			startObserving();
		}
		
		return true;
	}

	public String getCustomUserID()
	{
		return mCustomUserID;
	}

	public void setOnHeadPhotoClickListener(OnHeadPhotoClickListener listener)
	{
		mHeadPhotoClickListener = listener;
		
		if (mAdapter != null) {
			// Passes the listener on at once when the adapter already exists.
			mAdapter.setHeadPhotoClickListener(listener);
		}
	}

	@Override
	protected boolean onSendText(String text)
	{
		// false tells the base view that the text was not sent. Failures after sending are only
		// logged.
		if (!IMParamJudge.isCustomUserIDLegal(mCustomUserID)) {
			return false;
		}
		
		IMMyself.sendText(text, mCustomUserID, 10L, new IMMyself.OnActionListener() {
			@Override
			public void onSuccess()
			{
			}
			
			@Override
			public void onFailure(String error)
			{
				DTLog.e("sendText failed: " + error);
			}
		});
		
		return true;
	}

	@Override
	protected void onSendBitmap(Bitmap bm)
	{
		IMMyself.sendBitmap(bm, mCustomUserID, 30L, new IMMyself.OnActionProgressListener() {
			@Override
			public void onSuccess()
			{
			}
			
			@Override
			public void onFailure(String error)
			{
				DTLog.e("sendBitmap failed: " + error);
			}
			
			@Override
			public void onProgress(double progress)
			{
			}
		});
	}

	@Override
	protected boolean onStartRecording()
	{
		return IMMyself.startRecording(mCustomUserID);
	}

	@Override
	public void onStopRecording(boolean send)
	{
		IMMyself.stopRecording(send, 30L, new IMMyself.OnActionListener() {
			@Override
			public void onSuccess()
			{
			}
			
			@Override
			public void onFailure(String error)
			{
				// A failure is routed to this view's VoiceRecordListener onError.
				onError(error);
			}
		});
	}

	/**
	 * Decodes the emoticons again, animated, in the text rows from first to last now that the
	 * list stands still.
	 */
	@Override
	protected void onUpdateScreenGif(int first, int last)
	{
		if (mAdapter == null) {
			return;
		}
		
		// Positions past the end are skipped, since first..last may run beyond the adapter's
		// count.
		for (int position = first; position <= last && position < mAdapter.getCount(); position++) {
			IMUserMsg userMsg = (IMUserMsg) mAdapter.getItem(position);
			
			// Only plain text rows with content can hold emoticons.
			if (userMsg.mUserMsgType != IMUserMsg.UserMsgType.Normal || userMsg.mContent == null) {
				continue;
			}
			
			View row = getViewByPosition(position, mListView);
			// 6 is the received text, 14 the sent one (see initIDs)
			TextView textView = (TextView) row.findViewById((Integer) mIDs.get(userMsg.mIsRecv ? 6 : 14));
			
			mGifEmotionUtils.setEmoticonText(textView, userMsg.mContent, getHandler());
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		if (mAdapter != null) {
			// Without an adapter there is no user ID to observe yet.
			startObserving();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		stopObserving();
	}

	private void startObserving()
	{
		DTNotificationCenter.getInstance().addObserver(
				IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(mCustomUserID).getNewMsgNotificationKey(),
				mRefreshObserver);
		DTNotificationCenter.getInstance().addObserver("IMReceiveBitmap", mRefreshObserver);
	}

	private void stopObserving()
	{
		// setCustomUserID calls this before every start, so a user switch does not leave the old
		// key registered.
		DTNotificationCenter.getInstance().removeObserver(mRefreshObserver);
	}
}
