/*
 * Tests the home location button, with permission and location provider state set through
 * Robolectric shadows. A granted fix becomes the detected city. A refusal leads first to a toast
 * and then to app settings. Turned-off location points to location settings, and no fix ends in a
 * failure dialog that leaves the default city. The activity is built on the first tap and reused
 * for later taps in the same test.
 */
package com.belveto.almoathenshinqiti;

import static com.belveto.almoathenshinqiti.HomeTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.belveto.almoathenshinqiti.settings.SettingsStore;
import com.belveto.almoathenshinqiti.util.CityTime;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Fine and coarse are granted or denied together. The denied results array below has one entry
     * for each.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = new SettingsStore(app);
    private final ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
    private MainActivity activity;

    /** The location button of the home's location card. */
    private void tapLocation() {
        // Builds the activity only once, so a second tap in the same test reaches the same screen
        // and dialogs.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) find(activity.content, "Country").getParent().getParent()).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses a button on the latest dialog and returns that dialog, so its message can still be
     * checked after it is answered.
     */
    private AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void aFixNearNouadhibouSetsTheDetectedCityAndItsTimes() {
        shadowOf(app).grantPermissions(LOCATION);
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tapLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(20.95);
        fix.setLongitude(-17.05);
        fix.setAltitude(12);
        // Stamps the fix with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // The detected city takes the nearest known name but keeps the fix's own latitude and
        // altitude.
        assertTrue(settings.customLocation());
        assertEquals("Nouadhibou", settings.city().name);
        assertEquals(20.95, settings.city().latitude, 1e-9);
        assertEquals(12, settings.city().elevationMeters, 1e-9);
        find(activity.content, "Nouadhibou");
        HomeTest.assertTimesShown(activity, settings.city(), CityTime.today(settings.city()));
    }

    @Test
    public void aRefusalIsToldThenARefusalForGoodPointsToTheAppSettings() {
        tapLocation();
        // The first tap shows an explanation, and accepting it requests the permissions with fine
        // location first.
        assertEquals(activity.getString(R.string.permission_location_message), shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // While the rationale may still be shown, a denial only gives a toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(MainActivitySettingsBase.REQUEST_LOCATION, LOCATION, denied);
        assertEquals(activity.getString(R.string.location_permission_denied_toast), ShadowToast.getTextOfLatestToast());

        // Once the rationale is no longer shown, a denial opens a dialog that leads to the app's
        // details settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        activity.onRequestPermissionsResult(MainActivitySettingsBase.REQUEST_LOCATION, LOCATION, denied);
        assertEquals(activity.getString(R.string.location_not_allowed_message), shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void locationTurnedOffPointsToItsSettingsAndNoFixIsAFailure() {
        shadowOf(app).grantPermissions(LOCATION);
        location.setLocationEnabled(false);
        tapLocation();
        assertEquals(activity.getString(R.string.location_disabled_message), shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tapLocation();
        // Sixteen seconds pass with no simulated fix, so the wait runs out and the failure dialog
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.location_failure_message), shadowOf(failure).getMessage());
        // A failed fix leaves the default city in place.
        assertEquals("Nouakchott", settings.city().name);
    }
}
