/*
 * Gives typed, non-null references to the seven views of the activity_settings_hub layout: five
 * LinearLayouts and two TextViews under a ScrollView root. bind resolves them by id in a fixed
 * order and throws on the first absent one. inflate is a thin front end that builds the tree and
 * calls bind.
 */
package kr.torlatix.callback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.callback.R;

public final class ActivitySettingsHubBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout sBg;

  /**
   * sFolder and sFolderSub are found independently, as are sModels and sModelsSub; the binding
   * does not require each TextView to sit inside its LinearLayout.
   */
  @NonNull
  public final LinearLayout sFolder;

  @NonNull
  public final TextView sFolderSub;

  @NonNull
  public final LinearLayout sModels;

  @NonNull
  public final TextView sModelsSub;

  @NonNull
  public final LinearLayout sOpus;

  @NonNull
  public final LinearLayout sStorage;

  private ActivitySettingsHubBinding(@NonNull ScrollView rootView, @NonNull LinearLayout sBg,
      @NonNull LinearLayout sFolder, @NonNull TextView sFolderSub, @NonNull LinearLayout sModels,
      @NonNull TextView sModelsSub, @NonNull LinearLayout sOpus, @NonNull LinearLayout sStorage) {
    this.rootView = rootView;
    this.sBg = sBg;
    this.sFolder = sFolder;
    this.sFolderSub = sFolderSub;
    this.sModels = sModels;
    this.sModelsSub = sModelsSub;
    this.sOpus = sOpus;
    this.sStorage = sStorage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsHubBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsHubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the ScrollView itself; attaching, if requested,
    // follows by hand.
    View root = inflater.inflate(R.layout.activity_settings_hub, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsHubBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    // With s_bg found and s_folder absent, the block exits with id equal to R.id.s_folder, and
    // s_folder_sub onward are not checked.
    missingId: {
      id = R.id.s_bg;
      LinearLayout sBg = ViewBindings.findChildViewById(rootView, id);
      if (sBg == null) {
        break missingId;
      }

      id = R.id.s_folder;
      LinearLayout sFolder = ViewBindings.findChildViewById(rootView, id);
      if (sFolder == null) {
        break missingId;
      }

      id = R.id.s_folder_sub;
      TextView sFolderSub = ViewBindings.findChildViewById(rootView, id);
      if (sFolderSub == null) {
        break missingId;
      }

      id = R.id.s_models;
      LinearLayout sModels = ViewBindings.findChildViewById(rootView, id);
      if (sModels == null) {
        break missingId;
      }

      id = R.id.s_models_sub;
      TextView sModelsSub = ViewBindings.findChildViewById(rootView, id);
      if (sModelsSub == null) {
        break missingId;
      }

      id = R.id.s_opus;
      LinearLayout sOpus = ViewBindings.findChildViewById(rootView, id);
      if (sOpus == null) {
        break missingId;
      }

      id = R.id.s_storage;
      LinearLayout sStorage = ViewBindings.findChildViewById(rootView, id);
      if (sStorage == null) {
        break missingId;
      }

      // Requires a ScrollView root; otherwise this throws ClassCastException.
      return new ActivitySettingsHubBinding((ScrollView) rootView, sBg, sFolder, sFolderSub,
          sModels, sModelsSub, sOpus, sStorage);
    }
    // Looks up the failing id's resource name for the message, for example ending in id/s_folder.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
