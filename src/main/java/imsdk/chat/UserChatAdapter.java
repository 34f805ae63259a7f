/*
 * Supplies chat rows for one peer's message history, reading the history in reverse so list
 * position 0 is the history's last entry. getView inflates or reuses a row and decides whether its
 * time header shows by comparing with the adjacent entry. For sent messages it also registers a
 * send-status observer that rebinds the row, then it calls bindView. bindView finds the row's
 * views through the resourceIds list and handles system and notice rows itself. Ordinary messages
 * go to bindBubbleContent on the left side when received or the right side when sent. A legal peer
 * ID must be set before the list asks for rows, since count and items come from that history.
 */
package imsdk.chat;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.animation.EmoticonTextLoader;
import imsdk.image.ResourceIdHelper;
import imsdk.image.TimeFormatter;
import imsdk.image.ViewFinder;
import imsdk.chatview.BaseChatView.OnChatViewTouchListener;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.ui.loader.ImageLoader;
import imsdk.views.IMChatImageView;
import imsdk.views.IMChatView;
import imsdk.views.IMCustomLView;
import imsdk.views.IMCustomRView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class UserChatAdapter extends BaseChatAdapter {
	/**
	 * chatView is kept as the anchor for the full-screen photo popup; the other arguments go to
	 * the base adapter unchanged.
	 */
	public UserChatAdapter(final IMChatView chatView, final Context context, final EmoticonTextLoader emoticonTextLoader,
			final ArrayList resourceIds, final boolean showNickname, final boolean userMainPhotoVisible, final int userMainPhotoCornerRadius,
			final OnChatViewTouchListener touchListener, final String customUserID) {
		super(context, emoticonTextLoader, resourceIds, showNickname, userMainPhotoVisible, userMainPhotoCornerRadius, touchListener);
		this.chatView = chatView;
		
		// On an illegal ID the constructor returns before customUserID or the history are set.
		// chatHistory then stays null until setCustomUserID succeeds.
		if ( !IMParamJudge.isCustomUserIDLegal(customUserID) ) {
			Log.e("im", "!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
			return;
		}
		
    	// The ID is stored only after it passes the legality check, so customUserID is either null
    	// or legal.
    	this.customUserID = customUserID;
    	
    	loadChatHistory(this.customUserID);
	}
	
	/**
	 * An illegal ID leaves the previous peer and history in place; a legal one reloads the history
	 * but does not refresh the list itself.
	 */
	public final void setCustomUserID(final String customUserID) {
		
		if ( !IMParamJudge.isCustomUserIDLegal(customUserID) ) {
			Log.e("im", "!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
			return;
		}
		
		this.customUserID = customUserID;
		
		loadChatHistory(this.customUserID);
	}
	
	private void loadChatHistory(final String customUserID) {
		// The history is looked up per peer ID; a null result is only logged, so chatHistory stays
		// null.
		chatHistory = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
		if (chatHistory == null) {
			Log.e("im", "mUserChatMsgHistory == null");
		}
	}
	
	public final Object getItem(final int position) {
		// Reverse mapping: with 5 entries, position 0 reads index 4 and position 4 reads index 0.
		return chatHistory.getUserMsg(chatHistory.getCount() - 1 - position);
	}

	@Override
	public final int getCount() {
		return chatHistory.getCount();
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		// Element 0 of resourceIds is the row layout resource. Elements 1 to 37 are view ids
		// looked up in bindView and bindBubbleContent.
		if (convertView == null) {
			// A recycled row is reused as is, so every view that bindView or bindBubbleContent may
			// change is reset before binding.
			convertView = inflater.inflate((Integer) resourceIds.get(0), null);
		}
		
		if (convertView == null) {
			Log.e("im", "convertView == null");
			return null;
		}
		
		// Same reversed index as getItem; the neighbour below is the entry one index further on in
		// the history.
		final IMUserMsg userMsg = chatHistory.getUserMsg(chatHistory.getCount() - 1 - position);
		
		IMUserMsg nextUserMsg = null;
		// The condition reduces to position <= 0, so the row at position 0 has no neighbour; with
		// 5 entries, position 2 reads index 2 and its neighbour index 3.
		if (chatHistory.getCount() - position >= chatHistory.getCount()) {
			nextUserMsg = null;
		} else {
			nextUserMsg = chatHistory.getUserMsg(chatHistory.getCount() - position);
		}
		
		// the time is only shown when more than 120 has passed since the neighbouring message
		if (nextUserMsg != null && nextUserMsg.getUserChatMessage() != null) {
			// Each time is the server send time, falling back to the client send time when the
			// server time is 0.
			final long nextMsgTime = (nextUserMsg.getUserChatMessage().getServerSendTime() == 0 ? nextUserMsg.getUserChatMessage().getClientSendTime()
					: nextUserMsg.getUserChatMessage().getServerSendTime());
			final long curMsgTime = (userMsg.getUserChatMessage().getServerSendTime() == 0 ? userMsg.getUserChatMessage().getClientSendTime()
					: userMsg.getUserChatMessage().getServerSendTime());
			
			// With the neighbour at 1000, a time of 1121 shows the header while 1120 hides it; a
			// zero on either side also hides it.
			if (nextMsgTime != 0 && curMsgTime != 0 && curMsgTime > nextMsgTime + 120) {
				userMsg.setShowMsgTime(true);
			} else {
				userMsg.setShowMsgTime(false);
			}
		} else {
			// A row with no neighbour, or whose neighbour has no chat message, always shows its
			// time.
			userMsg.setShowMsgTime(true);
		}
		
		final View itemView = convertView;
		
		// A recycled row first drops the observer it kept for its earlier message, so that
		// message's status changes no longer rebind it.
		DTNotificationCenter.getInstance().removeObserver((Observer) itemView.getTag());
		itemView.setTag(null);
		
		if (!userMsg.mIsRecv) {
			// Any observer another row registered for this message is removed first, so only the
			// row now holding the message rebinds on a status change.
			DTNotificationCenter.getInstance().removeObservers(userMsg.getSendStatusChangedNotificationKey());
			// The observer captures this position, row and message; it rebinds through bindView
			// and does not recompute the time flag set above.
			itemView.setTag(new Observer() {
				@Override
				public void update(final Observable observable, final Object data) {
					bindView(position, itemView, userMsg);
				}
			});
			DTNotificationCenter.getInstance().addObserver(userMsg.getSendStatusChangedNotificationKey(), (Observer) itemView.getTag());
		}
		
		// Received messages get no observer, so their rows change only when the list asks for them
		// again.
		bindView(position, convertView, userMsg);
		
		return convertView;
	}

	/**
	 * Also called from the send-status observer, so every view it touches is set on each call and
	 * does not rely on an earlier state of the row.
	 */
	protected final void bindView(final int position, final View convertView, final IMUserMsg userMsg) {
		final TextView timeView = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(1));
		final TextView systemMsgView = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(2));
		final RoundedImageView leftAvatar = (RoundedImageView) ViewFinder.findView(convertView, (Integer) resourceIds.get(3));
		final ImageView leftSendFailedImg = (ImageView) ViewFinder.findView(convertView, (Integer) resourceIds.get(4));
		final TextView leftNickname = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(5));
		final TextView leftTextview = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(6));
		final RelativeLayout leftImageLayout = (RelativeLayout) ViewFinder.findView(convertView, (Integer) resourceIds.get(7));
		final TextView leftSendProgress = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(8));
		final View leftImageMask = ViewFinder.findView(convertView, (Integer) resourceIds.get(9));
		final ImageView leftContentImg = (ImageView) ViewFinder.findView(convertView, (Integer) resourceIds.get(10));
		final RoundedImageView rightAvatar = (RoundedImageView) ViewFinder.findView(convertView, (Integer) resourceIds.get(11));
		final ImageView rightSendFailedImg = (ImageView) ViewFinder.findView(convertView, (Integer) resourceIds.get(12));
		final TextView rightNickname = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(13));
		final TextView rightTextview = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(14));
		final RelativeLayout rightImageLayout = (RelativeLayout) ViewFinder.findView(convertView, (Integer) resourceIds.get(15));
		final TextView rightSendProgress = (TextView) ViewFinder.findView(convertView, (Integer) resourceIds.get(16));
		final View rightImageMask = ViewFinder.findView(convertView, (Integer) resourceIds.get(17));
		final ImageView rightContentImg = (ImageView) ViewFinder.findView(convertView, (Integer) resourceIds.get(18));
		final View leftItemLayout = ViewFinder.findView(convertView, (Integer) resourceIds.get(20));
		final View rightItemLayout = ViewFinder.findView(convertView, (Integer) resourceIds.get(21));
		final IMCustomLView customTipsView = (IMCustomLView) ViewFinder.findView(convertView, (Integer) resourceIds.get(33));
		final IMCustomRView leftCustomView = (IMCustomRView) ViewFinder.findView(convertView, (Integer) resourceIds.get(34));
		final IMCustomRView rightCustomView = (IMCustomRView) ViewFinder.findView(convertView, (Integer) resourceIds.get(35));
		final LinearLayout leftBubbleLayout = (LinearLayout) ViewFinder.findView(convertView, (Integer) resourceIds.get(36));
		final LinearLayout rightBubbleLayout = (LinearLayout) ViewFinder.findView(convertView, (Integer) resourceIds.get(37));
		
		
		// Hidden first, because the system, notice and disabled-time paths return early without
		// touching these views.
		timeView.setVisibility(View.GONE);
		systemMsgView.setVisibility(View.GONE);
		customTipsView.setVisibility(View.GONE);
		
		// System rows hide both bubble sides and show only centred text; a background of -1 or a
		// text color of 0 keeps the layout's own value.
		if (userMsg.mUserMsgType == IMUserMsg.UserMsgType.System) {
			leftItemLayout.setVisibility(View.GONE);
			rightItemLayout.setVisibility(View.GONE);
			
			systemMsgView.setText(userMsg.mContent);
			systemMsgView.setVisibility(View.VISIBLE);
			
			if (systemTipsBackground != -1) {
				systemMsgView.setBackgroundResource(systemTipsBackground);
			}
			
			if (systemTipsTextColor != 0) {
				systemMsgView.setTextColor(systemTipsTextColor);
			}
			
			return;
		}
		
		// A notice row shows the custom tips view only when customTipsViewListener is set;
		// otherwise the row shows nothing.
		if (userMsg.mUserMsgType == IMUserMsg.UserMsgType.IMSDKNotice) {
			leftItemLayout.setVisibility(View.GONE);
			rightItemLayout.setVisibility(View.GONE);
			
			if (customTipsViewListener != null) {
				customTipsView.setVisibility(View.VISIBLE);
				customTipsViewListener.onInitView(customTipsView, userMsg.mContent);
			}

			return;
		}
		
		// From here the row is a normal bubble; the target nickname and avatar are those of the
		// side that is made visible.
		final int userMsgStatus = userMsg.mStatus;
		TextView targetNickname = null;
		RoundedImageView targetAvatar = null;
		
		if (userMsg.mIsRecv) {
			rightItemLayout.setVisibility(View.GONE);
			leftItemLayout.setVisibility(View.VISIBLE);
			
			targetNickname = leftNickname;
			targetAvatar = leftAvatar;
			
			bindBubbleContent(
					position,
					leftTextview, leftBubbleLayout, leftImageLayout, leftCustomView,
					leftContentImg, leftSendProgress, leftImageMask, leftSendFailedImg,
					userMsg, userMsgStatus,
					convertView);
		} else {
			leftItemLayout.setVisibility(View.GONE);
			rightItemLayout.setVisibility(View.VISIBLE);
			
			targetNickname = rightNickname;
			targetAvatar = rightAvatar;
			
			bindBubbleContent(
					position,
					rightTextview, rightBubbleLayout, rightImageLayout, rightCustomView,
					rightContentImg, rightSendProgress,rightImageMask, rightSendFailedImg,
					userMsg, userMsgStatus,
					convertView);
		}
		
		// Both nickname views become visible, but only the target's text is set; the other side's
		// layout is already hidden.
		if (showNickname) {
			leftNickname.setVisibility(View.VISIBLE);
			rightNickname.setVisibility(View.VISIBLE);
			
			String nickname = null;
			if (userMsg.mIsRecv) {
				final IMPrivateUserInfo privateUserInfo = IMUsersMgr.getInstance().getUserInfo(userMsg.getFromUID());
				nickname = privateUserInfo.getNickname();
			} else {
				nickname = IMPrivateMyself.getInstance().getNickname();
			}
			
			// An empty or null nickname falls back to mFromCustomUserID, for sent messages as
			// well.
			if (nickname == null || nickname.length() == 0) {
				targetNickname.setText(userMsg.mFromCustomUserID);
			} else {
				targetNickname.setText(nickname);
			}
		} else {
			leftNickname.setVisibility(View.GONE);
			rightNickname.setVisibility(View.GONE);
		}
		
		// A cached bitmap under LeftUserMainPhoto or RightUserMainPhoto overrides the loaded photo
		// for every row on that side; otherwise the main photo file is loaded at 80 by 80.
		if (userMainPhotoVisible) {
			targetAvatar.setVisibility(View.VISIBLE);
			targetAvatar.setCornerRadius(userMainPhotoCornerRadius);
			
			if (userMsg.mIsRecv) {
				if (bitmapCache.get("LeftUserMainPhoto") != null) {
					targetAvatar.setImageBitmap(
							(Bitmap) bitmapCache.get("LeftUserMainPhoto"));
				} else {
					final IMPrivateUserInfo privateUserInfo = IMUsersMgr.getInstance().getUserInfo(userMsg.getFromUID());
					ImageLoader.getInstance(context).display(targetAvatar, privateUserInfo.getMainPhotoFileID(), 80, 80);
				}
				
			} else {
				if (bitmapCache.get("RightUserMainPhoto") != null) {
					targetAvatar.setImageBitmap(
							(Bitmap) bitmapCache.get("RightUserMainPhoto"));
				} else {
					ImageLoader.getInstance(context).display(targetAvatar, IMPrivateMyself.getInstance().getMainPhotoFileID(), 80, 80);
				}
			}
			
			// The click listener is attached only while avatars are visible.
			bindAvatarClick(targetAvatar, userMsg);
		} else {
			targetAvatar.setVisibility(View.GONE);
		}
		
		// With the time off, timeView stays hidden from the reset above.
		if (!timeVisible) {
			return;
		}
        
		// display msgtime before this bubble
        final boolean isShowMsgTime = userMsg.isShowMsgTime();

        // The flag comes from the last getView call for this message, including when the observer
        // rebinds the row.
        if ( !isShowMsgTime || userMsg.getUserChatMessage() == null ) {
        	timeView.setVisibility(View.GONE);
        } else {
        	// Uses the same server-then-client time choice as getView before formatting it as
        	// relative time.
        	final long msgTime = (userMsg.getUserChatMessage().getServerSendTime() == 0 ? userMsg.getUserChatMessage().getClientSendTime()
					: userMsg.getUserChatMessage().getServerSendTime());
			timeView.setVisibility(View.VISIBLE);
			timeView.setText(TimeFormatter.formatRelativeTime(msgTime));
			
			// A timeBackground of 0 keeps the layout's background.
			if (this.timeBackground != 0) {
				timeView.setBackgroundResource(this.timeBackground);
			}
        }
	}
	
	/**
	 * Each bind replaces the avatar's listener, so the click always reports the message currently
	 * in the row.
	 */
	private void bindAvatarClick(final RoundedImageView userAvatar, final IMUserMsg userMsg) {
		userAvatar.setOnClickListener(new AvatarClickListener(this, userMsg));
	}

	/**
	 * Binds one side's bubble, in the views of the side the caller chose.
	 */
	private void bindBubbleContent(final int position, final TextView textView, final LinearLayout bubbleLayout, final RelativeLayout imageLayout,
			final IMCustomRView customView, final ImageView contentImg, final TextView sendProgress,
			final View imageMask, final ImageView sendFailedImg, final IMUserMsg userMsg, final int userMsgStatus, final View convertView) {
		// Every view shared between message types is reset first, because a recycled row may last
		// have shown a different type or status.
		final String messageContent = userMsg.mContent;
		
		textView.setOnTouchListener(null);
		textView.setTag(null);
		textView.setVisibility(View.GONE);
		textView.setOnClickListener(null);
		bubbleLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.GONE);
		customView.setVisibility(View.GONE);
		contentImg.setTag(null);
		sendFailedImg.setTag(null);
		sendFailedImg.setVisibility(View.INVISIBLE);
		sendFailedImg.setOnClickListener(null);
		// Element 19 of resourceIds is a single send-loading image; it is hidden here and made
		// visible only for a sent message still sending.
		final View rightSendLoadingImg = ViewFinder.findView(convertView, (Integer) resourceIds.get(19));
		rightSendLoadingImg.setVisibility(View.INVISIBLE);
		
		// On failure the resend button is tagged with the row position and gets a
		// ResendClickListener for this message.
		if (userMsgStatus == IMChatMessage.FAILURE) {
			sendFailedImg.setVisibility(View.VISIBLE);
			sendFailedImg.setTag(position);
			sendFailedImg.setImageResource(ResourceIdHelper.getResourceId(context, "drawable", "im_btn_style_resend"));
			sendFailedImg.setOnClickListener(new ResendClickListener(this, userMsg));
			rightSendLoadingImg.setVisibility(View.INVISIBLE);
		} else if (userMsgStatus == IMChatMessage.SENDING_OR_RECVING) {
			if (!userMsg.mIsRecv) {
				rightSendLoadingImg.setVisibility(View.VISIBLE);
			}
		}
		
		if (userMsg.mIsRecv) {
			// A bubble background or text color of 0 keeps the layout's own value.
			if (leftBubbleBackground != 0) {
				bubbleLayout.setBackgroundResource(leftBubbleBackground);
				imageLayout.setBackgroundResource(leftBubbleBackground);
				customView.setBackgroundResource(leftBubbleBackground);
			}
		} else {
			if (rightBubbleBackground != 0) {
				bubbleLayout.setBackgroundResource(rightBubbleBackground);
				imageLayout.setBackgroundResource(rightBubbleBackground);
				customView.setBackgroundResource(rightBubbleBackground);
			}
		}
		
		if (userMsg.mIsRecv) {
			if (leftBubbleTextColor != 0) {
				textView.setTextColor(leftBubbleTextColor);
			}
		} else {
			if (rightBubbleTextColor != 0) {
				textView.setTextColor(rightBubbleTextColor);
			}
		}
		
		final View contentLayout;
		final View audioView;
		if (userMsg.mIsRecv) {
			// The content layout and audio view are found by resource name instead of through
			// resourceIds.
			contentLayout = ViewFinder.findView(convertView, ResourceIdHelper.getResourceId(context, "id", "left_content_p"));
			audioView = ViewFinder.findView(convertView, ResourceIdHelper.getResourceId(context, "id", "chatting_item_left_audio"));
		} else {
			contentLayout = ViewFinder.findView(convertView, ResourceIdHelper.getResourceId(context, "id", "right_content_p"));
			audioView = ViewFinder.findView(convertView, ResourceIdHelper.getResourceId(context, "id", "chatting_item_right_audio"));
		}
		
		// Cleared so that only an audio row keeps a click action on the content layout.
		contentLayout.setOnClickListener(null);
		audioView.setVisibility(View.GONE);
		switch(userMsg.mUserMsgType) {
		case Normal:
			bubbleLayout.setVisibility(View.VISIBLE);
			
			// The touch listener is attached only when there is text; a null content shows an
			// empty bubble.
			if (messageContent != null) {
				emoticonTextLoader.setEmoticonText(textView, messageContent, handler);
				textView.setVisibility(View.VISIBLE);
				textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				textView.setOnTouchListener(touchListener);
			} else {
				textView.setText("");
				textView.setVisibility(View.VISIBLE);
			}
			
			break;
		case Photo:
			
			// The full photo is looked up by file ID; its bitmap decides between the placeholder
			// and the scaled thumbnail.
			final IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(userMsg.getFileID());
			
			imageLayout.setVisibility(View.VISIBLE);
			
			if (photo.getBitmap() == null) {
				// Without a bitmap the message ID is mapped to its row position in itemMap, and
				// the placeholder is sized to the maximum image size.
				itemMap.put(userMsg.mMsgID, position);
				RelativeLayout.LayoutParams para;
				para = (RelativeLayout.LayoutParams) contentImg.getLayoutParams();
				para.width = maxImageWidth;
				para.height = maxImageHeight;
				contentImg.setLayoutParams(para);
				contentImg.setImageResource(ResourceIdHelper.getResourceId(context, "drawable", "im_imsdk_default"));
			} else {
				final RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) contentImg.getLayoutParams();
				
				int newWidth = photo.getWidth();
				int newHeight = photo.getHeight();
				// The photo's size is multiplied by the factor from computeScale and truncated; a
				// 400 by 300 photo with a factor of 0.5 becomes 200 by 150.
				float scale = computeScale(newWidth, newHeight);
				newWidth = (int) (newWidth * scale);
				newHeight = (int) (newHeight * scale);
				
				para.width = newWidth;
				para.height = newHeight;
				contentImg.setLayoutParams(para);
				
				// A thumbnail is requested at the scaled size; if it or its bitmap is missing, the
				// row falls back to the placeholder like an unloaded photo.
				final IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail(userMsg.getFileID(), newWidth, newHeight);
				if (thumbnail != null && thumbnail.getBitmap() != null) {
					contentImg.setImageBitmap(thumbnail.getBitmap());
					
					// While sending, the mask and a fixed "100%" are shown over the thumbnail.
					if (userMsgStatus == IMChatMessage.SENDING_OR_RECVING) {
						sendProgress.setVisibility(View.VISIBLE);
						imageMask.setVisibility(View.VISIBLE);
						sendProgress.setText(new StringBuilder().append(100).append("%").toString());
					} else {
						// The resend click listener set earlier for a failed status stays
						// attached; this branch only repeats its icon, tag and visibility.
						if (userMsgStatus == IMChatMessage.FAILURE) {
							sendProgress.setVisibility(View.GONE);
							imageMask.setVisibility(View.GONE);
							sendFailedImg.setVisibility(View.VISIBLE);
							sendFailedImg.setTag(position);
							sendFailedImg.setImageResource(ResourceIdHelper.getResourceId(context, "drawable", "im_btn_style_resend"));
							rightSendLoadingImg.setVisibility(View.INVISIBLE);
						} else {
							if (userMsgStatus == IMChatMessage.SUCCESS) {
								sendProgress.setVisibility(View.GONE);
								imageMask.setVisibility(View.GONE);
							}
						}
					}
				} else {
					itemMap.put(userMsg.mMsgID, position);
					
					RelativeLayout.LayoutParams param;
					param = (RelativeLayout.LayoutParams) contentImg.getLayoutParams();
					
					param.width = maxImageWidth;
					param.height = maxImageHeight;
					contentImg.setLayoutParams(param);
					
					contentImg.setImageResource(ResourceIdHelper.getResourceId(context, "drawable", "im_imsdk_default"));
				}
			}
			
			// show the full image in a full-screen popup
			contentImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View clickedView) {
	            	// Before the full bitmap is available the click does nothing.
	            	if (photo.getBitmap() == null) {
	            		return;
	            	}
	            	
	            	final DisplayMetrics dm = new DisplayMetrics();
	            	final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	            	wm.getDefaultDisplay().getMetrics(dm);
	            	
	            	// The popup and its layout, from element 32 of resourceIds, are inflated once
	            	// at screen size and reused on later clicks.
	            	if (popupWindow == null || popupView == null) {
		            	popupView = inflater.inflate((Integer) resourceIds.get(32), null);
		            	
		                popupWindow = new PopupWindow(popupView, dm.widthPixels, dm.heightPixels);
	                }
	                
	                popupWindow.setFocusable(true);
	            	popupWindow.setOutsideTouchable(true);
	            	// setOutsideTouchable works together with a background drawable so that a
	            	// touch outside dismisses the popup.
	            	popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(dm.widthPixels, dm.heightPixels,
	            			Bitmap.Config.ALPHA_8)));
	            	
	            	final IMChatImageView imageView = (IMChatImageView) ViewFinder.findView(popupView, ResourceIdHelper.getResourceId(context, "id", "imimg_image"));
	            	imageView.setImageBitmap(photo.getBitmap());
	            	
			    	// The popup is shown centred over chatView, which is why the constructor keeps
			    	// it.
			    	popupWindow.showAtLocation(chatView, Gravity.CENTER, 0, 0);
	            }
	        });
			
			break;
			
		case Audio:
			// The duration is shown with a trailing double quote, so 5 becomes 5".
			final long audioDuration = userMsg.getAudioDuration();
			
			bubbleLayout.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
			textView.setText("");
			textView.setText(new StringBuilder().append(audioDuration).append("\"").toString());
			audioView.setVisibility(View.VISIBLE);
			
			// The audio view's background must be an AnimationDrawable; a recycled row's running
			// animation is stopped and reset to its first frame.
			final AnimationDrawable audioAnimation = (AnimationDrawable) audioView.getBackground();
			if (audioAnimation.isRunning()) {
				audioAnimation.stop();
				audioAnimation.selectDrawable(0);
			}
			
			// One listener serves both the content layout and the text, so a tap on either plays
			// the same message.
			AudioPlayClickListener clickListener = new AudioPlayClickListener(this, position, audioAnimation, userMsg);
			contentLayout.setOnClickListener(clickListener);
			textView.setOnClickListener(clickListener);
			
			break;
		// The custom view is shown even without customChatViewListener, in which case it keeps
		// whatever content it had.
		case CustomViewText:
			customView.setVisibility(View.VISIBLE);
			if (customChatViewListener != null) {
				customChatViewListener.onInitView(customView, userMsg.mContent);
			}
			
			break;
		// Any other type leaves every content view of this side hidden.
		default:
			Log.e("imsdk", "userMsg.mUserMsgType=" + userMsg.mUserMsgType);
			break;
		}
	}
	
	/**
	 * Status 1 shows the mask with a fixed "100%", -1 hides them and shows the resend icon tagged
	 * with the position, 0 hides them; any other value changes nothing.
	 */
	private void updateSendProgress(final int position, final TextView progressText, final int progress, final View progressLayout,
			final ImageView sendStatusIcon, final int status, final View sendLoadingImg) {
		if (status == 1) {
			progressText.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
			progressText.setText(new StringBuilder().append(100).append("%").toString());
		} else {
			if (status == -1) {
				progressText.setVisibility(View.GONE);
				progressLayout.setVisibility(View.GONE);
				sendStatusIcon.setVisibility(View.VISIBLE);
				sendStatusIcon.setTag(position);
				sendStatusIcon.setImageResource(ResourceIdHelper.getResourceId(context, "drawable", "im_btn_style_resend"));
				sendLoadingImg.setVisibility(View.INVISIBLE);
			} else {
				if (status == 0) {
					progressText.setVisibility(View.GONE);
					progressLayout.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Null until a legal peer ID has been loaded; getCount, getItem and getView read it without a
	 * null check.
	 */
	private IMUserChatMsgHistory chatHistory;
	/**
	 * Package-private and set only after a legality check.
	 */
	String customUserID;
}
