/*
 * Gives typed, non-null references to the seven views of the activity_rec_setup layout under a
 * ScrollView root. A caller either inflates a new tree or binds an existing one. bind checks each
 * id in order and throws, naming the first absent view. Otherwise it passes all seven to the
 * private constructor, so the fields are never null.
 */
package kr.torlatix.callback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.callback.R;

public final class ActivityRecSetupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnSetupGo;

  @NonNull
  public final Button btnSetupSkip;

  @NonNull
  public final ProgressBar pbSetup;

  @NonNull
  public final TextView pillStt;

  @NonNull
  public final TextView pillSum;

  @NonNull
  public final TextView tvSetupStatus;

  @NonNull
  public final TextView tvSetupTotal;

  /**
   * Reached only from bind, once every lookup has returned a view.
   */
  private ActivityRecSetupBinding(@NonNull ScrollView rootView, @NonNull Button btnSetupGo,
      @NonNull Button btnSetupSkip, @NonNull ProgressBar pbSetup, @NonNull TextView pillStt,
      @NonNull TextView pillSum, @NonNull TextView tvSetupStatus, @NonNull TextView tvSetupTotal) {
    this.rootView = rootView;
    this.btnSetupGo = btnSetupGo;
    this.btnSetupSkip = btnSetupSkip;
    this.pbSetup = pbSetup;
    this.pillStt = pillStt;
    this.pillSum = pillSum;
    this.tvSetupStatus = tvSetupStatus;
    this.tvSetupTotal = tvSetupTotal;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller must place the returned root into a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater's result the ScrollView root; parent, when given, only
    // lends its layout params.
    View root = inflater.inflate(R.layout.activity_rec_setup, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecSetupBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    // Order matters for the report. If both pill_stt and pill_sum are absent, the block exits at
    // pill_stt and the message names only that one; once pill_stt is present, a retry would then
    // name pill_sum.
    missingId: {
      id = R.id.btn_setup_go;
      Button btnSetupGo = ViewBindings.findChildViewById(rootView, id);
      if (btnSetupGo == null) {
        break missingId;
      }

      id = R.id.btn_setup_skip;
      Button btnSetupSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSetupSkip == null) {
        break missingId;
      }

      id = R.id.pb_setup;
      ProgressBar pbSetup = ViewBindings.findChildViewById(rootView, id);
      if (pbSetup == null) {
        break missingId;
      }

      id = R.id.pill_stt;
      TextView pillStt = ViewBindings.findChildViewById(rootView, id);
      if (pillStt == null) {
        break missingId;
      }

      id = R.id.pill_sum;
      TextView pillSum = ViewBindings.findChildViewById(rootView, id);
      if (pillSum == null) {
        break missingId;
      }

      id = R.id.tv_setup_status;
      TextView tvSetupStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSetupStatus == null) {
        break missingId;
      }

      id = R.id.tv_setup_total;
      TextView tvSetupTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvSetupTotal == null) {
        break missingId;
      }

      // Throws ClassCastException here if the root passed to bind is not a ScrollView.
      return new ActivityRecSetupBinding((ScrollView) rootView, btnSetupGo, btnSetupSkip, pbSetup,
          pillStt, pillSum, tvSetupStatus, tvSetupTotal);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
