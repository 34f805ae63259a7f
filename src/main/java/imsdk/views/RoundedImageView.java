/*
 * Draws an ImageView with rounded corners. On each draw, the view's normal rendering goes into an
 * offscreen bitmap. An opaque rounded rectangle is painted onto a second bitmap, and the first is
 * composited onto it with SRC_IN, which keeps image pixels only inside the rectangle. The radius
 * is stored in pixels, derived from a 0 to 90 setting and the screen density. The file ID field
 * lets image loaders tag the view with the picture last requested.
 */
package imsdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角imageView
 */
public class RoundedImageView extends ImageView {
    private String mFileID;

    /**
     * Field initializers run after the superclass constructor and before init, so the density is
     * set by the time setCornerRadius uses it.
     */
    private final float mDensity = getContext().getResources()
            .getDisplayMetrics().density;
    private float mRoundness;

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void draw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // Two full-size ARGB bitmaps are allocated on every draw; a view with zero width or height
        // has nothing to draw, and createBitmap would throw.
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap roundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas roundCanvas = new Canvas(roundBitmap);
        Canvas bitmapCanvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);// 设置画笔无锯齿
        paint.setColor(0xFF000000);

        // 把原图画到bitmap上面
        super.draw(bitmapCanvas);

        roundCanvas.drawARGB(0, 0, 0, 0); // 清空画布
        RectF rect = new RectF(0, 0, w, h);
        roundCanvas.drawRoundRect(rect, mRoundness, mRoundness, paint);

        // SRC_IN keeps the source pixels only where the rounded mask is opaque, so the corners
        // stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        roundCanvas.drawBitmap(bitmap, 0, 0, paint);

        canvas.drawBitmap(roundBitmap, 0, 0, new Paint());
    }

    public float getCornerRadius() {
        return mRoundness / mDensity;
    }

    public void setCornerRadius(float radius) {
        if (radius >= 90) {
            radius = 90;
        } else if (radius <= 0) {
            radius = 0;
        }
        // Clamped to 0 to 90, then converted to pixels: 45 at density 2 gives 45 / 0.9 * 2 = 100
        // pixels; 0 gives square corners.
        mRoundness = radius / 0.9f * mDensity;
    }

    /**
     * The file ID of the picture last asked for, so a late load can tell the view was reused.
     */
    public String getFileID() {
        return mFileID;
    }

    public void setFileID(String fileID) {
        mFileID = fileID;
    }

    private void init() {
        // Every constructor starts with square corners until a radius is set.
        setCornerRadius(0f);
    }
}
