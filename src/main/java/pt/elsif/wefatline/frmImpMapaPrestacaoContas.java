/*
 * Builds a seller's account-settlement report from a date range and three client filters (group,
 * family, subfamily), then either shows it in a preview screen or prints it. The View and Print
 * buttons each check access and start getDadosPrestaContas. Its constructor copies the widget
 * values, its background step calls the web service to fill a local database, and it then reads
 * that database into a CPrestacaoContas aggregate. When it finishes, it opens the preview or goes
 * through Imprime0 and Imprime1 to print. The aggregate, the PDF file name and the progress dialog
 * are fields written by the task and read afterwards by the print path, so printing relies on a
 * finished task run.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpMapaPrestacaoContas extends EActivity {
	/**
	 * Local database file that the web service call fills and the task then reads; the same name
	 * goes to the print routine and to the preview activity.
	 */
	private final static String mLocalDBName = "PrestaContas.db3";

	Context m_ctx;
	EProgressDialog m_pgDialog;
	private boolean bigscr = false;
	
	EBotao butVer;
	EBotao butImprimir;
	EBotao butFechar;
	
	Edata edatDataInicial;
	Edata edatDataFinal;
	CTabPesqDefaultNew pesqGrupoCli;
	CTabPesqDefaultNew pesqFamCli;
	CTabPesqDefaultNew pesqSubFamCli;
	
	/**
	 * Aggregate rebuilt by each task run in doInBackground; Imprime1 prints from it and
	 * onPostExecute hands it to the preview.
	 */
	private CPrestacaoContas mcpc;
	/**
	 * Taken from the first DocPDF row when the PDF branch of doInBackground runs; Imprime1 passes
	 * it on to another app.
	 */
	private String mPdfFileName = "";
	
	ListViewManager lvwPrinters;
	ECheckBox chkDirectoImpressora;
	ECheckBox chkVerDocUtil;

	/**
	 * Explicit intent with an empty extras bundle, since this screen takes no input parameters.
	 */
	public static Intent GetBaseIntent(Context ctx) {
		Intent intent = new Intent(ctx, frmImpMapaPrestacaoContas.class);// this
																			// e
																			// a
																			// activity
																			// actual
		Bundle bundleFrm = new Bundle();
		intent.putExtras(bundleFrm);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_ctx = this;
		setTitle("Mapa de Prestação de Contas do Vendedor");

		setContentView(R.layout.frm_imp_mapaprestacaocontas);
		MainMod.Aplica_Gradientes_Activity(this, R.id.base_rellayout, true);
		
		getIntent().getExtras();
		
		butVer = (EBotao) findViewById(R.id.butVer);
		butVer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A denied access check shows an alert and returns before any task is created.
				if (!MainMod.CheckAcesso("frmPrestCont", "Prestação de Contas", "butVer")) {
					EAlert alert = new EAlert(m_ctx);
					alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
					return;
				}
				
				// true selects preview mode: tables are always filled and direct printing is
				// switched off.
				getDadosPrestaContas gdpc = new getDadosPrestaContas(true);
				gdpc.execute();
			}
		});
		
		butImprimir = (EBotao) findViewById(R.id.butImprimir);
		butImprimir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MainMod.CheckAcesso("frmPrestCont", "Prestação de Contas", "butImprimir")) {
					EAlert alert = new EAlert(m_ctx);
					alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
					return;
				}
				
				// false selects print mode; onPostExecute then goes to Imprime0 instead of the
				// preview.
				getDadosPrestaContas gdpc = new getDadosPrestaContas(false);
				gdpc.execute();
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
		
		pesqGrupoCli = (CTabPesqDefaultNew) findViewById(R.id.pesqGrupoCli);
		pesqGrupoCli._Init(m_ctx, "TabGrupoCli", "Grupos", false, false, false);
		pesqGrupoCli._setAdditionalAndSQL(Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "Grupo", "TabGrupoCli", "Codigo"));
		pesqGrupoCli._SetInicialText("Todos os Grupos - Clique para selecionar");

		pesqFamCli = (CTabPesqDefaultNew) findViewById(R.id.pesqFamCli);
		pesqFamCli._Init(m_ctx, "TabFamCli", "Famílias", false, false, false);
		pesqFamCli._setAdditionalAndSQL(Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "Familia", "TabFamCli", "Codigo"));
		pesqFamCli._SetInicialText("Todas as Famílias - Clique para selecionar");
		
		pesqSubFamCli = (CTabPesqDefaultNew) findViewById(R.id.pesqSubFamCli);
		pesqSubFamCli._Init(m_ctx, "TabSubFamCli", "Subfamílias", false, false, false);
		pesqSubFamCli._setAdditionalAndSQL(Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "SubFamilia", "TabSubFamCli", "Codigo"));
		pesqSubFamCli._SetInicialText("Todas as Subfamílias - Clique para selecionar");
		
		// Both dates start at today, so the first query covers a single day.
		edatDataInicial.e_setDataNow();
		edatDataFinal.e_setDataNow();
		
		lvwPrinters = (ListViewManager) findViewById(R.id.lvwPrinters);
		chkDirectoImpressora = (ECheckBox) findViewById(R.id.chkDirectoImpressora);
		chkVerDocUtil = (ECheckBox) findViewById(R.id.chkVerDocUtil);

		// The printer list is loaded only for the PDF printer model; otherwise it stays empty and
		// the task sends an empty printername.
		if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
			GetPrinters pr = new GetPrinters(m_pgDialog, m_ctx, lvwPrinters, chkDirectoImpressora);
			pr.execute();
		}
	}

	/**
	 * Picks the output in three cases. With the PDF model it goes straight to PDF. With another
	 * model and config_PodeGerarPDF equal to 1, it asks the user to choose. In every other case it
	 * uses the Bluetooth printer. For example, a non-PDF model with the setting at 0 reaches the
	 * last call with createPDF false.
	 */
	private void Imprime0(final boolean directToPrinter, final String dataini, final String datafim, final String grupo, final String familia, final String subfamilia, boolean soMovsUtil) {
		if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
			Imprime1(true, directToPrinter, dataini, datafim, grupo, familia, subfamilia, soMovsUtil);
			return;
		}

		if (MainMod.config_PrinterModel != BluetoothPrinter.modPDFDocument && MainMod.config_PodeGerarPDF == 1) {
			EAlert alert = new EAlert(m_ctx);
			alert.setOnClicouListener(new EAlert.onClicouListener() {
				@Override
				public void Clicou(Context activity, int resposta, String tag, String cmdClick, String notes, Object obj) {
					// Only resposta 0 leads to output; tag holds the key from lst, where "1" is
					// the device printer and any other key means PDF.
					if (resposta == 0) {
						if (tag.equals("1")) {
							Imprime1(false, directToPrinter, dataini, datafim, grupo, familia, subfamilia, soMovsUtil);

						} else {
							Imprime1(true, directToPrinter, dataini, datafim, grupo, familia, subfamilia, soMovsUtil);
						}
					}
				}
			});

			// Entries are "key:label;" pairs, and "1" is passed so the device printer is
			// preselected.
			String lst = "1:" + MainMod.getPrinterNameAbrev() + ";2:Documento PDF;";
			alert.e_ShowSingleSelDialog("Impressora a utilizar", "Selecionar", "Cancelar", lst, "1", null);

			return;
		}

		Imprime1(false, directToPrinter,dataini, datafim, grupo, familia, subfamilia, soMovsUtil);
	}

	/**
	 * When createPDF is false, it needs Bluetooth enabled and prints mcpc through ImprimeDocs;
	 * otherwise TostaBluetooth handles the disabled case. When createPDF is true, the PDF was
	 * already written by the task. It is only handed to another app if directToPrinter is false,
	 * because the printer name and flag were already sent with the service call.
	 */
	private void Imprime1(final boolean createPDF, final boolean directToPrinter, final String dataini, final String datafim, final String grupo, final String familia, final String subfamilia, boolean soMovsUtil) {
		if (createPDF == false) {
			if (Funcoes.CheckBluetoothEnabled(((Activity) m_ctx))) {

				final ImprimeDocs imp = new ImprimeDocs(m_ctx, m_pgDialog);
				imp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
					@Override
					public void onImprimiu(String txt) {
						// The progress dialog passed to ImprimeDocs is dismissed here once
						// printing reports back.
						if (m_pgDialog != null) {
							m_pgDialog.e_dismiss();
						}

					}
				});
				imp.ImprimePrestacaoContas(mLocalDBName, mcpc, dataini, datafim, grupo, familia, subfamilia, soMovsUtil);
				return;
			} 

			Funcoes.TostaBluetooth(m_ctx, m_pgDialog);
			return;
		}

		if (directToPrinter == false) {
			Funcoes.void_SendPDF2App(((Activity) m_ctx), mPdfFileName);
		}
	}

	/**
	 * Runs on the UI thread at construction and copies every widget value it needs, so
	 * doInBackground reads only these fields and the shared activity fields.
	 */
	private class getDadosPrestaContas extends EAsyncTask<Void, Void, RetDiversos> {
		private String dataini = "";
		private String datafim = "";
		private boolean createPDF = false;
		private boolean fillTables = false;
		private String printername = "";
		private boolean directToPrinter = false;
		private boolean ecran;
		private String grupo = "";
		private String familia = "";
		private String subfamilia = "";
		private boolean soMovsUtil;
		
		/**
		 * Worked flags: for preview, fillTables is true. If the model is not PDF and
		 * config_PodeGerarPDF is not 1, only fillTables is set. Otherwise createPDF is set, and
		 * fillTables is added when the setting is 1. So a non-PDF model with the setting at 1 in
		 * print mode gets both, which lets Imprime0 offer either output.
		 */
		public getDadosPrestaContas(boolean for_ecran){
			ecran = for_ecran;
			
			if (ecran) {
				fillTables = true;
			} 
			
			if (MainMod.config_PrinterModel != BluetoothPrinter.modPDFDocument && MainMod.config_PodeGerarPDF != 1){
				fillTables = true;
			} else {
				createPDF = true;
				if (MainMod.config_PodeGerarPDF == 1){
					fillTables = true;
				}
			}
			
			soMovsUtil = chkVerDocUtil.isChecked();

			dataini = edatDataInicial.e_getDataAMD(); 
			datafim = edatDataFinal.e_getDataAMD();
			
			grupo = pesqGrupoCli._getConteudo().Codigo;
			familia = pesqFamCli._getConteudo().Codigo;
			subfamilia = pesqSubFamCli._getConteudo().Codigo;
			subfamilia = pesqSubFamCli._getConteudo().Codigo;
			
			// Preview mode clears directToPrinter whatever the checkbox says.
			directToPrinter = chkDirectoImpressora.isChecked();
			if (ecran){
				directToPrinter = false;
			}
			
			// Reads the printer name from the list only when it has rows; an empty list leaves
			// printername as "".
			if (lvwPrinters.e_getRecordCount() > 0) {
				printername = lvwPrinters.e_getStringColumnValue("PrinterName");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the shared field so that onPostExecute and the print listener in Imprime1
			// can dismiss it.
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(m_ctx, true, "Recolhendo informação", "Aguarde por favor...");
			// Saves the checkbox state as an int setting under the key "chkVerDocUtil".
			Funcoes.void_SaveSetting_Int(m_ctx,"chkVerDocUtil", Funcoes.int_BoolToInt(chkVerDocUtil.isChecked()));
		}

		@Override
		protected RetDiversos doInBackground(Void... params) {			
			RetDiversos ret;

			// The service call fills mLocalDBName and returns a success flag with a message; the
			// local tables are read only when boolResult is true.
			ServiceConnect wses = new ServiceConnect(((Activity) m_ctx), m_ctx, MainMod.WS_Service_ServerAddress);
			ret = wses.WeFatLine_GetDadosPrestaContas(mLocalDBName, createPDF, fillTables, grupo, familia, subfamilia, dataini, datafim, soMovsUtil, printername, directToPrinter);
			if (ret.boolResult) {
				DB_Transf DBTrans = new DB_Transf(m_ctx, mLocalDBName);
				Cursor SQLCursor = null;
				try {
					DBTrans.open();
					
					// Same condition that set createPDF in the constructor. Only the first DocPDF
					// row is used; with no row, an empty byte array is written under the current
					// mPdfFileName.
					if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument || MainMod.config_PodeGerarPDF == 1) {
						byte[] mybytearray = new byte[0];
						
						Cursor cResFile = DBTrans.rawQuery_COLLATE("Select  * from DocPDF", null);		
						try {
							if (cResFile.moveToNext()){
								mPdfFileName = cResFile.getString(cResFile.getColumnIndex("FileName"));
								mybytearray = cResFile.getBlob(cResFile.getColumnIndex("File"));
							}
						} finally {
							cResFile.close();
						}
						
						Funcoes.ByteArrayToFile(m_ctx, mybytearray, mPdfFileName);
					}
					
					// A fresh aggregate for each run keeps totals from piling up across clicks.
					mcpc = new CPrestacaoContas();
										
					// Each MovPrestaContas row becomes its own entry, in Tipo order, with no
					// merging.
					SQLCursor = DBTrans.rawQuery_COLLATE("Select * from MovPrestaContas Order By Tipo", null);
					while (SQLCursor.moveToNext()) {
						CPrestacaoContas.CTotTiposMov ttm = mcpc.new CTotTiposMov();
						ttm.TipoMov = SQLCursor.getString(SQLCursor.getColumnIndex("Tipo"));
						ttm.TipoMovDesc = SQLCursor.getString(SQLCursor.getColumnIndex("Descricao"));
						ttm.Contagem = SQLCursor.getInt(SQLCursor.getColumnIndex("Contagem"));
						ttm.Afecta = SQLCursor.getString(SQLCursor.getColumnIndex("Afecta"));
						ttm.Modulo = SQLCursor.getString(SQLCursor.getColumnIndex("Modulo"));
						ttm.TotalMov = SQLCursor.getDouble(SQLCursor.getColumnIndex("TotalMov"));
						mcpc.TotaisTipoMov.add(ttm);
					}
					SQLCursor.close();
		
					SQLCursor = DBTrans.rawQuery_COLLATE("Select * from ContagensClientes ",null); 
					// Only the first ContagensClientes row is read, giving four entries in a fixed
					// order; with no row, TotaisClientes stays empty.
					if ( SQLCursor.moveToNext() ) 
					{
						CPrestacaoContas.CCountClientes ecc = mcpc.new CCountClientes();
						ecc.Chave = "TotCli";
						// One printer model gets a shorter label for the total count.
						if (MainMod.config_PrinterModel == BluetoothPrinter.modSunmiV2){
							ecc.ItemDesc = "Nº Tot. de Clientes";	
						} else {
							ecc.ItemDesc = "Nº Total de Clientes";
						}
						
						ecc.ItemDescAbrev = "Nº de Cli.";
						ecc.Count = SQLCursor.getInt(SQLCursor.getColumnIndex("TotClientes"));
						mcpc.TotaisClientes.add(ecc);
						
						ecc = mcpc.new CCountClientes();
						ecc.Chave = "TotCliFiltro";
						ecc.ItemDesc = "Nº de Clientes do Filtro";
						ecc.ItemDescAbrev = "Nº Cli. do Filtro";
						ecc.Count = SQLCursor.getInt(SQLCursor.getColumnIndex("TotClientesFiltro"));
						mcpc.TotaisClientes.add(ecc);
						
						ecc = mcpc.new CCountClientes();
						ecc.Chave = "TotCliMovCli";
						ecc.ItemDesc = "Nº de Clientes com Documentos Emitidos";
						ecc.ItemDescAbrev = "Nº Cli. c/ Doc. Emi";
						ecc.Count = SQLCursor.getInt(SQLCursor.getColumnIndex("TotCliMovCli"));
						mcpc.TotaisClientes.add(ecc);
						
						ecc = mcpc.new CCountClientes();
						ecc.Chave = "TotCliMovEnc";
						ecc.ItemDesc = "Nº de Clientes com Encomendas Efetuadas";
						ecc.ItemDescAbrev = "Nº Cli. c/ Enc. Efet.";
						ecc.Count = SQLCursor.getInt(SQLCursor.getColumnIndex("TotCliMovEnc"));
						mcpc.TotaisClientes.add(ecc);
					} 
					SQLCursor.close();
					
					// Rows are merged per TabIva code, with each row signed by Afecta: S+, D+ and
					// C- add, S-, D- and C+ subtract, NA adds nothing, and any other code adds.
					// For example, Incidencia 100 with S+ plus 30 with C+ for the same code gives
					// 70.
					SQLCursor = DBTrans.rawQuery_COLLATE("Select * from ResIva Order By TaxIva, TabIva", null);
					while (SQLCursor.moveToNext()) { 
						CPrestacaoContas.CResIva dr_iva;
						int sinal = 1;
						
						String codigo_iva = SQLCursor.getString(SQLCursor.getColumnIndex("TabIva"));
						String afecta = SQLCursor.getString(SQLCursor.getColumnIndex("Afecta"));
						
						if (afecta.equals("S+") || afecta.equals("D+") || afecta.equals("C-")) {
							sinal = 1;
						} else if (afecta.equals("S-") || afecta.equals("D-") || afecta.equals("C+")) {
							sinal = -1;
						} else if (afecta.equals("NA")) {
							sinal = 0;
						}
				
						// The first row for a code sets the description and rate; later rows for
						// it only add amounts.
						if ( mcpc.TotaisIva.containsKey(codigo_iva)){
							dr_iva = mcpc.TotaisIva.get(codigo_iva);
						} else {
							dr_iva = mcpc.new CResIva();
							dr_iva.Codigo = codigo_iva;
							dr_iva.Descricao = SQLCursor.getString(SQLCursor.getColumnIndex("TabIvaDesc"));
							dr_iva.Taxa = SQLCursor.getDouble(SQLCursor.getColumnIndex("TaxIva"));
							mcpc.TotaisIva.put(codigo_iva, dr_iva);
						}
						
						dr_iva.Incidencia = dr_iva.Incidencia + SQLCursor.getDouble(SQLCursor.getColumnIndex("Incidencia")) * sinal;
						dr_iva.Desconto = dr_iva.Desconto + SQLCursor.getDouble(SQLCursor.getColumnIndex("Desconto")) * sinal;
						dr_iva.Valor = dr_iva.Valor + SQLCursor.getDouble(SQLCursor.getColumnIndex("ValIva")) * sinal;
					}
					SQLCursor.close();
					
					// Two-level grouping, first by product code and then by movement type; each
					// row adds its values to that pair without any sign.
					SQLCursor = DBTrans.rawQuery_COLLATE("Select * from ResPro Order By Codigo ", null); 
					while ( SQLCursor.moveToNext() ) {	
						CPrestacaoContas.CResProd dr_prod;
						CPrestacaoContas.CResProdTipoMov dr_tipomov;
						
						String codigo_prod = SQLCursor.getString(SQLCursor.getColumnIndex("Codigo"));
						
						if ( mcpc.TotaisProd.containsKey(codigo_prod)){
							dr_prod = mcpc.TotaisProd.get(codigo_prod);
						} else {
							dr_prod = mcpc.new CResProd();
							dr_prod.Codigo = codigo_prod;
							dr_prod.Descricao = SQLCursor.getString(SQLCursor.getColumnIndex("Descricao"));
							mcpc.TotaisProd.put(codigo_prod, dr_prod);
						}

						String tipo = SQLCursor.getString(SQLCursor.getColumnIndex("Tipo"));
						
						if (dr_prod.TiposMov.containsKey(tipo)){
							dr_tipomov = dr_prod.TiposMov.get(tipo);
						} else {
							dr_tipomov = mcpc.new CResProdTipoMov();
							dr_tipomov.Codigo = tipo;
							dr_tipomov.Descricao = SQLCursor.getString(SQLCursor.getColumnIndex("TipoDesc"));
							dr_prod.TiposMov.put(tipo, dr_tipomov);
						}
						
						dr_tipomov.ValorIliq = dr_tipomov.ValorIliq + SQLCursor.getDouble(SQLCursor.getColumnIndex("ValorIliq"));
						dr_tipomov.TotalDesc = dr_tipomov.TotalDesc + SQLCursor.getDouble(SQLCursor.getColumnIndex("TotalDesconto"));
						dr_tipomov.ValIva = dr_tipomov.ValIva + SQLCursor.getDouble(SQLCursor.getColumnIndex("ValorIva"));
						// Each row adds ValorIliq - TotalDesconto + ValorIva to Tot; for example,
						// 100 - 10 + 23 adds 113.
						dr_tipomov.Tot = dr_tipomov.Tot + SQLCursor.getDouble(SQLCursor.getColumnIndex("ValorIliq")) - SQLCursor.getDouble(SQLCursor.getColumnIndex("TotalDesconto")) + SQLCursor.getDouble(SQLCursor.getColumnIndex("ValorIva"));
					}
					SQLCursor.close();
					
					// Grouped by PagaComo. P codes change only Pag, R codes only Rec, and S codes
					// change both. For example, 50 with P+ then 20 with S- gives Pag 30 and Rec
					// -20; any other Afecta only creates the entry.
					SQLCursor = DBTrans.rawQuery_COLLATE("Select * from ResCaixa  Order By PagaComo", null);
					while ( SQLCursor.moveToNext() ) {
						CPrestacaoContas.CResPagaComo cpagcom;
						
						String codigo = SQLCursor.getString(SQLCursor.getColumnIndex("PagaComo"));
						
						if (mcpc.TotaisPagaComo.containsKey(codigo)){
							cpagcom = mcpc.TotaisPagaComo.get(codigo);
						} else {
							cpagcom = mcpc.new CResPagaComo();
							cpagcom.Codigo = codigo;
							cpagcom.Descricao = SQLCursor.getString(SQLCursor.getColumnIndex("Descricao"));
							mcpc.TotaisPagaComo.put(codigo, cpagcom);
						}
						
						String afecta = SQLCursor.getString(SQLCursor.getColumnIndex("Afecta"));
						double valorTotal = SQLCursor.getDouble(SQLCursor.getColumnIndex("ValorTotal"));
				
						if (afecta.equals("P+")) {
							cpagcom.Pag = cpagcom.Pag + valorTotal;
						} else if (afecta.equals("P-")) {
							cpagcom.Pag = cpagcom.Pag - valorTotal;
						} else if (afecta.equals("R+")) {
							cpagcom.Rec = cpagcom.Rec + valorTotal;
						} else if (afecta.equals("R-")) {
							cpagcom.Rec = cpagcom.Rec - valorTotal;
						} else if (afecta.equals("S+")) {
							cpagcom.Pag = cpagcom.Pag + valorTotal;
							cpagcom.Rec = cpagcom.Rec + valorTotal;
						} else if (afecta.equals("S-")) {
							cpagcom.Pag = cpagcom.Pag - valorTotal;
							cpagcom.Rec = cpagcom.Rec - valorTotal;
						}
					}
					SQLCursor.close();
					
				} catch (final Exception e) {
					// Any read error turns the result into a failure carrying the exception
					// message, which onPostExecute shows.
					ret.boolResult = false;
					ret.strResult = e.getMessage();
				}  finally {
					// The database is closed on both success and failure. A SQLCursor still open at
					// an exception is closed here too.
					if (SQLCursor != null && !SQLCursor.isClosed()) {
						SQLCursor.close();
					}
					if (DBTrans.Database().isOpen()) {
						DBTrans.Database().close();
					}
				}
			}
						
			return ret;
		}

		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			if (m_pgDialog != null) {
				m_pgDialog.e_dismiss();
			}
			
			// On failure the message is shown with a trailing period, and neither the preview nor
			// printing runs.
			if (!result.boolResult) {
				EAlert alert = new EAlert(m_ctx);
				alert.e_ShowInfoAlert("Atenção", result.strResult + ".", "OK", null);
				return;
			} 
						
			// Codes come from the task's copy, but the lookup descriptions and the checkbox are
			// read from the widgets at this point.
			if (ecran){
				Intent qI = frmImpMapaPrestacaoContasPreview.GetBaseIntent(m_ctx, mcpc, mLocalDBName, dataini, datafim, grupo, pesqGrupoCli._getConteudo().Descricao, familia, pesqFamCli._getConteudo().Descricao, subfamilia, pesqSubFamCli._getConteudo().Descricao, mPdfFileName, chkVerDocUtil.isChecked());
				startActivity(qI);
			} else {
				// Printing uses the values the constructor copied, not the current widget state.
				Imprime0(directToPrinter, dataini, datafim, grupo, familia, subfamilia, soMovsUtil);
			}			
		}
	}
}
