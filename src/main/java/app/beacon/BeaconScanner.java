/*
 * Runs a Bluetooth LE scan for a set of beacon filters and keeps a registry of the parsed beacons
 * that match them. addRegion starts the scan on the first filter and removeRegion stops it once no
 * filter is left. Each raw callback is parsed in onScanResult, merged into the registry and
 * reported to the ScanListener. The expiry timer and system broadcasts post messages to one
 * Handler on the caller's looper. That Handler prunes stale beacons every second, stops the scan
 * at a deadline and, in extended mode, stops and restarts the scan in short cycles timed by
 * ScanTiming.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Bluetooth LE スキャンを実行する内部クラス。<br>
 * {@link #addRegion(BeaconFilter)}/{@link #removeRegion(BeaconFilter)}
 * で要求を追加／削除したフィルタに一致するビーコン
 * だけをリストに格納して管理します。
 */
final class BeaconScanner
{
    private static final String logPrefix = BeaconScanner.class.getSimpleName() + ".";
    /**
     * Read once from ScanTiming; on these devices the renewal cycling below is skipped and the
     * shorter expiry windows apply.
     */
    private static final boolean quirkyDevice = ScanTiming.quirkyDevice;

    /**
     * Static, so it is shared by every BeaconScanner instance; onScanResult sets it once a parsed
     * beacon reports isDetected(), and stopScanInternal clears it.
     */
    private static boolean extendedScan = false;

    /**
     * Handler message codes; MSG_SCAN_RENEWAL and MSG_EXPIRY_RENEWAL are acted on only in extended
     * mode on a non-quirky device, and MSG_BLE_ON only outside that mode.
     */
    private static final int MSG_BLE_ON = 1006;
    private static final int MSG_BLE_OFF = 1004;
    private static final int MSG_BLE_SCREEN_ON = 1003;
    private static final int MSG_BLE_EXPIRED = 1002;
    private static final int MSG_SCAN_TIMEOUT = 1005;
    private static final int MSG_EXPIRY_RENEWAL = 1011;
    private static final int MSG_SCAN_RENEWAL = 1010;
    private final Context context;
    private final BluetoothAdapterWrapper adapter;
    private final PowerManager powerManager;
    private final Handler handler;
    private HandsetEventReceiver handsetReceiver;
    private final ScanListener listener;

    /** 現在 BLE スキャン中かどうか */
    private boolean scanning;

    /** {@link BluetoothAdapterWrapper#startLeScan} を遅延実行する処理が保留中かどうか */
    private volatile boolean delayPending = false;

    /**
     * Filters added by addRegion; the scan keeps running while this queue is non-empty.
     */
    private final RequestQueue scanRequests;
    private final BeaconRegistry beacons;
    /**
     * Automatically stop LeScan at this interval.
     */
    private long scanTimeout;
    /**
     * Elapsed-realtime instant after which the scan is stopped; addRegion moves it to now plus
     * scanTimeout on each call.
     */
    private long scanDeadline;
    /**
     * Non-null while the one-second expiry timer is running; updateExpiryTimer and
     * stopScanInternal create and clear it.
     */
    private ExpiryTimerTask expiryTask;
    /**
     * Counts scan callbacks down from 64 so the deadline is checked once per 64 results rather
     * than on each one.
     */
    private int callbackBudget;

    private class ScanRecord {
        BluetoothDevice device;
        int rssi;
        byte[] scanRecord;

        /**
         * With reuse true the caller's array is kept as is; otherwise a copy of the same length is
         * taken so later writes to src do not reach this record.
         */
        ScanRecord(BluetoothDevice device, int rssi, byte[] src, boolean reuse) {
            this.device = device;
            this.rssi = rssi;
            if (reuse) {
                this.scanRecord = src;
            } else {
                final byte[] b = new byte[src.length];
                System.arraycopy(src, 0, b, 0, src.length);
                this.scanRecord = b;
            }
        }
    }

