/*
 * Stores the enabled switch in the shared forward config and saves it under kind.
 */
package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditForwardEnabled(
    private val cfg: Ref.ObjectRef<ForwardConfig>,
    private val activity: SettingsActivity,
    private val kind: String,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        cfg.element = cfg.element.copy(enabled = it)
        // No render call follows.
        activity.forwardSave(kind, cfg)
    }
}
