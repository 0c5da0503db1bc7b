package com.minetia.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    /**
     * Width and height of the image in the file, {0, 0} when it cannot be read.
     */
    public static int[] getBitmapBound(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    /**
     * Decodes the file subsampled by the largest power of two that keeps it at least maxWidth x maxHeight.
     */
    public static Bitmap getBitmapFromFile(String path, int maxWidth, int maxHeight) {
        if (path == null) {
            return null;
        }
        int[] bound = getBitmapBound(path);
        if (bound[0] <= 0 || bound[1] <= 0) {
            return null;
        }
        int sampleSize = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            while (bound[0] / (sampleSize * 2) >= maxWidth && bound[1] / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
