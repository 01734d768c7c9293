/*
 * Checks Rotation through its static register and destroy calls, with Robolectric faking the
 * rotation sensor, the app's meta-data, the hmt system property and the HMT broadcasts. Each test
 * records every listener callback in mCalls and compares the whole sequence at the end. The tests
 * cover the first dock report, forwarding of game-rotation readings only while undocked, switching
 * on broadcasts, apps that register nothing, and what destroy releases.
 */
package com.lorletix.unityutils.sensorforwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Runs Rotation as a game does, with Robolectric standing in for the phone's sensor and the
 * headset's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class RotationTest {

  /**
   * Callbacks are stored in arrival order as strings; float concatenation turns a sent 1 into
   * "1.0".
   */
  private final List<String> mCalls = new ArrayList<>();
  private final RotationListener mListener = new RotationListener() {
    public void onSensorUpdate(float x, float y, float z, float w) {
      mCalls.add(x + " " + y + " " + z + " " + w);
    }

    public void onDock() {
      mCalls.add("dock");
    }

    public void onUndock() {
      mCalls.add("undock");
    }
  };

  private Activity mActivity;
  private SensorManager mSensorManager;
  private Sensor mRotationSensor;

  @Before
  public void setUp() {
    mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
    mRotationSensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
    shadowOf(mSensorManager).addSensor(mRotationSensor);
    // "dual" is the default so that register reaches the sensor and broadcast path; tests needing
    // another mode call setMode before registering.
    setMode("dual");
  }

  @After
  public void tearDown() {
    // Rotation is driven through static calls, so destroying after each test keeps one test's
    // registration out of the next.
    Rotation.destroy();
  }

  /**
   * Sets the app's meta-data as the game's manifest would; null leaves it with none at all, and ""
   * with none under the mode key.
   */
  private void setMode(String mode) {
    Bundle metaData = null;
    if (mode != null) {
      metaData = new Bundle();
      if (!mode.isEmpty()) {
        metaData.putString("com.samsung.android.vr.application.mode", mode);
      }
    }
    shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(
        mActivity.getPackageName()).applicationInfo.metaData = metaData;
  }

  private void registerUndocked() {
    // The override must come before register, which reports the dock state then; "false" makes the
    // first call "undock".
    ShadowSystemProperties.override("sys.hmt.connected", "false");
    Rotation.register(mActivity, mListener);
  }

  private void send(Sensor sensor, float... values) {
    shadowOf(mSensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
  }

  private void broadcast(String action) {
    mActivity.sendBroadcast(new Intent("com.samsung.intent.action.HMT_" + action));
    // Idling the main looper delivers the broadcast before the next sensor event is sent, so the
    // dock change is already in effect.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void assertCalls(String... calls) {
    assertEquals(Arrays.asList(calls), mCalls);
  }

  @Test
  public void registerReportsTheDockStateFromTheSystemProperty() {
    // With the property not overridden, register reports "dock".
    Rotation.register(mActivity, mListener);
    Rotation.destroy();
    // Meta-data without the mode key marks no VR-only app.
    setMode("");
    registerUndocked();
    assertCalls("dock", "undock");
  }

  @Test
  public void forwardsRotationWhileUndockedOnly() {
    Rotation.register(mActivity, mListener);
    send(mRotationSensor, 9, 9, 9, 9);
    Rotation.destroy();
    registerUndocked();
    send(mRotationSensor, 1, 2, 3, 4);
    // An accelerometer event is dropped even while undocked; only the game-rotation reading is
    // forwarded.
    send(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), 5, 6, 7, 8);
    assertCalls("dock", "undock", "1.0 2.0 3.0 4.0");
  }

  @Test
  public void dockingStopsAndUndockingResumesForwarding() {
    Rotation.register(mActivity, mListener);
    broadcast("DISCONNECTED");
    send(mRotationSensor, 1, 2, 3, 4);
    broadcast("CONNECTED");
    // Sent while docked, 5 6 7 8 never reaches the listener.
    send(mRotationSensor, 5, 6, 7, 8);
    broadcast("DISCONNECTED");
    send(mRotationSensor, 9, 9, 9, 9);
    assertCalls("dock", "undock", "1.0 2.0 3.0 4.0", "dock", "undock", "9.0 9.0 9.0 9.0");
  }

  @Test
  public void vrOnlyAndMetaDataLessAppsRegisterNothing() {
    for (String mode : new String[] {"vr_only", null}) {
      setMode(mode);
      registerUndocked();
      // With "vr_only" or no meta-data, no sensor listener and no receiver are registered, and
      // register still reports "dock" although the property says undocked.
      assertTrue(shadowOf(mSensorManager).getListeners().isEmpty());
      assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
      Rotation.destroy();
    }
    assertCalls("dock", "dock");
  }

  @Test
  public void destroyReleasesEverythingAndTheNextRegisterRereadsTheMetaData() {
    registerUndocked();
    Rotation.destroy();
    // After destroy, neither this sensor event nor the CONNECTED broadcast adds a call.
    send(mRotationSensor, 1, 2, 3, 4);
    broadcast("CONNECTED");
    setMode("vr_only");
    Rotation.register(mActivity, mListener);
    // The second register saw "vr_only" and set up no receiver, so this broadcast adds nothing
    // after its "dock".
    broadcast("DISCONNECTED");
    assertCalls("undock", "dock");
  }
}
