/*
 * Gives typed access to the item_device_wine layout, whose root is a FrameLayout rather than a
 * LinearLayout. The root holds three ButtonViews, an image, a text view and two LinearLayout
 * containers. Both inflate overloads end in bind, which resolves the seven children in a fixed
 * order and either returns a binding with all of them or throws naming the first missing id. Every
 * field is final and set once by the private constructor, which only bind calls.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.ButtonView;

public final class ItemDeviceWineBinding implements ViewBinding {
  /**
   * Typed as FrameLayout so getRoot hands callers the root without a cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ButtonView btnWineClose;

  @NonNull
  public final ButtonView btnWineTempLeft;

  @NonNull
  public final ButtonView btnWineTempRight;

  @NonNull
  public final ImageView ivWineImage;

  @NonNull
  public final LinearLayout llWineActions;

  @NonNull
  public final LinearLayout llWineContent;

  @NonNull
  public final TextView tvWineTempLeft;

  private ItemDeviceWineBinding(@NonNull FrameLayout rootView, @NonNull ButtonView btnWineClose,
      @NonNull ButtonView btnWineTempLeft, @NonNull ButtonView btnWineTempRight,
      @NonNull ImageView ivWineImage, @NonNull LinearLayout llWineActions,
      @NonNull LinearLayout llWineContent, @NonNull TextView tvWineTempLeft) {
    this.rootView = rootView;
    this.btnWineClose = btnWineClose;
    this.btnWineTempLeft = btnWineTempLeft;
    this.btnWineTempRight = btnWineTempRight;
    this.ivWineImage = ivWineImage;
    this.llWineActions = llWineActions;
    this.llWineContent = llWineContent;
    this.tvWineTempLeft = tvWineTempLeft;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceWineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceWineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only; the inflater never attaches, so the item root comes
    // back. addView runs only on request and needs a non-null parent then.
    View root = inflater.inflate(R.layout.item_device_wine, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceWineBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.btn_wine_close;
      ButtonView btnWineClose = ViewBindings.findChildViewById(rootView, id);
      if (btnWineClose == null) {
        break missingId;
      }

      id = R.id.btn_wine_temp_left;
      ButtonView btnWineTempLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnWineTempLeft == null) {
        break missingId;
      }

      id = R.id.btn_wine_temp_right;
      ButtonView btnWineTempRight = ViewBindings.findChildViewById(rootView, id);
      if (btnWineTempRight == null) {
        break missingId;
      }

      id = R.id.iv_wine_image;
      ImageView ivWineImage = ViewBindings.findChildViewById(rootView, id);
      if (ivWineImage == null) {
        break missingId;
      }

      id = R.id.ll_wine_actions;
      // findChildViewById is generic, so the cast to LinearLayout happens at this assignment. An
      // ll_wine_actions declared as another view type throws ClassCastException here rather than
      // being reported as a missing id.
      LinearLayout llWineActions = ViewBindings.findChildViewById(rootView, id);
      if (llWineActions == null) {
        break missingId;
      }

      id = R.id.ll_wine_content;
      LinearLayout llWineContent = ViewBindings.findChildViewById(rootView, id);
      if (llWineContent == null) {
        break missingId;
      }

      id = R.id.tv_wine_temp_left;
      TextView tvWineTempLeft = ViewBindings.findChildViewById(rootView, id);
      if (tvWineTempLeft == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed to bind is not a FrameLayout, for example a
      // root taken from one of the LinearLayout-rooted item layouts.
      return new ItemDeviceWineBinding((FrameLayout) rootView, btnWineClose, btnWineTempLeft,
          btnWineTempRight, ivWineImage, llWineActions, llWineContent, tvWineTempLeft);
    }
    // Example: if btn_wine_close and btn_wine_temp_left are found but btn_wine_temp_right is
    // absent, id is left at R.id.btn_wine_temp_right, so the message carries that full resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
