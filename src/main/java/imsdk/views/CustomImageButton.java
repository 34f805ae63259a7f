package imsdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * 可以在图片上居中显示一行文字的按钮，例如发送按钮上的“发送”。
 * The label may also come from android:text in the layout.
 */
public class CustomImageButton extends ImageButton
{
	private String mText = "";

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CustomImageButton(Context context)
	{
		this(context, null);
	}

	public CustomImageButton(Context context, AttributeSet attrs)
	{
		// Passing imageButtonStyle keeps the platform ImageButton look when the button is inflated
		// from a layout.
		this(context, attrs, android.R.attr.imageButtonStyle);
	}

	public CustomImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(0xFF000000);
		// The default label size is 15sp converted to pixels here; setTextSize takes pixels from
		// then on.
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
				context.getResources().getDisplayMetrics()));
		
		// Reads android:text from the layout; the TypedArray is recycled below once the text is
		// copied.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		
		if (a.getText(0) != null) {
			mText = a.getText(0).toString();
		}
		
		a.recycle();
	}

	public void setText(String text)
	{
		// Null becomes empty, which onDraw treats as no label.
		mText = text == null ? "" : text;
		invalidate();
	}

	/**
	 * @param color ARGB colour of the label
	 */
	public void setColor(int color)
	{
		mPaint.setColor(color);
		invalidate();
	}

	/**
	 * @param size label size in pixels
	 */
	public void setTextSize(float size)
	{
		mPaint.setTextSize(size);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The image is drawn first so the label lands on top of it.
		super.onDraw(canvas);
		
		if (mText.length() > 0) {
			// The baseline is moved down by half the glyph height so the label sits in the middle.
			float y = (getHeight() - mPaint.descent() - mPaint.ascent()) / 2;
			canvas.drawText(mText, getWidth() / 2f, y, mPaint);
		}
	}
}
