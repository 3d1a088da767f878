/*
 * Lists favorited articles from the app's private "diary" SQLite database and switches to a
 * placeholder image and empty adapter when there are none. Tapping an item opens Detail for that
 * article, passing the full id list of favorites. A long press asks for confirmation, then clears
 * the article's favorite flag in the database and calls refresh. refresh reloads the adapter and
 * repeats the same empty or non-empty switch that init does at construction.
 */
package com.draratia.android.diary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.draratia.android.diary.Diary;
import com.draratia.android.diary.R;
import com.draratia.android.diary.activity.Detail;
import com.draratia.android.diary.adapter.EmptyAdapter;
import com.draratia.android.diary.adapter.FavoriteAdapter;

/**
 * The context must be an Activity, because item clicks cast it to start Detail for a result.
 */
public class FavoriteView extends LinearLayout {
    private ListView favorite_list;
    private Context mContext = null;
    /**
     * Favorites are rows of this table with a favorite column; this view only ever writes 0 to it.
     */
    private static final String DATABASE_TABLE = "article";
    private static final String DATABASE_NAME = "diary";
    private FavoriteAdapter favorite_adapter;
    private EmptyAdapter empty_adapter;
    private ImageView centerImageView;

    public FavoriteView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public FavoriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Unfavorites rather than deletes: the row with the matching id keeps existing with favorite
     * set to 0. An unknown id updates nothing, errors are ignored, and the database is always
     * closed.
     */
    private void cancelItemFavorite(int id) {
        SQLiteDatabase db = null;
        try {
            db = mContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            ContentValues values = new ContentValues();
            values.put("favorite", 0);
            db.update(DATABASE_TABLE, values, "id=?", new String[] {
                Integer.toString(id)
            });
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as root, so the findViewById calls below search its new
        // children.
        inflater.inflate(R.layout.favorite, this);

        favorite_list = (ListView) findViewById(R.id.favorite_list);
        centerImageView = (ImageView) findViewById(R.id.fovoritecenterpic);

        favorite_adapter = new FavoriteAdapter(mContext);
        empty_adapter = new EmptyAdapter(mContext, mContext.getString(R.string.favorite));
        // Empty state: the placeholder adapter is attached and the list hidden behind the center
        // image; refresh repeats this branch, so the two must stay in step.
        if (favorite_adapter.isEmpty()) {
            favorite_list.setAdapter(empty_adapter);
            favorite_list.setVerticalScrollBarEnabled(false);
            centerImageView.setVisibility(VISIBLE);
            favorite_list.setVisibility(GONE);
        } else {
            centerImageView.setVisibility(GONE);
            favorite_list.setVisibility(VISIBLE);
            favorite_list.setAdapter(favorite_adapter);
            favorite_list.setVerticalScrollBarEnabled(true);
        }
        favorite_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Ignores taps while the empty adapter is attached, since its rows carry no
                // article id.
                if (!favorite_adapter.isEmpty()) {
                    int id = favorite_adapter.getId(position);
                    Intent intent = new Intent(mContext, Detail.class);
                    intent.putExtra("id", id);
                    intent.putExtra("navigator", false);
                    // The whole id list goes along with the tapped id so Detail gets every
                    // favorite, not just this one.
                    intent.putExtra("id_list", favorite_adapter.getIdList());
                    ((Activity) mContext).startActivityForResult(intent, Diary.DETAIL_REQUEST_CODE);
                }
            }
        });

        favorite_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
                boolean result = false;
                // Returns true, consuming the long press, whenever favorites exist, even if
                // position is past the end and no dialog opens.
                if (favorite_adapter != null && favorite_adapter.getCount() > 0) {
                    result = true;
                    if (position < favorite_adapter.getCount()) {
                        int id = favorite_adapter.getId(position);
                        showDeleteItemDialog(id);
                    }
                }
                return result;
            }
        });
    }

    /**
     * The negative button has no listener, so cancelling only closes the dialog and leaves the
     * favorite untouched.
     */
    private void showDeleteItemDialog(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.confirm_to_delete);
        builder.setMessage(R.string.confirm_to_delete_item);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The database is updated before refresh, so the reload no longer includes the
                // removed article.
                cancelItemFavorite(id);
                refresh();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Reloads the adapter through update before testing isEmpty, so the empty check sees the
     * reloaded data.
     */
    public void refresh() {
        favorite_adapter.update();
        favorite_adapter.notifyDataSetChanged();
        if (favorite_adapter.isEmpty()) {
            // The list's adapter is set again on every refresh; this is how it switches between
            // the placeholder and the real adapter.
            favorite_list.setAdapter(empty_adapter);
            favorite_list.setVerticalScrollBarEnabled(false);
            centerImageView.setVisibility(VISIBLE);
            favorite_list.setVisibility(GONE);
        } else {
            centerImageView.setVisibility(GONE);
            favorite_list.setVisibility(VISIBLE);
            favorite_list.setAdapter(favorite_adapter);
            favorite_list.setVerticalScrollBarEnabled(true);
        }
    }
}
