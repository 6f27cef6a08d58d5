/*
 * Provides a bank-account picker built on CTabPesq_Base. _Init sets up the search queries, list
 * columns and filter dialog, and a row picked in the list sends its key to _setConteudo, which
 * loads a TBL_ContaBan through LoadDB. The onLoaded callback stores the record in mConteudo, sets
 * the title text and then notifies the listeners registered with setOnClicouListener. _Init must
 * run before setOnClicouListener, because listeners are matched against thisInstance, which
 * ThisInit sets. Clearing replaces mConteudo with an empty record.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqContaBanNew extends CTabPesq_Base {

    /**
     * Set to this only in ThisInit, so it is null until _Init has run; fireOnClicou compares each
     * stored listener against it.
     */
    private CTabPesqContaBanNew thisInstance;

    /**
     * Pairs a registered listener with the instance value captured when it was registered.
     */
    private class CTabPesqContaBanNewEventListeners{
        public CTabPesqContaBanNew instance;
        public onClicouListener listener;
    }

    /**
     * Entries are only ever added, so registering the same listener twice makes it run twice per
     * load.
     */
    private ArrayList<CTabPesqContaBanNewEventListeners> mListeners = new ArrayList<>();

    /**
     * Runs once per completed load, after the title is set, and passes the current mConteudo to
     * each listener whose stored instance matches thisInstance.
     */
    private void fireOnClicou() {
        for(CTabPesqContaBanNewEventListeners l : mListeners) {
            if (l.instance == thisInstance) {
                if (l.listener != null) {
                    l.listener.onClicou(mConteudo);
                }
            }
        }
    }

    /**
     * A listener added before _Init is stored with a null instance that never matches
     * thisInstance, so it is never called.
     */
    public void setOnClicouListener(onClicouListener listener) {
        CTabPesqContaBanNewEventListeners listeners = new CTabPesqContaBanNewEventListeners();
        listeners.instance = this.thisInstance;
        listeners.listener = listener;

        mListeners.add(listeners);
    }

    public interface onClicouListener {
        void onClicou(TBL_ContaBan conteudo);
    }

    /**
     * Constructors, onClear and onLoaded each assign a fresh or loaded record here.
     */
    private TBL_ContaBan mConteudo;

    public CTabPesqContaBanNew(Context context) {
        super(context);
        mConteudo = new TBL_ContaBan();
    }

    public CTabPesqContaBanNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        mConteudo = new TBL_ContaBan();
    }

    /**
     * Falls back to "PesqContaBan.db3" as the local database name.
     */
    public void _Init(Context context,
                      boolean mostraLetras,
                      boolean mostraFiltros,
                      boolean filtraBloq) {

        _Init(context, mostraLetras, mostraFiltros, filtraBloq, "PesqContaBan.db3");
    }

    public void _Init(Context context,
                      boolean mostraLetras,
                      boolean mostraFiltros,
                      boolean filtraBloq,
                      String nomeBase) {

        super._Init(context, mostraLetras, mostraFiltros, filtraBloq, R.layout.ctabpesq_basedlg_filtroscontaban, nomeBase, 0);

        ThisInit();
    }

    /**
     * Must run after super._Init; the base class reads the queries and columns set here when it
     * searches.
     */
    private void ThisInit() {
        thisInstance = this;

        this.setDialogTitle("Pesquisa de Contas Bancárias");
        this._SetInicialText("Contas Bancárias - Clique para selecionar");

        this.setTableName("ContaBan");
        // Index letters are the distinct first three characters of the description, upper-cased,
        // so "Contas gerais" yields "CON".
        this.setSQLLetras("Select distinct upper(SUBSTRING(ContaBan.Descricao,1,3)) as Letra  from ContaBan With (NoLock) WHERE ContaBan.NumRegisto>0 ");
        // Chave is built in the query as Banco+Conta and is the key handed back when a row is
        // picked. The join on TabSituacao is what the blocked-account clause below relies on.
        this.setSQLBase("Select ContaBan.NumRegisto, Banco+Conta as Chave, ContaBan.Conta, Bancos.Codigo as Banco, Bancos.Descricao as BancoDesc, ContaBan.Descricao as ContaDesc from ContaBan With (NoLock) Inner Join Bancos With (NoLock) on ContaBan.Banco = Bancos.Codigo Inner Join TabSituacao on TabSituacao.Codigo = ContaBan.Situacao Where ContaBan.NumRegisto>0 ");
        this.setSQLLista("Select NumRegisto, Chave, Conta, Banco, BancoDesc, ContaDesc  from ContaBan Where ContaBan.NumRegisto>0 ");
        // Keeps only accounts whose situation has Movimenta=1; only the base query joins
        // TabSituacao.
        this.setSQLFiltraBloq(" and TabSituacao.Movimenta=1 ");
        this.setOrderBase(" Order by ContaBan.Conta ");
        this.setCampoDescricao("ContaBan.Descricao");
        this.setDialogTitle("Pesquisa de Contas Bancárias");

        // Widths are 180, 80, 160 and 160, and only the first column gets a left padding of 10.
        ListViewColumn c1 = new ListViewColumn("Conta", "Conta", 180, 0, 0, "", 0); c1.paddingLeft = 10; this.listViewColumns.add(c1);
        ListViewColumn c2 = new ListViewColumn("Banco", "Banco", 80, 0, 0, "", 0); this.listViewColumns.add(c2);
        ListViewColumn c3 = new ListViewColumn("BancoDesc", "Desc. Banco", 160, 0, 0, "", 0); this.listViewColumns.add(c3);
        ListViewColumn c4 = new ListViewColumn("ContaDesc", "Desc. Conta", 160, 0, 0, "", 0); this.listViewColumns.add(c4);
        // The Chave column has an empty header and zero width, so it carries the key without
        // taking visible space.
        ListViewColumn c5 = new ListViewColumn("Chave", "", 0, 0, 0, "", 0, true); this.listViewColumns.add(c5);

        // Names the column whose value arrives as chave in onClicouDialogLista.
        this.setCampoChaveLista("Chave");

        // Each filled box adds one " and ... like '%text%'" condition, and these chain after the
        // queries' own Where clause.
        this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
            public void onClicouFiltrosDialog(CTabPesq_BaseDlg dlg){
                StringBuilder filtros = new StringBuilder();

                // Quotes are doubled so the typed text stays inside the SQL literal
                ETextBox t = (ETextBox) dlgPesq.findViewById(R.id.txtConta);
                // Text is trimmed and a blank box adds nothing; typing O'Neil in the bank box
                // gives " and ContaBan.Banco like '%O''Neil%'".
                if (t.getText().toString().trim().length() > 0)
                    filtros.append(" and ContaBan.Conta like '%" + t.getText().toString().trim().replace("'", "''") + "%'");

                t = (ETextBox) dlgPesq.findViewById(R.id.txtBanco);
                if (t.getText().toString().trim().length() > 0)
                    filtros.append(" and ContaBan.Banco like '%" + t.getText().toString().trim().replace("'", "''") + "%'");

                t = (ETextBox) dlgPesq.findViewById(R.id.txtDescricao);
                if (t.getText().toString().trim().length() > 0)
                    filtros.append(" and ContaBan.Descricao like '%" + t.getText().toString().trim().replace("'", "''") + "%' ");

                t = (ETextBox) dlgPesq.findViewById(R.id.txtBancoDesc);
                if (t.getText().toString().trim().length() > 0)
                    filtros.append(" and Bancos.Descricao like '%" + t.getText().toString().trim().replace("'", "''") + "%'");

                // With every box blank this passes an empty string, leaving only the base
                // conditions.
                dlg.setFiltrosAndLoad(filtros.toString());
            }
        });

        // Only the key is used; posicao, id and valor are ignored.
        this.setOnClicouDialogListaListener(new onClicouDialogListaListener() {
            public void onClicouDialogLista(String chave, int posicao, long id, double valor) {
                _setConteudo(chave);
            }
        });

        // Resets the record without firing listeners or changing the title.
        this.setOnClicouClearListener_usointerno(new onClearListener() {
            @Override
            public void onClear() {

                mConteudo = new TBL_ContaBan();

            }
        });
    }

    /**
     * True for a blank or all-space Conta, including the empty record held while a load is
     * pending.
     */
    public boolean _isVazio(){
        return mConteudo.Conta.trim().length() == 0;
    }

    /**
     * Returns a new empty record instead of null if mConteudo is ever null.
     */
    public TBL_ContaBan _getConteudo(){
        if (mConteudo == null)
            mConteudo = new TBL_ContaBan();

        return mConteudo;
    }

    /**
     * Replaces mConteudo with an empty record at once, so _isVazio is true until onLoaded runs.
     */
    public void _setConteudo(String chave) {
        mConteudo = new TBL_ContaBan();

        // The callback is attached before LoadDB so it is in place when loading finishes.
        mConteudo.setOnLoadedListener(new TBL_ContaBan.onLoadedListener() {
            @Override
            public void onLoaded(TBL_ContaBan conteudo) {
                if (conteudo == null)
                    conteudo = new TBL_ContaBan();

                mConteudo = conteudo;

                // A loaded Conta "123" with Descricao "Caixa" shows "123 - Caixa"; a non-blank key
                // "X" with no match shows "Conta Bancária não encontrada: X"; a blank key restores
                // mInitialText.
                if (mConteudo.Conta.length() > 0)
                    setTextoTitulo(mConteudo.Conta + " - " + mConteudo.Descricao);
                else
                if (chave.trim().length()>0)
                    setTextoTitulo("Conta Bancária não encontrada: " + chave);
                else
                    setTextoTitulo(mInitialText);

                // Listeners run after the title is set, also for a not-found or empty result.
                fireOnClicou();
            }
        });

        mConteudo.LoadDB(getContext(), chave);
    }

}
