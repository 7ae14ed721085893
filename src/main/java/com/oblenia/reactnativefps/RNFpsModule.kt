/*
 * Exposes an Android payment-app chooser to React Native JavaScript through a promise. open()
 * stores the caller's promise and posts a runnable to the main looper, which launches a chooser
 * for an intent carrying the payment request URL. The listener registered in init settles that
 * stored promise when a result comes back with the matching request code. Only one promise is held
 * at a time, in pickerPromise, and it is cleared once settled.
 */
package com.oblenia.reactnativefps

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RNFpsModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    /**
     * Reacts only to PAYMENT_APP_PICKER_REQUEST, and does nothing if a result arrives while no
     * promise is pending.
     */
    private val activityEventListener: ActivityEventListener =
            object : BaseActivityEventListener() {
                override fun onActivityResult(
                        activity: Activity?,
                        requestCode: Int,
                        resultCode: Int,
                        intent: Intent?
                ) {
                    if (requestCode == PAYMENT_APP_PICKER_REQUEST) {
                        // Reading the mutable field into a local value lets Kotlin smart-cast it
                        // to non-null.
                        val tempPromise = pickerPromise
                        if (tempPromise != null) {
                            when (resultCode) {
                                Activity.RESULT_CANCELED -> {
                                    tempPromise.reject(E_PICKER_CANCELLED, "Payment picker was cancelled")
                                }
                                Activity.RESULT_OK -> {
                                    // Success resolves with 0, and the returned intent is not
                                    // read.
                                    tempPromise.resolve(0)
                                }
                                else -> {
                                    // Any other code is also rejected as cancelled, with the code
                                    // in the message; for example, a result of 2 gives "Payment
                                    // app returned 2".
                                    tempPromise.reject(E_PICKER_CANCELLED, "Payment app returned $resultCode")
                                }
                            }
                            // Clearing the field stops a later result with the same request code
                            // from settling an already settled promise.
                            pickerPromise = null
                        }
                    }
                }
            }

    override fun getName(): String {
        return "RNFpsModule"
    }

    private var pickerPromise: Promise? = null

    /**
     * Registering here, at construction, is what routes activity results to this module.
     */
    init {
        reactContext.addActivityEventListener(activityEventListener)
    }

    @ReactMethod
    fun open(
            paymentRequestObjUrl: String,
            callbackUrl: String,
            promise: Promise
    ) {
        val currentActivity = currentActivity
        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist")
            return
        }
        // Only one call may be pending, so an earlier unsettled promise is rejected before it is
        // replaced.
        pickerPromise?.reject(E_PICKER_CANCELLED, "Payment picker was opened again")
        pickerPromise = promise
        // The chooser is launched on the main thread, and open returns before the promise settles.
        Handler(Looper.getMainLooper()).post(Runnable {
            try {
                val intent = Intent(FPS_ACTION_VALUE)
                intent.type = "text/plain"
                intent.putExtra("url", paymentRequestObjUrl)

                currentActivity.startActivityForResult(
                        Intent.createChooser(intent, "Pick an payment app"),
                        PAYMENT_APP_PICKER_REQUEST
                )

            } catch (t: Throwable) {
                // A failure to build or start the chooser rejects whichever promise is pending at
                // that moment.
                pickerPromise?.reject(E_FAILED_TO_SHOW_PICKER, t)
                pickerPromise = null
            }
        })
    }

    companion object {
        const val E_PICKER_CANCELLED = "E_PICKER_CANCELLED"
        const val E_FAILED_TO_SHOW_PICKER = "E_FAILED_TO_SHOW_PICKER"
        const val E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST"
        const val PAYMENT_APP_PICKER_REQUEST = 1
        const val FPS_ACTION_VALUE = "hk.com.hkicl"
    }
}
