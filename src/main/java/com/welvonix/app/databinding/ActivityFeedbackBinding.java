/*
 * Binds the activity_feedback layout: an EditText for feedback content, two RecyclerViews
 * (feedback_list and image_list), a NavBarView and a submit button, all inside a LinearLayout
 * root. The views are found once in bind, which inflate calls after creating the view tree, and
 * are exposed as public final fields. bind checks the five ids in a fixed order and throws a
 * NullPointerException naming the first one it cannot find, so an instance always has every field
 * set.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.ButtonView;
import com.welvonix.app.components.NavBarView;

public final class ActivityFeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText feedbackContentInput;

  /**
   * The two RecyclerView fields share a type and are told apart only by the id each was looked up
   * with: feedback_list here and image_list below.
   */
  @NonNull
  public final RecyclerView feedbackList;

  @NonNull
  public final RecyclerView imageList;

  @NonNull
  public final NavBarView navBar;

  @NonNull
  public final ButtonView submitBtn;

  private ActivityFeedbackBinding(@NonNull LinearLayout rootView,
      @NonNull EditText feedbackContentInput, @NonNull RecyclerView feedbackList,
      @NonNull RecyclerView imageList, @NonNull NavBarView navBar,
      @NonNull ButtonView submitBtn) {
    this.rootView = rootView;
    this.feedbackContentInput = feedbackContentInput;
    this.feedbackList = feedbackList;
    this.imageList = imageList;
    this.navBar = navBar;
    this.submitBtn = submitBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only. When attachToParent is true the root is added here, and
    // this fails with a NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.activity_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedbackBinding bind(@NonNull View rootView) {
    // On the first missing required view, breaks out with id set to that view's ID.
    int id;
    missingId: {
      // If feedback_content_input and submit_btn are both absent, the message names
      // feedback_content_input, because it is checked first.
      id = R.id.feedback_content_input;
      EditText feedbackContentInput = ViewBindings.findChildViewById(rootView, id);
      if (feedbackContentInput == null) {
        break missingId;
      }

      id = R.id.feedback_list;
      RecyclerView feedbackList = ViewBindings.findChildViewById(rootView, id);
      if (feedbackList == null) {
        break missingId;
      }

      id = R.id.image_list;
      RecyclerView imageList = ViewBindings.findChildViewById(rootView, id);
      if (imageList == null) {
        break missingId;
      }

      id = R.id.navBar;
      NavBarView navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.submit_btn;
      ButtonView submitBtn = ViewBindings.findChildViewById(rootView, id);
      if (submitBtn == null) {
        break missingId;
      }

      return new ActivityFeedbackBinding((LinearLayout) rootView, feedbackContentInput,
          feedbackList, imageList, navBar, submitBtn);
    }
    // getResourceName expands id to its full package:type/name form before it is appended to the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
