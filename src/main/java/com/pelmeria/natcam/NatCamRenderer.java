/*
 * Owns one external OES texture name that a camera stream can draw into. getCameraTexture creates
 * it on first use, and releaseCameraTexture deletes it so the next get creates a new one. Every
 * call must run on a thread with a current GL context.
 */
package com.pelmeria.natcam;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

/**
 * Renders the camera texture
 */
public class NatCamRenderer {
	
	private int[] cameraTexture;

	/***
	 * Get the OES camera texture
	 * @return The camera texture (0 if failed to generate)
	 */
	public int getCameraTexture () {
		if (cameraTexture != null && cameraTexture[0] != 0)
			return cameraTexture[0];
		else if (!generateCameraTexture())
			logErrorGL("Camera texture generation failed");
		// If generation failed, the array holds 0, and that is what is returned.
		return cameraTexture[0];
	}

	public void release()
	{
		releaseCameraTexture();
	}
	public void releaseCameraTexture()
	{
		if (cameraTexture != null && cameraTexture[0] != 0) {
			NatCamUtilities.Log("releaseCameraTexture cameraTexture[0]: "+cameraTexture[0]);
			GLES20.glDeleteTextures(1, cameraTexture, 0); logErrorGL("Failed to release surface texture");
			cameraTexture = null;
		}
	}

	/**
	 * Stores a texture name made elsewhere; releaseCameraTexture will delete it just like one made
	 * here.
	 */
	public void setCameraTexture(int val) {
		if(cameraTexture==null)
			cameraTexture = new int[1];
		cameraTexture[0] = val;
	}

	private boolean generateCameraTexture() {
		boolean success = false;
		cameraTexture = new int[1];
		GLES20.glGenTextures(1, cameraTexture, 0);
		// Parameters are set only for a positive name; external textures allow only linear or
		// nearest filtering and clamp-to-edge wrapping.
		if (cameraTexture[0] > 0) {
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture[0]);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			logErrorGL("Failed to generate camera texture");
			NatCamUtilities.Log("generateCameraTexture cameraTexture[0]: "+cameraTexture[0]);
			success = true;
		}
		return success;
	}
	
	protected static void logErrorGL (String log) {
		int error = GLES20.glGetError(); //glGetError may return multiple errors but we handle only the first
		if (error != GLES20.GL_NO_ERROR)
			Log.d("Unity", "NatCam Error: " + log + " with error " + error);
	}

}
