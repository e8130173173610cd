package kr.torlatix.callback

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityForward15(
    private val c: Ref.ObjectRef<ForwardConfig>,
    private val activity: SettingsActivity,
    private val kind: String,
) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    /**
     * Saves ringAll without redrawing; the ref keeps the new copy for later handlers.
     */
    override fun invoke(it: Boolean) {
        c.element = c.element!!.copy(ringAll = it)
        activity.forwardSave(kind, c)
    }
}
