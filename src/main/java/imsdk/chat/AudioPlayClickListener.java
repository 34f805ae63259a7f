/*
 * Toggles voice playback for one row of a one-to-one chat list and keeps that row's waveform
 * animation in step with it. The listener shares two fields with UserChatAdapter. lastClickedIndex
 * names the row now playing, or -1 for none. animationDrawable holds the animation now running, so
 * starting one row stops another row's animation.
 */
package imsdk.chat;

import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.amim.IMUserMsg;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

final class AudioPlayClickListener
  implements View.OnClickListener
{
  AudioPlayClickListener(UserChatAdapter adapter, int position, AnimationDrawable audioAnimation, IMUserMsg userMsg)
  {
	this.adapter = adapter;	  
    this.position = position;
    this.audioAnimation = audioAnimation;
    this.userMsg = userMsg;
  }

  @Override
  public final void onClick(View view)
  {
    // A second click on the row that is playing stops playback and resets its animation to frame 0
    // instead of restarting it.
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
    adapter.lastClickedIndex = this.position;
    this.audioAnimation.start();
    if ((adapter.animationDrawable != null) && (adapter.animationDrawable.isRunning()))
    {
      adapter.animationDrawable.stop();
      adapter.animationDrawable.selectDrawable(0);
    }
    adapter.animationDrawable = this.audioAnimation;
    // The completion callback clears both shared fields, so no row counts as playing once the clip
    // ends.
    IMAudioPlayer.getInstance().play(this.userMsg, new MediaPlayer.OnCompletionListener()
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
      private AudioPlayClickListener outer;

      {
    	this.outer = AudioPlayClickListener.this;
        this.animation = AudioPlayClickListener.this.audioAnimation;
      }
    });
  }
  private UserChatAdapter adapter;
  private final int position;
  private final AnimationDrawable audioAnimation;
  private final IMUserMsg userMsg;
}
