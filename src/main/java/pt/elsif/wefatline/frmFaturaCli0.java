/*
 * Collects a movement type, client, warehouse and date for a client invoice, validates them and
 * opens the invoice screen, then handles what that screen returns. On creation the widgets are set
 * up, and a background task reads a start-up database whose first row may lock fields and pre-fill
 * values, and whose error rows are shown as alerts. The butLancamentos button checks that every
 * field is filled before calling StartValida. The open-documents button runs a lookup whose chosen
 * entry feeds the same StartValida. When the invoice screen returns, onActivityResult either
 * routes through the e-invoice screen or starts the print checks.
 */
package pt.elsif.wefatline;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;

public class frmFaturaCli0  extends EActivity {

	Context    m_ctx;
	/**
	 * Progress dialog created by the start-up task and handed to the open-documents lookup; the
	 * buttons test EProgressDialog.E_IsShown() so that taps while one is visible do nothing.
	 */
	EProgressDialog m_pgDialog;
	
	CTabPesqArmazensNew  m_armazem;
    CTabPesqClientesNew  m_cliente;
    CTabPesqTipoMovNew   m_tipomov;
    Edata                 edatData;
    EBotao                  butLancamentos;
    EBotao                  butDocsAbertos;
    EBotao                  butFechar;
    
    // Dialogos
    Dialog                  m_dialog_docAbertos;
    
    
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        m_ctx = this;
        
        setTitle("Faturação de Clientes");
       
        setContentView(R.layout.frmfaturacli0);
      	
  	    MainMod.Aplica_Gradientes_Activity(this,  R.id.frmfaturacli0_lo_base);
		
  		getIntent().getExtras();
  		
  		m_cliente=(CTabPesqClientesNew)findViewById(R.id.frmfaturacli0_ctabCliente);
  		m_cliente._Init(m_ctx,true,true,false);
  		m_cliente.setOnClicouListener(new CTabPesqClientesNew.onClicouListener() {
			
			@Override
			public void onClicou(TBL_Clientes obj) {
				
				if (obj.Diversos.equals("0")){
					
				}
		
			}
		});
  		
  		m_armazem=(CTabPesqArmazensNew)findViewById(R.id.frmfaturacli0_ctabArmazem);
  		m_armazem._Init(m_ctx,false,true,false);
  		
  		m_tipomov=(CTabPesqTipoMovNew)findViewById(R.id.frmfaturacli0_ctabTipoMov);
  		m_tipomov._Init(m_ctx,false,true,false,1);
  		
  		// Limits the movement-type search to rows whose TabTipoMov.Modulo is 'FC'.
  		m_tipomov._setAdditionalAndSQL(" and TabTipoMov.Modulo='FC' ");
  		m_tipomov.setOnClicouListener(new CTabPesqTipoMovNew.onClicouListener() {
			
			@Override
			public void onClicou(TBL_TabTipoMov obj) {
				
				
				
			}
		});
  		edatData=(Edata)findViewById(R.id.frmfaturacli0_edatDataMov);
  		edatData.e_setDataNow();
  		edatData.e_setTitle("Data");
  		// The date stays editable only when ParaData is "1"; any other value locks it at today's
  		// date, although the start-up task may still replace that value.
  		if(MainMod.config_UtilConfGeral.ParaData.equals("1")){
			
  		}else{
  			edatData.setEnabled(false);
  		}
  		
  		// Botões
  		
  		butLancamentos=(EBotao)findViewById(R.id.frmfaturacli0_butLancamentos);
  		butLancamentos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (EProgressDialog.E_IsShown()) return; 
				
