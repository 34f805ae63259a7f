/*
 * ImageView whose three constructors each set FIT_CENTER after the superclass has read its
 * attributes. A scaleType given in XML is therefore replaced, and the whole image is scaled to fit
 * and centred without cropping.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 聊天图片全屏查看控件：整幅图片居中，按比例缩放到屏幕内。
 */
public class IMChatImageView extends ImageView
{
	public IMChatImageView(Context context)
	{
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public IMChatImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public IMChatImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
