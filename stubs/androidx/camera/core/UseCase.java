// Stand-in for CameraX (androidx.camera:camera-core is not served): the base of the use cases bound to a camera.
package androidx.camera.core;

public abstract class UseCase {
}
