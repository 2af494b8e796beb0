/*
 * Plants Timber's debug logging tree once, after the Flutter application's own startup runs.
 */
package mia.homechef

import io.flutter.app.FlutterApplication
import timber.log.Timber

class HomeChefApp : FlutterApplication() {
    override fun onCreate() {

        super.onCreate()
        Timber.plant(Timber.DebugTree())
    }
}
