package com.lorletix.unityutils.sensorforwarding;

/**
 * An interface for receiving data from Rotation.java
 */
public interface RotationListener {

  /**
   * Receives a rotation-sensor update.
   * @param x x component of the quaternion.
   * @param y y component of the quaternion.
   * @param z z component of the quaternion.
   * @param w w component of the quaternion.
   */
  void onSensorUpdate(float x, float y, float z, float w);

  /**
   * Receives events when the phone is docked.
   */
  void onDock();

  /**
   * Receives events when the phone is undocked.
   */
  void onUndock();
}
