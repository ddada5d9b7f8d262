/*
 * Shows a two-button alert with fixed texts and forwards each button to its own listener method.
 * The listener must be set before showing, because both handlers call it directly.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class DeprecatedVersionDialog extends BaseDialog {
	private DeprecatedVersionListener listener;

	public void setListener(DeprecatedVersionListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog keeps the default cancelable setting, so a back press or outside tap closes
		// it without either callback.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_confirmation_title)
				.setMessage(R.string.deprecated_version_dialog_message)
				.setPositiveButton(R.string.dialog_network_error_neutral_btn, (dialog, which) -> listener.onPositive())
				.setNegativeButton(R.string.deprecated_version_dialog_negative_btn, (dialog, which) -> listener.onNegative())
				.create();
	}

	public interface DeprecatedVersionListener {
		void onPositive();
		void onNegative();
	}
}
