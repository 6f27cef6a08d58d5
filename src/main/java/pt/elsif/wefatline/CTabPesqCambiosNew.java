/*
 * Shows a selectable exchange-rate field backed by the Cambios table, using the Abreviatura column
 * for the letters, list, order, filter and title. _Init prepares the shared search base, then
 * ThisInit sets the SQL, columns and the filter, row-pick and clear listeners. Picking a row loads
 * the record by code through _setConteudo, whose callback sets mConteudo, updates the title and
 * always notifies click listeners. Clearing only replaces mConteudo with a fresh record.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqCambiosNew extends CTabPesq_Base {

    /**
     * Not assigned anywhere in this class, so setOnClicouListener stores its default null and
     * fireOnClicou compares against that same null; every registered entry therefore matches.
     */
    private CTabPesqCambiosNew thisInstance;

    // region Handle listeners
    public interface onClicouListener {
        void onClicou(final TBL_Cambios Conteudo);
    }

    private class CTabPesqCambiosNewEventListeners {
        public CTabPesqCambiosNew instance;
        public onClicouListener listener;
    }

    private ArrayList<CTabPesqCambiosNewEventListeners> mListeners = new ArrayList<CTabPesqCambiosNewEventListeners>();

    /**
     * Calls each non-null registered listener in order and passes mConteudo.
     */
    private void fireOnClicou() {
        for (final CTabPesqCambiosNewEventListeners evnt : mListeners) {
            if (evnt.instance == thisInstance) {
                if (evnt.listener != null) {
                    evnt.listener.onClicou(mConteudo);
                }
            }
        }
    }

    /**
     * Appends an entry each time, so duplicates fire more than once.
     */
    public void setOnClicouListener(final onClicouListener value) {
        final CTabPesqCambiosNewEventListeners evnt = new CTabPesqCambiosNewEventListeners();
        evnt.instance = thisInstance;
        evnt.listener = value;
        mListeners.add(evnt);
    }

    // endregion
    private TBL_Cambios mConteudo = new TBL_Cambios();

    public CTabPesqCambiosNew(final Context context) {
        super(context);
    }

    public CTabPesqCambiosNew(final Context context, final AttributeSet values) {
        super(context, values);
    }

    public void _Init(final Context pContext, final boolean IncluirCriar, final boolean IncluirBotao, final boolean ativarBD) {
        _Init(pContext, IncluirCriar, IncluirBotao, ativarBD, "PesqCambios.db3");
    }

    public void _Init(final Context pContext, final boolean IncluirCriar, final boolean IncluirBotao, final boolean ativarBD, final String nomeBaseDadosMemoria) {

        // The filter layout provides txtCodigo and txtDescricao; here the description box filters
        // on Abreviatura.
        super._Init(pContext, IncluirCriar, IncluirBotao, ativarBD, R.layout.ctabpesq_basedlg_filtroscoddesc, nomeBaseDadosMemoria, 0);

        ThisInit();

    }

    private void ThisInit() {

        setDialogTitle("Pesquisa de Câmbios");
        _SetInicialText("Câmbios - Clique para selecionar");

        // The letters query below takes the upper-cased first three characters of each
        // Abreviatura.
        setTableName("Cambios");

        // se certificar que os campos 0 e 1 estão a NumRegisto e campoDescricao

        setSQLLetras("Select distinct upper(SUBSTRING(Cambios.Abreviatura,1,3)) as Letra " +
                " from Cambios With (NoLock) WHERE Cambios.NumRegisto>0 ");
        // The base query uses the NoLock hint; the list query returns the same columns without it.
        setSQLBase("Select Cambios.NumRegisto, Cambios.Codigo, Cambios.Abreviatura from Cambios With (NoLock) Where Cambios.NumRegisto>0 ");
        setSQLLista("Select Cambios.NumRegisto, Cambios.Codigo, Cambios.Abreviatura from Cambios Where Cambios.NumRegisto>0 ");
        setOrderBase(" Order by Cambios.Abreviatura ");
        setCampoDescricao("Cambios.Descricao");

        setDialogTitle("Pesquisa de Câmbios");

        final ListViewColumn lvc_Codigo = new ListViewColumn("Codigo", "Código", 90, 0, 0, "", 0);
        lvc_Codigo.paddingLeft = 10;
        listViewColumns.add(lvc_Codigo);

        // Shows the Abreviatura field under the Descrição header.
        final ListViewColumn lvc_Descricao = new ListViewColumn("Abreviatura", "Descrição", 400, 0, 0, "", 0);
        listViewColumns.add(lvc_Descricao);

        setonClicouFiltrosdialogListener(new CTabPesq_Base.onClicouFiltrosdialogListener() {
            @Override
            public void onClicouFiltrosDialog(final CTabPesq_BaseDlg dlg) {
                // controla aqui os filtros
                final StringBuilder filtros = new StringBuilder();

                final ETextBox txtCodigo = dlgPesq.findViewById(R.id.txtCodigo);
                // Each non-empty box adds an AND LIKE '%text%' clause, trimmed and with quotes
                // doubled; if both boxes are empty, no filter is added.
                if (txtCodigo.getText().toString().trim().length() > 0) filtros.append(" and Cambios.Codigo like '%" + txtCodigo.getText().toString().trim().replace("'", "''") + "%'");

                final ETextBox txtDescricao = dlgPesq.findViewById(R.id.txtDescricao);
                if (txtDescricao.getText().toString().trim().length() > 0) filtros.append(" and Cambios.Abreviatura like '%" + txtDescricao.getText().toString().trim().replace("'", "''") + "%' ");

                // faz o refresh da lista
                dlg.setFiltrosAndLoad(filtros.toString());
            }
        });

        setOnClicouDialogListaListener(new CTabPesq_Base.onClicouDialogListaListener() {
            @Override
            public void onClicouDialogLista(final String chave, final int pos, final long numregisto, final double valorCreditoUtilizado) {
                // Reloads by key, ignoring the position, record number and credit value.
                _setConteudo(chave);
            }
        });

        setOnClicouClearListener_usointerno(new CTabPesq_Base.onClearListener() {
            @Override
            public void onClear() {
                // Clearing notifies no listener.
                mConteudo = new TBL_Cambios();
            }
        });

    } // fim init

    public boolean _isVazio() {
        // True when the code is empty or only whitespace.
        return mConteudo.Codigo.trim().length() == 0;
    }

    public TBL_Cambios _getConteudo() {
        // Lazily replaces a null record so callers always get an object.
        if (mConteudo == null) {
            mConteudo = new TBL_Cambios();
        }
        return mConteudo;
    }

    public void _setConteudo(final String codigo) {

        mConteudo = new TBL_Cambios();
        // Registered before LoadDB so the callback exists when loading reports back.
        mConteudo.setOnLoadedListener(new TBL_Cambios.onLoadedListener() {
            @Override
            public void onLoaded(final TBL_Cambios Comp) {
                // A null result is replaced by a fresh record.
                final TBL_Cambios cpt = Comp == null ? new TBL_Cambios() : Comp;
                mConteudo = cpt;
                if (mConteudo.Codigo.length() > 0) {
                    // For example, code 2 with abbreviation USD shows "2 - USD".
                    setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Abreviatura);
                }
                else {
                    // forçar incialização apenas se codigo tem algum conteudo
                    if (codigo.trim().length() > 0) {
                        // Shows the searched code untrimmed; a blank search restores the initial
                        // text.
                        setTextoTitulo("Câmbio não encontrado: " + codigo);
                    }
                    else {setTextoTitulo(mInitialText);}
                }
                // Notifies on every load, including when nothing was found.
                fireOnClicou();
            }
        });
        mConteudo.LoadDB(getContext(), codigo);
    }

} // fim class
