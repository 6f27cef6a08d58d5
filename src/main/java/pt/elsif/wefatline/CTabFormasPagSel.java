/*
 * Shows a horizontal strip of payment-method buttons read from the PagaComo table, and lets the
 * user either pick one method or split the document value across several. _Init builds the single
 * inner layout and starts LoadBotoes, an EAsyncTask whose doInBackground fills m_registos and
 * whose onPostExecute adds the "Várias Formas" button and one button per row, then notifies the
 * load listener. A single pick goes through SelFP, which marks one Registo; the multi path opens
 * ShowDialogVarias, where per-row EValor fields edit Registo.valor and keep the sum within
 * m_valor. Callers read the outcome through _getValorSelecionados and _getSelecionados, which both
 * switch on m_variasselected.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CTabFormasPagSel extends HorizontalScrollView {

    /**
     * True after the multi-method button is clicked; it decides which branch _getValorSelecionados
     * and _getSelecionados take. A single-method click clears it only when m_selVarias is on, and
     * _LimpaValores clears it under the same condition.
     */
    private boolean m_variasselected = false;
    /**
     * Starting colours; outside the layout editor DesignView replaces m_colorUnselected with light
     * gray.
     */
    private int m_colorSelected = MainMod.ctrls_cor_pressed_default();
    private int m_colorUnselected = MainMod.ctrls_cor_backcolor_default();
    private Context m_ctx;
    /**
     * Null until LoadBotoes.doInBackground assigns it. Every loop over it below, except in
     * setEnabled, throws if called before loading has started.
     */
    private ArrayList<Registo> m_registos;
    /**
     * Default database, replaced by the name passed to _Init before loading starts.
     */
    private String m_database_name = MainMod.DB_TransfName;
    /**
     * Document total to be paid; in single mode it is also the amount reported for the chosen
     * method.
     */
    private double m_valor;
    /**
     * Controls whether the multi-method button is visible and whether a single-method click leaves
     * multi mode.
     */
    private boolean m_selVarias;
    EBotao m_butVarias;
    private EDialog m_dialog;
    private boolean m_bigscr;
    private LinearLayout m_lo_Main;

    public interface onLoadCompletedListener {
        void onLoadCompleted();
    }

    private onLoadCompletedListener mOnLoadCompletedListener;

    public void setonLoadCompletedListener(onLoadCompletedListener listener) {
        mOnLoadCompletedListener = listener;
    }

    /**
     * Zeroes the total; per-row amounts are cleared only while in multi mode, and multi mode is
     * left only when m_selVarias is set.
     */
    public void _LimpaValores() {
        m_valor = 0;
        if (m_variasselected) {
            for (Registo reg : m_registos) {
                if (reg.valor > 0) {
                    reg.valor = 0;
                }
            }
        }
        if (m_selVarias) {
            m_variasselected = false;
        }
    }

    /**
     * In multi mode sums the positive per-row amounts, otherwise returns m_valor; either way the
     * result is rounded to 4 decimals by Funcoes.double_Arredonda.
     */
    public double _getValorSelecionados() {
        double ret = 0;
        if (m_variasselected) {
            for (Registo reg : m_registos) {
                if (reg.valor > 0) {
                    ret = ret + reg.valor;
                }
            }
        } else {
            ret = m_valor;
        }
        return Funcoes.double_Arredonda(ret, 4);
    }

    /**
     * Single mode yields at most one record, the first row with sel set paired with m_valor, or an
     * empty list when nothing is selected. Multi mode yields one record per row whose amount is
     * positive, in table order.
     */
    public ArrayList<CTabFormasPagSelRec> _getSelecionados() {
        ArrayList<CTabFormasPagSelRec> ret = new ArrayList<>();
        if (!m_variasselected) {
            for (Registo reg : m_registos) {
                if (reg.sel) {
                    ret.add(new CTabFormasPagSelRec(reg.Codigo, m_valor));
                    return ret;
                }
            }

        } else {
            for (Registo reg : m_registos) {
                if (reg.valor > 0) {
                    ret.add(new CTabFormasPagSelRec(reg.Codigo, reg.valor));
                }
            }
        }
        return ret;
    }


    /**
     * Selects by code through SelFP without touching m_variasselected, so a caller in multi mode
     * stays in multi mode.
     */
    public void _setSelected(String Codigo) {
        SelFP(Codigo);
    }

    public void _setColorSelected(int color) {
        m_colorSelected = color;
    }

    public void _setColorUnSelected(int color) {
        m_colorUnselected = color;
    }

    public void _showInputVarias() {
        ShowDialogVarias();
    }

    /**
     * Before onPostExecute runs m_butVarias is null; the resulting exception is caught, and the
     * stored flag is applied when the button is created.
     */
    public void _setSelVarias(boolean selvarias) {
        m_selVarias = selvarias;
        try {
            if (m_selVarias) {
                m_butVarias.setVisibility(View.VISIBLE);
            } else {
                m_butVarias.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void _setValor(double valor) {
        m_valor = valor;
    }

    /**
     * One PagaComo row plus its UI state: sel is used in single mode, valor in multi mode, but is
     * the strip button set in onPostExecute, and eval is the field of the most recently opened
     * dialog.
     */
    private class Registo {
        String Codigo;
        String Descricao;
        byte[] Pic;
        boolean sel;
        double valor;
        EBotao but;
        EValor eval;

        Registo() {
            Codigo = "";
            Descricao = "";
            Pic = null;
            sel = false;
            valor = 0;
        }
    }

    public CTabFormasPagSel(Context context) {
        super(context);
        m_ctx = context;
        DesignView();
    }

    public CTabFormasPagSel(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_ctx = context;
        DesignView();
    }

    public CTabFormasPagSel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_ctx = context;
        DesignView();
    }

    /**
     * In the layout editor a placeholder button fills the view; at runtime only the unselected
     * colour is set, and the real buttons come from _Init.
     */
    private void DesignView() {
        if (isInEditMode()) {
            Button b = new Button(m_ctx);
            b.setText("CTabFormasPagSel " + this.getId() + " " + this.getTag());
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
            addView(b, params);
        } else {
            m_colorUnselected = Color.LTGRAY;
        }
    }

    /**
     * A second call would add a second direct child to the HorizontalScrollView, which that class
     * rejects, and would start another load.
     */
    public void _Init(Context ctx, boolean selvarias, double valor, String database_name) {
        m_ctx = ctx;
        m_valor = valor;
        m_selVarias = selvarias;
        m_database_name = database_name;

        m_bigscr = Funcoes.boolean_IsBigDisplay();

        LinearLayout.LayoutParams paramslomain =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

        m_lo_Main = new LinearLayout(m_ctx);
        m_lo_Main.setOrientation(LinearLayout.HORIZONTAL);

        // m_lo_Main is the scroll view's only child; every button is added to it.
        this.addView(m_lo_Main, paramslomain);

        // Returns before any button exists; setonLoadCompletedListener is the way to learn when
        // the strip is ready.
        new LoadBotoes().execute();
    }

    /**
     * Needs reg.but, so it only works after onPostExecute; buttons return to the default
     * background colour, not m_colorUnselected.
     */
    private void unselAll() {
        for (Registo reg : m_registos) {
            reg.sel = false;
            reg.but.e_set_cor_normal(MainMod.ctrls_cor_backcolor_default());
        }
    }

    /**
     * Every row whose Codigo equals the argument is marked and highlighted, all others are reset.
     * With codes "NU" and "MB", SelFP("MB") highlights only MB; an unknown code leaves nothing
     * selected.
     */
    private void SelFP(String Codigo) {
        for (Registo reg : m_registos) {
            reg.sel = reg.Codigo.equals(Codigo);
            if (reg.sel) {
                reg.but.e_set_cor_normal(m_colorSelected);
            } else {
                reg.but.e_set_cor_normal(MainMod.ctrls_cor_backcolor_default());
            }
        }
    }


    /**
     * Builds a new dialog on every call, one line per Registo with a quick-assign button and an
     * EValor, and rebinds reg.eval to the new field. Amounts persist between openings because each
     * field starts from reg.valor. The dialog is not cancelable, so it closes only through
     * Continuar or a quick-assign button.
     */
    private void ShowDialogVarias() {
        m_dialog = new EDialog(m_ctx);
        m_dialog.setContentView(R.layout.frmformapagselvarias);
        m_dialog.setCancelable(false);
        // Obtém a janela de diálogo
        Window window = m_dialog.getWindow();
        if(window != null) {
            // Ajusta o tamanho da janela ao conteúdo
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            // Fundo da janela transparente
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        LinearLayout dlgpagacomo = (LinearLayout) m_dialog.findViewById(R.id.dlgpagacomo);
        if (dlgpagacomo != null) {
            GradientDrawable gradientDrawable = new GradientDrawable(
                    Funcoes.mapGradientOrientation(MainMod.ctrls_gradient_orientation_default()),
                    new int[]{MainMod.ctrls_gradiente_cor_ini_default(), MainMod.ctrls_gradiente_cor_fim_default()}
            );

            // Definindo o raio dos cantos arredondados
            gradientDrawable.setCornerRadius(MainMod.ctrls_raio_default());

            // Aplicando o background ao LinearLayout
            dlgpagacomo.setBackground(gradientDrawable);
        } else {
            System.err.println("Dialog root layout not found!");
        }

        m_dialog.setTitle("Definição de várias formas de pagamento");
        TextView titleTextView = (TextView) m_dialog.findViewById(android.R.id.title);
        if (titleTextView != null) {
            titleTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            titleTextView.setTextSize(20);
        }
        ETextView lblTotalDoc = (ETextView) m_dialog.findViewById(R.id.frmFormaPagSelVarias_lblTotalDocumento);
        lblTotalDoc.setText(Funcoes.string_FDNum(m_valor, MainMod.config_ParamGeral.CasaDec));

        final ETextView lblPorAtribuirDoc = (ETextView) m_dialog.findViewById(R.id.frmFormaPagSelVarias_lblPorAtribuir);
        // Remaining amount is the document total minus everything already assigned across the
        // rows.
        lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(), MainMod.config_ParamGeral.CasaDec));

        final EBotao butContinuar = (EBotao) m_dialog.findViewById(R.id.frmFormaPagSelVarias_butContinuar);
        // The sum is taken from the fields themselves, rounded to CasaDec, and must equal m_valor
        // exactly. With m_valor 20, fields 12.5 and 7.5 give 20 and the dialog closes; 12.5 and 7
        // give 19.5 and an alert is shown instead.
        butContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double sum = SomaAtribuido();
                final double sumvalor = m_valor;

                double valor;
                valor = 0;
                // Force save all values
                View view = m_dialog.findViewById(R.id.frmFormaPagSelVarias_loValores);
                List<View> AllEVals;
                AllEVals = Funcoes.getAllViews(view, EValor.class);

                for (final View vieval : AllEVals) {
                    EValor eval = (EValor) vieval;
                    eval.disparaValorChanged();
                    valor = valor + eval.e_getValor();
                }

                butContinuar.requestFocus();
                valor = Funcoes.double_Arredonda(valor, MainMod.config_ParamGeral.CasaDec);
                if (valor < m_valor) {
                    new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não atribuiu o valor total do documento!",
                            "OK", null);
                    return;
                }
                if (valor > m_valor) {
                    new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não pode atribuir mais do valor total do documento!",
                            "OK", null);
                    return;
                }
                m_dialog.dismiss();
            }
        });

        LinearLayout llValores = (LinearLayout) m_dialog.findViewById(R.id.frmFormaPagSelVarias_loValores);
        ViewID vid = new ViewID();
        for (final Registo reg : m_registos) {
            LinearLayout loFormaPag = new LinearLayout(m_ctx);
            loFormaPag.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams paramsloFP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            loFormaPag.setLayoutParams(paramsloFP);

            EBotao but = new EBotao(m_ctx);
            but.setText(reg.Descricao);
            but.setId(vid.getUniqueId());
            but.setHeight(80);
            but.setTag(reg);
            but.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(m_ctx, MainMod.ctrls_textsize_default()));
            but.setTextColor(MainMod.ctrls_cor_textcolor_default());
            but.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); // Força texto à esquerda
            but.setCompoundDrawables(null, null, Funcoes.drawable_bytearray2Drawable(m_ctx, reg.Pic), null);

            LinearLayout.LayoutParams paramsButFP =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.7f);
            loFormaPag.addView(but, paramsButFP);
            // Quick assign: with nothing assigned, the whole total goes to this row. Otherwise the
            // row takes what the others leave: m_valor 50, A = 20, click B gives 50 − (20 − 0) =
            // 30. If that remainder is 0, all rows are cleared and this row gets the total: A =
            // 50, click B gives B = 50. The dialog then closes without the Continuar check.
            but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    double sumatribui;
                    sumatribui = SomaAtribuido();
                    if (sumatribui == 0) {
                        // Se ainda não existe nada atribuido, atribuo o total a esta
                        for (Registo reg : m_registos) {
                            reg.valor = 0;
                            reg.eval.e_setValor(0);
                        }
                        Registo regpag = (Registo) v.getTag();
                        regpag.valor = m_valor;
                        regpag.eval.e_setValor(m_valor);
                    } else {
                        // Já existe algo atribuido
                        Registo regpag = (Registo) v.getTag();
                        double restante;
                        restante = m_valor - (sumatribui - regpag.valor);
                        regpag.valor = restante;
                        regpag.eval.e_setValor(restante);
                        if (restante == 0) {
                            // Se não resta nada por atribuir, atribuo o total a esta
                            for (Registo reg : m_registos) {
                                reg.valor = 0;
                                reg.eval.e_setValor(0);
                            }
                            regpag = (Registo) v.getTag();
                            regpag.valor = m_valor;
                            regpag.eval.e_setValor(m_valor);
                        }
                    }
                    lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(), MainMod.config_ParamGeral.CasaDec));
                    m_dialog.dismiss();
                }
            });

            // Each field starts at the row's amount and carries the Registo as its tag, which both
            // listeners use to find the row.
            EValor eval = new EValor(m_ctx);
            eval.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
            eval.e_setValor(reg.valor);
            eval.e_setTituloDialogEdit(reg.Descricao + " :");
            eval.setTag(reg);
            reg.eval = eval;
            LinearLayout.LayoutParams paramsEval =
                    new LinearLayout.LayoutParams(0, (int) getResources().getDimension(R.dimen.altura_def_ctrls), 0.3f);
            loFormaPag.addView(eval, paramsEval);
            // Negative input resets the row to 0 with an alert. Otherwise the new sum replaces the
            // row's old amount; past the total, the row is clamped to the remainder. Example:
            // m_valor 100, A = 60, B = 30, typing B = 70 gives 90 + 70 − 30 = 130, so B becomes
            // 100 − (90 − 30) = 40.
            eval.setOnValorChangedListener(new EValor.onValorChangedListener() {
                @Override
                public void onValorChanged(View keyview) {
                    EValor eval = (EValor) keyview;
                    double valor = eval.e_getValor();
                    Registo regpag = (Registo) keyview.getTag();
                    if (valor < 0) {
                        regpag.valor = 0;
                        regpag.eval.e_setValor(regpag.valor);
                        lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(), MainMod.config_ParamGeral.CasaDec));
                        new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "O valor não pode ser negativo!", "OK", null);
                        return;
                    } else {
                        // Os valores são positivos ou zero
                        // Verifica se a soma ultrapassa o total, tendo em conta o valor anterior
                        double sumatribui = SomaAtribuido();
                        double sumfuturo = sumatribui + valor - regpag.valor;
                        if (sumfuturo > m_valor) {
                            double restante;
                            restante = m_valor - (sumatribui - regpag.valor);
                            regpag.valor = restante;
                            regpag.eval.e_setValor(restante);
                            lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(), MainMod.config_ParamGeral.CasaDec));
                            return;
                        } else {
                            regpag.valor = valor;
                            sumatribui = SomaAtribuido();
                            lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - sumatribui, MainMod.config_ParamGeral.CasaDec));
                        }
                    }
                }
            });
            // Applies the same negative and over-total rules to values delivered through this
            // callback, taking the row from the tag argument instead of the view.
            eval.setOnValorAlertWithTagListener(new EValor.onValorAlertWithTagListener() {
                @Override
                public void onValorAlertWithTag(double valor, Object tag) {
                    Registo regpag = (Registo) tag;
                    if (valor < 0) {
                        regpag.valor = 0;
                        regpag.eval.e_setValor(regpag.valor);
                        lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(), MainMod.config_ParamGeral.CasaDec));
                        new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "O valor não pode ser negativo!", "OK", null);
                        return;
                    } else {
                        // Os valores são positivos ou zero
                        // Verifica se a soma ultrapassa o total, tendo em conta o valor anterior
                        double sumatribui = SomaAtribuido();
                        double sumfuturo = sumatribui + valor - regpag.valor;
                        if (sumfuturo > m_valor) {
                            double restante;
                            restante = m_valor - (sumatribui - regpag.valor);
                            regpag.valor = restante;
                            regpag.eval.e_setValor(restante);
                            lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(), MainMod.config_ParamGeral.CasaDec));
                            return;
                        } else {
                            regpag.valor = valor;
                            sumatribui = SomaAtribuido();
                            lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - sumatribui, MainMod.config_ParamGeral.CasaDec));
                        }
                    }
                }
            });

            llValores.addView(loFormaPag);
        }
        m_dialog.show();
    }

    /**
     * Sum of every row's amount rounded to 4 decimals; the quick-assign button's zero test and the
     * remaining label depend on it.
     */
    private double SomaAtribuido() {
        double ret = 0;
        for (Registo reg : m_registos) {
            ret = ret + reg.valor;
        }
        return Funcoes.double_Arredonda(ret, 4);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (m_lo_Main != null) {
            m_lo_Main.setEnabled(enabled);
        }
        if (m_butVarias != null) {
            m_butVarias.setEnabled(enabled);
        }
        // m_registos is null until the load task assigns it.
        if (m_registos != null) {
            for (Registo reg : m_registos) {
                if (reg.but != null) {
                    reg.but.setEnabled(enabled);
                }
            }
        }
        super.setEnabled(enabled);
    }

    /**
     * Only the row list is emptied; buttons already in m_lo_Main stay, while selection, totals and
     * the dialog then see no methods.
     */
    public void _Limpa() {
        m_registos.clear();
    }

    /**
     * doInBackground reads the rows; onPostExecute builds the buttons only when reading succeeded.
     */
    class LoadBotoes extends EAsyncTask<Void, Void, RetDiversos> {

        @Override
        protected RetDiversos doInBackground(Void... params) {
            DB_Transf DB = null;
            Cursor cursor = null;
            RetDiversos Ret = new RetDiversos();
            Ret.boolResult = true;
            try {
                DB = new DB_Transf(m_ctx, m_database_name);

                // Created before the database is opened, so a failed open or query leaves an empty
                // list rather than null.
                m_registos = new ArrayList<>();

                DB.open();
                String strsql;

                // Ordering by Descricao fixes the order of both the strip buttons and the dialog
                // lines.
                strsql = "Select * from PagaComo Order by Descricao";
                cursor = DB.rawQuery_COLLATE(strsql, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Registo reg = new Registo();
                        // A missing column gives index -1; the exception that follows is caught
                        // below and reported as a failed load.
                        reg.Codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
                        reg.Descricao = cursor.getString(cursor.getColumnIndex("Descricao"));
                        reg.Pic = cursor.getBlob(cursor.getColumnIndex("Foto"));
                        m_registos.add(reg);
                    }
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception ex) {
                Ret.boolResult = false;
                Ret.strResult = ex.toString();
                ex.printStackTrace();
            } finally {
                if (DB != null) {
                    DB.close();
                }
            }
            return Ret;
        }

        @Override
        protected void onPostExecute(final RetDiversos Ret) {
            super.onPostExecute(Ret);
            // On failure m_butVarias stays null and the load listener is not called.
            if (!Ret.boolResult) {
                new EAlert(m_ctx).e_ShowInfoAlert("Atenção", Ret.strResult + ".",
                        "OK", null);
                return;
            }
            ViewID vid = new ViewID();

            LayoutInflater inflater = LayoutInflater.from(m_ctx);
            // Create a view from the inflated layout
            m_butVarias = (EBotao) inflater.inflate(R.layout.ebotao_baseimplementation, null, false);
            // Distribute sizes and Positions
            m_butVarias.setText(" Várias Formas");
            m_butVarias.setId(vid.getUniqueId());
            m_butVarias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.inverte_64, 0, 0, 0);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
            m_lo_Main.addView(m_butVarias, params);
            // Clears any single selection, highlights itself, switches to multi mode and opens the
            // dialog.
            m_butVarias.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unselAll();
                    ((EBotao) v).e_set_cor_normal(m_colorSelected);
                    m_variasselected = true;
                    ShowDialogVarias();
                }
            });
            // Applies m_selVarias here because a _setSelVarias call made before loading could not
            // reach the button.
            if (m_selVarias) {
                m_butVarias.setVisibility(View.VISIBLE);
            } else {
                m_butVarias.setVisibility(View.GONE);
            }
            for (Registo reg : m_registos) {
                // Create a view from the inflated layout
                EBotao but = (EBotao) inflater.inflate(R.layout.ebotao_baseimplementation, null, false);

                // Distribute sizes and Positions
                but.setText(reg.Descricao);
                but.setCompoundDrawables(
                        Funcoes.drawable_bytearray2Drawable(m_ctx, reg.Pic),
                        null, null, null);
                but.setId(View.generateViewId());
                but.setMinWidth(120);
                but.setTag(reg);
                reg.but = but;
                LinearLayout.LayoutParams params2 =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                params2.setMargins(10, 0, 0, 0);
                m_lo_Main.addView(but, params2);
                // Leaving multi mode keeps earlier per-row amounts in the rows, but they are
                // ignored while m_variasselected is false.
                but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (m_selVarias) {
                            m_variasselected = false;
                            m_butVarias.e_set_cor_normal(MainMod.ctrls_cor_backcolor_default());
                        }
                        Registo reg = (Registo) ((EBotao) v).getTag();
                        SelFP(reg.Codigo);
                    }
                });

            }
            // setEnabled(false) may have come before these buttons existed; apply it to them now.
            if (!isEnabled()) {
                setEnabled(false);
            }
            // Reached only after a successful load, once all buttons exist and the enabled state
            // has been applied.
            if (mOnLoadCompletedListener != null) {
                mOnLoadCompletedListener.onLoadCompleted();
            }
        }
    }
}
