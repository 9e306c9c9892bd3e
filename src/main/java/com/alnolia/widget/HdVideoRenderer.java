/*
 * Shows decoded video from a SurfaceTexture on a GL quad, boosts the colours on one side of a
 * movable split, and draws a thin coloured bar at the split. On the GL thread, onSurfaceCreated
 * builds the shader programs and the external texture, SurfaceTexture and Surface, and the Surface
 * reaches the media player through initSurface or setMediaPlayer, whichever runs later.
 * onSurfaceChanged then picks the wide or tall program from the video's orientation at that
 * moment. The SurfaceTexture listener callback onFrameAvailable raises a flag under the object
 * lock. onDrawFrame latches the frame, rebuilds the coordinates in updateVertices from the video
 * size, view size and scale mode, draws the video and the bar, and sleeps to hold the frame rate.
 */
package com.alnolia.widget;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.alnolia.media.MediaPlayerBase;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HdVideoRenderer implements GLSurfaceVideoView.VideoRenderer {
	/**
	 * Both are compiled in onSurfaceCreated; onSurfaceChanged binds the handles below to one of
	 * them, chosen by whether videoWidth >= videoHeight at that moment.
	 */
	private ShaderProgram        wideProgram, tallProgram; // Programs for wide
															// (width >= height) and
															// tall video
	private ShaderProgram        currentProgram;
	/**
	 * Draws the split bar in a flat colour from overlayVertices; its handles are made once in
	 * onSurfaceCreated, because this program does not depend on the video's orientation.
	 */
	private ShaderProgram        overlayProgram;              // Overlay program
	/**
	 * Recreated for the chosen program on every onSurfaceChanged, which also drops their cached
	 * vertex buffers.
	 */
	private AttribHandle          positionAttrib;
	private AttribHandle          texCoordAttrib;         // Attribute port
															// handles
	private AttribHandle          overlayPositionAttrib;
	/**
	 * Uniform handles of the current video program, rebound in onSurfaceChanged like the
	 * attributes; overlayColorUniform belongs to overlayProgram instead.
	 */
	private UniformHandle         mvpMatrixUniform;
	private UniformHandle         stMatrixUniform;
	private UniformHandle         hdParam0Uniform;
	private UniformHandle         hdParam1Uniform;
	private UniformHandle         overlayColorUniform;
	private UniformHandle         colorAvgUniform;
	// Model-view-projection and surface texture matrices.
	private float[]             mvpMatrix = new float[16];
	/**
	 * Filled from SurfaceTexture.getTransformMatrix each time a frame is latched, and kept for
	 * later draws until the next frame; it maps texCoords onto the frame's stored orientation and
	 * crop.
	 */
	private float[]             stMatrix = new float[16];
	// Uniform constants.
	private float[]             hdParams0;
	/**
	 * hdParams0 holds, in order, the threshold from setHdThreshold (0..1), 1/viewWidth,
	 * 1/viewHeight, and the split position in texture coordinates from updateVertices, which the
	 * shaders read as uHDParam0.q; hdParams1 gets fixed values in onSurfaceChanged.
	 */
	private float[]             hdParams1;
	/**
	 * RGBA, with each channel clamped to 0..1 by setOverlay; all zero until that is called.
	 */
	private float[]             overlayColor;
	// Vertex coordinates in Normalized Device Coordinates, i.e. (-1, -1) is the
	// bottom-left and (1, 1) is the top-right.
	private float[]             vertexPositions = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
	// Texture coordinates - (0, 0) is bottom-left and (1, 1) is top-right.
	private float[]             texCoords = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
	/**
	 * Four (x, y) corners of the split bar in NDC, in the order left/centerY, left/-centerY,
	 * right/centerY, right/-centerY, for a triangle strip; updateVertices rewrites all eight
	 * values on each frame.
	 */
	private float[]             overlayVertices = {0.0f, -1.0f, 0.0f, 1.0f, 0.0f, -1.0f, 0.0f, 1.0f};
	/**
	 * Boxed sizes, written under the object lock by the setters and copied under it in
	 * updateVertices; the constructor starts them at 1, so the ratios are finite before real sizes
	 * arrive.
	 */
	private Integer             videoWidth;             // Video width.
	private Integer             videoHeight;            // Video height.
	private Integer             viewWidth;              // View width.
	private Integer             viewHeight;             // View height.
	/**
	 * setVideoSize sets this to 1/videoWidth, so the bar is overlayWidth/videoWidth NDC units wide
	 * in total.
	 */
	private Float               overlayScale;           // Overlay relative
														// scale.
	private Integer             overlayWidth;           // Overlay port width.
	/**
	 * Compared against the mode constants in updateVertices; the constructor starts it at
	 * modeCenter.
	 */
	private int                 scaleMode;              // Video scaling mode.
	/**
	 * Numbered 1 to 4 in the constructor. Only modeNone, modeCenter and modeCrop have branches in
	 * updateVertices, so any other value leaves the coordinate arrays as they were and puts the
	 * split at 0.
	 */
	private final int           modeNone, modeCenter, modeCrop, modeFit;
	private final String        logTag = "com.alva.tool.gl.RendFrame3";
	private final Float         MS_PER_SECOND = 1000.0f;
	private Float               frameRate = 24f;
	/**
	 * Kept in step with frameRate by setFrameRate; at 24 fps it is 41.67 ms, which throttleFrame
	 * truncates to 41.
	 */
	private Float               frameIntervalMs = MS_PER_SECOND / frameRate;
	/**
	 * -1 until the first throttled frame; after that, the time at which the last frame was
	 * released.
	 */
	private long                lastFrameTimeMs = -1;
    /**
     * Set by onFrameAvailable and cleared by onDrawFrame, both under the object lock, because the
     * callback may arrive on a thread other than the GL thread.
     */
    private boolean             frameAvailable = false; // Flags is there
														// anything to render.
    private boolean             captureEnabled = false; // Flags should capture
														// be performed.
    private int                 textureId = -1;
    private SurfaceTexture      surfaceTexture  = null; // To be bound with
														// GL_TEXTURE_EXTERNAL_OES
														// texture unit.
    private Surface             surface = null;
    /**
     * Null until onSurfaceCreated has run initSurface on the GL thread.
     */
    public Surface getSurface()
    {
    	return surface;
    }
    /**
     * Must run on the GL thread with a current context, because glGenTextures and the
     * SurfaceTexture need one; onSurfaceCreated calls it under the object lock. The texture,
     * SurfaceTexture and Surface are made only while textureId is -1, so repeat calls just hand
     * the existing surface to the player again.
     */
    private void initSurface() {
        if (textureId == -1) {
        	int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
			textureId = textures[0];
            GLES20.glBindTexture(textureTarget, textureId);
            // Nearest sampling on both min and mag, so each fragment takes one video texel without
            // blending its neighbours.
            GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

            surfaceTexture = new SurfaceTexture(textureId);
            // Each queued video frame calls onFrameAvailable on this object, which only sets a
            // flag; the frame itself is latched later in onDrawFrame.
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
        }
        // Covers the case where setMediaPlayer ran before the surface existed.
        if (mediaPlayer != null) {
        	mediaPlayer.setSurface(surface);
        }
    }

    // Texture target of the video surface (GL_TEXTURE_EXTERNAL_OES)
    private static int          textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    private MediaPlayerBase     mediaPlayer = null;
    /**
     * The player gets the surface now if the GL thread has made it, else from initSurface.
     */
    public synchronized void setMediaPlayer(MediaPlayerBase player) {
        mediaPlayer = player;
        // Taken under the same lock as initSurface, so the two cannot both miss each other:
        // whichever runs later hands over the surface.
        if (player != null && surface != null) {
            player.setSurface(surface);
        }
    }
    /**
     * Counted only while captureState is 1: drawCount once per onDrawFrame call, frameCount once
     * per onFrameAvailable call.
     */
    int                         drawCount = 0;
    int                         frameCount = 0;
    double                      scaleX = 0.0, scaleY = 0.0;
    /**
     * Set in onFrameAvailable when capture is enabled: the start is the current time and the end
     * is 60 000 ms later.
     */
    long	                    recordStartTimeMs = 0, recordEndTimeMs = 0;
    int                         captureState = 0;      // Flags capture progress.
    /**
     * Uploaded as uColorAvg; the shaders push each boosted channel away from this average by 0.1
     * of the difference, so with 0.5 a channel of 0.6 gains 0.01.
     */
    float[]                     colorAvg = {0.5f, 0.5f, 0.5f, 0.5f};

    /**
     * Keeps frameRate and frameIntervalMs in step; 30 fps, for example, gives 33.33 ms.
     */
    private void setFrameRate(float fps) {
    	this.frameRate = fps;
    	this.frameIntervalMs = MS_PER_SECOND / fps;
    }

	// Vertex shader code.
	private final String        videoVertexShader =
	    "#extension GL_OES_EGL_image_external : require\n"
	  + "uniform mat4 uMVPMatrix;\n"
	  + "uniform mat4 uSTMatrix;\n"
	  + "attribute vec4 aPosition;\n"
	  + "attribute vec4 aTexCoord;\n"
	  + "varying vec2 vTexcoord;\n"
	  + "uniform samplerExternalOES uTexture;\n"
	  + "void main() {\n"
	  + "\tgl_Position = uMVPMatrix * aPosition;\n"
	  + "\tvTexcoord = (uSTMatrix * aTexCoord).xy;\n"
	  + "}\n";

	// Fragment shader code.
	private final String        hdFragmentShaderHorizontal =
	    "#extension GL_OES_EGL_image_external : require\n"
	  + "precision mediump float;\n"
	  + "varying vec2 vTexcoord;\n"
	  + "uniform vec4 uColorAvg;\n"
	  + "uniform samplerExternalOES uTexture;\n"
	  + "uniform vec4 uHDParam0;\n"
	  + "uniform vec4 uHDParam1;\n"
	  + "void main() {\n"
	  + "\tvec4 pixel_result;\n"
	  + "\tpixel_result = texture2D(uTexture, vTexcoord.st);\n"
	  + "\tif(vTexcoord.s <= uHDParam0.q){\n"
	  + "\t\tfloat midy;\n"
	  + "\t\tmidy = (pixel_result.x + pixel_result.y + pixel_result.z) / 3.0;\n"
	  + "\t\tpixel_result.xyz = pixel_result.xyz + ((pixel_result.xyz - vec3(midy, midy, midy)) * 0.4) + ((pixel_result.xyz - uColorAvg.xyz) * 0.1);\n"
	  + "\t};\n"
	  + "\tgl_FragColor = pixel_result;\n"
	  + "}\n";
	
	/**
	 * Same text as hdFragmentShaderHorizontal. For texels with s at or left of uHDParam0.q, each
	 * channel is pushed away from the pixel's grey level by 0.4 and away from uColorAvg by 0.1, so
	 * (0.6, 0.4, 0.2) with an average of 0.5 becomes (0.69, 0.39, 0.09); texels past the split
	 * pass through unchanged.
	 */
	private final String        hdFragmentShaderHorizontalCopy =
    "#extension GL_OES_EGL_image_external : require\n"
  + "precision mediump float;\n"
  + "varying vec2 vTexcoord;\n"
  + "uniform vec4 uColorAvg;\n"
  + "uniform samplerExternalOES uTexture;\n"
  + "uniform vec4 uHDParam0;\n"
  + "uniform vec4 uHDParam1;\n"
  + "void main() {\n"
  + "\tvec4 pixel_result;\n"
  + "\tpixel_result = texture2D(uTexture, vTexcoord.st);\n"
  + "\tif(vTexcoord.s <= uHDParam0.q){\n"
  + "\t\tfloat midy;\n"
  + "\t\tmidy = (pixel_result.x + pixel_result.y + pixel_result.z) / 3.0;\n"
  + "\t\tpixel_result.xyz = pixel_result.xyz + ((pixel_result.xyz - vec3(midy, midy, midy)) * 0.4) + ((pixel_result.xyz - uColorAvg.xyz) * 0.1);\n"
  + "\t};\n"
  + "\tgl_FragColor = pixel_result;\n"
  + "}\n";
	
	/**
	 * Same adjustment as the wide shader, but the test is on t: texels with t >= 1 - uHDParam0.q
	 * are boosted, so the boosted band grows from t = 1 as the split value rises.
	 */
	private final String        hdFragmentShaderVertical =
	    "#extension GL_OES_EGL_image_external : require\n"
	  + "precision mediump float;\n"
	  + "varying vec2 vTexcoord;\n"
	  + "uniform vec4 uColorAvg;\n"
	  + "uniform samplerExternalOES uTexture;\n"
	  + "uniform vec4 uHDParam0;\n"
	  + "uniform vec4 uHDParam1;\n"
	  + "void main() {\n"
	  + "\tvec4 pixel_result;\n"
	  + "\tpixel_result = texture2D(uTexture, vTexcoord.st);\n"
	  + "\tif(vTexcoord.t >= (1.0 - uHDParam0.q)){\n"
	  + "\t\tfloat midy;\n"
	  + "\t\tmidy = (pixel_result.x + pixel_result.y + pixel_result.z) / 3.0;\n"
	  + "\t\tpixel_result.xyz = pixel_result.xyz + ((pixel_result.xyz - vec3(midy, midy, midy)) * 0.4) + ((pixel_result.xyz - uColorAvg.xyz) * 0.1);\n"
	  + "\t};\n"
	  + "\tgl_FragColor = pixel_result;\n"
	  + "}\n";

	// Channel overlay shader code.
	private final String        overlayVertexShader =
		  "attribute vec4 aPosition;\n"
		+ "void main(){\n"
		+ "\tgl_Position = aPosition;\n"
		+ "}\n";
	/**
	 * Paints every covered fragment with uColor, the RGBA from setOverlay; the overlay vertex
	 * shader above takes positions as NDC with no matrix.
	 */
	private final String        overlayFragmentShader =
		"precision mediump float;\n"
		+ "uniform vec4 uColor;\n"
		+ "void main(){\n"
		+ "\tgl_FragColor = uColor;\n"
		+ "}\n";

    /*************************************** Methods **************************************************/
	private void updateVertices()
	{
		// Called on every frame from onDrawFrame. It rebuilds vertexPositions and texCoords for
		// the scale mode, sets hdParams0[3] to the split as a texture s value, and places the
		// overlay bar around centerX, spanning centerY to -centerY. The sizes are copied under the
		// lock so a setter on another thread cannot change them mid-computation.
		float           videoW, videoH;         //video width and height
		float           viewW, viewH;           //view window width and height
		float           overlayS, centerX, centerY;

		synchronized(this)
		{
			videoW = videoWidth.floatValue();
			videoH = videoHeight.floatValue();
			viewW = viewWidth.floatValue();
			viewH = viewHeight.floatValue();
			overlayS = overlayScale.floatValue();
		}
		// Aspect ratios; a zero height gives Infinity or NaN here, because float division does not
		// throw.
		float rate = videoW / videoH;
		float view_rate = viewW / viewH;
		centerX = centerY = 0.0f;
		// Reset first, so a mode with no branch leaves the split at 0.
		hdParams0[3] = 0.0f;
		if(scaleMode == modeNone)
		{
			// The video is at least as wide as the view: the whole texture width is kept and the
			// quad narrows to ±viewW/videoW, which is ±0.5625 for a 1920-wide video in a 1080-wide
			// view, while the split is the threshold itself.
			if(videoW >= viewW)
			{
				centerX = (1.0f - viewW / videoW);
				texCoords[0] = 0.0f;
				texCoords[2] = 1.0f;
				texCoords[4] = 0.0f;
				texCoords[6] = 1.0f;
				vertexPositions[0] = -1.0f + centerX;
				vertexPositions[2] = 1.0f - centerX;
				vertexPositions[4] = -1.0f + centerX;
				vertexPositions[6] = 1.0f - centerX;
				hdParams0[3] = hdParams0[0];
			}
			else if(videoW < viewW)
			{
				// The video is narrower than the view: the quad fills the view and s is inset by
				// half the unused fraction, so with videoW 640 and viewW 1280, s runs from 0.25 to
				// 0.75.
				centerX = (1.0f - videoW / viewW) / 2;
				texCoords[0] = centerX;
				texCoords[2] = 1.0f - centerX;
				texCoords[4] = centerX;
				texCoords[6] = 1.0f - centerX;

				vertexPositions[0] = -1.0f;
				vertexPositions[2] = 1.0f;
				vertexPositions[4] = -1.0f;
				vertexPositions[6] = 1.0f;
				// Maps the threshold into that inset range: a threshold of 0.5 gives (320 + 320) /
				// 1280 = 0.5, and 0 gives 0.25, the left edge of the sampled texture.
				hdParams0[3] = (hdParams0[0] * videoW + (viewW - videoW) / 2.0f) / viewW;
			}

			// Height is handled the same way as width, except that the split depends only on x.
			if(videoH >= viewH)
			{
				centerY = (1.0f - viewH / videoH);
				texCoords[1] = 0.0f;
				texCoords[3] = 0.0f;
				texCoords[5] = 1.0f;
				texCoords[7] = 1.0f;

				vertexPositions[1] = -1.0f + centerY;
				vertexPositions[3] = -1.0f + centerY;
				vertexPositions[5] = 1.0f - centerY;
				vertexPositions[7] = 1.0f - centerY;
			}
			else if(videoH < viewH)
			{
				centerY = (1.0f - videoH / viewH) / 2;
				texCoords[1] = centerY;
				texCoords[3] = centerY;
				texCoords[5] = 1.0f - centerY;
				texCoords[7] = 1.0f - centerY;

				vertexPositions[1] = -1.0f;
				vertexPositions[3] = -1.0f;
				vertexPositions[5] = 1.0f;
				vertexPositions[7] = 1.0f;
			}

			// The quad is symmetric about 0, so x4 * (1 - 2 * threshold) is its left edge moved a
			// threshold fraction of its width to the right; x4 = -1 with a threshold of 0.25 gives
			// -0.5. centerY is the quad's bottom edge.
			centerX = vertexPositions[4] - hdParams0[0] * 2.0f * vertexPositions[4];
			centerY = vertexPositions[1];
		}
		else if(scaleMode == modeCenter)
		{
			// Fit the video into the view, keeping its aspect ratio
			if(view_rate > rate)
				videoW = videoW * rate / view_rate;
			else if(view_rate < rate)
				videoH = videoH * view_rate / rate;

			// The axis on which the view is relatively longer was shrunk above, so each half-extent
			// is a fraction of at most 1. For example, with video 1920x1080 and view ratio 0.5625,
			// videoH is 341.7 and y spans ±0.316.
			vertexPositions[0] = 0 - videoW / videoWidth;
			// Dividing by the original videoWidth and videoHeight fields, not by the shrunk
			// locals, turns the shrink factor into an NDC half-extent, which is 1 on the axis that
			// was not shrunk.
			vertexPositions[1] = 0 - videoH / videoHeight;
			vertexPositions[2] = 0 + videoW / videoWidth;
			vertexPositions[3] = 0 - videoH / videoHeight;
			vertexPositions[4] = 0 - videoW / videoWidth;
			vertexPositions[5] = 0 + videoH / videoHeight;
			vertexPositions[6] = 0 + videoW / videoWidth;
			vertexPositions[7] = 0 + videoH / videoHeight;
			// The whole frame is sampled; only the quad shrinks.
			texCoords[0] = 0.0f;
			texCoords[1] = 0.0f;
			texCoords[2] = 1.0f;
			texCoords[3] = 0.0f;
			texCoords[4] = 0.0f;
			texCoords[5] = 1.0f;
			texCoords[6] = 1.0f;
			texCoords[7] = 1.0f;

			// Same bar formula as modeNone; because s covers 0..1, the split needs no remapping.
			centerX = vertexPositions[4] - hdParams0[0] * 2.0f * vertexPositions[4];
			centerY = vertexPositions[1];
			hdParams0[3] = hdParams0[0];
		}
		else if(scaleMode == modeCrop)
		{
			// scaledW × scaledH has the view's aspect at the video's scale: when view_rate > rate
			// the width becomes videoH * view_rate, otherwise the height becomes videoW /
			// view_rate, and equal ratios keep the video size.
			float scaledW, scaledH;             // view size scaled to the video
			if(view_rate > rate)
			{
				scaledW = videoH * view_rate;
				scaledH = videoH;
			}
			else if(view_rate < rate)
			{
				scaledH = videoW / view_rate;
				scaledW = videoW;
			}
			else
			{
				scaledH = videoH;
				scaledW = videoW;
			}

			if(view_rate > rate)
			{
				// s is inset by (1 - videoW/scaledW)/2; a 1080x1920 video in a square view gives
				// scaledW 1920 and s from 0.21875 to 0.78125, while the quad fills the view.
				float inset = (1.0f - videoW / scaledW) / 2.0f;
				texCoords[0] = inset;
				texCoords[2] = 1.0f - inset;
				texCoords[4] = inset;
				texCoords[6] = 1.0f - inset;

				vertexPositions[0] = -1.0f;
				vertexPositions[2] = 1.0f;
				vertexPositions[4] = -1.0f;
				vertexPositions[6] = 1.0f;

				texCoords[1] = 0.0f;
				texCoords[3] = 0.0f;
				texCoords[5] = 1.0f;
				texCoords[7] = 1.0f;

				vertexPositions[1] = -1.0f;
				vertexPositions[3] = -1.0f;
				vertexPositions[5] = 1.0f;
				vertexPositions[7] = 1.0f;
				// The quad spans -1..1, so the bar centre is simply 2 * threshold - 1.
				centerX = 2.0f * hdParams0[0] - 1.0f;
				centerY = vertexPositions[1];
				// Maps the threshold into the inset s range as in modeNone's narrow case: a
				// threshold of 0 gives 420 / 1920 = 0.21875.
				hdParams0[3] = (hdParams0[0] * videoW + (scaledW - videoW) / 2.0f) / scaledW;
			}
			else if(view_rate < rate)
			{
				// Here the inset applies to t, so s still spans 0..1 and the split equals the
				// threshold.
				float inset = (1.0f - videoH / scaledH) / 2.0f;
				texCoords[0] = 0.0f;
				texCoords[2] = 1.0f;
				texCoords[4] = 0.0f;
				texCoords[6] = 1.0f;

				vertexPositions[0] = -1.0f;
				vertexPositions[2] = 1.0f;
				vertexPositions[4] = -1.0f;
				vertexPositions[6] = 1.0f;

				texCoords[1] = inset;
				texCoords[3] = inset;
				texCoords[5] = 1.0f - inset;
				texCoords[7] = 1.0f - inset;

				vertexPositions[1] = -1.0f;
				vertexPositions[3] = -1.0f;
				vertexPositions[5] = 1.0f;
				vertexPositions[7] = 1.0f;
				
				centerX = 2.0f * hdParams0[0] - 1.0f;
				centerY = vertexPositions[1];
				hdParams0[3] = hdParams0[0];
			}
			else
			{
				// Equal aspect ratios: the whole texture goes on a quad that fills the view.
				texCoords[0] = 0.0f;
				texCoords[2] = 1.0f;
				texCoords[4] = 0.0f;
				texCoords[6] = 1.0f;

				vertexPositions[0] = -1.0f;
				vertexPositions[2] = 1.0f;
				vertexPositions[4] = -1.0f;
				vertexPositions[6] = 1.0f;

				texCoords[1] = 0.0f;
				texCoords[3] = 0.0f;
				texCoords[5] = 1.0f;
				texCoords[7] = 1.0f;

				vertexPositions[1] = -1.0f;
				vertexPositions[3] = -1.0f;
				vertexPositions[5] = 1.0f;
				vertexPositions[7] = 1.0f;
				
				centerX = 2.0f * hdParams0[0] - 1.0f;
				centerY = vertexPositions[1];
				hdParams0[3] = hdParams0[0];
			}
		}

		// The bar's half-width is overlayScale * overlayWidth / 2 in NDC; with overlayScale 1/1920
		// and overlayWidth 4 that is about 0.00104 on each side of centerX. Each edge is clamped
		// to the view, so a bar at the border is narrowed, not shifted.
		overlayVertices[0] = centerX - overlayScale * overlayWidth.floatValue() / 2.0f;

		if(overlayVertices[0] < -1.0f)
			overlayVertices[0] = -1.0f;
		overlayVertices[4] = centerX + overlayScale * overlayWidth.floatValue() / 2.0f;

		if(overlayVertices[4] >= 1.0f)
			overlayVertices[4] = 1.0f;
		// Each column's two corners share x; only y differs between them.
		overlayVertices[2] = overlayVertices[0];
		overlayVertices[6] = overlayVertices[4];

		// When the quad fills the view height, centerY is -1, so the bar runs the full height.
		overlayVertices[1] = centerY;
		overlayVertices[3] = -centerY;
		overlayVertices[5] = centerY;
		overlayVertices[7] = -centerY;
	}

	/**
	 * Keeps frame releases at least frameIntervalMs apart. The first call only records the time.
	 * Later calls aim at the last time plus the whole-millisecond interval and sleep off any
	 * remainder, then restart from the actual time, so a late frame brings no catch-up burst. For
	 * example, with last = 1000 and now = 1020, the target is 1041, the call sleeps 21 ms, and
	 * last becomes about 1041.
	 */
	private void throttleFrame() {
		if (lastFrameTimeMs == -1) {
			lastFrameTimeMs = System.currentTimeMillis();
			return;
		}

		lastFrameTimeMs += frameIntervalMs.longValue();
		long now = System.currentTimeMillis();

		if (now < lastFrameTimeMs) {
			try {
				Thread.sleep(lastFrameTimeMs - now);
				now = System.currentTimeMillis();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		lastFrameTimeMs = now;
	}

	/*************************************************************************************************************
	 * Public interface
	 *************************************************************************************************************/
    public void setHdThreshold(float param){
    	// Clamped to 0..1, while NaN fails both tests and passes unchanged. At exactly 0 or 1,
    	// onDrawFrame draws no bar; updateVertices turns the value into hdParams0[3] on the next
    	// frame.
    	if(param < 0){
    		param = 0f;
    	}
    	else if (param > 1){
    		param = 1f;
    	}
    	synchronized(this){
    		hdParams0[0] = param;
    	}
    }
    
	/**
	 * Each colour channel and alpha is clamped to 0..1 on its own; widthPixels is stored as given
	 * and scaled into NDC by overlayScale in updateVertices.
	 */
	public void setOverlay(int widthPixels, float alpha, float red, float green, float blue){
		if(red < 0f) {
			red = 0f;
		}else if(red > 1f) {
			red = 1f;
		}
		if(green < 0f) {
			green = 0f;
		}else if(green > 1f) {
			green = 1f;
		}
		if(blue < 0f) {
			blue = 0f;
		}else if(blue > 1f) {
			blue = 1f;
		}
		if(alpha < 0f) {
			alpha = 0f;
		}else if(alpha > 1f) {
			alpha = 1f;
		}
		synchronized(this) {
			this.overlayWidth = widthPixels;
			overlayColor[0] = red;
			overlayColor[1] = green;
			overlayColor[2] = blue;
			overlayColor[3] = alpha;
		}
	}
	
	/**
	 * Also sets overlayScale to 1/width, so a zero width makes it infinite. The wide or tall
	 * program is picked only in onSurfaceChanged, so a change of orientation takes effect at the
	 * next surface change.
	 */
	public void setVideoSize(int width, int height) {
		synchronized(this) {
			this.videoWidth = width;
			this.videoHeight = height;
			this.overlayScale = 1f / videoWidth;
		}
	}
	
	/**
	 * onSurfaceChanged calls this with the GL surface size.
	 */
	public void setViewSize(int width, int height) {
		synchronized(this) {
			this.viewWidth = width;
			this.viewHeight = height;
		}
	}

	/**
	 * The renderer starts in modeCenter at 24 fps, with every size at 1 and a threshold of 0, so
	 * no bar is drawn until setHdThreshold gives a value inside 0..1.
	 */
	public HdVideoRenderer() {
    	modeNone = 1;
		modeCenter = 2;
		modeCrop = 3;
		modeFit = 4;
		scaleMode = modeCenter;
    	
		frameAvailable = false;
		hdParams0 = new float[4];
		hdParams1 = new float[4];
		overlayColor = new float[4];

		videoWidth = 1;
		videoHeight = 1;
		viewWidth = 1;
		viewHeight = 1;
		overlayWidth = 1;
		overlayScale = 0.1f;

		setFrameRate(24f);
	}

	
	/**
	 * Owns one GL program and its two shaders; the constructor compiles and links at once and
	 * needs a current GL context. On any failure, every GL object made so far is deleted and
	 * program stays 0, after which use() does nothing and location lookups return -1; the
	 * constructor drops the boolean from initialize.
	 */
	public class ShaderProgram
	{
	    /*Shader Program's private functions*/
		private final String   tag = "com.alva.tool.gl.Prog";
	    /**
	     * do/while(false) serves as a block that break can leave early. Returns 0 when
	     * glCreateProgram fails, or when linking fails, in which case the link log is written and
	     * the program deleted; the shaders passed in are not deleted here.
	     */
	    private int             linkProgram(int v,int f)
	    {
	        int p;

	        p = 0;
	        do
	        {
	            p = GLES20.glCreateProgram();
	            if(p == 0)
	                break;
	            GLES20.glAttachShader(p, v);
	            checkGlError("glAttachShader");
	            GLES20.glAttachShader(p, f);
	            checkGlError("glAttachShader");
	            GLES20.glLinkProgram(p);
	
	            int[] s = new int[1];
	            GLES20.glGetProgramiv(p,GLES20.GL_LINK_STATUS, s, 0);
	            if(s[0] != GLES20.GL_TRUE)
	            {
	                Log.e(tag,"Could not link program: ");
	                Log.e(tag, GLES20.glGetProgramInfoLog(p));
	                GLES20.glDeleteProgram(p);
	                p = 0;
	            }
	        }while(false);
	        return p;
	    }
	
	    /**
	     * Returns the shader id, or 0 when creation fails or the compile status is false; in the
	     * second case it logs the info log and deletes the shader.
	     */
	    private int             compileShader(int type, String code)
	    {
	        int v;
	
	        v = 0;
	        do
	        {
	            v = GLES20.glCreateShader(type);
	            if(v == 0)
	                break;
	            GLES20.glShaderSource(v, code);
	            GLES20.glCompileShader(v);
        
	            int[] s = new int[1];
	            GLES20.glGetShaderiv(v,GLES20.GL_COMPILE_STATUS,s,0);
	            if(s[0] == GLES20.GL_FALSE)
	            {
	                Log.e(tag, "Could not compile shader " + type + ":");
	                Log.e(tag, GLES20.glGetShaderInfoLog(v));
	                GLES20.glDeleteShader(v);
	                v = 0;
	            }
	        }while(false);
	        return v;
	    }
	
	    /**
	     * glGetError returns a pending error flag, which may have been set by any earlier GL call;
	     * a non-zero one is logged and thrown as a RuntimeException.
	     */
	    private void            checkGlError(String op)
	    {
	        int error;
	
	        error = GLES20.glGetError();
	        if(error == GLES20.GL_NO_ERROR)
	            return;
	        Log.e(tag, op + ": glError " + error);
	        throw new RuntimeException(op + ": glError " + error);
	    }
	
	    /*Look up a uniform location in the linked program*/
	    public int              getUniformLocation(String name)
	    {
	        int                 p;
	        p = -1;
	        do
	        {
	            // Returns -1 without a linked program; GL also gives -1 for a name that is not an
	            // active uniform.
	            if(this.program <= 0)
	                break;
	            p = GLES20.glGetUniformLocation(this.program, name);
	            checkGlError("glGetUniformLocation " + name);
	        }while(false);
	        return p;
	    }

	    /*Release Shader Program*/
	    public void             release()
	    {
	        // Each id is zeroed after deletion, so a second release deletes nothing.
	        if(this.program > 0)
	        {
	            GLES20.glDeleteProgram(this.program);
	            this.program = 0;
	        }
	        if(this.vertexShader > 0)
	        {
	            GLES20.glDeleteShader(this.vertexShader);
	            this.vertexShader = 0;
	        }
	        if(this.fragmentShader > 0)
	        {
	            GLES20.glDeleteShader(this.fragmentShader);
	            this.fragmentShader = 0;
	        }
	    }

	    /*Compile both shaders and link them into the program*/
	    public boolean          initialize(String v,String f)
	    {
	        boolean             b;

	        b = false;
	        do
	        {
	            // Both shaders must compile before linking; on each failure path, release deletes
	            // whatever was made before it.
	            this.vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, v);
	            if(this.vertexShader <= 0)
	            {
	                release();
	                break;
	            }
	            fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, f);
	            if(this.fragmentShader <= 0)
	            {
	                release();
	                break;
	            }
	            this.program = linkProgram(vertexShader,fragmentShader);
	            if(this.program <= 0)
	            {
	                release();
	                break;
	            }
	            b = true;
	        }while(false);
	        return b;
	    }

	    /**
	     * Same guard as getUniformLocation; -1 means there is no program or no active attribute of
	     * that name.
	     */
	    public int              getAttribLocation(String name)
	    {
	        int                 p;
	        p = -1;
	        do
	        {
	            if(this.program <= 0)
	                break;
	            p = GLES20.glGetAttribLocation(this.program, name);
	            checkGlError("glGetAttribLocation " + name);
	        }while(false);
	        return p;
	    }

	    /**
	     * Without a program this leaves the current GL program unchanged.
	     */
	    public void             use()
	    {
	        do
	        {
	            if(this.program <= 0)
	                break;
	            GLES20.glUseProgram(this.program);
	        }while(false);
	    }
		
	    //Program's private members
		protected int           program;        /* Program index */
		protected int           vertexShader;   /* Vertex Shader index */
		protected int           fragmentShader; /* Fragment Shader index */
	
	    public ShaderProgram(String v,String f)	{
	        this.program = 0;
	        this.vertexShader = 0;
	        this.fragmentShader = 0;
	        initialize(v,f);
	    }
	};

	/*Attribute to hold vertex positions and texture coordinates*/
	public class AttribHandle	{
	
		private final String   tag = "com.alva.tool.gl.Attr";
	
	    /*Methods*/
	    public void             enable()	{
	        GLES20.glEnableVertexAttribArray(this.location);
	    }
	
	    /**
	     * Copies d into a direct, native-order float buffer, reallocating only when the stored
	     * byte size (4 per float) is too small, and points the attribute at it with s components
	     * per vertex and a stride of step floats. GL reads client arrays at draw time, so the
	     * buffer stays in this field until after the draw call. The quads here use s = 2 and step
	     * = 2, giving four 2D vertices; the method always returns true.
	     */
	    public boolean          setVertexData(float[] d, int s, int step) {
	        int                 l;
	        boolean             b;
	
	        b = false;
	        do	{
	            l = 4 * d.length;
	            if(this.bufferSize < l)  {
	                this.buffer = null;
	                this.bufferSize = 0;
	            }
	            if(this.buffer == null)  {
	                this.buffer = ByteBuffer.allocateDirect(l).order(
	                    ByteOrder.nativeOrder()).asFloatBuffer();
	                if(this.bufferSize < l)
	                    this.bufferSize = l;
	            }
	            ((Buffer) this.buffer.put(d)).position(0);
	            GLES20.glVertexAttribPointer(this.location, s,GLES20.GL_FLOAT, false,4 *step, this.buffer);
	            b = true;
	        }while(false);
	        return b;
	    }
	
	
	    public void             disable() {
	        GLES20.glDisableVertexAttribArray(this.location);
	    }

		/**
		 * From ShaderProgram.getAttribLocation; -1 when the program failed or lacks the name.
		 */
		private int     location;
	    private FloatBuffer buffer;
	    private int         bufferSize;
	
	    public AttribHandle(ShaderProgram p, String name) {
	        this.location = p.getAttribLocation(name);
	        this.buffer = null;
	        this.bufferSize = 0;
	    }
	};

	/**
	 * Exposes only the uniform location, which onDrawFrame passes to the glUniform calls.
	 */
	public class UniformHandle {
	    private final String    tag = "com.alva.tool.gl.Attr";

	    /*Attribute Port's private members*/
		private int             location;
	    private FloatBuffer     buffer;
	    private int             bufferSize;
	
	    public UniformHandle(ShaderProgram p, String name) {
	        this.location = p.getUniformLocation(name);
	        this.buffer = null;
	        this.bufferSize = 0;
	    }
	
	    //gl get location
	    public int getLocation() {return this.location;}
	}
	;

	/**
	 * Runs on the GL thread each time a context is made, building all three programs.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		this.wideProgram    = new ShaderProgram(videoVertexShader,hdFragmentShaderHorizontal);
		this.tallProgram   = new ShaderProgram(videoVertexShader,hdFragmentShaderVertical);
		this.overlayProgram = new ShaderProgram(overlayVertexShader, overlayFragmentShader);
		// Attach ports to the program
		this.overlayPositionAttrib = new AttribHandle(this.overlayProgram, "aPosition");
		this.overlayColorUniform = new UniformHandle(this.overlayProgram, "uColor");

		// Under the lock, so frameAvailable and the surface handover do not race onFrameAvailable
		// or setMediaPlayer.
		synchronized(this)		{
			this.frameAvailable = false;
			// The texture needs the GL context, so the surface is made here, on the GL thread.
			initSurface();
		}
	}

	/**
	 * Must follow onSurfaceCreated, because it binds handles to the programs made there.
	 */
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);	
		this.setViewSize(width, height);
		// One pixel in normalized units, e.g. 1/1080 for a 1080-wide view.
		hdParams0[1] = 1.f / viewWidth.intValue();
		hdParams0[2] = 1.f / viewHeight.intValue();
		hdParams1[0] = 0.049999997f;
		hdParams1[1] = 0.45454547f;
		hdParams1[2] = 0.3125f;
		hdParams1[3] = 0.3125f;

		// The orientation comes from the video size known at this point; a square video takes the
		// wide program.
		if(this.videoWidth.intValue() >= this.videoHeight.intValue())		{
			this.positionAttrib = new AttribHandle(this.wideProgram,"aPosition");
			this.texCoordAttrib = new AttribHandle(this.wideProgram,"aTexCoord");
			this.hdParam0Uniform = new UniformHandle(wideProgram, "uHDParam0");
			this.hdParam1Uniform = new UniformHandle(wideProgram, "uHDParam1");
			this.mvpMatrixUniform = new UniformHandle(this.wideProgram, "uMVPMatrix");
			this.stMatrixUniform = new UniformHandle(this.wideProgram, "uSTMatrix");
			this.colorAvgUniform = new UniformHandle(this.wideProgram, "uColorAvg");
			currentProgram = this.wideProgram;
		}
		else		{
			this.positionAttrib = new AttribHandle(this.tallProgram,"aPosition");
			this.texCoordAttrib = new AttribHandle(this.tallProgram,"aTexCoord");
			this.hdParam0Uniform = new UniformHandle(tallProgram, "uHDParam0");
			this.hdParam1Uniform = new UniformHandle(tallProgram, "uHDParam1");
			this.mvpMatrixUniform = new UniformHandle(this.tallProgram, "uMVPMatrix");
			this.stMatrixUniform = new UniformHandle(this.tallProgram, "uSTMatrix");
			this.colorAvgUniform = new UniformHandle(this.tallProgram, "uColorAvg");
			currentProgram = this.tallProgram;
		}
	}

	/**
	 * Per frame: latch any new video frame, recompute the geometry, clear to opaque black, draw
	 * the video quad and, when the threshold is strictly between 0 and 1, the split bar, then
	 * finish and throttle.
	 */
	@Override
	public void onDrawFrame(GL10 unused) {
		Log.e(logTag, "onDrawFrame");
		System.out.println("com.alva.tool.gl.RendFrame3 : onDrawFrame");

	    if (captureState == 1) drawCount++;

		/* Update the video frame if necessary */
		synchronized(this) {
			if(this.frameAvailable) {
				// updateTexImage must run on the GL thread with the context current and latches
				// only the newest queued frame; the transform matrix read next belongs to that
				// frame.
				this.surfaceTexture.updateTexImage();
				this.surfaceTexture.getTransformMatrix(this.stMatrix);
	            this.frameAvailable = false;
	            captureEnabled = false;
			}
		}

	    // Runs on every frame, even without a new video frame, so changes to size, mode or
	    // threshold show on the next draw.
	    updateVertices();

		// Prepare background
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

	    // Skip drawing while capture is enabled
	    if(this.captureEnabled) {
	        // With capture enabled, only glFinish runs: nothing is drawn and throttleFrame is
	        // skipped.
	        GLES20.glFinish();
	    } else {
		    // Use Shader Program
		    this.currentProgram.use();
		    // Binds to the active texture unit, which the sampler uniform reads because samplers
		    // default to unit 0.
		    GLES20.glBindTexture(textureTarget, textureId);

		    this.positionAttrib.setVertexData(this.vertexPositions, 2, 2);
			this.positionAttrib.enable();
			this.texCoordAttrib.setVertexData(this.texCoords, 2, 2);
			this.texCoordAttrib.enable();

			// glUniform applies to the program in use, so these uploads must follow use().
			GLES20.glUniform4fv(this.hdParam0Uniform.getLocation(), 1, this.hdParams0, 0);
			GLES20.glUniform4fv(this.hdParam1Uniform.getLocation(), 1, this.hdParams1, 0);
			GLES20.glUniform4fv(this.colorAvgUniform.getLocation(), 1, this.colorAvg, 0);

			//Vertex View and Projection Matrices
			Matrix.setIdentityM(this.mvpMatrix,0);
			// Identity, so vertexPositions are taken as NDC unchanged.
			GLES20.glUniformMatrix4fv(this.mvpMatrixUniform.getLocation(),1,false,this.mvpMatrix,0);
			//Set Texture Matrix
			GLES20.glUniformMatrix4fv(this.stMatrixUniform.getLocation(),1,false,this.stMatrix,0);
			//Draw
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

			//Disable Vertices and Texture coords
			this.positionAttrib.disable();
			this.texCoordAttrib.disable();

			GLES20.glBindTexture(textureTarget, 0);
			// Stop using shader
			GLES20.glUseProgram(0);

			// With a threshold of exactly 0 or 1 the bar would sit on the quad's edge, and none is
			// drawn.
			if (hdParams0[0] > 0 && hdParams0[0] < 1) {
				// Draw overlay
		        this.overlayProgram.use();
				
				this.overlayPositionAttrib.setVertexData(this.overlayVertices, 2, 2);
				this.overlayPositionAttrib.enable();
				
				GLES20.glUniform4fv(this.overlayColorUniform.getLocation(), 1, this.overlayColor, 0);
	            //Draw
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

				this.overlayPositionAttrib.disable();
				//Stop using Shader
				GLES20.glUseProgram(0);
			}
			// glFinish blocks until the GPU is done, so throttleFrame measures from completed
			// frames.
			GLES20.glFinish();
			// Pace frames to the configured frame rate
			throttleFrame();
	    }
	}

	/**
	 * SurfaceTexture calls this when a frame is queued, possibly off the GL thread; synchronized
	 * so the flag pairs with the check in onDrawFrame. Several frames arriving between draws set
	 * the flag only once.
	 */
	@Override
	public synchronized void onFrameAvailable(SurfaceTexture st) {
		Log.e(logTag, "onFrameAvailable");
		System.out.println("com.alva.tool.gl.RendFrame3 : onFrameAvailable");
		
		this.frameAvailable = true;
		// With capture enabled, the capture state starts and a 60 000 ms window is stamped from
		// now.
		if(captureEnabled) {
			captureState = 1;
			recordStartTimeMs = System.currentTimeMillis();
			recordEndTimeMs = System.currentTimeMillis() + 60 * 1000;
		}
        if (captureState == 1) frameCount++;
	}
}
