/*
 * Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifDrawable (its decoder is native, with no
 * Linux build): a drawable of the GIF's first frame, decoded with BitmapFactory; it does not animate.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(InputStream stream) throws IOException {
        super(firstFrame(stream));
    }

    private static Bitmap firstFrame(InputStream stream) throws IOException {
        if (stream == null) {
            throw new NullPointerException("stream is null");
        }
        Bitmap frame = BitmapFactory.decodeStream(stream);
        if (frame == null) {
            throw new IOException("The stream does not hold a decodable image");
        }
        return frame;
    }
}
