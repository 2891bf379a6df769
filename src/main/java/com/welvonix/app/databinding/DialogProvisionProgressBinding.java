/*
 * Wraps an inflated provision-progress layout and hands its nine child views to callers as final
 * fields. Creation runs one way: the one-argument inflate passes a null parent on, the
 * three-argument inflate inflates and optionally attaches the root, and bind looks up each view by
 * id in a fixed order before calling the private constructor. The first lookup that returns null
 * ends the chain with a NullPointerException naming that id, so no partly filled instance can
 * exist. An instance holds no state beyond its references into one view tree.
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

/**
 * Holds the nine views of R.layout.dialog_provision_progress. Every field is non-null because bind
 * throws before construction if any view is absent.
 */
public final class DialogProvisionProgressBinding implements ViewBinding {
  /**
   * Typed as LinearLayout so that getRoot can return it without a cast; the cast in bind is what
   * enforces that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed only as View, so bind accepts any widget that carries btn_know, and callers get only
   * View methods on it.
   */
  @NonNull
  public final View btnKnow;

  @NonNull
  public final View layoutSteps;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvStep1;

  @NonNull
  public final TextView tvStep2;

  @NonNull
  public final TextView tvStep3;

  @NonNull
  public final TextView tvTitle;

  /**
   * Reached only from bind, so every argument has already been checked for null; the references
   * are stored as given.
   */
  private DialogProvisionProgressBinding(@NonNull LinearLayout rootView, @NonNull View btnKnow,
      @NonNull View layoutSteps, @NonNull ProgressBar pbLoading, @NonNull TextView tvError,
      @NonNull TextView tvMessage, @NonNull TextView tvStep1, @NonNull TextView tvStep2,
      @NonNull TextView tvStep3, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnKnow = btnKnow;
    this.layoutSteps = layoutSteps;
    this.pbLoading = pbLoading;
    this.tvError = tvError;
    this.tvMessage = tvMessage;
    this.tvStep1 = tvStep1;
    this.tvStep2 = tvStep2;
    this.tvStep3 = tvStep3;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProvisionProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout_ attributes on the XML root are not turned into layout
    // params, and nothing is attached.
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, or addView throws
   * NullPointerException.
   */
  @NonNull
  public static DialogProvisionProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root rather than parent, while parent still
    // supplies the layout params.
    View root = inflater.inflate(R.layout.dialog_provision_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProvisionProgressBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      // Lookups run in field order, so when several views are absent the error names the first
      // one. For example, with both tv_error and tv_title missing, the message names tv_error.
      id = R.id.btn_know;
      View btnKnow = ViewBindings.findChildViewById(rootView, id);
      if (btnKnow == null) {
        break missingId;
      }

      id = R.id.layout_steps;
      View layoutSteps = ViewBindings.findChildViewById(rootView, id);
      if (layoutSteps == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      // The generic lookup casts at this assignment, so a view with pb_loading that is not a
      // ProgressBar throws ClassCastException here rather than a missing-view error.
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tv_step_1;
      TextView tvStep1 = ViewBindings.findChildViewById(rootView, id);
      if (tvStep1 == null) {
        break missingId;
      }

      id = R.id.tv_step_2;
      TextView tvStep2 = ViewBindings.findChildViewById(rootView, id);
      if (tvStep2 == null) {
        break missingId;
      }

      id = R.id.tv_step_3;
      TextView tvStep3 = ViewBindings.findChildViewById(rootView, id);
      if (tvStep3 == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new DialogProvisionProgressBinding((LinearLayout) rootView, btnKnow, layoutSteps,
          pbLoading, tvError, tvMessage, tvStep1, tvStep2, tvStep3, tvTitle);
    }
    // Reached only by a break, so id still holds the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
