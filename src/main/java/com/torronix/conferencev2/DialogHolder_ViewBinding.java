/*
 * Connects the exit dialog's yes and no buttons to DialogHolder's handlers with debounced click
 * listeners, and undoes that on unbind.
 */
package com.torronix.conferencev2;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.torronix.R;

public class DialogHolder_ViewBinding implements Unbinder {
  private DialogHolder target;

  private View view2131230763;

  private View view2131230754;

  @UiThread
  public DialogHolder_ViewBinding(DialogHolder target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the quoted description in its message if the layout has no such
    // id, so both buttons must exist.
    view = Utils.findRequiredView(source, R.id.bt_yes, "method 'onYesClicked'");
    view2131230763 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onYesClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btNo, "method 'onNoClicked'");
    view2131230754 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind throws because target is already null; the listeners are then removed so the
    // views no longer call into DialogHolder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131230763.setOnClickListener(null);
    view2131230763 = null;
    view2131230754.setOnClickListener(null);
    view2131230754 = null;
  }
}
