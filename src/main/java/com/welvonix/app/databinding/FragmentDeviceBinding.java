/*
 * Binds the fragment_device layout to typed view references. The inflate overloads build the view
 * tree from R.layout.fragment_device and hand its root to bind. bind looks up 49 required
 * descendants by id, casts the root to ConstraintLayout and passes everything to the private
 * constructor. A binding exists only when every lookup succeeded, so each field can be final and
 * @NonNull. If an id is absent, bind stops at the first miss in lookup order and throws a
 * NullPointerException naming that resource. The object keeps no state beyond these view
 * references.
 */
package com.welvonix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvonix.app.R;
import com.welvonix.app.components.ButtonView;

import org.libpag.PAGView;

public final class FragmentDeviceBinding implements ViewBinding {
  /**
   * The layout's top-level view is kept private and exposed only through getRoot, which returns
   * exactly the view bind was given.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below is assigned once in the constructor from a successful lookup in bind,
   * so it is never null while the binding exists. Its declared type is what findChildViewById's
   * generic result is assigned to, so a view of an incompatible class under that id makes bind
   * throw ClassCastException.
   */
  @NonNull
  public final ButtonView btnAdd;

  @NonNull
  public final ButtonView btnCamera;

  @NonNull
  public final ButtonView btnChange;

  @NonNull
  public final ButtonView btnListAdd;

  @NonNull
  public final ButtonView btnSetting;

  @NonNull
  public final ConstraintLayout clControl;

  @NonNull
  public final ConstraintLayout clList;

  @NonNull
  public final ConstraintLayout clSearch;

  @NonNull
  public final PAGView detailPagOverlay;

  /**
   * Typed as plain View, like searchHeader and view, so only the base View API is reachable
   * without a cast.
   */
  @NonNull
  public final View detailScrollBottom;

  @NonNull
  public final LinearLayout detailTemp1;

  @NonNull
  public final LinearLayout detailTemp2;

  @NonNull
  public final LinearLayout detailTemp3;

  @NonNull
  public final LinearLayout detailTempsContainer;

  /**
   * deviceDemoList and deviceList are two separately bound RecyclerViews. Nothing here sets an
   * adapter or layout manager on either; the caller has to do that.
   */
  @NonNull
  public final RecyclerView deviceDemoList;

  @NonNull
  public final RecyclerView deviceList;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final ImageView ivCamera;

  @NonNull
  public final ImageView ivChange;

  @NonNull
  public final ImageView ivControlDeviceVisual;

  @NonNull
  public final ImageView ivMenuMore;

  @NonNull
  public final LinearLayout lineSwitchContainer;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final LinearLayout llMore;

  @NonNull
  public final LinearLayout llSearchAddDevice;

  @NonNull
  public final LinearLayout menuContainer;

  @NonNull
  public final FrameLayout offlineMask;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final LinearLayout ring1;

  @NonNull
  public final LinearLayout ring2;

  @NonNull
  public final LinearLayout ring3;

  @NonNull
  public final LinearLayout rowSwitchContainer;

  @NonNull
  public final NestedScrollView scrollView3;

  @NonNull
  public final View searchHeader;

  @NonNull
  public final LinearLayout seekbarContainer;

  @NonNull
  public final LinearLayout topBarContainer;

  @NonNull
  public final LinearLayout topListBarContainer;

  @NonNull
  public final TextView tvCamera;

  @NonNull
  public final TextView tvControlDeviceName;

  @NonNull
  public final TextView tvDetailTempLabel1;

  @NonNull
  public final TextView tvDetailTempLabel2;

  @NonNull
  public final TextView tvDetailTempLabel3;

  @NonNull
  public final TextView tvDetailTempValue1;

  @NonNull
  public final TextView tvDetailTempValue2;

  @NonNull
  public final TextView tvDetailTempValue3;

  @NonNull
  public final TextView tvOfflineMaskDesc;

  @NonNull
  public final TextView tvOfflineMaskTitle;

  /**
   * The field name comes from the layout id R.id.view. It is a different view from the rootView
   * returned by getRoot.
   */
  @NonNull
  public final View view;

  @NonNull
  public final LinearLayout wineContainer;

