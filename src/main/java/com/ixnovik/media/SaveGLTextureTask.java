package com.ixnovik.media;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.util.Log;

import com.ixnovik.JavaUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SaveGLTextureTask extends AsyncTask<Integer, Void, Void> {

	private static final String LOG_TAG = "SaveGLTextureTask";
	
	private String mFilename = null;
	
	public SaveGLTextureTask(String filename) {
		super();
		mFilename = filename;
	}

	@Override
	protected Void doInBackground(Integer... params) {
		// Exactly three parameters are expected: texture id, width, height. Any other count does
		// nothing and sends no message to Unity.
		if(params.length == 3) {
			int textureID = params[0];
			int decodedWidth = params[1];
			int decodedHeight = params[2];
			
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
			
			// wrap mode
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
	    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			
	        // RGBA with unsigned bytes is 4 bytes per pixel, so a 640x480 texture needs 640*480*4
	        // = 1,228,800 bytes.
	        int bytesPerPixel = 4;
	        
	        // bind our texture to a frame buffer of our own
	        int[] frameBuffer = new int[1];
	        GLES20.glGenFramebuffers(1, frameBuffer, 0);
	        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
	        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureID, 0);
	        
	        // allocate the pixel buffer
	        int pixelBufferSize = decodedWidth * decodedHeight * bytesPerPixel;
	        // The buffer holds exactly width*height*4 bytes, the amount an ARGB_8888 bitmap of the
	        // same size takes in copyPixelsFromBuffer.
	        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(pixelBufferSize);
	        
	        // read the frame buffer into a bytebuffer
	        GLES20.glReadPixels(0, 0, decodedWidth, decodedHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
	        // deleting the bound frame buffer binds the default one again
	        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
			
			// create a bitmap
			Bitmap bitmap = Bitmap.createBitmap(decodedWidth, decodedHeight, Bitmap.Config.ARGB_8888);
			
	        // copy in the pixels
	        bitmap.copyPixelsFromBuffer(pixelBuffer);
	        
	     // save the bitmap
			File finalThumb = JavaUtils.getThumbnailFile(mFilename);
			// Only the exact extension "jpg" selects JPEG; "jpeg", "JPG" or anything else is
			// written as PNG.
			String ext = JavaUtils.getExtension(mFilename);
			Bitmap.CompressFormat compressor = Bitmap.CompressFormat.PNG;
			if("jpg".equals(ext)) {
				compressor = Bitmap.CompressFormat.JPEG;
			}
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(finalThumb);
				bitmap.compress(compressor, 100, fos);
				fos.close();
			} catch (IOException e) {
				// If the file cannot be written, the error is logged and Unity is still sent the
				// path.
				Log.e(LOG_TAG, null, e);
			}
			
			// tell the Unity side where my thumb is
			UnityPlayer.UnitySendMessage("UnityGate", "AndroidSetSavedGlTexturePath", finalThumb.getAbsolutePath());			
		}
		return null;
	}

}
