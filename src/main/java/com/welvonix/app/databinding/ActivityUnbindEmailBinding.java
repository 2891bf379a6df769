/*
 * Binds the unbind email screen, whose LinearLayout root holds the current email field, a
 * verification code field inside a plain LinearLayout, a get-code button with a separate text
 * view, a nav bar and an unbind button. Callers inflate through an inflate overload or pass an
 * existing view to bind. Bind resolves all seven children by id before calling the private
 * constructor, so every public field is non-null on any returned binding.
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

public final class ActivityUnbindEmailBinding implements ViewBinding {
  /**
   * Stored after a cast to LinearLayout in bind, so the layout root must have that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText currentEmailText;

  @NonNull
  public final ButtonView getVerificationCodeBtn;

  @NonNull
  public final TextView getVerificationCodeText;

  @NonNull
  public final NavBarView navBar;

  @NonNull
  public final ButtonView unbindBtn;

  @NonNull
  public final EditText verificationCodeInput;

  /**
   * Typed as a LinearLayout here, so only LinearLayout members are available through this field.
   */
  @NonNull
  public final LinearLayout verificationCodeInputLayout;

  /**
   * Private, so instances come only from bind.
   */
  private ActivityUnbindEmailBinding(@NonNull LinearLayout rootView,
      @NonNull EditText currentEmailText, @NonNull ButtonView getVerificationCodeBtn,
      @NonNull TextView getVerificationCodeText, @NonNull NavBarView navBar,
      @NonNull ButtonView unbindBtn, @NonNull EditText verificationCodeInput,
      @NonNull LinearLayout verificationCodeInputLayout) {
    this.rootView = rootView;
    this.currentEmailText = currentEmailText;
    this.getVerificationCodeBtn = getVerificationCodeBtn;
    this.getVerificationCodeText = getVerificationCodeText;
    this.navBar = navBar;
    this.unbindBtn = unbindBtn;
    this.verificationCodeInput = verificationCodeInput;
    this.verificationCodeInputLayout = verificationCodeInputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no container layout params, as fits an activity content view.
   */
  @NonNull
  public static ActivityUnbindEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUnbindEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached. A given parent still shapes the root's layout params before the
    // optional addView below.
    View root = inflater.inflate(R.layout.activity_unbind_email, parent, false);
    // Attaching requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups follow the order written, from current_email_text to verification_code_input_layout,
   * and the first null ends the block. For example, with get_verification_code_text absent, id is
   * R.id.get_verification_code_text when the exception is built.
   */
  @NonNull
  public static ActivityUnbindEmailBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.current_email_text;
      EditText currentEmailText = ViewBindings.findChildViewById(rootView, id);
      if (currentEmailText == null) {
        break missingId;
      }

      id = R.id.get_verification_code_btn;
      // The generic result is cast to ButtonView at this assignment, so a view with this id but
      // another type throws ClassCastException before the null check.
      ButtonView getVerificationCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (getVerificationCodeBtn == null) {
        break missingId;
      }

      id = R.id.get_verification_code_text;
      TextView getVerificationCodeText = ViewBindings.findChildViewById(rootView, id);
      if (getVerificationCodeText == null) {
        break missingId;
      }

      id = R.id.navBar;
      NavBarView navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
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

      // The root cast to LinearLayout runs only after every child lookup succeeds.
      return new ActivityUnbindEmailBinding((LinearLayout) rootView, currentEmailText,
          getVerificationCodeBtn, getVerificationCodeText, navBar, unbindBtn, verificationCodeInput,
          verificationCodeInputLayout);
    }
    // getResourceName turns the integer id into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
