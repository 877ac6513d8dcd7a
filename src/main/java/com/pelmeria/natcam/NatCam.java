/*
 * Static bridge between a Unity caller and the Android camera: it exposes per-index capability
 * queries, camera control, and a path that hands each preview frame and captured photo to
 * fuinterface. Queries and setters mostly go straight to NatCamDevice.getCamera(index), while
 * opening, playing, pausing and capturing are posted to a private camera thread. Texture work goes
 * through NatCamRenderDispatch, where play builds a SurfaceTexture whose frame listener runs on
 * each new frame. That listener updates the OES texture, copies the device's NV21 preview buffer
 * and passes both to fuinterface.SetDualInput. The static fields activeCamera, previewTexture,
 * previewRenderer and switchingCamera hold the shared state, and play, capturePhoto and release
 * all use activeCamera, which setCamera assigns.
 */
package com.pelmeria.natcam;

import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;
import com.wrapper.fuinterface;

import java.util.List;

public final class NatCam {

    static String TAGFU = "NatCam_FU";

    private static NatCamRenderer previewRenderer;
    private static NatCamDevice activeCamera;
    private static SurfaceTexture previewTexture;
    private static NatCamRenderDispatch.RenderDelegate frameCallback;
    /**
     * Written on the camera thread in play and read and cleared in the dispatched frame delegate,
     * so these flags are volatile to be seen across threads.
     */
    private static volatile boolean playOnResume, firstFrame;
    /**
     * Set by the caller and read per frame when building the fuinterface flag word, as bits 5 and
     * 6.
     */
    private static volatile boolean flipx, flipy;
    /**
     * Stored as given; getOrientation adds any model offset and reduces the sum modulo 4.
     */
    private static volatile byte orientation;

    /**
     * The looper of this thread runs every posted open, play, pause and capture, so those camera
     * calls run in posting order away from the caller's thread.
     */
    private static HandlerThread cameraThread;
    private static Handler cameraHandler;

    /**
     * Overwritten with a fresh copy on each preview frame and each captured photo; readers see
     * only the latest one.
     */
    public static byte[] mNV21bytes ,mNV21bytes_photo;
    public static byte[] rgba;
    /**
     * Guard that makes setCamera drop calls while a switch is under way; play clears it once the
     * new camera is open.
     */
    public static boolean switchingCamera;

    public NatCam () {}

    /**
     * Creates the thread and handler only when none exists, so a repeated call leaves the running
     * thread in place.
     */
    private static void initializeCameraThread () {
        if (cameraThread == null) {
            cameraThread = new HandlerThread("NatCam Camera Thread", Process.THREAD_PRIORITY_FOREGROUND);
            cameraThread.start();
            cameraHandler = new Handler (cameraThread.getLooper());
            NatCamUtilities.LogVerbose("Initialized camera thread");
        }
    }