    /**
     * スキャンした BLE 信号をパースして生成した Beacon
     * オブジェクトを、BLE が検出される都度格納するリスト。
     */
    private class BeaconRegistry extends HashMap<UUID, ArrayList<Beacon3>>
    {
        /**
         * Beacons are grouped by uuid, and within a group indexOf (and so Beacon3.equals) decides
         * whether this is a new entry or a repeat sighting merged through updateFrom.
         */
        synchronized void addBeacon(Beacon3 beacon) {
            final UUID key = beacon.uuid;
            ArrayList<Beacon3> detectedTargets = get(key);
            if (detectedTargets == null) {
                detectedTargets = new ArrayList<Beacon3>();
                detectedTargets.add(beacon);
                put(key, detectedTargets);
            } else {
                final int index = detectedTargets.indexOf(beacon);
                if (index < 0) {
                    detectedTargets.add(beacon);
                } else {
                    final Beacon3 existBeacon = detectedTargets.get(index);
                    existBeacon.updateFrom(beacon);
                }
            }
        }

        /**
         * Looks only at the group for filter.uuid and wraps each match in a new Beacon; a null
         * filter or an unknown uuid gives an empty list.
         */
        synchronized ArrayList<Beacon> findBeacons(BeaconFilter filter) {
            final ArrayList<Beacon> result = new ArrayList<Beacon>();
            if (filter == null) return result;

            final ArrayList<Beacon3> detectedTargets = get(filter.uuid);
            if (detectedTargets != null) {
                for (final Beacon3 beacon : detectedTargets) {
                    if (filter.matches(beacon)) {
                        result.add( new Beacon(beacon) );
                    }
                }
            }
            return result;
        }

