package am.a.a.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import am.imsdk.action.BaseAction.ProgressListener;

/**
 * The content listener is only stored; onSizeChanged does not call it.
 */
public final class ContainerLayout extends RelativeLayout {

    private ProgressListener content;

    private ContainerLayout(Context context) {
        super(context);
    }

    private ContainerLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

    }

    private ContainerLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);

    }

    private void setContent(ProgressListener content) {
        this.content = content;
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Keeps RelativeLayout's own size handling when this override runs.
        super.onSizeChanged(w, h, oldW, oldH);

    }

}
