// Stand-in for the Flutter engine (a native renderer, not served here): it only holds the
// DartExecutor whose messenger carries the method channels.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context here, unlike Flutter's, whose constructors need one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
