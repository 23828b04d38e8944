// Stand-in for Flutter's engine (not rebuilt here): it only holds the DartExecutor through which
// the channels talk to the Dart side.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * This engine is built without a Context, whereas Flutter's engine constructors require one.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
