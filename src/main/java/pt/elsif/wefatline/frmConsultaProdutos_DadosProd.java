/*
 * Shows the details of one product from a local SQLite file: a header with code and description,
 * an optional second description and notes, the sale unit and the VAT rate, plus four list views
 * for prices, stock per warehouse, sales per month and sales per document. GetBaseIntent packs the
 * product, client and warehouse list into the intent extras. onCreate reads them back, sets up the
 * columns of every list view, then calls CarregaDadosProduto once. CarregaDadosProduto fills the
 * header from a joined query and points each list view at its own SQL statement on the same file.
 * A non-empty client changes the stock view's column weights and totals and makes both sales views
 * visible.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class frmConsultaProdutos_DadosProd extends EActivity
{
   
    /**
     * File name handed to DB_Transf for the header query and to every list view through
     * e_setDbName, so all five reads share one database.
     */
    String                m_dbname            = "dados_cp_produto.db3";
   
    /**
     * Product code from the intent extras; it is passed to VerImagemProduto when the image button
     * is clicked.
     */
    String                m_produto           = "";
   
    /**
     * Client code from the extras. Null or empty means no client, which keeps the sales quantity
     * column at weight 0 and the two sales views at their layout visibility.
     */
    String                m_cliente           = "";
   
    /**
     * Stays empty until CarregaDadosProduto reads Descricao; the image button reads it at click
     * time, so a click before loading passes the empty string.
     */
    String                m_descricao         = "";
   
    /**
     * Warehouse list from the extras; when non-empty it filters the ExisteArm query with instr.
     */
    String                m_listaarm          = "";
   
    EProgressDialog       m_dialog;
   
    ETextView             m_tvproduto;
    
    EPicBotao             m_butImagem;
    
    Context               mctx;
    
    ETextView             tvDescricaoAgemar;
    
    ETextView             tvUnidadeVenda;
    
    ETextView             tvObservacoes;
    
    ETextView             tvIva;
    
    LinearLayout          m_lo_descricaoagemar, m_lo_observacoes;
    
    byte[]                m_foto              = new byte[0];
   
    
    /*
     * VistaS
     */
    
    ListViewManager       m_lvwPrecos;
    
    ListViewManager       m_lvwExisteArm;
    
    ListViewManager       m_lvwVendasMes, m_lvwVendasDoc;
    
    
    
    /**
     * The keys "produto", "cliente" and "listaarm" must match the ones onCreate reads, or the
     * fields keep their defaults.
     */
    public static Intent GetBaseIntent( Context ctx, String produto, String cliente, String listaArmazens )
    {
        Intent intent = new Intent( ctx, frmConsultaProdutos_DadosProd.class );
        Bundle bundle = new Bundle();
        
        bundle.putString( "produto", produto );
        bundle.putString( "cliente", cliente );
        bundle.putString( "listaarm", listaArmazens );
        
        intent.putExtras( bundle );
        
        return intent;
    }
    
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Layout, gradient and extras are handled first so that every findViewById and the client
        // checks below see the final values.
        super.onCreate( savedInstanceState );
        
        mctx = this;
        setTitle( "Consultas de Produtos" );
        
        setContentView( R.layout.frmconsultaprodutos_dadosprod );
        MainMod.Aplica_Gradientes_Activity( this, R.id.frmconsultaprodutos_dadosprod_lo_base, false );
        Bundle extras = getIntent().getExtras();
        
        // Without extras the three fields keep their empty-string defaults; with extras, a missing
        // key gives null, which is why later checks test for null as well as length.
        if( extras != null )
        {
            m_produto = extras.getString( "produto" );
            m_cliente = extras.getString( "cliente" );
            m_listaarm = extras.getString( "listaarm" );
            
        }
        
        /*
         * Referências e configurações
         */
        m_tvproduto = (ETextView) findViewById( R.id.frmconsultaprodutos_dadosprod_tvDescricaoProduto );
        
        m_butImagem = (EPicBotao) findViewById( R.id.frmconsultaprodutos_dadosprod_butImagem );
        m_butImagem.setOnClickListener( new View.OnClickListener()
        {            
            @Override
            public void onClick( View v )
            {
               // m_produto and m_descricao are read when the click happens, not when the listener
               // is built, so the description loaded later is used.
               new VerImagemProduto( mctx, m_produto, m_descricao ).execute();
                
            }
        } );
        
        tvDescricaoAgemar = (ETextView) findViewById( R.id.frmconsultaprodutos_dadosprod_tvDescricaoAgemar );
        tvObservacoes = (ETextView) findViewById( R.id.frmconsultaprodutos_dadosprod_tvObservacoes );
        tvUnidadeVenda = (ETextView) findViewById( R.id.frmconsultaprodutos_dadosprod_tvUnidadeVenda );
        tvIva = (ETextView) findViewById( R.id.frmconsultaprodutos_dadosprod_tvIva );
        
        
        m_lo_descricaoagemar = (LinearLayout) findViewById( R.id.frmconsultaprodutos_dadosprod_loDescricaoAgemar );
        // Hidden by default; CarregaDadosProduto shows it only when DescricaoAgemar has text.
        m_lo_descricaoagemar.setVisibility( View.GONE );
        
        m_lo_observacoes = (LinearLayout) findViewById( R.id.frmconsultaprodutos_dadosprod_loObservacoes );
        // Hidden by default; shown only when Observa has text.
        m_lo_observacoes.setVisibility( View.GONE );
        
        
        m_lvwPrecos = (ListViewManager) findViewById( R.id.frmconsultaprodutos_dadosprod_lvwPrecos );
        m_lvwPrecos.e_setCabHeight( MainMod.config_alturacabvw );
        m_lvwPrecos.e_setRowHeight( 35 );
        ListViewColumn lvColumn;
        
        /*
         * Id
         */
        lvColumn = new ListViewColumn( "NumRegisto", "NR", 0, 0, 4, "", 0 );
        m_lvwPrecos.e_addColumn( lvColumn );
        
        /*
         * Descricao (do preçário)
         */
        lvColumn = new ListViewColumn( "Descricao", "Preçário", 80, 0, 0, "", 0 );
        // The four visible price columns are weighted 25 each, which adds up to 100.
        lvColumn.fieldWeigth = 25;
        m_lvwPrecos.e_addColumn( lvColumn );
        
        /*
         * Preço s/IVA
         */
        lvColumn = new ListViewColumn( "PrecoSI", "Preço s/IVA", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco );
        lvColumn.fieldWeigth = 25;
        m_lvwPrecos.e_addColumn( lvColumn );
        
        /*
         * Preço c/IVA
         */
        lvColumn = new ListViewColumn( "PrecoCI", "Preço c/IVA", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco );
        lvColumn.fieldWeigth = 25;
        m_lvwPrecos.e_addColumn( lvColumn );
        
        /*
         * Preço c/IVA + O.Imp.
         */
        lvColumn = new ListViewColumn( "PrecoCI_IMP", "Pr. c/IVA+O.Imp.", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco );
        lvColumn.fieldWeigth = 25;
        m_lvwPrecos.e_addColumn( lvColumn );
        
        m_lvwPrecos.e_setPermanentSelector( false );
        // Rows are identified by NumRegisto, the first column defined above.
        m_lvwPrecos.e_setFieldForRecordID( "NumRegisto" );
        m_lvwPrecos.e_setSorted( false );
        m_lvwPrecos.e_setSortkey( "NumRegisto" );
        m_lvwPrecos.e_setCheckBoxes( false );
        
        // fim vista de preços
        
        m_lvwExisteArm = (ListViewManager) findViewById( R.id.frmconsultaprodutos_dadosprod_lvwExisteArm );
        m_lvwExisteArm.e_setCabHeight( MainMod.config_alturacabvw );
        m_lvwExisteArm.e_setRowHeight( 35 );
        /*
         * vendas qty, stock
         */
        
        /*
         * Os pesos e os totais das colunas dependem de o cliente estar preenchido
         */
        boolean cComTotais = true;
        // Without a client the weights are 60 + 0 + 40 = 100, so the sales quantity column gets no
        // share and totals are on. With a client they are 50 + 25 + 25 = 100 and totals are off.
        int cPeso_Armazem = 60;
        int cPeso_Existencia = 40;
        int cPeso_VendasQty = 0;
        // Example: cliente "C001" has length 4 > 0, so this branch picks 50/25/25 and cComTotais
        // false. A null or "" cliente keeps 60/0/40.
        if( m_cliente != null && m_cliente.length() > 0 )
        {
            cComTotais = false;
            cPeso_Armazem = 50;
            cPeso_Existencia = 25;
            cPeso_VendasQty = 25;
        }
        /*
         * Armazens
         */
        lvColumn = new ListViewColumn( "Armazem", "Armazém", 80, 0, 0, "", 0 );
        lvColumn.fieldWeigth = cPeso_Armazem;
        m_lvwExisteArm.e_addColumn( lvColumn );
        
        /*
         * Vendas Qty
         */
        lvColumn = new ListViewColumn( "MVendasQty", "Vendas Qty", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant, cComTotais );
        // This weight is 0 when no client is set, which leaves the column with no width share.
        lvColumn.fieldWeigth = cPeso_VendasQty;
        m_lvwExisteArm.e_addColumn( lvColumn );
        
        /*
         * Existencia
         */
        lvColumn = new ListViewColumn( "MExistencia", "Existência", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant );
        lvColumn.fieldWeigth = cPeso_Existencia;
        m_lvwExisteArm.e_addColumn( lvColumn );
        
        m_lvwExisteArm.e_setPermanentSelector( false );
        m_lvwExisteArm.e_setFieldForRecordID( "Armazem" );
        m_lvwExisteArm.e_setSorted( false );
        m_lvwExisteArm.e_setSortkey( "Armazem" );
        m_lvwExisteArm.e_setCheckBoxes( false );
        
        // fim vista de armazens na listag
        
        
        m_lvwVendasMes = (ListViewManager) findViewById( R.id.frmconsultaprodutos_dadosprod_lvwVendasMes );
        m_lvwVendasMes.e_setCabHeight( MainMod.config_alturacabvw );
        m_lvwVendasMes.e_setRowHeight( 35 );
        
        /*
         * Ano
         */
        lvColumn = new ListViewColumn( "Ano", "Ano", 70, 0, 0, "", 0 );
        lvColumn.fieldWeigth = 10;
        m_lvwVendasMes.e_addColumn( lvColumn );
        
        /*
         * Mes
         */
        lvColumn = new ListViewColumn( "Mes", "Mês", 90, 0, 3, MainMod.lista_Meses, 0 );
        // The month column gets MainMod.lista_Meses as its list argument instead of an empty
        // string.
        lvColumn.fieldWeigth = 18;
        m_lvwVendasMes.e_addColumn( lvColumn );
        
        /*
         * Qty Vendida
         */
        lvColumn = new ListViewColumn( "MVendasQty", "Quantidade", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant, cComTotais );
        // Year 10 + month 18 + quantity 72 = 100, the same total as the other weighted views.
        lvColumn.fieldWeigth = 72;
        m_lvwVendasMes.e_addColumn( lvColumn );
        
        
        m_lvwVendasMes.e_setPermanentSelector( false );
        // MPer is not among this view's columns, so the record id comes from the rows returned by
        // "Select * from Vendas".
        m_lvwVendasMes.e_setFieldForRecordID( "MPer" );
        m_lvwVendasMes.e_setSorted( false );
        m_lvwVendasMes.e_setSortkey( "MPer" );
        m_lvwVendasMes.e_setCheckBoxes( false );
        
        // fim vista de Meses
        
        m_lvwVendasDoc = (ListViewManager) findViewById( R.id.frmconsultaprodutos_dadosprod_lvwVendasData );
        m_lvwVendasDoc.e_setCabHeight( MainMod.config_alturacabvw );
        m_lvwVendasDoc.e_setRowHeight( 35 );
        
        /*
         * Data
         */
        lvColumn = new ListViewColumn( "Data", "Data", 90, 0, 1, "", 0 );
        m_lvwVendasDoc.e_addColumn( lvColumn );
        
        /*
         * Quantidade
         */
        lvColumn = new ListViewColumn( "Quantidade", "Qty.", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant, false );
        m_lvwVendasDoc.e_addColumn( lvColumn );
        
        /*
         * Preço
         */
        lvColumn = new ListViewColumn( "Preco", "Preço", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco, false );
        m_lvwVendasDoc.e_addColumn( lvColumn );
        
        /*
         * Desc1
         */
        lvColumn = new ListViewColumn( "DescontoPer1", "D1", 65, 1, 2, "", 4, false );
        m_lvwVendasDoc.e_addColumn( lvColumn );
        
        /*
         * Desc2
         */
        lvColumn = new ListViewColumn( "DescontoPer2", "D2", 65, 1, 2, "", 4, false );            
        m_lvwVendasDoc.e_addColumn( lvColumn );
        
        /*
         * Desc3
         */
        lvColumn = new ListViewColumn( "DescontoPer3", "D3", 65, 1, 2, "", 4, false );            
        m_lvwVendasDoc.e_addColumn( lvColumn );
        
        /*
         * Tipo                
         */
        
        lvColumn = new ListViewColumn( "Tipo", "Tipo", 70, 0, 0, "", 0 );
        lvColumn.paddingLeft = 30;
        m_lvwVendasDoc.e_addColumn( lvColumn );
        
        /*
         * Número
         */
        lvColumn = new ListViewColumn( "Numero", "Número", 80, 1, 0, "", 0 );
        m_lvwVendasDoc.e_addColumn( lvColumn );
        
        
        
        m_lvwVendasDoc.e_setPermanentSelector( false );
        m_lvwVendasDoc.e_setFieldForRecordID( "MPer" );
        m_lvwVendasDoc.e_setSorted( false );
        m_lvwVendasDoc.e_setSortkey( "MPer" );
        m_lvwVendasDoc.e_setCheckBoxes( false );
        
        
        
        // fim vista de vendas por documento
        
        // Caso se tenha escolhido o cliente, mostra as listas de vendas
        if( m_cliente != null && m_cliente.length() > 0 )
        {
            // Shown only with a client. Without one they keep whatever visibility the layout gives
            // them.
            m_lvwVendasMes.setVisibility( LinearLayout.VISIBLE );
            m_lvwVendasDoc.setVisibility( LinearLayout.VISIBLE );
        }
        
        // Runs after every list view has its columns, so each e_Load in CarregaDadosProduto fills
        // an already configured view.
        CarregaDadosProduto();
        
    }
    
    
    /****************************************************************************************************************************************************************
     * Carrega dados do Produto
     ****************************************************************************************************************************************************************/
    
    private void CarregaDadosProduto()
    {
        // Opened here and closed in finally, together with the cursor, whether or not the queries
        // throw.
        DB_Transf dbProdutos = new DB_Transf( mctx, m_dbname );
        Cursor curs = null;
        
        try
        {
            dbProdutos.open();
            
            // The left outer joins keep the product row even when its VAT table code or unit code
            // has no match; IvaInc or UniVendDesc are then null. There is no WHERE, so only the
            // first row reached by moveToFirst is shown.
            String sql = "Select Produtos.*, TabIva.Incluido as IvaInc, TabUnidades.Descricao as UniVendDesc ";
            sql += " from Produtos Left Outer Join TabIva on TabIva.Codigo=Produtos.IvaTabVenda ";
            sql += "Left Outer Join TabUnidades on TabUnidades.Codigo=Produtos.UnidadeVenda ";
            
            curs = dbProdutos.rawQuery_COLLATE( sql, null );
                        
            
            if( curs != null)                
            {
                // With no row the header keeps its layout defaults and the image button its layout
                // visibility, but the four list views below are still loaded.
                if( curs.moveToFirst() )
                {
                    // verifica se existe foto
                    if( curs.getInt( curs.getColumnIndex( "FotoLen" ) ) > 0 )
                        m_butImagem.setVisibility( View.VISIBLE );
                    else
                        m_butImagem.setVisibility( View.GONE );
                    
                    // Obtem os dados
                    m_descricao = curs.getString( curs.getColumnIndex( "Descricao" ) );
                    // Descricao is read twice: once into m_descricao for the image viewer and once
                    // into this local for the header text.
                    String codigo = curs.getString( curs.getColumnIndex( "Codigo" ) );
                    String descricao = curs.getString( curs.getColumnIndex( "Descricao" ) );
                    
                    // Example: Codigo "A100" and Descricao "Parafuso" give "A100 - Parafuso".
                    m_tvproduto.setText( codigo + " - " + descricao );
                    
                    // Descrição a gemar
                    String descrA = curs.getString( curs.getColumnIndex( "DescricaoAgemar" ) );
                    
                    // Null and "" both leave the layout hidden, as set in onCreate.
                    if( descrA != null && descrA.length() > 0 )
                    {
                        m_lo_descricaoagemar.setVisibility( LinearLayout.VISIBLE );
                        tvDescricaoAgemar.setText( descrA );
                    }
                    
                    
                    String obs = curs.getString( curs.getColumnIndex( "Observa" ) );
                    
                    if( obs != null && obs.length() > 0 )
                    {
                        m_lo_observacoes.setVisibility( LinearLayout.VISIBLE );
                        tvObservacoes.setText( obs );
                    }
                    
                    // Example: UnidadeVenda "UN" with unit description "Unidade" gives "(UN)
                    // Unidade". With no TabUnidades match, getString returns null and the
                    // concatenation prints "null".
                    String strUnidadeVenda = "(" + curs.getString( curs.getColumnIndex( "UnidadeVenda" ) ) + ") " + curs.getString( curs.getColumnIndex( "UniVendDesc" ) );
                    tvUnidadeVenda.setText( strUnidadeVenda );
                    
                    // Taxa Iva
                    StringBuilder sb = new StringBuilder();
                    sb.append( "Taxa IVA: " );
                    // The VAT table code goes in brackets before the rate, as with the sale unit.
                    sb.append( "(" + curs.getString( curs.getColumnIndex( "IvaTabVenda" ) ) + ") " );
                    // append(double) always writes a decimal part, so a rate of 23 shows as
                    // "23.0". The full text is then "Taxa IVA: (2) 23.0 % (Inc.)" for table "2"
                    // with VAT included.
                    sb.append( curs.getDouble( curs.getColumnIndex( "IvaTaxaVenda" ) ) );
                    sb.append( " % (" );
                    
                    // Only IvaInc equal to 1 reads as included; any other integer gives "Exc.".
                    if (curs.getInt( curs.getColumnIndex( "IvaInc" ) ) == 1)
                        sb.append("Inc.");
                    else
                        sb.append("Exc.");
                    
                    sb.append( ")" );
                    
                    tvIva.setText( sb.toString() );
                    
                    
                    // Fecha o cursor
                    curs.close();                
                }                
                
                
                /*
                 * carrega dados da vista dos preços
                 */
                
                m_lvwPrecos.e_setDbName( m_dbname );
                // Price rows with PrecoSI of zero or less are left out of the view.
                m_lvwPrecos.e_setSQLStatement( "Select * from Dados_Produto_Precos Where PrecoSI>0 " );
                m_lvwPrecos.e_Load();
                
                // When a load finishes, the view's height is set from its number of records, so
                // each list shows all its rows inside the page instead of scrolling on its own.
                // The same pattern repeats for the other three views.
                m_lvwPrecos.setOnLoadFinishedListener( new ListViewManager.onLoadFinishedListener()
                {
                    
                    @Override
                    public void onLoadFinished( int _numResultados )
                    {
                        m_lvwPrecos.e_setHeightBasedOnNumRecords_itemHeight();
                        
                    }
                } );
                
                
                // Carrega dados da Vista de exitência em armazens
                m_lvwExisteArm.e_setDbName( m_dbname );
                // A row is kept when the leading characters of its Armazem code, taken by
                // Substr(Armazem,0,4), occur anywhere in the list string. Single quotes in the
                // list are doubled so it stays one SQL string literal. An empty or null list shows
                // every warehouse.
                if( m_listaarm != null && m_listaarm.length() > 0 )
                    m_lvwExisteArm.e_setSQLStatement( "Select * from ExisteArm  Where instr('" + m_listaarm.replace( "'", "''" ) + "',Substr(Armazem,0,4))>0 " );
                else
                    m_lvwExisteArm.e_setSQLStatement( "Select * from ExisteArm  " );
                m_lvwExisteArm.e_Load();
                
                m_lvwExisteArm.setOnLoadFinishedListener( new ListViewManager.onLoadFinishedListener()
                {
                    
                    @Override
                    public void onLoadFinished( int _numResultados )
                    {
                        m_lvwExisteArm.e_setHeightBasedOnNumRecords_itemHeight();
                        
                    }
                } );
                
                // Carrega dados da Vista de vendas por Meses
                m_lvwVendasMes.e_setDbName( m_dbname );
                // Monthly sales are not filtered here; the rows are whatever the Vendas table of
                // this file holds.
                m_lvwVendasMes.e_setSQLStatement( "Select * from Vendas  " );
                m_lvwVendasMes.e_Load();
                
                m_lvwVendasMes.setOnLoadFinishedListener( new ListViewManager.onLoadFinishedListener()
                {
                    
                    @Override
                    public void onLoadFinished( int _numResultados )
                    {
                        m_lvwVendasMes.e_setHeightBasedOnNumRecords_itemHeight();
                        
                    }
                } );
                
                // Carrega dados da Vista Vendas por data
                m_lvwVendasDoc.e_setDbName( m_dbname );
                m_lvwVendasDoc.e_setSQLStatement( "Select * from VendasDoc  " );
                m_lvwVendasDoc.e_Load();
                
                m_lvwVendasDoc.setOnLoadFinishedListener( new ListViewManager.onLoadFinishedListener()
                {
                    
                    @Override
                    public void onLoadFinished( int _numResultados )
                    {
                        m_lvwVendasDoc.e_setHeightBasedOnNumRecords_itemHeight();
                        
                    }
                } );
                
                
                
                
            }
            
            
        }
        catch( Exception _e )
        {
            // Exceptions are only printed. Views set up before the failure keep their statement
            // and any load already started.
            _e.printStackTrace();
        }
        finally
        {
            // Also covers the path where an exception skipped the close inside the try; the
            // database is closed in every case.
            if( curs != null )
                curs.close();
            dbProdutos.close();
        }
        
        
    }
    
    
}
