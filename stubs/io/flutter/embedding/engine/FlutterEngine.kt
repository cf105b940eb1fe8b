// Stand-in for Flutter's engine: it renders nothing and runs no Dart; the Dart side is played
// through dartExecutor.binaryMessenger.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

@Suppress("UNUSED_PARAMETER")
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
