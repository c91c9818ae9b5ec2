/*
 * A dialog button listener that, when its checkbox is ticked, turns the dialog flag off both in
 * memory and in Paper storage, so the change survives restarts, then dismisses the dialog.
 */
package app.installer

import android.content.DialogInterface
import android.widget.CheckBox
import com.evsarel.bundle.TinyApplication
import io.paperdb.Paper

class DontShowAgainListener(private val checkBox:CheckBox) : DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface?, i: Int) {
        if (checkBox.isChecked) {
            TinyApplication.getInstance().showXiaomiDialog = false
            Paper.book().write("SHOW_XIAOMI_DIALOG", false)
        }
        di!!.dismiss()
    }
}
