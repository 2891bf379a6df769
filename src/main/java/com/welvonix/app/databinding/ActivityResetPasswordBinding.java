/*
 * Binds the reset password screen, whose LinearLayout root holds two password fields, each with
 * its own wrapper layout, plus a nav bar and a complete button. The inflate overloads inflate the
 * layout and pass the root on to bind, which resolves all six children by id and only then calls
 * the private constructor. A missing id stops bind with an exception naming that id, so a returned
 * binding always has every field set.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welvonix.app.R;
import com.welvonix.app.components.ButtonView;
import com.welvonix.app.components.NavBarView;

public final class ActivityResetPasswordBinding implements ViewBinding {
  /**
   * Bind casts the view it receives to LinearLayout before storing it, so the layout's root
   * element must be of that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ButtonView completeBtn;

  @NonNull
  public final TextInputEditText confirmPasswordInput;

  @NonNull
  public final TextInputLayout confirmPasswordInputLayout;

  @NonNull
  public final NavBarView navBar;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordInputLayout;

  /**
   * Reachable only through bind, which has already null-checked every argument.
   */
  private ActivityResetPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull ButtonView completeBtn, @NonNull TextInputEditText confirmPasswordInput,
      @NonNull TextInputLayout confirmPasswordInputLayout, @NonNull NavBarView navBar,
      @NonNull TextInputEditText passwordInput, @NonNull TextInputLayout passwordInputLayout) {
    this.rootView = rootView;
    this.completeBtn = completeBtn;
    this.confirmPasswordInput = confirmPasswordInput;
    this.confirmPasswordInputLayout = confirmPasswordInputLayout;
    this.navBar = navBar;
    this.passwordInput = passwordInput;
    this.passwordInputLayout = passwordInputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflating with no parent leaves the root without container layout params, which fits use as an
   * activity content view.
   */
  @NonNull
  public static ActivityResetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityResetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so that attaching stays under this method's control. The parent, if any, is
    // still used to build layout params.
    View root = inflater.inflate(R.layout.activity_reset_password, parent, false);
    // A true flag with a null parent fails at addView, so callers that attach must supply the
    // container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run from complete_btn to password_input_layout. For example, if only
   * confirm_password_input_layout is absent, complete_btn and confirm_password_input pass, and id
   * holds R.id.confirm_password_input_layout at the break.
   */
  @NonNull
  public static ActivityResetPasswordBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.complete_btn;
      ButtonView completeBtn = ViewBindings.findChildViewById(rootView, id);
      if (completeBtn == null) {
        break missingId;
      }

      id = R.id.confirm_password_input;
      TextInputEditText confirmPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordInput == null) {
        break missingId;
      }

      id = R.id.confirm_password_input_layout;
      TextInputLayout confirmPasswordInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordInputLayout == null) {
        break missingId;
      }

      id = R.id.navBar;
      NavBarView navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.password_input;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.password_input_layout;
      TextInputLayout passwordInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordInputLayout == null) {
        break missingId;
      }

      // The root cast happens after all lookups succeed, so a non-LinearLayout root surfaces as
      // ClassCastException, not as a missing-view error.
      return new ActivityResetPasswordBinding((LinearLayout) rootView, completeBtn,
          confirmPasswordInput, confirmPasswordInputLayout, navBar, passwordInput,
          passwordInputLayout);
    }
    // Converts the id left by the failed lookup into its resource name, which makes the message
    // readable instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
