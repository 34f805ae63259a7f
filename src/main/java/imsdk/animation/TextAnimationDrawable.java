/*
 * Plays a frame animation inside a TextView by doing its own timing. selectDrawable records the
 * current frame, and scheduleSelf invalidates the view and reposts this drawable after that
 * frame's duration, until stop() is called.
 */
package imsdk.animation;

import android.graphics.drawable.AnimationDrawable;
import android.widget.TextView;

/**
 * 纯文字的动画。
 */
public final class TextAnimationDrawable extends AnimationDrawable {

	private TextView textView = null;
	
	/**
	 * 当前正在显示的动画动态图索引
	 */
	private int frameIndex = -1;
	
	/**
	 * 是否已经停止播放
	 */
	private boolean stopped = false;

	/**
	 * 设置关联的文字显示控件
	 * @param textView 要关联的文字显示控件
	 */
	private void setTextView(TextView textView) {
		this.textView = textView;
	}

	/**
	 * 获得当前的动画偏移
	 */
	private int getFrameIndex() {
		return frameIndex;
	}

	public TextAnimationDrawable(TextView textView) {
		this.textView = textView;
	}

	@Override
	public final boolean selectDrawable(int index) {

		frameIndex = index;

		return super.selectDrawable(index);
	}

	@Override
	public final void scheduleSelf(Runnable what, long when) {
		if (!stopped && textView != null) {
			textView.postInvalidate();
			// The drawable itself is posted as the Runnable, so each run advances a frame and
			// schedules the next.
			textView.postDelayed(this, getDuration(frameIndex));
		}
	}
	
	@Override
	public final void stop() {
		super.stop();
		stopped = true;
	}

}
