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

		passwordText = findViewById(R.id.newadmin_password);
		confirmText = findViewById(R.id.newadmin_confirmpassword);

		okButton = findViewById(R.id.newadmin_password_ok);
		okButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.newadmin_password_cancel);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * OK returns the password once it is neither empty nor different from its confirmation;
	 * otherwise it says why and stays open.
	 */
	public void onClick(View v) {
		if (v == okButton) {
			String password = passwordText.getText().toString();
			int error = 0;
			// Empty is checked before the match, so two empty fields report the empty error.
			if (password.length() == 0)
				error = R.string.password_cannot_be_empty;
			else if (!password.equals(confirmText.getText().toString()))
				error = R.string.password_does_not_match;
			// ChangeAdminPassword reports its result through the same method.
			returnPassword(this, error, password);
		} else if (v == cancelButton) {
			// Cancel finishes without setting a result.
			finish();
		}
	}

	/**
	 * Shows the error, where there is one; else finishes the activity with RESULT_OK and the
	 * password under STATUS_ADMIN_PASSWORD, as VerifyAdminPassword does.
	 */
	static void returnPassword(Activity activity, int error, String password) {
		// error is a string resource id, and 0 means none. The activity stays open so that the
		// fields can be corrected.
		if (error != 0) {
			Toast.makeText(activity, activity.getString(error), Toast.LENGTH_SHORT).show();
		} else {
			Intent result = new Intent();
			// Callers read the password under VerifyAdminPassword's key, whichever screen returned
			// it.
			result.putExtra(VerifyAdminPassword.STATUS_ADMIN_PASSWORD, password);
			activity.setResult(RESULT_OK, result);
			activity.finish();
		}
	}
}
