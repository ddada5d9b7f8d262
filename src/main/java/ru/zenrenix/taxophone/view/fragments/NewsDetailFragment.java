/*
 * Loads the current news item from NewsProvider on an io thread once the view exists. It renders
 * the item's HTML text, with tappable links, into a single TextView and passes the title to a
 * NewsDetailListener. The subscription is held in a CompositeDisposable that onDestroyView clears,
 * so a result that arrives after the view is gone is dropped and never touches a stale TextView.
 * The listener is optional, and both calls to it are null-checked.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.news.NewsProvider;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.view.fragments.base.BaseInputFragment;

/**
 * Shows the news item chosen with NewsProvider.setCurrentNews. Its title goes to the listener;
 * when the item cannot be loaded the listener is asked to show the list instead.
 */
public class NewsDetailFragment extends BaseInputFragment {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private NewsDetailListener listener;
    private TextView textView;

    public void setListener(NewsDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textView = view.findViewById(R.id.news_detail_text);
        // LinkMovementMethod makes links in the rendered HTML react to taps; without it they are
        // drawn but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        disposables.add(NewsProvider.getInstance().getCurrentNews()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showItem, error -> {
                    // A failed load is logged and the listener switches back to the list, so the
                    // user is not left on an empty detail screen.
                    ErrorLogger.getInstance().logError(error);
                    if (listener != null) {
                        listener.showList();
                    }
                }));
    }

    @Override
    public void onDestroyView() {
        // Clearing before super cancels a pending load while textView is still set. clear, unlike
        // dispose, leaves the container usable if the view is created again.
        disposables.clear();
        super.onDestroyView();
    }

    private void showItem(NewsItem item) {
        // A null text becomes an empty string, so Html.fromHtml gets a non-null input and the view
        // is simply emptied.
        String text = item.getText() != null ? item.getText() : "";
        // API 24 and later take a mode flag; FROM_HTML_MODE_LEGACY keeps the same block spacing as
        // the one-argument call used below 24.
        textView.setText(Build.VERSION.SDK_INT >= 24
                ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text));
        if (listener != null) {
            listener.onTitleChanged(item.getTitle());
        }
    }

    public interface NewsDetailListener {
        void onTitleChanged(String title);

        void showList();
    }
}
