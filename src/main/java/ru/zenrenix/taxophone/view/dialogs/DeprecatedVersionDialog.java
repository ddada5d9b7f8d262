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
		return new AlertDialog.Builder(getActivity())
				.a(R.string.dialog_confirmation_title)
				.b(R.string.deprecated_version_dialog_message)
				.a(R.string.dialog_network_error_neutral_btn, (dialog, which) -> listener.onPositive())
				.b(R.string.deprecated_version_dialog_negative_btn, (dialog, which) -> listener.onNegative())
				.b();
	}

	public interface DeprecatedVersionListener {
		void onPositive();
		void onNegative();
	}
}
