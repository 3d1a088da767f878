/*
 * Shows keyword search results in a list that grows a page at a time as the user scrolls to the
 * bottom or taps the last row. Each page comes from a SearchThread started by updateResult, which
 * reports back through mSearchHandler; the handler parses the JSON reply, appends rows to the
 * search adapter, advances mOffset and clears mIsLoading. mIsLoading keeps requests one at a time,
 * mLoadMore records whether the server total has been reached, and mEmptyResult switches the list
 * between the placeholder adapter and the result adapter. Tapping a result opens its detail view
 * together with the ids loaded so far.
 */
package com.draratia.android.diary.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.draratia.android.common.util.UIUtils;
import com.draratia.android.diary.Diary;
import com.draratia.android.diary.R;
import com.draratia.android.diary.adapter.EmptyAdapter;
import com.draratia.android.diary.adapter.SearchAdapter;
import com.draratia.android.diary.thread.SearchThread;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list, scroll and click callbacks and mSearchHandler all run on the main thread, so the
 * loading flags are shared without locking.
 */
public class Result extends Activity {
    private SharedPreferences mShare;

    private ProgressBar mProgressBar;

    private ListView mListView;

    private String   mKeyword; // 当前用户输入的搜索关键字

    private EmptyAdapter mEmptyAdapter;

    private SearchAdapter mSearchAdapter;

    private int mOffset = 0; // 滚动时的偏移量

    private int mCurrentListNumber; // 当前列表个数

    private boolean mIsLoading;

    private boolean mEndList = false; // 是否滚动列表

    private boolean mEndShow = false; // 已显示无更多信息

    private boolean mLoadMore;

    private boolean mEmptyResult;

