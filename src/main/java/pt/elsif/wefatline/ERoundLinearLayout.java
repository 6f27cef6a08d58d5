/*
 * A LinearLayout whose background is a state list of bordered shapes: transparent normally, filled
 * with the MainMod pressed color when pressed, and grey when disabled. Every constructor marks the
 * border width as -1 so that DrawBorders loads shape, width and radius from MainMod defaults on
 * its first run.
 */
package pt.elsif.wefatline;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ERoundLinearLayout extends LinearLayout
{
    private int m_shape;
    /**
     * A border width of -1 means unset; DrawBorders then replaces all three values together.
     */
    private int m_raio,m_borderwidth;

    public ERoundLinearLayout(Context context)
    {
        super(context);
        m_borderwidth=-1;
        m_shape = 0;
        m_raio = 0;
        DrawBorders();
    }

    public ERoundLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_borderwidth=-1;
        m_shape = 0;
        m_raio = 0;
        DrawBorders();
    }

    public ERoundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        m_borderwidth=-1;
        m_shape = 0;
        m_raio = 0;
        DrawBorders();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ERoundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        m_borderwidth=-1;
        m_shape = 0;
        m_raio = 0;
        DrawBorders();
    }

    /**
     * Can be called again; after the first run the stored values are reused unless the stored
     * width is still -1, so later calls rebuild the same drawables.
     */
    public void DrawBorders()
    {
        if(m_borderwidth==-1)
        {
            m_shape = MainMod.ctrls_shape_default();
            m_borderwidth=MainMod.ctrls_border_width_default_but();
            m_raio = MainMod.ctrls_raio_default();
        }
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(m_shape);
        normal.setCornerRadius(m_raio);
        normal.setColor(Color.TRANSPARENT);
        // A transparent fill leaves only the border drawn behind the children.
        normal.setStroke(m_borderwidth, MainMod.ctrls_cor_border_default());

        //pressed drawable
        GradientDrawable pressed = new GradientDrawable();
        pressed.setShape(m_shape);
        pressed.setCornerRadius(m_raio);
        pressed.setColor(MainMod.ctrls_cor_pressed_default());
        pressed.setStroke(m_borderwidth, MainMod.ctrls_cor_border_default());

        //disabled drawable
        GradientDrawable disabled = new GradientDrawable();
        disabled.setShape(m_shape);
        disabled.setCornerRadius(m_raio);
        disabled.setColor(Color.LTGRAY);
        disabled.setStroke(m_borderwidth, MainMod.ctrls_cor_border_default());
        // Zero saturation removes color from the disabled state, on top of the light grey fill.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        disabled.setColorFilter(filter);


        StateListDrawable drawable = new StateListDrawable();
        // The first matching entry wins, so pressed is tested before disabled, and the empty state
        // set covers all other states.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        drawable.addState(new int[]{}, normal);

        setBackground(drawable);

    }
}
