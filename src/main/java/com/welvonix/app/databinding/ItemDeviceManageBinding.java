/*
 * Binds the item_device_manage layout, a LinearLayout root with an id label, an image and a name
 * label, to typed fields. Both inflate overloads end in bind, which stores the three views only
 * after all are found and otherwise throws.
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

public final class ItemDeviceManageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceId;

  @NonNull
  public final ImageView deviceImage;

  @NonNull
  public final TextView deviceName;

  /**
   * Stores references only; bind is the sole caller and has already checked each argument for
   * null.
   */
  private ItemDeviceManageBinding(@NonNull LinearLayout rootView, @NonNull TextView deviceId,
      @NonNull ImageView deviceImage, @NonNull TextView deviceName) {
    this.rootView = rootView;
    this.deviceId = deviceId;
    this.deviceImage = deviceImage;
    this.deviceName = deviceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the returned view is the item root, then adds it to the
   * parent only when asked; attachToParent set to true needs a non-null parent.
   */
  @NonNull
  public static ItemDeviceManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_device_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * device_id is looked up first, then device_image and device_name; the message names only the
   * first one missing, and the final cast needs a LinearLayout root.
   */
  @NonNull
  public static ItemDeviceManageBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.device_id;
      TextView deviceId = ViewBindings.findChildViewById(rootView, id);
      if (deviceId == null) {
        break missingId;
      }

      id = R.id.device_image;
      ImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      return new ItemDeviceManageBinding((LinearLayout) rootView, deviceId, deviceImage,
          deviceName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
