/*
 * Binds MeetingRoomV2's view fields from a root view. Each view is found by id, checked against
 * its expected type and written directly into the target's fields, and a debounced click listener
 * on the preview calls onPreviewClicked. unbind reverses this by clearing the five fields and the
 * listener.
 */
package com.torronix.conferencev2;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.torronix.R;

import org.webrtc.SurfaceViewRenderer;

public class MeetingRoomV2_ViewBinding implements Unbinder {
  private MeetingRoomV2 target;

  private View view2131230859;

  @UiThread
  public MeetingRoomV2_ViewBinding(MeetingRoomV2 target, View source) {
    this.target = target;

    View view;
    // findRequiredView and the typed lookups fail with the quoted description if the id is missing
    // or the view has another type, so the layout must contain all five views.
    view = Utils.findRequiredView(source, R.id.preview, "field 'previewRender' and method 'onPreviewClicked'");
    target.previewRender = Utils.castView(view, R.id.preview, "field 'previewRender'", SurfaceViewRenderer.class);
    view2131230859 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPreviewClicked();
      }
    });
    target.fullscreen_video_view = Utils.findRequiredViewAsType(source, R.id.remote_video, "field 'fullscreen_video_view'", SurfaceViewRenderer.class);
    target.contentViewer = Utils.findRequiredViewAsType(source, R.id.contentView, "field 'contentViewer'", ImageView.class);
    target.loginPageinclude = Utils.findRequiredViewAsType(source, R.id.login_page_include, "field 'loginPageinclude'", RelativeLayout.class);
    target.meetingPageInclude = Utils.findRequiredViewAsType(source, R.id.meetin_page_include, "field 'meetingPageInclude'", ConstraintLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeetingRoomV2 target = this.target;
    // A second unbind throws because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.previewRender = null;
    target.fullscreen_video_view = null;
    target.contentViewer = null;
    target.loginPageinclude = null;
    target.meetingPageInclude = null;

    view2131230859.setOnClickListener(null);
    view2131230859 = null;
  }
}
