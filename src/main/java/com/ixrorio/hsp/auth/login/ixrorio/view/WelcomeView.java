/*
 * Builds the welcome screen shown before sign-in and routes each button to a login path. The
 * constructor picks a layout pair, using the one with the terms checkbox only when no nickname
 * parameter is given. It hides account rows in the global locale, wires listeners into both the
 * portrait and landscape trees, and then calls onRotate to show the tree for the current
 * orientation. Click handlers share the lock monitor and mIsProcessing, so a second device-login
 * tap is ignored until the server reply arrives. checkAgreement gates every login button on the
 * terms checkbox.
 */
package com.ixrorio.hsp.auth.login.ixrorio.view;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DeviceController;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.BitmapUtil;
import com.ixrorio.hsp.util.HSPLocaleUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

import java.util.Map;

/**
 * Welcome View
 *
 */
public class WelcomeView extends ContentViewContainer {
    private static final String TAG = "WelcomeView";
    /**
     * Empty array used only as a monitor; every read or write of mIsProcessing, in the click
     * handlers and in the device-login reply, happens while holding it.
     */
    private final Object[] lock = new Object[0];
    /**
     * Checkbox state kept outside the views so it survives switching between the portrait and
     * landscape trees; onRotate copies it back into whichever tree is shown.
     */
    private boolean mIsChecked = false;
    /**
     * Set before a device login starts and cleared in its reply handler; while true, all three
     * login buttons ignore clicks. Device login is the only click path that sets it.
     */
    private boolean mIsProcessing = false;
    /**
     * True exactly when no nickname was passed; it decides whether the terms checkbox is wired,
     * restored and required by checkAgreement.
     */
    private boolean mIsTerms = true;
    private final String mNickname;
    private final View mPortView;
    private final View mLandView;

    public WelcomeView(HSPUiUri hspUiUri) {
        super(hspUiUri);
        Log.d(TAG, "WelcomeView");

        // Cleared on entry; deviceLogin sets it back to true only when the server reports success.
        HSPLoginService.setWelcomeLogin(false);

        mNickname = hspUiUri.getParameter("nickname");
        if (TextUtils.isEmpty(mNickname)) {
            mIsTerms = true;
        }
        else {
            mIsTerms = false;
        }

        View portView = ResourceUtil.getLayout("hsp_auth_welcome_port");
        View landView = ResourceUtil.getLayout("hsp_auth_welcome_land");

        // not show terms Layout.
        View portNoTermsView = ResourceUtil.getLayout("hsp_auth_welcome_port_no_terms");
        View landNoTermsView = ResourceUtil.getLayout("hsp_auth_welcome_land_no_terms");

        // An empty nickname selects the layouts with terms; a non-empty nickname selects the
        // no-terms pair, matching mIsTerms.
        if (TextUtils.isEmpty(mNickname)) {
            mPortView = portView;
            mLandView = landView;
        }
        else {
            mPortView = portNoTermsView;
            mLandView = landNoTermsView;
        }

        // Global 버전은 한게임 계정을 제거하고 게스트 계정만 제공한다.
        if (HSPLocaleUtil.isGlobal()) {
            initGlobalView(mPortView, false);
            initGlobalView(mLandView, true);
        }

        // Both trees get listeners because onRotate swaps between two separate view trees with
        // setView; this must run before onRotate shows one of them.
        setViewListener(mPortView);
        setViewListener(mLandView);
        // Shows the tree for the current orientation and fills in the nickname text before the
        // screen is first displayed.
        onRotate(DeviceController.getOrientation());
    }

