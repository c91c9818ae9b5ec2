/*
 * A default two-argument installer callback that ignores both arguments.
 */
package app.xapk.install

object NoOpMultiCallback : (String, ArrayList<String>) -> Unit {
    override fun invoke(x: String, y: ArrayList<String>) {
    }
}
