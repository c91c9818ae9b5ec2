/*
 * A singleton holding one mutable string that the whole process shares.
 */
package app.xapk.config

object Defaults {
    var value: String = ""
}
