/*
 * Lets Android code monitor beacon regions for enter, exit and state changes, and range beacons to
 * get per-manager sighting lists. Every BeaconManager delegates to one process-wide Agent. Start
 * and stop calls update the Agent's pools (monitorsByRegion, pendingMonitors, rangePool) under
 * locks and post messages. The AgentHandler then runs scan starts and stops, three-second state
 * checks, sighting handling and delayed sweeps on a looper thread. Scanner events flow through
 * DisplayListener into handler messages or sweeps, which fan out to the callbacks of registered
 * managers held through weak references; collected managers are released when the handler drains
 * the reference queues.
 */
package app.beacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.beacon.Beacon2.RegionState;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Public facade: each instance keeps its own callback and id but shares the one Agent, so
 * monitored regions are common to all instances while ranges belong to the instance that started
 * them.
 */
public final class BeaconManager {
  private static final String logTag = BeaconManager.class.getSimpleName()+".-.";

  /**
   * Created once by getAgent from the first application context seen, and never reset afterwards.
   */
  private static Agent sharedAgent;

  /**
   * Wraps the int passed to onMonitoringError and onRangingError. It is the nonzero result of
   * scanner.addRegion, the code carried by a scan-error message, or -1 when starting threw before
   * a code was returned.
   */
  public static class StatusCode {
    private final int code;
    StatusCode(int code) {
      this.code = code;
    }
    public int getCode() { return code; }
  }

  private static final class LooperThread extends Thread {
    private static final String logTag = LooperThread.class.getSimpleName()+".";
    /**
     * Starts a fresh thread and blocks the caller for at most waitMillis until that thread has
     * prepared its Looper. Null comes back if the looper was not published in time.
     */
    static Looper obtainLooper(long waitMillis) {
      // start the thread and wait for the looper
      LooperThread awaiter = new LooperThread();
      awaiter.start();
      // Only a hint to let the new thread run first; correctness rests on awaitLooper, which skips
      // waiting if the looper is already set.
      yield();
      return awaiter.awaitLooper(waitMillis);
    }

    private Looper looper;

    /**
     * Performs a single timed wait on this thread object. An interrupt or a spurious wake-up ends
     * the wait early and returns whatever looper is set, possibly null.
     */
    private synchronized Looper awaitLooper(long waitMillis) {
      if (looper == null) {
        try {
          wait(waitMillis);
        } catch (InterruptedException e) {
        }
      }
      return looper;
    }

    @Override
    public void run() {
      Looper.prepare();
      // Publishing and notifying under the same monitor that awaitLooper waits on means the waiter
      // either sees the looper before it waits or is woken after it is set.
      synchronized (this) {
        this.looper = Looper.myLooper();
        this.notifyAll();
      }
      // Runs the message loop on this thread until the looper is quit, which this class never
      // does, so the thread serves the Agent's handler for the life of the process.
      Looper.loop();
    }
  }

  /**
   * Owns the beacon state shared by all managers: monitored regions keyed by unique id, one-shot
   * state requests waiting for a sighting, per-manager ranging entries, the weakly held listener
   * list and the scanner. Its synchronized methods run on caller threads and either read
   * snapshots, mutate pools or post messages. Notifications normally arrive on the handler's
   * looper, but sweeps triggered by onBeaconsUpdated run on whichever thread the scanner calls
   * from.
   */
  private static final class Agent {
    private static final String logTag = Agent.class.getSimpleName()+".";
    /**
     * Adapter handed to BeaconScanner that turns scanner events into handler work, so errors,
     * screen-on sweeps and single sightings are processed on the looper in posting order.
     */
    private class DisplayListener implements ScanListener {
      private final String tag = DisplayListener.class.getSimpleName()+".";

      @Override
      public void onError(Beacon2 region, int error) {
        // The region may be null. notifyError uses it only for logging and tears down every
        // monitor and range with the given code.
        handler.sendMessageWithArg(AgentHandler.MSG_SCAN_ERROR, region, error);
      }
      @Override
      public void onScreenOn() {
        if (BeaconConfig.logEnabled) Log.i("BeaconSdk",tag+"notifyOnDisplay()");
        // A screen-on sweep is only posted when at least one region is monitored; ranging alone
        // does not trigger it.
        if (!monitorsByRegion.isEmpty()) handler.sendEmptyMessage(AgentHandler.MSG_SCAN_DISPLAY);
      }
      @Override
      public void onBeaconsUpdated() {
        // Calls sweep directly instead of posting MSG_SWEEP, so this sweep runs on the scanner's
        // calling thread rather than necessarily on the looper.
        handler.sweep();
      }
      @Override
      public void onBeaconFound(Beacon3 beacon) {
        handler.sendMessage(handler.obtainMessage(AgentHandler.MSG_SIGHTING, beacon));
      }
    }

    /**
     * Dispatcher for deferred Agent work on one looper. handleMessage maps each code to one
     * method, and the notify methods deliver callbacks to the live listeners.
     */
    private class AgentHandler extends Handler {

      /**
       * Codes only need to be distinct within this handler. MSG_STOP_SCAN and MSG_STOP_RANGE share
       * one branch, as do MSG_SWEEP and MSG_SCAN_DISPLAY.
       */
      private static final int MSG_START_MONITOR = 1;
      private static final int MSG_CHECK_STATE = 7;
      private static final int MSG_START_RANGE = 4;
      private static final int MSG_REQ_STATE = 6;
      private static final int MSG_STOP_SCAN = 3;
      private static final int MSG_SWEEP = 10;
      private static final int MSG_SCAN_ERROR = 14;
      private static final int MSG_ADD_LISTENER = 15;
      private static final int MSG_REMOVE_LISTENER = 16;
      private static final int MSG_DRAIN_QUEUES = 17;

      private static final int MSG_SCAN_DISPLAY = 13;
      private static final int MSG_SIGHTING = 9;
      private static final int MSG_STOP_RANGE = 5;

