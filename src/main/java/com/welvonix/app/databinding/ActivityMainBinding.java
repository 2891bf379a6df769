/*
 * Binds the thirteen child views of the activity_main layout, including a BlurTarget and BlurView
 * from the imported blurview library, a FrameLayout container and three tab LinearLayouts with
 * their icons and labels. Both inflate methods inflate the layout and pass its root to bind. bind
 * checks each id in a fixed order and constructs the instance only when every view is found,
 * otherwise it throws a NullPointerException naming the first missing id. The root must be a
 * ConstraintLayout for the final cast to succeed.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;

import eightbitlab.com.blurview.BlurTarget;
import eightbitlab.com.blurview.BlurView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private root, reachable only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below is final and set once from a successful lookup in bind, so none is
   * null on an instance that exists.
   */
  @NonNull
  public final BlurTarget blurTarget;

  @NonNull
  public final BlurView blurView;

  @NonNull
  public final LinearLayout customTabBar;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView iconDevice;

  @NonNull
  public final ImageView iconDiscovery;

  @NonNull
  public final ImageView iconProfile;

  @NonNull
  public final LinearLayout tabDevice;

  @NonNull
  public final LinearLayout tabDiscovery;

  @NonNull
  public final LinearLayout tabProfile;

  @NonNull
  public final TextView textDevice;

  @NonNull
  public final TextView textDiscovery;

  @NonNull
  public final TextView textProfile;

  /**
   * Private so that only bind, after all its checks pass, can create an instance; the body only
   * copies arguments into fields.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull BlurTarget blurTarget,
      @NonNull BlurView blurView, @NonNull LinearLayout customTabBar,
      @NonNull FrameLayout fragmentContainer, @NonNull ImageView iconDevice,
      @NonNull ImageView iconDiscovery, @NonNull ImageView iconProfile,
      @NonNull LinearLayout tabDevice, @NonNull LinearLayout tabDiscovery,
      @NonNull LinearLayout tabProfile, @NonNull TextView textDevice,
      @NonNull TextView textDiscovery, @NonNull TextView textProfile) {
    this.rootView = rootView;
    this.blurTarget = blurTarget;
    this.blurView = blurView;
    this.customTabBar = customTabBar;
    this.fragmentContainer = fragmentContainer;
    this.iconDevice = iconDevice;
    this.iconDiscovery = iconDiscovery;
    this.iconProfile = iconProfile;
    this.tabDevice = tabDevice;
    this.tabDiscovery = tabDiscovery;
    this.tabProfile = tabProfile;
    this.textDevice = textDevice;
    this.textDiscovery = textDiscovery;
    this.textProfile = textProfile;
  }

  /**
   * Returns the root passed to bind, typed as ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, which avoids addView on a null parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates activity_main, attaches the root to parent only when asked, then binds.
   * attachToParent true requires a non-null parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout's root rather than parent; bind needs
    // that root, and attaching is done explicitly below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Adding the view after inflation gives the same attached result as inflating with
    // attachToRoot true, while keeping the layout root as the view to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id to report it.
    int id;
    // Lookups follow the order below and stop at the first miss. If icon_profile and text_device
    // are both absent, icon_profile is the id reported.
    missingId: {
      id = R.id.blur_target;
      // findChildViewById returns null when no descendant of rootView has this id, or when
      // rootView is not a ViewGroup; either way control leaves the block.
      BlurTarget blurTarget = ViewBindings.findChildViewById(rootView, id);
      if (blurTarget == null) {
        break missingId;
      }

      id = R.id.blur_view;
      BlurView blurView = ViewBindings.findChildViewById(rootView, id);
      if (blurView == null) {
        break missingId;
      }

      id = R.id.custom_tab_bar;
      LinearLayout customTabBar = ViewBindings.findChildViewById(rootView, id);
      if (customTabBar == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.icon_device;
      ImageView iconDevice = ViewBindings.findChildViewById(rootView, id);
      if (iconDevice == null) {
        break missingId;
      }

      id = R.id.icon_discovery;
      ImageView iconDiscovery = ViewBindings.findChildViewById(rootView, id);
      if (iconDiscovery == null) {
        break missingId;
      }

      id = R.id.icon_profile;
      ImageView iconProfile = ViewBindings.findChildViewById(rootView, id);
      if (iconProfile == null) {
        break missingId;
      }

      id = R.id.tab_device;
      LinearLayout tabDevice = ViewBindings.findChildViewById(rootView, id);
      if (tabDevice == null) {
        break missingId;
      }

      id = R.id.tab_discovery;
      LinearLayout tabDiscovery = ViewBindings.findChildViewById(rootView, id);
      if (tabDiscovery == null) {
        break missingId;
      }

      id = R.id.tab_profile;
      LinearLayout tabProfile = ViewBindings.findChildViewById(rootView, id);
      if (tabProfile == null) {
        break missingId;
      }

      id = R.id.text_device;
      TextView textDevice = ViewBindings.findChildViewById(rootView, id);
      if (textDevice == null) {
        break missingId;
      }

      id = R.id.text_discovery;
      TextView textDiscovery = ViewBindings.findChildViewById(rootView, id);
      if (textDiscovery == null) {
        break missingId;
      }

      id = R.id.text_profile;
      TextView textProfile = ViewBindings.findChildViewById(rootView, id);
      if (textProfile == null) {
        break missingId;
      }

      // Runs only when all thirteen lookups succeeded. The cast throws ClassCastException if
      // rootView is not a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, blurTarget, blurView,
          customTabBar, fragmentContainer, iconDevice, iconDiscovery, iconProfile, tabDevice,
          tabDiscovery, tabProfile, textDevice, textDiscovery, textProfile);
    }
    // id still holds the last id tried, which is the missing one. getResourceName gives its full
    // name, for example one ending in id/fragment_container.
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the fixed prefix with that resource name, so a missing view can be found
    // in the layout by the id named here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
