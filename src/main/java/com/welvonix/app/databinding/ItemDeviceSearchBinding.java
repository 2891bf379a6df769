/*
 * Gives typed access to the item_device_search layout, a LinearLayout with a device image and a
 * device name. inflate builds the layout and passes its root to bind, which finds device_image and
 * then device_name and throws naming the first one that is absent.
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

public final class ItemDeviceSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView deviceImage;

  @NonNull
  public final TextView deviceName;

  private ItemDeviceSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageView deviceImage,
      @NonNull TextView deviceName) {
    this.rootView = rootView;
    this.deviceImage = deviceImage;
    this.deviceName = deviceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for LayoutParams and never attaches. addView runs only on
    // request, and then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_device_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceSearchBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.device_image;
      // findChildViewById searches below rootView rather than matching rootView itself, so these
      // ids must sit on descendants of the root.
      ImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      return new ItemDeviceSearchBinding((LinearLayout) rootView, deviceImage, deviceName);
    }
    // Example: a root holding device_image but no device_name leaves id at R.id.device_name,
    // giving a message ending in its full name, such as package:id/device_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
