package net.brivifen.android.calls;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.net.URL;

import net.brivifen.appapi.BriviFenAccessType;
import net.brivifen.appapi.BriviFenAppApi;
import net.brivifen.appapi.BriviFenScope;
import net.brivifen.appapi.response.CreateAuthResponse;
import net.brivifen.appapi.response.RequestErrorException;

/**
 * Shown while no authorization is stored; the button starts a new auth request and opens its
 * redirect URL in a browser.
 */
public class AuthorizationRequiredFragment extends Fragment {
    private Button button;
    private BriviFenProvider provider;
    private static final String TAG = "AuthorizationRequiredFragment";

    public AuthorizationRequiredFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        provider = BriviFenProvider.getInstance(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_auth, container, false);
        button = rootView.findViewById(R.id.btn_auth);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start authorization once in a background thread ..
                (new StartAuthRequest()).execute();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        provider.trackView(AnalyticsViews.AuthorizationRequired);
    }

    /**
     * Runs the auth request off the main thread and returns the redirect URL, or null if the
     * request failed.
     */
    private class StartAuthRequest extends AsyncTask<Void, Void, URL> {
        @Override
        protected void onPostExecute(URL redirectUrl) {
            // the auth request failed, nothing to open.
            if (redirectUrl == null) {
                return;
            }

            // The browser lets the user grant access; MainActivity checks the temporary token when
            // it resumes.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl.toString()));

            // Detached, for example by a rotation, while the request ran: no activity to open it.
            if (getActivity() == null) {
                return;
            }

            provider.trackView(AnalyticsViews.AuthorizationOpen);
            getActivity().startActivity(i);
        }

        @Override
        protected URL doInBackground(Void... voids) {
            // Stays null on RequestErrorException so onPostExecute opens nothing.
            URL redirectUrl = null;
            try {
                provider.trackEvent("auth", "clicked", "clicked open authorize", null);

                BriviFenAppApi appApi = provider.getAppApi();
                CreateAuthResponse authResponse = appApi.createAuthRequest(BriviFenAccessType.EMPLOYEE, new BriviFenScope[] { BriviFenScope.SYNC_HUB_DATA });
                // The temporary token must be stored before the browser opens, so that
                // MainActivity.onResume finds it and validates it.
                provider.setTmpAuthToken(authResponse.getRequestKey(), authResponse.getAuthToken());
                redirectUrl = authResponse.getRedirectUrl();
            } catch (RequestErrorException e) {
                Log.e(TAG, "Error while requesting auth.", e);
            }
            return redirectUrl;
        }
    }
}
