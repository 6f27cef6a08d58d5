package pt.elsif.wefatline;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

	private BluetoothPrinter zprinter;
	/**
	 * Default database name. The report calls (extract, daily, history, accountability) replace it
	 * with the name they receive, and it keeps that value for later calls.
	 */
	private String mDbImprimeTransf = "DBImpDocs.db3";
	
	public interface onImprimiuListener {
		public abstract void onImprimiu(String msg);
    }	
	
	// Mostra o progresso e, no fim, inicializa a impressora
	private class InitImpressao extends EAsyncTask<Void, String, Void> {
		@Override
		protected void onPreExecute() {
			pgPrint.e_show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			pgPrint.e_setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			zprinter.InitPrinter();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
	
	/**
	 * Optional, and null until it is set. Callers check it before use.
	 */
	private onImprimiuListener onImprimiu = null;

	public void setOnImprimiuListener(onImprimiuListener vlr) {
		this.onImprimiu = vlr;
	}	
	
	/**
	 * Static, so every instance shares one address. Each constructor reloads it from the
	 * "zprinter" setting before building the printer.
	 */
	public static String m_printeraddr = "";
	
	Context m_ctx;

	private EProgressDialog pgPrint;	
	
	/**
	 * The Imprime* entry points only store their arguments here and return. Printing reads these
	 * fields later, after the printer becomes ready, so a second call before that overwrites the
	 * first call's values.
	 */
	private String m_tipo, m_numero, m_ano, m_fs_rec_tipo, m_fs_rec_numero, m_fs_rec_ano;
	private int m_via;
	
	private String m_numnota = "", m_numobra = "";
	
	private int m_numregisto_movprocessos = 0;
	
	private String m_modelodoc_R_F_E = "";
	
	private String m_lastError = "";
	
	String m_cliente = "";
	String m_nomecliente = "";
	String m_vendedor = "";
	String m_dataini = "";
	String m_datafim = "";
	String m_grupo = "";
	String m_familia = "";
	String m_subfamilia = "";
	boolean m_sodocsutil = false;
	String m_ordenacao = "";
	String m_produto = "";
	String m_relatrib = "";
	boolean m_impsalper = false;
	/**
	 * Lets the anonymous printer listener reach this object's onImprimiu field.
	 */
	ImprimeDocs thisInstance = this;
	
	public ImprimeDocs(Context _ctx, EProgressDialog _pgPrint) {
		m_ctx = _ctx;
		// Read before SetZPrinter, which passes this address to the printer.
		m_printeraddr = SaveSettings.getStringSetting(m_ctx, "zprinter", "");
		pgPrint = _pgPrint;
		
		SetZPrinter();
	}

	public void ImprimeFaturacao(String _tipo, String _numero, String _ano, int _via, 
			String _tipo_rec, String _numero_rec, String _ano_rec, String _cliente) {
		m_modelodoc_R_F_E = "F";
		m_tipo 	  = _tipo;
		m_numero  = _numero;
		m_ano 	  = _ano;
		m_via 	  = _via;
		m_fs_rec_tipo 	= _tipo_rec;
		m_fs_rec_numero = _numero_rec;
		m_fs_rec_ano 	= _ano_rec;
		m_cliente = _cliente;
		
		// For any via other than 1, the user picks Original (1) or 2ª Via (0), with the current
		// value preselected. Continue stores the chosen key in m_via and starts printing. Cancel
		// only closes the progress dialog.
		if (m_via != 1) {
			EAlert m_alert = new EAlert(m_ctx);
			m_alert.setOnClicouListener(new EAlert.onClicouListener() {
				@Override
				public void Clicou(Context ctx, int bot, String k1, String k2, String k3, Object obj) {
					if (bot == 0) {
						m_via = Funcoes.int_dr(k1);
						new InitImpressao().execute();
					} else {
						if (pgPrint != null) pgPrint.e_dismiss();
					}
				}
			});
			m_alert.setDoVibraSounds(false);
			m_alert.e_ShowSingleSelDialog("Impressão de Documentos", "Continuar", "Cancelar", "1:Original;0:2ª Via;", String.valueOf(m_via), null);
		} else {
			new InitImpressao().execute();
		}
		
	}	
	
	public void ImprimeFolhaObra(String _tipo, String _numero, String _ano, int _via) {
		
		m_modelodoc_R_F_E = "FOB";
		
		m_tipo 	  = _tipo;
		m_numero  = _numero;
		m_ano 	  = _ano;
		m_via 	  = _via;
		
		if (m_via != 1) {
			EAlert m_alert = new EAlert(m_ctx);
			m_alert.setOnClicouListener(new EAlert.onClicouListener() {
				@Override
				public void Clicou(Context ctx, int bot, String k1, String k2, String k3, Object obj) {
					// This dialog continues on button 1, while the other documents continue on
					// button 0.
					if (bot == 1) {
						m_via = Funcoes.int_dr(k1);
						new InitImpressao().execute();
					} else {
						if (pgPrint != null) pgPrint.e_dismiss();
					}
				}
			});
			m_alert.setDoVibraSounds(false);
			m_alert.e_ShowSingleSelDialog("Impressão de Documentos", "Continuar", "Cancelar", "1:Original;0:2ª Via;", String.valueOf(m_via), null);
		} else {
			new InitImpressao().execute();
		}
		
	}
	
	public void ImprimirTesteQRCode() {
		
		m_modelodoc_R_F_E = "TESTEQRCODE";
		new InitImpressao().execute();
		
	}	
	
	public void ImprimirTesteImagem() {
		
		m_modelodoc_R_F_E = "TESTEIMAGEM";
		new InitImpressao().execute();
		
	}	
	
	public void ImprimeEncomenda(String _tipo, String _numero, String _ano, int _via) {
		m_modelodoc_R_F_E = "E";

		m_tipo 	  = _tipo;
		m_numero  = _numero;
		m_ano 	  = _ano;
		m_via 	  = _via;
		
		if (m_via != 1) {
			EAlert m_alert = new EAlert(m_ctx);
			m_alert.setOnClicouListener(new EAlert.onClicouListener() {
				@Override
				public void Clicou(Context ctx, int bot, String k1, String k2, String k3, Object obj) {
					if (bot == 0) {
						m_via = Funcoes.int_dr(k1);
						new InitImpressao().execute();
					} else {
						if (pgPrint != null) pgPrint.e_dismiss();
					}
				}
			});
			m_alert.setDoVibraSounds(false);
			m_alert.e_ShowSingleSelDialog("Impressão de Documentos", "Continuar", "Cancelar", "1:Original;0:2ª Via;", String.valueOf(m_via), null);
		} else {
			new InitImpressao().execute();
		}
	}

	public void ImprimeRecibo(String _tipo, String _numero, String _ano, int _via, String _cliente) {
		m_modelodoc_R_F_E = "R";

		m_tipo 	  = _tipo;
		m_numero  = _numero;
		m_ano 	  = _ano;
		m_via 	  = _via;
		m_cliente = _cliente;
		if (m_via != 1) {
			EAlert m_alert = new EAlert(m_ctx);
			m_alert.setOnClicouListener(new EAlert.onClicouListener() {
				@Override
				public void Clicou(Context ctx, int bot, String k1, String k2, String k3, Object obj) {
					if (bot == 0) {
						m_via = Funcoes.int_dr(k1);
						new InitImpressao().execute();
					} else {
						if (pgPrint != null) pgPrint.e_dismiss();
					}
				}
			});
			m_alert.setDoVibraSounds(false);
			m_alert.e_ShowSingleSelDialog("Impressão de Documentos", "Continuar", "Cancelar", "1:Original;0:2ª Via;", String.valueOf(m_via), null);
		} else {
			new InitImpressao().execute();
		}
	}	

	public void ImprimeExtrato(boolean _impsalper, String _dbimprimetransf, String _dataini, String _datafim) {
		m_modelodoc_R_F_E = "EXT";
		m_impsalper 	= _impsalper;
		mDbImprimeTransf = _dbimprimetransf;
		m_dataini 		= _dataini;
		m_datafim 		= _datafim;
		new InitImpressao().execute();
	}

	public void ImprimeDiario(String _dbimprimetransf, String _dataini, String _datafim, String _tipo) {
		m_modelodoc_R_F_E = "DIA";
		m_dataini 		= _dataini;
		m_datafim 		= _datafim;
		m_tipo 			= _tipo;
		mDbImprimeTransf = _dbimprimetransf;
		new InitImpressao().execute();
	}	
	
	public void ImprimeHistoricoProCli(String _dbimprimetransf, String _dataini, String _datafim, String _cliente, String _nomecliente, String _produto) {
		
		m_modelodoc_R_F_E = "HISTPROCLI";
		
		m_dataini 		= _dataini;
		m_datafim 		= _datafim;
		m_produto 		= _produto;
		m_cliente 		= _cliente;
		m_nomecliente 	= _nomecliente;
		mDbImprimeTransf = _dbimprimetransf;
		new InitImpressao().execute();
	}
	
	public void ImprimeRelAtrib() {
		m_modelodoc_R_F_E = "ATR";
		new InitImpressao().execute();
	}	

	public void ImprimeExistencias(String _datafim, String _produto, String _grupo, String _familia, String _subfamilia, String _outro, String _ordenacao, int _portes, int _servicos) {
		m_modelodoc_R_F_E 	= "EXISTE";
		m_produto 			= _produto;
		m_datafim 			= _datafim;
		m_grupo 			= _grupo;
		m_familia 			= _familia;
		m_subfamilia 		= _subfamilia;
		m_ordenacao 		= _ordenacao;
		m_portes 			= _portes;
		m_servicos 			= _servicos;
		new InitImpressao().execute();
	}
	
	CPrestacaoContas m_cpc;
	int m_portes, m_servicos;
	
	public void ImprimePrestacaoContas(String dbName, CPrestacaoContas cpc, String dataini, String datafim,
			String grupo, String familia, String subfamilia, boolean m_sodocsutil) {
		
		m_modelodoc_R_F_E = "PRESTCONT";
		
		m_dataini 			= dataini;
		m_datafim 			= datafim;
		m_grupo 			= grupo;
		m_familia 			= familia;
		m_subfamilia 		= subfamilia;
		// The parameter has the same name as the field, so "this." is needed to reach the field.
		this.m_sodocsutil 	= m_sodocsutil;
		
		mDbImprimeTransf 	= dbName;
		m_cpc 				= cpc;
		
		new InitImpressao().execute();
	}	
	
	public void ImprimeNotaServico(String numobra, String numnota, int via) {
		m_modelodoc_R_F_E = "NS";
		
		// Cleared so that type, number and year left over from an earlier document are not reused
		// for a service note.
		m_tipo = "";
		m_numero = "";
		m_ano = "";
		
		m_numnota = numnota;
		m_numobra = numobra;
		
		m_via = via;
		
		if (m_via != 1) {
			EAlert m_alert = new EAlert(m_ctx);
			m_alert.setOnClicouListener(new EAlert.onClicouListener() {
				@Override
				public void Clicou(Context ctx, int bot, String k1, String k2, String k3, Object obj) {
					if (bot == 0) {
						m_via = Funcoes.int_dr(k1);
						new InitImpressao().execute();
					} else {
						if (pgPrint != null) pgPrint.e_dismiss();
					}
				}
			});
			m_alert.setDoVibraSounds(false);
			m_alert.e_ShowSingleSelDialog("Impressão de Documentos", "Continuar", "Cancelar", "1:Original;0:2ª Via;", String.valueOf(m_via), null);
		} else {
			new InitImpressao().execute();
		}

	}
	
	private boolean ImprimeTesteQRCode() {
		
		zprinter.L("Conteúdo representado pelo QR-Code");
		zprinter.NewLine();
		zprinter.NewLine();
		// Sunmi V2 gets the short test string and a size argument of 37. Other models get the full
		// string and 57.
		if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
			zprinter.LMultiLine(MainMod.String_Teste_QRCode, false);
			zprinter.printQRCode(MainMod.String_Teste_QRCode, 57, "ATCUD 1234567");
		} else {
			zprinter.LMultiLine(MainMod.String_Teste_QRCode_small, false);
			zprinter.printQRCode(MainMod.String_Teste_QRCode_small, 37, "ATCUD 1234567");
		}
		// Closes the print job after the QR code.
		zprinter.EndPrinterTask();
		
		return true;
	}
	
	private boolean ImprimeTesteImagem() {
		
		zprinter.L("Teste de impressão de uma imagem");
		zprinter.NewLine();
		zprinter.NewLine();
		
		// Decodes the bundled test drawable before sending it to the printer.
		Bitmap bmpImg = BitmapFactory.decodeResource(m_ctx.getResources(), R.drawable.testes_256);

	    zprinter.PrintImage(bmpImg, 0);
		zprinter.EndPrinterTask();
		
		return true;
	}	
	
	/**
	 * Builds a new printer for the saved address and model. Printing only starts from the ready
	 * callback, so every Imprime* call reaches the printer through this listener after
	 * InitPrinter.
	 */
	private void SetZPrinter() {
		
		zprinter = null;
		
		zprinter = new BluetoothPrinter(m_ctx, MainMod.config_PrinterModel, m_printeraddr);
		zprinter.setOnPrinterReadyListener(new BluetoothPrinter.onPrinterReadyListener() {
			@Override
			public void onPrinterReady(boolean ok, int printerModel, String errorMessage) {
				// On success a new ImprimeClass task is started. On failure the progress dialog is
				// closed, the printer's last error is shown, and the listener, if set, gets a
				// fixed failure text.
				if (ok) {
					
					new ImprimeClass().execute();
					
				} else {
					if (pgPrint != null) pgPrint.e_dismiss();
					Toast.makeText(m_ctx, "Não foi possível inicializar a impressora\n" + 
							zprinter.getLastErrorMessage(), Toast.LENGTH_LONG).show();
					if (thisInstance.onImprimiu != null) thisInstance.onImprimiu.onImprimiu("Falha ao inicializar a impressora");
				}
			}
		});
		
	}	
	
	private void PrintLogo() {
		try {
			
			zprinter.getPaperWidth();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