        /**
         * A null filter asks whether any group exists at all, which holds only while some beacon
         * is stored, since removeExpiredBeacons drops groups that become empty.
         */
        synchronized boolean hasBeacon(BeaconFilter filter) {
            if (filter == null) return (! isEmpty());

            boolean result = false;
            final ArrayList<Beacon3> detectedTargets = get(filter.uuid);
            if (detectedTargets != null) {
                for (final Beacon3 beacon : detectedTargets) {
                    if (filter.matches(beacon)) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Called once a second with the current elapsed realtime; ages each beacon against its
         * last detection, removes or resets it, and in extended mode can request an early rescan.
         */
        synchronized void removeExpiredBeacons(long elapsedMs) {
            ArrayList<Beacon3> detectedTargets;

            long nextScanMs = -1;
            boolean expiryRenewal = false;
            // nextScanMs is the age past which a beacon triggers a rescan; it stays -1 (disabled)
            // unless the current scan has run at least that long, e.g. threshold 1100 ms with scan
            // age 3000 ms keeps it, scan age 500 ms disables it.
            if (! quirkyDevice && extendedScan && scanning && adapter != null) {
                // Each call to nextScanRenewal also advances the shared pause index in ScanTiming.
                nextScanMs = ScanTiming.nextScanRenewal(extendedScan);
                if (nextScanMs > adapter.getScanAgeMs()) {
                    nextScanMs = -1;
                }
            }

            // clean up the BLE list.
            ArrayList<UUID> deletedKey = null;
            for (Iterator<UUID> uit = keySet().iterator(); uit.hasNext(); ) {
                final UUID key = uit.next();
                detectedTargets = get(key);
                if (detectedTargets != null) {
                    for (Iterator<Beacon3> it = detectedTargets.iterator(); it.hasNext();) {
                        final Beacon3 beacon = it.next();
                        final long detectedMs = elapsedMs - beacon.getLastCycleDetectionTimestamp();
                        // Non-extended: window 10000 ms, renewal delay 1000 ms, so a beacon last
                        // seen 1500 ms ago has its running average reset, and one seen 12000 ms
                        // ago is removed; extended uses 20000 and 11000 ms.
                        if (ScanTiming.scanWindowFor(extendedScan) < detectedMs) {
                            // expired - remove the beacon.
                            it.remove();

                        } else if (ScanTiming.renewalDelayFor(extendedScan) < detectedMs) {
                            // mark as stale - the beacon will be removed
                            // once the scan window has passed.
                            beacon.resetRunningAverage();
                        }

                        // At most one MSG_EXPIRY_RENEWAL is posted per call, and none if one is
                        // already queued.
                        if (! quirkyDevice && extendedScan && ! expiryRenewal) {
                            if (0 <= nextScanMs && nextScanMs < detectedMs) {
                                if (! handler.hasMessages(MSG_EXPIRY_RENEWAL)) {
                                    handler.sendEmptyMessage(MSG_EXPIRY_RENEWAL);
                                    expiryRenewal = true;
                                }
                            }
                        }
                    }

                    // Empty groups are dropped so that isEmpty() means no beacons are stored,
                    // which hasBeacon(null) and onExpiryTick rely on.
                    if (detectedTargets.isEmpty()) {
                        if (deletedKey == null) {
                            deletedKey = new ArrayList<UUID>();
                        }

                        // save to delete the entry.
                        deletedKey.add(key);
                    }
                }
            }

            // still we can't delete the entry when loops on get(key) above.
            // it raises ConcurrentModificationException.
            if (deletedKey != null) {
                for (final UUID key : deletedKey) {
                    remove(key);
                }
            }
        }
    }

    /**
     * Runs on the looper passed to the constructor, so expiry, Bluetooth state, screen and timeout
     * handling all happen on that one thread.
     */
    private class ScanHandler extends Handler
    {
        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any exception is caught and, with debug on, logged, so it does not propagate out of
            // the looper.
            try {
                switch (msg.what) {
                case MSG_BLE_EXPIRED:
                    onExpiryTick();
                    break;

                case MSG_BLE_OFF:
                    onBluetoothOff();
                    break;

                case MSG_BLE_SCREEN_ON:
                    onScreenOn();
                    break;

                case MSG_SCAN_TIMEOUT:
                    onScanTimeout();
                    break;

                default:
                    break;
                }

                // 拡張スキャン中は再スキャン要求で、それ以外では
                // Bluetooth ON の通知でスキャンを再開する
                if (! quirkyDevice && extendedScan) {
                    // A renewal message restarts the scan through runScanCycle, which stops and
                    // restarts it after a pause.
                    switch (msg.what) {
                    case MSG_SCAN_RENEWAL:
                        runScanCycle();
                        break;

                    case MSG_EXPIRY_RENEWAL:
                        // Drops any queued periodic renewal first, so the cycle started here takes
                        // its place instead of running in addition to it.
                        removeMessages(MSG_SCAN_RENEWAL);
                        runScanCycle();
                        break;
                    }
                }

                else if (MSG_BLE_ON == msg.what) {
                    // Outside extended mode, Bluetooth turning on starts a cycle; runScanCycle
                    // returns at once unless scanning is still true.
                    runScanCycle();
                }

            } catch (Exception e) {
                if (BeaconConfig.debugEnabled) {
                    Log.e("BeaconSdk", "handler caught " + e, e);
                }
            }
        }

        /**
         * The timeout message was posted for the deadline known when the scan started; if
         * addRegion moved scanDeadline later, this re-posts for the remainder, e.g. started at 0,
         * refreshed at 10 min, fires at 30 min and re-posts for another 10 min.
         */
        private void onScanTimeout()
        {
            final long expired = scanDeadline - ScanTiming.elapsedRealtime();
            if (expired <= 0) {
                if (BeaconConfig.debugEnabled) {
                    Log.w("BeaconSdk","Automatically stops LeScan for timeout.");
                }
                if (listener != null) {
                    // Reports -3 to the listener before the scan and registry are torn down.
                    listener.onError(null, -3);
                }
                stopScanInternal();
            } else {
                final long nextMs = expired;
                sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, nextMs);
            }
        }

        /**
         * Reports -2 only if a scan was running, then stops it, which also clears the registry and
         * the extended flag.
         */
        private void onBluetoothOff()
        {
            if (scanning) {
                if (listener != null) listener.onError(null, -2);
                stopScanInternal();
            }
        }

        private void onScreenOn()
        {
            // Rechecks the screen when the message is handled, so a screen that went off again in
            // between produces no callback.
            if (! powerManager.isScreenOn()) {
                return;
            }

            if (scanning) {
                if (listener != null) {
                    listener.onScreenOn();
                }
            }
        }

        /**
         * Prunes the registry, notifies the listener on each tick, and stops the timer once the
         * registry is empty; onScanResult restarts it on the next accepted beacon.
         */
        private void onExpiryTick()
        {
            final long elapsed = ScanTiming.elapsedRealtime();
            beacons.removeExpiredBeacons(elapsed);
            if (listener != null) {
                listener.onBeaconsUpdated();
            }

            if (beacons.isEmpty()) {
                updateExpiryTimer();
            }
        }
    }

