/*
 * Holds direct references to the views of the activity_bind_mobile_or_email layout: an account
 * EditText, a verification-code EditText inside its own LinearLayout, a button and a text for
 * requesting a code, a bind button, a title and a NavBarView. Both inflate overloads end in bind,
 * which finds every view by ID once and passes them to the private constructor. Callers then reach
 * the views through the public final fields instead of repeated lookups. A binding exists only
 * when all eight views are found under a LinearLayout root; otherwise bind throws before any
 * object is made.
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

public final class ActivityBindMobileOrEmailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText accountInput;

  @NonNull
  public final ButtonView bindBtn;

  @NonNull
  public final ButtonView getVerificationCodeBtn;

  @NonNull
  public final TextView getVerificationCodeText;

  @NonNull
  public final NavBarView navBar;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final EditText verificationCodeInput;

  @NonNull
  public final LinearLayout verificationCodeInputLayout;

  private ActivityBindMobileOrEmailBinding(@NonNull LinearLayout rootView,
      @NonNull EditText accountInput, @NonNull ButtonView bindBtn,
      @NonNull ButtonView getVerificationCodeBtn, @NonNull TextView getVerificationCodeText,
      @NonNull NavBarView navBar, @NonNull TextView titleText,
      @NonNull EditText verificationCodeInput,
      @NonNull LinearLayout verificationCodeInputLayout) {
    this.rootView = rootView;
    this.accountInput = accountInput;
    this.bindBtn = bindBtn;
    this.getVerificationCodeBtn = getVerificationCodeBtn;
    this.getVerificationCodeText = getVerificationCodeText;
    this.navBar = navBar;
    this.titleText = titleText;
    this.verificationCodeInput = verificationCodeInput;
    this.verificationCodeInputLayout = verificationCodeInputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBindMobileOrEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindMobileOrEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false here, so the parent only supplies layout params and the
    // attaching is done just below. When attachToParent is true, parent must be non-null or
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_bind_mobile_or_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindMobileOrEmailBinding bind(@NonNull View rootView) {
    // On the first missing required view, breaks out with id set to that view's ID.
    int id;
    missingId: {
      // Checks run in the order of the fields, so when several views are absent the exception
      // names the first one. For example, with account_input present and bind_btn absent, id is
      // left at R.id.bind_btn.
      id = R.id.account_input;
      EditText accountInput = ViewBindings.findChildViewById(rootView, id);
      if (accountInput == null) {
        break missingId;
      }

      id = R.id.bind_btn;
      ButtonView bindBtn = ViewBindings.findChildViewById(rootView, id);
      if (bindBtn == null) {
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

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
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

      // The cast assumes the layout's root is a LinearLayout; any other root type fails here with
      // ClassCastException even though every child was found.
      return new ActivityBindMobileOrEmailBinding((LinearLayout) rootView, accountInput, bindBtn,
          getVerificationCodeBtn, getVerificationCodeText, navBar, titleText, verificationCodeInput,
          verificationCodeInputLayout);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
