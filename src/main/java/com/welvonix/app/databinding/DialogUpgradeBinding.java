/*
 * Collects the upgrade dialog's version text, message text, and confirm and cancel views into one
 * object built from a single layout root. inflate creates the tree and delegates to bind. bind
 * resolves the four children in field order and throws NullPointerException naming the first
 * absent one. The constructor only stores what bind found, and getRoot hands back the root that
 * all four fields lie inside.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;

/**
 * Holds the four views of R.layout.dialog_upgrade. The constructor is private, so every instance
 * has passed the checks in bind and all fields are non-null.
 */
public final class DialogUpgradeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as View rather than a button type, so only View methods such as setOnClickListener
   * are available without a cast.
   */
  @NonNull
  public final View upgradeDialogCancel;

  @NonNull
  public final View upgradeDialogConfirm;

  /**
   * The two TextView fields are type-checked at lookup; a different widget with this id throws
   * ClassCastException in bind.
   */
  @NonNull
  public final TextView upgradeDialogMessage;

  @NonNull
  public final TextView upgradeDialogVersion;

  private DialogUpgradeBinding(@NonNull LinearLayout rootView, @NonNull View upgradeDialogCancel,
      @NonNull View upgradeDialogConfirm, @NonNull TextView upgradeDialogMessage,
      @NonNull TextView upgradeDialogVersion) {
    this.rootView = rootView;
    this.upgradeDialogCancel = upgradeDialogCancel;
    this.upgradeDialogConfirm = upgradeDialogConfirm;
    this.upgradeDialogMessage = upgradeDialogMessage;
    this.upgradeDialogVersion = upgradeDialogVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is neither attached nor given a parent's layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root rather than parent, while parent still
    // supplies the layout params.
    View root = inflater.inflate(R.layout.dialog_upgrade, parent, false);
    // Requires a non-null parent whenever attachToParent is true; otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpgradeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      // Cancel is checked first: if upgrade_dialog_cancel and upgrade_dialog_version are both
      // missing, the error names upgrade_dialog_cancel.
      id = R.id.upgrade_dialog_cancel;
      View upgradeDialogCancel = ViewBindings.findChildViewById(rootView, id);
      if (upgradeDialogCancel == null) {
        break missingId;
      }

      id = R.id.upgrade_dialog_confirm;
      View upgradeDialogConfirm = ViewBindings.findChildViewById(rootView, id);
      if (upgradeDialogConfirm == null) {
        break missingId;
      }

      id = R.id.upgrade_dialog_message;
      TextView upgradeDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (upgradeDialogMessage == null) {
        break missingId;
      }

      id = R.id.upgrade_dialog_version;
      TextView upgradeDialogVersion = ViewBindings.findChildViewById(rootView, id);
      if (upgradeDialogVersion == null) {
        break missingId;
      }

      // Runs only after all four lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException.
      return new DialogUpgradeBinding((LinearLayout) rootView, upgradeDialogCancel,
          upgradeDialogConfirm, upgradeDialogMessage, upgradeDialogVersion);
    }
    // For a missing version view, the message ends in com.welvonix.app:id/upgrade_dialog_version.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
