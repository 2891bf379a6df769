/*
 * Binds the upgrade screen, whose LinearLayout root holds a nav bar, version and summary text, a
 * progress bar with its text label, and an upgrade button typed as TextView. The inflate overloads
 * inflate the layout and call bind, which checks all six ids in order and builds the binding only
 * once every one resolves. A missing id makes bind throw with that id's resource name, so callers
 * never receive a partially filled binding.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.NavBarView;

public final class ActivityUpgradeBinding implements ViewBinding {
  /**
   * Stored after bind casts the view to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by the id nav_view, not navBar, so the layout must use that exact id.
   */
  @NonNull
  public final NavBarView navView;

  @NonNull
  public final TextView upgradeButton;

  @NonNull
  public final ProgressBar upgradeProgress;

  @NonNull
  public final TextView upgradeProgressText;

  @NonNull
  public final TextView upgradeSummary;

  @NonNull
  public final TextView upgradeVersion;

  /**
   * Private, so only bind can create instances, after all of its null checks pass.
   */
  private ActivityUpgradeBinding(@NonNull LinearLayout rootView, @NonNull NavBarView navView,
      @NonNull TextView upgradeButton, @NonNull ProgressBar upgradeProgress,
      @NonNull TextView upgradeProgressText, @NonNull TextView upgradeSummary,
      @NonNull TextView upgradeVersion) {
    this.rootView = rootView;
    this.navView = navView;
    this.upgradeButton = upgradeButton;
    this.upgradeProgress = upgradeProgress;
    this.upgradeProgressText = upgradeProgressText;
    this.upgradeSummary = upgradeSummary;
    this.upgradeVersion = upgradeVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attaching, leaving the root without container layout params.
   */
  @NonNull
  public static ActivityUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached. A given parent still supplies layout params, and the optional addView
    // happens next.
    View root = inflater.inflate(R.layout.activity_upgrade, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The first null lookup ends the block. For example, if nav_view and upgrade_button resolve but
   * upgrade_progress does not, id holds R.id.upgrade_progress when the exception is built.
   */
  @NonNull
  public static ActivityUpgradeBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.nav_view;
      NavBarView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.upgrade_button;
      TextView upgradeButton = ViewBindings.findChildViewById(rootView, id);
      if (upgradeButton == null) {
        break missingId;
      }

      id = R.id.upgrade_progress;
      // The generic lookup is cast to ProgressBar at this assignment, so a view of another type
      // with this id throws ClassCastException.
      ProgressBar upgradeProgress = ViewBindings.findChildViewById(rootView, id);
      if (upgradeProgress == null) {
        break missingId;
      }

      id = R.id.upgrade_progress_text;
      TextView upgradeProgressText = ViewBindings.findChildViewById(rootView, id);
      if (upgradeProgressText == null) {
        break missingId;
      }

      id = R.id.upgrade_summary;
      TextView upgradeSummary = ViewBindings.findChildViewById(rootView, id);
      if (upgradeSummary == null) {
        break missingId;
      }

      id = R.id.upgrade_version;
      TextView upgradeVersion = ViewBindings.findChildViewById(rootView, id);
      if (upgradeVersion == null) {
        break missingId;
      }

      // The root cast runs only after every child is found, so a wrong root type is reported as
      // ClassCastException.
      return new ActivityUpgradeBinding((LinearLayout) rootView, navView, upgradeButton,
          upgradeProgress, upgradeProgressText, upgradeSummary, upgradeVersion);
    }
    // Turns the id left by the failed lookup into a readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
