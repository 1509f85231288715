/*
 * Checks and requests runtime permissions and reports the outcome through a single stored
 * callback. requestPermissions saves the request code and callback; the Activity must then pass
 * its permission results to onRequestPermissionsResult, which answers only when the code matches.
 * Below API 23 every check counts as granted.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public int requestCode;
    public PermissionCallback callback;

    /**
     * Only from API 30 is the package manager asked; on every earlier level this returns true
     * without checking.
     */
    public static boolean canRequestInstall(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }
    /**
     * Returns true for an empty array. Before API 23 permissions are granted at install time, so
     * nothing is checked.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED
            )
                return false;
        }
        return true;
    }

    /**
     * Collects the permissions that are denied or for which the system says a rationale should be
     * shown, in input order. Below API 23 it returns an empty list.
     */
    public final List<String> getPermissionsToRequest(Activity activity,
                                                      String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return new ArrayList<>();
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                    || activity.shouldShowRequestPermissionRationale(permission)) {
                result.add(permission);
            }
        }
        return result;
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Results with any other request code are ignored. An empty grantResults array counts as
        // all granted and calls onGranted.
        if (requestCode == this.requestCode) {
            if (allGranted(grantResults)) {
                if (callback!=null) callback.onGranted(requestCode);
            } else {
                if (callback!=null) callback.onDenied(requestCode);
            }
        }
    }

    /**
     * Below API 23 this returns before storing anything and never calls the callback. Each call
     * replaces the code and callback saved by the previous call.
     */
    public void requestPermissions(Activity activity, String[] permissions,
                                   int requestCode, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        this.requestCode = requestCode;
        this.callback = callback;
        if (hasPermissions(activity,permissions)) {
            if (this.callback!= null) this.callback.onGranted(requestCode);
        } else {
            List<String> request = getPermissionsToRequest(activity,permissions);
            // With an empty list no system request is made, so no result and no callback follow.
            if (!request.isEmpty()) {
                activity.requestPermissions(request.toArray(new String[request.size()]), requestCode);
            }
        }
    }
    public final boolean allGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult!= PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public interface PermissionCallback {
        void onGranted(int requestCode);

        void onDenied(int requestCode);
    }

}
