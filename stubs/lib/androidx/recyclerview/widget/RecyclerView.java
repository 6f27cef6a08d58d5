// Replacement for androidx.recyclerview's RecyclerView, written for this project: a ViewGroup
// that makes one holder per adapter item, binds it, and lays the items out in rows of the layout
// manager's columns with the item decorations' offsets; it scrolls vertically by dragging.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {

	public static final int NO_POSITION = -1;

	private Adapter<?> mAdapter;
	private LayoutManager mLayout;
	private final ArrayList<ItemDecoration> mDecorations = new ArrayList<>();
	/** One holder per item, in adapter order. */
	private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
	private final State mState = new State();
	private int mContentHeight;
	private final int mTouchSlop;
	private float mLastY;
	private boolean mDragging;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setLayoutManager(LayoutManager layout) {
		mLayout = layout;
		requestLayout();
	}

	public void addItemDecoration(ItemDecoration decor) {
		mDecorations.add(decor);
		requestLayout();
	}

	public int getItemDecorationCount() {
		return mDecorations.size();
	}

	public void removeItemDecorationAt(int index) {
		mDecorations.remove(index);
		requestLayout();
	}

	/** Drops the holders of the old adapter and makes and binds those of the new one. */
	public void setAdapter(Adapter<?> adapter) {
		if (mAdapter != null) mAdapter.mOwner = null;
		removeHolders(0);
		mAdapter = adapter;
		if (adapter != null) adapter.mOwner = this;
		dataChanged();
	}

	public int getChildAdapterPosition(View child) {
		for (ViewHolder h : mHolders) {
			if (h.itemView == child) return h.mPosition;
		}
		return NO_POSITION;
	}

	private void removeHolders(int from) {
		while (mHolders.size() > from) {
			ViewHolder h = mHolders.remove(mHolders.size() - 1);
			h.mPosition = NO_POSITION;
			removeView(h.itemView);
		}
	}

	/** Rebinds every item, reusing the holders already made, and lays them out again. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void dataChanged() {
		int count = mAdapter == null ? 0 : mAdapter.getItemCount();
		removeHolders(count);
		for (int i = 0; i < count; i++) {
			ViewHolder h;
			if (i < mHolders.size()) {
				h = mHolders.get(i);
			} else {
				h = mAdapter.onCreateViewHolder(this, 0);
				mHolders.add(h);
				addView(h.itemView);
			}
			h.mPosition = i;
			((Adapter) mAdapter).onBindViewHolder(h, i);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
				? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthSpec);
		int spans = mLayout == null ? 1 : mLayout.getSpanCount();
		int cellW = Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / spans);
		int y = getPaddingTop();
		int rowH = 0;
		Rect off = new Rect();
		Rect one = new Rect();
		for (int i = 0; i < mHolders.size(); i++) {
			ViewHolder h = mHolders.get(i);
			View v = h.itemView;
			int col = i % spans;
			if (col == 0 && i > 0) {
				y += rowH;
				rowH = 0;
			}
			off.setEmpty();
			for (ItemDecoration d : mDecorations) {
				one.setEmpty();
				d.getItemOffsets(one, v, this, mState);
				off.left += one.left;
				off.top += one.top;
				off.right += one.right;
				off.bottom += one.bottom;
			}
			LayoutParams lp = v.getLayoutParams();
			int cw = Math.max(0, cellW - off.left - off.right);
			v.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), 0, lp.width),
					getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));
			h.mLeft = getPaddingLeft() + col * cellW + off.left;
			h.mTop = y + off.top;
			rowH = Math.max(rowH, off.top + v.getMeasuredHeight() + off.bottom);
		}
		mContentHeight = y + rowH + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(mContentHeight, heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (ViewHolder h : mHolders) {
			View v = h.itemView;
			v.layout(h.mLeft, h.mTop, h.mLeft + v.getMeasuredWidth(), h.mTop + v.getMeasuredHeight());
		}
		scrollTo(0, clampScroll(getScrollY()));
	}

	private int clampScroll(int y) {
		return Math.max(0, Math.min(y, mContentHeight - getHeight()));
	}

	/** A vertical drag past the touch slop scrolls the grid instead of reaching the items. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastY = e.getY();
			mDragging = false;
		} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging
				&& Math.abs(e.getY() - mLastY) > mTouchSlop && mContentHeight > getHeight()) {
			mDragging = true;
			mLastY = e.getY();
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
			scrollTo(0, clampScroll(getScrollY() + (int) (mLastY - e.getY())));
		} else if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
			mDragging = false;
		}
		mLastY = e.getY();
		return true;
	}

	public abstract static class Adapter<VH extends ViewHolder> {

		RecyclerView mOwner;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (mOwner != null) mOwner.dataChanged();
		}
	}

	public abstract static class ViewHolder {

		public final View itemView;
		int mPosition = NO_POSITION;
		int mLeft;
		int mTop;

		public ViewHolder(View itemView) {
			if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
			this.itemView = itemView;
		}

		/** The item's position in the adapter, or NO_POSITION once it is no longer shown. */
		public final int getBindingAdapterPosition() {
			return mPosition;
		}
	}

	/** Gives each item's offsets (margins around it); the default gives none. */
	public abstract static class ItemDecoration {

		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
			outRect.set(0, 0, 0, 0);
		}
	}

	/** Handed to item decorations; nothing here reads it. */
	public static class State {
	}

	/** How items are placed; GridLayoutManager gives the number of columns. */
	public abstract static class LayoutManager {

		int getSpanCount() {
			return 1;
		}
	}
}
