/*
 * Collects typed references to the six child views of the activity_avatar_crop layout, whose root
 * is a ConstraintLayout. Both inflate overloads funnel into bind. bind searches for the views in a
 * fixed order and throws on the first one it cannot find, so an instance exists only when all six
 * were present.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;

public final class ActivityAvatarCropBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView closeBtn;

  @NonNull
  public final TextView completeBtn;

  @NonNull
  public final View cropFrame;

  @NonNull
  public final ConstraintLayout cropStage;

  @NonNull
  public final AppCompatImageView photoView;

  @NonNull
  public final ConstraintLayout topBar;

  private ActivityAvatarCropBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView closeBtn, @NonNull TextView completeBtn,
      @NonNull View cropFrame, @NonNull ConstraintLayout cropStage,
      @NonNull AppCompatImageView photoView, @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.completeBtn = completeBtn;
    this.cropFrame = cropFrame;
    this.cropStage = cropStage;
    this.photoView = photoView;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAvatarCropBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAvatarCropBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the parent supply layout params, while addView
    // below does any attaching. attachToParent true with a null parent fails at that addView.
    View root = inflater.inflate(R.layout.activity_avatar_crop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAvatarCropBinding bind(@NonNull View rootView) {
    // Each step stores its id before the lookup, so after a break id names the first missing view.
    // If crop_frame is absent, the error reports crop_frame, and crop_stage, photo_view and
    // top_bar are never searched.
    int id;
    missingId: {
      id = R.id.close_btn;
      AppCompatImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.complete_btn;
      TextView completeBtn = ViewBindings.findChildViewById(rootView, id);
      if (completeBtn == null) {
        break missingId;
      }

      id = R.id.crop_frame;
      View cropFrame = ViewBindings.findChildViewById(rootView, id);
      if (cropFrame == null) {
        break missingId;
      }

      id = R.id.crop_stage;
      ConstraintLayout cropStage = ViewBindings.findChildViewById(rootView, id);
      if (cropStage == null) {
        break missingId;
      }

      id = R.id.photo_view;
      AppCompatImageView photoView = ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Casting requires the root of the bound tree to be a ConstraintLayout; a different root
      // type throws ClassCastException even though every child was found.
      return new ActivityAvatarCropBinding((ConstraintLayout) rootView, closeBtn, completeBtn,
          cropFrame, cropStage, photoView, topBar);
    }
    // getResourceName turns the numeric id back into its full resource name, so the exception text
    // names the view rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
