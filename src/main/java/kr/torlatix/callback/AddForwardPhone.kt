/*
 * Adds a typed phone number to the shared forward config's target list.
 */
package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class AddForwardPhone(
    private val cfg: Ref.ObjectRef<ForwardConfig>,
    private val activity: SettingsActivity,
    private val kind: String,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Blank or whitespace-only input is ignored.
        if (v.isBlank()) return
        activity.forwardSetPhones(cfg, kind, cfg.element.targetPhones + v)
    }
}
