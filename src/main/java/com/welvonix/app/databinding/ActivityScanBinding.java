/*
 * Binds the scan screen: a FrameLayout root holding album and flash image buttons, a nav bar and
 * an inner FrameLayout container. Inflation goes through bind, which finds all four children by
 * id, in order, before the private constructor stores them. The first id that cannot be found ends
 * bind with an exception carrying its resource name.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.NavBarView;

public final class ActivityScanBinding implements ViewBinding {
  /**
   * Bind casts the view it is given to FrameLayout before storing it.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * 相册按钮
   */
  @NonNull
  public final ImageButton albumButton;

  @NonNull
  public final ImageButton flashButton;

  @NonNull
  public final NavBarView navBar;

  /**
   * A second FrameLayout, separate from the root, located by its own id. Bind requires it to be
   * present like the buttons.
   */
  @NonNull
  public final FrameLayout scanContainer;

  private ActivityScanBinding(@NonNull FrameLayout rootView, @NonNull ImageButton albumButton,
      @NonNull ImageButton flashButton, @NonNull NavBarView navBar,
      @NonNull FrameLayout scanContainer) {
    this.rootView = rootView;
    this.albumButton = albumButton;
    this.flashButton = flashButton;
    this.navBar = navBar;
    this.scanContainer = scanContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, since addView is called on it without a
   * check.
   */
  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only the first absent view is reported. If albumButton and flashButton exist but navBar does
   * not, id is R.id.navBar when the block ends.
   */
  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.albumButton;
      ImageButton albumButton = ViewBindings.findChildViewById(rootView, id);
      if (albumButton == null) {
        break missingId;
      }

      id = R.id.flashButton;
      ImageButton flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.navBar;
      NavBarView navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.scanContainer;
      FrameLayout scanContainer = ViewBindings.findChildViewById(rootView, id);
      if (scanContainer == null) {
        break missingId;
      }

      // Fails with ClassCastException if the layout root is not a FrameLayout.
      return new ActivityScanBinding((FrameLayout) rootView, albumButton, flashButton, navBar,
          scanContainer);
    }
    // Maps the last id tried to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
