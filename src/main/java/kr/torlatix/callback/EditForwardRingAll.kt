/*
 * Stores the ringAll switch in the shared forward config, then saves it under kind.
 */
package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditForwardRingAll(
    private val cfg: Ref.ObjectRef<ForwardConfig>,
    private val activity: SettingsActivity,
    private val kind: String,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        cfg.element = cfg.element.copy(ringAll = it)
        // The screen is not redrawn.
        activity.forwardSave(kind, cfg)
    }
}
