/*
 * Drives a Bluetooth LE session with one board through a fixed sequence of phases: scan for the
 * service UUID, connect, request a larger MTU, discover services, ensure bonding, read a one-byte
 * proof characteristic, enable audio notifications, then hand each notification packet to a
 * LocketAudio collector. Every GATT and scan callback reposts onto the ui handler, then checks
 * that its gatt or scan object is still current and that the phase matches, so late callbacks from
 * a torn-down link are ignored. start calls stop first, so each new session begins from IDLE with
 * fresh state.
 */
package si.belnedex.aero;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

final class LocketBle {
    /**
     * status carries user-facing messages, active(true) is sent once scanning begins and
     * active(false) on every stop, and receive gets the PCM of a capture that reached REVIEW.
     */
    interface Listener { void status(String text); void active(boolean active); void receive(byte[] pcm); }

    /**
     * Used both as the scan filter and to find the service after discovery.
     */
    private static final UUID SERVICE = UUID.fromString("e12deba0-1fd9-4b70-a408-3d4a6fc60a10");
    /**
     * Read once as proof of the secure setup; the read must return exactly the single byte 1.
     */
    private static final UUID STATUS = UUID.fromString("e12deba0-1fd9-4b70-a408-3d4a6fc60a11");
    /**
     * onAudio ignores notifications from any characteristic without this UUID.
     */
    private static final UUID AUDIO = UUID.fromString("e12deba0-1fd9-4b70-a408-3d4a6fc60a12");
    /**
     * Descriptor that subscribe writes to turn on audio notifications; onDescriptorWrite ignores
     * writes to any other descriptor.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Replaced with a fresh instance on every stop, so a new session never inherits a partial
     * capture.
     */
    private LocketAudio audio = new LocketAudio();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;
    private BluetoothGattCharacteristic proof;
    private BluetoothLeScanner scanner;
    private ScanCallback scan;
    /**
     * Each posted callback acts only when phase equals the step it completes, which keeps
     * duplicate or out-of-order callbacks from advancing the session.
     */
    private Phase phase = Phase.IDLE;
    /**
     * A single Runnable instance, so that removeCallbacks can cancel it. It is armed at 18 s for
     * scanning, re-armed at 45 s on connecting, and cancelled once the link reaches READY.
     */
    private final Runnable timeout = () -> stop("Connection timed out. Press DK button 3 and try again.");
    private final Runnable clipTimeout = this::expireClip;
    /**
     * Tracks whether bondReceiver is registered, so stop unregisters it at most once per
     * registration.
     */
    private boolean listening;

