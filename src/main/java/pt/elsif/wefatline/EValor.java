/*
 * Numeric text field for money-like values that keeps a double in m_value and shows it with
 * m_numdec decimals and, optionally, grouping separators. The text switches between two forms:
 * while focused it holds a plain number with '.' as decimal point (PreparaTextoInput), and on
 * focus loss CheckInput parses it back, rounds half-even, clamps to the min/max range and fires
 * the change listener before FormatValue rewrites the display. When edit-on-alert is set, the
 * field is kept unfocusable and a touch-down opens a dialog holding a second EValor, whose OK
 * button copies the value back and fires the change and alert listeners. SelCtrl and ShowKeyboard
 * delay selecting the text and showing the soft keyboard by 250 ms each.
 */
package pt.elsif.wefatline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 *  <pre>
 *
 *   Objecto que apresenta um EditText mas apenas para dinheiro.
 *
 *   </pre>
 */
public class EValor extends ETextBox
{
    /**
     * Same flag set that Init applies; e_resetInputType restores it after e_setInputTypeToNull.
     */
    public static int ValorInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
    /**
     * Set to this in Init so the anonymous listeners and dialog handlers can reach the outer
     * control explicitly.
     */
    private EValor thisInstance;
    /**
     * True only inside e_setValor, so an e_getValor call from a change listener returns the stored
     * value instead of re-parsing the text, which at that moment still shows the previous value
     * because FormatValue runs after disparaValorChanged.
     */
    private boolean mIsSettingValor = false;
    /**
     * Range bounds for clamping; setting both to 0 turns clamping off in e_setValor, the dialog OK
     * handler and CheckMinimoMaximo. The defaults clamp only values outside the int range, e.g.
     * 3e9 becomes 2147483647.
     */
    private int m_minimo = Integer.MIN_VALUE, m_maximo = Integer.MAX_VALUE;

    public String e_getTituloDialogEdit() {
        return m_TituloDlgEdit;
    }

    public void e_setTituloDialogEdit(String mTituloDlgEdit) {
        m_TituloDlgEdit = mTituloDlgEdit;
    }

    // Show separador de milhar ? (prop)...
    private boolean m_showThousandSep = true;

    // Copiar cores da dialog do ptopria controol (prop)
    private boolean m_copycolor2dialog = false;

    // Valor UL
    private double m_value = 0;

    // Num casas decimais
    private int m_numdec = 4;

    // Separadores de decimais e de milhar...
    private String m_decsep = "", m_thousep = "";

    /**
     * Context kept for the edit dialog, toasts and fail sounds.
     */
    private Context mctx ;
    /**
     * m_textsize is the base text size in pixels; m_encremento_tsize is added to it before
     * conversion to sp.
     */
    private float m_textsize, m_encremento_tsize ;

    //Title Dlg
    private String m_TituloDlgEdit = "Editar";

    /**
     * Interface definition for a callback to be invoked when value changed.
     */
    public interface onValorChangedListener
    {
        /**
         * Called when the e_Valor value changed.
         *
         * @param control
         *            The -e_Valor that was changed.
         */
        void onValorChanged(View control);
    }

    /**
     * Alert listeners run only from the dialog OK button; the change listener runs from
     * disparaValorChanged.
     */
    private onValorAlertWithTagListener onValorWithTagAlert = null;
    private onValorChangedListener onValorChange = null;
    private onValorAlertListener onValorAlert = null;
    /**
     * Last value reported to the change listener. Since m_value starts at 0, which differs from
     * this start value, the first disparaValorChanged call with a listener set always fires.
     */
    private double mLastValor = -2.1354687546576566E14;
    /**
     * True while the dialog OK handler writes the result back, so e_getValor does not re-parse
     * this control's text mid-update.
     */
    private boolean m_onRetAlert;
    private AlertDialog.Builder alertbuilder;

    /**
     * Registers a callback to be invoked when value changed.
     *
     * @param l
     *            The callback that will run
     */
    public void setOnValorChangedListener(onValorChangedListener l)
    {
        // Passing null stops notifications, since every fire checks for null first.
        this.onValorChange = l;
    }

