package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditEventNotifyAfter(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : (Boolean) -> Unit {
    /**
     * Saves notifyAfter without a redraw; the shared ref still holds the new copy afterwards.
     */
    override fun invoke(it: Boolean) {
        cfg.element = cfg.element.copy(notifyAfter = it)
        activity.eventSave(key, cfg)
    }
}
