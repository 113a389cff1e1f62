// Stand-in for the presentation display (a BLE peripheral with the RBL shield service), played over
// Robolectric's Bluetooth shadows: it advertises, accepts the remote's GATT connection, answers service
// discovery, records what the remote writes to TX and sends on RX what its script or its caller gives it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.valvotix.blereceiver.RBLGattAttributes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class DisplayDevice {
    public static final UUID SERVICE = UUID.fromString(RBLGattAttributes.BLE_SHIELD_SERVICE);
    public static final UUID TX = UUID.fromString(RBLGattAttributes.BLE_SHIELD_TX);
    public static final UUID RX = UUID.fromString(RBLGattAttributes.BLE_SHIELD_RX);
    public static final UUID CCCD = UUID.fromString(RBLGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

    public final BluetoothDevice device;
    public final List<String> written = new ArrayList<>();
    public PrintStream out;
    /** Takes the script lines that are not the display's own (a person's taps, for one): true once done. */
    public java.util.function.Predicate<String> other = line -> {
        throw new IllegalArgumentException("script: " + line);
    };
    /** Values put for "${NAME}" in script lines (the start puts the document server's URL under "server"). */
    public final java.util.Map<String, String> values = new java.util.HashMap<>();
    private final String name;
    private final LinkedList<String> script = new LinkedList<>();
    private final StringBuilder sinceAwait = new StringBuilder();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic rx;
    private boolean notifying;

    public DisplayDevice(String name, String address) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Script lines: "send TEXT", "sendhex HEX", "await TEXT" (until the remote has written TEXT), "drop", "advertise"
     *  (once the remote scans); "do ACTION" and any other line go to {@link #other}. */
    public void loadScript(String file) throws IOException {
        script.addAll(scriptLines(file, values));
    }

    /** A script file's command lines (blank and # lines left out), with "${NAME}" put as its value. */
    static List<String> scriptLines(String file, java.util.Map<String, String> values) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                for (java.util.Map.Entry<String, String> value : values.entrySet()) {
                    line = line.replace("${" + value.getKey() + "}", value.getValue());
                }
                lines.add(line);
            }
        }
        return lines;
    }

    /** Runs the script until it waits for the remote (connected with notifications on, or a write); true once through. */
    public boolean pump() {
        while (!script.isEmpty()) {
            String line = script.getFirst();
            String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
            if (!line.equals("advertise") && !notifying) {
                return false;
            }
            if (line.startsWith("do ")) {
                if (!other.test(arg)) {
                    return false;
                }
            } else if (line.startsWith("await ")) {
                int at = sinceAwait.indexOf(arg);
                if (at < 0) {
                    return false;
                }
                sinceAwait.delete(0, at + arg.length());
            } else if (line.startsWith("sendhex ")) {
                send(hex(arg));
            } else if (line.startsWith("send ")) {
                send(arg);
            } else if (line.equals("drop")) {
                drop();
            } else if (line.equals("advertise")) {
                if (shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty()) {
                    return false;
                }
                advertise();
            } else if (!other.test(line)) {
                return false;
            }
            script.removeFirst();
        }
        return true;
    }

    /** Reports a scan result with the RBL service and the name to every scan the app has running. */
    public void advertise() {
        byte[] uuid = new byte[16];
        java.nio.ByteBuffer.wrap(uuid).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2); record.write(0x01); record.write(0x06);
        record.write(17); record.write(0x07); record.write(uuid, 0, 16);
        record.write(nameBytes.length + 1); record.write(0x09); record.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, System.nanoTime());
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public void send(String text) {
        send(text.getBytes(StandardCharsets.UTF_8));
    }

    /** One notification on RX, as the remote's GATT callback gets it from a real device. */
    public void send(byte[] value) {
        if (gatt == null) {
            throw new IllegalStateException("no remote connected");
        }
        if (out != null) {
            out.println("display sends: " + new String(value, StandardCharsets.UTF_8));
        }
        rx.setValue(value);
        appCallback.onCharacteristicChanged(gatt, rx);
    }

    /** Drops the link: the remote sees a disconnection. */
    public void drop() {
        BluetoothGatt dropped = gatt;
        gatt = null;
        notifying = false;
        shadowOf(dropped).notifyDisconnection(device.getAddress());
    }

    /** Connected, with notifications on RX turned on by the remote. */
    public boolean isNotifying() {
        return notifying;
    }

    private void accept(BluetoothGatt newGatt) {
        appCallback = shadowOf(newGatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(rx);
        shadowOf(newGatt).setGattCallback(new Recorder());
        new Handler(Looper.getMainLooper()).post(() -> {
            gatt = newGatt;
            shadowOf(newGatt).notifyConnection(device.getAddress());
        });
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Sits between the app's callback and the shadow: records each TX write, passes everything on. */
    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Later, as from a device: the shadow changes its own state only after calling back.
            new Handler(Looper.getMainLooper()).post(() -> appCallback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            appCallback.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (TX.equals(c.getUuid())) {
                String text = new String(c.getValue(), StandardCharsets.UTF_8);
                written.add(text);
                sinceAwait.append(text);
                if (out != null) {
                    out.println("remote writes: " + text);
                }
            }
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = CCCD.equals(d.getUuid()) && java.util.Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            appCallback.onCharacteristicChanged(g, c);
        }
    }
}
