// Stand-in for Flutter's DartExecutor: it only holds the messenger between the app and Dart.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built without arguments here, whereas Flutter's takes the engine's FlutterJNI and an
 * AssetManager.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
