/*
 * Turns the shared search control into a product picker. It configures the SQL for the letter
 * index, the group, family and subfamily lookups, the search and the listing, along with the
 * result columns and the handlers for the filter dialog, list pick and clear. A pick in the dialog
 * passes the row key to _setConteudo, which loads a TBL_Produtos record, sets the title text from
 * it and then notifies the onClicou listeners added through setOnClicouListener. _Init must run
 * before the control is used: it hands the filter layout and SQLite file name to the base, then
 * installs this configuration. The constructors only create the listener list and an empty record.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqProdutosNew extends CTabPesq_Base {

    /**
     * fireOnClicou compares this reference with the one stored with each listener at registration,
     * and it calls only the entries where the two are the same.
     */
    private CTabPesqProdutosNew thisInstance;

    public interface onClicouListener {
        public void onClicou(TBL_Produtos conteudo);
    }

    /**
     * Pairs a listener with the value thisInstance had at the moment the listener was registered.
     */
    private class CTabPesqProdutosNewEventListeners {
        public CTabPesqProdutosNew instance;
        public onClicouListener listener;
    }

    /**
     * Registered listeners in order; entries are only ever added, never removed or replaced.
     */
    private ArrayList<CTabPesqProdutosNewEventListeners> mListeners;
    /**
     * Walks the list in registration order and hands each matching listener the current mConteudo,
     * so a listener added twice is called twice.
     */
    private void fireOnClicou() {
        for (CTabPesqProdutosNewEventListeners l : mListeners)
            if ((l.instance == this.thisInstance) && (l.listener!=null))
                l.listener.onClicou(mConteudo);
    }

    /**
     * Appends rather than replaces, so several listeners can be active at the same time.
     */
    public void setOnClicouListener(onClicouListener l) {
        CTabPesqProdutosNewEventListeners cepn=new CTabPesqProdutosNewEventListeners();
        cepn.instance=this.thisInstance;
        cepn.listener=l;
        this.mListeners.add(cepn);
    }

    /**
     * Both constructors create the list and an empty record, so mListeners and mConteudo are
     * non-null before _Init runs.
     */
    public CTabPesqProdutosNew(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.mListeners=new ArrayList<>();
        this.mConteudo=new TBL_Produtos();
    }

    public CTabPesqProdutosNew(Context context) {
        super(context);
        this.mListeners=new ArrayList<>();
        this.mConteudo=new TBL_Produtos();
    }

    /**
     * Falls back to this picker's default SQLite file name.
     */
    public void _Init(Context context, boolean readonly, boolean clear, boolean isautodisplay) {
        this._Init(context, readonly, clear, isautodisplay, "PesqProdutos.db3");
    }

    public void _Init(Context context, boolean readonly, boolean clear, boolean isautodisplay, String sqlitebasefilename) {
        // The base is set up first with the filter layout that holds txtCodigo, txtDescricao and
        // the three Esel selectors read in the filter handler; ThisInit then installs the queries
        // and handlers.
        super._Init(context, readonly, clear, isautodisplay, R.layout.ctabpesq_basedlg_filtrosprodutos, sqlitebasefilename, 0);
        this.ThisInit();
    }

    private void ThisInit() {
        this.setDialogTitle("Seleção de Produtos");

        _SetInicialText("Produtos - Clique para selecionar");
        this.setTableName("Produtos");
        // The index prefix length follows getPesq3Letras: a description "caneta" yields letter
        // "CAN" when it is true and "CA" otherwise, and each letter row also carries group,
        // family, subfamily and situation.
        String sqlletras = "Select distinct upper(SUBSTRING(Produtos.Descricao,1,"+(this.getPesq3Letras() ? 3 : 2)+")) as Letra,Produtos.Grupo,Produtos.Familia,Produtos.SubFamilia,Produtos.Situacao from Produtos ";
        // Letter rows join TabSituacao and take the same Funcoes where-fragment for Produtos as
        // the base query.
        this.setSQLLetras(sqlletras+"Inner Join TabSituacao on TabSituacao.Codigo = Produtos.Situacao WHERE Produtos.NumRegisto>0 "+Funcoes.string_ConfigWeFatLineBuildWhere("Produtos"));
        // Each lookup query starts with Where 1 = 1, so the WHERE stays valid when the appended
        // fragment is empty; the four-argument call gets the product column and the lookup table
        // and key that link them.
        this.setSQLGrupos("Select NumRegisto, Codigo, Descricao from TabGrupoPro With (NoLock) Where 1  = 1 "+Funcoes.string_ConfigWeFatLineBuildWhere("Produtos","Grupo","TabGrupoPro","Codigo")+"Order By TabGrupoPro.Descricao");
        this.setSQLFamilias("Select NumRegisto, Codigo, Descricao from TabFamPro With (NoLock) Where 1  = 1 "+Funcoes.string_ConfigWeFatLineBuildWhere("Produtos","Familia","TabFamPro","Codigo")+"Order By TabFamPro.Descricao");
        this.setSQLSubFamilias("Select NumRegisto, Codigo, Descricao from TabSubFamPro With (NoLock) Where 1  = 1 "+Funcoes.string_ConfigWeFatLineBuildWhere("Produtos","SubFamilia","TabSubFamPro","Codigo")+"Order By TabSubFamPro.Descricao");
        this.setSQLBase("Select Produtos.NumRegisto, Produtos.Codigo, Produtos.Descricao, "+
                " Produtos.Situacao,Produtos.DescricaoAgeMar "+
                "from Produtos With (NoLock) " +
                "Inner Join TabSituacao on TabSituacao.Codigo = Produtos.Situacao " +
                "Where Produtos.NumRegisto>0 "+Funcoes.string_ConfigWeFatLineBuildWhere("Produtos"));
        this.setSQLLista("Select * from Produtos Where Produtos.NumRegisto>0 ");
        // This fragment names TabSituacao, which the base and letters queries join in, and keeps
        // products whose situation has Movimenta=1.
        this.setSQLFiltraBloq(" and TabSituacao.Movimenta=1 ");

        this.setOrderBase(" Order by Produtos.Descricao ");
        this.setCampoDescricao("Produtos.Descricao");

        this.setDialogTitle("Seleção de Produtos");

        // The first argument of each column matches a field selected by the base query, and the
        // second is the header text.
        ListViewColumn c = new ListViewColumn("Codigo","Código", 160, 0, 0, "", 0);
        c.paddingLeft=10;
        listViewColumns.add(c);
        listViewColumns.add(new ListViewColumn("Descricao", "Descrição", 500, 0, 0, "", 0));
        listViewColumns.add(new ListViewColumn("DescricaoAgeMar", "Descrição Extra", 500, 0, 0, "", 0));
        listViewColumns.add(new ListViewColumn("Situacao","Situação", 100, 0, 0, "", 0, 0, 10));

        // Runs when the filter dialog is confirmed. Each non-blank field adds an and-clause and
        // blank ones add nothing, so with every field blank an empty filter string is passed on.
        this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
            @Override
            public void onClicouFiltrosDialog(CTabPesq_BaseDlg sender) {
                // Single quotes are doubled so typed values cannot break out of the SQL literal
                StringBuilder filtros=new StringBuilder();
                ETextBox txtCodigo=(ETextBox)dlgPesq.findViewById(R.id.txtCodigo);
                if (txtCodigo.getText().toString().trim().length()>0)
                    filtros.append(" and Produtos.Codigo like '%"+txtCodigo.getText().toString().trim().replace("'","''")+"%'");
                ETextBox txtDescricao=(ETextBox)dlgPesq.findViewById(R.id.txtDescricao);
                if (txtDescricao.getText().toString().trim().length()>0)
                    filtros.append(" and Produtos.Descricao like '%"+txtDescricao.getText().toString().trim().replace("'","''")+"%' ");
                Esel eselGrupo=(Esel)dlgPesq.findViewById(R.id.eselGrupo);
                // Group, family and subfamily compare the trimmed selected key exactly instead of
                // by pattern.
                if (eselGrupo.e_getChave().trim().length()>0)
                    filtros.append(" and Produtos.Grupo='"+eselGrupo.e_getChave().trim().replace("'","''")+"' ");
                Esel eselFamilia=(Esel)dlgPesq.findViewById(R.id.eselFamilia);
                if (eselFamilia.e_getChave().trim().length()>0)
                    filtros.append(" and Produtos.Familia='"+eselFamilia.e_getChave().trim().replace("'","''")+"' ");
                Esel eselSubFamilia=(Esel)dlgPesq.findViewById(R.id.eselSubFamilia);
                if (eselSubFamilia.e_getChave().trim().length()>0)
                    filtros.append(" and Produtos.SubFamilia='"+eselSubFamilia.e_getChave().trim().replace("'","''")+"' ");
                // The clauses are joined in field order and handed back to the dialog that raised
                // the event.
                sender.setFiltrosAndLoad(filtros.toString());
            }
        });

        // A row picked in the list passes its key to _setConteudo; position, record number and
        // ranking are not used.
        this.setOnClicouDialogListaListener(new onClicouDialogListaListener() {
            @Override
            public void onClicouDialogLista(String chave, int posicao, long numregisto, double ranking) {
                _setConteudo(chave);
            }
        });

        // Clearing only swaps in an empty record; no onClicou listener is notified.
        this.setOnClicouClearListener_usointerno(new onClearListener() {
            @Override
            public void onClear() {
                mConteudo=new TBL_Produtos();
            }
        });
    }

    /**
     * Reads Codigo directly, so it relies on mConteudo and its Codigo being non-null.
     */
    public boolean _isVazio() {
        return mConteudo.Codigo.trim().length() == 0;
    }

    /**
     * The current selection, replaced by a new object on each _setConteudo and on clear.
     */
    private TBL_Produtos mConteudo;
    /**
     * Rebuilds an empty record if the field is null, so callers always get an object.
     */
    public TBL_Produtos _getConteudo() {
        if (this.mConteudo==null)
            this.mConteudo=new TBL_Produtos();
        return this.mConteudo;
    }

    /**
     * Empties the selection first, so until the load callback runs _getConteudo returns that empty
     * record.
     */
    public void _setConteudo(String sChave) {
        this.mConteudo=new TBL_Produtos();
        this.mConteudo.setOnLoadedListener(new TBL_Produtos.onLoadedListener() {
                                               @Override
                                               public void onLoaded(TBL_Produtos conteudo) {
                                                   // A null load result is treated as not found.
                                                   if (conteudo == null)
                                                       conteudo = new TBL_Produtos();

                                                   mConteudo = conteudo;
                                                   // The title has three cases: code "P01" with
                                                   // description "Caneta" shows "P01 - Caneta"; a
                                                   // non-blank key with no match shows "Produto não
                                                   // encontrado: " plus the key; a blank key restores
                                                   // the initial text.
                                                   if (mConteudo.Codigo.length() > 0)
                                                       setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Descricao);
                                                   else if (sChave.trim().length() > 0)
                                                       setTextoTitulo("Produto não encontrado: " + sChave);
                                                   else
                                                       setTextoTitulo(mInitialText);
                                                   // Listeners fire on every load outcome, not found
                                                   // included, so they must check the record's code.
                                                   fireOnClicou();
                                               }
                                           }
        );
        // The callback is attached before LoadDB so it is in place whenever the load completes.
        this.mConteudo.LoadDB(this.getContext(),sChave);
    }
}
