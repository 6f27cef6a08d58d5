/*
 * Button whose background is built in code as a state list of three GradientDrawables (pressed,
 * disabled and normal) that share one shape, corner radius and border width. Colours, radius,
 * shape, border and text size start from MainMod defaults. XML attributes read in initAttributes
 * can override them, and the e_set_* setters can change them later; each setter stores its field
 * and rebuilds through Init. Text size is kept as a pixel base plus an increment and is converted
 * to sp whenever it is applied. A long press shows the tooltip text, if any, in a Toast.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

public class EBotao extends Button{

    private int m_cor_normal, m_cor_pressed, m_textcolor, m_raio;
    private int m_shape;
    /**
     * Added to the pixel base text size before the sp conversion; it is set from XML or by
     * e_set_encremento_tsize.
     */
    protected float m_encremento_tsize;
    private int m_borderwidth;

    Context m_ctx;
    float m_textsize;
    private String m_tooltip = "";

    public EBotao(Context context) {
        super(context);

        m_ctx = context;
        m_textsize = MainMod.ctrls_textsize_default();
        m_encremento_tsize = 0;
        m_cor_normal = MainMod.ctrls_cor_backcolor_default();
        m_cor_pressed = MainMod.ctrls_cor_pressed_default();
        m_raio = MainMod.ctrls_raio_default();
        m_shape = MainMod.ctrls_shape_default();
        m_textcolor = MainMod.ctrls_cor_textcolor_default();
        m_borderwidth = MainMod.ctrls_border_width_default_but();
        setTextColor(m_textcolor);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));

        Init();
    }

    public EBotao(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        m_ctx= context;

        initAttributes(context, attrs);
        Init();
    }

    public EBotao(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_ctx= context;

        initAttributes(context, attrs);
        Init();
    }


    private void initAttributes(Context context, AttributeSet attrs)
    {
        TypedArray a;

        if (attrs != null)
        {

            a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textColor }); // get textcolor default style
            if (a.hasValue(0))
            {
                setTextColor(a.getColor(0, MainMod.ctrls_cor_textcolor_default()));
            }
            else
            {
                 setTextColor(MainMod.ctrls_cor_textcolor_default());
            }
            a.recycle();


            a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize }); // get textsize default style
            if (a.hasValue(0))
            {
                // getDimension resolves units to pixels, so a 14sp size with a scaled density of 2
                // is stored as 28; the int cast drops any fraction.
                m_textsize = (int) a.getDimension(0, MainMod.ctrls_textsize_default());
            }
            else
            {
                m_textsize = MainMod.ctrls_textsize_default();
            }
            a.recycle();

            try
            {
                a = context.obtainStyledAttributes(attrs, R.styleable.EBotao);
                m_cor_normal = a.getColor(R.styleable.EBotao_cor_normal_button, MainMod.ctrls_cor_backcolor_default());
                m_cor_pressed = a.getColor(R.styleable.EBotao_cor_pressed_button, MainMod.ctrls_cor_pressed_default());
                m_raio = a.getInt(R.styleable.EBotao_raio_button, MainMod.ctrls_raio_default());
                m_shape = a.getInt(R.styleable.EBotao_shape_button, MainMod.ctrls_shape_default());
                m_encremento_tsize = a.getDimension(R.styleable.EBotao_encremento_tsize_button, 0);
                m_borderwidth = a.getInt(R.styleable.EBotao_border_width, MainMod.ctrls_border_width_default_but());
                // getString returns null when the attribute is absent, hence the replacement with
                // an empty string below.
                m_tooltip = a.getString(R.styleable.EBotao_tooltip);

                if ( m_tooltip == null )
                {
                    m_tooltip = "";
                }

                // Uses the two-argument setTextSize rather than the one-argument override, so the
                // increment is added only once here.
                setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));
            }
            finally
            {
                // The finally block recycles the styled attributes even if reading one of them
                // throws.
                a.recycle();
            }
        }
    }

    public void e_set_encremento_tsize( float val )
    {
        m_encremento_tsize = val;
        // Recomputed from the stored base, so repeated calls replace the increment instead of
        // accumulating it.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));
    }

    public void e_set_raio(int val)
    {
        m_raio = val;
        // Each setter goes through Init, which rebuilds the background and also resets the
        // long-click listener and the top padding.
        Init();
    }
    public void e_set_cor_normal(int val)
    {
        m_cor_normal = val;
        Init();
    }
    public void e_set_cor_pressed(int val)
    {
        m_cor_pressed = val;
        Init();
    }
    public void e_set_shape(int val)
    {
        m_shape = val;
        Init();
    }

    public void e_set_border_width(int val)
    {
        m_borderwidth = val;
        Init();
    }


    @Override
    public void setTextSize(float size)
    {
        // The argument is taken as pixels and does not replace m_textsize, so a later
        // e_set_encremento_tsize returns to the stored base.
        super.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, size + m_encremento_tsize));
        setBack_drawable();
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        setBack_drawable();
    }

    @Override
    public void setBackgroundColor(int color)
    {
        super.setBackgroundColor(color);

        // The colour becomes the normal and disabled fill of the state list, which replaces the
        // plain colour background that the superclass call just set.
        m_cor_normal = color;
        setBack_drawable();
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled);
        // Besides halving opacity, disabling matches the state list's disabled entry, so the
        // background also turns grey.
        if(enabled) {
            setAlpha(1);
            setClickable(true);


        }
        else
        {
            setAlpha(0.5f);
            setClickable(false);


        }
        invalidate();

    }

    private void Init()
    {


            this.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });



        setBack_drawable();


        setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if( m_tooltip.trim().length() > 0 ) {
                    // The Toast uses MainMod.Last_OpenedActivity as its context, not m_ctx; a
                    // tooltip that is empty or only spaces shows nothing.
                    Toast.makeText( MainMod.Last_OpenedActivity, m_tooltip, Toast.LENGTH_LONG ).show();
                }
                // Returning false leaves the long press unconsumed, so the normal click still
                // fires on release.
                return false;
            }
        });

        setCompoundDrawablePadding( -10 );
        // Only the top padding is forced, to 10sp converted to pixels; the other three sides keep
        // their current values.
        int m_padding_left=getPaddingLeft(), m_padding_top= Funcoes.sp_to_pixel(m_ctx,10f), m_padding_right=getPaddingRight(), m_padding_bottom=getPaddingBottom();
        setPadding(m_padding_left, m_padding_top, m_padding_right, m_padding_bottom);


    }

    private void setBack_drawable()
    {
        GradientDrawable	normalMode	= new	GradientDrawable();
        normalMode.setShape( m_shape );
        normalMode.setCornerRadius( m_raio );
        normalMode.setColor( m_cor_normal );
        // The border colour always comes from MainMod.ctrls_cor_border_default(); only the border
        // width is configurable.
        normalMode.setStroke(m_borderwidth, MainMod.ctrls_cor_border_default());

        GradientDrawable	pressedMode	= new	GradientDrawable();
        pressedMode.setShape( m_shape );
        pressedMode.setCornerRadius( m_raio );
        pressedMode.setColor( m_cor_pressed );
        pressedMode.setStroke(m_borderwidth, MainMod.ctrls_cor_border_default());

        GradientDrawable	disabledMode = new	GradientDrawable();
        disabledMode.setShape( m_shape );
        disabledMode.setCornerRadius( m_raio );
        disabledMode.setColor( m_cor_normal );
        disabledMode.setStroke(m_borderwidth, MainMod.ctrls_cor_border_default());

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        // A saturation of 0 turns the normal fill grey for the disabled state.
        disabledMode.setColorFilter(cf);

        StateListDrawable	draw	= new	StateListDrawable();
        draw.addState( new int[] { android.R.attr.state_pressed }, pressedMode );
        draw.addState( new int[] { -android.R.attr.state_enabled }, disabledMode );
        // A state list uses the first entry whose states match, and the empty set matches every
        // state, so this entry must stay last or it would hide the pressed and disabled entries.
        draw.addState( new int[] {  }, normalMode );

        invalidate();
        setBackground( draw );
    }

    public void e_set_tooltiptext(String value)
    {
        // No rebuild is needed, because the long-click listener reads m_tooltip at the moment of
        // the press.
        m_tooltip =value;
    }


}
