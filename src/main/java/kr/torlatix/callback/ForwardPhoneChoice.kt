package kr.torlatix.callback

import kotlin.jvm.internal.Ref

internal class ForwardPhoneChoice(
    private val activity: SettingsActivity,
    private val phone: String,
    private val cfg: Ref.ObjectRef<ForwardConfig>,
    private val idx: Int,
    private val kind: String,
) : (Int) -> Unit {
    /**
     * Choice 0 opens an edit dialog prefilled with phone; any other choice deletes the phone at idx.
     */
    override fun invoke(choice: Int) {
        if (choice == 0) Ui.phoneDialog(activity, activity.getString(R.string.fwd_target_phone), phone,
            EditForwardPhone(cfg, idx, activity, kind)
        ) else {
            // Edits a mutable copy, so the config's list is replaced, not changed in place.
            val phones = cfg.element.targetPhones.toMutableList(); phones.removeAt(idx)
            activity.forwardSetPhones(cfg, kind, phones)
        }
    }
}
