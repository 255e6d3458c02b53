package com.velnenor.moviecreator.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velnenor.moviecreator.R;

/**
 * Layout helpers shared by the screens.
 */
public class LayoutUtil {

    private LayoutUtil() {
    }

    public static int getColor(Resources res, int id, Resources.Theme theme) {
        return res.getColor(id, theme);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        return activity.isInMultiWindowMode();
    }

    public static boolean isRtlLayout(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Paints the status bar in the action bar's colour.
     */
    public static void setStatusBarColor(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(window.getContext().getColor(R.color.actionbar));
    }

    /**
     * Sizes lp to the largest rectangle of the video's aspect that fits in the display. At 90 and
     * 270 degrees the video shows turned, so its width and height are swapped first.
     */
    public static void setLayoutParamsForTextureView(Context context, ViewGroup.LayoutParams lp,
            int videoWidth, int videoHeight, Point displaySize, float rotation) {
        int width = videoWidth;
        int height = videoHeight;
        if (rotation == 90 || rotation == 270) {
            width = videoHeight;
            height = videoWidth;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        float scale = Math.min((float) displaySize.x / width, (float) displaySize.y / height);
        lp.width = Math.round(width * scale);
        lp.height = Math.round(height * scale);
    }

    /**
     * Keeps the view clear of the navigation bar: a bottom margin in portrait, a right margin in
     * landscape, set only when the bar has a size.
     */
    public static void setMarginForNavigationBar(Activity activity, View view) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int navigationHeight = getNavigationBarHeight(activity);
            if (navigationHeight > 0) {
                lp.bottomMargin = navigationHeight;
                view.setLayoutParams(lp);
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int navigationWidth = getNavigationBarWidth(activity);
            if (navigationWidth > 0) {
                lp.rightMargin = navigationWidth;
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * @return the height that the navigation bar takes at the bottom of the display, 0 when none.
     */
    public static int getNavigationBarHeight(Context context) {
        Point real = new Point();
        Point app = new Point();
        getSizes(context, real, app);
        return Math.max(0, real.y - app.y);
    }

    /**
     * @return the width that the navigation bar takes at the side of the display, 0 when none.
     */
    public static int getNavigationBarWidth(Context context) {
        Point real = new Point();
        Point app = new Point();
        getSizes(context, real, app);
        return Math.max(0, real.x - app.x);
    }

    private static void getSizes(Context context, Point real, Point app) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getRealSize(real);
        display.getSize(app);
    }
}