    /**
     * True until the first reply hides the progress bar, so the spinner only shows for the first
     * page.
     */
    private boolean init = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_result);

        // The keyword extra is required; onCreate cannot run without a launching Intent that
        // carries it.
        mKeyword = this.getIntent().getExtras().getString("keyword");
        mShare = getSharedPreferences("diary_setting", Context.MODE_PRIVATE);
        mProgressBar = (ProgressBar) findViewById(R.id.result_progress);
        // listview部分
        mEmptyResult = true;
        mSearchAdapter = new SearchAdapter(this.getApplicationContext());
        mEmptyAdapter = new EmptyAdapter(this.getApplicationContext(), getString(R.string.result));

        mListView = (ListView) findViewById(R.id.result_listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                // Taps are ignored while nothing has been found or while a page is in flight, so
                // one tap cannot start a second request.
                if (mEmptyResult || mIsLoading) return;
                // mCurrentListNumber is the item count recorded by onScroll, so this matches the
                // last row; while more results remain it acts as a "load more" row instead of
                // opening a detail view.
                if (position + 1 == mCurrentListNumber && !mEndShow) {
                    mSearchAdapter.setLoadStatus(true);
                    mSearchAdapter.notifyDataSetChanged();
                    updateResult();
                } else {
                    int id = mSearchAdapter.getId(position);
                    // Only positive ids open a detail view.
                    if (id > 0) {
                        Intent intent = new Intent(getApplicationContext(), Detail.class);
                        intent.putExtra("id", id);
                        intent.putExtra("navigator", false);
                        // The whole id list goes along so the detail view can step through the
                        // loaded results.
                        intent.putExtra("id_list", mSearchAdapter.getIdListArray());
                        startActivityForResult(intent, Diary.DETAIL_REQUEST_CODE);
                    }
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Recorded before the early returns so the click listener always sees the current
                // row count.
                mCurrentListNumber = totalItemCount;
                if (mEmptyResult) return;
                if (totalItemCount == 0) return;
                if (mIsLoading) return;
                final boolean autoLoad = Diary.getSettingAutoLoad(mShare);
                // The last visible row is the last item, i.e. the user is at the bottom; it loads
                // the next page only when the auto-load setting is on, otherwise the user taps the
                // last row.
                if (totalItemCount == firstVisibleItem + visibleItemCount) {
                    if (mLoadMore && autoLoad) {
                        updateResult();
                    } else if (!mLoadMore) {
                        mSearchAdapter.setEndSign(true);
                        // mEndList is set below whenever the list extends past the screen, so the
                        // end-of-results toast appears once per return to the bottom, not on every
                        // scroll event.
                        if (mEndList) {
                            mEndList = false;
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.is_search_end), 2000).show();
                        }
                    }
                }
                if (totalItemCount > firstVisibleItem + visibleItemCount) mEndList = true;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        final Button returnButton = (Button) findViewById(R.id.result_back_button);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Loads the first page at offset 0.
        updateResult();
    }

    /**
     * 从当前偏移量加载下一页搜索结果
     */
    private void updateResult() {
        // Ignored while a request is running; mSearchHandler clears the flag when the reply
        // arrives.
        if (!mIsLoading) {
            mIsLoading = true;
            mLoadMore = true;
            if (init) mProgressBar.setVisibility(View.VISIBLE);
            // The city comes from the saved settings and the page size from MORE_SEARCH_COUNT,
            // starting at the current offset.
            SearchThread searchThread = new SearchThread(mSearchHandler, Diary.getSettingCity(mShare), 1, mKeyword, mOffset,
                    Diary.MORE_SEARCH_COUNT);
            searchThread.start();
        }
    }

    private final Handler mSearchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // An error message still falls through to the parsing below; if its data does not
            // parse, only the finally block runs.
            if (msg.what == Diary.HANDLER_ERROR) Toast
                    .makeText(getApplicationContext(), R.string.error_load, Toast.LENGTH_LONG)
                    .show();
            mSearchAdapter.setEndSign(false);
            String result = msg.getData().getString("data");
            try {
                JSONObject resultObject = new JSONObject(result);
                // Rows are read only when the reply's message field is "success"; otherwise the
                // list is left as it was.
                if (resultObject != null && resultObject.getString("message").equals("success")) {
                    JSONArray jsonArray = resultObject.getJSONArray("data");
                    final int sum = jsonArray.length();
                    int id = 0;
                    String title = null;
                    String date = null;
                    String address = "";
                    String digest = null;
                    if (mLoadMore) {
                        String total_number = resultObject.getString("total_number");
                        // Advances the offset by the rows received and stops paging once it
                        // reaches the server total, e.g. total 25 with pages of 20: offset 0 → 20
                        // (more to load), then 20 → 25, which is not below 25, so mLoadMore
                        // becomes false.
                        mOffset = mOffset + sum;
                        if (mOffset >= Integer.parseInt(total_number)) {
                            mOffset = Integer.parseInt(total_number);
                            mLoadMore = false;
                        }
                        mSearchAdapter.setLimit(mOffset);
                    }
                    for (int i = 0; i < sum; i++) {
                        JSONObject propertyObject = jsonArray.getJSONObject(i);

                        String idstr = propertyObject.getString("id");

                        title = propertyObject.getString("title");
                        date = propertyObject.getString("date");
                        digest = propertyObject.getString("digest");
                        // Addresses are optional: a missing or malformed "addresses" array is
                        // swallowed and leaves an empty string; otherwise each address is followed
                        // by a space, e.g. "A B ".
                        try {
                            address = "";
                            JSONArray addressesArray = propertyObject.getJSONArray("addresses");
                            StringBuffer address_buf = new StringBuffer();
                            for (int j = 0; j < addressesArray.length(); j++) {
                                address_buf.append(addressesArray.getJSONObject(j).getString(
                                        "address")
                                        + " ");
                            }
                            address = address_buf.toString();
                        } catch (Exception e) {
                        }
                        id = Integer.parseInt(idstr);
                        // Any parsed row marks the search as non-empty, which keeps the result
                        // adapter in use from here on.
                        mEmptyResult = false;
                        mSearchAdapter.add(id, title, address, date, Diary.getSettingCity(mShare), digest);
                        mSearchAdapter.setLoadStatus(false);
                        mSearchAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
            } finally {
                // Runs after every reply, parsed or not, so loading can always resume.
                mIsLoading = false;
                if (init && mProgressBar.isShown()) {
                    mProgressBar.setVisibility(View.GONE);
                    init = false;
                }
                // Once every result is loaded, the end sign is shown and tapping the last row no
                // longer triggers a load.
                if (mLoadMore == false && mEmptyResult == false) {
                    mEndList = true;
                    mEndShow = true;
                    mSearchAdapter.setEndSign(true);
                }
                // With no rows at all, the toast tells a missing network apart from an empty
                // search and the list shows the placeholder adapter.
                if (mEmptyResult) {
                    if (!UIUtils.isNetworkAvailable(Result.this))
                        UIUtils.displayLongTimeToast(Result.this, R.string.info_network_unavailable);
                    else
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(R.string.no_search_result),
                                2000).show();

                    mListView.setAdapter(mEmptyAdapter);
                    mListView.setVerticalScrollBarEnabled(false);
                    mEmptyAdapter.notifyDataSetChanged();
                } else {
                    mListView.setAdapter(mSearchAdapter);
                    mListView.setVerticalScrollBarEnabled(true);
                    mSearchAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
