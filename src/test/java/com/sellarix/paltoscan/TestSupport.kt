/*
 * Shared helpers for the Robolectric tests. They start the app from clean library state, reach the
 * navigation host and its shown fragment, seed the history database and build History records.
 * Asynchronous work is awaited by idling the main looper in a polling loop.
 */
package com.sellarix.paltoscan

import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.RuntimeEnvironment
import com.sellarix.paltoscan.data.local.HistoryDatabase
import com.sellarix.paltoscan.data.local.entity.History
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Runs the main looper until [condition] holds, while background work finishes. */
fun waitUntil(condition: () -> Boolean) {
    // The wait gives up after 20 seconds of wall-clock time. Each pass runs everything queued on
    // the main looper, then sleeps 5 ms so background threads can post more.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Robolectric gives each test a new Application, whose folders these library statics would miss. */
fun resetLibraryStatics() {
    // Clearing the cached factory and the FileProvider path cache makes both rebuild against the
    // current test's Application.
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
}

fun startApp(): MainActivity {
    resetLibraryStatics()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

val MainActivity.navController: NavController
    get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

val MainActivity.shownFragment: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()

fun storeHistories(vararg histories: History) =
    HistoryDatabase(RuntimeEnvironment.getApplication()).use { db -> histories.forEach { db.insert(it) } }

fun history(diseaseName: String, timestamp: Long = 1_700_000_000_000, imagePath: String? = null) =
    History(diseaseName = diseaseName, section = "Enfermedad", description = "Punteado <b>leve</b>",
        treatment = "Lavado", imagePath = imagePath, timestamp = timestamp)

/** The next activity the app started, waiting for it; a chooser's target comes back unwrapped. */
fun MainActivity.nextStartedTarget(): Intent {
    waitUntil { shadowOf(this).peekNextStartedActivity() != null }
    val started = shadowOf(this).nextStartedActivity
    // A chooser wraps the real intent in EXTRA_INTENT, so that intent is unwrapped to let tests
    // check its action and extras.
    return if (started.action == Intent.ACTION_CHOOSER) started.getParcelableExtra(Intent.EXTRA_INTENT)!! else started
}
