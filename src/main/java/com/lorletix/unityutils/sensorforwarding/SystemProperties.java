package com.lorletix.unityutils.sensorforwarding;

/**
 * Reads Android system properties through the platform's hidden android.os.SystemProperties class,
 * which the public SDK leaves out.
 */
final class SystemProperties {

  private SystemProperties() {
  }

  /**
   * Gets a boolean system property.
   * @param key Name of the property.
   * @param def Value returned when the property is absent or can't be read.
   * @return The property's value, or def.
   */
  static boolean getBoolean(String key, boolean def) {
    try {
      return (Boolean) Class.forName("android.os.SystemProperties")
          .getMethod("getBoolean", String.class, boolean.class)
          .invoke(null, key, def);
    } catch (ReflectiveOperationException e) {
      return def;
    }
  }
}
