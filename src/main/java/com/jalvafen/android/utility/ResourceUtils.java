package com.jalvafen.android.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ResourceUtils {

    /**
     * Get a drawable for a resource in a manner that works on all API levels
     * @param context the context to help retrieve the drawable
     * @param drawableId the id of the drawable resource
     * @return the drawable for the given ID
     */
    @Nullable
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int drawableId) {
        // Context.getDrawable exists only from API 21; older devices use the Resources call, which
        // is deprecated from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(drawableId);
        } else {
            //noinspection deprecation
            return context.getResources().getDrawable(drawableId);
        }
    }
}
