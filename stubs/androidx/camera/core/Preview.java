// Stand-in for CameraX (androidx.camera:camera-core is not served): the preview use case.
package androidx.camera.core;

public final class Preview extends UseCase {
    /** Where the preview is shown (a PreviewView). */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
