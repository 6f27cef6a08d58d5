/*
 * Provides a generic code-and-description picker over whatever table is passed to _Init, and
 * builds all of its search SQL from that table name. A row picked in the list sends its key to
 * _setConteudo, which loads a TBL_TabelaCD from mTableName through LoadDB. The onLoaded callback
 * hands the record to the record overload of _setConteudo, which sets the title and notifies the
 * listeners registered with setOnClicouListener. _Init must run before setOnClicouListener,
 * because listeners are matched against thisInstance, which ThisInit sets.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqDefaultNew extends CTabPesq_Base {

    /**
     * Null until ThisInit runs; fireOnClicou calls only the listeners stored with this value.
     */
    private CTabPesqDefaultNew thisInstance;

    private class CTabPesqDefaultNewEventListeners{
        public CTabPesqDefaultNew instance;
        public onClicouListener listener;
    }

    /**
     * Each setOnClicouListener call appends an entry, so a listener registered twice runs twice.
     */
    private ArrayList<CTabPesqDefaultNewEventListeners> mListeners = new ArrayList<>();

    /**
     * Fired from the record overload of _setConteudo, after the title is set.
     */
    private void fireOnClicou() {
        for(CTabPesqDefaultNewEventListeners l : mListeners) {
            if (l.instance == thisInstance) {
                if (l.listener != null) {
                    l.listener.onClicou(mConteudo);
                }
            }
        }
    }

    /**
     * A listener added before _Init keeps a null instance and is never called.
     */
    public void setOnClicouListener(onClicouListener listener) {
        CTabPesqDefaultNewEventListeners listeners = new CTabPesqDefaultNewEventListeners();
        listeners.instance = this.thisInstance;
        listeners.listener = listener;

        mListeners.add(listeners);
    }

    public interface onClicouListener {
        void onClicou(TBL_TabelaCD conteudo);
    }

    private TBL_TabelaCD mConteudo;

    /**
     * Both stay empty until the seven-argument _Init stores them, and every query and title
     * depends on them.
     */
    private String mTableName = "";
    private String mTableDescription = "";

    public CTabPesqDefaultNew(Context context) {
        super(context);
        mConteudo = new TBL_TabelaCD();
    }

    public CTabPesqDefaultNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        mConteudo = new TBL_TabelaCD();
    }

    public void _Init(Context context,
                      String tableName,
                      String tableDescription,
                      boolean mostraLetras,
                      boolean mostraFiltros,
                      boolean filtraBloq) {

        // Falls back to "PesqTipoMov.db3" as the local database name when none is given.
        _Init(context, tableName, tableDescription, mostraLetras, mostraFiltros, filtraBloq, "PesqTipoMov.db3");
    }

    public void _Init(Context context,
                      String tableName,
                      String tableDescription,
                      boolean mostraLetras,
                      boolean mostraFiltros,
                      boolean filtraBloq,
                      String nomeBase) {

        super._Init(context, mostraLetras, mostraFiltros, filtraBloq, R.layout.ctabpesq_basedlg_filtroscoddesc, nomeBase, 0);

        // Assigned after super._Init but before ThisInit, which reads them for every SQL string
        // and title.
        mTableName = tableName;
        mTableDescription = tableDescription;

        ThisInit();
    }

    private void ThisInit() {
        thisInstance = this;

        this.setDialogTitle("Pesquisa de " + mTableDescription);
        this._SetInicialText(mTableDescription + " - Clique para selecionar");

        this.setTableName(mTableName);
        // The table name goes into the SQL as given; for "Familias" the letters query reads
        // "Select distinct upper(SUBSTRING(Familias.Descricao,1,3)) as Letra  from Familias With
        // (NoLock) WHERE Familias.NumRegisto>0 ".
        this.setSQLLetras("Select distinct upper(SUBSTRING(" + mTableName + ".Descricao,1,3)) as Letra  from " + mTableName + " With (NoLock) " +
                "WHERE " + mTableName + ".NumRegisto>0 ");
        this.setSQLBase("Select " + mTableName + ".NumRegisto, " + mTableName + ".Codigo, " + mTableName + ".Descricao " +
                "from " + mTableName + " With (NoLock) " +
                "Where " + mTableName + ".NumRegisto>0 ");

        // Same columns and condition as the base query, but without the NoLock hint.
        this.setSQLLista("Select " + mTableName + ".NumRegisto, " + mTableName + ".Codigo, " + mTableName + ".Descricao " +
                "from " + mTableName + " " +
                "Where " + mTableName + ".NumRegisto>0 ");

        this.setOrderBase(" Order by " + mTableName + ".Descricao ");
        this.setCampoDescricao(mTableName + ".Descricao");
        this.setDialogTitle("Pesquisa de " + mTableDescription);

        // These columns read Codigo and Descricao, the names the queries above select.
        ListViewColumn c1 = new ListViewColumn("Codigo", "Código", 85, 0, 0, "", 0); c1.paddingLeft = 10; this.listViewColumns.add(c1);
        ListViewColumn c2 = new ListViewColumn("Descricao", "Descrição", 400, 0, 0, "", 0); this.listViewColumns.add(c2);

        // The listener reads mTableName when the dialog is confirmed, not when the listener is
        // created.
        this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
            public void onClicouFiltrosDialog(CTabPesq_BaseDlg dlg){
                StringBuilder filtros = new StringBuilder();

                // Quotes are doubled so the typed text stays inside the SQL literal
                ETextBox t = (ETextBox) dlgPesq.findViewById(R.id.txtCodigo);
                // Typing AB in the code box on table Familias gives " and Familias.Codigo like
                // '%AB%'".
                if (t.getText().toString().trim().length() > 0)
                    filtros.append(" and " + mTableName + ".Codigo like '%" + t.getText().toString().trim().replace("'", "''") + "%'");

                t = (ETextBox) dlgPesq.findViewById(R.id.txtDescricao);
                if (t.getText().toString().trim().length() > 0)
                    filtros.append(" and " + mTableName + ".Descricao like '%" + t.getText().toString().trim().replace("'", "''") + "%' ");

                // Passes an empty string when both boxes are blank.
                dlg.setFiltrosAndLoad(filtros.toString());
            }
        });

        this.setOnClicouDialogListaListener(new onClicouDialogListaListener() {
            public void onClicouDialogLista(String chave, int posicao, long id, double valor) {
                _setConteudo(chave);
            }
        });

        // Resets the record without calling listeners or changing the title.
        this.setOnClicouClearListener_usointerno(new onClearListener() {
            @Override
            public void onClear() {
                mConteudo = new TBL_TabelaCD();

            }
        });
    }

    /**
     * True for a blank or all-space Codigo, which includes the empty record held while loading.
     */
    public boolean _isVazio(){
        return mConteudo.Codigo.trim().length() == 0;
    }

    public TBL_TabelaCD _getConteudo(){
        if (mConteudo == null)
            mConteudo = new TBL_TabelaCD();

        return mConteudo;
    }

    /**
     * mConteudo is an empty record from here until onLoaded runs.
     */
    public void _setConteudo(String chave) {
        mConteudo = new TBL_TabelaCD();

        mConteudo.setOnLoadedListener(new TBL_TabelaCD.onLoadedListener() {
            @Override
            public void onLoaded(TBL_TabelaCD conteudo) {
                // A null result becomes an empty record; a searched key that is not found then
                // shows its own title.
                if (conteudo == null)
                    conteudo = new TBL_TabelaCD();

                mConteudo = conteudo;

                _setConteudo(conteudo);
                // The overload has already notified listeners with the empty record, so this only
                // replaces the title; a key "A1" with no match shows "Registo não encontrado: A1".
                if (conteudo.Codigo.length() == 0 && chave != null && chave.trim().length() > 0) {
                    setTextoTitulo("Registo não encontrado: " + chave);
                }
            }
        });
        // LoadDB also takes the table name, so the lookup uses the same table as the list.
        mConteudo.LoadDB(getContext(), mTableName, chave);
    }

    /**
     * Sets the record and title and notifies listeners without touching the database; onLoaded
     * replaces a null result before calling it.
     */
    public void _setConteudo(TBL_TabelaCD conteudo) {
        mConteudo = conteudo;

        // A Codigo "01" with Descricao "Norte" shows "01 - Norte"; an empty Codigo shows
        // mInitialText.
        if (mConteudo.Codigo.length() > 0)
            setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Descricao);
        else
            if (mConteudo.Codigo.trim().length()>0)
            setTextoTitulo("Registo não encontrado: " + mConteudo.Codigo);
        else
            setTextoTitulo(mInitialText);

        fireOnClicou();
    }
}
