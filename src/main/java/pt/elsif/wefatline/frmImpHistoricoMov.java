/*
 * Shows a form where the user picks a client, an optional product, a date range and whether to
 * keep only the current user's movements, then checks access and runs LoadDadosHist. That task
 * calls the web service through ServiceConnect, which fills the local SQLite file named by mDbName
 * and, in PDF modes, a DocPDF table whose first row is written out as a file named in mPdfName. On
 * success the same captured values either open frmImpHistoricoMovPreview or go to
 * Imprime0/Imprime1. Those print the tables on the Bluetooth printer through ImprimeDocs or hand
 * the PDF to another app. The printer list is loaded only when PDF output is possible.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpHistoricoMov extends EActivity {

	CTabPesqProdutosNew ctabProduto;
	CTabPesqClientesNew ctabCliente;
	Edata edatDataInicial;
	Edata edatDataFinal;
	ECheckBox chkMovsUtil;
	EBotao butVer;
	EBotao butImprimir;
	EBotao butFechar;
	
	Context m_ctx;
	String m_utilizador="";
	/**
	 * Name of the local SQLite file that the service call fills; the preview list and ImprimeDocs
	 * both read from this same file.
	 */
	private String mDbName = "HistMovProCli.db3";
	/**
	 * Shared progress dialog, created in onPreExecute and dismissed in onPostExecute or when
	 * ImprimeDocs reports it has printed; it is still null when GetPrinters is started.
	 */
	private EProgressDialog mPgDial;
	ListViewManager lvwPrinters;
	ECheckBox chkDirectoImpressora;
	/**
	 * Set in doInBackground from the DocPDF row; while it is empty, Imprime1 has no PDF to send.
	 */
	private String mPdfName = "";

