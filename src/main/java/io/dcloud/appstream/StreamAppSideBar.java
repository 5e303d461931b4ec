package io.dcloud.appstream;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;

/**
 * Slide-out menu of a running stream app: a panel on the right edge of the activity, opened by a swipe
 * from that edge or by showMenu, closed by a touch outside it, the back key or hideMenu. It shows the
 * app's name and an exit item that closes the app.
 */
public class StreamAppSideBar {
	private final Activity mActivity;
	private final FrameLayout mRoot;
	private final LinearLayout mPanel;
	private final TextView mTitle;
	private IApp mApp;
	private boolean mOpen = false;
	private int mVisibility = View.VISIBLE;
	private float mDownX = -1;

	public StreamAppSideBar(Activity activity) {
		mActivity = activity;
		float density = activity.getResources().getDisplayMetrics().density;
		mRoot = new FrameLayout(activity);
		mRoot.setBackgroundColor(0x66000000);
		mRoot.setVisibility(View.GONE);
		mPanel = new LinearLayout(activity);
		mPanel.setOrientation(LinearLayout.VERTICAL);
		mPanel.setBackgroundColor(Color.WHITE);
		mRoot.addView(mPanel, new FrameLayout.LayoutParams((int) (240 * density), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
		mTitle = addItem(null);
		addItem("退出").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
				if (mApp != null) {
					EntryProxy.getInstnace().getCoreHandler().dispatchEvent(IMgr.MgrType.WindowMgr, 20, mApp.obtainAppId());
				}
			}
		});
	}

	private TextView addItem(String text) {
		TextView item = new TextView(mActivity);
		item.setText(text);
		item.setTextColor(Color.DKGRAY);
		item.setTextSize(16);
		item.setPadding(40, 30, 40, 30);
		mPanel.addView(item);
		return item;
	}

	public void setApp(IApp app) {
		mApp = app;
		mTitle.setText(app == null ? null : app.obtainAppName());
	}

	/** Adds the bar over the given container, or over the activity's content when it is null. */
	public void attachToContainer(ViewGroup container) {
		if (container == null) {
			container = (ViewGroup) mActivity.findViewById(android.R.id.content);
		}
		container.addView(mRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isOpen() {
		return mOpen;
	}

	private void open() {
		if (mVisibility == View.VISIBLE) {
			mOpen = true;
			mRoot.setVisibility(View.VISIBLE);
		}
	}

	public void close() {
		mOpen = false;
		mRoot.setVisibility(View.GONE);
	}

	/** VISIBLE allows the bar; GONE or INVISIBLE closes it and stops the edge swipe. */
	public void setVisibility(int visibility) {
		mVisibility = visibility;
		if (visibility != View.VISIBLE) {
			close();
		}
	}

	/** Opens the panel, its top at {@code top} px, sliding in over {@code time} ms. */
	public void showMenu(String top, String time, IWebview webview, String indexAnimation) {
		if (mApp == null && webview != null) {
			setApp(webview.obtainApp());
		}
		try {
			mPanel.setY(Float.parseFloat(top));
		} catch (Exception e) {
			mPanel.setY(0);
		}
		open();
		long duration = 0;
		try {
			duration = Long.parseLong(time);
		} catch (Exception e) {
		}
		mPanel.setTranslationX(mPanel.getLayoutParams().width);
		mPanel.animate().translationX(0).setDuration(duration).start();
	}

	public void hideMenu() {
		close();
	}

	/** A swipe to the left from the right edge opens the bar; a touch beside the open panel closes it. */
	public void handleTouchEvent(MotionEvent ev) {
		int width = mActivity.getResources().getDisplayMetrics().widthPixels;
		float edge = 20 * mActivity.getResources().getDisplayMetrics().density;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (mOpen && ev.getX() < width - mPanel.getLayoutParams().width) {
					close();
				}
				mDownX = !mOpen && ev.getX() > width - edge ? ev.getX() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDownX >= 0 && mDownX - ev.getX() > 2 * edge) {
					mDownX = -1;
					open();
				}
				break;
			default:
				mDownX = -1;
		}
	}

	/** Closes an open bar; true if the back press was used for that. */
	public boolean handleBackPressed() {
		if (mOpen) {
			close();
			return true;
		}
		return false;
	}

	public void release() {
		close();
		if (mRoot.getParent() instanceof ViewGroup) {
			((ViewGroup) mRoot.getParent()).removeView(mRoot);
		}
		mApp = null;
	}
}
