/*
 * Configures the shared search control as a picker for TabDescontosTabelados, with a
 * code/description filter dialog, a three-letter index and columns for three discount percentages.
 * Selecting a row calls _setConteudo, which loads a TBL_TabDescontosTabelados record, updates the
 * title and, unless told not to, notifies the onClicou listeners. Clearing empties the record and
 * calls the single onLimpou listener. _Init must run before setOnClicouListener: thisInstance is
 * set inside ThisInit, and a listener registered earlier is stored with null and never matches in
 * fireOnClicou.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqTabDescontosTabeladosNew extends CTabPesq_Base {

    /**
     * Set to this in ThisInit, then stored with each listener and compared in fireOnClicou.
     */
    private CTabPesqTabDescontosTabeladosNew thisInstance;

    public interface onClicouListener {
        void onClicou(TBL_TabDescontosTabelados conteudo);
    }

    /**
     * A single-slot callback for clearing; setOnLimpouListener replaces any previous one, and
     * passing null turns it off.
     */
    public interface onLimpouListener {
        void onLimpou();
    }
    private onLimpouListener mOnLimpou;
    public void setOnLimpouListener(onLimpouListener l) {
        this.mOnLimpou=l;
    }

    private class CTabPesqTabDescontosTabeladosNewEventListeners {
        public CTabPesqTabDescontosTabeladosNew instance;
        public onClicouListener listener;
    }

    private ArrayList<CTabPesqTabDescontosTabeladosNewEventListeners> mListeners;
    /**
     * Only entries registered after ThisInit match, since earlier ones hold null; the matching
     * ones get mConteudo in registration order.
     */
    private void fireOnClicou() {
        for (CTabPesqTabDescontosTabeladosNewEventListeners l : mListeners)
            if ((l.instance == this.thisInstance) && (l.listener!=null))
                l.listener.onClicou(mConteudo);
    }

    /**
     * Appends, so repeated calls stack listeners and a duplicate is called twice.
     */
    public void setOnClicouListener(onClicouListener l) {
        CTabPesqTabDescontosTabeladosNewEventListeners cepn=new CTabPesqTabDescontosTabeladosNewEventListeners();
        cepn.instance=this.thisInstance;
        cepn.listener=l;
        this.mListeners.add(cepn);
    }

    /**
     * mOnLimpou starts null, so clearing notifies nobody until a listener is set.
     */
    public CTabPesqTabDescontosTabeladosNew(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.mOnLimpou=null;
        this.mListeners=new ArrayList<>();
        this.mConteudo=new TBL_TabDescontosTabelados();
    }

    public CTabPesqTabDescontosTabeladosNew(Context context) {
        super(context);
        this.mOnLimpou=null;
        this.mListeners=new ArrayList<>();
        this.mConteudo=new TBL_TabDescontosTabelados();
    }

    /**
     * Falls back to this picker's default SQLite file name.
     */
    public void _Init(Context context, boolean readonly, boolean clear, boolean isautodisplay) {
        this._Init(context, readonly, clear, isautodisplay, "PesqTabDescontosTabelados.db3");
    }

    public void _Init(Context context, boolean readonly, boolean clear, boolean isautodisplay, String sqlitebasefilename) {
        // Uses the shared code/description filter layout, which supplies the txtCodigo and
        // txtDescricao fields read below.
        super._Init(context, readonly, clear, isautodisplay, R.layout.ctabpesq_basedlg_filtroscoddesc, sqlitebasefilename, 0);
        this.ThisInit();
    }

    private void ThisInit() {
        this.thisInstance = this;
        this.setDialogTitle("Pesquisa de Descontos Tabelados");

        _SetInicialText("Descontos Tabelados - Clique para selecionar");
        this.setTableName("TabDescontosTabelados");
        // The index uses a fixed three-letter prefix, so "Desconto especial" gives "DES". No
        // situation table is joined here, and no situation block filter is configured.
        this.setSQLLetras("Select distinct upper(SUBSTRING(TabDescontosTabelados.Descricao,1,3)) as Letra  from TabDescontosTabelados With (NoLock) WHERE TabDescontosTabelados.NumRegisto>0 ");
        this.setSQLBase("Select TabDescontosTabelados.NumRegisto, TabDescontosTabelados.Codigo, TabDescontosTabelados.Descricao, TabDescontosTabelados.Desconto1, TabDescontosTabelados.Desconto2, TabDescontosTabelados.Desconto3 from TabDescontosTabelados With (NoLock) Where TabDescontosTabelados.NumRegisto>0 ");
        this.setSQLLista("Select TabDescontosTabelados.NumRegisto, TabDescontosTabelados.Codigo, TabDescontosTabelados.Descricao, TabDescontosTabelados.Desconto1, TabDescontosTabelados.Desconto2, TabDescontosTabelados.Desconto3 from TabDescontosTabelados Where TabDescontosTabelados.NumRegisto>0 ");

        this.setOrderBase(" Order by TabDescontosTabelados.Descricao ");
        this.setCampoDescricao("TabDescontosTabelados.Descricao");

        this.setDialogTitle("Pesquisa de Descontos Tabelados");

        ListViewColumn c = new ListViewColumn("Codigo","Código", 90, 0, 0, "", 0);
        c.paddingLeft=10;
        listViewColumns.add(c);
        listViewColumns.add(new ListViewColumn("Descricao", "Descrição", 250, 0, 0, "", 0));
        listViewColumns.add(new ListViewColumn("Desconto1", "Dsc.1 %", 90, 1, 2, "", 2));
        listViewColumns.add(new ListViewColumn("Desconto2", "Dsc.2 %", 90, 1, 2, "", 2));
        listViewColumns.add(new ListViewColumn("Desconto3", "Dsc.3 %", 90, 1, 2, "", 2));

        // On confirm, a non-blank code or description adds a contains-match clause, so typed "10"
        // becomes like '%10%'; blank fields add nothing.
        this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
            @Override
            public void onClicouFiltrosDialog(CTabPesq_BaseDlg sender) {
                // Single quotes are doubled so typed values cannot break out of the SQL literal
                StringBuilder filtros=new StringBuilder();
                ETextBox txtCodigo=(ETextBox)dlgPesq.findViewById(R.id.txtCodigo);
                if (txtCodigo.getText().toString().trim().length()>0)
                    filtros.append(" and TabDescontosTabelados.Codigo like '%"+txtCodigo.getText().toString().trim().replace("'","''")+"%'");
                ETextBox txtDescricao=(ETextBox)dlgPesq.findViewById(R.id.txtDescricao);
                if (txtDescricao.getText().toString().trim().length()>0)
                    filtros.append(" and TabDescontosTabelados.Descricao like '%"+txtDescricao.getText().toString().trim().replace("'","''")+"%' ");
                // An empty string is passed when both fields are blank.
                sender.setFiltrosAndLoad(filtros.toString());
            }
        });

        // The picked row's key goes through the one-argument _setConteudo, so listeners are
        // notified.
        this.setOnClicouDialogListaListener(new onClicouDialogListaListener() {
            @Override
            public void onClicouDialogLista(String chave, int posicao, long numregisto, double ranking) {
                _setConteudo(chave);
            }
        });

        // Resets to an empty record before calling onLimpou, so the listener already sees the
        // emptied selection through _getConteudo.
        this.setOnClicouClearListener_usointerno(new onClearListener() {
            @Override
            public void onClear() {
                mConteudo=new TBL_TabDescontosTabelados();
                if (mOnLimpou!=null)
                    mOnLimpou.onLimpou();
            }
        });
    }

    /**
     * Reads Codigo directly, so it relies on mConteudo and its Codigo being non-null.
     */
    public boolean _isVazio() {
        return mConteudo.Codigo.trim().length() == 0;
    }

    private TBL_TabDescontosTabelados mConteudo;
    /**
     * Returns a new empty record when the field is null instead of returning null.
     */
    public TBL_TabDescontosTabelados _getConteudo() {
        if (this.mConteudo==null)
            this.mConteudo=new TBL_TabDescontosTabelados();
        return this.mConteudo;
    }

    /**
     * The default path notifies the onClicou listeners after loading.
     */
    public void _setConteudo(String sChave) {
        _setConteudo(sChave,true);
    }

    /**
     * With fireclicou false the record is loaded and the title set, but no listener is notified.
     */
    public void _setConteudo(String sChave,boolean fireclicou) {
        // The selection is emptied before the load, so reads in between see an empty record.
        this.mConteudo=new TBL_TabDescontosTabelados();
        this.mConteudo.setOnLoadedListener(new TBL_TabDescontosTabelados.onLoadedListener() {
                                               @Override
                                               public void onLoaded(TBL_TabDescontosTabelados conteudo) {
                                                   if (conteudo == null)
                                                       conteudo = new TBL_TabDescontosTabelados();

                                                   mConteudo = conteudo;
                                                   // Code "D5" with description "Revenda" gives title
                                                   // "D5 - Revenda"; a non-blank key with no match
                                                   // gives "Desconto não encontrado: " plus the key; a
                                                   // blank key restores the initial text.
                                                   if (mConteudo.Codigo.length() > 0)
                                                       setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Descricao);
                                                   else if (sChave.trim().length() > 0)
                                                       setTextoTitulo("Desconto não encontrado: " + sChave);
                                                   else
                                                       setTextoTitulo(mInitialText);
                                                   // When notified, listeners also receive not-found
                                                   // results, as an empty record.
                                                   if (fireclicou)
                                                       fireOnClicou();
                                               }
                                           }
        );
        // The callback is attached first so it is in place when LoadDB completes.
        this.mConteudo.LoadDB(this.getContext(),sChave);
    }
}
