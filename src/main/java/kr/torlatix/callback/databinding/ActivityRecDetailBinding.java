/*
 * Gives typed, non-null access to the twenty-six views of the activity_rec_detail layout under a
 * ScrollView root. These are a Spinner, an EditText, a SeekBar, seven Buttons, twelve TextViews
 * and four LinearLayout containers. inflate turns the layout into a view tree and passes its root
 * to bind. bind checks each required id in turn and builds the holder only when all are found, so
 * a caller holding an instance can use every field without null checks. A missing view stops the
 * checks at once and surfaces as a NullPointerException naming that id.
 */
package kr.torlatix.callback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.callback.R;

public final class ActivityRecDetailBinding implements ViewBinding {
  /**
   * Returned by getRoot as a ScrollView; bind casts the root to that type before the constructor
   * runs.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Spinner dCategory;

  @NonNull
  public final Button dDeleteOriginal;

  @NonNull
  public final Button dDocShare;

  @NonNull
  public final EditText dMemo;

  @NonNull
  public final Button dMemoSave;

  @NonNull
  public final TextView dMeta;

  @NonNull
  public final TextView dName;

  @NonNull
  public final Button dPlay;

  @NonNull
  public final LinearLayout dPrevBox;

  @NonNull
  public final LinearLayout dPrevH;

  @NonNull
  public final TextView dPrevTitle;

  @NonNull
  public final Button dProcess;

  @NonNull
  public final SeekBar dSeek;

  @NonNull
  public final Button dSpdDown;

  @NonNull
  public final Button dSpdUp;

  @NonNull
  public final TextView dSpeed;

  /**
   * dSub0 through dSub4 are five separate fields bound to ids d_sub_0 to d_sub_4. They are not
   * kept in an array, so code that walks them has to name each one.
   */
  @NonNull
  public final TextView dSub0;

  @NonNull
  public final TextView dSub1;

  @NonNull
  public final TextView dSub2;

  @NonNull
  public final TextView dSub3;

  @NonNull
  public final TextView dSub4;

  /**
   * dSubBox, dPrevBox, dPrevH and dSummaryH are held as LinearLayout, so a layout change to
   * another container type breaks the lookup in bind.
   */
  @NonNull
  public final LinearLayout dSubBox;

  @NonNull
  public final TextView dSummary;

  @NonNull
  public final LinearLayout dSummaryH;

  @NonNull
  public final TextView dTime;

  @NonNull
  public final TextView dTranscript;

  /**
   * Private, with every argument already checked by bind; the constructor only copies the
   * twenty-seven references into final fields.
   */
  private ActivityRecDetailBinding(@NonNull ScrollView rootView, @NonNull Spinner dCategory,
      @NonNull Button dDeleteOriginal, @NonNull Button dDocShare, @NonNull EditText dMemo,
      @NonNull Button dMemoSave, @NonNull TextView dMeta, @NonNull TextView dName,
      @NonNull Button dPlay, @NonNull LinearLayout dPrevBox, @NonNull LinearLayout dPrevH,
      @NonNull TextView dPrevTitle, @NonNull Button dProcess, @NonNull SeekBar dSeek,
      @NonNull Button dSpdDown, @NonNull Button dSpdUp, @NonNull TextView dSpeed,
      @NonNull TextView dSub0, @NonNull TextView dSub1, @NonNull TextView dSub2,
      @NonNull TextView dSub3, @NonNull TextView dSub4, @NonNull LinearLayout dSubBox,
      @NonNull TextView dSummary, @NonNull LinearLayout dSummaryH, @NonNull TextView dTime,
      @NonNull TextView dTranscript) {
    this.rootView = rootView;
    this.dCategory = dCategory;
    this.dDeleteOriginal = dDeleteOriginal;
    this.dDocShare = dDocShare;
    this.dMemo = dMemo;
    this.dMemoSave = dMemoSave;
    this.dMeta = dMeta;
    this.dName = dName;
    this.dPlay = dPlay;
    this.dPrevBox = dPrevBox;
    this.dPrevH = dPrevH;
    this.dPrevTitle = dPrevTitle;
    this.dProcess = dProcess;
    this.dSeek = dSeek;
    this.dSpdDown = dSpdDown;
    this.dSpdUp = dSpdUp;
    this.dSpeed = dSpeed;
    this.dSub0 = dSub0;
    this.dSub1 = dSub1;
    this.dSub2 = dSub2;
    this.dSub3 = dSub3;
    this.dSub4 = dSub4;
    this.dSubBox = dSubBox;
    this.dSummary = dSummary;
    this.dSummaryH = dSummaryH;
    this.dTime = dTime;
    this.dTranscript = dTranscript;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is neither attached nor given layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout root rather than the
    // parent. bind then searches and casts that root.
    View root = inflater.inflate(R.layout.activity_rec_detail, parent, false);
    // Attaching is done by hand after inflation. A true flag therefore needs a non-null parent,
    // since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing view makes bind throw, so inflate never returns a partly bound holder.
    return bind(root);
  }

  @NonNull
  public static ActivityRecDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.d_category;
      // findChildViewById searches the root's hierarchy and yields null for an absent id. A view
      // that exists with another type throws ClassCastException at this assignment instead of
      // being reported as missing.
      Spinner dCategory = ViewBindings.findChildViewById(rootView, id);
      if (dCategory == null) {
        break missingId;
      }

