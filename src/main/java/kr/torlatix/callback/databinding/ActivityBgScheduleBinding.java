/*
 * Gives typed, non-null access to the views of the activity_bg_schedule layout: two EditText
 * fields, four Switch toggles and two Buttons under a ScrollView root. Either inflate path builds
 * the view tree and hands its root to bind. bind looks up each required id once, in a fixed order,
 * and either builds the holder or throws naming the first id it could not find. Callers then read
 * the public final fields, and no lookup repeats after construction.
 */
package kr.torlatix.callback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.callback.R;

public final class ActivityBgScheduleBinding implements ViewBinding {
  /**
   * Private, so the root is reached only through getRoot, typed as the ScrollView that bind cast
   * it to.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText bgBattery;

  @NonNull
  public final Switch bgCharging;

  @NonNull
  public final Switch bgEnabled;

  @NonNull
  public final Switch bgIdle;

  @NonNull
  public final EditText bgInterval;

  @NonNull
  public final Button bgRunNow;

  @NonNull
  public final Button bgSave;

  @NonNull
  public final Switch bgWifi;

  /**
   * Private, so every instance comes from bind, which has already checked each argument for null.
   */
  private ActivityBgScheduleBinding(@NonNull ScrollView rootView, @NonNull EditText bgBattery,
      @NonNull Switch bgCharging, @NonNull Switch bgEnabled, @NonNull Switch bgIdle,
      @NonNull EditText bgInterval, @NonNull Button bgRunNow, @NonNull Button bgSave,
      @NonNull Switch bgWifi) {
    this.rootView = rootView;
    this.bgBattery = bgBattery;
    this.bgCharging = bgCharging;
    this.bgEnabled = bgEnabled;
    this.bgIdle = bgIdle;
    this.bgInterval = bgInterval;
    this.bgRunNow = bgRunNow;
    this.bgSave = bgSave;
    this.bgWifi = bgWifi;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBgScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBgScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout root. Passing true
    // would make LayoutInflater return the parent, and bind would search from the wrong view. The
    // parent is still passed so the root takes its layout params from it.
    View root = inflater.inflate(R.layout.activity_bg_schedule, parent, false);
    // A true flag needs a non-null parent, because the add goes through it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBgScheduleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.bg_battery;
      EditText bgBattery = ViewBindings.findChildViewById(rootView, id);
      if (bgBattery == null) {
        break missingId;
      }

      id = R.id.bg_charging;
      Switch bgCharging = ViewBindings.findChildViewById(rootView, id);
      if (bgCharging == null) {
        break missingId;
      }

      id = R.id.bg_enabled;
      Switch bgEnabled = ViewBindings.findChildViewById(rootView, id);
      if (bgEnabled == null) {
        break missingId;
      }

      id = R.id.bg_idle;
      Switch bgIdle = ViewBindings.findChildViewById(rootView, id);
      if (bgIdle == null) {
        break missingId;
      }

      id = R.id.bg_interval;
      EditText bgInterval = ViewBindings.findChildViewById(rootView, id);
      if (bgInterval == null) {
        break missingId;
      }

      id = R.id.bg_run_now;
      Button bgRunNow = ViewBindings.findChildViewById(rootView, id);
      if (bgRunNow == null) {
        break missingId;
      }

      id = R.id.bg_save;
      Button bgSave = ViewBindings.findChildViewById(rootView, id);
      if (bgSave == null) {
        break missingId;
      }

      id = R.id.bg_wifi;
      Switch bgWifi = ViewBindings.findChildViewById(rootView, id);
      if (bgWifi == null) {
        break missingId;
      }

      // The cast runs only after all eight lookups succeed, so a root that is not a ScrollView
      // fails with ClassCastException rather than the missing-view error.
      return new ActivityBgScheduleBinding((ScrollView) rootView, bgBattery, bgCharging, bgEnabled,
          bgIdle, bgInterval, bgRunNow, bgSave, bgWifi);
    }
    // getResourceName gives the package:type/entry form, so a missing bg_wifi is reported with a
    // name ending in id/bg_wifi.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