  /**
   * The constructor is private, so bind is the only way to create a binding, and every argument
   * has been null-checked first. Many parameters share a type, so the argument order in bind's
   * final return must match this parameter order exactly; a swap would still compile.
   */
  private FragmentDeviceBinding(@NonNull ConstraintLayout rootView, @NonNull ButtonView btnAdd,
      @NonNull ButtonView btnCamera, @NonNull ButtonView btnChange, @NonNull ButtonView btnListAdd,
      @NonNull ButtonView btnSetting, @NonNull ConstraintLayout clControl,
      @NonNull ConstraintLayout clList, @NonNull ConstraintLayout clSearch,
      @NonNull PAGView detailPagOverlay, @NonNull View detailScrollBottom,
      @NonNull LinearLayout detailTemp1, @NonNull LinearLayout detailTemp2,
      @NonNull LinearLayout detailTemp3, @NonNull LinearLayout detailTempsContainer,
      @NonNull RecyclerView deviceDemoList, @NonNull RecyclerView deviceList,
      @NonNull LinearLayout emptyView, @NonNull ImageView ivCamera, @NonNull ImageView ivChange,
      @NonNull ImageView ivControlDeviceVisual, @NonNull ImageView ivMenuMore,
      @NonNull LinearLayout lineSwitchContainer, @NonNull LinearLayout llContent,
      @NonNull LinearLayout llMore, @NonNull LinearLayout llSearchAddDevice,
      @NonNull LinearLayout menuContainer, @NonNull FrameLayout offlineMask,
      @NonNull ProgressBar pbLoading, @NonNull LinearLayout ring1, @NonNull LinearLayout ring2,
      @NonNull LinearLayout ring3, @NonNull LinearLayout rowSwitchContainer,
      @NonNull NestedScrollView scrollView3, @NonNull View searchHeader,
      @NonNull LinearLayout seekbarContainer, @NonNull LinearLayout topBarContainer,
      @NonNull LinearLayout topListBarContainer, @NonNull TextView tvCamera,
      @NonNull TextView tvControlDeviceName, @NonNull TextView tvDetailTempLabel1,
      @NonNull TextView tvDetailTempLabel2, @NonNull TextView tvDetailTempLabel3,
      @NonNull TextView tvDetailTempValue1, @NonNull TextView tvDetailTempValue2,
      @NonNull TextView tvDetailTempValue3, @NonNull TextView tvOfflineMaskDesc,
      @NonNull TextView tvOfflineMaskTitle, @NonNull View view,
      @NonNull LinearLayout wineContainer) {
    // Only assignments happen here; the constructor neither inflates nor looks anything up.
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnCamera = btnCamera;
    this.btnChange = btnChange;
    this.btnListAdd = btnListAdd;
    this.btnSetting = btnSetting;
    this.clControl = clControl;
    this.clList = clList;
    this.clSearch = clSearch;
    this.detailPagOverlay = detailPagOverlay;
    this.detailScrollBottom = detailScrollBottom;
    this.detailTemp1 = detailTemp1;
    this.detailTemp2 = detailTemp2;
    this.detailTemp3 = detailTemp3;
    this.detailTempsContainer = detailTempsContainer;
    this.deviceDemoList = deviceDemoList;
    this.deviceList = deviceList;
    this.emptyView = emptyView;
    this.ivCamera = ivCamera;
    this.ivChange = ivChange;
    this.ivControlDeviceVisual = ivControlDeviceVisual;
    this.ivMenuMore = ivMenuMore;
    this.lineSwitchContainer = lineSwitchContainer;
    this.llContent = llContent;
    this.llMore = llMore;
    this.llSearchAddDevice = llSearchAddDevice;
    this.menuContainer = menuContainer;
    this.offlineMask = offlineMask;
    this.pbLoading = pbLoading;
    this.ring1 = ring1;
    this.ring2 = ring2;
    this.ring3 = ring3;
    this.rowSwitchContainer = rowSwitchContainer;
    this.scrollView3 = scrollView3;
    this.searchHeader = searchHeader;
    this.seekbarContainer = seekbarContainer;
    this.topBarContainer = topBarContainer;
    this.topListBarContainer = topListBarContainer;
    this.tvCamera = tvCamera;
    this.tvControlDeviceName = tvControlDeviceName;
    this.tvDetailTempLabel1 = tvDetailTempLabel1;
    this.tvDetailTempLabel2 = tvDetailTempLabel2;
    this.tvDetailTempLabel3 = tvDetailTempLabel3;
    this.tvDetailTempValue1 = tvDetailTempValue1;
    this.tvDetailTempValue2 = tvDetailTempValue2;
    this.tvDetailTempValue3 = tvDetailTempValue3;
    this.tvOfflineMaskDesc = tvOfflineMaskDesc;
    this.tvOfflineMaskTitle = tvOfflineMaskTitle;
    this.view = view;
    this.wineContainer = wineContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This is the same object bind received, so its parent is whatever inflate attached it to, or
    // none.
    return rootView;
  }

