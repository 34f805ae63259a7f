/*
 * Feeds a group chat's message history to a list, one row per message, in reverse of the history's
 * own order. getView picks the message and decides from the next row whether its time header
 * shows. For outgoing messages it also ties a send-status observer to the row, then hands off to
 * bindMessage. bindMessage fills the incoming or outgoing half with avatar, nickname and time, and
 * bindContentView fills the text, photo or voice bubble.
 */
package imsdk.chat;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.animation.EmoticonTextLoader;
import imsdk.chatview.BaseChatView.OnChatViewTouchListener;
import imsdk.data.recentgroups.IMGroupChatMessage;
import imsdk.image.ResourceIdHelper;
import imsdk.image.TimeFormatter;
import imsdk.image.ViewFinder;
import imsdk.ui.loader.ImageLoader;
import imsdk.views.IMCustomLView;
import imsdk.views.IMCustomRView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class TeamChatAdapter extends BaseChatAdapter {

	/**
	 * The group ID is set at construction because every count and item lookup goes through
	 * teamChatHistory, which setGroupId resolves.
	 */
	public TeamChatAdapter(Context context, EmoticonTextLoader emoticonTextLoader, ArrayList resourceIds, boolean showNickname, boolean userMainPhotoVisible, int userMainPhotoCornerRadius, OnChatViewTouchListener touchListener, String groupID) {
		super(context, emoticonTextLoader, resourceIds, showNickname, userMainPhotoVisible, userMainPhotoCornerRadius, touchListener);
		setGroupId(groupID);
	}
	
	/**
	 * Switching groups rebinds teamChatHistory to the history the manager returns for the new ID;
	 * nothing here notifies the list, so the caller must refresh it.
	 */
	public final void setGroupId(String groupID) {
		this.groupId = groupID;
		this.teamChatHistory = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistoryByGroupID(this.groupId);
	}

	/**
	 * Rows run backwards through the history: with 5 messages, position 0 returns history index 4
	 * and position 4 returns index 0.
	 */
	public final Object getItem(int position) {
		return this.teamChatHistory.getTeamMsg((this.teamChatHistory.getCount() - 1) - position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final int getCount() {
		return this.teamChatHistory.getCount();
	}
	
	@Override
	public final View getView(final int position, View convertView, ViewGroup group) {
		// Rows are recycled; only when none is offered is the layout at resourceIds index 0
		// inflated, with no parent.
		if (convertView == null) {
			convertView = inflater.inflate((Integer) resourceIds.get(0), null);
		}
		if (convertView == null) {
			Log.e("im", "convertView == null");
			return null;
		}
		// The message shown at position + 1 in the list is the older neighbour. It sits at history
		// index count - 2 - position and exists only when position + 1 < count.
		final IMTeamMsg currentMsg = this.teamChatHistory.getTeamMsg((this.teamChatHistory.getCount() - 1) - position);
		IMTeamMsg nextMsg = null;
		if (position + 1 < this.teamChatHistory.getCount()) {
			nextMsg = this.teamChatHistory.getTeamMsg(this.teamChatHistory.getCount() - 2 - position);
		}
		// Each time falls back to the client send time when the server time is 0, and the header
		// stays hidden if either time is still 0. It shows only when the current message is more
		// than 2 * 60 = 120 units later than the next row's. For example, 1000 against 850 shows
		// it (1000 > 970), while 1000 against 900 hides it.
		if (nextMsg != null) {
			if (currentMsg != null && currentMsg.getGroupChatMessage() != null && nextMsg.getGroupChatMessage() != null) {
				long nextTime = nextMsg.getGroupChatMessage().getServerSendTime();
				if (nextTime == 0) {
					nextTime = nextMsg.getGroupChatMessage().getClientSendTime();
				}
				long currentTime = currentMsg.getGroupChatMessage().getServerSendTime();
				if (currentTime == 0) {
					currentTime = currentMsg.getGroupChatMessage().getClientSendTime();
				}
				if (nextTime == 0 || currentTime == 0) {
					currentMsg.showMsgTime = false;
				} else {
					if (currentTime > nextTime + 2 * 60) {
						currentMsg.showMsgTime = true;
					} else {
						currentMsg.showMsgTime = false;
					}
				}
			}
		} else {
			// The last row has no neighbour, so its time always shows.
			currentMsg.showMsgTime = true;
		}
		// A recycled view first drops the observer it kept for its earlier message.
		DTNotificationCenter.getInstance().removeObserver((Observer) convertView.getTag());
		// Clearing the tag keeps a received-message row from holding a stale observer, since only
		// outgoing messages register a new one below.
		convertView.setTag(null);
		if (!currentMsg.mIsRecv) {
			final View itemView = convertView;
			// All observers on this message's send-status key are dropped first, so only the row
			// being bound now watches the message.
			DTNotificationCenter.getInstance().removeObservers(currentMsg.getSendStatusChangedNotificationKey());
			itemView.setTag(new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					// Rebinds into the view captured at registration, which keeps this observer
					// only while it shows this message.
					bindMessage(position, itemView, currentMsg);
				}
			});
			// The observer is read back from the tag, so the instance registered here is the same
			// one removed on the row's next bind.
			DTNotificationCenter.getInstance().addObserver(currentMsg.getSendStatusChangedNotificationKey(), (Observer) itemView.getTag());
		}
		bindMessage(position, convertView, currentMsg);
		return convertView;
	}
	
	/**
	 * Finds each subview of the row by a fixed resourceIds index and hides the time, system text
	 * and custom view. It then shows either the system text or one of the two message halves.
	 */
	private void bindMessage(final int position, final View convertView, final IMTeamMsg currentMsg) {
        final TextView timeText = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(1));
        final TextView systemText = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(2));
        final ImageView recvHeadPic = (ImageView) ViewFinder.findView(convertView, (Integer) resourceIds.get(3));
		final ImageView recvResendIcon = (ImageView) ViewFinder.findView(convertView, (Integer) resourceIds.get(4));
		final TextView recvUserNickName = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(5));
		final TextView recvMsgContent = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(6));
		final View recvImageLayout = ViewFinder.findView(convertView, (Integer) resourceIds.get(7));
		final TextView recvProgress = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(8));
		final View recvProgressBack = ViewFinder.findView(convertView, (Integer) resourceIds.get(9));
		final ImageView recvImageView = (ImageView) ViewFinder.findView(convertView, (Integer) resourceIds.get(10));
		final ImageView sendHeadPic = (ImageView) ViewFinder.findView(convertView, (Integer) resourceIds.get(11));
		final ImageView sendResendIcon = (ImageView) ViewFinder.findView(convertView, (Integer) resourceIds.get(12));
		final TextView sendUserNickName = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(13));
		final TextView sendMsgContent = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(14));
		final View sendImageLayout = ViewFinder.findView(convertView, (Integer) resourceIds.get(15));
		final TextView sendProgress = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(16));
		final View sendProgressBack = ViewFinder.findView(convertView, (Integer) resourceIds.get(17));
		final ImageView sendImageView = (ImageView) ViewFinder.findView(convertView, (Integer) resourceIds.get(18));
        final View recvLayout = ViewFinder.findView(convertView, (Integer) resourceIds.get(20));
		final View sendLayout = ViewFinder.findView(convertView, (Integer) resourceIds.get(21));
		final IMCustomLView imCustomLView = (IMCustomLView) ViewFinder.findView(convertView, (Integer) resourceIds.get(33));
		final IMCustomRView recvCustomView = (IMCustomRView) ViewFinder.findView(convertView, (Integer) resourceIds.get(34));
		final IMCustomRView sendCustomView = (IMCustomRView) ViewFinder.findView(convertView, (Integer) resourceIds.get(35));
		final LinearLayout recvBubbleLayout = (LinearLayout)ViewFinder.findView(convertView, (Integer) resourceIds.get(36));
		final LinearLayout sendBubbleLayout = (LinearLayout)ViewFinder.findView(convertView, (Integer) resourceIds.get(37));
		timeText.setVisibility(View.GONE);
		systemText.setVisibility(View.GONE);
		imCustomLView.setVisibility(View.GONE);
		// A system message shows only its content in the system text and returns early, so the
		// avatar, nickname and time steps never run for it.
		if (currentMsg.mTeamMsgType == IMTeamMsg.TeamMsgType.System) {
			recvLayout.setVisibility(View.GONE);
			sendLayout.setVisibility(View.GONE);
			systemText.setText(currentMsg.mContent);
			systemText.setVisibility(View.VISIBLE);
			return;
		}
		int sendStatus = currentMsg.mStatus;
		TextView userNickName;
		ImageView headPic;
		if (currentMsg.mIsRecv) {
			sendLayout.setVisibility(View.GONE);
			recvLayout.setVisibility(View.VISIBLE);
			userNickName = recvUserNickName;
			headPic = recvHeadPic;
			bindContentView(position, recvMsgContent, recvBubbleLayout, recvImageLayout, recvCustomView, recvImageView, recvProgress, recvProgressBack, recvResendIcon, currentMsg, sendStatus, convertView);
		} else {
			recvLayout.setVisibility(View.GONE);
			sendLayout.setVisibility(View.VISIBLE);
			userNickName = sendUserNickName;
			headPic = sendHeadPic;
			bindContentView(position, sendMsgContent, sendBubbleLayout, sendImageLayout, sendCustomView, sendImageView, sendProgress, sendProgressBack, sendResendIcon, currentMsg, sendStatus, convertView);
		}
		// Nickname visibility is set on both halves, but the text, which is the sender's custom
		// user ID, goes only to the half in use.
		if (showNickname) {
			recvUserNickName.setVisibility(View.VISIBLE);
			sendUserNickName.setVisibility(View.VISIBLE);
			userNickName.setText(currentMsg.mFromCustomUserID);
		} else {
			recvUserNickName.setVisibility(View.GONE);
			sendUserNickName.setVisibility(View.GONE);
		}
		if (userMainPhotoVisible) {
			headPic.setVisibility(View.VISIBLE);
			// The photo, corner radius and click handler are set only when the view is a
			// RoundedImageView; a plain ImageView is just made visible.
			if (headPic instanceof RoundedImageView) {
				final RoundedImageView roundedImageView = (RoundedImageView) headPic;
				roundedImageView.setCornerRadius(userMainPhotoCornerRadius);
				if (currentMsg.mIsRecv) {
					// An incoming message shows the sender's main photo, looked up by UID, while
					// an outgoing one shows the current user's own photo; both are requested at 80
					// by 80.
					IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(currentMsg.getFromUID());
					ImageLoader.getInstance(context).display(roundedImageView, userInfo.getMainPhotoFileID(), 80, 80);
				} else {
					ImageLoader.getInstance(context).display(roundedImageView, IMPrivateMyself.getInstance().getMainPhotoFileID(), 80, 80);
				}
				setAvatarClickListener(roundedImageView, currentMsg);
			}
		} else {
			headPic.setVisibility(View.GONE);
		}
		// The time text uses the same fallback as getView: the server send time, or the client
		// send time when that is 0.
		if (currentMsg.showMsgTime) {
			if (currentMsg != null) {
				if (currentMsg.getGroupChatMessage() != null) {
					long time = currentMsg.getGroupChatMessage().getServerSendTime();
					if (time == 0) {
						time = currentMsg.getGroupChatMessage().getClientSendTime();
					}
					timeText.setVisibility(View.VISIBLE);
					timeText.setText(TimeFormatter.formatRelativeTime(time));
					return;
				}
			}
		}
		// Reached whenever no time is shown, including when the message has no group chat message.
		timeText.setVisibility(View.GONE);
	}
	
	private void setAvatarClickListener(final RoundedImageView view, final IMTeamMsg currentMsg) {
        view.setOnClickListener(new TeamAvatarClickListener(this, currentMsg));
	}
	
	/**
	 * Rows are recycled, so each listener, tag and visibility this method may set is reset first,
	 * and the row keeps no state from the message it showed before.
	 */
	private void bindContentView(final int position, final TextView msgContent, final LinearLayout bubbleLayout, final View imageLayout, IMCustomRView imCustomView, final ImageView imageView, final TextView progress, final View progressBack, final ImageView resendIcon, final IMTeamMsg currentMsg, final int sendStatus,final View convertView) {
		final String messageContent = currentMsg.mContent;
		msgContent.setOnTouchListener(null);
		msgContent.setTag(null);
		msgContent.setVisibility(View.GONE);
		msgContent.setOnClickListener(null);
		bubbleLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.GONE);
		imCustomView.setVisibility(View.GONE);
		imageView.setTag(null);
		resendIcon.setTag(null);
		resendIcon.setVisibility(View.INVISIBLE);
		resendIcon.setOnClickListener(null);
		final View recvSendingIcon = ViewFinder.findView(convertView, (Integer) resourceIds.get(19));
		recvSendingIcon.setVisibility(View.INVISIBLE);
		// A failed message gets the resend icon, tagged with the row position; the sending
		// indicator appears only for an outgoing message still in progress.
		if (sendStatus == IMGroupChatMessage.FAILURE) {
			resendIcon.setVisibility(View.VISIBLE);
			resendIcon.setTag(position);
			resendIcon.setImageResource(ResourceIdHelper.getResourceId(context, "drawable", "im_btn_style_resend"));
			recvSendingIcon.setVisibility(View.INVISIBLE);
		} else if (sendStatus == IMGroupChatMessage.SENDING_OR_RECVING) {
			if (!currentMsg.mIsRecv) {
				recvSendingIcon.setVisibility(View.VISIBLE);
			}
		}
		final View msgContentLayout;
		final View audioSource;
		// The content area and voice icon are looked up by resource name, using the left-side IDs
		// for incoming messages and the right-side IDs for outgoing ones.
		if (currentMsg.mIsRecv) {
			msgContentLayout = ViewFinder.findView(convertView, ResourceIdHelper.getResourceId(context, "id", "left_content_p"));
			audioSource = ViewFinder.findView(convertView, ResourceIdHelper.getResourceId(context, "id", "chatting_item_left_audio"));
		} else {
			msgContentLayout = ViewFinder.findView(convertView, ResourceIdHelper.getResourceId(context, "id", "right_content_p"));
			audioSource = ViewFinder.findView(convertView, ResourceIdHelper.getResourceId(context, "id", "chatting_item_right_audio"));
		}
		msgContentLayout.setOnClickListener(null);
		audioSource.setVisibility(View.GONE);
		switch (currentMsg.mTeamMsgType) {
			case Normal:
				bubbleLayout.setVisibility(View.VISIBLE);
				if (messageContent != null) {
					// Text goes through the emoticon loader with the adapter's handler, and the
					// chat touch listener is attached only when the text is non-null.
					emoticonTextLoader.setEmoticonText(msgContent, messageContent, handler);
					msgContent.setVisibility(View.VISIBLE);
					msgContent.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					msgContent.setOnTouchListener(touchListener);
				} else {
					msgContent.setText("");
					msgContent.setVisibility(View.VISIBLE);
				}
				break;
			case Photo:
				IMImagePhoto imPhoto = IMImagesMgr.getInstance().getPhoto(currentMsg.getFileID());
				imageLayout.setVisibility(View.VISIBLE);
				// Until the bitmap is loaded, the message ID is recorded in itemMap against this
				// position and a default image shows at maxImageWidth by maxImageHeight. This path
				// breaks out before updateSendProgress.
				if (imPhoto.getBitmap() == null) {
					itemMap.put(currentMsg.mMsgID, position);
					final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
					params.width = maxImageWidth;
					params.height = maxImageHeight;
					imageView.setLayoutParams(params);
					imageView.setImageResource(ResourceIdHelper.getResourceId(context, "drawable", "im_imsdk_default"));
					break;
				} else {
					final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
					int w = imPhoto.getWidth();
					int h = imPhoto.getHeight();
					// The thumbnail size is the photo size times computeScale, truncated to int: a
					// 400 by 300 photo with a scale of 0.5 becomes 200 by 150, and the thumbnail
					// is fetched at that size.
					float scale = computeScale(w, h);
					int finalW = (int)(scale * w);
					int finalH = (int)(scale * h);
					params.width = finalW;
					params.height = finalH;
					imageView.setLayoutParams(params);
					imageView.setImageBitmap(IMImagesMgr.getInstance().getThumbnail(currentMsg.getFileID(), finalW, finalH).getBitmap());
				}
				updateSendProgress(position, progress, sendStatus, progressBack, resendIcon, recvSendingIcon, convertView);
				break;
			case Audio:
				final long audioDuration = currentMsg.getAudioDuration();
				bubbleLayout.setVisibility(View.VISIBLE);
				msgContent.setVisibility(View.VISIBLE);
				msgContent.setText("");
				// Shows the duration followed by a double quote, so a duration of 12 reads as 12".
				msgContent.setText(audioDuration + "\"");
				audioSource.setVisibility(View.VISIBLE);
				final AnimationDrawable animationDrawable = (AnimationDrawable) audioSource.getBackground();
				// Only the row matching lastClickedIndex keeps its animation running on rebind;
				// for any other row the drawable is stopped and set back to frame 0.
				if (-1 == lastClickedIndex || position != lastClickedIndex) {
					if (animationDrawable.isRunning()) {
						animationDrawable.stop();
						animationDrawable.selectDrawable(0);
					}
				} else {
					animationDrawable.start();
				}
				// The same listener goes on both the content layout and the text, so a tap on
				// either one toggles playback.
				final View.OnClickListener onClickListener = new TeamAudioPlayClickListener(this, position, animationDrawable, currentMsg);
				msgContentLayout.setOnClickListener(onClickListener);
				msgContent.setOnClickListener(onClickListener);
				break;

			default:
				Log.e("im", "teamMsg.mTeamMsgType=" + currentMsg.mTeamMsgType);
				break;
		}
	}
	
	/**
	 * Sets the photo progress overlay from the send status. While sending, it shows with the text
	 * 100%; on failure it hides and the resend icon shows. On success it hides, and any other
	 * status leaves the views unchanged.
	 */
	private void updateSendProgress(final int position, final TextView progress, final int sendStatus, final View progressBack, final ImageView resendIcon, final View sendingIcon, final View convertView) {
		if (sendStatus == IMGroupChatMessage.SENDING_OR_RECVING) {
			progress.setVisibility(View.VISIBLE);
			progressBack.setVisibility(View.VISIBLE);
			progress.setText("100" + "%");
		} else if (sendStatus == IMGroupChatMessage.FAILURE) {
			progress.setVisibility(View.GONE);
			progressBack.setVisibility(View.GONE);
			resendIcon.setVisibility(View.VISIBLE);
			resendIcon.setTag(position);
			resendIcon.setImageResource(ResourceIdHelper.getResourceId(context, "drawable", "im_btn_style_resend"));
			sendingIcon.setVisibility(View.INVISIBLE);
		} else if (sendStatus == IMGroupChatMessage.SUCCESS) {
			progress.setVisibility(View.GONE);
			progressBack.setVisibility(View.GONE);
		}
	}
	
	private String groupId;
	/**
	 * History of the current group, read by getCount, getItem and getView and set only through
	 * setGroupId.
	 */
	private IMTeamChatMsgHistory teamChatHistory;
}
