/*
 * Builds a vertical list of card-like rows from a list of maps, one row per map.
 * setListBackgroundPicture and setShowSideGoPic store the look. setListDataAndEvent wraps the data
 * in the inner adapter, and bindData builds every row at once, replacing any earlier rows. Each
 * row is a RelativeLayout holding a styled name, an optional avatar decoded from bytes, and an
 * optional right-aligned arrow image. Rows are never recycled. Each row gets its list index as its
 * id and the one shared click listener, so the listener can tell rows apart with getId().
 */
package com.draratia.android.common.ui.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.UIUtils;

import java.util.List;
import java.util.Map;

/**
 * 用于创建圆角矩形列表的控件
 */
public class ShowListLinearLayout extends LinearLayout {
	public static final String KEY_HEAD_IMAGE = "head_image";
	public static final String KEY_NAME_BRIGHT = "name_bright";
	public static final String KEY_NAME = "name";
	public static final String KEY_NAME_DETAIL = "name_detail";

	/**
	 * Given in dp; init converts it to pixels once, so every later use is in pixels.
	 */
	private float mLeftPadding = 10;
	private float mRightPadding = 10;// 设置右边填空，用来调整右边箭头位置
	private View.OnClickListener onClickListener = null;
	private RoundRectangleListAdapter adapter;
	private Context context;
	private Drawable headDrawable;
	/**
	 * A resource id, not a drawable: every middle row loads its own drawable from it, while the
	 * head and end drawables are loaded once.
	 */
	private int centerId;
	private Drawable endDrawable;

	private int sideGoDrawableId;
	private boolean showSideGoPic = false;

	public ShowListLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ShowListLinearLayout(Context context) {
		super(context);
		this.context = context;
		// Only this code-built variant fills the parent width; from XML the size comes from the
		// attributes.
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		init();
	}

