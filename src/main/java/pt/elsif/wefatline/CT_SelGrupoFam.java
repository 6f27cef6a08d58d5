/*
 * Builds a vertical control with two horizontally scrolling rows, one for groups above one for
 * families. Every constructor calls Init, which creates both rows, each as a HorizontalScrollView
 * wrapping an inner LinearLayout that holds the buttons. Only in the layout editor preview are ten
 * sample buttons added to each row, so the preview shows the layout while the running app starts
 * with both rows empty.
 */
package pt.elsif.wefatline;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class CT_SelGrupoFam extends LinearLayout {

    public CT_SelGrupoFam(Context context) {
        super(context);
        Init();
    }

    public CT_SelGrupoFam(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public CT_SelGrupoFam(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    /**
     * The four-argument super constructor exists only from API 21, hence the annotation.
     */
    @TargetApi(21)
    public CT_SelGrupoFam(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Init();
    }

    private void Init(){
        // Vertical orientation stacks the scroll views in the order they are added, so the group
        // row sits above the family row.
        setOrientation(VERTICAL);
        LinearLayout linLayoutGrupos;
        HorizontalScrollView scrollGrupos = new HorizontalScrollView(getContext());
        scrollGrupos.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollGrupos);
        linLayoutGrupos = new LinearLayout(getContext());
        // A HorizontalScrollView takes a single direct child, so the buttons go into this inner
        // LinearLayout instead. Its default horizontal orientation lines them up side by side so
        // they scroll sideways.
        scrollGrupos.addView(linLayoutGrupos, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout linLayoutFamilias;
        HorizontalScrollView scrollFamilias = new HorizontalScrollView(getContext());
        scrollFamilias.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollFamilias);
        linLayoutFamilias = new LinearLayout(getContext());
        scrollFamilias.addView(linLayoutFamilias, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // isInEditMode is true only inside the layout editor, so the ten sample pairs, "Grupo 0"
        // to "Grupo 9" and "Família 0" to "Família 9", appear in previews and never at runtime.
        if (isInEditMode() ) {
            Button bt;
            for (int i = 0; i < 10; i++) {
                bt = new Button(getContext());
                bt.setText("Grupo " + i);
                linLayoutGrupos.addView(bt, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                bt = new Button(getContext());
                bt.setText("Família " + i);
                linLayoutFamilias.addView(bt, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
    }

    public void Load(Context context, String Tabela,String pesquisa){

    }

}
