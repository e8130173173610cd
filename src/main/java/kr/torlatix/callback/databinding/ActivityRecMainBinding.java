/*
 * Gives typed, non-null references to the views of the activity_rec_main layout. Both inflate
 * overloads build the view tree and pass its root to bind. bind finds each of the ten required
 * children by id and calls the private constructor only when all are present, otherwise it throws.
 * An instance therefore always has every field set, and getRoot returns the root that bind cast to
 * LinearLayout.
 */
package kr.torlatix.callback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.callback.R;

public final class ActivityRecMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnProcess;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final LinearLayout cardSetup;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout listContainer;

  @NonNull
  public final Spinner spCategory;

  @NonNull
  public final TextView tvFolder;

  @NonNull
  public final TextView tvSetupHint;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so bind is the only caller and each argument has already passed its null check.
   */
  private ActivityRecMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnProcess,
      @NonNull Button btnScan, @NonNull Button btnSettings, @NonNull LinearLayout cardSetup,
      @NonNull EditText etSearch, @NonNull LinearLayout listContainer,
      @NonNull Spinner spCategory, @NonNull TextView tvFolder, @NonNull TextView tvSetupHint,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnProcess = btnProcess;
    this.btnScan = btnScan;
    this.btnSettings = btnSettings;
    this.cardSetup = cardSetup;
    this.etSearch = etSearch;
    this.listContainer = listContainer;
    this.spCategory = spCategory;
    this.tvFolder = tvFolder;
    this.tvSetupHint = tvSetupHint;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no parent layout params and no attaching; the caller must place
    // getRoot() into a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so parent only supplies layout params and the layout's own
    // root comes back; attaching, when asked, is done next.
    View root = inflater.inflate(R.layout.activity_rec_main, parent, false);
    if (attachToParent) {
      // Requires a non-null parent; with null, addView throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    // Lookups run in this order and stop at the first null, so only the first absent view is
    // named. With btn_process found and btn_scan absent, the block exits holding R.id.btn_scan and
    // the other eight ids go unchecked.
    missingId: {
      id = R.id.btn_process;
      Button btnProcess = ViewBindings.findChildViewById(rootView, id);
      if (btnProcess == null) {
        break missingId;
      }

      id = R.id.btn_scan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.card_setup;
      LinearLayout cardSetup = ViewBindings.findChildViewById(rootView, id);
      if (cardSetup == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.list_container;
      LinearLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.sp_category;
      Spinner spCategory = ViewBindings.findChildViewById(rootView, id);
      if (spCategory == null) {
        break missingId;
      }

      id = R.id.tv_folder;
      TextView tvFolder = ViewBindings.findChildViewById(rootView, id);
      if (tvFolder == null) {
        break missingId;
      }

      id = R.id.tv_setup_hint;
      TextView tvSetupHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSetupHint == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Assumes the layout's top view is a LinearLayout; any other root type fails here with
      // ClassCastException even though every child was found.
      return new ActivityRecMainBinding((LinearLayout) rootView, btnProcess, btnScan, btnSettings,
          cardSetup, etSearch, listContainer, spCategory, tvFolder, tvSetupHint, tvStatus);
    }
    // getResourceName gives the package:type/entry form, so the message ends in something like
    // id/btn_scan rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
