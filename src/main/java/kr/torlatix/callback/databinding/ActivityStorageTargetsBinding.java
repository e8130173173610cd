/*
 * Gives typed, non-null references to the three views of the activity_storage_targets layout under
 * a LinearLayout root. inflate builds the tree and calls bind. bind checks st_add, st_backup and
 * st_list in that order and constructs the instance only if all three are found.
 */
package kr.torlatix.callback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.callback.R;

public final class ActivityStorageTargetsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button stAdd;

  @NonNull
  public final Button stBackup;

  @NonNull
  public final LinearLayout stList;

  private ActivityStorageTargetsBinding(@NonNull LinearLayout rootView, @NonNull Button stAdd,
      @NonNull Button stBackup, @NonNull LinearLayout stList) {
    this.rootView = rootView;
    this.stAdd = stAdd;
    this.stBackup = stBackup;
    this.stList = stList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStorageTargetsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStorageTargetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the LinearLayout root as the return value; parent only supplies layout params
    // until the explicit addView.
    View root = inflater.inflate(R.layout.activity_storage_targets, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStorageTargetsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    // If rootView is a plain View rather than a ViewGroup, every lookup returns null, so the first
    // one, st_add, is the id reported.
    missingId: {
      id = R.id.st_add;
      Button stAdd = ViewBindings.findChildViewById(rootView, id);
      if (stAdd == null) {
        break missingId;
      }

      id = R.id.st_backup;
      Button stBackup = ViewBindings.findChildViewById(rootView, id);
      if (stBackup == null) {
        break missingId;
      }

      id = R.id.st_list;
      LinearLayout stList = ViewBindings.findChildViewById(rootView, id);
      if (stList == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ActivityStorageTargetsBinding((LinearLayout) rootView, stAdd, stBackup, stList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
