/*
 * Runs media searches for the signed-in user and shows the matches in a grid. onCreate registers
 * this activity as the search view's listener, attaches the grid adapter and lays a hidden
 * progress overlay over the root layout. If the launching intent carries a non-empty "query"
 * extra, it fills the search box and searches at once. Every search, from that extra or from a
 * submitted query, goes through doSearch. doSearch shows the overlay, runs a background task for
 * up to 50 results and hides the overlay when the task reports back.
 */
package com.telrarix.telrarix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.externals.HeaderGridView;
import com.telrarix.telrarix.task.SearchMediaTask;

import java.util.List;

public class SearchActivity extends AppCompatActivity implements
        View.OnFocusChangeListener, SearchView.OnQueryTextListener, View.OnClickListener {
    private SearchView searchView;
    private RelativeLayout progressView = null;
    /**
     * Backs the result grid; each successful search replaces its data through setData.
     */
    private ProfilePostImageAdapter profilePostImageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchView = (SearchView)findViewById(R.id.search_activity_search);
        searchView.setQueryHint(getString(R.string.photo_search_hint));
        searchView.setOnQueryTextFocusChangeListener(this);
        searchView.setOnClickListener(this);
        searchView.setOnSearchClickListener(this);
        searchView.setOnQueryTextListener(this);
        HeaderGridView gridView = (HeaderGridView)findViewById(R.id.search_activity_result_grid);
        profilePostImageAdapter = new ProfilePostImageAdapter(getApplicationContext(), this, gridView);
        profilePostImageAdapter.setGridView(true);
        gridView.setAdapter(profilePostImageAdapter);
        progressView = Utils.createProgressView(getApplicationContext());
        // The overlay is added to the first child of the window's content view and brought to the
        // front so it draws above the grid; it stays invisible except while a search runs.
        ViewGroup viewGroup = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        viewGroup.addView(progressView);
        viewGroup.bringChildToFront(progressView);
        progressView.setVisibility(View.INVISIBLE);
        String query = getIntent().getStringExtra("query");
        if (query != null && !query.isEmpty()) {
            // Passing false fills the box without firing onQueryTextSubmit, so the search below
            // runs once, not twice; setIconified(false) expands the view so the text shows.
            searchView.setQuery(query, false);
            searchView.setIconified(false);
            doSearch(query);
        }
    }

    /**
     * Each call starts its own task, and each successful task calls setData, so results replace
     * the grid contents rather than adding to them.
     */
    private void doSearch(String query) {
        progressView.setVisibility(View.VISIBLE);
        SearchMediaTask searchMediaTask = new SearchMediaTask(getApplicationContext());
        searchMediaTask.setUserid(Globals.USER.userid);
        // The query is trimmed here, so "  cats " is sent as "cats"; start 0 and count 50 are
        // passed to the task as set.
        searchMediaTask.setQuery(query.trim());
        searchMediaTask.setStart(0);
        searchMediaTask.setCount(50);
        searchMediaTask.setListener(new SearchMediaTask.TaskListener() {
            @Override
            public void onSuccess(List<Media> result) {
                progressView.setVisibility(View.INVISIBLE);
                // A null result only hides the overlay and leaves the previous grid contents in
                // place.
                if (result != null) {
                    profilePostImageAdapter.setData(result);
                }
            }

            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
            }
        });
        searchMediaTask.execute((Void)null);
    }

    /**
     * Closes the screen without setting any result.
     */
    public void goBack(View v) {
        finish();
    }

    /**
     * Focus changes and clicks on the search view arrive here but are ignored.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Blank or whitespace-only text is ignored; the untrimmed text is passed on, and doSearch
        // trims it.
        if (!query.trim().isEmpty()) {
            doSearch(query);
        }
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does nothing; a search starts only on submit.
        return false;
    }

    @Override
    public void onClick(View v) {
    }
}
