package kr.torlatix.callback

/**
 * Maps the chosen list index to its template and passes that template to onPick.
 */
internal class LoadPresetPick(private val onPick: (Template) -> Unit, private val tpls: List<Template>) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        onPick(tpls[idx])
    }
}
