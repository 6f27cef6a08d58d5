/*
 * Shows a pick-list dialog over one table: the user narrows rows by first letter, then two-letter
 * and optionally three-letter prefixes, or by a filter clause, and the tapped row's key goes to a
 * listener before the dialog closes. A ViewFlipper holds six pages whose child indices are the
 * Pag_ constants. switchFlipper shows one page and sets which toolbar buttons are visible. Two
 * background tasks do the data work: LoadLetras fetches the prefix rows and the filter option
 * lists from the server, and ShowLista sends the filtered query and hands a list statement to
 * lvwTabela. The progress bar's visibility acts as a busy flag that blocks most taps and closing
 * until a load ends.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Callers configure the setters and listeners before show(), which starts the first load; the
 * constructor builds views and handlers but fetches nothing.
 */
public class CTabPesq_BaseDlg extends EDialog
{
    private ServiceConnect srv;
    public ProgressBar pgLoading = null;
    private Context mctx;
    ViewFlipper vFlip;
    LinearLayout loBaseLvw;
    LinearLayout loBaseAZ;
    LinearLayout loBaseAAZZ;
    LinearLayout loBaseAAAZZZ;
    RelativeLayout loFiltros;

    VerticalScrollView loIncludeFiltros;
    VerticalScrollView loIncludeAdicionar;
    private LayoutInflater mInflater;        //we create a LayoutInflater instance
    EPicBotao butList;
    EPicBotao butAz;
    EPicBotao butBack;
    EPicBotao butFiltros;
    EPicBotao butPesquisar;
    EPicBotao butAdicionar;
    EPicBotao butGravar;
    EPicBotao butClose;
    private EFlowLayout flowAZ;
    private EFlowLayout flowAAZZ;
    private EFlowLayout flowAAAZZZ;
    private ETextView tvTitle;

    public ListViewManager lvwTabela;
    /**
     * Indices of the ViewFlipper children in layout order. Back subtracts one from the current
     * page, so AAZZ (2) returns to AZ (1) and AAAZZZ (3) returns to AAZZ (2).
     */
    private static int Pag_Lvw = 0;
    private static int Pag_AZ = 1;
    private static int Pag_AAZZ = 2;
    private static int Pag_AAAZZZ = 3;
    private static int Pag_Filtros = 4;
    private static int Pag_Adicionar = 5;

    /**
     * Cleared while onLoadFinished selects a row in code, so onListClick ignores that selection
     * instead of reporting it and closing the dialog.
     */
    private boolean fireClicou = true;
    private CTabPesq_BaseDlg thisInstance;
    /**
     * Filter clause last passed to setFiltrosAndLoad, compared with mLastFiltrosLetras, the clause
     * used by the last LoadLetras, to decide whether the A-Z button must refetch the prefixes.
     */
    private String mFiltrosLetras = "";
    private String mLastFiltrosLetras = "";
    private boolean mShowAdicionar;
    private boolean mShowAZ;
    private boolean mPesq3Letras;
    private onClicouListaListener mOnClicouLista;
    private onClicouFiltrosListener mOnClicouFiltros;
    private onClicouGravarListener mOnClicouGravar;
    private int mFlipperPage = 0;
    /**
     * Last page shown other than Pag_Adicionar, so Back from the add page returns where the user
     * came from.
     */
    private int mFlipperPage_BeforeAdd = 0;
    private String mSQLBase;
    private String mSQLLista;
    private String mOrderShowLista;
    private String mDBName;
    private String mTableName;
    private boolean mFiltraBloq;
    /**
     * Prefix rows from the last LoadLetras; every letter page is built from this cache, and it is
     * null before the first fetch and while a reload runs.
     */
    private List<TBL_PLetras> mTabLetras = null;
    private String mSQLLetras = "";
    private String mSQLAndWhereFiltraBloq = "";
    private String mAndWhereBase = "";
    private String mSelectGrupos = "";
    private String mSelectFam = "";
    private String mSelectSubFam = "";
    /**
     * Option lists for the filter selectors, each entry being Codigo, Esel_SepField, Descricao,
     * Esel_SepReg, led by an entry with an empty code meaning all; each is requested only while
     * its builder is empty.
     */
    private StringBuilder mListaGrupos = null;
    private StringBuilder mListaFamilias = null;
    private StringBuilder mListaSubFamilias = null;
    /**
     * Column given to lvwTabela as the record id when the dialog is shown.
     */
    private String mRecordIdField = "NumRegisto";
    /**
     * Column whose value is reported to the list listener and matched against
     * mSelectedRecordCodigo.
     */
    private String mCampoChaveLista = "Codigo";
    /**
     * When not empty, the row whose key column equals this value is selected after each list load.
     */
    private String mSelectedRecordCodigo = "";
    private String mCampoDescricao = "";

    /**
     * Value 1 together with table TabTipoMov turns on the per-user movement-type handling in
     * ShowLista.
     */
    public int mespecial;

