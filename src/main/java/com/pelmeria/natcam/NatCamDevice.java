package com.pelmeria.natcam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one android.hardware.Camera by index. Instances exist only in the static array, one per
 * camera, and are shared through getCamera.
 */
public class NatCamDevice {
	
	//Properties
	private final int index;
	/**
	 * Guarded by cameraFence in open, close, pause, getParams and getCamera. It is null while the
	 * camera is closed.
	 */
	private Camera camera;
	public byte[] previewBuffer;
	public byte[] photoBuffer;
	/**
	 * Filled on the first open and kept across later opens, so the size getters must not be called
	 * before the first open.
	 */
	private Camera.Size resolution, photoResolution;
	/**
	 * Min and max in the units setPreviewFpsRange takes, fps times 1000. For example, {15000,
	 * 30000} makes getFramerate return 30.
	 */
	private int[] framerate;

    /**
     * setFocus reads this as a bit set and needs the 1 bit set for tap-to-focus. The default of 2
     * has that bit clear, so setFocus does nothing until another mode is stored.
     */
    private int focusMode = 2;
    private int flashMode = 0;

	/**
	 * Set once by getProperties and never cleared, not even by close.
	 */
	private Camera.Parameters properties;
	
	/**
	 * One element: 0 for a back-facing camera, 1 otherwise. It is filled in the static block,
	 * before any instance is returned.
	 */
	private int[] rearFacing;
	private boolean inited = false;
	/**
	 * Failed opens in a row. open tries at most three times, then gives up with the camera closed
	 * or without its preview texture.
	 */
	private int openFailures;
	
	private volatile boolean isPlaying;
	private final Object cameraFence = new Object();
	
	//Static
	private static NatCamDevice[] devices = new NatCamDevice[Camera.getNumberOfCameras()];
	/**
	 * Preview target used when open gets a null texture, so setPreviewTexture always gets a
	 * non-null surface.
	 */
	private static SurfaceTexture zeroTexture = new SurfaceTexture(0); //used when no texture is given

	static {
		//Create a device for each camera and read its facing
		for (int i = 0; i < devices.length; ++i)
		{
			NatCamDevice device = new NatCamDevice(i);
			devices[i] = device;
			// Facing is read at class load, so isRearFacing works before open.
			device.getFacing();
		}
		
		//Log
		NatCamUtilities.LogVerbose("Inspected device: Found " + devices.length + " cameras");
	}
	
	//Constructor
	private NatCamDevice (int index){
		this.index = index;
	}
	
	/***
	 * Get the camera
	 * @param index
	 * @return The desired NatCamDevice
	 */
	public static NatCamDevice getCamera(int index) {
		// Throws ArrayIndexOutOfBoundsException for an index outside [0, getCount()).
		return devices[index];
	}
	
	/***
	 * Get the number of cameras on the device
	 * @return The number of cameras on the device
	 */
	public static int getCount() {
		return devices.length;
	}
	
	/***
	 * Open the camera
	 * @param tex The texture to receive the camera stream
	 * @return The opened camera
	 */

	public NatCamDevice open (SurfaceTexture tex) {

		// Any held Camera is released first. Camera.open throws while this process still holds the
		// same camera.
		if (camera != null)
            close();
		try {
			synchronized (cameraFence) {
				camera = Camera.open(index);
				camera.setPreviewTexture(tex != null ? tex : zeroTexture);
				openFailures = 0;
				// Defaults are read only on the first successful open, so sizes and framerate set
				// later survive a close and reopen.
				if (!inited && getProperties() != null) {
					inited = true;
					resolution = properties.getPreviewSize();
					photoResolution = NatCamUtilities.HighestPhotoResolution(properties);
					framerate = NatCamUtilities.ClosestFramerate(properties, 30f);
				}

			}
		}
		catch (IOException ex) { NatCamUtilities.LogError("Failed to set camera " + index + " preview texture with error: " + ex.getLocalizedMessage()); if (++openFailures < 3) open(tex); else openFailures = 0; }
		catch (RuntimeException ex) { NatCamUtilities.LogError("Failed to open camera " + index + " with error: " + ex.getLocalizedMessage()); if (++openFailures < 3) open(tex); else openFailures = 0; }
		catch (Exception ex) { NatCamUtilities.LogError("Failed to open camera " + index + " with unknown error: " + ex.getLocalizedMessage()); if (++openFailures < 3) open(tex); else openFailures = 0; }
		NatCamUtilities.Log("NatCamDevice open!!!");
		return this;
	}
	
