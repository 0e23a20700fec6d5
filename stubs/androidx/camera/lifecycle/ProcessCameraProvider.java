/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle is not served) and
 * for the camera device behind it, which the JVM host has not. Its one camera faces back and "sees"
 * the picture in the image file named by the system property camerastub.image (PNG, JPEG, GIF, BMP):
 * while use cases are bound to a lifecycle that is started, every bound ImageAnalysis gets that
 * picture as a YUV_420_888 frame every 100 ms, the next one only after the analyzer closed the last
 * (as with STRATEGY_KEEP_ONLY_LATEST). Without the property the camera delivers nothing.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class ProcessCameraProvider {
    /** System property with the path of the picture the camera sees. */
    public static final String IMAGE_PROPERTY = "camerastub.image";
    private static final long FRAME_MS = 100;
    private static ProcessCameraProvider instance;

    private final List<ImageAnalysis> bound = new CopyOnWriteArrayList<>();
    private volatile LifecycleOwner owner;
    private ScheduledExecutorService clock;
    private String picturePath;
    private byte[] luminance;
    private int width;
    private int height;

    private ProcessCameraProvider() {
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessCameraProvider();
        }
        return Futures.immediateFuture(instance);
    }

    /** Binds the use cases to the back camera while the owner is started; there is no front camera. */
    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (selector.lensFacing != null && selector.lensFacing != CameraSelector.LENS_FACING_BACK) {
            throw new IllegalArgumentException("No available camera can be found with " + selector.lensFacing);
        }
        this.owner = owner;
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                bound.add((ImageAnalysis) useCase);
            }
        }
        if (clock == null) {
            clock = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "camera-stand-in");
                t.setDaemon(true);
                return t;
            });
            clock.scheduleWithFixedDelay(this::frame, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
        }
    }

    public void unbindAll() {
        bound.clear();
    }

    private void frame() {
        LifecycleOwner o = owner;
        if (bound.isEmpty() || o == null) {
            return;
        }
        Lifecycle.State state = o.getLifecycle().getCurrentState();
        if (state == Lifecycle.State.DESTROYED) {
            unbindAll();
            return;
        }
        if (!state.isAtLeast(Lifecycle.State.STARTED) || !readPicture()) {
            return;
        }
        for (ImageAnalysis analysis : bound) {
            analysis.offer(new Frame(analysis));
        }
    }

    /** Reads the picture as luminance (the Y plane), again when the property names another file. */
    private synchronized boolean readPicture() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null) {
            return false;
        }
        if (!path.equals(picturePath)) {
            try {
                BufferedImage picture = ImageIO.read(new File(path));
                if (picture == null) {
                    return false;
                }
                width = picture.getWidth();
                height = picture.getHeight();
                luminance = new byte[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int rgb = picture.getRGB(x, y);
                        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                        luminance[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                    }
                }
                picturePath = path;
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /** One frame: the picture's luminance, grey chroma. */
    private final class Frame extends Image implements ImageProxy, ImageInfo {
        private final ImageAnalysis analysis;
        private final int w = width;
        private final int h = height;
        private final Plane[] planes;

        Frame(ImageAnalysis analysis) {
            this.analysis = analysis;
            byte[] chroma = new byte[(w / 2) * (h / 2)];
            Arrays.fill(chroma, (byte) 128);
            planes = new Plane[] {plane(luminance.clone(), w), plane(chroma, w / 2), plane(chroma.clone(), w / 2)};
        }

        private Plane plane(byte[] data, int rowStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(data);
                }
            };
        }

        @Override
        public Image getImage() {
            return this;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return 0;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return w;
        }

        @Override
        public int getHeight() {
            return h;
        }

        @Override
        public long getTimestamp() {
            return System.nanoTime();
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
            analysis.release();
        }
    }
}
