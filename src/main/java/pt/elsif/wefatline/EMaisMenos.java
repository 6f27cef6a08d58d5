/*
 * Numeric stepper built as a compound view: an EValor field sits between plus and minus EPicBotao
 * buttons, all inflated from a layout, and each step adds or subtracts m_encremento while staying
 * within integer bounds. A tap changes the value once and reports it to the registered listener. A
 * long press starts RptUpdater, which posts itself again on a Handler every REP_DELAY ms while
 * m_AutoMais or m_AutoMenos is set. The touch listener clears that flag when the finger lifts and
 * reports the final value once. Most setters pass styling and limits on to the child views. In the
 * layout editor Init stops before it finds those children, so the setters would meet null fields
 * there.
 */
package pt.elsif.wefatline;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class EMaisMenos extends RelativeLayout {
    EValor m_valor;
    EPicBotao m_butMais, m_butMenos;
    /**
     * Original button images, captured at the end of Init; setEnabled restores them when enabling
     * and shows gray copies of them when disabling.
     */
    private Drawable m_imenos, m_imais;
    /**
     * Extra amount added to m_textsize before it is applied to the value field, e.g. a base of 14
     * with an extra of 4 gives 18 before conversion.
     */
    private float m_encremento_tsize;
    Dialog m_dlgEdit;

    // Listener para quando o botão é clicado
    public interface onMaisMenosListener {
        /**
         * Receives the value after a change and true for the plus button; every call in this class
         * passes false as the third argument.
         */
        void onMaisMenos(double pvalor, boolean pEhMais, boolean end);
    }

    private EMaisMenos.onMaisMenosListener onMaisMenos = null;

    public void setOnMaisMenosListener(EMaisMenos.onMaisMenosListener listener) {
        this.onMaisMenos = listener;
    }

    /**
     * Set in Init so the anonymous listeners below read the current onMaisMenos field through it.
     */
    EMaisMenos thisInstance;

    public void disparaValorChanged() {
        m_valor.disparaValorChanged();
    }

    private String m_TituloDlgEdit = "Editar";
    private float m_textsize;

    /**
     * Stores the extra and reapplies the last base size, so the new sum takes effect at once.
     */
    public void e_set_encremento_tsize(int tsize) {
        m_encremento_tsize = tsize;
        e_setTextSize(m_textsize);
    }

    /**
     * The size that takes effect is the pixel sum m_encremento_tsize + tsize converted to sp by
     * Funcoes.pixel_to_sp, because the unit-aware call comes last and overrides the first.
     */
    public void e_setTextSize(float tsize) {
        m_textsize = tsize;
        m_valor.setTextSize(m_encremento_tsize + tsize);
        m_valor.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, m_encremento_tsize + tsize));
    }

    @Override
    public View focusSearch(View v, int direction) {
        // Ends focus navigation here when the next candidate cannot take focus, returning null
        // instead of handing focus to a non-focusable view.
        View ret = super.focusSearch(v, direction);
        if (ret == null)
            return null;
        if (!ret.isFocusable())
            return null;
        return ret;
    }

    public String e_getTituloDialogEdit() {
        return m_TituloDlgEdit;
    }

    public void e_setTituloDialogEdit(String tituloDlgEdit) {
        m_TituloDlgEdit = tituloDlgEdit;
    }

    /**
     * Step used by taps, repeats and the bound checks; with zero, taps still notify the listener
     * but leave the value unchanged.
     */
    public void e_setEncremento(double encremento) {
        m_encremento = encremento;
    }

    public void e_setValor(double pvalor) {
        m_valor.e_setValor(pvalor);
    }

    public double e_getValor() {
        return m_valor.e_getValor();
    }

    /**
     * The bounds are kept here for the step checks and also passed to the field for its own
     * limits; they are ints, so fractional limits cannot be set.
     */
    public void e_setMinMax(int min, int max) {
        m_Min = min;
        m_Max = max;
        m_valor.e_setMinimo(min);
        m_valor.e_setMaximo(max);
    }

    public void e_setDecimais(int dec) {
        m_Decimais = dec;
        m_valor.e_setNumDec(dec);
    }

    /**
     * Rebuilds both button images at the new square size, in pixels.
     */
    public void e_setButtonSize(final int buttonSize) {
        m_butSize = buttonSize;
        ResizeButtons();
    }

    public void e_Sel() {
        m_valor.e_Sel();
    }

    public void e_setEditOnAlert(boolean pEditOnAlert) {
        m_valor.e_setEditOnAlert(pEditOnAlert);
    }

    public boolean e_getEditOnAlert() {
        return m_valor.e_getEditOnAlert();
    }

    /**
     * The no-argument Handler binds to the looper of the constructing thread, and RptUpdater runs
     * there.
     */
    private Handler rptHandler = new Handler();
    private boolean m_AutoMais = false;
    private boolean m_AutoMenos = false;

    public EValor e_getValorCtrl() {
        return m_valor;
    }

    /**
     * Delay in milliseconds between repeated steps, which gives about 20 steps per second.
     */
    private static int REP_DELAY = 50;

    // Repete o incremento/decremento enquanto o botão estiver pressionado
    class RptUpdater implements Runnable {
        /**
         * Each run does one step and posts a fresh runner while its flag is still set; once the
         * touch listener clears the flag, the next run does nothing and the chain ends. The plus
         * flag is checked first.
         */
        @Override
        public void run() {
            if (m_AutoMais) {
                increment();
                rptHandler.postDelayed(new RptUpdater(), REP_DELAY);
            } else if (m_AutoMenos) {
                decrement();
                rptHandler.postDelayed(new RptUpdater(), REP_DELAY);
            }
        }
    }

    /**
     * Button edge in pixels used by ResizeButtons; Init does not call it, so the layout's own
     * images stay until e_setButtonSize is called.
     */
    int m_butSize = 48;
    private double m_encremento = 1;
    /**
     * The defaults span the whole int range, so until e_setMinMax is called the checks only block
     * steps past those extremes.
     */
    private int m_Max = Integer.MAX_VALUE;
    private int m_Min = Integer.MIN_VALUE;
    private int m_Decimais = 0;
    Context m_ctx;

    public EMaisMenos(Context ctx) {
        super(ctx);
        m_ctx = ctx;
        Init();
    }

    public EMaisMenos(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        m_ctx = ctx;
        Init();
    }

    public EMaisMenos(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        m_ctx = ctx;
        Init();
    }

    private void Init() {
        thisInstance = this;

        new ViewID();

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

        LayoutInflater li = LayoutInflater.from(m_ctx);
        // Inflating with this view as root attaches the layout's children directly to this
        // RelativeLayout, so findViewById on this finds them.
        View vdlg = li.inflate(R.layout.emaismenos, this);

        if (this.isInEditMode()) {
            return; // Não executar código posterior para evitar erros no layout editor
        }

        m_valor = (EValor) vdlg.findViewById(R.id.evalValor);
        // Starts with zero decimals until e_setDecimais changes it.
        m_valor.e_setNumDec(m_Decimais);
        m_valor.e_setEditOnAlert(false);
        m_butMais = (EPicBotao) this.findViewById(R.id.butMais);
        m_butMenos = (EPicBotao) this.findViewById(R.id.butMenos);

        m_butMais.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses the value after the step: with a maximum of 10, 9 + 1 passes and
                // sets 10, and at 10 the next tap is refused. The listener is called only when the
                // value changed, but the text is reselected either way.
                if(m_valor.e_getValor() + m_encremento <= m_Max) {
                    m_valor.e_setValor(m_valor.e_getValor() + m_encremento);

                    if(thisInstance.onMaisMenos != null) {
                        thisInstance.onMaisMenos.onMaisMenos(m_valor.e_getValor(), true, false);
                    }
                }
                m_valor.selectAll();
            }
        });

        m_butMenos.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule for the lower bound: with a minimum of 0, 1 - 1 passes and 0 - 1 is
                // refused.
                if(m_valor.e_getValor() - m_encremento >= m_Min) {
                    m_valor.e_setValor(m_valor.e_getValor() - m_encremento);
                    if(thisInstance.onMaisMenos != null) {
                        thisInstance.onMaisMenos.onMaisMenos(m_valor.e_getValor(), false, false);
                    }
                }
                m_valor.selectAll();
            }
        });

        // Returning true consumes the long press, so the button's click does not also fire when
        // the finger lifts.
        m_butMais.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                m_AutoMais = true;
                rptHandler.post(new RptUpdater());
                return true;
            }
        });

        m_butMais.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the button still see every event and detect the long press.
                // On lift or cancel during a repeat, the listener is notified once with the final
                // value, because repeated steps themselves never notify.
                if ((motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                        && m_AutoMais) {
                    m_AutoMais = false;
                    if(thisInstance.onMaisMenos != null) {
                        thisInstance.onMaisMenos.onMaisMenos(m_valor.e_getValor(), true, false);
                    }
                }
                return false;
            }
        });

        m_butMenos.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                m_AutoMenos = true;
                rptHandler.post(new RptUpdater());
                return true;
            }
        });

        m_butMenos.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ((motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                        && m_AutoMenos) {
                    m_AutoMenos = false;
                    if(thisInstance.onMaisMenos != null) {
                        thisInstance.onMaisMenos.onMaisMenos(m_valor.e_getValor(), false, false);
                    }
                }
                return false;
            }
        });

        // Taken right after inflation, before any resize or disable, so these are the layout's
        // images.
        m_imenos = m_butMenos.getDrawable();
        m_imais = m_butMais.getDrawable();
    }

    /**
     * Decodes each drawable resource again on every call and scales it to an m_butSize square.
     */
    private void ResizeButtons() {
        m_butMenos.setImageBitmap(Funcoes.bitmap_getResizedBitmap(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.down_minus_64), m_butSize, m_butSize));
        m_butMais.setImageBitmap(
                Funcoes.bitmap_getResizedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.up_minus_64),
                        m_butSize, m_butSize));
    }

    /**
     * Bound check used by repeats; unlike a tap, it makes no listener call and does no
     * reselection.
     */
    private void decrement() {
        if(m_valor.e_getValor() - m_encremento < m_Min)
            return;
        m_valor.e_setValor(m_valor.e_getValor() - m_encremento);
    }

    private void increment() {
        if(m_valor.e_getValor() + m_encremento > m_Max)
            return;
        m_valor.e_setValor(m_valor.e_getValor() + m_encremento);
    }

    @Override
    public void setEnabled(boolean enabled) {
        m_valor.setEnabled(enabled);
        m_butMais.setEnabled(enabled);
        m_butMenos.setEnabled(enabled);
        // Gray copies are built on every call but used only when disabling; enabling puts back the
        // drawables captured in Init, which also replaces images set by ResizeButtons.
        Bitmap menos_dis = Funcoes.bitmap_getGrayScaleBitmap(Funcoes.bitmap_drawableToBitmap(m_imenos));
        Bitmap mais_dis = Funcoes.bitmap_getGrayScaleBitmap(Funcoes.bitmap_drawableToBitmap(m_imais));
        if(enabled) {
            m_butMenos.setImageDrawable(m_imenos);
            m_butMais.setImageDrawable(m_imais);
        } else {
            m_butMais.setImageBitmap(mais_dis);
            m_butMenos.setImageBitmap(menos_dis);
        }

        super.setEnabled(enabled);
    }

    /**
     * The same radius goes to both buttons, which scale it by display density, and to the field.
     */
    public void e_set_raio(int raio) {
        m_butMais.e_set_raio((double)raio);
        m_butMenos.e_set_raio((double)raio);
        m_valor.e_set_raio(raio);
    }

    public void setTextColor(int color) {
        m_valor.setTextColor(color);
    }

    public void e_set_cor_normal(int cor_normal) {
        m_butMais.e_set_cor_normal(cor_normal);
        m_butMenos.e_set_cor_normal(cor_normal);
        m_valor.e_set_cor_background(cor_normal);
    }

    /**
     * The buttons treat the argument as a color resource id, while the field receives it unchanged
     * as its background.
     */
    public void e_set_cor_pressed(int cor_pressed) {
        m_butMais.e_set_cor_pressed(cor_pressed);
        m_butMenos.e_set_cor_pressed(cor_pressed);
        m_valor.e_set_cor_background(cor_pressed);
    }

    public void e_set_shape(int shape) {
        m_butMais.e_set_shape(shape);
        m_butMenos.e_set_shape(shape);
        m_valor.e_set_shape(shape);
    }
}
