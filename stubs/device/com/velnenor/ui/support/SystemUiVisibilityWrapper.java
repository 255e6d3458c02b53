/*
 * Stand-in for the maker's device library com.velnenor.ui.support, which can't be had. It keeps
 * the flags and hands them to the view on apply(); the translucent background opacity is the
 * device's system UI feature, so here it is only kept.
 */
package com.velnenor.ui.support;

import android.graphics.PixelFormat;
import android.view.View;

public class SystemUiVisibilityWrapper {

    private final View mView;
    private int mVisibility;
    private int mOpacity = PixelFormat.OPAQUE;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
        mVisibility = view.getSystemUiVisibility();
    }

    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    public SystemUiVisibilityWrapper setSystemUiVisibility(int visibility) {
        mVisibility = visibility;
        return this;
    }

    /**
     * @return whether opacity is one of PixelFormat's TRANSLUCENT, TRANSPARENT and OPAQUE.
     */
    public boolean supportsTranslucentBackgroundOpacity(int opacity) {
        return opacity == PixelFormat.TRANSLUCENT || opacity == PixelFormat.TRANSPARENT
                || opacity == PixelFormat.OPAQUE;
    }

    public SystemUiVisibilityWrapper setTranslucentBackgroundOpacity(int opacity) {
        mOpacity = opacity;
        return this;
    }

    public void apply() {
        mView.setSystemUiVisibility(mVisibility);
    }
}
