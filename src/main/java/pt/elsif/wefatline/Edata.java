/*
 * A date-picking button: it shows a stored year, zero-based month and day as text in the device's
 * short date format, or "Não Definida" when all three are zero. A click opens a modal dialog whose
 * plus and minus buttons change working copies (t_ano, t_mes, t_dia). The day buttons carry over
 * into the month buttons, and the month buttons into the year buttons, by calling performClick on
 * them. OK copies the working values into m_ano, m_mes and m_dia, Limpar zeroes them, and Cancelar
 * discards them. Every commit goes through FormataData, which redraws the text and passes the date
 * as yyyy-MM-dd, or an empty string, to the registered onClicouListener.
 */
package pt.elsif.wefatline;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class Edata extends EBotao {
    /**
     * Working copies edited inside the dialog. t_mes is zero-based, like GregorianCalendar and the
     * a_maxdias and a_meses indexes.
     */
    private int t_ano = 0;
    private int t_mes = 0;
    private int t_dia = 0;
    /**
     * Days per month indexed by zero-based month. The February entry is rewritten to 28 or 29 by
     * the dialog handlers before each comparison against the current t_ano.
     */
    private int[] a_maxdias = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private String[] a_meses = {"Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez"};
    private String lastValidPrefix = "";
    private boolean isProgrammaticChange = false;

    private Context mctx;
    private int m_cor_pressed;
    private int m_cor_normal;
    private int m_shape;
    private int m_raio;
    private int m_cor_gra_ini;
    private int m_cor_grad_fim;
    GradientDrawable.Orientation m_grad_ori;
    TextView txtTitulo;
    private boolean m_copycolor2dialog = false;
    private boolean m_view_calendar    = false;
    private int m_borderwidth;
    String m_titulo = "Data";
    /**
     * Committed date with a zero-based month. All three at zero means no date, and FormataData and
     * e_getDataAMD test that case with their sum.
     */
    private int m_ano       = 0;
    private int m_mes       = 0;
    private int m_dia       = 0;
    /**
     * SimpleDateFormat pattern derived in Init. It stays empty until Init runs, so any formatting
     * done during initAttributes is redrawn by Init's final FormataData call.
     */
    private String m_format = "";
    private String m_dataini= "";

    Edata thisInstance = this;


    private onClicouListener onClicou = null;
    /**
     * Receives the committed date as yyyy-MM-dd, or an empty string after a clear. It is called
     * only by FormataData when invoking_listener is true.
     */
    public interface onClicouListener { void onClicou(String dataAMD); }
    public void setOnClicouListener(onClicouListener listener) { this.onClicou = listener; }

    public Edata(Context context) {
        super(context);
        mctx = context;
        Init();
    }

    public Edata(Context context, AttributeSet attrs) {
        super(context, attrs);
        mctx = context;
        // Only this constructor seeds the border width before the attributes are read.
        // initAttributes then overwrites it with the EBotao styleable value.
        m_borderwidth = MainMod.ctrls_border_width_default_but();
        initAttributes(context, attrs);
        Init();

    }

    public Edata(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mctx = context;
        initAttributes(context, attrs);
        Init();
    }

    private void Init() {
        thisInstance = this;
        // In the layout editor the pattern, click handler and initial render are skipped, so the
        // text set in initAttributes (the title) stays visible.
        if (getRootView().isInEditMode()) return;

        // Derive the locale's short date pattern from a known date
        GregorianCalendar cal = new GregorianCalendar(1989, 11, 31);
        // 31 December 1989 is used so that day, month and year are all distinct numbers in the
        // formatted output. For example, "12/31/89" becomes "MM/dd/yyyy" after the replacements
        // below.
        m_format = DateFormat.getDateInstance(DateFormat.SHORT).format(cal.getTime());

        // Order matters: "1989" is replaced before "89", so a four-digit year is not partly
        // matched. A two-digit year is widened to yyyy, so the displayed year always has four
        // digits.
        m_format = m_format.replace("31", "dd");
        m_format = m_format.replace("12", "MM");
        m_format = m_format.replace("1989", "yyyy");
        m_format = m_format.replace("89", "yyyy");

        Funcoes.boolean_IsBigDisplay();

        // Handlers
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocusable(true);
                t_ano = m_ano;
                t_mes = m_mes;
                t_dia = m_dia;
                // With no committed date, the dialog opens on today's date.
                // GregorianCalendar.MONTH is already zero-based, matching t_mes.
                if (t_ano + t_mes + t_dia == 0) {
                    GregorianCalendar calendar = new GregorianCalendar();
                    t_ano = calendar.get(GregorianCalendar.YEAR);
                    t_mes = calendar.get(GregorianCalendar.MONTH);
                    t_dia = calendar.get(GregorianCalendar.DAY_OF_MONTH);
                    FormataData();
                }

                final Dialog dlg = new Dialog(mctx);
                // The dialog cannot be dismissed with the back key or an outside touch. Only the
                // OK, Limpar and Cancelar handlers below close it.
                dlg.setCancelable(false);
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.setContentView(R.layout.edatadlg);

                Window window = dlg.getWindow();
                if (window != null) {
                    // A transparent window background lets the rounded corners of the gradient set
                    // on the root layout show through.
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                }

                LinearLayout dlgLayout = dlg.findViewById(R.id.dlgEdata);
                if (dlgLayout != null) {
                    // The background gradient uses the attribute orientation when it is set, or
                    // the MainMod default mapped through Funcoes otherwise. The corner radius is
                    // taken from m_raio.
                    GradientDrawable gd = new GradientDrawable(
                            m_grad_ori != null ? m_grad_ori
                                    : Funcoes.mapGradientOrientation(MainMod.ctrls_gradient_orientation_default()),
                            new int[]{ m_cor_gra_ini, m_cor_grad_fim });
                    gd.setCornerRadius(m_raio);
                    dlgLayout.setBackground(gd);
                } else {
                    System.err.println("Dialog root layout not found!");
                }

                TextView txtTitulo = dlg.findViewById(R.id.txtTitulo);
                txtTitulo.setText(m_titulo);
                // The dialog title copies the button's current text color.
                txtTitulo.setTextColor(getCurrentTextColor());

                final ETextBox txtDia = dlg.findViewById(R.id.txt_dia);
                // The day, month and year boxes are disabled, so the values change only through
                // the plus and minus buttons.
                txtDia.setEnabled(false);
                txtDia.setGravity(Gravity.CENTER_HORIZONTAL);
                txtDia.setText(String.valueOf(t_dia));
                txtDia.setInputType(InputType.TYPE_CLASS_NUMBER);

                final EPicBotao butMaisDia  = dlg.findViewById(R.id.butmais_dia);
                final EPicBotao butMaisMes  = dlg.findViewById(R.id.butmais_mes);
                final EPicBotao butMaisAno  = dlg.findViewById(R.id.butmais_ano);
                final EPicBotao butMenosDia = dlg.findViewById(R.id.butmenos_dia);
                final EPicBotao butMenosMes = dlg.findViewById(R.id.butmenos_mes);
                final EPicBotao butMenosAno = dlg.findViewById(R.id.butmenos_ano);


                butMaisDia.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A non-leap February past 28 wraps to day 1 before the month advances, so
                        // the month handler sees no overflow to clamp. In every other month, the
                        // month handler runs first with the day still too large and clamps it,
                        // then the day is reset to 1. For example, 31 January becomes February
                        // with t_dia clamped to 28, then 01.
                        t_dia++;
                        if (!isLeapYear(t_ano)){
                            // 28 de Fevereiro
                            a_maxdias[1] = 28;
                            if (t_mes == 1 && t_dia > 28){
                                t_dia = 1;
                                txtDia.setText(Funcoes.string_Zerar(""+t_dia, 2));
                                butMaisMes.performClick();
                                return ;
                            }
                        } else {
                            // 29 de Fevereiro
                            a_maxdias[1] = 29;
                        }
                        if (t_dia > a_maxdias[t_mes]){
                            butMaisMes.performClick();
                            t_dia = 1;
                        }
                        // FormataData(false) redraws the button from the committed m_ fields
                        // without notifying the listener. The working t_ values appear only in the
                        // dialog boxes.
                        FormataData(false);
                        txtDia.setText(Funcoes.string_Zerar(""+t_dia, 2));
                    }
                });
                butMenosDia.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 29 de Fevereiro
                        if (isLeapYear(t_ano)){
                            a_maxdias[1] = 29;
                        } else {
                            a_maxdias[1] = 28;
                        }
                        // Going below day 1 first steps the month back, which can also step the
                        // year back. The day is then set to the last day of the new month. For
                        // example, 1 March 2024 becomes 29 February, and 1 January becomes 31
                        // December of the previous year.
                        t_dia--;
                        if (t_dia < 1){
                            butMenosMes.performClick();
                            t_dia = a_maxdias[t_mes];
                        }
                        FormataData(false);
                        txtDia.setText(Funcoes.string_Zerar(""+t_dia, 2));
                    }
                });

                final ETextBox txtMes = dlg.findViewById(R.id.txt_mes);
                txtMes.setInputType(InputType.TYPE_CLASS_TEXT);
                txtMes.setText(a_meses[t_mes]);
                txtMes.setGravity(Gravity.CENTER_HORIZONTAL);
                txtMes.setEnabled(false);

                final ETextBox txtAno = dlg.findViewById(R.id.txt_ano);
                txtAno.setInputType(InputType.TYPE_CLASS_TEXT);
                txtAno.setText(t_ano+"");
                txtAno.setGravity(Gravity.CENTER_HORIZONTAL);
                txtAno.setEnabled(false);

                butMaisMes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Past December, the year advances and the month wraps to January. The
                        // year handler runs while t_mes is still 12, so it does no February clamp.
                        t_mes ++;
                        if (t_mes > 11){
                            butMaisAno.performClick();
                            t_mes = 0;
                        }
                        FormataData(false);
                        txtMes.setText(a_meses[t_mes]);
                        // After the month changes, a day the new month cannot hold is clamped to
                        // that month's last day. For example, 31 March moved back to February 2023
                        // becomes 28, and moved forward to April becomes 30.
                        if (t_mes == 1 && !isLeapYear(t_ano)){
                            if (t_dia > 28) {
                                t_dia = 28;
                                txtDia.setText(Funcoes.string_Zerar("" + t_dia, 2));
                            }
                        } else {
                            a_maxdias[1] = isLeapYear(t_ano) ? 29 : 28;
                            if (t_dia > a_maxdias[t_mes]){
                                t_dia = a_maxdias[t_mes];
                                txtDia.setText(Funcoes.string_Zerar(""+t_dia, 2));
                            }
                        }
                    }
                });
                butMenosMes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        t_mes --;
                        if (t_mes < 0){
                            butMenosAno.performClick();
                            t_mes = 11;
                        }
                        FormataData(false);
                        txtMes.setText(a_meses[t_mes]);
                        if (t_mes == 1 && !isLeapYear(t_ano)){
                            if (t_dia > 28) {
                                t_dia = 28;
                                txtDia.setText(Funcoes.string_Zerar("" + t_dia, 2));
                            }
                        } else {
                            a_maxdias[1] = isLeapYear(t_ano) ? 29 : 28;
                            if (t_dia > a_maxdias[t_mes]){
                                t_dia = a_maxdias[t_mes];
                                txtDia.setText(Funcoes.string_Zerar(""+t_dia, 2));
                            }
                        }
                    }
                });

                butMaisAno.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        t_ano ++;
                        // Years wrap within 1900 to 2100, so 2100 plus one gives 1900. The
                        // February length is then refreshed, and 29 February is clamped to 28 when
                        // the new year is not a leap year.
                        if (t_ano > 2100) t_ano = 1900;
                        if (isLeapYear(t_ano)){
                            a_maxdias[1] = 29;
                        } else {
                            a_maxdias[1] = 28;
                        }
                        if (!isLeapYear(t_ano) && t_mes == 1){
                            if (t_dia > 28) t_dia = 28;
                            txtDia.setText(Funcoes.string_Zerar(""+t_dia, 2));
                        }
                        FormataData(false);
                        txtAno.setText(Funcoes.string_Zerar(""+t_ano, 4));
                    }
                });

                butMenosAno.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        t_ano --;
                        // Mirror of the plus-year handler: 1900 minus one wraps to 2100, with the
                        // same February refresh and clamp.
                        if (t_ano < 1900) t_ano = 2100;
                        if (isLeapYear(t_ano)){
                            a_maxdias[1] = 29;
                        } else {
                            a_maxdias[1] = 28;
                        }
                        if (!isLeapYear(t_ano) && t_mes == 1){
                            if (t_dia > 28) t_dia = 28;
                            txtDia.setText(Funcoes.string_Zerar(""+t_dia, 2));
                        }
                        FormataData(false);
                        txtAno.setText(Funcoes.string_Zerar(""+t_ano, 4));
                    }
                });


                // These lines redraw all three boxes after the handlers are attached, with the day
                // zero-padded to two digits.
                txtDia.setText(Funcoes.string_Zerar(""+t_dia,2));
                txtMes.setText(a_meses[t_mes]);
                txtAno.setText(String.valueOf(t_ano));

                EPicBotao butCancelar = dlg.findViewById(R.id.edata_butCancelar);
                EPicBotao butLimpar   = dlg.findViewById(R.id.edata_butLimpar);
                EPicBotao butOK       = dlg.findViewById(R.id.edata_butOK);

                boolean copiar_cores = m_copycolor2dialog;

                butOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Commits the working date, then FormataData() redraws the button and
                        // notifies the listener with the new yyyy-MM-dd value.
                        m_ano = t_ano;
                        m_mes = t_mes;
                        m_dia = t_dia;
                        FormataData();
                        dlg.dismiss();
                    }
                });

                butLimpar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Zeroing all three fields marks the date as undefined. FormataData then
                        // shows "Não Definida" and passes an empty string to the listener.
                        m_ano = 0;
                        m_mes = 0;
                        m_dia = 0;
                        FormataData();
                        dlg.dismiss();
                    }
                });

                // BUT CANCELAR
                butCancelar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The working values are dropped and the committed date is left unchanged.
                        dlg.dismiss();
                    }
                });

                dlg.show();
            }
        });


        // This first render uses the now-derived m_format and replaces any text set during
        // initAttributes.
        FormataData();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a1 = context.obtainStyledAttributes(attrs,
            new int[] { android.R.attr.textSize } );

            // When the layout gives no textSize, the MainMod default is used. In either case
            // setTextSize goes through the override below, which adds the size increment.
            if (a1.hasValue(0)) {
                m_textsize = a1.getDimension(0, MainMod.ctrls_textsize_default());
                setTextSize(m_textsize);
            } else {
                m_textsize = MainMod.ctrls_textsize_default();
                setTextSize(m_textsize);
            }
            a1.recycle();

            // BUTTONS
            TypedArray ab6 = context.obtainStyledAttributes(attrs, R.styleable.EBotao);
            try {
                // Index 0 of the EBotao styleable is read as the border width and pushed to the
                // parent through the e_set_border_width override.
                m_borderwidth = ab6.getInt(0, MainMod.ctrls_border_width_default_but());
                e_set_border_width(m_borderwidth);
            } finally {
                ab6.recycle();
            }


            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Edata);
            try {
                // The title defaults to "Data" unless the attribute at index 10 is present. It is
                // shown on the button until a date is rendered and is reused as the dialog
                // heading.
                if (a.hasValue(10)) m_titulo = a.getString(10);
                m_dataini              = a.getString(0);
                m_copycolor2dialog     = a.getBoolean(1, MainMod.ctrls_copy_colors_to_dialog_buts_default());

                m_view_calendar                = a.getBoolean(11, MainMod.ctrls_view_calendar_in_dialog_default());
                m_cor_normal           = a.getColor(2,         MainMod.ctrls_cor_backcolor_default());
                m_cor_pressed          = a.getColor(3,      MainMod.ctrls_cor_pressed_default());
                m_raio                 = a.getInt(8,                MainMod.ctrls_raio_default());
                m_shape                = a.getInt(9,               MainMod.ctrls_shape_default());
                m_cor_gra_ini          = a.getColor(6,         MainMod.ctrls_gradiente_cor_ini_default());
                m_cor_grad_fim         = a.getColor(5,         MainMod.ctrls_gradiente_cor_fim_default());
                m_grad_ori             = Funcoes.mapGradientOrientation(a.getInt(7, MainMod.ctrls_gradient_orientation_default()));
                m_encremento_tsize     = a.getDimension(4, 0f);
                // The stored sizes are in pixels. The increment is added before converting to sp,
                // so both values are in the same unit.
                setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));

                setText(m_titulo);
                e_set_cor_normal(m_cor_normal);
                e_set_cor_pressed(m_cor_pressed);
                e_set_raio(m_raio);
                e_set_shape(m_shape);
                // A null initial date leaves the fields at zero. Because the listener is not
                // registered yet during construction, no callback fires here.
                e_setDataAMD(m_dataini);
            } finally {
                a.recycle();
            }
        }
    }


    @Override
    public void e_set_encremento_tsize(float grau) {
        m_encremento_tsize = grau;
        // Reapplies the base size plus the new increment, so repeated calls replace the increment
        // rather than add to it.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));
    }

    @Override
    public void setTextSize(float size) {
        // Every plain setTextSize call is treated as pixels, with m_encremento_tsize added and the
        // result converted to sp.
        super.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, size + m_encremento_tsize));
    }


    /**
     * The e_set_ overrides forward to EBotao and also keep a local copy. FormataData relies on the
     * copy when it reapplies m_cor_normal.
     */
    @Override
    public void e_set_raio(int raio){
        super.e_set_raio(raio);
        m_raio = raio;
    }

    @Override
    public void e_set_cor_normal(int color){
        super.e_set_cor_normal(color);
        m_cor_normal = color;
    }

    @Override
    public void e_set_cor_pressed(int color){
        super.e_set_cor_pressed(color);
        m_cor_pressed = color;
    }

    @Override
    public void e_set_shape(int shape){
        super.e_set_shape(shape);
        m_shape = shape;
    }

    private void FormataData(){
        FormataData(true);
    }

    private void FormataData(boolean invoking_listener) {
        // The normal color is reapplied on every redraw.
        e_set_cor_normal(m_cor_normal);
        if (m_ano + m_mes + m_dia != 0) {
            try {
                // GregorianCalendar takes the zero-based month directly. Any exception while
                // building or formatting the date is shown as the button text.
                GregorianCalendar calendar = new GregorianCalendar(m_ano, m_mes, m_dia);
                String dataFormata = new SimpleDateFormat(m_format).format(calendar.getTime());
                setText(dataFormata);
                if (invoking_listener && thisInstance.onClicou != null){
                    thisInstance.onClicou.onClicou(e_getDataAMD()); }
            } catch (Exception ex) {
                // When formatting fails, the exception text replaces the date and the listener is
                // not called.
                setText(ex.toString());
            }
        } else {
            setText("Não Definida");
            if (invoking_listener && thisInstance.onClicou != null){
                thisInstance.onClicou.onClicou(""); }
        }
    }


    /**
     * Returns an empty string when no date is set. Otherwise it returns yyyy-MM-dd built from the
     * committed fields, for example 2024, 2, 5 gives "2024-03-05".
     */
    public String e_getDataAMD() {
        String DataAMD = "";
        if (m_ano + m_dia + m_mes != 0) {
            try {
                GregorianCalendar calendar = new GregorianCalendar(m_ano, m_mes, m_dia);
                DataAMD = (String) android.text.format.DateFormat.format("yyyy-MM-dd", calendar);
            } catch (Exception ex) {
                return ex.toString();
            }
        }
        return DataAMD;
    }

    public void e_setDataNow(){
        GregorianCalendar calendar = new GregorianCalendar();
        String ano = String.valueOf(calendar.get(GregorianCalendar.YEAR));
        // Calendar months are zero-based, so one is added here. e_setDataAMD subtracts it again
        // when it parses the string.
        String mes =  String.valueOf((calendar.get(GregorianCalendar.MONTH)+1));
        String dia = String.valueOf(calendar.get(GregorianCalendar.DAY_OF_MONTH));
        if (mes.length() < 2) mes ="0"+mes;
        if (dia.length() < 2) dia ="0"+dia;
        String dataAMD = ano+"-"+mes+"-"+dia;
        this.e_setDataAMD(dataAMD);
    }

    public void e_setDataAMD(String p_DataAMD) {
        // A null argument changes nothing and triggers no redraw or callback.
        if (p_DataAMD != null) {
            try {
                // Input starting with "-" is replaced by the result of
                // Funcoes.string_getCurrentDateAMD() before parsing.
                if (p_DataAMD.startsWith("-")){
                    p_DataAMD = Funcoes.string_getCurrentDateAMD();
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                sdf.parse(p_DataAMD);
            } catch (Exception ex) {
                m_ano = 0;
                m_mes = 0;
                m_dia = 0;
            }
            // The fields are read from fixed positions 0-4, 5-7 and 8-10. For example,
            // "2024-03-05" gives m_ano 2024, m_mes 2 and m_dia 5. Input that is too short or not
            // numeric throws here and zeroes all three fields.
            try {
                String ano = p_DataAMD.substring(0, 4);
                String mes = p_DataAMD.substring(5, 7);
                String dia = p_DataAMD.substring(8, 10);
                m_ano = Integer.parseInt(ano);
                m_mes = Integer.parseInt(mes) - 1;
                m_dia = Integer.parseInt(dia);
            } catch (Exception ex) {
                m_ano = 0;
                m_mes = 0;
                m_dia = 0;
            }
            // Redraws the button and notifies the listener, so a programmatic set reports the same
            // way a dialog commit does.
            FormataData();
        }
    }

    public void e_set_View_Calendar(boolean view){
        m_view_calendar = view;
    }

    public void e_setTitle(String title){
        // Only the stored title changes. The new title is shown as the dialog heading on its next
        // opening, and the button text is left as it is.
        m_titulo = title;
    }

    /**
     * Gregorian leap rule: 2024 and 2000 are leap years, while 1900 and 2100 are not. This matters
     * at both ends of the 1900 to 2100 range used by the year buttons.
     */
    private boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
    }

    @Override
    public void e_set_border_width(int tamanho){
        super.e_set_border_width(tamanho);
        m_borderwidth = tamanho;
    }

}
