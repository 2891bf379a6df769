/*
 * Binds the twenty child views of the fragment_mine layout to typed fields, so callers use them
 * without repeated lookups. Both inflate overloads funnel into bind. bind looks up every required
 * child by id and builds the binding only when all twenty are found; otherwise it throws before
 * any instance exists. The resulting object holds final references, so each field points at the
 * same view for the binding's whole life. getRoot hands back the ConstraintLayout that contains
 * them.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.ButtonView;

public final class FragmentMineBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, as the ViewBinding contract requires; it is the
   * same object bind received, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appUpdateBadge;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final TextView bindEmail;

  @NonNull
  public final TextView bindMobile;

  @NonNull
  public final TextView bindWechat;

  @NonNull
  public final TextView deviceCount;

  @NonNull
  public final TextView familyCount;

  @NonNull
  public final ButtonView menuDeviceManage;

  @NonNull
  public final ButtonView menuEmail;

  @NonNull
  public final ButtonView menuFamily;

  @NonNull
  public final ButtonView menuFeedback;

  @NonNull
  public final ButtonView menuMobile;

  @NonNull
  public final LinearLayout menuOtherContainer;

  @NonNull
  public final ButtonView menuWechat;

  @NonNull
  public final ScrollView scrollView2;

  @NonNull
  public final ImageView userAvatar;

  @NonNull
  public final TextView userEmail;

  @NonNull
  public final LinearLayout userInfoLayout;

  @NonNull
  public final TextView userName;

  @NonNull
  public final TextView userUid;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked every
   * argument for null; it only stores references and does no lookups of its own.
   */
  private FragmentMineBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appUpdateBadge,
      @NonNull TextView appVersion, @NonNull TextView bindEmail, @NonNull TextView bindMobile,
      @NonNull TextView bindWechat, @NonNull TextView deviceCount, @NonNull TextView familyCount,
      @NonNull ButtonView menuDeviceManage, @NonNull ButtonView menuEmail,
      @NonNull ButtonView menuFamily, @NonNull ButtonView menuFeedback,
      @NonNull ButtonView menuMobile, @NonNull LinearLayout menuOtherContainer,
      @NonNull ButtonView menuWechat, @NonNull ScrollView scrollView2, @NonNull ImageView userAvatar,
      @NonNull TextView userEmail, @NonNull LinearLayout userInfoLayout, @NonNull TextView userName,
      @NonNull TextView userUid) {
    this.rootView = rootView;
    this.appUpdateBadge = appUpdateBadge;
    this.appVersion = appVersion;
    this.bindEmail = bindEmail;
    this.bindMobile = bindMobile;
    this.bindWechat = bindWechat;
    this.deviceCount = deviceCount;
    this.familyCount = familyCount;
    this.menuDeviceManage = menuDeviceManage;
    this.menuEmail = menuEmail;
    this.menuFamily = menuFamily;
    this.menuFeedback = menuFeedback;
    this.menuMobile = menuMobile;
    this.menuOtherContainer = menuOtherContainer;
    this.menuWechat = menuWechat;
    this.scrollView2 = scrollView2;
    this.userAvatar = userAvatar;
    this.userEmail = userEmail;
    this.userInfoLayout = userInfoLayout;
    this.userName = userName;
    this.userUid = userUid;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and stays
   * detached until the caller adds it.
   */
  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false even when attachToParent is true, so the parent only supplies
   * layout params. The root is then added by hand, which keeps the returned view the layout root
   * rather than the parent. Passing attachToParent as true needs a non-null parent.
   */
  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required child in a fixed order and stops at the first that is absent. Pass the
   * layout's root: the search covers only views below rootView, and the final cast needs a
   * ConstraintLayout.
   */
  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    // Each found view lives only inside this block, and reaching its end means all twenty lookups
    // succeeded. Example: if bind_email and user_uid were both missing, the break at bind_email
    // leaves id set to R.id.bind_email, so only that one is reported.
    missingId: {
      id = R.id.app_update_badge;
      TextView appUpdateBadge = ViewBindings.findChildViewById(rootView, id);
      if (appUpdateBadge == null) {
        break missingId;
      }

      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.bind_email;
      TextView bindEmail = ViewBindings.findChildViewById(rootView, id);
      if (bindEmail == null) {
        break missingId;
      }

      id = R.id.bind_mobile;
      TextView bindMobile = ViewBindings.findChildViewById(rootView, id);
      if (bindMobile == null) {
        break missingId;
      }

      id = R.id.bind_wechat;
      TextView bindWechat = ViewBindings.findChildViewById(rootView, id);
      if (bindWechat == null) {
        break missingId;
      }

      id = R.id.device_count;
      TextView deviceCount = ViewBindings.findChildViewById(rootView, id);
      if (deviceCount == null) {
        break missingId;
      }

      id = R.id.family_count;
      TextView familyCount = ViewBindings.findChildViewById(rootView, id);
      if (familyCount == null) {
        break missingId;
      }

      id = R.id.menu_device_manage;
      ButtonView menuDeviceManage = ViewBindings.findChildViewById(rootView, id);
      if (menuDeviceManage == null) {
        break missingId;
      }

      id = R.id.menu_email;
      ButtonView menuEmail = ViewBindings.findChildViewById(rootView, id);
      if (menuEmail == null) {
        break missingId;
      }

      id = R.id.menu_family;
      ButtonView menuFamily = ViewBindings.findChildViewById(rootView, id);
      if (menuFamily == null) {
        break missingId;
      }

      id = R.id.menu_feedback;
      ButtonView menuFeedback = ViewBindings.findChildViewById(rootView, id);
      if (menuFeedback == null) {
        break missingId;
      }

      id = R.id.menu_mobile;
      ButtonView menuMobile = ViewBindings.findChildViewById(rootView, id);
      if (menuMobile == null) {
        break missingId;
      }

      id = R.id.menu_other_container;
      LinearLayout menuOtherContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuOtherContainer == null) {
        break missingId;
      }

      id = R.id.menu_wechat;
      ButtonView menuWechat = ViewBindings.findChildViewById(rootView, id);
      if (menuWechat == null) {
        break missingId;
      }

      id = R.id.scrollView2;
      ScrollView scrollView2 = ViewBindings.findChildViewById(rootView, id);
      if (scrollView2 == null) {
        break missingId;
      }

      id = R.id.user_avatar;
      ImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.user_email;
      TextView userEmail = ViewBindings.findChildViewById(rootView, id);
      if (userEmail == null) {
        break missingId;
      }

      id = R.id.user_info_layout;
      LinearLayout userInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (userInfoLayout == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.user_uid;
      TextView userUid = ViewBindings.findChildViewById(rootView, id);
      if (userUid == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ConstraintLayout, even though
      // every child was found.
      return new FragmentMineBinding((ConstraintLayout) rootView, appUpdateBadge, appVersion,
          bindEmail, bindMobile, bindWechat, deviceCount, familyCount, menuDeviceManage, menuEmail,
          menuFamily, menuFeedback, menuMobile, menuOtherContainer, menuWechat, scrollView2,
          userAvatar, userEmail, userInfoLayout, userName, userUid);
    }
    // Reached only through a break, with id holding the failed lookup. getResourceName turns the
    // numeric id into its package, type and entry name, so the message names the view as declared
    // in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
