package kr.torlatix.callback

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SettingsActivityForward121(
    private val c: Ref.ObjectRef<ForwardConfig>,
    private val activity: SettingsActivity,
    private val kind: String,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(v: String) {
        // Blank input adds nothing; otherwise the number is appended, even if already present.
        if (v.isBlank()) return
        activity.forwardSetPhones(c, kind, c.element!!.targetPhones + v)
    }
}
