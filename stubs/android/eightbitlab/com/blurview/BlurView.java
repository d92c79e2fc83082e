// Stands in for BlurView (eightbitlab.com.blurview), a renderer that blurs the view tree behind it; not served.
// This one keeps the settings it is given and draws its children without blurring.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private ViewGroup rootView;
    private Drawable frameClearDrawable;
    private RenderScriptBlur blurAlgorithm;
    private float blurRadius;
    private boolean fixedTransformationMatrix;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(ViewGroup rootView) {
        this.rootView = rootView;
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable frameClearDrawable) {
        this.frameClearDrawable = frameClearDrawable;
        return this;
    }

    public BlurView setBlurAlgorithm(RenderScriptBlur blurAlgorithm) {
        this.blurAlgorithm = blurAlgorithm;
        return this;
    }

    public BlurView setBlurRadius(float blurRadius) {
        this.blurRadius = blurRadius;
        return this;
    }

    public BlurView setHasFixedTransformationMatrix(boolean fixedTransformationMatrix) {
        this.fixedTransformationMatrix = fixedTransformationMatrix;
        return this;
    }
}
