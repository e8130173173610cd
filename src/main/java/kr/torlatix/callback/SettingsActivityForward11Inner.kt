package kr.torlatix.callback

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityForward11Inner(
    private val c: Ref.ObjectRef<ForwardConfig>,
    private val idx: Int,
    private val activity: SettingsActivity,
    private val kind: String,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(v: String) {
        val l = c.element!!.targetPhones.toMutableList()
        // A blank entry deletes the phone at idx instead of storing it; idx must be within the
        // list, or it throws.
        if (v.isBlank()) l.removeAt(idx) else l[idx] = v
        activity.forwardSetPhones(c, kind, l)
    }
}
