package kr.torlatix.callback

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityForward11Outer(
    private val activity: SettingsActivity,
    private val p: String,
    private val c: Ref.ObjectRef<ForwardConfig>,
    private val idx: Int,
    private val kind: String,
) : Lambda<Unit>(1), Function1<Int, Unit> {
    /**
     * Choice 0 opens an edit dialog prefilled with p; any other choice deletes the phone at idx.
     */
    override fun invoke(w: Int) {
        if (w == 0) Ui.phoneDialog(activity, activity.getString(R.string.fwd_target_phone), p,
            SettingsActivityForward11Inner(c, idx, activity, kind)
        ) else {
            // Edits a mutable copy, so the config's list is replaced, not changed in place.
            val l = c.element!!.targetPhones.toMutableList(); l.removeAt(idx)
            activity.forwardSetPhones(c, kind, l)
        }
    }
}
