package net.talveren.unitywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.zalvotor.weave.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CUnityOverlayTest.FrameCountingShadow.class, CUnityOverlayTest.TextureShadow.class})
public class CUnityOverlayTest {
    /** Counts the frames asked of any GLSurfaceView; there is no GPU here to draw them. */
    @Implements(GLSurfaceView.class)
    public static class FrameCountingShadow extends ShadowGLSurfaceView {
        /**
         * Static because Robolectric gives each GLSurfaceView its own shadow instance, so the
         * count covers every surface and launch resets it.
         */
        static int requests;

        @Implementation
        protected void requestRender() {
            requests++;
        }
    }

    /** Keeps the last texture bound, as a GPU would. */
    @Implements(GLES20.class)
    public static class TextureShadow extends ShadowGLES20 {
        static int bound;

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            bound = texture;
        }
    }

    private Activity activity;

    @Before
    public void launch() {
        // layout is static and outlives each test's activity, so clearing it makes Init build a
        // fresh one inside the newly launched activity, which the parent check relies on.
        CUnityOverlay.layout = null;
        FrameCountingShadow.requests = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private long initReports() {
        return ShadowLog.getLogsForTag("Unity").stream()
                .filter(item -> item.msg.equals("Overlay HandleInitComplete ")).count();
    }

    // Children sit in the order Init added them.
    private View surface(int index) {
        return CUnityOverlay.layout.getChildAt(index);
    }

    @Test
    public void initBuildsOneHiddenSurfaceInTheSharedLayout() {
        CUnityOverlay overlay = new CUnityOverlay();
        overlay.Init("Overlay", 1, 640, 480);
        assertSame(activity.findViewById(android.R.id.content), CUnityOverlay.layout.getParent());
        assertEquals(1, CUnityOverlay.layout.getChildCount());
        assertEquals(View.GONE, surface(0).getVisibility());
        assertEquals(1, initReports());

        // Init again with the same name and id keeps the single surface, hides it again after Show
        // and sends a second report.
        overlay.Show();
        overlay.Init("Overlay", 1, 640, 480);
        assertEquals(1, CUnityOverlay.layout.getChildCount());
        assertEquals(View.GONE, surface(0).getVisibility());
        assertEquals(2, initReports());

        // A different name and id adds a second surface to the same shared layout.
        new CUnityOverlay().Init("Other", 2, 640, 480);
        assertEquals(2, CUnityOverlay.layout.getChildCount());
    }

    @Test
    public void showAndHideToggleTheSurface() {
        CUnityOverlay overlay = new CUnityOverlay();
        overlay.Init("Overlay", 1, 640, 480);
        overlay.Show();
        assertEquals(View.VISIBLE, surface(0).getVisibility());
        overlay.Hide();
        assertEquals(View.GONE, surface(0).getVisibility());
    }

    @Test
    public void renderAsksForAFrameOnlyAfterInit() {
        CUnityOverlay overlay = new CUnityOverlay();
        // Before Init there is no surface, so Render must request no frame.
        overlay.Render();
        assertEquals(0, FrameCountingShadow.requests);
        overlay.Init("Overlay", 1, 640, 480);
        overlay.Render();
        assertEquals(1, FrameCountingShadow.requests);
    }

    @Test
    public void rendererDrawsTheQuadWithoutGlError() throws Exception {
        CUnityOverlay overlay = new CUnityOverlay();
        overlay.Init("Overlay", 1, 640, 480);
        // GLSurfaceView offers no public getter for its renderer, so it is read by reflection and
        // its callbacks are run by hand on this thread.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(surface(0));

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);
        assertEquals("Changed", ShadowLog.getLogsForTag("GLSurfaceRenderer").get(0).msg);
        assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("glError")));
        // The bound texture equals the id given to Init.
        assertEquals(1, TextureShadow.bound);

        // Re-initialising with id 2 changes what the same renderer binds on its next frame.
        overlay.Init("Overlay", 2, 640, 480);
        renderer.onDrawFrame(null);
        assertEquals(2, TextureShadow.bound);
    }
}
