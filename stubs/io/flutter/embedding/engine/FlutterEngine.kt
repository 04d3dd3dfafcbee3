// Stand-in for Flutter's embedding, which no registry here serves: an engine runs no Dart and
// only holds the messenger that the channels use.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
