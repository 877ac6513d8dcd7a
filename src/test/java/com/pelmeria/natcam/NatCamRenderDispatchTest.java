/*
 * Checks NatCamRenderDispatch's queue. Work dispatched from another thread waits for Invoke on the
 * render thread. Keyed work runs before plain work, in key order, with one delegate kept for each
 * key. Invoke with true drops what waits, and a dispatch made on the render thread itself runs at
 * once. NatCamExample's renderThread serves as the render thread throughout.
 */
package com.pelmeria.natcam;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NatCamRenderDispatchTest {

    /**
     * Each delegate records its name here, in the order it runs.
     */
    private final List<String> ran = new ArrayList<>();

    private NatCamRenderDispatch.RenderDelegate delegate (String name) {
        return () -> ran.add(name);
    }

    private static void invoke (boolean clearqueue) throws Exception {
        NatCamExample.renderThread.submit(() -> NatCamExample.invokePrivate(NatCamRenderDispatch.class, "Invoke", clearqueue)).get();
    }

    @Before
    public void setUp () throws Exception {
        // Clears anything left queued by an earlier test.
        invoke(true);
    }

    @Test
    public void queuedDelegatesRunKeyedFirstOnTheRenderThread () throws Exception {
        NatCamRenderDispatch.Dispatch(delegate("plain"));
        NatCamRenderDispatch.Dispatch(delegate("keyed 2"), 2);
        NatCamRenderDispatch.Dispatch(delegate("keyed 1"), 1);
        // A second delegate under key 1 is dropped, so only "keyed 1" runs.
        NatCamRenderDispatch.Dispatch(delegate("keyed 1 again"), 1);
        assertEquals(List.of(), ran);
        invoke(false);
        assertEquals(List.of("keyed 1", "keyed 2", "plain"), ran);
        // The first Invoke emptied the queue, so nothing runs twice.
        invoke(false);
        assertEquals(3, ran.size());
    }

    @Test
    public void invokeWithClearQueueDropsWhatWaits () throws Exception {
        NatCamRenderDispatch.Dispatch(delegate("plain"));
        NatCamRenderDispatch.Dispatch(delegate("keyed"), 0);
        invoke(true);
        invoke(false);
        assertEquals(List.of(), ran);
    }

    @Test
    public void dispatchOnTheRenderThreadRunsAtOnce () throws Exception {
        NatCamExample.renderThread.submit(() -> {
            NatCamRenderDispatch.Dispatch(delegate("plain"));
            NatCamRenderDispatch.Dispatch(delegate("keyed"), 0);
        }).get();
        assertEquals(List.of("plain", "keyed"), ran);
    }
}
