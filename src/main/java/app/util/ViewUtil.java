/*
 * Helpers for density conversion, view ids and Base64 images.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtil {

    public static int dipToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 13dp at density 2.625 is
        // 34.125, plus 0.5 gives 34.625, which becomes 34.
        return (int) (dp * scale + 0.5f);
    }

    public static final AtomicInteger idGenerator = new AtomicInteger(0x00000001);

    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        } else {
            // Fallback for old platforms: ids wrap around within 0x00FFFFFF
            for (; ; ) {
                // Compare-and-set retries whenever another thread changed the counter in between.
                // It returns the old value, so the first id is 1 and 0x00FFFFFF is followed by 1.
                final int result = idGenerator.get();
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1;
                if (idGenerator.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
    }

    public static Bitmap decodeBase64Bitmap(String base64) {
        // Bad Base64 makes decode throw. Bytes that are not an image make decodeByteArray return
        // null; setDensity then throws, that exception is caught, and null is returned.
        byte[] icon = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        try {
            bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Drawable decodeBase64Drawable(String base64) {
        Bitmap bitmap = decodeBase64Bitmap(base64);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        // The bitmap is marked at XHIGH (320) density but drawn for XXHIGH (480), so its intrinsic
        // size is scaled by 1.5: a bitmap 100px wide reports 150px.
        drawable.setTargetDensity(DisplayMetrics.DENSITY_XXHIGH);
        return drawable;
    }

}
