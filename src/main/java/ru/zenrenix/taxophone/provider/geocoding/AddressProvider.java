/*
 * Wraps the blocking calls of AddressSearchProvider in RxJava sources, so callers choose the
 * thread with subscribeOn. Nothing runs until subscription, and each subscription runs the search
 * again.
 */
package ru.zenrenix.taxophone.provider.geocoding;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.geocoding.model.Address;
import ru.zenrenix.taxophone.provider.geocoding.model.AddressQuery;
import ru.zenrenix.taxophone.provider.geocoding.model.GeoPoint;
import ru.zenrenix.taxophone.provider.search.AddressSearchProvider;
import ru.zenrenix.taxophone.view.view.model.AddressType;

/**
 * Реактивная обёртка над AddressSearchProvider: поиск по тексту и по точке. Запрос выполняется
 * при подписке, в потоке подписчика.
 */
public class AddressProvider {

    private static AddressProvider instance;

    public static synchronized AddressProvider getInstance() {
        if (instance == null) {
            instance = new AddressProvider();
        }
        return instance;
    }

    public Single<ArrayList<Address>> search(String query, AddressQuery addressQuery, AddressType addressType) {
        // A null result from search ends the Single with a NullPointerException, because RxJava 2
        // sources cannot emit null.
        return Single.fromCallable(() -> AddressSearchProvider.getInstance().search(query, addressQuery, addressType));
    }

    public Observable<List<Address>> findAddresses(GeoPoint point) {
        // Emits the nearby list once and completes; an exception from nearby arrives as onError.
        return Observable.fromCallable(() -> AddressSearchProvider.getInstance().nearby(point));
    }
}
