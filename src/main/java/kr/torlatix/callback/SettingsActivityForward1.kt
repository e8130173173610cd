package kr.torlatix.callback

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityForward1(
    private val c: Ref.ObjectRef<ForwardConfig>,
    private val activity: SettingsActivity,
    private val kind: String,
) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    /**
     * Only saves after toggling enabled; the view is not redrawn by this handler.
     */
    override fun invoke(it: Boolean) {
        c.element = c.element!!.copy(enabled = it)
        activity.forwardSave(kind, c)
    }
}
