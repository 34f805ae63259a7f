/*
 * Toggles voice playback for one row of a group chat list and keeps the row's animation in step,
 * in the same way the one-to-one listener does. TeamChatAdapter's lastClickedIndex and
 * animationDrawable are shared with bindContentView, which reads lastClickedIndex to restart the
 * animation when the playing row is bound again.
 */
package imsdk.chat;

import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.amimteam.IMTeamMsg;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

final class TeamAudioPlayClickListener
  implements View.OnClickListener
{
  TeamAudioPlayClickListener(TeamChatAdapter adapter, int position, AnimationDrawable audioAnimation, IMTeamMsg teamMsg)
  {
	this.adapter = adapter;
    this.position = position;
    this.audioAnimation = audioAnimation;
    this.teamMsg = teamMsg;
  }

  @Override
  public final void onClick(View view)
  {
    if (this.position == adapter.lastClickedIndex)
    {
      IMAudioPlayer.getInstance().stop();
      if ((this.audioAnimation != null) && (this.audioAnimation.isRunning()))
      {
        this.audioAnimation.stop();
        this.audioAnimation.selectDrawable(0);
        adapter.animationDrawable = null;
      }
      adapter.lastClickedIndex = -1;
      return;
    }
    // Switching rows makes this row current, and any other running animation is stopped and reset
    // to frame 0 before this one is recorded as the adapter's current animation.
    adapter.lastClickedIndex = this.position;
    this.audioAnimation.start();
    if ((adapter.animationDrawable != null) && (adapter.animationDrawable.isRunning()))
    {
      adapter.animationDrawable.stop();
      adapter.animationDrawable.selectDrawable(0);
    }
    adapter.animationDrawable = null;
    adapter.animationDrawable = this.audioAnimation;
    // When the clip finishes, the captured animation is reset and the adapter goes back to having
    // no playing row (-1).
    IMAudioPlayer.getInstance().play(this.teamMsg, new MediaPlayer.OnCompletionListener()
    {
      @Override
      public final void onCompletion(MediaPlayer player)
      {
        this.animation.stop();
        this.animation.selectDrawable(0);
        outer.adapter.animationDrawable = null;
        outer.adapter.lastClickedIndex = -1;
      }


      private final AnimationDrawable animation;
      private TeamAudioPlayClickListener outer;

      {
    	this.outer = TeamAudioPlayClickListener.this;
        this.animation = TeamAudioPlayClickListener.this.audioAnimation;
      }
    });
  }
  
  private TeamChatAdapter adapter;
  private final int position;
  private final AnimationDrawable audioAnimation;
  private final IMTeamMsg teamMsg;
}
