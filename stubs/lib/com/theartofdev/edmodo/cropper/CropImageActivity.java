// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (Android-Image-Cropper), which no
// registry serves. Shows no cropping screen: it copies the picked image into the cache as its largest
// centred square (JPEG) and returns that file's Uri with RESULT_OK; on failure it returns
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the exception.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Intent result = new Intent();
        try {
            result.putExtra(CropImage.EXTRA_RESULT_URI, cropToSquare(source));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri cropToSquare(Uri source) throws IOException {
        if (source == null) {
            throw new IOException("No image to crop");
        }
        Bitmap image;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            // Unlike the library, it neither down-samples the image nor applies EXIF rotation.
            image = in == null ? null : BitmapFactory.decodeStream(in);
        }
        if (image == null) {
            throw new IOException("Failed to load sampled bitmap: " + source);
        }
        int side = Math.min(image.getWidth(), image.getHeight());
        // The crop is fixed rather than the rectangle the user drew, as in the library: a
        // 4000×3000 image gives side 3000 from x=500, y=0.
        Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
        File out = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (OutputStream stream = new FileOutputStream(out)) {
            if (!square.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                throw new IOException("Failed to write the cropped image");
            }
        }
        return Uri.fromFile(out);
    }
}
