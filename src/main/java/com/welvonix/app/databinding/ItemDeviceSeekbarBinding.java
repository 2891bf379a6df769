/*
 * Gives typed access to the item_device_seekbar layout, a LinearLayout pairing a title with a
 * SeekBarView. Both inflate overloads funnel into bind, which resolves seek_bar_view and then
 * tv_title and throws naming the first missing one, so a returned binding holds both views.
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
import com.welvonix.app.components.SeekBarView;

public final class ItemDeviceSeekbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBarView seekBarView;

  @NonNull
  public final TextView tvTitle;

  private ItemDeviceSeekbarBinding(@NonNull LinearLayout rootView,
      @NonNull SeekBarView seekBarView, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.seekBarView = seekBarView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceSeekbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached row whose root has no LayoutParams yet, since no parent was available to
    // build them from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceSeekbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the returned view is the row root. When attachToParent is true, the
    // row is added to parent afterwards, and parent must then be non-null.
    View root = inflater.inflate(R.layout.item_device_seekbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceSeekbarBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.seek_bar_view;
      SeekBarView seekBarView = ViewBindings.findChildViewById(rootView, id);
      if (seekBarView == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast fails with ClassCastException when bind gets a view whose root is not a
      // LinearLayout, even if both ids are present below it.
      return new ItemDeviceSeekbarBinding((LinearLayout) rootView, seekBarView, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
