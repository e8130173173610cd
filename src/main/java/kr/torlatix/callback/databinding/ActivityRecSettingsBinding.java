/*
 * Gives typed, non-null references to the views of the activity_rec_settings layout, whose root is
 * a ScrollView. inflate produces the tree, and bind resolves the nine required children by id in a
 * fixed order, throwing and naming the first absent one. Only when all are found does the private
 * constructor fill the public final fields. getRoot returns the ScrollView.
 */
package kr.torlatix.callback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.callback.R;

public final class ActivityRecSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button bBatch;

  /**
   * br16, br24 and br32 are each found by their own id anywhere under the root; nothing here ties
   * them to rgBitrate, so their membership in the group rests on the layout alone.
   */
  @NonNull
  public final RadioButton br16;

  @NonNull
  public final RadioButton br24;

  @NonNull
  public final RadioButton br32;

  @NonNull
  public final RadioGroup rgBitrate;

  @NonNull
  public final Switch sDelete;

  @NonNull
  public final Switch sEnabled;

  @NonNull
  public final TextView tBatchStatus;

  @NonNull
  public final TextView tCandidates;

  private ActivityRecSettingsBinding(@NonNull ScrollView rootView, @NonNull Button bBatch,
      @NonNull RadioButton br16, @NonNull RadioButton br24, @NonNull RadioButton br32,
      @NonNull RadioGroup rgBitrate, @NonNull Switch sDelete, @NonNull Switch sEnabled,
      @NonNull TextView tBatchStatus, @NonNull TextView tCandidates) {
    this.rootView = rootView;
    this.bBatch = bBatch;
    this.br16 = br16;
    this.br24 = br24;
    this.br32 = br32;
    this.rgBitrate = rgBitrate;
    this.sDelete = sDelete;
    this.sEnabled = sEnabled;
    this.tBatchStatus = tBatchStatus;
    this.tCandidates = tCandidates;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving the ScrollView without parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the ScrollView itself is returned; the attach step below is done
    // by hand with addView.
    View root = inflater.inflate(R.layout.activity_rec_settings, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    // A ScrollView may hold only one direct child, so each lookup here searches that child's
    // subtree. The first id not found there ends the block and is the one reported.
    missingId: {
      id = R.id.b_batch;
      Button bBatch = ViewBindings.findChildViewById(rootView, id);
      if (bBatch == null) {
        break missingId;
      }

      id = R.id.br16;
      RadioButton br16 = ViewBindings.findChildViewById(rootView, id);
      if (br16 == null) {
        break missingId;
      }

      id = R.id.br24;
      RadioButton br24 = ViewBindings.findChildViewById(rootView, id);
      if (br24 == null) {
        break missingId;
      }

      id = R.id.br32;
      RadioButton br32 = ViewBindings.findChildViewById(rootView, id);
      if (br32 == null) {
        break missingId;
      }

      id = R.id.rg_bitrate;
      RadioGroup rgBitrate = ViewBindings.findChildViewById(rootView, id);
      if (rgBitrate == null) {
        break missingId;
      }

      id = R.id.s_delete;
      Switch sDelete = ViewBindings.findChildViewById(rootView, id);
      if (sDelete == null) {
        break missingId;
      }

      id = R.id.s_enabled;
      Switch sEnabled = ViewBindings.findChildViewById(rootView, id);
      if (sEnabled == null) {
        break missingId;
      }

      id = R.id.t_batch_status;
      TextView tBatchStatus = ViewBindings.findChildViewById(rootView, id);
      if (tBatchStatus == null) {
        break missingId;
      }

      id = R.id.t_candidates;
      TextView tCandidates = ViewBindings.findChildViewById(rootView, id);
      if (tCandidates == null) {
        break missingId;
      }

      // The cast needs a ScrollView root; a different root type fails here with
      // ClassCastException.
      return new ActivityRecSettingsBinding((ScrollView) rootView, bBatch, br16, br24, br32,
          rgBitrate, sDelete, sEnabled, tBatchStatus, tCandidates);
    }
    // Turns the failing id into its resource name for the message, for example ending in
    // id/rg_bitrate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
