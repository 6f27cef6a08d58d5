/*
 * An ImageView whose bitmaps get rounded corners before display, over a transparent rounded
 * background of the same radius. The radius starts at -1, meaning unset, and SetBackgoundDrawable
 * replaces any negative value with a MainMod-derived default before building the background.
 */
package pt.elsif.wefatline;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class ERoundImageView extends ImageView
{
    private int m_raio=-1;
    public ERoundImageView(Context context)
    {
        super(context);
        SetBackgoundDrawable();
    }

    public ERoundImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        SetBackgoundDrawable();
    }

    public ERoundImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        SetBackgoundDrawable();
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ERoundImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        SetBackgoundDrawable();
    }
    public int getRaio()
    {
        return m_raio;
    }

    /**
     * Rebuilds the background only; a bitmap already shown keeps its old rounding until it is set
     * again.
     */
    public void setRaio(int value)
    {
        m_raio=value;
        SetBackgoundDrawable();
    }
    private void SetBackgoundDrawable()
    {
        // A negative radius becomes the MainMod default minus 5, truncated to int; a default of 20
        // gives 15.
        if(m_raio<0) m_raio=((int) (MainMod.ctrls_raio_default()-5f));
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(MainMod.ctrls_shape_default());
        normal.setCornerRadius(m_raio);
        normal.setColor(Color.TRANSPARENT);
        normal.setStroke(0, MainMod.ctrls_cor_border_default());
        setBackground(normal);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        try {
            // Only bitmaps passed through this method are rounded; if rounding throws, the error
            // is logged and the original bitmap is shown.
            bitmap = Funcoes.getRoundedCornerBitmap(bitmap, m_raio);
        } catch (Exception e) {
            Log.e("ERoundImageView", e.getMessage(), e);
        }
        super.setImageBitmap(bitmap);
    }

}
