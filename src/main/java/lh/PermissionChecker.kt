package lh

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

/** Whether the device has a camera and the app may use it. */
object PermissionChecker {
    fun isCameraAvailable(activity: Activity) =
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    fun hasCameraPermission(context: Context) = ActivityUtils.isPermissionGranted(context, PermissionType.CAMERA)
}
