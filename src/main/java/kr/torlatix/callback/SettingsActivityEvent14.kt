package kr.torlatix.callback

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityEvent14(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        // Throws if the config was never set; the copy keeps every other field unchanged.
        cfg.element = cfg.element!!.copy(receiveCompleted = it)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