      AgentHandler(Looper looper) {
        super(looper);
      }
      /**
       * Runs three seconds after a monitor or a state request starts scanning, and only resolves a
       * region that is still Unknown. A pending state request that no sighting consumed is
       * reported Outside and its scan released; a monitored region is marked Outside and
       * broadcast.
       */
      private void checkState(MonitorInfo monitored) {
        try {
          if (monitored.state == RegionState.Unknown) {
            // A MonitorInfo from requestStateDeferred is found in pendingMonitors. One from
            // startMonitorDeferred is not, so it falls through to the monitored-region branch.
            if (pendingMonitors.removeMonitor(monitored)) {
              notifyState(monitored.beacon, RegionState.Outside);
              stopScan(monitored);
            } else if (monitorsByRegion.containsRegion(monitored.beacon.getUniqueId())) {
              // Looks the entry up again by unique id because startMonitor2 may have replaced the
              // MonitorInfo after this check was posted; the current entry is the one marked
              // Outside.
              MonitorInfo current = monitorsByRegion.getMonitor(monitored.beacon.getUniqueId());
              if (current != monitored) monitored = current;
              monitored.state = RegionState.Outside;
              notifyState(monitored.beacon, monitored.state);
            }
          }
        } catch (Exception e) {
          if (BeaconConfig.logEnabled) Log.w("BeaconSdk",logTag+"AgentHandler.checkStateOnHandler - failed",e);
        }
      }
      /**
       * Delivers to each listener whose manager is still reachable. Cleared weak references are
       * skipped rather than removed. Each callback's exception is caught and logged so later
       * listeners are still called. notifyState, notifyEnter, notifyExit and
       * notifyMonitoringStarted follow the same pattern, and a callback calling setCallback only
       * posts a message, so the list is not changed during the loop.
       */
      private void notifyMonitoringError(Beacon2 beacon, StatusCode result) {
        Iterator<ManagerRef> i = listeners.iterator();
        while (i.hasNext()) {
          BeaconManager m = i.next().get();
          if (m == null) continue;
          BeaconListener callback = m.callback;
          if (callback != null) {
            try {
              callback.onMonitoringError(m,beacon,result);
            } catch (Exception e) {
              if (BeaconConfig.logEnabled) Log.e("BeaconSdk",logTag+"- caught "+e,e);
            }
          }
        }
      }
      private void notifyState(Beacon2 beacon, RegionState regionState) {
        Iterator<ManagerRef> i = listeners.iterator();
        while (i.hasNext()) {
          BeaconManager m = i.next().get();
          if (m == null) continue;
          BeaconListener callback = m.callback;
          if (callback != null) {
            try {
              callback.onStateChanged(m,regionState, beacon);
            } catch (Exception e) {
              if (BeaconConfig.logEnabled) Log.e("BeaconSdk",logTag+"- caught "+e,e);
            }
          }
        }
      }
      private void notifyEnter(Beacon2 beacon) {
        Iterator<ManagerRef> i = listeners.iterator();
        while (i.hasNext()) {
          BeaconManager m = i.next().get();
          if (m == null) continue;
          BeaconListener callback = m.callback;
          if (callback != null) {
            try {
              callback.onEnter(m,beacon);
            } catch (Exception e) {
              if (BeaconConfig.logEnabled) Log.e("BeaconSdk",logTag+"- caught "+e,e);
            }
          }
        }
      }
      /**
       * Handles a scan error by stopping every monitored region and every range of every live
       * manager, and sends each of them the same StatusCode. The beacon argument is only logged.
       */
      private void notifyError(Beacon2 beacon, int error) {
        if (BeaconConfig.logEnabled) Log.i("BeaconSdk", logTag+"AgentHandler.notifyErrorOnHandler("+beacon+", "+error+")");
        // Works from snapshots because stopMonitor2 and stopRange2 remove entries from the very
        // pools being read.
        ArrayList<MonitorInfo> monitoredBeacons = new ArrayList<MonitorInfo>(monitorsByRegion.getMonitors());
        Beacon2[] monitoredBeacon = new Beacon2[monitoredBeacons.size()];
        for (int i=0; i<monitoredBeacon.length; ++i) {
          monitoredBeacon[i] = monitoredBeacons.get(i).beacon;
        }
        StatusCode status = new StatusCode(error);
        // Each region is removed from monitorsByRegion before its error callback runs, so
        // getMonitoredRegions no longer lists it inside onMonitoringError.
        for (Beacon2 b : monitoredBeacon) {
          stopMonitor2(b);
          notifyMonitoringError(b, status);
        }

        ArrayList<RangeInfo> rangedBeacons = new ArrayList<RangeInfo>();
        // Ranging entries are gathered across all managers; entries whose manager was collected
        // are skipped in the loop below.
        Iterator<RangeInfoMap> i2 = rangePool.getRangeInfoList().iterator();
        while (i2.hasNext()) {
          rangedBeacons.addAll(i2.next().values());
        }
        for (RangeInfo info : rangedBeacons) {
          // stop before notify
          if (info != null) {
            BeaconManager ma = info.managerRef.get();
            if (ma != null) {
              Beacon2 b2 = info.beacon;
              // Removing the range before onRangingError means getRangedRegions no longer includes
              // it inside the callback.
              stopRange2(ma,b2);
              ma.notifyCallback(info.beacon,status);
            }
          }
        }
      }
      private void notifyExit(Beacon2 beacon) {
        Iterator<ManagerRef> i = listeners.iterator();
        while (i.hasNext()) {
          BeaconManager m = i.next().get();
          if (m == null) continue;
          BeaconListener callback = m.callback;
          if (callback != null) {
            try {
              callback.onExit(m,beacon);
            } catch (Exception e) {
              if (BeaconConfig.logEnabled) Log.e("BeaconSdk",logTag+"- caught "+e,e);
            }
          }
        }
      }
      private void notifyMonitoringStarted(Beacon2 beacon) {
        Iterator<ManagerRef> i = listeners.iterator();
        while (i.hasNext()) {
          BeaconManager m = i.next().get();
          if (m == null) continue;
          BeaconListener callback = m.callback;
          if (callback != null) {
            try {
              callback.onMonitoringStarted(m,beacon);
            } catch (Exception e) {
              if (BeaconConfig.logEnabled) Log.e("BeaconSdk",logTag+"- caught "+e,e);
            }
          }
        }
      }
      /**
       * Handles a one-shot state request. A new pending MonitorInfo starts scanning and is
       * answered Inside by handleSighting, or Outside by checkState after three seconds. If an
       * equal beacon is already pending, findOrAddMonitor returns null and this request is dropped
       * without a callback. A failed scan start reports Unknown.
       */
      private void requestStateDeferred(Beacon2 beacon) {
        MonitorInfo monitored = null;
        try {
          monitored = findOrAddMonitor(beacon);
          if (monitored != null && (0 == startScan(monitored))) {
            sendMessageDelayed(obtainMessage(MSG_CHECK_STATE, monitored), 3000L);
            return;
          }
        } catch (Exception e) {
          if (BeaconConfig.logEnabled)
            Log.w("BeaconSdk", logTag+"AgentHandler.reqStateOnHandler - failed.1",
                e);
        }
        if (monitored != null) {
          try {
            notifyState(beacon, RegionState.Unknown);
            // Only a request that was still pending releases its scan, and stopScan further keeps
            // the scanner region while another entry holds an equal filter.
            if (pendingMonitors.removeMonitor(monitored)) {
              stopScan(monitored);
            }
          } catch (Exception e) {
            if (BeaconConfig.logEnabled)
              Log.w("BeaconSdk", logTag+"AgentHandler.reqStateOnHandler - failed.2",
                  e);
          }
        }
      }
      /**
       * Starts the scan for a monitor queued by startMonitor2. On success, listeners get
       * onMonitoringStarted and a state check is scheduled. On failure, they get onMonitoringError
       * and the region is dropped from monitorsByRegion.
       */
      private void startMonitorDeferred(MonitorInfo monitored) {
        if (monitored == null) return;
        // Skips a region that stopMonitor2 or stopMonitoringAll2 removed after this message was
        // posted. Only the id is checked, not which MonitorInfo currently holds it.
        if (!monitorsByRegion.containsRegion(monitored.beacon.getUniqueId())) return;
        // Stays -1 if startScan throws, so the error callback still receives a code.
        int startError = -1;
        try {
          startError = startScan(monitored);
          if (startError == 0) {
            notifyMonitoringStarted(monitored.beacon);
            // MSG_CHECK_STATE resolves the region to Outside if no sighting or sweep has moved it
            // out of Unknown within 3000 ms.
            sendMessageDelayed(obtainMessage(MSG_CHECK_STATE, monitored), 3000L);
            return;
          }
        } catch (Exception e) {
          if (BeaconConfig.logEnabled)
            Log.w("BeaconSdk", logTag+"AgentHandler.startMonitorOnHandler - faile.1d",
                e);
        }
        try {
          notifyMonitoringError(monitored.beacon, new StatusCode(startError));
          monitorsByRegion.removeMonitor(monitored.beacon.getUniqueId());
        } catch (Exception e) {
          if (BeaconConfig.logEnabled)
            Log.w("BeaconSdk", logTag+"AgentHandler.startMonitorOnHandler - failed.2",
                e);
        }
      }
      /**
       * Starts the scanner for one manager's range. Success needs no callback because results
       * arrive through sweep. Failure sends onRangingError to the owning manager and removes the
       * entry, unless that manager was already collected.
       */
      private void startRangeDeferred(RangeInfo info) {
        if (info == null || info.beacon == null) return;
        // isRanged requires the owning manager to be alive and still hold an entry under this
        // beacon's unique id, so a range stopped before this message ran is not started.
        if (!rangePool.isRanged(info)) return;
        int startError = -1;
        try {
          startError = startScan(info);
          if (startError == 0) return;
        } catch (Exception e) {
          if (BeaconConfig.logEnabled)
            Log.w("BeaconSdk", logTag+"AgentHandler.startRangeOnHandler - faile.1",
                e);
        }
        try {
          BeaconManager manager = info.managerRef.get();
          if (manager != null) {
            manager.notifyCallback(info.beacon, new StatusCode(startError));
            rangePool.removeRange(manager, info.beacon.getUniqueId());
          }
        } catch (Exception e) {
          if (BeaconConfig.logEnabled)
            Log.w("BeaconSdk", logTag+"AgentHandler.startRangeOnHandler - failed.2",
                e);
        }
      }
      /**
       * Returns the scanner's code, zero meaning started. Any nonzero code also posts
       * MSG_SCAN_ERROR, so besides the caller's own error callback, every monitor and range is
       * later stopped by notifyError with the same code.
       */
      private int startScan(BeaconFilter request) {
        int startError = scanner.addRegion(request);
        if (startError != 0) {
          sendMessageWithArg( MSG_SCAN_ERROR, null, startError);
        }
        return startError;
      }
      private void stopScan(BeaconFilter request) {
        if (BeaconConfig.logEnabled) Log.i("BeaconSdk", logTag+"AgentHandler.stopScan("+request+")");
        // Removes the filter from the scanner only when no monitor, pending request or range still
        // holds an equal filter. Callers take their own entry out of its pool before calling, so
        // that entry is not counted here.
        if (!isRegionWatched(request)) {
          scanner.removeRegion(request);
        }
      }
      // release the state of managers that were garbage collected
      private void drainQueues() {
        ManagerRef ref;
        // Each ref polled here belongs to a collected manager. Only a ref that is a rangePool key
        // matches in removeAllRanges, and its ranges then get stop messages; other refs match
        // nothing.
        while ((ref = (ManagerRef) rangePool.refQueue.poll()) != null) {
          stopRangingAll2(ref);
        }
        // Collected managers leave the listener list here; removing the last one stops all
        // monitoring.
        while ((ref = (ManagerRef) listeners.refQueue.poll()) != null) {
          removeListener(ref);
        }
      }
      /**
       * Locks each pool in turn while reading it. containsValue and contains compare using equals,
       * so an equal filter held by any manager or request keeps the scanner region.
       */
      private boolean isRegionWatched(BeaconFilter region) {
        synchronized (monitorsByRegion) {
          if (monitorsByRegion.containsValue(region)) return true;
        }
        synchronized (pendingMonitors) {
          if (pendingMonitors.contains(region)) return true;
        }
        synchronized (rangePool) {
          Iterator<RangeInfoMap> iList = rangePool.values().iterator();
          while (iList.hasNext()) {
            RangeInfoMap ris = iList.next();
            if (ris.containsValue(region)) return true;
          }
          return false;
        }
      }
      /**
       * Applies one sighting to both kinds of monitor. Monitored regions not already Inside become
       * Inside and are announced. Matching pending state requests are removed, answered Inside,
       * and their scans released.
       */
      private void handleSighting(Beacon3 beacon) {
        ArrayList<MonitorInfo> triggerList = monitorsByRegion.collectSighted(beacon);
        if (triggerList != null) {
          if (!triggerList.isEmpty()) {
            Iterator<MonitorInfo> entries = triggerList.iterator();
            while (entries.hasNext()) {
              MonitorInfo info = entries.next();
              // ENTERED falls through into STATE_CHANGED, so an entry sends onEnter and then
              // onStateChanged before the action is reset.
              switch (info.action) {
                case MonitorInfo.ENTERED:
                  notifyEnter(info.beacon);
                case MonitorInfo.STATE_CHANGED:
                  notifyState(info.beacon, info.state);
                  info.resetAction();
                default:
                  break;
              }
            }
          }
        }
        triggerList = pendingMonitors.removeMatching(beacon);
        if (triggerList != null) {
          if (!triggerList.isEmpty()) {
            Iterator<MonitorInfo> entries = triggerList.iterator();
            MonitorInfo info;
            while (entries.hasNext()) {
              info = entries.next();
              // The request already left pendingMonitors inside removeMatching, so stopScan no
              // longer counts it as watching this filter.
              stopScan(info);
              notifyState(info.beacon, RegionState.Inside);
            }
          }
        }
      }

