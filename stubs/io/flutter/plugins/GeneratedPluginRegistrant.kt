// Stand-in for the registrant that the Flutter tool generates from pubspec.yaml. No pub plugin is
// known to this project, so it registers none.
package io.flutter.plugins

import io.flutter.app.FlutterActivity

object GeneratedPluginRegistrant {
    fun registerWith(registry: FlutterActivity) {
    }
}
