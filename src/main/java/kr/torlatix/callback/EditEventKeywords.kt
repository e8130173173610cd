package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditEventKeywords(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : (List<String>) -> Unit {
    /**
     * The new list is stored as given, so an empty list clears all keywords.
     */
    override fun invoke(keywords: List<String>) {
        cfg.element = cfg.element.copy(keywords = keywords)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
