/*
 * Stand-in for the phone's network stack behind android.net.Network.openConnection. Android's
 * built-in HTTP client in Robolectric's android-all resolves names through a libcore call that the
 * JVM lacks, so this shadow opens the connection with the JVM's own client, which reaches the
 * stand-in server through stubs/hosts. Registered in robolectric.properties.
 */
package stubs;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkConnection extends ShadowNetwork {
  @Implementation
  protected URLConnection openConnection(URL url) throws IOException {
    return url.openConnection();
  }
}
