/*
 * Lets a proctor change the server URL and proctor PIN in the exambro_prefs file that MainActivity
 * reads. onCreate binds the form and at once shows a PIN dialog. The save and reset handlers are
 * attached only after a correct PIN, so the buttons do nothing before then. A wrong PIN or cancel
 * closes the activity.
 */
package anz.smasa.ujian;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * SettingsActivity - Konfigurasi Keamanan & Proktor Aplikasi Ujian Siswa
 * 
 * Otorisasi diawali dengan memeriksa pin proktor standar (default: 123456), 
 * mencegah perubahan sembarangan url server exambro & pin perlindungan proktor.
 */
public class SettingsActivity extends AppCompatActivity {

    private EditText mEtServerUrl;
    private EditText mEtProctorPin;
    private Button mBtnSave;
    private Button mBtnReset;
    private SharedPreferences mPrefs;
    private boolean mIsAuthenticated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mPrefs = getSharedPreferences("exambro_prefs", MODE_PRIVATE);

        mEtServerUrl = findViewById(R.id.etServerUrl);
        mEtProctorPin = findViewById(R.id.etProctorPin);
        mBtnSave = findViewById(R.id.btnSaveSettings);
        mBtnReset = findViewById(R.id.btnResetDefault);

        promptProctorPinBeforeAccess();
    }

    private void promptProctorPinBeforeAccess() {
        // The proctor PIN is read once here, while master_pin is looked up when Buka is pressed.
        // With no master_pin stored, equals(null) is false and only the proctor PIN opens the
        // form.
        String savedPin = mPrefs.getString("proctor_pin", "123456");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("Masukkan PIN Proktor");

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Otentikasi Proktor")
                .setMessage("Masukkan PIN Proktor untuk mengakses pengaturan server:")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("Buka", (dlg, which) -> {
                    String txtPin = input.getText().toString().trim();
                    if (savedPin.equals(txtPin) || txtPin.equals(mPrefs.getString("master_pin", null))) {
                        mIsAuthenticated = true;
                        initForm();
                    } else {
                        Toast.makeText(SettingsActivity.this, "PIN Proktor salah!", Toast.LENGTH_SHORT).show();
                        // A wrong PIN finishes the activity instead of asking again.
                        finish();
                    }
                })
                .setNegativeButton("Batal", (dlg, which) -> finish())
                .create();

        dialog.show();
    }

    private void initForm() {
        String url = mPrefs.getString("server_url", getString(R.string.default_server_url));
        // Shows the stored values, or the bundled URL and the default PIN when none were saved.
        String pin = mPrefs.getString("proctor_pin", "123456");

        mEtServerUrl.setText(url);
        mEtProctorPin.setText(pin);

        mBtnSave.setOnClickListener(v -> {
            String newUrl = mEtServerUrl.getText().toString().trim();
            String newPin = mEtProctorPin.getText().toString().trim();

            // Example: a value starting with https passes. One starting with ftp shows the toast,
            // and nothing is saved while the form stays open.
            if (newUrl.isEmpty() || !newUrl.startsWith("http")) {
                Toast.makeText(this, "URL server harus diawali dengan http:// atau https://", Toast.LENGTH_SHORT).show();
                return;
            }

            // The length test alone also rejects empty input. Example: "123" is refused and "1234"
            // is accepted.
            if (newPin.isEmpty() || newPin.length() < 4) {
                Toast.makeText(this, "PIN minimal 4 digit angka!", Toast.LENGTH_SHORT).show();
                return;
            }

            // apply writes asynchronously. MainActivity picks up the URL on its next onCreate and
            // reads the PIN each time it builds a PIN dialog.
            mPrefs.edit()
                  .putString("server_url", newUrl)
                  .putString("proctor_pin", newPin)
                  .apply();

            Toast.makeText(this, "Pengaturan berhasil disimpan!", Toast.LENGTH_SHORT).show();
            finish();
        });

        mBtnReset.setOnClickListener(v -> {
            // Reset saves the defaults at once, refreshes both fields and keeps the activity open.
            // master_pin is left as it was.
            mPrefs.edit()
                  .putString("server_url", getString(R.string.default_server_url))
                  .putString("proctor_pin", "123456")
                  .apply();
            mEtServerUrl.setText(getString(R.string.default_server_url));
            mEtProctorPin.setText("123456");
            Toast.makeText(this, "Pengaturan dikembalikan ke default!", Toast.LENGTH_SHORT).show();
        });
    }
}