      id = R.id.d_delete_original;
      Button dDeleteOriginal = ViewBindings.findChildViewById(rootView, id);
      if (dDeleteOriginal == null) {
        break missingId;
      }

      id = R.id.d_doc_share;
      Button dDocShare = ViewBindings.findChildViewById(rootView, id);
      if (dDocShare == null) {
        break missingId;
      }

      id = R.id.d_memo;
      EditText dMemo = ViewBindings.findChildViewById(rootView, id);
      if (dMemo == null) {
        break missingId;
      }

      id = R.id.d_memo_save;
      Button dMemoSave = ViewBindings.findChildViewById(rootView, id);
      if (dMemoSave == null) {
        break missingId;
      }

      id = R.id.d_meta;
      TextView dMeta = ViewBindings.findChildViewById(rootView, id);
      if (dMeta == null) {
        break missingId;
      }

      id = R.id.d_name;
      TextView dName = ViewBindings.findChildViewById(rootView, id);
      if (dName == null) {
        break missingId;
      }

      id = R.id.d_play;
      Button dPlay = ViewBindings.findChildViewById(rootView, id);
      if (dPlay == null) {
        break missingId;
      }

      id = R.id.d_prev_box;
      LinearLayout dPrevBox = ViewBindings.findChildViewById(rootView, id);
      if (dPrevBox == null) {
        break missingId;
      }

      id = R.id.d_prev_h;
      LinearLayout dPrevH = ViewBindings.findChildViewById(rootView, id);
      if (dPrevH == null) {
        break missingId;
      }

      id = R.id.d_prev_title;
      TextView dPrevTitle = ViewBindings.findChildViewById(rootView, id);
      if (dPrevTitle == null) {
        break missingId;
      }

      id = R.id.d_process;
      Button dProcess = ViewBindings.findChildViewById(rootView, id);
      if (dProcess == null) {
        break missingId;
      }

      id = R.id.d_seek;
      SeekBar dSeek = ViewBindings.findChildViewById(rootView, id);
      if (dSeek == null) {
        break missingId;
      }

      id = R.id.d_spd_down;
      Button dSpdDown = ViewBindings.findChildViewById(rootView, id);
      if (dSpdDown == null) {
        break missingId;
      }

      id = R.id.d_spd_up;
      Button dSpdUp = ViewBindings.findChildViewById(rootView, id);
      if (dSpdUp == null) {
        break missingId;
      }

      id = R.id.d_speed;
      TextView dSpeed = ViewBindings.findChildViewById(rootView, id);
      if (dSpeed == null) {
        break missingId;
      }

      // The five d_sub ids are checked in ascending order. With d_sub_2 and d_sub_4 both absent,
      // the error names d_sub_2, and d_sub_4 is never looked up.
      id = R.id.d_sub_0;
      TextView dSub0 = ViewBindings.findChildViewById(rootView, id);
      if (dSub0 == null) {
        break missingId;
      }

      id = R.id.d_sub_1;
      TextView dSub1 = ViewBindings.findChildViewById(rootView, id);
      if (dSub1 == null) {
        break missingId;
      }

      id = R.id.d_sub_2;
      TextView dSub2 = ViewBindings.findChildViewById(rootView, id);
      if (dSub2 == null) {
        break missingId;
      }

      id = R.id.d_sub_3;
      TextView dSub3 = ViewBindings.findChildViewById(rootView, id);
      if (dSub3 == null) {
        break missingId;
      }

      id = R.id.d_sub_4;
      TextView dSub4 = ViewBindings.findChildViewById(rootView, id);
      if (dSub4 == null) {
        break missingId;
      }

      id = R.id.d_sub_box;
      LinearLayout dSubBox = ViewBindings.findChildViewById(rootView, id);
      if (dSubBox == null) {
        break missingId;
      }

      id = R.id.d_summary;
      TextView dSummary = ViewBindings.findChildViewById(rootView, id);
      if (dSummary == null) {
        break missingId;
      }

      id = R.id.d_summary_h;
      LinearLayout dSummaryH = ViewBindings.findChildViewById(rootView, id);
      if (dSummaryH == null) {
        break missingId;
      }

      id = R.id.d_time;
      TextView dTime = ViewBindings.findChildViewById(rootView, id);
      if (dTime == null) {
        break missingId;
      }

      // The last of the twenty-six checks; reaching the constructor call below means every lookup
      // returned a view.
      id = R.id.d_transcript;
      TextView dTranscript = ViewBindings.findChildViewById(rootView, id);
      if (dTranscript == null) {
        break missingId;
      }

      // The cast runs only after all lookups succeed. A root that is not a ScrollView fails with
      // ClassCastException, not with the missing-view error.
      return new ActivityRecDetailBinding((ScrollView) rootView, dCategory, dDeleteOriginal,
          dDocShare, dMemo, dMemoSave, dMeta, dName, dPlay, dPrevBox, dPrevH, dPrevTitle, dProcess,
          dSeek, dSpdDown, dSpdUp, dSpeed, dSub0, dSub1, dSub2, dSub3, dSub4, dSubBox, dSummary,
          dSummaryH, dTime, dTranscript);
    }
    // id still holds the value from the failed check. getResourceName turns it into
    // package:type/entry form, so an absent d_transcript yields a message ending in
    // id/d_transcript.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
