/*
 * Stand-in for the Bluetooth LE side of the Welvonix appliances (fridges and wine cabinets are
 * devices that are not rebuilt), on Robolectric's Bluetooth shadows, and for the phone's radio
 * state the add-device page needs (Bluetooth on, Wi-Fi connected to the home network).
 *
 * Each appliance of the server's data ("bluetooth_devices": ble_key, dev_sn, dev_key) advertises
 * the name "HCK2" + its ble_key in upper case from the address its ble_key spells
 * (a4c138f0e2b1 -> A4:C1:38:F0:E2:B1), and answers a GATT connection with the provisioning service
 * FEE8: a write characteristic and a notify characteristic with its CCCD. The exchange:
 *
 *   phone "MSCONFIG"               -> "ALLOWCONFIG"
 *   phone packets [index, count, length] + payload (at most 20 bytes, index 1..count in order,
 *   length = payload size); after the last one the joined payload is read as
 *   [ssidLen][ssid][pwdLen][pwd][serverLen][serverInfo] (UTF-8, one-byte lengths, nothing left)
 *                                  -> "CONFIG_SUCCESS", or "CONFIG_FAIL" when it can't be read
 *   phone "CONFIG_ACK"             -> after CONFIG_SUCCESS it joins the network it was given: the
 *   home network with its right password lets it reach the cloud (CloudServer.applianceOnline
 *   with its ble_key and dev_key) -> "ms <dev_key>"; another SSID or password -> "LINKFAIL".
 *
 * Notifications go out only once the phone has enabled them through the CCCD and while it stays
 * connected. Replies come after short delays on the main looper, as over the air; joining the
 * network takes longer. The server address in serverInfo is kept, not dialled.
 */
package com.welvonix.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowWifiInfo;

public final class BleAppliance {
  public static final String NAME_PREFIX = "HCK2";
  public static final UUID SERVICE = shortUuid(0xFEE8);
  public static final UUID WRITE = shortUuid(0xFEC7);
  public static final UUID NOTIFY = shortUuid(0xFEC8);
  public static final UUID CCCD = shortUuid(0x2902);
  /** Default ATT MTU 23 minus the 3-byte ATT header. */
  private static final int MAX_WRITE = 20;
  private static final long REPLY_MS = 40;
  private static final long JOIN_MS = 600;

  private static final Map<String, BleAppliance> installed = new LinkedHashMap<>();

  public final String bleKey;
  public final String devSn;
  public final String devKey;
  public final String address;
  public final String name;
  private final String homeSsid;
  private final String homePassword;
  private final CloudServer server;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<byte[]> writes = new ArrayList<>();
  private String ssid;
  private String password;
  private String serverInfo;
  private boolean online;
  private String dropAt;

  private BleAppliance(JsonObject record, CloudServer server, String homeSsid, String homePassword) {
    this.bleKey = record.get("ble_key").getAsString().toLowerCase(Locale.ROOT);
    this.devSn = record.get("dev_sn").getAsString();
    this.devKey = record.get("dev_key").getAsString();
    this.address = bleKey.toUpperCase(Locale.ROOT).replaceAll("(..)(?!$)", "$1:");
    this.name = NAME_PREFIX + bleKey.toUpperCase(Locale.ROOT);
    this.server = server;
    this.homeSsid = homeSsid;
    this.homePassword = homePassword;
  }

  /**
   * Turns Bluetooth on, connects the phone's Wi-Fi to the home network and makes every appliance
   * of the server's data advertise; each takes homePassword as the right password of homeSsid.
   */
  public static List<BleAppliance> install(CloudServer server, String homeSsid, String homePassword) {
    Context app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setSSID(homeSsid);
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    installed.clear();
    for (JsonElement e : server.dataJson().getAsJsonArray("bluetooth_devices")) {
      BleAppliance appliance = new BleAppliance(e.getAsJsonObject(), server, homeSsid, homePassword);
      installed.put(appliance.bleKey, appliance);
      appliance.advertise();
    }
    return new ArrayList<>(installed.values());
  }

  /** The installed appliance with this ble_key. */
  public static BleAppliance get(String bleKey) {
    return installed.get(bleKey.toLowerCase(Locale.ROOT));
  }

  /** Every write the phone made to the write characteristic, in order. */
  public List<byte[]> writes() {
    return new ArrayList<>(writes);
  }

  /** The SSID, password and server info of the last config payload read, or nulls. */
  public String ssid() {
    return ssid;
  }

  public String password() {
    return password;
  }

  public String serverInfo() {
    return serverInfo;
  }

  /** Makes its connections drop the link instead of answering "discovery" or the "cccd" write. */
  public void dropLinkAt(String step) {
    dropAt = step;
  }

  /** Whether it has joined the home network and reached the cloud. */
  public boolean isOnline() {
    return online;
  }

