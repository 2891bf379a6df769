/*
 * Gives typed access to the item_device_unit_line layout, a LinearLayout row with a title, two
 * TextViews btn_c and btn_f, and two CtrlLoadingSpinnerViews loading_c and loading_f. inflate
 * builds the row and passes its root to bind, which finds the five children in a fixed order and
 * throws naming the first missing one. The binding only holds references; it wires no listeners
 * and keeps no other state.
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
import com.welvonix.app.components.CtrlLoadingSpinnerView;

public final class ItemDeviceUnitLineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnC;

  @NonNull
  public final TextView btnF;

  @NonNull
  public final CtrlLoadingSpinnerView loadingC;

  @NonNull
  public final CtrlLoadingSpinnerView loadingF;

  @NonNull
  public final TextView tvTitle;

  private ItemDeviceUnitLineBinding(@NonNull LinearLayout rootView, @NonNull TextView btnC,
      @NonNull TextView btnF, @NonNull CtrlLoadingSpinnerView loadingC,
      @NonNull CtrlLoadingSpinnerView loadingF, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnC = btnC;
    this.btnF = btnF;
    this.loadingC = loadingC;
    this.loadingF = loadingF;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceUnitLineBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes yield no LayoutParams until the row is added
    // somewhere with params of its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceUnitLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_device_unit_line, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceUnitLineBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // Checks stop at the first miss. With loading_f and tv_title both absent, id ends at
    // R.id.loading_f and tv_title is never looked up.
    missingId: {
      id = R.id.btn_c;
      TextView btnC = ViewBindings.findChildViewById(rootView, id);
      if (btnC == null) {
        break missingId;
      }

      id = R.id.btn_f;
      TextView btnF = ViewBindings.findChildViewById(rootView, id);
      if (btnF == null) {
        break missingId;
      }

      id = R.id.loading_c;
      CtrlLoadingSpinnerView loadingC = ViewBindings.findChildViewById(rootView, id);
      if (loadingC == null) {
        break missingId;
      }

      id = R.id.loading_f;
      CtrlLoadingSpinnerView loadingF = ViewBindings.findChildViewById(rootView, id);
      if (loadingF == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ItemDeviceUnitLineBinding((LinearLayout) rootView, btnC, btnF, loadingC, loadingF,
          tvTitle);
    }
    // getResourceName turns the int id into a readable name such as package:id/loading_f. It
    // throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
