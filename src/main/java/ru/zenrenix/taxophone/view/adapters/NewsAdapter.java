/*
 * Keeps its own copy of news items and binds each one into a row showing title and date. Each
 * holder gets its click handler once, in its constructor. The handler reads the adapter's listener
 * field when a tap happens, so the listener can be set or changed at any time and still reaches
 * every row. setItems clears the copy, refills it from the given list and redraws all rows.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;

/**
 * News list rows: title and date; a tap reports the row's index.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsHolder> {

    private final LayoutInflater inflater;
    /**
     * Final and never replaced; only its contents change, so the caller's list is never held.
     */
    private final List<NewsItem> items = new ArrayList<>();
    private OnItemSelectedListener listener;

    public NewsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItems(List<NewsItem> news) {
        items.clear();
        items.addAll(news);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NewsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NewsHolder(inflater.inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NewsHolder holder, int position) {
        NewsItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.date.setText(item.getDate());
        // A null or empty date hides the date view with GONE, which removes it from the layout
        // entirely instead of leaving a blank line.
        holder.date.setVisibility(TextUtils.isEmpty(item.getDate()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    /**
     * Not static, so the click handler can read the adapter's current listener field.
     */
    class NewsHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;

        NewsHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.news_item_title);
            date = itemView.findViewById(R.id.news_item_date);
            itemView.setOnClickListener(v -> {
                // A tap during removal has no position (NO_POSITION) and is dropped.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemSelected(getAdapterPosition());
                }
            });
        }
    }
}
