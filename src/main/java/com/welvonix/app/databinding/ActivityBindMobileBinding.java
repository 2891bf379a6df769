/*
 * Exposes the ten child views of the activity_bind_mobile layout as typed final fields: three
 * ButtonViews, three TextViews, two EditTexts, a NavBarView and a nested LinearLayout. Inflation
 * and binding share one path: each inflate overload builds or detaches the tree and then calls
 * bind. bind searches for the views in a set order and throws at the first gap. As a result, an
 * instance holds non-null views only, with getRoot giving back the LinearLayout root.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.ButtonView;
import com.welvonix.app.components.NavBarView;

public final class ActivityBindMobileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ButtonView bindBtn;

  @NonNull
  public final TextView bindBtnText;

  @NonNull
  public final ButtonView getVerificationCodeBtn;

  @NonNull
  public final TextView getVerificationCodeText;

  @NonNull
  public final EditText mobileInput;

  @NonNull
  public final NavBarView navBar;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ButtonView unbindBtn;

  @NonNull
  public final EditText verificationCodeInput;

  @NonNull
  public final LinearLayout verificationCodeInputLayout;

  /**
   * Only bind calls this, and only once every lookup has produced a view, so no field can be left
   * null.
   */
  private ActivityBindMobileBinding(@NonNull LinearLayout rootView, @NonNull ButtonView bindBtn,
      @NonNull TextView bindBtnText, @NonNull ButtonView getVerificationCodeBtn,
      @NonNull TextView getVerificationCodeText, @NonNull EditText mobileInput,
      @NonNull NavBarView navBar, @NonNull TextView titleText, @NonNull ButtonView unbindBtn,
      @NonNull EditText verificationCodeInput,
      @NonNull LinearLayout verificationCodeInputLayout) {
    this.rootView = rootView;
    this.bindBtn = bindBtn;
    this.bindBtnText = bindBtnText;
    this.getVerificationCodeBtn = getVerificationCodeBtn;
    this.getVerificationCodeText = getVerificationCodeText;
    this.mobileInput = mobileInput;
    this.navBar = navBar;
    this.titleText = titleText;
    this.unbindBtn = unbindBtn;
    this.verificationCodeInput = verificationCodeInput;
    this.verificationCodeInputLayout = verificationCodeInputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBindMobileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the returned root carries no container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindMobileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is told never to attach, so the parent here only shapes layout params; attaching is
    // left to addView below, where a null parent with attachToParent true would fail.
    View root = inflater.inflate(R.layout.activity_bind_mobile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindMobileBinding bind(@NonNull View rootView) {
    // The lookups run in a fixed order, and id is overwritten before each one, so it identifies
    // whichever view was missing when the block is left. For example, with bind_btn through
    // get_verification_code_text present and mobile_input missing, the fifth lookup breaks out and
    // the exception names mobile_input; navBar and the rest are skipped.
    int id;
    missingId: {
      id = R.id.bind_btn;
      ButtonView bindBtn = ViewBindings.findChildViewById(rootView, id);
      if (bindBtn == null) {
        break missingId;
      }

      id = R.id.bind_btn_text;
      TextView bindBtnText = ViewBindings.findChildViewById(rootView, id);
      if (bindBtnText == null) {
        break missingId;
      }

      id = R.id.get_verification_code_btn;
      ButtonView getVerificationCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (getVerificationCodeBtn == null) {
        break missingId;
      }

      id = R.id.get_verification_code_text;
      TextView getVerificationCodeText = ViewBindings.findChildViewById(rootView, id);
      if (getVerificationCodeText == null) {
        break missingId;
      }

      id = R.id.mobile_input;
      EditText mobileInput = ViewBindings.findChildViewById(rootView, id);
      if (mobileInput == null) {
        break missingId;
      }

      id = R.id.navBar;
      NavBarView navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.unbind_btn;
      ButtonView unbindBtn = ViewBindings.findChildViewById(rootView, id);
      if (unbindBtn == null) {
        break missingId;
      }

      id = R.id.verification_code_input;
      EditText verificationCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (verificationCodeInput == null) {
        break missingId;
      }

      id = R.id.verification_code_input_layout;
      LinearLayout verificationCodeInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (verificationCodeInputLayout == null) {
        break missingId;
      }

      // The cast needs the bound tree's root to be a LinearLayout; another root type throws
      // ClassCastException despite all children being present.
      return new ActivityBindMobileBinding((LinearLayout) rootView, bindBtn, bindBtnText,
          getVerificationCodeBtn, getVerificationCodeText, mobileInput, navBar, titleText,
          unbindBtn, verificationCodeInput, verificationCodeInputLayout);
    }
    // Runs only after a break, turning the failing id into its full resource name so the thrown
    // message points at the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
