/*
 * Binds the activity_forgot_password layout, which has an account EditText, a forgot-account
 * TextView, a ButtonView and a TextView for requesting a verification code, a verification-code
 * EditText inside its own LinearLayout, a next ButtonView and a NavBarView, all under a
 * LinearLayout root. inflate builds the view tree and passes it to bind, which looks up all eight
 * views once and hands them to the private constructor. Callers then use the public final fields
 * directly. An instance exists only when every view was found; otherwise bind throws a
 * NullPointerException naming the first missing id.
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

public final class ActivityForgotPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText accountInput;

  /**
   * Declared as TextView, so the view under forgot_account_btn must be a TextView or a subclass
   * for bind's assignment to succeed.
   */
  @NonNull
  public final TextView forgotAccountBtn;

  @NonNull
  public final ButtonView getVerificationCodeBtn;

  @NonNull
  public final TextView getVerificationCodeText;

  @NonNull
  public final NavBarView navBar;

  @NonNull
  public final ButtonView nextBtn;

  @NonNull
  public final EditText verificationCodeInput;

  @NonNull
  public final LinearLayout verificationCodeInputLayout;

  private ActivityForgotPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull EditText accountInput, @NonNull TextView forgotAccountBtn,
      @NonNull ButtonView getVerificationCodeBtn, @NonNull TextView getVerificationCodeText,
      @NonNull NavBarView navBar, @NonNull ButtonView nextBtn,
      @NonNull EditText verificationCodeInput, @NonNull LinearLayout verificationCodeInputLayout) {
    this.rootView = rootView;
    this.accountInput = accountInput;
    this.forgotAccountBtn = forgotAccountBtn;
    this.getVerificationCodeBtn = getVerificationCodeBtn;
    this.getVerificationCodeText = getVerificationCodeText;
    this.navBar = navBar;
    this.nextBtn = nextBtn;
    this.verificationCodeInput = verificationCodeInput;
    this.verificationCodeInputLayout = verificationCodeInputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityForgotPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes are not resolved against any container,
    // and the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is kept away from the inflater. A true value attaches the root below and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_forgot_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityForgotPasswordBinding bind(@NonNull View rootView) {
    // On the first missing required view, breaks out with id set to that view's ID.
    int id;
    missingId: {
      // Checks follow the order of the fields. For example, if account_input is found but
      // forgot_account_btn is not, id stays R.id.forgot_account_btn and that name is reported,
      // even if later views are also missing.
      id = R.id.account_input;
      EditText accountInput = ViewBindings.findChildViewById(rootView, id);
      if (accountInput == null) {
        break missingId;
      }

      id = R.id.forgot_account_btn;
      TextView forgotAccountBtn = ViewBindings.findChildViewById(rootView, id);
      if (forgotAccountBtn == null) {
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

      id = R.id.navBar;
      NavBarView navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.next_btn;
      ButtonView nextBtn = ViewBindings.findChildViewById(rootView, id);
      if (nextBtn == null) {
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

      // The root must be a LinearLayout for this cast; all eight children are known to be non-null
      // at this point.
      return new ActivityForgotPasswordBinding((LinearLayout) rootView, accountInput, forgotAccountBtn,
          getVerificationCodeBtn, getVerificationCodeText, navBar, nextBtn, verificationCodeInput,
          verificationCodeInputLayout);
    }
    // Reached only through a break, with id set to the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
