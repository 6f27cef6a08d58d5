/*
 * A TextView whose background is a GradientDrawable with corner radius, fill colour and stroke,
 * rebuilt by Init whenever one of those settings or the text size changes. The context-only
 * constructor sets MainMod defaults and a single ellipsized line. The XML constructors read text
 * colour, size, background, scrollbars and ellipsizing, then the ETextView styleable values. Sizes
 * are treated as pixels, and each is converted to sp before the increment is added.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class ETextView extends TextView {

    private int m_textcolor, m_backcolor, m_cor_border, m_raio, m_border_width;
    private float m_textsize, m_encremento_tsize;
    Context mctx;
    public ETextView(Context context) {
        super(context);
        mctx = context;
        m_encremento_tsize = 0;
        m_raio = 0;
        m_backcolor = 0;
        m_border_width = MainMod.ctrls_border_width_default_tv();
        m_cor_border = MainMod.ctrls_cor_backcolor_default();
        m_textsize = MainMod.ctrls_textsize_default();
        // This size skips the increment, which is zero at this point anyway.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(mctx, MainMod.ctrls_textsize_default()));
        setTextColor(MainMod.ctrls_cor_textcolor_default());
        // This call goes through the override below, which stores the colour and runs Init.
        setBackgroundColor(MainMod.ctrls_cor_backcolor_textview_default());
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(1);
        Init();
    }

    public ETextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mctx = context;
        initAttributes(context, attrs);
    }

    public ETextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mctx = context;
        initAttributes(context, attrs);
    }

    public ETextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mctx = context;
        initAttributes(context, attrs);
    }

    /**
     * A plain colour keeps the radius and stroke because the colour is stored and Init replaces
     * the ColorDrawable set by super with the GradientDrawable.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        m_backcolor = color;
        Init();
    }

    private void Init() {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius( m_raio );
        shape.setColor(m_backcolor);
        shape.setStroke(m_border_width, m_cor_border);

        setBackground(shape);
    }

    private void initAttributes(final Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray aa = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textColor});
            if (aa.hasValue(0)) {
                setTextColor(m_textcolor = aa.getColor(0, MainMod.ctrls_cor_textcolor_default()));
            }
            else {
                setTextColor(MainMod.ctrls_cor_textcolor_default()); m_textcolor = MainMod.ctrls_cor_textcolor_default();
            }

            // The text size is only stored here; it is applied once the styleable increment is
            // known.
            aa = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textSize});
            if (aa.hasValue(0)) {
                m_textsize = aa.getDimension(0, MainMod.ctrls_textsize_default());
            }
            else {
                m_textsize = MainMod.ctrls_textsize_default();
            }
            aa.recycle();
            
            // A zero m_backcolor means no background colour was found (a drawable is not one), so
            // the styleable colour is used below. A background colour of exactly 0 is therefore
            // treated as unset.
            m_backcolor = 0;
            aa = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.background});
            // The type check means getColor is called only on colour values, never on a drawable
            // reference.
            if (aa.hasValue(0) && aa.getType(0) >= TypedValue.TYPE_FIRST_COLOR_INT && aa.getType(0) <= TypedValue.TYPE_LAST_COLOR_INT) {
                setBackgroundColor(m_backcolor = aa.getColor(0, MainMod.ctrls_cor_backcolor_textview_default()));
            }

            aa = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.scrollbars});
            if(aa.hasValue(0)) {
                int scrollbars = aa.getInt(0, 0);
                // Any non-zero scrollbars value makes the text scroll by touch.
                if(scrollbars != 0) setMovementMethod(new ScrollingMovementMethod());
            }

            aa = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.ellipsize});
            if(aa.hasValue(0)) {
                int ellipsize = aa.getInt(0, 3);
                if(aa.hasValue(0))
                    setEllipsize(TextUtils.TruncateAt.values()[ellipsize]);
                else
                    setEllipsize(TextUtils.TruncateAt.END);
            }
            aa.recycle();
            setEllipsize(TextUtils.TruncateAt.END);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ETextView);
        try {
            m_raio = a.getColor(4, MainMod.ctrls_raio_default());
            if(m_backcolor == 0)
                m_backcolor = a.getColor(0, MainMod.ctrls_cor_backcolor_textview_default());
            m_border_width = a.getInt(1, MainMod.ctrls_border_width_default_tv());
            m_cor_border = a.getColor(2, MainMod.ctrls_cor_backcolor_default());
            m_encremento_tsize = a.getDimension(3, 0);
            // Base and increment are converted to sp separately and summed: 40 px and 8 px give
            // the sp of 40 plus the sp of 8.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(mctx, m_textsize) + Funcoes.pixel_to_sp(mctx, m_encremento_tsize));
            Init();
        }
        finally {
            a.recycle();
        }
    }

    /**
     * Only stores the increment; it takes effect at the next setTextSize call.
     */
    public void e_set_encremento_tsize(int t) {
        m_encremento_tsize = t;
    }

    @Override
    public void setTextSize(float size) {
        // The size argument is taken as pixels, and Init also runs, so the background is rebuilt.
        super.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(mctx, size) + Funcoes.pixel_to_sp(mctx, m_encremento_tsize));
        Init();
    }
    
    public void e_set_raio(int raio) {
        m_raio = raio;
        Init();
    }

    public void e_set_cor_border(int cor) {
        m_cor_border = cor;
        Init();
    }

    public void e_set_border_width(int espessura) {
        m_border_width = espessura;
        Init();
    }

    /**
     * Same effect as e_set_cor_border.
     */
    public void e_set_border_color(int cor) {
        m_cor_border = cor;
        Init();
    }

    public void e_set_cor_backcolor(int cor) {
        m_backcolor = cor;
        Init();
    }
}
