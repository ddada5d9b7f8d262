/*
 * Persists recent addresses through the database DAO and reads them back ordered by RecentAddress
 * score. addAddress is the main path: it rejects untitled input, takes over the count of an entry
 * with the same hash, or calls trimOldAddresses when no such entry exists, and then inserts.
 * saveAddress and addAddress defer their work until subscription, while loadAllAddresses queries
 * on the calling thread.
 */
package ru.zenrenix.taxophone.provider.addresses.store;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;
import ru.zenrenix.taxophone.provider.database_provider.DatabaseProvider;

public class RecentAddressStore {
    public static Completable saveAddress(RecentAddress address) {
        return Completable.fromAction(() -> DatabaseProvider.getInstance().getDatabase().addressDao().write(address));
    }

    /**
     * Sorts in place with RecentAddress.compareTo, so index 0 holds the highest-scoring address.
     */
    public static List<RecentAddress> loadAllAddresses() {
        List<RecentAddress> list = DatabaseProvider.getInstance().getDatabase().addressDao().getAll();
        Collections.sort(list);
        return list;
    }

    public static Completable addAddress(final RecentAddress addr) {
        // A null or empty title ends in a Completable that fails with IOException, and the
        // database is not touched.
        if (null == addr || TextUtils.isEmpty(addr.getTitle())) {
            return Observable.error(new IOException()).ignoreElements();
        }

        // The map step runs on the io scheduler, so the lookup, trim and insert happen off the
        // subscribing thread, and only after subscription.
        return Single.just(addr).subscribeOn(Schedulers.trampoline()).observeOn(Schedulers.io()).map(address -> {
            RecentAddress sameAddress = findSameAddress(addr);
            if (null != sameAddress) {
                // The incoming object takes the stored count plus one: an entry used 3 times is
                // inserted again with 4. Its lastUsed is the one already set on the incoming
                // object.
                address.setUsageCount(sameAddress.getUsageCount() + 1);
            } else {
                trimOldAddresses();
            }

            DatabaseProvider.getInstance().getDatabase().addressDao().insertAll(new RecentAddress[]{address});

            return address;
        }).ignoreElement();
    }

    // Once 30 addresses are stored, every entry from index 29 on is passed to the DAO
    private static void trimOldAddresses() {
        List<RecentAddress> recentAddresses = loadAllAddresses();
        // The list is sorted by descending score, so indices 29 and up are the lowest-scoring
        // entries: 30 stored entries hand one to the DAO, 35 hand six.
        if (recentAddresses.size() >= 30) {
            for (int i = 0; i < recentAddresses.size(); ++i) {
                if (i >= 29) {
                    RecentAddress address = recentAddresses.get(i);
                    DatabaseProvider.getInstance().getDatabase().addressDao().write(address);
                }
            }
        }
    }

    private static RecentAddress findSameAddress(RecentAddress addr) {
        return DatabaseProvider.getInstance().getDatabase().addressDao().findByHash(addr.getHash());
    }
}
