/*
 * Holds typed references to the views of the activity_image_picker layout, so callers reach them
 * without repeated lookups. Both inflate methods inflate that layout and pass its root to bind.
 * bind looks up thirteen child views by id in a fixed order and builds the instance through the
 * private constructor only when every one is found. A missing view stops bind at the first id not
 * found and raises a NullPointerException naming that id, so no instance with a null field can
 * exist.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;

public final class ActivityImagePickerBinding implements ViewBinding {
  /**
   * Root of the inflated or bound layout, kept private and exposed only through getRoot; bind
   * requires it to be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The public view fields below are final and set once by the constructor. bind calls the
   * constructor only after each lookup returned non-null, so these fields can be read without null
   * checks.
   */
  @NonNull
  public final RecyclerView albumDropdownList;

  @NonNull
  public final View albumDropdownMask;

  @NonNull
  public final View albumDropdownTopShadow;

  @NonNull
  public final AppCompatImageView albumSelectorArrow;

  @NonNull
  public final LinearLayout albumSelectorContainer;

  @NonNull
  public final TextView albumSelectorText;

  @NonNull
  public final AppCompatImageView closeBtn;

  @NonNull
  public final TextView completeBtn;

  @NonNull
  public final RecyclerView imageRecyclerView;

  @NonNull
  public final LinearLayout originalBtn;

  @NonNull
  public final AppCompatImageView originalCheckIcon;

  @NonNull
  public final TextView originalText;

  @NonNull
  public final TextView previewBtn;

  /**
   * Private so that bind is the only way to create an instance, which keeps the non-null
   * guarantee; it only stores each argument.
   */
  private ActivityImagePickerBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView albumDropdownList, @NonNull View albumDropdownMask,
      @NonNull View albumDropdownTopShadow, @NonNull AppCompatImageView albumSelectorArrow,
      @NonNull LinearLayout albumSelectorContainer, @NonNull TextView albumSelectorText,
      @NonNull AppCompatImageView closeBtn, @NonNull TextView completeBtn,
      @NonNull RecyclerView imageRecyclerView, @NonNull LinearLayout originalBtn,
      @NonNull AppCompatImageView originalCheckIcon, @NonNull TextView originalText,
      @NonNull TextView previewBtn) {
    this.rootView = rootView;
    this.albumDropdownList = albumDropdownList;
    this.albumDropdownMask = albumDropdownMask;
    this.albumDropdownTopShadow = albumDropdownTopShadow;
    this.albumSelectorArrow = albumSelectorArrow;
    this.albumSelectorContainer = albumSelectorContainer;
    this.albumSelectorText = albumSelectorText;
    this.closeBtn = closeBtn;
    this.completeBtn = completeBtn;
    this.imageRecyclerView = imageRecyclerView;
    this.originalBtn = originalBtn;
    this.originalCheckIcon = originalCheckIcon;
    this.originalText = originalText;
    this.previewBtn = previewBtn;
  }

  /**
   * Returns the same root that was passed to bind, typed as FrameLayout rather than View so
   * callers can use it without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout parameters from a
   * container.
   */
  @NonNull
  public static ActivityImagePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates activity_image_picker against parent, optionally adds the root to it, then binds.
   * With attachToParent true the parent must not be null, since addView is called on it.
   */
  @NonNull
  public static ActivityImagePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets the inflater build layout parameters from parent, and the inflater
    // then returns the layout's own root rather than parent, so bind always receives the right
    // view; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_image_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImagePickerBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id to report it.
    int id;
    // Lookups run in declaration order and stop at the first miss. With both close_btn and
    // preview_btn absent, the error names close_btn, so reordering these blocks changes which id
    // is reported.
    missingId: {
      id = R.id.album_dropdown_list;
      // findChildViewById searches the descendants of rootView and returns null when nothing
      // matches or when rootView is not a ViewGroup; either case ends in the exception below.
      RecyclerView albumDropdownList = ViewBindings.findChildViewById(rootView, id);
      if (albumDropdownList == null) {
        break missingId;
      }

      id = R.id.album_dropdown_mask;
      View albumDropdownMask = ViewBindings.findChildViewById(rootView, id);
      if (albumDropdownMask == null) {
        break missingId;
      }

      id = R.id.album_dropdown_top_shadow;
      View albumDropdownTopShadow = ViewBindings.findChildViewById(rootView, id);
      if (albumDropdownTopShadow == null) {
        break missingId;
      }

      id = R.id.album_selector_arrow;
      AppCompatImageView albumSelectorArrow = ViewBindings.findChildViewById(rootView, id);
      if (albumSelectorArrow == null) {
        break missingId;
      }

      id = R.id.album_selector_container;
      LinearLayout albumSelectorContainer = ViewBindings.findChildViewById(rootView, id);
      if (albumSelectorContainer == null) {
        break missingId;
      }

      id = R.id.album_selector_text;
      TextView albumSelectorText = ViewBindings.findChildViewById(rootView, id);
      if (albumSelectorText == null) {
        break missingId;
      }

      id = R.id.close_btn;
      AppCompatImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.complete_btn;
      TextView completeBtn = ViewBindings.findChildViewById(rootView, id);
      if (completeBtn == null) {
        break missingId;
      }

      id = R.id.image_recycler_view;
      RecyclerView imageRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (imageRecyclerView == null) {
        break missingId;
      }

      id = R.id.original_btn;
      LinearLayout originalBtn = ViewBindings.findChildViewById(rootView, id);
      if (originalBtn == null) {
        break missingId;
      }

      id = R.id.original_check_icon;
      AppCompatImageView originalCheckIcon = ViewBindings.findChildViewById(rootView, id);
      if (originalCheckIcon == null) {
        break missingId;
      }

      id = R.id.original_text;
      TextView originalText = ViewBindings.findChildViewById(rootView, id);
      if (originalText == null) {
        break missingId;
      }

      id = R.id.preview_btn;
      TextView previewBtn = ViewBindings.findChildViewById(rootView, id);
      if (previewBtn == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. The cast throws ClassCastException if
      // rootView is not a FrameLayout, even though every child was found.
      return new ActivityImagePickerBinding((FrameLayout) rootView, albumDropdownList,
          albumDropdownMask, albumDropdownTopShadow, albumSelectorArrow, albumSelectorContainer,
          albumSelectorText, closeBtn, completeBtn, imageRecyclerView, originalBtn,
          originalCheckIcon, originalText, previewBtn);
    }
    // id still holds the last id tried, which is the missing one. getResourceName turns it into a
    // full package:type/entry name, for example one ending in id/preview_btn.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here rather than returning null makes a layout without a required view fail at bind
    // time, not at the first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
