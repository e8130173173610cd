package kr.torlatix.callback

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityForward141(
    private val c: Ref.ObjectRef<ForwardConfig>,
    private val activity: SettingsActivity,
    private val kind: String,
) : Lambda<Unit>(1), Function1<Int, Unit> {
    override fun invoke(v: Int) {
        // Clamped to 0..60, so 75 becomes 60 and -5 becomes 0.
        c.element = c.element!!.copy(noAnswerSec = v.coerceIn(0, 60))
        activity.forwardSave(kind, c)
        activity.render()
    }
}
