/*
 * A radio button drawn as a push-style toggle: the round radio indicator is removed and the state
 * shows only through the background fill and the text color. Style values come from MainMod
 * defaults or the EBotao attributes and are kept in fields. setBack_drawable rebuilds both the
 * background state list and the text color state list from those fields. Each setter, and the
 * setTextColor, setBackgroundColor and setTextSize(float) overrides, updates a field and rebuilds
 * so the change shows at once. A long press shows m_tooltip as a toast when it is not blank.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.Toast;

public class ERatioButton_But extends RadioButton
{
    Context m_ctx;
    private int m_raio, m_shape,m_cor_pressed, m_cor_normal;
    /**
     * Base text size in pixels and an extra size added to it; their sum is converted with
     * Funcoes.pixel_to_sp before being applied in SP.
     */
    float m_textsize,m_encremento_tsize;
    private int m_text_color_default = Color.WHITE;
    /**
     * Empty by default, so long presses show nothing until e_set_tooltiptext sets text.
     */
    private String m_tooltip = "";
    /**
     * m_textcolor is the unchecked text color; m_borderwidth is the stroke width of every
     * background state.
     */
    private int m_textcolor,m_borderwidth;
    @SuppressWarnings("ResourceType")
    public ERatioButton_But(Context context)
    {
        super(context);
        m_ctx=context;
        m_textsize=MainMod.ctrls_textsize_default();
        m_encremento_tsize=0;
        m_cor_normal = MainMod.ctrls_cor_backcolor_default();
        m_cor_pressed = MainMod.ctrls_cor_pressed_default();
        m_raio = MainMod.ctrls_raio_default();
        m_shape = MainMod.ctrls_shape_default();
        m_textcolor = MainMod.ctrls_cor_textcolor_default();
        m_borderwidth=MainMod.ctrls_border_width_default_but();
        Init();
    }

    @SuppressWarnings("deprecation")
    public ERatioButton_But(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        m_ctx=context;
        initAttributes(context, attrs);
        Init();
    }
    @SuppressWarnings("deprecation")
    public ERatioButton_But(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_ctx=context;
        initAttributes(context, attrs);
        Init();
    }
    /**
     * With null attrs nothing here runs, so the int style fields keep their Java default of 0 when
     * Init builds the background.
     */
    private void initAttributes(Context context, AttributeSet attrs)
    {

        if (attrs != null) {
            int[] attributesArray = new int[]{
                    android.R.attr.textColor
            };
            //obter atributos do TextView standard
            TypedArray a = context.obtainStyledAttributes(attrs,attributesArray);
            // setTextColor(int) is overridden: it keeps the color as the unchecked text color of
            // the state list that setBack_drawable applies, and rebuilds the background.
            if (a.hasValue(0))
                setTextColor(a.getColor(0,MainMod.ctrls_cor_textcolor_default()));
            else
                setTextColor(MainMod.ctrls_cor_textcolor_default());
            a.recycle();

            attributesArray = new int[]{
                    android.R.attr.textSize
            };
            a = context.obtainStyledAttributes(attrs,attributesArray);
            if (a.hasValue(0))
                m_textsize=(int) a.getDimension(0, MainMod.ctrls_textsize_default());
            else
                m_textsize=MainMod.ctrls_textsize_default();
            a.recycle();


            try
            {
                a = context.obtainStyledAttributes(attrs,R.styleable.EBotao);
                // Styleable indexes used: 0 border width, 1 normal fill, 2 pressed fill, 3 text
                // size increment read as a dimension, 4 corner radius, 5 GradientDrawable shape.
                m_cor_normal = a.getColor(1,MainMod.ctrls_cor_backcolor_default());
                m_cor_pressed = a.getColor(2,MainMod.ctrls_cor_pressed_default());
                m_raio = a.getInt(4,MainMod.ctrls_raio_default());
                m_shape = a.getInt(5,MainMod.ctrls_shape_default());
                m_encremento_tsize = a.getDimension(3,0);
                m_borderwidth = a.getInt(0,MainMod.ctrls_border_width_default_but());
                // This two-argument TextView overload is not the override below, so it sets the
                // size without rebuilding the background.
                setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));
            } finally
            {
                a.recycle();
            }
        }
    }
    /**
     * Applies m_textsize plus value without touching the background, because it does not go
     * through the setTextSize(float) override.
     */
    public void e_set_encremento_tsize(float value)
    {
        m_encremento_tsize=value;
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx,m_textsize+value));
    }
    public void e_set_raio(int value)
    {
        m_raio=value;
        Init();
    }
    public void e_set_cor_normal(int value)
    {
        m_cor_normal=value;
        Init();
    }
    public void e_set_cor_pressed(int value){
        m_cor_pressed=value;
        Init();
    }
    public void e_set_shape(int value){
        m_shape=value;
        Init();
    }
    public void e_set_border_width(int value){
        m_borderwidth=value;
        Init();
    }
    /**
     * Treats size as pixels, adds m_encremento_tsize and applies the sum in SP, then rebuilds the
     * background; for example, size 30 with an increment of 6 converts 36 pixels.
     */
    @Override
    public void setTextSize(float size)
    {
        super.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx,size+m_encremento_tsize));
        this.setBack_drawable();
    }
    /**
     * setBack_drawable ends by calling setTextColor with a ColorStateList, which is a different
     * overload, so this override does not recurse.
     */
    @Override
    public void setTextColor(int cor)
    {
        m_textcolor = cor;
        super.setTextColor(cor);
        this.setBack_drawable();
    }
    /**
     * The plain color set by super is replaced right away when setBack_drawable installs the state
     * list; the value lives on as the normal and disabled fill.
     */
    @Override
    public void setBackgroundColor(int value)
    {
        super.setBackgroundColor(value);
        m_cor_normal=value;
        this.setBack_drawable();
    }
    /**
     * A disabled button is drawn at half opacity and stops taking clicks; focusability is left
     * unchanged here.
     */
    @Override
    public void setEnabled (boolean b)
    {
        super.setEnabled(b);
        if (b) {
            setAlpha(1.0f);
            setClickable(true);
        }
        else {
            setAlpha(0.5f);
            setClickable(false);
        }
        this.invalidate();
    }
    /**
     * Runs after every style change. The layout listener only unregisters itself on the first
     * layout. The long-click listener replaces any earlier one and returns false, so the long
     * press is not consumed.
     */
    private void Init()
    {
        ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        setBack_drawable();
        setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                if (m_tooltip.trim().length()>0)
                    Toast.makeText(m_ctx,m_tooltip, Toast.LENGTH_LONG).show();

                return false;
            }
        });
        this.setCompoundDrawablePadding(-10);
        this.setGravity(Gravity.CENTER);
    }

    /**
     * StateListDrawable uses the first entry whose state set matches, so the order of the addState
     * calls decides which look wins.
     */
    private void setBack_drawable()
    {
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(m_shape);
        normal.setCornerRadius(m_raio);
        normal.setColor(m_cor_normal);
        normal.setStroke(m_borderwidth, MainMod.ctrls_cor_border_default());

        //pressed drawable
        GradientDrawable pressed = new GradientDrawable();
        pressed.setShape(m_shape);
        pressed.setCornerRadius(m_raio);
        pressed.setColor(m_cor_pressed);
        pressed.setStroke(m_borderwidth, MainMod.ctrls_cor_border_default());

        //disabled drawable
        GradientDrawable disabled = new GradientDrawable();
        disabled.setShape(m_shape);
        disabled.setCornerRadius(m_raio);
        disabled.setColor(m_cor_normal);
        disabled.setStroke(m_borderwidth, MainMod.ctrls_cor_border_default());
        // Zero saturation turns the disabled fills grey; the same filter is shared by both
        // disabled drawables.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        disabled.setColorFilter(filter);

        // radio button checked
        GradientDrawable selchk_pressed = new GradientDrawable();
        // The checked look inverts the normal one: it is filled with the MainMod default text
        // color and outlined in m_cor_normal.
        selchk_pressed.setShape(m_shape);
        selchk_pressed.setCornerRadius(m_raio);
        selchk_pressed.setColor(MainMod.ctrls_cor_textcolor_default());
        selchk_pressed.setStroke(m_borderwidth, m_cor_normal);


        //radio button checked disabled
        GradientDrawable selchk_disabled = new GradientDrawable();
        selchk_disabled.setShape(m_shape);
        selchk_disabled.setCornerRadius(m_raio);
        selchk_disabled.setColor(MainMod.ctrls_cor_textcolor_default());
        selchk_disabled.setStroke(m_borderwidth, m_cor_normal);
        selchk_disabled.setColorFilter(filter);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_enabled}, disabled);
        drawable.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_enabled}, selchk_disabled);


        // Pressed entries come before the checked entry, so an enabled checked button shows the
        // pressed fill while held and the checked fill once released.
        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
        drawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);

        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, selchk_pressed);

        drawable.addState(new int[]{android.R.attr.state_enabled}, normal);
        // An empty state set matches any state, acting as the fallback.
        drawable.addState(new int[]{}, normal);

        // ColorStateList also picks the first match, and every state either has or lacks
        // state_checked. So unchecked text uses m_textcolor and checked text uses the MainMod
        // default back color, which contrasts with the checked fill.
        int[][] textColorStates = new int[][]{
                new int[]{-android.R.attr.state_checked}
                , new int[]{android.R.attr.state_checked}
                , new int[]{android.R.attr.state_pressed}
                , new int[]{-android.R.attr.state_enabled}
        };

        int[] textColors = new int[]{
                m_textcolor
                , MainMod.ctrls_cor_backcolor_default()
                , m_textcolor
                , m_textcolor
        };

        ColorStateList colorStateList = new ColorStateList(textColorStates, textColors);

        this.invalidate();


        // Removing the button drawable hides the radio circle, leaving the background alone to
        // show the checked state.
        this.setButtonDrawable(null);
        setBackground(drawable);
        this.setTextColor(colorStateList);

    }
    @Override
    public void toggle ()
    {
        super.toggle();
    }
    /**
     * A blank or whitespace-only value turns the long-press toast off.
     */
    public void e_set_tooltiptext(String value){
        this.m_tooltip=value;
    }
}
