/*
 * Checks that Constants.isAuthorizedApplication accepts the test application's context and rejects
 * a wrapper that differs only in the package name it reports.
 */
package com.jalronex.webrtc.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

  @Test
  public void onlyTheAppPackageIsAuthorised() {
    Context app = RuntimeEnvironment.getApplication();
    // Everything but getPackageName is delegated to the real application context, so the package
    // name is the only thing that changes.
    Context other = new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        return "com.torronix.other";
      }
    };
    assertTrue(Constants.isAuthorizedApplication(app));
    assertFalse(Constants.isAuthorizedApplication(other));
  }
}
