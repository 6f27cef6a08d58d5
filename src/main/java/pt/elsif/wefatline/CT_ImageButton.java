/*
 * A LinearLayout holding one ImageView that acts as an image button with normal, pressed and
 * disabled bitmaps. After construction, e_InitCtrl must be called once. It creates the ImageView,
 * sets a pressed/normal state drawable, and wires the click and long-click handlers. Those
 * handlers pass the stored key and caption to whichever listeners were set. setEnabled switches
 * between the state drawable and the disabled bitmap, so it depends on e_InitCtrl having run.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CT_ImageButton extends LinearLayout
{
    public interface OnImageClickListener
    {
        void onImageClick(String codigo, String param);
    }

    OnImageClickListener onImageClick = null;

    public interface onImageLongClickListener
    {
        void onImageLongClick(View view, String codigo, String param);
    }

    onImageLongClickListener onImageLongClick = null;

    private String mKey = "";
    private String mCaption = "";
    public Bitmap mPic_nor = null;
    public Bitmap mPic_dw = null;
    public Bitmap mPic_dis = null;

    private Context mctx;
    private StateListDrawable states = new StateListDrawable();
    private ImageView mImgView;
    private int mMaxWidth = 0;
    private int mMaxHeight = 0;

    /**
     * Self reference set in Init, through which the anonymous handlers reach the listener fields.
     */
    private CT_ImageButton thisInstance;

    public CT_ImageButton(Context context)
    {
        super(context);
        Init(context);
    }

    public CT_ImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Init(context);
    }

    public void setOnImageClickListener(OnImageClickListener listener)
    {
        onImageClick = listener;
    }

    public void setOnImageLongClickListener(onImageLongClickListener listener)
    {
        onImageLongClick = listener;
    }

    /**
     * mImgView is created in e_InitCtrl, so calling this earlier throws NullPointerException.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        if (enabled)
        {
            mImgView.setImageDrawable(states);
        }
        else
        {
            // Disabling replaces the whole drawable with mPic_dis, and enabling restores the state
            // list, so pressed feedback returns only when enabled.
            mImgView.setImageBitmap(mPic_dis);
        }
    }

    public void e_InitCtrl(String mKey, String mCaption, Bitmap p_pic_nor, Bitmap p_pic_dw, Bitmap p_pic_dis, int p_MaxWidth, int p_MaxHeight)
    {
        this.mKey = mKey;
        this.mCaption = mCaption;

        mPic_nor = p_pic_nor;
        mPic_dw = p_pic_dw;
        mPic_dis = p_pic_dis;

        this.mMaxHeight = p_MaxHeight;
        this.mMaxWidth = p_MaxWidth;

        // The minimum size equals the maximum image size, so the layout reserves the full image
        // box; the 128 by 128 defaults from Init are overwritten here.
        setMinimumHeight(mMaxHeight);
        setMinimumWidth(mMaxWidth);

        mImgView = new ImageView(mctx);

        // Copies this view's own layout params, so the view must already have them;
        // getLayoutParams returns null before that and the copy would throw.
        LinearLayout.LayoutParams linelayout = new LinearLayout.LayoutParams(this.getLayoutParams());
        linelayout.gravity = Gravity.CENTER;

        mImgView.setLayoutParams(linelayout);
        // Call this method only once: a second call adds another ImageView and appends more
        // entries to the shared StateListDrawable.
        this.addView(mImgView);

        mImgView.setAdjustViewBounds(true);
        mImgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImgView.setMaxHeight(mMaxHeight);
        mImgView.setMaxWidth(mMaxWidth);

        // Order matters, because StateListDrawable uses the first matching entry and the empty
        // state set matches everything, so the pressed entry must come first.
        states.addState(new int[]{android.R.attr.state_pressed}, Funcoes.drawable_bitmap2Drawable(mctx, mPic_dw));
        states.addState(new int[]{}, Funcoes.drawable_bitmap2Drawable(mctx, mPic_nor));
        mImgView.setImageDrawable(states);

        mImgView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (thisInstance.onImageClick != null)
                {
                    thisInstance.onImageClick.onImageClick(CT_ImageButton.this.mKey, CT_ImageButton.this.mCaption);
                }
            }
        });

        mImgView.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (thisInstance.onImageLongClick != null)
                {
                    thisInstance.onImageLongClick.onImageLongClick(thisInstance, CT_ImageButton.this.mKey, CT_ImageButton.this.mCaption);
                }

                // Returning false leaves the long press unconsumed, so the click handler can also
                // fire when the finger lifts.
                return false;
            }
        });
    }

    private void Init(Context ctx)
    {
        mctx = ctx;
        // These defaults apply only until e_InitCtrl replaces them with its size arguments.
        mMaxWidth = 128;
        mMaxHeight = 128;

        this.setClickable(true);
        thisInstance = this;
    }
}
