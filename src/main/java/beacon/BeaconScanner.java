/*
 * Runs a repeating Bluetooth LE scan cycle as a lazily created singleton, parses iBeacon
 * advertisements and hands the results to registered listeners. start stores the context, creates
 * a Handler and launches ScanTask, which fetches the adapter in the background and posts
 * scanRunnable. That runnable then alternates between starting and stopping the LE scan and
 * reposts itself each time. While a scan is on, leScanCallback fills the static minors list and
 * the beacons list for two fixed UUIDs; each time the scan stops, both lists are dispatched to
 * listeners and emptied, then onScanCycleEnd fires. stop cancels the pending runnable so a later
 * start can begin a fresh cycle.
 */
package beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import es.beldevo.emt.activities.ListaAutobusesCercanosActivity;

import java.util.ArrayList;
import java.util.List;

import beaconmodel.Beacon;
import beaconmodel.BeaconAction;

public class BeaconScanner {

  private static final char[] hexChars = "0123456789ABCDEF".toCharArray();

  private static final String tag = BeaconScanner.class.getSimpleName();

  /**
   * Static and public, and replaced by a new empty list on every start; holds the distinct minor
   * values seen during the current on-phase and is cleared after each dispatch.
   */
  public static List<String> minors;

  private static BeaconScanner instance;

  private BluetoothAdapter adapter;

  private Context context;

  private Handler handler;

  /**
   * Timings in milliseconds: the scan stays on for 15000 and off for 5000, or each phase lasts a
   * flat 4000 when the context is a ListaAutobusesCercanosActivity.
   */
  private int tickInterval = 1000;
  private int scanOnMillis = tickInterval * 15;
  private int scanOffMillis = tickInterval * 5;
  private int activityDelayMillis = tickInterval * 4;

  /**
   * scanning tracks whether the LE scan is running now; started guards start against launching a
   * second cycle until stop resets it.
   */
  private boolean scanning = false;
  private boolean started = false;

  private List<ScanListener> listeners = null;
  /**
   * Filled from the scan callback with one Beacon per advertisement of the second UUID, repeats of
   * the same device included, and emptied only after dispatch.
   */
  private List<Beacon> beacons = null;

  private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
      // The search tries start offsets 2 through 5 for the two marker bytes at startByte+2 and
      // startByte+3, and stops before reading past the end of the record.
      int startByte = 2;
      boolean patternFound = false;
      String address = device.getAddress();

      if (scanRecord == null)
      {
        return;
      }

