/*
 * Stand-in for the Play Store's install-referrer service, which only a device with the Play Store
 * has: the binder that the installreferrer library binds to, answering its request with the
 * referrer it was given.
 */
package standin;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class PlayStoreReferrerService extends IGetInstallReferrerService.Stub {

    private final String referrer;

    public PlayStoreReferrerService(String referrer) {
        this.referrer = referrer;
    }

    /**
     * The library's obfuscated name for getInstallReferrer.
     */
    @Override
    public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        return answer;
    }
}
