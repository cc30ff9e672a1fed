package com.jalvafen.android.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a barcode in the background, then sets it on the image view and shows the switcher's
 * other view. Execute with (Integer width, Integer height, String contents, BarcodeFormat format).
 */
public class GetBarcodeTask extends AsyncTask<Object, Void, Bitmap> {

    private final LoadingSwitcher mSwitcher;
    private final ImageView mImage;

    public GetBarcodeTask(LoadingSwitcher switcher, ImageView image) {
        mSwitcher = switcher;
        mImage = image;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        int width = (Integer) params[0];
        int height = (Integer) params[1];
        String contents = (String) params[2];
        BarcodeFormat format = (BarcodeFormat) params[3];
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            // Contents the format cannot hold leave the image empty.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        mImage.setImageBitmap(bitmap);
        mSwitcher.setOtherShown(true);
    }
}
