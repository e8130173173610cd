/*
 * Holds typed references to the storage-edit dialog's views: a scroll view root and eight
 * children, namely six text fields, a result label and a spinner. The inflate methods build the
 * root from the dialog_storage_edit layout and pass it to bind, which finds each child by ID and
 * builds the binding only if all of them exist. Callers then read the public fields directly and
 * use getRoot to place the whole form in a dialog.
 */
package kr.torlatix.callback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.callback.R;

public final class DialogStorageEditBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText dHost;

  @NonNull
  public final EditText dLabel;

  @NonNull
  public final EditText dPass;

  @NonNull
  public final EditText dPath;

  @NonNull
  public final EditText dPort;

  @NonNull
  public final TextView dResult;

  @NonNull
  public final Spinner dType;

  @NonNull
  public final EditText dUser;

  private DialogStorageEditBinding(@NonNull ScrollView rootView, @NonNull EditText dHost,
      @NonNull EditText dLabel, @NonNull EditText dPass, @NonNull EditText dPath,
      @NonNull EditText dPort, @NonNull TextView dResult, @NonNull Spinner dType,
      @NonNull EditText dUser) {
    this.rootView = rootView;
    this.dHost = dHost;
    this.dLabel = dLabel;
    this.dPass = dPass;
    this.dPath = dPath;
    this.dPort = dPort;
    this.dResult = dResult;
    this.dType = dType;
    this.dUser = dUser;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same view passed to the constructor, which bind takes from the inflated layout
    // root.
    return rootView;
  }

  @NonNull
  public static DialogStorageEditBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's own layout_ attributes have no container to resolve against
    // when inflating.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStorageEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the call return the layout root rather than the
    // parent. Attaching then happens through addView, which requires a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_storage_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStorageEditBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first one missing is reported below.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding that view's ID, so
    // the constructor is skipped and control falls through to the exception.
    missingId: {
      id = R.id.d_host;
      EditText dHost = ViewBindings.findChildViewById(rootView, id);
      if (dHost == null) {
        break missingId;
      }

      id = R.id.d_label;
      EditText dLabel = ViewBindings.findChildViewById(rootView, id);
      if (dLabel == null) {
        break missingId;
      }

      id = R.id.d_pass;
      EditText dPass = ViewBindings.findChildViewById(rootView, id);
      if (dPass == null) {
        break missingId;
      }

      id = R.id.d_path;
      EditText dPath = ViewBindings.findChildViewById(rootView, id);
      if (dPath == null) {
        break missingId;
      }

      id = R.id.d_port;
      EditText dPort = ViewBindings.findChildViewById(rootView, id);
      if (dPort == null) {
        break missingId;
      }

      id = R.id.d_result;
      TextView dResult = ViewBindings.findChildViewById(rootView, id);
      if (dResult == null) {
        break missingId;
      }

      id = R.id.d_type;
      Spinner dType = ViewBindings.findChildViewById(rootView, id);
      if (dType == null) {
        break missingId;
      }

      id = R.id.d_user;
      EditText dUser = ViewBindings.findChildViewById(rootView, id);
      if (dUser == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ScrollView; any other root type throws
      // ClassCastException here.
      return new DialogStorageEditBinding((ScrollView) rootView, dHost, dLabel, dPass, dPath, dPort,
          dResult, dType, dUser);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, such as one ending in
    // id/d_port, so the message names the missing widget.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
