package kr.torlatix.callback

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityEvent51(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : Lambda<Unit>(1), Function1<Long, Unit> {
    override fun invoke(sec: Long) {
        // dedupHours is always reset to 0 here, and sec is stored as given, unchecked (0 turns dedup off).
        cfg.element = cfg.element!!.copy(dedupHours = 0, dedupSeconds = sec)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
