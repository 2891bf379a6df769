/*
 * Binds the Wi-Fi dialog's three text fields and two button views in one step, so code reading the
 * entered name, password and alias works with typed EditText fields. inflate creates the views and
 * calls bind. bind looks up the five children and stops at the first id it cannot find, reporting
 * it by resource name. Otherwise it builds a binding whose fields are fixed from then on.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;

/**
 * Binding for R.layout.dialog_wifi: the network name, password and alias inputs and the two
 * buttons.
 */
public final class DialogWifiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View btnCancel;

  @NonNull
  public final View btnConfirm;

  /**
   * The three EditText fields are declared alphabetically by id, which says nothing about their
   * order on screen.
   */
  @NonNull
  public final EditText etInputAlias;

  @NonNull
  public final EditText etInputName;

  @NonNull
  public final EditText etInputPassword;

  /**
   * Three EditText parameters sit side by side, so swapping two at the call in bind would compile
   * and silently mislabel the inputs.
   */
  private DialogWifiBinding(@NonNull LinearLayout rootView, @NonNull View btnCancel,
      @NonNull View btnConfirm, @NonNull EditText etInputAlias, @NonNull EditText etInputName,
      @NonNull EditText etInputPassword) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.etInputAlias = etInputAlias;
    this.etInputName = etInputName;
    this.etInputPassword = etInputPassword;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWifiBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root with no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root rather than parent, while parent still
    // supplies the layout params.
    View root = inflater.inflate(R.layout.dialog_wifi, parent, false);
    // With attachToParent true, parent must not be null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWifiBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      // Checking starts with the buttons: if btn_cancel and et_input_password are both absent, the
      // error names btn_cancel.
      id = R.id.btn_cancel;
      View btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      View btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.et_input_alias;
      // The generic lookup is cast on assignment, so a non-EditText view with this id throws
      // ClassCastException here.
      EditText etInputAlias = ViewBindings.findChildViewById(rootView, id);
      if (etInputAlias == null) {
        break missingId;
      }

      id = R.id.et_input_name;
      EditText etInputName = ViewBindings.findChildViewById(rootView, id);
      if (etInputName == null) {
        break missingId;
      }

      id = R.id.et_input_password;
      EditText etInputPassword = ViewBindings.findChildViewById(rootView, id);
      if (etInputPassword == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException.
      return new DialogWifiBinding((LinearLayout) rootView, btnCancel, btnConfirm, etInputAlias,
          etInputName, etInputPassword);
    }
    // getResourceName yields package:type/name, for example com.welvonix.app:id/et_input_alias
    // when the alias field is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
