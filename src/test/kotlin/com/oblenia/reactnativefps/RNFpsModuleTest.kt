/*
 * Drives RNFpsModule, obtained from RNFpsPackage, under Robolectric and checks how its promise
 * settles. The module opens a chooser for a url, waits on request code 1, and turns the activity
 * result into one resolve or reject. Each test calls open, drains the main looper, and then
 * inspects the recorded settlements and the started activity.
 */
package com.oblenia.reactnativefps

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RNFpsModuleTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val context = ReactApplicationContext(activity)
    /**
     * Collects one "method args" entry for each way the promise settles, so the assertions can
     * count the calls as well as check their content.
     */
    private val settled = mutableListOf<String>()

    private fun open() {
        // single() also checks that the package gives exactly one module.
        val module = RNFpsPackage().createNativeModules(context).single() as RNFpsModule
        module.open("https://pay.example/1", "app://done", promiseOf { settled += it })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun packageGivesOnlyTheModule() {
        assertEquals("RNFpsModule", RNFpsPackage().createNativeModules(context).single().name)
        assertTrue(RNFpsPackage().createViewManagers(context).isEmpty())
    }

    @Test
    fun opensChooserAndResolvesOnceOnOk() {
        context.onHostResume(activity)
        open()
        // nextStartedActivityForResult is null when nothing was launched, which
        // noCurrentActivityRejects relies on.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("hk.com.hkicl", inner.action)
        assertEquals("text/plain", inner.type)
        assertEquals("https://pay.example/1", inner.getStringExtra("url"))

        context.onActivityResult(activity, 1, Activity.RESULT_OK, null)
        // The second result must have no effect: the promise settles only once.
        context.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("resolve 0"), settled)
    }

    @Test
    fun cancelRejectsAndOtherRequestCodesAreIgnored() {
        context.onHostResume(activity)
        open()
        // A result carrying a request code other than 1 must leave the promise pending.
        context.onActivityResult(activity, 2, Activity.RESULT_OK, null)
        assertTrue(settled.isEmpty())
        context.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("reject E_PICKER_CANCELLED, Payment picker was cancelled"), settled)
    }

    @Test
    fun noCurrentActivityRejects() {
        // Without onHostResume there is no current activity, so open rejects at once.
        open()
        assertEquals(listOf("reject E_ACTIVITY_DOES_NOT_EXIST, Activity doesn't exist"), settled)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun launchFailureRejectsWithCause() {
        // With checkActivities on, starting an intent that no installed activity handles throws
        // ActivityNotFoundException, and the test expects that exception in the rejection.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        context.onHostResume(activity)
        open()
        assertEquals(1, settled.size)
        assertTrue(settled[0], settled[0].startsWith("reject E_FAILED_TO_SHOW_PICKER, android.content.ActivityNotFoundException"))
    }
}
