package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditEventBanDays(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : (List<Int>) -> Unit {
    override fun invoke(it: List<Int>) {
        // The banned-day list replaces the old one whole; its order and duplicates are kept.
        cfg.element = cfg.element.copy(banDays = it)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
