package kr.torlatix.callback

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityEvent16(
    private val cfg: Ref.ObjectRef<EventConfig>,
    private val activity: SettingsActivity,
    private val key: String,
) : Lambda<Unit>(1), Function1<List<String>, Unit> {
    /**
     * The new list is stored as given, so an empty list clears all keywords.
     */
    override fun invoke(nl: List<String>) {
        cfg.element = cfg.element!!.copy(keywords = nl)
        activity.eventSave(key, cfg)
        activity.render()
    }
}
