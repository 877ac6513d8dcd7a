/*
 * Each test starts from NatCamExample's device and engine, with camera 0 playing after one render
 * frame and one camera thread run. tearDown releases NatCam and runs a render frame so the release
 * finishes. Most tests set a value through NatCam, then read it back from NatCam and from the
 * Camera.Parameters or ShadowCamera underneath. This checks the value chosen as well as what
 * reached the camera. fuinterface's static fields outlive a test, so tests reset the fields they
 * check.
 */
package com.pelmeria.natcam;

import static com.pelmeria.natcam.NatCamExample.deliverPreviewFrame;
import static com.pelmeria.natcam.NatCamExample.onPause;
import static com.pelmeria.natcam.NatCamExample.renderFrame;
import static com.pelmeria.natcam.NatCamExample.runCameraThread;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Process;
import android.util.Log;

import com.wrapper.fuinterface;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/**
 * The jobs through NatCam, as the engine calls it: each test starts with camera 0 playing.
 */
@RunWith(RobolectricTestRunner.class)
public class NatCamTest {

    private Activity activity;

    @Before
    public void setUp () throws Exception {
        NatCamExample.setUpDevice();
        activity = NatCamExample.setUpEngine();
        NatCam.setCamera(0);
        // setCamera comes before play, and the render frame and camera thread run that follow are
        // what open the camera.
        NatCam.play();
        renderFrame();
        runCameraThread();
    }

    /** A switch while playing opens the camera on the next render frame and camera thread run */
    private static void switchCamera (int index) throws Exception {
        NatCam.setCamera(index);
        renderFrame();
        runCameraThread();
    }

    @After
    public void tearDown () throws Exception {
        NatCam.release();
        // Without this render frame the release would not complete before the next test.
        renderFrame();
    }

    private static Camera.Parameters params () {
        return NatCam.getCamera().getParams();
    }

    private static ShadowCamera shadowCamera () {
        return shadowOf(NatCam.getCamera().getCamera());
    }

    @Test
    public void camerasAndTheirFacing () {
        assertEquals(2, NatCamDevice.getCount());
        assertTrue(NatCam.isRearFacing(0));
        assertFalse(NatCam.isRearFacing(1));
    }

    @Test
    public void capabilitiesComeFromTheCamerasParameters () throws Exception {
        assertTrue(NatCam.isFlashSupported(0));
        assertTrue(NatCam.isTorchSupported(0));
        assertTrue(NatCam.isZoomSupported(0));
        // These are the view angles setUpDevice wrote.
        assertEquals(62.5f, NatCam.horizontalFOV(0), 0);
        assertEquals(48f, NatCam.verticalFOV(0), 0);
        assertEquals(-6f, NatCam.minExposureBias(0), 0);
        assertEquals(6f, NatCam.maxExposureBias(0), 0);
        // The largest ratio, 300 hundredths.
        assertEquals(3f, NatCam.maxZoomRatio(0), 0);
        // Camera 1 has the shadow's defaults: no torch and no zoom
        switchCamera(1);
        assertFalse(NatCam.isTorchSupported(1));
        assertFalse(NatCam.isZoomSupported(1));
        // Without zoom support the maximum ratio reported is 1.
        assertEquals(1f, NatCam.maxZoomRatio(1), 0);
    }

    @Test
    public void previewResolutionAndFramerateTakeTheClosestSupported () {
        NatCam.setPreviewResolution(0, 300, 200);
        // 300x200 goes to 320x240, at distance 20 + 40 = 60.
        assertArrayEquals(new int[] { 320, 240 }, NatCam.getPreviewResolution(0));
        assertEquals("320x240", params().get("preview-size"));
        // Resizing also reallocates the callback buffer at NV21 size for the new resolution, 320 ×
        // 240 × 3 / 2 = 115200 bytes, and queues it.
        assertEquals(320 * 240 * 3 / 2, NatCam.getCamera().previewBuffer.length);
        final List<byte[]> queued = shadowCamera().getAddedCallbackBuffers();
        assertSame(NatCam.getCamera().previewBuffer, queued.get(queued.size() - 1));
        NatCam.setFramerate(0, 14);
        // Only each range's maximum counts: 14 lands on a range ending at 15, and 29 on the range
        // 10000..30000, which is set whole.
        assertEquals(15f, NatCam.getFramerate(0), 0);
        NatCam.setFramerate(0, 29);
        assertEquals(30f, NatCam.getFramerate(0), 0);
        assertEquals("10000,30000", params().get("preview-fps-range"));
    }

