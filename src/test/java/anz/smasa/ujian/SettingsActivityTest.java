/*
 * Checks the PIN gate and the form of SettingsActivity. openWithPin starts the activity, types a
 * PIN into the gate dialog and clicks its positive button. The dialog's EditText has no view id,
 * so the helper finds it by class. A wrong PIN must finish the activity. With the default PIN
 * 123456, the test walks URL validation, PIN validation, a successful save and a reset to
 * defaults, checking the exambro_prefs values at each step.
 */
package anz.smasa.ujian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity openWithPin(String pin) {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppTestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the button handler run before the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void wrongPinClosesSettings() {
        assertTrue(openWithPin("999999").isFinishing());
    }

    @Test
    public void rightPinValidatesSavesAndResets() {
        SettingsActivity activity = openWithPin("123456");
        SharedPreferences prefs = activity.getSharedPreferences("exambro_prefs", 0);
        EditText url = activity.findViewById(R.id.etServerUrl);
        EditText pin = activity.findViewById(R.id.etProctorPin);
        // With nothing saved yet, the PIN field shows the default 123456.
        assertEquals("123456", pin.getText().toString());

        url.setText("ftp://cbt.local");
        activity.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("URL server harus diawali dengan http:// atau https://", ShadowToast.getTextOfLatestToast());
        url.setText("http://cbt.local");
        pin.setText("123");
        activity.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("PIN minimal 4 digit angka!", ShadowToast.getTextOfLatestToast());
        // Neither rejected save may write anything, so server_url is still absent.
        assertFalse(prefs.contains("server_url"));

        // Four digits is the smallest accepted PIN. The save stores both values and finishes the
        // activity.
        pin.setText("4321");
        activity.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("http://cbt.local", prefs.getString("server_url", null));
        assertEquals("4321", prefs.getString("proctor_pin", null));
        assertTrue(activity.isFinishing());

        // Reset writes the default URL resource and 123456 back to the prefs and to the PIN field.
        // The button still responds while the activity is finishing.
        activity.findViewById(R.id.btnResetDefault).performClick();
        assertEquals(activity.getString(R.string.default_server_url), prefs.getString("server_url", null));
        assertEquals("123456", prefs.getString("proctor_pin", null));
        assertEquals("123456", pin.getText().toString());
    }
}
