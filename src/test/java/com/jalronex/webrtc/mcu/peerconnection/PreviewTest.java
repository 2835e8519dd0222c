/*
 * Checks the preview-only mode of WebRTCInterface. Both showPreview and showPreviewExecutor start
 * the front camera into the pip renderer, and each meeting call made meanwhile logs one library
 * error. stopPreview hides pip, releases it and ends the camera thread. A context whose package
 * name differs from the application's gets no preview at all, only logged errors.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.torronix.testing.MainLooper;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final SurfaceViewRenderer pip = new SurfaceViewRenderer(app);

  private WebRTCInterface preview(Context context) {
    // Set to GONE before each build, so any later visibility shows what the library set.
    pip.setVisibility(View.GONE);
    WebRTCParameters params = new WebRTCParameters();
    params.setPreviewOnly(true);
    params.setContext(context);
    params.setPipRender(pip);
    return new WebRTCInterface(params);
  }

  private static int errors(String tag) {
    // Library errors are logged under the given tag followed by " Library Error! ", so this counts
    // the errors logged under that prefix.
    return ShadowLog.getLogsForTag(tag + " Library Error! ").size();
  }

  @Test
  public void showsFrontCameraInPipUntilStopped() {
    // Runs the same checks for both start methods, each with a fresh WebRTCInterface; the threads
    // recorded before each run let that run's camera thread be told apart from earlier ones.
    for (boolean onExecutor : new boolean[] {false, true}) {
      Set<Thread> before = Thread.getAllStackTraces().keySet();
      WebRTCInterface lib = preview(app);
      if (onExecutor) {
        lib.showPreviewExecutor();
      } else {
        lib.showPreview();
      }
      // More than five frames within 5000 ms of main looper time shows that the camera is
      // delivering frames to pip, not just that it was opened.
      assertTrue(MainLooper.waitUntil(() -> pip.getFrameCount() > 5, 5000));
      assertEquals(View.VISIBLE, pip.getVisibility());
      assertTrue(pip.isMirror());
      // Finds the thread named "camera 0" that did not exist before this run; get() fails the test
      // if no such thread was started.
      Thread frontCamera = Thread.getAllStackTraces().keySet().stream()
          .filter(t -> !before.contains(t) && t.getName().equals("camera 0")).findFirst().get();

      int logged = errors("WebRTCInterface");
      lib.switchCamera();
      lib.muteMic();
      lib.pauseVideo();
      lib.endMeeting();
      // In preview-only mode each of the four meeting calls logs exactly one error.
      assertEquals(logged + 4, errors("WebRTCInterface"));

      lib.stopPreview();
      long frames = pip.getFrameCount();
      // Lets the main looper run for 300 ms, so any frame still in flight would be counted before
      // the checks.
      MainLooper.run(300);
      // stopPreview leaves pip INVISIBLE, not the GONE it had before the start.
      assertEquals(View.INVISIBLE, pip.getVisibility());
      assertFalse(frontCamera.isAlive());
      assertFalse(pip.isInitialized());
      assertEquals(frames, pip.getFrameCount());
    }
  }

  @Test
  public void unauthorisedPackageGetsNoPreview() {
    Context other = new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        // A package name other than the application's own makes the library refuse the preview.
        return "com.example.other";
      }
    };
    WebRTCInterface lib = preview(other);
    lib.showPreview();
    lib.showPreviewExecutor();
    MainLooper.run(300);
    lib.stopPreview();
    // The refusal is logged once and each of the three calls logs its own WebRTCInterface error.
    // pip is never touched: it stays GONE and uninitialised, with no frames.
    assertEquals(1, errors("Unauthorized application !"));
    assertEquals(3, errors("WebRTCInterface"));
    assertEquals(View.GONE, pip.getVisibility());
    assertFalse(pip.isInitialized());
    assertEquals(0, pip.getFrameCount());
  }
}
