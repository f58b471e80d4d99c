package net.brivifen.android.calls;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Shows the auth screen or the sync status screen and validates a pending temporary token on
 * resume.
 */
public class MainActivity extends Activity implements BriviFenProvider.ValidateAuthTokenListener {
    private BriviFenProvider provider;
    private ProgressDialog loadingDialog;
    private static final String TAG = "MainActivity";
    private SyncStatusFragment mainFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        provider = BriviFenProvider.getInstance(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores the fragment, so adding one again would
        // duplicate it.
        if (savedInstanceState == null) {
            if (!provider.hasAuthorization()) {
                getFragmentManager().beginTransaction().add(R.id.container, new AuthorizationRequiredFragment()).commit();
            } else {
                getFragmentManager().beginTransaction().add(R.id.container, getMainFragment()).commit();
            }
        }
    }

    /**
     * Reuses one SyncStatusFragment per activity instance.
     */
    private Fragment getMainFragment() {
        if (mainFragment == null) {
            mainFragment = new SyncStatusFragment();
        }
        return mainFragment;
    }

    private void startSyncService() {
        Intent i = new Intent(getApplicationContext(), CallLogService.class);
        i.setAction(CallLogService.INTENT_ACTIONSYNC);
        startService(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The temporary token is set when the user leaves for the browser, so resuming after it
        // means authorization may have been granted. A dialog still showing belongs to a check
        // that is still running.
        if (provider.hasTmpAuthToken() && (loadingDialog == null || !loadingDialog.isShowing())) {
            // Not cancelable, so the user waits until validatedAuthToken dismisses it.
            loadingDialog = ProgressDialog.show(this, "Validating Auth Token",
                    "Checking if authorization was granted.", true, false);
            provider.validateAuthToken(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clearing the sync markers as well makes the next sync an initial one that clears server
        // entries and resends all calls.
        if (id == R.id.action_clear_authorization) {
            provider.setAuthToken(null);
            provider.setLastSync(null);
            provider.setLastSyncedCall(null);
            // Replace the fragment.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new AuthorizationRequiredFragment());
            transaction.commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Null means the check itself failed, false that access was refused, true that it was granted.
     */
    @Override
    public void validatedAuthToken(Boolean isValid) {
        // Acts only if a dialog was shown in onResume.
        if (loadingDialog != null) {
            loadingDialog.dismiss();

            if (isValid == null) {
                provider.trackView(AnalyticsViews.AuthorizationCheckError);
                Toast.makeText(this, "Unable to check authorization. (Network error?)",
                        Toast.LENGTH_LONG).show();
            } else if (!isValid) {
                provider.trackView(AnalyticsViews.AuthorizationNotGranted);
                Toast.makeText(this, "Authorization was not granted.", Toast.LENGTH_LONG).show();
            } else {
                provider.trackView(AnalyticsViews.AuthorizationVerified);
                Toast.makeText(this, "Verified authorization.", Toast.LENGTH_SHORT).show();

                // Replace the fragment.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, getMainFragment());
                transaction.commitAllowingStateLoss();

                Log.i(TAG, "replacing fragment...");
            }
        }
    }

    /**
     * The sync status screen: when the call log was last synced, and a button to sync now.
     */
    public static class SyncStatusFragment extends Fragment {
        private final BriviFenProvider provider;
        private TextView txtCallLogSync;
        private Button btnSyncNow;
        ServiceMessageReceiver messageReceiver;

        /**
         * Passes null as context, so a provider instance must already exist from the activity.
         */
        public SyncStatusFragment() {
            provider = BriviFenProvider.getInstance(null);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            assert rootView != null;

            txtCallLogSync = rootView.findViewById(R.id.txt_call_log_sync);
            btnSyncNow = rootView.findViewById(R.id.btn_sync_now);
            // Hidden until updateSyncStatus shows a finished sync.
            btnSyncNow.setVisibility(View.GONE);
            btnSyncNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    assert getActivity() != null;

                    ((MainActivity)getActivity()).startSyncService();
                }
            });

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            provider.trackView(AnalyticsViews.SyncStatusView);

            if (messageReceiver == null) {
                messageReceiver = new ServiceMessageReceiver();
            }

            IntentFilter filter = new IntentFilter(CallLogService.SYNCSTATUS_UPDATE_INTENT);

            assert getActivity() != null;
            // Registered per resume and unregistered in onPause, so status updates reach the view
            // only while visible.
            getActivity().registerReceiver(messageReceiver, filter);

            updateSyncStatus(false);

            // Starts a sync when there was none or the last one is over an hour old.
            if (provider.getLastSync() == null ||
                    (System.currentTimeMillis() - provider.getLastSync().getTime()) > DateUtils.HOUR_IN_MILLIS) {
                // initiate sync again.
                ((MainActivity)getActivity()).startSyncService();
            }
        }

        /**
         * Before any finished sync the not-synced text wins even while a sync is in progress.
         */
        private void updateSyncStatus(boolean insyncprogress) {
            Date lastSync = provider.getLastSync();

            if (lastSync == null) {
                txtCallLogSync.setText(R.string.call_log_status_not_synced);
                btnSyncNow.setVisibility(View.GONE);
            } else {
                if (insyncprogress) {
                    txtCallLogSync.setText(R.string.call_log_status_inprogress);
                    btnSyncNow.setVisibility(View.GONE);
                } else {
                    // The resource string is a format pattern that receives the Date.
                    txtCallLogSync.setText(String.format(getResources().getString(R.string.call_log_status_lastsync_at), lastSync));
                    btnSyncNow.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // Only registered receivers are unregistered; onResume always creates and registers
            // one first.
            if (messageReceiver != null && getActivity() != null) {
                getActivity().unregisterReceiver(messageReceiver);
            }
        }

        // responsible for receiving update events from CallLogService.
        private class ServiceMessageReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any status other than in progress, including a missing extra, is shown as done.
                if (CallLogService.SYNCSTATUS_UPDATE_INTENT.equals(intent.getAction())) {
                    updateSyncStatus(CallLogService.SYNCSTATUS_INPROGRESS.equals(
                            intent.getStringExtra(CallLogService.SYNCSTATUS_EXTRA_STATUS)));
                }
            }
        }
    }
}
