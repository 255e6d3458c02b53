/*
 * Robolectric tests of ArcCalculation on one arc, the left side of a circle of radius 500 centred
 * at (1000, 500) from 150 to 210 degrees. They check that angles run from the positive x axis with
 * y growing downward, that the angle test covers just the arc, that a time bar hit accepts a band
 * around the circle and a few degrees beyond the arc's ends, and that the coordinate helpers work
 * relative to the centre.
 */
package com.velnenor.moviecreator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArcCalculationTest {

    // Circle of radius 500 centred at (1000, 500); arc from 150 to 210 degrees (its left side).
    private final ArcCalculation mArc =
            new ArcCalculation(new RectF(500, 0, 1500, 1000), 150f, 60f, 500);

    @Test
    public void anglesFollowDrawArcConvention() {
        assertEquals(0, mArc.getAngle(1500, 500), 1e-6);
        // With y growing downward, 90 degrees lies straight below the centre and 270 straight
        // above it.
        assertEquals(90, mArc.getAngle(1000, 1000), 1e-6);
        assertEquals(180, mArc.getAngle(500, 500), 1e-6);
        assertEquals(270, mArc.getAngle(1000, 0), 1e-6);
    }

    @Test
    public void angleRangeIsTheArc() {
        // 180 lies inside 150 to 210; 270 and 0 lie outside.
        assertTrue(mArc.isInAngle(500, 500));
        assertFalse(mArc.isInAngle(1000, 0));
        assertFalse(mArc.isInAngle(1500, 500));
    }

    /**
     * Builds a point at the given angle and distance from the centre, with the same downward y as
     * getAngle, and asks whether it hits the time bar.
     */
    private boolean hits(double angle, double radius) {
        double a = Math.toRadians(angle);
        return mArc.isInRange(RuntimeEnvironment.getApplication(),
                (float) (1000 + radius * Math.cos(a)), (float) (500 + radius * Math.sin(a)),
                ArcCalculation.TYPE_TIME_BAR);
    }

    @Test
    public void hitsLieOnTheBandAndTheWidenedArc() {
        // The time bar's band is 20 px each side of the circle; the arc widens by 5 degrees.
        assertTrue(hits(180, 515));
        // 485 and 515 are 15 px inside and outside the circle, within the band; 525 and 470 are 25
        // and 30 px off, beyond it.
        assertTrue(hits(180, 485));
        assertFalse(hits(180, 525));
        assertFalse(hits(180, 470));
        // 147 degrees is 3 degrees past the arc's 150 end, a hit through the 5 degree widening,
        // while isInAngle alone rejects it.
        assertTrue(hits(147, 500));
        assertFalse(mArc.isInAngle((float) (1000 + 500 * Math.cos(Math.toRadians(147))),
                (float) (500 + 500 * Math.sin(Math.toRadians(147)))));
        // 140 is 10 degrees past the arc's end, beyond the widening; 0 is on the circle but
        // opposite the arc.
        assertFalse(hits(140, 500));
        assertFalse(hits(0, 500));
    }

    @Test
    public void pointsAreRelativeToTheCentre() {
        // The second argument adds to the radius: 500 - 100 = 400 at 180 degrees gives (-400, 0)
        // relative to the centre.
        PointF p = mArc.coordinatesFromAngle(180, -100);
        assertEquals(-400, p.x, 1e-3);
        assertEquals(0, p.y, 1e-3);
        // A circle point 400 from the centre along one axis lies sqrt(500² - 400²) = 300 along the
        // other.
        assertEquals(300, mArc.getCoordinatesOnCircumference(400, 0), 1e-6);
    }
}
