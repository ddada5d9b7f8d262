package ru.zenrenix.taxophone.provider.orderstate.config.flags;

import ru.zenrenix.taxophone.provider.settings.AppSettings;

/**
 * Включаемые сервером возможности оформления заказа.
 */
public class FeatureFlags {

    /**
     * The arrival must be a resolved address before the price is shown and the order is sent.
     */
    public static boolean isArrivalRequiredEnabled() {
        return AppSettings.getInstance().getBoolean("arrival_required");
    }
}
