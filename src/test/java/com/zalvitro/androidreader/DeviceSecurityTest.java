/*
 * Checks the two lock-screen features switched on by the forceDeviceAuthentication and
 * enableDeviceReauthentication flags. With forced authentication, an insecure device gets the
 * forced security page with drawer and toolbar locked, and this is checked again on each restart.
 * With reauthentication, content stays hidden behind a BiometricPrompt and falls back to the
 * credential screen on a biometric error. Activities are built through controllers so tests can
 * drive pause, stop and restart.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.view.Gravity;
import android.view.View;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import air.com.yudu.ReaderAIR3217861.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.lang.reflect.Method;

public class DeviceSecurityTest extends ReaderTestBase {
    private static final String REAUTH = "{\"enableDeviceReauthentication\":true}",
            CONTINUE = "AppApi.continueStartup()", FORCED = "AppApi.showForcedSecurityPage()";

    /**
     * Sets both keyguard checks together, so either one the app asks gives the same answer.
     */
    private static void secure(boolean on) {
        KeyguardManager km = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(km).setIsKeyguardSecure(on);
        shadowOf(km).setIsDeviceSecure(on);
    }

    private ActivityController<BaseActivity> launch() {
        ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = c.get();
        return c;
    }

    /**
     * Leaves and returns to the activity; idle then runs work posted on resume.
     */
    private static void restart(ActivityController<BaseActivity> c) {
        c.pause().stop().restart().resume();
        idle();
    }

    private boolean contentShown() {
        return activity.findViewById(R.id.main_container).getVisibility() == View.VISIBLE;
    }

    private void assertLocked(boolean locked) {
        assertEquals(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED,
                activity.drawerLayout.getDrawerLockMode(Gravity.LEFT));
        assertEquals(locked ? View.GONE : View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    // The callback of the app's BiometricPrompt; a second prompt would replace it.
    private Object promptCallback() throws Exception {
        // Reads the private getClientCallback of the activity-scoped BiometricViewModel by
        // reflection.
        Method m = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        m.setAccessible(true);
        return m.invoke(new ViewModelProvider(activity).get(BiometricViewModel.class));
    }

    private IntentForResult credentialScreenOnBiometricError() {
        flags(REAUTH);
        secure(true);
        launch();
        // A lockout error keeps content hidden, and the credential screen is expected as the next
        // activity started for a result; each call launches a new activity into activity.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "lockout");
        idle();
        assertFalse(contentShown());
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void forcedSecurityLocksTheAppUntilTheLockScreenIsSecure() {
        flags("{\"forceDeviceAuthentication\":true}");
        secure(true);
        ActivityController<BaseActivity> c = launch();
        bridge().enforceDeviceSecurity();
        idle();
        assertEquals(CONTINUE, last(sideScripts()));

        secure(false);
        bridge().enforceDeviceSecurity();
        idle();
        assertEquals(FORCED, last(sideScripts()));
        assertLocked(true);
        secure(true);
        // Security is checked on each restart: a secure device continues startup and unlocks, and
        // an insecure one gets the forced page again.
        restart(c);
        assertEquals(CONTINUE, last(sideScripts()));
        assertLocked(false);

        secure(false);
        restart(c);
        assertEquals(FORCED, last(sideScripts()));
        assertLocked(true);
    }

    @Test
    public void reauthenticationHidesContentUntilBiometricSuccess() throws Exception {
        flags(REAUTH);
        secure(false);
        ActivityController<BaseActivity> c = launch();
        // Without a secure lock screen, content shows and no prompt opens.
        assertTrue("insecure: no prompt", contentShown());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        secure(true);
        restart(c);
        assertFalse(contentShown());
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        Object callback = promptCallback();
        bridge().checkReauthentication();
        idle();
        // Asking again while a prompt is open keeps the same callback, so no second prompt was
        // created.
        assertSame("no second prompt", callback, promptCallback());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(contentShown());
        // A restart right after success shows content without a new prompt.
        restart(c);
        assertNull("authenticated within the time", ShadowBiometricPrompt.getCurrentPrompt());
        assertTrue(contentShown());
    }

    @Test
    public void biometricErrorFallsBackToTheCredentialScreenWhoseCancelClosesTheTask() {
        IntentForResult credential = credentialScreenOnBiometricError();
        // The credential screen uses request code 2; an OK result shows the content, and a
        // cancelled one finishes the activity.
        assertEquals(2, credential.requestCode);
        shadowOf(activity).receiveResult(credential.intent, BaseActivity.RESULT_OK, null);
        assertTrue(contentShown());

        credential = credentialScreenOnBiometricError();
        shadowOf(activity).receiveResult(credential.intent, BaseActivity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
