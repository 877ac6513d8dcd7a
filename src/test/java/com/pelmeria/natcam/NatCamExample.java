/*
 * Robolectric's camera shadow plays the device: setUpDevice registers two cameras and edits camera
 * 0's parameters, and setUpEngine puts an activity with camera permission into
 * UnityPlayer.currentActivity. The engine's threads are driven by hand. renderFrame runs
 * NatCamRenderDispatch's private Invoke on one executor thread, runCameraThread drains the looper
 * behind NatCam's private cameraHandler, and deliverPreviewFrame does the driver's part for a
 * preview frame. Anything NatCam queues on those threads happens only when these helpers are
 * called, so run calls them after each step that queues work. NatCamTest and
 * NatCamRenderDispatchTest reuse these static helpers.
 */
package com.pelmeria.natcam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.wrapper.fuinterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The example: plays the engine's part (and the camera device's) for one run of the plug-in and
 * prints what comes back at each step. It asserts nothing; its name keeps it out of the default
 * test run. Run it with: mvn -q test -Dtest=NatCamExample
 */
@RunWith(RobolectricTestRunner.class)
public class NatCamExample {

    /** The engine's render thread, which calls NatCamRenderDispatch.Invoke once a frame */
    static final ExecutorService renderThread = Executors.newSingleThreadExecutor();

    /**
     * The device: camera 0 back-facing, with zoom, view angles, a torch, continuous focus and an
     * exposure lock; camera 1 front-facing with the camera shadow's defaults. Registered before
     * NatCamDevice is first touched.
     */
    static void setUpDevice () {
        // Index 0 faces back and index 1 faces front, which is what isRearFacing reports later.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The camera is opened only to reach its parameters.
        final Camera camera = Camera.open(0);
        final Camera.Parameters params = camera.getParameters();
        // Camera.Parameters reads zoom support, ratios and the maximum index from these keys.
        // Ratios are in hundredths and max-zoom indexes the last of the four, so the largest ratio
        // is 3.
        params.set("zoom-supported", "true");
        params.set("zoom-ratios", "100,150,200,300");
        params.set("max-zoom", "3");
        params.set("zoom", "0");
        // These angles are what NatCam reports as the field of view, 62.5 x 48.
        params.set("horizontal-view-angle", "62.5");
        params.set("vertical-view-angle", "48.0");
        // Makes the auto-exposure lock supported and leaves it off at the start.
        params.set("auto-exposure-lock-supported", "true");
        params.set("auto-exposure-lock", "false");
        final ShadowCamera.ShadowParameters shadowParams = Shadow.extract(params);
        // Only camera 0 lists torch; camera 1, left at the shadow's defaults, reports no torch in
        // NatCamTest.
        shadowParams.setSupportedFlashModes("off", "on", "auto", "torch");
        shadowParams.setSupportedFocusModes("fixed", "auto", "continuous-picture");
        // Released before NatCam opens the camera itself.
        camera.release();
    }

