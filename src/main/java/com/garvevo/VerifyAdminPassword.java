/*
 * Asks for the admin password and hands the typed text back to the activity that started it. OK
 * returns RESULT_OK with the text in an extra. Cancel just finishes, so the caller sees the
 * default RESULT_CANCELED with no data.
 */
package com.garvevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class VerifyAdminPassword extends Activity implements View.OnClickListener{
	EditText passwordText;
    Button okButton, cancelButton;
    
    // Intent extra key for the entered admin password
    public static final String STATUS_ADMIN_PASSWORD = "admin_password";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_admin_password);

        setTitle(getString(R.string.enter_admin_password));

        passwordText = findViewById(R.id.verifyadmin_password);

        okButton = findViewById(R.id.verifyadmin_password_ok);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.verifyadmin_password_cancel);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Tells the two buttons apart by reference; any other view that calls here is ignored.
     */
    public void onClick(View v) {
        if (v == okButton) {
			Intent result = new Intent();
			// The text is sent as typed; nothing here checks it or compares it with a stored
			// password.
			result.putExtra(STATUS_ADMIN_PASSWORD, passwordText.getText().toString());
        	setResult(RESULT_OK, result);
	        finish();
        } else if (v == cancelButton) {
	        finish();
        }
    }
}
