/*
 * Entry screen for client orders. The user either picks a client and date, or reopens an open
 * order from a dialog, and both paths call StartValida. StartValida rejects a blank client or
 * date, asks ServiceValidacoes to validate, and on success starts frmEncCli1 for a result. When
 * that form returns Tipo, Numero and Ano, onActivityResult runs the print checks for the document.
 * Every button ignores clicks while a progress dialog is shown.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class frmEncCli0 extends EActivity
{
    
    
    CTabPesqClientesNew pesqClientes;
    EProgressDialog     mPgDialog;
    Context             mctx;
    
    EBotao              butLancamentos,
                        butDocsAbertos,
                        butFechar;

    Edata               edatDataPedido; 
    
    
    /**
     * Carries an empty bundle; the screen needs no input.
     */
    public static Intent GetBaseIntent( Context ctx )
    {
        Intent intent = new Intent( ctx, frmEncCli0.class );
        Bundle bundle = new Bundle();        
        
        
        intent.putExtras( bundle );
        
        return intent;
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        mctx = this;
        setTitle( "Encomendas de Clientes" );
        
        setContentView( R.layout.frmenccli0 );
        MainMod.Aplica_Gradientes_Activity( this, R.id.loBase );
        // The extras are fetched but not used.
        getIntent().getExtras();
        
        pesqClientes = (CTabPesqClientesNew) findViewById( R.id.pesqCliente );
        pesqClientes._Init( mctx, true, true, false );
        pesqClientes.setOnClicouListener( new CTabPesqClientesNew.onClicouListener()
        {
            
            @Override
            public void onClicou(TBL_Clientes _reg)
            {
                
                // Verifica se é cliente diversos/ocasionais
                if(_reg.Diversos.equals( "1" ))
                {
                    // Only warns; the selection is kept and nothing else happens here.
                    new EAlert(mctx).e_ShowInfoAlert( "Atenção", "Cliente diversos!", "Ok", null );
                }
                
                
            }
        } );
                
       // Data do Pedido
        edatDataPedido = (Edata) findViewById( R.id.edatDataPedido );
        // Defaults to today. It stays editable only when the ParaData setting is exactly "1".
        edatDataPedido.e_setDataNow();
        edatDataPedido.e_setTitle( "Data" );
        
        // Determina se a data é alterável
        if(! MainMod.config_UtilConfGeral.ParaData.equals( "1" ))
            edatDataPedido.setEnabled( false );
        
        
       // Lançamentos
       butLancamentos = (EBotao) findViewById( R.id.butLancamentos );
       butLancamentos.setOnClickListener( new View.OnClickListener()
       {
        
        @Override
        public void onClick( View v )
        {
            
            // Ignores clicks while a progress dialog is up. Otherwise it validates the selected
            // client with the chosen date and an empty order number.
            if(EProgressDialog.E_IsShown())
                return;
            
            // Valida no serviço
            
            StartValida( pesqClientes._getConteudo().Codigo, edatDataPedido.e_getDataAMD(), "" );
                
        }


       } );
        
        
       // Ver docs abertos
       butDocsAbertos = (EBotao) findViewById( R.id.butDocAbertos );
       butDocsAbertos.setOnClickListener( new View.OnClickListener()
       {
        
        @Override
        public void onClick( View v )
        {
            if(EProgressDialog.E_IsShown())
                return;
            
            // The dialog hands back client, order number and date, which go to StartValida
            // together with that number. The Lançamentos button passes an empty number instead.
            frmEncCli0_dlgDocAberto dEC = new frmEncCli0_dlgDocAberto(mctx);
            
            dEC.SetOnSelectListener( new frmEncCli0_dlgDocAberto.onSelectListener()
            {                
                @Override
                public void onSelect( String _cliente, String _numeroenc, String _data )
                {
                    StartValida( _cliente, _data, _numeroenc );
                    
                }
            } );
            
            dEC.show();
                
        }
       } );
       
       
       // Fechar
       butFechar = (EBotao) findViewById( R.id.butFechar );
       butFechar.setOnClickListener( new View.OnClickListener()
       {
        
        @Override
        public void onClick( View v )
        {
            if( EProgressDialog.E_IsShown() )
                return;            
            finish();            
        }


       } );
        
        
       
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
       
        // Only results from the frmEncCli1 request with data are handled; resultCode is not looked
        // at.
        if (requestCode == MainMod.FRMENCLI1 && data != null)
        {
            Bundle b = data.getExtras();
            
            if(b != null)
            {
                // Empty defaults make the check below fail when a key is missing. Cliente may stay
                // empty without blocking printing.
                String t = "";
                String n = "";
                String a = "";
                String c = "";                
                
                if(b.containsKey( "Tipo" ))
                    t = b.getString( "Tipo" );
                if(b.containsKey( "Numero" ))
                    n = b.getString( "Numero" );
                if(b.containsKey( "Ano" ))
                    a = b.getString( "Ano" );
                if(b.containsKey( "Cliente" ))
                    c = b.getString( "Cliente" );
                
                // Example: Tipo "A", Numero "15" and Ano "2" pass, while a blank Ano skips
                // printing.
                if(t.trim().length() > 0 && n.trim().length() > 0 && a.trim().length() > 0)
                {
                    // verificações de impressão do documento
                    VerificacoesImpressao vImp = new VerificacoesImpressao( mctx, "EC", t, n, a, c, true, false );
                    vImp.execute();
                }
                
            }
            
            
        }
        
        
    }
    
    
    /*
     * Valida
     */
    private void StartValida( final String cliente, final String data, final String numEnc )
    {
        
        //valida num servico se o cliente/data é válido
        
        if(cliente.trim().length() == 0)
        {
            // The client is checked before the date; the first blank value shows its alert and
            // returns before the service is called.
            new EAlert(mctx).e_ShowInfoAlert( "Atenção", "Não indicou o cliente!", "Ok", null );
            return;
        }
        
        if(data.trim().length() == 0)
        {
            new EAlert(mctx).e_ShowInfoAlert( "Atenção", "Não indicou a data!", "Ok", null );
            return;
        }
        
        
        ServiceValidacoes sValida = new ServiceValidacoes( mctx );
        // Only a successful validation moves on; with _ok false nothing further happens in this
        // method.
        sValida.setOnValidouListener( new ServiceValidacoes.onValidouListener()
        {
            
            @Override
            public void onValidou( String _codigo, boolean _ok )
            {
                
                // Chama o formulario seguinte caso a validação esteja OK
                if(_ok)
                {
                    Intent inte;
                    inte = frmEncCli1.GetBaseIntent( mctx, cliente, data, numEnc );
                    // The MainMod.FRMENCLI1 request code is the one onActivityResult tests for.
                    startActivityForResult ( inte , MainMod.FRMENCLI1);
                    
                }
                
            }
        } );
        
        
        // Among the empty strings and zeros, this call passes the screen title, the client, the
        // date and the token "cliente_bloqueado;".
        sValida.Valida( "Encomendas de clientes", "", "", "", cliente, data, 0, "", "", "", "", 0, 0, 0, 0, 0, "", "", "", "", "cliente_bloqueado;", 0, "", "", "", "", "", "", "", "", "", "", 0, "", "", "", "", "", "", "", "", "" );
        
    }
    
    
    
   
}
