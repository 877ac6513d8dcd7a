/*
 * Picks values for a Camera.Parameters from its supported lists, turns the plug-in's integer focus
 * and flash modes into the parameter strings, and writes log lines under the "Unity" tag. Each
 * selection method walks its list once, keeps the best element so far, and returns null when the
 * list is empty. ClosestResolution and ClosestPhotoResolution share one distance rule in
 * ClosestSize. FocusArea turns a point in [0, 1] into a square in the -1000..1000 space. The only
 * shared state is verboseMode, which LogVerbose reads on every call.
 */
package com.pelmeria.natcam;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Logging, and the choices the plug-in makes among a camera's supported settings
 */
public final class NatCamUtilities {

	/**
	 * Set by NatCam.setVerboseMode. LogVerbose writes only while it is on.
	 */
	public static volatile boolean verboseMode;

	/**
	 * Half the side of a focus area, in the camera's -1000..1000 space.
	 */
	private static final int focusAreaRadius = 50;

	public static void Log (String log) {
		// Every line gets the "NatCam: " prefix, so the plug-in's lines can be picked out among
		// the engine's own lines under the same tag.
		Log.d("Unity", "NatCam: " + log);
	}

	public static void LogVerbose (String log) {
		// Because verboseMode is volatile, a change made on one thread is seen by LogVerbose calls
		// made on any other thread.
		if (verboseMode)
			Log.v("Unity", "NatCam: " + log);
	}

	public static void LogError (String log) {
		Log.e("Unity", "NatCam Error: " + log);
	}

	/***
	 * The supported picture size with the largest area
	 */
	public static Camera.Size HighestPhotoResolution (Camera.Parameters params) {
		// Stays null when no picture sizes are listed.
		Camera.Size highest = null;
		// The comparison is strict, so the first of two sizes with equal area wins; e.g. 320x240,
		// 640x480 and 800x600 have areas 76800, 307200 and 480000, so the result is 800x600.
		for (Camera.Size size : params.getSupportedPictureSizes())
			highest = highest == null || size.width * size.height > highest.width * highest.height ? size : highest;
		return highest;
	}

	/***
	 * The supported preview size nearest the requested one
	 */
	public static Camera.Size ClosestResolution (Camera.Parameters params, int width, int height) {
		return ClosestSize(params.getSupportedPreviewSizes(), width, height);
	}

	/***
	 * The supported picture size nearest the requested one
	 */
	public static Camera.Size ClosestPhotoResolution (Camera.Parameters params, int width, int height) {
		// Uses the same distance rule as preview sizes; e.g. for 700x500, 640x480 scores 60 + 20 =
		// 80 and 800x600 scores 100 + 100 = 200.
		return ClosestSize(params.getSupportedPictureSizes(), width, height);
	}

	/**
	 * Distance is the sum of the width and height differences; aspect ratio plays no part. E.g.
	 * for 300x200, 320x240 scores 20 + 40 = 60 and 640x480 scores 340 + 280 = 620.
	 */
	private static Camera.Size ClosestSize (List<Camera.Size> sizes, int width, int height) {
		// On a tie, the earlier size is kept.
		Camera.Size closest = null;
		for (Camera.Size size : sizes)
			closest = closest == null || Math.abs(size.width - width) + Math.abs(size.height - height) < Math.abs(closest.width - width) + Math.abs(closest.height - height) ? size : closest;
		return closest;
	}

	/***
	 * The supported preview fps range whose maximum is nearest the requested framerate
	 * @return {min, max} in the units setPreviewFpsRange takes, fps times 1000
	 */
	public static int[] ClosestFramerate (Camera.Parameters params, float fps) {
		// Supported ranges are in thousandths of a frame per second, so the request is scaled to
		// match; e.g. 14 becomes 14000.
		final float desired = fps * 1000;
		int[] closest = null;
		// Only each range's maximum is compared, and the earlier range wins a tie. The array
		// returned is the list's own element.
		for (int[] range : params.getSupportedPreviewFpsRange())
			closest = closest == null || Math.abs(range[1] - desired) < Math.abs(closest[1] - desired) ? range : closest;
		return closest;
	}

	/***
	 * The focus mode string for a NatCam focus mode, read as a bit set: 1 is tap-to-focus, 2 is
	 * continuous auto-focus
	 */
	public static String FocusMode (int mode) {
		// Bit 2 is tested first, so mode 3, with both bits set, gives continuous-picture.
		if ((mode & 2) != 0)
			return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
		// With neither bit set, e.g. mode 0, the focus is fixed.
		return (mode & 1) != 0 ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_FIXED;
	}

	/***
	 * The flash mode string for a NatCam flash mode: 0 off, 1 on, 2 auto, and null for any other
	 */
	public static String FlashMode (int mode) {
		// A null result marks the mode as unknown; NatCamTest shows that setFlash with 7 keeps the
		// flash mode set before it.
		switch (mode) {
			case 0: return Camera.Parameters.FLASH_MODE_OFF;
			case 1: return Camera.Parameters.FLASH_MODE_ON;
			case 2: return Camera.Parameters.FLASH_MODE_AUTO;
			default: return null;
		}
	}

	/***
	 * A small square around a point, in the camera's -1000..1000 space
	 * @param x In [0, 1]
	 * @param y In [0, 1]
	 */
	public static Rect FocusArea (float x, float y) {
		// The centre is kept far enough from the edges for the whole square to stay inside.
		final int limit = 1000 - focusAreaRadius;
		// x in [0, 1] maps linearly onto -1000..1000 and is clamped to ±950; e.g. 0.25 gives -500,
		// and 0 gives -1000, which is clamped to -950.
		final int centerX = Math.max(-limit, Math.min(limit, Math.round(x * 2000 - 1000)));
		// y is mapped the same way; e.g. 1 gives 1000, which is clamped to 950.
		final int centerY = Math.max(-limit, Math.min(limit, Math.round(y * 2000 - 1000)));
		// Each side is 2 × focusAreaRadius = 100; e.g. the centre (-950, 950) gives the rectangle
		// (-1000, 900, -900, 1000).
		return new Rect(centerX - focusAreaRadius, centerY - focusAreaRadius, centerX + focusAreaRadius, centerY + focusAreaRadius);
	}
}
