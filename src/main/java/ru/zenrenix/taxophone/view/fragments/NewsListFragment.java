/*
 * Shows the news list for the order's selected profile, with an empty-state message and a link to
 * the discounts screen. onViewCreated finds the views, wires the discounts click and the
 * RecyclerView adapter, then calls loadNews. loadNews fetches the list on the io scheduler and
 * updates the adapter and view visibilities on the main thread. A subscription opened in onCreate
 * reloads on every provider update while a view exists, and all subscriptions share one
 * CompositeDisposable that onDestroy clears. Tapping a row records the chosen news in NewsProvider
 * and then notifies the listener, so setListener must be called before any row can be tapped.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.news.NewsProvider;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.provider.options.OptionsProvider;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.view.adapters.NewsAdapter;
import ru.zenrenix.taxophone.view.activities.DiscountsActivity;
import ru.zenrenix.taxophone.view.fragments.base.BaseInputFragment;

public class NewsListFragment extends BaseInputFragment {

    /**
     * Holds the update subscription from onCreate and the latest load from loadNews, so onDestroy
     * can dispose all of them at once.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * The most recent load, kept apart so the next loadNews can drop it from disposables before
     * adding its own.
     */
    private io.reactivex.disposables.Disposable loadSubscription;

    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    private TextView discountsView;
    /**
     * Mirrors what the adapter shows, so a tapped index maps to the same item. It starts empty and
     * is replaced only by a non-empty load.
     */
    private List<NewsItem> newsItems = new ArrayList<>();
    private TextView emptyView;

    private void setupDiscountsClick() {
        discountsView.setOnClickListener(v -> DiscountsActivity.start(getActivity()));
    }

    private void setupRecycler() {
        bindTexts();
        adapter = new NewsAdapter(getContext());
        // The index comes from the adapter, which was given the same list object that newsItems
        // holds, so the two stay aligned.
        adapter.setOnItemSelectedListener(index -> {
            Long newsId = newsItems.get(index).getId();
            String newsGuid = newsItems.get(index).getKey();
            // The provider learns the selection before the listener fires, so whatever the
            // listener opens can read the current news from it.
            NewsProvider.getInstance().setCurrentNews(newsId, newsGuid);
            listener.onItemSelected();
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void loadNews() {
        // Read on every call, so a reload after the selected profile changes fetches that
        // profile's news.
        String profileId = OrderManager.getInstance().getSelectedProfileId();

        io.reactivex.disposables.Disposable subscription = NewsProvider.getInstance()
                .getNewsList(profileId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(newsItems -> {
                    // On an empty result the previous list stays in newsItems and in the adapter,
                    // but the recycler is hidden behind the empty message.
                    if (newsItems.size() > 0) {
                        NewsListFragment.this.newsItems = newsItems;
                        adapter.setItems(newsItems);
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);

                    } else {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    // This is the only place the discounts link's visibility is changed, and it is
                    // only ever made visible, so it stays shown once options have appeared.
                    if (OptionsProvider.getInstance().hasCurrentOptions())
                        discountsView.setVisibility(View.VISIBLE);

                }, error -> ErrorLogger.getInstance().logError(error));

        // A new load replaces the one before, finished or not.
        if (loadSubscription != null) disposables.remove(loadSubscription);
        loadSubscription = subscription;
        disposables.add(subscription);
    }

    /**
     * The null checks let this run before onViewCreated has found the views; setupRecycler calls
     * it once they exist.
     */
    public void bindTexts() {
        if (discountsView != null) discountsView.setText(R.string.news_item_discounts);
        if (emptyView != null) emptyView.setText(R.string.fragment_news_list_empty_msg);
    }

    private OnItemSelectedListener listener;

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribed in onCreate rather than onViewCreated, so it outlives view recreation until
        // onDestroy. Every update while the view exists triggers a fresh loadNews; a view created
        // later loads in onViewCreated.
        io.reactivex.disposables.Disposable subscription = NewsProvider.getInstance().observeUpdates()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                            // Without a view, the recycler and adapter fields still point at the
                            // old view's widgets, so the update is skipped; onViewCreated loads
                            // again when a new view is created.
                            if (getView() != null) loadNews();
                        },
                        error -> ErrorLogger.getInstance().logError(error));
        disposables.add(subscription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_list, container, false);
    }

    @Override
    public void onDestroy() {
        // Clearing stops the update stream and any unfinished load before the fragment goes away.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        discountsView = view.findViewById(R.id.news_list_discounts);
        discountsView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawable(R.drawable.ic_stat_new_releases), null, null, null);

        emptyView = view.findViewById(R.id.news_list_empty);
        recyclerView = view.findViewById(R.id.news_list_recycler);

        setupDiscountsClick();
        setupRecycler();
        loadNews();
    }
}
