/*
 * Tests NatCamUtilities' pure helpers against camera 1's parameters, so no NatCam session or
 * render thread is needed. The camera is released right after its parameters are read, because the
 * tests use only the Parameters object.
 */
package com.pelmeria.natcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The choices among a camera's supported settings, on the camera shadow's defaults (pictures
 * 320x240, 640x480 and 800x600)
 */
@RunWith(RobolectricTestRunner.class)
public class NatCamUtilitiesTest {

    private Camera.Parameters params;

    @Before
    public void setUp () {
        NatCamExample.setUpDevice();
        // Camera 1 is used because setUpDevice edits only camera 0.
        final Camera camera = Camera.open(1);
        params = camera.getParameters();
        camera.release();
    }

    @Test
    public void theDefaultPhotoSizeIsTheLargest () {
        final Camera.Size highest = NatCamUtilities.HighestPhotoResolution(params);
        // The areas are 76800, 307200 and 480000, so 800x600 is the largest.
        assertArrayEquals(new int[] { 800, 600 }, new int[] { highest.width, highest.height });
    }

    @Test
    public void focusAndFlashModesMapToTheirStrings () {
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, NatCamUtilities.FocusMode(0));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, NatCamUtilities.FocusMode(1));
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, NatCamUtilities.FocusMode(2));
        // With both bits set, continuous focus wins.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, NatCamUtilities.FocusMode(3));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, NatCamUtilities.FlashMode(0));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, NatCamUtilities.FlashMode(1));
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, NatCamUtilities.FlashMode(2));
        // Any mode outside 0..2 has no flash string.
        assertNull(NatCamUtilities.FlashMode(3));
    }

    @Test
    public void focusAreaAtAnEdgeStaysInside () {
        // (0, 1) maps to (-1000, 1000), which is clamped to the centre (-950, 950); the square
        // then spans -1000..-900 across and 900..1000 down.
        assertEquals(new Rect(-1000, 900, -900, 1000), NatCamUtilities.FocusArea(0, 1));
        // The midpoint maps to (0, 0), giving a 100-wide square.
        assertEquals(new Rect(-50, -50, 50, 50), NatCamUtilities.FocusArea(0.5f, 0.5f));
    }
}
