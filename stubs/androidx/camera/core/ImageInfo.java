// Stand-in for CameraX (androidx.camera:camera-core is not served): a frame's metadata.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
