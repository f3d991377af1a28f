/*
 * setImage decodes a local file twice with BitmapFactory: first for the bounds only, then with the
 * largest power-of-two sample size that still keeps both sides at least as large as the screen.
 */
package jp.co.velvenia.proself.client.android.widget.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * 画像表示用Viewクラス.
 *
 * Shows an image file scaled down to the screen size, so large photos do not exhaust memory.
 */
public class CustomImageView extends ImageView {

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性設定
     */
    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 画像を表示します.
     * @param uri 表示する画像のパスまたは file:// のURI
     */
    public void setImage(String uri) {
        String path = uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri;

        // Reads the size first, then decodes with the power-of-two step that fits the screen.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This call returns no bitmap but fills outWidth and outHeight. For an unreadable file
        // these are -1, so the loop does not run and the second decode gives null.
        BitmapFactory.decodeFile(path, options);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int sampleSize = 1;
        // Example: a 4000x6000 image on a 1080x1920 screen halves to 2000x3000, which still covers
        // the screen, so the size becomes 2. The next halving gives a width of 1000, which is
        // narrower than 1080, so decoding uses size 2 and yields 2000x3000.
        while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