    /**
     * Hides the ixrorio login button, its description and the email login row in one tree. For the
     * landscape tree it also rebuilds the device-login button's layout params with 26.67dp left
     * and right margins, converted by BitmapUtil.dipToPx, and centers the description text. Every
     * tag looked up here must exist in the given layout, since the results are used without a null
     * check.
     */
    private void initGlobalView(View welcomeView, boolean isLand) {
        TextView ixrorioLoginButton = (TextView) welcomeView
                .findViewWithTag("hsp.auth.welcome.ixrorio.login.textview");

        TextView ixrorioLoginDescTextView = (TextView) welcomeView
                .findViewWithTag("hsp.auth.welcome.ixrorio.login.description.textview");

        ixrorioLoginButton.setVisibility(View.GONE);
        ixrorioLoginDescTextView.setVisibility(View.GONE);
        welcomeView.findViewWithTag("hsp.auth.welcome.ixrorio.email.login.textview").setVisibility(View.GONE);

        if (isLand) {
            TextView landDeviceLoginButton = (TextView) welcomeView
                    .findViewWithTag("hsp.auth.welcome.device.login.textview");
            TextView landDeviceLoginDescTextView = (TextView) welcomeView
                    .findViewWithTag("hsp.auth.welcome.ixrorio.login.description");

            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(landDeviceLoginButton
                    .getLayoutParams());
            margin.setMargins(BitmapUtil.dipToPx(26.67f), 0, BitmapUtil.dipToPx(26.67f),
                    0);
            // A new LinearLayout.LayoutParams is built from the margin params so the margins carry
            // over when the button's params are replaced.
            landDeviceLoginButton.setLayoutParams(new LinearLayout.LayoutParams(margin));

            landDeviceLoginDescTextView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Attaches click handlers to one layout tree. Device login is always wired; the ixrorio and
     * email login rows are wired only in the Korea locale, and the terms checkbox and link only
     * when mIsTerms is true. Those tags therefore need to exist only in layouts that reach those
     * branches.
     */
    private void setViewListener(View welcomeView) {
        TextView deviceLoginTextView = (TextView) welcomeView
                .findViewWithTag("hsp.auth.welcome.device.login.textview");
        deviceLoginTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                synchronized (lock) {
                    Log.d(TAG, "Device Login: " + mIsProcessing);
                    if (mIsProcessing)
                        return;

                    // The busy flag is set inside the lock before deviceLogin starts, so a second
                    // tap that arrives before the reply sees it and returns.
                    if (checkAgreement()) {
                        mIsProcessing = true;
                        deviceLogin();
                    }
                }
            }
        });

