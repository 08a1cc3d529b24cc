package com.garvevo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for the admin password and a new one twice, and returns the new one to the caller.
 */
public class ChangeAdminPassword extends Activity implements View.OnClickListener {
	/**
	 * The current admin password, the new one and its confirmation.
	 */
	EditText originalText, passwordText, confirmText;
	Button okButton, cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_admin_password);

		setTitle(getString(R.string.title_change_passwd));

		originalText = findViewById(R.id.changepassword_originalpassword);
		passwordText = findViewById(R.id.changepassword_password);
		confirmText = findViewById(R.id.changepassword_confirmpassword);

		okButton = findViewById(R.id.changepassword_password_ok);
		okButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.changepassword_password_cancel);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * OK returns the new password once the original is right and the new one is neither empty nor
	 * different from its confirmation; otherwise it says why and stays open.
	 */
	public void onClick(View v) {
		if (v == okButton) {
			String password = passwordText.getText().toString();
			int error = 0;
			// The checks run in this order and only the first failure is reported. A wrong
			// original password is reported even when the new ones are also wrong.
			if (!originalText.getText().toString().equals(Preference.getInstance().admin_password))
				error = R.string.wrong_original_password;
			else if (password.length() == 0)
				error = R.string.new_password_cannot_be_empty;
			else if (!password.equals(confirmText.getText().toString()))
				error = R.string.new_password_does_not_match;

			// An error of 0 means every check passed.
			NewAdminPassword.returnPassword(this, error, password);
		} else if (v == cancelButton) {
			// Cancel finishes without setting a result.
			finish();
		}
	}
}
