/*
 * Gives typed, non-null references to the fourteen views of the activity_rec_process layout: text
 * views, buttons, two progress bars and a scroll view. inflate builds the tree and passes its root
 * to bind. bind resolves every id in turn and builds an instance only if none is absent, so no
 * field is ever null. Callers keep the instance and reach the views through its fields and through
 * getRoot, which returns the LinearLayout root.
 */
package kr.torlatix.callback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.torlatix.callback.R;

public final class ActivityRecProcessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pCurrent;

  @NonNull
  public final Button pLoadHigh;

  @NonNull
  public final Button pLoadLow;

  @NonNull
  public final Button pLoadMid;

  @NonNull
  public final TextView pLog;

  @NonNull
  public final ScrollView pLogScroll;

  @NonNull
  public final TextView pMetrics;

  @NonNull
  public final ProgressBar pPbQueue;

  @NonNull
  public final ProgressBar pPbStt;

  @NonNull
  public final TextView pPhase;

  @NonNull
  public final TextView pQueue;

  @NonNull
  public final TextView pRam;

  @NonNull
  public final Button pStart;

  @NonNull
  public final Button pStop;

  /**
   * Only bind calls this, after all fourteen lookups have succeeded, so each field is set once and
   * never null.
   */
  private ActivityRecProcessBinding(@NonNull LinearLayout rootView, @NonNull TextView pCurrent,
      @NonNull Button pLoadHigh, @NonNull Button pLoadLow, @NonNull Button pLoadMid,
      @NonNull TextView pLog, @NonNull ScrollView pLogScroll, @NonNull TextView pMetrics,
      @NonNull ProgressBar pPbQueue, @NonNull ProgressBar pPbStt, @NonNull TextView pPhase,
      @NonNull TextView pQueue, @NonNull TextView pRam, @NonNull Button pStart,
      @NonNull Button pStop) {
    this.rootView = rootView;
    this.pCurrent = pCurrent;
    this.pLoadHigh = pLoadHigh;
    this.pLoadLow = pLoadLow;
    this.pLoadMid = pLoadMid;
    this.pLog = pLog;
    this.pLogScroll = pLogScroll;
    this.pMetrics = pMetrics;
    this.pPbQueue = pPbQueue;
    this.pPbStt = pPbStt;
    this.pPhase = pPhase;
    this.pQueue = pQueue;
    this.pRam = pRam;
    this.pStart = pStart;
    this.pStop = pStop;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecProcessBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching, so the root gets no parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecProcessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value the layout root itself, even when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_rec_process, parent, false);
    if (attachToParent) {
      // When attachToParent is true, a null parent throws NullPointerException here before bind
      // runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecProcessBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still set.
    int id;
    // The search order decides which id is reported. If rootView is not a ViewGroup,
    // findChildViewById returns null for every id, so the first check already fails and the
    // exception names p_current.
    missingId: {
      id = R.id.p_current;
      // findChildViewById searches only below rootView, not rootView itself, and returns the first
      // match in child order if an id repeats. The result is cast to the declared type, so a view
      // of another class under this id throws ClassCastException.
      TextView pCurrent = ViewBindings.findChildViewById(rootView, id);
      if (pCurrent == null) {
        break missingId;
      }

      id = R.id.p_load_high;
      Button pLoadHigh = ViewBindings.findChildViewById(rootView, id);
      if (pLoadHigh == null) {
        break missingId;
      }

      id = R.id.p_load_low;
      Button pLoadLow = ViewBindings.findChildViewById(rootView, id);
      if (pLoadLow == null) {
        break missingId;
      }

      id = R.id.p_load_mid;
      Button pLoadMid = ViewBindings.findChildViewById(rootView, id);
      if (pLoadMid == null) {
        break missingId;
      }

      id = R.id.p_log;
      TextView pLog = ViewBindings.findChildViewById(rootView, id);
      if (pLog == null) {
        break missingId;
      }

      id = R.id.p_log_scroll;
      // Found by its own id like the others; nothing here checks whether pLog sits inside this
      // scroll view.
      ScrollView pLogScroll = ViewBindings.findChildViewById(rootView, id);
      if (pLogScroll == null) {
        break missingId;
      }

      id = R.id.p_metrics;
      TextView pMetrics = ViewBindings.findChildViewById(rootView, id);
      if (pMetrics == null) {
        break missingId;
      }

      id = R.id.p_pb_queue;
      ProgressBar pPbQueue = ViewBindings.findChildViewById(rootView, id);
      if (pPbQueue == null) {
        break missingId;
      }

      id = R.id.p_pb_stt;
      ProgressBar pPbStt = ViewBindings.findChildViewById(rootView, id);
      if (pPbStt == null) {
        break missingId;
      }

      id = R.id.p_phase;
      TextView pPhase = ViewBindings.findChildViewById(rootView, id);
      if (pPhase == null) {
        break missingId;
      }

      id = R.id.p_queue;
      TextView pQueue = ViewBindings.findChildViewById(rootView, id);
      if (pQueue == null) {
        break missingId;
      }

      id = R.id.p_ram;
      TextView pRam = ViewBindings.findChildViewById(rootView, id);
      if (pRam == null) {
        break missingId;
      }

      id = R.id.p_start;
      Button pStart = ViewBindings.findChildViewById(rootView, id);
      if (pStart == null) {
        break missingId;
      }

      id = R.id.p_stop;
      Button pStop = ViewBindings.findChildViewById(rootView, id);
      if (pStop == null) {
        break missingId;
      }

      // The cast needs the root to be a LinearLayout; otherwise it throws ClassCastException.
      return new ActivityRecProcessBinding((LinearLayout) rootView, pCurrent, pLoadHigh, pLoadLow,
          pLoadMid, pLog, pLogScroll, pMetrics, pPbQueue, pPbStt, pPhase, pQueue, pRam, pStart,
          pStop);
    }
    // Converts the failing int id to its package:type/entry resource name for the message, for
    // example ending in id/p_pb_stt.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