      /**
       * Packs the error into arg1 and the region into obj; arg2 is always 0.
       */
      void sendMessageWithArg(int msg, Beacon2 region, int error) {
        this.sendMessage(this.obtainMessage(msg, error, 0, region));
      }
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case MSG_START_MONITOR:
            startMonitorDeferred((MonitorInfo) msg.obj);
            break;
          case MSG_START_RANGE:
            startRangeDeferred((RangeInfo) msg.obj);
            break;
          case MSG_CHECK_STATE:
            checkState((MonitorInfo) msg.obj);
            break;
          case MSG_REQ_STATE:
            requestStateDeferred((Beacon2) msg.obj);
            break;
          case MSG_REMOVE_LISTENER:
            removeManager((BeaconManager) msg.obj);
            break;
          case MSG_ADD_LISTENER:
            addListener((BeaconManager) msg.obj);
            break;
          case MSG_SCAN_ERROR:
            notifyError(((Beacon2) msg.obj),msg.arg1);
            break;
          case MSG_STOP_SCAN:
            // release scanner & check monitors
          case MSG_STOP_RANGE:
            // Both codes carry a MonitorInfo or RangeInfo as a BeaconFilter. Both only release the
            // scanner region if nothing else still watches it.
            stopScan((BeaconFilter) msg.obj);
            break;
          case MSG_SCAN_DISPLAY:
            sweep();
            break;
          case MSG_SWEEP:
            sweep();
            break;
          case MSG_SIGHTING:
            handleSighting((Beacon3) msg.obj);
            break;
          case MSG_DRAIN_QUEUES:
            drainQueues();
            break;
          default:
            break;
        }
      }

