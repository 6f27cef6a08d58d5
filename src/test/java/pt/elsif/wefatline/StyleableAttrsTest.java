/*
 * Builds EBotao and EPicBotao from one attribute set and checks that each shows the same colour,
 * corner radius, shape and long-click tooltip. A misplaced attr shows up in the assertions of the
 * button that misreads it, because its class name is the message.
 */
package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The custom views read their XML attributes through R.styleable: EBotao by name, EPicBotao by
 * literal index, so the attrs must be declared in the order those indexes assume.
 */
@RunWith(RobolectricTestRunner.class)
public class StyleableAttrsTest {

    @Test
    public void buttonsShowTheColourRadiusShapeAndTooltipOfTheirXml() {
        EActivity act = Robolectric.buildActivity(EActivity.class).setup().get();
        // The buttons are built after MainMod's shared context points at this activity.
        MainMod.m_maincontext = act;
        // The raw values are strings: "#ff123456" is the colour, "7" is the radius, and "1" is the
        // shape, which is GradientDrawable.OVAL.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cor_normal_button, "#ff123456")
                .addAttribute(R.attr.raio_button, "7")
                .addAttribute(R.attr.shape_button, "1")
                .addAttribute(R.attr.tooltip, "Gravar")
                .build();

        LinearLayout parent = new LinearLayout(act);
        act.setContentView(parent);
        for (View but : new View[] { new EBotao(act, attrs), new EPicBotao(act, attrs) }) {
            parent.addView(but);
            // getCurrent gives the drawable now shown for the untouched button. The cast fails if
            // it is not a GradientDrawable.
            GradientDrawable normal = (GradientDrawable) but.getBackground().getCurrent();
            String name = but.getClass().getSimpleName();
            assertEquals(name, 0xff123456, normal.getColor().getDefaultColor());
            assertEquals(name, 7f, normal.getCornerRadius(), 0f);
            assertEquals(name, GradientDrawable.OVAL, normal.getShape());
            // A long click must raise a Toast carrying the tooltip text.
            but.performLongClick();
            assertEquals(name, "Gravar", ShadowToast.getTextOfLatestToast());
        }
    }
}
