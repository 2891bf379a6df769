/*
 * Gives typed access to the eight child views of the activity_account layout, so callers use
 * fields instead of repeated lookups. Both inflate overloads end in bind, and so does a caller
 * holding an existing view tree. bind looks up every required view in a fixed order and builds the
 * instance only after all of them were found, so each public field is non-null. getRoot returns
 * the LinearLayout the tree was bound from.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.ButtonView;
import com.welvonix.app.components.NavBarView;

public final class ActivityAccountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ButtonView btnAvatar;

  @NonNull
  public final ButtonView btnLogoff;

  @NonNull
  public final ButtonView btnLogout;

  @NonNull
  public final ButtonView btnPassword;

  @NonNull
  public final ButtonView btnUsername;

  @NonNull
  public final NavBarView navBar;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final ImageView userAvatar;

  private ActivityAccountBinding(@NonNull LinearLayout rootView, @NonNull ButtonView btnAvatar,
      @NonNull ButtonView btnLogoff, @NonNull ButtonView btnLogout,
      @NonNull ButtonView btnPassword, @NonNull ButtonView btnUsername,
      @NonNull NavBarView navBar, @NonNull TextView tvName, @NonNull ImageView userAvatar) {
    this.rootView = rootView;
    this.btnAvatar = btnAvatar;
    this.btnLogoff = btnLogoff;
    this.btnLogout = btnLogout;
    this.btnPassword = btnPassword;
    this.btnUsername = btnUsername;
    this.navBar = navBar;
    this.tvName = tvName;
    this.userAvatar = userAvatar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and attachToParent false, so the root is inflated without parent layout
    // params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params, but inflate itself never attaches; addView
    // below does that. A caller passing true must therefore also pass a non-null parent.
    View root = inflater.inflate(R.layout.activity_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break it names the view that was not found. If
    // btn_logoff is absent, the block stops at that lookup and the exception carries the resource
    // name of btn_logoff; btn_password and the later views are never searched.
    int id;
    missingId: {
      id = R.id.btn_avatar;
      ButtonView btnAvatar = ViewBindings.findChildViewById(rootView, id);
      if (btnAvatar == null) {
        break missingId;
      }

      id = R.id.btn_logoff;
      ButtonView btnLogoff = ViewBindings.findChildViewById(rootView, id);
      if (btnLogoff == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      ButtonView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btn_password;
      ButtonView btnPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnPassword == null) {
        break missingId;
      }

      id = R.id.btn_username;
      ButtonView btnUsername = ViewBindings.findChildViewById(rootView, id);
      if (btnUsername == null) {
        break missingId;
      }

      id = R.id.navBar;
      NavBarView navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.userAvatar;
      ImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      // The cast requires the root of the bound tree to be a LinearLayout; any other root type
      // fails here with a ClassCastException.
      return new ActivityAccountBinding((LinearLayout) rootView, btnAvatar, btnLogoff, btnLogout,
          btnPassword, btnUsername, navBar, tvName, userAvatar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
