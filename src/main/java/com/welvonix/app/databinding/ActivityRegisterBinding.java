/*
 * Wraps the inflated register screen, whose LinearLayout root holds an account field with its
 * wrapper layout, a verification code field, an agreement checkbox beside two text links, a nav
 * bar and a next button, and exposes each as a final field. Both inflate overloads end in bind,
 * and bind is also the entry point for a view inflated elsewhere. Bind finds every child by id
 * before the private constructor runs. As a result, an instance never holds a null view, and a
 * layout missing any expected id fails at bind time rather than on first use.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welvonix.app.R;
import com.welvonix.app.components.ButtonView;
import com.welvonix.app.components.NavBarView;

/**
 * Implements ViewBinding so that generic code can reach the root through getRoot. All fields are
 * final, so a fresh binding is needed whenever the layout is inflated again.
 */
public final class ActivityRegisterBinding implements ViewBinding {
  /**
   * Private and typed as the concrete root class. Bind casts the view it is given to LinearLayout,
   * so the layout's top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText accountInput;

  @NonNull
  public final TextInputLayout accountInputLayout;

  @NonNull
  public final CheckBox agreementCheckbox;

  @NonNull
  public final TextView getVerificationCodeBtn;

  @NonNull
  public final NavBarView navBar;

  @NonNull
  public final ButtonView nextBtn;

  @NonNull
  public final TextView privacyPolicyBtn;

  @NonNull
  public final TextView userAgreementBtn;

  @NonNull
  public final TextInputEditText verificationCodeInput;

  /**
   * Private, so instances come only from bind, after each of the nine children has been found
   * non-null.
   */
  private ActivityRegisterBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText accountInput, @NonNull TextInputLayout accountInputLayout,
      @NonNull CheckBox agreementCheckbox, @NonNull TextView getVerificationCodeBtn,
      @NonNull NavBarView navBar, @NonNull ButtonView nextBtn, @NonNull TextView privacyPolicyBtn,
      @NonNull TextView userAgreementBtn, @NonNull TextInputEditText verificationCodeInput) {
    this.rootView = rootView;
    this.accountInput = accountInput;
    this.accountInputLayout = accountInputLayout;
    this.agreementCheckbox = agreementCheckbox;
    this.getVerificationCodeBtn = getVerificationCodeBtn;
    this.navBar = navBar;
    this.nextBtn = nextBtn;
    this.privacyPolicyBtn = privacyPolicyBtn;
    this.userAgreementBtn = userAgreementBtn;
    this.verificationCodeInput = verificationCodeInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's layout attributes have no container to build params from. This
   * form suits handing getRoot to setContentView.
   */
  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches by hand below. When a parent is given, the inflater still
    // uses it to build the root's layout params.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order written, and only the first missing id is reported. For example, if
   * account_input and account_input_layout resolve but agreement_checkbox does not, id holds
   * R.id.agreement_checkbox when the labelled block is left.
   */
  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.account_input;
      // findChildViewById searches rootView's descendants for the id and yields null when no
      // descendant has it.
      TextInputEditText accountInput = ViewBindings.findChildViewById(rootView, id);
      if (accountInput == null) {
        break missingId;
      }

      id = R.id.account_input_layout;
      TextInputLayout accountInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (accountInputLayout == null) {
        break missingId;
      }

      id = R.id.agreement_checkbox;
      CheckBox agreementCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (agreementCheckbox == null) {
        break missingId;
      }

      id = R.id.get_verification_code_btn;
      TextView getVerificationCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (getVerificationCodeBtn == null) {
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

      id = R.id.privacy_policy_btn;
      TextView privacyPolicyBtn = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyBtn == null) {
        break missingId;
      }

      id = R.id.user_agreement_btn;
      TextView userAgreementBtn = ViewBindings.findChildViewById(rootView, id);
      if (userAgreementBtn == null) {
        break missingId;
      }

      id = R.id.verification_code_input;
      TextInputEditText verificationCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (verificationCodeInput == null) {
        break missingId;
      }

      // The cast assumes the inflated root is a LinearLayout. Any other root type throws
      // ClassCastException here, even though every child was found.
      return new ActivityRegisterBinding((LinearLayout) rootView, accountInput, accountInputLayout,
          agreementCheckbox, getVerificationCodeBtn, navBar, nextBtn, privacyPolicyBtn,
          userAgreementBtn, verificationCodeInput);
    }
    // getResourceName turns the numeric id into a readable package:type/entry name, such as
    // com.welvonix.app:id/navBar, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
