/*
 * Drives the options tab: it fills the header and four option rows with the title, labels and
 * icons of TabInfo.OPTION_TAB, shows the current night mode label, and wires the first three rows
 * to one click listener class while hiding the fourth. OptionClickListener gets a row index and a
 * reference back to the fragment. Row 0 cycles the theme through modeOptions and saves the label
 * with Paper, row 1 opens a share chooser, and row 2 opens an email chooser for feedback.
 * selectedModeIndex has to stay in step with modeOptions, because onViewCreated sets it and every
 * theme tap advances it.
 */
package com.evsarel.bundle.option

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.evsarel.bundle.dashboard.DashBoardFragment
import com.evsarel.bundle.model.TabInfo
import com.evsarel.installer.xapk.R
import io.paperdb.Paper

class OptionFragment : DashBoardFragment() {

    /**
     * Each row is found by its layout id and then by the child ids textSwitcher and imageView, so
     * every row layout must contain both children. requireView throws if this runs before the view
     * exists or after it is destroyed.
     */
    override fun updateTabUi() {
        val tab = TabInfo.OPTION_TAB
        // Stores this tab in the selectedTab state inherited from DashBoardFragment.
        selectedTab = tab
        val header = requireView().findViewById<View>(R.id.header)
        val textSwitcher1 = header.findViewById<View>(R.id.textSwitcher) as TextSwitcher
        textSwitcher1.setText(getString(tab.title))
        val optionOneLayout = requireView().findViewById<View>(R.id.optionOneLayout)
        val textSwitcher2 = optionOneLayout.findViewById<View>(R.id.textSwitcher) as TextSwitcher
        textSwitcher2.setText(getString(tab.option1.stringRes))
        val optionTwoLayout = requireView().findViewById<View>(R.id.optionTwoLayout)
        val textSwitcher3 = optionTwoLayout.findViewById<View>(R.id.textSwitcher) as TextSwitcher
        textSwitcher3.setText(getString(tab.option2.stringRes))
        val optionThreeLayout = requireView().findViewById<View>(R.id.optionThreeLayout)
        val textSwitcher4 = optionThreeLayout.findViewById<View>(R.id.textSwitcher) as TextSwitcher
        textSwitcher4.setText(getString(tab.option3.stringRes))
        val optionFourLayout = requireView().findViewById<View>(R.id.optionFourLayout)
        val textSwitcher5 = optionFourLayout.findViewById<View>(R.id.textSwitcher) as TextSwitcher
        textSwitcher5.setText(getString(tab.option4.stringRes))
        // The rows are looked up a second time for their icons. The fourth row still gets text and
        // an icon here, even though onViewCreated hides it.
        val optionOneLayout1 = requireView().findViewById<View>(R.id.optionOneLayout)
        val imageView1 = optionOneLayout1.findViewById<View>(R.id.imageView) as ImageView
        imageView1.setImageResource(tab.option1.drawableRes)
        val optionTwoLayout1 = requireView().findViewById<View>(R.id.optionTwoLayout)
        val imageView2 = optionTwoLayout1.findViewById<View>(R.id.imageView) as ImageView
        imageView2.setImageResource(tab.option2.drawableRes)
        val optionThreeLayout1 = requireView().findViewById<View>(R.id.optionThreeLayout)
        val imageView3 = optionThreeLayout1.findViewById<View>(R.id.imageView) as ImageView
        imageView3.setImageResource(tab.option3.drawableRes)
        val optionFourLayout1 = requireView().findViewById<View>(R.id.optionFourLayout)
        val imageView4 = optionFourLayout1.findViewById<View>(R.id.imageView) as ImageView
        imageView4.setImageResource(tab.option4.drawableRes)
    }


