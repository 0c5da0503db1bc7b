// Stand-in for the device's camera app (the app MediaStore.ACTION_IMAGE_CAPTURE hands off to); there is
// none here. Its user takes a picture: a photo-sized image of one flat colour (another colour each shot)
// is written as a JPEG to the file EXTRA_OUTPUT names, and the answer is RESULT_OK, as a camera app gives.
package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CaptureActivity extends Activity {
    private static int sShots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri out = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        setResult(RESULT_CANCELED);
        if (out != null) {
            Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.HSVToColor(new float[]{(sShots++ * 47) % 360, 0.5f, 0.9f}));
            try {
                OutputStream file = "file".equals(out.getScheme())
                        ? new FileOutputStream(new File(out.getPath())) : getContentResolver().openOutputStream(out);
                try {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, file);
                } finally {
                    file.close();
                }
                setResult(RESULT_OK);
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }
}
