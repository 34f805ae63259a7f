/*
 * Provides the shared state and settings for the chat list adapters that extend it, while
 * subclasses supply the item views. The constructor reads the screen width to size the image
 * limits and stores the inflater, emoticon loader and touch callback. Setters store display
 * options and listeners for subclasses to read when they build rows. Bitmaps handed to cacheBitmap
 * stay in one map until recycleBitmaps frees them all. computeScale uses the image limits, which
 * are static and so shared by every adapter, to fit an image inside them.
 */
package imsdk.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import imsdk.animation.EmoticonTextLoader;
import imsdk.chatview.BaseChatView;
import imsdk.views.IMChatView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseChatAdapter extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected EmoticonTextLoader emoticonTextLoader;
    protected boolean showNickname;
    protected boolean userMainPhotoVisible;
    protected int userMainPhotoCornerRadius;
    protected int leftBubbleBackground;
    protected int rightBubbleBackground;
    protected int leftBubbleTextColor = 0;
    protected int rightBubbleTextColor = 0;
    protected boolean timeVisible = true;

    protected int timeBackground;
    protected int systemTipsBackground = -1;
    protected int systemTipsTextColor = 0;

    protected BaseChatView.OnChatViewTouchListener chatViewTouchListener;

    protected IMChatView.OnChatCustomChatViewInitListener customChatViewListener;
    protected IMChatView.OnChatCustomTipsViewInitListener customTipsViewListener;
    /**
     * Keyed by a caller-chosen string; filled only through cacheBitmap and emptied only by
     * recycleBitmaps.
     */
    protected Map bitmapCache = new HashMap();
    protected AnimationDrawable animationDrawable;
    // 图片显示的最大宽高,构造时按屏幕宽度调整
    protected static int maxImageWidth = 200;
    protected static int maxImageHeight = 200;
    protected int lastClickedIndex = -1;
    /**
     * Created at the end of the constructor, so it stays null when the constructor returns early
     * on a null context.
     */
    public HashMap itemMap;
    protected IMChatView.OnHeadPhotoClickListener headPhotoClickListener;

    protected ArrayList resourceIds;

    protected PopupWindow popupWindow;
    protected View popupView;

    protected Handler handler = new Handler();

    protected IMChatView chatView;

    /**
     * Meant to be attached to row views, so that a press anywhere in the list reaches
     * chatViewTouchListener.
     */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Only the first touch of a gesture notifies the listener, so a move or release on the
            // same view does not call it again.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && chatViewTouchListener != null) {
                chatViewTouchListener.onChatViewTouch(v);
            }

            // Returning false leaves the event unconsumed, so the view's own click and long-press
            // handling still runs.
            return false;
        }
    };

    public BaseChatAdapter(Context context, EmoticonTextLoader info,
                           ArrayList resourceIds, boolean showNickname,
                           boolean userMainPhotoVisible, int userMainPhotoCornerRadius,
                           BaseChatView.OnChatViewTouchListener listener) {
        // With no context the adapter keeps its field defaults: inflater, loader and itemMap all
        // stay null.
        if (context == null) {
            Log.e("im", "context == null");
            return;
        }

        // Only an Activity gives access to its window's display, so the image limits are resized
        // only there; otherwise they keep their current static values.
        if (context instanceof Activity) {
            WindowManager w = ((Activity) context).getWindowManager();
            Point size = new Point(maxImageWidth, maxImageHeight);

            Display d = w.getDefaultDisplay();

            fetchDisplaySize(d, size);

            int width = size.x;
            // Half the screen width, capped at 500, and used for both limits: a 720-pixel-wide
            // screen gives 360 by 360, and a 1440-pixel one gives 500 by 500.
            maxImageWidth = width / 2;
            maxImageWidth = maxImageWidth > 500 ? 500 : maxImageWidth;
            maxImageHeight = maxImageWidth;
        }

        this.context = context;
        inflater = LayoutInflater.from(context);
        emoticonTextLoader = info;
        this.showNickname = showNickname;
        this.userMainPhotoVisible = userMainPhotoVisible;
        this.userMainPhotoCornerRadius = userMainPhotoCornerRadius;
        this.resourceIds = resourceIds;

        this.chatViewTouchListener = listener;

        itemMap = new HashMap();
    }

    public final void setShowNickname(boolean show) {
        showNickname = show;
    }

    public final void setUserMainPhotoVisible(boolean visible) {
        userMainPhotoVisible = visible;
    }

    public final void setUserMainPhotoCornerRadius(int cornerRadius) {
        this.userMainPhotoCornerRadius = cornerRadius;
    }

    public final void setLeftBubbleBackground(int resid) {
        leftBubbleBackground = resid;
    }

    public final void setRightBubbleBackground(int resid) {
        rightBubbleBackground = resid;
    }

    public final void setLeftBubbleTextColor(int color) {
        leftBubbleTextColor = color;
    }

    public final void setRightBubbleTextColor(int color) {
        rightBubbleTextColor = color;
    }

    public final void setTimeVisible(boolean visible) {
        timeVisible = visible;
    }

    public final void setTimeBackground(int resid) {
        timeBackground = resid;
    }

    public final void setSystemTipsBackground(int resid) {
        systemTipsBackground = resid;
    }

    public final void setSystemTipsTextColor(int color) {
        systemTipsTextColor = color;
    }

    /**
     * Putting a bitmap under an existing key replaces the old entry without recycling it.
     */
    public final void cacheBitmap(String key, Bitmap value) {
        bitmapCache.put(key, value);
    }

    /**
     * Every cached bitmap not already recycled is recycled, so views that still show one of them
     * must not draw it afterwards.
     */
    public final void recycleBitmaps() {
        if (bitmapCache.size() > 0) {
            Iterator iterator = bitmapCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();

                Bitmap bitmap = (Bitmap) entry.getValue();
                if (bitmap.isRecycled() == false) {
                    bitmap.recycle();
                }
            }

            // Clearing after recycling keeps recycled bitmaps out of the map for the next caller.
            bitmapCache.clear();
        }
    }

    public final void setHeadPhotoClickListener(
            IMChatView.OnHeadPhotoClickListener listener) {
        this.headPhotoClickListener = listener;
    }

    public final void setCustomChatViewInitListener(
            IMChatView.OnChatCustomChatViewInitListener listener) {
        this.customChatViewListener = listener;
    }

    public final void setCustomTipsViewInitListener(
            IMChatView.OnChatCustomTipsViewInitListener listener) {
        this.customTipsViewListener = listener;
    }

    /**
     * Returns the factor that fits a dWidth by dHeight image inside the static limits without
     * enlarging it. With 500 by 500 limits, a 1000 by 400 image gives sx 0.5 and sy 1.0, so the
     * result is 0.5.
     */
    protected static float computeScale(int dWidth, int dHeight) {

        int maxWidth = maxImageWidth;
        int maxHeight = maxImageHeight;
        float sx = 1.0f;
        float sy = 1.0f;

        // A limit of zero or less turns off scaling on that axis.
        if (maxWidth > 0 && dWidth > maxWidth) {
            sx = (float) maxWidth / dWidth;
        }
        if (maxHeight > 0 && dHeight > maxHeight) {
            sy = (float) maxHeight / dHeight;
        }

        // The smaller factor keeps both sides inside their limits while keeping the aspect ratio.
        return Math.min(sy, sx);
    }

    /**
     * Calls Display.getSize through reflection and writes the result into size.
     */
    private static void fetchDisplaySize(Display display, Point size) {
        try {
            Class pointClass = Class.forName("android.graphics.Point");
            Method method = Display.class.getMethod("getSize", pointClass);
            method.invoke(display, size);
        } catch (NoSuchMethodException e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        } catch (ClassNotFoundException e) {
            // On these failures, size keeps the values it was created with, which are the current
            // static limits.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids match positions, so an item's id changes whenever items before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
