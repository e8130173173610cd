package kr.torlatix.callback

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityEvent3(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    /**
     * Saves notifyAfter without a redraw; the shared ref still holds the new copy afterwards.
     */
    override fun invoke(it: Boolean) {
        cfg.element = cfg.element!!.copy(notifyAfter = it)
        activity.eventSave(key, cfg)
    }
}
