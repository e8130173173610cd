package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditEventBanStart(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Any HH:mm string is accepted; nothing checks it before saving.
        cfg.element = cfg.element.copy(banStart = v)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
