/*
 * A WorkManager Worker whose doWork and onStopped are native; WorkManager calls doWork on a
 * background thread and onStopped when the work is stopped.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.annotation.NonNull;

import z9.Loader;

public class DetectionWorker extends Worker {
    /**
     * Public and mutable, and never set by the Java code here, so it keeps its default of zero
     * until native code writes it.
     */
    public long startTime;

    static {
        Loader.l(-1134768059);
    }

    public DetectionWorker( @NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public native ListenableWorker.Result doWork() ;
    
    @Override
    public native void onStopped();
}
