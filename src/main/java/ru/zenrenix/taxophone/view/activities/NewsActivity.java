/*
 * Shows news as either a list or one item's detail in a single container, under a top bar whose
 * button acts as system back. The static starters store in NewsProvider whether to open on the
 * detail, and onCreate reads that flag to pick the first fragment. The same flag decides whether
 * back returns to the list or leaves the screen. The list always uses a fixed title, and the
 * detail uses whatever onTitleChanged last set.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.news.NewsProvider;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.fragments.NewsDetailFragment;
import ru.zenrenix.taxophone.view.fragments.NewsListFragment;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.types.TopBarBackground;

public class NewsActivity extends BaseActivity
    implements NewsListFragment.OnItemSelectedListener, NewsDetailFragment.NewsDetailListener {

  /**
   * Only ListNews forces the title; in NewsDetail the last title from onTitleChanged stays.
   */
  private NewsMode mode = NewsMode.ListNews;

  private NewsListFragment listFragment;
  private NewsDetailFragment detailFragment;

  private TopBarView topBar;

  private String title;

  public static void start(Context context) {
    NewsProvider.getInstance().setStartWithDetail(false);
    context.startActivity(new Intent(context, NewsActivity.class));
  }

  /**
   * The flag lives in the shared provider rather than the intent, so it holds until the next start
   * call.
   */
  public static void startWithDetail(Context context) {
    NewsProvider.getInstance().setStartWithDetail(true);
    context.startActivity(new Intent(context, NewsActivity.class));
  }

  private void updateTitle() {
    // Does nothing until setupTopBar has found the bar; the stored title is applied on the next
    // change.
    if (topBar != null) {
      if (mode.equals(NewsMode.ListNews)) {
        title = getString(R.string.activity_news_title);
      }

      topBar.setTitle(title);
      topBar.updateTitle();
    }
  }

  private void setupTopBar() {
    topBar = findViewById(R.id.top_bar_view);
    topBar.setClickListener(
        v -> onBackPressed()
    );
    topBar.setButtonsVisibility(true, false);
    topBar.setShouldShowTitle(true);
    topBar.setBackgroundType(TopBarBackground.SECONDARY_ACCENT);
  }

  private void showListFragment() {
    // Mode is set before the title so that updateTitle uses the list title.
    mode = NewsMode.ListNews;
    onTitleChanged(getString(R.string.activity_news_title));
    listFragment = new NewsListFragment();
    listFragment.setListener(this);

    replaceFragment(R.id.news_fragment_container, listFragment);
  }

  private void showDetailFragment() {
    mode = NewsMode.NewsDetail;

    detailFragment = new NewsDetailFragment();
    detailFragment.setListener(this);

    replaceFragment(R.id.news_fragment_container, detailFragment);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_news);

    setupTopBar();

    if (NewsProvider.getInstance().isStartWithDetail()) {
      showDetailFragment();
    } else {
      showListFragment();
    }
  }


  @Override
  public void onTitleChanged(String title) {
    this.title = title;
    updateTitle();
  }

  @Override
  public void showList() {
    showListFragment();
  }

  @Override
  public void onItemSelected() {
    showDetailFragment();
  }

  // From a detail opened inside the list, back returns to the list
  @Override
  public void onBackPressed() {
    if (detailFragment != null
        && detailFragment.isAdded()
        && !NewsProvider.getInstance().isStartWithDetail()) {
      showListFragment();
    } else {
      super.onBackPressed();
    }
  }

  private enum NewsMode {
    ListNews,
    NewsDetail
  }
}
