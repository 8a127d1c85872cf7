/*
 * Builds the Japanese welcome screen, which offers device login or IdP login and turns the
 * underlined parts of a description into terms-of-use and privacy-policy links. The constructor
 * inflates the portrait and landscape layouts, wires both the same way through initView, and then
 * shows the one that matches the current orientation. onRotate swaps the layouts later. Every
 * click handler synchronizes on lock and checks mIsProcessing, so taps are ignored while a device
 * login is running. The login callback clears the flag and then closes all views or shows an
 * error.
 */
package com.ixrorio.hsp.auth.login.ixrorio.view.jp;

import android.content.res.Configuration;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DeviceController;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

public class WelcomeView extends ContentViewContainer {

	private static final String TAG = "WelcomeView";
	/**
	 * A zero-length array used only as the monitor for the click handlers and the login callback;
	 * mIsProcessing is read and written under it.
	 */
	private final Object[] lock = new Object[0];

	private final View mPortView;
	private final View mLandView;

	/**
	 * True from a device-login tap until onReceive runs; while it is set, the links and buttons
	 * launch nothing.
	 */
	private boolean mIsProcessing = false;

	public WelcomeView(HSPUiUri uri) {
		super(uri);

		// Cleared on entry; it becomes true again only when a device login succeeds.
		HSPLoginService.setWelcomeLogin(false);

		mPortView = ResourceUtil.getLayout("hsp_auth_welcome_port_jp");
		mLandView = ResourceUtil.getLayout("hsp_auth_welcome_land_jp");

		// Each layout gets its own spans and listeners, so either can be shown after a rotation
		// without wiring it again.
		initView(mPortView);
		initView(mLandView);

		// ORIENTATION_PORTRAIT selects the portrait layout; any other value, including landscape
		// or undefined, selects the landscape one.
		onRotate(DeviceController.getOrientation());
	}

	@Override
	protected void onRotate(int orientation) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setView(mPortView);
		} else {
			setView(mLandView);
		}
	}

	private void initView(View view) {
		TextView descTextView = (TextView)view.findViewWithTag("hsp.auth.jp.welcome.description");
		// The cast relies on the layout's text carrying styled markup; the UnderlineSpans found
		// below come from that markup.
		Spannable descString = (Spannable)descTextView.getText();

		SpannableStringBuilder strBuilder = new SpannableStringBuilder(descString);
		UnderlineSpan[] underlines = strBuilder.getSpans(0, strBuilder.length(), UnderlineSpan.class);
		int underlineIndex = 0;

		// first underlined part links to the terms of use, the rest to the privacy policy
		for(UnderlineSpan span : underlines)
		{
			int start = strBuilder.getSpanStart(span);
			int end = strBuilder.getSpanEnd(span);
			int flags = strBuilder.getSpanFlags(span);
			ClickableSpan linkClickableSpan = null;

			if (underlineIndex == 0) {
				linkClickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						synchronized (lock) {
							if (!mIsProcessing) {
								HSPUiUri uri = HSPUiFactory.getUiUri("supports.terms.use");
								// Sets _gnbShow to "false", the same key=value pair that
								// GlobalViewInitializer attaches to profile.imageview.
								uri.setParameter("_gnbShow", "false");
								HSPUiLauncher.getInstance().launch(uri);
							}
						}
					}
				};
			} else {
				linkClickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						synchronized (lock) {
							if (!mIsProcessing) {
								HSPUiUri uri = HSPUiFactory.getUiUri("supports.terms.privacy");
								uri.setParameter("_gnbShow", "false");
								HSPUiLauncher.getInstance().launch(uri);
							}
						}
					}
				};
			}
			Log.v(TAG, "set ClickableSpan: " + start + "~" + end);
			// The clickable and color spans reuse the underline's start, end and flags, so they
			// cover exactly the underlined characters; the UnderlineSpan itself stays in place.
			strBuilder.setSpan(linkClickableSpan, start, end, flags);

			strBuilder.setSpan(new ForegroundColorSpan(ResourceUtil.getColor("hsp.auth.jp.welcome.description.link")), start, end, flags);
			underlineIndex++;
		}

		descTextView.setText(strBuilder);
		// ClickableSpan.onClick only receives taps when a LinkMovementMethod is set; without it
		// the links would be drawn but not react.
		descTextView.setMovementMethod(LinkMovementMethod.getInstance());


		View deviceLogin = view.findViewWithTag("hsp.auth.welcome.device.login.textview");
		deviceLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				synchronized (lock) {
					if (!mIsProcessing) {
						// The flag is set before the request starts, so a second tap on either
						// button or link is ignored until the result arrives.
						mIsProcessing = true;
						deviceLogin();
					}
				}
			}
		});

		View idpLogin = view.findViewWithTag("hsp.auth.welcome.idp.login.textview");
		idpLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				synchronized (lock) {
					if (!mIsProcessing) {
						HSPUiUri uri = HSPUiFactory.getUiUri("auth.login");
						HSPUiLauncher.getInstance().launch(uri);
					}
				}
				// This is logged on every tap, including taps ignored while processing.
				Log.d(TAG, "IDP Login");
			}
		});
	}

	private void deviceLogin() {
		DialogManager.showProgressDialog(false);
		HSPLoginService.deviceLogin(new HSPResHandler() {

			@Override
			public void onReceive(Object context, HSPResult result, byte[] recData) {
				synchronized (lock) {
					// The flag is cleared before the result is examined, so the screen accepts
					// taps again after success or failure alike.
					mIsProcessing = false;
				}

				if (!result.isSuccess()) {
					Log.e(TAG, "device Login failed: " + result.getCode());

					// these error codes close the view without an error dialog
					if (result.getCode() == -2130706321
							|| result.getCode() == 1310831) {
						closeAllView();

					} else {
						HSPResultUtil.showErrorAlertDialog(result);
					}
					return;
				}

				// Only a successful result reaches here; the flag is recorded before the views
				// close.
				HSPLoginService.setWelcomeLogin(true);
				closeAllView();
			}
		});
	}
}
