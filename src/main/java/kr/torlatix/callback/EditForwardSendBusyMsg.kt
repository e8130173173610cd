/*
 * Stores the sendBusyMsg switch in the shared forward config, then saves it under kind.
 */
package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditForwardSendBusyMsg(
    private val cfg: Ref.ObjectRef<ForwardConfig>,
    private val activity: SettingsActivity,
    private val kind: String,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // The copy keeps every other field unchanged.
        cfg.element = cfg.element.copy(sendBusyMsg = it)
        activity.forwardSave(kind, cfg)
    }
}
