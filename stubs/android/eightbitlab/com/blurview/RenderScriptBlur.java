// Stands in for BlurView's RenderScriptBlur (eightbitlab.com.blurview), the blur algorithm; not served. It blurs nothing here.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {
    public RenderScriptBlur(Context context) {}
}
