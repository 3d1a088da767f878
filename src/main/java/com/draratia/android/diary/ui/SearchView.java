/*
 * Search tab: an input box and button above a list of past keywords kept by SearchRecordAdapter. A
 * search stores the keyword, refreshes the list and opens the Result activity with the keyword in
 * the extras under "keyword". refresh switches between an empty state with a placeholder image and
 * the record list. Tapping a record repeats that search, while the last row, whose position comes
 * from the scroll listener's item count, clears all history after confirmation.
 */
package com.draratia.android.diary.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.draratia.android.common.lib.MobClickCombiner;
import com.draratia.android.diary.R;
import com.draratia.android.diary.activity.Result;
import com.draratia.android.diary.adapter.EmptyAdapter;
import com.draratia.android.diary.adapter.SearchRecordAdapter;

public class SearchView extends LinearLayout {

    private Context context = null;
    private ListView search_list;
    private Button searchButton;
    private EmptyAdapter empty_adapter;
    /**
     * Keyword of the current search, taken from the edit text or from a tapped record row.
     */
    private String mKeyword;
    private SearchRecordAdapter mRecordAdapter;
    /**
     * Total item count last reported by onScroll; the click handler uses it to find the last row.
     */
    private int mSumRecordNumber;
    private ImageView searchBlankIV;

    public SearchView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search, this);
        empty_adapter = new EmptyAdapter(context,
                context.getString(R.string.search));
        mRecordAdapter = new SearchRecordAdapter(context);
        search_list = (ListView) findViewById(R.id.searchListView); 
        searchBlankIV=(ImageView)findViewById(R.id.serch_blank_bg);
        search_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Clicks are ignored while there are no records, which is when the empty adapter
                // is shown.
                if (mRecordAdapter.readRecords() > 0) {
                    // The last row of the list clears the search history
                    if (position == mSumRecordNumber - 1) {
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                context);
                        alertDialogBuilder
                                .setMessage(R.string.info_conform_clear_record);
                        alertDialogBuilder.setTitle(R.string.tip);
                        alertDialogBuilder.setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // 清除搜索历史记录
                                        mRecordAdapter.clearAllRecord();
                                        // refresh after clearing switches the view to its empty
                                        // state.
                                        refresh();
                                    }
                                });
                        alertDialogBuilder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialogBuilder.create().show();
                    } else {
                        // Any other row repeats that row's keyword as a new search, which also
                        // inserts the record again.
                        mKeyword = mRecordAdapter.getKeyword(position);
                        onClickSearchButton();
                    }
                }
            }
        });
        search_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // The count is captured only here, so it reflects the adapter as of the latest
                // scroll callback.
                mSumRecordNumber = totalItemCount;
            }
        });
        searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText edittext = (EditText) findViewById(R.id.search_edittext);
                mKeyword = edittext.getText().toString();
                // An empty keyword shows a toast and nothing else; text made only of spaces still
                // counts as a keyword.
                if (mKeyword.length() == 0) {
                    Toast.makeText(
                            getContext(),
                            getResources().getString(R.string.no_search_content),
                            2000).show();
                } else {
                    onClickSearchButton();

                }
            }
        });
        // Called last so the initial empty or list state is chosen after every view and adapter
        // exists.
        refresh();
    }

    /**
     * The keyword is inserted before refresh, so it is already in the list when this view is shown
     * again. A "search" event is logged through MobClickCombiner before Result starts.
     */
    private void onClickSearchButton() {
        mRecordAdapter.insertRecord(mKeyword);
        refresh();
        MobClickCombiner.onEvent(context, "search");
        Intent intent = new Intent(context, Result.class);
        Bundle bundle = new Bundle();
        bundle.putString("keyword", mKeyword);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * readRecords returning zero or less selects the empty state; in both branches setEnd is
     * switched to match the state chosen.
     */
    public void refresh() {
        if (mRecordAdapter.readRecords() <= 0) {
            search_list.setAdapter(empty_adapter);
            empty_adapter.notifyDataSetChanged();
            search_list.setVerticalScrollBarEnabled(false);
            mRecordAdapter.setEnd(true);
            search_list.setVisibility(View.GONE);
            searchBlankIV.setVisibility(View.VISIBLE);
           
        } else {
            searchBlankIV.setVisibility(View.GONE);
            search_list.setVisibility(View.VISIBLE);
            search_list.setAdapter(mRecordAdapter);
            mRecordAdapter.notifyDataSetChanged();
            search_list.setVerticalScrollBarEnabled(true);
            mRecordAdapter.setEnd(false);
        }
    }
}
