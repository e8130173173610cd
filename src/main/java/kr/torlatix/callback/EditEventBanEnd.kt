package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditEventBanEnd(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // banEnd takes the string unchanged, then the config is saved and the screen redrawn.
        cfg.element = cfg.element.copy(banEnd = v)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
