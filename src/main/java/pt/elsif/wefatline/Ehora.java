/*
 * Ehora is a button that holds an optional time of day and shows it as its own text, with "Não
 * Definida" while no time is set. Tapping it opens a dialog built from R.layout.ehoradlg. The
 * dialog has +/- buttons that step working copies of hour, minute and second, and carry into the
 * next larger field when a value wraps. OK copies the working values into the stored fields, and
 * Limpar resets them. Either one then sends e_getHoraHH_MM() to the optional listener. Stored hour
 * and minute at -1 mean "no time", and every formatter and the getter check for that first.
 */
package pt.elsif.wefatline;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Ehora extends EBotao {

    /**
     * Read from XML or MainMod defaults and stored by its setter; nothing else in this class reads
     * it.
     */
    private boolean m_copycolor2dialog = false;

    /**
     * Committed time. Hour or minute below 0 means undefined; m_seg stays -1 when seconds are off.
     */
    private int m_hor = -1;
    private int m_min = -1;
    private int m_seg = -1;
    /**
     * Working copies edited by the dialog's +/- buttons; only OK copies them back into m_hor,
     * m_min and m_seg, so Cancel discards them.
     */
    private int t_hor = -1; //temp
    private int t_min = -1; //temp
    private int t_seg = -1; //temp
    private String m_titulo = "titulo";

    private Context mctx;
    private int m_borderwidth;

    private int m_cor_normal;
    private int m_cor_pressed;
    private int m_raio;
    private int m_shape;

    private int m_cor_gra_ini;
    private int m_cor_grad_fim;
    GradientDrawable.Orientation m_grad_ori;

    /**
     * Initial time string from XML, handed to e_setHoraHH_MM; a leading "-" there means "use the
     * current time".
     */
    private String m_horaHHMM = "";
    /**
     * Selects "HH:mm:ss" instead of "HH:mm" for parsing, formatting and the listener string, and
     * controls whether the dialog's seconds row is shown.
     */
    private boolean m_comsegundos = false;

    //region EVENTOS

    Ehora thisInstance;

    /**
     * Receives the committed time string after OK, or "" after Limpar; null means nobody is
     * notified.
     */
    private onEhoraAlertListener onEhoraAlert = null;

    //endregion EVENTOS


    TextView txtTitulo;

    public interface onEhoraAlertListener {
        void onEhoraAlert(String m_horaHHMM);
    }

    /**
     * Code-created instance: every style value comes from the MainMod defaults, because no XML
     * attributes exist.
     */
    public Ehora(android.content.Context context) {
        super(context);

        mctx = context;
        e_set_border_width(m_borderwidth= MainMod.ctrls_border_width_default_but());

        m_copycolor2dialog=MainMod.ctrls_copy_colors_to_dialog_buts_default();
        m_cor_normal = MainMod.ctrls_cor_backcolor_default();
        m_cor_pressed= MainMod.ctrls_cor_pressed_default();
        m_raio= MainMod.ctrls_raio_default();
        m_shape= MainMod.ctrls_shape_default();

        m_cor_gra_ini= MainMod.ctrls_gradiente_cor_ini_default();
        m_cor_grad_fim= MainMod.ctrls_gradiente_cor_fim_default();
        m_grad_ori= Funcoes.mapGradientOrientation( MainMod.ctrls_gradient_orientation_default());
        Init();

    }

    /**
     * Inflated instances run Init first and then initAttributes. initAttributes overwrites the
     * defaults and, through e_set_border_width, runs Init again.
     */
    public Ehora(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        mctx = context;
        Init();
        initAttributes(context, attrs);
    }
    public Ehora(android.content.Context context, android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mctx = context;
        Init();
        initAttributes(context,attrs);
    }

    public void setOnEhoraAlertListener(onEhoraAlertListener listener) {
        this.onEhoraAlert = listener;
    }

    /**
     * Reads the XML attributes and applies them. The seconds flag is read before e_setHoraHH_MM is
     * called, so the stored time is parsed with the matching pattern.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs==null) return;

        // textSize belongs to the framework, so it is read in its own TypedArray; when it is
        // absent the MainMod default is used.
        TypedArray a1 = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
        if(a1.hasValue(0))
            m_textsize = a1.getDimension(0, MainMod.ctrls_textsize_default());
        else
            m_textsize = MainMod.ctrls_textsize_default();
        a1.recycle();


        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EBotao);
        try{
            e_set_border_width(m_borderwidth= a.getInt(R.styleable.EBotao_border_width,MainMod.ctrls_border_width_default_but()));
        }finally {
            a.recycle();
        }
        TypedArray b = context.obtainStyledAttributes(attrs, R.styleable.Ehora);
        try{
            // TypedArray.getString returns null for an absent attribute; a null time reaches
            // e_setHoraHH_MM, which then leaves the time undefined.
            m_titulo=b.getString(R.styleable.Ehora_titulo);

            m_horaHHMM=b.getString(R.styleable.Ehora_horaHHMM);

            m_copycolor2dialog=b.getBoolean(R.styleable.Ehora_copycolor2dialog, MainMod.ctrls_copy_colors_to_dialog_buts_default());

            m_cor_normal = b.getColor(R.styleable.Ehora_cor_normal, MainMod.ctrls_cor_backcolor_default());
            m_cor_pressed= b.getColor(R.styleable.Ehora_cor_pressed, MainMod.ctrls_cor_pressed_default());
            m_raio=b.getInt(R.styleable.Ehora_raio,MainMod.ctrls_raio_default());
            m_shape=b.getInt(R.styleable.Ehora_shape,MainMod.ctrls_shape_default());

            m_cor_gra_ini= b.getColor(R.styleable.Ehora_cor_gra_ini, MainMod.ctrls_gradiente_cor_ini_default());
            m_cor_grad_fim= b.getColor(R.styleable.Ehora_cor_gra_fim, MainMod.ctrls_gradiente_cor_fim_default());
            m_grad_ori= Funcoes.mapGradientOrientation( b.getInt(R.styleable.Ehora_gradient_orientation,MainMod.ctrls_gradient_orientation_default()));

            m_encremento_tsize= b.getDimension(R.styleable.Ehora_encremento_tsize,0f);

            m_comsegundos= b.getBoolean(R.styleable.Ehora_comsegundos, false);


            // The size is kept in pixels plus an increment and converted to sp before it is
            // applied.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));

            e_setTitulo(m_titulo);
            e_set_cor_normal(m_cor_normal);
            e_set_cor_pressed(m_cor_pressed);
            e_set_raio(m_raio);
            e_set_shape(m_shape);

            e_setHoraHH_MM(m_horaHHMM);


        }finally {
            b.recycle();
        }
    }

    @Override
    public void e_set_encremento_tsize(float m_encremento_tsize) {
        this.m_encremento_tsize = m_encremento_tsize;
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_textsize + m_encremento_tsize));
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, size + m_encremento_tsize));
    }

    /**
     * Installs the click handler that builds the dialog, then renders the current time. It runs
     * again on each e_set_border_width call, which replaces the listener and refreshes the text.
     */
    private void Init(){
        thisInstance = this;

        // In the layout editor the method returns before the listener and text are set.
        if(getRootView().isInEditMode()) return;




        Funcoes.boolean_IsBigDisplay();

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setFocusable(true);

                // The dialog always starts from the committed time. When it is undefined it starts
                // from the device clock instead.
                t_hor = m_hor;
                t_min = m_min;
                t_seg = m_seg;

                // sem hora definida, parte da hora actual
                if (t_hor < 0 || t_min < 0)
                {
                    GregorianCalendar gc = new GregorianCalendar();

                    t_hor=gc.get(Calendar.HOUR_OF_DAY);
                    t_min=gc.get(Calendar.MINUTE);
                    t_seg=gc.get(Calendar.SECOND);
                }


                // Not cancelable, so the dialog closes only through OK, Limpar or Cancelar.
                final Dialog dlg = new Dialog(mctx);
                dlg.setCancelable(false);

                //// Remove Barra superior.
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);


                dlg.setContentView(R.layout.ehoradlg);
                Window window = dlg.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                }

                LinearLayout a = (LinearLayout) dlg.findViewById(R.id.dlgEhora);
                if (a != null) {
                    //gradiente -->
                    GradientDrawable shape;
                    // The dialog background uses the button's gradient colours, orientation and
                    // corner radius.
                    shape = new GradientDrawable(m_grad_ori,new int[] {m_cor_gra_ini,m_cor_grad_fim} );
                    shape.setCornerRadius(m_raio);
                    a.setBackground(shape);
                } else{
                    System.err.println("Dialog root layout not found!");
                }

                final LinearLayout loSegundos = (LinearLayout) dlg.findViewById(R.id.loSegundos);
                if (m_comsegundos)
                    loSegundos.setVisibility(View.VISIBLE);
                else
                    loSegundos.setVisibility(View.GONE);

                // titulo
                TextView txtTitulo = (TextView) dlg.findViewById(R.id.txtTitulo);
                txtTitulo.setText(m_titulo);
                // The title matches the button's current text colour.
                txtTitulo.setTextColor(getCurrentTextColor());


                //--------------------------------------------------------------------------------
                //botoes +/-

                // Horas
                ETextBox txt_hor = (ETextBox) dlg.findViewById(R.id.txt_hor);
                // The text boxes are disabled, so the values can change only through the +/-
                // buttons.
                txt_hor.setEnabled(false);
                txt_hor.setGravity(Gravity.CENTER_HORIZONTAL);
                txt_hor.setText(String.valueOf(t_hor));

                final EPicBotao butmais_hor = (EPicBotao) dlg.findViewById(R.id.butmais_hor);
                butmais_hor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        t_hor++;
                        // Hours wrap within 0..23 without carrying further.
                        if (t_hor > 23) t_hor = 0;
                        // FormataHora redraws the button from the committed m_* fields, not from
                        // the working t_* values.
                        FormataHora();
                        txt_hor.setText(Funcoes.string_Zerar(t_hor + "", 2));
                    }
                });

                final EPicBotao butmenos_hor = (EPicBotao) dlg.findViewById(R.id.butmenos_hor);
                butmenos_hor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        t_hor--;
                        if (t_hor < 0) t_hor = 23;
                        FormataHora();
                        txt_hor.setText(Funcoes.string_Zerar(t_hor + "", 2));
                    }
                });

                // Minutos
                ETextBox txt_min = (ETextBox) dlg.findViewById(R.id.txt_min);
                txt_min.setEnabled(false);
                txt_min.setGravity(Gravity.CENTER_HORIZONTAL);
                txt_min.setText(String.valueOf(t_min));

                final EPicBotao butmais_min = (EPicBotao) dlg.findViewById(R.id.butmais_min);
                butmais_min.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        t_min++;
                        if (t_min > 59)
                        {
                            // Minute overflow is carried by clicking the hour-plus button. For
                            // example, 23:59 plus one minute makes the hour wrap to 0 and the
                            // minute reset to 0, giving 00:00.
                            butmais_hor.performClick();
                            t_min = 0;
                        }
                        FormataHora();
                        txt_min.setText(Funcoes.string_Zerar(t_min+"", 2));
                    }
                });

                final EPicBotao butmenos_min = (EPicBotao) dlg.findViewById(R.id.butmenos_min);
                butmenos_min.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        t_min--;
                        if (t_min < 0)
                        {
                            // Borrow works the same way in reverse. For example, 00:00 minus one
                            // minute calls hour-minus (0 becomes 23) and sets the minute to 59,
                            // giving 23:59.
                            butmenos_hor.performClick();
                            t_min = 59;
                        }
                        FormataHora();
                        txt_min.setText(Funcoes.string_Zerar(t_min+"", 2));
                    }
                });

                // Segundos
                ETextBox txt_seg = (ETextBox) dlg.findViewById(R.id.txt_seg);
                txt_seg.setEnabled(false);
                txt_seg.setGravity(Gravity.CENTER_HORIZONTAL);
                txt_seg.setText(String.valueOf(t_seg));

                final EPicBotao butmais_seg = (EPicBotao) dlg.findViewById(R.id.butmais_seg);
                butmais_seg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        t_seg++;
                        if (t_seg > 59)
                        {
                            // A second overflow cascades through the minute-plus button, which can
                            // in turn carry into the hour. For example, 10:59:59 becomes 11:00:00.
                            butmais_min.performClick();
                            t_seg=0;
                        }
                        FormataHora();
                        txt_seg.setText(Funcoes.string_Zerar(t_seg+"", 2));
                    }
                });

                final EPicBotao butmenos_seg = (EPicBotao) dlg.findViewById(R.id.butmenos_seg);
                butmenos_seg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        t_seg--;
                        if (t_seg < 0) {
                            butmenos_min.performClick();
                            t_seg = 59;
                        }
                        FormataHora();
                        txt_seg.setText(Funcoes.string_Zerar(t_seg+"", 2));
                    }
                });

                // Rewrites all three boxes with the same string_Zerar formatting that the +/-
                // handlers use, replacing the plain String.valueOf text set above.
                txt_hor.setText(Funcoes.string_Zerar(t_hor+"", 2));
                txt_min.setText(Funcoes.string_Zerar(t_min+"", 2));
                txt_seg.setText(Funcoes.string_Zerar(t_seg+"", 2));

                //--------------------------------------------------------------------------------

                final EPicBotao butCancelar = (EPicBotao) dlg.findViewById(R.id.ehora_butCancelar);
                final EPicBotao butLimpar = (EPicBotao) dlg.findViewById(R.id.ehora_butLimpar);
                EPicBotao butOK = (EPicBotao) dlg.findViewById(R.id.ehora_butOK);

                butOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        m_hor = t_hor;
                        m_min = t_min;
                        m_seg = t_seg;

                        // When seconds are off, the stored second returns to -1 so only hour and
                        // minute remain.
                        if (m_comsegundos==false) m_seg = -1;

                        FormataHora();
                        if (thisInstance.onEhoraAlert != null) {
                            // The listener is given the formatted string, such as "07:05", not the
                            // numeric fields.
                            thisInstance.onEhoraAlert.onEhoraAlert(e_getHoraHH_MM());
                        }
                        dlg.dismiss();
                    }
                });

                butLimpar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing makes the time undefined, so the button shows "Não Definida"
                        // and the listener receives "".
                        m_hor = -1;
                        m_min = -1;
                        m_seg = -1;

                        FormataHora();

                        if (thisInstance.onEhoraAlert != null) {
                            thisInstance.onEhoraAlert.onEhoraAlert(e_getHoraHH_MM());
                        }
                        dlg.dismiss();
                    }
                });

                butCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismiss();
                    }
                });

                dlg.show();
            }
        });

        FormataHora();
    }

    /**
     * Parses a "HH:mm" or "HH:mm:ss" string into the stored fields. A null input leaves everything
     * untouched, including the text.
     */
    public void e_setHoraHH_MM(String horaHHMM){
        SimpleDateFormat dateFormat;
        if (m_comsegundos)
            dateFormat = new SimpleDateFormat("HH:mm:ss");
        else
            dateFormat = new SimpleDateFormat("HH:mm");

        if (horaHHMM != null){
            try {
                {
                    // A leading "-" replaces the input with the current time in the active
                    // pattern.
                    if (horaHHMM.startsWith("-"))
                    {
                        if (m_comsegundos)
                            horaHHMM = Funcoes.string_getCurrentTime("HH:mm:ss");
                        else
                            horaHHMM = Funcoes.string_getCurrentTime("HH:mm");
                    }

                    // The parse only validates; its result is discarded and the fields are taken
                    // by position. For example, "09:30:15" gives hour 9 from 0..2, minute 30 from
                    // 3..5 and second 15 from 6..8.
                    dateFormat.parse(horaHHMM);

                    m_hor = Integer.parseInt(horaHHMM.substring(0, 2));
                    m_min = Integer.parseInt(horaHHMM.substring(3, 5));
                    if (m_comsegundos)
                        m_seg = Integer.parseInt(horaHHMM.substring(6, 8));

                }
            } catch (Exception E) {
                // formato invalido: hora fica por definir
                m_hor=-1;
                // Any failure, including a ParseException or a bad substring or number, makes the
                // time undefined.
                m_min=-1;
            }

            FormataHora();
        }
    }

    /**
     * Returns "" while the time is undefined. Otherwise it returns the time in the active pattern;
     * for example, hour 7 and minute 5 without seconds gives "07:05".
     */
    public String e_getHoraHH_MM(){
        String hora="";
        if (m_hor >= 0 && m_min >= 0){
            GregorianCalendar gc = new GregorianCalendar();
            // clear() zeroes every other calendar field, so the formatted seconds are 00 when they
            // are not set.
            gc.clear();
            gc.set(Calendar.HOUR_OF_DAY, m_hor);
            gc.set(Calendar.MINUTE, m_min);
            if (m_comsegundos) gc.set(Calendar.SECOND, m_seg);

            SimpleDateFormat dateFormat;

            if (m_comsegundos) {
                dateFormat = new SimpleDateFormat("HH:mm:ss");
                hora = dateFormat.format(gc.getTime());
            }else {
                dateFormat = new SimpleDateFormat("HH:mm");
                hora = dateFormat.format(gc.getTime());
            }
        }
        return hora;
    }

    /**
     * Sets the button text from the committed fields, using the same calendar and pattern as
     * e_getHoraHH_MM.
     */
    private void FormataHora(){

        if (m_hor >= 0 && m_min >= 0){

            DateFormat.getTimeInstance(DateFormat.SHORT);

            {
                GregorianCalendar gc = new GregorianCalendar();
                gc.clear();
                gc.set(Calendar.HOUR_OF_DAY, m_hor);
                gc.set(Calendar.MINUTE, m_min);
                if (m_comsegundos) gc.set(Calendar.SECOND, m_seg);

                SimpleDateFormat dateFormat;

                if (m_comsegundos) {
                    dateFormat = new SimpleDateFormat("HH:mm:ss");
                    setText(dateFormat.format(gc.getTime()));
                }else {
                    dateFormat = new SimpleDateFormat("HH:mm");
                    setText(dateFormat.format(gc.getTime()));
                }
            }
        } else setText("Não Definida");
    }


    public void e_setTitulo(String title) {
        m_titulo=title;
    }

    @Override
    public void e_set_raio(int m_raio) {
        this.m_raio = m_raio;
    }

    public void e_setCopyColor2Dialog(boolean m_copycolor2dialog) {
        this.m_copycolor2dialog = m_copycolor2dialog;
    }

    /**
     * Changes only the flag. Text already shown and the stored second are not reformatted until
     * the next FormataHora or e_setHoraHH_MM.
     */
    public void e_comSegundos(boolean segundos)
    {
        m_comsegundos=segundos;
    }

    @Override
    public void e_set_border_width(int val) {
        this.m_borderwidth=val;
        Init();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if(enabled){
            setAlpha(1.0f);
            setClickable(true);
            setFocusable(true);
            setFocusableInTouchMode(false);
        }else {
            setAlpha(0.5f);
            setClickable(false);
            setFocusable(false);
            setFocusableInTouchMode(false);
        }
        invalidate();
    }
}
