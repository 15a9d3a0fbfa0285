/*
 * Lazily decodes and scales the operation-button bitmaps, caching each one on its first request.
 * The ImageId ordinal indexes both the drawable array and the bitmap cache, so the enum order and
 * the imageResources order must match entry for entry. Every bitmap is scaled to a square of the
 * configured width. A width of 0 falls back to 48 and logs an error.
 */
package com.ellelix.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ellelix.industrial.R;

public class ImageCache {
    public enum ImageId {
        downDisabled,
        downEnabled, downTouched,
        stopEnabled, stopTouched,
        upDisabled, upEnabled, upTouched
    }

    final int[] imageResources = {
            R.drawable.oper_down_dis,
            R.drawable.oper_down_nbl,
            R.drawable.oper_down_touched,

            R.drawable.oper_stop_nbl,
            R.drawable.oper_stop_touched,

            R.drawable.oper_up_dis,
            R.drawable.oper_up_nbl,
            R.drawable.oper_up_touched,
    };
    /**
     * Must equal the number of ImageId constants, or ordinals would index past the cache.
     */
    private final int numImages = 8;
    private Bitmap[] buttonImages = new Bitmap[numImages];
    private Resources res;
    private int width;

    public ImageCache(Resources resources, int imageWidth) {
        res = resources;
        if (imageWidth == 0) {
            this.width = 48;
            NiLog.e("iCache", "Image cache called with size 0");
        } else {
            this.width = imageWidth;
        }
    }

    public Bitmap get(ImageId index) {
        // A null slot means not yet decoded, so each image is decoded once per cache instance.
        if (buttonImages[index.ordinal()] == null) {
            buttonImages[index.ordinal()] = decodeFromResource(res, imageResources[index.ordinal()],
                    width, width);
        }
        return buttonImages[index.ordinal()];
    }

    private Bitmap decodeFromResource(Resources resources, int resId,
                                     int reqWidth, int reqHeight) {
       // Decodes the resource at its natural size, then scales it to reqWidth by reqHeight with
       // filtering.
       return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, resId), reqWidth, reqHeight, true);
    }
}
