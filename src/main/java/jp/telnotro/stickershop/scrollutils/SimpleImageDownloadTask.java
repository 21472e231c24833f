/*
 * Loads a bitmap for the key in params[0] by checking ImageCache first, calls the subclass hook
 * getBitmap only on a miss, and stores the fetched result under the same key. Any exception is
 * logged with the key and turns into a null result. Both public methods run the same code and are
 * final, so a subclass changes only how a bitmap is fetched.
 */
package jp.telnotro.stickershop.scrollutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;

public abstract class SimpleImageDownloadTask extends DownloadTask<String, Bitmap> {
    public SimpleImageDownloadTask(Context context, String title) {
        super(context, title);
    }

    public SimpleImageDownloadTask(Context context) {
        super(context, null);
    }

    @Override
    public final Bitmap download(String... params) {
        Bitmap result = null;
        try {
            result = ImageCache.getImage(params[0]);
            if (result == null) {
                result = getBitmap(params[0]);
                ImageCache.setImage(params[0], result);
            }
        } catch (Exception e) {
            Log.e("SimpleImageDownloadTask", params[0] + ": " + e.toString());
            result = null;
        }
        return result;
    }

    /**
     * Same body as download.
     */
    public final Bitmap downloadSetResult(String... params) {
        Bitmap result = null;
        try {
            result = ImageCache.getImage(params[0]);
            if (result == null) {
                result = getBitmap(params[0]);
                ImageCache.setImage(params[0], result);
            }
        } catch (Exception e) {
            Log.e("SimpleImageDownloadTask", params[0] + ": " + e.toString());
            result = null;
        }
        return result;
    }

    /**
     * Subclass hook that fetches one bitmap; it runs only after a cache miss, and an IOException
     * it throws ends up as a null result.
     */
    public abstract Bitmap getBitmap(String params) throws IOException;

}
