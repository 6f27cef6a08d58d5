/*
 * Image button that paints its own background as a state list: one GradientDrawable for the normal
 * fill and one for the pressed fill, sharing shape, corner radius and border. Colors, radius,
 * shape, border width and tooltip come from MainMod defaults or from the view's styled attributes.
 * Every setter stores its value and rebuilds the background through updateBackground. A long press
 * shows the tooltip as a Toast when it is not blank.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class EPicBotao extends ImageButton {

    private int m_cor_pressed;
    private int m_cor_normal;
    private int m_raio;
    private int m_shape;
    private int m_borderwidth;
    private Drawable backgroundDrawable;
    private String m_tooltip = "";

    /**
     * Without attributes, every style value comes from MainMod defaults and the tooltip stays
     * empty.
     */
    public EPicBotao(Context context) {
        super(context);
        m_ctx = context;
        m_cor_normal = MainMod.ctrls_cor_backcolor_default();
        m_cor_pressed = MainMod.ctrls_cor_pressed_default();
        m_raio = MainMod.ctrls_raio_default();
        m_shape = MainMod.ctrls_shape_default();
        m_borderwidth = MainMod.ctrls_border_width_default_but();
        init(context);
    }

    public EPicBotao(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_ctx = context;
        initAttributes(context, attrs);
        init(context);
    }

    public EPicBotao(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_ctx = context;
        initAttributes(context, attrs);
        init(context);
    }

    Context m_ctx;

    private void initAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by index into the EPicBotao styleable and fall back to MainMod
        // defaults; the TypedArray is recycled in finally even if a read throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EPicBotao);
        try {
            m_cor_normal = a.getColor(1, MainMod.ctrls_cor_backcolor_default());
            m_cor_pressed = a.getColor(2, MainMod.ctrls_cor_pressed_default());
            m_raio = a.getInt(3, MainMod.ctrls_raio_default());
            m_shape = a.getInt(4, MainMod.ctrls_shape_default());
            // getString gives null when the attribute is absent, and the check below turns that
            // into an empty string.
            m_tooltip = a.getString(5);
            m_borderwidth = a.getInt(0, MainMod.ctrls_border_width_default_but());
            if(m_tooltip == null)
                m_tooltip = "";
        } finally {
            a.recycle();
        }
    }

    private void updateBackground() {
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(m_shape);
        normalDrawable.setCornerRadius(m_raio);
        normalDrawable.setColor(m_cor_normal);
        normalDrawable.setStroke(m_borderwidth, MainMod.ctrls_cor_border_default());

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(m_shape);
        pressedDrawable.setCornerRadius(m_raio);
        pressedDrawable.setColor(m_cor_pressed);
        pressedDrawable.setStroke(m_borderwidth, MainMod.ctrls_cor_border_default());

        // A StateListDrawable uses the first state set that matches, and the empty set matches
        // every state, so the pressed entry has to be added before it.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        stateListDrawable.addState(new int[] {}, normalDrawable);

        setBackground(stateListDrawable);
    }

    private void init(Context context) {

        updateBackground();
        // A View keeps only one long-click listener, so a caller that sets its own, as EMaisMenos
        // does, replaces this one and the tooltip no longer appears.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(m_tooltip != null && m_tooltip.trim().length() > 0) {
                    Toast.makeText(MainMod.Last_OpenedActivity, m_tooltip, Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        // Drawing goes into an offscreen layer that restoreToCount merges back;
        // backgroundDrawable, when set, is drawn over the image.
        int layer = canvas.saveLayer(0, 0, width, height, null);

        super.onDraw(canvas);

        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(0, 0, width, height);
            backgroundDrawable.setAlpha(255);
            if (backgroundDrawable instanceof GradientDrawable) {
                ((GradientDrawable) backgroundDrawable).setCornerRadius(m_raio);
            }
            backgroundDrawable.draw(canvas);
        }

        canvas.restoreToCount(layer);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(0, 0, w, h);
        }
    }

    public void e_set_raio(double raio) {
        // Converts dp to pixels and truncates, e.g. 8 at density 2.0 gives 16 and 5 at density 1.5
        // gives 7.
        m_raio = (int) (raio * getResources().getDisplayMetrics().density);
        invalidate();
        updateBackground();
    }

    public void e_set_cor_normal(int cor_normal) {
        m_cor_normal = Funcoes.addAlphaToColor(cor_normal);
        invalidate();
        updateBackground();
    }

    public void e_set_cor_pressed(int cor_pressed) {
        // Unlike e_set_cor_normal, the argument is a color resource id resolved through the
        // context.
        m_cor_pressed = Funcoes.addAlphaToColor(m_ctx.getColor(cor_pressed));
        invalidate();
        updateBackground();
    }

    public void e_set_shape(int pShape) {
        m_shape = pShape;
        invalidate();
        updateBackground();
    }

    public void e_set_border_width(int pW) {
        m_borderwidth = pW;
        invalidate();
        updateBackground();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Goes through the overridden setBackgroundColor, so the normal fill becomes gray when
        // disabled and the MainMod default when enabled. This replaces any color set earlier,
        // while the pressed fill is kept.
        super.setEnabled(enabled);
        if (enabled) {
            this.setAlpha(1f);
            this.setClickable(true);
            this.setFocusable(true);
            this.setBackgroundColor(MainMod.ctrls_cor_backcolor_default());
        } else {
            this.setAlpha(0.5f);
            this.setClickable(false);
            this.setFocusable(false);
            this.setBackgroundColor(Color.GRAY);
        }
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color)
    {
        // updateBackground replaces the plain color set by super right away; what lasts is the new
        // normal fill.
        super.setBackgroundColor(color);
        m_cor_normal = color;
        updateBackground();
    }

    public void e_set_tooltiptext(String tooltiptext) {
        m_tooltip = tooltiptext;
    }
}
