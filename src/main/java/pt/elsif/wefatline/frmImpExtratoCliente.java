/*
 * Builds a customer account statement for a chosen customer and date range, then shows it on a
 * preview screen or prints it. Ver and Imprimir both check access and call CheckImprimir, which
 * validates the inputs, saves two checkbox settings and starts getDadosExtracto. That task asks
 * the web service to fill the local database mLocalDBName and, when PDF output is configured,
 * copies the DocPDF row to a file named in mPdfFileName. On success it opens
 * frmImpExtratoClientePreview or goes through Imprime0 and Imprime1, which pick Bluetooth printing
 * or sending the PDF to another app. The task creates m_pgDialog, and both the task and the print
 * path dismiss it.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpExtratoCliente extends EActivity {

	Context m_ctx;
	/**
	 * Null until the first getDadosExtracto runs, so GetPrinters in onCreate receives null.
	 */
	EProgressDialog m_pgDialog;
	String m_utilizador;	
	CTabPesqClientesNew pesqCliente;
	ECheckBox	chkImpSaldoPeriodo, 
				chkExcluirVendasPronto, 
				chkDirectoImpressora;
	Edata edatDataInicial, edatDataFinal;
	EBotao butImprimir, butVer, butFechar;
	/**
	 * Local database the service fills; the same name is passed to the preview screen and to
	 * ImprimeDocs, so all of them read the same tables.
	 */
	private String mLocalDBName = "ImpExtracto.db3";
	/**
	 * Set on the background thread when DocPDF is read and used later on the UI thread by the
	 * preview intent and by void_SendPDF2App.
	 */
	private String mPdfFileName = "";
	private ListViewManager lvwPrinters;
	
	/**
	 * Callers open this screen with this intent; the "utilizador" extra is read back in onCreate.
	 */
	public static Intent GetBaseIntent(Context ctx, String utilizador) {
		Intent m_intent = new Intent(ctx, frmImpExtratoCliente.class);
		Bundle m_bundle = new Bundle();
		m_bundle.putString("utilizador", utilizador);
		m_intent.putExtras(m_bundle);
		return m_intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		setTitle("Extrato de Conta");
		setContentView(R.layout.frm_imp_extratocli);
		
    	MainMod.Aplica_Gradientes_Activity(this, R.id.base_rellayout, true); //inicialização de gradiente
    	
    	// With no extras or no key, m_utilizador stays null.
    	Bundle m_bundle_in = getIntent().getExtras();
		if (m_bundle_in != null) {
            if (m_bundle_in.containsKey("utilizador")) {
            	m_utilizador = m_bundle_in.getString("utilizador");
            }
        }    	
		
		butVer = (EBotao)findViewById(R.id.butVer);
		butImprimir = (EBotao)findViewById(R.id.butImprimir);
		butFechar = (EBotao)findViewById(R.id.butFechar);
		
		//evento click do botão fechar
		butFechar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		chkExcluirVendasPronto = (ECheckBox)findViewById(R.id.chkExcluirVendasPronto);
		chkImpSaldoPeriodo = (ECheckBox)findViewById(R.id.chkImpSaldoPeriodo);

		edatDataInicial = (Edata)findViewById(R.id.edatDataInicial);
		edatDataInicial.e_setTitle("Data Inicial");

		edatDataFinal = (Edata)findViewById(R.id.edatDataFinal);
		edatDataFinal.e_setTitle("Data Final");		
		
		pesqCliente = (CTabPesqClientesNew)findViewById(R.id.pesqCliente);
		pesqCliente._Init(m_ctx, true, false, false);		
		pesqCliente._SetInicialText("Cliente - clique para selecionar");

		edatDataInicial.e_setDataAMD(Funcoes.string_getDataIniFimParaMovs("I", Funcoes.int_getCurrentYear(), Funcoes.int_getCurrentMonth())); //por defeito, data do primeiro dia o mês
		edatDataFinal.e_setDataNow(); //por defeito, data do dia
				
        //carregar definições
        chkImpSaldoPeriodo.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_GetSettings(m_ctx, "chkImpSaldoPeriodo", 0)));
        chkExcluirVendasPronto.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_GetSettings(m_ctx, "chkExcluirVendasPronto", 0)));		
		
        //quando clica em imprimir o extrato...
        butImprimir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Verificar se tem acesso
				if (!MainMod.CheckAcesso("frmExtrato", "Extrato de Conta", "butImprimir")) {
					EAlert alert = new EAlert(m_ctx);
					alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
				} else {
					CheckImprimir(false);
				}
			}
		});
		
        //quando clica em ver o extrato...
        butVer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Verificar se tem acesso
				if (!MainMod.CheckAcesso("frmExtrato", "Extrato de Conta", "butVer")) {
					EAlert alert = new EAlert(m_ctx);
					alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
				} else {
					CheckImprimir(true);
				}
			}
		});
  
        lvwPrinters = (ListViewManager)findViewById(R.id.lvwPrinters);
        chkDirectoImpressora = (ECheckBox)findViewById(R.id.chkDirectoImpressora);
        // The printer list loads only when PDF output is possible; otherwise lvwPrinters has no
        // rows and getDadosExtracto sends an empty printer name.
        if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument || MainMod.config_PodeGerarPDF == 1) {
	        GetPrinters mGetPrinters = new GetPrinters(m_pgDialog, m_ctx, lvwPrinters, chkDirectoImpressora);
	
	        // carregar a lista de impressoras
	        mGetPrinters.execute();        	
        }        
	}//final do onCreate	

	/**
	 * Checks customer code, start date and end date in that order and stops at the first empty one
	 * with an alert; settings are saved only once all three are filled.
	 */
	private void CheckImprimir(boolean ecran) {
		if (pesqCliente._getConteudo().Codigo.trim().length() == 0) {
			EAlert alert = new EAlert(m_ctx);
			alert.e_ShowInfoAlert("Atenção", "Não pode imprimir sem indicar o cliente!", "Ok", null);
			return;
		}

		if (edatDataInicial.e_getDataAMD().trim().length() == 0) {
			EAlert alert = new EAlert(m_ctx);
			alert.e_ShowInfoAlert("Atenção", "Não pode imprimir sem indicar a data inicial!", "Ok", null);
			return;
		}

		if (edatDataFinal.e_getDataAMD().trim().length() == 0) {
			EAlert alert = new EAlert(m_ctx);
			alert.e_ShowInfoAlert("Atenção", "Não pode imprimir sem indicar a data final!", "Ok", null);
			return;
		}	

		//guardar definições
		SaveSettings();

		new getDadosExtracto(ecran).execute();
	}

	private void SaveSettings() {
		//definições
		Funcoes.void_SaveSetting_Int(m_ctx, "chkImpSaldoPeriodo", Funcoes.int_BoolToInt(chkImpSaldoPeriodo.isChecked()));
	    Funcoes.void_SaveSetting_Int(m_ctx, "chkExcluirVendasPronto", Funcoes.int_BoolToInt(chkExcluirVendasPronto.isChecked()));
	}

	/**
	 * PDF model always produces a PDF; another model with PodeGerarPDF 1 lets the user pick code
	 * "1" (the configured printer) or "2" (PDF), and a response other than 0 does nothing; any
	 * other setup prints by Bluetooth.
	 */
	private void Imprime0(final boolean directToPrinter) {
		if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) { //Gerar PDFdocument ( e não imprime)
			Imprime1(true, directToPrinter);
		} else if (MainMod.config_PrinterModel != BluetoothPrinter.modPDFDocument && MainMod.config_PodeGerarPDF == 1) {
			EAlert alert = new EAlert(m_ctx);
			alert.setOnClicouListener(new EAlert.onClicouListener() {
				@Override
				public void Clicou(Context ctx,	int resposta, String itemSel_Cod, String itemSel_Text, String itemSel_Index, Object ObjParam) {
					if (resposta == 0) {
						//AppPrinter, PDF
						if (itemSel_Cod.equals("1")) {
							Imprime1(false, directToPrinter);
							//PDF
						} else {
							Imprime1(true, directToPrinter);
						}
					}
				}
			});
			alert.e_ShowSingleSelDialog("Impressora a utilizar", "Selecionar", "Cancelar", "1:" + MainMod.getPrinterNameAbrev() + ";2:Documento PDF;", "1", null);
		} else {
			Imprime1(false, directToPrinter);
		}
	}
	
	/**
	 * Non-PDF output prints from the local tables through ImprimeDocs, whose callback dismisses
	 * the dialog; if Bluetooth is off, TostaBluetooth handles it. For PDF, the file goes to
	 * another app only when direct printing was unchecked, because a direct request already
	 * carried printername and directToPrinter to the service.
	 */
	private void Imprime1(boolean pdf, boolean directToPrinter) {
		if (!pdf) {
			if (Funcoes.CheckBluetoothEnabled((Activity)m_ctx)) {
				ImprimeDocs mImprimeDocs = new ImprimeDocs(m_ctx, m_pgDialog);
				mImprimeDocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
					@Override
					public void onImprimiu(String FileToDelete) {
						if (m_pgDialog != null) {
							m_pgDialog.e_dismiss();
						}
					}
				});
				mImprimeDocs.ImprimeExtrato(chkImpSaldoPeriodo.isChecked(), mLocalDBName, edatDataInicial.e_getDataAMD(), edatDataFinal.e_getDataAMD());
			} else {
				Funcoes.TostaBluetooth(m_ctx, m_pgDialog); //verifica o bluetooth
			}
		} else {
			if (!directToPrinter) { Funcoes.void_SendPDF2App((Activity)m_ctx, mPdfFileName); }
		}	
	}
	
	/**
	 * All UI values are read in the constructor, on the UI thread, so doInBackground touches no
	 * views.
	 */
	private class getDadosExtracto extends EAsyncTask<Void, Void, RetDiversos> {

		private String cliente, nome, dataini = "", datafim = "";
		private boolean excVendaPronto, impSaldoPer, createPDF = false, fillTables = false;
		private String printername = "";
		private boolean ecran;
		private boolean directToPrinter = false;
		
		public getDadosExtracto(boolean ecran) {
			//converte parâmetros do filtro
			
			this.ecran = ecran;
			// fillTables covers preview and Bluetooth printing; for example, PDF model with
			// PodeGerarPDF 0 when printing gives createPDF true and fillTables false, so only the
			// PDF is built. With PodeGerarPDF 1 both are true, since Imprime0 may still choose the
			// printer.
			if (ecran) {
				fillTables = true;
			}
			if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument || MainMod.config_PodeGerarPDF == 1) { //gera 'PDFdocument'
				createPDF = true;
				if (MainMod.config_PodeGerarPDF == 1) {
					fillTables = true;
				}
			} else {
				fillTables = true; //se não gera PDF então quer as tabelas preenchidas
			}
			
			cliente = pesqCliente._getConteudo().Codigo;
			nome = pesqCliente._getConteudo().Descricao;				
			excVendaPronto = chkExcluirVendasPronto.isChecked();
			impSaldoPer = chkImpSaldoPeriodo.isChecked();
			dataini = edatDataInicial.e_getDataAMD();
			datafim = edatDataFinal.e_getDataAMD();
			directToPrinter = chkDirectoImpressora.isChecked();
			// A preview never goes straight to a printer, whatever the checkbox says.
			if (this.ecran) {
				directToPrinter = false;
			}
			// Guarded by the row count so an empty list leaves printername empty.
			if (lvwPrinters.e_getRecordCount() > 0) {
				printername = lvwPrinters.e_getStringColumnValue("PrinterName");
			}
		}
		
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		m_pgDialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Recolhendo informação", "Aguarde por favor...");        		
    		
    	}
    	
		@Override
		protected RetDiversos doInBackground(Void... params) {
			ServiceConnect mServico = new ServiceConnect((Activity) m_ctx, m_ctx, MainMod.WS_Service_ServerAddress);
			RetDiversos mRetorno = mServico.WeFatLine_GetDadosExtracto(mLocalDBName, createPDF, fillTables, cliente, dataini, datafim, impSaldoPer, excVendaPronto, printername, directToPrinter);					
			// The labelled block lets the catch skip to the return with the failure already stored
			// in mRetorno.
			findimetodo: {
				//se retorna true do servidor... (não LhesDeuErro) lê as tabelas recebidas...
				if (mRetorno.boolResult) {
					// Same condition as createPDF, so DocPDF is read only when a PDF was
					// requested.
					if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument || MainMod.config_PodeGerarPDF == 1) { //gera 'PDFdocument'
						//ler tabela DocPDF
						DB_Transf dbh = new DB_Transf(m_ctx, mLocalDBName);
						try {
							//abre a base de dados
							dbh.open();
							byte[] pdfBytes = new byte[0];
							Cursor tmp_cursor = dbh.rawQuery_COLLATE("Select  * from DocPDF", null);
							try {
								// Only the first DocPDF row is used.
								if (tmp_cursor.moveToNext()) {
									mPdfFileName = tmp_cursor.getString(tmp_cursor.getColumnIndex("FileName"));
									pdfBytes = tmp_cursor.getBlob(tmp_cursor.getColumnIndex("File"));
								}
							} finally {
								tmp_cursor.close();
							}
							
							//Transforma e Grava o File na Memória
							Funcoes.ByteArrayToFile(m_ctx, pdfBytes, mPdfFileName);
							
						} catch (Exception ex) {
							// A read or file error turns the whole result into a failure, so
							// onPostExecute shows the exception message instead of continuing.
							mRetorno.boolResult = false;
							mRetorno.strResult = ex.getMessage();
							break findimetodo;
						} finally {
							// Runs on every path, including the break, so the database is not left
							// open.
							if (dbh.Database().isOpen()) {
								dbh.Database().close();
							}
						}
					}
				}
			}
			return mRetorno;
		}		
		
    	@Override
    	protected void onPostExecute(RetDiversos mRetorno) {
    		super.onPostExecute(mRetorno);

    		// Dismissed before branching; on the print path ImprimeDocs gets the same field again.
    		if (m_pgDialog != null) {
    			m_pgDialog.e_dismiss();				
    		}
    		
			if (!mRetorno.boolResult) {
				
				EAlert alert = new EAlert(m_ctx);
				// The server or exception message is shown with a full stop appended.
				alert.e_ShowInfoAlert("Atenção", mRetorno.strResult + ".", "OK", null);
				
			} else {
				if (this.ecran) {
					//mostra o ecran do Extrato...
					Intent m_intent = frmImpExtratoClientePreview.GetBaseIntent(m_ctx, mLocalDBName, cliente, nome, dataini, datafim, chkImpSaldoPeriodo.isChecked(), chkExcluirVendasPronto.isChecked(), mPdfFileName);
					startActivity(m_intent);
				} else {
					//Imprimir
					Imprime0(directToPrinter);
				}
			}
    	}			

	}

}
