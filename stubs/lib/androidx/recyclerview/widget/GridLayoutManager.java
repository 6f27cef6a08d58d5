// Replacement for androidx.recyclerview's GridLayoutManager, written for this project: the
// number of columns of the RecyclerView's vertical grid.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

	private final int mSpanCount;

	public GridLayoutManager(Context context, int spanCount) {
		if (spanCount < 1) throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
		mSpanCount = spanCount;
	}

	@Override
	int getSpanCount() {
		return mSpanCount;
	}
}
