/*
 * Lets an object expose a mutable boolean flag through a holder.
 */
package app.xapk.callback

interface FlagOwner {
    val holder: FlagHolder
}

class FlagHolder(var flag: Boolean)
