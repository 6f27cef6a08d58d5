/*
 * Shows a selectable bank field backed by the Bancos table, by configuring the shared search base
 * with its queries, columns and a code/description filter dialog. _Init prepares the base, then
 * ThisInit sets the SQL and wires listeners for filtering, for picking a list row and for
 * clearing. Picking a row or calling _setConteudo loads the bank by code into mConteudo, and the
 * load callback sets the title and may notify the click listeners. Clearing only replaces
 * mConteudo with a fresh record and notifies no one.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqBancosNew extends CTabPesq_Base {

    /**
     * Set in ThisInit; fireOnClicou only calls listener entries tagged with this value.
     */
    private CTabPesqBancosNew thisInstance;

    // region Handle listeners
    public interface onClicouListener {
        void onClicou(final TBL_Bancos Conteudo);
    }

    private class CTabPesqBancosNewEventListeners {
        public CTabPesqBancosNew instance;
        public onClicouListener listener;
    }

    private ArrayList<CTabPesqBancosNewEventListeners> mListeners = new ArrayList<CTabPesqBancosNewEventListeners>();

    /**
     * Calls each matching non-null listener in the order registered, passing mConteudo.
     */
    private void fireOnClicou() {
        for (final CTabPesqBancosNewEventListeners evnt : mListeners) {
            if (evnt.instance == thisInstance) {
                if (evnt.listener != null) {
                    evnt.listener.onClicou(mConteudo);
                }
            }
        }
    }

    /**
     * Each call adds another entry. An entry registered before _Init stores a null tag, which no
     * longer matches once ThisInit assigns thisInstance, so it is never called.
     */
    public void setOnClicouListener(final onClicouListener value) {
        final CTabPesqBancosNewEventListeners evnt = new CTabPesqBancosNewEventListeners();
        evnt.instance = thisInstance;
        evnt.listener = value;
        mListeners.add(evnt);
    }

    // endregion
    private TBL_Bancos mConteudo = new TBL_Bancos();

    public CTabPesqBancosNew(final Context context) {
        super(context);
    }

    public CTabPesqBancosNew(final Context context, final AttributeSet values) {
        super(context, values);
    }

    public void _Init(final Context pContext, final boolean IncluirCriar, final boolean IncluirBotao, final boolean ativarBD) {
        _Init(pContext, IncluirCriar, IncluirBotao, ativarBD, "PesqBancos.db3");
    }

    public void _Init(final Context pContext, final boolean IncluirCriar, final boolean IncluirBotao, final boolean ativarBD, final String nomeBaseDadosMemoria) {

        // The filter layout supplies the txtCodigo and txtDescricao boxes that the filter listener
        // looks up.
        super._Init(pContext, IncluirCriar, IncluirBotao, ativarBD, R.layout.ctabpesq_basedlg_filtroscoddesc, nomeBaseDadosMemoria, 0);

        // Runs only after the base setup.
        ThisInit();

    }

    private void ThisInit() {

        thisInstance = this;

        setDialogTitle("Pesquisa de Bancos");
        _SetInicialText("Bancos - Clique para selecionar");

        // The letters query below lists the distinct upper-cased first three characters of each
        // description.
        setTableName("Bancos");

        // se certificar que os campos 0 e 1 estão a NumRegisto e campoDescricao

        setSQLLetras("Select distinct upper(SUBSTRING(Bancos.Descricao,1,3)) as Letra " +
                " from Bancos With (NoLock) WHERE Bancos.NumRegisto>0 ");
        // The base query uses the NoLock table hint; the list query returns the same columns
        // without it.
        setSQLBase("Select Bancos.NumRegisto, Bancos.Codigo, Bancos.Descricao from Bancos With (NoLock) Where Bancos.NumRegisto>0 ");
        setSQLLista("Select Bancos.NumRegisto, Bancos.Codigo, Bancos.Descricao from Bancos Where Bancos.NumRegisto>0 ");
        setOrderBase(" Order by Bancos.Descricao ");
        setCampoDescricao("Bancos.Descricao");

        setDialogTitle("Pesquisa de Bancos");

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
                // A non-empty box adds an AND LIKE '%text%' clause, with the text trimmed and
                // single quotes doubled; empty boxes add nothing, so both empty means no extra
                // filter.
                if (txtCodigo.getText().toString().trim().length() > 0) filtros.append(" and Bancos.Codigo like '%" + txtCodigo.getText().toString().trim().replace("'", "''") + "%'");

                final ETextBox txtDescricao = dlgPesq.findViewById(R.id.txtDescricao);
                if (txtDescricao.getText().toString().trim().length() > 0) filtros.append(" and Bancos.Descricao like '%" + txtDescricao.getText().toString().trim().replace("'", "''") + "%' ");

                // faz o refresh da lista
                dlg.setFiltrosAndLoad(filtros.toString());
            }
        });

        setOnClicouDialogListaListener(new CTabPesq_Base.onClicouDialogListaListener() {
            @Override
            public void onClicouDialogLista(final String chave, final int pos, final long numregisto, final double valorCreditoUtilizado) {
                // The row position, record number and credit value are ignored; the bank is
                // reloaded by its key.
                _setConteudo(chave);
            }
        });

        setOnClicouClearListener_usointerno(new CTabPesq_Base.onClearListener() {
            @Override
            public void onClear() {
                // Unlike the warehouse field, clearing notifies no listener.
                mConteudo = new TBL_Bancos();
            }
        });

    } // fim init

    public boolean _isVazio() {
        // True when the code is blank, for example after clearing or when a search found nothing.
        return mConteudo.Codigo.trim().length() == 0;
    }

    public TBL_Bancos _getConteudo() {
        // Lazily replaces a null record so callers never receive null.
        if (mConteudo == null) {
            mConteudo = new TBL_Bancos();
        }
        return mConteudo;
    }

    public void _setConteudo(final String codigo) {
        _setConteudo(codigo, true);
    }
    /**
     * With fireClicou false, the title still updates but no click listener runs.
     */
    public void _setConteudo(final String codigo, final boolean fireClicou) {
        // metodo deve ser sempre utilizado com o codigo, ou string vazia
        mConteudo = new TBL_Bancos();
        // Attached before LoadDB so the callback exists when the load reports back; title and
        // notification come from here.
        mConteudo.setOnLoadedListener(new TBL_Bancos.onLoadedListener() {
            @Override
            public void onLoaded(final TBL_Bancos Comp) {
                // Treats a null load result as a fresh record.
                final TBL_Bancos cpt = Comp == null ? new TBL_Bancos() : Comp;
                mConteudo = cpt;
                if (mConteudo.Codigo.length() > 0) {
                    setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Descricao);
                }
                else {
                    // forçar incialização apenas se codigo tem algum conteudo
                    if (codigo.trim().length() > 0) {
                        // The searched code is shown as given; a blank search shows the initial
                        // text instead.
                        setTextoTitulo("Banco não encontrado: " + codigo);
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