    @Test
    public void photoResolutionTakesTheClosestSupported () throws Exception {
        NatCam.setPhotoResolution(0, 700, 500);
        // 640x480 scores 60 + 20 = 80 against 800x600's 200.
        assertArrayEquals(new int[] { 640, 480 }, NatCam.getPhotoResolution(0));
        assertEquals("640x480", params().get("picture-size"));
    }

    @Test
    public void tapToFocusFocusesInAutoThenRestoresTheMode () {
        NatCam.setFocusMode(0, 3);
        assertEquals(3, NatCam.getFocusMode(0));
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params().getFocusMode());
        NatCam.setFocus(0, 0.25f, 0.75f);
        // The tap switches to auto for one focus cycle and sets a single area, 100 wide and
        // centred on (-500, -500).
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params().getFocusMode());
        assertEquals(new Rect(-550, -550, -450, -450), params().getFocusAreas().get(0).rect);
        assertTrue(shadowCamera().hasRequestedAutoFocus());
        // When the focus callback reports, the mode set before the tap comes back and the areas
        // are cleared to null.
        shadowCamera().invokeAutoFocusCallback(true, NatCam.getCamera().getCamera());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params().getFocusMode());
        assertNull(params().getFocusAreas());
    }

    @Test
    public void setFocusDoesNothingWithoutTheTapToFocusBit () {
        // Mode 2 lacks the tap bit, so setFocus neither sets an area nor starts auto-focus.
        NatCam.setFocusMode(0, 2);
        NatCam.setFocus(0, 0.5f, 0.5f);
        assertNull(params().getFocusAreas());
        assertFalse(shadowCamera().hasRequestedAutoFocus());
    }

    @Test
    public void exposureIsClampedAndLocks () {
        // Exposure is clamped to -6..6 and loses its fraction toward zero: 9.7 gives 6, -1.7 gives
        // -1 and -20 gives -6.
        NatCam.setExposure(0, 9.7f);
        assertEquals(6f, NatCam.getExposure(0), 0);
        NatCam.setExposure(0, -1.7f);
        assertEquals(-1f, NatCam.getExposure(0), 0);
        NatCam.setExposure(0, -20);
        assertEquals(-6f, NatCam.getExposure(0), 0);
        NatCam.setExposureMode(0, 1);
        assertEquals(1, NatCam.getExposureMode(0));
        NatCam.setExposureMode(0, 0);
        assertEquals(0, NatCam.getExposureMode(0));
    }

    @Test
    public void flashIsKeptForPhotosAndAnUnknownModeIsRejected () throws Exception {
        NatCam.setFlash(0, 2);
        // Mode 7 has no flash string, so auto, set by mode 2, stays.
        NatCam.setFlash(0, 7);
        assertEquals(2, NatCam.getFlash(0));
        // The parameter is changed without going through NatCam; capturePhoto puts the kept flash
        // mode back before the photo is taken.
        params().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        NatCam.capturePhoto();
        runCameraThread();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, params().getFlashMode());
    }

    @Test
    public void torchTurnsOnAndOff () {
        NatCam.setTorch(0, 1);
        assertEquals(1, NatCam.getTorch(0));
        NatCam.setTorch(0, 0);
        assertEquals(0, NatCam.getTorch(0));
    }

    @Test
    public void zoomTakesTheNearestRatioStep () {
        assertTrue(NatCam.isZoomSupported(0));
        NatCam.setZoom(0, 2.6f);
        // Index 3 holds ratio 3.0, which is 0.4 from 2.6, against 0.6 for 2.0.
        assertEquals(3, params().getZoom());
        assertEquals(3f, NatCam.getZoom(0), 0);
        // 1.25 lies between 1.0 and 1.5: the earlier step is kept
        NatCam.setZoom(0, 1.25f);
        assertEquals(1f, NatCam.getZoom(0), 0);
    }

    @Test
    public void orientationPacksTheRearBitAndPhotosMirrorItForTheRearCamera () throws Exception {
        NatCam.setOrientation((byte)1);
        // On rear camera 0, orientation 1 reads 9, while front camera 1 reads 1 below, so the rear
        // camera adds 8. Photo orientations differ by camera: 9 and 8 on the rear camera, 3 on the
        // front.
        assertEquals(9, NatCam.getOrientation());
        assertEquals(9, NatCam.getPhotoOrientation());
        NatCam.setOrientation((byte)2);
        assertEquals(8, NatCam.getPhotoOrientation());
        switchCamera(1);
        NatCam.setOrientation((byte)1);
        assertEquals(1, NatCam.getOrientation());
        assertEquals(3, NatCam.getPhotoOrientation());
    }

    @Test
    public void sessionPlaysPausesSwitchesAndReleases () throws Exception {
        assertTrue(NatCam.isPlaying());
        assertEquals(0, NatCam.getCamera().getIndex());
        assertNotNull(NatCam.getRenderer());
        assertEquals(0, NatCam.getPreviewTimestamp());
        // Suspending closes the camera at once, with no render frame needed.
        onPause(true);
        assertFalse(NatCam.isPlaying());
        assertNull(NatCam.getCamera().getCamera());
        onPause(false);
        renderFrame();
        runCameraThread();
        assertTrue(NatCam.isPlaying());
        NatCam.pause();
        runCameraThread();
        assertFalse(NatCam.isPlaying());
        NatCam.setCamera(1);
        // While paused, switching only changes which camera is selected; nothing opens until play.
        NatCam.setCamera(0);
        assertEquals(0, NatCam.getCamera().getIndex());
        NatCam.play();
        renderFrame();
        runCameraThread();
        // A switch while playing closes camera 0 and keeps playing on camera 1.
        switchCamera(1);
        assertEquals(1, NatCam.getCamera().getIndex());
        assertTrue(NatCam.isPlaying());
        assertNull(NatCamDevice.getCamera(0).getCamera());
        NatCam.release();
        renderFrame();
        assertNull(NatCam.getCamera());
        assertNull(NatCam.getRenderer());
        assertFalse(NatCamDevice.getCamera(1).isPlaying());
    }

    /** Camera.open fails, as it does while another app holds the camera */
    @Implements(Camera.class)
    public static class ShadowCameraInUse extends ShadowCamera {
        /**
         * Set only around the open that must fail, and cleared before the assertions so later
         * opens succeed.
         */
        static boolean inUse;

        @Implementation
        protected static Camera open (int cameraId) {
            if (inUse) throw new RuntimeException("Fail to connect to camera service");
            // Otherwise defers to ShadowCamera's own open.
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = ShadowCameraInUse.class)
    public void aCameraThatCannotOpenIsGivenUp () throws Exception {
        ShadowCameraInUse.inUse = true;
        switchCamera(1);
        ShadowCameraInUse.inUse = false;
        // The failed open leaves NatCam not playing and without a camera object, and no exception
        // reaches the test.
        assertFalse(NatCam.isPlaying());
        assertNull(NatCam.getCamera().getCamera());
    }

    @Test
    public void previewFrameReachesTheWrapperOnTheRenderThread () throws Exception {
        // A one-element array lets the lambda count.
        final int[] callbacks = { 0 };
        NatCam.setFrameCallback(() -> callbacks[0]++);
        NatCam.setFlipx(true);
        NatCam.setFlipy(true);
        final int[] size = NatCam.getPreviewResolution(0);
        final byte[] frame = new byte[size[0] * size[1] * 3 / 2];
        Arrays.fill(frame, (byte)7);
        fuinterface.firstFrame = false;
        deliverPreviewFrame(frame);
        // Delivery alone does not call the frame callback; the render frame does.
        assertEquals(0, callbacks[0]);
        renderFrame();
        assertEquals(1, callbacks[0]);
        assertTrue(fuinterface.firstFrame);
        assertArrayEquals(frame, fuinterface.previewData);
        assertEquals(NatCam.getRenderer().getCameraTexture(), fuinterface.previewTexture);
        assertEquals(1 + 32 + 64, fuinterface.previewFlags);
        assertArrayEquals(size, new int[] { fuinterface.previewWidth, fuinterface.previewHeight });
        // First frame is set once after play
        fuinterface.firstFrame = false;
        NatCam.setFlipx(false);
        NatCam.setFlipy(false);
        deliverPreviewFrame(frame);
        renderFrame();
        assertEquals(2, callbacks[0]);
        assertFalse(fuinterface.firstFrame);
        // With both flips off, the flags fall back to 1.
        assertEquals(1, fuinterface.previewFlags);
    }

    @Test
    public void capturedPhotoReachesTheWrapperAndThePreviewRestarts () throws Exception {
        NatCam.setPhotoResolution(0, 800, 600);
        NatCam.setOrientation((byte)1);
        fuinterface.photoData = null;
        // Stopping the preview first means isPreviewing afterwards shows that the capture path
        // restarted it.
        NatCam.getCamera().getCamera().stopPreview();
        NatCam.capturePhoto();
        runCameraThread();
        assertNotNull(fuinterface.photoData);
        assertEquals(32, fuinterface.photoFlags);
        assertEquals(800, fuinterface.photoWidth);
        assertEquals(600, fuinterface.photoHeight);
        // Orientation 1 on the rear camera gives 9, as in the orientation test.
        assertEquals(9, fuinterface.photoOrientation);
        assertTrue(shadowCamera().isPreviewing());
    }

    @Test
    public void nv21ToRgbaConvertsKnownPixels () {
        // 4x2: pixels 0, 1, 4 and 5 share the first V,U pair, pixels 2, 3, 6 and 7 the second
        final byte[] yuv = { 16, (byte)255, 81, 81, 16, 16, 81, 81, (byte)128, (byte)128, (byte)255, 0 };
        final byte[] rgba = new byte[4 * 2 * 4];
        // Y values 16 and 255 with the first chroma pair give black and white. Pixels 2 and 7
        // share the second pair, so they get the same colour, and alpha is always 255.
        NatCam.YUV_NV21_TO_RGB(rgba, yuv, 4, 2);
        assertArrayEquals(new int[] { 0, 0, 0, 255 }, pixel(rgba, 0));
        assertArrayEquals(new int[] { 255, 255, 255, 255 }, pixel(rgba, 1));
        assertArrayEquals(new int[] { 255, 22, 0, 255 }, pixel(rgba, 2));
        assertArrayEquals(new int[] { 255, 22, 0, 255 }, pixel(rgba, 7));
    }

    private static int[] pixel (byte[] rgba, int index) {
        final int[] pixel = new int[4];
        for (int i = 0; i < 4; i++)
            pixel[i] = rgba[index * 4 + i] & 0xff;
        return pixel;
    }

    @Test
    public void permissionIsCheckedInBothTargetSdkBranches () {
        shadowOf(activity).denyPermissions(Manifest.permission.CAMERA);
        // A denied permission fails whatever the app op says.
        assertFalse(NatCam.checkPermissions());
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        // The camera app op refused: only the support library's checker, used below api 23, sees it
        final AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_CAMERA, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertTrue(NatCam.checkPermissions());
        // Lowering the target below 23 switches to the checker that consults the app op, so the
        // same state now fails.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.targetSdkVersion = 22;
        assertFalse(NatCam.checkPermissions());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_CAMERA, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowing the op again lets the check pass.
        assertTrue(NatCam.checkPermissions());
    }

    @Test
    public void verboseModeTurnsVerboseLinesOnAndOff () {
        NatCam.setVerboseMode(true);
        NatCam.setExposure(0, 2);
        NatCam.setVerboseMode(false);
        NatCam.setExposure(0, 3);
        // Only the exposure change made while verbose mode was on is logged at verbose level.
        long verbose = ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.type == Log.VERBOSE && log.msg.contains("Exposing camera 0")).count();
        assertEquals(1, verbose);
    }
}
