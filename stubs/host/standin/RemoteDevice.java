// Stand-in for the remote that drives the player (a BLE central), played over Robolectric's Bluetooth
// shadows: it finds the RBL service advertised, connects to the player's GATT server, turns notifications
// on, writes to TX what its script or its caller gives it (on a binder-like thread, as the platform calls
// the server back) and records in order every notification the player sends on RX.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.IBluetoothGatt;
import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteDevice {
    public final BluetoothDevice device;
    public final List<byte[]> notified = Collections.synchronizedList(new ArrayList<>());
    public PrintStream out;
    /** Takes the script lines that are not the remote's own (a person's action on the player): true once done. */
    public java.util.function.Predicate<String> other = line -> {
        throw new IllegalArgumentException("script: " + line);
    };
    private final LinkedList<String> script = new LinkedList<>();
    private final StringBuilder sinceAwait = new StringBuilder();
    private final ExecutorService binder = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "binder");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger pending = new AtomicInteger();
    private BluetoothGattServer server;
    private int requestId;

    public RemoteDevice(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Connects to the server once the RBL service is advertised: plays the stack's part for it (registers it and
     *  carries its notifications here), then connects and writes the RX notification descriptor. */
    public boolean connect(BluetoothGattServer gattServer) {
        AdvertiseData ad = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        if (server != null || gattServer == null || ad == null || !ad.getServiceUuids().contains(new ParcelUuid(DisplayDevice.SERVICE))) {
            return false;
        }
        IBluetoothGatt stack = ReflectionHelpers.getField(gattServer, "mService");
        ReflectionHelpers.setField(gattServer, "mService", Proxy.newProxyInstance(IBluetoothGatt.class.getClassLoader(),
                new Class<?>[] {IBluetoothGatt.class}, (p, m, a) -> m.getName().equals("sendNotification")
                        ? received((String) a[1], (byte[]) a[4]) : m.invoke(stack, a)));
        ReflectionHelpers.setField(gattServer, "mServerIf", 1);
        server = gattServer;
        BluetoothGattDescriptor cccd = server.getService(DisplayDevice.SERVICE).getCharacteristic(DisplayDevice.RX).getDescriptor(DisplayDevice.CCCD);
        onBinder(() -> {
            shadowOf(gattServer).notifyConnection(device);
            shadowOf(gattServer).getGattServerCallback().onDescriptorWriteRequest(device, ++requestId, cccd, false, true, 0,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        });
        return true;
    }

    /** Script lines: "send TEXT", "sendhex HEX", "await TEXT" (until the player has notified TEXT, its notifications
     *  since the last await joined), "drop"; "do ACTION" and any other line go to {@link #other}. */
    public void loadScript(String file) throws IOException {
        script.addAll(DisplayDevice.scriptLines(file, Collections.emptyMap()));
    }

    /** Runs the script until it waits for the player (a connection, a notification or an action); true once through. */
    public boolean pump() {
        while (!script.isEmpty() && server != null) {
            String line = script.getFirst();
            String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
            if (line.startsWith("await ")) {
                synchronized (sinceAwait) {
                    int at = sinceAwait.indexOf(arg);
                    if (at < 0) {
                        return false;
                    }
                    sinceAwait.delete(0, at + arg.length());
                }
            } else if (line.startsWith("sendhex ")) {
                send(DisplayDevice.hex(arg));
            } else if (line.startsWith("send ")) {
                send(arg);
            } else if (line.equals("drop")) {
                drop();
            } else if (!other.test(line.startsWith("do ") ? arg : line)) {
                return false;
            }
            script.removeFirst();
        }
        return script.isEmpty();
    }

    public void send(String text) {
        send(text.getBytes(StandardCharsets.UTF_8));
    }

    /** One write request on TX, as the player's server callback gets it from the stack. */
    public void send(byte[] value) {
        if (out != null) {
            out.println("remote writes: " + printable(value));
        }
        BluetoothGattServer s = server;
        onBinder(() -> shadowOf(s).notifyOnCharacteristicWriteRequest(device, ++requestId,
                s.getService(DisplayDevice.SERVICE).getCharacteristic(DisplayDevice.TX), false, true, 0, value));
    }

    /** Drops the link: the player's server sees a disconnection. */
    public void drop() {
        BluetoothGattServer s = server;
        server = null;
        onBinder(() -> shadowOf(s).notifyDisconnection(device));
    }

    /** No write or connection event is still being handed to the player. */
    public boolean isIdle() {
        return pending.get() == 0;
    }

    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        synchronized (notified) {
            for (byte[] value : notified) {
                texts.add(new String(value, StandardCharsets.UTF_8));
            }
        }
        return texts;
    }

    private Object received(String address, byte[] value) {
        if (device.getAddress().equals(address)) {
            if (out != null) {
                out.println("player notifies: " + printable(value));
            }
            notified.add(value.clone());
            synchronized (sinceAwait) {
                sinceAwait.append(new String(value, StandardCharsets.UTF_8));
            }
        }
        return 0;
    }

    private void onBinder(Runnable call) {
        pending.incrementAndGet();
        binder.execute(() -> {
            try {
                call.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    private static String printable(byte[] value) {
        StringBuilder s = new StringBuilder();
        for (byte b : value) {
            s.append(b >= 32 && b < 127 ? String.valueOf((char) b) : String.format("\\x%02x", b & 0xff));
        }
        return s.toString();
    }
}
