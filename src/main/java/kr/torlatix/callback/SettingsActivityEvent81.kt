package kr.torlatix.callback

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityEvent81(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(v: String) {
        // banEnd takes the string unchanged, then the config is saved and the screen redrawn.
        cfg.element = cfg.element!!.copy(banEnd = v)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
