/*
 * Gives typed access to the views of the item_device_menu layout. That layout is a LinearLayout
 * holding a device name, icon frames, two icon images, a loading arc, a loading overlay and a
 * PAGView. Both inflate overloads build the layout and hand its root to bind. bind looks up the
 * eight required children in a fixed order and either returns a binding holding all of them or
 * throws naming the first id it could not find. The private constructor leaves bind as the only
 * way to create an instance, and every field is final, so a binding never changes once built.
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

import org.libpag.PAGView;

public final class ItemDeviceMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final FrameLayout iconBox;

  @NonNull
  public final FrameLayout iconWrap;

  @NonNull
  public final ImageView ivIconActive;

  @NonNull
  public final ImageView ivIconDefault;

  @NonNull
  public final ImageView ivLoadingArc;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final PAGView pagOverlay;

  private ItemDeviceMenuBinding(@NonNull LinearLayout rootView, @NonNull TextView deviceName,
      @NonNull FrameLayout iconBox, @NonNull FrameLayout iconWrap, @NonNull ImageView ivIconActive,
      @NonNull ImageView ivIconDefault, @NonNull ImageView ivLoadingArc,
      @NonNull FrameLayout loadingOverlay, @NonNull PAGView pagOverlay) {
    this.rootView = rootView;
    this.deviceName = deviceName;
    this.iconBox = iconBox;
    this.iconWrap = iconWrap;
    this.ivIconActive = ivIconActive;
    this.ivIconDefault = ivIconDefault;
    this.ivLoadingArc = ivLoadingArc;
    this.loadingOverlay = loadingOverlay;
    this.pagOverlay = pagOverlay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has nothing to build LayoutParams from, so the root's layout_
    // attributes are dropped until the caller adds it to a container with params of its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets LayoutParams that suit it. Attaching stays false
    // here, so the returned view is the item root rather than the parent, and the add is done by
    // hand below. A true attachToParent with a null parent throws a NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.item_device_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceMenuBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.icon_box;
      FrameLayout iconBox = ViewBindings.findChildViewById(rootView, id);
      if (iconBox == null) {
        break missingId;
      }

      id = R.id.icon_wrap;
      FrameLayout iconWrap = ViewBindings.findChildViewById(rootView, id);
      if (iconWrap == null) {
        break missingId;
      }

      id = R.id.iv_icon_active;
      ImageView ivIconActive = ViewBindings.findChildViewById(rootView, id);
      if (ivIconActive == null) {
        break missingId;
      }

      id = R.id.iv_icon_default;
      ImageView ivIconDefault = ViewBindings.findChildViewById(rootView, id);
      if (ivIconDefault == null) {
        break missingId;
      }

      id = R.id.iv_loading_arc;
      ImageView ivLoadingArc = ViewBindings.findChildViewById(rootView, id);
      if (ivLoadingArc == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.pag_overlay;
      PAGView pagOverlay = ViewBindings.findChildViewById(rootView, id);
      if (pagOverlay == null) {
        break missingId;
      }

      return new ItemDeviceMenuBinding((LinearLayout) rootView, deviceName, iconBox, iconWrap,
          ivIconActive, ivIconDefault, ivLoadingArc, loadingOverlay, pagOverlay);
    }
    // Example: if device_name and icon_box are found but icon_wrap is absent, id still holds
    // R.id.icon_wrap, so the message ends with its full name, such as package:id/icon_wrap. An id
    // unknown to these resources makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
