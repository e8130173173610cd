package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class EditForwardPhone(
    private val cfg: Ref.ObjectRef<ForwardConfig>,
    private val idx: Int,
    private val activity: SettingsActivity,
    private val kind: String,
) : (String) -> Unit {
    override fun invoke(v: String) {
        val phones = cfg.element.targetPhones.toMutableList()
        // A blank entry deletes the phone at idx instead of storing it; idx must be within the
        // list, or it throws.
        if (v.isBlank()) phones.removeAt(idx) else phones[idx] = v
        activity.forwardSetPhones(cfg, kind, phones)
    }
}
