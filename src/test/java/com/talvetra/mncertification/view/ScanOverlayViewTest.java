/*
 * Draws ScanMaskView onto a bitmap canvas and checks its geometry through the canvas shadow's
 * recorded paths. The mask must be a single white path with its fill inverted, which covers the
 * whole view except a clear circle. The circle's size and place are derived from the display
 * metrics and a dimension resource. A second test checks that a progress ring built in code
 * animates its progress field.
 */
package com.talvetra.mncertification.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;

import com.talvetra.mncertification.R;
import com.talvetra.mncertification.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanOverlayViewTest {

    @Test
    public void overlayMasksAllButTheCircle() {
        ScanOverlayView overlay = new ScanOverlayView(TestSdk.app(), Robolectric.buildAttributeSet().build());
        // The mask is a child inflated into the overlay, found by its id.
        ScanMaskView mask = overlay.findViewById(R.id.maskView);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        mask.draw(canvas);

        ShadowCanvas shadow = shadowOf(canvas);
        // Exactly one path was drawn, so the whole mask comes from that one path.
        assertEquals(1, shadow.getPathPaintHistoryCount());
        assertEquals(Color.WHITE, shadow.getDrawnPathPaint(0).getColor());
        Path path = shadow.getDrawnPath(0);
        // Inverse winding fills everything outside the path, leaving the circle clear.
        assertEquals(Path.FillType.INVERSE_WINDING, path.getFillType());
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // The clear circle: centred on the screen's width, at 0.382 of its height.
        int width = TestSdk.app().getResources().getDisplayMetrics().widthPixels;
        int height = TestSdk.app().getResources().getDisplayMetrics().heightPixels;
        // For example, a 1080 px wide display with a 40 px guid_anim_size gives a radius of 540 -
        // 40 = 500.
        int radius = width / 2 - TestSdk.app().getResources().getDimensionPixelSize(R.dimen.guid_anim_size);
        // The left edge is the centre minus the radius; with the numbers above, 540 - 500 = 40,
        // within a 1 px tolerance.
        assertEquals(width / 2f - radius, bounds.left, 1);
        // The bottom is the centre's y, 0.382 of the height truncated to int, plus the radius.
        assertEquals((int) (height * 0.382) + radius, bounds.bottom, 1);
    }

    @Test
    public void aProgressRingMadeInCodeTakesItsProgress() {
        NewNormalProgressView progress = new NewNormalProgressView(TestSdk.app());
        progress.setProgress(7);
        // The progress animates on the main looper, so time must pass before the field settles.
        TestSdk.idleFor(400);
        assertEquals(100f, ReflectionHelpers.<Float>getField(progress, "mCurrentProgress"), 0);
    }
}
