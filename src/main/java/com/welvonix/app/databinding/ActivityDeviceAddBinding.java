/*
 * Binds the activity_device_add layout: a RecyclerView for devices, a NavBarView, three
 * LinearLayouts named ring1 to ring3 and a plain View, all under a ConstraintLayout root. Callers
 * get an instance through inflate or bind. bind resolves the six IDs in a fixed order and only
 * then calls the private constructor, so every public field is non-null once an instance exists.
 * Any absent view stops bind with a NullPointerException that names that view's resource.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.NavBarView;

public final class ActivityDeviceAddBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView deviceList;

  @NonNull
  public final NavBarView navBar;

  @NonNull
  public final LinearLayout ring1;

  @NonNull
  public final LinearLayout ring2;

  @NonNull
  public final LinearLayout ring3;

  /**
   * Typed as a plain View, so bind accepts whatever widget class carries the view id.
   */
  @NonNull
  public final View view;

  private ActivityDeviceAddBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView deviceList, @NonNull NavBarView navBar, @NonNull LinearLayout ring1,
      @NonNull LinearLayout ring2, @NonNull LinearLayout ring3, @NonNull View view) {
    this.rootView = rootView;
    this.deviceList = deviceList;
    this.navBar = navBar;
    this.ring1 = ring1;
    this.ring2 = ring2;
    this.ring3 = ring3;
    this.view = view;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceAddBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the root are not resolved against any container,
    // and the returned root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_device_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceAddBinding bind(@NonNull View rootView) {
    // On the first missing required view, breaks out with id set to that view's ID.
    int id;
    missingId: {
      // The order of these lookups decides which id the exception names when several are missing.
      // For example, if device_list exists but navBar and ring1 do not, the message names navBar.
      id = R.id.device_list;
      RecyclerView deviceList = ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      id = R.id.navBar;
      NavBarView navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.ring1;
      LinearLayout ring1 = ViewBindings.findChildViewById(rootView, id);
      if (ring1 == null) {
        break missingId;
      }

      id = R.id.ring2;
      LinearLayout ring2 = ViewBindings.findChildViewById(rootView, id);
      if (ring2 == null) {
        break missingId;
      }

      id = R.id.ring3;
      LinearLayout ring3 = ViewBindings.findChildViewById(rootView, id);
      if (ring3 == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      return new ActivityDeviceAddBinding((ConstraintLayout) rootView, deviceList, navBar, ring1,
          ring2, ring3, view);
    }
    // id still holds the value set just before the failed lookup, and getResourceName expands it
    // to the full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
