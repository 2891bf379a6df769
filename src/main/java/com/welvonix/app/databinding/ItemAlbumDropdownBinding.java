/*
 * Binds the item_album_dropdown layout to typed fields: a LinearLayout root holding a check icon,
 * a cover image, a name label and a divider. Both inflate overloads end in bind. bind builds the
 * binding only when all four children are found; otherwise it throws, naming the first one
 * missing.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;

public final class ItemAlbumDropdownBinding implements ViewBinding {
  /**
   * Private and final; callers reach it through getRoot, and it is the same view that was passed
   * to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView albumCheckIcon;

  @NonNull
  public final ImageView albumCover;

  @NonNull
  public final TextView albumName;

  @NonNull
  public final View divider;

  private ItemAlbumDropdownBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView albumCheckIcon, @NonNull ImageView albumCover,
      @NonNull TextView albumName, @NonNull View divider) {
    this.rootView = rootView;
    this.albumCheckIcon = albumCheckIcon;
    this.albumCover = albumCover;
    this.albumName = albumName;
    this.divider = divider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumDropdownBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated detached and added afterwards, so the returned root is the item view;
   * attachToParent set to true requires a non-null parent.
   */
  @NonNull
  public static ItemAlbumDropdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_album_dropdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order check icon, cover, name, divider. If the cover and the divider were
   * both missing, only album_cover would appear in the message.
   */
  @NonNull
  public static ItemAlbumDropdownBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.album_check_icon;
      ImageView albumCheckIcon = ViewBindings.findChildViewById(rootView, id);
      if (albumCheckIcon == null) {
        break missingId;
      }

      id = R.id.album_cover;
      ImageView albumCover = ViewBindings.findChildViewById(rootView, id);
      if (albumCover == null) {
        break missingId;
      }

      id = R.id.album_name;
      TextView albumName = ViewBindings.findChildViewById(rootView, id);
      if (albumName == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // Requires rootView to be a LinearLayout, the layout's root; any other type throws
      // ClassCastException here after all lookups pass.
      return new ItemAlbumDropdownBinding((LinearLayout) rootView, albumCheckIcon, albumCover,
          albumName, divider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
