package com.lorletix.unityutils.sensorforwarding;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

/**
 * The Rotation class registers for sensor events and forwards them through a
 * RotationListener object.
 */
public class Rotation implements SensorEventListener {

  // Application meta-data key and value marking a VR-only app.
  private static final String META_KEY = "com.samsung.android.vr.application.mode";
  private static final String META_VALUE_VR = "vr_only";

  // Docking action names.
  private static final String ACTION_DOCK = "com.samsung.intent.action.HMT_CONNECTED";
  private static final String ACTION_UNDOCK = "com.samsung.intent.action.HMT_DISCONNECTED";

  private static final String SYS_PROP_DOCKED = "sys.hmt.connected";

  // Listener receiving the forwarded sensor events.
  private RotationListener mListener;

  // Singleton Rotation instance.
  private static Rotation sRotation = null;

  // BroadcastReceiver used to receive docking events.
  private BroadcastReceiver mReceiver;

  // Handles to the app context, the sensor manager, and the rotation sensor.
  private final Context mContext;
  private final SensorManager mSensorManager;
  private final Sensor mRotationSensor;

  /**
   * Registers for rotation-sensor events and forwards them through the provided
   * listener.
   * @param activity Activity receiving the sensor updates.
   * @param listener Listener receiving the sensor updates.
   */
  public static void register(Activity activity, RotationListener listener) {
    getInstance(activity).setListener(listener);
  }

  /**
   * Disposes of the Rotation singleton and its dependencies.
   */
  public static void destroy() {
    if (sRotation != null) {
      sRotation.unregisterSensor();
      sRotation.unregisterReceiver();
      // Clearing the singleton lets the next register() build a fresh instance and re-read the
      // app's meta-data.
      sRotation = null;
    }
  }

  /**
   * Gets the Rotation singleton, potentially initializing it.
   * @param activity Activity to use to initialize the Rotation singleton.
   * @return The Rotation instance.
   */
  private static Rotation getInstance(Activity activity) {
    // Later calls reuse the first instance and ignore the activity they pass.
    if (sRotation == null && activity != null) {
      sRotation = new Rotation(activity);
    }
    return sRotation;
  }

  /**
   * Whether the device is currently docked in the headset.
   */
  private boolean mDocked = true;

  /**
   * Initializes the instance with the app context, the sensor manager, and the
   * sensor.
   * @param activity Activity receiving the sensor updates.
   */
  public Rotation(Activity activity) {
    // VR-only apps keep every handle null, so no receiver or sensor is ever registered, and the
    // default docked state is what the listener sees.
    if (isVrOnly(activity)) {
      mContext = null;
      mSensorManager = null;
      mRotationSensor = null;
    } else {
      mContext = activity;
      mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
      mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
      // The dock state starts as true and keeps that value when the system property is absent, so
      // a device with no property counts as docked.
      mDocked = SystemProperties.getBoolean(SYS_PROP_DOCKED, mDocked);
      registerReceiver();
      registerSensor();
    }
  }

  private boolean isVrOnly(Activity activity) {
    try {
      ApplicationInfo app = activity.getPackageManager().getApplicationInfo(
          activity.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = app.metaData;
      // An app with no meta-data at all counts as VR-only.
      if (bundle == null) {
        return true;
      }
      return META_VALUE_VR.equals(bundle.getString(META_KEY));
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return true;
    }
  }

  /**
   * Registers this class to receive rotation-sensor events.
   */
  public void registerSensor() {
    if ((mSensorManager != null) && (mRotationSensor != null)) {
      mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }
  }

  /**
   * Removes this class from the list of listeners for sensor events.
   */
  public void unregisterSensor() {
    if (mSensorManager != null) {
      // This removes this listener from every sensor it was registered for, not only the rotation
      // sensor.
      mSensorManager.unregisterListener(this);
    }
  }

  /**
   * Registers this class to receive docking events.
   */
  public void registerReceiver() {
    mReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {

        // An intent carries one action, so at most one of the two branches runs.
        if (intent.getAction().equals(ACTION_DOCK)) {
          onDock();
        }

        if (intent.getAction().equals(ACTION_UNDOCK)) {
          onUndock();
        }
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_DOCK);
    filter.addAction(ACTION_UNDOCK);

    mContext.registerReceiver(mReceiver, filter);
  }

  /**
   * Removes this class from the list of listeners for docking events.
   */
  public void unregisterReceiver() {
    // Nothing was registered for VR-only apps.
    if ((mContext != null) && (mReceiver != null)) {
      mContext.unregisterReceiver(mReceiver);
    }
  }

  /**
   * Sets the listener receiving sensor and docking events.
   * @param listener Listener receiving the sensor updates.
   */
  public void setListener(RotationListener listener) {
    mListener = listener;
    // The new listener hears the current dock state at once instead of waiting for the next
    // broadcast.
    if (mDocked) {
      mListener.onDock();
    } else {
      mListener.onUndock();
    }
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  public void onSensorChanged(SensorEvent event) {
    switch (event.sensor.getType()) {
      case Sensor.TYPE_GAME_ROTATION_VECTOR:
        onRotation(event);
        break;
    }
  }

  /**
   * Forwards rotation-sensor events while undocked.
   * @param event Sensor event to forward.
   */
  private void onRotation(SensorEvent event) {
    // The constructor registers the sensor before register() sets a listener, so events that
    // arrive before then are dropped.
    if (mListener != null && !mDocked) {
      // Game rotation vector events carry the quaternion as x, y, z in values[0..2] and w in
      // values[3].
      mListener.onSensorUpdate(
          event.values[0],
          event.values[1],
          event.values[2],
          event.values[3]);
    }
  }

  private void onDock() {
    mDocked = true;
    // Dock broadcasts that arrive before a listener is set change only the dock state, neither the
    // listener nor the sensor registration.
    if (mListener != null) {
      mListener.onDock();
      unregisterSensor();
    }
  }

  private void onUndock() {
    mDocked = false;
    if (mListener != null) {
      mListener.onUndock();
      registerSensor();
    }
  }
}
