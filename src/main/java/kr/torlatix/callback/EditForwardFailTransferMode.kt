package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditForwardFailTransferMode(
    private val cfg: Ref.ObjectRef<ForwardConfig>,
    private val activity: SettingsActivity,
    private val kind: String,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Assign, save and redraw run in this order, so render sees the saved copy.
        cfg.element = cfg.element.copy(failTransferMode = v); activity.forwardSave(kind, cfg); activity.render()
    }
}
