/*
 * Checks NatCamRenderer's camera texture. The first getCameraTexture creates a positive id and
 * later calls return the same one. After releaseCameraTexture, the next call creates a different
 * id, and setCameraTexture replaces the id outright.
 */
package com.pelmeria.natcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NatCamRendererTest {

    @Test
    public void cameraTextureIsGeneratedOnceReleasedAndSet () {
        final NatCamRenderer renderer = new NatCamRenderer();
        final int texture = renderer.getCameraTexture();
        assertTrue(texture > 0);
        assertEquals(texture, renderer.getCameraTexture());
        renderer.releaseCameraTexture();
        assertNotEquals(texture, renderer.getCameraTexture());
        renderer.setCameraTexture(77);
        assertEquals(77, renderer.getCameraTexture());
    }
}
