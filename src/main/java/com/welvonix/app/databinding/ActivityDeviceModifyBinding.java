/*
 * Binds the activity_device_modify layout, which has a delete ButtonView, a LinearLayout named
 * llName, a NavBarView and two TextViews for an id and a name, all under a LinearLayout root.
 * Callers go through inflate or bind. bind does each lookup once and returns a binding only when
 * all five views exist, so the public fields can be used without null checks. A missing view ends
 * bind with a NullPointerException that carries the resource name of the first absent id.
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
import com.welvonix.app.components.ButtonView;
import com.welvonix.app.components.NavBarView;

public final class ActivityDeviceModifyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ButtonView btnDelete;

  @NonNull
  public final LinearLayout llName;

  @NonNull
  public final NavBarView navBar;

  @NonNull
  public final TextView tvId;

  @NonNull
  public final TextView tvName;

  private ActivityDeviceModifyBinding(@NonNull LinearLayout rootView, @NonNull ButtonView btnDelete,
      @NonNull LinearLayout llName, @NonNull NavBarView navBar, @NonNull TextView tvId,
      @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.llName = llName;
    this.navBar = navBar;
    this.tvId = tvId;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceModifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceModifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params but the inflater does not attach to it. If attachToParent
    // is true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_device_modify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceModifyBinding bind(@NonNull View rootView) {
    // On the first missing required view, breaks out with id set to that view's ID.
    int id;
    missingId: {
      // Lookups follow the order btn_delete, ll_name, navBar, tv_id, tv_name. For example, with
      // tv_id and tv_name both absent, the exception names tv_id.
      id = R.id.btn_delete;
      ButtonView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.ll_name;
      LinearLayout llName = ViewBindings.findChildViewById(rootView, id);
      if (llName == null) {
        break missingId;
      }

      id = R.id.navBar;
      NavBarView navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.tv_id;
      TextView tvId = ViewBindings.findChildViewById(rootView, id);
      if (tvId == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      return new ActivityDeviceModifyBinding((LinearLayout) rootView, btnDelete, llName, navBar,
          tvId, tvName);
    }
    // Reached only through a break, with id holding the R.id value whose lookup just failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
