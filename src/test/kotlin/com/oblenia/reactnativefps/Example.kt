// The start: plays the React Native host's part under Robolectric, since no device runs here.
package com.oblenia.reactnativefps

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.reflect.Proxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A Promise as React Native hands it in, telling each way it settles to [settled]. */
fun promiseOf(settled: (String) -> Unit): Promise =
        Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            settled("${method.name} ${args.orEmpty().joinToString()}")
            null
        } as Promise

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = ReactApplicationContext(activity)
        // Making the activity current before open is required; without it the promise rejects with
        // E_ACTIVITY_DOES_NOT_EXIST and nothing is launched.
        context.onHostResume(activity)
        // The package may hold more modules, so the module is picked by its name rather than by
        // position.
        val module = RNFpsPackage().createNativeModules(context).first { it.name == "RNFpsModule" } as RNFpsModule

        // The url comes from the "url" system property, and each way the promise settles is
        // printed as the method name followed by its arguments.
        module.open(System.getProperty("url"), "callback", promiseOf(::println))
        // Draining the main looper runs any work open posts there, so the launch is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The chooser carries the intent it offers under EXTRA_INTENT, and that inner intent holds
        // the action, type and url.
        val inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        println("chooser: action ${inner.action}, type ${inner.type}, url ${inner.getStringExtra("url")}, request ${started.requestCode}")

        // Any value other than "ok", including a missing property, is sent as a cancel.
        val resultCode = if (System.getProperty("result") == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED
        // Answering with the chooser's own request code is what lets the module settle the
        // promise.
        context.onActivityResult(activity, started.requestCode, resultCode, null)
    }
}