    /**
     * Registers a callback to be invoked when value alert.
     *
     * @param l
     *            The callback that will run
     */
    public void setOnValorAlertListener(onValorAlertListener l)
    {
        // Called with the dialog's confirmed value after it has been stored and formatted.
        this.onValorAlert = l;
    }

    /**
     * Registers a callback to be invoked when value alert.
     *
     * @param l
     *            The callback that will run
     */
    public void setOnValorAlertWithTagListener(onValorAlertWithTagListener l)
    {
        // Like onValorAlert, but also receives this control's tag as read when the dialog was
        // opened.
        this.onValorWithTagAlert = l;
    }

    /**
     * Interface definition for callbacks to be invoked when alert of the e_Valor fired.
     */
    public interface onValorAlertListener
    {

        /**
         * Called when the e_Valor alert.
         *
         * @param value
         *            The new e_Valor value.
         */
        void onValorAlert(double value);
    }


    /**
     * Interface definition for callbacks to be invoked when alert of the e_Valor fired.
     */
    public interface onValorAlertWithTagListener
    {
        /**
         * Called when the e_Valor alert.
         *
         * @param value
         *            The new e_Valor value.
         */
        void onValorAlertWithTag(double value, Object tag);
    }

    /**
     * Programmatic constructor: takes every appearance setting from the MainMod defaults, since no
     * attributes exist, and leaves m_textsize unset.
     */
    public EValor(Context context)
    {
        super(context);
        mctx = context;

        m_cor_border = MainMod.ctrls_cor_border_default();
        m_cor_background = MainMod.ctrls_cor_background_txt_default();
        m_raio = MainMod.ctrls_raio_default();
        m_border_width = MainMod.ctrls_border_width_default_txt();
        m_shape = MainMod.ctrls_shape_default();
        m_numdec = 4;
        m_editonalert = false;
        m_cor_gra_ini = MainMod.ctrls_gradiente_cor_ini_default();
        m_cor_grad_fim = MainMod.ctrls_gradiente_cor_fim_default();
        m_grad_ori = Funcoes.mapGradientOrientation(MainMod.ctrls_gradient_orientation_default());
        m_showThousandSep = true;

        m_dlg_cor_normal = MainMod.ctrls_cor_backcolor_default();
        m_dlg_cor_pressed = MainMod.ctrls_cor_pressed_default();
        m_dlg_raio = MainMod.ctrls_raio_default();
        m_dlg_shape = MainMod.ctrls_shape_default();

        // Init runs last because it formats m_value with m_numdec and e_Focus reads m_editonalert.
        Init();
    }

    public EValor(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mctx = context;
        // Attributes are read before Init so m_numdec and m_editonalert are in place when Init
        // formats the text and sets focusability.
        initAttributes(context, attrs);
        Init();
    }

    public EValor(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mctx = context;
        initAttributes(context,attrs);
        Init();
    }

