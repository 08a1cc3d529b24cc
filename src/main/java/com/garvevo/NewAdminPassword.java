package com.garvevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for the first admin password twice and returns it to the caller.
 */
public class NewAdminPassword extends Activity implements View.OnClickListener {
	EditText passwordText, confirmText;
	Button okButton, cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_admin_password);

		setTitle(getString(R.string.new_admin_password_prompt));

		passwordText = (EditText) findViewById(R.id.newadmin_password);
		confirmText = (EditText) findViewById(R.id.newadmin_confirmpassword);

		okButton = (Button) findViewById(R.id.newadmin_password_ok);
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.newadmin_password_cancel);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * OK returns the password under STATUS_ADMIN_PASSWORD once it is neither empty nor different
	 * from its confirmation; otherwise it says why and stays open.
	 */
	public void onClick(View v) {
		if (v == okButton) {
			String password = passwordText.getText().toString();
			if (password.length() == 0) {
				Toast.makeText(this, getString(R.string.password_cannot_be_empty), Toast.LENGTH_SHORT).show();
			} else if (!password.equals(confirmText.getText().toString())) {
				Toast.makeText(this, getString(R.string.password_does_not_match), Toast.LENGTH_SHORT).show();
			} else {
				Intent result = new Intent();
				result.putExtra(VerifyAdminPassword.STATUS_ADMIN_PASSWORD, password);
				setResult(RESULT_OK, result);
				finish();
			}
		} else if (v == cancelButton) {
			finish();
		}
	}
}
