/*
 * A Thread subclass that keeps one untyped state object, fixed in its constructor, for its native
 * run.
 */
package com.prinevia.zdetection.internal;

import z9.Loader;

public class WorkerThread extends Thread {
    public final Object state;

    static {
        Loader.l(138332840);
    }

    public WorkerThread(Object state) {
        this.state = state;
    }

    @Override
    public native void run();
}
