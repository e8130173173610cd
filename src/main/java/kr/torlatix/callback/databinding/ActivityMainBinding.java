/*
 * Gives typed, non-null access to the views of the activity_main layout. Its ScrollView root holds
 * a LinearLayout, an ImageView, a ProgressBar, a MaterialButton and four TextViews. inflate
 * creates the view tree and passes its root to bind, which resolves every required id once, in the
 * order listed. bind either returns a holder whose public final fields point at those views or
 * throws naming the first id it could not find. Holders are built only through bind, so each field
 * is set exactly once.
 */
package kr.torlatix.callback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import kr.torlatix.callback.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout featureList;

  @NonNull
  public final TextView headerSummary;

  @NonNull
  public final ImageView menuBtn;

  @NonNull
  public final ProgressBar usageBar;

  @NonNull
  public final TextView usageText;

  @NonNull
  public final TextView usageUntil;

  @NonNull
  public final TextView versionBadge;

  @NonNull
  public final MaterialButton watchAdBtn;

  /**
   * Stores references only; no lookup or check happens here, because bind has already done both.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull LinearLayout featureList,
      @NonNull TextView headerSummary, @NonNull ImageView menuBtn, @NonNull ProgressBar usageBar,
      @NonNull TextView usageText, @NonNull TextView usageUntil, @NonNull TextView versionBadge,
      @NonNull MaterialButton watchAdBtn) {
    this.rootView = rootView;
    this.featureList = featureList;
    this.headerSummary = headerSummary;
    this.menuBtn = menuBtn;
    this.usageBar = usageBar;
    this.usageText = usageText;
    this.usageUntil = usageUntil;
    this.versionBadge = versionBadge;
    this.watchAdBtn = watchAdBtn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is not attached and gets no layout params from a container; the
    // caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root itself and not the parent,
    // which is what bind must search from and cast.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.featureList;
      // findChildViewById searches the root's hierarchy and returns null when no view has the id.
      // A view of another type fails at this assignment with ClassCastException and never reaches
      // the null check.
      LinearLayout featureList = ViewBindings.findChildViewById(rootView, id);
      if (featureList == null) {
        break missingId;
      }

      id = R.id.headerSummary;
      TextView headerSummary = ViewBindings.findChildViewById(rootView, id);
      if (headerSummary == null) {
        break missingId;
      }

      id = R.id.menuBtn;
      ImageView menuBtn = ViewBindings.findChildViewById(rootView, id);
      if (menuBtn == null) {
        break missingId;
      }

      id = R.id.usageBar;
      ProgressBar usageBar = ViewBindings.findChildViewById(rootView, id);
      if (usageBar == null) {
        break missingId;
      }

      id = R.id.usageText;
      TextView usageText = ViewBindings.findChildViewById(rootView, id);
      if (usageText == null) {
        break missingId;
      }

      id = R.id.usageUntil;
      TextView usageUntil = ViewBindings.findChildViewById(rootView, id);
      if (usageUntil == null) {
        break missingId;
      }

      id = R.id.versionBadge;
      TextView versionBadge = ViewBindings.findChildViewById(rootView, id);
      if (versionBadge == null) {
        break missingId;
      }

      id = R.id.watchAdBtn;
      MaterialButton watchAdBtn = ViewBindings.findChildViewById(rootView, id);
      if (watchAdBtn == null) {
        break missingId;
      }

      // The ScrollView cast comes last, so a wrong root type is reported only when every child
      // view was found.
      return new ActivityMainBinding((ScrollView) rootView, featureList, headerSummary, menuBtn,
          usageBar, usageText, usageUntil, versionBadge, watchAdBtn);
    }
    // When several views are absent, only the first in this order is named: with both usageBar and
    // watchAdBtn gone, the message ends in id/usageBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