    LocketBle(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Runs 15,005 ms after a capture starts. The collector decides whether the clip really
     * expired, and only then is the capture discarded and its detail shown.
     */
    private void expireClip() {
        if (audio.expired(SystemClock.elapsedRealtime()))
            listener.status(audio.discard("Capture expired. Release the request button and try again.").detail());
    }

    static boolean permitted(Context context) {
        // The check is repeated inside bonded, so a permission revoked mid-session makes later
        // steps see the link as unbonded.
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    void start() {
        // Tears down any earlier session silently, so repeated starts never leave two scans or
        // connections.
        stop(null);
        if (!permitted(context)) {
            listener.status("Allow nearby devices to connect to the Locket.");
            return;
        }
        try {
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            // A missing manager, a missing adapter or a disabled adapter each leave scanner null
            // and return here before active(true) is sent.
            scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) { listener.status("Turn on Bluetooth, then try again."); return; }
            phase = Phase.SCAN;
            listener.active(true);
            listener.status("Looking for Aero Locket Lab. Press DK button 3.");
            // Bond-state broadcasts drive the step from BOND to AUTH and detect unpairing in
            // READY; listening is set right after so that stop knows to unregister.
            ContextCompat.registerReceiver(context, bondReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
            listening = true;
            // scan is assigned before startScan so the scan == this check passes for the first
            // result.
            scan = scanForLocket();
            scanner.startScan(List.of(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build()),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan);
            ui.postDelayed(timeout, 18_000);
        } catch (SecurityException | IllegalStateException exception) {
            stop("Bluetooth is unavailable. Check nearby-device permissions and try again.");
        }
    }

    @SuppressLint("MissingPermission")
    void stop(String message) {
        // Setting IDLE first makes any task already posted to ui fail its phase check.
        phase = Phase.IDLE;
        ui.removeCallbacks(timeout);
        ui.removeCallbacks(clipTimeout);
        // The empty reason is never shown; discard is called only for its effect on the old
        // collector.
        audio.discard("");
        audio = new LocketAudio();
        stopScan();
        // gatt is cleared before disconnect and close, so the posted disconnect callback no longer
        // matches gatt and does not run stop again.
        BluetoothGatt old = gatt;
        gatt = null; data = null; proof = null;
        if (old != null) {
            try { old.disconnect(); } catch (SecurityException ignored) { }
            try { old.close(); } catch (SecurityException ignored) { }
        }
        if (listening) { context.unregisterReceiver(bondReceiver); listening = false; }
        listener.active(false);
        // A null message, as passed by start, stops without a status update beyond active(false).
        if (message != null) listener.status(message);
    }

    @SuppressLint("MissingPermission")
    private void stopScan() {
        // Both fields are cleared before stopScan, so pending result callbacks fail their scan ==
        // this check even if stopScan throws.
        BluetoothLeScanner scannerToStop = scanner;
        ScanCallback callback = scan;
        scanner = null;
        scan = null;
        if (scannerToStop != null && callback != null) try { scannerToStop.stopScan(callback); } catch (SecurityException | IllegalStateException ignored) { }
    }

    @SuppressLint("MissingPermission")
    private ScanCallback scanForLocket() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ui.post(() -> {
                    // Results can keep arriving after the first; only the first result in SCAN
                    // phase connects.
                    if (scan != this || phase != Phase.SCAN) return;
                    stopScan();
                    ui.removeCallbacks(timeout);
                    // Replaces the scan timeout with a 45 s budget that covers connecting, MTU,
                    // discovery, pairing, the proof read and subscription.
                    ui.postDelayed(timeout, 45_000);
                    phase = Phase.CONNECT;
                    listener.status("Connecting. Enter the passkey shown on the bench serial console if asked.");
                    try {
                        // autoConnect false makes a direct attempt, and TRANSPORT_LE forces an LE
                        // link; a null return stops at once.
                        gatt = result.getDevice().connectGatt(context, false, callbacks, BluetoothDevice.TRANSPORT_LE);
                        if (gatt == null) stop("Could not connect to the Locket.");
                    } catch (SecurityException exception) { stop("Nearby-device permission was removed."); }
                });
            }
            @Override public void onScanFailed(int errorCode) { ui.post(() -> { if (scan == this && phase == Phase.SCAN) stop("Bluetooth scan failed. Try again."); }); }
        };
    }

    @SuppressLint("MissingPermission")
    private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt connected, int status, int state) {
            ui.post(() -> {
                if (gatt != connected) return;
                // A non-success status, or a disconnect in any phase, ends the session.
                if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) {
                    stop("Locket disconnected. Any partial audio was discarded."); return;
                }
                // High priority and an MTU of 247 are requested only once, on the first connect
                // seen in CONNECT phase.
                if (state == BluetoothProfile.STATE_CONNECTED && phase == Phase.CONNECT) {
                    try {
                        connected.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        phase = Phase.MTU;
                        if (!connected.requestMtu(247)) stop("Could not negotiate Bluetooth audio packets.");
                    } catch (SecurityException exception) { stop("Nearby-device permission was removed."); }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt connected, int mtu, int status) {
            ui.post(() -> {
                if (gatt != connected || phase != Phase.MTU) return;
                // The granted MTU may be lower than requested; anything under 185 stops the
                // session, so a grant of 100 fails while 185 or 247 proceed.
                if (status != BluetoothGatt.GATT_SUCCESS || mtu < 185) { stop("The Bluetooth link could not negotiate the required audio packet size."); return; }
                phase = Phase.SERVICES;
                try { if (!connected.discoverServices()) stop("Could not discover the Locket service."); }
                catch (SecurityException exception) { stop("Nearby-device permission was removed."); }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt connected, int status) {
            ui.post(() -> {
                if (gatt != connected || phase != Phase.SERVICES) return;
                BluetoothGattService service = connected.getService(SERVICE);
                // A device that matched the scan filter but lacks either characteristic is
                // rejected here.
                proof = service == null ? null : service.getCharacteristic(STATUS);
                data = service == null ? null : service.getCharacteristic(AUDIO);
                if (status != BluetoothGatt.GATT_SUCCESS || proof == null || data == null) {
                    stop("This device did not expose the expected Aero service."); return;
                }
                phase = Phase.BOND;
                try {
                    // An existing bond goes straight to the proof read. Pairing starts only when
                    // no bond exists, and a bond already in progress simply waits for
                    // bondReceiver.
                    if (bonded()) secureRead();
                    else if (connected.getDevice().getBondState() == BluetoothDevice.BOND_NONE && !connected.getDevice().createBond())
                        stop("Could not start passkey pairing.");
                } catch (SecurityException exception) { stop("Nearby-device permission was removed."); }
            });
        }

        // Before TIRAMISU the value is taken from the characteristic in the three-argument form;
        // on newer levels that form is skipped, so one read is handled once.
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) { onProof(g, c, value, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) onProof(g, c, c.getValue(), status); }

        @Override
        public void onDescriptorWrite(BluetoothGatt connected, BluetoothGattDescriptor descriptor, int status) {
            ui.post(() -> {
                // Only the notification-descriptor write made in SUBSCRIBE counts, and the bond is
                // checked again before the link is declared ready.
                if (gatt != connected || phase != Phase.SUBSCRIBE || !CCC.equals(descriptor.getUuid())) return;
                try {
                    if (status != BluetoothGatt.GATT_SUCCESS || !bonded()) stop("Secure audio setup failed. Re-pair the board and try again.");
                    else {
                        // Cancelling timeout here is what lets a READY session stay open with no
                        // time limit.
                        ui.removeCallbacks(timeout);
                        phase = Phase.READY;
                        listener.status("Secure link ready. Hold DK button 1 to speak, then release to transcribe.");
                    }
                } catch (SecurityException exception) { stop("Nearby-device permission was removed."); }
            });
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) { onAudio(g, c, value); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) onAudio(g, c, c.getValue()); }
    };

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("MissingPermission")
        public void onReceive(Context received, Intent intent) {
            try {
                // Any bond broadcast in BOND calls secureRead, which waits until this link's
                // device is bonded; in READY, losing the bond ends the session.
                if (phase == Phase.BOND) secureRead();
                else if (phase == Phase.READY && !bonded()) stop("Pairing was removed.");
            } catch (SecurityException exception) { stop("Nearby-device permission was removed."); }
        }
    };

    @SuppressLint("MissingPermission")
    private boolean bonded() {
        // False when there is no link or a permission is missing, so callers treat revoked
        // permissions like a lost bond.
        return gatt != null && permitted(context) && gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
    }

    @SuppressLint("MissingPermission")
    private void secureRead() {
        try {
            // Returning early keeps the phase at BOND, so a later broadcast can try again.
            if (!bonded()) return;
            // AUTH is set before the read so onProof accepts the result.
            phase = Phase.AUTH;
            if (!gatt.readCharacteristic(proof)) stop("Could not check the secure link.");
        } catch (SecurityException exception) { stop("Nearby-device permission was removed."); }
    }

    @SuppressLint("MissingPermission")
    private void subscribe(BluetoothGatt connected) {
        // Turns on local delivery of notifications first; the descriptor write below is what asks
        // the board to send them.
        if (!connected.setCharacteristicNotification(data, true)) { stop("Could not enable audio notifications."); return; }
        BluetoothGattDescriptor descriptor = data.getDescriptor(CCC);
        if (descriptor == null) { stop("This board does not have the Aero audio service."); return; }
        phase = Phase.SUBSCRIBE;
        boolean started;
        // From TIRAMISU on, the value is passed in and a status code comes back; older levels need
        // the value set on the descriptor before writing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            started = connected.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothStatusCodes.SUCCESS;
        else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            started = connected.writeDescriptor(descriptor);
        }
        if (!started) stop("Could not subscribe to the secure audio service.");
    }

    private void onProof(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Evaluated before posting, from the value passed in. Only a one-element array holding 1
        // passes, so {1} succeeds while {1, 0} or {2} fail.
        boolean proven = value != null && value.length == 1 && value[0] == 1;
        ui.post(() -> {
            // characteristic != proof compares by identity with the instance found during
            // discovery.
            if (gatt != g || phase != Phase.AUTH || characteristic != proof) return;
            try {
                if (status != BluetoothGatt.GATT_SUCCESS || !proven || !bonded()) {
                    stop("The board did not prove its secure audio service. Check the pairing passkey."); return;
                }
                subscribe(g);
            } catch (SecurityException exception) { stop("Nearby-device permission was removed."); }
        });
    }

    private void onAudio(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!AUDIO.equals(characteristic.getUuid())) return;
        // Null packets and packets over 240 bytes reach the collector as null rather than being
        // dropped. The clone gives the posted task its own array, which is zeroed after handling.
        byte[] copy = value == null || value.length > 240 ? null : value.clone();
        ui.post(() -> {
            try {
                // Packets for an old link or outside READY are wiped and ignored.
                if (gatt != g || phase != Phase.READY) { if (copy != null) Arrays.fill(copy, (byte) 0); return; }
                // Each packet is handed over with its arrival time and the current bond state.
                LocketAudio.Result result = audio.accept(copy, SystemClock.elapsedRealtime(), bonded());
                switch (result.stage()) {
                    case STARTED -> {
                        ui.removeCallbacks(clipTimeout);
                        // Each STARTED re-arms the clip timer at 15,005 ms, REVIEW and DISCARDED
                        // cancel it, and other stages leave it running.
                        ui.postDelayed(clipTimeout, 15_005);
                        listener.status("Capturing. Release the request button to review.");
                    }
                    case REVIEW -> { ui.removeCallbacks(clipTimeout); listener.receive(result.pcm()); }
                    case DISCARDED -> { ui.removeCallbacks(clipTimeout); listener.status(result.detail()); }
                    default -> { }
                }
            } catch (SecurityException exception) { stop("Nearby-device permission was removed."); }
            // The copied packet is wiped once handled.
            finally { if (copy != null) Arrays.fill(copy, (byte) 0); }
        });
    }

    /**
     * Listed in the order a session advances; stop returns to IDLE from any phase.
     */
    private enum Phase { IDLE, SCAN, CONNECT, MTU, SERVICES, BOND, AUTH, SUBSCRIBE, READY }
}
