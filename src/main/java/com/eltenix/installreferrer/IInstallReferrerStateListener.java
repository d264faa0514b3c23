package com.eltenix.installreferrer;

/**
 * Implemented by Unity; ReferrerClient tells it how the connection to the referrer service went.
 */
public interface IInstallReferrerStateListener {

    void onInstallReferrerSetupFinished(boolean connected, int response);

    void onInstallReferrerServiceDisconnected();
}
