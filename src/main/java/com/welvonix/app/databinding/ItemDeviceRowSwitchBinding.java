/*
 * Gives typed access to the item_device_row_switch layout, a LinearLayout row with an icon, a
 * title and a SwitchView. Both inflate overloads end in bind, which resolves the three children in
 * order and throws a NullPointerException naming the first missing one, so no field of a returned
 * binding is null.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.SwitchView;

public final class ItemDeviceRowSwitchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final SwitchView switchView;

  @NonNull
  public final TextView tvTitle;

  private ItemDeviceRowSwitchBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivIcon,
      @NonNull SwitchView switchView, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivIcon = ivIcon;
    this.switchView = switchView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceRowSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row's own layout_ attributes produce no LayoutParams, and the
    // caller must supply them when adding the row to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceRowSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_device_row_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceRowSwitchBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // Lookups run iv_icon, then switch_view, then tv_title. If both the icon and the title are
    // missing, id is left at R.id.iv_icon and only that name is reported.
    missingId: {
      id = R.id.iv_icon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.switch_view;
      SwitchView switchView = ViewBindings.findChildViewById(rootView, id);
      if (switchView == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed in has a root other than a
      // LinearLayout.
      return new ItemDeviceRowSwitchBinding((LinearLayout) rootView, ivIcon, switchView, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