  private void advertise() {
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::accept);
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream adv = new ByteArrayOutputStream();
    adv.write(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xE8, (byte) 0xFE}, 0, 7);
    adv.write(nameBytes.length + 1);
    adv.write(0x09);
    adv.write(nameBytes, 0, nameBytes.length);
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -52,
        SystemClock.elapsedRealtimeNanos());
    BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    shadowOf(scanner).addScanResult(result);
    for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }

  /** A phone opened a GATT connection to this appliance. */
  private void accept(BluetoothGatt gatt) {
    ShadowBluetoothGatt shadow = shadowOf(gatt);
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(write);
    service.addCharacteristic(notify);
    shadow.addDiscoverableService(service);
    shadow.allowCharacteristicNotification(notify);
    Link link = new Link(gatt, shadow.getGattCallback(), notify);
    shadow.setGattCallback(link);
    handler.postDelayed(gatt::connect, REPLY_MS);
  }

  /** One GATT connection: sees what the phone writes and passes every event on to its callback. */
  private final class Link extends BluetoothGattCallback {
    final BluetoothGatt gatt;
    final BluetoothGattCallback phone;
    final BluetoothGattCharacteristic notify;
    boolean connected;
    boolean notifying;
    boolean configured;
    int expected;
    int count;
    ByteArrayOutputStream payload;

    Link(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic notify) {
      this.gatt = gatt;
      this.phone = phone;
      this.notify = notify;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      connected = newState == BluetoothProfile.STATE_CONNECTED;
      phone.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      if ("discovery".equals(dropAt)) {
        drop(g);
        return;
      }
      phone.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
      if ("cccd".equals(dropAt)) {
        drop(g);
        return;
      }
      if (CCCD.equals(descriptor.getUuid())) {
        notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      }
      phone.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
      byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
      writes.add(value);
      received(value);
      phone.onCharacteristicWrite(g, characteristic, status);
    }

    /** The link goes down (peer left); no answer to the pending request follows. */
    private void drop(BluetoothGatt g) {
      handler.postDelayed(() -> {
        connected = false;
        phone.onConnectionStateChange(g, 19, BluetoothProfile.STATE_DISCONNECTED);
      }, REPLY_MS);
    }

    private void received(byte[] value) {
      String text = new String(value, StandardCharsets.US_ASCII);
      if (text.equals("MSCONFIG")) {
        configured = false;
        expected = 1;
        count = 0;
        payload = new ByteArrayOutputStream();
        reply("ALLOWCONFIG", REPLY_MS);
      } else if (text.equals("CONFIG_ACK")) {
        if (configured) {
          configured = false;
          handler.postDelayed(this::join, JOIN_MS);
        }
      } else if (payload != null) {
        packet(value);
      }
    }

    /** One config packet: [index, count, length] + payload. */
    private void packet(byte[] value) {
      int index = value.length >= 3 ? value[0] & 0xFF : -1;
      int total = value.length >= 3 ? value[1] & 0xFF : -1;
      int length = value.length >= 3 ? value[2] & 0xFF : -1;
      if (value.length > MAX_WRITE || index != expected || total < 1 || (count != 0 && total != count)
          || length != value.length - 3) {
        payload = null;
        reply("CONFIG_FAIL", REPLY_MS);
        return;
      }
      count = total;
      payload.write(value, 3, length);
      expected++;
      if (index == count) {
        String[] fields = readConfig(payload.toByteArray());
        payload = null;
        if (fields == null) {
          reply("CONFIG_FAIL", REPLY_MS);
        } else {
          ssid = fields[0];
          password = fields[1];
          serverInfo = fields[2];
          configured = true;
          reply("CONFIG_SUCCESS", REPLY_MS);
        }
      }
    }

    /** Joins the network it was given; on the home network with its password it reaches the cloud. */
    private void join() {
      if (homeSsid.equals(ssid) && homePassword.equals(password) && server.applianceOnline(bleKey, devKey)) {
        online = true;
        reply("ms " + devKey, 0);
      } else {
        reply("LINKFAIL", 0);
      }
    }

    private void reply(String line, long delayMs) {
      handler.postDelayed(() -> {
        if (connected && notifying) {
          phone.onCharacteristicChanged(gatt, notify, line.getBytes(StandardCharsets.US_ASCII));
        }
      }, delayMs);
    }
  }

  /** [ssidLen][ssid][pwdLen][pwd][serverLen][serverInfo], or null when the bytes don't read so. */
  static String[] readConfig(byte[] bytes) {
    String[] fields = new String[3];
    int at = 0;
    for (int i = 0; i < 3; i++) {
      if (at >= bytes.length) return null;
      int length = bytes[at++] & 0xFF;
      if (at + length > bytes.length) return null;
      fields[i] = new String(bytes, at, length, StandardCharsets.UTF_8);
      at += length;
    }
    return at == bytes.length ? fields : null;
  }

  private static UUID shortUuid(int value) {
    return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", value));
  }
}
