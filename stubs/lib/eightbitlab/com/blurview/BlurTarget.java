package eightbitlab.com.blurview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// Stand-in for BlurView's BlurTarget (com.github.Dimezis:BlurView 3.x, published only outside the
// registry): the blur is a renderer effect, so the content a BlurView would blur is a plain
// FrameLayout.
public class BlurTarget extends FrameLayout {

    public BlurTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