    static {
        initializeCameraThread();
        // The renderer is built inside a dispatched delegate, the same dispatcher through which
        // play and the frame callback later use previewRenderer.
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate () {
            public void Invoke() { previewRenderer = new NatCamRenderer(); }
        });
        switchingCamera = false ;

    }

    /**
     * Frees the renderer's previous camera texture, wraps its current texture id in a new
     * SurfaceTexture and attaches PreviewCallback. The old SurfaceTexture object is not released
     * here; play releases it before calling this.
     */
    private static SurfaceTexture generateCameraTexture (NatCamRenderer renderer) {
        renderer.releaseCameraTexture();
        final SurfaceTexture cameraTexture = new SurfaceTexture (renderer.getCameraTexture());
        cameraTexture.setOnFrameAvailableListener(PreviewCallback);
        return cameraTexture;
    }

    /**
     * Configuration API
     */

    public static boolean isRearFacing (int index) {
        return NatCamDevice.getCamera(index).isRearFacing();
    }

    /**
     * A camera with no flash modes reports null, which yields false instead of a null dereference.
     */
    public static boolean isFlashSupported (int index) {
        final Camera.Parameters params = NatCamDevice.getCamera(index).getProperties();
        return params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON);
    }

    public static boolean isTorchSupported (int index) {
        final Camera.Parameters params = NatCamDevice.getCamera(index).getProperties();
        return params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public static boolean isZoomSupported (int index) {
        return NatCamDevice.getCamera(index).getProperties().isZoomSupported();
    }

    public static float horizontalFOV (int index) {
        return NatCamDevice.getCamera(index).getProperties().getHorizontalViewAngle();
    }

    public static float verticalFOV (int index) {
        return NatCamDevice.getCamera(index).getProperties().getVerticalViewAngle();
    }

    public static float minExposureBias (int index) {
        return NatCamDevice.getCamera(index).getProperties().getMinExposureCompensation();
    }

    public static float maxExposureBias (int index) {
        return NatCamDevice.getCamera(index).getProperties().getMaxExposureCompensation();
    }

    /**
     * Zoom ratios are hundredths with the largest last, so a final entry of 400 gives 4.0; a
     * camera without zoom reports 1.
     */
    public static float maxZoomRatio (int index) {
        final List<Integer> zoomRatios = NatCamDevice.getCamera(index).getProperties().getZoomRatios();
        return NatCamDevice.getCamera(index).getProperties().isZoomSupported() ? zoomRatios.get(zoomRatios.size() - 1) / 100.0f : 1f;
    }

    public static int[] getPreviewResolution (int index) {
        return new int[] { NatCamDevice.getCamera(index).getPreviewWidth(), NatCamDevice.getCamera(index).getPreviewHeight() };
    }

    public static int[] getPhotoResolution (int index) {
        return new int[] { NatCamDevice.getCamera(index).getPhotoWidth(), NatCamDevice.getCamera(index).getPhotoHeight() };
    }

    public static float getFramerate (int index) {
        return NatCamDevice.getCamera(index).getFramerate();
    }

    public static float getExposure(int index) {
        // Opens the indexed camera with no preview texture when none is active; a different index
        // than the active one yields 0.
        if (activeCamera == null) activeCamera = NatCamDevice.getCamera(index).open(null);
        return activeCamera.getIndex() != index ? 0 : activeCamera.getParams().getExposureCompensation();
    }

    public static int getExposureMode(int index) {
        if (activeCamera == null) activeCamera = NatCamDevice.getCamera(index).open(null);
        // Returns 1 while auto-exposure lock is held, else 0, and also 0 for any index other than
        // the active camera.
        return activeCamera.getIndex() != index ? 0 : activeCamera.getParams().getAutoExposureLock() ? 1 : 0;
    }

    public static int getFocusMode(int index) {
        return NatCamDevice.getCamera(index).getFocusMode();
    }
    public static int getFlash(int index) {
        return NatCamDevice.getCamera(index).getFlashMode();
    }

    public static int getTorch(int index) {
        if (activeCamera == null) activeCamera = NatCamDevice.getCamera(index).open(null);
        // Returns 0 for a non-active index or a camera without flash modes, otherwise 1 only when
        // the current flash mode is torch.
        return activeCamera.getIndex() != index || activeCamera.getProperties().getSupportedFlashModes() == null ? 0 : activeCamera.getParams().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH) ? 1 : 0;
    }

    public static float getZoom(int index) {
        return NatCamDevice.getCamera(index).getZoom();
    }

    public static byte getOrientation () {
        final boolean rearFacing = activeCamera != null && activeCamera.isRearFacing();
        // Packs the rear-facing flag into bit 3 and the 0 to 3 rotation into the low bits; a rear
        // camera at rotation 1 with no offset gives 8 | 1 = 9.
        return (byte)(((rearFacing ? 1 : 0) << 3) | getOrientation(orientation, rearFacing));
    }

    private static byte getOrientation (byte orientation, boolean rearFacing) {
        // extra rotation for the Nexus 5X rear camera and the Nexus 6 front camera
        final String model = Build.MODEL.toLowerCase();
        // A matching model adds a half turn, so orientation 3 becomes (3 + 2) % 4 = 1. Matching is
        // by substring, so any model string holding both words qualifies.
        byte rotationOffset = 0;
        if (model.contains("nexus") && model.contains("5x") && rearFacing) {
            rotationOffset = 2;
        }
        if (model.contains("nexus") && model.contains("6") && !rearFacing) {
            rotationOffset = 2;
        }
        return (byte)((orientation + rotationOffset) % 4);
    }

    public static byte getPhotoOrientation () {
        final int orientation = getOrientation();
        // The low three bits carry the rotation, which getOrientation keeps in 0 to 3.
        final int rot = orientation & 0x7;
        final int rear = orientation & 0x8;
        // rear holds bit 3, which getOrientation sets for a rear-facing camera. That case mirrors
        // the rotation as 2 - rot, and the + 4 keeps it non-negative for rot up to 3. Rear at rot
        // 1 gives 5 % 4 = 1, so the result is 9. The other case at rot 1 gives 3.
        final int result = rear == 8 ? 2 - rot + 4 : rot + 2;
        return (byte)((result % 4) | rear) ;
    }

    public static void setPreviewResolution (int index, int width, int height) {
        NatCamDevice.getCamera(index).setResolution(width, height);
    }

    public static void setPhotoResolution (int index, int width, int height) {
        NatCamDevice.getCamera(index).setPhotoResolution(width, height);
    }

    public static void setFramerate (int index, float framerate) {
        NatCamDevice.getCamera(index).setFramerate(framerate);
    }

    public static void setFocus (int index, float x, float y) {
        NatCamDevice.getCamera(index).setFocus(x, y);
    }

    public static void setExposure (int index, float bias) {
        // The cast truncates toward zero, so a bias of -1.7 becomes -1.
        NatCamDevice.getCamera(index).setExposure((int)bias);
    }

    public static void setFocusMode (int index, int mode) {
        // Activates this index before applying the mode; during a switch setCamera does nothing
        // and the mode goes to the named device regardless.
        setCamera(index);
        NatCamDevice.getCamera(index).setFocusMode(mode);
    }

    public static void setExposureMode (int index, int mode) {
        setCamera(index);
        NatCamDevice.getCamera(index).setExposureMode(mode);
    }

    public static void setFlash (int index, int mode) {
        NatCamDevice.getCamera(index).setFlash(mode);
    }

    public static void setTorch (int index, int enable) {
        setCamera(index);
        NatCamDevice.getCamera(index).setTorch(enable);
    }

    public static void setZoom (int index, float ratio) {
        NatCamDevice.getCamera(index).setZoom(ratio);
    }

    public static void setOrientation (byte _orientation) {
        orientation = _orientation;
    }


    public static void setFlipx(boolean ifenable)
    {
        flipx = ifenable;
    }

    public static void setFlipy(boolean ifenable)
    {
        flipy = ifenable;
    }




    /**
     * Control API
     */

    public static NatCamRenderer getRenderer () {
        return previewRenderer;
    }

    public static NatCamDevice getCamera () {
        return activeCamera;
    }

    private static int getCameraIndex () {
        // Returns -1 with no active camera; the frame listener compares these values to drop
        // frames from a camera that has since changed.
        return activeCamera != null ? activeCamera.getIndex() : -1;
    }

    public static long getPreviewTimestamp () {
        // SurfaceTexture timestamps are in nanoseconds; 0 is returned before play has created a
        // texture.
        return previewTexture != null ? previewTexture.getTimestamp() : 0;
    }

    public static void setCamera (int index) {

        // Calls made during a switch are dropped. The flag is cleared on the same-index return
        // below, once the new camera has opened when not playing, or by play once it has opened on
        // the camera thread.
        if(!switchingCamera)
        {
            switchingCamera = true;
            // Sampled before the old camera is closed, so the branch below follows the state that
            // held before the switch.
            final boolean isPlaying = isPlaying();
            if (activeCamera != null && activeCamera.getIndex() == index) {
                switchingCamera = false;
                return;
            }
            else if (activeCamera != null) activeCamera.close();
            // While playing, the new device is left unopened because play opens it on the camera
            // thread with a fresh texture; otherwise it opens now with the current texture, which
            // may be null.
            activeCamera = isPlaying ? NatCamDevice.getCamera(index) : NatCamDevice.getCamera(index).open(previewTexture);
            if (isPlaying) play();
            else switchingCamera = false;
        }
    }

    public static void setFrameCallback (NatCamRenderDispatch.RenderDelegate callback) {
        frameCallback = callback;
    }

    public static boolean isPlaying () {
        return activeCamera != null && activeCamera.isPlaying();
    }

    public static void play () {
        // Runs in two steps: the dispatched delegate rebuilds the renderer if needed and a new
        // SurfaceTexture, then posts the open and play to the camera thread. activeCamera must be
        // set by the time that runnable runs.
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate () { public void Invoke () {
            previewRenderer = previewRenderer != null ? previewRenderer : new NatCamRenderer();
            if (previewTexture != null) previewTexture.release();
            previewTexture = generateCameraTexture(previewRenderer);
            cameraHandler.post(new Runnable() { public void run() {
                activeCamera.open(previewTexture);
                activeCamera.play();
                // Makes the next delivered frame call fuinterface.setFirstFrame once before normal
                // input.
                firstFrame = true;
                switchingCamera = false ;
            } });
        } });
    }

    public static void pause () {
        // Posted rather than called directly, so it runs after any open or play already queued on
        // the camera thread.
        cameraHandler.post(new Runnable() { public void run() {
            if (activeCamera != null) {
                activeCamera.pause();
            }
        } });
    }

    public static void release () {
        // Does nothing when no camera is active. Otherwise it closes it and removes queued
        // camera-thread runnables, which would dereference the now null activeCamera, then frees
        // the texture and drops the frame callback.
        if (activeCamera != null) {
            activeCamera.close();
            activeCamera = null;
            cameraHandler.removeCallbacksAndMessages(null);
            if(previewTexture != null)
            {
                previewTexture.release();
            }
            previewTexture = null;
            frameCallback = null;
            // Renderer teardown goes through the dispatcher, as renderer creation did.
            NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate () { public void Invoke() {
                if(previewRenderer != null)
                {
                    previewRenderer.release();
                }
                previewRenderer = null;
            } });
        }
    }

    public static void capturePhoto () {
        // The result arrives later in PhotoCallback on the Camera API's callback path.
        cameraHandler.post(new Runnable() { public void run() {
            activeCamera.capturePhoto(PhotoCallback);
        } });
    }

    /**
     * Converts NV21 to RGBA with the BT.601 video-range coefficients, fully opaque. Y below 16 is
     * clamped to 0, so y 16 with u and v 128 gives black, and y 235 gives 219 * 1.164 = 254.9,
     * stored as 254.
     */
    public static void YUV_NV21_TO_RGB(byte[] rgba, byte[] yuv, int width, int height){
        final int frameSize = width * height;

        int rgbaIndex = 0;
        for (int j = 0, yp = 0; j < height; j++) {
            // Chroma is read on even columns and reused for the odd column after it, so each row
            // starts from a fresh pair.
            int v = 0, u = 0;
            for (int i = 0; i < width; i++,yp ++) {

                int y = (0xff & yuv[yp]) - 16;
                if (y < 0) y = 0;

                if ((i & 1) == 0) {
                    // NV21 keeps a full Y plane of width*height bytes, then one interleaved V,U
                    // row per two image rows, V first. j >> 1 picks the chroma row and (i & ~1)
                    // the pair. For width 4, height 2, pixel (2,1) reads V at 8 + 0 + 2 = 10 and U
                    // at 11. yuv needs at least width*height*3/2 bytes and rgba width*height*4.
                    v = (0xff & yuv[frameSize + (j >> 1) * width + (i & ~1) + 0 ]);
                    u = (0xff & yuv[frameSize+ (j >> 1) * width + (i & ~1) + 1 ]);
                }

                int r = (int) (1.164f * y + 1.596f * (v - 128));
                int g = (int) (1.164f * y - 0.813f * (v - 128) - 0.391f * (u - 128));
                int b = (int) (1.164f * y + 2.018f * (u - 128));

                // Coefficient products can leave 0 to 255, so each channel is clamped before the
                // byte cast.
                if (r < 0) r = 0;
                else if (r > 255) r = 255;
                if (g < 0) g = 0;
                else if (g > 255) g = 255;
                if (b < 0) b = 0;
                else if (b > 255) b = 255;

                rgba[rgbaIndex] = (byte) r;
                rgba[rgbaIndex + 1] = (byte) g;
                rgba[rgbaIndex+ 2] = (byte) b;
                rgba[rgbaIndex+ 3] = (byte) 0xff;
                rgbaIndex += 4;
            }
        }
    }
    /**
     * Callbacks
     */

    private static SurfaceTexture.OnFrameAvailableListener PreviewCallback = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable (final SurfaceTexture texture) {
            // Captured when the frame arrives so the delegate can tell whether the camera changed
            // before it ran.
            final int cameraIndex = getCameraIndex();
            NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate () { public void Invoke() {
                // Frames queued before a switch or release reach here with a stale index or a null
                // texture and are skipped.
                if (previewTexture == null || cameraIndex != getCameraIndex())
                {        return; // camera was switched or released
                }
                // Latches the newest camera image into the OES texture; on failure the trace is
                // printed and this frame is skipped.
                try { previewTexture.updateTexImage(); }
                catch (Exception e) { e.printStackTrace(); return; }
                if (frameCallback != null) frameCallback.Invoke();
                final int oestex = previewRenderer.getCameraTexture();
                if(activeCamera.previewBuffer == null || activeCamera.previewBuffer.length == 0)
                {
                    android.util.Log.e(TAGFU, "camera nv21 bytes null");

                }
                else
                {
                    // The clone gives fuinterface its own array, so later writes to the device
                    // buffer do not alter the data passed on.
                    mNV21bytes = activeCamera.previewBuffer.clone();

                    if(oestex <= 0)
                    {
                        android.util.Log.e(TAGFU, "oes texture zero");
                    }
                    else
                    {
                        if(firstFrame)
                        {
                            fuinterface.setFirstFrame(true);
                            firstFrame = false;
                        }

                        boolean IsOESTexture = true;
                        boolean IsNeedReadBack = false;
                        // Bit 0 marks an OES texture, bit 1 a readback, bit 5 flipx and bit 6
                        // flipy; with only flipx set the word is 1 + 32 = 33.
                        int oesflag = (IsOESTexture? 1 : 0 ) + (IsNeedReadBack ? 2 : 0)  + (flipx ? 1<<5 : 0) +  (flipy ? 1<<6 : 0);
                        fuinterface.SetDualInput(mNV21bytes, oestex, oesflag , activeCamera.getPreviewWidth(),activeCamera.getPreviewHeight());
                    }
                }
            } }, 0);
        }
    };

    private static Camera.PictureCallback PhotoCallback = new Camera.PictureCallback() {
        public void onPictureTaken(final byte[] data, final Camera cameraref) {
            if (data != null) {
                android.util.Log.i(TAGFU,"PhotoCallback Captured photo mNV21bytes_photo.length=" + data.length);
                boolean IsOESTexture = false;
                // Bit 0 stays clear since photo input is a byte array, and bit 5 is set for the
                // rear camera, giving 32 or 0.
                int oesflag = (IsOESTexture? 1 : 0 ) + (activeCamera.isRearFacing() ? 1<<5 : 0);

                mNV21bytes_photo = data.clone();
                fuinterface.SetNV21InputPhoto(mNV21bytes_photo, oesflag, activeCamera.getPhotoWidth(), activeCamera.getPhotoHeight() , NatCam.getPhotoOrientation());

                // The Android camera stops its preview after taking a picture, so it is restarted
                // here to keep frames flowing.
                activeCamera.getCamera().startPreview();
            } else {
                NatCamUtilities.LogError("Failed to capture photo");
            }
        }
    };


    /**
     * Helpers
     */

    private static void onPause (boolean paused) {
        NatCamUtilities.LogVerbose("App was " + (paused ? "suspended" : "resumed") + " while camera preview was " + (isPlaying() || playOnResume ? "playing" : "paused"));
        // Suspending while playing closes the camera; resuming calls play whatever the earlier
        // state, which needs activeCamera set.
        if (paused && isPlaying()) {
            activeCamera.close();
        } else if (!paused) {
            play();
        }
    }


    /**
     * Permissions API
     */

    public static boolean checkPermissions () {
        final String providedCameraPermission = android.Manifest.permission.CAMERA;

        // determine targetsdk version of this app
        int targetSdkVersion;
        try {
            // The target SDK decides which permission checker applies below; if package info
            // cannot be read the check reports false.
            targetSdkVersion = UnityPlayer.currentActivity.getPackageManager().
                    getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).
                    applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            NatCamUtilities.LogError("Unable to check for camera permission with error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }

        // runtime permissions only exist from api 23 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionStatus;
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // targeting api 23 or above: ask the activity directly
                permissionStatus = UnityPlayer.currentActivity.checkSelfPermission(providedCameraPermission);
                return permissionStatus == PackageManager.PERMISSION_GRANTED;
            } else {
                // targeting below api 23: use the support library checker
                permissionStatus = PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, providedCameraPermission);
                return permissionStatus == PermissionChecker.PERMISSION_GRANTED;
            }
        }

        //otherwise always return granted on older devices
        return true;
    }

    public static void setVerboseMode (boolean state) {
        // Turns on or off the output of NatCamUtilities.LogVerbose calls such as the camera thread
        // start message.
        NatCamUtilities.verboseMode = state;
    }
}
