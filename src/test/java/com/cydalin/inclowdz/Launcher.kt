/*
 * launchApp resolves the app's launcher intent from the package manager, loads that class and
 * drives it through Robolectric's full setup, returning the controller typed for MainActivity. The
 * start test uses it to print the loaded URL, the JavaScript setting, the network banner, the
 * activity started for a result and the billing setup code.
 */
package com.cydalin.inclowdz

import android.app.Activity
import android.view.View
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Opens the manifest's MAIN/LAUNCHER activity as a phone's launcher does. */
fun launchApp(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Fails with a NullPointerException if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(activityClass, intent).setup() as ActivityController<MainActivity>
}

/** The README's start command: `mvn -q test -Dtest=Launcher` starts the app under Robolectric and prints what shows. */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = launchApp().get()
        val webview = activity.findViewById<WebView>(R.id.webview)
        val banner = activity.findViewById<View>(R.id.rl_network).visibility == View.VISIBLE
        println("${activity.getString(R.string.app_name)}: ${activity.javaClass.simpleName} shows activity_main")
        println("WebView loaded: ${shadowOf(webview).lastLoadedUrl} (JavaScript ${if (webview.settings.javaScriptEnabled) "on" else "off"})")
        println("No-network banner: ${if (banner) "shown" else "hidden"}")
        // Peeking leaves the started activity queued; with none queued, the line prints null.
        println("Started on top: ${shadowOf(activity).peekNextStartedActivityForResult()?.intent?.component?.className}")
        println("Billing setup answered: ${activity.mCodeBillingInit}")
    }
}
