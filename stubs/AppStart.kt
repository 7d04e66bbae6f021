// Stands in for the Android host's start of the app: starts the stubs, launches the manifest's launcher activity the
// way the launcher does (resolved from the package manager), and prints what the screen shows.
// Run: mvn -q test -Dtest=AppStart (not matched by surefire's default test patterns).
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        Stubs.startAll()
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launch.setClassName(app, name)).setup().get()
        // Unlike a device, the main looper here runs only when idled: thirty 100 ms waits, about
        // three seconds.
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        println("AI Note started: $name (app server ${System.getProperty("ainote.server.url")}, AI service ${System.getProperty("ainote.ai.url")})")
        show(activity.window.decorView)
    }

    private fun show(v: View) {
        if (!v.isShown) return
        if (v is EditText) println("[${v.hint ?: ""}] ${v.text}")
        else if (v is TextView && v.text.isNotEmpty()) println(if (v.isClickable) "(${v.text})" else v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
