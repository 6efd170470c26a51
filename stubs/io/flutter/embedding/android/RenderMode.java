// Stand-in for the Flutter engine: how a Flutter view renders.
package io.flutter.embedding.android;

public enum RenderMode {
    surface, texture, image
}
