/*
 * Wraps one inflated feedback-record row and exposes its six child views, including an image list
 * and a reply block, as final fields. inflate builds the view tree from the layout, optionally
 * attaches it to parent, and passes it to bind. bind finds each view by id in order and constructs
 * the holder only when all six are present. A missing id stops bind at that point with a
 * NullPointerException that carries the resource name. Each instance refers to one view tree and
 * changes nothing in it.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;

/**
 * Holds the views of R.layout.item_feedback_record, one feedback entry with its images and the
 * optional reply block.
 */
public final class ItemFeedbackRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView feedbackContent;

  /**
   * Bound as a RecyclerView, so a view with feedback_images of another type makes bind throw
   * ClassCastException. This class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView feedbackImages;

  @NonNull
  public final TextView feedbackTime;

  @NonNull
  public final TextView replyContent;

  /**
   * Typed only as View. replyContent and replyTime are looked up from rootView, not from this
   * view, so they are found wherever they sit in the tree.
   */
  @NonNull
  public final View replyLayout;

  @NonNull
  public final TextView replyTime;

  private ItemFeedbackRecordBinding(@NonNull LinearLayout rootView,
      @NonNull TextView feedbackContent, @NonNull RecyclerView feedbackImages,
      @NonNull TextView feedbackTime, @NonNull TextView replyContent, @NonNull View replyLayout,
      @NonNull TextView replyTime) {
    this.rootView = rootView;
    this.feedbackContent = feedbackContent;
    this.feedbackImages = feedbackImages;
    this.feedbackTime = feedbackTime;
    this.replyContent = replyContent;
    this.replyLayout = replyLayout;
    this.replyTime = replyTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFeedbackRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, or addView throws
   * NullPointerException.
   */
  @NonNull
  public static ItemFeedbackRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root rather than parent, while parent still
    // supplies the layout params.
    View root = inflater.inflate(R.layout.item_feedback_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind works the same on a freshly inflated root as on one inflated elsewhere, so a holder can
    // also wrap an existing row.
    return bind(root);
  }

  @NonNull
  public static ItemFeedbackRecordBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.feedback_content;
      TextView feedbackContent = ViewBindings.findChildViewById(rootView, id);
      if (feedbackContent == null) {
        break missingId;
      }

      id = R.id.feedback_images;
      RecyclerView feedbackImages = ViewBindings.findChildViewById(rootView, id);
      if (feedbackImages == null) {
        break missingId;
      }

      id = R.id.feedback_time;
      TextView feedbackTime = ViewBindings.findChildViewById(rootView, id);
      if (feedbackTime == null) {
        break missingId;
      }

      id = R.id.reply_content;
      TextView replyContent = ViewBindings.findChildViewById(rootView, id);
      if (replyContent == null) {
        break missingId;
      }

      id = R.id.reply_layout;
      View replyLayout = ViewBindings.findChildViewById(rootView, id);
      if (replyLayout == null) {
        break missingId;
      }

      id = R.id.reply_time;
      TextView replyTime = ViewBindings.findChildViewById(rootView, id);
      if (replyTime == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new ItemFeedbackRecordBinding((LinearLayout) rootView, feedbackContent, feedbackImages,
          feedbackTime, replyContent, replyLayout, replyTime);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
