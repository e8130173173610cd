package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditEventEnabled(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : (Boolean) -> Unit {
    /**
     * Saves the enabled flag without calling render, so the screen is not redrawn here.
     */
    override fun invoke(it: Boolean) {
        cfg.element = cfg.element.copy(enabled = it)
        activity.eventSave(key, cfg)
    }
}