  @NonNull
  public static FragmentDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false means the root element's layout params get no parent
    // to be built against, and the view is added nowhere. The caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The inflater can still use a non-null parent to build the
    // root's layout params, but it returns the inflated root itself rather than parent; attaching
    // is done explicitly below.
    View root = inflater.inflate(R.layout.fragment_device, parent, false);
    // When attachToParent is true, parent must be non-null, because parent.addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind searches from the newly inflated root, not from parent, so the result is the same
    // whether or not addView ran.
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. It is written before each findChildViewById call, so
    // after a break it names exactly the view that was not found.
    int id;
    // This labeled block is a single failure exit: every null lookup breaks to the error path
    // after it. The only normal exit is the return at its end, so no code after the block ever
    // sees a partly built binding.
    missingId: {
      id = R.id.btn_add;
      // findChildViewById returns null when no view under rootView carries the id. Lookups run in
      // field order and stop at the first miss, so one call reports only the first missing id in
      // this order.
      ButtonView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btn_camera;
      ButtonView btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btn_change;
      ButtonView btnChange = ViewBindings.findChildViewById(rootView, id);
      if (btnChange == null) {
        break missingId;
      }

      id = R.id.btn_list_add;
      ButtonView btnListAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnListAdd == null) {
        break missingId;
      }

