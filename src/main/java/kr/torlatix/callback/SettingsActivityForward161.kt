package kr.torlatix.callback

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityForward161(
    private val c: Ref.ObjectRef<ForwardConfig>,
    private val activity: SettingsActivity,
    private val kind: String,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(v: String) {
        // Assign, save and redraw run in this order, so render sees the saved copy.
        c.element = c.element!!.copy(failTransferMode = v); activity.forwardSave(kind, c); activity.render()
    }
}
