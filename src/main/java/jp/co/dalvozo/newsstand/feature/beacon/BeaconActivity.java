/*
 * Chooses which web page to show from beacon proximity readings. Each new activity starts a
 * monitoring phase: startMonitoring asks for the state of every region of the configured,
 * currently valid beacon groups, and callbacks drop regions from beaconGroups as they resolve,
 * while updatePage waits until none are pending. The first loaded page ends that phase and calls
 * startMonitoring again, which now ranges every region. Ranging keeps one Candidate per region id,
 * and updatePage sorts the candidates and debounces proximity changes with ProximityState counters
 * before loading a URL built from the region id and proximity. Enter and exit events are delayed
 * by 10 second timers held in enterTimers and exitTimers, and the ranging and error callbacks and
 * the exit timer task synchronize on the activity.
 */
package jp.co.dalvozo.newsstand.feature.beacon;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.core.AppSettings;
import app.main.BaseMainActivity;
import app.beacon.Beacon;
import app.beacon.Beacon2;
import app.beacon.BeaconListener;
import app.beacon.BeaconManager;
import beacon.BeaconRepository;
import beacon.BeaconStore;
import subscription.Strings;

public class BeaconActivity extends BaseMainActivity implements BeaconListener {

    /**
     * Sends no extras; what is shown comes from AppSettings, BeaconRepository and the beacon
     * callbacks.
     */
    public static void launch(Activity parent) {
        parent.startActivity(createIntent(parent));
    }

    private WebView webView;

    private BeaconManager beaconManager;
    /**
     * Set by a monitoring or ranging error and cleared after every page load; while monitoring
     * with no candidates it selects the unavailable page (state 2) instead of the unknown one.
     */
    private boolean exitSeen;
    private boolean monitoring; // initial phase; cleared once the first page has been loaded
    /**
     * Region id to a pending timer that starts ranging 10 seconds after onEnter; removing the
     * entry is what disarms the task.
     */
    private ConcurrentHashMap<String, PendingTimer> enterTimers;
    /**
     * Region id to a pending 10 second timer that drops the region's candidate; onEnter cancels
     * and removes it if the region returns first.
     */
    private ConcurrentHashMap<String, PendingTimer> exitTimers;
    /**
     * Region id to its group; during the monitoring phase the map also holds the regions still
     * pending, and updatePage waits until it is empty. Replaced by each startMonitoring call.
     */
    private ConcurrentHashMap<String, BeaconStore.BeaconGroup> beaconGroups;
    private List<Candidate> candidates; // beacons reported by ranging
    private ProximityState currentState;        // state being shown or proposed
    private ProximityState lastState;           // state of the last loaded page
    /**
     * Last URL passed to loadPage; loadPage skips a repeat of it and updatePage compares it to
     * decide whether the shown page already matches a state.
     */
    private String currentUrl;

