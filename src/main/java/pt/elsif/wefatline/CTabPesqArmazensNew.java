/*
 * Shows a selectable warehouse field backed by the Armazens table, by configuring the shared
 * search base with its queries, list columns and a code/description filter dialog. _Init sets up
 * the base first and then ThisInit, which wires three listeners: the filter click builds a WHERE
 * fragment, a list click reloads the record by code through _setConteudo, and the clear action
 * resets the record and tells mOnLimpou. _setConteudo swaps in a fresh record, loads it by code,
 * and in the load callback sets the displayed title and may notify click listeners. mConteudo is
 * the state all of these share and the value listeners receive.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqArmazensNew extends CTabPesq_Base {

    /**
     * Assigned in ThisInit; each click-listener entry is tagged with it, and fireOnClicou only
     * calls entries whose tag matches it.
     */
    private CTabPesqArmazensNew thisInstance;

    // region Handle listeners
    private onLimpouListener mOnLimpou=null;
    public void setOnLimpouListener(onLimpouListener value) {
        mOnLimpou = value;
    }

    public interface onLimpouListener {
        void onLimpou();
    }

    private class CTabPesqArmazensNewEventListeners {
        public CTabPesqArmazensNew instance;
        public CTabPesqArmazensNew.onClicouListener listener;
    }

    public interface onClicouListener {
        void onClicou(final TBL_Armazens Conteudo);
    }

    private ArrayList<CTabPesqArmazensNewEventListeners> mListeners = new ArrayList<CTabPesqArmazensNew.CTabPesqArmazensNewEventListeners>();
    /**
     * Calls each matching non-null listener in registration order and passes the current
     * mConteudo.
     */
    private void fireOnClicou() {
        for (final CTabPesqArmazensNewEventListeners evnt : mListeners) {
            if (evnt.instance == thisInstance) {
                if (evnt.listener != null) {
                    evnt.listener.onClicou(mConteudo);
                }
            }
        }
    }

    /**
     * Appends instead of replacing, so two calls keep both listeners. Register after _Init: before
     * ThisInit runs, thisInstance is null, so the entry stores null and fireOnClicou, which later
     * compares against this object, skips it.
     */
    public void setOnClicouListener(CTabPesqArmazensNew.onClicouListener value) {
        final CTabPesqArmazensNewEventListeners evnt = new CTabPesqArmazensNewEventListeners();
        evnt.instance = thisInstance;
        evnt.listener = value;
        mListeners.add(evnt);
    }

    // endregion
    private TBL_Armazens mConteudo = new TBL_Armazens();

    public CTabPesqArmazensNew(Context context) {
        super(context);
    }

    public CTabPesqArmazensNew(Context context, AttributeSet values) {
        super(context, values);
    }

    public void _Init(final Context pContext, final boolean IncluirCriar, final boolean IncluirBotao, final boolean ativarBD) {
        _Init(pContext, IncluirCriar, IncluirBotao, ativarBD, "PesqArmazens.db3");
    }

    public void _Init(final Context pContext, final boolean IncluirCriar, final boolean IncluirBotao, final boolean ativarBD, final String nomeBaseDadosMemoria) {

        // The layout passed here provides the txtCodigo and txtDescricao boxes that the filter
        // listener reads.
        super._Init(pContext, IncluirCriar, IncluirBotao, ativarBD, R.layout.ctabpesq_basedlg_filtroscoddesc, nomeBaseDadosMemoria, 0);

        // The search settings are applied only after the base setup has run.
        ThisInit();

    }

    private void ThisInit() {

        thisInstance = this;

        setDialogTitle("Pesquisa de Armazéns");
        _SetInicialText("Armazéns - Clique para selecionar");

        // The letters query below returns the distinct upper-cased first three characters of each
        // description, so "Armazém Norte" gives "ARM".
        setTableName("Armazens");

        // se certificar que os campos 0 e 1 estão a NumRegisto e campoDescricao

        setSQLLetras("Select distinct upper(SUBSTRING(Armazens.Descricao,1,3)) as Letra " +
                " from Armazens With (NoLock) WHERE Armazens.NumRegisto>0 ");
        // The base query carries the SQL Server NoLock table hint; the list query selects the same
        // three columns without it.
        setSQLBase("Select Armazens.NumRegisto, Armazens.Codigo, Armazens.Descricao from Armazens With (NoLock) Where Armazens.NumRegisto>0 ");
        setSQLLista("Select Armazens.NumRegisto, Armazens.Codigo, Armazens.Descricao from Armazens Where Armazens.NumRegisto>0 ");
        setOrderBase(" Order by Armazens.Descricao ");
        setCampoDescricao("Armazens.Descricao");

        setDialogTitle("Pesquisa de Armazéns");

        final ListViewColumn lvc_Codigo = new ListViewColumn("Codigo", "Código", 90, 0, 0, "", 0);
        lvc_Codigo.paddingLeft = 10;
        listViewColumns.add(lvc_Codigo);

        final ListViewColumn lvc_Descricao = new ListViewColumn("Descricao", "Descrição", 400, 0, 0, "", 0);
        listViewColumns.add(lvc_Descricao);

        setonClicouFiltrosdialogListener(new CTabPesq_Base.onClicouFiltrosdialogListener() {
            @Override
            public void onClicouFiltrosDialog(CTabPesq_BaseDlg dlg) {
                // controla aqui os filtros
                final StringBuilder filtros = new StringBuilder();

                final ETextBox txtCodigo = dlgPesq.findViewById(R.id.txtCodigo);
                // Each non-empty box adds an AND ... LIKE '%text%' clause, with the text trimmed
                // and single quotes doubled, so O'Neil becomes '%O''Neil%'. Two filled boxes give
                // two clauses, and two empty boxes give an empty string, so no extra filter is
                // applied.
                if (txtCodigo.getText().toString().trim().length() > 0) filtros.append(" and Armazens.Codigo like '%" + txtCodigo.getText().toString().trim().replace("'", "''") + "%'");

                final ETextBox txtDescricao = dlgPesq.findViewById(R.id.txtDescricao);
                if (txtDescricao.getText().toString().trim().length() > 0) filtros.append(" and Armazens.Descricao like '%" + txtDescricao.getText().toString().trim().replace("'", "''") + "%' ");

                // faz o refresh da lista
                dlg.setFiltrosAndLoad(filtros.toString());
            }
        });

        setOnClicouDialogListaListener(new CTabPesq_Base.onClicouDialogListaListener() {
            @Override
            public void onClicouDialogLista(String chave, final int pos, final long numregisto, final double valorCreditoUtilizado) {
                // Only the key is used, and the record is reloaded by that code, so the title and
                // click listeners are updated from the load callback.
                _setConteudo(chave);
            }
        });

        setOnClicouClearListener_usointerno(new CTabPesq_Base.onClearListener() {
            @Override
            public void onClear() {
                // Resets before notifying, so mOnLimpou already sees the fresh record through
                // _getConteudo.
                mConteudo = new TBL_Armazens();
                if (mOnLimpou!=null) mOnLimpou.onLimpou();
            }
        });

    } // fim init

    public boolean _isVazio() {
        // True when the code is empty or only whitespace.
        return mConteudo.Codigo.trim().length() == 0;
    }

    public TBL_Armazens _getConteudo() {
        // Re-creates the record if it is null, so callers always get an object.
        if (mConteudo == null) {
            mConteudo = new TBL_Armazens();
        }
        return mConteudo;
    }

    public void _setConteudo(final String codigo) {
        _setConteudo(codigo, true);
    }
    /**
     * Pass fireClicou as false to change the selection without calling click listeners.
     */
    public void _setConteudo(final String codigo, final boolean fireClicou) {
        // metodo deve ser sempre utilizado com o codigo, ou string vazia
        mConteudo = new TBL_Armazens();
        // The listener is attached before LoadDB so it is in place when loading reports back; the
        // title and the notification happen in this callback, not when the method returns.
        mConteudo.setOnLoadedListener(new TBL_Armazens.onLoadedListener() {
            @Override
            public void onLoaded(final TBL_Armazens Comp) {
                // A null result becomes a fresh record, so mConteudo is never left null.
                final TBL_Armazens cpt = Comp == null ? new TBL_Armazens() : Comp;
                mConteudo = cpt;
                if (mConteudo.Codigo.length() > 0) {
                    // For example, code A1 with description Central shows "A1 - Central".
                    setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Descricao);
                }
                else {
                    // forçar incialização apenas se codigo tem algum conteudo
                    if (codigo.trim().length() > 0) {
                        // Shows the searched code as passed, without trimming; an empty or blank
                        // search restores the initial text instead.
                        setTextoTitulo("Armazém não encontrado: " + codigo);
                    }
                    else {setTextoTitulo(mInitialText);}
                }
                if (fireClicou) {
                    fireOnClicou();
                }

            }
        });
        mConteudo.LoadDB(getContext(), codigo);
    }

} // fim class
