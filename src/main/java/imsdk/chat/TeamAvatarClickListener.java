/*
 * Forwards a tap on a group message's avatar to the adapter's headPhotoClickListener with the
 * sender's custom user ID, and does nothing when no such listener is set.
 */
package imsdk.chat;

import am.imsdk.model.amimteam.IMTeamMsg;

import android.view.View;

final class TeamAvatarClickListener implements View.OnClickListener {
    private final IMTeamMsg teamMsg;

    TeamAvatarClickListener(TeamChatAdapter adapter, IMTeamMsg teamMsg) {
    	this.adapter = adapter;
        this.teamMsg = teamMsg;
    }

    @Override
    public final void onClick(View view) {
        if (adapter.headPhotoClickListener != null) {
        	adapter.headPhotoClickListener.onClick(view, this.teamMsg.mFromCustomUserID);
        }
    }
    
    private TeamChatAdapter adapter;
}
