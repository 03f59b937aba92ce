package com.evvetix.user.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes the picked image off the UI thread, scales it down so that its longer side is at most
 * {@link #MAX_SIDE} pixels, and writes it as a jpg into the cache. The listener gets the path of
 * that file on the UI thread, or the original path when the image cannot be decoded.
 */
public class ImageDecodeTask extends AsyncTask<String, Void, String> {
    private static final String TAG = ImageDecodeTask.class.getSimpleName();
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    private final File cacheDir;
    private Listener listener;

    public interface Listener {
        void onDecoded(String path);
    }

    public ImageDecodeTask(Context context) {
        cacheDir = context.getCacheDir();
    }

    public ImageDecodeTask setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected String doInBackground(String... paths) {
        String path = paths.length > 0 ? paths[0] : null;
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return path;
        }
        // Decode at the largest power-of-two reduction that still keeps the longer side above
        // MAX_SIDE, then scale exactly.
        int longerSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (longerSide / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (Math.max(width, height) > MAX_SIDE) {
            float scale = (float) MAX_SIDE / Math.max(width, height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        File file = new File(cacheDir, "decoded_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            return file.getPath();
        } catch (IOException e) {
            LogUtils.logException(TAG, e);
            return path;
        } finally {
            bitmap.recycle();
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (listener != null) {
            listener.onDecoded(path);
        }
    }
}
