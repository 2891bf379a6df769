/*
 * Binds the item_action_sheet layout, a ConstraintLayout root with a divider and a label, to typed
 * fields; inflate delegates to bind, which throws if either child is absent.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;

public final class ItemActionSheetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final ConstraintLayout sheetItem;

  @NonNull
  public final TextView tvLabel;

  private ItemActionSheetBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull ConstraintLayout sheetItem, @NonNull TextView tvLabel) {
    this.rootView = rootView;
    this.divider = divider;
    this.sheetItem = sheetItem;
    this.tvLabel = tvLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemActionSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot is always false, so the returned view is the item root rather than the parent;
   * with attachToParent true, the parent must be non-null because the root is added by hand.
   */
  @NonNull
  public static ItemActionSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_action_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemActionSheetBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The root itself is exposed as sheetItem rather than searched for, because
      // findChildViewById only looks below rootView; sheetItem and the private root therefore
      // refer to the same object.
      ConstraintLayout sheetItem = (ConstraintLayout) rootView;

      id = R.id.tv_label;
      TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLabel == null) {
        break missingId;
      }

      // Casts the same rootView again; the sheetItem cast above already throws ClassCastException
      // first if the root is not a ConstraintLayout.
      return new ItemActionSheetBinding((ConstraintLayout) rootView, divider, sheetItem, tvLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
