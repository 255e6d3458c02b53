/*
 * Robolectric tests of LayoutUtil.setLayoutParamsForTextureView, which fits a video's size, turned
 * by its rotation, into a 1920 by 1080 display by writing the width and height of the given layout
 * params.
 */
package com.velnenor.moviecreator.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutUtilTest {

    private ViewGroup.LayoutParams fit(int w, int h, float rotation) {
        // Starts from MATCH_PARENT params (-1 both ways) so every checked size comes from the
        // call.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -1);
        LayoutUtil.setLayoutParamsForTextureView(RuntimeEnvironment.getApplication(), lp, w, h,
                new Point(1920, 1080), rotation);
        return lp;
    }

    @Test
    public void textureFitsTheVideoAspectIntoTheDisplay() {
        ViewGroup.LayoutParams lp = fit(640, 480, 0);
        // 640x480 is 4:3; scaled to the full 1080 height it is 1080 * 4 / 3 = 1440 wide.
        assertEquals(1440, lp.width);
        assertEquals(1080, lp.height);
    }

    @Test
    public void quarterTurnsSwapWidthAndHeight() {
        ViewGroup.LayoutParams lp = fit(1280, 720, 90);
        // At 90 degrees 1280x720 stands as 720x1280; fitted to 1080 high it is 1080 * 720 / 1280 =
        // 607.5 wide, given as 608.
        assertEquals(608, lp.width);
        assertEquals(1080, lp.height);
        lp = fit(1280, 720, 180);
        // 180 degrees keeps the orientation, so 16:9 fills the whole 1920x1080.
        assertEquals(1920, lp.width);
        assertEquals(1080, lp.height);
    }
}
