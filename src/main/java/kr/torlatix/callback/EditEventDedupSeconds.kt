package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditEventDedupSeconds(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : (Long) -> Unit {
    override fun invoke(sec: Long) {
        // dedupHours is always reset to 0 here, and sec is stored as given, unchecked (0 turns dedup off).
        cfg.element = cfg.element.copy(dedupHours = 0, dedupSeconds = sec)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