	/***
	 * Close the camera
	 */

	public void close () {
		synchronized (cameraFence) {
			if (camera == null)
				return;
			NatCamUtilities.Log("NatCamDevice close!!!");
			camera.release();
			camera = null;

		}
		previewBuffer = null;
        photoBuffer = null;
		isPlaying = false;
	}
	
	/***
	 * Start the camera session
	 */

	public void play () {

		// play reapplies the stored preview size, photo size, framerate and focus mode to fresh
		// parameters before starting the preview.
		Camera.Parameters params = getParams();
		if(params != null) {

			// Sized at 12 bits, or 1.5 bytes, per pixel. For example, 640x480 gives 460800 bytes.
			previewBuffer = new byte[getPreviewWidth() * getPreviewHeight() * 12 / 8];
			NatCamUtilities.Log("previewBuffer.length=" + previewBuffer.length + " Width=" + getPreviewWidth() + " Height=" + getPreviewHeight());
			params.setPreviewSize(resolution.width, resolution.height);
            params.setPictureSize(photoResolution.width, photoResolution.height);

			params.setPreviewFpsRange(framerate[0], framerate[1]);

            if(params.getSupportedFocusModes().contains(NatCamUtilities.FocusMode(focusMode))) {
                params.setFocusMode(NatCamUtilities.FocusMode(focusMode));
            }

			setParams(params);
            if (camera != null) {
                // In buffered mode, frames are delivered only into queued buffers. One buffer is
                // queued here, and PreviewDataCallback queues it again after each frame.
                camera.setPreviewCallbackWithBuffer(PreviewDataCallback);
                camera.addCallbackBuffer(previewBuffer);
                camera.startPreview();
                isPlaying = true;

                NatCamUtilities.LogVerbose("Camera " + index + " started session");
            }
		}

	}
	
	/***
	 * Pause the camera session
	 */

	public void pause () {


		synchronized (cameraFence) {
			if (camera == null || !isPlaying)
                return;
			camera.stopPreview();
		}
		// pause keeps the buffers. Only close drops them.
		isPlaying = false;
		NatCamUtilities.LogVerbose("Camera " + index + " stopped session");
	}
	
	/***
	 * Capture a photo
	 */

	public void capturePhoto (Camera.PictureCallback callback){
        // Any failure, including a closed camera, is only logged, and the callback is then not
        // invoked.
        try {
            Camera.Parameters params = getParams();
            params.setPictureSize(photoResolution.width, photoResolution.height);
            if(params.getSupportedFlashModes()!=null && params.getSupportedFlashModes().contains(NatCamUtilities.FlashMode(flashMode))) {
                params.setFlashMode(NatCamUtilities.FlashMode(flashMode));
            }
            setParams(params);
            // Sized at 1.5 bytes per pixel, like the preview buffer.
            photoBuffer = new byte[getPhotoWidth() * getPhotoHeight() * 12 / 8];

            // This method is looked up by reflection on the runtime class. Where it is absent,
            // NoSuchMethodException reaches the catch and no picture is taken.
            Method m = camera.getClass().getDeclaredMethod("addRawImageCallbackBuffer", byte[].class);
            m.invoke(camera, photoBuffer);

            // The callback is passed as the raw-image callback. Shutter and JPEG callbacks are not
            // requested.
            camera.takePicture(null, callback, null);
        }
        catch(Exception ex) {
            NatCamUtilities.Log("NatCam: Failed to capture photo with exception: " + ex);
        }
	}
	
	/***
	 * Change the camera's preview resolution (might take time)
	 * @param width
	 * @param height
	 */

