package com.lorletix.unityutils.sensorforwarding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Example, not a test: it plays the Unity game's part, which can't run here. Robolectric stands in
 * for the phone's rotation sensor and the headset's broadcasts. Run with
 * {@code mvn -q test -Dtest=RotationExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class RotationExample {

  @Test
  public void run() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The game's manifest marks it as a dual-mode app.
    Bundle metaData = new Bundle();
    metaData.putString("com.samsung.android.vr.application.mode", "dual");
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
        .applicationInfo.metaData = metaData;
    SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
    shadowOf(sensorManager).addSensor(sensor);

    Rotation.register(activity, new RotationListener() {
      public void onSensorUpdate(float x, float y, float z, float w) {
        System.out.println("onSensorUpdate " + x + " " + y + " " + z + " " + w);
      }

      public void onDock() {
        System.out.println("onDock");
      }

      public void onUndock() {
        System.out.println("onUndock");
      }
    });

    // The phone leaves the headset, turns twice, goes back in and turns once more.
    activity.sendBroadcast(new Intent("com.samsung.intent.action.HMT_DISCONNECTED"));
    shadowOf(Looper.getMainLooper()).idle();
    turn(sensorManager, sensor, 0.38f, 0.92f);
    turn(sensorManager, sensor, 0.71f, 0.71f);
    activity.sendBroadcast(new Intent("com.samsung.intent.action.HMT_CONNECTED"));
    shadowOf(Looper.getMainLooper()).idle();
    turn(sensorManager, sensor, 1f, 0f);
    Rotation.destroy();
  }

  /** Sends a reading of the phone turned about its z axis. */
  private static void turn(SensorManager sensorManager, Sensor sensor, float z, float w) {
    shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensor).setValues(new float[] {0f, 0f, z, w}).build());
  }
}
