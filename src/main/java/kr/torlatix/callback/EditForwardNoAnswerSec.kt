package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditForwardNoAnswerSec(
    private val cfg: Ref.ObjectRef<ForwardConfig>,
    private val activity: SettingsActivity,
    private val kind: String,
) : (Int) -> Unit {
    override fun invoke(v: Int) {
        // Clamped to 0..60, so 75 becomes 60 and -5 becomes 0.
        cfg.element = cfg.element.copy(noAnswerSec = v.coerceIn(0, 60))
        activity.forwardSave(kind, cfg)
        activity.render()
    }
}
