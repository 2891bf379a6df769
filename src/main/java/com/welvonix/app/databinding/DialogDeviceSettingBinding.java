/*
 * Wraps the views of the power-item dialog layout so callers read them through typed fields
 * instead of repeated lookups. Either inflate overload builds the view tree and hands its root to
 * bind. bind looks up each required child, throws if one is absent, and only then calls the
 * private constructor. A caller already holding an inflated root can call bind directly, and
 * getRoot returns that same root.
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

/**
 * Binding for R.layout.dialog_device_setting, the bottom sheet with the power item.
 */
public final class DialogDeviceSettingBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, whose return type narrows ViewBinding's View to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View itemShutdown;

  @NonNull
  public final TextView tvPowerLabel;

  private DialogDeviceSettingBinding(@NonNull LinearLayout rootView, @NonNull View itemShutdown,
      @NonNull TextView tvPowerLabel) {
    this.rootView = rootView;
    this.itemShutdown = itemShutdown;
    this.tvPowerLabel = tvPowerLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeviceSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is attached to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeviceSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root rather than parent, while parent still
    // supplies the layout params.
    View root = inflater.inflate(R.layout.dialog_device_setting, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeviceSettingBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.item_shutdown;
      // findChildViewById searches the views below rootView and skips rootView itself.
      View itemShutdown = ViewBindings.findChildViewById(rootView, id);
      if (itemShutdown == null) {
        break missingId;
      }

      id = R.id.tv_power_label;
      TextView tvPowerLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPowerLabel == null) {
        break missingId;
      }

      return new DialogDeviceSettingBinding((LinearLayout) rootView, itemShutdown, tvPowerLabel);
    }
    // getResourceName gives package:type/name, so a missing tv_power_label yields a message ending
    // in com.welvonix.app:id/tv_power_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