	private void bindData() {
		// adapter must already be set, which setAdapter guarantees by assigning it just before
		// calling this.
		int c = adapter.getCount();
		// Clearing first makes a second call replace the rows instead of appending to them.
		this.removeAllViews();
		for (int i = 0; i < c; i++) {
			View v = adapter.getView(i, null, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			v.setLayoutParams(params);
			// The id equals the position, so a click on the third row hands the listener a view
			// whose getId() is 2.
			v.setId(i);
			v.setOnClickListener(this.onClickListener);
			this.addView(v, i);
		}
	}

	private void init() {
		this.setOrientation(VERTICAL);
		// 因为UI传过来的是dp，所以换算
		mLeftPadding = UIUtils.dip2Px(context, mLeftPadding);
	}

	private void setAdapter(RoundRectangleListAdapter adapter) {
		this.adapter = adapter;
		bindData();
	}

	private void setListData(List<Map<String, Object>> listData) {
		adapter = new RoundRectangleListAdapter(this.context, listData);
		setAdapter(adapter);
	}

	public boolean isShowSideGoPic() {
		return showSideGoPic;
	}

	public void setListBackgroundPicture(int headId, int centerId,
			int endDrawableId, int sideGoDrawableId) {
		// Both drawables are fetched now, so this must run before setListDataAndEvent builds the
		// rows.
		headDrawable = context.getResources().getDrawable(headId);
		this.centerId = centerId;
		endDrawable = context.getResources().getDrawable(endDrawableId);
		this.sideGoDrawableId = sideGoDrawableId;
	}

	/**
	 * Rows are built right away, so backgrounds and setShowSideGoPic must already be set. Later
	 * changes only show after this is called again.
	 */
	public void setListDataAndEvent(List<Map<String, Object>> listData,
			View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		setListData(listData);
	}

	/**
	 * 是否显示>
	 * 
	 * @param showSideGoPic
	 */
	public void setShowSideGoPic(boolean showSideGoPic) {
		this.showSideGoPic = showSideGoPic;
	}

	/**
	 * Adapter代表要显示的列表数据
	 * 
	 */
	private class RoundRectangleListAdapter extends BaseAdapter {
		private List<Map<String, Object>> data = null;
		private Context context;

		public RoundRectangleListAdapter(Context context,
				List<Map<String, Object>> obj) {
			data = obj;
			this.context = context;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout layout = new RelativeLayout(context);
			// The head check comes first, so a single row gets the head background. Three rows get
			// head, center and end.
			if (position == 0) {
				layout.setBackgroundDrawable(headDrawable);
			} else if (position == data.size() - 1) {
				layout.setBackgroundDrawable(endDrawable);
			} else {

				layout.setBackgroundDrawable(context.getResources()
						.getDrawable(centerId));
			}

			// These side paddings are raw pixels, not dp.
			layout.setPadding(3, 0, 3, 0);
			TextView tv = new TextView(context);
			// 按照名字显示红色
			String nameBright = (String) data.get(position).get(
					KEY_NAME_BRIGHT);

			// Only the text "true", in any case, turns the name red; a missing key or any other
			// text gives black. The value must be a String, or the cast throws.
			if (null != nameBright && "true".equalsIgnoreCase(nameBright)) {
				tv.setTextColor(Color.RED);
			} else {
				tv.setTextColor(Color.BLACK);
			}

			tv.setTextSize(18);
			tv.setPadding((int) mLeftPadding, 0, 10, 0);

			// With name "Tom" and detail "3" the shown text becomes "Tom (3)".
			String name = (String) data.get(position).get(KEY_NAME);
			String nameDetail = (String) data.get(position).get(KEY_NAME_DETAIL);
			if (!StringUtils.isEmpty(nameDetail)) {
				name = name + " (" + nameDetail + ")";
			}
			SpannableStringBuilder style = new SpannableStringBuilder(name);

			// The red 14px range spans from the first '(' to the first ')' after it, brackets
			// included; without such a pair the text stays plain.
			int begin = name.indexOf("(");
			// For "Tom (3)", begin is 4 and end is 6, so the spans cover 4 to 7, which is "(3)".
			int end = name.indexOf(")", begin);
			// Bold and black cover the whole text; the red span added below then takes over inside
			// the bracket range.
			style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
					style.length(),
					android.text.Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			style.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
					style.length(), android.text.Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			if (begin >= 0 && end > begin) {
				style.setSpan(new ForegroundColorSpan(Color.RED), begin,
						end + 1, android.text.Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				// Without the dip flag this size is 14 pixels, while setTextSize(18) is in sp.
				style.setSpan(new AbsoluteSizeSpan(14), begin, end + 1,
						android.text.Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			tv.setTextSize(18);
			tv.setPadding((int) mLeftPadding, 0, 10, 0);
			tv.setText(style);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.addView(tv);

			// 头像
			byte[] headImage = (byte[]) data.get(position).get(KEY_HEAD_IMAGE);
			if (null != headImage) {
				// If the bytes cannot be decoded, decodeByteArray returns null and getWidth
				// throws. The catch then leaves the row without an avatar and with its text
				// unshifted.
				try {
					ImageView imageView = new ImageView(context);
					Bitmap tmpBitmap = BitmapFactory.decodeByteArray(
							headImage, 0, headImage.length);
					int width = tmpBitmap.getWidth();
					int height = tmpBitmap.getHeight();
					float scaleWidth = UIUtils.dip2Px(context, 28f);
					float scaleHeight = UIUtils.dip2Px(context, 28f);
					// 缩放图片
					Matrix matrix = new Matrix();
					// 设置图片缩放的比例
					matrix.postScale(scaleWidth / width, scaleHeight / height);
					Bitmap bitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, width,
							height, matrix, true);

					imageView.setImageBitmap(bitmap);
					imageView.setScaleType(ImageView.ScaleType.CENTER);
					imageView.setPadding((int) mLeftPadding, 0, 0, 0);
					// With no layout rules, the image and the text both sit at the row's top-left,
					// which is why the text is pushed right below.
					layout.addView(imageView);

					//文字向右平移，让出头像位置
					int[] paddingLeft = new int[4];
					// With mLeftPadding 20px and a 56px-wide avatar, the text's left padding
					// becomes 20 + 56 + 15 = 91.
					paddingLeft[0] = tv.getPaddingLeft()
							+ bitmap.getWidth()
							+ (((int) mLeftPadding) * 3 / 4);
					paddingLeft[1] = tv.getPaddingTop();
					paddingLeft[2] = tv.getPaddingRight();
					paddingLeft[3] = tv.getPaddingBottom();
					tv.setPadding(paddingLeft[0], paddingLeft[1],
							paddingLeft[2], paddingLeft[3]);
				} catch (Exception e) {
				}

			}

			// The arrow is pinned to the row's right edge. Its right gap is mRightPadding, and 8px
			// top and 5px bottom padding nudge it vertically.
			if (isShowSideGoPic()) {
				ImageView imageView = new ImageView(context);
				imageView.setImageResource(sideGoDrawableId);
				android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
						new LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imageView.setLayoutParams(params);
				// 填补空白
				imageView.setPadding(0, 8, (int) mRightPadding, 5);
				layout.addView(imageView);
			}

			return layout;
		}

	}

}
