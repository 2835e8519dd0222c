/*
 * Checks that AspectLayout sets its size without regard to the parent's measure spec: 16:9 of the
 * screen width by default, under both a plain activity context and a themed wrapper, and 16:9 of
 * the width given to resetSize afterwards.
 */
package com.jalronex.webrtc.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectLayoutTest {

  @Test
  public void measuresSixteenByNineOfScreenWidthThenOfTheSetWidth() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AspectLayout layout = new AspectLayout(activity);
    // An AT_MOST 100 spec that the layout must override, so a measured size above 100 shows it
    // ignores the spec.
    int any = MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST);
    layout.measure(any, any);
    int screen = activity.getResources().getDisplayMetrics().widthPixels;
    // The expected height uses integer division: a 320-pixel-wide screen gives 320x180.
    assertEquals(screen + "x" + screen * 9 / 16, layout.getMeasuredWidth() + "x" + layout.getMeasuredHeight());
    AspectLayout themed = new AspectLayout(new ContextThemeWrapper(activity, android.R.style.Theme));
    themed.measure(any, any);
    assertEquals(screen, themed.getMeasuredWidth());

    // 1280 * 9 / 16 = 720, so the layout now measures 1280x720 whatever the screen width.
    layout.resetSize(1280, null);
    layout.measure(any, any);
    assertEquals("1280x720", layout.getMeasuredWidth() + "x" + layout.getMeasuredHeight());
  }
}
