package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditEventConfirmSeconds(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // confirmSeconds is stored without clamping, unlike noAnswerSec in the forward handler, which
        // stays in 0..60.
        cfg.element = cfg.element.copy(confirmSeconds = it)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
