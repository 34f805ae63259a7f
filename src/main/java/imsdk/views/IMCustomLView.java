/*
 * FrameLayout with no added behaviour that serves as the typed parameter of
 * IMChatView.OnChatCustomTipsViewInitListener.onInitView. Its constructors only pass their
 * arguments on to FrameLayout.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 自定义提示行的容器，由 IMChatView.OnChatCustomTipsViewInitListener 填充内容。
 */
public class IMCustomLView extends FrameLayout
{
	public IMCustomLView(Context context)
	{
		super(context);
	}

	public IMCustomLView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public IMCustomLView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
