// Stand-in for the Flutter engine's embedding (io.flutter.app), which no registry here serves.
package io.flutter.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

import io.flutter.view.FlutterView

open class FlutterApplication : Application()

open class FlutterActivity : Activity() {

    lateinit var flutterView: FlutterView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter, no engine starts and no Dart code runs.
        flutterView = FlutterView()
    }
}
