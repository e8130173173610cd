/*
 * Sets the event title to the entered text, then saves and redraws.
 */
package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditEventTitle(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // An empty or blank string is stored as is.
        cfg.element = cfg.element.copy(title = v)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
