/*
 * A DetectionWorker subclass that replaces doWork and onStopped with its own native bodies and
 * inherits the startTime field; the static method takes a Context and an int.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import androidx.annotation.NonNull;

import z9.Loader;

public class PluggedInDetectionWorker extends DetectionWorker {
    static {
        Loader.l(303010978);
    }

    public PluggedInDetectionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public native ListenableWorker.Result doWork();

    @Override
    public native void onStopped();

    public static native void a(Context context, int minMinutes);
}