    /**
     * Reads the platform textSize first, then the ETextBox and EValor styleables by index; the
     * indices follow the declared order of each styleable, so reordering those declarations
     * changes which property each line reads.
     */
    private void initAttributes(Context ctx, AttributeSet attrs)
    {
        if (attrs != null) {
            TypedArray t2 = ctx.obtainStyledAttributes(attrs, new int[] {
                    android.R.attr.textSize
            });
            // The overridden setTextSize(float) treats the value as pixels; m_encremento_tsize is
            // still 0 here, and the size is set again with the increment after the styleables are
            // read.
            if (t2.hasValue(0)) {
                m_textsize = t2.getDimension(0, MainMod.ctrls_textsize_default());
                setTextSize(m_textsize);
            } else {
                m_textsize = MainMod.ctrls_textsize_default();
                setTextSize(m_textsize);
            }
            t2.recycle();
        }

        // With a null AttributeSet these arrays only return the given defaults, so the fields
        // still get MainMod values.
        TypedArray atrAll = ctx.obtainStyledAttributes(attrs, R.styleable.ETextBox); //Propriedades com prefixo E
        TypedArray atrEMinhas = ctx.obtainStyledAttributes(attrs, R.styleable.EValor); //Propriedades com prefixo E

        try {
            m_cor_border = atrAll.getColor(3, MainMod.ctrls_cor_border_default());
            m_cor_background = atrAll.getColor(2, MainMod.ctrls_cor_background_txt_default());
            m_raio = atrAll.getInt(5, MainMod.ctrls_raio_default());
            m_border_width = atrAll.getInt(0, MainMod.ctrls_border_width_default_txt());
            m_shape = atrAll.getInt(6, MainMod.ctrls_shape_default()); //1 => RECT_ROUND, 0 => RECTANGLE
            m_encremento_tsize = atrAll.getDimension(4, 0); //Texto pequeno


            m_numdec = atrEMinhas.getInt(9, 4); //Numero de casas decimais
            m_editonalert = atrEMinhas.getBoolean(5, false);

            m_cor_gra_ini = atrEMinhas.getColor(7, MainMod.ctrls_gradiente_cor_ini_default());
            m_cor_grad_fim = atrEMinhas.getColor(6, MainMod.ctrls_gradiente_cor_fim_default());
            m_grad_ori = Funcoes.mapGradientOrientation(atrEMinhas.getInt(8, MainMod.ctrls_gradient_orientation_default())); //Orientacao default
            m_showThousandSep = atrEMinhas.getBoolean(10, true); //Mostrar separador de milhar

            m_dlg_cor_normal = atrEMinhas.getColor(1, MainMod.ctrls_cor_backcolor_default()); //COR NORMAL
            m_dlg_cor_pressed = atrEMinhas.getColor(2, MainMod.ctrls_cor_pressed_default()); //COR PRESSED
            m_dlg_raio = atrEMinhas.getInt(3, MainMod.ctrls_raio_default()); //RAIO
            m_dlg_shape = atrEMinhas.getInt(4, MainMod.ctrls_shape_default()); //SHAPE


            // Final size is base plus increment, converted from pixels to sp.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));
            e_set_cor_border(m_cor_border);
            e_set_border_width(m_border_width);
            e_set_cor_background(m_cor_background);
            e_set_raio(m_raio);
            e_set_shape(m_shape);

        }
        catch (Exception e) {
            // Any failure while reading attributes aborts construction as a RuntimeException; the
            // finally block still recycles both arrays.
            throw new RuntimeException(e);
        }
        finally {
            atrAll.recycle();
            atrEMinhas.recycle();
        }
    }

