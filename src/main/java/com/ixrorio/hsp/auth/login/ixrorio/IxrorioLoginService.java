/*
 * Sets up login: `initialize` registers the web client handlers and UI views for the
 * authentication screens, installs a contacts implementation and then makes a new instance the
 * active login service. Which views are registered depends on whether the locale is Japan and, in
 * that case, whether the service domain is a GB game. Login calls are forwarded to
 * `HSPSilosService`, `logout` closes any active Facebook session, and `appLogin` is not supported.
 * `getIdpData` fetches the signed-in user's id, nickname and profile image URL from Twitter or
 * Facebook. It blocks the calling thread on a `MutexLock` until the provider's asynchronous
 * callback releases it.
 */
package com.ixrorio.hsp.auth.login.ixrorio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPDetailedProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.auth.login.LoginService;
import com.ixrorio.hsp.auth.login.ixrorio.view.NaverLoginWebView;
import com.ixrorio.hsp.auth.login.ixrorio.view.jp.FacebookLoginView;
import com.ixrorio.hsp.auth.login.ixrorio.view.jp.HSPOAuthLoginWebView;
import com.ixrorio.hsp.auth.login.ixrorio.view.jp.LaunchOAuthLoginViewHandler;
import com.ixrorio.hsp.auth.login.ixrorio.view.jp.LoginOpenID;
import com.ixrorio.hsp.auth.login.ixrorio.view.jp.ProcessCompletionForSnoChangeHandler;
import com.ixrorio.hsp.auth.login.ixrorio.view.jp.WelcomeView;
import com.ixrorio.hsp.core.HSPHttpResHandler;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.core.HSPUiHttpResHandler;
import com.ixrorio.hsp.oauth.HSPOAuth10aService;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.ui.view.HSPWebView;
import com.ixrorio.hsp.util.HSPLocaleUtil;
import com.ixrorio.hsp.util.MutexLock;
import com.ixrorio.hsp.util.SimpleJsonParser;
import com.ixrorio.hsp.util.contact.ContactsWrapper;
import com.ixrorio.hsp.util.contact.impl.ContactsWrapperEmail;
import com.ixrorio.hsp.util.contact.impl.ContactsWrapperUpperEclair;
import com.ixrorio.hsp.webclient.HSPWebClientHandlerManager;

import java.util.Map;

import org.apache.http.client.methods.HttpGet;

public final class IxrorioLoginService extends LoginService {

    private static final String TAG = "IxrorioLoginService";
    /**
     * Scheme under which the Japan-locale web client handlers are registered, so links using it
     * reach `LaunchOAuthLoginViewHandler` or `ProcessCompletionForSnoChangeHandler`.
     */
    private static final String SCHEME_HSPLSP = "HSPLSP";
    
    /**
     * Both branches register `auth.welcome`, `auth.login` and `auth.mapping` with different views
     * and parameters, so the locale decides which screen class backs each key. The Japan branch
     * adds `auth.login.oauth` and `auth.login.facebook`; the other adds `auth.login.ixrorio`,
     * `auth.login.naver` and `auth.mapping.email`.
     */
    public static void initialize(Context context) {
    	Log.d(TAG, "initialize");
    	
        if(HSPLocaleUtil.isJapan()){
	        HSPWebClientHandlerManager.setWebClientHandler(SCHEME_HSPLSP,"OpenIdpLogin",new LaunchOAuthLoginViewHandler());
	    	HSPWebClientHandlerManager.setWebClientHandler(SCHEME_HSPLSP,"ProcessCompletionForSNOChange",new ProcessCompletionForSnoChangeHandler());
	    	
			// For a GB game the welcome key maps to the jp `WelcomeView`; otherwise it maps to a
			// plain `HSPWebView`.
			if(HSPServiceDomain.isGBGame()){
				HSPUiFactory.registerUiUri("auth.welcome", WelcomeView.class.getName(), "_topbarShow=false&_gnbShow=false");
			}else{
				HSPUiFactory.registerUiUri("auth.welcome", HSPWebView.class.getName(), "_topbarShow=false&_gnbShow=false");
			}
			
	        HSPUiFactory.registerUiUri("auth.login", LoginOpenID.class.getName(), "_gnbShow=false");
	        HSPUiFactory.registerUiUri("auth.mapping", HSPWebView.class.getName(), "_gnbShow=false");
	        HSPUiFactory.registerUiUri("auth.login.oauth", HSPOAuthLoginWebView.class.getName(), "_gnbShow=false");
	        HSPUiFactory.registerUiUri("auth.login.facebook", FacebookLoginView.class.getName(), "_topbarShow=false&_gnbShow=false");

    	}else{
			// Fully qualified because the jp `WelcomeView` is imported under the same simple name.
			HSPUiFactory.registerUiUri("auth.welcome", com.ixrorio.hsp.auth.login.ixrorio.view.WelcomeView.class.getName(), "_topbarShow=false&_gnbShow=false");
	        // Outside Japan the login and mapping screens also pass `_history=false`.
	        HSPUiFactory.registerUiUri("auth.login", HSPWebView.class.getName(), "_gnbShow=false&_history=false");
	        HSPUiFactory.registerUiUri("auth.login.ixrorio", HSPWebView.class.getName(), "_gnbShow=false&_history=false");
	        // oauth login webview
	        HSPUiFactory.registerUiUri("auth.login.naver", NaverLoginWebView.class.getName(), "_topbarShow=false&_gnbShow=false");
	        HSPUiFactory.registerUiUri("auth.mapping", HSPWebView.class.getName(), "_gnbShow=false&_history=false");
	        HSPUiFactory.registerUiUri("auth.mapping.email", HSPWebView.class.getName(), "_gnbShow=false&_history=false");
    	}
        // Runs for both locales; for example `supports.terms.use` becomes a web view whose
        // `weburl` is `AuthPageUrlUtil.getPageUrl("terms/use")`.
        for (String terms : new String[] {"ixrorio", "use", "privacy"}) {
            HSPUiFactory.registerUiUri("supports.terms." + terms, HSPWebView.class.getName(), "_gnbShow=false&weburl=" + AuthPageUrlUtil.getPageUrl("terms/" + terms));
        }
        // The Japan locale uses the email contacts wrapper, every other locale
        // `ContactsWrapperUpperEclair`.
        if(HSPLocaleUtil.isJapan()){
        	ContactsWrapper.setImpl(new ContactsWrapperEmail());
        }else{
			ContactsWrapper.setImpl(new ContactsWrapperUpperEclair());
        }
        
		// Done last, so the service becomes active only after its views and handlers are
		// registered.
		setLoginService(new IxrorioLoginService());
    }
    @Override
    public HSPResult login(Activity activity, boolean manualLogin) {
        return HSPSilosService.silosLogin(activity, manualLogin);
    }