				// Fields are checked in the order type, client, warehouse, date. The first one
				// with a blank code shows its own alert and nothing is started; codes are trimmed,
				// so a code made only of spaces counts as missing.
				if (m_tipomov._getConteudo().Codigo.trim().length()==0){
					
					EAlert alert = new EAlert(m_ctx);
	      			alert.e_ShowInfoAlert("Atenção", "Não definiu o tipo de movimento!", "Ok", null);
					
					
				}else{
				
					if (m_cliente._getConteudo().Codigo.trim().length()==0){
						EAlert alert = new EAlert(m_ctx);
		      			alert.e_ShowInfoAlert("Atenção", "Não definiu o cliente!", "Ok", null);
					}else{
						
						if (m_armazem._getConteudo().Codigo.trim().length()==0){
							EAlert alert = new EAlert(m_ctx);
			      			alert.e_ShowInfoAlert("Atenção", "Não definiu o armazém!", "Ok", null);
						}else{
							if (edatData.e_getDataAMD().trim().length()==0){
								EAlert alert = new EAlert(m_ctx);
				      			alert.e_ShowInfoAlert("Atenção", "Não definiu a data do movimento!", "Ok", null);
							}else{
								
								// Arguments follow StartValida's signature (type, client, date,
								// warehouse), not the order in which the fields were checked.
								StartValida(m_tipomov._getConteudo().Codigo,m_cliente._getConteudo().Codigo,edatData.e_getDataAMD(),m_armazem._getConteudo().Codigo);
								
							}
						}
								
					}
				
				}
			}
		});
  		
  		butDocsAbertos=(EBotao)findViewById(R.id.frmfaturacli0_butDocAbertos);
  		butDocsAbertos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				
				if (EProgressDialog.E_IsShown()) return; 
				
				// Uses the current field values as the lookup filters, blank or not; unlike the
				// butLancamentos button, nothing is checked first.
				WeFatLine_FaturaCli0_GetDocsAbertos wsAbertos = new WeFatLine_FaturaCli0_GetDocsAbertos(m_ctx,m_pgDialog,
						m_tipomov._getConteudo().Codigo,m_armazem._getConteudo().Codigo,
						m_cliente._getConteudo().Codigo,edatData.e_getDataAMD());
				wsAbertos.setmOnSelDocAbertoListener(new WeFatLine_FaturaCli0_GetDocsAbertos.onSelDocAberto() {
					
					@Override
					public void onSelDoc(String tipo, String armazem, String terceiro, String data) {
						// The listener delivers (type, warehouse, party, date); they are reordered
						// here into StartValida's (type, client, date, warehouse).
						StartValida(tipo, terceiro, data, armazem);
						
					}
				});
				wsAbertos.execute();
				
			}
		});
  		
  		butFechar=(EBotao)findViewById(R.id.frmfaturacli0_butFechar);
  		butFechar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (EProgressDialog.E_IsShown()) return; 
				
				finish();
				
				
			}
		});
  		
  		
  		// When MostraCliDiverso is 1 the client field starts with the CliDiversos code; the
  		// start-up task that runs next can still overwrite it with its own client value.
  		if (MainMod.config_UtilConfGeral.MostraCliDiverso==1){
			String clidiv=MainMod.config_ParamGeral.CliDiversos;
			m_cliente._setConteudo(clidiv);
		}
  		
	    // Started last, so the widgets it disables and fills are already initialised.
	    WeFatLine_FaturaCli0_Ini ws = new WeFatLine_FaturaCli0_Ini(this.m_ctx);
  	    ws.execute();
  	    
	 }
        
    /**
     * Builds the Intent that opens this screen with an empty extras bundle, so callers pass no
     * parameters.
     */
    public static Intent GetBaseIntent(Context p_ctx){
    	
		Intent intent = new Intent(p_ctx, frmFaturaCli0.class);
		
		Bundle extras = new Bundle();
		intent.putExtras(extras);
    	
    	return intent;
    	
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
	
		
    	super.onActivityResult(requestCode, resultCode, resultData);
    	
    	String p_tipoFAC="";
    	String p_numeroFAC="";
    	String p_tipoREC="";
    	String p_numeroREC="";
    	String p_data="";
    	String p_cliente="";
    	double p_totaldoc=0;
    	
    	 // Retornos 
		
		if (requestCode==MainMod.FRMFATURACLI1 && resultData!=null || requestCode==MainMod.FRMEINVOICE && resultData!=null){
			
			Bundle extras = resultData.getExtras();
			
			if (extras!=null){
				
				// Each key is read only when present, so a missing key leaves the empty-string
				// default above.
				if (extras.containsKey("Tipo_FAC")){
					p_tipoFAC=extras.getString("Tipo_FAC");
				}
				
				if (extras.containsKey("Numero_FAC")){
					p_numeroFAC=extras.getString("Numero_FAC");
				}
				
				if (extras.containsKey("Cliente")){
					p_cliente=extras.getString("Cliente");
				}
				
				if (extras.containsKey("Tipo_REC")){
					p_tipoREC=extras.getString("Tipo_REC");
				}
				
				if (extras.containsKey("Numero_REC")){
					p_numeroREC=extras.getString("Numero_REC");
				}
				
				if (extras.containsKey("Data")){
					p_data=extras.getString("Data");
				}
				
				// A result without the EINVOICE key triggers a look at the closing database's
				// Tem_eInvoice flag; a result carrying the key goes straight to the print checks.
				if (!extras.containsKey("EINVOICE")){
					
					// Consultar se tem e-invoice
					
					int iTemEInvoice=0;
					
					// A SQLException, a null cursor or an empty table leaves iTemEInvoice at 0, so
					// the flow falls through to printing.
					try{
						
						DB_Transf  dbt= new DB_Transf(m_ctx,"Fecho_Ini.db3");
						dbt.open();
						
						Cursor cur;	
			  			cur = dbt.rawQuery_COLLATE("Select * from FaturaCli1_Fecho ",null);
			  			
			  			if (cur != null){
			  				
			  				if (cur.moveToFirst()){
			  					
			  					iTemEInvoice=cur.getInt(cur.getColumnIndex("Tem_eInvoice"));
			  					
			  				}
			  				
			  				cur.close();
			  				
			  			}
			  			
			  			dbt.close();
						
					}catch(SQLException sqle){
					    	
					}
					
					if (iTemEInvoice==1){
						
						
						if (extras.containsKey("TotalDoc")){
							p_totaldoc=extras.getDouble("TotalDoc");
						}

						// Forwards the original result data and the invoice fields to the
						// e-invoice screen and returns without printing; that screen's reply comes
						// back to this method under FRMEINVOICE.
						Intent inteinvoice=frmEInvoice.getBaseIntent(m_ctx, resultData, p_tipoFAC, p_numeroFAC, p_data, p_cliente, p_totaldoc);
						startActivityForResult(inteinvoice,MainMod.FRMEINVOICE);
						return;

						
					}
					
					
				}
				
				String strTipodoc="";
				String strNumdoc="";
				
				
				// Invoice and receipt values are joined with ';' when a receipt exists: Tipo_FAC
				// "A" with Tipo_REC "B" gives "A;B", and Numero_FAC "12" with Numero_REC "7" gives
				// "12;7". With no receipt, only the invoice values are used.
				if (p_tipoREC.trim().length()>0){
					strTipodoc=p_tipoFAC+";"+p_tipoREC;
				}else{
					strTipodoc=p_tipoFAC; 
				}
			
				if (p_numeroREC.trim().length()>0){
					strNumdoc=p_numeroFAC+";"+p_numeroREC;
				}else{
					strNumdoc=p_numeroFAC; 
				}
				
				
				// Print checks for module "FC" run only when type, number, date and client are all
				// non-blank; otherwise the result is dropped without any message.
				if (strTipodoc.trim().length()>0 && strNumdoc.trim().length()>0 && p_data.trim().length() > 0 && p_cliente.trim().length() > 0){
				
					VerificacoesImpressao vpi = new VerificacoesImpressao(m_ctx,"FC",strTipodoc,strNumdoc,p_data,p_cliente,true, false);
					vpi.execute();
				
				}
				
			}
			
		}
		
		
    }
    
    /**
     * Runs FaturaCli_Valida in mode "F" on the given codes. On success its listener opens the
     * invoice-lines screen with the validated type and client objects, the date, and the warehouse
     * currently held by m_armazem, and awaits a result under FRMFATURACLI1.
     */
    private void StartValida(final String tipomov, final String cliente, final String data, final String armazem){
    	
    	FaturaCli_Valida valida = new FaturaCli_Valida();
    	
    	valida.setmOnFacturaCliValidaListener(new FaturaCli_Valida.onFacturaCliValida() {
			
			@Override
			public void onValida(TBL_TabTipoMov tipo, TBL_Clientes cliente, String data) {
				
				Intent intent = frmFaturaCli1.GetBaseIntent(m_ctx, cliente,tipo,data,m_armazem._getConteudo());
		        
				startActivityForResult(intent, MainMod.FRMFATURACLI1);
				
				
			}
		} );
    	
    	valida.Valida(m_ctx, "F", tipomov, armazem, cliente, data);
    	
    	
    	
    }
    
    
    /**
     * Background task that calls the web service with the file name FaturaCli0_Ini.db3, then reads
     * a local database of that same name on the UI thread to apply its settings to the form.
     */
    private class WeFatLine_FaturaCli0_Ini extends EAsyncTask<Void, Void, RetDiversos>{

    	Context mctx;
        String  mtipo="";
        String  marmazem="";
        String  mcliente="";
        String  mdata="";
    	
    	public WeFatLine_FaturaCli0_Ini(Context p_ctx) {
    		this.mctx=p_ctx;
    		
    	
    	}
		
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Stores the dialog in the activity's m_pgDialog, which keeps the buttons inert until
            // onPostExecute dismisses it.
            m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Carregando dados","Aguarde por favor...");
            
    	}
		
		@Override
		protected RetDiversos doInBackground(Void... params) {

			RetDiversos resp=null;
			
			String strServerPathFile="FaturaCli0_Ini.db3";
			
			// Any exception is turned into a failed RetDiversos carrying its message, so the error
			// is reported through the same alert path as a service failure.
			try{
				
				ServiceConnect conn = new ServiceConnect(frmFaturaCli0.this,m_ctx,MainMod.WS_Service_ServerAddress);
				resp=conn.WeFatLine_FaturaCli0_Ini(strServerPathFile);
				
			}catch(Exception e1){
				
				// o erro não vem tratado !!!
				
				resp=new RetDiversos();
				resp.boolResult=false;
				resp.strResult=e1.getMessage().toString();
				
			}
	    	
	    	
			return resp;
		}

        @Override
        protected void onPostExecute(RetDiversos result) {
            super.onPostExecute(result);
            
            if (m_pgDialog!=null){
        		m_pgDialog.e_dismiss();
        		}
            
            // On failure only the alert is shown, and the form keeps the values set in onCreate.
            if (!(result.boolResult)){
            	
            	new EAlert(m_ctx).e_ShowInfoAlert("Atenção", result.strResult + ".", "Ok", null);
            	
            }else{
            	
            	// Ver se existe sugestão
            	DB_Transf dbt= new DB_Transf(m_ctx,"FaturaCli0_Ini.db3");
	        	dbt.open();
				
				Cursor cur;	
	  			cur = dbt.rawQuery_COLLATE("Select * from FaturaCli0Ini ",null);
	  			
	  			if (cur != null){
	  				
	  				// Only the first FaturaCli0Ini row counts. An _Enabled flag of 0 locks that
	  				// field and any other value leaves it as it is, so this block never re-enables
	  				// a field.
	  				if (cur.moveToFirst()){
	  				
		  				int dataEnabled=cur.getInt(cur.getColumnIndex("Data_Enabled"));
		  				int armazemEnabled=cur.getInt(cur.getColumnIndex("Armazem_Enabled"));
		  				int clienteEnabled=cur.getInt(cur.getColumnIndex("Cliente_Enabled"));
		  				int tipomovEnabled=cur.getInt(cur.getColumnIndex("TipoMov_Enabled"));
		  			
		  				if (dataEnabled==0){
		  					edatData.setEnabled(false);
		  				}
		  				
		  				if (armazemEnabled==0){
		  					m_armazem.setEnabled(false);
		  				}
		  				
		  				if (clienteEnabled==0){
		  					m_cliente.setEnabled(false);
		  				}
		  				
		  				if (tipomovEnabled==0){
		  					m_tipomov.setEnabled(false);
		  				}
		  				
		  				
		  				String dataValue=cur.getString(cur.getColumnIndex("Data_Value"));
		  				String armazemValue=cur.getString(cur.getColumnIndex("Armazem_Value"));
		  				String clienteValue=cur.getString(cur.getColumnIndex("Cliente_Value"));
		  				String tipomovValue=cur.getString(cur.getColumnIndex("TipoMov_Value"));
		  				
		  				
		  				// A NULL column leaves the field's current value; a non-null one replaces
		  				// it, including the date and client set in onCreate.
		  				if (dataValue!=null){
		  					edatData.e_setDataAMD(dataValue);
		  				}
		  				
		  				if (armazemValue!=null){
		  					m_armazem._setConteudo(armazemValue);
		  				}
		  				
		  				if (clienteValue!=null){
		  					m_cliente._setConteudo(clienteValue);
		  				}
		  				
		  				if (tipomovValue!=null){
		  					m_tipomov._setConteudo(tipomovValue);
		  				}
		  				
		  			
	  			}
		  			
		  			cur.close();
	  			
	  			}
	  			
	  			// ver se existe msgs de erro.
	  			cur = dbt.rawQuery_COLLATE("Select * from MsgErro ",null);
	  			
	  			if (cur != null){
	  				
	  				// Each MsgErro row opens its own alert, so several rows produce several
	  				// alerts.
	  				while (cur.moveToNext()) {

	  					String smsg=cur.getString(cur.getColumnIndex("Msg"));
	  					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", smsg + ".", "Ok", null);
	          			
	  					}
	  				
	  				cur.close();
	  				
	  			}
	  			
	  			dbt.close();
            	
            	
            }
            
            
        }
		
    	
    }
    
    
}
