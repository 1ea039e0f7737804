/*
 * Drives CameraSurfaceView's GL renderer callbacks by hand, passing null GL objects, and reads its
 * last filter, the SurfaceEndPointFilter, through reflection. The checks cover whether a frame
 * reaches the surface at all, and what size the surface takes with and without a rotation.
 */
package com.talvetra.mncertification.gl;

import com.talvetra.mncertification.TestSdk;
import com.talvetra.mncertification.view.CameraSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class CameraSurfaceViewTest {

    @Test
    public void aCameraFrameIsDrawnThroughTheFiltersToTheSurface() {
        CameraSurfaceView view = new CameraSurfaceView(TestSdk.app(), Robolectric.buildAttributeSet().build());
        // The private end filter is the only place the drawn texture and output size can be seen.
        SurfaceEndPointFilter surface = ReflectionHelpers.getField(view, "mSurfaceEndPointFilter");
        // Created before changed, in the order a GL surface reports them.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 1080, 1920);
        view.onDrawFrame(null);
        // No frame yet: nothing reaches the surface.
        assertEquals(0, surface.texture_in);

        // Hands over a 320 by 240 NV21 frame; it is drawn only by the next onDrawFrame.
        view.render(TestSdk.frame(false), TestSdk.FRAME_WIDTH, TestSdk.FRAME_HEIGHT);
        view.onDrawFrame(null);
        assertNotEquals(0, surface.texture_in);
        // Without a rotation the surface keeps the size given to onSurfaceChanged.
        assertEquals(1080, surface.getWidth());
        assertEquals(1920, surface.getHeight());
    }

    @Test
    public void aViewMadeInCodeDrawsAndAThreeQuarterTurnSwapsTheSize() {
        // The code constructor, without attributes; onSurfaceCreated is not called in this test.
        CameraSurfaceView view = new CameraSurfaceView(TestSdk.app());
        SurfaceEndPointFilter surface = ReflectionHelpers.getField(view, "mSurfaceEndPointFilter");
        view.onSurfaceChanged(null, 1080, 1920);
        // Three quarter turns is 270 degrees. The test expects the 320 by 240 frame size to arrive
        // turned, as 240 wide and 320 high, instead of the surface size.
        surface.rotateClockwise90Degrees(3);
        view.render(TestSdk.frame(false), TestSdk.FRAME_WIDTH, TestSdk.FRAME_HEIGHT);
        view.onDrawFrame(null);
        // The filters hand on the frame's size, which the surface takes turned.
        assertEquals(TestSdk.FRAME_HEIGHT, surface.getWidth());
        assertEquals(TestSdk.FRAME_WIDTH, surface.getHeight());
    }
}
