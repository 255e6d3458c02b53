package com.velnenor.moviecreator.util;

import android.content.Context;
import android.net.Uri;

/**
 * DRM helpers.
 */
public class DrmUtil {

    /** OMA DRM files (forward lock, combined delivery, separate delivery) carry these types. */
    private static final String DRM_MIME_PREFIX = "application/vnd.oma.drm";

    private DrmUtil() {
    }

    public static boolean isDrm(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        return type != null && type.startsWith(DRM_MIME_PREFIX);
    }
}
