/*
 * Screen for the daily movement journal: the user picks a start and end date and a movement type,
 * then either previews or prints the result. A button click passes an access check and date
 * validation in CheckImprimir, which starts getDadosDiario. That task calls the remote service to
 * fill the local database file and, when PDF output is configured, copies the PDF stored there
 * into a file. On success it either opens the preview activity or goes through Imprime0 and
 * Imprime1 to print on the configured printer or to hand the PDF to another app.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpDiarioMov extends EActivity {
	
	CTabPesqTipoMovNew pesqTipoMov;
	Edata edatDataInicial;
	Edata edatDataFinal;
	EBotao butVer;
	EBotao butImprimir;
	EBotao butFechar;
	ECheckBox chkDirectoImpressora;
	ECheckBox chkVerDocUtil;
	private ListViewManager lvwPrinters;

	Context m_ctx;
	EProgressDialog m_pgDialog;

	/**
	 * Local database file shared by the service call, the DocPDF read, the preview activity and
	 * ImprimeDocs.ImprimeDiario.
	 */
	private final String mLocalDBName = "ImpDiarioMov.db3";
	/**
	 * Written by the background task and read afterwards by the preview intent and Imprime1. It is
	 * reset to empty on every run, so an empty value means no PDF was extracted.
	 */
	private String mPdfFileName = "";

	/**
	 * The bundle added here is empty, so the intent carries no extras.
	 */
	public static Intent GetBaseIntent(Context ctx){
		Intent i = new Intent(ctx, frmImpDiarioMov.class);
	    Bundle b = new Bundle();
	    i.putExtras(b);
       	return i;		

	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        m_ctx = this;
        setTitle("Diário de Movimentos");
        setContentView(R.layout.frm_imp_diariomov);

        MainMod.Aplica_Gradientes_Activity(this, R.id.base_rellayout, true);

        butVer = (EBotao)findViewById(R.id.butVer);
        butVer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each button checks access for its own control name before doing any work.
				if(!MainMod.CheckAcesso("frmDiario", "Diário de Movimentos", "butVer")){
					EAlert ealt = new EAlert(m_ctx);
					ealt.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
					return;
				}
				// True means show the data on screen (preview) rather than print it.
				CheckImprimir(true);
			}
		});        

        butImprimir = (EBotao)findViewById(R.id.butImprimir);
        butImprimir.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(!MainMod.CheckAcesso("frmDiario", "Diário de Movimentos", "butImprimir")){
					EAlert ealt = new EAlert(m_ctx);
					ealt.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
					return;
				}
				CheckImprimir(false);
			}
		});        		

        butFechar = (EBotao)findViewById(R.id.butFechar);
        butFechar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});        		
        
        edatDataInicial = (Edata)findViewById(R.id.edatDataInicial);
        edatDataInicial.e_setTitle("Data Inicial");
        
        edatDataFinal = (Edata)findViewById(R.id.edatDataFinal);
        edatDataFinal.e_setTitle("Data Final");
        
        pesqTipoMov = (CTabPesqTipoMovNew)findViewById(R.id.pesqTipoMov);
        pesqTipoMov._Init(m_ctx, false, false, false);
        pesqTipoMov._SetInicialText("Todos os Tipos de Movimento");
        // SQL fragment appended to the type search so only types whose module is FC or CL are
        // offered.
        pesqTipoMov._setAdditionalAndSQL(" and (TabTipoMov.Modulo='FC' or TabTipoMov.Modulo='CL') ");
        
        edatDataInicial.e_setDataNow();
        edatDataFinal.e_setDataNow();
        
        chkDirectoImpressora = (ECheckBox)findViewById(R.id.chkDirectoImpressora);
        chkVerDocUtil = (ECheckBox)findViewById(R.id.chkVerDocUtil);

        lvwPrinters = (ListViewManager)findViewById(R.id.lvwPrinters);
        // The printer list is loaded only when PDF output is possible. Otherwise it stays empty
        // and getDadosDiario sends an empty printer name.
        if(MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument || MainMod.config_PodeGerarPDF == 1){
            // m_pgDialog is only assigned in getDadosDiario.onPreExecute, so it is still null when
            // passed here.
            GetPrinters asyncGetPrinters = new GetPrinters(m_pgDialog, m_ctx, lvwPrinters, chkDirectoImpressora);
            asyncGetPrinters.execute();
        }

        // Restores the checkbox from the value saved by onPreExecute; the default of 0 leaves it
        // unchecked.
        chkVerDocUtil.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_GetSettings(m_ctx, "chkVerDocUtil", 0)));
	}
	
	private void CheckImprimir(boolean ecran){
		
		// An empty yyyymmdd string means no date was entered.
		if(edatDataInicial.e_getDataAMD().trim().length() == 0){
			EAlert ealt = new EAlert(m_ctx);
			ealt.e_ShowInfoAlert("Atenção", "Não pode imprimir sem indicar a data inicial!", "Ok", null);
			return;
		}		
		
		if(edatDataFinal.e_getDataAMD().trim().length() == 0){
			EAlert ealt = new EAlert(m_ctx);
			ealt.e_ShowInfoAlert("Atenção", "Não pode imprimir sem indicar a data final!", "Ok", null);
			return;
		}

		getDadosDiario b = new getDadosDiario(ecran);
		b.execute();		
	}
	
	/**
	 * The constructor runs on the UI thread and copies every widget value into fields, so
	 * doInBackground reads no views.
	 */
	private class getDadosDiario extends EAsyncTask<Void, Void, RetDiversos>{
		
		private boolean ecran;
		private String dataini = "";
		private String datafim = "";
		private boolean createPDF = false;
		private boolean fillTables = false;
		private String printername = "";
		private boolean directToPrinter = false;
		private String tipo = "";
		private String tipoDesc = "";		
		private boolean soMovsUtil;
		
		public getDadosDiario(boolean ecran){
			this.ecran = ecran;
			// Example flags: a preview always fills tables. Printing with the PDF model and
			// PodeGerarPDF not 1 gives createPDF true and fillTables false. Printing without PDF
			// support gives createPDF false and fillTables true.
			if(ecran)
				this.fillTables = true;
			
			if(MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument || MainMod.config_PodeGerarPDF == 1){
				this.createPDF = true;
				if(MainMod.config_PodeGerarPDF == 1)
					this.fillTables = true;
			}else{
				this.fillTables = true;
			}
			
						
			this.tipo = pesqTipoMov._getConteudo().Codigo;
			this.tipoDesc = pesqTipoMov._getConteudo().Descricao;
			
			this.soMovsUtil = chkVerDocUtil.isChecked();
			
			dataini = edatDataInicial.e_getDataAMD();
			datafim = edatDataFinal.e_getDataAMD(); 
			
			this.directToPrinter = chkDirectoImpressora.isChecked();
			// A preview never sends straight to the printer, whatever the checkbox says.
			if(ecran){
				this.directToPrinter = false;
			}		
			
			// Takes PrinterName from the list's current row, and only when the list has records.
			if (lvwPrinters.e_getRecordCount() > 0)
				printername = lvwPrinters.e_getStringColumnValue("PrinterName");
		}
		
		@Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            m_pgDialog = EProgressDialog.e_CreateProgressDialog(m_ctx, true, "Recolhendo informação", "Aguarde por favor...");
            // Saves the checkbox state so the next opening of the screen restores it.
            Funcoes.void_SaveSetting_Int(m_ctx, "chkVerDocUtil", Funcoes.int_BoolToInt(chkVerDocUtil.isChecked()));
        }

		@Override
		protected RetDiversos doInBackground(Void... arg0) {
		RetDiversos ret = new ServiceConnect((Activity)m_ctx, m_ctx, MainMod.WS_Service_ServerAddress).
                WeFatLine_GetDadosDiario(mLocalDBName, createPDF, fillTables, tipo, dataini, datafim, soMovsUtil, printername, directToPrinter);
			mPdfFileName = "";
			// The PDF is extracted only when the service succeeded and PDF output is configured.
			// The same condition decides createPDF in the constructor.
			if(ret.boolResult && (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument || MainMod.config_PodeGerarPDF == 1)){				
				DB_Transf db = new DB_Transf(m_ctx, mLocalDBName);
				try{
					db.open();
					
					byte[] buffer = new byte[0]; 
					
					Cursor crs = db.rawQuery_COLLATE("Select  * from DocPDF", null);					
					try{
						// Only the first DocPDF row is read. Its FileName and File blob become
						// mPdfFileName and the bytes written to disk.
						if(crs.moveToNext()){
							mPdfFileName = crs.getString(crs.getColumnIndex("FileName"));
					 		buffer = crs.getBlob(crs.getColumnIndex("File"));
						}
					}
					finally{
						crs.close();
					}
					
					Funcoes.ByteArrayToFile(m_ctx, buffer, mPdfFileName);					
					
				}
				catch(Exception e){
					// A failure while reading or writing the PDF turns the whole result into an
					// error, which onPostExecute shows.
					ret.boolResult = false;
					ret.strResult = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				finally{
					// The database is closed here even after an exception, as long as it is still
					// open.
					if(db.Database().isOpen())
						db.Database().close();
				}
			}
			
			return ret;			
		}
		
		@Override
		protected void onPostExecute(RetDiversos ret) {
			super.onPostExecute(ret);
			if (m_pgDialog != null)
				m_pgDialog.e_dismiss();

			if(!ret.boolResult){
				String msg = ret.strResult;
				// Strips an "exp_" prefix, for example "exp_Sem dados" becomes "Sem dados.", with
				// the period added below.
				if(msg.startsWith("exp_"))
					msg = msg.substring(4);
				new EAlert(m_ctx).e_ShowInfoAlert("Atenção", msg + ".", "OK", null);
				return;
			}

			if(ecran){
				Intent intent = frmImpDiarioMovPreview.GetBaseIntent(m_ctx, mLocalDBName, dataini, datafim, tipo, tipoDesc, mPdfFileName);
				startActivity(intent);
			}else{				
                Imprime0(directToPrinter, dataini, datafim, tipo);				
            }
		}		
	}
	
    /**
     * Picks the output. A PDF printer model always goes to the PDF path. A non-PDF model that may
     * also generate PDF lets the user choose. Any other setup prints directly.
     */
    private void Imprime0(final boolean directToPrinter, final String dataini, final String datafim, final String tipo){
		if(MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument){
			Imprime1(true, directToPrinter, dataini, datafim, tipo);
		}else if(MainMod.config_PrinterModel != BluetoothPrinter.modPDFDocument && MainMod.config_PodeGerarPDF == 1){
			final EAlert ealt = new EAlert(this);
			ealt.setOnClicouListener(new EAlert.onClicouListener() {
				@Override
				public void Clicou(Context p_ctx, int p_Identific, String p_Resultado, String p_codigo, String p_zcampo, Object refObject) {
					// Only dialog identifier 0 is handled. Result "1" is the printer entry; any
					// other result takes the PDF path.
					if (p_Identific == 0)
						if (p_Resultado.equals("1"))
							Imprime1(false, directToPrinter, dataini, datafim, tipo);
						else
							Imprime1(true, directToPrinter, dataini, datafim, tipo);
				}
			});
			String str = "";
			// The options are built as "key:label;" pairs. Key 1 is the configured printer, key 2
			// is the PDF, and "1" is passed as the preselected key.
			str = "1:" + MainMod.getPrinterNameAbrev() + ";";
			str = str + "2:Documento PDF;";

			ealt.e_ShowSingleSelDialog("Impressora a utilizar", "Selecionar", "Cancelar", str, "1", null);
		}
		else{
			Imprime1(false, directToPrinter, dataini, datafim, tipo);
		}
    }
    
    /**
     * With onlyPDF false it prints from the local database through ImprimeDocs after a Bluetooth
     * check, and the listener dismisses the progress dialog when printing reports back.
     */
    private void Imprime1(boolean onlyPDF, boolean directToPrinter, final String dataini, final String datafim, final String tipo){
    	
    	if(!onlyPDF){
    		boolean ableToPrint = Funcoes.CheckBluetoothEnabled((Activity)m_ctx);
    		if(ableToPrint){
    			ImprimeDocs b = new ImprimeDocs(m_ctx, m_pgDialog);
    			b.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
					@Override
					public void onImprimiu(String p_strResult) {
						if(m_pgDialog != null)
							m_pgDialog.e_dismiss();
						
					}
				});
    			b.ImprimeDiario(mLocalDBName, dataini, datafim, tipo);
    		}else{
    			Funcoes.TostaBluetooth(m_ctx, m_pgDialog);
    		}
    	}
    	else{
    		// directToPrinter and printername were already passed to the service. The PDF is
    		// handed to another app only when directToPrinter is off and a file name was
    		// extracted.
    		if(!directToPrinter && mPdfFileName.length() > 0)
    		Funcoes.void_SendPDF2App((Activity)m_ctx, mPdfFileName);
    	}
    }	
}
