package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditEventSendMethod(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // sendMethod is written as passed; the save runs before render so the redraw sees it.
        cfg.element = cfg.element.copy(sendMethod = v)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
