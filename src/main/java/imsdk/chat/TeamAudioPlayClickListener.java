package imsdk.chat;

import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.amimteam.IMTeamMsg;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

/**
 * Group version of the voice-bubble toggle, with one shared playing row and animation per adapter.
 */
final class TeamAudioPlayClickListener
  implements View.OnClickListener
{
  TeamAudioPlayClickListener(TeamChatAdapter paramTeamChatAdapter, int paramInt, AnimationDrawable paramAnimationDrawable, IMTeamMsg paramIMTeamMsg)
  {
	this.adapter = paramTeamChatAdapter;
    this.val$b = paramInt;
    this.val$c = paramAnimationDrawable;
    this.val$d = paramIMTeamMsg;
  }

  @Override
  public final void onClick(View paramView)
  {
    // A repeat click on the playing row stops audio and resets the state to -1, meaning nothing is
    // playing.
    if (this.val$b == adapter.lastClickedIndex)
    {
      IMAudioPlayer.getInstance().stop();
      if ((this.val$c != null) && (this.val$c.isRunning()))
      {
        this.val$c.stop();
        this.val$c.selectDrawable(0);
        adapter.animationDrawable = null;
      }
      adapter.lastClickedIndex = -1;
      return;
    }
    adapter.lastClickedIndex = this.val$b;
    this.val$c.start();
    // The previous bubble's animation is reset to frame 0, so only one bubble animates at a time.
    if ((adapter.animationDrawable != null) && (adapter.animationDrawable.isRunning()))
    {
      adapter.animationDrawable.stop();
      adapter.animationDrawable.selectDrawable(0);
    }
    adapter.animationDrawable = null;
    adapter.animationDrawable = this.val$c;
    IMAudioPlayer.getInstance().play(this.val$d, new MediaPlayer.OnCompletionListener()
    {
      @Override
      public final void onCompletion(MediaPlayer paramMediaPlayer)
      {
        // On completion, clear the shared state so a rebind does not restart the animation.
        this.animation.stop();
        this.animation.selectDrawable(0);
        outer.adapter.animationDrawable = null;
        outer.adapter.lastClickedIndex = -1;
      }


      private final AnimationDrawable animation;
      private TeamAudioPlayClickListener outer;

      {
    	this.outer = TeamAudioPlayClickListener.this;
        this.animation = TeamAudioPlayClickListener.this.val$c;
      }
    });
  }
  
  private TeamChatAdapter adapter;
  private final int val$b;
  private final AnimationDrawable val$c;
  private final IMTeamMsg val$d;
}
