package ru.zenrenix.taxophone.provider.client;

import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.City;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.startup.AppInitializer;

/**
 * Сведения о клиенте для заказа: выбранные служба и город, доступность бонусов и безналичной
 * оплаты, данные о клиентском приложении.
 */
public class ClientManager {

    private static ClientManager instance;

    public static synchronized ClientManager getInstance() {
        if (instance == null) {
            instance = new ClientManager();
        }
        return instance;
    }

    public ClientProfile findSelectedOrder() {
        return OrderManager.getInstance().findSelectedOrder();
    }

    public City getCurrentItem() {
        return OrderManager.getInstance().getCurrentItem();
    }

    /**
     * A new order changes the bonus balance, so the client info is due for a reload.
     */
    public void onOrderCreated() {
        ClientInfoRepository.getInstance().markReloadPending();
    }

    public boolean isBonusesEnabled() {
        return AppSettings.getInstance().getBoolean("use_bonus");
    }

    public boolean isCashlessEnabled() {
        return AppSettings.getInstance().getBoolean("use_cashless");
    }

    /**
     * True when the client's account info is loaded for the signed-in client.
     */
    public boolean isLoggedIn() {
        return ClientInfoRepository.getInstance().hasClientInfo();
    }

    /**
     * The client application's id, the same one that the sign-in requests send.
     */
    public String getClientData() {
        return AppInitializer.getInstance().getBuildInfo();
    }
}
