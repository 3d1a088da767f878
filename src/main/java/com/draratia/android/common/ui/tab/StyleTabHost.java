/*
 * Draws a whole tab bar by hand on one ImageView. onDraw paints a dark gray strip and then, for
 * each added tab, an icon and a centered label, with a translucent rounded box behind the active
 * tab and a badge where a message is set. A touch picks the tab from its x position, shows that
 * tab's view and hides the others, notifies the GroupListener, and redraws. setActiveTab,
 * setMessage and setTabName only change what is drawn; they neither switch views nor notify the
 * listener.
 */
package com.draratia.android.common.ui.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.draratia.android.common.ui.group.GroupListener;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.UIUtils;

import java.util.ArrayList;

public class StyleTabHost extends ImageView {
	/**
	 * Stays -1 until setNewMessageIcon is called. It must be set before any tab gets a message,
	 * because onDraw decodes this id for the badge.
	 */
	private int mNewMessageIcon = -1;
	private final ArrayList<StyleTab> mTabs = new ArrayList<StyleTab>();
	private final Paint mPaint = new Paint();
	private final Paint mActiveTextPaint = new Paint();
	private final Paint mInactiveTextPaint = new Paint();
	private int mActiveTab;
	private GroupListener mViewChangeListener;

	public StyleTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.YELLOW);
		mPaint.setAntiAlias(true);

		mActiveTextPaint.setTextAlign(Paint.Align.CENTER);
		mActiveTextPaint.setTextSize(UIUtils.dip2Px(getContext(), 12));
		mActiveTextPaint.setColor(Color.WHITE);
		mActiveTextPaint.setAntiAlias(true);

		mInactiveTextPaint.setTextAlign(Paint.Align.CENTER);
		mInactiveTextPaint.setTextSize(UIUtils.dip2Px(getContext(), 12));
		mInactiveTextPaint.setColor(0xFF999999);
		mInactiveTextPaint.setAntiAlias(true);
		mActiveTab = 0;
	}

	public void addTab(StyleTab tab) {
		mTabs.add(tab);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect rect = new Rect();
		this.getDrawingRect(rect);
		// Integer division: a 480px-wide view with 4 tabs gives 120px per tab. With no tabs it
		// divides by 1.
		int tabWidth = rect.right / (mTabs.size() == 0 ? 1 : mTabs.size());
		canvas.drawColor(Color.BLACK);

		mPaint.setColor(0xFF434343);
		mPaint.setAntiAlias(true);
		canvas.drawLine(rect.left, rect.top + 1, rect.right, rect.top + 1,
				mPaint);

		int r = 46;
		// Paints 24 one-pixel rows whose gray fades from 46 down to 23, so the bar darkens toward
		// its lower part.
		for (int i = 0; i < 24; i++, r--) {
			mPaint.setARGB(0xFF, r, r, r);
			canvas.drawRect(rect.left, rect.top + i + 1, rect.right, rect.top
					+ i + 2, mPaint);

		}
		for (int index = 0; index < mTabs.size(); ++index) {
			StyleTab tab = mTabs.get(index);
			Bitmap iconActiveImage = BitmapFactory.decodeResource(
					getResources(), tab.getActiveIconId());
			Bitmap iconInactiveImage = BitmapFactory.decodeResource(
					getResources(), tab.getInactiveIconId());
			// Only the active icon's size is used, so both icons are centered as if they had this
			// width.
			int w = iconActiveImage.getWidth();
			int h = iconActiveImage.getHeight();

			Bitmap canvasBitmap = Bitmap.createBitmap(w, h,
					Bitmap.Config.ARGB_8888);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setAntiAlias(true);
			Canvas c = new Canvas();
			c.setBitmap(canvasBitmap);

			if (mActiveTab == index) {
				p.setShader(new LinearGradient(0, 0, w, h, Color.WHITE,
						0xFF54C7E1, Shader.TileMode.CLAMP));
			} else {
				p.setShader(new LinearGradient(0, 0, w, h, 0xFFA2A2A2,
						0xFF5F5F5F, Shader.TileMode.CLAMP));
			}
			c.drawRect(0, 0, w, h, p);

			// icon x position, centered in the tab
			int x = tabWidth * index + (tabWidth / 2 - w / 2);
			if (mActiveTab == index) {
				mPaint.setARGB(0x25, 0xff, 0xff, 0xff);
				mPaint.setAntiAlias(true);

				// A low-alpha white box inset 4px at left and top and 2px at right and bottom
				// marks the active tab.
				RectF r1 = new RectF(rect.left + tabWidth * index + 4,
						rect.top + 4, rect.left + tabWidth * (index + 1) - 2,
						rect.bottom - 2);
				canvas.drawRoundRect(r1, 5, 5, mPaint);

				canvas.drawBitmap(iconActiveImage, x, rect.top + 5, null);
				// The centered text paint puts the label's middle at the tab's center, with its
				// baseline 2px above the bottom.
				canvas.drawText(tab.getText(),
						tabWidth * index + tabWidth / 2, rect.bottom - 2,
						mActiveTextPaint);
			} else {
				canvas.drawBitmap(iconInactiveImage, x, rect.top + 5, null);
				canvas.drawText(tab.getText(),
						tabWidth * index + tabWidth / 2, rect.bottom - 2,
						mInactiveTextPaint);
			}
			if (!StringUtils.isEmpty(tab.getMessage())) {
				// The badge sits at 5/8 of the tab's width and one fifth of the view's height; for
				// tab 1 of 120px, x is 195.
				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(),
						mNewMessageIcon), tabWidth * index + tabWidth * 5 / 8,
						rect.bottom / 5, null);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Rect rect = new Rect();
		this.getDrawingRect(rect);
		float dis = rect.right / (mTabs.size() == 0 ? 1 : mTabs.size());
		float x = event.getX();
		// The cast drops the fraction, so this floors a non-negative x. For example, 250 / 120 =
		// 2.08 gives tab 2. A touch past either end, or in the pixels left over by the integer
		// split, takes the nearest tab.
		x = x / dis;
		// Clamping keeps the index in range. With no tabs, min gives -1 and max raises it back to
		// 0.
		mActiveTab = Math.max(0, Math.min(mTabs.size() - 1, (int) x));
		if (mViewChangeListener != null) {
			mViewChangeListener.sendVisibleId(mActiveTab);
		}
		// Every tab's view must be non-null. Only the chosen one stays visible, and GONE also
		// frees the others' layout space.
		for (int i = 0; i < mTabs.size(); i++) {
			StyleTab tabIns = mTabs.get(i);
			View v = tabIns.getView();
			if (i == mActiveTab) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
		invalidate();
		// The action is not checked, so a down, each move and an up all reselect; dragging across
		// the bar switches tabs as the finger moves.
		return super.onTouchEvent(event);
	}

	public void setActiveTab(int tab) {
		// No bounds check: an index outside 0 to size-1 leaves no tab drawn as active.
		mActiveTab = tab;
		invalidate();
	}

	public void setListener(GroupListener vcl) {
		this.mViewChangeListener = vcl;
	}

	public void setMessage(int index, String str) {
		// An index past the end is ignored, but the bar is redrawn anyway.
		if (index < mTabs.size()) {
			mTabs.get(index).setMessage(str);
		}
		invalidate();
	}

	public void setNewMessageIcon(int iconId) {
		mNewMessageIcon = iconId;
	}

	/**
	 * Unlike setMessage, this redraws only when the index is valid.
	 */
	public void setTabName(String name, int index) {
		if (index < mTabs.size()) {
			mTabs.get(index).mText = name;
			invalidate();
		}
	}
}
