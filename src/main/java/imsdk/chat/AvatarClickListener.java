/*
 * Forwards an avatar click to the adapter's headPhotoClickListener with the clicked view and the
 * message sender's custom user ID; without a listener nothing happens.
 */
package imsdk.chat;

import am.imsdk.model.amim.IMUserMsg;

import android.view.View;

final class AvatarClickListener implements View.OnClickListener {
	private UserChatAdapter adapter;
	private final IMUserMsg msg;

	AvatarClickListener(final UserChatAdapter adapter, final IMUserMsg msg) {
		this.adapter = adapter;
		this.msg = msg;
	}

	@Override
	public final void onClick(final View view) {
		if (adapter.headPhotoClickListener != null)
			adapter.headPhotoClickListener.onClick(view, msg.mFromCustomUserID);
	}
}
