package com.motorola.ptt.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.motorola.ptt.R;

public final class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * API 16+ uses setImageAlpha, which fades only the drawable; older versions fall back to the
     * deprecated ImageView.setAlpha(int). Alpha is 0 to 255.
     */
    public static void setImageAlpha(int alpha, @NonNull ImageView... imageViews) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            for (ImageView imageView : imageViews) {
                imageView.setImageAlpha(alpha);
            }
        } else {
            for (ImageView imageView : imageViews) {
                imageView.setAlpha(alpha);
            }
        }
    }

    /**
     * Method called to set the image alpha associated with a valid image status.
     * The alpha value is read from the enabled or disabled alpha resource.
     *
     * @param context
     * @param enabled
     *            - The Valid Image status.
     * @param imageViews
     *            - An array of image views to set the new alpha value.
     */
    public static void setImageAlpha(Context context, boolean enabled, @NonNull ImageView... imageViews) {
        int alpha = context.getResources().getInteger(
                enabled ? R.integer.enabled_alpha_value : R.integer.disabled_alpha_value);
        ImageUtils.setImageAlpha(alpha, imageViews);
    }

    /**
     * Method called to set the view status. The enabled state and the
     * matching alpha value are set on every image view.
     * 
     * @param context
     * @param enabled
     *            - The imageView status.
     * @param imageViews
     *            - An array of image views to set the new status and image alpha value.
     */
    public static void setImageStatus(Context context, boolean enabled, @NonNull ImageView... imageViews) {
        // Unlike setImageAlpha, this also toggles the enabled state so disabled images both look
        // dimmed and ignore input.
        int alpha = context.getResources().getInteger(enabled ? R.integer.enabled_alpha_value : R.integer.disabled_alpha_value);
        for (ImageView imageView : imageViews) {
            imageView.setEnabled(enabled);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setImageAlpha(alpha);
            } else {
                imageView.setAlpha(alpha);
            }
        }
    }

}