	public void setResolution (int width, int height) {
		// Stored even when not playing. play applies it later.
		resolution = NatCamUtilities.ClosestResolution(getProperties(), width, height);
		NatCamUtilities.LogVerbose("Changed camera " + index + " resolution to " + resolution.width + "x" + resolution.height);
		if (isPlaying) {
			Camera.Parameters params = getParams();
			if (params != null) {
				// The preview is stopped around the size change because the preview size must not
				// change while the preview runs.
				camera.stopPreview();
				params.setPreviewSize(resolution.width, resolution.height);
				setParams(params);
				// Stays null if play never allocated a buffer.
				previewBuffer = previewBuffer != null ? new byte[getPreviewWidth() * getPreviewHeight() * 12 / 8] : null;
				// The old buffer is too small for the new size, so the new one is queued too.
				if (previewBuffer != null) camera.addCallbackBuffer(previewBuffer);
				camera.startPreview();
			}
		}
	}
	
	/***
	 * Change the camera's preview framerate
	 * @param fps
	 */

	public void setFramerate(float fps) {
		// No setter call is needed here because setParams reapplies framerate on every write.
		framerate = NatCamUtilities.ClosestFramerate(getProperties(), fps);
		NatCamUtilities.LogVerbose("Changed camera " + index + " framerate to " + framerate[1]);
		Camera.Parameters params = getParams();
		if (params != null)
			setParams(params);
	}

    /***
     * Change the camera's photo resolution
     * @param width
     * @param height
     */

    public void setPhotoResolution (int width, int height) {
        photoResolution = NatCamUtilities.ClosestPhotoResolution(getProperties(), width, height);
        NatCamUtilities.LogVerbose("Changed camera " + index + " photo resolution to " + photoResolution.width + "x" + photoResolution.height);
        Camera.Parameters params = getParams();
        if (params != null) {
            params.setPictureSize(photoResolution.width, photoResolution.height);
            setParams(params);
        }
    }
	
	/***
	 * Focus at a point
	 * @param x
	 * @param y
	 */

	public void setFocus (float x, float y) {
		Camera.Parameters params = getParams();

		// Tap-to-focus needs the 1 bit of the stored focus mode.
		if (params == null || (focusMode & 1) != 1)
			return;
		else if (params.getMaxNumMeteringAreas() > 0 && params.getMaxNumFocusAreas() > 0) {
			camera.cancelAutoFocus();
			if(params.getFocusMode()!="auto" && params.getSupportedFocusModes().contains("auto")) {
				params.setFocusMode("auto");
			}
			List<Camera.Area> meteringAreas = new ArrayList<>();
			// y is flipped (1 - y) before mapping. 800 is the area weight, inside Camera.Area's 1
			// to 1000 range.
			meteringAreas.add(new Camera.Area(NatCamUtilities.FocusArea(x, 1 - y), 800));
			params.setFocusAreas(meteringAreas);
			setParams(params);
			camera.startPreview();
			//Auto Focus
			camera.autoFocus(AutoFocusCallback);
			NatCamUtilities.LogVerbose("Attempting to focus camera " + index + " at (" + Math.round(x * 100) / 100f + ", " + Math.round(y * 100) / 100f + ")");
		}
		else {
			camera.autoFocus(AutoFocusCallback);
			NatCamUtilities.LogError("Camera " + index + " does not support focus");
		}
	}
	
	/***
	 * Set the camera's exposure
	 * @param exposure
	 */

	public void setExposure (int exposure) {
		Camera.Parameters params = getParams();
		if (params != null) {
			int minExposure = params.getMinExposureCompensation();
			int maxExposure = params.getMaxExposureCompensation();
			// Clamps into [min, max]. For example, with a range of [-3, 3], a request of 5 gives 3
			// and -7 gives -3.
			int clampedExposure = exposure < maxExposure ? exposure > minExposure ? exposure : minExposure : maxExposure;
			NatCamUtilities.LogVerbose("Exposing camera " + index + " to " + clampedExposure + "EV clamped from " + exposure + "EV requested");
			params.setExposureCompensation(clampedExposure);
			setParams(params);
		}
	}
	