    /**
     * Translates Bluetooth state and screen broadcasts into handler messages, so the work runs on
     * the handler's thread rather than in onReceive.
     */
    private class HandsetEventReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // -1 means no message; unknown Bluetooth states and screen-off leave it unchanged.
            int msg = -1;

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                case BluetoothAdapter.STATE_OFF:
                // Both the turning-off and the off states stop the scan.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // stop the BLE scanner.
                    msg = MSG_BLE_OFF;
                    break;

                case BluetoothAdapter.STATE_ON:
                    msg = MSG_BLE_ON;
                    break;

                default:
                    // unknown state.
                    break;
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                msg = MSG_BLE_SCREEN_ON;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 画面オフでは何もしない
            }

            if (msg >= 0) handler.sendEmptyMessage(msg);
        }

        /**
         * Covers all three actions handled in onReceive, including screen-off, which is received
         * but posts nothing.
         */
        public IntentFilter createStateFilter() {
            IntentFilter f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_SCREEN_OFF);
            return f;
        }
    }

    /**
     * Posts MSG_BLE_EXPIRED each second so pruning runs on the handler's thread; updateExpiryTimer
     * creates a fresh task for each start because a TimerTask can be scheduled only once.
     */
    private class ExpiryTimerTask extends TimerTask
    {
        private Timer timer;

        public void startTimer() {
            // Daemon timer, first run after 1000 ms and then every 1000 ms at a fixed rate.
            timer = new Timer("BeaconExpiredTimer" + hashCode(), true);
            timer.scheduleAtFixedRate(this, 1000, 1000);
        }

        public void stopTimer() {
            if (timer != null) timer.cancel();
            timer = null;
        }

        @Override
        public void run()
        {
            handler.sendEmptyMessage(MSG_BLE_EXPIRED);
        }
    }

    /**
     * Wraps the platform adapter and records when the last scan start was requested, for
     * getScanAgeMs.
     */
    private class BluetoothAdapterWrapper
    {
        private final BluetoothAdapter bluetoothAdapter;
        /**
         * In mock mode, simulateMock is called before each adapter call.
         */
        private final boolean mockMode;

        private volatile long startTimeMs;

        BluetoothAdapterWrapper(Context context) {
            mockMode = BeaconConfig.isMockEnabled();
            if (mockMode) {
                if (BeaconConfig.debugEnabled) Log.i("BeaconSdk", logPrefix + "::::: USE_MOCK :::::");
            }

            final BluetoothManager bluetoothManager = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);

            // Without a BluetoothManager, construction fails, and so does the BeaconScanner
            // constructor that creates this wrapper.
            if (bluetoothManager == null) {
                throw new RuntimeException("Bluetooth not available.");
            }

            bluetoothAdapter = bluetoothManager.getAdapter();

            startTimeMs = -1;
        }

        /**
         * Returns -1 until the first startLeScan, otherwise milliseconds since the most recent
         * start request.
         */
        public long getScanAgeMs()
        {
            return startTimeMs < 0 ? -1
                : ScanTiming.elapsedRealtime() - startTimeMs;
        }

        public boolean isAdapterEnabled()
        {
            if (mockMode) BeaconConfig.simulateMock();
            return bluetoothAdapter.isEnabled();
        }

        public boolean startLeScan(BluetoothAdapter.LeScanCallback callback)
        {
            // Set before the platform call, so a failed start still resets the scan age.
            startTimeMs = ScanTiming.elapsedRealtime();

            if (mockMode) BeaconConfig.simulateMock();
            return bluetoothAdapter.startLeScan(callback);
        }

        public void stopLeScan(BluetoothAdapter.LeScanCallback callback)
        {
            if (mockMode) BeaconConfig.simulateMock();
            // A NullPointerException from stopLeScan leads to one retry, and a second one is
            // ignored, so callers never see that exception.
            try {
                bluetoothAdapter.stopLeScan(callback);
            } catch (NullPointerException e) {
                try {
                    bluetoothAdapter.stopLeScan(callback);
                } catch (NullPointerException e2) {
                }
            }
        }
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
            // Every 64th callback, or each callback after the deadline has passed, compares the
            // deadline with the clock; past it, a timeout is posted and this result is dropped.
            if (--callbackBudget <= 0) {
                if (scanDeadline < ScanTiming.elapsedRealtime()) {
                    if (BeaconConfig.debugEnabled) Log.w("BeaconSdk", "Automatically stops LeScan for timeout.");
                    handler.sendEmptyMessage(MSG_SCAN_TIMEOUT);
                    return;
                }

                // reset the callback budget.
                callbackBudget = 64;
            }

            // Results arriving after stopScanInternal, or without a record, are ignored.
            if (! scanning || record == null) return;

            // With reuse set to true, the platform's byte array is kept as passed instead of
            // copied, so Beacon3.fromScanRecord must finish with it before anything else holds it.
            final ScanRecord readyToParse = new ScanRecord(device, rssi, record, true);
            onScanResult(readyToParse);
        }
    };

    /**
     * new instance of the inner class.
     */
    BeaconScanner(Context context, ScanListener scanListener, Handler parentHandler)
    {
        this.context = context;
        this.adapter = new BluetoothAdapterWrapper(context);
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        listener = scanListener;
        // Uses only the parent handler's looper; messages and delayed runnables from this class
        // run on that looper's thread.
        handler = new ScanHandler(parentHandler.getLooper());

        scanRequests = new RequestQueue();
        beacons = new BeaconRegistry();

        // 30 × 60 × 1000 = 1800000 ms; both scanDeadline and the first timeout message are based
        // on this.
        scanTimeout = 30 * 60 * 1000;		// LE scan timeout 30 mins.
        callbackBudget = 64;
    }

    /**
     * Unregisters any existing receiver first, so at most one receiver from this scanner stays
     * registered; registration goes through the application context.
     */
    private void startHandsetEventReceiver2()
    {
        if (handsetReceiver != null) {
            stopHandsetEventReceiver2();
        }

        try {
            // BLE スキャンの受信状態を変化させるイベントを受け取る BroadcastReceiver を登録
            handsetReceiver = new HandsetEventReceiver();
            final Context applicationContext = context.getApplicationContext();
            applicationContext.registerReceiver(handsetReceiver, handsetReceiver.createStateFilter());
        } catch (Exception e) {
            if (BeaconConfig.debugEnabled) Log.e("BeaconSdk", "startHandsetEventReceiver(): " + e, e);
        }
    }

    /**
     * handsetReceiver is cleared in finally, so a failed unregister still leaves the scanner free
     * to register again.
     */
    private void stopHandsetEventReceiver2()
    {
        if (handsetReceiver != null) {
            try {
                final Context applicationContext = context.getApplicationContext();
                applicationContext.unregisterReceiver(handsetReceiver);
            } catch (Exception e) {
                if (BeaconConfig.debugEnabled) {
                    Log.e("BeaconSdk", logPrefix + "stopHandsetEventReceiver(): " + e, e);
                }
            } finally {
                handsetReceiver = null;
            }
        }
    }

    /**
     * Returns true at once if already scanning; otherwise requires an enabled adapter, and the
     * result is the final value of scanning.
     */
    private synchronized boolean startScanInternal()
    {
        if (scanning) return true;

        if (! adapter.isAdapterEnabled()) {
            if (BeaconConfig.debugEnabled) Log.w("BeaconSdk","startLeScan - BT device not enabled.");
            return false;
        }

        try {
            // The receiver is registered and the timeout scheduled before the scan starts, so the
            // finally block below undoes the registration if the start fails or throws.
            startHandsetEventReceiver2();

            // NOTE : clean up the message queue before start looping.
            handler.removeMessages(MSG_SCAN_TIMEOUT);
            // Timeout is measured from this start, not from scanDeadline; onScanTimeout reconciles
            // the two.
            handler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, scanTimeout);

            if (! adapter.startLeScan(scanCallback)) {
                if (BeaconConfig.debugEnabled) Log.w("BeaconSdk", "startScanInternal - failed.");
                return false;
            }
            scanning = true;

            // A scan started here supersedes a delayed restart from runScanCycle; clearing
            // delayPending makes that runnable return without starting a second scan.
            if (! quirkyDevice && extendedScan && delayPending) {
                delayPending = false;
                handler.removeMessages(MSG_SCAN_RENEWAL);
            }
        } catch (Exception e) {
            if (BeaconConfig.debugEnabled) Log.e("BeaconSdk", "startScanInternal - caught " + e, e);
        } finally {
            // Runs on every exit, including the early return after a failed startLeScan.
            if (! scanning) {
                stopHandsetEventReceiver2();
            }
        }
        return scanning;
    }

    /**
     * No-op when not scanning; otherwise stops the platform scan, leaves extended mode, stops the
     * expiry timer and empties the registry, then unregisters the receiver even if one of those
     * steps threw.
     */
    private synchronized void stopScanInternal()
    {
        if (! scanning) {
            return;
        }

        try {
            adapter.stopLeScan(scanCallback);
            scanning = false;
            extendedScan = false;

            if (expiryTask != null) {
                expiryTask.stopTimer();
                expiryTask = null;
            }

            beacons.clear();
        } catch (Exception e) {
            if (BeaconConfig.debugEnabled) Log.e("BeaconSdk", "stopScanInternal - caught " + e, e);
        } finally {
            stopHandsetEventReceiver2();
        }
    }

    /**
     * Keeps the timer running exactly while the registry has entries; repeated calls with the same
     * state do nothing.
     */
    private void updateExpiryTimer()
    {
        if (! beacons.isEmpty() ) {
            if (expiryTask == null) {
                expiryTask = new ExpiryTimerTask();
                expiryTask.startTimer();
            }
        } else {
            if (expiryTask != null) {
                expiryTask.stopTimer();
                expiryTask = null;
            }
        }
    }

    /**
     * フィルタを追加し、必要であればスキャンを開始します。
     *
     * @param filter filter to be added
     * @return {@code 0} the filter has been added successfully.
     * @return {@code -1} BLE scanner failed to start.
     * @return {@code -2} Bluetooth is turned off by the user.
     */
    int addRegion(BeaconFilter filter)
    {
        // Each call, even for a filter already present, pushes the timeout deadline to 30 minutes
        // from now.
        scanDeadline = ScanTiming.elapsedRealtime() + scanTimeout;

        if (! scanning) {
            if (! startScanInternal()) {
                // The filter is not stored on failure; -2 if Bluetooth is off, -1 for any other
                // start failure.
                if (! adapter.isAdapterEnabled()) {
                    return -2;
                }
                return -1;
            }
        } else {
            // When a scan is already running in extended mode, a new filter triggers an immediate
            // rescan cycle unless one is already queued.
            if (! quirkyDevice && extendedScan) {
                if (! handler.hasMessages(MSG_EXPIRY_RENEWAL)) {
                    handler.sendEmptyMessage(MSG_EXPIRY_RENEWAL);
                }
            }
        }

        scanRequests.addIdentity(filter);
        return 0;
    }

    /**
     * 指定されたフィルタをリストから削除します。
     *
     * @param filter filter to be removed
     * @return {@code true} now on discovering...
     * @return {@code false} the scan is stopped.
     */
    boolean removeRegion(BeaconFilter filter)
    {
        // Scanning stops only when the queue becomes empty; the return value is whether the scan
        // is still running afterwards.
        scanRequests.removeIdentity(filter);
        if (scanRequests.isEmpty()) {
            stopScanInternal();
        }

        return this.scanning;
    }

    ArrayList<Beacon> getBeacons(BeaconFilter filter)
    {
        return beacons.findBeacons(filter);
    }

    boolean containsBeacon(BeaconFilter filter)
    {
        return beacons.hasBeacon(filter);
    }

    /**
     * Parses the record and drops results that fail to parse or match no added filter; accepted
     * beacons are merged, reported and covered by the expiry timer.
     */
    private void onScanResult(ScanRecord scanResult)
    {
        if (! scanning) return;

        final Beacon3 beacon = Beacon3.fromScanRecord(
            scanResult.device, scanResult.rssi, scanResult.scanRecord);
        if (beacon == null || ! scanRequests.containsIdentity(beacon)) {
            // 受け入れたリージョンに一致しなかった場合は無視
            return;
        }

        // Once set, extended mode stays on until stopScanInternal resets it.
        if (beacon.isDetected()) extendedScan = true;

        // Each accepted result pushes the next periodic renewal back by a fresh interval, which
        // also advances the shared interval index.
        if (! quirkyDevice && extendedScan) {
            handler.removeMessages(MSG_SCAN_RENEWAL);
            handler.sendEmptyMessageDelayed(MSG_SCAN_RENEWAL,
                ScanTiming.nextScanInterval(extendedScan));
        }

        // 信号を検出したのでリストに追加。
        // 既にリストにあればビーコン ID を元に重複がないようマージする。
        beacons.addBeacon(beacon);

        // The listener is read once into a local before it is used.
        final ScanListener current = listener;
        if (current != null) {
            current.onBeaconFound(beacon);
        }

        // ビーコンの有効期限の監視を開始
        updateExpiryTimer();
    }

    /**
     * Stops the running scan and restarts it after a pause from ScanTiming, then schedules the
     * next MSG_SCAN_RENEWAL; delayPending marks a restart as outstanding.
     */
    private synchronized void runScanCycle()
    {
        if (! scanning || adapter == null) return;

        final long pauseDuration;
        // A cycle already waiting for its restart makes further calls return without stopping the
        // scan again.
        if (delayPending) return;
        delayPending = true;

        // 保留中の再スキャン要求を破棄する
        handler.removeMessages(MSG_SCAN_RENEWAL);

        adapter.stopLeScan(scanCallback);

        // 次回のスキャン間隔を取得
        final long scanInterval = ScanTiming
            .nextScanInterval(extendedScan);
        // 次回のポーズ間隔を取得
        pauseDuration = ScanTiming
            .nextPauseInterval(extendedScan);

        if (0 <= pauseDuration) {
            // スキャンを一時停止し、ポーズ間隔の後に再開する
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Holds the scanner lock so this check and the restart cannot interleave with
                    // startScanInternal, stopScanInternal or another cycle.
                    synchronized (BeaconScanner.this) {
                        // startScanInternal may have cleared the flag meanwhile, in which case the
                        // restart is skipped.
                        if (! delayPending) {
                            // abort, already executed.
                            return;
                        }

                        delayPending = false;
                        if (scanning && adapter != null) {
                            adapter.startLeScan(scanCallback);

                            // 次回の再スキャン要求を予約する
                            handler.sendEmptyMessageDelayed(
                                MSG_SCAN_RENEWAL, scanInterval);
                        }
                    }
                }
            }, pauseDuration);
        } else {
            // A negative pause means no wait, so the scan restarts at once in this call.
            delayPending = false;

            adapter.startLeScan(scanCallback);
            // 次回の再スキャン要求を予約する
            handler.sendEmptyMessageDelayed(
                MSG_SCAN_RENEWAL, scanInterval);
        }
    }
}