      id = R.id.btn_setting;
      ButtonView btnSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnSetting == null) {
        break missingId;
      }

      id = R.id.cl_control;
      ConstraintLayout clControl = ViewBindings.findChildViewById(rootView, id);
      if (clControl == null) {
        break missingId;
      }

      id = R.id.cl_list;
      ConstraintLayout clList = ViewBindings.findChildViewById(rootView, id);
      if (clList == null) {
        break missingId;
      }

      id = R.id.cl_search;
      ConstraintLayout clSearch = ViewBindings.findChildViewById(rootView, id);
      if (clSearch == null) {
        break missingId;
      }

      // The same find-then-break step repeats for every id. Adding a required view means adding a
      // step here, a constructor parameter and a field, kept in matching order.
      id = R.id.detail_pag_overlay;
      PAGView detailPagOverlay = ViewBindings.findChildViewById(rootView, id);
      if (detailPagOverlay == null) {
        break missingId;
      }

      id = R.id.detail_scroll_bottom;
      View detailScrollBottom = ViewBindings.findChildViewById(rootView, id);
      if (detailScrollBottom == null) {
        break missingId;
      }

      id = R.id.detail_temp_1;
      LinearLayout detailTemp1 = ViewBindings.findChildViewById(rootView, id);
      if (detailTemp1 == null) {
        break missingId;
      }

      id = R.id.detail_temp_2;
      LinearLayout detailTemp2 = ViewBindings.findChildViewById(rootView, id);
      if (detailTemp2 == null) {
        break missingId;
      }

      id = R.id.detail_temp_3;
      LinearLayout detailTemp3 = ViewBindings.findChildViewById(rootView, id);
      if (detailTemp3 == null) {
        break missingId;
      }

      id = R.id.detail_temps_container;
      LinearLayout detailTempsContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailTempsContainer == null) {
        break missingId;
      }

      id = R.id.device_demo_list;
      RecyclerView deviceDemoList = ViewBindings.findChildViewById(rootView, id);
      if (deviceDemoList == null) {
        break missingId;
      }

      id = R.id.device_list;
      RecyclerView deviceList = ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.iv_camera;
      ImageView ivCamera = ViewBindings.findChildViewById(rootView, id);
      if (ivCamera == null) {
        break missingId;
      }

      id = R.id.iv_change;
      ImageView ivChange = ViewBindings.findChildViewById(rootView, id);
      if (ivChange == null) {
        break missingId;
      }

      id = R.id.iv_control_device_visual;
      ImageView ivControlDeviceVisual = ViewBindings.findChildViewById(rootView, id);
      if (ivControlDeviceVisual == null) {
        break missingId;
      }

      id = R.id.iv_menu_more;
      ImageView ivMenuMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMenuMore == null) {
        break missingId;
      }

      id = R.id.line_switch_container;
      LinearLayout lineSwitchContainer = ViewBindings.findChildViewById(rootView, id);
      if (lineSwitchContainer == null) {
        break missingId;
      }

      id = R.id.ll_content;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.ll_more;
      LinearLayout llMore = ViewBindings.findChildViewById(rootView, id);
      if (llMore == null) {
        break missingId;
      }

      id = R.id.ll_search_add_device;
      LinearLayout llSearchAddDevice = ViewBindings.findChildViewById(rootView, id);
      if (llSearchAddDevice == null) {
        break missingId;
      }

      id = R.id.menu_container;
      LinearLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuContainer == null) {
        break missingId;
      }

      id = R.id.offline_mask;
      FrameLayout offlineMask = ViewBindings.findChildViewById(rootView, id);
      if (offlineMask == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.ring1;
      LinearLayout ring1 = ViewBindings.findChildViewById(rootView, id);
      if (ring1 == null) {
        break missingId;
      }

      id = R.id.ring2;
      LinearLayout ring2 = ViewBindings.findChildViewById(rootView, id);
      if (ring2 == null) {
        break missingId;
      }

      id = R.id.ring3;
      LinearLayout ring3 = ViewBindings.findChildViewById(rootView, id);
      if (ring3 == null) {
        break missingId;
      }

      id = R.id.row_switch_container;
      LinearLayout rowSwitchContainer = ViewBindings.findChildViewById(rootView, id);
      if (rowSwitchContainer == null) {
        break missingId;
      }

      id = R.id.scrollView3;
      NestedScrollView scrollView3 = ViewBindings.findChildViewById(rootView, id);
      if (scrollView3 == null) {
        break missingId;
      }

      id = R.id.search_header;
      View searchHeader = ViewBindings.findChildViewById(rootView, id);
      if (searchHeader == null) {
        break missingId;
      }

      id = R.id.seekbar_container;
      LinearLayout seekbarContainer = ViewBindings.findChildViewById(rootView, id);
      if (seekbarContainer == null) {
        break missingId;
      }

      id = R.id.top_bar_container;
      LinearLayout topBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (topBarContainer == null) {
        break missingId;
      }

      id = R.id.top_list_bar_container;
      LinearLayout topListBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (topListBarContainer == null) {
        break missingId;
      }

      id = R.id.tv_camera;
      TextView tvCamera = ViewBindings.findChildViewById(rootView, id);
      if (tvCamera == null) {
        break missingId;
      }

      id = R.id.tv_control_device_name;
      TextView tvControlDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvControlDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_detail_temp_label_1;
      TextView tvDetailTempLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTempLabel1 == null) {
        break missingId;
      }

      id = R.id.tv_detail_temp_label_2;
      TextView tvDetailTempLabel2 = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTempLabel2 == null) {
        break missingId;
      }

      id = R.id.tv_detail_temp_label_3;
      TextView tvDetailTempLabel3 = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTempLabel3 == null) {
        break missingId;
      }

      id = R.id.tv_detail_temp_value_1;
      TextView tvDetailTempValue1 = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTempValue1 == null) {
        break missingId;
      }

      id = R.id.tv_detail_temp_value_2;
      TextView tvDetailTempValue2 = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTempValue2 == null) {
        break missingId;
      }

      id = R.id.tv_detail_temp_value_3;
      TextView tvDetailTempValue3 = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTempValue3 == null) {
        break missingId;
      }

      id = R.id.tv_offline_mask_desc;
      TextView tvOfflineMaskDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvOfflineMaskDesc == null) {
        break missingId;
      }

      id = R.id.tv_offline_mask_title;
      TextView tvOfflineMaskTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOfflineMaskTitle == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // This is the last required lookup; reaching the return below means all 49 views were found.
      id = R.id.wine_container;
      LinearLayout wineContainer = ViewBindings.findChildViewById(rootView, id);
      if (wineContainer == null) {
        break missingId;
      }

      // rootView is cast to ConstraintLayout only here, after every lookup succeeded. A root of
      // another type therefore surfaces as ClassCastException, not as the missing-id error.
      return new FragmentDeviceBinding((ConstraintLayout) rootView, btnAdd, btnCamera, btnChange,
          btnListAdd, btnSetting, clControl, clList, clSearch, detailPagOverlay, detailScrollBottom,
          detailTemp1, detailTemp2, detailTemp3, detailTempsContainer, deviceDemoList, deviceList,
          emptyView, ivCamera, ivChange, ivControlDeviceVisual, ivMenuMore, lineSwitchContainer,
          llContent, llMore, llSearchAddDevice, menuContainer, offlineMask, pbLoading, ring1, ring2,
          ring3, rowSwitchContainer, scrollView3, searchHeader, seekbarContainer, topBarContainer,
          topListBarContainer, tvCamera, tvControlDeviceName, tvDetailTempLabel1,
          tvDetailTempLabel2, tvDetailTempLabel3, tvDetailTempValue1, tvDetailTempValue2,
          tvDetailTempValue3, tvOfflineMaskDesc, tvOfflineMaskTitle, view, wineContainer);
    }
    // Reached only through a break. getResourceName turns the stored integer id into its full
    // resource name, of the form package:type/entry, so the message is readable instead of a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is returned on this path, so a caller gets either a complete binding or this
    // NullPointerException carrying the missing resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
