package imsdk.chat;

import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.amim.IMUserMsg;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

/**
 * Voice-bubble click handler. Clicking the playing row stops it; clicking another row switches
 * playback and the animation to that row.
 */
final class AudioPlayClickListener
  implements View.OnClickListener
{
  AudioPlayClickListener(UserChatAdapter paramUserChatAdapter, int paramInt, AnimationDrawable paramAnimationDrawable, IMUserMsg paramIMUserMsg)
  {
	this.adapter = paramUserChatAdapter;	  
    this.val$b = paramInt;
    this.val$c = paramAnimationDrawable;
    this.val$d = paramIMUserMsg;
  }

  @Override
  public final void onClick(View paramView)
  {
    // A second click on the row that is already playing acts as a stop toggle.
    if (this.val$b == adapter.lastClickedIndex)
    {
      IMAudioPlayer.getInstance().stop();
      if ((this.val$c != null) && (this.val$c.isRunning()))
      {
        this.val$c.stop();
        this.val$c.selectDrawable(0);
        adapter.animationDrawable = null;
      }
      // -1 means no row is playing, and bindContentView treats it that way when rows are rebound.
      adapter.lastClickedIndex = -1;
      return;
    }
    adapter.lastClickedIndex = this.val$b;
    this.val$c.start();
    // Stop and reset the previous row's animation to frame 0, so only one bubble ever animates at
    // a time.
    if ((adapter.animationDrawable != null) && (adapter.animationDrawable.isRunning()))
    {
      adapter.animationDrawable.stop();
      adapter.animationDrawable.selectDrawable(0);
    }
    adapter.animationDrawable = this.val$c;
    IMAudioPlayer.getInstance().play(this.val$d, new MediaPlayer.OnCompletionListener()
    {
      @Override
      public final void onCompletion(MediaPlayer paramMediaPlayer)
      {
        // When playback ends, clear the shared state so a later rebind does not restart this
        // animation.
        this.animation.stop();
        this.animation.selectDrawable(0);
        outer.adapter.animationDrawable = null;
        outer.adapter.lastClickedIndex = -1;
      }


      private final AnimationDrawable animation;
      private AudioPlayClickListener outer;

      {
    	this.outer = AudioPlayClickListener.this;
        this.animation = AudioPlayClickListener.this.val$c;
      }
    });
  }
  private UserChatAdapter adapter;
  private final int val$b;
  private final AnimationDrawable val$c;
  private final IMUserMsg val$d;
}
