/*
 * Web client handler that reads the provider query parameter from the called URL and opens a
 * native login view. "facebook" goes to auth.login.facebook and any other value to
 * auth.login.oauth, each with the provider name passed on. The callback always receives a success
 * result, even when the parameter is missing and no view is launched, so it does not report
 * whether login succeeded.
 */
package com.ixrorio.hsp.auth.login.ixrorio.view.jp;

import android.net.Uri;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPWebClient;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.webclient.HSPWebClientHandler;

/**
 * jp region의 OAuth login(facebook 등)을 호출하는 핸들러.
 */
public final class LaunchOAuthLoginViewHandler implements HSPWebClientHandler {
    private static final String TAG = "LaunchOAuthLoginViewHandler";

    @Override
    public void process(String url, final HSPWebClient.HSPWebClientCB callback) {
        Uri uri = Uri.parse(url);

        String oAuthProviderName = uri.getQueryParameter("provider");
        Log.d(TAG, "OAuth Provider: " + oAuthProviderName);

        if (oAuthProviderName != null) {
            if (oAuthProviderName.equals("facebook")) {
                HSPUiUri uiUrl = HSPUiFactory.getUiUri("auth.login.facebook");
                uiUrl.setParameter("oAuthProviderName", oAuthProviderName);
                HSPUiLauncher.getInstance().launch(uiUrl);
            }
            else {
                HSPUiUri uiUrl = HSPUiFactory.getUiUri("auth.login.oauth");
                uiUrl.setParameter("oAuthProviderName", oAuthProviderName);
                HSPUiLauncher.getInstance().launch(uiUrl);
            }
        }

        // Posted to the UI thread so the web client callback runs there.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null, HSPResult
                        .getSuccessResult(HSPLoginService.DOMAIN));
            }
        });
    }
}
