/*
 * Drives NxAnalytics from start to finish under Robolectric against a stub collector. Each test
 * logs through the public calls and then, in most cases, shortens the send period and waits for
 * the summary log. A pass sends that summary only after every earlier log of the current key, so
 * once it arrives the test can check everything received, or else the counts and logs the store
 * still holds.
 */
package com.callalin.nexonanalyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.callalin.logcollector.LogCollectorStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NxAnalyticsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LogCollectorStub collector;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh stub, whose URL is handed to initialize as the collector's
        // address.
        collector = new LogCollectorStub();
    }

    @After
    public void tearDown() {
        // cancelAll stops the static sender and clears the test address, so no pass from this test
        // runs into the next one.
        new NxScheduler().cancelAll();
        collector.stop();
    }

    private void initialize(String collectorUrl) {
        Map<String, Object> configInfo = new HashMap<>();
        configInfo.put(NxLogInfo.KEY_REGION_DOMAIN, collectorUrl);
        // A non-null configInfo turns on test mode, which starts each test with an empty store.
        NxAnalytics.initialize(context, new HashMap<>(), configInfo);
    }

    private static NxDatabase database() {
        return NxDatabase.getInstance();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 20 ms, and the test fails once 10 seconds have passed.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private void awaitSummary() throws InterruptedException {
        // The summary is stored only after the current key's logs are all sent, so its arrival
        // means every log before it has arrived too.
        await(() -> collector.getBatches().stream().anyMatch(batch -> batch.contains("\"" + NxScheduler.SUMMARY_LOG_TYPE + "\"")));
    }

    // every log received, oldest first
    private List<JSONObject> receivedLogs() throws Exception {
        List<JSONObject> logs = new ArrayList<>();
        for (String batch : collector.getBatches()) {
            // Each batch body is one JSON array of logs.
            JSONArray array = new JSONArray(batch);
            for (int i = 0; i < array.length(); i++) {
                logs.add(array.getJSONObject(i));
            }
        }
        return logs;
    }

    // the count of the "total" entry, which comes last
    private static Object total(Map<String, Object> summary, String key) {
        List<Map<String, Object>> counts = (List<Map<String, Object>>) summary.get(key);
        // Throws if the summary lacks the key, so callers ask only for counts they expect.
        return counts.get(counts.size() - 1).get("count");
    }

    @Test
    public void loggedEventsReachTheCollectorInOrder() throws Exception {
        initialize(collector.getUrl());
        NxAnalytics.stage(1, null);
        NxAnalytics.stage(2, null);
        NxAnalytics.error(500, "broken");
        Map<String, Object> funnel = new HashMap<>();
        funnel.put(NxLogInfo.KEY_FUNNEL_STAGE_NAME, "tutorial");
        NxAnalytics.log(NxLogInfo.KEY_MOBILE_FUNNEL_TYPE, funnel);
        // The same funnel name a second time is counted but not stored, so only one Mobile_Funnel
        // log arrives.
        NxAnalytics.log(NxLogInfo.KEY_MOBILE_FUNNEL_TYPE, new HashMap<>(funnel));
        NxAnalytics.systemSnapshot();

        // The default period is 30 seconds; restarting the sender at 50 ms makes the passes come
        // quickly.
        NxAnalytics.setSendPeriod(50, TimeUnit.MILLISECONDS);
        awaitSummary();

        List<JSONObject> logs = receivedLogs();
        // Initialize stores a log of its own first; the two stages and the error give the three
        // stability logs.
        String[] types = {"initialize", "stability", "stability", "stability", "Mobile_Funnel", "NXLog_SystemSnapshotM", "NXLog_Summary"};
        assertEquals(types.length, logs.size());
        for (int i = 0; i < types.length; i++) {
            JSONObject log = logs.get(i);
            assertEquals(types[i], log.getString("type"));
            // sequenceno runs from 1 to 7 across every log, the summary included.
            assertEquals(i + 1, log.getLong("sequenceno"));
            assertTrue(log.getString("createdate").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
            assertEquals("false", log.getString("timesync"));
        }
        JSONObject stage2 = logs.get(2).getJSONObject("stability");
        assertEquals(2, stage2.getInt("stage"));
        // The second stage log carries the first stage as prevStage.
        assertEquals(1, stage2.getInt("prevStage"));
        JSONObject error = logs.get(3).getJSONObject("stability");
        assertEquals(500, error.getInt("errorCode"));
        assertEquals(2, error.getInt("stage"));
        // The error log takes the current stage, 2, and puts -9999 in prevStage.
        assertEquals(-9999, error.getInt("prevStage"));
        assertEquals("broken", error.getString("comment"));
        JSONObject funnelBody = logs.get(4).getJSONObject("Mobile_Funnel");
        assertEquals("tutorial", funnelBody.getString(NxLogInfo.KEY_FUNNEL_STAGE_NAME));
        // The funnel body also gets the app and device fields.
        assertTrue(funnelBody.has("app_name") && funnelBody.has("device_name"));
        assertTrue(logs.get(5).getJSONObject("NXLog_SystemSnapshotM").has("device_memory_total"));
        // The funnel name is kept in the funnels table, which initialize reads back through
        // loadFunnelNames.
        try (Cursor cursor = database().getReadableDatabase().rawQuery("SELECT funnel_name FROM funnels", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("tutorial", cursor.getString(0));
        }
    }

    @Test
    public void summaryFollowsTheLogsItCountsAndOnlyWhenThereIsSomethingNew() throws Exception {
        // Taken before initialize, because startAll records the summary's begin time when the
        // store is empty.
        long initialized = System.currentTimeMillis();
        initialize(collector.getUrl());
        NxAnalytics.stage(1, null);
        NxAnalytics.error(500, null);
        NxAnalytics.systemSnapshot();
        NxAnalytics.setSendPeriod(50, TimeUnit.MILLISECONDS);
        awaitSummary();

        List<JSONObject> logs = receivedLogs();
        // Five logs: initialize, stage, error, snapshot and summary.
        assertEquals(5, logs.size());
        JSONObject summary = logs.get(4).getJSONObject("NXLog_Summary");
        // the initialize and snapshot logs are not counted, nor is the summary itself
        JSONArray sent = summary.getJSONArray("sent_messages");
        assertEquals(2, sent.getJSONObject(sent.length() - 1).getInt("count"));
        assertTrue(summary.getLong("summary_begin_time") >= initialized);

        // several more passes: nothing new, no summary
        Thread.sleep(300);
        // The summary's own delivery is not counted, so later passes find nothing new and the
        // total stays at one log batch plus one summary batch.
        assertEquals(2, collector.getBatches().size());
    }

    @Test
    public void logTimeCountsTheTimeTheDeviceSlept() throws Exception {
        initialize(collector.getUrl());
        // The deep sleep moves elapsedRealtime, which createdate is built from, forward an hour.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1));
        NxAnalytics.stage(1, null);
        NxAnalytics.setSendPeriod(50, TimeUnit.MILLISECONDS);
        awaitSummary();

        List<JSONObject> logs = receivedLogs();
        Instant initialized = Instant.parse(logs.get(0).getString("createdate"));
        Instant staged = Instant.parse(logs.get(1).getString("createdate"));
        assertTrue(Duration.between(initialized, staged).compareTo(Duration.ofHours(1)) >= 0);
    }

    @Test
    public void userInfoGoesIntoTheHeadersOfLaterLogs() throws Exception {
        initialize(collector.getUrl());
        // With no user info set yet there is nothing to extend, so the call returns false.
        assertFalse(NxAnalytics.setExtraUserInfo(NxLogInfo.KEY_ACCOUNTNO, "early"));
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put(NxLogInfo.KEY_NPSN, "1234");
        NxAnalytics.setUserInfo(userInfo);
        assertTrue(NxAnalytics.setExtraUserInfo(NxLogInfo.KEY_ACCOUNTNO, "hero"));
        NxAnalytics.stage(1, null);
        NxAnalytics.setSendPeriod(50, TimeUnit.MILLISECONDS);
        awaitSummary();

        List<JSONObject> logs = receivedLogs();
        // The initialize log was stored before setUserInfo, so its header has no npsn.
        assertFalse(logs.get(0).has(NxLogInfo.KEY_NPSN));
        assertEquals("1234", logs.get(1).getString(NxLogInfo.KEY_NPSN));
        assertEquals("hero", logs.get(1).getString(NxLogInfo.KEY_ACCOUNTNO));
    }

    @Test
    public void senderEmptiesAnEarlierRunsLogKey() throws Exception {
        for (int run = 0; run < 2; run++) {
            Map<String, Object> gameClientInfo = new HashMap<>();
            gameClientInfo.put(NxLogInfo.KEY_REGION_DOMAIN, collector.getUrl());
            // With null configInfo the store is not emptied, and each run starts a new log key
            // with the address taken from gameClientInfo.
            NxAnalytics.initialize(context, gameClientInfo, null);
            NxAnalytics.stage(run, null);
        }
        NxAnalytics.setSendPeriod(50, TimeUnit.MILLISECONDS);
        awaitSummary();

        // Once the older key's logs are all sent, the pass deletes that key, so the oldest key
        // left is the current one.
        assertEquals(database().getOldestLogKey(), NxLogInfo.getInstance().getCurrentLogKey());
        // one batch a log key, the older first, then the summary
        assertEquals(3, collector.getBatches().size());
        // In the older run's batch, the initialize log comes first and the stage 0 log second.
        assertEquals(0, new JSONArray(collector.getBatches().get(0)).getJSONObject(1).getJSONObject("stability").getInt("stage"));
    }

    @Test
    public void aWaitingBatchIsSentAtOnce() throws Exception {
        initialize(collector.getUrl());
        // Together with the initialize log this stores 50 logs, but each check runs before a log
        // is stored and saw at most 49, so nothing is sent.
        for (int stage = 1; stage < NxScheduler.LOG_SEND_COUNT; stage++) {
            NxAnalytics.stage(stage, null);
        }
        assertTrue(collector.getBatches().isEmpty());

        // a whole batch is stored: the next log sends it without waiting for the period
        NxAnalytics.stage(0, null);
        awaitSummary();
        assertEquals(NxScheduler.LOG_SEND_COUNT, new JSONArray(collector.getBatches().get(0)).length());
    }

    @Test
    public void failedDeliveryKeepsTheLogsAndCountsThemFailed() throws Exception {
        // With the collector stopped, every POST fails.
        collector.stop();
        initialize(collector.getUrl());
        NxAnalytics.stage(1, null);
        NxAnalytics.setSendPeriod(50, TimeUnit.MILLISECONDS);

        Map<String, Object> failed = new HashMap<>();
        await(() -> {
            // popSummaryInfo takes the counts out, so the loop keeps the first summary that holds
            // failed_messages.
            Map<String, Object> summary = database().popSummaryInfo();
            if (summary != null && summary.containsKey("failed_messages")) {
                failed.putAll(summary);
            }
            return !failed.isEmpty();
        });
        // A failed pass keeps both logs, the initialize log and the stage, for a later pass.
        assertEquals(2, database().getLogCount());
    }

    @Test
    public void storeDropsTheOldestLogsPastItsLimit() {
        initialize(collector.getUrl());
        // Before each store, overCount is the count minus 3 plus 1. At stages 1 and 2 it is -1 and
        // 0, so nothing is dropped; at stages 3, 4 and 5 it is 1 each time, so one oldest log goes
        // each time.
        database().setStorageLimitCount(3);
        for (int stage = 1; stage <= 5; stage++) {
            NxAnalytics.stage(stage, null);
        }

        assertEquals(3, database().getLogCount());
        // the initialize log, stage 1 and stage 2 went; the two stage logs are counted deleted
        assertEquals(2, total(database().popSummaryInfo(), "deleted_messages"));
    }

    @Test
    public void repeatedOncePerKeyLogIsCountedButNotStored() {
        initialize(collector.getUrl());
        // The first log of this type is new and counted as requested; the repeat is counted as
        // failed and not stored.
        NxAnalytics.log(NxLogInfo.ONLYONCE_PRE_TAG + "first_login", new HashMap<>());
        NxAnalytics.log(NxLogInfo.ONLYONCE_PRE_TAG + "first_login", new HashMap<>());

        // The initialize log plus the first once-per-key log.
        assertEquals(2, database().getLogCount());
        Map<String, Object> summary = database().popSummaryInfo();
        assertEquals(1, total(summary, "requested_messages"));
        assertEquals(1, total(summary, "failed_messages"));
    }

    @Test
    public void midIsKeptAcrossInitializations() {
        Map<String, Object> gameClientInfo = new HashMap<>();
        // With no stored mid, initialize generates one and writes it into the caller's map.
        NxAnalytics.initialize(context, gameClientInfo, null);
        String generated = (String) gameClientInfo.get(NxLogInfo.KEY_MID);
        assertNotNull(generated);

        Map<String, Object> again = new HashMap<>();
        again.put(NxLogInfo.KEY_MID, "given-mid");
        // A mid the caller gives is replaced by the stored one.
        NxAnalytics.initialize(context, again, null);

        assertEquals(generated, again.get(NxLogInfo.KEY_MID));
        assertNotEquals("isNotExist", generated);
        assertFalse(generated.isEmpty());
    }
}
