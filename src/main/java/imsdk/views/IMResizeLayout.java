/*
 * RelativeLayout that reports each size change to at most one listener, after the superclass has
 * handled it. Setting a new listener replaces the old one, and null stops the callbacks.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Tells its listener every size change, so the chat view can learn the soft keyboard's height.
 */
public final class IMResizeLayout extends RelativeLayout {

    public interface OnResizeListener {
        /**
         * The new width and height come first, then the previous ones.
         */
        void OnResize(int w, int h, int oldW, int oldH);
    }

    private OnResizeListener listener;

    public IMResizeLayout(Context context) {
        super(context);
    }

    public IMResizeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

    }

    public IMResizeLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

    }

    public void setOnResizeListener(OnResizeListener listener) {
        this.listener = listener;
    }

    /**
     * Declared final so that the listener call cannot be skipped by overriding.
     */
    @Override
    protected final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        if (listener != null) {
            listener.OnResize(w, h, oldW, oldH);
        }
    }

}
