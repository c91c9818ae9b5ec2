/*
 * Drives the dashboard's Pro and settings rows through a launched MainActivity under Robolectric,
 * checking which screen each row opens and what it changes in shared state. Each test starts from
 * launchMain or resetSharedState, so from an unpaid user with no stored theme. The After hook
 * resets again, so a paid flag or night mode set here does not leak into the next test. Helpers
 * click a row and drain the main looper before reading the current fragment. The purchase path
 * reaches into the Get Pro button's listener to drive the billing service that screen built.
 */
package com.evsarel.bundle

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.navigation.fragment.NavHostFragment
import app.billing.BillingListener
import app.billing.BillingPurchaseListener
import app.billing.BillingService
import app.xapk.config.Defaults
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.evsarel.bundle.common.HelpFragment
import com.evsarel.bundle.dashboard.DashBoardFragment
import com.evsarel.bundle.model.TabInfo
import com.evsarel.bundle.option.OptionFragment
import com.evsarel.bundle.pro.GetProFragment
import com.evsarel.bundle.pro.ProFragment
import com.evsarel.installer.xapk.R
import io.paperdb.Paper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProSettingsTest {
    /**
     * Runs after every test, even one that fails midway, so a purchase, Defaults value or night
     * mode written here is undone.
     */
    @After
    fun unpaid() = resetSharedState()

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /**
     * The click only queues the navigation, so the looper is idled before the fragment is read;
     * without it the previous screen would still be current.
     */
    private fun open(main: MainActivity, row: Int): androidx.fragment.app.Fragment {
        main.findViewById<View>(row).performClick()
        idle()
        return main.currentFragment()
    }

    /** The store's answer to a purchase, handed to the billing service behind the Get Pro button. */
    private fun buy(button: Button) {
        // Reads the private billingService field of the button's click listener by reflection, so
        // the consume response below reaches the same service the screen uses.
        val listener = shadowOf(button).onClickListener
        val service = listener.javaClass.getDeclaredField("billingService").apply { isAccessible = true }.get(listener) as BillingService
        // An OK consume response with a token is what the store sends after a completed purchase;
        // this is the only step in the test that makes the user paid.
        BillingPurchaseListener(service).onConsumeResponse(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), "token")
    }

    /**
     * Each row is a container holding its own textSwitcher; shownText is used because the
     * displayed child of a switcher may be empty.
     */
    private fun text(view: View, row: Int) = view.findViewById<View>(row).findViewById<TextSwitcher>(R.id.textSwitcher).shownText

    @Test
    fun getProStaysUnpaidUntilAPurchaseIsConsumed() {
        val main = launchMain()
        // Ads show for an unpaid user on the dashboard; opening Get Pro hides them and hides the
        // upload limit feature line.
        assertEquals(View.VISIBLE, main.adView.visibility)
        val getPro = open(main, R.id.optionThreeLayout) as GetProFragment
        assertEquals(main.getString(R.string.pro_get), text(getPro.requireView(), R.id.header))
        assertEquals(View.GONE, getPro.requireView().findViewById<View>(R.id.uploadLimitFeatureTextView).visibility)
        assertEquals(View.GONE, main.adView.visibility)
        // The condition is never true, so this just runs the looper and its clock for about two
        // seconds; any delayed work has run before the paid flag is checked to be still false.
        waitUntil(2) { false }
        assertEquals(false, Paper.book().read("IS_PRO", false))

        val button = getPro.requireView().findViewById<Button>(R.id.goProButton)
        val errors = mutableListOf<String>()
        // A separate service whose listener only collects errors; the test expects exactly one
        // onError from this click under Robolectric.
        val probe = BillingService(main, object : BillingListener {
            override fun onError(msg: String) { errors += msg }
            override fun onPurchaseSuccess(purchaseToken: String) {}
            override fun onPurchaseRestored(purchaseToken: String) {}
            override fun onNoPurchases() {}
        })
        GetProFragment.ProClickListener(probe).onClick(button)
        assertEquals(1, errors.size)

        // After the consumed purchase IS_PRO is true, Defaults.value is "true" and the screen has
        // moved on to ProFragment.
        buy(button)
        idle()
        assertEquals(true, Paper.book().read("IS_PRO", false))
        assertEquals("true", Defaults.value)
        assertTrue(main.currentFragment() is ProFragment)
        // Back returns to the dashboard, whose third row now shows the pro_version label, and ads
        // stay hidden.
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(main.currentFragment() is DashBoardFragment)
        assertEquals(main.getString(R.string.pro_version), text(main.currentFragment().requireView(), R.id.optionThreeLayout))
        assertEquals(View.GONE, main.adView.visibility)
    }

    @Test
    fun aPurchaseForAWaitingCallerGoesBackToIt() {
        val main = launchMain()
        // AWAITS_RESULT true marks a caller waiting for the purchase; the purchase then ends with
        // a "Successful!" toast and a return to the dashboard instead of ProFragment.
        NavHostFragment.findNavController(main.currentFragment())
            .navigate(R.id.getProFragment, Bundle().apply { putBoolean("AWAITS_RESULT", true) })
        idle()
        val button = main.currentFragment().requireView().findViewById<Button>(R.id.goProButton)
        buy(button)
        idle()
        assertEquals("Successful!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(main.currentFragment() is DashBoardFragment)
    }

    @Test
    fun settingsCycleTheThemeAndShareAndSendFeedback() {
        // Resets directly because this test builds its own controller instead of calling
        // launchMain, so it can destroy that activity itself before the restart checks.
        resetSharedState()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get().also { idle() }
        val options = open(main, R.id.optionFourLayout) as OptionFragment
        val view = options.requireView()
        // Expected texts are taken from TabInfo.OPTION_TAB, so the test follows that table's title
        // and option resources.
        val tab = TabInfo.OPTION_TAB
        assertEquals(main.getString(tab.title), text(view, R.id.header))
        assertEquals(main.getString(tab.option2.stringRes), text(view, R.id.optionTwoLayout))
        assertEquals(View.GONE, view.findViewById<View>(R.id.optionFourLayout).visibility)
        val helper = view.findViewById<TextView>(R.id.helperTextView)
        // "Auto" is the label shown while no mode has been chosen.
        assertEquals("Auto", helper.text)

        // The second row shares: a chooser wrapping an intent whose text ends with the store link
        // for this package.
        view.findViewById<View>(R.id.optionTwoLayout).performClick()
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=${main.packageName}"))

        // The third row starts a chooser around a message/rfc822 intent whose subject is
        // "Feedback: " followed by the app name.
        view.findViewById<View>(R.id.optionThreeLayout).performClick()
        val mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", mail.type)
        assertEquals("Feedback: ${main.getString(R.string.app_name)}", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        // Each click on the first row moves one step through Auto, Night, Light and back to Auto,
        // checking the night mode, the stored MODE and the label. The fragment is fetched again
        // each round because a night mode change can recreate the activity and detach the old
        // view.
        for ((label, mode) in listOf("Night" to AppCompatDelegate.MODE_NIGHT_YES, "Light" to AppCompatDelegate.MODE_NIGHT_NO,
                "Auto" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
            (controller.get().currentFragment() as OptionFragment).requireView().findViewById<View>(R.id.optionOneLayout).performClick()
            idle()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
            assertEquals(label, Paper.book().read<String>("MODE"))
            assertEquals(label, (controller.get().currentFragment() as OptionFragment).requireView().findViewById<TextView>(R.id.helperTextView).text)
        }
        // Destroyed here so this activity is not recreated by the night mode changes made in the
        // restart checks.
        controller.pause().stop().destroy()

        // A fresh start with a stored choice: the process begins with the system's mode.
        for ((label, night) in listOf("Night" to Configuration.UI_MODE_NIGHT_YES, "Light" to Configuration.UI_MODE_NIGHT_NO)) {
            // Stores the label, sets the process back to following the system, then reruns the
            // application's onCreate so startup reads the stored MODE; for "Night" the new
            // activity's configuration must carry UI_MODE_NIGHT_YES.
            Paper.book().write("MODE", label)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            main.application.onCreate()
            // Added to launched so that resetSharedState at the end of each round destroys it.
            val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }.get().also { idle() }
            assertEquals(night, restarted.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
            assertEquals(label, open(restarted, R.id.optionFourLayout).requireView().findViewById<TextView>(R.id.helperTextView).text)
            resetSharedState()
        }
    }

    @Test
    fun helpIsADestinationWithItsTransition() {
        val main = launchMain()
        // Navigates straight to the help destination with an empty Bundle; the screen must have a
        // view and a shared element enter transition.
        NavHostFragment.findNavController(main.currentFragment()).navigate(R.id.helpFragment, Bundle())
        idle()
        val help = main.currentFragment() as HelpFragment
        assertNotNull(help.view)
        assertNotNull(help.sharedElementEnterTransition)
    }
}
