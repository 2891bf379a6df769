/*
 * Binds the unbind mobile screen, whose LinearLayout root holds the current mobile field, a
 * verification code field inside a plain LinearLayout, a get-code button with a separate text
 * view, a nav bar and an unbind button. The inflate overloads create the view tree and pass its
 * root to bind. Bind finds the seven children by id before the private constructor runs, so a
 * returned binding has no null fields, and an absent id aborts with an exception naming it.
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

public final class ActivityUnbindMobileBinding implements ViewBinding {
  /**
   * Bind casts the view to LinearLayout before it reaches this field, so other root types are
   * rejected there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText currentMobileText;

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
   * A LinearLayout looked up by id, separate from the root and from the code field it is named
   * after.
   */
  @NonNull
  public final LinearLayout verificationCodeInputLayout;

  /**
   * Only bind calls this, and only after every argument has passed its null check.
   */
  private ActivityUnbindMobileBinding(@NonNull LinearLayout rootView,
      @NonNull EditText currentMobileText, @NonNull ButtonView getVerificationCodeBtn,
      @NonNull TextView getVerificationCodeText, @NonNull NavBarView navBar,
      @NonNull ButtonView unbindBtn, @NonNull EditText verificationCodeInput,
      @NonNull LinearLayout verificationCodeInputLayout) {
    this.rootView = rootView;
    this.currentMobileText = currentMobileText;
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
   * Skips any parent, so the root has no container layout params; this suits setContentView.
   */
  @NonNull
  public static ActivityUnbindMobileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUnbindMobileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so that attaching happens through the explicit addView below, while a non-null
    // parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_unbind_mobile, parent, false);
    // A true flag with a null parent fails at addView, so attaching callers must pass the
    // container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only the first missing view is named. If current_mobile_text and get_verification_code_btn
   * exist but get_verification_code_text does not, id equals R.id.get_verification_code_text at
   * the break.
   */
  @NonNull
  public static ActivityUnbindMobileBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.current_mobile_text;
      EditText currentMobileText = ViewBindings.findChildViewById(rootView, id);
      if (currentMobileText == null) {
        break missingId;
      }

      id = R.id.get_verification_code_btn;
      // The assignment casts the generic lookup result, so a view with this id of a type other
      // than ButtonView throws ClassCastException instead of being treated as missing.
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

      // Fails with ClassCastException if the root is not a LinearLayout, even with all children
      // present.
      return new ActivityUnbindMobileBinding((LinearLayout) rootView, currentMobileText,
          getVerificationCodeBtn, getVerificationCodeText, navBar, unbindBtn, verificationCodeInput,
          verificationCodeInputLayout);
    }
    // Converts the id of the failed lookup into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