/**
 * Permite criar a intenção com os parâmetros iniciais<br>
 * 
 * @param ctx Contexto atual
 * @param utilizador Utilizador
 * @param cliente Cliente a pré-selecionar
 * @param produto Produto a pré-selecionar
 * @return Intenção para abrir o formulário
 */	
	public static Intent GetBaseIntent(Context ctx, String utilizador, String cliente, String produto){
		// The extra keys written here are the ones onCreate checks with containsKey, so a key
		// renamed on one side is silently ignored.
		Intent it = new Intent(ctx, frmImpHistoricoMov.class);
		
		Bundle params = new Bundle();
		params.putString("utilizador", utilizador);
		params.putString("cliente", cliente);
		params.putString("produto", produto);
		
		it.putExtras(params);
		
		return it;
	}

	@Override
	  public void onCreate(Bundle state){
	    super.onCreate(state);
	    setContentView(R.layout.frmimphistoricomov);
	    
	    MainMod.Aplica_Gradientes_Activity(this, R.id.loMain, true);
	    
	    m_ctx = this;
	    
	    Bundle mPars = getIntent().getExtras();
	    
	    butVer = (EBotao) findViewById(R.id.butVer); 
	    butVer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckAcesso("frmHistMov", "Hist. de Mov. Cliente/Produto", "butVer")){
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
					return;
				}
				SetLoadDadosHist(true);
			}
		});
	    
	    butImprimir = (EBotao) findViewById(R.id.butImprimir);
	    butImprimir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckAcesso("frmHistMov", "Hist. de Mov. Cliente/Produto", "butImprimir")){
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
					return;
				}
				SetLoadDadosHist(false);
			}
		});
	    
	    butFechar = (EBotao) findViewById(R.id.butFechar);
	    butFechar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	    
	    edatDataInicial = (Edata) findViewById(R.id.edatDataInicial);
	    edatDataInicial.e_setTitle("Data Inicial");
	    edatDataFinal = (Edata) findViewById(R.id.edatDataFinal);
	    edatDataFinal.e_setTitle("Data Final");
	    
	    ctabProduto = (CTabPesqProdutosNew) findViewById(R.id.pesqProduto);
	    ctabProduto._Init(m_ctx, true, false, (MainMod.PesqProTresNiveis == 1));
	    ctabProduto._SetInicialText("Todos os Produtos");

	    ctabCliente =  (CTabPesqClientesNew) findViewById(R.id.pesqCliente);
	    ctabCliente._Init(m_ctx, true, false, false);

	    // The start date comes from Funcoes with "I" for the current year and month; the end date
	    // defaults to today.
	    edatDataInicial.e_setDataAMD(Funcoes.string_getDataIniFimParaMovs("I", Funcoes.int_getCurrentYear(), Funcoes.int_getCurrentMonth()));
	    edatDataFinal.e_setDataNow();
	    
	    chkMovsUtil = (ECheckBox) findViewById(R.id.chkMovsUtil); 
	    chkMovsUtil.setChecked(true);
	    
	    lvwPrinters = (ListViewManager) findViewById(R.id.lvwPrinters);
	    
	    chkDirectoImpressora = (ECheckBox) findViewById(R.id.chkDirectoImpressora);
	    
	    // Only keys present in the extras change anything: cliente and produto preselect the
	    // search controls, and otherwise they keep their initial content.
	    if (mPars!=null){
	    	if (mPars.containsKey("utilizador"))
	    		m_utilizador = mPars.getString("utilizador");
	    	
	    	if (mPars.containsKey("cliente"))
	    		ctabCliente._setConteudo(mPars.getString("cliente"));

	    	if (mPars.containsKey("produto"))
	    		ctabProduto._setConteudo(mPars.getString("produto"));
	    }
	
		// Returns before loading printers unless the model is the PDF document or PDF generation
		// is allowed, so in other setups lvwPrinters stays empty and the task sends an empty
		// printer name.
		if (MainMod.config_PrinterModel!=BluetoothPrinter.modPDFDocument && MainMod.config_PodeGerarPDF!=1) return;
		
		new GetPrinters(mPgDial, m_ctx, lvwPrinters, chkDirectoImpressora).execute();
	}

	private void SetLoadDadosHist(boolean showPreview){
		if (ctabCliente._getConteudo().Codigo.trim().length()==0){
			new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não pode imprimir sem indicar o cliente!", "Ok", null);
			return;
		}

		new LoadDadosHist(showPreview).execute();
	}

	private class LoadDadosHist extends EAsyncTask<Void, Void, RetDiversos>{

		private boolean mFillTables = false;
		private boolean mCreatePDF = false; 
		private boolean mShowPreview;
		
		private String mCliente = "";
		private String mClienteDesc = "";
		private String mProduto = "";
		private String mProdutoDesc = "";
		private boolean mSoMovsUtil = false;
		private String mDataIni = "";
		private String mDataFim  = "";
		private String mPrinterName = "";
		private boolean mDirectToPrinter = false;
		
		/**
		 * All widget values are read here, on the UI thread, before execute(), so doInBackground
		 * never touches views. The tables are filled for the preview, whenever PDF generation is
		 * allowed, because the PDF is built from them, and for the Bluetooth printer, which prints
		 * them. A preview never goes straight to the server's printer.
		 */
		public LoadDadosHist(boolean showPreview){
			
			mShowPreview = showPreview;
			
			if (mShowPreview)
				mFillTables = true;
			
			// Example: a non-PDF printer with config_PodeGerarPDF 1 gives createPDF true and
			// fillTables true. The PDF model with PodeGerarPDF 0 and no preview gives createPDF
			// true and fillTables false. Any other model with PodeGerarPDF not 1 gives fillTables
			// true and createPDF false.
			if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument || MainMod.config_PodeGerarPDF==1){
				mCreatePDF = true;
				if (MainMod.config_PodeGerarPDF==1)
					mFillTables = true;
			} else
				mFillTables = true;

			mDirectToPrinter = chkDirectoImpressora.isChecked() && !mShowPreview;
			// Takes PrinterName from the list's current row; with no rows the name stays "".
			if (lvwPrinters.e_getRecordCount() > 0)
				mPrinterName = lvwPrinters.e_getStringColumnValue("PrinterName");
			
			//DADOS
			mCliente = ctabCliente._getConteudo().Codigo;
			mClienteDesc = ctabCliente._getConteudo().Descricao;
			
			mProduto = ctabProduto._getConteudo().Codigo;
			mProdutoDesc = ctabProduto._getConteudo().Descricao;
			
			mDataIni = edatDataInicial.e_getDataAMD();
			mDataFim = edatDataFinal.e_getDataAMD();
			
			mSoMovsUtil = chkMovsUtil.isChecked();
			
		}
		
	@Override
	      protected void onPreExecute(){
		      super.onPreExecute();
		      
		      mPgDial = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Aguarde por favor", "Recolhendo dados...");
		    }
		
	@Override
	protected RetDiversos doInBackground(Void... params){
		RetDiversos res = new RetDiversos();
		
		ServiceConnect scon = new ServiceConnect((Activity)m_ctx, m_ctx, MainMod.WS_Service_ServerAddress);
		
		try {
			// The service returns success in boolResult and a message in strResult; the later
			// checks use both.
			res = scon.WeFatLine_GetDadosHistMovProCli(mDbName, mCreatePDF, mFillTables, mCliente, mDataIni, mDataFim, mProduto, mSoMovsUtil, mPrinterName, mDirectToPrinter);
		
			//estamos a gerar o pdf para enviar mais tarde
			if (res.boolResult){
				// Same condition that set mCreatePDF, so the PDF is read back only when one was
				// requested.
				if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument || MainMod.config_PodeGerarPDF==1){
					DB_Transf mDb = new DB_Transf(m_ctx, mDbName);
					
					try {
						mDb.open();
						String qry = "Select  * from DocPDF";
						// If DocPDF has no row, the empty array and the current mPdfName are
						// passed to ByteArrayToFile unchanged.
						byte[] docpdf = new byte[0];

						Cursor crGr = mDb.rawQuery_COLLATE(qry, null);
						
						try {
							// Only the first row of DocPDF is read.
							if (crGr.moveToNext()){
								mPdfName = crGr.getString(crGr.getColumnIndex("FileName"));
								docpdf = crGr.getBlob(crGr.getColumnIndex("File"));
							}
						} finally {
							crGr.close();
						}
						
						Funcoes.ByteArrayToFile(m_ctx, docpdf, mPdfName);
					}catch (Exception e){
						// A failure while extracting the PDF turns the whole result into a
						// failure, so neither the preview nor printing runs.
						res.boolResult = false;
						res.strResult = e.getMessage() != null ? e.getMessage() : e.toString();
					}finally{
						// Closes the database whether or not the read succeeded.
						if (mDb.Database().isOpen())
							mDb.Database().close();
					}					
				}
			}

			
		} catch (Exception e) {
			res.boolResult = false;
			res.strResult = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		
		// Messages prefixed "exp_" mark errors even when boolResult was true; for example "exp_Sem
		// dados" becomes a failure shown as "Sem dados".
		if (res.strResult.startsWith("exp_")){
			res.boolResult = false; 
			res.strResult = res.strResult.substring(4);
		}
		return res;
		
	}
		
	@Override
	    protected void onPostExecute(RetDiversos result){
                          
			super.onPostExecute(result);
        
	        // Dismissed before printing or opening the preview, because printing may reuse the
	        // same dialog field.
	        if (mPgDial!=null)
	          mPgDial.e_dismiss();
	          
	        if (result.boolResult){
	        	
	        	// Printing and the preview use the values captured in the constructor, not
	        	// whatever the widgets show now.
	        	if (!mShowPreview)
	        		Imprime0(mDataIni, mDataFim, mCliente, mClienteDesc, mProduto);
	        	else{
	        		Intent it = frmImpHistoricoMovPreview.GetBaseIntent(m_ctx, mCliente, mClienteDesc, mProduto, mProdutoDesc, mDataIni, mDataFim, mSoMovsUtil, mPdfName, mDbName);
	        		startActivity(it);
	        	}
	          
	        }else{
	          new EAlert(m_ctx).e_ShowInfoAlert("Atenção", result.strResult, "Ok", null);
	          
	        }                   
	    }
	
	}
	
	private void Imprime0(final String dataIni, final String dataFim, final String cliente, final String clienteDesc, final String produto){
		
		// The PDF model always sends the PDF. When PDF generation is allowed, the user picks
		// option 1, the configured printer and the default, or option 2, the PDF. Otherwise it
		// prints on Bluetooth. In the dialog only iDlg 0 acts; strRet "1" prints and any other
		// value sends the PDF.
		if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument){
			Imprime1(true, dataIni, dataFim, cliente, clienteDesc, produto);
		}else
		if (MainMod.config_PrinterModel!=BluetoothPrinter.modPDFDocument && MainMod.config_PodeGerarPDF==1){
			EAlert mAl = new EAlert(m_ctx);
			
			mAl.setOnClicouListener(new EAlert.onClicouListener() {
				@Override
				public void Clicou(Context ctx, int iDlg, String strRet, String strRetDescr, String strTitleRet, Object extrasRet) {
					if (iDlg==0){
						if (strRet.equals("1"))
							Imprime1(false, dataIni, dataFim, cliente, clienteDesc, produto);
						else
							Imprime1(true, dataIni, dataFim, cliente, clienteDesc, produto);
					}
				}
			});

			mAl.e_ShowSingleSelDialog("Impressora a utilizar",
					  "Selecionar",
					  "Cancelar", 
					  "1:" + MainMod.getPrinterNameAbrev() + ";" +
					   "2:Documento PDF;", "1", null);
		}else
			Imprime1(false, dataIni, dataFim, cliente, clienteDesc, produto);
		
	}
	
	private void Imprime1(boolean pdf, String dataIni, String dataFim, String cliente, String clienteDesc, String produto){
		
		if (!pdf){
			// With Bluetooth off the user is told through TostaBluetooth and nothing is printed.
			if (!Funcoes.CheckBluetoothEnabled((Activity)m_ctx)){
				Funcoes.TostaBluetooth(m_ctx, mPgDial);
				return;
			}
			
			ImprimeDocs imp = new ImprimeDocs(m_ctx, mPgDial);
			imp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
				
				@Override
				public void onImprimiu(String mensagem) {
					if (mPgDial!=null)
						mPgDial.e_dismiss();
				}
			});
			// Prints from the tables LoadDadosHist filled in mDbName, with the same filter values.
			imp.ImprimeHistoricoProCli(mDbName, dataIni, dataFim, cliente, clienteDesc, produto);
		}else{
			//Enviar PDF
			if (!chkDirectoImpressora.isChecked()){
				if (mPdfName.length()>0)
				Funcoes.void_SendPDF2App((Activity)m_ctx, mPdfName);
			}
		}
		
	}
	
}
