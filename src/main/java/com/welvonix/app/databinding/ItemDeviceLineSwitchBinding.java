/*
 * Binds the item_device_line_switch layout, a LinearLayout root with a SwitchView and a title
 * label, to typed fields; inflate passes the new root to bind, which throws naming the first child
 * it cannot find.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.SwitchView;

public final class ItemDeviceLineSwitchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchView switchView;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind after both views were found.
   */
  private ItemDeviceLineSwitchBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchView switchView, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.switchView = switchView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceLineSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated without attaching and added by hand when asked, so bind always receives
   * the item root; attachToParent set to true needs a non-null parent.
   */
  @NonNull
  public static ItemDeviceLineSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_device_line_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceLineSwitchBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.switch_view;
      // The generic result is cast to SwitchView at this assignment, so a view of another class
      // under switch_view would fail with ClassCastException here rather than at a later use.
      SwitchView switchView = ViewBindings.findChildViewById(rootView, id);
      if (switchView == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ItemDeviceLineSwitchBinding((LinearLayout) rootView, switchView, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
