package kr.torlatix.callback

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityForward17(
    private val c: Ref.ObjectRef<ForwardConfig>,
    private val activity: SettingsActivity,
    private val kind: String,
) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    /**
     * Only persists sendBusyMsg; no render call follows the save.
     */
    override fun invoke(it: Boolean) {
        c.element = c.element!!.copy(sendBusyMsg = it)
        activity.forwardSave(kind, c)
    }
}
