/*
 * Draws a texture that Unity renders into as a full-screen, translucent GLSurfaceView placed on
 * top of the Unity view. Init captures the GL context current on the calling thread, then on the
 * UI thread builds the surface once, with a ContextFactory that shares that context so the texture
 * id stays valid, and reports back to the named Unity object. The surface draws only on request:
 * Render asks for one frame, and GLSurfaceRenderer then clears to transparent and has
 * FullScreenQuad sample the texture across the whole viewport. Show and Hide toggle visibility on
 * the UI thread and rely on Init having created the surface.
 */
package net.talveren.unitywebview;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class CUnityOverlay {
    /**
     * Set by each construction, so it refers to the most recently created overlay.
     */
    public static CUnityOverlay instance;
    /**
     * Full-screen container added to the activity once and shared by all instances; later Inits
     * reuse it.
     */
    public static FrameLayout layout;

    private String mGameObject;
    /**
     * Texture name from Unity's context; it names the same texture here only because the overlay's
     * context shares objects with Unity's.
     */
    private int mTextureId;
    private GLSurfaceView mSurface;

    public CUnityOverlay() {
        instance = this;
    }

    /**
     * Must run on the thread where Unity's GL context is current, since that is the context
     * captured below and shared by the overlay. The view work is posted to the UI thread, so
     * HandleInitComplete reaches the Unity object only after that work is done.
     */
    public void Init(String gameObject, int textureId, int width, int height) {
        final CUnityPlayerActivity activity = (CUnityPlayerActivity) UnityPlayer.currentActivity;

        mGameObject = gameObject;
        mTextureId = textureId;

        // Share the Unity GL context so the overlay can sample Unity's texture
        EGL10 egl = (EGL10) EGLContext.getEGL();
        final EGLContext unityContext = egl.eglGetCurrentContext();
        final ContextFactory contextFactory = new ContextFactory(unityContext);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first Init builds the surface; later calls just hide the existing one,
                // which draws the new texture from its next frame, and report completion again.
                if (mSurface == null) {
                    GLSurfaceView mainSurface = new GLSurfaceView(activity);
                    mainSurface.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
                    // Places the surface above the window, including Unity's own surface view.
                    mainSurface.setZOrderOnTop(true);
                    mainSurface.setPreserveEGLContextOnPause(true);
                    mainSurface.setEGLContextClientVersion(2);
                    // 8 bits each for red, green, blue and alpha plus a 16-bit depth buffer; the
                    // alpha channel together with the translucent format below lets the surface be
                    // see-through.
                    mainSurface.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
                    mainSurface.setEGLContextFactory(contextFactory);
                    mainSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
                    mainSurface.setRenderer(new GLSurfaceRenderer());
                    // Frames are drawn only when Render calls requestRender, not continuously.
                    mainSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    // Starts hidden; Show makes it visible.
                    mainSurface.setVisibility(View.GONE);

                    if (layout == null) {
                        layout = new FrameLayout(activity);
                        activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        layout.setFocusable(false);
                        layout.setFocusableInTouchMode(false);
                    }

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
                    params.setMargins(0, 0, 0, 0);
                    layout.addView(mainSurface, params);

                    mSurface = mainSurface;
                } else {
                    mSurface.setVisibility(View.GONE);
                }

                Log.d("CUnityOverlay", "Init");
                UnityPlayer.UnitySendMessage(mGameObject, "HandleInitComplete", "");
            }
        });
    }

    /**
     * Does nothing until the UI-thread part of Init has set mSurface; otherwise queues one frame
     * on the GL thread.
     */
    public void Render() {
        if (mSurface != null) {
            mSurface.requestRender();
        }
    }

    /**
     * View changes are posted to the UI thread; mSurface must already be set by Init.
     */
    public void Show() {
        Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSurface.setVisibility(View.VISIBLE);
                Log.d("CUnityOverlay", "Show");
            }
        });
    }

    public void Hide() {
        Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSurface.setVisibility(View.GONE);
                Log.d("CUnityOverlay", "Hide");
            }
        });
    }

    /**
     * Creates the overlay's GLES 2 context with Unity's context as its share context, so texture
     * names such as mTextureId are valid in both.
     */
    class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private EGLContext mShared;

        public ContextFactory(EGLContext shared) {
            mShared = shared;
        }

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            return egl.eglCreateContext(display, eglConfig, mShared, attrib_list);
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            Log.d("ContextFactory", "Destroy");
            egl.eglDestroyContext(display, context);
        }
    }

    class GLSurfaceRenderer implements GLSurfaceView.Renderer {
        private FullScreenQuad mQuad;
        private long startTime, endTime;

        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // A swap interval of 2 makes each buffer swap wait for two display refreshes, e.g. at
            // most 30 frames per second on a 60 Hz display.
            EGL14.eglSwapInterval(EGL14.eglGetCurrentDisplay(), 2);
            // Transparent clear colour; with no blending enabled, the quad then writes the
            // texture's own alpha into the translucent surface.
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            // Built here because compiling shaders needs the new context current on the GL thread;
            // this repeats whenever the surface is created again.
            mQuad = new FullScreenQuad(this, mTextureId);
        }

        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mQuad.mTexture = mTextureId;
            mQuad.draw();
        }

        public void onSurfaceChanged(GL10 unused, int width, int height) {
            Log.d("GLSurfaceRenderer", "Changed");
            GLES20.glViewport(0, 0, width, height);
        }

        private void checkGlError(String glOperation) {
            int error;
            // glGetError returns one recorded error per call, so looping drains all of them.
            while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                Log.e("GLSurfaceRenderer", glOperation + ": glError " + GLUtils.getEGLErrorString(error));
            }
        }

        /**
         * Returns the shader handle right after compiling; FullScreenQuad attaches it to its
         * program.
         */
        public int loadShader(int type, String shaderCode) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
            return shader;
        }
    }

    /**
     * Two triangles covering clip space from -1 to 1, with interleaved position and texture
     * coordinates, drawn by a shader that copies the texture to the screen unchanged.
     */
    class FullScreenQuad {
        private final String vertexShaderCode = "attribute vec3 vPosition;" +
                "attribute vec2 a_texCoord;" +
                "varying vec2 v_texCoord;" +
                "void main() {" +
                "  gl_Position = vec4(vPosition,1);" +
                "  v_texCoord = a_texCoord;" +
                "}";

        private final String fragmentShaderCode = "precision mediump float;" +
                "varying vec2 v_texCoord;" +
                "uniform sampler2D s_texture;" +
                "void main() {" +
                "  gl_FragColor = texture2D( s_texture, v_texCoord );" +
                "}";

        private FloatBuffer vertexBuffer;

        private int TRIANGLE_COUNT = 2;
        private final int COORDS_PER_VERTEX = 5;

        /**
         * UV (0,0) sits at corner (-1,-1), the bottom-left, and (1,1) at the top-right, so the
         * texture's first row appears at the bottom of the screen.
         */
        private float vertexData[] = new float[] {
                // X, Y, Z, U, V
                -1f, -1f, 0f, 0f, 0f,
                +1f, -1f, 0f, 1f, 0f,
                -1f, +1f, 0f, 0f, 1f,
                +1f, -1f, 0f, 1f, 0f,
                +1f, +1f, 0f, 1f, 1f,
                -1f, +1f, 0f, 0f, 1f
        };

        /**
         * 30 floats / 5 per vertex = 6 vertices.
         */
        private final int vertexCount = vertexData.length / COORDS_PER_VERTEX;
        /**
         * 5 floats × 4 bytes = 20 bytes from the start of one vertex to the next.
         */
        private final int vertexStride = COORDS_PER_VERTEX * Float.BYTES;

        private final int mProgram;
        private int mPositionHandle;
        private int mTexCoordHandle;
        private int mSamplerLoc;
        private int mTexture;
        private GLSurfaceRenderer mRenderer;

        public FullScreenQuad(GLSurfaceRenderer renderer, int textureId) {
            // Direct buffer in native byte order, because glVertexAttribPointer reads this client
            // memory directly; 30 floats take 120 bytes.
            ByteBuffer bb = ByteBuffer.allocateDirect(vertexData.length * Float.BYTES);
            bb.order(ByteOrder.nativeOrder());

            vertexBuffer = bb.asFloatBuffer();
            vertexBuffer.put(vertexData);
            vertexBuffer.position(0);

            int vertexShader = renderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
            int fragmentShader = renderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, vertexShader);
            GLES20.glAttachShader(mProgram, fragmentShader);
            GLES20.glLinkProgram(mProgram);

            mTexture = textureId;
            mRenderer = renderer;
        }

        public void draw() {
            GLES20.glUseProgram(mProgram);

            // Locations are looked up on every draw rather than once after linking.
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
            mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texCoord");
            mSamplerLoc = GLES20.glGetUniformLocation(mProgram, "s_texture");

            vertexBuffer.position(0);

            GLES20.glEnableVertexAttribArray(mPositionHandle);
            // Reads 3 floats from the start of each 20-byte vertex.
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);

            // Texture coordinates start after the three position floats
            vertexBuffer.position(3);

            GLES20.glEnableVertexAttribArray(mTexCoordHandle);
            GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
            // Sampler reads texture unit 0, matching GL_TEXTURE0 activated above.
            GLES20.glUniform1i(mSamplerLoc, 0);

            mRenderer.checkGlError("glUniform1i");

            // 2 × 3 = 6 vertices, which is every vertex in vertexData.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, TRIANGLE_COUNT * 3);

            mRenderer.checkGlError("glDrawArrays");

            // Turned off again so these attribute arrays stay enabled only for this draw.
            GLES20.glDisableVertexAttribArray(mPositionHandle);
            GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        }
    }
}
