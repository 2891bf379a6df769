/*
 * Gives typed access to the item_family_member layout, a LinearLayout with a user name, email and
 * image and three ButtonViews: btn_apply, btn_reject and btn_remove. Both inflate overloads pass
 * the built root to bind, which resolves the six children in order and throws naming the first
 * missing one. The binding holds references only; which buttons show and what they do is left to
 * its callers.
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

public final class ItemFamilyMemberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ButtonView btnApply;

  @NonNull
  public final ButtonView btnReject;

  @NonNull
  public final ButtonView btnRemove;

  @NonNull
  public final TextView userEmail;

  @NonNull
  public final ImageView userImage;

  @NonNull
  public final TextView userName;

  private ItemFamilyMemberBinding(@NonNull LinearLayout rootView, @NonNull ButtonView btnApply,
      @NonNull ButtonView btnReject, @NonNull ButtonView btnRemove, @NonNull TextView userEmail,
      @NonNull ImageView userImage, @NonNull TextView userName) {
    this.rootView = rootView;
    this.btnApply = btnApply;
    this.btnReject = btnReject;
    this.btnRemove = btnRemove;
    this.userEmail = userEmail;
    this.userImage = userImage;
    this.userName = userName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFamilyMemberBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached item with no LayoutParams on its root, since no parent was given to
    // derive them from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFamilyMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater, so the returned root is the item itself. With
    // attachToParent true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.item_family_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFamilyMemberBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // The three buttons are checked before the user views, so a layout missing both btn_remove and
    // user_name reports btn_remove.
    missingId: {
      id = R.id.btn_apply;
      ButtonView btnApply = ViewBindings.findChildViewById(rootView, id);
      if (btnApply == null) {
        break missingId;
      }

      id = R.id.btn_reject;
      ButtonView btnReject = ViewBindings.findChildViewById(rootView, id);
      if (btnReject == null) {
        break missingId;
      }

      id = R.id.btn_remove;
      ButtonView btnRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnRemove == null) {
        break missingId;
      }

      id = R.id.user_email;
      TextView userEmail = ViewBindings.findChildViewById(rootView, id);
      if (userEmail == null) {
        break missingId;
      }

      id = R.id.user_image;
      ImageView userImage = ViewBindings.findChildViewById(rootView, id);
      if (userImage == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      return new ItemFamilyMemberBinding((LinearLayout) rootView, btnApply, btnReject, btnRemove,
          userEmail, userImage, userName);
    }
    // The id left by the failed step becomes a full resource name, such as package:id/user_email
    // when only that view is absent, and the NullPointerException carries it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
