/*
 * Web client handler run when the SNO change finishes. It performs a guest login again and, once
 * the reply arrives, closes the progress dialog and the current view, then passes the guest login
 * result unchanged to the web client callback on the UI thread.
 */
package com.ixrorio.hsp.auth.login.ixrorio.view.jp;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPWebClient;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.webclient.HSPWebClientHandler;

/**
 * 이 핸들러는 SNO 변경 처리가 완료되었을 때
 * 실행되는 핸들러이다.
 */
public final class ProcessCompletionForSnoChangeHandler implements HSPWebClientHandler {
     private static final String TAG = "ProcessCompletionForSnoChangeHandler";

     @Override
     public void process(String url, final HSPWebClient.HSPWebClientCB callback) {
         Log.d(TAG, "ProcessCompletionForSnoChangeHandler process called");
         
         //Device 정보를 가지고 와서  새로운 SNO로 다시 게스트 로그인을 해야될 필요가 있다.
         HSPLoginService.guestLogin(new HSPResHandler() {
             
             @Override
             public void onReceive(Object obj, final HSPResult result, byte[] data) {                 
                 // The dialog and view are closed whatever the result code, so a failed guest
                 // login still leaves this screen; only the callback sees the failure.
                 DialogManager.closeProgressDialog();
                 HSPUiLauncher.getInstance().closeCurrentView();

                 Log.d(TAG, "ProcessCompletionForSnoChangeHandler: guestLogin result : "+result.getCode());
                 UiThreadUtil.runOnUiThread(new Runnable() {
                     
                     @Override
                     public void run() {
                         callback.onResult(null, result);
                         
                     }
                 });
             }
         });

     }

}
