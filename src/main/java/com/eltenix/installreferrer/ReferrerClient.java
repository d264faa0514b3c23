/*
 * Connects to the Play Install Referrer service and caches the install referrer string.
 * startConnection opens the connection asynchronously. When setup reports OK, the callback reads
 * the referrer into a static field and then passes the outcome to the caller's listener, so
 * getReferrerString returns null until that callback has run. The connected flag stops repeated
 * starts and lets endConnection close only an open connection.
 */
package com.eltenix.installreferrer;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.eltenix.core.utils.Logger;

public class ReferrerClient {
    private InstallReferrerClient referrerClient;
    private boolean connected = false;
    private int response;
    /**
     * Static, so a referrer read through one instance is returned by every instance's
     * getReferrerString.
     */
    private static String referrerString;
    private static Context context = null;


public String getReferrerString() {
    return referrerString;
}

    public ReferrerClient(Context context) {
        this.referrerClient = InstallReferrerClient.newBuilder(context).build();
        ReferrerClient.context = context;
    }


    public void startConnection(final IInstallReferrerStateListener installReferrerStateListener){
        if(referrerClient == null){
            return;
        }
        if(connected){
            return;
        }
        // Returns at once; the outcome arrives later on the listener below.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int _response) {
                response = _response;
                // Response codes other than the three handled here leave connected as it was, and
                // they are still forwarded to the caller's listener below.
                switch (response) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        connected = true;
                        try {
                            // If this remote call fails, connected is still true but
                            // referrerString keeps its previous value, which is null on a first
                            // run.
                            referrerString = referrerClient.getInstallReferrer().getInstallReferrer();
                        } catch (RemoteException e) {
                            Logger.d("Getting install referrer failed");
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Logger.d("FEATURE_NOT_SUPPORTED");
                        connected = false;
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Logger.d("SERVICE_UNAVAILABLE");
                        connected = false;
                        break;
                }

                if(installReferrerStateListener != null){
                    installReferrerStateListener.onInstallReferrerSetupFinished(connected, response);
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                connected = false;
                if(installReferrerStateListener != null){
                    installReferrerStateListener.onInstallReferrerServiceDisconnected();
                }
            }
        });
    }

    public void endConnection(){
        // Skipping when not connected avoids ending a connection that never finished setup or has
        // already dropped.
        if (referrerClient != null && connected) {
            referrerClient.endConnection();
            connected = false;
        }
        Logger.d("Referrer client end connection");
    }
}