    private static void addCamera (int index, int facing) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Registers the info the shadow reports for this index.
        ShadowCamera.addCameraInfo(index, info);
    }

    /** The engine's activity, with the CAMERA permission granted */
    static Activity setUpEngine () {
        // setup() takes the activity through create, start and resume.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // NatCamTest denies this permission again to check the refusal case.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        // Set before any NatCam call, so the engine's static activity field already holds this
        // activity.
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** One frame of the engine's render thread */
    static void renderFrame () throws Exception {
        // Each call runs on the same single thread, and get() waits for Invoke to finish and
        // rethrows its exception. Passing false keeps the queue, so queued work runs.
        renderThread.submit(() -> invokePrivate(NatCamRenderDispatch.class, "Invoke", false)).get();
    }

    /** The engine's call on suspend and resume */
    static void onPause (boolean paused) throws Exception {
        // onPause is private, so it is reached by reflection, as the engine would reach it.
        invokePrivate(NatCam.class, "onPause", paused);
    }

    /** Runs what NatCam has queued on its camera thread */
    static void runCameraThread () throws Exception {
        // Runs everything posted to NatCam's camera handler so far before returning.
        shadowOf(((Handler)privateField("cameraHandler")).getLooper()).idle();
    }

    /**
     * The device's part in a preview frame: the frame is written into the queued preview buffer,
     * handed back, and the preview texture is signalled
     */
    static void deliverPreviewFrame (byte[] nv21) throws Exception {
        final ShadowCamera camera = shadowOf(NatCam.getCamera().getCamera());
        final List<byte[]> buffers = camera.getAddedCallbackBuffers();
        // The last buffer added is the one the camera would fill next; NatCamTest checks that it
        // is NatCam's current previewBuffer.
        final byte[] buffer = buffers.get(buffers.size() - 1);
        // Copies at most the buffer's length, so a frame sized for another resolution is cut short
        // instead of overflowing.
        System.arraycopy(nv21, 0, buffer, 0, Math.min(nv21.length, buffer.length));
        // Hands the filled buffer to the registered preview callback, as the driver does.
        camera.invokePreviewCallback(buffer);
        // postEventFromNative is SurfaceTexture's private static method that native code calls to
        // signal a new frame; it is reached by reflection.
        final Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>((SurfaceTexture)privateField("previewTexture")));
        // Idling the main looper delivers whatever the frame signal posted there before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * NatCam.onPause and NatCamRenderDispatch.Invoke both take one boolean, so one helper serves
     * both; the null receiver works because they are static.
     */
    static Object invokePrivate (Class<?> type, String name, boolean argument) throws Exception {
        final Method method = type.getDeclaredMethod(name, boolean.class);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    /**
     * The null target reads a static field.
     */
    private static Object privateField (String name) throws Exception {
        final Field field = NatCam.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void print (String step, Object result) {
        // An int array is expanded, because its own toString shows only a type and a hash.
        System.out.println(step + ": " + (result instanceof int[] ? Arrays.toString((int[])result) : result));
    }

    @Test
    public void run () throws Exception {
        setUpDevice();
        setUpEngine();
        print("checkPermissions", NatCam.checkPermissions());
        print("cameras", NatCamDevice.getCount() + ", 0 rear-facing " + NatCam.isRearFacing(0) + ", 1 rear-facing " + NatCam.isRearFacing(1));

        NatCam.setVerboseMode(true);
        NatCam.setCamera(0);
        // play takes effect only after one render frame and one camera thread run, which is why
        // isPlaying is printed after both.
        NatCam.play();
        renderFrame();
        runCameraThread();
        print("play: isPlaying", NatCam.isPlaying());

        print("flash, torch, zoom supported", NatCam.isFlashSupported(0) + ", " + NatCam.isTorchSupported(0) + ", " + NatCam.isZoomSupported(0));
        print("field of view", NatCam.horizontalFOV(0) + " x " + NatCam.verticalFOV(0));
        print("exposure bias range", NatCam.minExposureBias(0) + " .. " + NatCam.maxExposureBias(0));
        print("max zoom ratio", NatCam.maxZoomRatio(0));

        // Each request is matched to the closest supported value, so the printouts show what was
        // chosen, not what was asked.
        NatCam.setPreviewResolution(0, 300, 200);
        print("preview resolution for 300x200", NatCam.getPreviewResolution(0));
        print("photo resolution at first", NatCam.getPhotoResolution(0));
        NatCam.setPhotoResolution(0, 700, 500);
        print("photo resolution for 700x500", NatCam.getPhotoResolution(0));
        NatCam.setFramerate(0, 14);
        print("framerate for 14", NatCam.getFramerate(0));
        NatCam.setFramerate(0, 30);
        print("framerate for 30", NatCam.getFramerate(0));

        // Mode 3 sets both focus bits: continuous focus, with tap-to-focus allowed.
        NatCam.setFocusMode(0, 3);
        print("focus mode", NatCam.getFocusMode(0) + " (" + NatCam.getCamera().getParams().getFocusMode() + ")");
        NatCam.setFocus(0, 0.25f, 0.75f);
        print("tap to focus", NatCam.getCamera().getParams().getFocusAreas().get(0).rect);
        // Ends the auto-focus cycle as the device would; the next line prints the mode and areas
        // that follow.
        shadowOf(NatCam.getCamera().getCamera()).invokeAutoFocusCallback(true, NatCam.getCamera().getCamera());
        print("after focusing", NatCam.getCamera().getParams().getFocusMode() + ", areas " + NatCam.getCamera().getParams().getFocusAreas());

        NatCam.setExposure(0, 9);
        print("exposure for 9", NatCam.getExposure(0));
        NatCam.setExposureMode(0, 1);
        print("exposure mode", NatCam.getExposureMode(0));
        NatCam.setFlash(0, 2);
        print("flash", NatCam.getFlash(0) + " (" + NatCam.getCamera().getParams().getFlashMode() + ")");
        NatCam.setTorch(0, 1);
        print("torch", NatCam.getTorch(0));
        NatCam.setTorch(0, 0);
        // 2.6 lies between the ratios 2.0 and 3.0 and is nearer 3.0.
        NatCam.setZoom(0, 2.6f);
        print("zoom for 2.6", NatCam.getZoom(0));
        NatCam.setOrientation((byte)1);
        NatCam.setFlipx(true);
        print("orientation, photo orientation", NatCam.getOrientation() + ", " + NatCam.getPhotoOrientation());

        final int[] size = NatCam.getPreviewResolution(0);
        // NV21 holds a full-size luma plane and an interleaved chroma plane of half that size, so
        // width × height × 3 / 2 bytes; e.g. 320x240 needs 115200.
        final byte[] frame = new byte[size[0] * size[1] * 3 / 2];
        Arrays.fill(frame, (byte)0x80);
        NatCam.setFrameCallback(() -> print("frame callback", "timestamp " + NatCam.getPreviewTimestamp()));
        // The first frame after a resize lands in the buffer queued before it; the second fills the
        // resized one, which is the one handed on.
        deliverPreviewFrame(frame);
        deliverPreviewFrame(frame);
        // The frame reaches the wrapper only on the render frame after it arrives.
        renderFrame();
        print("preview frame reached the wrapper", "first frame " + fuinterface.firstFrame + ", " + fuinterface.previewData.length + " bytes, texture " + fuinterface.previewTexture + ", flags " + fuinterface.previewFlags + ", " + fuinterface.previewWidth + "x" + fuinterface.previewHeight);
        final byte[] rgba = new byte[size[0] * size[1] * 4];
        // Converts the frame the wrapper received into RGBA, at four bytes a pixel.
        NatCam.YUV_NV21_TO_RGB(rgba, fuinterface.previewData, size[0], size[1]);
        // Masking with 0xff reads each signed byte as 0..255.
        print("first pixel as RGBA", (rgba[0] & 0xff) + "," + (rgba[1] & 0xff) + "," + (rgba[2] & 0xff) + "," + (rgba[3] & 0xff));

        NatCam.capturePhoto();
        // The capture completes on the camera thread.
        runCameraThread();
        print("photo reached the wrapper", fuinterface.photoData.length + " bytes, flags " + fuinterface.photoFlags + ", " + fuinterface.photoWidth + "x" + fuinterface.photoHeight + ", orientation " + fuinterface.photoOrientation + "; preview restarted " + shadowOf(NatCam.getCamera().getCamera()).isPreviewing());

        // Suspending closes the camera at once, but resuming needs a render frame and a camera
        // thread run, like play.
        onPause(true);
        print("suspended: isPlaying", NatCam.isPlaying());
        onPause(false);
        renderFrame();
        runCameraThread();
        print("resumed: isPlaying", NatCam.isPlaying());
        NatCam.pause();
        runCameraThread();
        print("pause: isPlaying", NatCam.isPlaying());
        NatCam.release();
        // Release completes on the render frame, after which the camera and the renderer are null.
        renderFrame();
        print("release: camera, renderer", NatCam.getCamera() + ", " + NatCam.getRenderer());
    }
}
