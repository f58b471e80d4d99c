package net.brivifen.android.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.brivifen.server.BriviFenServerStub;

@RunWith(RobolectricTestRunner.class)
public class CallLogServiceTest {
    private BriviFenServerStub server;
    private BriviFenProvider provider;
    private Application app;

    /** The phone's call log, which no provider answers under Robolectric. */
    public static class CallLogProvider extends ContentProvider {
        private SQLiteDatabase db;
        static Cursor lastQuery;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (number TEXT, name TEXT, date INTEGER, duration INTEGER, type INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            lastQuery = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
            return lastQuery;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("calls", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        provider = BriviFenProvider.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void addCall(String number, String name, long date, long duration, int type) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.CACHED_NAME, name);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, duration);
        call.put(CallLog.Calls.TYPE, type);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    private void sync() {
        Robolectric.buildIntentService(CallLogService.class, new Intent(CallLogService.INTENT_ACTIONSYNC)).handleIntent();
    }

    private List<String> statusBroadcasts() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            statuses.add(intent.getStringExtra(CallLogService.SYNCSTATUS_EXTRA_STATUS));
        }
        return statuses;
    }

    private List<String> sentTexts(String authToken) throws Exception {
        List<String> texts = new ArrayList<>();
        for (JSONObject entry : server.getHubEntries(authToken)) {
            texts.add(entry.getString("text"));
        }
        return texts;
    }

    @Test
    public void firstSyncSendsAllCallsAndLaterOnesOnlyNewerCalls() throws Exception {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        String authToken = TestHost.authorize(server, provider);
        addCall("+49301", "Anna", 1_000_000, 90, CallLog.Calls.INCOMING_TYPE);
        addCall("+49302", null, 2_000_000, 0, CallLog.Calls.INCOMING_TYPE);
        addCall("+49303", "Bob", 3_000_000, 30, CallLog.Calls.OUTGOING_TYPE);
        addCall("+49304", "", 4_000_000, 0, CallLog.Calls.OUTGOING_TYPE);
        addCall("+49305", null, 5_000_000, 0, CallLog.Calls.MISSED_TYPE);

        sync();
        assertEquals(Arrays.asList("You were called by Anna (+49301) ", "You missed a call by +49302 ",
                "You called Bob (+49303) ", "You tried to call +49304 ", "You missed a call by +49305 "),
                sentTexts(authToken));
        JSONObject first = server.getHubEntries(authToken).get(0);
        assertEquals(1_000_000, first.getLong("start"));
        assertEquals(1_090_000, first.getLong("end"));
        assertEquals("phone", first.getString("srcType"));
        assertEquals(5_000_000, provider.getLastSyncedCall().getTime());
        assertTrue(provider.getLastSync() != null);
        assertEquals(Arrays.asList(CallLogService.SYNCSTATUS_INPROGRESS, CallLogService.SYNCSTATUS_DONE), statusBroadcasts());
        assertTrue(CallLogProvider.lastQuery.isClosed());

        addCall("+49306", "Carl", 6_000_000, 10, CallLog.Calls.OUTGOING_TYPE);
        sync();
        assertEquals(6, server.getHubEntries(authToken).size());
        assertEquals("You called Carl (+49306) ", sentTexts(authToken).get(5));
        assertEquals(6_000_000, provider.getLastSyncedCall().getTime());
    }

    @Test
    public void failedServerCallKeepsSyncMarkers() throws Exception {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        TestHost.authorize(server, provider);
        addCall("+49301", "Anna", 1_000_000, 90, CallLog.Calls.INCOMING_TYPE);
        server.stop();

        sync();
        assertNull(provider.getLastSync());
        assertNull(provider.getLastSyncedCall());
        assertEquals(Arrays.asList(CallLogService.SYNCSTATUS_INPROGRESS, CallLogService.SYNCSTATUS_DONE), statusBroadcasts());
    }

    @Test
    public void syncWithoutAuthorizationStopsBeforeReadingTheCallLog() {
        // No call log provider: reading the call log would fail.
        sync();
        assertNull(provider.getLastSync());
        assertEquals(Arrays.asList(CallLogService.SYNCSTATUS_INPROGRESS), statusBroadcasts());
    }
}
