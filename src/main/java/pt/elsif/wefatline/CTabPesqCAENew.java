/*
 * Shows a selectable economic-activity code field backed by the TabCAE table, by configuring the
 * shared search base with queries, columns and a code/description filter dialog. _Init prepares
 * the base, then ThisInit sets the SQL and wires the filter, row-pick and clear listeners. Picking
 * a row loads the record by code through _setConteudo(String), whose callback hands the result to
 * _setConteudo(TBL_TabCAE). That overload stores it, sets the title and always notifies click
 * listeners. mConteudo is the shared state that listeners receive.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqCAENew extends CTabPesq_Base {

    private CTabPesqCAENew thisInstance;

    // region Handle listeners
    public interface onClicouListener {
        void onClicou(final TBL_TabCAE Conteudo);
    }

    private class CTabPesqCAENewEventListeners {
        public CTabPesqCAENew instance;
        public onClicouListener listener;
    }

    private ArrayList<CTabPesqCAENewEventListeners> mListeners = new ArrayList<CTabPesqCAENewEventListeners>();

    /**
     * Calls each non-null listener whose tag matches thisInstance, in registration order.
     */
    private void fireOnClicou() {
        for (final CTabPesqCAENewEventListeners evnt : mListeners) {
            if (evnt.instance == thisInstance) {
                if (evnt.listener != null) {
                    evnt.listener.onClicou(mConteudo);
                }
            }
        }
    }

    /**
     * The entry is tagged with this object itself, so a listener registered even before _Init
     * matches once ThisInit has run. Repeated calls add more entries.
     */
    public void setOnClicouListener(final onClicouListener value) {
        final CTabPesqCAENewEventListeners evnt = new CTabPesqCAENewEventListeners();
        evnt.instance = this;
        evnt.listener = value;
        mListeners.add(evnt);
    }

    // endregion
    private TBL_TabCAE mConteudo = new TBL_TabCAE();

    public CTabPesqCAENew(final Context context) {
        super(context);
    }

    public CTabPesqCAENew(final Context context, final AttributeSet values) {
        super(context, values);
    }

    public void _Init(final Context pContext, final boolean IncluirCriar, final boolean IncluirBotao, final boolean ativarBD) {
        _Init(pContext, IncluirCriar, IncluirBotao, ativarBD, "PesqCae.db3");
    }

    public void _Init(final Context pContext, final boolean IncluirCriar, final boolean IncluirBotao, final boolean ativarBD, final String nomeBaseDadosMemoria) {

        // The filter layout provides the txtCodigo and txtDescricao boxes used by the filter
        // listener.
        super._Init(pContext, IncluirCriar, IncluirBotao, ativarBD, R.layout.ctabpesq_basedlg_filtroscoddesc, nomeBaseDadosMemoria, 0);

        ThisInit();

    }

    private void ThisInit() {

        // thisInstance is set only here.
        thisInstance = this;

        setDialogTitle("Pesquisa de CAE");
        _SetInicialText("CAE - Clique para selecionar");

        // The letters query below groups descriptions by their upper-cased first three characters.
        setTableName("TabCAE");

        // se certificar que os campos 0 e 1 estão a NumRegisto e campoDescricao

        setSQLLetras("Select distinct upper(SUBSTRING(TabCAE.Descricao,1,3)) as Letra " +
                " from TabCAE With (NoLock) WHERE TabCAE.NumRegisto>0 ");
        // The base query adds the NoLock hint; the list query returns the same columns without it.
        setSQLBase("Select TabCAE.NumRegisto, TabCAE.Codigo, TabCAE.Descricao from TabCAE With (NoLock) Where TabCAE.NumRegisto>0 ");
        setSQLLista("Select TabCAE.NumRegisto, TabCAE.Codigo, TabCAE.Descricao from TabCAE Where TabCAE.NumRegisto>0 ");
        setOrderBase(" Order by TabCAE.Descricao ");
        setCampoDescricao("TabCAE.Descricao");

        setDialogTitle("Pesquisa de CAE");

        final ListViewColumn lvc_Codigo = new ListViewColumn("Codigo", "Código", 90, 0, 0, "", 0);
        lvc_Codigo.paddingLeft = 10;
        listViewColumns.add(lvc_Codigo);

        final ListViewColumn lvc_Descricao = new ListViewColumn("Descricao", "Descrição", 400, 0, 0, "", 0);
        listViewColumns.add(lvc_Descricao);

        setonClicouFiltrosdialogListener(new CTabPesq_Base.onClicouFiltrosdialogListener() {
            @Override
            public void onClicouFiltrosDialog(final CTabPesq_BaseDlg dlg) {
                // controla aqui os filtros
                final StringBuilder filtros = new StringBuilder();

                final ETextBox txtCodigo = dlgPesq.findViewById(R.id.txtCodigo);
                // Non-empty boxes each add an AND LIKE '%text%' clause; the text is trimmed and
                // its quotes doubled, so D'Ouro becomes '%D''Ouro%'.
                if (txtCodigo.getText().toString().trim().length() > 0) filtros.append(" and TabCAE.Codigo like '%" + txtCodigo.getText().toString().trim().replace("'", "''") + "%'");

                final ETextBox txtDescricao = dlgPesq.findViewById(R.id.txtDescricao);
                if (txtDescricao.getText().toString().trim().length() > 0) filtros.append(" and TabCAE.Descricao like '%" + txtDescricao.getText().toString().trim().replace("'", "''") + "%' ");

                // faz o refresh da lista
                dlg.setFiltrosAndLoad(filtros.toString());
            }
        });

        setOnClicouDialogListaListener(new CTabPesq_Base.onClicouDialogListaListener() {
            @Override
            public void onClicouDialogLista(final String chave, final int pos, final long numregisto, final double valorCreditoUtilizado) {
                // Reloads by key only; the other row values are ignored.
                _setConteudo(chave);
            }
        });

        setOnClicouClearListener_usointerno(new CTabPesq_Base.onClearListener() {
            @Override
            public void onClear() {
                // Clearing resets the record without notifying any listener.
                mConteudo = new TBL_TabCAE();
            }
        });

    } // fim init

    /**
     * True when the code is empty or whitespace.
     */
    public boolean _isVazio() {
        return mConteudo.Codigo.trim().length() == 0;
    }

    public TBL_TabCAE _getConteudo() {
        // Creates a record when the field is null, so the getter never returns null.
        if (mConteudo == null) {
            mConteudo = new TBL_TabCAE();
        }
        return mConteudo;
    }

    public void _setConteudo(final String codigo) {

        // metodo deve ser sempre utilizado com o codigo, ou string vazia
        mConteudo = new TBL_TabCAE();
        // Set before LoadDB so the callback is ready; everything after loading happens here.
        mConteudo.setOnLoadedListener(new TBL_TabCAE.onLoadedListener() {
            @Override
            public void onLoaded(final TBL_TabCAE CAE) {
                // A null load result becomes a fresh record before it is handed on.
                final TBL_TabCAE cpt = CAE == null ? new TBL_TabCAE() : CAE;

                // Loading by code and setting a record directly share the same title and notify
                // steps; a searched code that is not found then shows its own title.
                _setConteudo(cpt);
                // Runs after _setConteudo(cpt) has already notified the listeners, so they see the
                // initial text as the title and this not-found title replaces it afterwards. A
                // blank search keeps the initial text.
                if (cpt.Codigo.length() == 0 && codigo.trim().length() > 0) {
                    setTextoTitulo("CAE não encontrado: " + codigo);
                }
            }
        });
        mConteudo.LoadDB(getContext(), codigo);
    }

    /**
     * The record must be non-null, because its Codigo is read at once. This overload always calls
     * fireOnClicou, with no option to skip it.
     */
    public void _setConteudo(final TBL_TabCAE CAE) {
        mConteudo = CAE;
        if (mConteudo.Codigo.length() > 0) {
            // For example, code 47111 with its description shows "47111 - " followed by that
            // description.
            setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Descricao);
        }
        else {
            // forçar incialização apenas se codigo tem algum conteudo
            if (mConteudo.Codigo.trim().length() > 0) {
                setTextoTitulo("CAE não encontrado: " + mConteudo.Codigo);
            }
            else {setTextoTitulo(mInitialText);}
        }
        fireOnClicou();
    }

} // fim class
