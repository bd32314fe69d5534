// Stand-in for android-gif-drawable's GifImageView, whose native decoder is built for Android
// devices only: a plain ImageView, so an animation shows as its still image.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
