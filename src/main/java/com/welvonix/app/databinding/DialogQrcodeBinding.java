/*
 * Gives the QR-code dialog typed access to its cancel button, the image that shows the code and
 * the loading indicator. inflate creates the views, then bind checks and collects them, failing
 * with the name of the first absent id. The fields are final, so they keep pointing at the same
 * views for the life of the binding.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;

/**
 * Binding for R.layout.dialog_qrcode. pbLoading covers the code image until the first code arrives.
 */
public final class DialogQrcodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View btnCancel;

  @NonNull
  public final ImageView ivQrcode;

  /**
   * Typed as plain View, so any widget with this id passes bind; calls specific to a progress
   * widget need a cast.
   */
  @NonNull
  public final View pbLoading;

  private DialogQrcodeBinding(@NonNull LinearLayout rootView, @NonNull View btnCancel,
      @NonNull ImageView ivQrcode, @NonNull View pbLoading) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.ivQrcode = ivQrcode;
    this.pbLoading = pbLoading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQrcodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root that has no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQrcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root rather than parent, while parent still
    // supplies the layout params.
    View root = inflater.inflate(R.layout.dialog_qrcode, parent, false);
    // attachToParent true with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQrcodeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      // btn_cancel is also used by the input and Wi-Fi dialog layouts; the lookup stays inside
      // this rootView, so only this layout's button is found.
      id = R.id.btn_cancel;
      View btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.iv_qrcode;
      // A view with this id that is not an ImageView throws ClassCastException on assignment
      // instead of reaching the missing-id error.
      ImageView ivQrcode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrcode == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      View pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      // All three views were found; the root itself must be a LinearLayout or this cast throws
      // ClassCastException.
      return new DialogQrcodeBinding((LinearLayout) rootView, btnCancel, ivQrcode, pbLoading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
