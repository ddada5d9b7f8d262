package ru.zenrenix.taxophone.provider.news;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.prefs.Preferences;

/**
 * News of the taxi services, loaded from the server per selected profile and kept in memory. An item
 * counts as read once it has been chosen (setCurrentNews); read keys are stored on the device.
 */
public class NewsProvider {
    private static final String READ_KEYS = "ReadNewsKeys";
    private static NewsProvider instance;

    interface NewsService {
        @GET("api/news")
        Call<JsonObject> getNews(@Query("profile_id") String profileId);
    }

    private final Map<String, List<NewsItem>> news = new ConcurrentHashMap<>();
    private final PublishSubject<Boolean> updates = PublishSubject.create();
    private volatile Long currentId;
    private volatile String currentKey;
    private boolean startWithDetail;

    public static NewsProvider getInstance() {
        if (instance == null) {
            synchronized (NewsProvider.class) {
                if (instance == null) {
                    instance = new NewsProvider();
                }
            }
        }

        return instance;
    }

    /**
     * Loads the news of the selected profile again and tells the subscribers of observeUpdates.
     */
    public Single<List<NewsItem>> refreshNews() {
        return Single.fromCallable(() -> {
            final List<NewsItem> items = load(OrderManager.getInstance().getSelectedProfileId());
            updates.onNext(true);
            return items;
        });
    }

    /**
     * The news kept for this name; loaded from the server when there are none yet.
     */
    public Single<List<NewsItem>> getNewsList(String profileId) {
        return Single.fromCallable(() -> {
            final List<NewsItem> items = TextUtils.isEmpty(profileId) ? null : news.get(profileId);
            return items != null ? items : load(profileId);
        });
    }

    /**
     * The chosen item, looked up in the news of the selected profile.
     */
    public Single<NewsItem> getCurrentNews() {
        return getNewsList(OrderManager.getInstance().getSelectedProfileId()).map(items -> {
            for (NewsItem item : items) {
                if (item.getId() != null && item.getId().equals(currentId)
                        || item.getKey() != null && item.getKey().equals(currentKey)) {
                    return item;
                }
            }
            throw new NoSuchElementException("No news " + currentId);
        });
    }

    public long getUnreadCount(String profileId) {
        final List<NewsItem> items = TextUtils.isEmpty(profileId) ? null : news.get(profileId);
        if (items == null) {
            return 0;
        }

        final Set<String> readKeys = getReadKeys();
        long count = 0;
        for (NewsItem item : items) {
            if (!readKeys.contains(item.getKey())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Chooses the item to show and marks it read.
     */
    public void setCurrentNews(Long id, String key) {
        currentId = id;
        currentKey = key;
        if (!TextUtils.isEmpty(key)) {
            final Set<String> readKeys = getReadKeys();
            readKeys.add(key);
            Preferences.putString(READ_KEYS, TextUtils.join(",", readKeys));
        }
    }

    public Observable<Boolean> observeUpdates() {
        return updates;
    }

    /**
     * True when the news screen opens on the chosen item rather than on the list.
     */
    public void setStartWithDetail(boolean startWithDetail) {
        this.startWithDetail = startWithDetail;
    }

    public boolean isStartWithDetail() {
        return startWithDetail;
    }

    public void dispose() {
        news.clear();
        currentId = null;
        currentKey = null;
    }

    private Set<String> getReadKeys() {
        final String saved = Preferences.getString(READ_KEYS);
        final Set<String> keys = new HashSet<>();
        if (!TextUtils.isEmpty(saved)) {
            keys.addAll(Arrays.asList(saved.split(",")));
        }
        return keys;
    }

    /**
     * Only a successful response with code 0 is taken; anything else throws IOException. Without a
     * selected profile there is nothing to load.
     */
    private List<NewsItem> load(String profileId) throws IOException {
        if (TextUtils.isEmpty(profileId)) {
            return new ArrayList<>();
        }

        final JsonElement data = ZenreNixApi.data(ZenreNixApi.getInstance()
                .create(NewsService.class)
                .getNews(profileId));
        final List<NewsItem> items = new Gson().fromJson(data,
                new TypeToken<List<NewsItem>>() {
                }.getType());
        final List<NewsItem> result = items != null ? items : new ArrayList<>();
        news.put(profileId, result);
        return result;
    }
}
