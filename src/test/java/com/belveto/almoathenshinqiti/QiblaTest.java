/*
 * Robolectric tests of the Qibla tab: openQibla registers the chosen fake sensors before the
 * activity is set up, then opens the tab. The send helpers feed synthetic rotation-vector or
 * accelerometer and magnetometer events to the listeners the tab registered. The tests check the
 * turn hint and the accuracy text for headings set relative to the Qibla, that leaving the tab
 * unregisters every listener, and the static great-circle bearing.
 */
package com.belveto.almoathenshinqiti;

import static com.belveto.almoathenshinqiti.HomeTest.click;
import static com.belveto.almoathenshinqiti.HomeTest.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class QiblaTest {
    private MainActivity activity;
    private ShadowSensorManager sensors;

    /**
     * The sensors go into the shadow SensorManager before setup() and before the tab opens, so the
     * activity's sensor lookups already see them.
     */
    private void openQibla(int... sensorTypes) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        sensors = shadowOf(controller.get().getSystemService(SensorManager.class));
        for (int type : sensorTypes) sensors.addSensor(ShadowSensor.newInstance(type));
        activity = controller.setup().get();
        click(find(activity.tabs, "Qibla"));
    }

    /** Sends an event to the registered listeners; the phone's heading is from magnetic north. */
    private void send(int type, int accuracy, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(activity.sensorManager.getDefaultSensor(type), values)
                .setAccuracy(accuracy).setTimestamp(1).build());
    }

    /**
     * A unit quaternion for a pure turn about the device z axis. The angle is negated because
     * azimuth grows clockwise while a positive z rotation is counter-clockwise. For heading 90,
     * half is -45°, so z = -0.707 and w = 0.707.
     */
    private void rotationVector(double heading) {
        double half = Math.toRadians(-heading) / 2;
        send(Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0f, 0f, (float) Math.sin(half), (float) Math.cos(half));
    }

    /**
     * Models a phone lying flat with gravity on +z. The field's horizontal part of 20 is turned by
     * the heading: at 0 it is (0, 20), with north along the device's y axis; at 90 it is (-20, 0),
     * so y points east.
     */
    private void gravityAndField(double heading) {
        double angle = Math.toRadians(heading);
        send(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0f, 0f, 9.81f);
        // The magnetometer reports LOW accuracy, which the second test expects to see as "Compass
        // accuracy: low".
        send(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_ACCURACY_LOW, (float) (-20 * Math.sin(angle)), (float) (20 * Math.cos(angle)), -40f);
    }

    @Test
    public void rotationVectorTurnsTheCompassTowardsTheQibla() {
        openQibla(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        find(activity.content, "76.5°");
        find(activity.content, "5820 km");
        find(activity.content, "Compass accuracy: unreliable: move the phone in a figure eight");
        // The sensors give headings from magnetic north, so the true bearing of 76.5° is converted
        // with the activity's declination. With a declination of 2, this gives 74.5, and a heading
        // of 44.5 leaves the Qibla 30° to the right.
        double magneticBearing = 76.5 - activity.currentMagneticDeclination;
        rotationVector(magneticBearing - 30);
        find(activity.content, "Turn right 30°");
        find(activity.content, "Compass accuracy: high");
        rotationVector(magneticBearing + 45);
        find(activity.content, "Turn left 45°");
        rotationVector(magneticBearing);
        find(activity.content, "You are facing the Qibla");

        // Leaving the tab releases the sensors.
        click(find(activity.tabs, "Home"));
        assertEquals(0, sensors.getListeners().size());
    }

    @Test
    public void accelerometerAndMagnetometerServeWithoutARotationVector() {
        openQibla(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        double magneticBearing = 76.5 - activity.currentMagneticDeclination;
        gravityAndField(magneticBearing - 90);
        find(activity.content, "Turn right 90°");
        find(activity.content, "Compass accuracy: low");
    }

    @Test
    public void bearingIsTheGreatCircleCourseToTheKaaba() {
        // The first coordinates expect a true bearing of 119.16°. The second point sits due south
        // of the Kaaba's longitude, so the course is due north, 0°.
        assertEquals(119.16, MainActivitySettingsBase.qiblaBearing(48.8566, 2.3522), 0.01);
        assertEquals(0.0, MainActivitySettingsBase.qiblaBearing(10.0, 39.8262), 0.01);
    }
}
