/*
 * A radio button whose indicator is drawn in code: a stroked rounded-rectangle border with a ring
 * that appears only when the button is checked. Styling values come from XML attributes through
 * initAttributes or from MainMod defaults, and are kept in fields. init turns those fields into a
 * fresh button drawable and text size each time it runs. Each e_set_ setter changes one field and
 * calls init again, so any style change rebuilds the whole indicator. Text size is always
 * m_textsize plus m_encremento_tsize, converted with Funcoes.pixel_to_sp and applied in SP units.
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
import android.widget.RadioButton;

public class ERadioButton extends android.widget.RadioButton
{
    private Context m_ctx;
    /**
     * Border color, corner radius and border stroke width in pixels, all read by init.
     */
    private int m_cor_border,m_raio,m_border_width;
    private int m_cor_checkmark,m_checkmark_width;
    private float m_textsize;
    /**
     * Extra size added to m_textsize on every text size update; it stays 0 unless
     * e_set_encremento_tsize changes it.
     */
    private float m_encremento_tsize;

    /**
     * Reads text color and size only when attrs is present; with null attrs m_textsize keeps its
     * current value, which is 0 for a new instance. The ECheckBox styleable is read in every case,
     * with a MainMod default for each index, and init then applies the result.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attributesArray = new int[]{
                    android.R.attr.textColor
            };

            //obter atributos do TextView standard
            TypedArray a = context.obtainStyledAttributes(attrs,attributesArray);
            if (a.hasValue(0))
                setTextColor(a.getColor(0,MainMod.ctrls_cor_textcolor_default()));
            else
                setTextColor(MainMod.ctrls_cor_textcolor_default());
            a.recycle();

            attributesArray = new int[]{
                   android.R.attr.textSize
            };
            a = context.obtainStyledAttributes(attrs,attributesArray);
            if (a.hasValue(0)) {
                // getDimension returns the size already resolved to pixels, so m_textsize holds
                // pixels and is converted back to SP for setTextSize.
                m_textsize = a.getDimension(0, MainMod.ctrls_textsize_default());
                setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx,m_textsize));
            }
            else {
                m_textsize=MainMod.ctrls_textsize_default();
                setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx,m_textsize));
            }
            a.recycle();
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ECheckBox);
        try {
            // Styleable indexes used: 0 border width, 1 checkmark width, 2 border color, 3
            // checkmark color, 5 corner radius.
            m_cor_border = a.getColor(2,MainMod.ctrls_cor_border_default());
            m_raio = a.getInt(5,MainMod.ctrls_raio_default());
            m_border_width = a.getInt(0,MainMod.ctrls_border_width_default_chk());
            m_cor_checkmark = a.getColor(3,MainMod.ctrls_checkmark_color_default());
            m_checkmark_width = a.getInt(1,MainMod.ctrls_checkmark_width_default());
            init();
        } finally {
            a.recycle();
        }
    }
    /**
     * m_ctx must be set before initAttributes, because the text size conversion passes it to
     * Funcoes.pixel_to_sp.
     */
    public ERadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_ctx=context;
        initAttributes(context, attrs);
        init();
    }

    public ERadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_ctx=context;
        initAttributes(context, attrs);
        init();
    }
    /**
     * Without attrs all styling, including m_textsize, comes from MainMod.
     */
    public ERadioButton(Context context) {
        super (context);
        m_ctx=context;
        m_textsize = MainMod.ctrls_textsize_default();
        m_cor_border = MainMod.ctrls_cor_border_default();
        m_raio = MainMod.ctrls_raio_default();
        m_border_width = MainMod.ctrls_border_width_default_chk();
        m_cor_checkmark = MainMod.ctrls_checkmark_color_default();
        m_checkmark_width = MainMod.ctrls_checkmark_width_default();
        init();
    }
    /**
     * Besides the framework enabled state, a disabled button is drawn at half opacity and stops
     * taking clicks and focus; enabling restores full opacity and both abilities.
     */
    @Override
    public void setEnabled (boolean b)
    {
        super.setEnabled(b);
        if (b) {
            setAlpha(1.0f);
            setClickable(true);
            setFocusable(true);
        }
        else {
            setAlpha(0.5f);
            setClickable(false);
            setFocusable(false);
        }
        this.invalidate();
    }
    /**
     * Each setter stores one value and rebuilds the indicator through init, so the change shows at
     * once.
     */
    public void e_set_raio(int value){
        m_raio=value;
        init();
    }
    public void e_set_cor_border(int value){
        m_cor_border=value;
        init();
    }
    public void e_set_border_width(int value){
        m_border_width=value;
        this.init();
    }
    public void e_set_cor_checkmark(int value){
        m_cor_checkmark=value;
        this.init();
    }
    public void e_set_checkmark_width(int value){
        m_checkmark_width=value;
        this.init();
    }
    /**
     * Builds a two-layer button drawable, with the border at the bottom and a checked-state
     * selector above it, then resets padding and text size.
     */
    private void init() {
        // RoundRectShape takes eight radii, an x and y pair for each of the four corners, so every
        // corner gets the same m_raio.
        float radii[]=new float[]{m_raio ,m_raio,m_raio,m_raio,m_raio,m_raio,m_raio,m_raio};
        ShapeDrawable backevent = new ShapeDrawable(new RoundRectShape(radii, null, null));

        backevent.getPaint().setColor( Color.TRANSPARENT);
        backevent.getPaint().setStyle(Paint.Style.STROKE);
        backevent.getPaint().setStrokeWidth(m_border_width);
        backevent.getPaint().setColor(m_cor_border);
        backevent.setIntrinsicHeight(48);
        backevent.setIntrinsicWidth(48);

        Path path = new Path();
        // A ring of radius 12 centred in a 48 by 48 path space; PathShape scales that space to the
        // drawable bounds, and the stroke width of 10 makes it a thick ring rather than a filled
        // dot.
        path.addCircle(24,24,12, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);

        ShapeDrawable shapeDrawableImg = new ShapeDrawable(new PathShape(path, 48, 48));
        shapeDrawableImg.getPaint().setColor(m_cor_checkmark);
        shapeDrawableImg.getPaint().setStyle(Paint.Style.STROKE);
        shapeDrawableImg.getPaint().setStrokeWidth(10);
        shapeDrawableImg.setIntrinsicWidth(48);
        shapeDrawableImg.setIntrinsicHeight(48);

        ShapeDrawable backshape= new ShapeDrawable();
        backshape.getPaint().setColor(Color.TRANSPARENT);
        backshape.setIntrinsicHeight(48);
        backshape.setIntrinsicWidth(48);

        // Checked shows the ring, unchecked shows a transparent shape of the same intrinsic size,
        // so the indicator keeps its size in both states.
        StateListDrawable selector=new StateListDrawable();
        selector.addState(new int[] { android.R.attr.state_checked },shapeDrawableImg);
        selector.addState(new int[] { -android.R.attr.state_checked },backshape);

        Drawable[] layers=new Drawable[2];
        layers[0]=backevent;
        layers[1]=selector;

        LayerDrawable layer1 = new LayerDrawable(layers);
        // LayerDrawable adds insets to a layer's intrinsic size, so the 48-pixel selector plus 8
        // on each side gives a 64-pixel button whose border frames the ring with an 8-pixel gap.
        layer1.setLayerInset(1, 8, 8, 8, 8);
        this.setButtonDrawable(layer1);

        setPadding(10,10,10,10);
        // Applies m_textsize plus m_encremento_tsize.
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize+m_encremento_tsize));

    }

    public void e_set_encremento_tsize(float value)
    {
        m_encremento_tsize=value;
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx,m_textsize+m_encremento_tsize));
    }
    /**
     * The size argument is ignored: the text size always comes from m_textsize plus
     * m_encremento_tsize, so callers change it through e_set_encremento_tsize instead.
     */
    @Override
    public void setTextSize(float size)
    {
       super.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize+m_encremento_tsize));
    }
}