	/***
	 * Set the camera's focus mode
	 * @param mode
	 */

	public void setFocusMode (int mode) {
		Camera.Parameters params = getParams();
		if (params != null) {
			// An unsupported mode leaves focusMode unchanged, but focus areas are still cleared
			// and the parameters are still written.
			camera.cancelAutoFocus();
			if(params.getSupportedFocusModes().contains(NatCamUtilities.FocusMode(mode))) {
				focusMode = mode;
				params.setFocusMode(NatCamUtilities.FocusMode(mode));
			}
			else {
				NatCamUtilities.LogError("Failed to set camera " + index + " focus mode to " + mode);
			}
			//Get rid of focus areas
			if (params.getMaxNumFocusAreas() > 0)
				params.setFocusAreas(null);
			setParams(params);
		}
	}
	
	/***
	 * Set the camera's exposure mode
	 * @param mode
	 */

	public void setExposureMode (int mode) {
		Camera.Parameters params = getParams();
		if (params != null) {
			// Mode 1 locks exposure; any other value unlocks it.
			if (params.isAutoExposureLockSupported())
				params.setAutoExposureLock(mode == 1);
			else
				NatCamUtilities.LogError("Camera " + index + " does not support exposure lock");
			setParams(params);
		}
	}
	
	/***
	 * Set the camera's flash mode. This only affects `CapturePhoto` calls
	 * @param mode
	 */

	public void setFlash (int mode) {
		Camera.Parameters params = getParams();
		// getSupportedFlashModes is null when the camera has no flash, and then nothing is stored.
		if (params != null && params.getSupportedFlashModes()!= null) {
            if (params.getSupportedFlashModes().contains(NatCamUtilities.FlashMode(mode)))
                flashMode = mode;
            else
                NatCamUtilities.LogError("Camera " + index + " does not support flash mode " + mode);

            // Reapplies the stored mode, which is the previous one if the new mode was rejected.
            if(params.getSupportedFlashModes().contains(NatCamUtilities.FlashMode(flashMode))) {
                params.setFlashMode(NatCamUtilities.FlashMode(flashMode));
            }

            setParams(params);
		}
	}

    /***
     * Enable or disable the torch
     * @param state
     */