    /**
     * Recomputes the text size from the stored base, so repeated calls replace the increment
     * rather than adding to it.
     */
    @Override
    public void e_set_encremento_tsize(float encremento_tsize)
    {
        this.m_encremento_tsize = encremento_tsize;
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));
    }

    /**
     * Every setTextSize(float) call on this control, including the ones in initAttributes, adds
     * the increment and converts pixels to sp.
     */
    @Override
    public void setTextSize(float val)
    {
        super.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, val+m_encremento_tsize));
    }

    /**
     * Common initialization defaults for all constructors
     */
    private void Init()
    {
        thisInstance = this;

        // Tipos de input por defeito
        setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        // Numeric keyboard allowing a decimal point and a minus sign.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        // Formatador de decimais...
        DecimalFormatSymbols dfss = new DecimalFormatSymbols(Locale.getDefault());
        m_thousep = String.valueOf(dfss.getGroupingSeparator());
        m_decsep = String.valueOf(dfss.getDecimalSeparator());

        // Put value in inputbox on long click...
        this.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Acts only while the text still shows both separators, i.e. is in formatted form;
                // with ',' and '.' as separators, '1,234.5000' becomes '1234.5000'. Returning true
                // consumes the long click, false lets the default handling run.
                String curvalue = getEditableText().toString();
                if (curvalue.contains(m_thousep) && curvalue.contains(m_decsep)) {
                    PreparaTextoInput();
                    return true;
                }
                else
                    return false;
            }
        });

        // Put value in inputbox on focus...
        this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Outside dialog mode, gaining focus switches to the editable form and schedules
                // select-all plus the keyboard; in dialog mode the formatted text is restored
                // instead.
                if (hasFocus) {
                    if (! m_editonalert) {
                        PreparaTextoInput();
                        new SelCtrl().execute(EValor.this);
                    }
                    else
                        setText(e_getFormatedString());
                }
                else {
                    // Losing focus commits the typed text to m_value. If parsing or formatting
                    // throws, e_setValor rewrites the text from the stored value.
                    try {
                        CheckInput();
                        FormatValue();
                    }
                    catch (Exception e) {
                        e_setValor(m_value);
                    }
                }
            }
        });

        // Inicializa...
        FormatValue();

        // Foco Off
        e_Focus(false);
    }


    /**
     * Besides the normal enabled state, toggles focusability and dims the view to half opacity
     * when disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            this.setAlpha(1.0f);
            this.setClickable(true);
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
        }else{
            this.setAlpha(0.5f);
            this.setClickable(false);
            this.setFocusable(false);
            this.setFocusableInTouchMode(false);

        }
        invalidate();
    }

    //Força Validacao (formatacao + arredondamento)
    public void e_forcavalidacao()
    {
        // Parses and formats even without focus, so the current text is always committed and shown
        // in formatted form.
        CheckInput();
        FormatValue();
    }

    /**
     * Do complete e_Focus removal of control...
     */
    public void e_setInputTypeToNull()
    {
        // With TYPE_NULL no soft keyboard opens; the next touch restores the numeric type in
        // onTouchEvent.
        setInputType(InputType.TYPE_NULL);
    }

    /**
     * Restore complete focus of the control with the former state...
     */
    public void e_resetInputType()
    {
        // A disabled control keeps whatever input type it has.
        if (!isEnabled()) return;

        setInputType(EValor.ValorInputType);
    }

    /**
     * Ativa ou desativa o foco do controlo quando a edicao e feita em dialog.
     * @param focus
     */
    public void e_Focus(boolean focus)
    {
        // Only acts in dialog mode, where keeping the field unfocusable routes touches to the
        // dialog instead of inline editing.
        if (m_editonalert) {
            setFocusableInTouchMode(focus);
            setFocusable(focus);
        }
    }


    /**
     * Select content of the textbox...
     */
    @Override
    public void e_Sel()
    {
        // Makes the field focusable first (in dialog mode) so SelCtrl can select it.
        e_Focus(true);
        new SelCtrl().execute(EValor.this);
    }


    /**
     * Edit-on-alert mode: editing happens in a dialog opened from onTouchEvent, not in the field
     * itself.
     */
    private boolean m_editonalert;

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        //Mostra a dialog quando está ativada
        if (m_editonalert)
        {
            // Each ACTION_DOWN on an enabled control builds and shows a new dialog;
            // setCancelable(false) means it closes only through OK or Cancel.
            if (isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN)
            {
                final Dialog dlg = new Dialog(mctx);
                dlg.setCancelable(false);
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.setContentView(R.layout.evalordlg);

                final int dpHeight = getContext().getResources().getDisplayMetrics().heightPixels;
                int dpWidth = getContext().getResources().getDisplayMetrics().widthPixels;

                Window window = dlg.getWindow();
                if (window != null) {
                    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                }

                LinearLayout root = (LinearLayout) dlg.findViewById(R.id.dlgEValor);
                if (root != null) {
                    // Dialog background is a gradient from the two gradient colours, with this
                    // control's corner radius.
                    GradientDrawable grad_bg = new GradientDrawable(m_grad_ori, new int[] { m_cor_gra_ini, m_cor_grad_fim });
                    grad_bg.setCornerRadius(m_raio);
                    root.setBackground(grad_bg);
                } else {
                    System.err.println("Dialog root layout not found!");
                }

                final TextView txtTitulo = (TextView) dlg.findViewById(R.id.txtTitulo);
                txtTitulo.setText(m_TituloDlgEdit);
                txtTitulo.setGravity(Gravity.CENTER);
                txtTitulo.setTextColor(getCurrentTextColor());

                // The dialog's value field is itself an EValor, built from the layout with its own
                // attributes, then styled like this one.
                final EValor val = (EValor) dlg.findViewById(R.id.txt_valor);

                val.e_set_cor_background(m_cor_background);
                val.e_set_cor_border(m_cor_border);
                val.e_set_border_width(m_border_width);
                val.e_set_raio(m_raio);

                final Object tag = thisInstance.getTag();
                final EBotao butCancelar = (EBotao) dlg.findViewById(R.id.evalor_butCancelar);
                final EBotao butLimpar = (EBotao) dlg.findViewById(R.id.evalor_butLimpar);
                final EBotao butOK = (EBotao) dlg.findViewById(R.id.evalor_butOK);

                // Decimals are set before the value so the value is formatted with this control's
                // precision. e_Focus(true) has effect only if the layout gave that field
                // edit-on-alert.
                val.e_setNumDec(m_numdec);
                val.e_resetInputType();
                val.e_setValor(thisInstance.m_value);
                val.e_setAlertValue(true);
                val.e_Focus(true);


                // m_copycolor2dialog is set only by the e_set_dlg_* setters; until one is called
                // the buttons keep their own styling.
                if (m_copycolor2dialog) {
                    butCancelar.e_set_cor_normal(m_dlg_cor_normal);
                    butCancelar.e_set_cor_pressed(m_dlg_cor_pressed);
                    butCancelar.e_set_shape(m_dlg_shape);
                    butCancelar.e_set_raio(m_dlg_raio);

                    butLimpar.e_set_cor_normal(m_dlg_cor_normal);
                    butLimpar.e_set_cor_pressed(m_dlg_cor_pressed);
                    butLimpar.e_set_shape(m_dlg_shape);
                    butLimpar.e_set_raio(m_dlg_raio);


                    butOK.e_set_cor_normal(m_dlg_cor_normal);
                    butOK.e_set_cor_pressed(m_dlg_cor_pressed);
                    butOK.e_set_shape(m_dlg_shape);
                    butOK.e_set_raio(m_dlg_raio);
                }

                new SelCtrl().execute(val);

                butOK.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Reading the value of the focused dialog field parses its current text.
                        // This control's range is applied, then the dialog field's own range when
                        // the value is set back.
                        double Valor2Test = val.e_getValor();
                        // Clamping runs unless both min and max are zero.
                        if (m_minimo != 0 || m_maximo != 0) //assume a verificacao...
                            Valor2Test = CheckMinimoMaximo(Valor2Test);

                        val.e_setValor(Valor2Test);
                        e_Focus(false);

                        // With the flag on, this control's own e_getValor calls do not re-parse
                        // its text while it is updated.
                        m_onRetAlert = true;
                        thisInstance.m_value = val.e_getValor();
                        // Fires first with the new value and updates mLastValor, so the
                        // disparaValorChanged inside the following e_setValor sees an equal value
                        // and does not fire again.
                        disparaValorChanged();
                        thisInstance.e_setValor(val.e_getValor());
                        // If this control is focused, e_setValor leaves the unformatted edit text;
                        // this line puts the formatted string back.
                        thisInstance.setText(thisInstance.e_getFormatedString());
                        if (thisInstance.onValorAlert != null)
                            thisInstance.onValorAlert.onValorAlert(val.e_getValor());

                        if (thisInstance.onValorWithTagAlert != null)
                            thisInstance.onValorWithTagAlert.onValorAlertWithTag(val.e_getValor(),tag);

                        m_onRetAlert = false;
                        dlg.dismiss();
                    }
                });

                butLimpar.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Clears only the dialog field; this control's value is unchanged until
                        // OK.
                        val.e_setValor(0);
                        e_Focus(true);
                        new SelCtrl().execute(val);
                    }
                });

                butCancelar.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Closes without touching this control's value or firing any listener.
                        dlg.dismiss();
                    }
                });
                dlg.show();
            }
        }

        //Seleciona o valor
        new SelCtrl().execute(thisInstance);
        // Undoes e_setInputTypeToNull once the user touches the field again.
        if (getInputType() == InputType.TYPE_NULL)
            e_resetInputType();

        return super.onTouchEvent(event);
    }

    /**
     * Disparar evento valor changed
     */
    public void disparaValorChanged()
    {
        // Fires only when the value differs from the last one reported: setting 5 twice calls the
        // listener once. Setting mLastValor before the callback keeps a re-entrant call from
        // firing again.
        if (thisInstance.onValorChange != null && m_value != mLastValor) {
            mLastValor = m_value;
            thisInstance.onValorChange.onValorChanged(thisInstance);
        }
    }

    public void disparaValorChanged_Manual()
    {
        // Fires unconditionally and resyncs mLastValor, so the next automatic fire compares
        // against this value.
        if (thisInstance.onValorChange != null) {
            mLastValor = m_value;
            thisInstance.onValorChange.onValorChanged(thisInstance);
        }
    }

    /**
     * Verifica o input, com arredondamento... (do input...)
     */
    private void CheckInput()
    {
        // Empty or blank text yields 0, which is still rounded, clamped and reported.
        String val = getEditableText().toString().trim();
        double baseVal = 0;
        if (!val.equals("")) {
            try {
                // With '.' as thousands separator, decimals allowed and no locale decimal
                // separator present, the '.' is taken as the decimal point left by
                // PreparaTextoInput: '12.5' stays 12.5. Otherwise grouping is removed and the
                // decimal separator becomes '.': '1.234,5' becomes '1234.5'.
                val = (m_thousep.equals(".") && m_numdec > 0 && !val.contains(m_decsep) ? val : val.replace(m_thousep, "")).replace(m_decsep, ".");
                // When there are more fractional digits than m_numdec and the last is 5, a 1 is
                // appended so the tie rounds up instead of half-even: with 2 decimals '0.125'
                // becomes '0.1251' and rounds to 0.13, not 0.12.
                if (val.contains(".")) {
                    if (val.length() > 1 &&
                        val.substring(val.indexOf(".") + 1).length()
                                > m_numdec && val.substring(val.length() - 1, val.length())
                                .equals("5")) {
                        val = val + "1";
                    }
                }
                // Unparsable text is only logged; baseVal stays 0, so the value becomes 0.
                baseVal = new Double(val);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The BigDecimal is built from the double's exact binary value, then rounded half-even to
        // m_numdec places.
        m_value = new BigDecimal(baseVal).setScale(m_numdec, RoundingMode.HALF_EVEN).doubleValue();
        // CheckMinimoMaximo applies its own both-zero test, so no guard is needed here.
        m_value = CheckMinimoMaximo(m_value);
        disparaValorChanged();
    }

    /**
     * Retira os separadores de milhar e usa o ponto como separador decimal, para edicao.
     */
    private void PreparaTextoInput()
    {
        // Unconditional version of the long-click conversion: grouping removed, decimal separator
        // replaced by '.'.
        setText(getEditableText().toString().replace(m_thousep, "").replace(m_decsep, "."));
    }

    /**
     * With grouping on and 2 decimals, 1234.5 becomes '1,234.50' under an English default locale;
     * String.format uses the default locale at call time.
     */
    private String e_getFormatedString()
    {
        if (m_showThousandSep)
            return String.format("%," + "." + m_numdec + "f", m_value);
        else
            return String.format("%." + m_numdec + "f", m_value);
    }
    /**
     * Fromatacao do valor...?
     */
    private void FormatValue()
    {
        // A format failure is only logged and leaves the text as it was.
        try {
            setText(e_getFormatedString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Definir modo edicao em caixa de edicao...
     * @param value m_editonalert
     */
    public void e_setEditOnAlert(boolean value)
    {
        // Only stores the flag; focusability changes on the next e_Focus call.
        m_editonalert = value;
    }

    /**
     * Verificar se e possivel a e_Valor em edicao...
     * @return boolean
     */
    public boolean e_getEditOnAlert()
    {
        return m_editonalert;
    }


    /**
     * Marks a field that is the value box of an edit dialog; the dialog sets it on its own field.
     */
    private boolean m_AlertValue;

    /**
     * Definir se o controlo e o valor de uma caixa de edicao...
     * @param value m_AlertValue
     */
    public void e_setAlertValue(boolean value)
    {
        m_AlertValue = value;
    }

    /**
     * Verificar se o controlo e o valor de uma caixa de edicao...
     * @return boolean
     */
    public boolean e_getAlertValue()
    {
        return m_AlertValue;
    }


    /**
     * Get number of decimal numbers to show.
     *
     * @return Integer number of decimal numbers.
     */
    public int e_getNumDec()
    {
        return m_numdec;
    }

    /**
     * Set number of decimal numbers to show.
     *
     * @param value
     *         Number of decimal numbers to show (int).
     */
    public void e_setNumDec(int value)
    {
        // The display is reformatted immediately, but m_value is re-rounded only on the next
        // CheckInput; e_getValor rounds on return in the meantime.
        m_numdec = value;
        FormatValue();
    }


    /**
     * GetValor
     *
     * @return double
     */
    public double e_getValor()
    {
        // During e_setValor the stored value is returned without touching the text.
        if (mIsSettingValor) {
            return Funcoes.double_Arredonda(m_value, m_numdec);
        }
        // While the field is focused, text typed but not yet committed is parsed first;
        // FormatValue then replaces the edit text with the formatted string.
        if (hasFocus() && ! m_onRetAlert) {
            CheckInput();
            FormatValue();
        }
        return Funcoes.double_Arredonda(m_value, m_numdec);
    }

    /**
     * GetValor, validando sempre o input quando Save e verdadeiro.
     *
     * @return double
     */
    public double e_getValor(boolean Save)
    {
        // With Save false this acts like e_getValor() without the mIsSettingValor guard; with Save
        // true the text is always parsed, even unfocused, but not reformatted.
        if (! Save) {
            if (hasFocus() && ! m_onRetAlert) {
                CheckInput();
                FormatValue();
            }

        }
        else {
            CheckInput();
        }
        return Funcoes.double_Arredonda(m_value, m_numdec);
    }

    /**
     * SetValor
     *
     * @param value
     *         The value to set.
     */
    public void e_setValor(double value)
    {
        // Guards against re-parsing while listeners run; see mIsSettingValor.
        mIsSettingValor = true;
        m_value = value;

        // A value set in code is clamped, with toast and fail sound, unless both bounds are 0.
        if (m_minimo != 0 || m_maximo != 0) //assume a verificacao...
            m_value = CheckMinimoMaximo(m_value);

        disparaValorChanged();
        FormatValue();

        // A focused field gets the editable form so the user keeps editing plain numbers.
        if (hasFocus())
            PreparaTextoInput();

        mIsSettingValor = false;
    }


    //Atribuir o showThousandSeps...
    public void e_set_showThousandSep(boolean value)
    {
        // Takes effect on the next FormatValue, not immediately.
        m_showThousandSep = value;
    }

    public int e_getMinimo()
    {
        return m_minimo;
    }

    public boolean e_setMinimo(int value)
    {
        try {
            // The current value is not re-clamped until the next CheckInput or e_setValor.
            m_minimo = value;
            return true;
        }
        catch (Exception e) {
            Toast.makeText(mctx, "O valor mínimo é " + Integer.MIN_VALUE, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public int e_getMaximo()
    {
        return m_maximo;
    }

    public boolean e_setMaximo(int value)
    {
        try {
            // The current value is not re-clamped until the next CheckInput or e_setValor.
            m_maximo = value;
            return true;
        }
        catch (Exception e) {
            Toast.makeText(mctx, "O valor máximo é " + Integer.MAX_VALUE, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * With minimum 10 and maximum 100, 150 becomes 100 and 5 becomes 10, each with a sound and a
     * toast; with both bounds 0 the input is returned unchanged.
     */
    private double CheckMinimoMaximo(double val)
    {
        // The same range test as the callers. Max is checked before min, so if min > max the result
        // ends at min. Each clamp also plays the fail sound and shows a toast.
        if (m_minimo != 0 || m_maximo != 0) {
            if (val > m_maximo) {
                val = m_maximo;
                VibraSounds.Play_Fail(mctx);
                Toast.makeText(mctx, "O valor máximo é " + String.valueOf(m_maximo) + "!", Toast.LENGTH_SHORT).show();
            }
            if (val < m_minimo) {
                val = m_minimo;
                VibraSounds.Play_Fail(mctx);
                Toast.makeText(mctx, "O valor mínimo é " + String.valueOf(m_minimo) + "!", Toast.LENGTH_SHORT).show();
            }

        }
        return val;
    }

    /**
     * Appearance of the field itself; the gradient colours and m_grad_ori are used only for the
     * edit dialog background.
     */
    private int m_cor_border, m_cor_background, m_raio, m_border_width, m_shape, m_cor_gra_ini, m_cor_grad_fim;
    GradientDrawable.Orientation m_grad_ori;


    //MyAlert...
    private int m_dlg_cor_normal, m_dlg_cor_pressed, m_dlg_raio, m_dlg_shape;

    /**
     * Reaplica os atributos visuais do controlo.
     */
    private void AplicaAttrs()
    {
        // Reapplies only the field's own border, background, radius and shape; gradient and dialog
        // values take effect the next time the dialog is built.
        this.e_set_cor_border(m_cor_border);
        this.e_set_border_width(m_border_width);
        this.e_set_cor_background(m_cor_background);
        this.e_set_raio(m_raio);
        this.e_set_shape(m_shape);
    }


    //** Metodos de atribuicao e obtencao dos atributos


    public void e_set_cor_gradiente_ini(int value)
    {
        // Used for the background of dialogs opened after this call.
        m_cor_gra_ini = value;
        AplicaAttrs();
    }

    public void e_set_cor_gradiente_fim(int value)
    {
        m_cor_grad_fim = value;
        AplicaAttrs();
    }

    public void e_set_dlg_cor_normal(int value)
    {
        m_dlg_cor_normal = value;
        // Any dialog setter switches on copying, so all four dialog values, including unset ones,
        // are then applied to the buttons.
        m_copycolor2dialog = true;
        AplicaAttrs();
    }

    public void e_set_dlg_cor_pressed(int value)
    {
        m_dlg_cor_pressed = value;
        m_copycolor2dialog = true;
        AplicaAttrs();
    }

    public void e_set_dlg_shape(int value)
    {
        m_dlg_shape = value;
        m_copycolor2dialog = true;
        AplicaAttrs();
    }

    public void e_set_dlg_raio(int value)
    {
        m_dlg_raio = value;
        m_copycolor2dialog = true;
        AplicaAttrs();
    }


    //*** asynctasks ***** /

    private class ShowKeyboard extends EAsyncTask<EValor, Void, Void>
    {
        /**
         * Set in doInBackground and read in onPostExecute.
         */
        private EValor mValorSel;

        @Override
        protected Void doInBackground(EValor... params)
        {
            mValorSel = params[0];
            try {
                // Delays the keyboard request by 250 ms; an interruption just ends the wait early.
                Thread.sleep(250);
            }
            catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            try {
                // Asks the input method to show the keyboard for the field; any failure is
                // ignored.
                InputMethodManager mgr = (InputMethodManager) mValorSel.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(mValorSel, InputMethodManager.SHOW_IMPLICIT);
            }
            catch (Exception e) {
            }
        }

    }


    private class SelCtrl extends EAsyncTask<EValor, Void, Void>
    {
        /**
         * Set in doInBackground and read in onPostExecute.
         */
        private EValor mValorSel;

        @Override
        protected Void doInBackground(EValor... params)
        {
            mValorSel = params[0];
            try {
                Thread.sleep(250);
            }
            catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The keyboard task adds its own 250 ms, so the keyboard shows about 500 ms after
            // SelCtrl starts.
            new ShowKeyboard().execute(mValorSel);
            try {
                // Selects the whole text only if the field still has focus after the delay;
                // otherwise nothing is selected.
                if (mValorSel.hasFocus()) {
                    mValorSel.requestFocus();
                    mValorSel.selectAll();
                }
            }
            catch (Exception e) {
            }
        }

    }
}
