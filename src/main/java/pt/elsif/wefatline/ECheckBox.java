/*
 * CheckBox whose box is drawn in code. A rounded-rectangle outline in the border colour and width
 * sits underneath. Over it, inset by 8 pixels, a state list shows a three-point check mark when
 * checked and a transparent shape when not. Border and check-mark settings start from MainMod
 * defaults, are overridden by XML attributes in initAttributes, and can be changed by the e_set_*
 * setters, each of which rebuilds everything through init. Text size is a pixel base plus an
 * increment, converted to sp. A long press shows the tooltip text, if any, in a Toast.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

public class ECheckBox extends CheckBox
{

    private int m_cor_border, m_raio, m_border_width, m_cor_checkmark, m_checkmark_width;
    /**
     * Starts at 0 and is changed only by e_set_encremento_tsize; no XML attribute sets it.
     */
    private float m_encremento_tsize;

    private Context m_ctx;
    private float m_textsize;
    private String m_tooltip = "";

    private void initAttributes(Context context, AttributeSet attrs)
    {
        TypedArray a;

        if (attrs != null)
        {
            a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textColor }); // get textcolor default style
            if (a.hasValue(0))
            {
                int m_textcolor =  a.getColor(0, MainMod.ctrls_cor_textcolor_default());
                setTextColor(m_textcolor);
            }
            else
            {
                setTextColor(MainMod.ctrls_cor_textcolor_default());
            }
            a.recycle();

            a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize }); // get textsize default style
            if (a.hasValue(0))
            {
                // getDimension yields pixels, which pixel_to_sp turns back into sp for
                // setTextSize.
                m_textsize = a.getDimension(0, MainMod.ctrls_textsize_default());
                setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize));
            }
            else
            {
                m_textsize = MainMod.ctrls_textsize_default();
                setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize));
            }
            a.recycle();

        }

        // This is read even when attrs is null; the values then come only from the theme, so the
        // getters fall back to the MainMod defaults unless the theme supplies a value.
        TypedArray b = context.obtainStyledAttributes(attrs, R.styleable.ECheckBox);
        try
        {
            m_cor_border = b.getColor(R.styleable.ECheckBox_cor_border_checkbox, MainMod.ctrls_cor_border_default());
            m_raio = b.getInt(R.styleable.ECheckBox_raio_checkbox, MainMod.ctrls_raio_default());
            m_border_width = b.getInt(R.styleable.ECheckBox_border_width, MainMod.ctrls_border_width_default_chk());
            m_cor_checkmark = b.getColor(R.styleable.ECheckBox_cor_checkmark, MainMod.ctrls_checkmark_color_default());
            m_checkmark_width = b.getInt(R.styleable.ECheckBox_checkmark_width, MainMod.ctrls_checkmark_width_default());
            m_tooltip = b.getString(R.styleable.ECheckBox_tooltip);

            if ( m_tooltip == null )
            {
                m_tooltip = "";
            }

            // init runs here and again in the calling constructor. Each run replaces the button
            // drawable and the long-click listener, so the second run repeats the same result.
            init();
        }
        finally
        {
            b.recycle();
        }
    }

    public ECheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        m_ctx = context;
        initAttributes(context, attrs);
        init();
    }

    public ECheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_ctx = context;
        initAttributes(context, attrs);
        init();
    }

    public ECheckBox(Context context)
    {
        super(context);

        m_ctx = context;
        m_textsize = MainMod.ctrls_textsize_default();
        m_cor_border = MainMod.ctrls_cor_border_default();
        m_raio = MainMod.ctrls_raio_default();
        m_border_width = MainMod.ctrls_border_width_default_chk();
        m_cor_checkmark = MainMod.ctrls_checkmark_color_default();
        m_checkmark_width = MainMod.ctrls_checkmark_width_default();
        init();
    }

    public void e_set_tooltiptext(String value)
    {
        m_tooltip =value;
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled);
        if(enabled) {
            setAlpha(1);
            setClickable(true);
            // A disabled box also drops out of focus navigation, not just clicking.
            setFocusable(true);
        }
        else
        {
            setAlpha(0.5f);
            setClickable(false);
            setFocusable(false);
        }
        invalidate();
    }

    public void e_set_raio(int val)
    {
        m_raio = val;
        init();
    }

    public void e_set_cor_border(int val)
    {
        m_cor_border = val;
        init();
    }

    public void e_set_border_width(int val)
    {
        m_border_width = val;
        init();
    }

    public void e_set_cor_checkmark(int val)
    {
        m_cor_checkmark = val;
        init();
    }

    public void e_set_checkmark_width(int val)
    {
        m_checkmark_width = val;
        init();
    }

    private void init()
    {
        // Eight radii give an x and y pair for each of the four corners, in pixels. With no inner
        // rectangle and a stroke paint, only the outline is drawn.
        float[] m_outR = {m_raio, m_raio, m_raio, m_raio, m_raio, m_raio, m_raio, m_raio};
        ShapeDrawable m_rndborder = new ShapeDrawable(new RoundRectShape(m_outR, null, null));
        m_rndborder.getPaint().setColor(Color.TRANSPARENT);
        m_rndborder.getPaint().setStyle(Paint.Style.STROKE);
        m_rndborder.getPaint().setStrokeWidth(m_border_width);
        m_rndborder.getPaint().setColor(m_cor_border);
        // The intrinsic size of 48 by 48 pixels matches the grid the check-mark path is drawn on.
        m_rndborder.setIntrinsicWidth(48);
        m_rndborder.setIntrinsicHeight(48);


        Path m_path = new Path();
        // The path runs from (12, 24) down to (20, 32) and up to (36, 16) in a 48 by 48 space,
        // which PathShape scales to the drawable's bounds.
        m_path.moveTo(12, 24); // inicio
        m_path.lineTo(20, 32); // baixo
        m_path.lineTo(36, 16); // Cima

        ShapeDrawable m_check = new ShapeDrawable(new PathShape(m_path, 48, 48));
        m_check.getPaint().setColor(m_cor_checkmark);
        m_check.getPaint().setStyle(Paint.Style.STROKE);
        // The stroke width of 8 is in the path's 48-unit space and scales along with it.
        m_check.getPaint().setStrokeWidth(8);
        m_check.setIntrinsicWidth(48);
        m_check.setIntrinsicHeight(48);

        ShapeDrawable m_blank = new ShapeDrawable();
        m_blank.getPaint().setColor(Color.TRANSPARENT);
        m_blank.setIntrinsicWidth(48);
        m_blank.setIntrinsicHeight(48);

        StateListDrawable m_states = new StateListDrawable();
        m_states.addState(new int[] { android.R.attr.state_checked }, m_check); // checked state
        // The unchecked entry shows a transparent shape, so only the border is visible.
        m_states.addState(new int[] { -android.R.attr.state_checked }, m_blank); // unchecked state


        Drawable[] layers = new Drawable[2];
        layers[0] = m_rndborder;
        layers[1] = m_states;

        LayerDrawable m_layers = new LayerDrawable(layers);
        // Insets the state list by 8 pixels on each side so the check mark sits inside the border.
        m_layers.setLayerInset(1, 8, 8, 8, 8);
        setButtonDrawable(m_layers);
        // Padding is fixed at 10 pixels on all sides and replaces any XML padding each time init
        // runs.
        setPadding(10,10,10,10);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));

        setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if( m_tooltip.trim().length() > 0 ) {
                    // An empty or blank tooltip shows nothing, and returning false keeps the long
                    // press from consuming the click.
                    Toast.makeText( MainMod.Last_OpenedActivity, m_tooltip, Toast.LENGTH_LONG ).show();
                }
                return false;
            }
        });
    }

    public void e_set_encremento_tsize( float val )
    {
        m_encremento_tsize = val;
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));
    }

    @Override
    public  void setTextSize(float size)
    {
        // The size argument is not used. The text size always comes from m_textsize plus the
        // increment, so this override only re-applies the stored size.
        super.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));
    }
}
