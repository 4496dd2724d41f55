/*
 * Stand-in for the runtime permission helper (permissions.runtime.helper), which no registry here
 * serves. It hands each call on to the EasyPermissions stand-in, with PermissionRequest as the
 * annotation that marks the method to run again once all permissions are granted.
 */
package permissions.runtime.helper;

import android.app.Activity;
import android.content.Context;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionHelper {

    public interface PermissionCallbacks extends EasyPermissions.PermissionCallbacks {
    }

    public static boolean hasPermissions(Context context, String... perms) {
        return EasyPermissions.hasPermissions(context, perms);
    }

    public static void requestPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        EasyPermissions.requestPermissions(activity, rationale, requestCode, perms);
    }

    public static void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                               Object... receivers) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,
                PermissionRequest.class, receivers);
    }
}
