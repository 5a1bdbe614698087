/*
 * Walks the consent helper through a user accepting the policy, then toggling data-point
 * collection and ad personalisation in the settings screen. It also checks that the policy links
 * open pages under the server address. The settings flow depends on order, because each call
 * changes flags that the next assertion reads.
 */
package com.dorvitec.business.func.gdpr

import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// the consent helper keeps its flags and its context in memory: each test has a sandbox of its own
@RunWith(RobolectricTestRunner::class)
class GDPRTest {

    @Test
    @Config(instrumentedPackages = ["h15a.sandbox.gdpr"])
    fun consentFlowsIntoFluyt() {
        val gdpr = wwkk.gdprV2()
        assertTrue(gdpr.canShowPolicyGuideDialog())
        // Accepting through the dialog assist is what stops the guide dialog from showing.
        gdpr.createCustomGDPRLayoutAssist("dialog").actionUserAccept()
        assertTrue(gdpr.isUserAcceptedPrivacyPolicy())
        assertFalse(gdpr.canShowPolicyGuideDialog())

        val settings = gdpr.createCustomGDPRSettingAssist()
        // Confirming the statistics dialog turns data points off, and ad personalisation goes off
        // with them.
        settings.onSendDPStatisticsDialogConfirmed()
        assertFalse(gdpr.isDPCollectEnabled())
        assertFalse(settings.isSubscribeAdvertisement())
        // ads follow the user only while data points are collected
        settings.onSubscribeAdvertisementChecked()
        // Checking ads while data points are off has no effect.
        assertFalse(settings.isSubscribeAdvertisement())

        settings.onSendDPStatisticsChecked()
        // Turning statistics back on turns ad personalisation on as well.
        assertTrue(settings.isSendDPStatistics() && settings.isSubscribeAdvertisement())
        settings.onSubscribeAdvertisementDialogConfirmed()
        // Only the dialog confirmation writes collection back as enabled.
        assertTrue(gdpr.isDPCollectEnabled())
        // Armada keeps consent in its settings provider, whose address is blank: it answers "unknown"
        assertEquals(-1, Fluyt.armada.allowPersonalizedMaterial())
    }

    @Test
    @Config(instrumentedPackages = ["h15a.sandbox.gdpr.links"])
    fun policyLinksOpenTheirPagesOnTheServer() {
        val app = RuntimeEnvironment.getApplication()
        val settings = wwkk.gdprV2().createCustomGDPRSettingAssist()
        settings.onPrivacyPolicyClicked()
        // Each page url is the server address with the page path appended, started from the
        // application.
        assertEquals(ServerLocator.getServerAddress() + "/privacy_policy", shadowOf(app).nextStartedActivity.dataString)
        settings.onUserAgreementClicked()
        assertEquals(ServerLocator.getServerAddress() + "/user_agreement", shadowOf(app).nextStartedActivity.dataString)
    }
}
