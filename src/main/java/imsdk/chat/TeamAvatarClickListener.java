package imsdk.chat;

import am.imsdk.model.amimteam.IMTeamMsg;

import android.view.View;

/**
 * Forwards an avatar click with the sender's custom user ID when a listener is set.
 */
final class TeamAvatarClickListener implements View.OnClickListener {
    private final IMTeamMsg val$b;

    TeamAvatarClickListener(TeamChatAdapter adapter, IMTeamMsg teamMsg) {
    	this.adapter = adapter;
        this.val$b = teamMsg;
    }

    @Override
    public final void onClick(View paramView) {
        if (adapter.headPhotoClickListener != null) {
        	adapter.headPhotoClickListener.onClick(paramView, this.val$b.mFromCustomUserID);
        }
    }
    
    private TeamChatAdapter adapter;
}
