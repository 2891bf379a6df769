/*
 * Binds the item_device layout to typed fields: an image and a name, plus three parallel slots
 * numbered 1 to 3, each made of a container, a label and a value. Both inflate overloads funnel
 * into bind. bind needs all eleven children and throws on the first one it cannot find. The
 * private constructor then stores them, so every field of a finished binding is non-null.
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

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView deviceImage;

  @NonNull
  public final TextView deviceName;

  /**
   * Slot n uses tempItemN, tvTempLabelN and tvTempValueN with the same n; that numbering is the
   * only link between them in this class.
   */
  @NonNull
  public final LinearLayout tempItem1;

  @NonNull
  public final LinearLayout tempItem2;

  @NonNull
  public final LinearLayout tempItem3;

  @NonNull
  public final TextView tvTempLabel1;

  @NonNull
  public final TextView tvTempLabel2;

  @NonNull
  public final TextView tvTempLabel3;

  @NonNull
  public final TextView tvTempValue1;

  @NonNull
  public final TextView tvTempValue2;

  @NonNull
  public final TextView tvTempValue3;

  /**
   * Arguments arrive in the same order the fields are declared, and bind passes them in that
   * order. Swapping two same-typed arguments here would still compile but point fields at the
   * wrong views.
   */
  private ItemDeviceBinding(@NonNull LinearLayout rootView, @NonNull ImageView deviceImage,
      @NonNull TextView deviceName, @NonNull LinearLayout tempItem1,
      @NonNull LinearLayout tempItem2, @NonNull LinearLayout tempItem3,
      @NonNull TextView tvTempLabel1, @NonNull TextView tvTempLabel2,
      @NonNull TextView tvTempLabel3, @NonNull TextView tvTempValue1,
      @NonNull TextView tvTempValue2, @NonNull TextView tvTempValue3) {
    this.rootView = rootView;
    this.deviceImage = deviceImage;
    this.deviceName = deviceName;
    this.tempItem1 = tempItem1;
    this.tempItem2 = tempItem2;
    this.tempItem3 = tempItem3;
    this.tvTempLabel1 = tvTempLabel1;
    this.tvTempLabel2 = tvTempLabel2;
    this.tvTempLabel3 = tvTempLabel3;
    this.tvTempValue1 = tvTempValue1;
    this.tvTempValue2 = tvTempValue2;
    this.tvTempValue3 = tvTempValue3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached so the parent only lends layout params, then adds the root by hand;
   * attachToParent set to true needs a non-null parent.
   */
  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds the image and the name first, then the three containers, the three labels and the three
   * values; the first absent id ends the search. Example: if tv_temp_label_2 and tv_temp_value_3
   * are missing, id holds R.id.tv_temp_label_2 at the break, and only it is named.
   */
  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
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

      id = R.id.temp_item_1;
      LinearLayout tempItem1 = ViewBindings.findChildViewById(rootView, id);
      if (tempItem1 == null) {
        break missingId;
      }

      id = R.id.temp_item_2;
      LinearLayout tempItem2 = ViewBindings.findChildViewById(rootView, id);
      if (tempItem2 == null) {
        break missingId;
      }

      id = R.id.temp_item_3;
      LinearLayout tempItem3 = ViewBindings.findChildViewById(rootView, id);
      if (tempItem3 == null) {
        break missingId;
      }

      id = R.id.tv_temp_label_1;
      TextView tvTempLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (tvTempLabel1 == null) {
        break missingId;
      }

      id = R.id.tv_temp_label_2;
      TextView tvTempLabel2 = ViewBindings.findChildViewById(rootView, id);
      if (tvTempLabel2 == null) {
        break missingId;
      }

      id = R.id.tv_temp_label_3;
      TextView tvTempLabel3 = ViewBindings.findChildViewById(rootView, id);
      if (tvTempLabel3 == null) {
        break missingId;
      }

      id = R.id.tv_temp_value_1;
      TextView tvTempValue1 = ViewBindings.findChildViewById(rootView, id);
      if (tvTempValue1 == null) {
        break missingId;
      }

      id = R.id.tv_temp_value_2;
      TextView tvTempValue2 = ViewBindings.findChildViewById(rootView, id);
      if (tvTempValue2 == null) {
        break missingId;
      }

      id = R.id.tv_temp_value_3;
      TextView tvTempValue3 = ViewBindings.findChildViewById(rootView, id);
      if (tvTempValue3 == null) {
        break missingId;
      }

      // Requires the item root to be a LinearLayout; any other root type throws ClassCastException
      // here even though all eleven children were found.
      return new ItemDeviceBinding((LinearLayout) rootView, deviceImage, deviceName, tempItem1,
          tempItem2, tempItem3, tvTempLabel1, tvTempLabel2, tvTempLabel3, tvTempValue1, tvTempValue2,
          tvTempValue3);
    }
    // Reached only by a break, with id still set to the failed lookup; getResourceName turns it
    // into the package, type and entry name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
