/*
 * Checks the native dialogs the bridge opens for the viewer and the scripts their buttons send
 * back: login and SAML dialogs, login issues and credentials, pending errors, the edition choice
 * with its remembered answer, and generic modals. Dialog strings arrive as arrays whose positions
 * pick hints and button labels. click presses a button and then idles, so the script it sends is
 * recorded before the test reads it.
 */
package com.zalvitro.androidreader;

import static androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE;
import static androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL;
import static androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import air.com.yudu.ReaderAIR3217861.R;

import com.zalvitro.androidreader.util.PayloadEncoder;

import org.junit.Test;

public class DialogsTest extends ReaderTestBase {
    /**
     * Only the username hint at index 1 and the login label at index 4 are asserted below.
     */
    private static final String[] LOGIN = {"Sign in", "User", "Password", "Reset", "Log in"};
    /**
     * Indices 3 to 5 are the Live, Download and Cancel labels, on the negative, positive and
     * neutral buttons.
     */
    private static final String[] EDITION = {"Open", "How?", "Remember", "Live", "Download", "Cancel"};

    private static void click(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private static TextView text(int id) {
        return dialog().findViewById(id);
    }

    /**
     * Returns null unless the dialog is showing and the button visible, so a hidden button reads
     * as absent.
     */
    private static String shown(int which) {
        Button b = dialog().getButton(which);
        return dialog().isShowing() && b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
    }

    @Test
    public void loginDialogSendsLoginAndResetAndStaysOpen() {
        start();
        bridge().showLoginDialog(LOGIN);
        idle();
        AlertDialog login = dialog();
        assertEquals("User", text(R.id.usernameField).getHint().toString());
        assertEquals("Log in", shown(BUTTON_POSITIVE));
        text(R.id.usernameField).setText("ann");
        text(R.id.passwordField).setText("p\"w");
        click(BUTTON_POSITIVE);
        // The password's quote is escaped inside the script string, and the dialog stays open
        // after login.
        assertEquals("AppApi.session.login(\"ann\",\"p\\\"w\")", last(sideScripts()));
        assertTrue(login.isShowing());
        click(BUTTON_NEUTRAL);
        assertEquals("AppApi.session.resetPassword(\"ann\")", last(sideScripts()));
        bridge().showLoginDialog(LOGIN);
        idle();
        // Showing the login dialog again reuses the open one.
        assertSame(login, dialog());
        bridge().dismissLoginDialog();
        idle();
        assertFalse(login.isShowing());
    }

    @Test
    public void loginIssueGoesToStaticPageOrLoginDialog() {
        start();
        bridge().showLoginDialog(LOGIN);
        bridge().showLoginIssue("Wrong", true);
        idle();
        assertEquals(View.VISIBLE, text(R.id.loginStatus).getVisibility());
        assertEquals("Wrong", text(R.id.loginStatus).getText().toString());
        // With the static login page, issues go to the main viewer as onLoginIssue instead of the
        // dialog, with true mapped to error and false to info.
        flags("{\"useStaticLoginPage\":true}");
        bridge().showLoginIssue("Bad", true);
        bridge().showLoginIssue("Note", false);
        idle();
        assertEquals("[onLoginIssue(\"Bad\",\"error\"), onLoginIssue(\"Note\",\"info\")]", mainScripts().toString());
    }

    @Test
    public void encodedCredentialsAndResetGoToViewer() {
        start();
        // Encoded credentials are decoded before the login and reset scripts, and non-ASCII
        // characters are kept.
        bridge().loginWithCredentials(PayloadEncoder.encode("ann"), PayloadEncoder.encode("pé"));
        bridge().resetPassword(PayloadEncoder.encode("bob"));
        idle();
        assertEquals("[AppApi.session.login(\"ann\",\"pé\"), AppApi.session.resetPassword(\"bob\")]", sideScripts().toString());
    }

    @Test
    public void samlDialogCancelsShowsStatusAndCloses() {
        start();
        bridge().showSamlLoginDialog("Stop", "true");
        idle();
        AlertDialog saml = dialog();
        click(BUTTON_POSITIVE);
        // The positive button cancels with three null arguments.
        assertEquals("AppApi.session.onSessionAction(\"null\",\"null\",\"null\")", last(sideScripts()));
        bridge().showLoginStatus("Waiting");
        idle();
        assertEquals("Waiting", text(R.id.loginStatus).getText().toString());
        bridge().dismissSamlLogin();
        idle();
        assertFalse(saml.isShowing());
        // Only the exact lowercase "true" shows the positive button; "True" leaves it hidden.
        bridge().showSamlLoginDialog("Stop", "True");
        idle();
        assertNull(shown(BUTTON_POSITIVE));
    }

    @Test
    public void credentialsOfSignedInUserGoToPages() {
        flags("{\"sendUserCredentialsToInAppPages\":true}");
        start();
        bridge().sendCredentialsToPages();
        idle();
        // No account exists yet, so nothing is sent.
        assertTrue(mainScripts().isEmpty());
        AccountManager accounts = AccountManager.get(activity);
        Account ann = new Account("ann", activity.getPackageName());
        shadowOf(accounts).addAccount(ann);
        accounts.setUserData(ann, "userId", "u1");
        accounts.setAuthToken(ann, "token", "t1");
        // Once GET_ACCOUNTS is granted for request code 1, the account's userId and token are
        // sent.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.GET_ACCOUNTS"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        bridge().sendCredentialsToPages();
        idle();
        assertEquals("onUserCredentialsAvailable(\"u1\",\"t1\")", last(mainScripts()));
    }

    @Test
    public void pendingErrorShowsOnce() {
        start();
        bridge().setPendingErrorMessage("Expired");
        // The second call finds nothing pending, so the error is displayed once.
        bridge().showPendingError();
        bridge().showPendingError();
        idle();
        assertEquals("[AppApi.session.displayErrorMessage(\"Expired\")]", sideScripts().toString());
    }

    @Test
    public void editionDialogButtonsSendTheirActions() {
        start();
        int[] which = {BUTTON_NEGATIVE, BUTTON_POSITIVE, BUTTON_NEUTRAL};
        String[] action = {"openLive", "download", "cancel"};
        // Round i presses the button labelled EDITION[i + 3]: negative opens live, positive
        // downloads, neutral cancels.
        for (int i = 0; i < 3; i++) {
            bridge().showEditionDialog(EDITION);
            idle();
            assertEquals(EDITION[i + 3], shown(which[i]));
            click(which[i]);
            assertEquals("AppApi.openEditionModal." + action[i] + "()", last(sideScripts()));
        }
    }

    @Test
    public void tickedEditionChoiceIsRememberedWithoutDialog() {
        start();
        bridge().showEditionDialog(EDITION);
        idle();
        ((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(true);
        // Ticking the box before download makes later edition dialogs answer download at once
        // without a new dialog, giving two download scripts in all.
        click(BUTTON_POSITIVE);
        AlertDialog answered = dialog();
        bridge().showEditionDialog(EDITION);
        idle();
        assertSame(answered, dialog());
        assertEquals("AppApi.openEditionModal.download()", last(sideScripts()));
        assertEquals(2, sideScripts().size());
    }

    @Test
    public void modalButtonsSendTheirIndex() {
        start();
        int[] which = {BUTTON_NEUTRAL, BUTTON_NEGATIVE, BUTTON_POSITIVE};
        // With exactly three actions, the neutral, negative and positive buttons carry actions 0,
        // 1 and 2.
        for (int i = 0; i < 3; i++) {
            bridge().showModalDialog(new String[]{"T", "M", "A", "B", "C"});
            idle();
            assertEquals("ABC".substring(i, i + 1), shown(which[i]));
            click(which[i]);
            assertEquals("AppApi.modal.callActionWithIndex(" + i + ")", last(sideScripts()));
        }
    }

    @Test
    public void modalShowsLastTwoButtonsUnlessExactlyThree() {
        start();
        // With two actions the neutral button is hidden; with four, only the last two show and
        // indices count from the first action, so positive sends 3.
        bridge().showModalDialog(new String[]{"T", "M", "A", "B"});
        idle();
        assertNull(shown(BUTTON_NEUTRAL));
        click(BUTTON_NEGATIVE);
        assertEquals("AppApi.modal.callActionWithIndex(0)", last(sideScripts()));
        bridge().showModalDialog(new String[]{"T", "M", "A", "B", "C", "D"});
        idle();
        assertNull(shown(BUTTON_NEUTRAL));
        assertEquals("C", shown(BUTTON_NEGATIVE));
        click(BUTTON_POSITIVE);
        assertEquals("AppApi.modal.callActionWithIndex(3)", last(sideScripts()));
    }
}