    @Override
    public HSPResult login(Activity activity, String oAuthProvider) {
        return HSPSilosService.silosLoginAPI(activity, oAuthProvider);
    }
    @Override
    public String getUserId() {
        // The user ID is HSPCore's member ID, not an id from any identity provider.
        return HSPCore.getInstance().getMemberID(); 
    }

	@Override
	public void appLogin(Activity activity, HSPAuthType loginType, HSPResHandler handler) {
		// Always throws, so callers have to use the `login` overloads instead.
		throw new RuntimeException("Not Supported Method: appLogin");
	}

	@Override
	public HSPResult logout() {
		Log.i(TAG, "logout called");
		// Only a Facebook session is handled here, and its token information is cleared before it
		// is closed. The result is success in the `HSPLoginService` domain even when there is no
		// active session.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
			Session.getActiveSession().close();
		}
		return HSPResult.getSuccessResult(HSPLoginService.DOMAIN);
	}

	@Override
	public LoginService.IdpData getIdpData(String oAuthProvider,
			OAuthData oAuthData) {
		// The result code is set to 0 and never changed below. Even when a provider call fails,
		// the caller gets code 0 with whatever map entries were filled, possibly none.
		final LoginService.IdpData idpData = new IdpData();
		idpData.setResultCode(0);
		// `waitLock.lock()` further down is the wait point; every callback path calls `unlock`,
		// which is what lets that wait end.
		final MutexLock waitLock = MutexLock.createLock();
		
        SharedPreferences preferences = ResourceUtil.getContext().getSharedPreferences(HSPLoginService.PREF_NAME, Context.MODE_PRIVATE);
        String loginType = preferences.getString("logintype", null);
        HSPOAuth10aService oAuthService;
        String accessToken =null;
        String accessSecret =null;
        
        // Without an explicit provider, fall back to the stored login type
        if(oAuthProvider == null && loginType != null){
        	oAuthProvider = loginType;
        }
        // A provider that is null or matches neither branch skips both, so the method returns at
        // once with an empty map.
        if("twitter".equals(oAuthProvider)){ 
			LncIdpInfo twitterIdpInfo = LncInfoManager.getIdpInfo("twitter");
			String consumerKey = twitterIdpInfo.getId();
			String consumerSecret =twitterIdpInfo.getSecret();
			// The callback URL is the `redirectionUrl` field of the JSON held in the Twitter IdP
			// info's reserved value.
			String callbackurl = (String) SimpleJsonParser.json2Map(twitterIdpInfo.getReserved()).get("redirectionUrl");
	        
	        oAuthService = new HSPOAuth10aService(HSPDetailedProfile.HSPIDPCode.HSP_IDP_TWITTER.getName(), consumerKey, consumerSecret, callbackurl,
	                "https://api.twitter.com/oauth/request_token",//oauth_reqest_token_url
	                "https://api.twitter.com/oauth/authorize",//oauth_authorize_url
	                "https://api.twitter.com/oauth/access_token"//oauth_access_token_url
	                );
	        
	        // Tokens passed in take precedence; otherwise the ones saved under `login.accesstoken`
	        // and `login.accesssecret` are used, which are null if nothing was stored.
	        if(oAuthData != null){
	        	oAuthService.setAccessToken(oAuthData.oauthToken);
	        	oAuthService.setAccessSecret(oAuthData.oauthTokenSecret);
	        }else{
	        	accessToken = preferences.getString("login.accesstoken", null);
	        	accessSecret = preferences.getString("login.accesssecret", null);
	        	oAuthService.setAccessToken(accessToken);
	        	oAuthService.setAccessSecret(accessSecret);
	        }
	        
  	      // The request is signed with the tokens set above, and its JSON response supplies the
  	      // profile fields.
  	      HttpGet verifyCredentialsRequest = new HttpGet("https://api.twitter.com/1.1/account/verify_credentials.json");
	        HSPHttpResHandler handler = new HSPUiHttpResHandler() {
				@Override
				public void onReceive(Object ctx, HSPResult res, int httpCode,
						Object recData) {
					// On success, `id_str`, `screen_name` and `profile_image_url` become
					// `user_id`, `nickname` and `profile_image_url`. On failure nothing is stored,
					// but the lock is released either way so the waiting thread can return.
					if (res.isSuccess()) {
						String response =(String) recData;
						Log.d(TAG, response);
						final Map<String, Object> jsonMap = SimpleJsonParser.json2Map(response);
						idpData.putIdpDataMap("user_id", (String) jsonMap.get("id_str"));
						idpData.putIdpDataMap("nickname", (String) jsonMap.get("screen_name"));
						idpData.putIdpDataMap("profile_image_url", (String) jsonMap.get("profile_image_url"));
						waitLock.unlock();
					}else{
						 waitLock.unlock();
					}
					
				}
			};
			oAuthService.useProviderResources(true, verifyCredentialsRequest, handler);
			// Wait until the profile request has finished
			waitLock.lock();
        }else if ("facebook".equals(oAuthProvider)) {
        	 // The Facebook calls are made on the UI thread while the calling thread waits at the
        	 // lock below.
        	 UiThreadUtil.runOnUiThread(new Runnable() {
    			   public void run() {
			            try {
			                // Use the active session, otherwise restore one from the cache
			            	 Session session = Session.getActiveSession();
			                // Without an open active session, the app ID from the Facebook IdP
			                // info is set before a session is opened from the cached token. If
			                // that session is still not open, the lock is released with no data.
			                if (session == null || !session.isOpened()) {
			                	LncIdpInfo facebookIdpInfo = LncInfoManager.getIdpInfo("facebook");
			        			String applicationId = facebookIdpInfo.getId();
			                    Settings.setApplicationId(applicationId);
			                    session = Session.openActiveSessionFromCache(ResourceUtil.getContext());
			                    if (session.isOpened()) {
			                    	Log.d(TAG, "SessionState::"+ session.getState().toString());
			                        if (session.isOpened()) {
			                            Request.executeMeRequestAsync(session,
			                                    new Request.GraphUserCallback() {
			
			                                        @Override
			                                        public void onCompleted(GraphUser user, Response response) {
			                                            if (user != null) {
		                                                	idpData.putIdpDataMap("user_id", user.getId());
		                                                	idpData.putIdpDataMap("nickname", user.getName());
		                                                	// The image URL is built from the user id with a
		                                                	// fixed 158 by 158 size rather than read from the
		                                                	// response; a null user leaves the map empty.
		                                                	idpData.putIdpDataMap("profile_image_url", "http://graph.facebook.com/"+user.getId()+"/picture?width=158&height=158");
	                                                    }
			                                            waitLock.unlock();
			                                        }
		                                        });
			                        }else{
			                        	 waitLock.unlock();
			                        }
			                    }else{
			                    	 waitLock.unlock();
	                        	}
			                }else{
			                	// Same Me request as above, used when the active session is
			                	// already open.
			                	if (session.isOpened()) {
		                            Request.executeMeRequestAsync(session,
		                                    new Request.GraphUserCallback() {
		
		                                        @Override
		                                        public void onCompleted(GraphUser user, Response response) {
		                                            if (user != null) {
	                                                	idpData.putIdpDataMap("user_id", user.getId());
	                                                	idpData.putIdpDataMap("nickname", user.getName());
	                                                	idpData.putIdpDataMap("profile_image_url", "http://graph.facebook.com/"+user.getId()+"/picture?width=158&height=158");
                                                    }
		                                            waitLock.unlock();
		                                        }
	                                        });
		                        }else{
		                        	 waitLock.unlock();
		                        }
	                        	
	                        }
			            } catch (Exception ex) {
			                // Any exception, such as one from missing IdP info, still releases the
			                // lock so the wait ends.
			                waitLock.unlock();
			            }
    			   }
        	 });
        	 // Returns only after one of the unlock calls above has run.
        	 waitLock.lock();
		}
		return idpData;
	}
}
