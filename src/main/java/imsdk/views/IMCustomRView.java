/*
 * FrameLayout with no added behaviour that serves as the typed parameter of
 * IMChatView.OnChatCustomChatViewInitListener.onInitView. Its constructors only pass their
 * arguments on to FrameLayout.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 自定义消息气泡的容器，由 IMChatView.OnChatCustomChatViewInitListener 填充内容。
 */
public class IMCustomRView extends FrameLayout
{
	public IMCustomRView(Context context)
	{
		super(context);
	}

	public IMCustomRView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public IMCustomRView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
