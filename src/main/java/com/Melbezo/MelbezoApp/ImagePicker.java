/*
 * Builds a gallery pick intent for images and, when the picker answers, decodes the chosen content
 * URI into a Bitmap through the context's content resolver. Callers start the first intent for a
 * result and pass the returned code and data to the second.
 */
package com.Melbezo.MelbezoApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public class ImagePicker {

    public static Intent getPickImageIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) throws IOException {
        // A cancelled pick, or a result that carries no URI, yields null rather than an exception.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        InputStream in = context.getContentResolver().openInputStream(data.getData());
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            // Closing in finally releases the stream even when decoding throws.
            in.close();
        }
    }
}
