/*
 * Gson fills the fields from the taxi server's JSON by the names in the annotations. There are no
 * setters, so an item stays as parsed.
 */
package ru.zenrenix.taxophone.provider.news.model;

import com.google.gson.annotations.SerializedName;

/**
 * A news item of a service, as the taxi server sends it.
 */
public class NewsItem {
    /**
     * A boxed Long keeps null when the JSON has no id. NewsProvider matches the current item by id
     * or by key.
     */
    @SerializedName("id")
    private Long id;

    @SerializedName("key")
    private String key;

    @SerializedName("title")
    private String title;

    @SerializedName("text")
    private String text;

    @SerializedName("date")
    private String date;

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }
}