    /**
     * Position in modeOptions of the applied mode, kept within 0..2 by the wraparound in the row 0
     * handler.
     */
    private var selectedModeIndex = 0
    private var modeLabel = ""
    /**
     * Pairs of label and AppCompat night mode. Their order sets the tap cycle Auto, Night, Light,
     * and the labels are what gets shown and stored.
     */
    private val modeOptions = listOf("Auto" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, "Night" to AppCompatDelegate.MODE_NIGHT_YES, "Light" to AppCompatDelegate.MODE_NIGHT_NO)


    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Matches the index and label to the mode AppCompat already has. Any value other than YES
        // or NO, including FOLLOW_SYSTEM or an unset mode, maps to index 0 and shows as Auto.
        when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_YES -> {
                selectedModeIndex = 1
                modeLabel = modeOptions[1].first
                requireView().findViewById<TextView>(R.id.helperTextView).setText(modeLabel)
            }
            AppCompatDelegate.MODE_NIGHT_NO -> {
                selectedModeIndex = 2
                modeLabel = modeOptions[2].first
                requireView().findViewById<TextView>(R.id.helperTextView).setText(modeLabel)
            }
            else -> {
                selectedModeIndex = 0
                modeLabel = modeOptions[0].first
                requireView().findViewById<TextView>(R.id.helperTextView).setText(modeLabel)
            }
        }

        // Each listener gets the row index that picks its branch in OptionClickListener.onClick.
        requireView().findViewById<View>(R.id.optionOneLayout).setOnClickListener(OptionClickListener(0,this))
        requireView().findViewById<View>(R.id.optionTwoLayout).setOnClickListener(OptionClickListener(1,this))
        requireView().findViewById<View>(R.id.optionThreeLayout).setOnClickListener(OptionClickListener(2,this))
        // The fourth row is hidden and gets no listener, so index 3 is never dispatched.
        requireView().findViewById<View>(R.id.optionFourLayout).setVisibility(View.GONE)
    }

    /**
     * Holds the fragment so the theme branch can read and change its private mode state through
     * apply. The share and feedback branches do nothing while the fragment is detached, because
     * context is then null.
     */
    public class OptionClickListener(private val index: Int, private val fragment: OptionFragment): View.OnClickListener {
        override fun onClick(view: View) {
            when (index) {
                // Cycles to the next theme mode, applies it and stores the choice
                0 -> fragment.apply {
                    // Steps forward and wraps around: from index 2 (Light), pos becomes 3, is
                    // reset to 0, and the mode becomes Auto with MODE_NIGHT_FOLLOW_SYSTEM.
                    var pos = selectedModeIndex.plus(1)
                    if (pos>2){
                        pos = 0
                        selectedModeIndex = 0
                    }else {
                        selectedModeIndex = pos
                    }
                    requireView().findViewById<TextView>(R.id.helperTextView).text = modeOptions[pos].first
                    // Saves the label text, such as Night, under the key MODE rather than the
                    // AppCompat constant, so any reader of this key must map the label back.
                    Paper.book().write("MODE",modeOptions[pos].first)
                    // AppCompat applies this mode app-wide and may recreate running activities, so
                    // it comes last.
                    AppCompatDelegate.setDefaultNightMode(modeOptions[pos].second)
                }
                1 -> {
                    fragment.context?.let {context->
                        val packageName: String = context.packageName
                        val shareBody = context.getString(R.string.app_sharing_body)
                        // play_store_link is a format string whose placeholder takes this app's
                        // package name.
                        val shareBodyLink = String.format(context.getString(R.string.play_store_link), packageName)
                        val shareText = "$shareBody :\n$shareBodyLink"
                        val sendIntent = Intent(Intent.ACTION_SEND)
                        sendIntent.type = "text/plain"
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
                        // NEW_TASK is set on both the inner intent and the chooser because
                        // startActivity is called on a plain Context that may not be an Activity.
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val shareIntent = Intent.createChooser(sendIntent, context.getString(R.string.lbl_share_via))
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(shareIntent)
                    }
                }
                2 ->   {

                    fragment.context?.let {
                        val intentSend = Intent(Intent.ACTION_SEND)
                        var subject = it.getString(R.string.lbl_feedback_header_app_name)
                        // The rfc822 MIME type limits the chooser to apps that handle email
                        // messages.
                        intentSend.type = "message/rfc822"
                        intentSend.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@app.example"))
                        // The header resource is a format string filled with the app name.
                        subject = String.format(subject, it.getString(R.string.app_name))
                        intentSend.putExtra(Intent.EXTRA_SUBJECT, subject)
                        intentSend.putExtra(Intent.EXTRA_TEXT, "")
                        // ActivityNotFoundException is caught, so a device with no matching
                        // handler ends the tap without an uncaught exception.
                        try {
                            it.startActivity(Intent.createChooser(intentSend, "Choose email..."))
                        } catch (ex: ActivityNotFoundException) {
                            ex.stackTrace
                        }
                    }


                }
            }
        }
    }

}
