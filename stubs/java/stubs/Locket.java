/*
 * Stand-in for the Locket board, the Bluetooth LE device that records a clip. It plays the board's
 * side through Robolectric's Bluetooth shadows: it advertises the Aero service to a running scan,
 * accepts the connection and the MTU, exposes the status (proof) and audio characteristics with
 * the CCC descriptor, bonds when asked and announces it, answers the proof read, acknowledges the
 * subscription, and then sends a WAV's samples as frames in LocketAudio's format: start, chunks,
 * end. The two shadows below are listed in robolectric.properties.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Locket {
  static final UUID SERVICE = UUID.fromString("e12deba0-1fd9-4b70-a408-3d4a6fc60a10");
  static final UUID STATUS = UUID.fromString("e12deba0-1fd9-4b70-a408-3d4a6fc60a11");
  static final UUID AUDIO = UUID.fromString("e12deba0-1fd9-4b70-a408-3d4a6fc60a12");
  static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static Locket board;
  public final BluetoothDevice device;
  /** The value the board answers to the proof read: 1 proves its secure audio service. */
  public volatile byte proof = 1;
  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic audio;
  private int captures;

  private Locket(BluetoothDevice device) { this.device = device; }

  /** Switches Bluetooth on and puts the board in range, not yet bonded. */
  public static Locket install() {
    Context app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    board = new Locket(adapter.getRemoteDevice("C0:FF:EE:00:10:CA"));
    shadowOf(board.device).setName("Aero Locket Lab");
    shadowOf(board.device).setBondState(BluetoothDevice.BOND_NONE);
    shadowOf(board.device).setCreatedBond(true);
    return board;
  }

  /** Advertises the Aero service to every running scan. */
  public void advertise() {
    ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
    record.put((byte) 17).put((byte) 0x07);
    record.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -40, System.nanoTime());
    BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
      callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
  }

  /** Sends a notification on the audio characteristic, as the board does while it records. */
  public void notify(byte[] frame) {
    ((LocketGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, audio, frame);
  }

  /** Sends a 16 kHz mono 16-bit clip as one capture: a start frame, chunks and an end frame. */
  public void send(byte[] pcm) {
    int id = 0x10CA0000 + ++captures, sequence = 0;
    notify(frame(1, id, sequence++, new byte[0]));
    for (int offset = 0; offset < pcm.length; offset += 228)
      notify(frame(2, id, sequence++, java.util.Arrays.copyOfRange(pcm, offset, Math.min(pcm.length, offset + 228))));
    notify(frame(3, id, sequence, new byte[0]));
  }

  /** One frame: version 1, kind, capture id, sequence, payload length, two zero bytes, payload. */
  public static byte[] frame(int kind, int id, int sequence, byte[] payload) {
    return ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) kind)
        .putInt(id).putShort((short) sequence).putShort((short) payload.length).putShort((short) 0).put(payload).array();
  }

  /** The user removes the pairing on the phone. */
  public void unbond() {
    shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
    announceBond();
  }

  private void announceBond() {
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.getBondState()));
  }

  private void connected(BluetoothGatt connection) {
    gatt = connection;
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(STATUS,
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM);
    audio = new BluetoothGattCharacteristic(AUDIO, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    audio.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM));
    service.addCharacteristic(status);
    service.addCharacteristic(audio);
    LocketGatt shadow = Shadow.extract(connection);
    shadow.addDiscoverableService(service);
    shadow.allowCharacteristicNotification(audio);
    new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
  }

  /** The board's side of a GATT connection: it answers the proof read with its proof value. */
  @Implements(BluetoothGatt.class)
  public static class LocketGatt extends ShadowBluetoothGatt {
    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
      BluetoothGattCallback callback = getGattCallback();
      if (board == null || callback == null || characteristic.getService() == null
          || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) return false;
      callback.onCharacteristicRead(board.gatt, characteristic, new byte[] {board.proof}, BluetoothGatt.GATT_SUCCESS);
      return true;
    }
  }

  /** The board as a remote device: it accepts connections and bonds when asked. */
  @Implements(BluetoothDevice.class)
  public static class LocketDevice extends ShadowBluetoothDevice {
    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
      BluetoothGatt connection = super.connectGatt(context, autoConnect, callback, transport);
      if (board != null && board.device.getAddress().equals(((BluetoothDevice) connection.getDevice()).getAddress())) board.connected(connection);
      return connection;
    }

    @Implementation
    protected boolean createBond() {
      boolean started = super.createBond();
      if (started && board != null) new Handler(Looper.getMainLooper()).post(board::announceBond);
      return started;
    }
  }
}