        // 한게임 계정 로그인은 한국에서만 제공할 예정이다.  
        if (HSPLocaleUtil.isKorea()) {
            TextView ixrorioLogin = (TextView) welcomeView
                    .findViewWithTag("hsp.auth.welcome.ixrorio.login.textview");
            ixrorioLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    synchronized (lock) {
                        Log.d(TAG, "Ixrorio Login: " + mIsProcessing);
                        if (mIsProcessing)
                            return;

                        // Unlike device login, this path does not set mIsProcessing; it only opens
                        // the auth.login web page with the standard login URL.
                        if (checkAgreement()) {
                            HSPUiUri uri = HSPUiFactory.getUiUri("auth.login");
                            uri.setParameter("weburl", AuthPageUrlUtil.getLoginPageUrl());

                            // 로그인 창을 닫는다.
                            uri.setParameter("_closecurrentview", "true");
                            HSPUiLauncher.getInstance().launch(uri);
                        }
                    }
                }
            });

            TextView ixrorioEmailLogin = (TextView) welcomeView
                    .findViewWithTag("hsp.auth.welcome.ixrorio.email.login.textview");
            ixrorioEmailLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    synchronized (lock) {
                        Log.d(TAG, "Ixrorio Email Login: " + mIsProcessing);
                        if (mIsProcessing)
                            return;

                        // Same as the button above, except that the web URL comes from the LNC
                        // login URL map instead of AuthPageUrlUtil.
                        if (checkAgreement()) {
                            HSPUiUri uri = HSPUiFactory.getUiUri("auth.login");

                            Map<String, String> loginUrlMap = LncInfoManager.getLoginUrlMap();
                            // If the LNC map has no "emailIxrorioLoginUrl" entry, weburl is set to
                            // null.
                            String webUrl = loginUrlMap.get("emailIxrorioLoginUrl");
                            uri.setParameter("weburl", webUrl);

                            // 로그인 창을 닫는다.
                            uri.setParameter("_closecurrentview", "true");
                            HSPUiLauncher.getInstance().launch(uri);
                        }
                    }
                }
            });
        }

        if (mIsTerms) {
            CheckBox agreeCheckBox = (CheckBox) welcomeView
                    .findViewWithTag("hsp.auth.welcome.agreement.checkbox");
            agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only records the state; the agreement is checked when a login button is
                    // tapped.
                    mIsChecked = isChecked;
                }
            });

            TextView goCommonTermsTextView = (TextView) welcomeView
                    .findViewWithTag("hsp.auth.welcome.agreement.textview");
            goCommonTermsTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Opens the terms page with _gnbShow and _history set to false and
                    // _closecurrentview set to true; this link needs no agreement and ignores
                    // mIsProcessing.
                    HSPUiUri uri = HSPUiFactory.getUiUri("supports.terms.ixrorio");
                    uri.setParameter("_gnbShow", "false");
                    uri.setParameter("_history", "false");
                    uri.setParameter("_closecurrentview", "true");
                    HSPUiLauncher.getInstance().launch(uri);
                }
            });
        }
    }

    /**
     * Shows the tree for the given orientation and restores the checkbox from mIsChecked; any
     * value other than ORIENTATION_PORTRAIT takes the landscape branch. When a nickname is
     * present, it replaces the description text and writes the nickname into the device-login
     * button, trimmed to a width budget. Otherwise deviceLoginView stays null and only a log line
     * is written.
     */
    @Override
    public void onRotate(int orientation) {
        View resultView = null;
        int screenWidth = ResourceUtil.getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // Starts as the full screen width but is only read when a nickname is present, where each
        // branch replaces it with its own budget.
        float textViewWidth = screenWidth;

        TextView deviceLoginView = null;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            resultView = mPortView;
            setView(resultView);

            if (mIsTerms) {
                CheckBox agreeCheckBox = (CheckBox) resultView
                        .findViewWithTag("hsp.auth.welcome.agreement.checkbox");
                agreeCheckBox.setChecked(mIsChecked);
            }

            // The budget uses the width of the nickname's first character as a per-character
            // estimate: with a 720px screen and a 20px first character, portrait gives 720 - 20 *
            // 11.5 = 490px.
            if (TextUtils.isEmpty(mNickname) == false) {
                deviceLoginView = (TextView) resultView
                        .findViewWithTag("hsp.auth.welcome.device.login.textview");
                TextView hidStartDescriptionView = (TextView) resultView
                        .findViewWithTag("hsp.auth.welcome.ixrorio.login.description");
                hidStartDescriptionView.setText(ResourceUtil
                        .getString("hsp.auth.welcome.alert.device.memberno.description"));

                // Textview Size
                textViewWidth = screenWidth - deviceLoginView.getPaint().measureText(mNickname.substring(0, 1)) * 11.5f;
            }
        }
        else {
            resultView = mLandView;
            setView(resultView);

            if (mIsTerms) {
                CheckBox agreeCheckBox = (CheckBox) resultView
                        .findViewWithTag("hsp.auth.welcome.agreement.checkbox");
                agreeCheckBox.setChecked(mIsChecked);
            }

            if (TextUtils.isEmpty(mNickname) == false) {
                deviceLoginView = (TextView) resultView
                        .findViewWithTag("hsp.auth.welcome.device.login.textview");
                TextView hidStartDescriptionView = (TextView) resultView
                        .findViewWithTag("hsp.auth.welcome.ixrorio.login.description");
                hidStartDescriptionView.setText(ResourceUtil
                        .getString("hsp.auth.welcome.alert.device.memberno.description"));

                // Landscape uses half the screen minus 11 character widths and another 100px: with
                // 1280px and 20px characters, 640 - 220 - 100 = 320px. A negative budget makes
                // getAdjustNickName return just "...".
                textViewWidth = (screenWidth / 2) - deviceLoginView.getPaint().measureText(mNickname.substring(0, 1)) * 11.0f - 100.0f;
            }
        }

        // The trimmed nickname is computed first, and that call writes prefixes into this same
        // view while measuring; the formatted resource string that embeds the nickname then
        // replaces them.
        if (deviceLoginView != null) {
            deviceLoginView.setText(ResourceUtil.getString(
                    "hsp.auth.login.hid.alert.other.id.login",
                    getAdjustNickName(deviceLoginView, textViewWidth)));
        }
        else {
            Log.d(TAG, "nickname is null");
        }
    }

    /**
     * Shows a progress dialog and starts the device login. The reply closes the dialog and clears
     * mIsProcessing under the lock before acting on the result, so the buttons work again whatever
     * the outcome.
     */
    private void deviceLogin() {
        DialogManager.showProgressDialog(false);
        HSPLoginService.deviceLogin(new HSPResHandler() {
            public void onReceive(Object context, final HSPResult result, byte[] data) {
                DialogManager.closeProgressDialog();
                synchronized (lock) {
                    mIsProcessing = false;
                }
                // Code 0 is success: the welcome flag is set and every view is closed. Two
                // specific failure codes also close every view but show no alert; any other code
                // shows an error alert and leaves this screen open for another try.
                if (result.getCode() != 0) {
                    Log.e(TAG, "directLogin failed: " + result.getCode());

                    if (result.getCode() == -2130706321
                            || result.getCode() == 1310831) {
                        closeAllView();
                    }
                    else {
                        HSPResultUtil.showErrorAlertDialog(result);
                    }
                }
                else {
                    HSPLoginService.setWelcomeLogin(true);
                    closeAllView();
                }
            }
        });
    }

    /**
     * Returns true when no terms are shown or the checkbox is ticked; otherwise it shows an alert
     * asking for agreement and returns false. Callers invoke it while holding the lock.
     */
    private boolean checkAgreement() {
        boolean isAgree = true;
        if (mIsTerms) {
            if (mIsChecked == false) {
                isAgree = false;
                DialogManager
                        .showAlertDialogWithOkButton(ResourceUtil.getString("hsp.common.alert.title"),
                                ResourceUtil.getString("hsp.auth.welcome.msg.alert.agreement"), null);
            }
            else {
                isAgree = true;
            }
        }
        return isAgree;
    }

    /**
     * 글자의 유아이 사이즈를 조정한다.
     * 
     * @param nickNameView
     * @param layoutWidth
     * @return
     */
    private String getAdjustNickName(TextView nickNameView, float layoutWidth) {

        String title = mNickname;
        // Grows a prefix one character at a time and measures it with the view's paint. At the
        // first prefix wider than layoutWidth, it keeps all but the last three characters of that
        // prefix and appends "...". Example: for "abcdefgh" overflowing at i = 5 ("abcdef"), the
        // result is "abc...". If no prefix overflows, the full nickname is returned; an overflow
        // at i of 2 or less yields just "...".
        for (int i = 0; i < title.length(); i++) {
            // Setting the text is a side effect on the caller's view; onRotate overwrites it
            // afterwards.
            nickNameView.setText(title.substring(0, i + 1));
            float viewWidth = nickNameView.getPaint().measureText(title.substring(0, i + 1));

            if (viewWidth > layoutWidth) {
                Log.d(TAG, "title.substring(0, i+1) : " + title.substring(0, i + 1));
                title = title.substring(0, Math.max(i - 2, 0)) + "...";
                break;
            }
        }
        return title;
    }

    protected void onPause() {
        super.onPause();
        // Releases the internal state lock once the superclass pause handling has run.
        HSPInternalState.unlock();
    }
}
