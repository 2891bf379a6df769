package org.libpag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// Stand-in for libpag's PAGView (com.tencent.tav:libpag): a renderer whose native libpag.so can't
// load on the JVM. A plain View that keeps the composition and repeat count and draws nothing.
public class PAGView extends View {

    private PAGFile composition;
    private int repeatCount;

    public PAGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PAGFile getComposition() {
        return composition;
    }

    public void setComposition(PAGFile composition) {
        this.composition = composition;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /** Nothing is rendered. */
    public void play() {
    }

    public void stop() {
    }
}
