package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditEventConfirmBefore(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // The copy keeps every other field; render shows or hides the confirm-seconds row.
        cfg.element = cfg.element.copy(confirmBefore = it)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
