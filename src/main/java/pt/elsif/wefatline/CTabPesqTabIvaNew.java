/*
 * Configures the shared search control as a picker over TabIva, with a two-letter index, a
 * code/description filter dialog, and code, description and rate columns. Picking a row sends its
 * key to _setConteudo, which loads a TBL_TabIva record, sets the title and notifies the onClicou
 * listeners. Clearing only resets the record. thisInstance is set in ThisInit, so listeners must
 * be registered after _Init or fireOnClicou will not match them.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqTabIvaNew extends CTabPesq_Base {

    /**
     * Assigned in ThisInit; each listener entry records it at registration, and fireOnClicou calls
     * only the entries whose value equals it.
     */
    private CTabPesqTabIvaNew thisInstance;

    public interface onClicouListener {
        void onClicou(TBL_TabIva conteudo);
    }

    private class CTabPesqTabIvaNewEventListeners {
        public CTabPesqTabIvaNew instance;
        public onClicouListener listener;
    }

    /**
     * Listeners in registration order; nothing here removes them.
     */
    private ArrayList<CTabPesqTabIvaNewEventListeners> mListeners;
    /**
     * Passes the current mConteudo to each matching listener; a listener registered twice runs
     * twice.
     */
    private void fireOnClicou() {
        for (CTabPesqTabIvaNewEventListeners l : mListeners)
            if ((l.instance == this.thisInstance) && (l.listener!=null))
                l.listener.onClicou(mConteudo);
    }

    public void setOnClicouListener(onClicouListener l) {
        CTabPesqTabIvaNewEventListeners cepn=new CTabPesqTabIvaNewEventListeners();
        cepn.instance=this.thisInstance;
        cepn.listener=l;
        this.mListeners.add(cepn);
    }

    /**
     * The constructors prepare the list and an empty record, so both are non-null before _Init.
     */
    public CTabPesqTabIvaNew(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.mListeners=new ArrayList<>();
        this.mConteudo=new TBL_TabIva();
    }

    public CTabPesqTabIvaNew(Context context) {
        super(context);
        this.mListeners=new ArrayList<>();
        this.mConteudo=new TBL_TabIva();
    }

    /**
     * Falls back to this picker's default SQLite file name.
     */
    public void _Init(Context context, boolean readonly, boolean clear, boolean isautodisplay) {
        this._Init(context, readonly, clear, isautodisplay, "PesqTabIva.db3");
    }

    public void _Init(Context context, boolean readonly, boolean clear, boolean isautodisplay, String sqlitebasefilename) {
        super._Init(context, readonly, clear, isautodisplay, R.layout.ctabpesq_basedlg_filtroscoddesc, sqlitebasefilename, 0);
        this.ThisInit();
    }

    private void ThisInit() {
        this.thisInstance = this;
        this.setDialogTitle("Pesquisa de Ivas");

        _SetInicialText("Ivas - Clique para selecionar");
        this.setTableName("TabIva");
        // Uses a fixed two-letter index prefix, so "Taxa normal" gives "TA"; Situacao is returned
        // with each letter row.
        this.setSQLLetras("Select distinct upper(SUBSTRING(TabIva.Descricao,1,2)) as Letra," +
                "TabIva.Situacao " +
                "from TabIva With (NoLock) " +
                "Inner Join TabSituacao on TabSituacao.Codigo = TabIva.Situacao " +
                "WHERE TabIva.NumRegisto>0 ");
        // '' as Mola gives every row an empty Mola field, which feeds the last column, the one
        // with an empty header.
        this.setSQLBase("Select '' as Mola, TabIva.NumRegisto, TabIva.Codigo, TabIva.Descricao, TabIva.Taxa "+
                "from TabIva With (NoLock) "+
                "Inner Join TabSituacao on TabSituacao.Codigo = TabIva.Situacao "+
                "Where TabIva.NumRegisto>0 ");
        this.setSQLLista("Select '' as Mola, TabIva.NumRegisto, TabIva.Codigo, TabIva.Descricao, TabIva.Taxa from TabIva Where TabIva.NumRegisto>0 ");
        // This fragment needs the TabSituacao join that the base and letters queries carry, and it
        // limits rows to situations with Movimenta=1.
        this.setSQLFiltraBloq(" and TabSituacao.Movimenta=1 ");

        this.setOrderBase(" Order by TabIva.Descricao ");
        this.setCampoDescricao("TabIva.Descricao");

        ListViewColumn c = new ListViewColumn("Codigo","Código", 85, 0, 0, "", 0);
        c.paddingLeft=10;
        listViewColumns.add(c);
        listViewColumns.add(new ListViewColumn("Descricao", "Descrição", 260, 0, 0, "", 0));
        // Taxa gets a right padding of 10, mirroring the left padding given to the code column.
        c = new ListViewColumn("Taxa", "Taxa", 150, 1, 2, "", 2, false, true);
        c.paddingRight=10;
        listViewColumns.add(c);
        listViewColumns.add(new ListViewColumn("Mola", "", 20, 0, 0, "", 0, false, true));

        // A non-blank code or description each adds a contains-match clause, so "23" becomes like
        // '%23%'; with both blank, an empty string goes to the dialog.
        this.setonClicouFiltrosdialogListener(new CTabPesq_Base.onClicouFiltrosdialogListener() {
            @Override
            public void onClicouFiltrosDialog(CTabPesq_BaseDlg sender) {
                // Single quotes are doubled so typed values cannot break out of the SQL literal
                StringBuilder filtros=new StringBuilder();
                ETextBox txtCodigo=(ETextBox)dlgPesq.findViewById(R.id.txtCodigo);
                if (txtCodigo.getText().toString().trim().length()>0)
                    filtros.append(" and TabIva.Codigo like '%"+txtCodigo.getText().toString().trim().replace("'","''")+"%'");
                ETextBox txtDescricao=(ETextBox)dlgPesq.findViewById(R.id.txtDescricao);
                if (txtDescricao.getText().toString().trim().length()>0)
                    filtros.append(" and TabIva.Descricao like '%"+txtDescricao.getText().toString().trim().replace("'","''")+"%' ");
                sender.setFiltrosAndLoad(filtros.toString());
            }
        });

        // The row key goes to _setConteudo; the other arguments are not used.
        this.setOnClicouDialogListaListener(new CTabPesq_Base.onClicouDialogListaListener() {
            @Override
            public void onClicouDialogLista(String chave, int posicao, long numregisto, double ranking) {
                _setConteudo(chave);
            }
        });

        // Clearing swaps in an empty record without notifying any listener.
        this.setOnClicouClearListener_usointerno(new CTabPesq_Base.onClearListener() {
            @Override
            public void onClear() {
                mConteudo=new TBL_TabIva();
            }
        });
    }

    /**
     * Relies on Codigo being non-null in the current record.
     */
    public boolean _isVazio() {
        return mConteudo.Codigo.trim().length() == 0;
    }

    private TBL_TabIva mConteudo;
    /**
     * Never returns null: a null field is replaced by a new empty record.
     */
    public TBL_TabIva _getConteudo() {
        if (this.mConteudo==null)
            this.mConteudo=new TBL_TabIva();
        return this.mConteudo;
    }

    public void _setConteudo(String sChave) {
        // The selection is emptied up front, so it reads as empty until the callback runs.
        this.mConteudo=new TBL_TabIva();
        this.mConteudo.setOnLoadedListener(new TBL_TabIva.onLoadedListener() {
                                               @Override
                                               public void onLoaded(TBL_TabIva conteudo) {
                                                   if (conteudo == null)
                                                       conteudo = new TBL_TabIva();

                                                   mConteudo = conteudo;
                                                   // Code "NOR" with description "Normal" shows "NOR -
                                                   // Normal"; a non-blank key that is not found shows
                                                   // "IVA não encontrado: " plus the key; a blank key
                                                   // shows the initial text.
                                                   if (mConteudo.Codigo.length() > 0)
                                                       setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Descricao);
                                                   else if (sChave.trim().length() > 0)
                                                       setTextoTitulo("IVA não encontrado: " + sChave);
                                                   else
                                                       setTextoTitulo(mInitialText);
                                                   // Fires after every load, whether or not a record
                                                   // was found.
                                                   fireOnClicou();
                                               }
                                           }
        );
        // The listener is set before LoadDB, so the result is always delivered to it.
        this.mConteudo.LoadDB(this.getContext(),sChave);
    }
}
