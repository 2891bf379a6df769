/*
 * Binds the activity_device_manage layout, a LinearLayout root that contains an add button, a
 * device RecyclerView, an empty-state LinearLayout and a NavBarView. inflate builds the view tree
 * and passes it to bind, which finds each of the four views by id once and builds the binding
 * through the private constructor. The list and the empty view are both always present in the
 * binding; nothing in this class switches between them.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.ButtonView;
import com.welvonix.app.components.NavBarView;

public final class ActivityDeviceManageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ButtonView btnAdd;

  @NonNull
  public final RecyclerView deviceList;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final NavBarView navBar;

  private ActivityDeviceManageBinding(@NonNull LinearLayout rootView, @NonNull ButtonView btnAdd,
      @NonNull RecyclerView deviceList, @NonNull LinearLayout emptyView,
      @NonNull NavBarView navBar) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.deviceList = deviceList;
    this.emptyView = emptyView;
    this.navBar = navBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed on to the inflater. The root is added by hand only when that is
    // requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_device_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceManageBinding bind(@NonNull View rootView) {
    // On the first missing required view, breaks out with id set to that view's ID.
    int id;
    missingId: {
      // btn_add is looked up first, so a layout missing it fails with that id no matter what else
      // is absent.
      id = R.id.btn_add;
      ButtonView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.device_list;
      RecyclerView deviceList = ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.navBar;
      NavBarView navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      // The root cast needs a LinearLayout root; the four children were already confirmed non-null
      // above.
      return new ActivityDeviceManageBinding((LinearLayout) rootView, btnAdd, deviceList, emptyView,
          navBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