      while (startByte <= 5 && startByte + 3 < scanRecord.length)
      {

        if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && ((int) scanRecord[startByte + 3] & 0xff) == 0x15)
        { //Identifies an iBeacon
          patternFound = true;
          break;
        }
        startByte++;
      }

      // After the marker the record needs 20 more bytes: a 16-byte UUID at startByte+4, then
      // big-endian major and minor, so its length must reach startByte+24.
      if (patternFound && scanRecord.length >= startByte + 24)
      {
        //Convert to hex String
        byte[] uuidBytes = new byte[16];
        System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
        String hexString = toHex(uuidBytes);

        //Here is your UUID
        String uuid = hexString.substring(0, 8) + "-" + hexString.substring(8, 12) + "-" + hexString.substring(12, 16) +
            "-" + hexString.substring(16, 20) + "-" + hexString.substring(20, 32);

        // Big-endian 16-bit values: bytes 0x01 and 0x02 give 1*256+2 = 258.
        int major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);
        String minor = "" + ((scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff));
        String major1 = "" + major;

        // Only this UUID feeds minors, which are kept unique as strings.
        if (uuid.equals("B9407F30-F5F8-466E-AFF9-25556B57FE6D"))
        {
          if (minors == null)
          {
            minors = new ArrayList<String>();
          }

          if (!minors.contains(minor))
          {
            minors.add(minor);
          }
        }

        if (uuid.equals("ECF820A0-128C-4C52-B8DD-86F00928FA4C"))
        {
          if (beacons == null)
          {
            beacons = new ArrayList<Beacon>();
          }

          // Every sighting is appended; the Beacon is built with the stored context and carries
          // the action that dispatchBeacons later sorts on.
          beacons.add(new Beacon(uuid, address, major1, minor, context));
          Log.d(BeaconScanner.tag + " SEMANA SANTA", "UUID " + uuid + " ADDRESS " + address + " MINOR " + minor + " MAJOR " + major1);
        }
      }
    }
  };

  /**
   * Created on the first call and reused afterwards; the private constructor leaves all setup to
   * start.
   */
  public static BeaconScanner getInstance() {
    if (BeaconScanner.instance == null)
    {
      BeaconScanner.instance = new BeaconScanner();
    }

    return BeaconScanner.instance;
  }

  private BeaconScanner() {}

  /**
   * Each run flips between phases. From off, it starts the LE scan; from on, it stops the scan and
   * dispatches minors, then beacons, then the cycle end, in that order. The delay then follows the
   * new phase: a first run starts scanning and reschedules in 15000 ms, and the next run stops and
   * reschedules in 5000 ms. Once stop has nulled the handler, nothing is reposted and the cycle
   * ends.
   */
  private Runnable scanRunnable = new Runnable() {
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void run() {
      if (scanning)
      {
        if (adapter != null)
        {
          adapter.stopLeScan(leScanCallback);
          dispatchMinors();
          dispatchBeacons();
          notifyScanEnd();
        }
      }
      else
      {
        if (adapter != null)
        {
          adapter.startLeScan(leScanCallback);
        }
      }

      scanning = !scanning;

      if (handler != null)
      {
        handler.postDelayed(scanRunnable,
            (context instanceof ListaAutobusesCercanosActivity) ? activityDelayMillis : (scanning) ? scanOnMillis : scanOffMillis);
      }
    }
  };

  /**
   * Each byte becomes two uppercase hex digits, high nibble first, so 0x3F gives "3F" and 16 bytes
   * yield the 32 characters that the UUID formatting slices.
   */
  private static String toHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++)
    {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = BeaconScanner.hexChars[v >>> 4];
      hexChars[j * 2 + 1] = BeaconScanner.hexChars[v & 0x0F];
    }
    return new String(hexChars);
  }

  private void dispatchMinors() {
    if (BeaconScanner.minors != null && BeaconScanner.minors.size() >= 0)
    {
      if (listeners != null)
      {
        // Listeners receive the shared static list itself, which is cleared right after this loop,
        // so a listener has to copy it to keep the values. Looping over a copy of listeners lets a
        // callback add or remove listeners without disturbing the loop.
        for (ScanListener listener : new ArrayList<ScanListener>(listeners))
        {
          listener.onMinorsFound(BeaconScanner.minors);
        }
      }
    }

    if (BeaconScanner.minors != null)
    {
      BeaconScanner.minors.clear();
    }
  }

  private void dispatchBeacons() {
    if (beacons != null && beacons.size() > 0)
    {
      /* Se separan los beacons que piden notificar de los que piden
       * cancelar la notificacion, y cada grupo se pasa a los listeners
       * */
      List<Beacon> beaconsNotify = new ArrayList<Beacon>();
      List<Beacon> beaconsCancel = new ArrayList<Beacon>();

      // Beacons whose action is neither NOTIFY nor CANCEL_NOTIFICATION go to no listener and are
      // discarded by the clear below.
      for (Beacon beacon : beacons)
      {
        if (beacon.getAction().equals(BeaconAction.NOTIFY))
        {
          beaconsNotify.add(beacon);
        }
        else if (beacon.getAction().equals(BeaconAction.CANCEL_NOTIFICATION))
        {
          beaconsCancel.add(beacon);
        }
      }

      // Each listener gets the notify group and the cancel group in separate calls, and a call is
      // skipped when its group is empty.
      if (listeners != null && listeners.size() > 0)
      {
        for (ScanListener listener : new ArrayList<ScanListener>(listeners))
        {
          if (beaconsNotify.size() > 0)
          {
            listener.onNotifyBeacons(beaconsNotify);
          }

          if (beaconsCancel.size() > 0)
          {
            listener.onCancelBeacons(beaconsCancel);
          }
        }
      }

      beacons.clear();
    }
  }

  private void notifyScanEnd() {
    if (listeners != null && listeners.size() > 0)
    {
      for (ScanListener listener : new ArrayList<ScanListener>(listeners))
      {
        listener.onScanCycleEnd();
      }
    }
  }

  /**
   * Removing callbacks and nulling handler also stops a ScanTask that reads the handler after this
   * point, because it skips posting on null. The LE scan is stopped only during its on-phase, and
   * pending minors and beacons are kept, not dispatched.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void stop() {
    if (handler != null)
    {
      handler.removeCallbacks(scanRunnable);
      handler = null;
    }

    if (scanning && adapter != null)
    {
      adapter.stopLeScan(leScanCallback);
    }
    scanning = false;

    started = false;
  }

  /**
   * A listener already in the list, judged by equals, is not added twice.
   */
  public void addListener(ScanListener listener) {
    if (listeners == null)
    {
      listeners = new ArrayList<ScanListener>();
    }

    if (!listeners.contains(listener))
    {
      listeners.add(listener);
    }
  }

  /**
   * Null or unregistered listeners are ignored.
   */
  public void removeListener(ScanListener listener) {
    if (listener != null && listeners != null)
    {
      listeners.remove(listener);
    }
  }

  /**
   * Must be called on a thread with a Looper, since new Handler() binds to the calling thread and
   * scanRunnable later runs there. Without the LE feature no task starts, yet started is still
   * set, so the scanner stays idle until stop and start are called again.
   */
  public void start(Context context) {
    if (started)
    {
      return;
    }

    BeaconScanner.minors = new ArrayList<String>();
    this.context = context;
    handler = new Handler();

    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
    {
      new ScanTask().execute();
    }

    started = true;
  }

  public interface ScanListener {
    public void onMinorsFound(List<String> minors);

    public void onCancelBeacons(List<Beacon> beacon);

    public void onScanCycleEnd();

    public void onNotifyBeacons(List<Beacon> beacon);
  }

  public class ScanTask extends AsyncTask<String, Void, Void> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    /**
     * The adapter is fetched off the main thread. A missing BluetoothManager leaves adapter null,
     * and scanRunnable then only toggles its flag, without scanning or dispatching.
     */
    private void initAdapter() {
      final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    @Override
    protected Void doInBackground(String... params) {
      initAdapter();

      // Reads the handler field once, so a stop that nulls it first prevents the first post.
      Handler handler = BeaconScanner.this.handler;
      if (handler != null)
      {
        handler.post(scanRunnable);
      }

      return null;
    }
  }

}
