/*
 * Stand-in for PhotoView's uk.co.senab.photoview.PhotoView (the library is not served here): an
 * ImageView that shows the whole picture centred; it has no pinch zoom.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
