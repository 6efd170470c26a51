// Stand-in for the Flutter engine: whether a Flutter view is opaque.
package io.flutter.embedding.android;

public enum TransparencyMode {
    opaque, transparent
}
