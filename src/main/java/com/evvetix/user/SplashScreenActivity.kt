/*
 * Gates app start behind an optional biometric prompt, then loads admin settings from the server
 * and routes the user to an update dialog, the home screen or the login screen. Each resume runs
 * the availability check; success, or a device without usable biometrics, reaches startChecks,
 * which checks connectivity, registers the connectivity and foreground listeners and fetches
 * settings. Connectivity, foreground and resume triggers all funnel into fetchAdminSettings, where
 * the shared requestCount lets only one request go out until a failure resets it. A valid response
 * compares the server's minimum version with appVersion and picks the next screen.
 */
package com.evvetix.user

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.evvetix.user.components.BigLabelDialog
import com.evvetix.user.models.responses.AdminResponse
import com.evvetix.user.network.ApiClient
import com.evvetix.user.network.ApiService
import com.evvetix.user.utils.AuthResult
import com.evvetix.user.utils.AvailabilityResult
import com.evvetix.user.utils.BiometricAuthenticator
import com.evvetix.user.utils.DialogUtils
import com.evvetix.user.utils.LogUtils
import io.fabric.sdk.android.Fabric
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashScreenActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_splash_screen)
    }

    override fun onResume() {
        super.onResume()
        val authenticator = BiometricAuthenticator()
        // Only the Available result shows a prompt; every other availability result starts the
        // checks without authentication.
        authenticator.canAuthenticate(this) { availabilityResult ->
            when (availabilityResult) {
                is AvailabilityResult.Available -> {
                    authenticator.authenticate(this) { authenticationResult ->
                        when (authenticationResult) {
                            is AuthResult.Success -> {
                                initialize(this)
                            }
                            is AuthResult.Error -> {
                                showErrorMessage(
                                    this,
                                    authenticationResult.getErrorString().toString()
                                )
                            }
                            is AuthResult.Cancelled -> {
                                // A cancelled prompt only shows a toast, so the splash stays until
                                // the next resume prompts again.
                                showErrorMessage(this, "Authentication failed")
                            }
                        }
                    }
                }
                is AvailabilityResult.NoHardware -> {
                    initialize(this)
                }
                is AvailabilityResult.Unavailable -> {
                    initialize(this)
                }
                is AvailabilityResult.NotEnrolled -> {
                    initialize(this)
                }
            }
        }
    }

    /**
     * These helpers forward to private instance members so the lambdas and callbacks can reach
     * them through an explicit activity reference.
     */
    companion object {
        private fun initialize(activity: SplashScreenActivity) {
            activity.startChecks()
        }

        private fun showErrorMessage(activity: SplashScreenActivity, message: String) {
            activity.showToast(message)
        }

        fun showUpdateDialog(activity: SplashScreenActivity, forced: Boolean) {
            activity.buildUpdateDialog(forced)
        }

        fun checkVersionOutdated(activity: SplashScreenActivity, minVersion: String) =
            activity.isVersionOutdated(minVersion)
    }

    private var requestCount = 0
    private var updateDialog: BigLabelDialog? = null

    /**
     * Coming back to the foreground asks for settings again, but the requestCount guard sends
     * nothing unless the last request failed.
     */
    override fun onForegroundChanged(isForeground: Boolean) {
        if (isForeground)
        {
            onAppForeground()
            fetchAdminSettings()
        }
        else
        {
            onAppBackground()
        }
    }

    override fun validate(): Boolean = false

    override fun onApproved() = handleApproved()

    override fun onDeclined() = handleDeclined()

    override fun goBack() {}

    override fun onClick(v: View) {

    }

    private fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * Splits both versions on dots and compares them segment by segment. For example, "1.3.0"
     * against "1.2.9" stops at index 1 with 3 > 2 and returns true, and "1.2" against "1.3"
     * returns false at index 1. Equal versions fall through the loop to false. A non-numeric
     * segment makes the conversion throw NumberFormatException.
     */
    private fun isVersionOutdated(minVersion: String): Boolean {
        val expected = minVersion.split("\\.".toRegex()).toTypedArray()
        val current = appVersion.split("\\.".toRegex()).toTypedArray()

        val length = expected.size

        // Any difference in segment count counts as outdated, so "2.0" against "2.0.0" returns
        // true.
        if (length != current.size)
            return true

        for (index in 0 until length)
        {
            if (expected[index].toDouble() > current[index].toDouble())
                return true
            else if(expected[index].toInt() != current[index].toInt())
                return false
        }
        return false
    }

    private fun startChecks() {
        checkNetworkAndLoad()
        setConnectivityListener(this)
        setForegroundListener(this)
    }

    private fun buildUpdateDialog(forced: Boolean) {
        val title = getString(R.string.text_update_app)
        val desc  = getString(R.string.meg_update_app)
        val positiveText = getString(R.string.text_update)
        // A forced update offers exit instead of "not now", so the user cannot continue on the old
        // version.
        val negativeText = if (forced) getString(R.string.text_exit_caps)
        else                                   getString(R.string.text_not_now)
        updateDialog = object : BigLabelDialog(this, title, desc, positiveText, negativeText) {
            override fun onYesClicked() {
                val packageName = this@SplashScreenActivity.packageName
                try {
                    // Opens the store app through the market scheme first. If no activity handles
                    // that scheme, it falls back to the store web page.
                    startActivity(
                        Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName"))
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                    )
                }
                dismiss()
                // Closes every activity in this task after sending the user to the store.
                finishAffinity()
            }
            override fun onNoClicked() {
                dismiss()
                if (forced) finishAffinity()
                else {
                    // Skipping an optional update continues like an up-to-date version: a
                    // non-empty token goes home, otherwise to login.
                    if (!TextUtils.isEmpty(sessionPrefs.token)) navigateToHome()
                    else                                              navigateToLogin()
                }
            }
        }
        // The response can arrive after the activity has started finishing, so the dialog is shown
        // only while it is still alive.
        if (!this.isFinishing) updateDialog!!.show()
    }

    /**
     * Regaining a connection hides the dialog and retries the fetch, subject to the requestCount
     * guard.
     */
    override fun onConnectivityChanged(connected: Boolean) {
        if (connected)
        {
            hideInternetDialog()
            fetchAdminSettings()
        }
        else showInternetDialog()
    }

    private fun checkNetworkAndLoad() {
        // Offline at start means only the internet dialog is shown. Loading then waits for
        // onConnectivityChanged.
        if (!DialogUtils.isOnline(this)) showInternetDialog()
        else {
            hideInternetDialog()
            showProgress()
            fetchAdminSettings()
        }
    }

    private fun fetchAdminSettings() {
        // Only the first call sends the request
        if (requestCount == 0)
        {
            // The counter is raised before the request is enqueued, so later triggers from
            // connectivity or network callbacks send nothing for this activity instance, unless
            // the request failed.
            requestCount++
            val jsonObject = JSONObject()
            try {
                // user_id is sent only with a non-empty token. With org.json, putting null removes
                // the key, so logged-out requests omit it.
                val userId = if (!TextUtils.isEmpty(sessionPrefs.token)) sessionPrefs.userId else null
                jsonObject.put("user_id"    , userId)
                jsonObject.put("token"      , sessionPrefs.token)
                jsonObject.put("app_version", appVersion)
                jsonObject.put("device_type", "android")
                val api = ApiClient.getInstance().create(ApiService::class.java)
                api.getAdminSettings(ApiClient.toRequestBody(jsonObject)).enqueue(object : Callback<AdminResponse> {
                    override fun onResponse(call: Call<AdminResponse>, response: Response<AdminResponse>) {
                        // An invalid response neither navigates nor resets requestCount, so the
                        // splash stays and later triggers send nothing.
                        if (contentParser.isValid(response)) {
                            contentParser.save(response.body())
                            // adminSettings.androidUserAppVersionCode is the minimum version, and
                            // isForceUpdate decides which dialog buttons appear.
                            val adminSettings = response.body()!!.adminSettings
                            if (checkVersionOutdated(this@SplashScreenActivity, adminSettings.androidUserAppVersionCode))
                                showUpdateDialog(this@SplashScreenActivity, adminSettings.isForceUpdate)
                            else {
                                if (!TextUtils.isEmpty(sessionPrefs.token)) navigateToHome()
                                else                                              navigateToLogin()
                            }
                        }
                    }
                    override fun onFailure(call: Call<AdminResponse>, t: Throwable) {
                        LogUtils.logThrowable(BaseActivity::class.java.simpleName, t)
                        // The next network, foreground or resume trigger sends it again.
                        requestCount = 0
                        showToast(getString(R.string.error_code_unknown))
                    }
                })
            } catch (exc: JSONException) {
                // Here requestCount stays raised, so no later trigger sends the request again for
                // this activity instance.
                exc.printStackTrace()
            }
        }
    }
}
