package eightbitlab.com.blurview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.eightbitlab.blurview.R;

// Stand-in for BlurView (com.github.Dimezis:BlurView 3.x, published only outside the registry):
// the blur is a renderer effect, so this is a plain FrameLayout without blur. It keeps the target
// and radius it is given and draws the layout's blurOverlayColor tint under its children.
public class BlurView extends FrameLayout {

    private final int overlayColor;
    private BlurTarget target;
    private float blurRadius;

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BlurView);
        overlayColor = a.getColor(R.styleable.BlurView_blurOverlayColor, Color.TRANSPARENT);
        a.recycle();
        setWillNotDraw(false);
    }

    /** Returns this view, so the radius can be chained. */
    public BlurView setupWith(BlurTarget target) {
        this.target = target;
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        blurRadius = radius;
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(overlayColor);
    }
}
