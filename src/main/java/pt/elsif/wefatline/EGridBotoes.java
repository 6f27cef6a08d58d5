/*
 * Shows a grid of square buttons, each built from one record (a code, two texts, a bitmap key and
 * a tag) plus an optional bitmap looked up by that key. Callers add records and bitmaps, then
 * E_SetButtonWidth_Height or setPercentScreenSize works out the column count and button size from
 * the screen width and installs the layout manager, the spacing decoration and, if there are
 * records, a fresh adapter. The adapter reads mRecs, mBitmaps, the gravities and the layout type
 * from this view each time it binds, and nothing here notifies it of changes. Clicks reach onClick
 * through the adapter's listener; long clicks go from each view holder straight to onLongClick.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class EGridBotoes extends RecyclerView {
    /**
     * Pixel size given to every item view in onCreateViewHolder; E_SetButtonWidth_Height fills it
     * in, and the height is always set equal to the width.
     */
    private double mButWidth = -1;
    private double mButHeight = -1;
    /**
     * Requested sizes before conversion to pixels; the getters return these, and
     * setPercentScreenSize feeds them back in to recompute the grid.
     */
    private int mButWidth_int = 0;
    private int mButHeight_int = 0;
    private int mGrav_tvText1 = Gravity.CENTER_HORIZONTAL;
    private int mGrav_tvText2 = Gravity.RIGHT;
    private Context mctx;
    /**
     * Any value other than EGridBotoes_CenterImg2TxBelow inflates the full-image layout.
     */
    private int mLayoutType = EGridBotoes_CenterImg2TxBelow;
    private ArrayList<EGridBotoes_Rec> mRecs = new ArrayList<EGridBotoes_Rec>();
    /**
     * Keyed by the record's bitmap key; E_ClearBitmaps recycles every bitmap stored here, so
     * callers must not draw one after clearing.
     */
    private HashMap<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
    private onItemClickListener onClick;
    private onLongItemClickListener onLongClick = null;
    /**
     * Fraction of the screen width the grid takes; 1 means the full width.
     */
    private double mPercentScreenSize = 1;

    public static int EGridBotoes_CenterImg2TxBelow = 1;
    public static int EGridBotoes_FullImg_1TxBelow_1TxAbove = 2;

    public EGridBotoes(Context context) {
        super(context);
        mctx = context;
        Init();
    }

    public EGridBotoes(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mctx = context;
        Init();
    }

    public EGridBotoes(Context context, AttributeSet attributeSet, int styleDef) {
        super(context, attributeSet, styleDef);
        mctx = context;
    }

    public void setLayoutType(int aType) {
        mLayoutType = aType;
    }

    public int E_GetButWidth() {
        return mButWidth_int;
    }

    public int E_GetButHeight() {
        return mButHeight_int;
    }

    public EGridBotoes_Rec E_getRecord(int idx) {
        return mRecs.get(idx);
    }

    public void E_setGravitytvBelow(int gravity) {
        mGrav_tvText1 = gravity;
    }

    public int E_getGravitytvBelow() {
        return mGrav_tvText1;
    }

    public void E_setGravitytvBelow2(int gravity) {
        mGrav_tvText2 = gravity;
    }

    public int E_getGravitytvBelow2() {
        return mGrav_tvText2;
    }

    /**
     * Short form with an empty second text and a null tag; nothing appears until an adapter is set
     * or the items are rebound.
     */
    public void E_AddRecord(String aCodigo, String aDescricao, String aBitmapKey) {
        E_AddRecord(aCodigo, aDescricao, "", aBitmapKey, null);
    }

    public void E_AddRecord(String aCodigo, String aDescricao, String aDescricao2, String aBitmapKey, Object aTag) {
        mRecs.add(new EGridBotoes_Rec(aCodigo, aDescricao, aDescricao2, aBitmapKey, aTag));
    }

    public void E_AddBitmap(String aBitmapKey, Bitmap aBitmap) {
        mBitmaps.put(aBitmapKey, aBitmap);
    }

    /**
     * Recycles each non-null bitmap before emptying the map; a bound ImageView still showing one
     * of them must be rebound before it draws again.
     */
    public void E_ClearBitmaps() {
        for (String aKey : mBitmaps.keySet()) {
            if (mBitmaps.get(aKey) != null) {
                mBitmaps.get(aKey).recycle();
            }
        }
        mBitmaps.clear();
    }

    public void E_ClearRecords() {
        mRecs.clear();
    }

    /**
     * Clears the flag on every record first, so with aValue true every record whose code matches
     * ends up selected and all others do not; with false all are cleared. A record with a null
     * code throws here. Only the data changes; the bold text shows after rebinding.
     */
    public void E_SetSelected(String aCodigo, boolean aValue) {
        for (int k=0; k<mRecs.size(); k++) {
            mRecs.get(k).E_SetSelected(false);
            if (mRecs.get(k).getCodigo().equals(aCodigo)) {
                mRecs.get(k).E_SetSelected(aValue);
            }
        }
    }

    public int getBitmapCount() {
        return mBitmaps.size();
    }

    public int getRecordCount() {
        return mRecs.size();
    }

    /**
     * -1 makes E_SetButtonWidth_Height use MainMod.config_TamanhoTouch for both sides.
     */
    private void Init() {
        E_SetButtonWidth_Height(-1, -1);
    }

    public interface onLongItemClickListener {
        void onLongItemClick(int position, String aCodigo, String aDescricao, String aBitmapKey);
    }

    public void E_setOnLongClickListener(onLongItemClickListener aEvent) {
        onLongClick = aEvent;
    }

    /**
     * Re-runs the sizing with the stored unconverted sizes so the column count follows the new
     * fraction.
     */
    public void setPercentScreenSize(double percentScreenSize) {
        mPercentScreenSize = percentScreenSize;
        E_SetButtonWidth_Height(E_GetButWidth(), E_GetButHeight());
    }

    public double getPercentScreenSize() {
        return mPercentScreenSize;
    }

    public interface onItemClickListener {
        void onItemClick(int position, String aCodigo, String aDescricao, String aBitmapKey);
    }

    public void E_setOnClickListener(onItemClickListener aEvent) {
        onClick = aEvent;
    }

    /**
     * Only the width drives the layout; the height argument is stored for E_GetButHeight but the
     * buttons stay square. Example at full width, assuming the conversions give 200 px per button
     * and 4 px spacing on a 1080 px screen: cols = floor(1080/204) = 5, leftover = (1080 - (5*200
     * + 6*4))/5 = 11.2, so each button is 211.2 px.
     */
    public void E_SetButtonWidth_Height(int aButSizeWidth, int aButSizeHeight) {
        if (aButSizeWidth == -1) {
            aButSizeWidth = MainMod.config_TamanhoTouch;
        }
        if (aButSizeHeight == -1) {
            aButSizeHeight = MainMod.config_TamanhoTouch;
        }

        mButWidth_int = aButSizeWidth;
        mButHeight_int = aButSizeHeight;

        double aCalcSize = Funcoes.sp_to_pixel(mctx, aButSizeWidth);
        double aGridSpacing = Funcoes.sp_to_pixel(mctx, 2.0F);

        double screenWidth = mctx.getResources().getDisplayMetrics().widthPixels;
        screenWidth = screenWidth * mPercentScreenSize;
        // A button wider than the available width still gives one column: with 300 px available, a
        // 400 px button and 4 px spacing, cols clamps to 1 and the leftover is (300 - 408)/1 =
        // -108, shrinking the button to 292 px.
        int aCols = (int)Math.floor(screenWidth / (aCalcSize + aGridSpacing));
        if (aCols < 1) {
            aCols = 1;
        }
        double colsAjustSize = (screenWidth - (aCols * aCalcSize + ((aCols+1)*aGridSpacing))) / (double)aCols;
        // The per-column leftover is scaled by mPercentScreenSize a second time, after it was
        // already computed from the scaled width.
        double finalAjustSize = colsAjustSize * mPercentScreenSize;
        mButWidth = aCalcSize + finalAjustSize;
        mButHeight = mButWidth;

        GridLayoutManager aGLayout = new GridLayoutManager(mctx, aCols);
        // Removes the decoration at index 0 so repeated calls do not pile up spacing; this relies
        // on the spacing decoration being the only one attached.
        if (getItemDecorationCount() > 0) {
            removeItemDecorationAt(0);
        }
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(aCols, (int)aGridSpacing , true);
        setLayoutManager(aGLayout);
        addItemDecoration(itemDecoration);
        // A new adapter is needed so existing item views are recreated with the new size; with no
        // records the caller must call E_SetAdapter later.
        if (mRecs.size() > 0) {
            E_SetAdapter();
        }
    }

    /**
     * Sums the left and right padding of this view and of every ViewGroup above it, stopping at
     * the first parent that is not a ViewGroup.
     */
    private double somaPaddings() {
        double alturaGroup = getPaddingLeft() + getPaddingRight();
        ViewParent aParent = getParent();
        while (aParent instanceof ViewGroup) {
            alturaGroup += ((ViewGroup) aParent).getPaddingLeft() + ((ViewGroup) aParent).getPaddingRight();
            aParent = aParent.getParent();
        }
        return alturaGroup;
    }

    /**
     * Each call builds a new adapter, so every item view is created again; the click handler maps
     * the adapter position back to mRecs.
     */
    public void E_SetAdapter() {
        gridAdapter customItemAdapter = new gridAdapter(mctx);
        customItemAdapter.setClickListener(new gridAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (onClick != null) {
                    onClick.onItemClick(position, mRecs.get(position).getCodigo(), mRecs.get(position).getDescricao(), mRecs.get(position).getBitmapKey());
                }
            }
        });
        setAdapter(customItemAdapter);
    }

    public void E_DisconnectAdapter() {
        setAdapter(null);
    }

    /**
     * Splits the spacing between neighbouring cells so every gap comes to the full spacing.
     * Example with 3 columns, spacing 4 and includeEdge: left/right come to 4/1, 3/2 and 2/4 by
     * integer division, giving outer edges of 4 and inner gaps of 1+3 and 2+2.
     */
    private class GridSpacingItemDecoration extends ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing while every item gets bottom spacing, so
                // each vertical gap appears once.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    private class gridAdapter extends RecyclerView.Adapter<gridAdapter.ViewHolder> {

        private LayoutInflater mInflater;
        private ItemClickListener mClickListener;
        private ItemLongClickListener mLongClickListener;

        gridAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {//layout which we have created for custom view
            View view;
            if (mLayoutType == EGridBotoes_CenterImg2TxBelow) {
                view = mInflater.inflate(R.layout.egridbotoes_centerimg_2txbellow, parent, false);
            } else {
                view = mInflater.inflate(R.layout.egridbotoes_fullimg_1txbelow_1txabove, parent, false);
            }

            view.setLayoutParams(new LinearLayout.LayoutParams((int)mButWidth, (int)mButHeight));

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String aText1 = mRecs.get(position).getDescricao();
            String aText2 = mRecs.get(position).getDescricao2();

            holder.tvText1.setText(aText1);
            holder.tvText1.setGravity(mGrav_tvText1);

            holder.tvText2.setText(aText2);
            holder.tvText2.setGravity(mGrav_tvText2);

            // Holders are reused, so both branches set the style: a view that was bold for a
            // selected record must be reset to normal for an unselected one.
            if (mRecs.get(position).E_GetSelected() == true) {
                Typeface tf = holder.tvText1.getTypeface();
                holder.tvText1.setTypeface(tf, Typeface.BOLD);
                holder.tvText2.setTypeface(tf, Typeface.BOLD);
            } else {
                // Typeface.create with NORMAL derives a non-bold face from the current one, which
                // may still be bold from a previous bind.
                Typeface tf = Typeface.create(holder.tvText1.getTypeface(), Typeface.NORMAL);
                holder.tvText1.setTypeface(tf, Typeface.NORMAL);
                holder.tvText2.setTypeface(tf, Typeface.NORMAL);
            }

            String aBitmapKey = mRecs.get(position).getBitmapKey();
            // A null key hides the image entirely; a key missing from the map keeps the space but
            // shows no image.
            if (aBitmapKey != null) {
                holder.imgView.setVisibility(View.VISIBLE);
                if (mBitmaps.containsKey(aBitmapKey)) {
                    holder.imgView.setImageBitmap(mBitmaps.get(aBitmapKey));
                } else {
                    holder.imgView.setImageDrawable(null);
                }
            } else {
                holder.imgView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mRecs.size();
        }

        public interface ItemClickListener {
            void onItemClick(View view, int position);
        }

        public interface ItemLongClickListener {
            void onItemLongClick(View view, int position);
        }

        /**
         * Each item view uses its holder as both click and long-click listener.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            ETextView tvText1;
            ETextView tvText2;
            ERoundImageView imgView;

            ViewHolder(View itemView) {
                super(itemView);
                tvText1 = itemView.findViewById(R.id.tvText1);
                tvText2 = itemView.findViewById((R.id.tvText2));
                imgView = itemView.findViewById(R.id.imgView);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    // The position is NO_POSITION when the item is being removed or is not bound;
                    // such clicks are ignored.
                    int aPosition = getBindingAdapterPosition();
                    if (aPosition != RecyclerView.NO_POSITION) {
                        mClickListener.onItemClick(view, aPosition);
                    }
                }
            }

            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press so no ordinary click follows; false lets
                // the normal click run on release.
                if (onLongClick != null) {
                    int aPosition = getBindingAdapterPosition();
                    if (aPosition != RecyclerView.NO_POSITION) {
                        onLongClick.onLongItemClick(aPosition, mRecs.get(aPosition).getCodigo(), mRecs.get(aPosition).getDescricao(), mRecs.get(aPosition).getBitmapKey());
                        return true;
                    }
                }
                return false;
            }
        }

        void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }
    }
}