   public interface onClicouListaListener
    {
        /**
         * Receives the key column of the tapped row read as text, int, long and double, so the
         * caller takes whichever type fits its key.
         */
        void onClicouLista(String codigoString, int codigoInt, long codigoLong, double codigoDouble);
    }
    public interface onClicouFiltrosListener
    {
        /**
         * Called by the search button with this dialog, so the handler can read the filter views
         * and call setFiltrosAndLoad.
         */
        void onClicouFiltros(CTabPesq_BaseDlg dlg);
    }
    public interface onClicouGravarListener
    {
        /**
         * Called by the save button of the add page; the dialog neither changes page nor closes on
         * its own here.
         */
        void onClicouGravar();
    }
    public void setOnClicouFiltrosListener(onClicouFiltrosListener onClicouFiltros)
    {
        mOnClicouFiltros = onClicouFiltros;
    }
    public void setOnClicouListaListener (onClicouListaListener onClicouLista)
    {
        mOnClicouLista = onClicouLista;
    }

    public void setOnClicouGravarListener(onClicouGravarListener onClicouGravar)
    {
        mOnClicouGravar = onClicouGravar;
    }
    /**
     * sqlLetras, sqlBase and sqlLista are query texts that later get clauses appended after a
     * space; layoutAdicionar 0 or showAdicionar false leaves the add layout uninflated.
     */
    public CTabPesq_BaseDlg(Context context, int layoutFiltros, boolean showAZ, boolean pesq3Letras,
                            boolean showAdicionar, String titulo, String tableName, String sqlLetras,
                            String sqlBase, String sqlLista, String orderShowLista, String dbName, boolean filtraBloq,
                            int layoutAdicionar, int espc)
    {
        super(context);
        mespecial = espc;
        mctx = context;
        mShowAZ = showAZ;
        mPesq3Letras = pesq3Letras;

        mSQLBase = sqlBase;
        mSQLLista = sqlLista;
        mOrderShowLista = orderShowLista;
        mDBName = dbName;
        mTableName = tableName;
        mFiltraBloq = filtraBloq;
        mShowAdicionar = showAdicionar;
        thisInstance = this;

        // Server connection shared by both background tasks.
        srv = new ServiceConnect(MainMod.Last_OpenedActivity, mctx, MainMod.WS_Service_ServerAddress);
        setContentView(R.layout.ctabpesq_basedlg);

        e_set_Perc_height(MainMod.dlg_height_perc());
        e_set_Perc_width(MainMod.dlg_width_perc());
        pgLoading = (ProgressBar) findViewById(R.id.pgLoading);
        vFlip = (ViewFlipper) findViewById(R.id.vFlip);
        vFlip.setOutAnimation(mctx, android.R.anim.fade_out);
        vFlip.setInAnimation(mctx, android.R.anim.fade_in);
        loBaseLvw = (LinearLayout) findViewById(R.id.loLvw);
        loBaseAZ = (LinearLayout) findViewById(R.id.loAZ);
        loBaseAAZZ = (LinearLayout) findViewById(R.id.loAAZZ);
        loBaseAAAZZZ = (LinearLayout) findViewById(R.id.loAAAZZZ);
        loFiltros = (RelativeLayout) findViewById(R.id.loFiltros);
        loIncludeFiltros = (VerticalScrollView) findViewById(R.id.loIncludeFiltros);
        loIncludeAdicionar = (VerticalScrollView) findViewById(R.id.loIncludeAdicionar);
        mInflater = LayoutInflater.from(mctx);            //create LayoutInflater instance with current context

        // The caller's filter layout is inflated into the filter page, so the findViewById lookups
        // below search it as well.
        mInflater.inflate(layoutFiltros, loIncludeFiltros, true);
        EBotao butClearGrupo = (EBotao) findViewById(R.id.butClearGrupo);

        // Clear buttons are optional in the filter layout; an empty key matches the code of the
        // leading all entry that LoadLetras builds.
        if (butClearGrupo != null)
            butClearGrupo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Esel eselGrupo = (Esel) findViewById(R.id.eselGrupo);
                    eselGrupo.e_setChave("");
                }
            });
        EBotao butClearFamilia = (EBotao) findViewById(R.id.butClearFamilia);

        if (butClearFamilia != null)
            butClearFamilia.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Esel eselFamilia = (Esel) findViewById(R.id.eselFamilia);
                    eselFamilia.e_setChave("");
                }
            });
        EBotao butClearSubFamilia = (EBotao) findViewById(R.id.butClearSubFamilia);

        if (butClearSubFamilia != null)
            butClearSubFamilia.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Esel eselSubFamilia = (Esel) findViewById(R.id.eselSubFamilia);
                    eselSubFamilia.e_setChave("");
                }
            });
        butList = (EPicBotao) findViewById(R.id.butList);
        butAz = (EPicBotao) findViewById(R.id.butAz);
        butAz.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Taps are ignored while a load runs, the same busy check used by most handlers
                // here.
                if (pgLoading.getVisibility() == View.VISIBLE)
                {
                    return;
                }

                // If the filter changed since the prefixes were fetched, they are reloaded with it
                // and LoadLetras shows the A-Z page when done; otherwise the cached prefixes are
                // reused at once.
                if (!mFiltrosLetras.equals(mLastFiltrosLetras))
                {
                    new LoadLetras(mFiltrosLetras).execute();
                }
                else
                {
                    LoadAZ();
                    switchFlipper(Pag_AZ);
                }
            }
        });
        butBack = (EPicBotao) findViewById(R.id.butBack);
        butFiltros = (EPicBotao) findViewById(R.id.butFiltros);
        butPesquisar = (EPicBotao) findViewById(R.id.butPesquisar);
        butPesquisar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (pgLoading.getVisibility() == View.VISIBLE)
                {
                    return;
                }

                // The dialog does not build the filter clause itself; the listener does and passes
                // it back through setFiltrosAndLoad.
                if (mOnClicouFiltros != null)
                {
                    mOnClicouFiltros.onClicouFiltros(thisInstance);
                }
            }
        });
        butAdicionar = (EPicBotao) findViewById(R.id.butAdicionar);

        // The add layout must contain butGravar, which is used without a null check.
        if (mShowAdicionar && layoutAdicionar != 0)
        {
            mInflater.inflate(layoutAdicionar, loIncludeAdicionar, true);
            butGravar = (EPicBotao) findViewById(R.id.butGravar);
            butGravar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mOnClicouGravar != null)
                    {
                        mOnClicouGravar.onClicouGravar();
                    }
                }
            });
            butAdicionar.setVisibility(Button.VISIBLE);
            butAdicionar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    switchFlipper(Pag_Adicionar);
                }
            });
        }
        else
        {
            butAdicionar.setVisibility(Button.GONE);
        }
        butClose = (EPicBotao) findViewById(R.id.butClose);
        butClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();

            }
        });
        flowAZ = (EFlowLayout) this.findViewById(R.id.flowAZ);

        flowAAZZ = (EFlowLayout) this.findViewById(R.id.flowAAZZ);

        flowAAAZZZ = (EFlowLayout) this.findViewById(R.id.flowAAAZZZ);
        tvTitle = (ETextView) this.findViewById(R.id.tvTitle);
        tvTitle.setText(titulo);
        mSQLLetras = sqlLetras;

        // Chooses the start page; these flipper calls run before lvwTabela is looked up, which is
        // why switchFlipper checks it for null.
        if (mShowAZ)
        {
            butAz.setVisibility(Button.GONE);
            switchFlipper(Pag_AZ);
        }
        else
        {
            switchFlipper(Pag_Lvw);
        }

        if (!mShowAdicionar)
        {
            butAdicionar.setVisibility(Button.GONE);
        }

        butBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (pgLoading.getVisibility() == View.VISIBLE)
                {
                    return;
                }

                // Back from filters goes to the list, from the add page to the page saved before
                // it, and from a letter page to the previous index.
                if (mFlipperPage == Pag_Filtros)
                {
                    switchFlipper(Pag_Lvw);
                }
                else if (mFlipperPage == Pag_Adicionar)
                {
                    switchFlipper(mFlipperPage_BeforeAdd);
                }
                else
                {
                    switchFlipper(mFlipperPage - 1);
                }
            }
        });
        butFiltros.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (pgLoading.getVisibility() == View.VISIBLE)
                {
                    return;
                }

                switchFlipper(Pag_Filtros);
            }
        });
        butList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (pgLoading.getVisibility() == View.VISIBLE)
                {
                    return;
                }

                // From a letter page the list is reloaded with no prefix and no filter, so it
                // shows every row; from any other page it only switches page.
                if (mFlipperPage == Pag_AZ || mFlipperPage == Pag_AAZZ || mFlipperPage == Pag_AAAZZZ)
                {
                    new ShowLista("", "").execute();
                }
                else
                {
                    switchFlipper(Pag_Lvw);
                }
            }
        });
        // Rows come from the statement ShowLista sets followed by e_Load; mDBName tells the list
        // which database to read.
        lvwTabela = (ListViewManager) this.findViewById(R.id.lvwTabela);
        lvwTabela.e_setRowHeight(50);
        lvwTabela.e_setCabHeight(MainMod.config_alturacabvw);
        lvwTabela.e_SetWaitSelect(true);
        lvwTabela.e_setPermanentSelector(true);
        lvwTabela.e_setHideSelection(false);
        lvwTabela.e_setDbName(mDBName);
        lvwTabela.e_setSorted(true);
        lvwTabela.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener()
        {
            @Override
            public void onLoadFinished(int resultCount)
            {
                // Reselects the requested record by a linear search over the loaded rows, with
                // clicks muted so the selection is not reported and does not close the dialog.
                if (mSelectedRecordCodigo.length() > 0)
                {
                    for (int i = 0; i < resultCount; i++)
                    {
                        String codigo = lvwTabela.e_getStringColumnValue(i, mCampoChaveLista);

                        if (codigo.equals(mSelectedRecordCodigo))
                        {
                            fireClicou = false;
                            lvwTabela.e_setSelectedItemIndex(i);
                            fireClicou = true;
                            break;
                        }
                    }
                }
                // Every list load ends here: the busy flag clears and the list page is shown,
                // whichever page started the load.
                pgLoading.setVisibility(View.GONE);
                switchFlipper(Pag_Lvw);    // Se procurou registo vai para lista
            }
        });
        lvwTabela.setOnListClickListener(new ListViewManager.onListClickListener()
        {
            @Override
            public void onListClick(int pos, long id)
            {
                if (!fireClicou)
                {
                    return;
                }

                // The dialog closes after a tap even when no listener is set.
                if (mOnClicouLista != null)
                {
                    String codigoString = lvwTabela.e_getStringColumnValue(pos, mCampoChaveLista);
                    int codigoInt = lvwTabela.e_getIntColumnValue(pos, mCampoChaveLista);
                    long codigoLong = lvwTabela.e_getLongColumnValue(pos, mCampoChaveLista);
                    double codigoDouble = lvwTabela.e_getDoubleColumnValue(pos, mCampoChaveLista);
                    mOnClicouLista.onClicouLista(codigoString, codigoInt, codigoLong, codigoDouble);
                }
                dismiss();
            }

        });
    }

    /**
     * Clause appended to both the letters query and the server list query when filtraBloq was true
     * in the constructor.
     */
    public void setSQLAndWhereFiltraBloq(String value)
    {
        mSQLAndWhereFiltraBloq = value;
    }

    /**
     * Appended after a space to both the letters query and the server list query when not blank.
     */
    public void setAndWhereBase(String value)
    {
        mAndWhereBase = value;
    }

    /**
     * Returns the group options built by LoadLetras, or an empty string before that; the builder
     * is created here on demand.
     */
    public String getListaGrupos()
    {
        if (mListaGrupos == null)
        {
            mListaGrupos = new StringBuilder();
        }
        return mListaGrupos.toString();
    }

    public String getListaFamilias()
    {
        if (mListaFamilias == null)
        {
            mListaFamilias = new StringBuilder();
        }
        return mListaFamilias.toString();
    }

    public String getListaSubFamilias()
    {
        if (mListaSubFamilias == null)
        {
            mListaSubFamilias = new StringBuilder();
        }
        return mListaSubFamilias.toString();
    }

    public void setRecordIdField(String value)
    {
        mRecordIdField = value;
    }

    public void setCampoChaveLista(String value)
    {
        mCampoChaveLista = value;
    }

    /**
     * Set before show() so the first list load can select this record.
     */
    public void setSelectedRecordCodigo(String value)
    {
        mSelectedRecordCodigo = value;
    }

    /**
     * Query for group options, sent only while the group list is still empty; the family and
     * subfamily queries below follow the same rule.
     */
    public void setSelectGrupos(String sqlStm)
    {
        mSelectGrupos = sqlStm;
    }

    public void setSelectFam(String sqlStm)
    {
        mSelectFam = sqlStm;
    }

    public void setSelectSubFam(String sqlStm)
    {
        mSelectSubFam = sqlStm;
    }
   /**
    * Column compared with the letter prefix in ShowLista; when blank, ShowLista uses the table
    * name followed by .Descricao.
    */
   public void setCampoDescricao(String cpo)
   {
      mCampoDescricao = cpo;
   }
    /**
     * The record id column is passed before any load, then the first load starts: prefixes when
     * letters are shown first, otherwise the unfiltered list.
     */
    @Override
    public void show()
    {
        super.show();
        lvwTabela.e_setFieldForRecordID(mRecordIdField);

        if (mShowAZ)
        {
            new LoadLetras("").execute();
        }
        else
        {
            new ShowLista("", "").execute();
        }
    }

    /**
     * Cancelling and dismissing are refused while a load runs; the failure paths hide the progress
     * bar first so their own dismiss goes through.
     */
    @Override
    public void cancel()
    {
        if (pgLoading.getVisibility() == View.VISIBLE)
        {
            return;
        }
        super.cancel();
    }

    @Override
    public void dismiss()
    {
        if (pgLoading.getVisibility() == View.VISIBLE)
        {
            return;
        }

        super.dismiss();
    }

    /**
     * Every call starts with the list button shown and the other toolbar buttons hidden, then each
     * page turns on its own set. The close button is set only for the list, filter and add pages.
     * Leaving the filter page clears focus and hides the keyboard, and any exception there, such
     * as no focused view, is ignored.
     */
    private void switchFlipper(int newFlipperPage)
    {
        vFlip.setDisplayedChild(newFlipperPage);
        butList.setVisibility(Button.VISIBLE);
        butAz.setVisibility(Button.GONE);
        butBack.setVisibility(Button.GONE);
        butFiltros.setVisibility(Button.GONE);
        butAdicionar.setVisibility(Button.GONE);
        butPesquisar.setVisibility(Button.GONE);

        if (newFlipperPage != Pag_Filtros && mFlipperPage == Pag_Filtros)
        {
            try
            {
                View currentFocus = getCurrentFocus();

                currentFocus.clearFocus();
                new HideTecladoAsync(mctx, currentFocus).execute();
            }
            catch (Exception ignore)
            {
            }
        }

        if (newFlipperPage == Pag_Lvw)
        {
            if (lvwTabela != null)
            {
                lvwTabela.setEnabled(true);
            }
            butFiltros.setVisibility(Button.VISIBLE);

            if (mShowAdicionar)
            {
                butAdicionar.setVisibility(Button.VISIBLE);
            }
            butClose.setVisibility(EPicBotao.VISIBLE);
            butList.setVisibility(Button.GONE);

            if (mShowAZ)
            {
                butAz.setVisibility(Button.VISIBLE);
            }
        }
        else if (newFlipperPage == Pag_Filtros)
        {
            butBack.setVisibility(Button.VISIBLE);

            if (mShowAdicionar)
            {
                butAdicionar.setVisibility(Button.VISIBLE);
            }
            butFiltros.setVisibility(Button.GONE);
            butClose.setVisibility(EPicBotao.GONE);
            butList.setVisibility(Button.GONE);
            butPesquisar.setVisibility(Button.VISIBLE);
        }
        else if (newFlipperPage == Pag_AZ)
        {
            butList.setVisibility(Button.VISIBLE);
            butFiltros.setVisibility(Button.VISIBLE);

            if (mShowAdicionar)
            {
                butAdicionar.setVisibility(Button.VISIBLE);
            }
        }
        else if (newFlipperPage == Pag_AAZZ)
        {
            butBack.setVisibility(Button.VISIBLE);

            if (mShowAdicionar)
            {
                butAdicionar.setVisibility(Button.VISIBLE);
            }
        }
        else if (newFlipperPage == Pag_AAAZZZ)
        {
            butBack.setVisibility(Button.VISIBLE);

            if (mShowAdicionar)
            {
                butAdicionar.setVisibility(Button.VISIBLE);
            }
        }
        else if (newFlipperPage == Pag_Adicionar)
        {
            butBack.setVisibility(Button.VISIBLE);
            butFiltros.setVisibility(Button.GONE);
            butClose.setVisibility(EPicBotao.GONE);
            butList.setVisibility(Button.GONE);
        }
        // Updated last because the checks above compare the new page with the one being left.
        mFlipperPage = newFlipperPage;

        if (mFlipperPage != Pag_Adicionar)
        {
            mFlipperPage_BeforeAdd = mFlipperPage;
        }
    }

    /**
     * Rebuilds the first-letter buttons from mTabLetras; tapping one builds its two-letter page
     * from the cache on the spot, so the progress bar is shown only around that work.
     */
    private void LoadAZ()
    {
        flowAZ.removeAllViews();
        List<String> lstLetras = GetLetrasFromTBL_Letras(1, "");
        MainMod.ctrls_butAZ_width();
        MainMod.ctrls_butAZ_height();

        for (String letra : lstLetras)
        {
            EBotao butLtr = new EBotao(mctx);
            butLtr.setHeight((int) MainMod.ctrls_butAZ_height());
            butLtr.setWidth((int) MainMod.ctrls_butAZ_width());
            butLtr.setText(letra);
            butLtr.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(mctx, MainMod.ctrls_textsize_default()));
            butLtr.setTextColor(MainMod.ctrls_cor_textcolor_default());
            butLtr.e_set_encremento_tsize(5);   // Até mais 5
            butLtr.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (pgLoading.getVisibility() == View.VISIBLE)
                    {
                        return;
                    }

                    EBotao butLtr = (EBotao) view;
                    pgLoading.setVisibility(View.VISIBLE);
                    LoadAAZZ(butLtr.getText().toString());
                    switchFlipper(Pag_AAZZ);
                    pgLoading.setVisibility(View.GONE);
                }
            });
            flowAZ.addView(butLtr);
        }
    }

    /**
     * Builds three-letter buttons for the chosen two-letter prefix, using the width from
     * ctrls_butAZ_width(true); a tap loads the list filtered on that button's text.
     */
    private void LoadAAAZZZ(String sequencia)
    {
        flowAAAZZZ.removeAllViews();
        List<String> lstLetras = GetLetrasFromTBL_Letras(3, sequencia);

        for (String letra : lstLetras)
        {
            EBotao butLtr = new EBotao(mctx);
            butLtr.setHeight((int) MainMod.ctrls_butAZ_height());
            butLtr.setWidth((int) MainMod.ctrls_butAZ_width(true));
            butLtr.setText(letra);
            butLtr.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(mctx, MainMod.ctrls_textsize_default()));
            butLtr.setTextColor(MainMod.ctrls_cor_textcolor_default());
            butLtr.e_set_encremento_tsize(5);   // Até mais 5
            butLtr.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (pgLoading.getVisibility() == View.VISIBLE)
                    {
                        return;
                    }

                    EBotao butLtr = (EBotao) view;
                    String letras = butLtr.getText().toString();
                    new ShowLista(letras, "").execute();
                }
            });
            flowAAAZZZ.addView(butLtr);
        }
    }

    /**
     * Builds the two-letter buttons for one first letter. With pesq3Letras a tap opens the
     * three-letter page from the cache; without it a tap loads the list filtered on those letters,
     * and the progress bar stays on until onLoadFinished.
     */
    private void LoadAAZZ(String sequencia)
    {
        flowAAZZ.removeAllViews();
        List<String> lstLetras = GetLetrasFromTBL_Letras(2, sequencia);

        for (String letra : lstLetras)
        {
            EBotao butLtr = new EBotao(mctx);
            butLtr.setHeight((int) MainMod.ctrls_butAZ_height());
            butLtr.setWidth((int) MainMod.ctrls_butAZ_width());
            butLtr.setText(letra);
            butLtr.setTextSize(TypedValue.COMPLEX_UNIT_SP, Funcoes.pixel_to_sp(mctx, MainMod.ctrls_textsize_default()));
            butLtr.setTextColor(MainMod.ctrls_cor_textcolor_default());
            butLtr.e_set_encremento_tsize(5);   // Até mais 5
            butLtr.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (pgLoading.getVisibility() == View.VISIBLE)
                    {
                        return;
                    }

                    EBotao butLtr = (EBotao) view;
                    pgLoading.setVisibility(View.VISIBLE);
                    String letras = butLtr.getText().toString();

                    if (mPesq3Letras)
                    {
                        LoadAAAZZZ(butLtr.getText().toString());
                        switchFlipper(Pag_AAAZZZ);
                        pgLoading.setVisibility(View.GONE);
                    }
                    else
                    {
                        new ShowLista(letras, "").execute();
                        // The list page is shown at once; onLoadFinished shows it again when the
                        // rows arrive.
                        switchFlipper(Pag_Lvw);
                    }
                }
            });
            flowAAZZ.addView(butLtr);
        }
    }

    /**
     * Returns the distinct prefixes of length nrLetras among cached rows starting with prefixo,
     * sorted by PTStringComparer. For two or more letters the first letter of prefixo is added
     * too, giving a button for that letter alone. Example: rows ABC, ADE, BXY with nrLetras 2 and
     * prefixo A give A, ABC, ADE, cut to A, AB, AD; with nrLetras 3 and prefixo AB, rows ABC and
     * ABD give A, ABC, ABD.
     */
    private List<String> GetLetrasFromTBL_Letras(int nrLetras, String prefixo)
    {
        List<String> lst = new ArrayList<>();

        if (nrLetras > 1)
        {
            lst.add(prefixo.substring(0, 1));
        }

        // An empty prefix keeps every row, as on the first-letter page.
        for (int i = 0; i < mTabLetras.size(); i++)
        {
            TBL_PLetras letra = mTabLetras.get(i);

            if (prefixo.length() > 0)
            {
                if (letra.Letra.startsWith(prefixo))
                {
                    lst.add(letra.Letra);
                }
            }
            else
            {
                lst.add(letra.Letra);
            }
        }
        // Rows shorter than nrLetras are kept whole rather than cut.
        List<String> listaSimples = lst.stream().map(x -> x.substring(0, Math.min(nrLetras, x.length())))
              .distinct().collect(Collectors.toList());
        Collections.sort(listaSimples, new PTStringComparer());

        return listaSimples;
    }

    /**
     * Stores the filter, swaps the funnel icon to show whether a filter is active, and reloads the
     * list with it; since mFiltrosLetras now differs from mLastFiltrosLetras, the next A-Z tap
     * refetches prefixes with the same filter.
     */
    public void setFiltrosAndLoad(String whereStmFiltros)
    {
        mFiltrosLetras = whereStmFiltros;

        if (mFiltrosLetras.trim().length() > 0)
        {
            butFiltros.setImageResource(R.drawable.funnel_preferences_64);
        }
        else
        {
            butFiltros.setImageResource(R.drawable.funnel_64);
        }
        new ShowLista("", whereStmFiltros).execute();
    }

    /**
     * The background step sends the filtered query to the server and sets the list statement; the
     * post step either reports failure and closes, or starts lvwTabela's load, which ends in
     * onLoadFinished.
     */
    private class ShowLista extends EAsyncTask<Void, Void, RetDiversos>
    {
        private String mLetra;
        private String mAndSQL;

        /**
         * letrasAndSQL is a description prefix to match, empty for none; whereStmFiltros is a
         * clause appended as is.
         */
        public ShowLista(String letrasAndSQL, String whereStmFiltros)
        {
            mLetra = letrasAndSQL;
            mAndSQL = whereStmFiltros;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pgLoading.setVisibility(View.VISIBLE);
            // The list is disabled and its adapter dropped so old rows cannot be tapped during the
            // reload; switchFlipper enables it again on the list page.
            lvwTabela.setEnabled(false);
           lvwTabela.e_DestroyAdapter();
        }
        /**
         * True when the local PesqTipoMov.db3 table TabTipoMovUtilizador has at least one row,
         * which decides whether the list statement joins on it.
         */
        private boolean TemTipoMovUtilizador()
        {
           boolean toRet = false;
            DB_Transf xdb3 = new DB_Transf(mctx, "PesqTipoMov.db3");
            xdb3.open();
            Cursor retCursor = xdb3.rawQuery_COLLATE("Select * from TabTipoMovUtilizador", null);
            if (retCursor != null)
            {
               if (retCursor.moveToFirst())
               {
                  toRet = true;
                  retCursor.close();
               }
               retCursor.close();
            }
            xdb3.close();
            return toRet;
        }
        @Override
        protected RetDiversos doInBackground(Void... voids)
        {
            if (mCampoDescricao.trim().length() == 0)
             mCampoDescricao = mTableName + ".Descricao";
            StringBuilder str = new StringBuilder();

            // The server query is built in this order: base, blocked-record clause, base clause,
            // filter clause, then the prefix test.
            str.append(mSQLBase);

            if (mFiltraBloq)
            {
                str.append(" ").append(mSQLAndWhereFiltraBloq).append(" ");
            }

            if (mAndWhereBase.trim().length() > 0)
            {
                str.append(" ").append(mAndWhereBase).append(" ");
            }
            str.append(mAndSQL);

            // Example: mLetra AB with column TabX.Descricao appends and
            // upper(substring(TabX.Descricao,1,2))='AB'; single quotes in the prefix are doubled.
            if (mLetra.trim().length() > 0)
            {
                str.append(" and upper(substring(" + mCampoDescricao + ",1," + mLetra.length() + "))='" + mLetra.replace("'", "''") + "'");
            }
            RetDiversos retDados;
            // Obter lista de Tipos de movimentação que o utilizador pode movimentar
            if ( (mespecial== 1) && mTableName.toLowerCase().equals("tabtipomov"))
            {
                retDados = srv.Get_Server_Data_DB3(mDBName, mTableName, str.toString(),
                      "TabTipoMovUtilizador", "Select Tipo from TabTipoMovUtilizador with(nolock) Where Util='" + String.valueOf(MainMod.config_Utilizador).replace("'", "''") +"'"   );
            }
            else
            {
                retDados = srv.Get_Server_Data_DB3(mDBName, mTableName, str.toString());
            }
             // The list statement is mSQLLista plus the order clause; the filter and prefix
             // clauses appear only in the server query above.
             StringBuilder sqlLet = new StringBuilder();

            sqlLet.append(mSQLLista);
            if ( (mespecial== 1) && mTableName.toLowerCase().equals("tabtipomov"))
            {
                // The join limits rows to the user's types only when the local table has rows, so
                // an empty table leaves every type listed.
                if (TemTipoMovUtilizador())
                    sqlLet.append(" Inner Join TabTipoMovUtilizador on TabTipoMovUtilizador.Tipo = TabTipoMov.Codigo ");
            }
            sqlLet.append(" ").append(mOrderShowLista);
            lvwTabela.e_setSQLStatement(sqlLet.toString());

            return retDados;
        }

        @Override
        protected void onPostExecute(RetDiversos retDados)
        {
            super.onPostExecute(retDados);

            // Progress is hidden before dismiss so the busy check does not block it.
            if (!retDados.boolResult)
            {
                pgLoading.setVisibility(View.GONE);
                EAlert dlgAlert = new EAlert(mctx);
                dlgAlert.e_ShowInfoAlert("Atenção", retDados.strResult, "Ok", null);
                dismiss();
                return;
            }
            lvwTabela.e_Load();
        }
    }

    /**
     * Fetches the prefix rows and any still-missing filter option lists in one server call, fills
     * the selectors, then builds and shows the first-letter page.
     */
    private class LoadLetras extends EAsyncTask<Void, Void, RetDiversos>
    {
        private String mWhereFiltros;

        public LoadLetras(String whereFiltros)
        {
            mWhereFiltros = whereFiltros;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pgLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected RetDiversos doInBackground(Void... voids)
        {
            RetDiversos retDados = new RetDiversos();
            // Query order: letters SQL, the given filter, blocked-record clause, then base clause.
            String sql = mSQLLetras + mWhereFiltros;

            // Recorded before the request, whatever its outcome, so butAz compares against the
            // filter last attempted.
            mLastFiltrosLetras = mWhereFiltros;

            if (mFiltraBloq)
            {
                sql += " ";
                sql += mSQLAndWhereFiltraBloq;
                sql += " ";
            }

            if (mAndWhereBase.length() > 0)
            {
                sql += " " + mAndWhereBase + " ";
            }

            // The three builders are created together only when the groups builder is null.
            if (mListaGrupos == null)
            {
                mListaGrupos = new StringBuilder();
                mListaFamilias = new StringBuilder();
                mListaSubFamilias = new StringBuilder();
            }
            // Cleared so a failed fetch leaves no prefixes from an earlier filter.
            mTabLetras = null;
            // Arguments go in pairs of result name and query; option queries join only when
            // configured and their list is still empty.
            List<String> strings = new ArrayList<>();

            strings.add("Letras");
            strings.add(sql);

            if (mSelectGrupos.length() > 0 && mListaGrupos.toString().trim().length() == 0)
            {
                strings.add("TabGrupos");
                strings.add(mSelectGrupos);
            }

            if (mSelectFam.length() > 0 && mListaFamilias.toString().trim().length() == 0)
            {
                strings.add("TabFamilias");
                strings.add(mSelectFam);
            }

            if (mSelectSubFam.length() > 0 && mListaSubFamilias.toString().trim().length() == 0)
            {
                strings.add("TabSubFamilias");
                strings.add(mSelectSubFam);
            }
            retDados = srv.Get_Server_Data_XML(strings.toArray(new String[strings.size()]));

            if (retDados.boolResult)
            {
                mTabLetras = ServiceConnect.parseSoapXml(retDados.retMsg,
                        "Letras", TBL_PLetras.class);

                // Each option section is parsed in its own try, so a section that was not
                // requested or fails to parse leaves its list as it was without stopping the
                // others.
                try
                {
                    List<TBL_TabelaCD> xLst = ServiceConnect.parseSoapXml(retDados.retMsg,
                            "TabGrupos", TBL_TabelaCD.class);

                    if (xLst.size() > 0)
                    {
                        // The leading entry has an empty code and stands for all groups.
                        mListaGrupos.append("");
                        mListaGrupos.append(MainMod.Esel_SepField);
                        mListaGrupos.append("Todos os grupos");
                        mListaGrupos.append(MainMod.Esel_SepReg);

                        for (int i = 0; i < xLst.size(); i++)
                        {
                            TBL_TabelaCD tbCD = xLst.get(i);

                            mListaGrupos.append(tbCD.Codigo);
                            mListaGrupos.append(MainMod.Esel_SepField);
                            mListaGrupos.append(tbCD.Descricao);
                            mListaGrupos.append(MainMod.Esel_SepReg);
                        }
                    }
                }
                catch (Exception ignore)
                {
                }

                try
                {
                    List<TBL_TabelaCD> xLst = ServiceConnect.parseSoapXml(retDados.retMsg,
                            "TabFamilias", TBL_TabelaCD.class);

                    if (xLst.size() > 0)
                    {
                        mListaFamilias.append("");
                        mListaFamilias.append(MainMod.Esel_SepField);
                        mListaFamilias.append("Todas as famílias");
                        mListaFamilias.append(MainMod.Esel_SepReg);

                        for (int i = 0; i < xLst.size(); i++)
                        {
                            TBL_TabelaCD tbCD = xLst.get(i);

                            mListaFamilias.append(tbCD.Codigo);
                            mListaFamilias.append(MainMod.Esel_SepField);
                            mListaFamilias.append(tbCD.Descricao);
                            mListaFamilias.append(MainMod.Esel_SepReg);
                        }
                    }
                }
                catch (Exception ignore)
                {
                }

                try
                {
                    List<TBL_TabelaCD> xLst = ServiceConnect.parseSoapXml(retDados.retMsg,
                            "TabSubFamilias", TBL_TabelaCD.class);

                    if (xLst.size() > 0)
                    {
                        mListaSubFamilias.append("");
                        mListaSubFamilias.append(MainMod.Esel_SepField);
                        mListaSubFamilias.append("Todas as subfamílias");
                        mListaSubFamilias.append(MainMod.Esel_SepReg);

                        for (int i = 0; i < xLst.size(); i++)
                        {
                            TBL_TabelaCD tbCD = xLst.get(i);

                            mListaSubFamilias.append(tbCD.Codigo);
                            mListaSubFamilias.append(MainMod.Esel_SepField);
                            mListaSubFamilias.append(tbCD.Descricao);
                            mListaSubFamilias.append(MainMod.Esel_SepReg);
                        }
                    }
                }
                catch (Exception ignore)
                {
                }
            }
            return retDados;
        }

        @Override
        protected void onPostExecute(RetDiversos retDados)
        {
            super.onPostExecute(retDados);
            // Selectors are filled only when present in the filter layout and still empty, and
            // this runs even when the fetch failed.
            Esel eselGrupo = (Esel) findViewById(R.id.eselGrupo);

            if (eselGrupo != null && eselGrupo.e_GetLista().trim().length() == 0)
            {
                eselGrupo.e_setTitle("Grupos", false);
                eselGrupo.e_setLista(mListaGrupos.toString());
            }
            Esel eselFamilia = (Esel) findViewById(R.id.eselFamilia);

            if (eselFamilia != null && eselFamilia.e_GetLista().trim().length() == 0)
            {
                eselFamilia.e_setTitle("Famílias", false);
                eselFamilia.e_setLista(mListaFamilias.toString());
            }
            Esel eselSubFamilia = (Esel) findViewById(R.id.eselSubFamilia);

            if (eselSubFamilia != null && eselSubFamilia.e_GetLista().trim().length() == 0)
            {
                eselSubFamilia.e_setTitle("Subfamílias", false);
                eselSubFamilia.e_setLista(mListaSubFamilias.toString());
            }

            // Failure hides the progress bar before dismiss so the busy check lets it close;
            // success builds the first-letter page from the new prefixes.
            if (!retDados.boolResult)
            {
                pgLoading.setVisibility(View.GONE);
                EAlert dlgAlert = new EAlert(mctx);
                dlgAlert.e_ShowInfoAlert("Atenção", retDados.strResult, "Ok", null);
                dismiss();
            }
            else
            {
                LoadAZ();
                switchFlipper(Pag_AZ);
                pgLoading.setVisibility(View.GONE);
            }
        }
    }
}
