/*
 * A default single-argument installer callback that ignores its argument.
 */
package app.xapk.install

object NoOpSingleCallback : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
