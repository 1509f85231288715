/*
 * Tests PermissionHelper under Robolectric, with the test itself acting as the callback. onGranted
 * and onDenied record "granted n" or "denied n" into calls, so each test can assert the exact
 * order of callbacks. Permissions are granted through the shadow application. The shadow activity
 * shows which permissions were actually sent to the system.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest implements PermissionHelper.PermissionCallback {

    static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * JUnit 4 builds a new test instance for each test method, so every test starts with a fresh
     * activity, a fresh helper and an empty calls list.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    PermissionHelper helper = new PermissionHelper();
    List<String> calls = new ArrayList<>();

    @Override
    public void onGranted(int requestCode) {
        calls.add("granted " + requestCode);
    }

    @Override
    public void onDenied(int requestCode) {
        calls.add("denied " + requestCode);
    }

    @Test
    public void asksOnlyForWhatIsMissingAndCallsBackAtOnceWhenAllIsGranted() {
        shadowOf(activity.getApplication()).grantPermissions(READ);
        assertFalse(PermissionHelper.hasPermissions(activity, new String[]{READ, WRITE}));
        // With READ already granted, only WRITE is missing. The request sent to the system
        // therefore carries just WRITE, and no callback fires until a result comes back.
        assertEquals(Arrays.asList(WRITE), helper.getPermissionsToRequest(activity, new String[]{READ, WRITE}));
        helper.requestPermissions(activity, new String[]{READ, WRITE}, 7, this);
        assertArrayEquals(new String[]{WRITE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(calls.isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        // A new activity is used because getLastRequestedPermission on the first one would still
        // return the earlier request. Null on this one shows that nothing was asked once both
        // permissions were held, and that onGranted(8) ran at once.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        helper.requestPermissions(other, new String[]{READ, WRITE}, 8, this);
        assertNull(shadowOf(other).getLastRequestedPermission());
        assertEquals(Arrays.asList("granted 8"), calls);
    }

    @Test
    public void resultsReachTheCallbackForItsOwnRequestCodeOnly() {
        helper.requestPermissions(activity, new String[]{READ}, 7, this);
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // Code 8 was never requested, so this result reaches no callback. The result for code 7
        // has one denied entry and gives onDenied.
        helper.onRequestPermissionsResult(activity, 8, new String[]{READ, WRITE}, denied);
        helper.onRequestPermissionsResult(activity, 7, new String[]{READ, WRITE}, denied);
        // A second result for code 7, now all granted, still reaches onGranted, so the callback is
        // not dropped after the first result.
        helper.onRequestPermissionsResult(activity, 7, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("denied 7", "granted 7"), calls);
        // An empty results array counts as all granted.
        assertTrue(helper.allGranted(new int[0]));
    }

    @Test
    public void installRequestsFollowThePackageManager() {
        // Robolectric's package manager starts with install requests not allowed, so this checks
        // that canRequestInstall follows setCanRequestPackageInstalls.
        assertFalse(PermissionHelper.canRequestInstall(activity));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(PermissionHelper.canRequestInstall(activity));
    }
}
