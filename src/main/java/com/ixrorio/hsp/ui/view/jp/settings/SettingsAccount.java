/*
 * Shows the IdP names from LncInfoManager in a list and starts linking when one is tapped. The
 * click handler writes a guestMapping flag to the login service's preferences, then launches the
 * login URI for the chosen provider.
 */
package com.ixrorio.hsp.ui.view.jp.settings;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;

import java.util.List;

/**
 * Lists the IdPs of the login info to link this account to. Choosing one marks the guest mapping
 * (read by the login views) and opens the Facebook login, or the OAuth login for the others.
 */
public class SettingsAccount extends ContentViewContainer {
	public SettingsAccount(HSPUiUri uri) {
		super(uri);
		View mainView = ResourceUtil.getLayout("hsp_settings_jp_account");
		setView(mainView);

		// Final so that the click handler can map a position back to its name.
		final List<String> idps = LncInfoManager.getIdpNames();
		ListView list = (ListView) mainView.findViewWithTag("hsp.settings.account.list");
		list.setAdapter(new ArrayAdapter<String>(ResourceUtil.getContext(), ResourceUtil.getResourceId("hsp.settings.jp.account.item", "layout"), idps));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String provider = idps.get(position);
				// commit writes synchronously, so the flag is stored before the login view
				// launches and reads it.
				ResourceUtil.getContext().getSharedPreferences(HSPLoginService.PREF_NAME, Context.MODE_PRIVATE)
						.edit().putString("guestMapping", "true").commit();
				// The match is exact and case-sensitive. Only "facebook" goes to the Facebook
				// login; any other name, for example "twitter", goes to the OAuth login.
				HSPUiUri loginUri = HSPUiFactory.getUiUri("facebook".equals(provider) ? "auth.login.facebook" : "auth.login.oauth");
				// Passed to both login URIs, the Facebook one included.
				loginUri.setParameter("oAuthProviderName", provider);
				HSPUiLauncher.getInstance().launch(loginUri);
			}
		});
	}
}
