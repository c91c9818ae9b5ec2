/*
 * A Runnable that clears the owner's holder flag by setting it to false.
 */
package app.xapk.callback

class ClearFlagTask(val owner: FlagOwner) : Runnable {
    override fun run() {
        this.owner.holder.flag = false
    }
}
