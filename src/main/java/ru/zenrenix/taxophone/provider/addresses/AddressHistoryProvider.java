package ru.zenrenix.taxophone.provider.addresses;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;
import ru.zenrenix.taxophone.provider.addresses.store.RecentAddressStore;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.provider.orderstate.model.order.response.OrderCreateResponse;
import ru.zenrenix.taxophone.view.view.model.AddressType;

/**
 * История адресов (RecentAddressStore) и выбор адреса из неё.
 */
public class AddressHistoryProvider {

    private static AddressHistoryProvider instance;

    private AddressType selectingAddressType;
    private RecentAddress selectedAddress;

    public static synchronized AddressHistoryProvider getInstance() {
        if (instance == null) {
            instance = new AddressHistoryProvider();
        }
        return instance;
    }

    /** Какой адрес (подачи или назначения) выбирается из истории; null — никакой. */
    public AddressType getSelectingAddressType() {
        return selectingAddressType;
    }

    public void setSelectingAddressType(AddressType addressType) {
        selectingAddressType = addressType;
    }

    public void setSelectedAddress(RecentAddress address) {
        selectedAddress = address;
    }

    /** Адрес, выбранный последним в списке истории, или null. */
    public RecentAddress getLast() {
        return selectedAddress;
    }

    /** Адреса истории, самые частые и свежие первыми. */
    public Single<ArrayList<RecentAddress>> getRecentAddresses() {
        return Single.fromCallable(() -> new ArrayList<>(RecentAddressStore.loadAllAddresses()));
    }

    public Completable deleteAddress(RecentAddress address) {
        return RecentAddressStore.saveAddress(address);
    }

    /**
     * Заносит точки маршрута в историю по очереди и отдаёт ответ дальше. Пустая точка или точка
     * без названия не сохраняется и заказу не мешает.
     */
    public SingleSource<OrderCreateResponse> saveRouteAddresses(List<Address> points, OrderCreateResponse response) {
        List<Completable> saves = new ArrayList<>();
        for (Address point : points) {
            if (point != null) {
                saves.add(RecentAddressStore.addAddress(new RecentAddress(point)).onErrorComplete());
            }
        }
        return Completable.concat(saves).toSingleDefault(response);
    }
}
