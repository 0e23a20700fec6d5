// Stand-in for CameraX (androidx.camera:camera-core is not served): a camera frame handed to an analyzer.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    /** Hands the frame back; the camera delivers the next one only after this. */
    @Override
    void close();
}
