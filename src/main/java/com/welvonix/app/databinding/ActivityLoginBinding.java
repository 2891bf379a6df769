/*
 * Gives typed, non-null access to the eighteen child views of the activity_login layout, including
 * ButtonView and NavBarView widgets from the app's components package and Material text input
 * views. Callers either inflate the layout through one of the two inflate methods, both of which
 * finish in bind, or call bind directly on a root they already have. bind looks up each id in a
 * fixed order and constructs the instance only when all are present; the first id not found is
 * reported in a NullPointerException. The root must be a ConstraintLayout, since bind casts it to
 * that type.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welvonix.app.R;
import com.welvonix.app.components.ButtonView;
import com.welvonix.app.components.NavBarView;

/**
* A view binding class for the layout {@code activity_login}.
*/
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Private root, handed out only by getRoot, typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public field is final and filled only through the private constructor from bind's
   * successful lookups, so none is null on a built instance. If an id names a view of a different
   * class than the field type, the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final EditText accountInput;

  @NonNull
  public final ImageView bgLogo;

  @NonNull
  public final ImageView facebookLogin;

  @NonNull
  public final TextView forgotPassword;

  @NonNull
  public final ButtonView getVerificationCodeBtn;

  @NonNull
  public final TextView getVerificationCodeText;

  @NonNull
  public final ImageView googleLogin;

  @NonNull
  public final ButtonView loginBtn;

  @NonNull
  public final NavBarView navBar;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordInputLayout;

  @NonNull
  public final TextView registerBtn;

  @NonNull
  public final ButtonView useVerificationCodeBtn;

  @NonNull
  public final TextView useVerificationCodeText;

  @NonNull
  public final EditText verificationCodeInput;

  @NonNull
  public final LinearLayout verificationCodeInputLayout;

  @NonNull
  public final View view;

  @NonNull
  public final ImageView wechatLogin;

  /**
   * Private, so bind is the single path to an instance; it stores each argument and nothing else.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull EditText accountInput,
      @NonNull ImageView bgLogo, @NonNull ImageView facebookLogin,
      @NonNull TextView forgotPassword, @NonNull ButtonView getVerificationCodeBtn,
      @NonNull TextView getVerificationCodeText, @NonNull ImageView googleLogin,
      @NonNull ButtonView loginBtn, @NonNull NavBarView navBar,
      @NonNull TextInputEditText passwordInput, @NonNull TextInputLayout passwordInputLayout,
      @NonNull TextView registerBtn, @NonNull ButtonView useVerificationCodeBtn,
      @NonNull TextView useVerificationCodeText, @NonNull EditText verificationCodeInput,
      @NonNull LinearLayout verificationCodeInputLayout, @NonNull View view,
      @NonNull ImageView wechatLogin) {
    this.rootView = rootView;
    this.accountInput = accountInput;
    this.bgLogo = bgLogo;
    this.facebookLogin = facebookLogin;
    this.forgotPassword = forgotPassword;
    this.getVerificationCodeBtn = getVerificationCodeBtn;
    this.getVerificationCodeText = getVerificationCodeText;
    this.googleLogin = googleLogin;
    this.loginBtn = loginBtn;
    this.navBar = navBar;
    this.passwordInput = passwordInput;
    this.passwordInputLayout = passwordInputLayout;
    this.registerBtn = registerBtn;
    this.useVerificationCodeBtn = useVerificationCodeBtn;
    this.useVerificationCodeText = useVerificationCodeText;
    this.verificationCodeInput = verificationCodeInput;
    this.verificationCodeInputLayout = verificationCodeInputLayout;
    this.view = view;
    this.wechatLogin = wechatLogin;
  }

  /**
   * Returns the root given to bind, narrowed to ConstraintLayout so callers can use it without a
   * cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attachment, so the root carries no
   * layout parameters from a container.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the inflater still uses parent to create layout parameters and returns the
    // layout's root instead of parent, which is the view bind expects.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // attachToParent true with a null parent throws NullPointerException here, so callers that
    // attach must pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id to report it.
    int id;
    // The blocks run top to bottom and the first miss wins. If both forgot_password and
    // wechat_login are missing, forgot_password is reported because it is checked earlier.
    missingId: {
      id = R.id.account_input;
      EditText accountInput = ViewBindings.findChildViewById(rootView, id);
      if (accountInput == null) {
        break missingId;
      }

      id = R.id.bg_logo;
      ImageView bgLogo = ViewBindings.findChildViewById(rootView, id);
      if (bgLogo == null) {
        break missingId;
      }

      id = R.id.facebook_login;
      ImageView facebookLogin = ViewBindings.findChildViewById(rootView, id);
      if (facebookLogin == null) {
        break missingId;
      }

      id = R.id.forgot_password;
      TextView forgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (forgotPassword == null) {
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

      id = R.id.google_login;
      ImageView googleLogin = ViewBindings.findChildViewById(rootView, id);
      if (googleLogin == null) {
        break missingId;
      }

      id = R.id.login_btn;
      ButtonView loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      // This resource id is spelled navBar, unlike the snake_case ids around it, so a missing view
      // here is reported with id/navBar in the message.
      id = R.id.navBar;
      NavBarView navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      // The text field and its TextInputLayout are each looked up from the root on their own; one
      // lookup does not depend on the other.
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

      id = R.id.register_btn;
      TextView registerBtn = ViewBindings.findChildViewById(rootView, id);
      if (registerBtn == null) {
        break missingId;
      }

      id = R.id.use_verification_code_btn;
      ButtonView useVerificationCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (useVerificationCodeBtn == null) {
        break missingId;
      }

      id = R.id.use_verification_code_text;
      TextView useVerificationCodeText = ViewBindings.findChildViewById(rootView, id);
      if (useVerificationCodeText == null) {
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

      // Declared as plain View, so any view class with this id satisfies the lookup, and no cast
      // can fail here.
      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.wechat_login;
      ImageView wechatLogin = ViewBindings.findChildViewById(rootView, id);
      if (wechatLogin == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups succeed. The cast to ConstraintLayout throws
      // ClassCastException if the root is another kind of view.
      return new ActivityLoginBinding((ConstraintLayout) rootView, accountInput, bgLogo,
          facebookLogin, forgotPassword, getVerificationCodeBtn, getVerificationCodeText,
          googleLogin, loginBtn, navBar, passwordInput, passwordInputLayout, registerBtn,
          useVerificationCodeBtn, useVerificationCodeText, verificationCodeInput,
          verificationCodeInputLayout, view, wechatLogin);
    }
    // id is still the id whose lookup returned null. getResourceName expands it to a
    // package:type/entry string, for example one ending in id/wechat_login when only that view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means a layout change that drops or renames a required id is caught as soon as
    // the screen binds, not when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
