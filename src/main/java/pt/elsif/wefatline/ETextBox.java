/*
 * A single-line-by-default EditText that draws its own GradientDrawable background from colour,
 * radius, stroke and shape fields. These fields come from MainMod defaults in the context-only
 * constructor, or from XML in initAttributes. Every constructor ends in Init, which builds the
 * background and forces single-line mode when the line limits allow. Init also wires the
 * clear-button watcher and touch zone, the focus handler and a filter that rewrites single quotes.
 * Text sizes go through the setTextSize override, which adds m_encremento_tsize before converting
 * with Funcoes.pixel_to_sp. Gaining focus runs SelCtrl, which after a delay selects the text and
 * launches ShowKeyboard.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class ETextBox extends EditText {

    Context m_ctx;
    /**
     * Background settings read by Init and Recolor: m_raio is the corner radius and m_border_width
     * the stroke width given to GradientDrawable.
     */
    private int m_textcolor, m_cor_background, m_cor_border, m_raio, m_border_width, m_shape;
    /**
     * m_textsize is the base size in pixels, and m_encremento_tsize is added to it before each
     * conversion to sp.
     */
    private float m_textsize, m_encremento_tsize;
    /**
     * m_butclear turns on the eraser icon and its touch zone; mFirstMeasure lets onMeasure apply
     * the default height only once.
     */
    private boolean m_butclear = false, mFirstMeasure;

    public ETextBox(Context context) {
        super(context);
        // The fields are filled before Init because Init builds the background from them.
        m_ctx = context;
        m_textsize = MainMod.ctrls_textsize_default();
        m_encremento_tsize = 0;
        m_cor_background = MainMod.ctrls_cor_background_txt_default();
        m_raio = MainMod.ctrls_raio_default();
        m_shape = MainMod.ctrls_shape_default();
        m_textcolor = MainMod.ctrls_cor_textcolor_default();
        m_border_width = MainMod.ctrls_border_width_default_txt();
        m_cor_border = MainMod.ctrls_cor_border_default();
        setTextColor(m_textcolor);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, MainMod.ctrls_textsize_default()));
        Init();
    }

    public ETextBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_ctx = context;
        initAttributes(context, attrs);
        Init();
    }

    public ETextBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_ctx = context;
        initAttributes(context, attrs);
        Init();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if(text == null) {
            text = "";
        }
        super.setText(text, type);
    }

    private void initAttributes(final Context context, AttributeSet attrs) {

        if (attrs != null) {
            // Each one-entry array holds only the requested attribute, so index 0 is that
            // attribute.
            TypedArray aa = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textColor});
            if (aa.hasValue(0)) {
                setTextColor(aa.getColor(0, MainMod.ctrls_cor_textcolor_default()));
            }
            else {
                setTextColor(MainMod.ctrls_cor_textcolor_default());
            }
            aa.recycle();
            aa = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textSize});
            if (aa.hasValue(0)) {
                // This goes through the setTextSize override, so the value is treated as pixels;
                // m_encremento_tsize is still zero here because the styleable read comes later.
                setTextSize(m_textsize = aa.getDimension(0, MainMod.ctrls_textsize_default()));
            }
            else {
                setTextSize(m_textsize = MainMod.ctrls_textsize_default());
            }
            aa.recycle();
        }

        // The indices are positions in R.styleable.ETextBox.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ETextBox);
        try {
            m_cor_border = a.getColor(3, MainMod.ctrls_cor_border_default());
            m_cor_background = a.getColor(2, MainMod.ctrls_cor_background_txt_default());
            m_raio = a.getInt(5, MainMod.ctrls_raio_default());
            m_border_width = a.getInt(0, MainMod.ctrls_border_width_default_txt());
            m_shape = a.getInt(6, MainMod.ctrls_shape_default());
            m_encremento_tsize = a.getDimension(4, 0);
            m_butclear = a.getBoolean(1, false);
            // Re-applies the size with the increment: a base of 40 px plus an increment of 8 px
            // converts 48 px to sp.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));

            // Init builds this background again straight after, from the same fields.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(m_shape);
            shape.setCornerRadius( m_raio );
            shape.setColor(m_cor_background);
            shape.setStroke(m_border_width, m_cor_border);
            setBackground(shape);
        }
        finally {
            a.recycle();
        }
    }

    /**
     * Runs at the end of every constructor and again from e_set_raio and e_set_cor_background.
     * Each run replaces the background, padding and the touch and focus listeners, but appends
     * another text watcher and another quote filter.
     */
    private void Init() {
        final ETextBox thisInstance = this;

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(m_shape);
        shape.setCornerRadius( m_raio );
        shape.setColor(m_cor_background);
        shape.setStroke(m_border_width, m_cor_border);
        setBackground(shape);

        // Top padding is reset to 10 sp in pixels; the other sides keep their current values.
        setPadding(getPaddingLeft(), Funcoes.sp_to_pixel(m_ctx, 10), getPaddingRight(), getPaddingBottom());

        // Single-line mode applies only when minLines is at most 1 and maxLines is unset
        // (Integer.MAX_VALUE) or at most 1, so an XML maxLines of 3 keeps the box multi-line.
        if ((getMinLines() <= 1)  && (getMaxLines() == Integer.MAX_VALUE | getMaxLines() <= 1)) {
            setMinLines(1);
            setLines(1);
            if(getMaxLines() == Integer.MAX_VALUE) setMaxLines(1);
            
            // The password variation is read before setSingleLine, which changes the input type,
            // and is put back afterwards together with the Done action.
            boolean isTextPassword = Funcoes.boolean_ContainsFlag(getInputType(), InputType.TYPE_TEXT_VARIATION_PASSWORD);
            
            setSingleLine(true);

            if(isTextPassword) {
                setInputType(getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
        
        addTextChangedListener(new TextWatcher() {
            // The eraser icon shows at the end side only while the box is enabled and has text; a
            // disabled box loses any compound drawable.
            public void afterTextChanged(Editable s) {
            if (m_butclear) {
                if (ETextBox.this.isEnabled()) {
                    ETextBox.this.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, s.length() > 0 ? R.drawable.borracha_64 : 0, 0);
                }
                else {
                    ETextBox.this.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                EditText edtSeaching = thisInstance;
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(m_butclear)
                    if(edtSeaching.getCompoundDrawables()[2] != null) {
                        // The hit zone is the 64 pixels just inside the right padding. With a
                        // width of 400 and padding of 16, an ACTION_UP at x above 320 clears the
                        // text, and the watcher then hides the icon.
                        if(event.getX() > edtSeaching.getWidth() - 64 - edtSeaching.getPaddingRight()) {
                            edtSeaching.setText("");
                        }
                    }
                }
                // Returning false lets EditText handle the touch as usual, so the cursor and focus
                // still move.
                return false;
            }
        });
        
        invalidate();

        this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Each gain of focus starts a new SelCtrl for this box.
                    new SelCtrl().execute(new ETextBox[] {thisInstance});
                }
            }
        });

        // Replaces single quotes typed by the user with backticks
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                boolean haAspa = false;
                for(int i = start ; i < end ; i++) {
                    if(src.charAt(i) == '\'')  {
                        haAspa = true;
                        break;
                    }
                }

                // Returning null keeps the typed text as it is. Only input holding a quote is
                // rebuilt, e.g. it's becomes it`s, as a plain String without the source's spans.
                if(haAspa == false) return null;
                else {
                    char[] s = new char[end - start];
                    for(int i = start ; i < end ; i++) {
                        char c = src.charAt(i);
                        if(c == '\'') c = '`';
                        s[i - start] = c;
                    }
                    return new String(s);
                }
            }
        };
        // The quote filter goes after any existing filters, such as those from XML, so it receives
        // their output.
        final InputFilter[] filters = this.getFilters();
        int len = filters.length;
        InputFilter[] newFilters = new InputFilter[len+1];
        for (int i = 0; i < filters.length; i++) {
            newFilters[i] = filters[i];
        }
        newFilters[len] = filter;
        this.setFilters( newFilters );
    }
    
    /**
     * Appends the given filters after the current ones, including the quote filter; nothing is
     * removed or deduplicated.
     */
    public void e_AddFilters(InputFilter[] filtros) {
        List<InputFilter> l = new ArrayList<InputFilter>();
        final InputFilter[] filters = this.getFilters();
        for(InputFilter f : filters) {
            l.add(f);
        }
        for (int i = 0; i < filtros.length; i++) {
            l.add(filtros[i]);
        }
        this.setFilters(l.toArray(new InputFilter[l.size()]));
    }

    /**
     * Runs on demand the same delayed select-and-keyboard sequence that gaining focus runs.
     */
    public void e_Sel() {
        new SelCtrl().execute(new ETextBox[] {this});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first measure sets the height to R.dimen.altura_def_ctrls. setHeight requests a
        // new layout, and later measures leave any height set afterwards alone.
        if(!mFirstMeasure) {
            mFirstMeasure = true;
            setHeight(getContext().getResources().getDimensionPixelSize(R.dimen.altura_def_ctrls));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabled boxes are fully opaque and can take focus; disabled ones are drawn at half
        // opacity, refuse focus, and Recolor paints their background gray.
        if(enabled) {
            setAlpha(1);
            setClickable(true);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
        else {
            setAlpha((float) 0.5);
            setClickable(false);
            setFocusable(false);
            setFocusableInTouchMode(false);
        }
        invalidate();

        Recolor(enabled);
    }

    /**
     * Changing the radius or the background colour reruns Init to rebuild the drawable.
     */
    public void e_set_raio(int raio) {
        m_raio = raio;
        Init();
    }

    public void e_set_cor_background(int cor) {
        m_cor_background = cor;
        Init();
    }

    /**
     * Border colour, border width and shape are only stored; they reach the drawable on the next
     * Init run, e.g. after e_set_raio.
     */
    public void e_set_cor_border(int cor) {
        m_cor_border = cor;
    }

    public void e_set_border_width(int espessura) {
        m_border_width = espessura;
    }

    public void e_set_shape(int shape) {
        m_shape = shape;
    }
    
    /**
     * Re-applies the stored base size plus the new increment at once.
     */
    public void e_set_encremento_tsize(float t) {
        m_encremento_tsize = t;
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, size + m_encremento_tsize));
    }

    /**
     * Only the flag changes; the icon updates on the next text change.
     */
    public void e_setClearButton(boolean b) {
        m_butclear = b;
    }

    /**
     * Enabling restores the background colour m_cor_background. Disabling paints it
     * gray. Any failure, such as a background that is not a GradientDrawable, is ignored.
     */
    private void Recolor(boolean habilitar) {
        try {
            GradientDrawable b = (GradientDrawable)getBackground();
            int cor;
            if(habilitar) cor = m_cor_background;
            else cor = Color.GRAY;
            if(b != null) b.setColor(cor);
        }
        catch (Exception ex) {
        }
    }

    /**
     * doInBackground stores the box and waits 250 ms. onPostExecute then reads ctrlSel and starts
     * ShowKeyboard; for inputs without the multi-line flag that still have focus, it also selects
     * all the text. Exceptions are swallowed.
     */
    private class SelCtrl extends EAsyncTask<ETextBox, Void, Void> {

        private ETextBox ctrlSel;

        @Override
        protected Void doInBackground(ETextBox... params) {
            ctrlSel = params[0];
            try {
                Thread.sleep(250);
            }
            catch (Exception ex) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            new ShowKeyboard().execute(new ETextBox[] {ctrlSel});
            try {
                if(!Funcoes.boolean_ContainsFlag(ctrlSel.getInputType(), InputType.TYPE_TEXT_FLAG_MULTI_LINE))
                    if (ctrlSel.hasFocus()) {
                        ctrlSel.requestFocus();
                        ctrlSel.selectAll();
                    }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Adds a second 250 ms wait, so the soft keyboard is requested implicitly about 500 ms after
     * focus.
     */
    private class ShowKeyboard extends EAsyncTask<ETextBox, Void, Void> {

        private ETextBox ctrlSel;

        @Override
        protected Void doInBackground(ETextBox... params) {
            ctrlSel = params[0];
            try {
                Thread.sleep(250);
            }
            catch (Exception ex) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                InputMethodManager imm = (InputMethodManager) ctrlSel.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(ctrlSel, InputMethodManager.SHOW_IMPLICIT);
            }
            catch (Exception ex) {}
        }
    }

}
