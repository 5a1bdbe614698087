/*
 * Tests the mail-app chooser for one address. With no app resolving the mail intent, it shows a
 * toast ending in the address and starts nothing. With one app, it sends straight to that package
 * in a new task. With several, it shows a bottom sheet with one item per app, and tapping an item
 * sends to that app and closes the sheet.
 */
package com.dorvitec.business.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.dorvitec.business.R
import com.dorvitec.business.awaitToken
import com.dorvitec.business.wwkk
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmailChooserTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Registers each package as a resolver for the intent the chooser queries, with an activity
     * named after the package so each counts as a separate app.
     */
    private fun mailApps(vararg pkgs: String) = pkgs.forEach {
        // the chooser asks for the blank action and data
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent("", Uri.parse("")), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = it; name = "$it.Mail"
                applicationInfo = ApplicationInfo().apply { packageName = it }
            }
        })
    }

    @Test
    fun noMailAppToastsTheAddress() {
        EmailChooser(activity, "a@b.c").show()
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" a@b.c"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun oneMailAppGetsTheMail() {
        awaitToken()
        mailApps("mail.one")
        EmailChooser(activity, "a@b.c").show()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("mail.one", sent.`package`)
        // The bitwise and is non-zero only when FLAG_ACTIVITY_NEW_TASK is set on the sent intent.
        assertTrue(sent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // address, subject and body share the blank extra name: the body, written last, stays
        val body = sent.getStringExtra("")!!
        // The body must name the app's package and the current token; this is the only test here
        // that calls awaitToken before reading it.
        assertTrue(body.contains(activity.packageName) && body.contains(wwkk.getToken()))
    }

    @Test
    fun severalMailAppsOpenTheChooserAndAPickSends() {
        mailApps("mail.one", "mail.two", "mail.three")
        EmailChooser(activity, "a@b.c").show()
        // Idling the main looper runs posted work, so the dialog is showing before it is looked
        // up.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(dialog.isShowing)
        val grid = dialog.findViewById<RecyclerView>(R.id.recycler_view)!!
        assertEquals(3, grid.adapter!!.itemCount)
        // A RecyclerView creates its item views during layout, so without this manual measure and
        // layout getChildAt(1) would have no child to click.
        grid.measure(0, 0); grid.layout(0, 0, 1000, 1000)
        grid.getChildAt(1).performClick()
        // The second item is clicked, so the second registered package must receive the mail.
        assertEquals("mail.two", shadowOf(activity).nextStartedActivity.`package`)
        assertTrue(!dialog.isShowing)
    }
}
