/*
 * Gives typed access to the item_feedback_image layout, whose root is a CardView holding a
 * ButtonView delete_btn and an AppCompatImageView image_view. inflate builds the card and passes
 * it to bind, which finds delete_btn and then image_view and throws naming the first missing one.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.ButtonView;

public final class ItemFeedbackImageBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ButtonView deleteBtn;

  @NonNull
  public final AppCompatImageView imageView;

  private ItemFeedbackImageBinding(@NonNull CardView rootView, @NonNull ButtonView deleteBtn,
      @NonNull AppCompatImageView imageView) {
    this.rootView = rootView;
    this.deleteBtn = deleteBtn;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFeedbackImageBinding inflate(@NonNull LayoutInflater inflater) {
    // The card comes back detached and without LayoutParams; pass a parent to the other overload
    // to have them built.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFeedbackImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_feedback_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFeedbackImageBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // If both children are missing, only delete_btn is reported, since the check for image_view is
    // never reached.
    missingId: {
      id = R.id.delete_btn;
      ButtonView deleteBtn = ViewBindings.findChildViewById(rootView, id);
      if (deleteBtn == null) {
        break missingId;
      }

      id = R.id.image_view;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a CardView, so a view from a
      // LinearLayout-rooted item cannot be bound here.
      return new ItemFeedbackImageBinding((CardView) rootView, deleteBtn, imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