    public void setTorch (int state) {
        Camera.Parameters params = getParams();
        // Only state 1 turns the torch on; every other value turns it off.
        boolean flash = state == 1;
        if (params != null) {
            String flashMode = flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes == null) {
                NatCamUtilities.LogError("Camera does not support torch");
            }
            else {
                if (flashModes.contains(flashMode)) {
                    params.setFlashMode(flashMode);
                }
                else {
                    NatCamUtilities.LogError("Camera does not support torch");
                }
                setParams(params);
                camera.startPreview();
            }
        }
    }
	
	/***
	 * Zoom the camera
	 * @param zoom
	 */

	public void setZoom (float zoom) {

		Camera.Parameters params = getParams();
		if (params != null && params.isZoomSupported()) {
			List<Integer> zoomRatios = params.getZoomRatios();
			if (zoomRatios == null || zoomRatios.isEmpty())
				return;
			int step = 0;
			// Zoom ratios are in hundredths. With ratios [100, 150, 200, 300], zoom 2.6 becomes
			// 260, and the nearest ratio is 300 at step 3. On a tie, the earlier index is kept.
			float desiredZoom = zoom * 100;
			for (int i = 0; i < zoomRatios.size(); ++i) {
				step = Math.abs(desiredZoom - zoomRatios.get(i)) < Math.abs(desiredZoom - zoomRatios.get(step)) ? i : step;
			}
			if (params.getZoom() != step)
				params.setZoom(step);
			setParams(params);
		}
	}

	/***
	 * Get the camera's index
	 * @return The camera's index
	 */
	public int getIndex () {
		return index;
	}
	
	/***
	 * Get the camera's preview width
	 * @return The preview's width
	 */
	public int getPreviewWidth (){
		return resolution.width;
	}
	
	/***
	 * Get the camera's preview height
	 * @return The preview's height
	 */
	public int getPreviewHeight () {
		return resolution.height;
	}

    /***
     * Get the camera's photo width
     * @return The photo's width
     */
    public int getPhotoWidth (){
        return photoResolution.width;
    }

    /***
     * Get the camera's photo height
     * @return The photo's height
     */
    public int getPhotoHeight () {
        return photoResolution.height;
    }

	
	/***
	 * Get the camera's framerate
	 * @return The framerate
	 */
	public int getFramerate (){
		// Converts max fps times 1000 to whole fps. For example, 30000 gives 30.
		return (int)(framerate[1] / 1000f);
	}
	
	/***
	 * Get the camera's preview image format
	 * @return The ImageFormat
	 */
	public int getFormat(){
		return getProperties().getPreviewFormat();
	}

    /***
     * Gets the current camera's focus mode
     * @return The current camera's focus mode
     */
    public int getFocusMode() {
        return focusMode;
    }

    /***
     * Get the camera's flash mode
     * @return The camera's flash mode
     */
    public int getFlashMode() {
        return flashMode;
    }
	
	/***
	 * Get the camera's current zoom
	 * @return The current camera zoom
	 */
	public float getZoom(){
		Camera.Parameters params = getParams();
		if (params != null && params.isZoomSupported()) {
			List<Integer> zoomRatios = getProperties().getZoomRatios();
			// Inverse of setZoom. For example, step 3 over [100, 150, 200, 300] gives 3.0.
			return zoomRatios.get(getParams().getZoom()) / 100f;
		}
		return 1;
	}
	
	/***
	 * Get the active camera's properties (Camera.Parameters)
	 * @return The current camera's properties
	 */
	public Camera.Parameters getProperties() {
		// Caches the first parameters read, so later changes are not reflected here. Returns null
		// if nothing is cached and the camera is closed.
		properties = properties != null ? properties : getParams();
		return properties;
	}
	
	/***
	 * Get the underlying camera
	 * @return The underlying camera object
	 */
	public Camera getCamera (){
		synchronized (cameraFence) {
			return camera;
		}
	}
	
	/***
	 * Is this a rear facing camera?
	 * @return Is the camera rear facing
	 */
	public boolean isRearFacing () {
		return rearFacing[0] == 0;
	}
	
	/***
	 * Is the camera playing?
	 * @return Is the camera playing
	 */
	public boolean isPlaying () {
		return isPlaying;
	}
	
	private void getFacing () {
		if (rearFacing == null) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(index, info);
			rearFacing = new int[]{info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : 1};
		}
	}
	
	/**
	 * Returns null when the camera is closed, so callers must check the result.
	 */
	public Camera.Parameters getParams () {
		synchronized (cameraFence) {
			return camera != null ? camera.getParameters() : null;
		}
	}
	
	/**
	 * Every write also reapplies the stored framerate. Requires an open camera.
	 */
	private void setParams (Camera.Parameters params) {
		params.setPreviewFpsRange(framerate[0], framerate[1]);
		camera.setParameters(params);
	}
	/**
	 * Queues whatever previewBuffer currently holds, so after a resize the new buffer is used from
	 * the next frame on.
	 */
	Camera.PreviewCallback PreviewDataCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (camera != null)
				camera.addCallbackBuffer(previewBuffer);
		}
	};
	
	/**
	 * After each focus attempt, this restores the stored focus mode and clears focus areas, so a
	 * tap focuses only once.
	 */
	Camera.AutoFocusCallback AutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			NatCamUtilities.LogVerbose("Camera " + index + " " + (success ? "focus was successful" : "focus was unsuccessful"));
			camera.cancelAutoFocus();
			Camera.Parameters params = camera.getParameters();
			if(params.getSupportedFocusModes().contains(NatCamUtilities.FocusMode(focusMode)))
				params.setFocusMode(NatCamUtilities.FocusMode(focusMode));
			if (params.getMaxNumFocusAreas() > 0)
				params.setFocusAreas(null);
			setParams(params);
			camera.startPreview();
		}
	};

}
