/*
 * Shows a list of recommended apps. init asks ExchangeDataService for data asynchronously, and
 * only when the callback reports a nonzero result code does it build an EmbededContainer over the
 * layout and list view. The back label finishes the activity, and the pause and resume hooks
 * forward to MobClickCombiner.
 */
package com.draratia.android.diary.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.exchange.Controller.ExchangeDataRequestListener;
import com.exchange.Controller.ExchangeDataService;
import com.exchange.Public.ExchangeConstants;
import com.exchange.View.EmbededContainer;
import com.draratia.android.common.lib.MobClickCombiner;
import com.draratia.android.diary.R;

public class RecommendListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobClickCombiner.onError(this);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recommend_app_list);

        init();
    }

    private void init() {
        ExchangeDataRequestListener dataListener = new ExchangeDataRequestListener() {

            @Override
            public void dataReceived(int resultCode) {
                // With a result code of 0 nothing is attached, and the list view stays as the
                // layout defines it.
                if (resultCode != 0) {
                    RelativeLayout l = (RelativeLayout) findViewById(R.id.recommend_list_layout);
                    ListView listView = (ListView) findViewById(R.id.recommend_list_list);

                    // The container is kept in an unused local. Constructing it with the layout
                    // and list view is the only step taken here.
                    @SuppressWarnings("unused")
                    EmbededContainer container = new EmbededContainer(
                            RecommendListActivity.this, l, listView,
                            ExchangeConstants.CONTAINER_LIST_COUNT);
                }
            }
        };

        // The request is made before the back listener is set, and the callback may arrive after
        // the user has already left.
        ExchangeDataService.requestDataAsyn(RecommendListActivity.this,
                dataListener);
        ((TextView) findViewById(R.id.back_imageview))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RecommendListActivity.this.finish();
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickCombiner.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobClickCombiner.onResume(this);
    }

}