    /**
     * Posts to the UI thread because callers can run on beacon callback threads.
     */
    private void setProgressVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_indicator).setVisibility(
                        (visible) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * currentUrl is set on the calling thread before the post, so a second call with the same URL
     * made before the runnable runs is already skipped.
     */
    private void loadPage(String url) {
        if (currentUrl != null && currentUrl.equals(url)) return; // nothing to do
        currentUrl = url;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setProgressVisible(false);

                // A new client is installed for every load, so errorReceived starts false for each
                // page.
                webView.setWebViewClient(new WebViewClient() {
                    private boolean errorReceived = false;
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // An error anywhere during this load replaces the page with the error
                        // message; the touch listener returns true, so every touch on the message
                        // is consumed there.
                        if (errorReceived) {
                            webView.setVisibility(View.GONE);

                            TextView textMessage =
                                    (TextView) findViewById(R.id.text_message);
                            if (textMessage != null) {
                                textMessage.setVisibility(View.VISIBLE);
                                textMessage.setText(R.string.message_beacon_web_client_error);
                                textMessage.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return true;
                                    }
                                });
                            }
                        } else {
                            // A load without errors undoes an error display left from an earlier
                            // load.
                            webView.setVisibility(View.VISIBLE);
                            View textMessage = findViewById(R.id.text_message);
                            if (textMessage != null) textMessage.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        errorReceived = true;
                    }

                    // The API 23 overload forwards to the older one, so the flag is set on either
                    // path.
                    @TargetApi(23)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request,
                                                WebResourceError error) {
                        onReceivedError(view, error.getErrorCode(),
                                error.getDescription().toString(), request.getUrl().toString());
                    }
                });
                webView.loadUrl(currentUrl);
                // Cleared after each load, so the unavailable page needs a fresh error to be
                // chosen again.
                exitSeen = false;

                // The first loaded page ends the monitoring phase; with monitoring now false,
                // startMonitoring rebuilds beaconGroups and candidates and starts ranging every
                // region.
                if (monitoring) {
                    // after the first page, restart detection in ranging mode
                    monitoring = false;
                    startMonitoring();
                }
            }
        });
    }

    /**
     * Rebuilding beaconGroups and candidates discards every earlier candidate, so after this call
     * pages are chosen only from fresh readings.
     */
    private void startMonitoring() {
        beaconGroups = new ConcurrentHashMap<>();
        candidates = new ArrayList<>();
        if (AppSettings.getInstance().isBeaconEnabled()) {
            for (BeaconStore.BeaconGroup group : BeaconRepository.getInstance().getBeacons()) {
                // Groups without a valid date are always used; groups with one are used only while
                // it is valid now.
                if (group.getValidDate() != null && !group.getValidDate().isValidNow()) continue;
                if (group.getRegions() != null) {
                    List<Beacon2> regions = group.getRegions();
                    // Groups are keyed by region id, which is how ranging callbacks look them
                    // up.
                    if (group.getProximities() != null && group.getProximities().size() > 1) {
                        // a group with multiple members. Set up a monitor for each
                        for (Beacon2 region : regions) {
                            beaconGroups.put(region.getUniqueId(), group);
                            beaconManager.startRegionMonitoring(region);
                            // While monitoring, requestState has the manager report the region to
                            // onStateChanged, which ranges it only if it is inside; after that
                            // phase ranging starts at once.
                            if (!monitoring) beaconManager.startRanging(region);
                            else beaconManager.requestState(region);
                        }
                    } else if (regions.size() > 0) {
                        // a group with only a single member. Set up a monitor for it
                        Beacon2 region = regions.get(0);
                        // A group with at most one proximity entry registers only its first
                        // region.
                        if (region != null) {
                            beaconGroups.put(region.getUniqueId(), group);
                            beaconManager.startRegionMonitoring(region);
                            if (!monitoring) beaconManager.startRanging(region);
                            else beaconManager.requestState(region);
                        }
                    }
                }
            }
        } else {
            // With beacons disabled, state 2 gives the generic unavailable page.
            loadPage(buildGenericUrl(2));
        }
    }

    /**
     * beaconManager exists only if beacons were enabled in onCreate. Clearing the callback last
     * keeps late results from reaching this activity until onStart sets it again.
     */
    private void stopMonitoring() {
        if (beaconManager != null) {
            Set<Beacon2> regions = beaconManager.getMonitoredRegions();
            if (regions != null) {
                for (Beacon2 region : regions) {
                    beaconManager.stopRegionMonitoring(region);
                }
            }
            regions = beaconManager.getRangedRegions();
            if (regions != null) {
                for (Beacon2 region : regions) {
                    beaconManager.stopRanging(region);
                }
            }
            beaconManager.setCallback(null);
        }
    }

    /**
     * Threshold 5 for Far, Near and Immediate: from a zero counter, the seventh such reading in a
     * row sees a count of 6, which exceeds 5, and advances.
     */
    private boolean shouldAdvance(int count, Beacon.Proximity proximity) {
        return advanceIfExceeded(count, proximity, 5);
    }

    /**
     * On success all counters are zeroed and currentState takes the new proximity while keeping
     * its key; the caller then loads the matching page.
     */
    private boolean advanceIfExceeded(int count, Beacon.Proximity proximity,
                                      int scanCount) {
        if (count > scanCount) {
            currentState.reset();
            currentState.proximity = proximity;
            return true;
        }
        return false;
    }

    // check to see if it is time to update the page based on beacon
    // state information
    private void updatePage() {
        // don't update the page while regions are still being monitored
        if (monitoring && beaconGroups.size() > 0) return;

        // Set by the branches below, and finally cleared if the page for currentState is already
        // shown.
        boolean loadPage = false;
        if (candidates.size() > 0) {
            // copy the array and sort it by order of relevancy
            List<Candidate> sorted = new ArrayList<>(candidates);
            // Sorts a copy by Candidate.compareTo: known proximities before Unknown, Immediate
            // before Near before Far, ties by smaller distance, so the first element is the most
            // relevant region.
            Collections.sort(sorted);

            Candidate candidate = sorted.get(0);
            // When the best candidate is another region but the current region is still listed
            // with Unknown proximity, the method returns without change and the current page
            // stays.
            if (currentState != null && !candidate.key.equals(currentState.key) &&
                    currentState.proximity != Beacon.Proximity.Unknown) {
                for (Candidate checkOld : sorted) {
                    if (checkOld.key.equals(currentState.key)) {
                        if (checkOld.beacon.getProximity() ==
                                Beacon.Proximity.Unknown) {
                            return; // the current beacon is still listed with unknown proximity
                        }
                        break;
                    }
                }
            }
            // A change of region creates a new state with zeroed counters and loads its page at
            // once, without debouncing.
            if (currentState == null || !currentState.key.equals(candidate.key)) {
                // if this isn't the same beacon as before, dump the old
                // state (if there is one) and create a new one
                currentState = new ProximityState(candidate.key, candidate.beacon.getProximity());
                loadPage = true;
            } else if (currentState.proximity == candidate.beacon.getProximity()) {
                // still in the same detection state; reload only if the page doesn't match
                loadPage = (lastState.proximity == Beacon.Proximity.Unknown &&
                        !currentUrl.equals(buildGenericUrl(1))) ||
                        (lastState.proximity != Beacon.Proximity.Unknown &&
                                !currentUrl.equals(buildProximityUrl(
                                        candidate.key, candidate.beacon.getProximity())));
                // The same proximity was read again, so any proposed change is dropped by zeroing
                // all counters.
                currentState.reset();
            } else if (candidate.beacon.getProximity() != Beacon.Proximity.Unknown &&
                    currentState.proximity == Beacon.Proximity.Unknown) {
                // if we were undefined but now we are defined, immediately
                // change to the defined state
                currentState.reset();
                // Unknown to a known proximity switches at once, without counting readings.
                currentState.proximity = candidate.beacon.getProximity();
                loadPage = true;
            } else if (candidate.beacon.getProximity() == Beacon.Proximity.Far) {
                // we are showing/proposing showing some other state and now
                // proposing we show FAR.
                loadPage = shouldAdvance(currentState.farCount,
                        candidate.beacon.getProximity());
                // Below the threshold the Far counter grows and the others are zeroed, so only an
                // unbroken run of Far readings advances.
                if (!loadPage) {
                    currentState.farCount++;
                    currentState.immediateCount = 0;
                    currentState.nearCount = 0;
                    currentState.unknownCount = 0;
                }
            } else if (candidate.beacon.getProximity() == Beacon.Proximity.Immediate) {
                // we are showing/proposing showing some other state and now
                // proposing we show IMMEDIATE.
                loadPage = shouldAdvance(currentState.immediateCount,
                        candidate.beacon.getProximity());
                // Same counting as Far, for Immediate.
                if (!loadPage) {
                    currentState.farCount = 0;
                    currentState.immediateCount++;
                    currentState.nearCount = 0;
                    currentState.unknownCount = 0;
                }
            } else if (candidate.beacon.getProximity() == Beacon.Proximity.Near) {
                // we are showing/proposing showing some other state and now
                // proposing we show NEAR
                loadPage = shouldAdvance(currentState.nearCount,
                        candidate.beacon.getProximity());
                // Same counting as Far, for Near.
                if (!loadPage) {
                    currentState.farCount = 0;
                    currentState.immediateCount = 0;
                    currentState.nearCount++;
                    currentState.unknownCount = 0;
                }
            } else if (candidate.beacon.getProximity() == Beacon.Proximity.Unknown) {
                // we are showing/proposing showing some other state and now
                // proposing we show UNKNOWN.
                loadPage = advanceIfExceeded(currentState.unknownCount,
                        candidate.beacon.getProximity(), 20);
                // Unknown uses threshold 20, so from zero the 22nd Unknown reading advances, and
                // the other counters are not zeroed here.
                if (!loadPage) {
                    // filter out some beacon fluctuation
                    currentState.unknownCount++;
                }
            }
            // the page for this state is already shown
            if (lastState != null && lastState.key.equals(currentState.key) &&
                    lastState.proximity == currentState.proximity &&
                    currentUrl != null &&
                    ((lastState.proximity == Beacon.Proximity.Unknown &&
                            currentUrl.equals(buildGenericUrl(1))) ||
                    (lastState.proximity != Beacon.Proximity.Unknown &&
                            currentUrl.equals(buildProximityUrl(
                                    candidate.key, candidate.beacon.getProximity()))))) {
                // Suppresses a load when lastState has the same key and proximity as currentState
                // and currentUrl is the URL that state builds.
                loadPage = false;
            }
            if (loadPage) {
                try {
                    // lastState is a copy taken before loading, so later counter changes in
                    // currentState don't alter it; Object.clone copies each field, and
                    // ProximityState implements Cloneable.
                    lastState = (ProximityState) currentState.clone();
                    // Unknown maps to the generic unknown page, since buildProximityUrl adds no
                    // suffix for Unknown.
                    loadPage((candidate.beacon.getProximity() == Beacon.Proximity.Unknown) ?
                            buildGenericUrl(1) : buildProximityUrl(
                            candidate.key, candidate.beacon.getProximity()));
                } catch (CloneNotSupportedException e) { }
            }
        }
        else {
            // Without candidates the page is unknown, except when probing saw a failure (such as
            // Bluetooth being off), which shows the unavailable page.
            int state = monitoring && exitSeen ? 2 : 1;
            // loadPage returns at its equality check when this URL is already current, so repeated
            // calls here don't reload.
            loadPage(buildGenericUrl(state));
        }
    }

    /**
     * A lost beacon is dropped only after 10 seconds. onEnter cancels this if the region
     * comes back first. Only one exit timer is kept per region id.
     */
    private void scheduleExit(final Beacon2 region) {
        // Only the first exit schedules a timer, so repeated exits or empty ranging results don't
        // extend the 10 second delay.
        if (!exitTimers.containsKey(region.getUniqueId())) {
            // schedule a timer to clear this beacon from the watch list
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (BeaconActivity.this) {
                    // The map check lets a cancel that races with the timer firing be ignored. The
                    // task runs on the timer thread, under the lock the beacon callbacks hold.
                    if (exitTimers.containsKey(region.getUniqueId())) {
                        // The entry is removed first, so onEnter no longer finds a pending exit to
                        // cancel.
                        exitTimers.remove(region.getUniqueId());
                        beaconManager.stopRanging(region);
                        Candidate candidate = findCandidate(region);
                        if (candidate != null) {
                            // Clearing a state that named this region makes a later reading of it
                            // count as a new region, which loads at once.
                            candidates.remove(candidate);
                            if (currentState != null &&
                                    currentState.key.equals(candidate.key)) {
                                currentState = null;
                            }
                            if (lastState != null &&
                                    lastState.key.equals(candidate.key)) {
                                lastState = null;
                            }
                            // Shows the next best candidate, or the generic page when none remain.
                            updatePage();
                        }
                    }
                    }
                }
            }, 10000L);
            // Each exit gets its own java.util.Timer, and so its own background thread, until it
            // fires or is cancelled.
            exitTimers.put(region.getUniqueId(), new PendingTimer(timer));
        }
    }

    /**
     * Builds Strings.get(3) + "/generic/notification/proximity/" plus a suffix: 1 gives "unknown",
     * 2 gives "unavailable", and any other value adds nothing.
     */
    private String buildGenericUrl(int state) {
        StringBuilder buffer = new StringBuilder(
                Strings.get(3));
        buffer.append("/");
        buffer.append("generic/notification/proximity/");
        switch (state) {
            case 1:
                buffer.append("unknown");
                break;
            case 2:
                buffer.append("unavailable");
                break;
            default:
                break;
        }
        return buffer.toString();
    }

    /**
     * Builds Strings.get(3) + "/" + key + "/notification/proximity/" + proximity; key "r1" with
     * Near ends in "/r1/notification/proximity/near", and Unknown adds no suffix.
     */
    private String buildProximityUrl(String key, Beacon.Proximity proximity) {
        StringBuilder buffer = new StringBuilder(Strings.get(3));
        buffer.append("/");
        buffer.append(key);
        buffer.append("/");
        buffer.append("notification/proximity/");
        if (proximity == Beacon.Proximity.Near) {
            buffer.append("near");
        } else if (proximity == Beacon.Proximity.Immediate) {
            buffer.append("immediate");
        } else if (proximity == Beacon.Proximity.Far) {
            buffer.append("far");
        }
        return buffer.toString();
    }

    // finds a beacon in the candidate list that corresponds to
    // the beacon that has been passed in
    private Candidate findCandidate(Beacon2 beacon) {
        // Linear search on the region id, since candidates are keyed by region rather than by
        // individual beacon; null when absent.
        for (Candidate candidate : candidates) {
            if (candidate.key.equals(beacon.getUniqueId())) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public void onEnter(BeaconManager manager, final Beacon2 region) {
        // A region that returns within 10 seconds of leaving cancels its pending exit, so its
        // candidate and ranging stay; otherwise ranging starts 10 seconds after entry unless an
        // enter timer is already pending.
        if (exitTimers.containsKey(region.getUniqueId())) {
            // cancel the pending exit for this region
            exitTimers.get(region.getUniqueId()).timer.cancel();
            exitTimers.remove(region.getUniqueId());
        } else if (!enterTimers.containsKey(region.getUniqueId())) {
            // schedule a timer that will range this region after a delay
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A missing entry means onExit cancelled this entry, so ranging is not
                    // started.
                    if (enterTimers.containsKey(region.getUniqueId())) {
                        enterTimers.remove(region.getUniqueId());
                        beaconManager.startRanging(region);
                    }
                }
            }, 10000L);
            enterTimers.put(region.getUniqueId(), new PendingTimer(timer));
        }
    }

    @Override
    public void onExit(BeaconManager manager, Beacon2 region) {
        // Leaving before the enter delay ends only cancels it, so a short visit never starts
        // ranging.
        if (enterTimers.containsKey(region.getUniqueId())) {
            // left again before ranging started
            enterTimers.get(region.getUniqueId()).timer.cancel();
            enterTimers.remove(region.getUniqueId());
        } else {
            scheduleExit(region);
        }
    }

    @Override
    public synchronized void onBeaconsRanged(BeaconManager manager,
                                ArrayList<Beacon> beacons, Beacon2 region) {
        // During the monitoring phase one ranging result per region is enough, so ranging stops
        // after it.
        if (monitoring) beaconManager.stopRanging(region);
        // An empty result is treated like an exit, and during monitoring it resolves the region as
        // pending no longer.
        if (beacons.size() == 0) {
            scheduleExit(region);
            if (monitoring) {
                beaconGroups.remove(region.getUniqueId());
                updatePage();
            }
        } else {
            // Each beacon gets the region id as its key, so each one replaces the previous and
            // only the last in the list remains; updatePage runs after each.
            for (int ii = 0; ii < beacons.size(); ii++) {
                Beacon beacon = beacons.get(ii);
                // create a new candidate for this beacon
                Candidate candidate = new Candidate(beacon, beaconGroups.get(region.getUniqueId()), region.getUniqueId());
                // contains and remove use Candidate.equals, which compares the keys, so each
                // region keeps one candidate.
                if (candidates.contains(candidate)) {
                    candidates.remove(candidate);
                }
                // Order in candidates doesn't matter because updatePage sorts a copy.
                candidates.add(candidate);
                // the region has been ranged; drop it from the pending groups
                if (monitoring) beaconGroups.remove(region.getUniqueId());
                updatePage();
            }
        }
    }

    @Override
    public void onStateChanged(BeaconManager manager, Beacon2.RegionState state,
                                  Beacon2 region) {
        // Region states matter only in the monitoring phase: monitoring stops once a state
        // arrives, and an inside region is ranged once to read its proximity.
        if (monitoring) {
            beaconManager.stopRegionMonitoring(region);
            if (state == Beacon2.RegionState.Inside) {
                beaconManager.startRanging(region);
            } else {
                // the region is outside; stop waiting for it
                beaconGroups.remove(region.getUniqueId());
                updatePage();
            }
        }
    }

    @Override
    public void onMonitoringStarted(BeaconManager manager, Beacon2 beacon) {
    }

    @Override
    public synchronized void onMonitoringError(BeaconManager manager,
                                   Beacon2 region, BeaconManager.StatusCode reason) {
        // After the monitoring phase, code -3 moves this region to ranging; any other code, or any
        // error during monitoring, stops both monitoring and ranging and drops the region.
        if (!monitoring && reason.getCode() == -3) {
            // not in monitoring mode: fall back to ranging this region
            beaconManager.startRanging(region);
        } else {
            beaconManager.stopRegionMonitoring(region);
            beaconManager.stopRanging(region);
            exitSeen = true;
            beaconGroups.remove(region.getUniqueId());
            Candidate candidate = findCandidate(region);
            // During monitoring updatePage runs even without a candidate, so removing the region
            // from the pending map can let the first page load.
            if (candidate != null || monitoring == true) {
                // Remove this candidate and see
                // if we need to switch out what we're looking at
                candidates.remove(candidate);
                if (currentState != null && candidate != null && currentState.key.equals(candidate.key)) {
                    currentState = null;
                }
                if (lastState != null && candidate != null && lastState.key.equals(candidate.key)) {
                    lastState = null;
                }
                updatePage();
            }
        }
    }

    @Override
    public synchronized void onRangingError(BeaconManager manager, Beacon2 region, BeaconManager.StatusCode reason) {
        // The reverse of onMonitoringError: code -3 while ranging switches this region to
        // monitoring.
        if (!monitoring && reason.getCode() == -3) {
            // not in monitoring mode: fall back to monitoring this region
            beaconManager.startRegionMonitoring(region);
        } else {
            // Same cleanup as onMonitoringError, so a failing region is left neither monitored nor
            // ranged.
            beaconManager.stopRegionMonitoring(region);
            beaconManager.stopRanging(region);
            exitSeen = true;
            beaconGroups.remove(region.getUniqueId());
            Candidate candidate = findCandidate(region);
            if (candidate != null || monitoring == true) {
                // Remove this candidate and see
                // if we need to switch out what we're looking at
                candidates.remove(candidate);
                if (currentState != null && candidate != null && currentState.key.equals(candidate.key)) {
                    currentState = null;
                }
                if (lastState != null && candidate != null && lastState.key.equals(candidate.key)) {
                    lastState = null;
                }
                updatePage();
            }
        }
    }

    private static Intent createIntent(Context context) {
        return new Intent(context, BeaconActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BeaconManager.LogSettings.setDebugEnabled(false);

        setContentView(R.layout.activity_beacon);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.feature_beacon);
        }

        webView = (WebView) findViewById(R.id.view_web);
        exitSeen = false;
        // Every new activity starts in the monitoring phase.
        monitoring = true;
        enterTimers = new ConcurrentHashMap<>();
        exitTimers = new ConcurrentHashMap<>();

        // beaconManager stays null otherwise, which stopMonitoring checks.
        if (AppSettings.getInstance().isBeaconEnabled()) {
            beaconManager = new BeaconManager(getApplicationContext());
            beaconManager.setCallback(this);
        }
    }

    @Override
    protected void onDestroy() {
        stopMonitoring();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button walks back through the WebView history before leaving the activity.
        if (item.getItemId() == android.R.id.home) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        String url = null;
        if (AppSettings.getInstance().isBeaconEnabled()) {
            // Registers the callback again, since stopMonitoring in onStop cleared it.
            beaconManager.setCallback(this);
            startMonitoring();

            // No registered regions show the unknown page; a pending monitoring phase shows the
            // progress indicator and waits; afterwards currentUrl is passed back, which loadPage
            // skips as already current.
            if (beaconGroups.size() == 0) {
                url = buildGenericUrl(1);
            } else if (monitoring) {
                setProgressVisible(true);
            } else if (currentUrl != null) {
                url = currentUrl;
            } else {
                url = buildGenericUrl(1);
            }
        } else {
            url = buildGenericUrl(2);
        }
        if (url != null) loadPage(url);
    }

    @Override
    public void onStop() {
        // Checked so the manager is touched only when beacons are enabled.
        if (AppSettings.getInstance().isBeaconEnabled()) {
            stopMonitoring();
        }
        super.onStop();
    }

    /**
     * Tracks one region and its proximity, plus per-proximity counts of consecutive readings
     * proposing a change, which shouldAdvance and advanceIfExceeded compare with their thresholds.
     */
    private class ProximityState implements Cloneable {

        public String key;
        public Beacon.Proximity proximity;
        public int farCount;
        public int immediateCount;
        public int nearCount;
        public int unknownCount;

        public ProximityState(String key, Beacon.Proximity proximity) {
            this.farCount = 0;
            this.immediateCount = 0;
            this.nearCount = 0;
            this.unknownCount = 0;
            this.key = key;
            this.proximity = proximity;
            this.reset();
        }

        @Override
        public ProximityState clone() throws CloneNotSupportedException {
            return (ProximityState) super.clone();
        }

        public void reset() {
            farCount = 0;
            immediateCount = 0;
            nearCount = 0;
            unknownCount = 0;
        }
    }

    /**
     * Holds the Timer so onEnter and onExit can cancel it.
     */
    private class PendingTimer {

        public Timer timer;

        public PendingTimer(Timer timer) {
            this.timer = timer;
        }
    }

    /**
     * One ranged reading per region: key is the region id, and group is null when the region is
     * not in beaconGroups.
     */
    private class Candidate implements Comparable<Candidate> {

        public String key;
        public Beacon beacon;
        public BeaconStore.BeaconGroup group;

        public Candidate(Beacon beacon, BeaconStore.BeaconGroup group, String key) {
            this.beacon = beacon;
            this.group = group;
            this.key = key;
        }

        public boolean equals(Object obj) {
            // Throws ClassCastException for an object that is not a Candidate.
            return ((Candidate) obj).key.equals(this.key);
        }

        /**
         * Hashes the key to match equals, which compares only keys.
         */
        @Override
        public int hashCode() {
            return key.hashCode();
        }

        /**
         * Same proximity: smaller distance first, so Near at 1.5 sorts before Near at 2.0.
         * Different proximities: Unknown last, then Immediate, Near, Far, so Near before Far gives
         * -1 and Near before Immediate gives 1.
         */
        @Override
        public int compareTo(Candidate arg0) {
            if (this.beacon.getProximity() == arg0.beacon.getProximity()) {
                if (this.beacon.getDistance() == arg0.beacon.getDistance()) {
                    return 0;
                } else if (this.beacon.getDistance() < arg0.beacon.getDistance()) {
                    return -1;
                } else {
                    return 1;
                }
            } else if (this.beacon.getProximity() == Beacon.Proximity.Unknown &&
                    arg0.beacon.getProximity() != Beacon.Proximity.Unknown) {
                return 1;
            } else if (this.beacon.getProximity() != Beacon.Proximity.Unknown &&
                    arg0.beacon.getProximity() == Beacon.Proximity.Unknown) {
                return -1;
            } else if (this.beacon.getProximity() == Beacon.Proximity.Immediate) {
                return -1;
            } else if (this.beacon.getProximity() == Beacon.Proximity.Near) {
                return (arg0.beacon.getProximity() == Beacon.Proximity.Far) ?
                        -1 : 1;
            } else {
                // Any other proximity of this, such as Far, sorts after the other known proximity.
                return 1;
            }
        }
    }
}
