/*
 * Binds the fragment_home layout. inflate builds the tree from R.layout.fragment_home and passes
 * its root to bind. bind looks up seven required descendants by id, casts the root to
 * ConstraintLayout and hands all of them to the private constructor. An id that is not found stops
 * bind at that lookup, which then throws a NullPointerException naming the resource. The root is
 * exposed twice, through getRoot and through the public root field, and both refer to the same
 * object.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout homeContentContainer;

  @NonNull
  public final ImageView ivBg;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LinearLayout llHeader;

  /**
   * This is the same object as rootView. bind fills it from the cast of the bound view rather than
   * from an id lookup, so it cannot be missing.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final SmartRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvTitle;

  private FragmentHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout homeContentContainer, @NonNull ImageView ivBg, @NonNull ImageView ivLogo,
      @NonNull LinearLayout linearLayout, @NonNull LinearLayout llHeader,
      @NonNull ConstraintLayout root, @NonNull SmartRefreshLayout swipeRefresh,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.homeContentContainer = homeContentContainer;
    this.ivBg = ivBg;
    this.ivLogo = ivLogo;
    this.linearLayout = linearLayout;
    this.llHeader = llHeader;
    this.root = root;
    this.swipeRefresh = swipeRefresh;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and attaching is done through addView. That call needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.home_content_container;
      LinearLayout homeContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (homeContentContainer == null) {
        break missingId;
      }

      id = R.id.iv_bg;
      ImageView ivBg = ViewBindings.findChildViewById(rootView, id);
      if (ivBg == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.ll_header;
      LinearLayout llHeader = ViewBindings.findChildViewById(rootView, id);
      if (llHeader == null) {
        break missingId;
      }

      // root gets no lookup or null check because it is the bound view itself. The cast is the
      // only step that can fail, with ClassCastException when the layout's top element is not a
      // ConstraintLayout.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.swipe_refresh;
      SmartRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new FragmentHomeBinding((ConstraintLayout) rootView, homeContentContainer, ivBg, ivLogo,
          linearLayout, llHeader, root, swipeRefresh, tvTitle);
    }
    // id still holds the last value assigned before the break, which is the missing view's id. The
    // root cast above never changes it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
