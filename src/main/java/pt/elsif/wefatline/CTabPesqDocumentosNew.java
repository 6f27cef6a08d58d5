/*
 * Provides a document picker over the PDocumentos table, whose record column is Record rather than
 * NumRegisto. _Init sets up the queries, list columns and filter dialog, and a row picked in the
 * list passes its key to _setConteudo, which loads a TBL_Documentos through LoadDB. The onLoaded
 * callback hands the record to the record overload of _setConteudo, which sets the title and
 * notifies the listeners registered with setOnClicouListener. _Init must run before
 * setOnClicouListener, because listeners are matched against thisInstance, which ThisInit sets.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqDocumentosNew extends CTabPesq_Base {

    /**
     * Null until ThisInit runs; fireOnClicou calls only the listeners stored with the same value.
     */
    private CTabPesqDocumentosNew thisInstance;

    private class CTabPesqDocumentosNewEventListeners{
        public CTabPesqDocumentosNew instance;
        public onClicouListener listener;
    }

    /**
     * Entries are only added, so a listener registered twice runs twice.
     */
    private ArrayList<CTabPesqDocumentosNewEventListeners> mListeners = new ArrayList<>();

    private void fireOnClicou() {
        for(CTabPesqDocumentosNewEventListeners l : mListeners) {
            if (l.instance == thisInstance) {
                if (l.listener != null) {
                    l.listener.onClicou(mConteudo);
                }
            }
        }
    }

    /**
     * Registering before _Init stores a null instance that never matches, so that listener is
     * never called.
     */
    public void setOnClicouListener(onClicouListener listener) {
        CTabPesqDocumentosNewEventListeners listeners = new CTabPesqDocumentosNewEventListeners();
        listeners.instance = this.thisInstance;
        listeners.listener = listener;

        mListeners.add(listeners);
    }

    public interface onClicouListener {
        void onClicou(TBL_Documentos conteudo);
    }

    private TBL_Documentos mConteudo;

    public CTabPesqDocumentosNew(Context context) {
        super(context);
        mConteudo = new TBL_Documentos();
    }

    public CTabPesqDocumentosNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        mConteudo = new TBL_Documentos();
    }

    public void _Init(Context context,
                      boolean mostraLetras,
                      boolean mostraFiltros,
                      boolean filtraBloq) {

        // Falls back to "PesDocumentos.db3" as the local database name when none is given.
        _Init(context, mostraLetras, mostraFiltros, filtraBloq, "PesDocumentos.db3");
    }

    public void _Init(Context context,
                      boolean mostraLetras,
                      boolean mostraFiltros,
                      boolean filtraBloq,
                      String nomeBase) {

        super._Init(context, mostraLetras, mostraFiltros, filtraBloq, R.layout.ctabpesq_basedlg_filtroscoddesc, nomeBase, 0);

        ThisInit();
    }

    private void ThisInit() {
        thisInstance = this;

        this.setDialogTitle("Pesquisa de Documentos");
        this._SetInicialText("Documentos - Clique para selecionar");

        this.setTableName("PDocumentos");
        // Letters here are the first two characters of Nome, upper-cased, so "Recibo" yields "RE".
        this.setSQLLetras("Select distinct upper(SUBSTRING(Nome,1,2)) as Letra  from PDocumentos WHERE Record>0 ");
        this.setSQLBase("Select PDocumentos.Record, PDocumentos.Codigo, PDocumentos.Nome from PDocumentos With (NoLock) Where PDocumentos.Record>0 ");
        // Same columns as the base query, but without the NoLock hint.
        this.setSQLLista("Select PDocumentos.Record, PDocumentos.Codigo, PDocumentos.Nome from PDocumentos Where PDocumentos.Record>0 ");
        this.setOrderBase(" Order by PDocumentos.Nome ");
        this.setCampoDescricao("PDocumentos.Nome");
        this.setDialogTitle("Pesquisa de Documentos");

        ListViewColumn c1 = new ListViewColumn("Codigo", "Código", 90, 0, 0, "", 0); c1.paddingLeft = 10; this.listViewColumns.add(c1);
        ListViewColumn c2 = new ListViewColumn("Nome", "Descrição", 400, 0, 0, "", 0); this.listViewColumns.add(c2);

        // Names Record as the record identifier column, matching the Record>0 conditions above.
        this.setFieldForRecordID("Record");

        this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
            public void onClicouFiltrosDialog(CTabPesq_BaseDlg dlg){
                StringBuilder filtros = new StringBuilder();

                // Quotes are doubled so the typed text stays inside the SQL literal
                ETextBox t = (ETextBox) dlgPesq.findViewById(R.id.txtCodigo);
                // Typing FT in the code box gives " and PDocumentos.Codigo like '%FT%'"; the
                // description box filters on Nome.
                if (t.getText().toString().trim().length() > 0)
                    filtros.append(" and PDocumentos.Codigo like '%" + t.getText().toString().trim().replace("'", "''") + "%'");

                t = (ETextBox) dlgPesq.findViewById(R.id.txtDescricao);
                if (t.getText().toString().trim().length() > 0)
                    filtros.append(" and PDocumentos.Nome like '%" + t.getText().toString().trim().replace("'", "''") + "%' ");

                // An empty string is passed when both boxes are blank.
                dlg.setFiltrosAndLoad(filtros.toString());
            }
        });

        this.setOnClicouDialogListaListener(new onClicouDialogListaListener() {
            public void onClicouDialogLista(String chave, int posicao, long id, double valor) {
                _setConteudo(chave);
            }
        });

        // Resets the record only; listeners and the title are left as they were.
        this.setOnClicouClearListener_usointerno(new onClearListener() {
            @Override
            public void onClear() {

                mConteudo = new TBL_Documentos();

            }
        });
    }

    /**
     * True for a blank or all-space Codigo, which includes the empty record held while loading.
     */
    public boolean _isVazio(){
        return mConteudo.Codigo.trim().length() == 0;
    }

    public TBL_Documentos _getConteudo(){
        if (mConteudo == null)
            mConteudo = new TBL_Documentos();

        return mConteudo;
    }

    /**
     * From here until onLoaded runs, mConteudo is an empty record.
     */
    public void _setConteudo(String chave) {
        mConteudo = new TBL_Documentos();

        mConteudo.setOnLoadedListener(new TBL_Documentos.onLoadedListener() {
            @Override
            public void onLoaded(TBL_Documentos conteudo) {
                // A null result becomes an empty record; a searched key that is not found then
                // shows its own title.
                if (conteudo == null)
                    conteudo = new TBL_Documentos();

                mConteudo = conteudo;

                _setConteudo(mConteudo);
                // Listeners have already received the empty record, so this only replaces the
                // title; a key "X9" with no match shows "Documento não encontrado: X9".
                if (conteudo.Codigo.length() == 0 && chave != null && chave.trim().length() > 0) {
                    setTextoTitulo("Documento não encontrado: " + chave);
                }
            }
        });
        mConteudo.LoadDB(getContext(), chave);
    }

    /**
     * Sets the record and title and notifies listeners without touching the database; onLoaded
     * replaces a null result before calling it.
     */
    public void _setConteudo(TBL_Documentos conteudo) {
        mConteudo = conteudo;

        // The title uses Nome as the description, so Codigo "FT" with Nome "Fatura" shows "FT -
        // Fatura"; an empty Codigo shows mInitialText.
        if (mConteudo.Codigo.length() > 0)
            setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Nome);
        else
            if (mConteudo.Codigo.trim().length()>0)
            setTextoTitulo("Documento não encontrado: " + mConteudo.Codigo);
        else
            setTextoTitulo(mInitialText);

        fireOnClicou();
    }
}
