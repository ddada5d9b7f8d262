/*
 * Builds an alert whose message is chosen from a work status code passed in the fragment
 * arguments. It offers up to three actions, and every one of them goes through the optional
 * listener. The positive button always reports onNeutral. A neutral button for picking another
 * city or service appears only when the matching module is available. A call button appears only
 * when the arguments carry a non-empty phone number.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.customization.model.CustomizationInfo;
import ru.zenrenix.taxophone.provider.modules.ModuleCompatibility;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

public class CallAndExitDialog extends BaseDialog {
    private CallAndExitDialogListener listener;

    public void setListener(CallAndExitDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean hasCities = ModuleCompatibility.getInstance().isSelectableItemsPluginAvailable();
        boolean hasServices = ModuleCompatibility.getInstance().isServiceSelectionAvailable();

        Bundle args = getArguments();
        String callPhone = args.getString("phone");
        // The status arrives as an int under "workStatus" and is mapped back to the enum through
        // fromValue. A missing key yields 0.
        int statusCode = args.getInt("workStatus");
        CustomizationInfo.WorkStatus workStatus = CustomizationInfo.WorkStatus.fromValue(statusCode);
        int messageId;
        // Only ServiceAbandonedApplication and ServiceClosedForNonpayment get their own message.
        // Every other status falls through to the default temporarily-unavailable text.
        switch (workStatus) {
            case ServiceAbandonedApplication:
                messageId = R.string.call_and_exit_dialog_service_abandoned_application_msg;
                break;
            case ServiceClosedForNonpayment:
                messageId = R.string.call_and_exit_dialog_service_closed_msg;
                break;
            default:
                messageId = R.string.call_and_exit_dialog_service_semporarily_unavailable_msg;
                break;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(messageId)
                .setPositiveButton(R.string.dialog_network_error_neutral_btn, (dialog, which) -> {
                    if (listener != null) {
                        listener.onNeutral();
                    }
                });

        // An AlertDialog has a single neutral slot, so city selection takes priority. When both
        // modules are available, only the city button is shown. When neither is available, there
        // is no neutral button.
        if (hasCities) {
            dialogBuilder.setNeutralButton(R.string.call_and_exit_dialog_select_new_city_btn, (dialog, which) -> {
                if (listener != null) {
                    listener.onNewCityOrService();
                }
            });
        } else if (hasServices) {
            dialogBuilder.setNeutralButton(R.string.call_and_exit_dialog_select_new_service_btn, (dialog, which) -> {
                if (listener != null) {
                    listener.onNewCityOrService();
                }
            });
        }

        // Номер для звонка не пустой
        if (callPhone != null && !callPhone.isEmpty()) {
            // The lambda captures callPhone, so the button reports exactly the number read from
            // the arguments when the dialog was built.
            dialogBuilder.setNegativeButton(R.string.call_and_exit_dialog_call_btn, (dialog, which) -> {
                if (listener != null) {
                    listener.onCall(callPhone);
                }
            });
        }

        return dialogBuilder.create();
    }

    public interface CallAndExitDialogListener {
        void onNeutral();
        void onNewCityOrService();
        void onCall(String phone);
    }
}
