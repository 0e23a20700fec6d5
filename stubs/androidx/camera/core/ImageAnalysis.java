// Stand-in for CameraX (androidx.camera:camera-core is not served): the use case that hands camera
// frames to an analyzer on the analyzer's executor, one at a time (the next only once the last was closed).
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private boolean busy;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Called by the camera for each frame: dropped while the analyzer still holds the last one. */
    public synchronized boolean offer(ImageProxy frame) {
        if (analyzer == null || busy) {
            return false;
        }
        busy = true;
        Analyzer a = analyzer;
        executor.execute(() -> a.analyze(frame));
        return true;
    }

    /** The analyzer closed its frame. */
    public synchronized void release() {
        busy = false;
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
