/*
 * Installs every stand-in in stubs/ for a Robolectric run or test: the device keystore, the Aero
 * backend and model-file server, and the browser.
 */
package stubs;

public final class StandIns {
  private StandIns() {}

  public static void install() {
    DeviceKeyStore.install();
    try { AeroServer.start(); } catch (Exception failure) { throw new IllegalStateException(failure); }
  }
}