      /**
       * Re-evaluates every monitored region against the scanner's current beacons and collects
       * fresh ranging results. It then announces exits, entries and state changes and delivers
       * ranged lists. Example: at now 5000 with monitor expiries 8000 and 12000, nextExpiry is
       * 8000, so a MSG_SWEEP may be posted 3000 ms later.
       */
      void sweep() {
        long currentTime = ScanTiming.elapsedRealtime();
        long nextSweepMs = Long.MAX_VALUE;
        ArrayList<MonitorInfo> triggerList = monitorsByRegion.collectExpired(currentTime);
        ArrayList<RangeInfo> rangeList = rangePool.collectRangeUpdates(currentTime);
        if ((triggerList != null) || (rangeList != null) || (monitorsByRegion.nextExpiry != Long.MAX_VALUE)) {
          if (monitorsByRegion.nextExpiry < Long.MAX_VALUE) {
            nextSweepMs = monitorsByRegion.nextExpiry - currentTime;
            // collectExpired returns early on an empty pool without updating nextExpiry, so a past
            // value can remain. A zero or negative delay therefore means no sweep is scheduled.
            if (0 >= nextSweepMs) nextSweepMs = Long.MAX_VALUE;
          }
        }
        // The delayed sweep is queued only when the scanner reports no beacon for a null filter;
        // otherwise sweeps are driven by the scanner's own onBeaconsUpdated and onScreenOn callbacks.
        if (!scanner.containsBeacon(null)) {
          if (nextSweepMs < Long.MAX_VALUE) sendEmptyMessageDelayed(MSG_SWEEP, nextSweepMs);
        }
        if (triggerList != null) {
          if (BeaconConfig.logEnabled) Log.i("BeaconSdk", logTag+"sweepOnHandler() - updated "+triggerList.size());
          Iterator<MonitorInfo> entries = triggerList.iterator();
          while (entries.hasNext()) {
            MonitorInfo info = entries.next();
            // EXITED sends onExit and then onStateChanged. ENTERED falls through to STATE_CHANGED,
            // so it sends onEnter and then onStateChanged.
            switch (info.action) {
              case MonitorInfo.EXITED:
                notifyExit(info.beacon);
                notifyState(info.beacon, info.state);
                info.resetAction();
                break;
              case MonitorInfo.ENTERED:
                notifyEnter(info.beacon);
              case MonitorInfo.STATE_CHANGED:
                notifyState(info.beacon, info.state);
                info.resetAction();
              default:
                break;
            }
          }
        }
        if (rangeList != null) {
          if (BeaconConfig.logEnabled) Log.i("BeaconSdk", logTag+"sweepOnHandler() - ranged "+rangeList.size());
          // Results go only to the manager owning each entry, and only while it is alive with a
          // callback set. An empty list is delivered once after beacons disappear, as decided in
          // collectRangeUpdates.
          for (RangeInfo info : rangeList) {
            BeaconManager m = info.managerRef.get();
            if (m == null) continue;
            BeaconListener callback = m.callback;
            if (callback != null) {
              m.tryRangeCallback(callback,info.results,info.beacon);
            }
          }
        }
      }
    }
    /**
     * Monitored regions keyed by Beacon2.getUniqueId, so starting a region with an existing id
     * replaces the earlier MonitorInfo. Every method locks the map. nextExpiry is rewritten by
     * each collectExpired or collectSighted pass over a non-empty map.
     */
    private class MonitorInfoPool extends HashMap<String,MonitorInfo> {
      private long nextExpiry = Long.MAX_VALUE;
      synchronized boolean containsRegion(String ident) {
        return super.containsKey(ident);
      }
      synchronized MonitorInfo getMonitor(String ident) {
        return super.get(ident);
      }
      synchronized List<MonitorInfo> getMonitors() {
        return new ArrayList<MonitorInfo>(super.values());
      }
      /**
       * Returns the new info first and, when the id was already present, the replaced one second;
       * startMonitor2 relies on that order.
       */
      synchronized MonitorInfo[] addMonitor(Beacon2 b2) {
        MonitorInfo old, info = new MonitorInfo(b2);
        old = super.put(b2.getUniqueId(), info);
        if (old != null) return new MonitorInfo[] {info, old};
        else return new MonitorInfo[] {info};
      }
      /**
       * Updates every monitor from the scanner's view and returns those that changed state, or
       * null when none did or the map is empty. It also records the earliest expiry still in the
       * future: expiries 4000, 8000 and 12000 at currentTime 5000 give nextExpiry 8000, and
       * Long.MAX_VALUE results when none lies ahead.
       */
      synchronized ArrayList<MonitorInfo> collectExpired(long currentTime) {
        ArrayList<MonitorInfo> expiredList = null;
        if (super.isEmpty()) return null;
        else {
          long nextExp = Long.MAX_VALUE;
          Iterator<MonitorInfo> i = super.values().iterator();
          MonitorInfo info;
          while (i.hasNext()) {
            info = i.next();
              if (info.updateState(currentTime,scanner.containsBeacon(info))) {
                if (expiredList == null) expiredList = new ArrayList<MonitorInfo>();
                expiredList.add(info);
              }
              if ((currentTime < info.expiry) && (info.expiry < nextExp)) {
                nextExp = info.expiry;
              }
          }
          nextExpiry = nextExp;
          return expiredList;
        }
      }
      synchronized MonitorInfo removeMonitor(String ident) {
        return super.remove(ident);
      }
      /**
       * Works like collectExpired but is driven by one sighting. Matching regions not already
       * Inside switch to Inside and are returned. nextExpiry is recomputed because enterIfMatches
       * can push an expiry later.
       */
      synchronized ArrayList<MonitorInfo> collectSighted(Beacon3 b3) {
        ArrayList<MonitorInfo> matchedList = null;
        if (super.isEmpty()) return null;
        else {
          long currentTime = ScanTiming.elapsedRealtime();
          long nextExp = Long.MAX_VALUE;
          Iterator<MonitorInfo> i = super.values().iterator();
          MonitorInfo info;
          while (i.hasNext()) {
            info = i.next();
              if (info.enterIfMatches(b3)) {
                if (matchedList == null) matchedList = new ArrayList<MonitorInfo>();
                matchedList.add(info);
              }
              if ((currentTime < info.expiry) && (info.expiry < nextExp)) {
                nextExp = info.expiry;
              }
          }
          nextExpiry = nextExp;
          return matchedList;
        }
      }
    }

    /**
     * Pending one-shot state requests. Entries leave on a matching sighting, in checkState, or
     * when their scan fails to start.
     */
    private class MonitorInfoList extends ArrayList<MonitorInfo> {
      synchronized boolean addMonitor(MonitorInfo info) {
        return super.add(info);
      }
      /**
       * Marks each matching entry Inside through enterIfMatches and returns the matched entries,
       * or null when none matched. Removal happens after the loop, so the iterator is not
       * invalidated.
       */
      synchronized ArrayList<MonitorInfo> removeMatching(Beacon3 b3) {
        ArrayList<MonitorInfo> matchedList = null;
        if (this.isEmpty()) return null;
        Iterator<MonitorInfo> i = this.iterator();
        while (i.hasNext()) {
          MonitorInfo info = i.next();
          if (info.enterIfMatches(b3)) {
            if (matchedList == null) matchedList = new ArrayList<MonitorInfo>();
            matchedList.add(info);
          }
        }
        if (matchedList != null) this.removeAll(matchedList);
        return matchedList;
      }
      synchronized boolean removeMonitor(MonitorInfo info) {
        return super.remove(info);
      }
    }

    /**
     * Weak references to managers that have a callback set, so the list does not keep a manager
     * alive. Its refQueue receives refs whose managers were collected.
     */
    private class ListeningManagerList
        extends ArrayList<ManagerRef> {
      final ReferenceQueue<BeaconManager> refQueue = new ReferenceQueue<BeaconManager>();

      public ListeningManagerList(int capacity) {
        super(capacity);
      }

      /**
       * Compares referents by identity; cleared refs never match a live manager.
       */
      private boolean containsManager(BeaconManager manager) {
        try {
          Iterator<ManagerRef> i = iterator();
          while (i.hasNext()) {
            ManagerRef r = i.next();
            if (r == null) continue;
            if (r.get() == manager) return true;
          }
        } catch (Exception e) {
          if (BeaconConfig.logEnabled)
            Log.w("BeaconSdk", logTag+"ListeningManagerList.containsManager("+manager+"): "+e);
        }
        return false;
      }

      /**
       * Adds at most one ref per manager, so repeated setCallback calls do not duplicate
       * notifications.
       */
      boolean addManager(BeaconManager manager) {
        if ((manager != null) && !containsManager(manager)) {
          ManagerRef ref = new ManagerRef(manager,refQueue);
          add(ref);
          return true;
        }
        return false;
      }

      /**
       * Matches by reference identity, as needed for refs from the queue whose referent is already
       * cleared.
       */
      boolean removeRef(ManagerRef ref) {
        try {
          Iterator<ManagerRef> i = iterator();
          while (i.hasNext()) {
            ManagerRef ref2= i.next();
            if (ref2 == ref) {
              i.remove();
              return true;
            }
          }
        } catch (Exception e) {
          if (BeaconConfig.logEnabled)
            Log.w("BeaconSdk", logTag+"ListeningManagerList.removeManager("+ref+"): "+e);
        }
        return false;
      }
      /**
       * Matches by the live referent. Returns false for null or for a manager not in the list.
       */
      boolean removeManager(BeaconManager manager) {
        if (manager != null) {
          try {
            Iterator<ManagerRef> i = iterator();
            while (i.hasNext()) {
              ManagerRef ref = i.next();
              if (ref == null) continue;
              BeaconManager m = ref.get();
              if (m == manager) {
                i.remove();
                return true;
              }
            }
          } catch (Exception e) {
            if (BeaconConfig.logEnabled)
              Log.w("BeaconSdk", logTag+"ListeningManagerList.removeManager("+manager+"): "+e);
          }
        }
        return false;
      }
    }

    /**
     * Weak handle to a manager, registered with a reference queue. It keeps Object's identity
     * equals and hashCode, so as a rangePool key only the very same ref object finds its entry.
     */
    private static class ManagerRef extends WeakReference<BeaconManager> {
      public ManagerRef(BeaconManager referent, ReferenceQueue<BeaconManager> q) {
        super(referent, q);
      }

      @Override
      public String toString() {
        return super.toString();
      }
    }

    /**
     * Monitoring state for one Beacon2, which also serves as the scanner filter built from its
     * identifier, major and minor. state starts Unknown. action records the last transition for
     * the notify step. expiry is the elapsed-realtime point before which the region is not
     * declared exited.
     */
    private static class MonitorInfo extends BeaconFilter {
      final Beacon2 beacon;
      private RegionState state = RegionState.Unknown;
      private int action = 0;
      private long expiry;

      public MonitorInfo(Beacon2 b2) {
        super(b2.getIdentifier(),b2.getMajor(),b2.getMinor());
        this.beacon = b2;
        this.expiry = ScanTiming.elapsedRealtime() + DEFAULT_EXIT_DELAY;
      }
      /**
       * Applies one sweep observation and returns true only on a transition. Example: created at
       * 1000 with expiry 4000. In range at 2000, the expiry becomes max(4000, 12000) = 12000 and
       * the state goes from Unknown to Inside with STATE_CHANGED. Out of range at 12000, the state
       * goes from Inside to Outside, with EXITED when isMinorEnabled and otherwise STATE_CHANGED.
       */
      boolean updateState(long now, boolean inRange) {
        long exp = expiry;
        if (inRange) {
          // Each in-range sweep extends the expiry to at least ten seconds ahead, so short gaps in
          // detection do not cause an exit.
          expiry = Math.max(exp, now+ COLLAPSE_DELAY);
          if (state != RegionState.Inside) {
            if ((state == RegionState.Outside) && beacon.isMajorEnabled()) {
              action = ENTERED;
            } else {
              action = STATE_CHANGED;
            }
            state = RegionState.Inside;
            return true;
          }
        } else {
          // Being out of range changes nothing until the expiry has passed.
          if (exp <= now) {
            if (state != RegionState.Outside) {
              if ((state == RegionState.Inside) && beacon.isMinorEnabled()) {
                action = EXITED;
              } else {
                action = STATE_CHANGED;
              }
              state = RegionState.Outside;
              return true;
            }
          }
        }
        return false;
      }
      void resetAction() {
        action = 0;
      }
      /**
       * Sighting counterpart of the in-range branch. It is ignored when already Inside; otherwise
       * matches() decides. The expiry is pushed to ten seconds after the beacon's last cycle
       * detection timestamp if that is later.
       */
      boolean enterIfMatches(Beacon3 b3) {
        if (state == RegionState.Inside) return false;
        else if (matches(b3)) {
          action = ((state == RegionState.Outside) && beacon.isMajorEnabled()) ?
              ENTERED : STATE_CHANGED;
          state = RegionState.Inside;
          expiry = Math.max(expiry,(b3.getLastCycleDetectionTimestamp() + COLLAPSE_DELAY));
          return true;
        }
        return false;
      }
      /**
       * Values stored in action; 0 means nothing is left to notify.
       */
      private static final int STATE_CHANGED = 2;
      private static final int ENTERED = 3;
      private static final int EXITED = 4;
      /**
       * A new region cannot be declared exited for 3000 ms, and COLLAPSE_DELAY keeps a detected
       * region Inside for 10000 ms after its last detection.
       */
      private static final long DEFAULT_EXIT_DELAY = 3000L;
      private static final long COLLAPSE_DELAY = 10000L;

      @Override
      public String toString() {
        return super.toString();
      }
    }

    /**
     * One manager's ranges, keyed by Beacon2.getUniqueId.
     */
    private class RangeInfoMap extends HashMap<String, RangeInfo> {
      RangeInfoMap() {
        super();
      }
    }

    /**
     * Ranging entry for one manager and region, also acting as the scanner filter. results holds
     * the last list stored by collectRangeUpdates, sorted by distance, and is null until the first
     * store.
     */
    private static class RangeInfo extends BeaconFilter {
      final Beacon2 beacon;

      final ManagerRef managerRef;
      ArrayList<Beacon> results;

      RangeInfo(ManagerRef ref, Beacon2 b2) {
        super(b2.getIdentifier(),b2.getMajor(),b2.getMinor());
        this.beacon = b2;
        this.managerRef = ref;
      }
      @Override
      public String toString() {
        return super.toString();
      }
    }

    /**
     * Ranges grouped per manager and keyed by ManagerRef identity. Lookups by manager scan the
     * keys and compare referents, and every method locks the pool.
     */
    private class RangeInfoPool extends HashMap<ManagerRef,RangeInfoMap> {
      final ReferenceQueue<BeaconManager> refQueue = new ReferenceQueue<BeaconManager>();

      RangeInfoPool() { super(); }
      synchronized boolean isRanged(RangeInfo range) {
        if (range != null && range.managerRef.get() != null) {
          Map<String,RangeInfo> ris = getRangeInfos(range.managerRef.get());
          return (ris != null) && ris.containsKey(range.beacon.getUniqueId());
        }
        return false;
      }
      synchronized ManagerRef findManagerRef(BeaconManager manager) {
        try {
          Iterator<ManagerRef> i = keySet().iterator();
          while (i.hasNext()) {
            ManagerRef r = i.next();
            if (r.get() == manager) return r;
          }
        } catch (Exception e) {
          if (BeaconConfig.logEnabled)
            Log.w("BeaconSdk", logTag+"RangeInfoPool.getManagerRef("+manager+"): "+e);
        }
        return null;
      }
      synchronized List<RangeInfoMap> getRangeInfoList() {
        return new ArrayList<RangeInfoMap>(super.values());
      }
      synchronized RangeInfoMap getRangeInfos(BeaconManager manager){
        try {
          Iterator<ManagerRef> i = super.keySet().iterator();
          while (i.hasNext()) {
            ManagerRef r = i.next();
            if (r.get() == manager) {
              return get(r);
            }
          }
        } catch (Exception e) {
          if (BeaconConfig.logEnabled)
            Log.w("BeaconSdk", logTag+"RangeInfoPool.getRangeInfos("+manager+"): "+e);
        }
        return null;
      }
      synchronized RangeInfo[] addRange(BeaconManager manager, Beacon2 b2) {
        // Every call makes a new ManagerRef, but it becomes the map key only when this manager has
        // no map yet; later entries keep their own ref to the same manager.
        RangeInfo newOne = new RangeInfo(new ManagerRef(manager,refQueue),b2);
        RangeInfo oldOne = null;
        RangeInfoMap ranges = getRangeInfos(manager);
        if (ranges != null) {
          // add info to map
          oldOne = ranges.put(b2.getUniqueId(), newOne);
        } else {
          // create map
          ranges = new RangeInfoMap();
          // put map to manager
          super.put(newOne.managerRef, ranges);
          // add info to map
          ranges.put(b2.getUniqueId(), newOne);
        }
        if (oldOne == null) return new RangeInfo[] {newOne};
        else return new RangeInfo[] {newOne, oldOne};
      }
      /**
       * Pulls current beacons for every range from the scanner and returns the ranges to report,
       * or null. A range is reported when it has beacons now or had some last time. So after
       * beacons vanish, one empty list is delivered and later empty sweeps stay silent. E.g.
       * results [], then [a], then [], then [] report on the second and third sweeps only.
       */
      synchronized ArrayList<RangeInfo> collectRangeUpdates(long now) {
        if (super.isEmpty()) return null;
        else {
          ArrayList<RangeInfo> updateList = null;
          Iterator<RangeInfoMap> i = values().iterator();
          while (i.hasNext()) {
            RangeInfoMap ris = i.next();
            Iterator<RangeInfo> j = ris.values().iterator();

            while (j.hasNext()) {
              RangeInfo ri = j.next();
              ArrayList<Beacon> results = scanner.getBeacons(ri);
              if ((ri.results != null && !ri.results.isEmpty())
                  || (!results.isEmpty())) {
                Beacon.sortByDistance(results);
                ri.results = results;

                if (updateList == null) updateList = new ArrayList<RangeInfo>();
                updateList.add(ri);
              }
            }
          }
          return updateList;
        }
      }
      /**
       * Removes the whole map stored under a key matched by identity, returning it, or null when
       * no key matches.
       */
      synchronized RangeInfoMap removeAllRanges(ManagerRef managerRef) {
        if (managerRef != null) {
          try {
            Iterator<ManagerRef> i2 = super.keySet().iterator();
            while (i2.hasNext()) {
              ManagerRef r = i2.next();
              if (r == managerRef) {
                RangeInfoMap ris = get(r);
                i2.remove();
                return ris;
              }
            }
          } catch (Exception e) {
            if (BeaconConfig.logEnabled)
              Log.w("BeaconSdk", logTag+"RangeInfoPool.removeAllRangedRegion("+managerRef+"): "+e);
          }
        }
        return null;
      }
      /**
       * Removes one region from the manager's map. The map itself stays, even when it becomes
       * empty.
       */
      synchronized RangeInfo removeRange(BeaconManager manager, String ident) {
        ManagerRef r = findManagerRef(manager);
        if (r != null) {
          RangeInfoMap ranges = get(r);
          if (ranges != null) {
            return ranges.remove(ident);
          }
        }
        return null;
      }
    }
    /**
     * Monitoring is process-wide: regions here are reported to every listener, whereas each
     * ranging entry in rangePool belongs to one manager.
     */
    private final MonitorInfoPool monitorsByRegion = new MonitorInfoPool();
    private final MonitorInfoList pendingMonitors = new MonitorInfoList();
    private final RangeInfoPool rangePool = new RangeInfoPool();
    private final AgentHandler handler;
    private final ListeningManagerList listeners = new ListeningManagerList(1);
    private final BeaconScanner scanner;

    /**
     * Waits up to 500 ms for a dedicated looper thread; if none is ready, the handler runs on the
     * main looper.
     */
    Agent(Context applicationContext) {
      Looper looper = LooperThread.obtainLooper(500L);
      if (looper == null) looper = Looper.getMainLooper();

      handler = new AgentHandler(looper);
      scanner = new BeaconScanner(applicationContext, new DisplayListener(), handler);
    }

    private void addListener(BeaconManager manager) {
      listeners.addManager(manager);
    }
    /**
     * Queues a new pending request unless one with an equal beacon is already waiting. In that
     * case, null tells requestStateDeferred to drop this request.
     */
    private synchronized MonitorInfo findOrAddMonitor(Beacon2 beacon) {
      MonitorInfo pmi;
      Iterator<MonitorInfo> pmis = this.pendingMonitors.iterator();
      while (pmis.hasNext()) {
        pmi = pmis.next();
        if (beacon.equals(pmi.beacon)) {
          return null;
        }
      }
      MonitorInfo monitored = new MonitorInfo(beacon);
      pendingMonitors.addMonitor(monitored);
      return monitored;
    }
    /**
     * Used for collected managers. When the list becomes empty, every monitored region is stopped,
     * while ranges are left in place.
     */
    private void removeListener(ManagerRef ref) {
      if (listeners.removeRef(ref)) {
        if (listeners.size() <= 0) {
          stopMonitoringAll2();
        }
      }
    }
    /**
     * Used by setCallback(null). As with removeListener, an empty list stops all monitoring.
     */
    private void removeManager(BeaconManager manager) {
      if (listeners.removeManager(manager)) {
        if (listeners.size() <= 0) {
          stopMonitoringAll2();
        }
      }
    }
    /**
     * Drops every range of a collected manager and posts a stop for each, so scanner regions are
     * released once no other entry needs them.
     */
    synchronized void stopRangingAll2(ManagerRef forManager) {
      RangeInfoMap ris = rangePool.removeAllRanges(forManager);
      if (BeaconConfig.logEnabled) Log.i("BeaconSdk", logTag+"stopRangingAll("+forManager+"): "+ris);
      if (ris != null) {
        Iterator<RangeInfo> i = ris.values().iterator();
        while (i.hasNext()) {
          handler.sendMessage(handler.obtainMessage(AgentHandler.MSG_STOP_RANGE, i.next()));
        }
      }
    }

    /**
     * Only posts the drain, so the work runs on the looper; finalize calls it.
     */
    synchronized void processQueues() {
      handler.sendEmptyMessage(AgentHandler.MSG_DRAIN_QUEUES);
    }

    /**
     * Returns clones of the monitored beacons, taken under the pool's lock, as a snapshot.
     */
    synchronized HashSet<Beacon2> getMonitoredRegionSet() {
      HashSet<Beacon2> monitored = new HashSet<Beacon2>();
      Iterator<MonitorInfo> i;
      synchronized (monitorsByRegion) {
        i = monitorsByRegion.values().iterator();
        while (i.hasNext()) {
          monitored.add((Beacon2)i.next().beacon.clone());
        }
      }
      return monitored;
    }

    /**
     * Snapshot of this manager's ranged regions; empty when it has none.
     */
    synchronized HashSet<Beacon2> getRangedRegionSet(BeaconManager manager) {
      HashSet<Beacon2> ranged = new HashSet<Beacon2>();
      Iterator<RangeInfo> i;
      synchronized (rangePool) {
        RangeInfoMap ris = rangePool.getRangeInfos(manager);
        if (ris != null) {
          i = ris.values().iterator();
          while (i.hasNext()) {
            ranged.add((Beacon2)i.next().beacon.clone());
          }
        }
      }
      return ranged;
    }

    /**
     * The answer arrives later through onStateChanged. It is Inside on a matching sighting,
     * Outside after three seconds without one, or Unknown if the scan cannot start.
     */
    synchronized void requestState3(BeaconManager manager, Beacon2 beacon) {
      if (BeaconConfig.logEnabled)
        Log.i("BeaconSdk", logTag+"requestState("+manager+","+beacon.getIdentifier()+")");
      handler.sendMessage(handler.obtainMessage(AgentHandler.MSG_REQ_STATE, beacon));
    }

    /**
     * Listener changes are posted, so they apply on the looper in order with the other messages.
     */
    synchronized void setListening(BeaconManager manager, boolean enable) {
      if (manager == null) return;
      if (enable)
        handler.sendMessage(handler.obtainMessage(AgentHandler.MSG_ADD_LISTENER, 0,0,manager));
      else
        handler.sendMessage(handler.obtainMessage(AgentHandler.MSG_REMOVE_LISTENER, 0,0,manager));
    }

    /**
     * Registers or replaces the region under its unique id. It posts a scan stop for a replaced
     * entry that does not compare equal to the new one, then posts the start for the new entry.
     */
    synchronized void startMonitor2(final Beacon2 beacon) {
      if (BeaconConfig.logEnabled)
        Log.i("BeaconSdk", logTag+"startMonitor("+beacon.getIdentifier()+")");
      MonitorInfo[] infos = monitorsByRegion.addMonitor(beacon);
      MonitorInfo pending = infos[0];
      if (1 < infos.length) {
        MonitorInfo old = infos[1];
        if (!pending.equals(old)) {
          handler.sendMessage(this.handler.obtainMessage(AgentHandler.MSG_STOP_SCAN, old));
        }
      }
      handler.sendMessage(handler.obtainMessage(AgentHandler.MSG_START_MONITOR,pending));
    }

    /**
     * Same replace-then-start sequence as startMonitor2, scoped to this manager's ranges.
     */
    synchronized void startRange2(final BeaconManager manager, Beacon2 beacon) {
      if (BeaconConfig.logEnabled)
        Log.i("BeaconSdk", logTag+"startRange("+manager+","+beacon.getIdentifier()+")");
      RangeInfo[] infos = rangePool.addRange(manager, beacon);
      RangeInfo pending = infos[0];
      if (1 < infos.length) {
        RangeInfo old = infos[1];
        if (!pending.equals(old)) {
          handler.sendMessage(this.handler.obtainMessage(AgentHandler.MSG_STOP_RANGE, old));
        }
      }
      handler.sendMessage(handler.obtainMessage(AgentHandler.MSG_START_RANGE, pending));
    }

    /**
     * Removes the entry first, so the posted stop sees it as no longer watched. An unknown id does
     * nothing.
     */
    synchronized void stopMonitor2(Beacon2 beacon) {
      MonitorInfo info = monitorsByRegion.removeMonitor(beacon.getUniqueId());
      if (BeaconConfig.logEnabled)
        Log.i("BeaconSdk", logTag+"stopMonitor("+beacon.getIdentifier()+"): "+info);
      if (info != null) {
        handler.sendMessage(handler.obtainMessage(AgentHandler.MSG_STOP_SCAN,info));
      }
    }

    /**
     * Removes every monitored region through the key iterator and posts a scan stop for each. Null
     * keys are dropped without a stop.
     */
    synchronized void stopMonitoringAll2() {
      if (BeaconConfig.logEnabled) Log.i("BeaconSdk",logTag+"stopMonitoringAll()");
      synchronized (monitorsByRegion) {
        if (monitorsByRegion != null && monitorsByRegion.size()>0) {
          try {
            Iterator<String> keys = monitorsByRegion.keySet().iterator();
            while (keys.hasNext()) {
              String ident = keys.next();
              if (ident == null) {
                keys.remove();
                continue;
              }
              MonitorInfo handle = monitorsByRegion.get(ident);
              keys.remove();
              if (handle != null) {
                handler.sendMessage(this.handler.obtainMessage(AgentHandler.MSG_STOP_SCAN,handle));
              }
            }
          }catch (Exception e) {
            if (BeaconConfig.logEnabled)
              Log.w("BeaconSdk", logTag+"stopMonitoringAll(): "+e);
          }
        }
      }
    }

    /**
     * Only this manager's entry is removed. An equal range held by another manager keeps the
     * scanner region running through isRegionWatched.
     */
    synchronized void stopRange2( BeaconManager manager, Beacon2 beacon) {
      RangeInfo range = rangePool.removeRange(manager, beacon.getUniqueId());
      if (BeaconConfig.logEnabled)
        Log.i("BeaconSdk", logTag+"stopRange("+manager+","+beacon.getIdentifier()+"): "+range);
      if (range != null) {
        handler.sendMessage(handler.obtainMessage(AgentHandler.MSG_STOP_RANGE,range));
      }
    }

  }
  /**
   * The shared Agent; finalize clears this reference.
   */
  private Agent agent;

  /**
   * Receives every monitoring notification the Agent broadcasts, plus this manager's own ranging
   * results and errors.
   */
  private BeaconListener callback;

  private static int instanceCount = 0;

  /**
   * Ids start at 1 and appear in this instance's log prefix and description.
   */
  private final int id = ++instanceCount;
  private final String logPrefix = BeaconManager.class.getSimpleName()+ "."+id+".";

  private final String description = super.toString()+"["+id+"]";

  private static boolean isBluetoothLeSupported(Context context) {
    return (context.getPackageManager().
        hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
  }

  /**
   * Construct an instance of BeaconManager
   * @param context of the application
   */
  public BeaconManager(Context context) {
    // Fails at construction on devices without the Bluetooth LE system feature.
    if (!isBluetoothLeSupported(context)) throw new RuntimeException(""+
        "Bluetooth LE not available");

    // Only the first manager's application context reaches the Agent; later managers reuse that
    // Agent.
    agent = getAgent(context.getApplicationContext());
  }

  /**
   * Returns a set containing all the currently monitored regions.
   *
   * @return a "snapshot" HashSet of monitored regions
   */
  public Set<Beacon2> getMonitoredRegions() {
    return agent.getMonitoredRegionSet();
  }

  /**
   * Clears the callback and asks the Agent to drain its reference queues, so the ranges and
   * listener entries of collected managers are released on the looper.
   */
  @Override
  protected void finalize() throws Throwable {
    callback = null;
    if (agent != null) {
      agent.processQueues();
      agent = null;
    }
    super.finalize();
  }

  /**
   * Returns a set containing all the currently ranged regions for this
   * BeaconManager instance.
   *
   * @return a "snapshot" HashSet of ranged regions
   */
  public Set<Beacon2> getRangedRegions() {
    return agent.getRangedRegionSet(this);
  }

  /**
   * Requests the current state of the provided beacon region.
   *
   * <p>The determined state is sent to the callback.
   */
  public void requestState(Beacon2 b2) {
    Beacon2 region = (Beacon2)b2.clone();
    this.agent.requestState3(this, region);
  }

  /**
   * A non-null callback registers this manager as a listener; null unregisters it. Unregistering
   * the last listener stops monitoring for every manager.
   */
  public void setCallback(BeaconListener callback) {
    this.callback = callback;
    this.agent.setListening(this, callback != null);
  }

  /**
   * Monitoring is shared: the region is reported to every manager with a callback. Starting an id
   * that is already monitored replaces the earlier entry.
   */
  public void startRegionMonitoring(Beacon2 b2) {
    Beacon2 region = (Beacon2)b2.clone();
    this.agent.startMonitor2(region);
  }

  /**
   * Start ranging the specified beacon(s).
   *
   * <p>The result of ranging operations is sent to the callback.</p>
   *
   */
  public void startRanging(Beacon2 b2) {
    // Results reach only this manager's callback, during sweeps where beacons are seen or have
    // just disappeared.
    Beacon2 region = (Beacon2)b2.clone();
    this.agent.startRange2(this, region);
  }

  /**
   * Stop monitoring the given region.
   */
  public void stopRegionMonitoring(Beacon2 b2) {
    // Stops the region for all managers, since monitors are not owned per manager.
    this.agent.stopMonitor2(b2);
  }

  /**
   * Stop ranging the given region for this BeaconManager instance.
   *
   * @param b2 the region that you want to stop
   *           ranging.
   */
  public void stopRanging(Beacon2 b2) {
  	// Stops only this manager's range; the same region ranged by another manager continues.
  	agent.stopRange2(this, b2);
  }

  /**
   * Ranging failures go only to this manager; callback exceptions are caught and logged.
   */
  private void notifyCallback(Beacon2 region, StatusCode status) {
    if (this.callback != null) {
      try {
        callback.onRangingError(this, region, status);
      } catch (Exception e) {
        if (BeaconConfig.logEnabled) Log.e("BeaconSdk",logPrefix+"- caught "+e,e);
      }
    }
  }

  /**
   * Returns false after logging when the callback threw.
   */
  private boolean tryRangeCallback(BeaconListener callback,
                                   ArrayList<Beacon> beacons, Beacon2 region) {
    try {
      callback.onBeaconsRanged(this, beacons, region);
      return true;
    } catch (Exception e) {
      if (BeaconConfig.logEnabled) Log.e("BeaconSdk",logPrefix+"- caught "+e,e);
      return false;
    }
  }

  /**
   * The class-level lock means the Agent is created once, even when managers are constructed on
   * several threads.
   */
  private synchronized static Agent getAgent(Context context) {
    if (BeaconManager.sharedAgent == null) BeaconManager.sharedAgent =
        new Agent(context);
    return BeaconManager.sharedAgent;
  }

  @Override
  public String toString() {
    return super.toString();
  }

  public static class LogSettings {

    /**
     * Sets whether debug logging is enabled.
     *
     * @param enabled true to enable debug logging
     */
    public static void setDebugEnabled(boolean enabled) {
      // Every log call in this class checks BeaconConfig.logEnabled first.
      BeaconConfig.setLogging(enabled);
    }
  }
}
