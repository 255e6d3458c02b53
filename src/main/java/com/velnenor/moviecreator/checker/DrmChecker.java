package com.velnenor.moviecreator.checker;

import android.content.Context;
import android.net.Uri;

import com.velnenor.moviecreator.util.DrmUtil;

/**
 * Checker if media file is DRM media or not.<br>
 *
 */
public class DrmChecker extends AbstractChecker {

    /**
     * Constructor.
     * @param priority Order of this checker.
     * @param context Context.
     * @param uri Uri to be checked.
     */
    public DrmChecker(int priority, Context context, Uri uri) {
        super(priority, context, uri);
    }

    @Override
    public boolean isValid() {
        // A null context or Uri is not treated as DRM, so the check passes.
        if (mContext != null && mUri != null && DrmUtil.isDrm(mContext, mUri)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getErrorMessageForDebug() {
        return "DRM protected";
    }

}
