package com.velnenor.moviecreator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArcCalculationTest {

    // Circle of radius 500 centred at (1000, 500); arc from 150 to 210 degrees (its left side).
    private final ArcCalculation mArc =
            new ArcCalculation(new RectF(500, 0, 1500, 1000), 150f, 60f, 500);

    @Test
    public void anglesFollowDrawArcConvention() {
        assertEquals(0, mArc.getAngle(1500, 500), 1e-6);
        assertEquals(90, mArc.getAngle(1000, 1000), 1e-6);
        assertEquals(180, mArc.getAngle(500, 500), 1e-6);
        assertEquals(270, mArc.getAngle(1000, 0), 1e-6);
    }

    @Test
    public void angleRangeIsTheArc() {
        assertTrue(mArc.isInAngle(500, 500));
        assertFalse(mArc.isInAngle(1000, 0));
        assertFalse(mArc.isInAngle(1500, 500));
    }

    @Test
    public void pointsAreRelativeToTheCentre() {
        PointF p = mArc.coordinatesFromAngle(180, -100);
        assertEquals(-400, p.x, 1e-3);
        assertEquals(0, p.y, 1e-3);
        assertEquals(300, mArc.getCoordinatesOnCircumference(400, 0), 1e-6);
    }
}
