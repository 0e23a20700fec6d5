/*
 * Starts danger-zone lookups for a map bounding box on a background task and hands the results to
 * the caller's listener. Each call locks the manager, cancels an earlier task that has not
 * finished, reads the saved filter mode, then builds a region-type task, gives it both corners and
 * starts it.
 */
package com.prinevia.dangerzone;

import android.content.Context;
import android.os.AsyncTask;

import com.prinevia.DangerZoneRequestTask;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;

public class DangerZoneManager implements DangerZoneController {
    public Context context;
    /**
     * Holds the most recently started task so that the next call can cancel it, and is only read
     * or written while holding this manager's lock.
     */
    public DangerZoneRequestTask pendingTask;

    public DangerZoneManager(Context context) {
        this.context = context;
    }

    @Override
    public void getPointsByBounds(DangerZoneLocation northEast, DangerZoneLocation southWest, DangerZoneRequestListener callback) {
        synchronized (this) {
            // only one region request runs at a time; a newer one cancels the older
            if (pendingTask != null && pendingTask.getStatus() != AsyncTask.Status.FINISHED) {
                pendingTask.cancel(true);
            }

            // If no "filter_mode" value has been saved, the mode falls back to "paranoid", and
            // DangerZoneFilterMode.fromString decides how each stored string maps to a mode.
            DangerZoneFilterMode filterMode = DangerZoneFilterMode.fromString(context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).getString("filter_mode", "paranoid"));

            pendingTask = new DangerZoneRequestTask(DangerZoneRequestListener.DZ_REQUEST_TYPE.REGION, filterMode, callback);
            // Both corners are assigned after the task is built and before execute() starts it.
            pendingTask.northEast = northEast;
            pendingTask.southWest = southWest;
            pendingTask.execute();
        }
    }
}
