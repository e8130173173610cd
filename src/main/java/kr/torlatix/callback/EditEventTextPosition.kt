/*
 * Turns a picked index into the event text position, saves it, then redraws.
 */
package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditEventTextPosition(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        // Only index 1 means bottom; 0, 2 or -1 mean top.
        cfg.element = cfg.element.copy(textPosition = if (idx == 1) "bottom" else "top")
        activity.eventSave(key, cfg)
        activity.render()
    }
}
