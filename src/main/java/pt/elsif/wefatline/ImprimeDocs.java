/*
 * Prints business documents and reports on a BluetoothPrinter: invoices, receipts, order notes,
 * customer statements, movement journals, cash reports and product histories. Each has a wide
 * layout (methods ending 80mm) and a narrower one used when the printer model is modSunmiV2
 * (ending 58mm). A public Imprime call stores its parameters in instance fields and starts
 * InitImpressao, whose onPostExecute initialises the printer. The ready listener from SetZPrinter
 * then runs ImprimeClass, which fetches server data where needed, calls the print method chosen by
 * m_modelodoc_R_F_E, ends the printer task and reports m_lastError to the onImprimiu listener.
 */
package pt.elsif.wefatline;
import static pt.elsif.wefatline.Funcoes.DescontosToStringComMais;
import static pt.elsif.wefatline.Funcoes.string_FDNum;
import static pt.elsif.wefatline.Funcoes.string_TiraAcentos;
import static pt.elsif.wefatline.Funcoes.string_gData;
import static pt.elsif.wefatline.Funcoes.string_gDataAno2;
import static pt.elsif.wefatline.Funcoes.string_getCurrentDateTime;
import static pt.elsif.wefatline.Funcoes.string_getString;
import static pt.elsif.wefatline.FuncoesDB.cd;
import static pt.elsif.wefatline.FuncoesDB.ci;
import static pt.elsif.wefatline.FuncoesDB.cs;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * One instance drives every job, and all jobs share the fields below. A print method always sees
 * the values left by the most recent public Imprime call. A second call made before the previous
 * ImprimeClass has finished changes what that earlier job reads. The printer object, the progress
 * dialog and the listener are kept across jobs; only the per-job fields are overwritten.
 */
public class ImprimeDocs {

	/**
	 * Built once by SetZPrinter in the constructor and reused by every job. The print methods only
	 * add content and layout commands to it. ImprimeClass calls EndPrinterTask after the chosen
	 * method returns, and also from its catch block when an exception escapes.
	 */
	private BluetoothPrinter zprinter;
	/**
	 * Name of the local database that the print methods open with DB_Transf or DB_Empresa. The
	 * invoice, receipt and order paths fetch their tables under this name. ImprimeExtrato,
	 * ImprimeDiario, ImprimeHistoricoProCli and ImprimePrestacaoContas replace it with a name the
	 * caller gives, and that replacement stays for every later job on the same instance, including
	 * a later invoice.
	 */
	private String mDbImprimeTransf = "DBImpDocs.db3";
	
	/**
	 * Callback for the end of a job. It receives "Falha ao inicializar a impressora" when the
	 * printer cannot start. Otherwise it receives the value of m_lastError, which ImprimeClass
	 * clears before each job, so an empty string means no error was recorded.
	 */
	public interface onImprimiuListener {
		public abstract void onImprimiu(String msg);
    }	
	
	// Mostra o progresso e, no fim, inicializa a impressora
	private class InitImpressao extends EAsyncTask<Void, String, Void> {
		@Override
		protected void onPreExecute() {
			// The dialog is shown before the printer starts and stays up until
			// ImprimeClass.onPostExecute, a failed printer start or a cancelled via dialog
			// dismisses it.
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
			// This starts the chain that leads to ImprimeClass. InitPrinter runs for every job
			// even though the printer object is created only once, and the printer answers through
			// the onPrinterReady listener installed in SetZPrinter. Printing therefore never
			// starts directly from a public Imprime method.
			zprinter.InitPrinter();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// No background work is done. The task exists only for its two callbacks, so the
			// progress dialog appears first and the printer initialisation follows once the task
			// completes.
			return null;
		}
	}
	
	/**
	 * Null means nobody is told when a job ends. Set it with setOnImprimiuListener before starting
	 * a job, so that both the printer-failure branch in SetZPrinter and ImprimeClass.onPostExecute
	 * can reach it.
	 */
	private onImprimiuListener onImprimiu = null;

	public void setOnImprimiuListener(onImprimiuListener vlr) {
		this.onImprimiu = vlr;
	}	
	
	/**
	 * Static, so every instance shares one address. Each constructor overwrites it with the saved
	 * "zprinter" setting, passing "" as the default, and SetZPrinter hands the value to the new
	 * BluetoothPrinter.
	 */
	public static String m_printeraddr = "";
	
	Context m_ctx;

	/**
	 * Progress dialog supplied by the caller. InitImpressao shows it, both tasks replace its
	 * message, and ImprimeClass.onPostExecute dismisses it after printing. Most dismiss calls test
	 * it for null first.
	 */
	private EProgressDialog pgPrint;	
	
	/**
	 * m_tipo, m_numero and m_ano identify the document in every server query and in the local
	 * IVA-cash summary queries. The m_fs_rec_ trio names an optional receipt. After the invoice
	 * copies, the invoice path copies that trio into the first three so the receipt can be fetched
	 * and printed.
	 */
	private String m_tipo, m_numero, m_ano, m_fs_rec_tipo, m_fs_rec_numero, m_fs_rec_ano;
	/**
	 * Copy selector. 0 labels a single copy "Segunda Via". 1 means Original and makes ImprimeClass
	 * loop over the configured number of copies, setting m_via to 1, 2, 3 and so on, so the copies
	 * read Original, Duplicado, Triplicado and Quadruplicado. Any value above 4 produces an empty
	 * label.
	 */
	private int m_via;
	
	private String m_numnota = "", m_numobra = "";
	
	private int m_numregisto_movprocessos = 0;
	
	/**
	 * Job mode that ImprimeClass.doInBackground compares with equals. The public methods set "F",
	 * "R", "E", "EXT", "DIA", "HISTPROCLI", "PRESTCONT", "ATR", "EXISTE", "TESTEQRCODE",
	 * "TESTEIMAGEM", "FOB" or "NS". Any text that no branch matches runs no print method, leaves
	 * m_imprimiu false and still ends the printer task.
	 */
	private String m_modelodoc_R_F_E = "";
	
	/**
	 * Message shown to the user and passed to onImprimiu. ImprimeClass.onPreExecute clears it.
	 * Print methods fill it from a caught exception, and the receipt printers fill it when
	 * allocations are required but missing. After a print method returns false, a blank value
	 * produces a "no records" toast and a non-blank one an alert.
	 */
	private String m_lastError = "";
	
	/**
	 * Report filters and headings. Each public report call sets only the fields its report uses,
	 * and the others keep whatever an earlier call stored. For example, m_cliente still holds the
	 * last invoice's customer after a statement call.
	 */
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
	 * Reference used inside the anonymous listener and the inner task to reach onImprimiu; it
	 * always equals ImprimeDocs.this.
	 */
	ImprimeDocs thisInstance = this;
	
	/**
	 * The saved address must be read before SetZPrinter runs, because the BluetoothPrinter is
	 * built from m_printeraddr there. No job starts in the constructor; printing begins only when
	 * a public Imprime method is called.
	 */
	public ImprimeDocs(Context _ctx, EProgressDialog _pgPrint) {
		m_ctx = _ctx;
		m_printeraddr = SaveSettings.getStringSetting(m_ctx, "zprinter", "");
		pgPrint = _pgPrint;
		
		// Creates the printer object and its ready listener once for this instance. Every later
		// job reuses them and only calls InitPrinter again through InitImpressao.
		SetZPrinter();
	}

	/**
	 * Prints an invoice-type document. When any of the three _rec values is non-blank after
	 * trimming, the receipt they identify is printed right after it. _cliente selects the customer
	 * whose balance the SaldoCli query sums. A _via of 1 goes straight to printing the configured
	 * copies; any other value first asks the user which copy to print.
	 */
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
		
		// For a reprint the user chooses between Original and 2ª Via. On button 0 (Continuar), the
		// caption of the chosen option goes through Funcoes.int_dr into m_via before the job
		// starts, so choosing Original brings back the multi-copy loop. Any other button only
		// dismisses the progress dialog, so neither task runs and onImprimiu is never called for
		// this attempt.
		if (m_via != 1) {
			EAlert m_alert = new EAlert(m_ctx);
			m_alert.setOnClicouListener(new EAlert.onClicouListener() {
				@Override
				public void Clicou(Context ctx, int bot, String caption, String selec_id, String selec_ids, Object obj) {
					if (bot == 0) {
						m_via = Funcoes.int_dr(caption);
						new InitImpressao().execute();
					} else {
						if (pgPrint != null) pgPrint.e_dismiss();
					}
				}
			});
			m_alert.setDoVibraSounds(false);
			m_alert.e_ShowSingleSelDialog("Impressão de Documentos", "Continuar", "Cancelar", "1:Original;0:2ª Via;", String.valueOf(m_via), null);
		} else {
			// A via of 1 skips the dialog. The number of copies is looked up later, in
			// doInBackground, from the Vias column of TabTipoMov for m_tipo.
			new InitImpressao().execute();
		}
		
	}	
	
	/**
	 * Sets the same document identity and uses the same via dialog as ImprimeFaturacao, but leaves
	 * m_cliente and the receipt fields holding whatever an earlier call stored.
	 */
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
				public void Clicou(Context ctx, int bot, String caption, String selec_id, String selec_ids, Object obj) {
					// Like the other documents, this dialog continues on button 0.
					if (bot == 0) {
						m_via = Funcoes.int_dr(caption);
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
	
	/**
	 * Needs no document data and no via choice. ImprimeClass goes straight to ImprimeTesteQRCode
	 * without any server fetch, after the printer has been initialised as for any other job.
	 */
	public void ImprimirTesteQRCode() {
		
		m_modelodoc_R_F_E = "TESTEQRCODE";
		new InitImpressao().execute();
		
	}	
	
	/**
	 * Same flow as the QR-code test, ending in ImprimeTesteImagem with no server fetch.
	 */
	public void ImprimirTesteImagem() {
		
		m_modelodoc_R_F_E = "TESTEIMAGEM";
		new InitImpressao().execute();
		
	}	
	
	/**
	 * Order notes are looked up in MovProcessos by m_tipo, m_numero and m_ano. With via 1 the
	 * number of copies comes from NumViasImpEnc in the current user's UtilConfGeral row, where 0
	 * is treated as one copy.
	 */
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
				public void Clicou(Context ctx, int bot, String caption, String selec_id, String selec_ids, Object obj) {
					if (bot == 0) {
						m_via = Funcoes.int_dr(caption);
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

	/**
	 * A receipt. _cliente selects whose balance the SaldoCli query sums. As for invoices, the
	 * number of copies comes from the Vias column of TabTipoMov for _tipo, and any via other than
	 * 1 goes through the same dialog.
	 */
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
				public void Clicou(Context ctx, int bot, String caption, String selec_id, String selec_ids, Object obj) {
					if (bot == 0) {
						m_via = Funcoes.int_dr(caption);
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

	/**
	 * ImprimeClass performs no server fetch for "EXT". The caller must already have filled
	 * MovExtracto, DadosCli and ParsArmazens, plus whatever ExtSaldoAnt reads, in the database
	 * named by _dbimprimetransf. _impsalper adds the period-balance line, and the two dates appear
	 * only in the heading.
	 */
	public void ImprimeExtrato(boolean _impsalper, String _dbimprimetransf, String _dataini, String _datafim) {
		m_modelodoc_R_F_E = "EXT";
		m_impsalper 	= _impsalper;
		mDbImprimeTransf = _dbimprimetransf;
		m_dataini 		= _dataini;
		m_datafim 		= _datafim;
		new InitImpressao().execute();
	}

	/**
	 * Like the statement, the journal prints rows the caller already stored, here in MovDiario of
	 * _dbimprimetransf. The dates appear only in the heading; the rows themselves decide what is
	 * listed.
	 */
	public void ImprimeDiario(String _dbimprimetransf, String _dataini, String _datafim, String _tipo) {
		m_modelodoc_R_F_E = "DIA";
		m_dataini 		= _dataini;
		m_datafim 		= _datafim;
		m_tipo 			= _tipo;
		mDbImprimeTransf = _dbimprimetransf;
		new InitImpressao().execute();
	}	
	
	/**
	 * Reads MovProHist from _dbimprimetransf, which the caller prepared. The customer code and
	 * name are printed in the heading exactly as given, without any lookup.
	 */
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
	
	/**
	 * Totals object printed by the cash-report methods. Its lists and maps supply every body
	 * section of that report, so it must be filled before ImprimePrestacaoContas is called.
	 */
	CPrestacaoContas m_cpc;
	int m_portes, m_servicos;
	
	/**
	 * The last parameter has the same name as the field, which is why its assignment uses this.
	 * The report body comes from cpc, already totalled by the caller. The database named dbName
	 * supplies only the group, family and subfamily descriptions loaded through CTabDefault.
	 */
	public void ImprimePrestacaoContas(String dbName, CPrestacaoContas cpc, String dataini, String datafim,
			String grupo, String familia, String subfamilia, boolean m_sodocsutil) {
		
		m_modelodoc_R_F_E = "PRESTCONT";
		
		m_dataini 			= dataini;
		m_datafim 			= datafim;
		m_grupo 			= grupo;
		m_familia 			= familia;
		m_subfamilia 		= subfamilia;
		this.m_sodocsutil 	= m_sodocsutil;
		
		mDbImprimeTransf 	= dbName;
		m_cpc 				= cpc;
		
		new InitImpressao().execute();
	}	
	
	/**
	 * Clears m_tipo, m_numero and m_ano so an earlier document's identity is not kept. The note is
	 * identified by numobra and numnota instead, and any via other than 1 goes through the usual
	 * dialog.
	 */
	public void ImprimeNotaServico(String numobra, String numnota, int via) {
		m_modelodoc_R_F_E = "NS";
		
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
				public void Clicou(Context ctx, int bot, String caption, String selec_id, String selec_ids, Object obj) {
					if (bot == 0) {
						m_via = Funcoes.int_dr(caption);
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
	
	/**
	 * Prints a fixed sample text and its QR code. When the printer model is modSunmiV2, a
	 * different sample and a different size argument are used. EndPrinterTask is called here, and
	 * ImprimeClass calls it again after this method returns. The result is always true.
	 */
	private boolean ImprimeTesteQRCode() {
		
		zprinter.L("Conteúdo representado pelo QR-Code");
		zprinter.NewLine();
		zprinter.NewLine();
		if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
			zprinter.LMultiLine(MainMod.String_Teste_QRCode, false);
			zprinter.printQRCode(MainMod.String_Teste_QRCode, 57, "ATCUD 1234567");
		} else {
			zprinter.LMultiLine(MainMod.String_Teste_QRCode_small, false);
			zprinter.printQRCode(MainMod.String_Teste_QRCode_small, 37, "ATCUD 1234567");
		}
		zprinter.EndPrinterTask();
		
		return true;
	}
	
	private boolean ImprimeTesteImagem() {
		
		zprinter.L("Teste de impressão de uma imagem");
		zprinter.NewLine();
		zprinter.NewLine();
		
		// BitmapFactory.decodeResource returns null when the resource cannot be decoded. The
		// bitmap is passed to PrintImage as returned, and the method reports true either way.
		Bitmap bmpImg = BitmapFactory.decodeResource(m_ctx.getResources(), R.drawable.testes_256);

	    zprinter.PrintImage(bmpImg, 0);
		zprinter.EndPrinterTask();
		
		return true;
	}	
	
	private void SetZPrinter() {
		
		zprinter = null;
		
		// The model comes from MainMod.config_PrinterModel and the address from the static
		// m_printeraddr. That model is later compared with modSunmiV2 to choose between the wide
		// and the narrow print methods.
		zprinter = new BluetoothPrinter(m_ctx, MainMod.config_PrinterModel, m_printeraddr);
		zprinter.setOnPrinterReadyListener(new BluetoothPrinter.onPrinterReadyListener() {
			@Override
			public void onPrinterReady(boolean ok, int printerModel, String errorMessage) {
				// ok means the printer accepted initialisation, so a new ImprimeClass is started.
				// The job's mode and document identity come from the fields the public call set
				// before InitImpressao ran.
				if (ok) {
					
					new ImprimeClass().execute();
					
				} else {
					// On failure no print method runs. The dialog closes, the printer's own last
					// error message is shown in a long toast, and the listener receives a fixed
					// message rather than m_lastError.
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
	

    /**
     * Returns one row per document line joined with the document header, so the header columns
     * repeat on every row and the printers take them from the first row. The inner joins to
     * v_TabPostal, TabTipoMov, Clientes, TabIva and Utilizador mean that a document missing any of
     * those matches returns no rows at all. The left joins only leave their columns null.
     */
    private String getFaturaSQL(){
        String SQL="",SQLWhere="";

        // Each value goes through quoteLiteral so a quote inside it stays within its literal. A
        // null field would reach the SQL as the text null between the quotes, because Java
        // concatenation turns null into "null".
        SQLWhere="\r\nWhere MovCliente.Tipo='" + quoteLiteral(m_tipo) + "' and MovCliente.Numero='" + quoteLiteral(m_numero) + "' and MovCliente.Ano='" + quoteLiteral(m_ano) + "'";

        // Beyond the stored columns, the query derives several values. OutImpTotSIva is the
        // document's other taxes minus their six IVA incidences. Per-line sums cover taxes with
        // and without an IVA table. DocNaoFatura holds the "not an invoice" text when
        // TipoMovClassifica is empty or appears in the listed codes, and DocConferencia is 1 for
        // the listed conference types. The Multibanco fields come from a matching
        // ECU4_EPagamentos_Transactions row when one exists, otherwise from the document and
        // ConfigSIBS.
        SQL= " Select " +
                " IsNull(MovCliente.ATCUD,'') as ATCUD, substring(Utilizador.Login,1,16) as Login, \r\n" +
                "IsNull(MovCliente.QRCode,'') as QRCode, IsNull(MovCliente.NumDocAT,'') as NumDocAT, MovCliente.NumRegisto, MovCliente.DataSys, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, \r\n" +
                "MovCliente.Morada, TabTipoMov.GuiaTransp, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc , MovCliente.Contribuinte, MovCliente.Entregou, MovCliente.Matricula,\r\n" +
                "MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, MovCliente.Numero, MovCliente.Vendedor, \r\n" +
                "IsNull(TabVendedor.Descricao,'') as VendedorDesc, MovCliente.TabIva1, MovCliente.TabIva2, MovCliente.TabIva3, MovCliente.TabIva4, MovCliente.TabIva5, MovCliente.TabIva6,\r\n" +
                "IsNull(MovCliente.Atribuicoes,'') as Atribuicoes, MovCliente.Afecta,MovCliente.Observa, MovCliente.ATDoccodeID, MovCliente.Expedicao, IsNull(TabExpedicoes.Descricao,'') as ExpedicaoDesc, \r\n" +
                "TabTipoMov.IvaCaixa, Clientes.Diversos, DadosTransporte.Carga_Morada, DadosTransporte.Carga_CodPostal, DadosTransporte.Carga_Localidade, DadosTransporte.Data_Inicio, \r\n" +
                "DadosTransporte.Hora_Inicio, DadosTransporte.Descarga_Morada, DadosTransporte.Descarga_CodPostal, DadosTransporte.Descarga_Localidade, DadosTransporte.Data_Fim, DadosTransporte.Hora_Fim,\r\n" +
                "IsNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse,\r\n" +
                "IsNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse,\r\n" +
                "IsNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse,\r\n" +
                "IsNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse,\r\n" +
                "IsNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse,\r\n" +
                "IsNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse,\r\n" +
                "MovCliente.TaxIva1, MovCliente.TaxIva2, MovCliente.TaxIva3, MovCliente.TaxIva4, MovCliente.TaxIva5, MovCliente.TaxIva6,\r\n" +
                "MovCliente.Valor1, MovCliente.Valor2, MovCliente.Valor3, MovCliente.Valor4, MovCliente.Valor5, MovCliente.Valor6,\r\n" +
                "MovCliente.ValIva1, MovCliente.ValIva2, MovCliente.ValIva3, MovCliente.ValIva4, MovCliente.ValIva5, MovCliente.ValIva6,\r\n" +
                "MovCliente.Desconto1, MovCliente.Desconto2, MovCliente.Desconto3, MovCliente.Desconto4, MovCliente.Desconto5, MovCliente.Desconto6,\r\n" +
                "MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc,MovCliente.ValorIRS,MovCliente.DescontoFinanceiro, NotaCertificacao,\r\n" +
                "TabTipoMov.AfectaCaixa, MovCliente.PagaComo, IsNull(PagaComo.Descricao,'') as PagaComoDesc,\r\n" +
                "MovProduto.Codigo as Produto, MovProduto.Descricao as ProdutoDesc, MovProduto.QuantNormal, MovProduto.PrecoAplicado, MovProduto.Preco, IsNull(MovProduto.GuiaRef,'') as GuiaRef, MovProduto.ObsLinha,\r\n" +
                "MovProduto.TotalDesconto as TotDescPro, MovProduto.IvaTaxa, MovProduto.ValorIva as ValorIvaPro, MovProduto.ValorIliq, MovProduto.IvaTabela, \r\n" +
                "TabIva.Incluido as IvaIncluido, MovProduto.Identifica, MovProduto.Lote, MovProduto.DataValidade, \r\n" +
                "MovProduto.DescontoPer1, MovProduto.DescontoPer2, MovProduto.DescontoPer3, \r\n" +
                "IsNull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha, MovProduto.Unidade, \r\n" +
                "IsNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + IMTerc.IncidIVA4" +
                "+ IMTerc.IncidIVA5+ IMTerc.IncidIVA6)) from ImpostosMovTerceiro as IMTerc Where IMTerc.Tipo = MovCliente.Tipo and IMTerc.Numero = MovCliente.Numero and IMTerc.Ano = MovCliente.Ano ),0) as OutImpTotSIva, \r\n" +
                "IsNull((Select Sum(ImpostosMovProduto.Imposto) \r\n" +
                "\tfrom ImpostosMovProduto With (NoLock) Where ImpostosMovProduto.Tipo = MovProduto.Tipo and ImpostosMovProduto.Numero = MovProduto.Numero and ImpostosMovProduto.Ano = MovProduto.Ano\r\n" +
                "\t\tand ImpostosMovProduto.Identifica = MovProduto.Identifica and ImpostosMovProduto.TabIva <> ''),0) as MPOutImpcIva_Imposto,\r\n" +
                "IsNull((Select Sum(ImpostosMovProduto.ValorIVA) \r\n" +
                "\tfrom ImpostosMovProduto With (NoLock) Where ImpostosMovProduto.Tipo = MovProduto.Tipo and ImpostosMovProduto.Numero = MovProduto.Numero and ImpostosMovProduto.Ano = MovProduto.Ano\r\n" +
                "\t\tand ImpostosMovProduto.Identifica = MovProduto.Identifica and ImpostosMovProduto.TabIva <> ''),0) as MPOutImpcIva_ValIva, \r\n" +
                "IsNull((Select Sum(ImpostosMovProduto.Imposto) \r\n" +
                "\tfrom ImpostosMovProduto With (NoLock) Where ImpostosMovProduto.Tipo = MovProduto.Tipo and ImpostosMovProduto.Numero = MovProduto.Numero and ImpostosMovProduto.Ano = MovProduto.Ano\r\n" +
                "\t\tand ImpostosMovProduto.Identifica = MovProduto.Identifica and ImpostosMovProduto.TabIva = ''),0) as MPOutImpSemIva,\r\n" +
                "\t\t(Case When Len(MovCliente.TipoMovClassifica)=0 OR CHARINDEX(MovCliente.TipoMovClassifica,'@@@#GR#GT#GA#GC#GD#DC#CM#CC#FC#FO#NE#OR#PF#OU#', 1)>0  \r\n" +
                "\t\t\tthen 'ESTE DOCUMENTO N\u00c3O SERVE DE FATURA'  \r\n" +
                "\t\t\tELSE '' \r\n" +
                "\t\tEnd) as DocNaoFatura,\r\n" +
                "(Case When Charindex(MovCliente.TipoMovClassifica, 'DC#CM#CC#FC#FO#NE#OR#PF#OU#') > 0 Then 1\r\n" +
                "else 0\r\n" +
                "end) as DocConferencia,\r\n" +
                "(Case IsNull(ECU4_EPagamentos_Transactions.NumRegisto,0)\r\n" +
                "\tWhen 0 Then MovCliente.ReferenciaMB \r\n" +
                "\tElse ECU4_EPagamentos_Transactions.Referencia_MB\r\n" +
                "End) as ReferenciaMB,\r\n" +
                "(Case IsNull(ECU4_EPagamentos_Transactions.NumRegisto,0)\r\n" +
                "\tWhen 0 Then IsNull((Select top 1 Entidade from ConfigSIBS),'')\r\n" +
                "\tElse ECU4_EPagamentos_Transactions.Referencia_MB\r\n" +
                "End) as EntidadeMB,\r\n" +
                "(Case IsNull(ECU4_EPagamentos_Transactions.NumRegisto,0)\r\n" +
                "\tWhen 0 Then MovCliente.TotalDoc \r\n" +
                "\tElse ECU4_EPagamentos_Transactions.Valor\r\n" +
                "End) as ValorMB,\r\n" +
                "(Case IsNull(ECU4_EPagamentos_Transactions.NumRegisto,0)\r\n" +
                "\tWhen 0 Then ''\r\n" +
                "\tElse ECU4_EPagamentos_Transactions.Referencia_MB_Validade\r\n" +
                "End) as ValidadeMB\r\n" +
                "From MovCliente\r\n" +
                "Inner Join MovProduto  on (MovProduto.Tipo = MovCliente.Tipo and MovProduto.Numero = MovCliente.Numero and MovProduto.Data = MovCliente.Data)\r\n" +
                "Inner Join v_TabPostal  on v_TabPostal.Codigo = MovCliente.CodPostal\r\n" +
                "Inner Join TabTipoMov  on TabTipoMov.Codigo = MovCliente.Tipo\r\n" +
                "Inner Join Clientes on Clientes.Codigo = MovCliente.Codigo \r\n" +
                "Inner Join TabIva on TabIva.Codigo = MovProduto.IvaTabela\r\n" +
                "Left Outer Join TabVendedor  on TabVendedor.Codigo = MovCliente.Vendedor\r\n" +
                "Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo\r\n" +
                "Left Outer Join TabExpedicoes on TabExpedicoes.Codigo = MovCliente.Expedicao\r\n" +
                "Left Outer Join DadosTransporte on DadosTransporte.Tipo = MovCliente.Tipo and DadosTransporte.Numero = MovCliente.Numero and DadosTransporte.Ano = MovCliente.Ano\r\n" +
                "Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovCliente.TabIva1MotivoIse\r\n" +
                "Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovCliente.TabIva2MotivoIse\r\n" +
                "Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovCliente.TabIva3MotivoIse\r\n" +
                "Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovCliente.TabIva4MotivoIse\r\n" +
                "Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovCliente.TabIva5MotivoIse\r\n" +
                "Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovCliente.TabIva6MotivoIse\r\n" +
                "Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovProduto.Tipo and ImpDocImpostosMovProduto.Numero = MovProduto.Numero and ImpDocImpostosMovProduto.Ano = MovProduto.Ano and ImpDocImpostosMovProduto.Identifica = MovProduto.Identifica\r\n" +
                "Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano \r\n" +
                "Left Outer Join ECU4_EPagamentos_Transactions with (NoLock) \r\n" +
                "\ton ECU4_EPagamentos_Transactions.Tipo = MovCliente.Tipo and ECU4_EPagamentos_Transactions.Numero = MovCliente.Numero and ECU4_EPagamentos_Transactions.Ano = MovCliente.Ano\r\n" +
                "Inner Join Utilizador on Utilizador.Codigo = MovCliente.Utilizador" +
                SQLWhere + "\r\n" +
                "Order By MovProduto.NumRegisto";

        return SQL;
    }

    /**
     * Payment lines of the document, one per MovCaixa row with its method description and
     * ValorTotal. The printers list these under "Pagamento" and fall back to the header's payment
     * method only when this table comes back empty.
     */
    private String getMovCaixaSQL(){
        String SQL="";
        String SQLWhere="";
        SQLWhere="\r\n Where MovCaixa.Tipo='" + quoteLiteral(m_tipo) + "' and MovCaixa.Numero='" + quoteLiteral(m_numero) + "' and MovCaixa.Ano='" + quoteLiteral(m_ano) + "' ";
        SQL= " Select PagaComo.Descricao,ValorTotal \r\n" +
                "from MovCaixa With (NoLock) \r\n" +
                " Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo" +
                SQLWhere;
        return SQL;
    }
    /**
     * With Carregar, the balance is debits minus credits over the customer's non-annulled
     * documents from ParamGeral.AnoCalculo onward. D+ and C- count as debits, D- and C+ as
     * credits. For example, D+ 100, C+ 30 and D- 5 give 100 - (30 + 5) = 65. Each IsNull turns an
     * empty sum into 0, so a customer with no debits still gets a number.
     */
    private String getSaldoCliSQL(boolean Carregar){
        StringBuilder SQL=new StringBuilder();
        if (Carregar)//verifica se deve carregar saldo CLI ou não
        {
            SQL.append("Select ");
            SQL.append("\r\nIsNull((Select sum(TotalDoc) as Deb from MovCliente ");
            SQL.append("\r\nWhere Codigo='" + quoteLiteral(m_cliente) + "' ");
            SQL.append("\r\nand (Afecta='D+' or Afecta='C-') ");
            SQL.append("\r\nand Estado<>'A'");
            SQL.append("\r\nand Ano >=(Select AnoCalculo from ParamGeral)");
            // The cutoff is the NumRegisto of the document identified by m_tipo, m_numero and
            // m_ano. The document itself is included, and documents registered after it are left
            // out of the balance printed on it.
            SQL.append("\r\nand MovCliente.NumRegisto <=(Select MCli.NumRegisto from MovCliente  as MCli Where MCli.Tipo='" + quoteLiteral(m_tipo) + "' and MCli.Numero='" + quoteLiteral(m_numero) + "' and MCli.Ano = '" + quoteLiteral(m_ano)+"')),0) ");
            SQL.append("\r\n-\r\nIsNull((Select sum(TotalDoc) as Deb from MovCliente ");
            SQL.append("\r\nWhere Codigo='" + quoteLiteral(m_cliente) + "' ");
            SQL.append("\r\nand (Afecta='D-' or Afecta='C+') ");
            SQL.append("\r\nand Estado<>'A'");
            SQL.append("\r\nand Ano >=(Select AnoCalculo from ParamGeral)");
            SQL.append("\r\nand MovCliente.NumRegisto <=(Select MCli.NumRegisto from MovCliente  as MCli Where MCli.Tipo='" + quoteLiteral(m_tipo) + "' and MCli.Numero='" + quoteLiteral(m_numero) + "' and MCli.Ano = '" + quoteLiteral(m_ano) +"')),0) ");
            SQL.append("\r\n as SaldoCli");
        }
        else
        {
            // Without Carregar the query still returns one row, with SaldoCli equal to 0. The
            // printers read that table only when the same ImpSaldoClienteTalao setting is 1.
            SQL.append("Select 0 as SaldoCli ");
        }

        return SQL.toString();
    }

    /**
     * Returns the seven header lines of the warehouse that owns the document. With isProcesso true
     * the warehouse is looked up in MovProcessos (order notes); with false it is looked up in
     * MovCliente (invoices and receipts).
     */
    private String getParArmazensSQL(boolean isProcesso){
        String SQLWhere="";
        StringBuilder SQL=new StringBuilder("Select Linha1, Linha2, Linha3, Linha4, Linha5, Linha6, Linha7  \r\n" +
                "from Armazens ");
        if (isProcesso){
            SQL.append("\r\nWhere Codigo=(Select Armazem from MovProcessos With (NoLock) ");
            SQLWhere="\r\nWhere MovProcessos.Tipo='" + quoteLiteral(m_tipo) + "' and MovProcessos.Numero='" + quoteLiteral(m_numero) + "' and MovProcessos.Ano='" + quoteLiteral(m_ano) + "')";
        }
        else {
            SQL.append("\r\nWhere Codigo=(Select Armazem from MovCliente With (NoLock) ");
            SQLWhere="\r\nWhere MovCliente.Tipo='" + quoteLiteral(m_tipo) + "' and MovCliente.Numero='" + quoteLiteral(m_numero) + "' and MovCliente.Ano='" + quoteLiteral(m_ano) + "')";
        }
        // SQLWhere carries the closing parenthesis of the subquery opened in the branch above, so
        // the two parts form valid SQL only when both are appended.
        SQL.append(SQLWhere);
        return SQL.toString();
    }


    /**
     * IVA cash-regime summary rows (rate, incidence, amount) for the document, filtered by Tipo0,
     * Num0 and Ano0 with quoted literals.
     */
    private String getV_AtribuiIvaCaixa_ResumoSQL(){
        String SQL="";
        String SQLWhere="";
        SQLWhere="Where Tipo0='" + quoteLiteral(m_tipo) + "' and Num0='" + quoteLiteral(m_numero) + "' and Ano0='" + quoteLiteral(m_ano) + "'";
        SQL= "Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo " +
                SQLWhere;
        return SQL;
    }

    /**
     * Doubles every single quote so the value cannot end the SQL literal early; for example O'Neil
     * becomes O''Neil. null is returned unchanged, and text without quotes comes back identical.
     */
    private static String quoteLiteral(String value){
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The first argument is the local database name; the rest are table-name and query pairs. The
     * names match the tables the invoice printers later read: ImpFaturacao, ConfigArmazens,
     * SaldoCli, MovCaixa and V_AtribuiIvaCaixa_Resumo. The queries are built at call time from the
     * current m_tipo, m_numero, m_ano and m_cliente.
     */
    private RetDiversos GetDocDadosFaturacao(){
        ServiceConnect wWS = new ServiceConnect(null,m_ctx, MainMod.WS_Service_ServerAddress);
        return wWS.Get_Server_Data_DB3(mDbImprimeTransf,"ImpFaturacao", getFaturaSQL(),
                "ConfigArmazens", getParArmazensSQL(false),
                "SaldoCli",getSaldoCliSQL(MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1),
                "MovCaixa", getMovCaixaSQL(),
                "V_AtribuiIvaCaixa_Resumo", getV_AtribuiIvaCaixa_ResumoSQL());
    }

    /**
     * Uses the same auxiliary tables as the invoice, with ImpRecibo as the main table. The queries
     * are built when this is called, which is why the invoice-then-receipt path overwrites m_tipo,
     * m_numero and m_ano before calling it.
     */
    private RetDiversos GetDadosRecibo(){
        ServiceConnect wWS = new ServiceConnect(null,m_ctx, MainMod.WS_Service_ServerAddress);
        return wWS.Get_Server_Data_DB3(mDbImprimeTransf,"ImpRecibo", getReciboSQL(),
                "ConfigArmazens", getParArmazensSQL (false),
                "SaldoCli",getSaldoCliSQL(MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1),
                "MovCaixa", getMovCaixaSQL(),
                "V_AtribuiIvaCaixa_Resumo", getV_AtribuiIvaCaixa_ResumoSQL());
    }

    /**
     * Order notes take their warehouse from MovProcessos through getParArmazensSQL(true) and fetch
     * no payment or IVA-cash tables. This matches the three tables ImprimeEnc80mm and
     * ImprimeEnc58mm read: ImpEncomenda, ConfigArmazens and SaldoCli.
     */
    private RetDiversos GetDocDadosEncomendas(){
        ServiceConnect wWS = new ServiceConnect(null,m_ctx, MainMod.WS_Service_ServerAddress);
        return wWS.Get_Server_Data_DB3(mDbImprimeTransf,"ImpEncomenda", getEncomendaSQL(),
                "ConfigArmazens", getParArmazensSQL(true),
                "SaldoCli",getSaldoCliSQL(MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1) );
    }

	
	/**
	 * Prints one copy of an invoice-type document from the tables GetDocDadosFaturacao filled.
	 * Errors are caught inside and stored in m_lastError, and the method returns true either way.
	 * ImprimeClass therefore shows no "no records" message for it, and the caller learns of a
	 * failure only through onImprimiu.
	 */
	private boolean ImprimeFatura80mm() {
		try {

			// The database stays open for the whole copy, since the IVA-cash summary near the end
			// queries it again. The finally block closes it whatever happens in between.
			DB_Transf DBImpTransf = new DB_Transf(m_ctx, mDbImprimeTransf);

			Cursor mCursor = null;

			DBImpTransf.open();

			try {
				String sql = "";

				// Cabeçalho do Documento
				String AC1 = "";
				String AC2 = "";
				String AC3 = "";
				String AC4 = "";
				String AC5 = "";
				String AC6 = "";
				String AC7 = "";
				// Only the first ConfigArmazens row is used. If there is none, the seven lines
				// stay empty: Linha2 to Linha4 still produce empty output lines, while Linha5 to
				// Linha7 are skipped below.
				sql = "Select * from ConfigArmazens";
				mCursor = DBImpTransf.rawQuery_COLLATE(sql, null);
				if (mCursor.moveToNext()) {
					AC1 = mCursor.getString(mCursor.getColumnIndex("Linha1"));
					AC2 = mCursor.getString(mCursor.getColumnIndex("Linha2"));
					AC3 = mCursor.getString(mCursor.getColumnIndex("Linha3"));
					AC4 = mCursor.getString(mCursor.getColumnIndex("Linha4"));
					AC5 = mCursor.getString(mCursor.getColumnIndex("Linha5"));
					AC6 = mCursor.getString(mCursor.getColumnIndex("Linha6"));
					AC7 = mCursor.getString(mCursor.getColumnIndex("Linha7"));

				}
				mCursor.close();

				// Saldo do Cliente a data de emissão
				boolean Imp_SaldoCliente = false;
				double saldoCliente = 0;
				// The balance row is read only when ImpSaldoClienteTalao is 1, and
				// Imp_SaldoCliente carries the same decision down to the customer block.
				if (MainMod.config_UtilConfGeral.ImpSaldoClienteTalao==1){
					Imp_SaldoCliente = true;
					mCursor = DBImpTransf.rawQuery_COLLATE("Select SaldoCli from SaldoCli ",	null);
					if (mCursor.moveToNext()) {
						saldoCliente = mCursor.getDouble(0);
					}
					mCursor.close();
				}
				
				//
				// Decimais a Considerar 
				int it_CasasDecPreco = MainMod.config_UtilConfGeral.DecimaisImpTaloes ;
				// Printed decimals come from DecimaisImpTaloes, and 0 falls back to the general
				// parameters for prices and values separately. For example, 3 gives three decimals
				// to both, while 0 with CasaDecPreco 4 and CasaDec 2 gives 4 for prices and 2 for
				// values.
				int it_CasasDecValores = MainMod.config_UtilConfGeral.DecimaisImpTaloes ;
				// Se os conifguração para os decimais for 0 utiliza a config. parmaetros gerais 
				if (it_CasasDecPreco == 0) {
					it_CasasDecPreco = MainMod.config_ParamGeral.CasaDecPreco;
					it_CasasDecValores = MainMod.config_ParamGeral.CasaDec ;
				}					

				// Informação do Iva
				ArrayList<DocIva> mArrDocIvas = new ArrayList<DocIva>();
				// Six slots, one for each TabIva1 to TabIva6 column group of the header. A slot
				// whose code stays blank is skipped when the IVA table is printed.
				for (int i = 0; i < 6; i++) {
					mArrDocIvas.add(new DocIva());
				}

				// Vias do documento
				String viaDescricao = "" ;
				// Values 0 to 4 map to fixed labels. Any other number leaves viaDescricao empty,
				// and the label line is then blank.
				if (m_via == 0) {
					viaDescricao = "Segunda Via";
				} else {
					if (m_via == 1) {
						viaDescricao = "Original";
					} else if (m_via == 2) {
						viaDescricao = "Duplicado";
					} else if (m_via == 3) {
						viaDescricao = "Triplicado";
					} else if (m_via == 4) {
						viaDescricao = "Quadruplicado";
					}
				}
				
				//
				// Cursor do Documento
				sql = "Select * from ImpFaturacao Order By NumRegisto " ;
				// Every row is one product line, and the first row also supplies all header
				// values, so the header is read before the do-while loop moves the cursor. With no
				// rows nothing is printed for this copy, yet the method still returns true.
				mCursor = DBImpTransf.rawQuery_COLLATE(sql, null);			
				if (mCursor != null) {

					if (mCursor.moveToFirst()) {					
						// Header values are copied into locals here because the cursor is on other
						// rows by the time the totals and footer are printed.
						int DocAutoFaturacao = FuncoesDB.ci(mCursor ,"AutoFacturacao");
						String DocRefForma = FuncoesDB.cs(mCursor ,"Atribuicoes");
						String DocRefATCodID = FuncoesDB.cs(mCursor ,"ATDoccodeID");
						// An AT document id longer than 20 characters after trimming is dropped,
						// so the "Id. AT:" line near the end is not printed for it.
						if (DocRefATCodID.trim().length()> 20) {
							DocRefATCodID = "";
						}
						String DocRefVeiculo = FuncoesDB.cs(mCursor ,"ExpedicaoDesc");
						
						// Tabela Iva e Valores globais do Documento (OutrosImpos)
						for (int iIvas = 1; iIvas <= 6; iIvas++) {
							// iIvas runs from 1 to 6 and fills slot iIvas-1 from the columns with
							// that suffix. For iIvas = 3 those are TabIva3, Desconto3, Valor3,
							// TaxIva3, ValIva3 and TabIva3MotivoIse.
							mArrDocIvas.get(iIvas - 1).Codigo = FuncoesDB.cs(mCursor, "TabIva" + String.valueOf(iIvas));
							mArrDocIvas.get(iIvas - 1).Desconto = FuncoesDB.cd(mCursor, "Desconto" + String.valueOf(iIvas));
							mArrDocIvas.get(iIvas - 1).Incidencia = FuncoesDB.cd(mCursor, "Valor" + String.valueOf(iIvas));
							mArrDocIvas.get(iIvas - 1).Taxa = FuncoesDB.cd(mCursor, "TaxIva" + String.valueOf(iIvas));
							mArrDocIvas.get(iIvas - 1).ValIva = FuncoesDB.cd(mCursor, "ValIva" + String.valueOf(iIvas));
							mArrDocIvas.get(iIvas - 1).MotivoIse = FuncoesDB.cs(mCursor, "TabIva" + String.valueOf(iIvas) + "MotivoIse");
						}
						
						// Dados de Apoio ao Cabeçalho
						String DocAfecta = FuncoesDB.cs(mCursor,"Afecta");
						String DocPagaDesc = FuncoesDB.cs(mCursor,"PagaComoDesc");
						DocPagaDesc = Funcoes.string_TiraAcentos(DocPagaDesc);
						String DocQRCode = FuncoesDB.cs(mCursor , "QRCode");
						int DocConferencia = FuncoesDB.ci(mCursor , "DocConferencia");					
						String DocNaoFatura = FuncoesDB.cs(mCursor , "DocNaoFatura");										
						String DocReferencia = FuncoesDB.cs(mCursor , "ReferenciaMB");
						String DocEntidade = FuncoesDB.cs(mCursor , "EntidadeMB");
						double DocValorMB = FuncoesDB.cd(mCursor , "ValorMB");
						String DocValidadeMB = FuncoesDB.cs(mCursor , "ValidadeMB");
						
						// Cabeçalho
						double DocTotalIliquido = FuncoesDB.cd(mCursor,"Valor");
						double DocTotalDesconto = FuncoesDB.cd(mCursor , "Desconto");
						double DocTotalIva = FuncoesDB.cd(mCursor , "Iva");
						double DocTotalOutrosImpos = FuncoesDB.cd(mCursor , "OutImpTotSIva");
						double DocTotalDocumento = FuncoesDB.cd(mCursor , "TotalDoc");
						double DocTotalEntregou = FuncoesDB.cd(mCursor , "Entregou");
											
						String DocMatricula = FuncoesDB.cs(mCursor , "Matricula");
						
						double DocValor_IRS = FuncoesDB.cd(mCursor , "ValorIRS");
						double DocDescontoFinanceiro = FuncoesDB.cd(mCursor , "DescontoFinanceiro");
						
						// Dados do Cliente
						String DocEntidadeCodigo = FuncoesDB.cs(mCursor ,"Codigo");					
						String DocEntidadeNome = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor ,"Descricao"));
						String DocEntidadeMorada = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor ,"Morada"));
						String c_CodPostal = FuncoesDB.cs(mCursor ,"CodPostal");
						String c_CodPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor ,"CodPostalDesc"));
						String c_Contribuinte = FuncoesDB.cs(mCursor ,"Contribuinte");
						String c_Deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor ,"Deferencia"));
						
						// Diversos
						String DocNotaCertificacao = FuncoesDB.cs(mCursor , "NotaCertificacao");
						int DocIvaCaixa = FuncoesDB.ci(mCursor , "IvaCaixa");
						String DocClassificaDocumento = FuncoesDB.cs(mCursor, "TipoMovClassifica") ;
						
						// Dados de Transporte
						String DocTransMorada = FuncoesDB.cs(mCursor , "Carga_Morada");
						String DocTransCodPostal = FuncoesDB.cs(mCursor ,"Carga_CodPostal");
						String DocTransLocalidade = FuncoesDB.cs(mCursor , "Carga_Localidade");
						String DocTransDtInicio = FuncoesDB.cs(mCursor , "Data_Inicio");
						String DocTransHorInicio = FuncoesDB.cs(mCursor , "Hora_Inicio");
						String DocTransDescMorada = FuncoesDB.cs(mCursor , "Descarga_Morada");
						String DocTransDescCodPostal = FuncoesDB.cs(mCursor , "Descarga_CodPostal");
						String DocTransDescLocalidade = FuncoesDB.cs(mCursor , "Descarga_Localidade");
						String DocTransDtFim = FuncoesDB.cs(mCursor , "Data_Fim");
						String DocTransHorFim = FuncoesDB.cs(mCursor , "Hora_Fim");								
						
						String DocObservacao = FuncoesDB.cs(mCursor , "Observa");		
						
						String IMP_ComAfectacaoCaixa = FuncoesDB.cs(mCursor, "AfectaCaixa");	
						
						String DocATCUD = FuncoesDB.cs(mCursor, "ATCUD");
						// The prefixed ATCUD is passed as the third argument of printQRCode
						// further down. An empty ATCUD stays empty rather than becoming a bare
						// prefix.
						if (DocATCUD.trim().length()>0) {
							DocATCUD = "ATCUD:" + DocATCUD ;
						}
						
						// -----
						// Imprimir Cabeçalho
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						// The first warehouse line goes out at font size 1 and bold level 2 after
						// passing through JustNaoCorta. Font and bold are reset before the
						// remaining lines.
						zprinter.SetBold(2);					
						zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(AC1)));
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);					
						zprinter.SetBold(0);
						zprinter.L(Funcoes.string_TiraAcentos(AC2));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(AC3));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(AC4));
						zprinter.NewLine();
						if (AC5.trim().length() > 0) {
							zprinter.L(Funcoes.string_TiraAcentos(AC5));
							zprinter.NewLine();
						}
						if (AC6.trim().length() > 0) {
							zprinter.L(Funcoes.string_TiraAcentos(AC6));
							zprinter.NewLine();
						}
						if (AC7.trim().length() > 0) {
							zprinter.L(Funcoes.string_TiraAcentos(AC7));
							zprinter.NewLine();
						}
						zprinter.SetBold(1);
						zprinter.R(viaDescricao) ;
						zprinter.NewLine();					
						zprinter.SetBold(0);
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();					
						zprinter.L(c_Deferencia);
						// Imprimir Dados do Cliente --------------
						String tmp_linhaImp = "";					
						// The customer code appears only when it has at most 10 characters. A
						// longer code is left out, and the name line follows directly.
						if (DocEntidadeCodigo.length() <= 10) {
							zprinter.NewLine();
							zprinter.SetBold(1);
							zprinter.L("Código :");
							zprinter.L(DocEntidadeCodigo, 11);
						}
						zprinter.NewLine();										
						zprinter.SetBold(1);
						zprinter.L("NOME :");
						zprinter.L(DocEntidadeNome, 11);					
						zprinter.NewLine();					
						zprinter.SetBold(0);
						zprinter.L("Contrib.:");
						zprinter.L(GetContribImpDocCliRapid(c_Contribuinte),11);
						zprinter.NewLine();
						zprinter.L("Morada:");
						zprinter.L(DocEntidadeMorada,11);
						// "0000000000" stands for "no postal code" and suppresses the line. Any
						// other value is printed with its description.
						if (!c_CodPostal.equals("0000000000")){
							zprinter.NewLine();
							tmp_linhaImp = c_CodPostal + " " + c_CodPostalDesc;
							zprinter.L("C.Post.:");
							zprinter.L(tmp_linhaImp,11);
						}

						// The balance line uses value decimals. It shows the SaldoCli figure
						// computed up to this document, not the customer's current balance.
						if (Imp_SaldoCliente) {
							zprinter.NewLine();
							zprinter.L("Saldo do Cliente (a Data):");
							zprinter.R(Funcoes.string_FDNum(saldoCliente, it_CasasDecValores));
						}					
						
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();										
						// Referencia do Documento -------
						zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor , "TipoDesc")));
						zprinter.R(FuncoesDB.cs(mCursor , "NumDocAT"));
						zprinter.NewLine();					
						String cDocVendedor = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor , "VendedorDesc"));
						// The seller name is cut to 25 characters and the login to 20, so the date
						// and login fit on one line. The seller line itself appears only when
						// ImpVendedorTalao is 1.
						if (cDocVendedor.length() > 25) {
							cDocVendedor = cDocVendedor.substring(0, 25);
						}
						tmp_linhaImp = "Data: " + FuncoesDB.cs(mCursor , "Data");
						zprinter.L(tmp_linhaImp);					
						String cDocLogin = mCursor.getString(mCursor.getColumnIndex("Login"));
						if (cDocLogin.length() > 20) {
							cDocLogin = cDocLogin.substring(0, 20);
						}
						zprinter.R(cDocLogin);
						
						if (MainMod.config_UtilConfGeral.ImpVendedorTalao==1) {						
							zprinter.NewLine();
							tmp_linhaImp = "Vend.:" + cDocVendedor ;
							zprinter.L(tmp_linhaImp);
						}

						// Simultaneo
						int tmp_TamTextoSimultaneo = MainMod.config_UtilConfGeral.ImpTexto_Simultaneo.trim().length();
						// The configured simultaneous text appears only when it is non-blank,
						// Afecta is S+ or NA, and the classification is VD, FR or FS. Any other
						// document skips it even when the text is set.
						if ( tmp_TamTextoSimultaneo > 0) {
							if (	(DocAfecta.equals("S+") || DocAfecta.equals("NA")) &&
									(DocClassificaDocumento.equals("VD") || (DocClassificaDocumento.equals("FR") || DocClassificaDocumento.equals("FS")))  ){			
								zprinter.NewLine();
								tmp_linhaImp = Funcoes.string_TiraAcentos(MainMod.config_UtilConfGeral.ImpTexto_Simultaneo);
								zprinter.L(tmp_linhaImp, 0 , zprinter.getPrintCols());
							}
						}


						// String.contains tests for a substring, so an empty classification also
						// matches and gets the "Emitido em" line. Other types get the two-line
						// notice about goods in transit only on copy 4 and above.
						if ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(mCursor.getString(mCursor.getColumnIndex("TipoMovClassifica")))) {
							zprinter.NewLine();						
							tmp_linhaImp = "Emitido em: " + mCursor.getString(mCursor.getColumnIndex("DataSys"));
							zprinter.L(tmp_linhaImp);					
						} else {
							if (m_via>=4){						
								tmp_linhaImp = "Cópia de Documento não válida para os fins" ;
								zprinter.L(tmp_linhaImp);
								zprinter.NewLine();
								tmp_linhaImp = "previstos no Regime de Bens em Circulação" ;
								zprinter.L(tmp_linhaImp);
								zprinter.NewLine();
							}
						}
						zprinter.NewLine();
											
						// Imprimir Linhas
						zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
						zprinter.NewLine();
						
						
						// There are three line layouts. With both flags off, each product takes a
						// description line followed by a quantity, price, total and IVA line.
						// ImpProdutoNumaSoLinha fits description, quantity, price and IVA on one
						// line. ImpProdutoNumaSoLinhaAlternativa shows description, IVA and total,
						// with quantity times price below when the quantity is not 1. The flags
						// are tested separately, so with both set, every heading and line is
						// written once per layout.
						if ((MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1) && (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1) ) {
							tmp_linhaImp =  "Produto  (Quant. x Preco = Total)            IVA" ;
							zprinter.L(tmp_linhaImp);
						} else {						
							if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha==1) {
								tmp_linhaImp = "Produto               Quanti.   Preço       IVA";
								zprinter.L(tmp_linhaImp);
							}
							
							if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa==1) {
								tmp_linhaImp = "Produto                      IVA          Total";
								zprinter.L(tmp_linhaImp);							
							}						
						}
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();					
											

						String c_LinhaPreco = "" ;
						String c_LinhaValor = "" ;
						double n_LinhaPreco = 0.0 ;
						double n_LinhaValor = 0.0 ;
						String c_Preco = "" ;
						String c_Quant = "" ;					
						String c_Iva = "" ;
						String tmp_QuantReferencia = "" ;
						
						// One pass per document line. The price and total texts are worked out
						// first and then shaped for the active layout, followed by lot, discounts,
						// other taxes, the line note and the guide reference.
						do {
							
							tmp_QuantReferencia = FuncoesDB.cs(mCursor ,"GuiaRef").trim() ;						
							// With ImpCodProduto 1 the product code precedes the description.
							// Either way the text is limited to the printer's column count before
							// any layout shortens it further.
							if (MainMod.config_UtilConfGeral.ImpCodProduto==1){
								tmp_linhaImp = Funcoes.Mid(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor , "Produto" )) + " " + Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor , "ProdutoDesc" )),0,zprinter.getPrintCols());
							} else {
								tmp_linhaImp = Funcoes.Mid(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor , "ProdutoDesc" )),0,zprinter.getPrintCols());							
							}
							String c_ProdutoLinha = tmp_linhaImp ;
							
							if ((MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1) && (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1) ) {					    
								zprinter.L(tmp_linhaImp, 0 , zprinter.getPrintCols());
								zprinter.NewLine();
							}						
							
							// Verificar se o IVA já está incluido nos preços
							if (mCursor.getInt(mCursor.getColumnIndex("IvaIncluido")) != 1 && (!MainMod.config_UtilConfGeral.IvaIncluido.equals("1")) ) {
								// Preco 							
								n_LinhaPreco = Funcoes.double_Arredonda(FuncoesDB.cd(mCursor ,"Preco") , it_CasasDecPreco) ;
								// This branch runs only when neither the line's IVA table nor the
								// general IvaIncluido setting includes IVA in prices. Taxes that
								// carry IVA are spread over the quantity. With Preco 10.00,
								// QuantNormal 4 and MPOutImpcIva_Imposto 2.00, the price shown is
								// 10.00 + 2.00 / 4 = 10.50. A quantity of 0 adds nothing instead
								// of dividing by zero.
								n_LinhaPreco = n_LinhaPreco + (FuncoesDB.cd(mCursor , "QuantNormal") != 0 ? (mCursor.getDouble(mCursor.getColumnIndex("MPOutImpcIva_Imposto"))/FuncoesDB.cd(mCursor , "QuantNormal")) : 0);
								c_Preco = Funcoes.string_FDNum(n_LinhaPreco, it_CasasDecPreco).trim() ;
								c_Preco = Funcoes.string_repeat(' ', 10-c_Preco.length()) + c_Preco ;
								// Total 							
								n_LinhaValor = Funcoes.double_Arredonda(FuncoesDB.cd(mCursor , "ValorIliq"), it_CasasDecValores) ;
								// The net total is the line's ValorIliq plus the same taxes in
								// full, so the example above with ValorIliq 40.00 shows 42.00.
								n_LinhaValor = n_LinhaValor + mCursor.getDouble(mCursor.getColumnIndex("MPOutImpcIva_Imposto")) ; 
								c_LinhaValor = Funcoes.string_FDNum(n_LinhaValor, it_CasasDecValores).trim() ;
								c_LinhaValor = Funcoes.string_repeat(' ', 10-c_LinhaValor.length()) + c_LinhaValor ;
								
							} else {
								double n_PrecoAplicado = 0;
								double n_PrecoAplicadoIva = 0 ;
								// When the line's IVA table includes IVA, the stored PrecoAplicado
								// is used as it is. Otherwise IVA is added to Preco, so Preco
								// 10.00 at IvaTaxa 23 becomes 10.00 + 10.00 x 0.23 = 12.30. The
								// IVA-bearing taxes per unit are then added as in the net branch.
								if (mCursor.getInt(mCursor.getColumnIndex("IvaIncluido")) == 1){
									// Preco Aplicado Inclui Iva
									n_PrecoAplicado = Funcoes.double_Arredonda(FuncoesDB.cd(mCursor ,"PrecoAplicado"), it_CasasDecPreco);
								} else {
									// Preco existente não inclui Iva
									n_PrecoAplicado = (FuncoesDB.cd(mCursor, "Preco")) + ((FuncoesDB.cd(mCursor ,"Preco")) * (FuncoesDB.cd(mCursor , "IvaTaxa")/100)) ;
									n_PrecoAplicado = Funcoes.double_Arredonda(n_PrecoAplicado, it_CasasDecPreco);
								}
								// Preco
								n_PrecoAplicadoIva = n_PrecoAplicado + (FuncoesDB.cd(mCursor , "QuantNormal") != 0 ? (mCursor.getDouble(mCursor.getColumnIndex("MPOutImpcIva_Imposto"))/FuncoesDB.cd(mCursor , "QuantNormal")) : 0);
								c_Preco = Funcoes.string_FDNum(n_PrecoAplicadoIva, it_CasasDecPreco).trim() ;
								c_Preco = Funcoes.string_repeat(' ', 10-c_Preco.length()) + c_Preco ;
								// Total 
								double n_ValorTotal = FuncoesDB.cd(mCursor , "ValorIliq") - FuncoesDB.cd(mCursor , "TotDescPro");							
								// The gross total is the net value minus the line discount plus
								// the line IVA, followed by the IVA-bearing taxes and their own
								// IVA. ValorIliq 100.00, TotDescPro 10.00 and ValorIvaPro 20.70
								// give 110.70, and taxes of 1.00 carrying 0.23 IVA make it 111.93.
								n_ValorTotal = Funcoes.double_Arredonda(n_ValorTotal + FuncoesDB.cd(mCursor , "ValorIvaPro"), it_CasasDecValores);
								n_ValorTotal = n_ValorTotal + (mCursor.getDouble(mCursor.getColumnIndex("MPOutImpcIva_Imposto"))) + (mCursor.getDouble(mCursor.getColumnIndex("MPOutImpcIva_ValIva"))) ;
								c_LinhaValor = Funcoes.string_FDNum(n_ValorTotal, it_CasasDecValores).trim() ;
								c_LinhaValor = Funcoes.string_repeat(' ', 10-c_LinhaValor.length()) + c_LinhaValor ;							
							} 
												
							// From here on both branches share c_Preco and c_LinhaValor, so each
							// layout below formats the same numbers.
							c_LinhaPreco = c_Preco ;
							
							// Quantidade
							c_Quant = Funcoes.string_FDNum(FuncoesDB.cd(mCursor , "QuantNormal") ,
									MainMod.config_ParamGeral.CasaDecQuant).trim();
							// Quantity decimals always come from CasaDecQuant, independent of the
							// ticket decimal setting used for prices and totals.
							c_Quant = Funcoes.string_repeat(' ', 10 - c_Quant.length()) + c_Quant;
							// Taxa Iva
							c_Iva = Funcoes.string_FDNum(FuncoesDB.cd(mCursor, "IvaTaxa"), 2).trim() + "[" + FuncoesDB.cs(mCursor, "IvaTabela") + "]";
							// The IVA column joins the rate, formatted with two decimals, and the
							// table code in brackets; a rate of 23 in table N ends in "[N]".
							c_Iva = Funcoes.string_repeat(' ', 9 - c_Iva.length()) + c_Iva;						
							
							
							// Only the default two-line layout uses the complete "quantity X price
							// total IVA" line; the other layouts rebuild their own from the same
							// texts.
							if ((MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha != 1) && (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa != 1) ) {   							
								// With ImpUnidade 1 the unit code leads the quantity column, and
								// the quantity itself is fitted into six characters so the line
								// keeps its width.
								if (MainMod.config_UtilConfGeral.ImpUnidade == 1){
									String c_TamQuant = Funcoes.string_FDNum(FuncoesDB.cd(mCursor , "QuantNormal"),
											MainMod.config_ParamGeral.CasaDecQuant).trim();
									c_Quant = Funcoes.string_Zerar(FuncoesDB.cs(mCursor, "Unidade"), 3, " ") + " " +
										Funcoes.string_repeat(' ', 6 - c_TamQuant.length()) + c_TamQuant;
								}
								
								tmp_linhaImp = c_Quant + " X " + c_LinhaPreco + c_LinhaValor + "      " + c_Iva;
								zprinter.L(Funcoes.string_TiraAcentos(tmp_linhaImp), 0 , zprinter.getPrintCols());
								zprinter.NewLine();
								
							} else {
									// The one-line layout cuts the description to 20 characters,
									// or 16 when a unit is shown, so the quantity, price and IVA
									// fit after it.
									if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinha==1) {
										if (MainMod.config_UtilConfGeral.ImpUnidade == 0){    		
											tmp_linhaImp = Funcoes.Mid(tmp_linhaImp, 0, 20) ;
											tmp_linhaImp = tmp_linhaImp + Funcoes.string_Zerar("", 20 - tmp_linhaImp.length(), " ") ;							    		
											c_Quant = Funcoes.string_Right(c_Quant, 7) ;
											c_Quant = Funcoes.string_Zerar("", 7 - c_Quant.length(), " ") + c_Quant ;
										} else {									    		
											tmp_linhaImp = Funcoes.Mid(tmp_linhaImp, 0, 16) ;						    		
											tmp_linhaImp = tmp_linhaImp + Funcoes.string_Zerar("", 16 - tmp_linhaImp.length(), " ") ;							    		
											c_Quant = Funcoes.string_Right(c_Quant, 6) ;
											c_Quant = Funcoes.string_Zerar("", 6 - c_Quant.length(), " ") + c_Quant ;							    		
											c_Quant = c_Quant + "  " + Funcoes.string_Zerar(FuncoesDB.cs(mCursor ,"Unidade"), 3 );
										}						    							    			
										c_LinhaPreco = Funcoes.string_Right(c_LinhaPreco, 7) ;
										c_LinhaPreco = Funcoes.string_Zerar("", 7 - c_LinhaPreco.length(), " ") + c_LinhaPreco ;						    	    
										tmp_linhaImp = tmp_linhaImp + " " + c_Quant + " " + c_LinhaPreco + "  " + c_Iva ; 
																										
										zprinter.L(Funcoes.string_TiraAcentos(tmp_linhaImp),0 , zprinter.getPrintCols());
										zprinter.NewLine();							    	    
									}
								
									if (MainMod.config_UtilConfGeral.ImpProdutoNumaSoLinhaAlternativa==1) {
										
										// The alternative layout starts from c_ProdutoLinha, the
										// description before any one-line shortening, cut to 26
										// characters.
										tmp_linhaImp = Funcoes.Mid(c_ProdutoLinha, 0, 26) ;
										tmp_linhaImp = tmp_linhaImp + Funcoes.string_Zerar("", 26 - tmp_linhaImp.length(), " ") ;
										
										
										if (MainMod.config_UtilConfGeral.ImpUnidade == 0){    		
												c_Quant = Funcoes.string_Right(c_Quant, 10) ;
												c_Quant = Funcoes.string_Zerar("", 10 - c_Quant.length(), " ") + c_Quant ;
										} else {				    		    		    
												c_Quant = Funcoes.string_Right(c_Quant, 8) ;
												c_Quant = Funcoes.string_Zerar("", 8 - c_Quant.length(), " ") + c_Quant ;

												c_Quant = c_Quant  + " " + Funcoes.string_Zerar( FuncoesDB.cs(mCursor ,"Unidade") , 3, " " ) ;								    	    
										}
										

										c_LinhaPreco = Funcoes.string_Right(c_LinhaPreco, 10) ;
										c_LinhaPreco = Funcoes.string_Zerar("", 10 - c_LinhaPreco.length(), " ") + c_LinhaPreco ; 
										
										c_LinhaValor = Funcoes.string_Right(c_LinhaValor, 10) ;
										c_LinhaValor = Funcoes.string_Zerar("", 10 - c_LinhaValor.length(), " ") + c_LinhaValor ;
										
										
										tmp_linhaImp = tmp_linhaImp + " " + c_Iva + " " + c_LinhaValor  ;
																								

										zprinter.L(Funcoes.string_TiraAcentos(tmp_linhaImp),0, zprinter.getPrintCols());
										zprinter.NewLine();	
										
										// A quantity of exactly 1 needs no breakdown. Any other
										// quantity, including 0 or a fraction, adds the
										// quantity-times-price line under the product.
										if (FuncoesDB.cd(mCursor ,"QuantNormal") != 1) {
											tmp_linhaImp = " " + c_Quant + " X " + c_LinhaPreco ;							
											zprinter.L(Funcoes.string_TiraAcentos(tmp_linhaImp),0, zprinter.getPrintCols());
											zprinter.NewLine();
										}					
										
									}
								
							}

							

							// Imprimir Lote
							String c_Lote = FuncoesDB.cs(mCursor , "Lote").trim();
							// A line that has a lot gets two extra lines: the lot and its
							// DataValidade.
							if (!c_Lote.equals("")) {
								// Imprimir Lote
								tmp_linhaImp = "(Lote: " + FuncoesDB.cs(mCursor , "Lote").trim() + ")";
								zprinter.L(" " + Funcoes.string_TiraAcentos(tmp_linhaImp), 0 , zprinter.getPrintCols());									
								
								zprinter.NewLine();
								
								// Imprimir Validade do Lote 
								tmp_linhaImp = "(Validade: " + FuncoesDB.cs(mCursor , "DataValidade").trim() + ")";
								zprinter.L(" " + Funcoes.string_TiraAcentos(tmp_linhaImp), 0 , zprinter.getPrintCols());									
								zprinter.NewLine();														
							}
							
							// Desconto %
							if ((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer1"))) +
								(mCursor.getDouble(mCursor.getColumnIndex("DescontoPer2"))) +
								(mCursor.getDouble(mCursor.getColumnIndex("DescontoPer3"))	) != 0) {
								
								// The three discount percentages are listed only when their sum is
								// non-zero. Zero values are left out and the rest joined with "+";
								// with 10, 0 and 5 the line shows the two formatted values joined
								// by "+". A pair like 5 and -5 sums to zero, so nothing is
								// printed.
								tmp_linhaImp = "" ;
								if ((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer1"))) != 0) {
									tmp_linhaImp = Funcoes.string_FDNum((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer1"))), 2);
								}
								if ((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer2"))) != 0) {
									if (tmp_linhaImp.trim().length() > 0) tmp_linhaImp = tmp_linhaImp + "+" ;
									tmp_linhaImp = tmp_linhaImp + Funcoes.string_FDNum((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer2"))), 2);
								}
								if ((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer3"))) != 0) {
									if (tmp_linhaImp.trim().length() > 0) tmp_linhaImp = tmp_linhaImp + "+" ;
									tmp_linhaImp = tmp_linhaImp + Funcoes.string_FDNum((mCursor.getDouble(mCursor.getColumnIndex("DescontoPer3"))), 2);
								}						
								tmp_linhaImp = "Desc. % " + tmp_linhaImp ;
								zprinter.L(tmp_linhaImp , 5);
								zprinter.NewLine();		
							}
												
							// Imprimir Outros Impostos
							if ((FuncoesDB.cs(mCursor, "OutrosImpLinha")).trim().length() > 0) {
								// OutrosImpLinha is the per-line text that the server query takes
								// from ImpDocImpostosMovProduto. Like ObsLinha after it, it may
								// run over several printer lines.
								tmp_linhaImp = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor, "OutrosImpLinha"));
								zprinter.LMultiLine(tmp_linhaImp, false);							
							}

							// Imprimir Observações
							if ((FuncoesDB.cs(mCursor ,"ObsLinha")).trim().length() > 0){
								tmp_linhaImp = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor , "ObsLinha"));
								zprinter.LMultiLine(tmp_linhaImp, false);
							}
							
							
							// Imprimir Referencia Guia da linha
							if (tmp_QuantReferencia.length() > 0) {
								// tmp_QuantReferencia holds the trimmed GuiaRef of this line, the
								// earlier document the line refers to. It is printed only when
								// non-empty.
								tmp_linhaImp = " -Ref. a " + Funcoes.string_TiraAcentos(tmp_QuantReferencia);
								zprinter.L(tmp_linhaImp,0);
								zprinter.NewLine();
							}			
							
						} while (mCursor.moveToNext());

						
						// The do-while has left the cursor past the last row. Everything from here
						// uses the header values saved before the loop and the six IVA slots.
						zprinter.NewLine();					
						zprinter.L(Funcoes.string_getString("=" ,zprinter.getPrintCols()));
						zprinter.NewLine();					
						zprinter.L("IVA");
						zprinter.R("Taxa", zprinter.getPrintCols() - 32);
						zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
						zprinter.R("Valor", zprinter.getPrintCols());
						// Incidence is shown net of its discount, so Valor 100.00 with Desconto
						// 10.00 shows 90.00. The exemption reason appears only for a rate of
						// exactly 0 and only when it is non-blank.
						for (DocIva item : mArrDocIvas) {
							if (item.Codigo.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("[" + item.Codigo + "]");
								zprinter.R(Funcoes.string_FDNum(item.Taxa, 2) + "%", zprinter.getPrintCols() - 32);
								zprinter.R(Funcoes.string_FDNum((item.Incidencia - item.Desconto), it_CasasDecValores), zprinter.getPrintCols() - 16);
								zprinter.R(Funcoes.string_FDNum(item.ValIva, it_CasasDecValores));
								if (item.Taxa == 0) {
									if (item.MotivoIse.trim().length() > 0) {
										zprinter.NewLine();
										zprinter.L(" -" + item.MotivoIse );
									}
								}							
							}
						}
										
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=" ,zprinter.getPrintCols()));										

						
						tmp_linhaImp = ""  ;
						// Observações do Documento
						if (DocObservacao.trim().length() > 0) {
							// The document note, when present, gets its own separator line after
							// it.
							tmp_linhaImp = DocObservacao ;
							zprinter.NewLine(); 
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(tmp_linhaImp), false);
							zprinter.L(Funcoes.string_getString("=" ,zprinter.getPrintCols()));						
						}
						zprinter.NewLine(); 
						zprinter.SetBold(1);
						zprinter.L("Total Iliquido");
						zprinter.R(Funcoes.string_FDNum(DocTotalIliquido, it_CasasDecValores));
						zprinter.NewLine();
						zprinter.L("Total Desconto");
						zprinter.R(Funcoes.string_FDNum(DocTotalDesconto, it_CasasDecValores));
						zprinter.NewLine();
						zprinter.L("Total Iva");
						zprinter.R(Funcoes.string_FDNum(DocTotalIva, it_CasasDecValores));
						
						// Other taxes, withholding and financial discount appear only when
						// non-zero. Total Iliquido, Total Desconto and Total Iva always appear,
						// even when zero.
						if (DocTotalOutrosImpos != 0) {						
							zprinter.NewLine();
							zprinter.L("Total Out. Imp. (n/ suj. IVA)");
							zprinter.R(Funcoes.string_FDNum(DocTotalOutrosImpos, it_CasasDecValores));						
						}

						if (DocValor_IRS != 0){
							zprinter.NewLine();
							zprinter.L("Reten. Fonte");						
							zprinter.R(Funcoes.string_FDNum( DocValor_IRS , it_CasasDecValores));						
						}
						
						if (DocDescontoFinanceiro != 0){
							zprinter.NewLine();
							zprinter.L("Desconto Financeiro");						
							zprinter.R( Funcoes.string_FDNum(DocDescontoFinanceiro, it_CasasDecValores));						
						}
						
						zprinter.NewLine();
						// TOTAL GERAL is printed at font size 1, and the font is reset right after
						// it.
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.L("TOTAL GERAL");
						zprinter.R(Funcoes.string_FDNum(DocTotalDocumento, it_CasasDecValores));
						
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					

						// Payments appear unless the document type's AfectaCaixa is "NA". MovCaixa
						// rows are listed one per method. When there are none, only documents
						// whose Afecta starts with S or equals NA list the header's payment method
						// with the amount delivered.
						if ( !IMP_ComAfectacaoCaixa.equals("NA")	){
							Cursor mCursorAux = DBImpTransf.rawQuery_COLLATE("Select * from MovCaixa", null);
							
							if (mCursorAux != null) {
								if (mCursorAux.moveToFirst()){
									zprinter.NewLine();							
									zprinter.L("Pagamento:");
									
									do {
										zprinter.L(FuncoesDB.cs(mCursorAux, "Descricao"), 15);
										zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursorAux, "ValorTotal") , it_CasasDecValores));							
										zprinter.NewLine();		
									} while (mCursorAux.moveToNext());						
									
									// Change appears only when more was delivered than the
									// document total. Entregou 20.00 and TotalDoc 17.30 give Troco
									// 2.70.
									if (DocTotalEntregou > DocTotalDocumento){							
										zprinter.L("Entregou:");
										zprinter.R(Funcoes.string_FDNum(DocTotalEntregou , it_CasasDecValores));
										zprinter.NewLine();		
										zprinter.L("Troco:");
										zprinter.R(Funcoes.string_FDNum( (DocTotalEntregou - DocTotalDocumento) , it_CasasDecValores));
										zprinter.NewLine();
									}								
								} else {
									// The fallback prints Entregou, not TotalDoc, as the paid
									// amount, and also prints the payment method on the Troco
									// line.
									if (DocAfecta.startsWith("S") || DocAfecta.equals("NA")){			
										zprinter.NewLine();
										zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
										zprinter.L("Pagamento:");
										zprinter.L(DocPagaDesc, 15);
										zprinter.R(Funcoes.string_FDNum(DocTotalEntregou, it_CasasDecValores));									
										zprinter.NewLine();		
										
										if (DocTotalEntregou > DocTotalDocumento){							
											zprinter.L("Entregou:");
											zprinter.R(Funcoes.string_FDNum(DocTotalEntregou , it_CasasDecValores));
											zprinter.NewLine();		
											zprinter.L("Troco:");
											zprinter.L(DocPagaDesc, 15);										
											zprinter.R(Funcoes.string_FDNum( (DocTotalEntregou - DocTotalDocumento) , it_CasasDecValores));										
											zprinter.NewLine();		
										}
									}
								}
								mCursorAux.close(); 
							}
						}
						
						zprinter.NewLine(); 
						// Nota Certificação
						zprinter.SetBold(1);
						zprinter.L(DocNotaCertificacao);					
						zprinter.NewLine();					
														
						zprinter.SetBold(0);
													
						// The configured information text, when non-blank, follows the
						// certification note on every copy.
						if (MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao.trim().length()>0) {
							zprinter.NewLine(); 
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao));
							zprinter.NewLine(); 
						}
						
						// DocConferencia comes from the query and is 1 for the conference types it
						// lists. Only other documents show loading, unloading, plate and dispatch
						// data, and each block appears only when its first field is non-blank.
						if (DocConferencia ==0) {
							// Apenas se não for um documento de Conferencia																	
							// Dados de Transporte						
							if (DocTransMorada.trim().length() > 0) {							
								zprinter.NewLine(); 
								zprinter.L("Carga:");
								zprinter.L(DocTransMorada, 13);
								zprinter.NewLine(); 
								zprinter.L(DocTransCodPostal + " " + DocTransLocalidade, 13);
								zprinter.NewLine(); 
								zprinter.L("Data / Hora : " + DocTransDtInicio + " " + DocTransHorInicio, 13);							
								
							}
							if (DocTransDescMorada.trim().length() > 0) {
								zprinter.NewLine(); 
								zprinter.L("Descarga:");
								zprinter.L(DocTransDescMorada, 13);					
								zprinter.NewLine(); 
								zprinter.L(DocTransDescCodPostal + " " + DocTransDescLocalidade, 13);					
								zprinter.NewLine(); 
								zprinter.L("Data / Hora : " + DocTransDtFim + " " + DocTransHorFim, 13);							
							}
							if (DocMatricula.trim().length() > 0) {
								zprinter.NewLine(); 
								zprinter.L("Matricula: " );
								zprinter.L(Funcoes.string_TiraAcentos(DocMatricula), 13);							
							}
							if (DocRefVeiculo.trim().length() > 0) {
								zprinter.NewLine(); 
								zprinter.L("Expedicao: " );
								zprinter.L(Funcoes.string_TiraAcentos(DocRefVeiculo), 13);
							}
							
						}
						
						
						// Non-empty only for documents the query marks as not serving as an
						// invoice. The text itself is built by the query.
						if (DocNaoFatura.length() > 0) {
							zprinter.NewLine();
							zprinter.L(DocNaoFatura);
						}			
						
						// One blank line separates the document from the three configured footer
						// notes, and only when at least one of them is non-blank.
						if ((MainMod.config_UtilConfGeral.Obs1.trim().length() +
								MainMod.config_UtilConfGeral.Obs2.trim().length() +
								MainMod.config_UtilConfGeral.Obs3.trim().length()) > 0) {
							zprinter.NewLine();								
							
						}				
						if (MainMod.config_UtilConfGeral.Obs1.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L(MainMod.config_UtilConfGeral.Obs1);
						}
						if (MainMod.config_UtilConfGeral.Obs2.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L(MainMod.config_UtilConfGeral.Obs2);
						}
						if (MainMod.config_UtilConfGeral.Obs3.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L(MainMod.config_UtilConfGeral.Obs3);					
						}
						zprinter.NewLine();
						zprinter.NewLine();
						
						// The closing notes (self-billing, allocation reference, AT id) each
						// depend only on their own value, so any combination may appear.
						if (DocAutoFaturacao==1){						
							String tmp_IvaCaixaMsg = "Documento de Autofaturacao" ;
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L(tmp_IvaCaixaMsg);
						}
						
						if (DocRefForma.trim().length() > 0){
							String tmp_IvaCaixaMsg = "Referente a:"+DocRefForma ;
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L(tmp_IvaCaixaMsg);						
						}
						
						if (DocRefATCodID.trim().length() > 0){
							String tmp_IvaCaixaMsg = "Id. AT: "+DocRefATCodID ;
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L(tmp_IvaCaixaMsg);						
						}					
						
						
						// Regime de IVA de caixa
						if (DocIvaCaixa ==1) {
							// Documents of a cash-regime type carry the regime line. Only receipts
							// classified RC also get the table of rates, incidences and amounts.
							String tmp_IvaCaixaMsg = "IVA - regime de caixa" ;
							zprinter.NewLine();
							zprinter.SetBold(1);
							zprinter.L(tmp_IvaCaixaMsg);
							
							// Resumo dos IVAs apenas para documentos do tipo RC
							if (DocClassificaDocumento.equals("RC")) {							
								// The three placeholders are bound, in order, to m_tipo, m_numero
								// and m_ano. When the query returns no rows, no separators or
								// headings are printed.
								Cursor mCursorAux = DBImpTransf.rawQuery_COLLATE(
										"Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo " +
										"Where Tipo0=? and Num0=? and Ano0=? Order by TabIva ", 
										new String[]{m_tipo, m_numero , m_ano });
								if (mCursorAux != null) {
									if (mCursorAux.moveToFirst()) {
										zprinter.NewLine();
										zprinter.SetBold(0);									
										
										zprinter.L(Funcoes.string_getString("=" ,zprinter.getPrintCols()));
										zprinter.NewLine();
										
										zprinter.R("IVA", zprinter.getPrintCols() - 32);
										zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
										zprinter.R("Valor", zprinter.getPrintCols());
										
										do { 
											zprinter.NewLine();
											zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursorAux, "TaxIva"), 2), zprinter.getPrintCols() - 32);
											zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursorAux, "Incidencia"), it_CasasDecValores), zprinter.getPrintCols() - 16);
											zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursorAux, "Montante"), it_CasasDecValores), zprinter.getPrintCols()) ;
										} while (mCursorAux.moveToNext());

										zprinter.NewLine();
										zprinter.L(Funcoes.string_getString("=" ,zprinter.getPrintCols()));										
									}
									mCursorAux.close();								
								}							
							}										
						}										
						
						// A QR code is printed only when the document has one, together with the
						// ATCUD text prepared above.
						if (DocQRCode.trim().length()>0) {						
							zprinter.printQRCode(DocQRCode, 37, DocATCUD);						
						}

						
						
						// The Multibanco block is added only for debit documents (Afecta D+) that
						// have a reference. Several blank lines follow it.
						if (DocAfecta.equals("D+") && (DocReferencia.trim().length()>0)) {
							zprinter.C("Pagamento por Multibanco",0, zprinter.getPrintCols());
							zprinter.NewLine();
							zprinter.NewLine();
							zprinter.L("Entidade :", 2);
							zprinter.L(DocEntidade, 15);
							zprinter.NewLine();
							zprinter.L("Referência :", 2);
							zprinter.L(DocReferencia, 15);
							zprinter.NewLine();
							zprinter.L("Montante :", 2);
							zprinter.L(Funcoes.string_FDNum(DocValorMB, 2), 15);
							zprinter.NewLine();
							zprinter.L("Validade :", 2);
							zprinter.L(DocValidadeMB, 15);
							zprinter.NewLine();
							zprinter.NewLine();						
							zprinter.NewLine();
							zprinter.NewLine();
							zprinter.NewLine();
						}
												
					}																					
					// The main cursor is closed here only when it was not null. A null cursor
					// skips the whole document without output.
					mCursor.close();
				}						

			} catch (Exception e) {
				// A caught exception ends the copy at the point where it happened, and output
				// already sent to the printer stays. The message reaches the caller only through
				// onImprimiu, because the method still returns true.
				e.printStackTrace();
				m_lastError = e.getMessage();
			} finally {
				if (DBImpTransf.Database().isOpen()) {
					DBImpTransf.close();
				}
			}
			return true;
		} catch (Throwable t) {
			// Anything thrown that is not an Exception, for example an Error, leaves the method
			// unchanged through rethrow$.
			throw rethrow$(t);
		}
	}


    /**
     * Narrow-layout version of the invoice, using the same tables and rules as ImprimeFatura80mm.
     * The AT number, seller, user and date sit on separate lines. There is one product layout:
     * description and gross total, plus quantity times PrecoAplicado when the quantity is not 1.
     * The IVA columns are closer together. Like the wide version, it reports errors through
     * m_lastError and returns true.
     */
    private boolean ImprimeFatura58mm() {
        DB_Transf db;
        Cursor c,cc,c0;
        int i;

        try {
            db = new DB_Transf(m_ctx, mDbImprimeTransf);
            db.open();
            try {


                String Linha1 = "";
                String Linha2 = "";
                String Linha3 = "";
                String Linha4 = "";
                String Linha5 = "";
                String Linha6 = "";
                String Linha7 = "";

                // c0 is reused, first for ConfigArmazens and then for SaldoCli, and closed after
                // each use.
                c0 = db.rawQuery_COLLATE("Select * from ConfigArmazens",null);
                if (c0.moveToNext()) {
                    Linha1 = c0.getString(c0.getColumnIndex("Linha1"));
                    Linha2 = c0.getString(c0.getColumnIndex("Linha2"));
                    Linha3 = c0.getString(c0.getColumnIndex("Linha3"));
                    Linha4 = c0.getString(c0.getColumnIndex("Linha4"));
                    Linha5 = c0.getString(c0.getColumnIndex("Linha5"));
                    Linha6 = c0.getString(c0.getColumnIndex("Linha6"));
                    Linha7 = c0.getString(c0.getColumnIndex("Linha7"));
                }
                c0.close();

                double dSaldoCli = 0;
                boolean bImpSaldoCli = false;
                // The balance is read only when ImpSaldoClienteTalao is 1, and bImpSaldoCli
                // carries that decision to the customer block.
                if (MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1) {
                    bImpSaldoCli = true;
                    c0 = db.rawQuery_COLLATE("Select SaldoCli from SaldoCli ",null);
                    if (c0.moveToNext())
                        dSaldoCli = c0.getDouble(0);

                    c0.close();
                }

                // Same decimal rule as the wide invoice: DecimaisImpTaloes, or the general price
                // and value decimals when it is 0.
                int nDecPrecoTal = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
                int nDecVal = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
                if (MainMod.config_UtilConfGeral.DecimaisImpTaloes==0) {
                    nDecPrecoTal = MainMod.config_ParamGeral.CasaDecPreco;
                    nDecVal = MainMod.config_ParamGeral.CasaDec;
                }


                c = db.rawQuery_COLLATE("Select * from ImpFaturacao Order by NumRegisto",null);

                String Expedicao = "";
                String TipoMovClassifica = "";
                String TipoDesc = "";
                String Afecta = "";

                String PagaComoDesc = "";
                String QRCode = "";
                boolean DocConferencia = false;
                String Contribuinte = "";

                String Codigo = "";
                String Morada = "";
                String CodPostal = "";
                String CodPostalAux = "";
                String Descricao = "";
                String Deferencia = "";
                String Data = "";

                String Carga_Morada = "";
                String Carga_CodPostal = "";
                String Carga_Localidade = "";
                String Descarga_Morada = "";
                String Descarga_CodPostal = "";
                String Descarga_Localidade = "";
                String Data_Inicio = "";
                String Hora_Inicio = "";
                String Data_Fim = "";
                String Hora_Fim = "";
                String Matricula = "";

                String Observa = "";

                String NotaCertificacao = "";

                double Valor = 0;
                double Desconto = 0;
                double Iva = 0;
                double TotalDoc = 0;
                double Entregou = 0;

                double dValorMB = 0;
                String sReferenciaMB = "";
                String sEntidadeMB = "";
                String sValidadeMB = "";

                double dValorIRS = 0;
                double DescFinanceiro = 0;

                double OutrosImpTotSIva = 0;

                String AfectaCaixa = "";

                String ATCUD = "";

                String GuiaRef;

                boolean IvaCaixa = false;

                String DocNaoFatura = "";

                boolean AutoFatura = false;
                String Atribuicoes = "";
                String ATDocCodeID = "";


                ArrayList<DocIva> LIva = new ArrayList<>();

                LIva.add(new DocIva());
                LIva.add(new DocIva());
                LIva.add(new DocIva());
                LIva.add(new DocIva());
                LIva.add(new DocIva());
                LIva.add(new DocIva());

                String strVia = "";

                // Labels for copies 0 to 4. Any other value leaves strVia empty.
                switch(m_via) {
                    case 0:strVia = "Segunda Via"; break;
                    case 1:strVia = "Original"; break;
                    case 2:strVia = "Duplicado"; break;
                    case 3:strVia = "Triplicado"; break;
                    case 4:strVia = "Quadruplicado"; break;
                }

                if (c!=null) {

                    // All header values are read from the first row before any printing. With no
                    // rows, only the three trailing blank lines after c.close() are output.
                    if (c.moveToFirst()) {

                        AutoFatura = (ci(c, "AutoFacturacao") == 1);
                        Atribuicoes = cs(c, "Atribuicoes");
                        ATDocCodeID = cs(c, "ATDoccodeID");
                        // Same rule as the wide invoice: an AT id longer than 20 characters is
                        // dropped.
                        if (ATDocCodeID.trim().length() > 20)
                            ATDocCodeID = "";


                        Expedicao = cs(c, "ExpedicaoDesc");
                        TipoMovClassifica = cs(c, "TipoMovClassifica");

                        // Fills the six IVA slots from the suffixed columns. i = 2, for instance,
                        // reads TabIva2, Desconto2, Valor2, TaxIva2, ValIva2 and TabIva2MotivoIse
                        // into slot 1.
                        for (i = 1; i <= 6; i++) {

                            LIva.get(i - 1).Codigo = cs(c, "TabIva" + String.valueOf(i));
                            LIva.get(i - 1).Desconto = cd(c, "Desconto" + String.valueOf(i));
                            LIva.get(i - 1).Incidencia = cd(c, "Valor" + String.valueOf(i));
                            LIva.get(i - 1).Taxa = cd(c, "TaxIva" + String.valueOf(i));
                            LIva.get(i - 1).ValIva = cd(c, "ValIva" + String.valueOf(i));
                            LIva.get(i - 1).MotivoIse = cs(c, "TabIva"+ String.valueOf(i) + "MotivoIse");

                        }

                        TipoDesc = Funcoes.string_TiraAcentos(cs(c, "TipoDesc"));
                        Afecta = cs(c, "Afecta");
                        Carga_Morada = cs(c, "Carga_Morada");
                        PagaComoDesc = Funcoes.string_TiraAcentos(cs(c, "PagaComoDesc"));
                        Carga_Localidade = cs(c, "Carga_Localidade");
                        QRCode = cs(c, "QRCode");

                        // Any non-zero DocConferencia counts as a conference document here, while
                        // the wide layout compares it with 0; both hide transport data for such
                        // documents.
                        DocConferencia = (ci(c,"DocConferencia")!=0);
                        DocNaoFatura = cs(c, "DocNaoFatura");

                        Deferencia = Funcoes.string_TiraAcentos(cs(c, "Deferencia"));
                        sReferenciaMB = cs(c, "ReferenciaMB");
                        sEntidadeMB = cs(c, "EntidadeMB");
                        dValorMB = cd(c, "ValorMB");
                        sValidadeMB = cs(c, "ValidadeMB");

                        Valor = cd(c, "Valor");


                        Desconto = cd(c, "Desconto");
                        Iva = cd(c, "Iva");
                        Contribuinte = cs(c, "Contribuinte");

                        OutrosImpTotSIva = cd(c, "OutImpTotSIva");
                        TotalDoc = cd(c, "TotalDoc");
                        Entregou = cd(c, "Entregou");
                        Matricula = cs(c, "Matricula");

                        dValorIRS = cd(c, "ValorIRS");
                        DescFinanceiro = cd(c, "DescontoFinanceiro");

                        Codigo = cs(c, "Codigo");
                        Descricao = Funcoes.string_TiraAcentos(cs(c, "Descricao"));
                        Morada = Funcoes.string_TiraAcentos(cs(c, "Morada"));
                        CodPostal = cs(c, "CodPostal");
                        CodPostalAux = Funcoes.string_TiraAcentos(cs(c, "CodPostalDesc"));
                        Data = cs(c, "Data");

                        NotaCertificacao = cs(c,"NotaCertificacao");

                        IvaCaixa = (ci(c, "IvaCaixa") == 1);

                        Carga_CodPostal = cs(c, "Carga_CodPostal");
                        Data_Inicio = cs(c, "Data_Inicio");
                        Hora_Inicio = cs(c, "Hora_Inicio");
                        Descarga_Morada = cs(c, "Descarga_Morada");
                        Descarga_CodPostal = cs(c, "Descarga_CodPostal");
                        Descarga_Localidade = cs(c, "Descarga_Localidade");
                        Data_Fim = cs(c, "Data_Fim");
                        Hora_Fim = cs(c, "Hora_Fim");
                        Observa = cs(c, "Observa");
                        AfectaCaixa = cs(c, "AfectaCaixa");
                        ATCUD = cs(c, "ATCUD");
                        // The prefix is added only to a non-blank ATCUD, which later goes with the
                        // QR code.
                        if (ATCUD.trim().length() > 0)
                            ATCUD = "ATCUD:" + ATCUD;

                        //Cabecalho
                        zprinter.PFont(zprinter.ZFONT_Warwick_P4, 1);
                        zprinter.SetBold(2);
                        zprinter.L(Funcoes.string_TiraAcentos(Linha1), 0, zprinter.getPrintCols());
                        zprinter.NewLine();

                        zprinter.PFont(zprinter.ZFONT_Warwick_P4, 0);

                        zprinter.SetBold(0);
                        zprinter.L(Funcoes.string_TiraAcentos(Linha2));
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_TiraAcentos(Linha3));
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_TiraAcentos(Linha4));
                        zprinter.NewLine();

                        if (Linha5.trim().length() > 0) {
                            zprinter.L(Funcoes.string_TiraAcentos(Linha5));
                            zprinter.NewLine();
                        }
                        if (Linha6.trim().length() > 0) {
                            zprinter.L(Funcoes.string_TiraAcentos(Linha6));
                            zprinter.NewLine();
                        }
                        if (Linha7.trim().length() > 0) {
                            zprinter.L(Funcoes.string_TiraAcentos(Linha7));
                            zprinter.NewLine();
                        }

                        zprinter.SetBold(1);
                        zprinter.R(strVia);
                        zprinter.NewLine();
                        zprinter.SetBold(0);

                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        zprinter.NewLine();

                        zprinter.L(Deferencia);

                        // The code appears only when it has at most 10 characters, and the postal
                        // line is hidden for "0000000000", as in the wide layout.
                        if (Codigo.length() <= 10) {
                            zprinter.NewLine();
                            zprinter.SetBold(1);
                            zprinter.L("Código :");
                            zprinter.L(Codigo, 11);
                        }

                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L("NOME :");
                        zprinter.L(Descricao, 11);
                        zprinter.NewLine();
                        zprinter.SetBold(0);

                        zprinter.L("Contrib.:");
                        zprinter.L(GetContribImpDocCliRapid(Contribuinte), 11);

                        zprinter.NewLine();

                        zprinter.L("Morada:");
                        zprinter.L(Morada, 11);

                        if (!CodPostal.equals("0000000000")) {
                            zprinter.NewLine();
                            zprinter.L("C.Post.:");
                            zprinter.L(CodPostal + " " + CodPostalAux, 11);
                        }

                        if (bImpSaldoCli) {
                            zprinter.NewLine();
                            zprinter.L("Sld. Cli. (a Dt.):");
                            zprinter.R(Funcoes.string_FDNum(dSaldoCli, nDecVal));

                        }

                        zprinter.NewLine();

                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_TiraAcentos(cs(c, "TipoDesc")));
                        zprinter.NewLine();
                        // The narrow layout puts the AT number, seller, user and date each on a
                        // line of their own. The seller is cut to 25 characters, while the login
                        // is printed uncut.
                        zprinter.L(cs(c, "NumDocAT"));

                        if (MainMod.config_UtilConfGeral.ImpVendedorTalao == 1) {
                            zprinter.NewLine();
                            String VendedorDesc = Funcoes.string_TiraAcentos(cs(c, "VendedorDesc"));
                            if (VendedorDesc.length() > 25)
                                VendedorDesc = VendedorDesc.substring(0, 25);

                            zprinter.L("Vend.:" + VendedorDesc);
                        }

                        zprinter.NewLine();
                        zprinter.L("Util.:" + c.getString(c.getColumnIndex("Login")));
                        zprinter.NewLine();
                        zprinter.L("Data: " + cs(c, "Data"));


                        int i_ImpTextoSimultaneo = MainMod.config_UtilConfGeral.ImpTexto_Simultaneo.trim().length();
                        // The simultaneous text follows the same rule as the wide layout:
                        // non-blank text, Afecta S+ or NA, and classification VD, FR or FS.
                        if (i_ImpTextoSimultaneo>0) {
                            if ( (Afecta.equals("S+") || Afecta.equals("NA")) &&
                                    (TipoMovClassifica.equals("VD") || TipoMovClassifica.equals("FR") || TipoMovClassifica.equals("FS"))
                                ) {
                                zprinter.NewLine();
                                zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_UtilConfGeral.ImpTexto_Simultaneo), 0, zprinter.getPrintCols());
                            }

                        }

                        String TalaoCopia = "CM;FC;CC;FO;NE;OU;OR;PF;DC";
                        // As in the wide layout, contains also matches an empty classification.
                        // Other types get the notice only from copy 4 on.
                        if (TalaoCopia.contains(c.getString(c.getColumnIndex("TipoMovClassifica")))) {
                            zprinter.NewLine();
                            zprinter.L("Emitido em: " + c.getString(c.getColumnIndex("DataSys")));
                        } else {
                            if (m_via >= 4) {
                                zprinter.L("Cópia de Documento não válida para os fins");
                                zprinter.NewLine();
                                zprinter.L("previstos no Regime de Bens em Circulação");
                                zprinter.NewLine();
                            }
                        }

                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
                        zprinter.NewLine();


                        // Headings for the single product layout: description first, then total
                        // and IVA table code at the end of the line.
                        zprinter.L("Produto");
                        zprinter.R("Total", zprinter.getPrintCols() - 5);
                        zprinter.R("IVA");
                        zprinter.NewLine();

                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                        // Reads GuiaRef before the loop; the loop reads it again for each row, so
                        // only the per-row value is used.
                        GuiaRef = cs(c, "GuiaRef").trim();

                        do {

                            zprinter.NewLine();
                            GuiaRef = cs(c, "GuiaRef").trim();


                            String Unidade = Funcoes.string_TiraAcentos(cs(c, "Unidade"));
                            // The unit is cut to 4 characters for the quantity line.
                            if (Unidade.length() > 4) {
                                Unidade = Unidade.substring(0, 4);
                            }


                            // The description is limited to the column count minus 18 so the total
                            // and IVA code fit on the same line.
                            zprinter.L(Funcoes.string_TiraAcentos(cs(c, "ProdutoDesc")), 0, zprinter.getPrintCols() - 18);


                            // The line total is the net value minus the line discount plus the
                            // line IVA: ValorIliq 20.00, TotDescPro 2.00 and ValorIvaPro 4.14 give
                            // 22.14. Unlike the wide layout, the IVA-bearing taxes are not added
                            // here.
                            zprinter.R(Funcoes.string_FDNum(cd(c, "ValorIliq") - cd(c, "TotDescPro") + cd(c, "ValorIvaPro"), nDecVal), zprinter.getPrintCols() - 5);
                            zprinter.R("[" + cs(c, "IvaTabela") + "]");

                            // A quantity of 1 shows only the total. Any other quantity adds a
                            // second line with the quantity, unit, "X" and PrecoAplicado.
                            if (cd(c, "QuantNormal") != 1) {
                                zprinter.NewLine();
                                zprinter.R(Funcoes.string_FDNum(cd(c, "QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim(), 10);
                                zprinter.L(Unidade, 12, 3);
                                zprinter.L("X", 16);
                                zprinter.R(Funcoes.string_FDNum(cd(c, "PrecoAplicado"), nDecPrecoTal), zprinter.getPrintCols() - 5);
                            }

                            String Lote = cs(c, "Lote").trim();
                            // Lot and validity lines follow the product only when the line has a
                            // lot.
                            if (!Lote.equals("")) {
                                zprinter.NewLine();
                                Lote = "(Lote: " + cs(c, "Lote").trim() + ")";
                                zprinter.L(" " + Funcoes.string_TiraAcentos(Lote), 0, zprinter.getPrintCols());

                                zprinter.NewLine();
                                Lote = "(Validade: " + cs(c, "DataValidade").trim() + ")";
                                zprinter.L(" " + Funcoes.string_TiraAcentos(Lote), 0, zprinter.getPrintCols());
                            }



                            // Discounts follow the same rule as the wide layout: listed only when
                            // the three percentages sum to non-zero, with zero values skipped and
                            // the rest joined by "+".
                            if (c.getDouble(c.getColumnIndex("DescontoPer1")) +
                                    c.getDouble(c.getColumnIndex("DescontoPer2")) +
                                    c.getDouble(c.getColumnIndex("DescontoPer3")) != 0) {
                                String sDescPer = "";
                                if (c.getDouble(c.getColumnIndex("DescontoPer1")) != 0) {
                                    sDescPer = Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("DescontoPer1")), 2);
                                }
                                if (c.getDouble(c.getColumnIndex("DescontoPer2")) != 0) {
                                    if (sDescPer.trim().length() > 0)
                                        sDescPer = sDescPer + "+";

                                    sDescPer = sDescPer + Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("DescontoPer2")), 2);
                                }
                                if (c.getDouble(c.getColumnIndex("DescontoPer3")) != 0) {
                                    if (sDescPer.trim().length() > 0)
                                        sDescPer = sDescPer + "+";

                                    sDescPer = sDescPer + Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("DescontoPer3")), 2);
                                }

                                zprinter.NewLine();
                                sDescPer ="Desc. % " + sDescPer;
                                zprinter.L(sDescPer,5);

                            }

                            // Other taxes, the line note and the guide reference each start on a
                            // new line and appear only when non-blank.
                            if (cs(c, "OutrosImpLinha").trim().length()>0) {
                                zprinter.NewLine();
                                zprinter.LMultiLine(Funcoes.string_TiraAcentos(cs(c,"OutrosImpLinha")),false);
                            }


                            if (cs(c, "ObsLinha").trim().length()>0) {
                                zprinter.NewLine();
                                zprinter.LMultiLine(Funcoes.string_TiraAcentos(cs(c,"ObsLinha")),false);
                            }

                            if (GuiaRef.length() > 0) {
                                zprinter.NewLine();
                                zprinter.L(" -Ref. a " + Funcoes.string_TiraAcentos(GuiaRef), 0);
                            }

                        } while (c.moveToNext());


                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                        zprinter.NewLine();
                        zprinter.L("IVA");

                        // The IVA table uses closer offsets than the wide layout. The header and
                        // the rows share them, so the values line up under their headings.
                        zprinter.R("Taxa", zprinter.getPrintCols() - 21);
                        zprinter.R("Incidencia", zprinter.getPrintCols() - 9);
                        zprinter.R("Valor", zprinter.getPrintCols());

                        for (DocIva dociva : LIva) {

                            // Slots with a blank code are skipped. The incidence is shown net of
                            // discount, and the exemption reason appears only for rate 0.
                            if (dociva.Codigo.trim().length() > 0) {

                                zprinter.NewLine();
                                zprinter.L("[" + dociva.Codigo + "]");
                                zprinter.R(Funcoes.string_FDNum(dociva.Taxa, 2) + "%", zprinter.getPrintCols() - 21);
                                zprinter.R(Funcoes.string_FDNum(dociva.Incidencia - dociva.Desconto, nDecVal), zprinter.getPrintCols() - 9);
                                zprinter.R(Funcoes.string_FDNum(dociva.ValIva, nDecVal));

                                if (dociva.Taxa == 0) {
                                    if (dociva.MotivoIse.trim().length() > 0) {
                                        zprinter.NewLine();
                                        zprinter.L(" -" + dociva.MotivoIse);
                                    }
                                }

                            }

                        }

                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                        // The note block, when present, ends with its own separator.
                        if (Observa.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.LMultiLine(Funcoes.string_TiraAcentos(Observa),false);
                            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        }

                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L("Total Iliquido");
                        zprinter.R(Funcoes.string_FDNum(Valor, nDecVal));

                        zprinter.NewLine();
                        zprinter.L("Total Desconto");
                        zprinter.R(Funcoes.string_FDNum(Desconto, nDecVal));

                        zprinter.NewLine();
                        zprinter.L("Total Iva");
                        zprinter.R(Funcoes.string_FDNum(Iva, nDecVal));

                        // Other taxes, withholding and financial discount appear only when
                        // non-zero, as in the wide layout.
                        if (OutrosImpTotSIva != 0) {
                            zprinter.NewLine();
                            zprinter.L("Total Out. Imp. (n/ suj. IVA)");
                            zprinter.R(Funcoes.string_FDNum(OutrosImpTotSIva, nDecVal));
                        }

                        if (dValorIRS != 0 ) {
                            zprinter.NewLine();
                            zprinter.L("Reten. Fonte");
                            zprinter.R(Funcoes.string_FDNum(dValorIRS, nDecVal));
                        }


                        if (DescFinanceiro != 0 ) {
                            zprinter.NewLine();
                            zprinter.L("Desconto Financeiro");
                            zprinter.R(Funcoes.string_FDNum(DescFinanceiro, nDecVal));
                        }


                        zprinter.NewLine();
                        zprinter.PFont(zprinter.ZFONT_Warwick_P4, 1);

                        zprinter.L("TOTAL GERAL");
                        zprinter.R(Funcoes.string_FDNum(TotalDoc, nDecVal));
                        zprinter.NewLine();

                        zprinter.PFont(zprinter.ZFONT_Warwick_P4, 0);

                        if (!AfectaCaixa.equals("NA")) {
                            //Pagamentos
                            cc = db.rawQuery_COLLATE("Select * from MovCaixa",null);
                            // Payments follow the same rules as the wide layout: nothing when
                            // AfectaCaixa is "NA", MovCaixa rows when present, otherwise the
                            // header's payment method for S-type and NA documents.
                            if (cc!=null) {
                                if (cc.moveToFirst()) {
                                    zprinter.NewLine();
                                    zprinter.L("Pagamento:");

                                    do {
                                        zprinter.L(cs(cc,"Descricao"), 15);
                                        zprinter.R(Funcoes.string_FDNum(cd(cc,"ValorTotal"), nDecVal));

                                        zprinter.NewLine();

                                    } while (cc.moveToNext());

                                    // Change is Entregou minus TotalDoc and appears only when the
                                    // customer delivered more than the total.
                                    if (Entregou > TotalDoc) {
                                        zprinter.L("Entregou:");
                                        zprinter.R(Funcoes.string_FDNum(Entregou, nDecVal));
                                        zprinter.NewLine();

                                        zprinter.L("Troco:");
                                        zprinter.R(Funcoes.string_FDNum(Entregou - TotalDoc, nDecVal));
                                        zprinter.NewLine();

                                    }


                                } else if (Afecta.startsWith("S") || Afecta.equals("NA")) {


                                    zprinter.NewLine();
                                    zprinter.PFont(zprinter.ZFONT_Warwick_P4, 0);
                                    zprinter.L("Pagamento:");

                                    zprinter.L(PagaComoDesc, 15);
                                    zprinter.R(Funcoes.string_FDNum(Entregou, nDecVal));
                                    zprinter.NewLine();

                                    if (Entregou > TotalDoc) {
                                        zprinter.L("Entregou:");
                                        zprinter.R(Funcoes.string_FDNum(Entregou, nDecVal));
                                        zprinter.NewLine();

                                        zprinter.L("Troco:");

                                        zprinter.L(PagaComoDesc, 15);
                                        zprinter.R(Funcoes.string_FDNum(Entregou - TotalDoc, nDecVal));
                                        zprinter.NewLine();

                                    }

                                }
                                cc.close();
                            }

                        }

                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L(NotaCertificacao);
                        zprinter.NewLine();
                        zprinter.SetBold(0);

                        if (MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.LMultiLine(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao), false);
                        }


                        // Transport, plate and dispatch data appear only for documents that are
                        // not conference documents, each block only when its first field is
                        // non-blank.
                        if (!DocConferencia) {

                            if (Carga_Morada.trim().length()>0) {
                                zprinter.NewLine();
                                zprinter.L("Carga");
                                zprinter.L(Carga_Morada, 11);
                                zprinter.NewLine();

                                zprinter.L(Carga_CodPostal + " " + Carga_Localidade, 11);
                                zprinter.NewLine();

                                zprinter.L("Dt/Hr " + Data_Inicio + " " + Hora_Inicio, 11);

                            }
                            if (Descarga_Morada.trim().length() > 0) {
                                zprinter.NewLine();
                                zprinter.L("Descarga");
                                zprinter.L(Descarga_Morada, 11);
                                zprinter.NewLine();

                                zprinter.L(Descarga_CodPostal + " " + Descarga_Localidade, 11);
                                zprinter.NewLine();

                                zprinter.L("Dt/Hr " + Data_Fim + " " + Hora_Fim, 11);
                            }

                            if (Matricula.trim().length() > 0) {
                                zprinter.NewLine();
                                zprinter.L("Matricula");
                                zprinter.L(Funcoes.string_TiraAcentos(Matricula), 11);
                            }
                            if (Expedicao.trim().length() > 0) {
                                zprinter.NewLine();
                                zprinter.L("Expedicao");
                                zprinter.L(Funcoes.string_TiraAcentos(Expedicao), 11);
                            }

                        }

                        // The "not an invoice" text from the query is printed when non-empty.
                        if (DocNaoFatura.length() > 0) {
                            zprinter.NewLine();
                            zprinter.L(DocNaoFatura);
                        }

                        // Adds a blank line before the configured footer notes when at least one
                        // of them is non-blank.
                        if (MainMod.config_UtilConfGeral.Obs1.trim().length()+MainMod.config_UtilConfGeral.Obs2.trim().length()+MainMod.config_UtilConfGeral.Obs3.trim().length()>0)
                            zprinter.NewLine();

                        if (MainMod.config_UtilConfGeral.Obs1.trim().length()>0) {
                            zprinter.NewLine();
                            zprinter.L(MainMod.config_UtilConfGeral.Obs1);
                        }
                        if (MainMod.config_UtilConfGeral.Obs2.trim().length()>0) {
                            zprinter.NewLine();
                            zprinter.L(MainMod.config_UtilConfGeral.Obs2);
                        }
                        if (MainMod.config_UtilConfGeral.Obs3.trim().length()>0) {
                            zprinter.NewLine();
                            zprinter.L(MainMod.config_UtilConfGeral.Obs3);
                        }

                        zprinter.NewLine();

                        zprinter.NewLine();

                        // Self-billing, allocation and AT id notes each depend only on their own
                        // value.
                        if (AutoFatura) {
                            zprinter.NewLine();
                            zprinter.SetBold(0);
                            zprinter.L("Documento de Autofaturacao");
                        }

                        if (Atribuicoes.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.SetBold(0);
                            zprinter.L("Referente a:" + Atribuicoes);
                        }
                        if (ATDocCodeID.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.SetBold(0);
                            zprinter.L("Id. AT: " + ATDocCodeID);
                        }

                        //Regime Caixa
                        if (IvaCaixa) {
                            // Cash-regime documents get the regime line; only RC receipts add the
                            // summary table.
                            zprinter.NewLine();
                            zprinter.SetBold(1);
                            zprinter.L("IVA - regime de caixa");
                            // The summary query binds m_tipo, m_numero and m_ano to its three
                            // placeholders, and its rows use value decimals.
                            if (TipoMovClassifica.equals("RC")) {
                                cc = db.rawQuery_COLLATE(
                                        "Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo Where " +
                                        "Tipo0=? and Num0=? and Ano0=? Order by TabIva ", new String[]{m_tipo,m_numero,m_ano});

                                if (cc!=null) {
                                    if (cc.moveToFirst()) {
                                        zprinter.NewLine();
                                        zprinter.SetBold(0);
                                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                                        zprinter.NewLine();
                                        zprinter.R("IVA", zprinter.getPrintCols() - 32);
                                        zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
                                        zprinter.R("Valor", zprinter.getPrintCols());

                                        do {
                                            zprinter.NewLine();
                                            zprinter.R(Funcoes.string_FDNum(cd(cc, "TaxIva"), 2), zprinter.getPrintCols() - 32);
                                            zprinter.R(Funcoes.string_FDNum(cd(cc, "Incidencia"), nDecVal), zprinter.getPrintCols() - 16);
                                            zprinter.R(Funcoes.string_FDNum(cd(cc, "Montante"), nDecVal), zprinter.getPrintCols());

                                        } while (cc.moveToNext());
                                        zprinter.NewLine();
                                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                                    }
                                    cc.close();
                                }

                            }

                        }


                        // A QR code is printed only when the document has one, with the prefixed
                        // ATCUD.
                        if (QRCode.trim().length() > 0) {
                            zprinter.printQRCode(QRCode, 37, ATCUD);
                        }


                        // The Multibanco block appears only for D+ documents that also have a
                        // reference.
                        if (Afecta.equals("D+")) {
                            if (sReferenciaMB.trim().length() > 0) {
                                zprinter.C("Pagamento por Multibanco", 0, zprinter.getPrintCols());
                                zprinter.NewLine();
                                zprinter.NewLine();
                                zprinter.L("Entidade :", 2);
                                zprinter.L(sEntidadeMB, 15);
                                zprinter.NewLine();

                                zprinter.L("Referência :", 2);
                                zprinter.L(sReferenciaMB, 15);
                                zprinter.NewLine();

                                zprinter.L("Montante :", 2);
                                zprinter.L(Funcoes.string_FDNum(dValorMB, 2), 15);
                                zprinter.NewLine();

                                zprinter.L("Validade :", 2);
                                zprinter.L(sValidadeMB, 15);
                                zprinter.NewLine();
                                zprinter.NewLine();
                                zprinter.NewLine();
                                zprinter.NewLine();

                            }
                        }

                    }
                    // The cursor is closed before the three trailing blank lines, which are output
                    // even when the document had no rows.
                    c.close();


                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();

                }


            }catch (Exception e) {
                // The database is closed here, and the finally block closes it again only if it is
                // still open. The method reports true on this path as well.
                e.printStackTrace();
                m_lastError = e.getMessage();
                if (db.Database().isOpen())
                    db.close();

                return true;

            }finally {
                if (db.Database().isOpen())
                    db.close();

            }

        } catch (Throwable t) {
            throw rethrow$(t);
        }

        return true;

    }

	// Query p/ recibo
	private String getReciboSQL() {
		// The three identity values are quoted through quoteLiteral before they enter the filter.
		String WhereCondition = "Where MovCliente.Tipo='" + quoteLiteral(m_tipo) + "'"
				+ " and MovCliente.Numero='" + quoteLiteral(m_numero) + "'"
				+ " and MovCliente.Ano='" + quoteLiteral(m_ano)
				+ "'";

		// Header data only: no product lines are joined, so one row is expected per receipt.
		// TabTipoMov and v_TabPostal are inner joins, so a receipt without a matching type or
		// postal code returns no row, and the print methods then output only the payment and total
		// sections.
		String SQL = "Select IsNull(MovCliente.ATCUD,'') as ATCUD, "
				+ "IsNull(MovCliente.QRCode,'') as QRCode, "
				+ "IsNull(MovCliente.NumDocAT,'') as NumDocAT, "
				+ "MovCliente.NumRegisto, "
				+ "MovCliente.Codigo, "
				+ "MovCliente.Descricao, "
				+ "MovCliente.Deferencia, "
				+ "MovCliente.Morada, "
				+ "MovCliente.Carga, "
				+ "MovCliente.Descarga, "
				+ "MovCliente.Local, "
				+ "MovCliente.CodPostal, "
				+ "v_TabPostal.Descricao as CodPostalDesc "
				+ ", MovCliente.Contribuinte, "
				+ "MovCliente.Data, "
				+ "MovCliente.Tipo, "
				+ "TabTipoMov.Descricao As TipoDesc "
				+ ", TabTipoMov.TipoMovClassifica, "
				+ "TabTipoMov.AutoFacturacao, "
				+ "TabTipoMov.IvaCaixa, "
				+ "TabTipoMov.TipoMovClassifica, "
				+ "MovCliente.Numero, "
				+ "MovCliente.DataSys, "
				+ "MovCliente.Observa, "
				+ "MovCliente.Vendedor, "
				+ "IsNull(TabVendedor.Descricao,'') as VendedorDesc, "
				+ "IsNull(MovCliente.Atribuicoes,'') as Atribuicoes, "
				+ "MovCliente.Valor, "
				+ "MovCliente.Iva, "
				+ "MovCliente.Desconto, "
				+ "MovCliente.TotalDoc, "
				+ "NotaCertificacao, "
				+ "MovCliente.Afecta, "
				+ "IsNull(PagaComo.Descricao,'') as PagaComoDesc "
				+ " From MovCliente Inner Join v_TabPostal "
				+ " on v_TabPostal.Codigo = MovCliente.CodPostal "
				+ "Inner Join TabTipoMov  on TabTipoMov.Codigo = MovCliente.Tipo "
				+ "Left Outer Join TabVendedor "
				+ " on TabVendedor.Codigo = MovCliente.Vendedor "
				+ "Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo "
				+ "Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo="
				+ "MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano "
				+ WhereCondition;

		return SQL;
	}

	private String getReciboPagaComoSQL() {
		return "Select PagaComo.Descricao, ValorTotal " + " From MovCaixa "
				+ "Inner Join PagaComo on PagaComo.Codigo = MovCaixa.PagaComo "
				+ " Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=? ";
	}

	// Query p/ mostrar o resumo do IVA de caixa
	private String getReciboIvaCaixaSQL() {
		// Placeholder version of the IVA-cash summary used on the local database by both receipt
		// printers. Its three ? are bound to m_tipo, m_numero and m_ano, in that order.
		return "Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo" + " Where Tipo0=? and Num0=? " + "and Ano0=? Order by TabIva ";
	}

	/**
	 * Prints one copy of a receipt from ImpRecibo, ConfigArmazens, SaldoCli and MovCaixa. Errors
	 * are stored in m_lastError, and the method returns true in every case, including when the
	 * allocation check refuses the copy.
	 */
	private boolean ImprimeRecibo80mm() {
		DB_Transf dbTransf = new DB_Transf(m_ctx, mDbImprimeTransf);
		dbTransf.open();
		try {
			// A single decimal count is used for all values on the receipt: DecimaisImpTaloes, or
			// CasaDec when it is 0.
			int zDecimais = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			if (zDecimais == 0)
				zDecimais = MainMod.config_ParamGeral.CasaDec;
			String recLn1= "", recLn2 = "", recLn3 = "", recLn4 = "", recLn5 = "", recLn6 = "",recLn7 = "";
			// Cabecalho c/ 7 linhas
			Cursor cur = dbTransf.rawQuery_COLLATE("Select * from ConfigArmazens", null);
            // Only the first ConfigArmazens row is used; when there is none, all seven header
            // lines stay empty.
            if( cur.moveToNext()){
                recLn1 = cur.getString(cur.getColumnIndex("Linha1"));
                recLn2 = cur.getString(cur.getColumnIndex("Linha2"));
                recLn3 = cur.getString(cur.getColumnIndex("Linha3"));
                recLn4 = cur.getString(cur.getColumnIndex("Linha4"));
                recLn5 = cur.getString(cur.getColumnIndex("Linha5"));
                recLn6 = cur.getString(cur.getColumnIndex("Linha6"));
                recLn7 = cur.getString(cur.getColumnIndex("Linha7"));
            }
			cur.close();
			// -----------------
			cur = dbTransf.rawQuery_COLLATE("Select * from ImpRecibo", null);
			String zReciboTipoDesc = "";
			// Values 0 to 4 map to fixed labels, and any other value leaves the label empty.
			if (m_via == 0)
				zReciboTipoDesc = "Segunda Via";
			else if (m_via == 1)
				zReciboTipoDesc = "Original";
			else if (m_via == 2)
				zReciboTipoDesc = "Duplicado";
			else if (m_via == 3)
				zReciboTipoDesc = "Triplicado";
			else if (m_via == 4)
				zReciboTipoDesc = "Quadruplicado";
			// -----------------
			double zTotalDoc = 0;
			double zDesconto = 0;
			String zCliCodigo = "";
			String zCliContrib = "";
			String zCliDescri = "";
			String zCliMorada = "";
			String zCliCodPostal = "";
			String zCliCodPostalDesc = "";
			String zReciboDeferencia = "";
			String zReciboData = "";
			String zNotaCertif = "";
			boolean zMostraSaldoCli = false;
			String zVendedorDesc = "";
			String zIVACAIXATIpoMov = "";
			int zIvaCaixa = 0;
			String zTipoMov = "";
			String zObserva = "";
			int autoFactura = 0;
			String QRCode="";
			String recATCUD="";
			String recAfecta="";
			String recAtribuicoes="";
			String recPagaComoDesc="";
			double vSaldoAtualCli = 0.00;
			// Everything from the header to the QR code depends on this cursor not being null.
			// Within that, header data is printed only when a first row exists.
			if (cur != null) {
				if (cur.moveToFirst()) {
					// Obtem dados do Cursor
					autoFactura = FuncoesDB.ci(cur, "AutoFacturacao");
					recAtribuicoes = FuncoesDB.cs(cur, "Atribuicoes");
					// When allocations are enabled, a second copy (via 0) of a receipt without
					// allocations is refused. The message goes to m_lastError and the method
					// returns true before anything is printed, so ImprimeClass shows no toast and
					// onImprimiu receives the message.
					if (MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1") && m_via == 0 && recAtribuicoes.trim().length() == 0) {
						m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
						// Fecha a BD Transaccionada
						cur.close();
						dbTransf.close();
						return true;
					}
					QRCode = FuncoesDB.cs(cur, "QRCode");
					recAfecta = FuncoesDB.cs(cur, "Afecta");
					recPagaComoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur, "PagaComoDesc"));
					zTotalDoc = FuncoesDB.cd(cur, "TotalDoc");
					zDesconto = FuncoesDB.cd(cur, "Desconto");
					zCliCodigo = FuncoesDB.cs(cur, "Codigo");
					zCliDescri = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur, "Descricao"));
					zCliMorada = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur, "Morada"));
					zCliCodPostal = FuncoesDB.cs(cur, "CodPostal");
					zCliCodPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur, "CodPostalDesc"));
					zCliContrib = FuncoesDB.cs(cur,"Contribuinte");
					zTipoMov = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur,"TipoDesc"));
					zReciboDeferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur, "Deferencia"));
					zReciboData = FuncoesDB.cs(cur,"Data");
					zNotaCertif = FuncoesDB.cs(cur, "NotaCertificacao");
					zIvaCaixa = FuncoesDB.ci(cur, "IvaCaixa");
					zIVACAIXATIpoMov = FuncoesDB.cs(cur, "TipoMovClassifica");
					zObserva = FuncoesDB.cs(cur, "Observa");
					recATCUD = FuncoesDB.cs(cur, "ATCUD");
					if (recATCUD.trim().length() > 0) recATCUD = "ATCUD:" + recATCUD;
					// Mostra saldo a data no recibo?
					if (MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1 && !recAfecta.startsWith("S") && !recAfecta.equals("NA")) {
						// The balance line appears only when ImpSaldoClienteTalao is 1 and the
						// receipt is not cash-type. An Afecta starting with S or equal to NA never
						// shows it.
						zMostraSaldoCli = true;
						// Vai buscar saldo a data
						Cursor curSaldo = dbTransf.rawQuery_COLLATE("Select SaldoCli from SaldoCli ", null);
						if (curSaldo.moveToNext())
							vSaldoAtualCli = curSaldo.getDouble(0);
						curSaldo.close();
					}
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(recLn1)));
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L(Funcoes.string_TiraAcentos(recLn2));
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(recLn3));
					zprinter.NewLine();
					// Unlike the invoice, the receipt skips a blank line from Linha4 onward.
					if( recLn4.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(recLn4));
						zprinter.NewLine();
					}
					if( recLn5.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(recLn5));
						zprinter.NewLine();
					}
					if( recLn6.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(recLn6));
						zprinter.NewLine();
					}
					if( recLn7.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(recLn7));
						zprinter.NewLine();
					}
					zprinter.SetBold(1);
					zprinter.R(zReciboTipoDesc);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(zReciboDeferencia);
					// The customer code appears only when it has at most 10 characters, and the
					// postal line is hidden for "0000000000".
					if (zCliCodigo.length() <= 10) {
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Código :");
						zprinter.L(zCliCodigo, 11);
					}
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(zCliDescri, 11);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(zCliContrib), 11);
					zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(zCliMorada, 11);
					if (!zCliCodPostal.equals("0000000000")) {
						zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(zCliCodPostal + " " + zCliCodPostalDesc, 11);
					}
					// saldo c/a data
					if (zMostraSaldoCli) {
						zprinter.NewLine();
						zprinter.L("Saldo do Cliente (a Data):");
						zprinter.R(Funcoes.string_FDNum(vSaldoAtualCli, zDecimais));
					}
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(zTipoMov);
					// The AT document number shares the line with the type description.
					zprinter.R(FuncoesDB.cs(cur, "NumDocAT"));
					zprinter.NewLine();
					zVendedorDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur, "VendedorDesc"));
					if (zVendedorDesc.length() > 25)
						zVendedorDesc = zVendedorDesc.substring(0, 25);
					// The seller line appears on every receipt, cut to 25 characters, with the
					// date on the same line. No configuration setting controls it here.
					zprinter.L("Vend.:" + zVendedorDesc);
					zprinter.R("Data: " + FuncoesDB.cs(cur, "Data"));
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
					String zOBS3 = "Recebemos de V. Exas. o montante de ";
					// The sentence ends with the total as Funcoes.string_Extenso renders it with
					// the currency word EUROS. JustNaoCorta is applied before the text is spread
					// over several lines.
					String zExtenso = Funcoes.string_Extenso(zTotalDoc, "EUROS", "M");
					zOBS3 = zOBS3 + zExtenso;
					zprinter.NewLine();
					zprinter.LMultiLine(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(zOBS3)), false);
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					if (zObserva.trim().length() > 0) {
						zprinter.NewLine();
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(zObserva), false);
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					}
				}
				// The sections below run even when ImpRecibo had no row. The totals then show 0,
				// with no header or customer data before them.
				cur.close();
				// --- Linhas do Recibo
				zprinter.NewLine();
				zprinter.SetBold(0);
				// Payments are listed one per MovCaixa row with their ValorTotal.
				cur = dbTransf.rawQuery_COLLATE("Select * from MovCaixa", null);
				if (cur != null) {
					if (cur.moveToFirst()) {
						zprinter.L("Pagamento :");
						do {
							String zDescri = FuncoesDB.cs(cur, "Descricao");
							zprinter.L(zDescri, 15);
							zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "ValorTotal"), zDecimais));
							zprinter.NewLine();
						} while (cur.moveToNext());
					} else {
						// Dados do PagaComo no Cabecalho da Venda
						if (recAfecta.startsWith("S") || recAfecta.equals("NA")) {
							// Without MovCaixa rows, cash-type receipts show the header's payment
							// method with the receipt total, not an amount delivered.
							zprinter.L("Pagamento :");
							zprinter.L(recPagaComoDesc, 15);
							zprinter.R(Funcoes.string_FDNum(zTotalDoc, zDecimais));
							zprinter.NewLine();
						}
					}
					cur.close();
				}
				zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.SetBold(1);
				zprinter.L(zNotaCertif);
				zprinter.NewLine();
				// A non-zero Desconto is shown as the early-payment discount, just before TOTAL
				// GERAL.
				if (zDesconto != 0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.L("Desconto PP");
					zprinter.R(Funcoes.string_FDNum(zDesconto, zDecimais));
				}
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
				zprinter.L("TOTAL GERAL");
				zprinter.R(Funcoes.string_FDNum(zTotalDoc, zDecimais));
				// Self-billing and allocation notes are printed at the normal font after the
				// enlarged total.
				if (autoFactura == 1) {
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("Documento de Autofaturacao");
				}
				// Atribuicoes
				if (recAtribuicoes.trim().length() > 0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("Referente a:" + recAtribuicoes);
					zprinter.NewLine();
				}
				// IVA de caixa
				if (zIvaCaixa == 1) {
					// Cash-regime receipts carry the regime line, and only those classified RC add
					// the summary table.
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("IVA - regime de caixa");
					// Verificar apenas se for recibo
					if (zIVACAIXATIpoMov.equals("RC")) {
						// The summary query's placeholders are bound to m_tipo, m_numero and
						// m_ano.
						cur = dbTransf.rawQuery_COLLATE(getReciboIvaCaixaSQL(), new String[] { m_tipo, m_numero, m_ano });
						if (cur != null) {
							if (cur.moveToFirst()) {
								zprinter.NewLine();
								zprinter.SetBold(0);
								zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
								zprinter.NewLine();
								zprinter.R("IVA", zprinter.getPrintCols() - 32);
								zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
								zprinter.R("Valor", zprinter.getPrintCols());
								do {
									zprinter.NewLine();
									zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "TaxIva"), 2), zprinter.getPrintCols() - 32);
									// The IVA-cash amounts use CasaDec directly rather than
									// zDecimais.
									zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "Incidencia"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16);
									zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "Montante"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
								} while (cur.moveToNext());
								zprinter.NewLine();
								zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
							}
							cur.close();
						}
					}
				}
				// Without a QR code, four blank lines end the copy. With one, the QR code and the
				// ATCUD text end it.
				if (QRCode.trim().length() == 0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				}
				// Imprimir QRCode, se existir
				if (QRCode.trim().length() > 0) {
					zprinter.printQRCode(QRCode, 30, recATCUD);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			m_lastError = ex.getMessage();
		} finally {
			if (dbTransf.Database().isOpen())
				dbTransf.close();
		}
		// True also after an exception, so errors surface only through onImprimiu.
		return true;
	}
	
	/**
	 * Narrow-layout receipt with the same tables and rules as ImprimeRecibo80mm. The type, AT
	 * number, seller and date sit on separate lines, and payment descriptions use a smaller
	 * offset. If the ImpRecibo cursor is null, nothing is printed. Errors go to m_lastError and
	 * the method returns true.
	 */
	private boolean ImprimeRecibo58mm()
	{
	  // The database is opened before the try, and the finally block closes it on every path,
	  // including the early return for missing allocations.
	  DB_Transf l_transf = new DB_Transf(m_ctx,mDbImprimeTransf);
	  l_transf.open();
	  
	     try{
	      // Same decimal rule as the wide receipt: DecimaisImpTaloes, or CasaDec when it is 0.
	      int casasDC = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
	      if (casasDC == 0) casasDC = MainMod.config_ParamGeral.CasaDec;
	      
	      //----------
	      // Linhas de cabecalho do armazem
	      //----------
	      String lH1 = "";
	      String lH2 = "";
	      String lH3 = "";
	      String lH4 = "";
	      String lH5 = "";
	      String lH6 = "";
	      String lH7 = "";
	      Cursor cur = l_transf.rawQuery_COLLATE("Select * from ConfigArmazens",null);
	      if (cur.moveToNext()){
	       lH1 = cur.getString(cur.getColumnIndex("Linha1"));
	       lH2 = cur.getString(cur.getColumnIndex("Linha2"));
	       lH3 = cur.getString(cur.getColumnIndex("Linha3"));
	       lH4 = cur.getString(cur.getColumnIndex("Linha4"));
	       lH5 = cur.getString(cur.getColumnIndex("Linha5"));
	       lH6 = cur.getString(cur.getColumnIndex("Linha6"));
	       lH7 = cur.getString(cur.getColumnIndex("Linha7"));
	      }      
	      cur.close();
	      cur = null;

	      double valpagar = 0 ;
	      String PagaComoDesc = "" ;
	      double Desconto = 0 ;
	      int AutoFact  = 0 ; 
	      String vX_Afecta = "";
	      int vX_IvaCaixa = 0;
	      String vX_TipoMovClassifica = "";
	      String vX_QRCode = "";
	      String Contribuinte = "" ;
	      String vX_ATCUD = "";
	      String Atribuicoes = "";
	
	      String vFDNum = "";
	      
	      String vXmorada = "";
	      String vXcodpostal = "";
	      String vXcodpostalDesc = "";
	      String vXobserva   = "" ;

	      String vX_respVendedor = "";
	      String vX_Tipo_Desc = "";
	      double vX_Saldo_Cli = 0;
	      
	      Cursor cXVenda = l_transf.rawQuery_COLLATE("Select * from ImpRecibo",null);
	
	      String mDescricaoVia = "";
	      // Each test matches one value. A value outside 0 to 4 leaves the label empty.
	      if (m_via == 0) { mDescricaoVia = "Segunda Via";}
	      if (m_via == 1) { mDescricaoVia = "Original";} 
	      if (m_via == 2) { mDescricaoVia = "Duplicado";}
	      if (m_via == 3) { mDescricaoVia = "Triplicado";}
	      if (m_via == 4) { mDescricaoVia = "Quadruplicado";}
	      
	      String vX_NotaCertificacao = "";
	    		  
	    if (cXVenda != null){
	      if (cXVenda.moveToFirst()){
	       // Self-billing and allocations are read first, because the allocation check must run
	       // before any output.
	       AutoFact = FuncoesDB.ci(cXVenda,"AutoFacturacao");
	       
	       Atribuicoes = FuncoesDB.cs(cXVenda,"Atribuicoes");
	       // Na segunda via as atribuicoes sao obrigatorias quando activas
	       if ((MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1")) && (m_via == 0) && ((Atribuicoes.trim()).length()==0))
	       {
	        // Same allocation rule as the wide receipt: a via-0 copy without allocations is
	        // refused while allocations are active. The early return leaves closing the database
	        // to the finally block.
	        m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
	        cXVenda.close();
	        cXVenda = null;
	        return true; 
	       }
		   
		   vX_QRCode	= FuncoesDB.cs(cXVenda,"QRCode");
	
	    	    vX_Afecta            =   FuncoesDB.cs(cXVenda, "Afecta");
	        	PagaComoDesc		=	Funcoes.string_TiraAcentos(  FuncoesDB.cs(cXVenda, "PagaComoDesc"));
	    	    valpagar			=	 FuncoesDB.cd(cXVenda, "TotalDoc");
	    	    Desconto           =	 FuncoesDB.cd(cXVenda, "Desconto");
	        	String vX_Codigo			=	FuncoesDB.cs(cXVenda, "Codigo");
	        	String vX_Descricao			=	Funcoes.string_TiraAcentos(FuncoesDB.cs(cXVenda, "Descricao"));
	    	    vXmorada			=	Funcoes.string_TiraAcentos(  FuncoesDB.cs(cXVenda, "Morada"));
	    	    vXcodpostal		    =	FuncoesDB.cs(cXVenda, "CodPostal");
	    	    vXcodpostalDesc     =	Funcoes.string_TiraAcentos(  FuncoesDB.cs(cXVenda, "CodPostalDesc"));
	        	Contribuinte 		=	FuncoesDB.cs(cXVenda, "Contribuinte");
	    	    vX_Tipo_Desc			=	            Funcoes.string_TiraAcentos(FuncoesDB.cs(cXVenda, "TipoDesc"));
	    	    vX_respVendedor         =               Funcoes.string_TiraAcentos(FuncoesDB.cs(cXVenda, "VendedorDesc"));
	        	String vX_O_descricao 	=	Funcoes.string_TiraAcentos(FuncoesDB.cs(cXVenda, "Deferencia"));
	    	    FuncoesDB.cs(cXVenda, "Data");
	    	    vX_NotaCertificacao =	FuncoesDB.cs(cXVenda, "NotaCertificacao");
	    	    vX_IvaCaixa 			=	FuncoesDB.ci(cXVenda, "IvaCaixa");
	        	vX_TipoMovClassifica 		=	FuncoesDB.cs(cXVenda, "TipoMovClassifica");
			    vXobserva			=	FuncoesDB.cs(cXVenda, "Observa");
			    vX_ATCUD          =	FuncoesDB.cs(cXVenda, "ATCUD");
	
	           // The prefix is added only to a non-blank ATCUD.
	           if (vX_ATCUD.trim().length() > 0) vX_ATCUD = "ATCUD:"+vX_ATCUD;
	          
	    	    int vX_mostrarSaldoCli = 0 ;
	    	    
	    	    // The balance line appears only for non-cash receipts when ImpSaldoClienteTalao is
	    	    // 1. A missing SaldoCli row gives 0.
	    	    if ((MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1) && (!vX_Afecta.startsWith("S")) && (!vX_Afecta.equals("NA"))){
	    	      vX_mostrarSaldoCli = 1 ;
	    	      Cursor mcur = l_transf.rawQuery_COLLATE("Select SaldoCli from SaldoCli ",null);
	    	      if (mcur.moveToNext()){
	    	       vX_Saldo_Cli = mcur.getDouble(0);
	    	      }
	    	      else{
	    	       vX_Saldo_Cli = 0;
	    	      }
	    	      mcur.close();
	    	      mcur = null;
	    	    }
	    	    
	    	    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
	    	    // Cabecalho do Talao/Recibo
	    	    
	    	    zprinter.SetBold(2);
	    	    zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(lH1)));zprinter.NewLine();
	    	    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
	    	    zprinter.SetBold(0);
	    	    zprinter.L((Funcoes.string_TiraAcentos(lH2)));zprinter.NewLine();
	    	    zprinter.L(Funcoes.string_TiraAcentos(lH3));zprinter.NewLine();
	    	    if (lH4.trim().length() > 0) {zprinter.L(Funcoes.string_TiraAcentos(lH4));zprinter.NewLine();}
	    	    if (lH5.trim().length() > 0) {zprinter.L(Funcoes.string_TiraAcentos(lH5));zprinter.NewLine();}
	    	    if (lH6.trim().length() > 0) {zprinter.L(Funcoes.string_TiraAcentos(lH6));zprinter.NewLine();}
	    	    if (lH7.trim().length() > 0) {zprinter.L(Funcoes.string_TiraAcentos(lH7));zprinter.NewLine();}

	    	    //--------------------------------------------------------------------
	    	    // Tipo de via do documento
	    	    //--------------------------------------------------------------------
	    	    zprinter.SetBold(1);
	    	    zprinter.R(mDescricaoVia);zprinter.NewLine();
	    	    zprinter.SetBold(0);
	    	    
	    	    zprinter.L(
	    	     Funcoes.string_getString("=",zprinter.getPrintCols())
	    	    );zprinter.NewLine();
	    	    
	    	    zprinter.L(vX_O_descricao);
	    	    
	    	    // The customer code appears only when it has at most 10 characters, and the postal
	    	    // line is hidden for "0000000000".
	    	    if (vX_Codigo.length()<=10){
	    	     zprinter.NewLine();
	    	     zprinter.SetBold(1);
	    	     zprinter.L("C\u00F3digo :");
	    	     zprinter.L(vX_Codigo,11);
	    	    }
	    	    
	    	    zprinter.NewLine();
	    	    zprinter.SetBold(1);
	    	    zprinter.L("NOME :");
	    	    zprinter.L(vX_Descricao,11);zprinter.NewLine();zprinter.SetBold(0);
	    	    
	    	    zprinter.L("Contrib.:");
	    	    zprinter.L(GetContribImpDocCliRapid(Contribuinte),11);zprinter.NewLine();
	    	    zprinter.L("Morada:");
	    	    zprinter.L(vXmorada,11);
	    	    
	    	    if (!vXcodpostal.equals("0000000000")){
	    	     zprinter.NewLine();
	    	     zprinter.L("C.Post.:");
	    	     zprinter.L(vXcodpostal+" "+vXcodpostalDesc,11);   
	    	    }
	    	    if (vX_mostrarSaldoCli != 0){
	    	      zprinter.NewLine();
	    	      zprinter.L("Saldo do Cliente (a Data):");
	    	      zprinter.R(Funcoes.string_FDNum(vX_Saldo_Cli,casasDC));
	    	    }
	    	    
	    	    zprinter.NewLine();
	    	    zprinter.L(
	       	     Funcoes.string_getString("=",zprinter.getPrintCols())
	    	      );zprinter.NewLine();
	    	    
	    	    zprinter.L(vX_Tipo_Desc);
	    	    zprinter.NewLine();
	    	    //Num. Documento A.T.
	    	    zprinter.L(
	    	    		(FuncoesDB.cs(cXVenda, "NumDocAT"))
	    	    		);zprinter.NewLine();
	    	    
	    	    // The seller name is cut to 25 characters and printed on its own line, followed by
	    	    // the date line.
	    	    if (vX_respVendedor.length()>25) {vX_respVendedor = vX_respVendedor.substring(0,25);}
	    	    zprinter.L(  "Vend.:"+vX_respVendedor);zprinter.NewLine();
	    	  
	    	    zprinter.L(
	    	    		"Data: "+
	    	    		(FuncoesDB.cs(cXVenda, "Data"))
	    	    		);zprinter.NewLine();
	    	    
	    	    zprinter.L(
	       	     Funcoes.string_getString("-",zprinter.getPrintCols())
	    	      );
	    	    
	    	    // Same received-amount sentence as the wide layout, built from the document total.
	    	    vFDNum = Funcoes.string_Extenso(valpagar, "EUROS", "M");
	    	    String imp = "Recebemos de V. Exas. o montante de "+vFDNum;
	    	    
	    	    zprinter.NewLine();
	    	    zprinter.LMultiLine(Funcoes.string_TiraAcentos(
	    	    		   imp
	    	    		    ),false);
	    	    
	    	    zprinter.L(
	       	     Funcoes.string_getString("=",zprinter.getPrintCols())
	    	      );
	           if (vXobserva.trim().length() > 0){zprinter.NewLine();zprinter.LMultiLine(Funcoes.string_TiraAcentos(vXobserva), false);zprinter.NewLine();
	            zprinter.L(
	            Funcoes.string_getString("=",zprinter.getPrintCols())
	             );
	           }
	      } 
	      // The receipt cursor is closed here whether or not it had a row; the payment section
	      // below runs in both cases.
	      cXVenda.close();
	      cXVenda = null;

	      zprinter.NewLine();
	      zprinter.SetBold(0);

	      // Formas de pagamento
	      Cursor cur_pag = l_transf.rawQuery_COLLATE("Select * from MovCaixa",null);
	      // Payments follow the same rules as the wide receipt: MovCaixa rows when present,
	      // otherwise the header's payment method with the total for cash-type receipts.
	      if (cur_pag != null){
	    	  if (cur_pag.moveToFirst()){
	    		  zprinter.L("Pagamento");
	    		  do{
	    			  zprinter.L(FuncoesDB.cs(cur_pag,"Descricao"),12);
	    			  zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur_pag,"ValorTotal"),casasDC));
	    			  zprinter.NewLine();
	    		  }while (cur_pag.moveToNext());
	    	  }
	    	  else if (vX_Afecta.startsWith("S") || vX_Afecta.equals("NA")){
	    		  zprinter.L("Pagamento");
	    		  zprinter.L(PagaComoDesc,12);
	    		  zprinter.R(Funcoes.string_FDNum(valpagar,casasDC));
	    		  zprinter.NewLine();
	    	  }
	    	  cur_pag.close();
	    	  cur_pag = null;
	      }

	      zprinter.L(
	    	Funcoes.string_getString("-",zprinter.getPrintCols())
	      );
	      zprinter.NewLine();
	      zprinter.SetBold(1);
	      zprinter.L(vX_NotaCertificacao);
	      zprinter.NewLine();

	      // A non-zero Desconto is shown as the early-payment discount before the total.
	      if (Desconto != 0){
	    	  zprinter.NewLine();
	    	  zprinter.NewLine();
	    	  zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
	    	  zprinter.L("Desconto PP");
	    	  zprinter.R(Funcoes.string_FDNum(Desconto,casasDC));
	      }

	      zprinter.NewLine();
	      zprinter.NewLine();
	      zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
	      zprinter.L("TOTAL GERAL");
	      zprinter.R(Funcoes.string_FDNum(valpagar,casasDC));

	    		Cursor cur_aux =null;
	    	      
	    		  if (AutoFact == 1){
	    		    zprinter.NewLine();
	    		    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
	    		    zprinter.SetBold(0);
		    	    zprinter.L("Documento de Autofaturacao");
	    		  }
	    		  
	    		  if ((Atribuicoes.trim()).length()>0){
	    				zprinter.NewLine();
	    				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
	    				zprinter.SetBold(0);
	    				zprinter.L("Referente a:"+Atribuicoes);
	    				zprinter.NewLine();
	    		  }
	    		  
		    		  // Regime IVA
		    		  if (vX_IvaCaixa == 1){
		    			  // Cash-regime receipts print the regime line, and RC receipts also get
		    			  // the summary table.
		    			  zprinter.NewLine();
		    			  zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
		    			  zprinter.SetBold(0);
		    			  zprinter.L("IVA - regime de caixa");
		    			  
		    	    	  if (vX_TipoMovClassifica.equals("RC")) {
				    	  		// RC receipts only. The placeholders are bound to m_tipo, m_numero
				    	  		// and m_ano.
				    	  		cur_aux = l_transf.rawQuery_COLLATE(getReciboIvaCaixaSQL(),new String[]{m_tipo,m_numero,m_ano});
				    			if (cur_aux != null){
				    				if (cur_aux.moveToFirst()){
				    					zprinter.NewLine();
				    					zprinter.SetBold(0);
				    					zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				    					zprinter.NewLine();                     
				    					zprinter.R("IVA",zprinter.getPrintCols()-32);
				    					zprinter.R("Incidencia",zprinter.getPrintCols()-16);
				    					zprinter.R("Valor",zprinter.getPrintCols());
				    					do{
				    						zprinter.NewLine();
				    						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur_aux,"TaxIva"),2),zprinter.getPrintCols()-32); //TaxIva
				    						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur_aux,"Incidencia"),MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);//Incidencia
				    						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur_aux,"Montante"),MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()); //Montante
				    					}while (cur_aux.moveToNext());
				    					zprinter.NewLine();                     
				    					zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				    				}
				    				cur_aux.close();
				    				cur_aux = null;
				    			}
		    			  }
		    		  }
		    		  
	    		  // Four blank lines are added when there is no QR code, and three more follow in
	    		  // both cases.
	    		  if (vX_QRCode.trim().length()==0){
	    			  zprinter.NewLine();
	    			  zprinter.NewLine();
	    			  zprinter.NewLine();
	    			  zprinter.NewLine();
	    		  }
	    		  
	    		  if (vX_QRCode.trim().length()>0){
			    		zprinter.printQRCode(
			    				vX_QRCode
			    				,30
			    				,vX_ATCUD
			    				);
	    		  }
	    		  
	    		  zprinter.NewLine();
	    		  zprinter.NewLine();
	    		  zprinter.NewLine();
	    }
	     }
	      catch(Exception e)
	      {
	       e.printStackTrace();
	       m_lastError = e.getMessage();
	       return true;
	      } 
	      finally
	      {
	       if (l_transf.Database().isOpen() )
	       {
	    	   l_transf.close();
	       }
	      }
	      return true;
	}

    // Builds the query that reads the header and lines of an order note ("Nota de Encomenda")
    private String getEncomendaSQL(){
        // single quotes are doubled so the values stay inside their SQL literals
        String filtro = " MovProcessos.Tipo='" + (m_tipo == null ? null : m_tipo.replace("'", "''")) + "' " +
                "and MovProcessos.Numero='" + (m_numero == null ? null : m_numero.replace("'", "''")) + "' " +
                "and MovProcessos.Ano='" + (m_ano == null ? null : m_ano.replace("'", "''")) + "'"
                ;

        // Order notes use fixed values where invoices read the type table: Tipo 'ENCOM', TipoDesc
        // 'Nota de Encomenda', classification 'NE', and 0 for self-billing and cash regime. Data
        // and Numero come from OrigemData and OrigemNumero, and PrecoAplicado is the plain line
        // price. OutImpTotSIva sums ImpostoNaoSujeitoIVA over all lines of the note, and the
        // isnull wrappers turn missing transport data into empty strings.
        return " Select isnull(MovProcessos.QRCode,'') as QRCode, isnull(MovProcessos.NumDocAT,'') as NumDocAT, " +
                "  isnull(MovProcessos.ATCUD,'') as ATCUD, " +
                " MovProcessos.NumRegisto, MovProcessos.DataSys, " +
                "MovProcessos.Entidade as Codigo, MovProcessos.Descricao, " +
                "MovProcessos.Deferencia, MovProcessos.Morada, " +
                " MovProcessos.Localidade as Local, MovProcessos.CodPostal, " +
                "v_TabPostal.Descricao as CodPostalDesc , " +
                "MovProcessos.Contribuinte, " +
                " MovProcessos.OrigemData as Data, " +
                " 'ENCOM' as Tipo, 'Nota de Encomenda' As TipoDesc, " +
                "'NE' as TipoMovClassifica, 0 AS AutoFacturacao, " +
                "0 as IvaCaixa, " +
                " MovProcessos.OrigemNumero as Numero,  " +
                " MovProcessos.TabIva1, MovProcessos.TabIva2, " +
                "MovProcessos.TabIva3, MovProcessos.TabIva4, " +
                "MovProcessos.TabIva5, MovProcessos.TabIva6,  " +
                " MovProcessos.TaxIva1, MovProcessos.TaxIva2, " +
                "MovProcessos.TaxIva3, MovProcessos.TaxIva4, " +
                "MovProcessos.TaxIva5, MovProcessos.TaxIva6,  " +
                " MovProcessos.Valor1, MovProcessos.Valor2, " +
                "MovProcessos.Valor3, MovProcessos.Valor4, " +
                "MovProcessos.Valor5, MovProcessos.Valor6, " +
                " MovProcessos.ValIva1, MovProcessos.ValIva2, " +
                "MovProcessos.ValIva3, MovProcessos.ValIva4, " +
                "MovProcessos.ValIva5, MovProcessos.ValIva6, " +
                " MovProcessos.Desconto1, MovProcessos.Desconto2, " +
                "MovProcessos.Desconto3, MovProcessos.Desconto4, " +
                "MovProcessos.Desconto5, MovProcessos.Desconto6, " +
                " isnull(MotivoIse1.Mencao,'') as TabIva1MotivoIse, " +
                " isnull(MotivoIse2.Mencao,'') as TabIva2MotivoIse, " +
                " isnull(MotivoIse3.Mencao,'') as TabIva3MotivoIse, " +
                " isnull(MotivoIse4.Mencao,'') as TabIva4MotivoIse, " +
                " isnull(MotivoIse5.Mencao,'') as TabIva5MotivoIse, " +
                " isnull(MotivoIse6.Mencao,'') as TabIva6MotivoIse, " +
                " MovProcessos.Valor, MovProcessos.Desconto, " +
                "MovProcessos.Iva, MovProcessos.TotalDoc," +
                " MovProcessos.NotaCertificacao," +
                " isnull(TabVendedor.Descricao,'') as VendedorDesc, " +
                " MovProcessos.Observa, " +
                " isnull(DadosTransporte.Carga_Morada,'') as Carga_Morada, " +
                " isnull(DadosTransporte.Carga_CodPostal,'') as Carga_CodPostal," +
                " isnull(DadosTransporte.Carga_Localidade,'') as Carga_Localidade, " +
                " isnull(DadosTransporte.Data_Inicio,'') as Data_Inicio, " +
                " isnull(DadosTransporte.Hora_Inicio,'') as Hora_Inicio, " +
                " isnull(DadosTransporte.Descarga_Morada,'') as Descarga_Morada,"+
                " isnull(DadosTransporte.Descarga_CodPostal,'') as Descarga_CodPostal, " +
                " isnull(DadosTransporte.Descarga_Localidade,'') as Descarga_Localidade," +
                " isnull(DadosTransporte.Data_Fim,'') as Data_Fim," +
                " isnull(DadosTransporte.Hora_Fim,'') as Hora_Fim, " +
                " MovProcessosLinhas.Produto as Produto, " +
                "MovProcessosLinhas.Descricao as ProdutoDesc, " +
                "MovProcessosLinhas.Quantidade as QuantNormal, " +
                "MovProcessosLinhas.Preco as PrecoAplicado, " +
                " MovProcessosLinhas.Preco, MovProcessosLinhas.ValorDesconto as TotDescPro, " +
                "MovProcessosLinhas.TaxaIva as IvaTaxa, MovProcessosLinhas.ValorIva as ValorIvaPro,  " +
                "MovProcessosLinhas.ValorIliquido as ValorIliq , " +
                "MovProcessosLinhas.TabIva as IvaTabela," +
                "MovProcessosLinhas.ObsLinha, " +
                " MovProcessosLinhas.DescontoPer1, MovProcessosLinhas.DescontoPer2, MovProcessosLinhas.DescontoPer3, " +
                " isnull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha," +
                " MovProcessosLinhas.Unidade, " +
                " isnull((select sum(MP.ImpostoNaoSujeitoIVA) from MovProcessosLinhas as MP where MP.Tipo=MovProcessos.Tipo and MP.Numero=MovProcessos.Numero and MP.Ano=MovProcessos.Ano ),0) as OutImpTotSIva " +
                " From MovProcessos " +
                " Inner Join MovProcessosLinhas " +
                " on (MovProcessosLinhas.Tipo = " +
                "MovProcessos.Tipo and MovProcessosLinhas.Numero = " +
                "MovProcessos.Numero and MovProcessosLinhas.Ano = " +
                "MovProcessos.Ano) " +
                " Left Outer Join ImpDocImpostosMovProduto " +
                "on ImpDocImpostosMovProduto.Tipo = " +
                "MovProcessosLinhas.Tipo and ImpDocImpostosMovProduto.Numero = " +
                "MovProcessosLinhas.Numero and ImpDocImpostosMovProduto.Ano = " +
                "MovProcessosLinhas.Ano and ImpDocImpostosMovProduto.Identifica = " +
                "MovProcessosLinhas.Identifica " +
                " Inner Join v_TabPostal " +
                "on v_TabPostal.Codigo = " +
                "MovProcessos.CodPostal " +
                " Left Outer Join DadosTransporte " +
                "on DadosTransporte.Tipo = " +
                "MovProcessos.Tipo and " +
                "DadosTransporte.Numero = " +
                "MovProcessos.Numero " +
                "and DadosTransporte.Ano = " +
                "MovProcessos.Ano " +
                " Left Outer Join TabMotivosIseIva as MotivoIse1 " +
                "on MotivoIse1.Codigo = " +
                "MovProcessos.TabIva1MotivoIse " +
                " Left Outer Join TabMotivosIseIva as MotivoIse2 " +
                "on MotivoIse2.Codigo = " +
                "MovProcessos.TabIva2MotivoIse " +
                " Left Outer Join TabMotivosIseIva as MotivoIse3 " +
                "on MotivoIse3.Codigo = " +
                "MovProcessos.TabIva3MotivoIse " +
                " Left Outer Join TabMotivosIseIva as MotivoIse4 " +
                "on MotivoIse4.Codigo = " +
                "MovProcessos.TabIva4MotivoIse " +
                " Left Outer Join TabMotivosIseIva as MotivoIse5 " +
                "on MotivoIse5.Codigo = " +
                "MovProcessos.TabIva5MotivoIse " +
                " Left Outer Join TabMotivosIseIva as MotivoIse6 " +
                "on MotivoIse6.Codigo = " +
                "MovProcessos.TabIva6MotivoIse " +
                " Left Outer Join TabVendedor on " +
                "TabVendedor.Codigo = MovProcessos.Vendedor " +
                " Left Outer Join TabTipoMovSeriesAT on " +
                "TabTipoMovSeriesAT.Tipo=MovProcessos.Tipo and TabTipoMovSeriesAT.Ano=MovProcessos.Ano "+
                " Where "  + filtro +
                " Order By MovProcessosLinhas.NumRegisto ";


        }
    
	/**
	 * Prints one copy of an order note from ImpEncomenda and ConfigArmazens. After the reference
	 * it adds the issue time, the internal number and the fixed "not an invoice" line. Each
	 * product line carries quantity, unit, unit price, total and IVA. It returns true on every
	 * path, and errors go to m_lastError.
	 */
	private boolean ImprimeEnc80mm() {
		Cursor l_cur = null;
		// Opened through DB_Empresa on the same database name the order fetch used. The finally
		// block below closes it after the try, whatever path the try takes.
		DB_Empresa l_txBase = new DB_Empresa (m_ctx, mDbImprimeTransf);
		l_txBase.open();
		
		try {
	        //----------------------------------------------------------------------------------
	        // Cabecalho Documento
	        //----------------------------------------------------------------------------------

			String l_descEmp1 = "";
			String l_descEmp2 = "";
			String l_descEmp3 = "";
			String l_descEmp4 = "";
			String l_descEmp5 = "";
			String l_descEmp6 = "";
			String l_descEmp7 = "";
			double l_saldoCli = 0.0;
			
	        l_cur = l_txBase.rawQuery_COLLATE("Select * from ConfigArmazens", null);
	        
			if (l_cur.moveToNext()) {
                l_descEmp1 = l_cur.getString(l_cur.getColumnIndex("Linha1"));
                l_descEmp2 = l_cur.getString(l_cur.getColumnIndex("Linha2"));
                l_descEmp3 = l_cur.getString(l_cur.getColumnIndex("Linha3"));
                l_descEmp4 = l_cur.getString(l_cur.getColumnIndex("Linha4"));
                l_descEmp5 = l_cur.getString(l_cur.getColumnIndex("Linha5"));
                l_descEmp6 = l_cur.getString(l_cur.getColumnIndex("Linha6"));
                l_descEmp7 = l_cur.getString(l_cur.getColumnIndex("Linha7"));
			}
			l_cur.close();
			
			if (MainMod.config_UtilConfGeral.ImpSaldoClienteTalao==1){
		        l_cur = l_txBase.rawQuery_COLLATE("Select SaldoCli from SaldoCli ", null);
		        
				if (l_cur.moveToNext()) {
                    l_saldoCli = l_cur.getDouble(0);
				}
				l_cur.close();
			}

			int l_casasDecImpressam = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			int l_casasDecImpressam2 = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			if (l_casasDecImpressam == 0) {
				l_casasDecImpressam2 = MainMod.config_ParamGeral.CasaDecPreco;
				l_casasDecImpressam2 = MainMod.config_ParamGeral.CasaDec;
			}
		
			//------------------------------------------------------------------
			// Array com as taxas de IVA do documento
			//------------------------------------------------------------------
			ArrayList<DocIva> l_ivas = new ArrayList<DocIva>();
			// Six IVA slots, filled from the TabIva1 to TabIva6 column groups of the first row.
			l_ivas.add(new DocIva());
            l_ivas.add(new DocIva());
            l_ivas.add(new DocIva());
            l_ivas.add(new DocIva());
            l_ivas.add(new DocIva());
            l_ivas.add(new DocIva());
			
			// Values 0 to 4 map to fixed labels, and any other value leaves the label empty.
			String l_viaDoc = "";
			if (m_via == 0) {
				// Segunda Via
				l_viaDoc = "Segunda Via";
			} else if (m_via == 1) {
				// Original
				l_viaDoc = "Original";
			} else if (m_via == 2) {
				// Duplicado
				l_viaDoc = "Duplicado";
			} else if (m_via == 3) {
				// Triplicado
				l_viaDoc = "Triplicado";
            } else if (m_via == 4) {
				// Quadriplicado
				l_viaDoc = "Quadruplicado";
            }

	        //----------------------------------------------------------------------------------
		    // Procura pelos dados do documento
	        //----------------------------------------------------------------------------------
	        l_cur = l_txBase.rawQuery_COLLATE("Select * from ImpEncomenda Order By NumRegisto ", null);
	        // A null cursor ends the copy with true and no output.
	        if (l_cur == null) {
	        	return true;	// erro sql
	        }
            // With no rows nothing is printed. When there are rows, the whole note is printed
            // inside this block and the method returns from within it.
            if (l_cur != null && l_cur.moveToFirst()) {
				// Taxas de IVA 1 a 6 do documento
				for (int i = 1; i <= 6; i++) {
					// i = 4, for instance, reads TabIva4, Desconto4, Valor4, TaxIva4, ValIva4 and
					// TabIva4MotivoIse into slot 3.
					l_ivas.get(i - 1).Codigo = FuncoesDB.cs(l_cur, "TabIva" + String.valueOf(i));
					l_ivas.get(i - 1).Desconto = FuncoesDB.cd(l_cur, "Desconto" + String.valueOf(i));
					l_ivas.get(i - 1).Incidencia = FuncoesDB.cd(l_cur, "Valor" + String.valueOf(i));
					l_ivas.get(i - 1).Taxa = FuncoesDB.cd(l_cur, "TaxIva" + String.valueOf(i));
					l_ivas.get(i - 1).ValIva = FuncoesDB.cd(l_cur, "ValIva" + String.valueOf(i));
					l_ivas.get(i - 1).MotivoIse = FuncoesDB.cs(l_cur, "TabIva" + String.valueOf(i) + "MotivoIse");
				}
            	//----------------------------------------------------------------------------------
				// Dados Gerais Do Documento
				//----------------------------------------------------------------------------------
				double l_valor = FuncoesDB.cd(l_cur, "Valor");					// total iliquido
                // Document totals are taken from the first row, because every row repeats the
                // header columns.
                double l_desconto = FuncoesDB.cd(l_cur, "Desconto");			// total desconto
                double l_valorIva = FuncoesDB.cd(l_cur, "Iva");				// total iva
                double l_outrasImpTotSIva = FuncoesDB.cd(l_cur, "OutImpTotSIva");

                double l_totalDoc = FuncoesDB.cd(l_cur, "TotalDoc");
                String l_qrtCode = FuncoesDB.cs(l_cur, "QRCode");
                String l_codigo = FuncoesDB.cs(l_cur, "Codigo");				// Codigo do cliente do documento
				String l_descricao =  Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "Descricao"));			// Descricao do cliente do documento
				String l_morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "Morada"));				// Morada do cliente do documento
				String l_codPostal = FuncoesDB.cs(l_cur, "CodPostal");
				String l_codPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "CodPostalDesc"));
                String l_contrib = FuncoesDB.cs(l_cur, "Contribuinte");
                Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "TipoDesc"));
                String l_diferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "Deferencia"));
                FuncoesDB.cs(l_cur, "Data");
                String l_notaCertificacao  = FuncoesDB.cs(l_cur, "NotaCertificacao");
                FuncoesDB.cs(l_cur, "TipoMovClassifica");
                FuncoesDB.cs(l_cur, "Carga_Morada");
                FuncoesDB.cs(l_cur, "Carga_CodPostal");
                FuncoesDB.cs(l_cur, "Carga_Localidade");
                FuncoesDB.cs(l_cur, "Data_Inicio");
                FuncoesDB.cs(l_cur, "Hora_Inicio");
                FuncoesDB.cs(l_cur, "Descarga_Morada");
                FuncoesDB.cs(l_cur, "Descarga_CodPostal");
                FuncoesDB.cs(l_cur, "Descarga_Localidade");
                FuncoesDB.cs(l_cur, "Data_Fim");
                FuncoesDB.cs(l_cur, "Hora_Fim");
				String l_observa = FuncoesDB.cs(l_cur, "Observa");
				String l_atcud = FuncoesDB.cs(l_cur, "ATCUD");
				// Order notes prefix the ATCUD with "ATCUD: ", including a space, unlike the
				// "ATCUD:" used on invoices and receipts.
				if (l_atcud.trim().length()>0){
					l_atcud = "ATCUD: "+l_atcud;
				}
				// Always false for notes built by getEncomendaSQL, which selects a constant 0 for
				// AutoFacturacao.
				boolean l_isAutoFacturacao = false;
				if (FuncoesDB.ci(l_cur, "AutoFacturacao") == 1) {
					l_isAutoFacturacao = true;
				}
                //-------------------------------------------------------------------------------
				// Inicia a impressao do documento
				//-------------------------------------------------------------------------------
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);  // @formatter:off
				zprinter.SetBold(2);
				zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(l_descEmp1)));
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
				zprinter.SetBold(0);
				zprinter.L(Funcoes.string_TiraAcentos(l_descEmp2));
				zprinter.NewLine();
				zprinter.L(Funcoes.string_TiraAcentos(l_descEmp3));
				zprinter.NewLine();
				zprinter.L(Funcoes.string_TiraAcentos(l_descEmp4));
				zprinter.NewLine();
				if (l_descEmp5.trim().length() > 0) {
					zprinter.L(Funcoes.string_TiraAcentos(l_descEmp5));
					zprinter.NewLine();
				}
				if (l_descEmp6.trim().length() > 0) {
					zprinter.L(Funcoes.string_TiraAcentos(l_descEmp6));
					zprinter.NewLine();
				}
				if (l_descEmp7.trim().length() > 0) {
					zprinter.L(l_descEmp7);
					zprinter.NewLine();
				}
				zprinter.SetBold(1);
				zprinter.R(l_viaDoc);
				zprinter.NewLine();
				zprinter.SetBold(0);
				//-------------------------------------------------------------------------------
				// "Dados da entidade"
				//-------------------------------------------------------------------------------
				zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.L(l_diferencia);
				// Same customer rules as the invoice: the code appears only when it has at most 10
				// characters, and the postal line is hidden for "0000000000".
				if (l_codigo.length()<=10){
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("C\u00f3digo:");
					zprinter.L(l_codigo,11);
				}
				zprinter.NewLine();
				zprinter.SetBold(1);
				zprinter.L("NOME:");
				zprinter.L(l_descricao,11);
				zprinter.NewLine();
				zprinter.SetBold(0);
				zprinter.L("Contrib.:");
				zprinter.L(GetContribImpDocCliRapid(l_contrib),11);
				zprinter.NewLine();
				zprinter.L("Morada:");
				zprinter.L(l_morada,11);
				if (!l_codPostal.equals("0000000000")) {
					zprinter.NewLine();
					zprinter.L("C.Post.:");
					zprinter.L(l_codPostal + " " + l_codPostalDesc,11);
				}
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "TipoDesc")));

				zprinter.R(FuncoesDB.cs(l_cur, "NumDocAT"));
				zprinter.NewLine();
				String strVendedor = Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "VendedorDesc"));
				if (strVendedor.length() > 25){
					strVendedor = strVendedor.substring(0,25);
				}
				zprinter.L("Vend.: "+strVendedor);
				zprinter.R("Data: "+FuncoesDB.cs(l_cur, "Data"));
				zprinter.NewLine();
				// Every order note shows the system date, the internal number and the fixed "not
				// an invoice" line, followed by the certification text, before the product lines.
				zprinter.L("Emitido em: "+l_cur.getString(l_cur.getColumnIndex("DataSys")));
				zprinter.NewLine();
				zprinter.L("N\u00famero Interno: "+l_cur.getString(l_cur.getColumnIndex("Numero")));
				zprinter.NewLine();
				zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
				zprinter.NewLine();
				zprinter.SetBold(1);
				zprinter.L(l_notaCertificacao);
				zprinter.SetBold(0);
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.L("Produto");
				zprinter.NewLine();
				// The heading and the product rows use the same column offsets, so quantity, unit,
				// price, total and IVA line up under their headings.
				zprinter.R("Qt.",zprinter.getPrintCols()-39);
				zprinter.L("Uni.",zprinter.getPrintCols()-37);
				zprinter.R("P.U.",zprinter.getPrintCols()-24);
				zprinter.R("Total",zprinter.getPrintCols()-11);
				zprinter.R("IVA");
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				boolean l_next = true;
				// l_next holds the result of moveToNext, so the loop covers every row starting
				// from the first one that moveToFirst already selected.
				while (l_next) {
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "ProdutoDesc")), 0,zprinter.getPrintCols());
					zprinter.NewLine();
					zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(l_cur, "QuantNormal"),MainMod.config_ParamGeral.CasaDecQuant).trim(),zprinter.getPrintCols()-39);
					zprinter.L(FuncoesDB.cs(l_cur, "Unidade"),zprinter.getPrintCols()-37);
					zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(l_cur, "PrecoAplicado"),MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-24);
					// The line total includes IVA: ValorIliq minus line discount plus line IVA,
					// for example 50.00 - 5.00 + 10.35 = 55.35, formatted with the price decimals.
					double l_TotalProdFinal = FuncoesDB.cd(l_cur, "ValorIliq") - FuncoesDB.cd(l_cur, "TotDescPro") + FuncoesDB.cd(l_cur, "ValorIvaPro");
					zprinter.R(Funcoes.string_FDNum(l_TotalProdFinal,MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-11);
					zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(l_cur, "IvaTaxa"),2) + "%" + "[" + FuncoesDB.cs(l_cur, "IvaTabela") + "]");

                    // The discount line appears only when the three percentages sum to non-zero;
                    // zero values are skipped and the rest joined by "+".
                    if (l_cur.getDouble(l_cur.getColumnIndex("DescontoPer1")) + l_cur.getDouble(l_cur.getColumnIndex("DescontoPer2")) + l_cur.getDouble(l_cur.getColumnIndex("DescontoPer3")) != 0) {
						String l_percentagens = "";
						if (l_cur.getDouble(l_cur.getColumnIndex("DescontoPer1")) != 0) {
                            l_percentagens = Funcoes.string_FDNum(l_cur.getDouble(l_cur.getColumnIndex("DescontoPer1")), 2);
						}
						if (l_cur.getDouble(l_cur.getColumnIndex("DescontoPer2")) != 0) {
							if (l_percentagens.trim().length()>0)
                                l_percentagens += "+";
                            l_percentagens = l_percentagens + Funcoes.string_FDNum(l_cur.getDouble(l_cur.getColumnIndex("DescontoPer2")), 2);
						}
						if (l_cur.getDouble(l_cur.getColumnIndex("DescontoPer3")) != 0) {
							if (l_percentagens.trim().length()>0)
                                l_percentagens += "+";
                            l_percentagens = l_percentagens + Funcoes.string_FDNum(l_cur.getDouble(l_cur.getColumnIndex("DescontoPer3")), 2);
						}
                        l_percentagens = "Desc. % " + l_percentagens;
                        zprinter.NewLine();
                        zprinter.L(l_percentagens,5);
                    }

					// Other taxes and line notes may run over several printer lines and appear
					// only when non-blank.
					if (FuncoesDB.cs(l_cur, "OutrosImpLinha").trim().length()>0){
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "OutrosImpLinha")),true);
					}
					
					if (FuncoesDB.cs(l_cur, "ObsLinha").trim().length()>0){
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "ObsLinha")),true);
					}

					//-----------------------------------------------------------------------------------------
					// Proximo Registo
					//-----------------------------------------------------------------------------------------
					l_next = l_cur.moveToNext();
				} // while

				// Quadro de IVA resumo
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.L("IVA");
				zprinter.R("Taxa",zprinter.getPrintCols()-32);
				zprinter.R("Incidencia",zprinter.getPrintCols()-16);
				zprinter.R("Valor",zprinter.getPrintCols());

                // Dados para impressao do IVA da factura
                for (int i = 0; i < l_ivas.size(); i++) {
                    // Slots with a blank code are skipped. The incidence is shown net of discount,
                    // and the exemption reason appears only for rate 0.
                    if (l_ivas.get(i).Codigo.trim().length() > 0 ){
                        zprinter.NewLine();
                        zprinter.L("["+l_ivas.get(i).Codigo+"]");
                        zprinter.R(Funcoes.string_FDNum(l_ivas.get(i).Taxa, 2) + "%",zprinter.getPrintCols()-32);
                        zprinter.R(Funcoes.string_FDNum(l_ivas.get(i).Incidencia - l_ivas.get(i).Desconto,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);
                        zprinter.R(Funcoes.string_FDNum(l_ivas.get(i).ValIva,MainMod.config_ParamGeral.CasaDec));
                        if (l_ivas.get(i).Taxa == 0 && l_ivas.get(i).MotivoIse.trim().length() > 0) {
                            zprinter.NewLine();
							zprinter.L(" -"+l_ivas.get(i).MotivoIse);
						}
                    }
                }

				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				// The note block, when present, ends with its own separator.
				if (l_observa.trim().length()>0){
					zprinter.NewLine();
					zprinter.LMultiLine(Funcoes.string_TiraAcentos(l_observa),false);
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				}
				zprinter.NewLine();
                zprinter.SetBold(1);

                zprinter.L("Total Iliquido");
				zprinter.R(Funcoes.string_FDNum(l_valor,l_casasDecImpressam2));
				zprinter.NewLine();
                zprinter.L("Total Desconto");
				zprinter.R(Funcoes.string_FDNum(l_desconto,l_casasDecImpressam2));
				zprinter.NewLine();
				// Totais de IVA
                zprinter.L("Total Iva");
				zprinter.R(Funcoes.string_FDNum(l_valorIva, l_casasDecImpressam2));
				// Other taxes appear only when non-zero; iliquid, discount and IVA totals always
				// appear.
				if (l_outrasImpTotSIva != 0) {
					zprinter.NewLine();
					zprinter.L("Total Out. Imp. (n/ suj. IVA)");
					zprinter.R(Funcoes.string_FDNum(l_outrasImpTotSIva, l_casasDecImpressam2));
				}
				zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                zprinter.L("TOTAL GERAL");
				zprinter.R(Funcoes.string_FDNum(l_totalDoc, l_casasDecImpressam2));
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
                if (l_isAutoFacturacao) {
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L("Documento de Autofaturacao");
					zprinter.NewLine();
                }
				// Without a QR code, three blank lines end the note. With one, a blank line
				// precedes the QR code and its ATCUD text.
				if (l_qrtCode.trim().length() == 0) { 
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				} else {
					zprinter.NewLine();
					zprinter.printQRCode(l_qrtCode, 37, l_atcud);
				}
				// Returning here still runs the finally block, so the database is closed.
				return true;
            }
            // fim - procura documentos
        }
        catch(Exception e)
        {
            e.printStackTrace();
            m_lastError = e.getMessage();
        } 
        finally
        {
            if (l_txBase.Database().isOpen()) {
                l_txBase.close(); 
            }
        }
		return true;
	} // ImprimeEnc80mm

    private String ShrinkNotaCert( String m_notacert) {
        m_notacert=m_notacert.replace("Processado","Proc.");
        m_notacert=m_notacert.replace("por","p/");

        return m_notacert;
    }

    /**
     * Narrow-layout order note, with the same data and section order as ImprimeEnc80mm. The
     * product layout has two columns: description with total and IVA code, plus quantity, unit and
     * price when the quantity is not 1. It returns true on every path, and errors go to
     * m_lastError.
     */
    private boolean ImprimeEnc58mm() {
        Cursor mCursorG;
        Cursor mCursorEnc;

        String Linha1="",Linha2="",Linha3="",Linha4="",Linha5="",Linha6="",Linha7="";

        DB_Empresa DbE = new DB_Empresa(m_ctx, this.mDbImprimeTransf);
        DbE.open();

        try {

            mCursorG = DbE.rawQuery_COLLATE(
                    "Select * from ConfigArmazens", null);
            if (mCursorG.moveToNext()) {
                Linha1=mCursorG.getString(mCursorG.getColumnIndex("Linha1"));
                Linha2=mCursorG.getString(mCursorG.getColumnIndex("Linha2"));
                Linha3=mCursorG.getString(mCursorG.getColumnIndex("Linha3"));
                Linha4=mCursorG.getString(mCursorG.getColumnIndex("Linha4"));
                Linha5=mCursorG.getString(mCursorG.getColumnIndex("Linha5"));
                Linha6=mCursorG.getString(mCursorG.getColumnIndex("Linha6"));
                Linha7=mCursorG.getString(mCursorG.getColumnIndex("Linha7"));
            }
            mCursorG.close();

            double m_saldoCli=0;
            if (MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1) {
                mCursorG = DbE.rawQuery_COLLATE(
                        "Select SaldoCli from SaldoCli ", null);
                if (mCursorG.moveToNext()) {
                    m_saldoCli=mCursorG.getDouble(0);
                }
                mCursorG.close();
            }

            // The document totals use one decimal count: DecimaisImpTaloes, or CasaDec once the 0
            // fallback below has run.
            int m_DecimaisImpTaloes=MainMod.config_UtilConfGeral.DecimaisImpTaloes;

            m_DecimaisImpTaloes=MainMod.config_UtilConfGeral.DecimaisImpTaloes;
            if (m_DecimaisImpTaloes==0) {
                m_DecimaisImpTaloes=MainMod.config_ParamGeral.CasaDecPreco;
                m_DecimaisImpTaloes=MainMod.config_ParamGeral.CasaDec;
            }

            // one entry per VAT table column set (TabIva1..TabIva6)
            ArrayList<DocIva> ListaTotsIva = new ArrayList<DocIva>();
            ListaTotsIva.add(new DocIva());
            ListaTotsIva.add(new DocIva());
            ListaTotsIva.add(new DocIva());
            ListaTotsIva.add(new DocIva());
            ListaTotsIva.add(new DocIva());
            ListaTotsIva.add(new DocIva());

            String m_via_desc="";
            if (m_via==0) {
                m_via_desc="Segunda Via";
            } else if (m_via==1) {
                m_via_desc="Original";
            } else if (m_via==2) {
                m_via_desc="Duplicado";
            } else if (m_via==3) {
                m_via_desc="Triplicado";
            } else if (m_via==4) {
                m_via_desc="Quadruplicado";
            }

            // Product lines of the note in NumRegisto order; the first row also provides every
            // header value.
            mCursorEnc = DbE.rawQuery_COLLATE(
                    "Select * from ImpEncomenda "
                    +"Order By NumRegisto ",
                    null);
            if (mCursorEnc != null && mCursorEnc.moveToFirst()) {
                int m_AutoFact=FuncoesDB.ci(mCursorEnc,"AutoFacturacao");
                // The outer loop runs exactly once. The header is read and printed, the inner loop
                // prints all lines, and the break at the end leaves it.
                while (true) {

                    // i = 5, for instance, fills slot 4 from TabIva5, Desconto5, Valor5, TaxIva5,
                    // ValIva5 and TabIva5MotivoIse.
                    for (int i=1; i<=6; i++) {
                        ListaTotsIva.get(i-1).Codigo=FuncoesDB.cs(mCursorEnc,"TabIva"+String.valueOf(i));
                        ListaTotsIva.get(i-1).Desconto=FuncoesDB.cd(mCursorEnc,"Desconto"+String.valueOf(i));
                        ListaTotsIva.get(i-1).Incidencia=FuncoesDB.cd(mCursorEnc,"Valor"+String.valueOf(i));
                        ListaTotsIva.get(i-1).Taxa=FuncoesDB.cd(mCursorEnc,"TaxIva"+String.valueOf(i));
                        ListaTotsIva.get(i-1).ValIva=FuncoesDB.cd(mCursorEnc,"ValIva"+String.valueOf(i));
                        ListaTotsIva.get(i-1).MotivoIse=FuncoesDB.cs(mCursorEnc,"TabIva"+String.valueOf(i)+"MotivoIse");
                    }

                    double m_ValorIliq=FuncoesDB.cd(mCursorEnc,"Valor");
                    double m_Desconto=FuncoesDB.cd(mCursorEnc,"Desconto");
                    double m_ValorIva=FuncoesDB.cd(mCursorEnc,"Iva");
                    double m_TotalImpostos=FuncoesDB.cd(mCursorEnc,"OutImpTotSIva");

                    double m_TotalDoc=FuncoesDB.cd(mCursorEnc,"TotalDoc");

                    String p_QRCodeDoc=FuncoesDB.cs(mCursorEnc,"QRCode");

                    String p_CliCod=FuncoesDB.cs(mCursorEnc,"Codigo");
                    String p_CliDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"Descricao"));
                    String p_CliMorada=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"Morada"));
                    String p_CliCodPostal=FuncoesDB.cs(mCursorEnc,"CodPostal");
                    String p_CliCodPostalDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"CodPostalDesc"));
                    String p_CliContribuinte=FuncoesDB.cs(mCursorEnc,"Contribuinte");

                    String p_TipoDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"TipoDesc"));
                    String p_Deferencia=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"Deferencia"));

                    String p_Data=FuncoesDB.cs(mCursorEnc,"Data");
                    String p_NotaCert=FuncoesDB.cs(mCursorEnc,"NotaCertificacao");

                    String p_TipoMovClassificaGuia=FuncoesDB.cs(mCursorEnc,"TipoMovClassifica");
                    String p_Carga_Morada=FuncoesDB.cs(mCursorEnc,"Carga_Morada");
                    String p_Carga_CodPostal=FuncoesDB.cs(mCursorEnc,"Carga_CodPostal");
                    String p_Carga_Localidade=FuncoesDB.cs(mCursorEnc,"Carga_Localidade");
                    String p_Data_Inicio=FuncoesDB.cs(mCursorEnc,"Data_Inicio");
                    String p_Hora_Inicio=FuncoesDB.cs(mCursorEnc,"Hora_Inicio");
                    String p_Descarga_Morada=FuncoesDB.cs(mCursorEnc,"Descarga_Morada");
                    String p_Descarga_CodPostal=FuncoesDB.cs(mCursorEnc,"Descarga_CodPostal");
                    String p_Descarga_Localidade=FuncoesDB.cs(mCursorEnc,"Descarga_Localidade");
                    String p_Data_Fim=FuncoesDB.cs(mCursorEnc,"Data_Fim");
                    String p_Hora_Fim=FuncoesDB.cs(mCursorEnc,"Hora_Fim");

                    String p_observa=FuncoesDB.cs(mCursorEnc,"Observa");
                    String p_ATCUD=FuncoesDB.cs(mCursorEnc,"ATCUD");

                    // As in the wide note, a non-blank ATCUD gets the prefix "ATCUD: " with a
                    // space.
                    if (p_ATCUD.trim().length()>0) {
                        p_ATCUD="ATCUD: "+p_ATCUD;
                    }

                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                    zprinter.SetBold(2);
                    zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(Linha1)));
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    zprinter.L(Funcoes.string_TiraAcentos(Linha2));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_TiraAcentos(Linha3));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_TiraAcentos(Linha4));
                    zprinter.NewLine();

                    if (Linha5.trim().length()>0) {
                        zprinter.L(Funcoes.string_TiraAcentos(Linha5));
                        zprinter.NewLine();
                    }

                    if (Linha6.trim().length()>0) {
                        zprinter.L(Funcoes.string_TiraAcentos(Linha6));
                        zprinter.NewLine();
                    }

                    if (Linha7.trim().length()>0) {
                        zprinter.L(Linha7);
                        zprinter.NewLine();
                    }

                    zprinter.SetBold(1);
                    zprinter.R(m_via_desc);
                    zprinter.NewLine();
                    zprinter.SetBold(0);

                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    zprinter.NewLine();

                    zprinter.L(p_Deferencia);

                    // The customer code appears only when it has at most 10 characters.
                    if (p_CliCod.length()<=10) {
                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L("Código:");
                        zprinter.L(p_CliCod,11);
                    }

                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L( "NOME:");
                    zprinter.L(p_CliDesc,11);
                    zprinter.NewLine();
                    zprinter.SetBold(0);

                    zprinter.L("Contrib.:");
                    zprinter.L(GetContribImpDocCliRapid(p_CliContribuinte),11);

                    zprinter.NewLine();
                    zprinter.L("Morada:");
                    zprinter.L(p_CliMorada,11);

                    if (!p_CliCodPostal.equals("0000000000")) {
                        zprinter.NewLine();
                        zprinter.L("C.Post.:");
                        zprinter.L(p_CliCodPostal+" "+p_CliCodPostalDesc,11);
                    }

                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"TipoDesc")));
                    zprinter.NewLine();

                    zprinter.L(FuncoesDB.cs(mCursorEnc,"NumDocAT"));
                    zprinter.NewLine();

                    String p_VendDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"VendedorDesc"));
                    if (p_VendDesc.length()>25) {
                        p_VendDesc=p_VendDesc.substring(0,25);
                    }

                    zprinter.L( "Vend.: "+ p_VendDesc);
                    zprinter.NewLine();
                    zprinter.L( "Data: "+ FuncoesDB.cs(mCursorEnc,"Data"));
                    zprinter.NewLine();
                    // The system date, internal number and fixed "not an invoice" line appear on
                    // every note, as in the wide layout.
                    zprinter.L( "Emitido em: "+ mCursorEnc.getString(mCursorEnc.getColumnIndex("DataSys")));
                    zprinter.NewLine();
                    zprinter.L( "Número Interno: "+ mCursorEnc.getString(mCursorEnc.getColumnIndex("Numero")));
                    zprinter.NewLine();
                    zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
                    zprinter.NewLine();

                    zprinter.SetBold(1);

                    zprinter.L(p_NotaCert);
                    zprinter.SetBold(0);
                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L("Produto");
                    zprinter.R("Total",zprinter.getPrintCols()-5);
                    zprinter.R("IVA");
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

                    // Prints every product line and stops when moveToNext reports no further row.
                    // Leaving this loop is the only way to reach the totals.
                    while (true) {
                        zprinter.NewLine();

                        // The unit is cut to 4 characters for the quantity line.
                        String unidade = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc, "Unidade"));
                        if (unidade.length() > 4) {
                            unidade = unidade.substring(0, 4);
                        }

                        zprinter.L( Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc, "ProdutoDesc")),0,zprinter.getPrintCols()-18);

                        // Same gross line total as the wide note: net value minus discount plus
                        // IVA, shown with the price decimals.
                        double m_ValLiquido = FuncoesDB.cd(mCursorEnc, "ValorIliq") -
                                FuncoesDB.cd(mCursorEnc, "TotDescPro") + FuncoesDB.cd(mCursorEnc, "ValorIvaPro");

                        zprinter.R(Funcoes.string_FDNum(m_ValLiquido, MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-5);
                        zprinter.R("["+FuncoesDB.cs(mCursorEnc,"IvaTabela")+"]");


                        // A quantity of 1 gets no breakdown line; any other quantity adds
                        // quantity, unit and unit price.
                        if (FuncoesDB.cd(mCursorEnc, "QuantNormal") != 1) {
                            zprinter.NewLine();

                            zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursorEnc, "QuantNormal"),
                                            MainMod.config_ParamGeral.CasaDecQuant).trim(),
                                    8);

                            zprinter.L(unidade, 10);
                            zprinter.L("Prc:", 15);
                            zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursorEnc, "PrecoAplicado"),
                                            MainMod.config_ParamGeral.CasaDecPreco),
                                    zprinter.getPrintCols()-5);
                        }

                        double m_ValDescontoLinha1 = mCursorEnc.getDouble(mCursorEnc.getColumnIndex("DescontoPer1"));
                        double m_ValDescontoLinha2 = mCursorEnc.getDouble(mCursorEnc.getColumnIndex("DescontoPer2"));
                        double m_ValDescontoLinha3 = mCursorEnc.getDouble(mCursorEnc.getColumnIndex("DescontoPer3"));

                        // The discount percentages appear only when their sum is non-zero, joined
                        // by "+" with zero values skipped.
                        if ((m_ValDescontoLinha1+m_ValDescontoLinha2+m_ValDescontoLinha3) != 0) {
                            String p_LinhaDesc="";

                            if (m_ValDescontoLinha1!=0) {
                                p_LinhaDesc+=Funcoes.string_FDNum(mCursorEnc.getDouble(mCursorEnc.getColumnIndex("DescontoPer1")),2);
                            }

                            if (m_ValDescontoLinha2!=0) {
                                if (p_LinhaDesc.trim().length()>0) {p_LinhaDesc+="+";}
                                p_LinhaDesc+=Funcoes.string_FDNum(mCursorEnc.getDouble(mCursorEnc.getColumnIndex("DescontoPer2")),2);
                            }

                            if (m_ValDescontoLinha3!=0) {
                                if (p_LinhaDesc.trim().length()>0) {p_LinhaDesc+="+";}
                                p_LinhaDesc+=Funcoes.string_FDNum(mCursorEnc.getDouble(mCursorEnc.getColumnIndex("DescontoPer3")),2);
                            }
                            p_LinhaDesc="Desc. % "+p_LinhaDesc;

                            zprinter.NewLine();
                            zprinter.L(p_LinhaDesc,5);
                        }

                        if (FuncoesDB.cs(mCursorEnc, "OutrosImpLinha").trim().length()>0) {
                            zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc, "OutrosImpLinha")),true);
                        }


                        if (FuncoesDB.cs(mCursorEnc, "ObsLinha").trim().length()>0) {
                            zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc, "ObsLinha")),true);
                        }

                        if (!mCursorEnc.moveToNext()) {
                            break;
                        }
                    }

                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();

                    zprinter.L("IVA");
                    zprinter.R("Taxa",zprinter.getPrintCols()-21);
                    zprinter.R("Incidencia",zprinter.getPrintCols()-9);
                    zprinter.R("Valor",zprinter.getPrintCols());

                    // Slots with a blank code are skipped. The incidence is net of discount, and
                    // the exemption reason appears only for rate 0.
                    for (DocIva d: ListaTotsIva) {
                        if (d.Codigo.trim().length()>0) {
                            zprinter.NewLine();
                            zprinter.L("[" + d.Codigo+"]");
                            zprinter.R(Funcoes.string_FDNum(d.Taxa, 2) + "%", zprinter.getPrintCols()-21);
                            zprinter.R(Funcoes.string_FDNum(d.Incidencia - d.Desconto,
                                                    MainMod.config_ParamGeral.CasaDec),
                                    zprinter.getPrintCols()-9);
                            zprinter.R( Funcoes.string_FDNum(d.ValIva,
                                            MainMod.config_ParamGeral.CasaDec));

                            if (d.Taxa==0) {
                                if (d.MotivoIse.trim().length()>0) {
                                    zprinter.NewLine();
                                    zprinter.L(" -" + d.MotivoIse);
                                }
                            }

                        }
                    }

                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    if (p_observa.trim().length()>0) {
                        zprinter.NewLine();
                        zprinter.LMultiLine(Funcoes.string_TiraAcentos(p_observa),false);
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    }

                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L("Total Iliquido");
                    zprinter.R( Funcoes.string_FDNum(m_ValorIliq, m_DecimaisImpTaloes));

                    zprinter.NewLine();
                    zprinter.L("Total Desconto");
                    zprinter.R( Funcoes.string_FDNum(m_Desconto, m_DecimaisImpTaloes));

                    zprinter.NewLine();
                    zprinter.L("Total Iva");
                    zprinter.R( Funcoes.string_FDNum(m_ValorIva,m_DecimaisImpTaloes));

                    if (m_TotalImpostos!=0) {
                        zprinter.NewLine();
                        zprinter.L("Total Out. Imp. (n/ suj. IVA)");
                        zprinter.R( Funcoes.string_FDNum(m_TotalImpostos, m_DecimaisImpTaloes));
                    }

                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                    zprinter.L("TOTAL GERAL");
                    zprinter.R( Funcoes.string_FDNum(m_TotalDoc, m_DecimaisImpTaloes));
                    zprinter.NewLine();

                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

                    // Always 0 for notes built by getEncomendaSQL, so the self-billing line does
                    // not appear on them.
                    if (m_AutoFact==1) {
                        zprinter.NewLine();
                        zprinter.SetBold(0);
                        zprinter.L("Documento de Autofaturacao");
                        zprinter.NewLine();
                    }

                    // Three blank lines replace the QR code when there is none, and three more
                    // follow either way.
                    if (p_QRCodeDoc.trim().length() == 0) {
                        zprinter.NewLine();
                        zprinter.NewLine();
                        zprinter.NewLine();
                    } else {
                        zprinter.NewLine();
                        zprinter.printQRCode(p_QRCodeDoc, 37, p_ATCUD);
                    }
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();

                    break;
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            m_lastError=ee.getMessage();
        } finally {

            if (DbE.Database().isOpen()) {
                DbE.close();
            }

        }

        return true;
    }

    /**
     * Replaces one configured tax number by another when ImpSubsContrib is 1. A document whose
     * number equals ImpSubsContrib_Origem shows ImpSubsContrib_Destino; any other number, or a
     * setting other than 1, returns the input unchanged.
     */
    private String GetContribImpDocCliRapid(String pCodContrib){
        String zret = pCodContrib;
        if(MainMod.config_ParamGeral.ImpSubsContrib==1 &&
                MainMod.config_ParamGeral.ImpSubsContrib_Origem.equals(pCodContrib)){
            zret = MainMod.config_ParamGeral.ImpSubsContrib_Destino;
        }
        return zret;
    }



    /**
     * Statement movements in date order, with DataSys deciding between documents of the same date.
     * The running balance follows this order.
     */
    private Cursor getExtratoCursor(DB_Transf pdb){
        String sSql;
        sSql = "Select * from MovExtracto " +
                " Order by MovExtracto.Data, MovExtracto.DataSys ";
        return pdb.rawQuery_COLLATE(sSql, null);
    }

    /**
     * The customer's header data for the statement: reference, name, tax number, address and
     * postal code.
     */
    private Cursor getExtratoCursor_DadosCli(DB_Transf pdb){
        String sSql;
        sSql = "Select * from DadosCli ";
        return pdb.rawQuery_COLLATE(sSql, null);
    }
    /**
     * Warehouse header lines for the report headers; the statement uses Linha2 to Linha6.
     */
    private Cursor getExtratoCursor_ParArm(DB_Transf pdb){
        String sSql;
        sSql = "Select * from ParsArmazens ";
        return pdb.rawQuery_COLLATE(sSql, null);
    }

    /**
     * Prints the customer statement from MovExtracto, DadosCli and ParsArmazens. After the company
     * and customer headers and the period, it prints the opening balance, then one line per
     * movement with its signed value and the running balance, and finally the closing balance. The
     * period balance is added when m_impsalper is set. It returns true only when there was at
     * least one movement.
     */
    private boolean ImprimeExtrato80mm() {
        boolean retimp = false;
        DB_Transf dbimprimir = new DB_Transf(m_ctx, mDbImprimeTransf);
        dbimprimir.open();
        try {
            double saldoAnt;
            double saldoPeriodo;

            Cursor c = getExtratoCursor(dbimprimir);
            Cursor cdc = getExtratoCursor_DadosCli(dbimprimir);
            Cursor carm = getExtratoCursor_ParArm(dbimprimir);
            // A null cursor returns false, which ImprimeClass reports as "no records" unless
            // m_lastError holds a message.
            if(c==null){
                return false;
            }

            retimp = false;
            // retimp becomes true only once at least one movement exists. That value decides both
            // the trailing blank lines and the result.
            if (c.moveToFirst()) {
                cdc.moveToFirst();
                carm.moveToFirst();
                retimp = true;

                String cp_cod = FuncoesDB.cs(cdc, "CodPost");
                String cp_desc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cdc,"CodPostDesc"));

                // ExtSaldoAnt supplies the balance before the period, and its saldoAnt field
                // starts the running balance.
                ExtSaldoAnt extsal = new ExtSaldoAnt(dbimprimir);

                this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                this.zprinter.SetBold(2);
                // The company name from the general parameters replaces Linha1. Linha2 to Linha4
                // always follow, and Linha5 and Linha6 only when non-blank.
                this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                this.zprinter.NewLine();


                this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                this.zprinter.SetBold(0);
                this.zprinter.L(Funcoes.string_TiraAcentos(carm.getString(carm.getColumnIndex("Linha2"))));
                this.zprinter.NewLine();
                this.zprinter.L(Funcoes.string_TiraAcentos(carm.getString(carm.getColumnIndex("Linha3"))));
                this.zprinter.NewLine();
                this.zprinter.L(Funcoes.string_TiraAcentos(carm.getString(carm.getColumnIndex("Linha4"))));
                this.zprinter.NewLine();

                String mtxt = carm.getString(carm.getColumnIndex("Linha5"));
                if (mtxt.trim().length() > 0) {
                    this.zprinter.L(Funcoes.string_TiraAcentos(mtxt));
                    this.zprinter.NewLine();
                }
                mtxt = carm.getString(carm.getColumnIndex("Linha6"));
                if (mtxt.trim().length() > 0) {
                    this.zprinter.L(Funcoes.string_TiraAcentos(mtxt));
                    this.zprinter.NewLine();
                }

                this.zprinter.L("<Chamada para a rede fixa nacional>");
                this.zprinter.NewLine();
                this.zprinter.L("<Chamada para rede móvel nacional>");
                this.zprinter.NewLine();

                this.zprinter.SetBold(0);
                this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
                this.zprinter.NewLine();
                this.zprinter.L(cdc.getString(cdc.getColumnIndex("Deferencia")));
                this.zprinter.NewLine();

                this.zprinter.SetBold(1);
                this.zprinter.L("NOME :");
                this.zprinter.L(cdc.getString(cdc.getColumnIndex("Descricao")), 11);
                this.zprinter.NewLine();
                this.zprinter.SetBold(0);
                this.zprinter.L("Contrib.:");
                this.zprinter.L(GetContribImpDocCliRapid(cdc.getString(cdc.getColumnIndex("Contribuinte"))), 11);
                this.zprinter.NewLine();
                this.zprinter.L("Morada:");
                this.zprinter.L(cdc.getString(cdc.getColumnIndex("Morada")), 11);
                // The postal line is hidden for "0000000000", as on the other documents.
                if (!cp_cod.equals("0000000000")) {
                    this.zprinter.NewLine();
                    this.zprinter.L("C.Post.:");
                    this.zprinter.L(cp_cod + " " + cp_desc, 11);
                }


                this.zprinter.NewLine();
                this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));

                this.zprinter.NewLine();
                this.zprinter.L("Extrato de Conta de Clientes");
                this.zprinter.NewLine();
                this.zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
                this.zprinter.NewLine();
                this.zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
                this.zprinter.NewLine();
                this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
                this.zprinter.NewLine();
                // Headings for date, type, number, value and running balance. Each movement row
                // uses the same offsets.
                this.zprinter.L("Data");
                this.zprinter.L("Tp.", 12);
                this.zprinter.L("Numero", 16);
                this.zprinter.R("Valor", this.zprinter.getPrintCols() - 13);
                this.zprinter.R("Saldo");
                this.zprinter.NewLine();
                this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));

                // saldoAnt is reused as the running balance for the whole loop, so after the loop
                // it holds the closing balance.
                saldoAnt = extsal.saldoAnt;
                double creddeb = extsal.credAnt;
                creddeb = extsal.debAnt;
                // saldoPeriodo starts at 0 and collects only the movements listed here.
                saldoPeriodo = 0;


                this.zprinter.NewLine();
                this.zprinter.SetBold(1);
                this.zprinter.L("Saldo anterior");
                this.zprinter.R(Funcoes.string_FDNum(saldoAnt, MainMod.config_ParamGeral.CasaDec));


                do {
                    this.zprinter.NewLine();
                    this.zprinter.L(Funcoes.string_gData(FuncoesDB.cs(c, "Data")));
                    this.zprinter.L(FuncoesDB.cs(c, "Tipo"), 12);
                    this.zprinter.L(FuncoesDB.cs(c, "Numero"), 16);
                    double ltotVal = c.getDouble(c.getColumnIndex("TotalDoc"));
                    // annulled documents do not count towards the balance
                    double lValSaldo = ltotVal;
                    // An annulled document still shows its value in the listing, but contributes 0
                    // to the balance.
                    if (FuncoesDB.cs(c, "Estado").equals("A")) {
                        lValSaldo = 0;
                    }
                    String affectaTipo = c.getString(c.getColumnIndex("Afecta"));
                    int mxsc = 0;

                    // The last character of Afecta gives the direction and the first decides the
                    // side: D adds, C subtracts, and S changes nothing. Starting from 100.00, a D+
                    // of 50 gives 150, a C+ of 30 gives 120, a D- of 10 gives 110 and a C- of 5
                    // gives 115.
                    if (affectaTipo.endsWith("+")) {
                        mxsc = 1;
                    } else if (affectaTipo.endsWith("-")) {
                        mxsc = -1;
                    } else {
                        mxsc = 0;
                    }
                    lValSaldo = lValSaldo * mxsc;

                    if (affectaTipo.startsWith("D")) {
                        saldoAnt += lValSaldo;
                        saldoPeriodo += lValSaldo;
                    } else if (affectaTipo.startsWith("C")) {
                        saldoAnt -= lValSaldo;
                        saldoPeriodo -= lValSaldo;
                    } else if (affectaTipo.startsWith("S")) {
                    }

                    // sign used to show the document value in the listing
                    mxsc = 0;
                    if (affectaTipo.startsWith("D+")) {
                        mxsc = 1;
                    } else if (affectaTipo.startsWith("C-")) {
                        mxsc = 1;
                    } else if (affectaTipo.startsWith("S+")) {
                        mxsc = 1;
                    } else if (affectaTipo.startsWith("C+")) {
                        mxsc = -1;
                    } else if (affectaTipo.startsWith("D-")) {
                        mxsc = -1;
                    } else if (affectaTipo.startsWith("S-")) {
                        mxsc = -1;
                    }

                    // The running balance is rounded to CasaDec after every movement, so each
                    // printed balance matches the figure carried forward.
                    saldoAnt = Funcoes.double_Arredonda(saldoAnt, MainMod.config_ParamGeral.CasaDec);
                    // The listed value uses the original TotalDoc, even for annulled documents,
                    // with the display sign. A C+ of 30 therefore appears as -30 while the balance
                    // falls by 30.
                    double vTot = ltotVal * mxsc;
                    this.zprinter.R(Funcoes.string_FDNum(vTot, MainMod.config_ParamGeral.CasaDec), this.zprinter.getPrintCols() - 13);
                    this.zprinter.R(Funcoes.string_FDNum(saldoAnt, MainMod.config_ParamGeral.CasaDec));
                } while (c.moveToNext());

                this.zprinter.NewLine();
                this.zprinter.SetBold(1);
                this.zprinter.NewLine();
                // Closing balance: the opening balance plus all counted movements, rounded at each
                // step.
                this.zprinter.L("Saldo Final");
                this.zprinter.R(Funcoes.string_FDNum(saldoAnt, MainMod.config_ParamGeral.CasaDec));
                // saldoPeriodo holds only this period's movements; in the example above that is 50
                // - 30 - 10 + 5 = 15.
                saldoPeriodo = Funcoes.double_Arredonda(saldoPeriodo, MainMod.config_ParamGeral.CasaDec);
                if(m_impsalper) {
                    this.zprinter.NewLine();
                    this.zprinter.L("Saldo do Periodo");
                    this.zprinter.R(Funcoes.string_FDNum(saldoPeriodo, MainMod.config_ParamGeral.CasaDec));
                }
            }

            c.close();
            cdc.close();
            carm.close();

            // Four blank lines end the statement, but only when something was printed.
            if (retimp) {
                this.zprinter.NewLine();
                this.zprinter.SetBold(0);
                this.zprinter.NewLine();
                this.zprinter.NewLine();
                this.zprinter.NewLine();
                this.zprinter.NewLine();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            m_lastError = ex.getMessage();
        } finally {
            if (dbimprimir.Database().isOpen()) {
                dbimprimir.close();
            }
        }
        return retimp;
    }

    /**
     * Narrow-layout statement with the same sources, balance rules and totals as
     * ImprimeExtrato80mm. Dates go through Funcoes.string_gDataAno2, and each movement's value
     * sits on its own line. The running balance is computed but shown only at the end. It returns
     * true only when there was at least one movement.
     */
    private boolean ImprimeExtrato58mm() {

        boolean bRet = false;

        DB_Transf dbc = new DB_Transf(m_ctx, mDbImprimeTransf);
        dbc.open();

        try {

            Cursor dCursor = getExtratoCursor(dbc);
            Cursor dCursor_DadosCli = getExtratoCursor_DadosCli(dbc); // Variaveis de apoio a impressão
            Cursor dCursor_ParArm = getExtratoCursor_ParArm(dbc);     // Variaveis de apoio a impressão

            // A null cursor returns false, shown as "no records" when m_lastError is blank.
            if (dCursor == null) {
                return bRet;
            }

            // Header and customer data are printed only when there is at least one movement.
            if (dCursor.moveToFirst()) {

                dCursor_DadosCli.moveToFirst();
                dCursor_ParArm.moveToFirst();

                bRet = true;

                String codPost = FuncoesDB.cs(dCursor_DadosCli, "CodPost");
                String codPostDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(dCursor_DadosCli, "CodPostDesc"));

                // The balance before the period comes from ExtSaldoAnt and seeds saldo.
                ExtSaldoAnt extSaldoAnt = new ExtSaldoAnt(dbc);

                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);                                                  // [EMPRESA] Header
                zprinter.SetBold(2);
                // As in the wide statement, the company name replaces Linha1; Linha5 and Linha6
                // appear only when non-blank.
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                zprinter.SetBold(0);
                zprinter.L(Funcoes.string_TiraAcentos(dCursor_ParArm.getString(dCursor_ParArm.getColumnIndex("Linha2"))));
                zprinter.NewLine();
                zprinter.L(Funcoes.string_TiraAcentos(dCursor_ParArm.getString(dCursor_ParArm.getColumnIndex("Linha3"))));
                zprinter.NewLine();
                zprinter.L(Funcoes.string_TiraAcentos(dCursor_ParArm.getString(dCursor_ParArm.getColumnIndex("Linha4"))));
                zprinter.NewLine();


                String linha5 = dCursor_ParArm.getString(dCursor_ParArm.getColumnIndex("Linha5"));
                if (linha5.trim().length() > 0) {
                    zprinter.L(Funcoes.string_TiraAcentos(linha5));
                    zprinter.NewLine();
                }

                String linha6 = dCursor_ParArm.getString(dCursor_ParArm.getColumnIndex("Linha6"));
                if (linha6.trim().length() > 0) {
                    zprinter.L(Funcoes.string_TiraAcentos(linha6));
                    zprinter.NewLine();
                }

                zprinter.L("<Chamada para a rede fixa nacional>");
                zprinter.NewLine();
                zprinter.L("<Chamada para rede móvel nacional>");
                zprinter.NewLine();

                zprinter.SetBold(0);

                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));                    // [Cliente]
                zprinter.NewLine();

                zprinter.L(dCursor_DadosCli.getString(dCursor_DadosCli.getColumnIndex("Deferencia")));
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.L("NOME :");
                zprinter.L(dCursor_DadosCli.getString(dCursor_DadosCli.getColumnIndex("Descricao")), 11);
                zprinter.NewLine();
                zprinter.SetBold(0);
                zprinter.L("Contrib.:");
                zprinter.L(GetContribImpDocCliRapid(dCursor_DadosCli.getString(dCursor_DadosCli.getColumnIndex("Contribuinte"))), 11);
                zprinter.NewLine();
                zprinter.L("Morada:");
                zprinter.L(dCursor_DadosCli.getString(dCursor_DadosCli.getColumnIndex("Morada")), 11);
                // The postal line is hidden for "0000000000".
                if (!codPost.equals("0000000000")) {
                    zprinter.NewLine();
                    zprinter.L("C.Post.:");
                    zprinter.L((codPost + " " + codPostDesc), 11);
                }

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                zprinter.NewLine();

                // Cab -> Movs
                zprinter.L("Extrato de Conta de Clientes");
                zprinter.NewLine();
                zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
                zprinter.NewLine();
                zprinter.L("Emissao a: [" + Funcoes.string_getCurrentDateTime() + "]");
                zprinter.NewLine();

                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                zprinter.NewLine();

                // Headings for date, type, number and value; this layout has no balance column.
                zprinter.L("Data");
                zprinter.L("Tp.", 10);
                zprinter.L("Numero", 14);
                zprinter.R("Valor");

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));


                double docValorAnt;
                double saldoPeriodo = 0.0;
                double newSaldo;

                // saldo is the running balance and ends as the closing balance printed after the
                // loop.
                double saldo = extSaldoAnt.saldoAnt;
                double credito = extSaldoAnt.credAnt;
                double debito = extSaldoAnt.debAnt;

                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.L("Saldo anterior");
                zprinter.R(Funcoes.string_FDNum(saldo, MainMod.config_ParamGeral.CasaDec));

                // Runs over every movement from the first row and stops when moveToNext reports no
                // more.
                while (true) {

                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_gDataAno2(FuncoesDB.cs(dCursor, "Data")));
                    zprinter.L(FuncoesDB.cs(dCursor, "Tipo"), 10);
                    zprinter.L(FuncoesDB.cs(dCursor, "Numero"), 14);


                    // docValorAnt keeps the stored total for the listing; docValor is what counts
                    // towards the balance.
                    docValorAnt = dCursor.getDouble(dCursor.getColumnIndex("TotalDoc")); // Valor Antes de Manipulações

                    // Documentos anulados não afetam o saldo
                    double docValor = docValorAnt;
                    // Annulled documents count 0 towards the balance but keep their value in the
                    // listing.
                    if (FuncoesDB.cs(dCursor, "Estado").equals("A")) {
                        docValor = 0.0;
                    }

                    int add = 0;
                    String afecta = dCursor.getString(dCursor.getColumnIndex("Afecta"));

                    // Same rule as the wide statement: the trailing sign sets the direction, the
                    // leading D or C sets the side, and S does not move the balance.
                    if (afecta.endsWith("+")) {
                        add = 1;
                    } else if (afecta.endsWith("-")) {
                        add = -1;
                    }

                    double valor = (docValor * add);

                    if (afecta.startsWith("D")) {
                        saldo = (saldo + valor);
                        saldoPeriodo = (saldoPeriodo + valor);

                    } else if (afecta.startsWith("C")) {
                        saldo = (saldo - valor);
                        saldoPeriodo = (saldoPeriodo - valor);
                    } else if (afecta.startsWith("S")) {
                        // Suspenso: não afeta o saldo
                    }

                    // Sinal do valor impresso
                    int sinal = 0;
                    // Display sign: D+, C- and S+ show positive, C+, D- and S- show negative, and
                    // anything else shows 0.
                    if (
                            afecta.startsWith("D+") ||
                                    afecta.startsWith("C-") ||
                                    afecta.startsWith("S+")
                    ) {
                        sinal = 1;
                    } else if (
                            afecta.startsWith("C+") ||
                                    afecta.startsWith("D-") ||
                                    afecta.startsWith("S-")
                    ) {
                        sinal = -1;
                    }

                    // Rounded after every movement, as in the wide layout, so the final figure
                    // matches a line-by-line sum.
                    saldo = Funcoes.double_Arredonda(saldo, MainMod.config_ParamGeral.CasaDec);

                    zprinter.NewLine();
                    // The listed value is the original TotalDoc with the display sign, so a C+ of
                    // 30 shows as -30.
                    zprinter.R(Funcoes.string_FDNum(docValorAnt * sinal, MainMod.config_ParamGeral.CasaDec));

                    if (!dCursor.moveToNext()) {
                        break;
                    }

                }

                zprinter.NewLine();

                zprinter.SetBold(1);
                zprinter.NewLine();
                zprinter.L("Saldo Final");
                zprinter.R(Funcoes.string_FDNum(saldo, MainMod.config_ParamGeral.CasaDec));

                // The period balance is rounded once at the end and shown only when m_impsalper is
                // set.
                newSaldo = Funcoes.double_Arredonda(saldoPeriodo, MainMod.config_ParamGeral.CasaDec);

                if (m_impsalper == true) {
                    zprinter.NewLine();
                    zprinter.L("Saldo do Periodo");
                    zprinter.R(Funcoes.string_FDNum(newSaldo, MainMod.config_ParamGeral.CasaDec));

                }
            }

            dCursor.close();
            dCursor_DadosCli.close();
            dCursor_ParArm.close();

            // Trailing blank lines only when something was printed.
            if (bRet) {
                zprinter.NewLine();  // pular linha
                zprinter.SetBold(0);
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine(); // cortar apos 4 linhas
            }

        } catch (Exception e) {
            e.printStackTrace();
            m_lastError = e.getMessage();
        } finally {
            if (dbc.Database().isOpen()) {
                dbc.close();
            }
        }

        return bRet;
    }

    /**
     * Journal rows leave out annulled documents (Estado 'A') and run by date, then type, then
     * number.
     */
    private Cursor getDiarioCursor(DB_Transf dbc) {

        String SQL = "";

        SQL = "Select MovDiario.* ";
        SQL += "from MovDiario ";
        SQL += "Where Estado <> 'A' ";

        // Order By
        SQL += "Order by MovDiario.Data, MovDiario.Tipo,MovDiario.Numero ";
        return dbc.rawQuery_COLLATE(SQL, null);
    }

    /**
     * Prints the movement journal from MovDiario. After the company name and period, each document
     * gets one line with date, type, number, customer code and total. One total line per document
     * type follows, collected in a CTotalizador. It returns true only when at least one row
     * exists.
     */
    private boolean ImprimeDiario80mm() {

        boolean bRet = false;

        DB_Transf dbc = new DB_Transf(m_ctx, mDbImprimeTransf);
        dbc.open();

        try {

            CTotalizador sumMap = new CTotalizador();
            Cursor dCursor = getDiarioCursor(dbc);

            // A null cursor returns false, which ImprimeClass turns into the "no records" message
            // when no error was stored.
            if (dCursor == null) {
                return bRet;
            }

            // With no rows nothing is printed and false is returned.
            if (dCursor.moveToFirst()) {

                bRet = true;

                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);                                                    // [EMPRESA] Header
                zprinter.SetBold(2);
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                zprinter.SetBold(0);

                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));                                 // [Cab]
                zprinter.NewLine();

                zprinter.SetBold(1);
                zprinter.L("Diario de Movimentos ");
                zprinter.NewLine();
                zprinter.SetBold(0);

                zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
                zprinter.NewLine();

                zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
                zprinter.NewLine();

                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));                                 // [Corpo -> Default]

                zprinter.NewLine();
                // Headings for date, type, number, customer and total; the rows use the same
                // offsets.
                zprinter.L("Data");
                zprinter.L("Tipo", 12);
                zprinter.L("Numero", 17);
                zprinter.L("Cliente", 26);
                zprinter.R("Total");

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                // Runs from the first row and stops when moveToNext reports no further row.
                while (true) {

                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_gData(FuncoesDB.cs(dCursor, "Data")));
                    zprinter.L(FuncoesDB.cs(dCursor, "Tipo"), 12);
                    zprinter.L(FuncoesDB.cs(dCursor, "Numero"), 17);
                    zprinter.L(FuncoesDB.cs(dCursor, "Codigo"), 26);

                    double total = dCursor.getDouble(dCursor.getColumnIndex("TotalDoc"));

                    // getDiarioCursor already leaves out Estado "A", so for the rows it returns
                    // the total stays as read.
                    if (FuncoesDB.cs(dCursor, "Estado").equals("A")) {
                        total = 0;
                    }

                    zprinter.R(Funcoes.string_FDNum(total, MainMod.config_ParamGeral.CasaDec));

                    // Each row goes to the CTotalizador under its type code, with the caption
                    // "TOTAL de (type) description", its TotalDoc and the key "total". The summary
                    // loop below reads back each type's caption and its "total" entry.
                    sumMap.setValue(
                            dCursor.getString(dCursor.getColumnIndex("Tipo")),
                            "TOTAL de (" + dCursor.getString(dCursor.getColumnIndex("Tipo")) + ") " + dCursor.getString(dCursor.getColumnIndex("TipoDesc")),
                            dCursor.getDouble(dCursor.getColumnIndex("TotalDoc")),
                            "total"
                    );

                    if (!dCursor.moveToNext()) {
                        break;
                    }
                }

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                zprinter.SetBold(1);
                zprinter.NewLine();

                // One summary line per type key, in the order that values() returns them.
                for (
                        Map.Entry<String, Map<String, Double>> row : sumMap.values().entrySet()
                ) {

                    zprinter.L(sumMap.getDesc(row.getKey()));
                    zprinter.R(Funcoes.string_FDNum(row.getValue().get("total"), MainMod.config_ParamGeral.CasaDec));
                    zprinter.NewLine();
                }
            }

            dCursor.close();

            // Trailing blank lines only when something was printed.
            if (bRet) {
                zprinter.NewLine();  // pular linha
                zprinter.SetBold(0);
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine(); // cortar apos 4 linhas
            }

        } catch (Exception e) {
            e.printStackTrace();
            m_lastError = e.getMessage();
        } finally {
            if (dbc.Database().isOpen()) {
                dbc.close();
            }
        }

        return bRet;
    }

    // imprimir diario de movimentos
    private boolean ImprimeDiario58mm() {
        // Narrow-layout journal with the same rows and per-type totals as ImprimeDiario80mm. It
        // has no customer column, dates go through Funcoes.string_gDataAno2, and each type's total
        // follows its caption on the next line. It returns true only when at least one row exists.
        Cursor curs;
        CTotalizador totalizador;
        boolean tem;
        boolean result=false;
        DB_Transf dbtransf = new DB_Transf(m_ctx, mDbImprimeTransf);
        dbtransf.open();

        try {
            totalizador = new CTotalizador();
            curs = getDiarioCursor(dbtransf);
            // A null cursor returns false before anything is printed.
            if (curs == null) return result;
            // tem records whether any row exists. It becomes the result and also decides the
            // trailing blank lines.
            tem = curs.moveToFirst();
            result = tem;
            if (tem) {
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                zprinter.SetBold(2);
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                zprinter.SetBold(0);
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.L("Diario de Movimentos ");
                zprinter.NewLine();
                zprinter.SetBold(0);
                zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
                zprinter.NewLine();
                zprinter.L("Emissao a: [" + Funcoes.string_getCurrentDateTime() + "]");
                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                zprinter.NewLine();
                // Headings for date, type, number and total; the rows use the same offsets.
                zprinter.L("Data");
                zprinter.L("Tipo", 10);
                zprinter.L("Numero", 14);
                zprinter.R("Total");
                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                do {
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_gDataAno2(FuncoesDB.cs(curs, "Data")));
                    zprinter.L(FuncoesDB.cs(curs, "Tipo"), 10);
                    zprinter.L(FuncoesDB.cs(curs, "Numero"), 14);

                    double tot = curs.getDouble(curs.getColumnIndex("TotalDoc"));
                    if (FuncoesDB.cs(curs, "Estado").equals("A"))
                        tot = 0; // Se o documento estiver anulado forçamos o valor a ZERO
                    zprinter.R(Funcoes.string_FDNum(tot, MainMod.config_ParamGeral.CasaDec));
                    // Same totalling as the wide journal: type code as key, caption "TOTAL de
                    // (type) description", TotalDoc under "total".
                    totalizador.setValue(curs.getString(curs.getColumnIndex("Tipo")), "TOTAL de (" + curs.getString(curs.getColumnIndex("Tipo")) + ") " + curs.getString(curs.getColumnIndex("TipoDesc")), curs.getDouble(curs.getColumnIndex("TotalDoc")), "total");
                }
                while (curs.moveToNext());

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                zprinter.SetBold(1);
                zprinter.NewLine();

                // Each type's caption is followed by its total on the next line.
                for (Map.Entry<String, Map<String, Double>> entry : totalizador.values().entrySet()) {
                    zprinter.L(totalizador.getDesc(entry.getKey()));
                    zprinter.NewLine();
                    zprinter.R(Funcoes.string_FDNum(entry.getValue().get("total"), MainMod.config_ParamGeral.CasaDec));
                    zprinter.NewLine();
                }
            }
            curs.close();
            if (tem) {
                zprinter.NewLine();
                zprinter.SetBold(0);
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
            m_lastError = e.getMessage();
        }
        finally {
            if(dbtransf.Database().isOpen()) dbtransf.close();
        }
        return result;
    }


    // cursor da lista de existencias filtradas
    private Cursor getExistenciasCursorSQL(DB_Empresa dbempresa) {
        ArrayList<String> al = new ArrayList<>();
        String sql = " Select ProdutosExistencias.*, Produtos.Descricao, Produtos.Referencia as pref, Produtos.Lote as Lot " +
                " from ProdutosExistencias Inner Join Produtos on Produtos.Codigo=ProdutosExistencias.Codigo";

        if (m_produto.trim().length() > 0) {
            al.add(m_produto);
            sql += " and ProdutosExistencias.Codigo=? ";
        }

        if (m_grupo.trim().length() > 0) {
            al.add(m_grupo);
            sql += " and Produtos.Grupo=? ";
        }
        if (m_familia.trim().length() > 0) {
            al.add(m_familia);
            sql += " and Produtos.Familia=? ";
        }

        if (m_subfamilia.trim().length() > 0) {
            al.add(m_subfamilia);
            sql += " and Produtos.SubFamilia=? ";
        }
        if (m_portes == 0) {
            sql += " and ifnull(Produtos.Portes,'0')='0' ";
        }
        if (m_servicos == 0) {
            sql += " and ifnull(Produtos.Servico,'0')='0' ";
        }

        sql += " Where ProdutosExistencias.NumRegisto>0 ";

        sql = sql + " Order by " + m_ordenacao;
        return dbempresa.rawQuery_COLLATE(sql, Funcoes.stringarray_ArrayList2Array(al));

    }

    // imprime prestacao de contas
    private boolean ImprimePrestacaoContas80mm() {
        // Prints the cash report from m_cpc. After the company name and period come the group,
        // family and subfamily filters, the issue time and the user scope. Then there are sections
        // for document types, customer counts, sales IVA, payment methods and products sold.
        // Filter descriptions are loaded through CTabDefault from the database named by
        // mDbImprimeTransf. It always returns true.
        boolean result=true;
        Cursor curs;
        DB_Transf dbtransf = new DB_Transf(m_ctx, mDbImprimeTransf);
        dbtransf.open();
        curs = getExtratoCursor_ParArm(dbtransf);

        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
        zprinter.SetBold(2);
        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
        curs.close();
        dbtransf.close();

        zprinter.NewLine();
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
        zprinter.SetBold(0);
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.SetBold(1);
        zprinter.L("Prestacao de Contas ");
        zprinter.NewLine();
        zprinter.SetBold(0);
        // The period is printed exactly as the dates were given, through Funcoes.string_gData.
        zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));

        // A blank filter prints its "all" wording. A code that _LoadDB finds prints its code and
        // description, and a code that is not found prints an empty value.
        String entidade = "";
        if (m_grupo.trim().length() > 0) {
            CTabDefault ctabdefault = new CTabDefault();
            if (ctabdefault._LoadDB(m_ctx, "TabGrupoCli", m_grupo, mDbImprimeTransf)) {
                entidade = ctabdefault.Codigo + " " + ctabdefault.Descricao;
            } else entidade = "";
        } else entidade = "Todos os Grupos";
        zprinter.NewLine();
        zprinter.L("Grupo :");
        zprinter.L(Funcoes.string_TiraAcentos(entidade), 15);

        entidade = "";
        if (m_familia.trim().length() > 0) {
            CTabDefault ctabdefault = new CTabDefault();
            if (ctabdefault._LoadDB(m_ctx, "TabFamCli", m_familia, mDbImprimeTransf)) {
                entidade = ctabdefault.Codigo + " " + ctabdefault.Descricao;
            }
        } else entidade = "Todas as Familias";
        zprinter.NewLine();
        zprinter.L("Familia:");
        zprinter.L(Funcoes.string_TiraAcentos(entidade), 15);

        entidade = "";
        if (m_subfamilia.trim().length() > 0) {
            CTabDefault ctabdefault = new CTabDefault();
            if (ctabdefault._LoadDB(m_ctx, "TabSubFamCli", m_subfamilia, mDbImprimeTransf)) {
                entidade = ctabdefault.Codigo + " " + ctabdefault.Descricao;
            }
        } else entidade = "Todas as Subfamilias";
        zprinter.NewLine();
        zprinter.L("Subfamilia:");
        zprinter.L(Funcoes.string_TiraAcentos(entidade), 15);
        zprinter.NewLine();


        zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
        zprinter.NewLine();

        // m_sodocsutil decides whether the report names the current user or says all users.
        if (m_sodocsutil) {
            zprinter.L("Utilizador [" + MainMod.config_Utilizador_Descricao + "]");
        } else {
            zprinter.L("Utilizador [Todos]");
        }
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        zprinter.NewLine();
        zprinter.SetBold(0);
        zprinter.L("TIPOS");
        zprinter.R("Docs. Emi.", zprinter.getPrintCols() - 14);
        zprinter.R("VALOR");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        // One line per document type: code and description cut to fit, then the document count and
        // the total amount.
        for (CPrestacaoContas.CTotTiposMov ttm : m_cpc.TotaisTipoMov) {
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(ttm.TipoMov + " " + ttm.TipoMovDesc), 0, zprinter.getPrintCols() - 15);
            zprinter.R(String.valueOf(ttm.Contagem), zprinter.getPrintCols() - 14);
            zprinter.R(Funcoes.string_FDNum(ttm.TotalMov, MainMod.config_ParamGeral.CasaDec));

        }
        zprinter.NewLine();

        zprinter.NewLine();

        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        zprinter.NewLine();
        zprinter.L("CONTAGENS DE CLIENTES");
        zprinter.R("TOTAL");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        // One line per customer count, using the full item description.
        for (CPrestacaoContas.CCountClientes cc : m_cpc.TotaisClientes) {
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(cc.ItemDesc));
            zprinter.R(Funcoes.string_FDNum(cc.Count, 0));

        }
        zprinter.NewLine();
        zprinter.NewLine();

        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        zprinter.NewLine();
        zprinter.L("RESUMO DE IVA VENDAS");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("T.IVA");
        zprinter.R("TX", zprinter.getPrintCols() - 38);
        zprinter.R("DESCONTO", zprinter.getPrintCols() - 26);
        zprinter.R("INCIDENC.", zprinter.getPrintCols() - 12);
        zprinter.R("MONTANTE");

        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        // totdesc, totiva and totger sum the discount, incidence and amount of every IVA row for
        // the TOTAIS line. Two rows with incidences 100 and 50 give 150.
        double totdesc = 0, totiva = 0, totger = 0;

        // Each IVA row shows its code, rate, discount, incidence and amount, in the order the map
        // returns them.
        for (Map.Entry<String, CPrestacaoContas.CResIva> ri : m_cpc.TotaisIva.entrySet()) {

            zprinter.NewLine();
            zprinter.L("(" + ri.getValue().Codigo + ") ");
            zprinter.R(Funcoes.string_FDNum(ri.getValue().Taxa, 2), zprinter.getPrintCols() - 38);
            zprinter.R(Funcoes.string_FDNum(ri.getValue().Desconto, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 26);
            zprinter.R(Funcoes.string_FDNum(ri.getValue().Incidencia, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 12);
            zprinter.R(Funcoes.string_FDNum(ri.getValue().Valor, MainMod.config_ParamGeral.CasaDec));

            totiva += ri.getValue().Incidencia;
            totger += ri.getValue().Valor;
            totdesc += ri.getValue().Desconto;
        }
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.SetBold(1);
        zprinter.L("TOTAIS");
        zprinter.R(Funcoes.string_FDNum(totdesc, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 26);
        zprinter.R(Funcoes.string_FDNum(totiva, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 12);
        zprinter.R(Funcoes.string_FDNum(totger, MainMod.config_ParamGeral.CasaDec));

        zprinter.NewLine();
        zprinter.SetBold(0);


        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("FORMAS PAGAMENTO");
        zprinter.R("PAGAMENTO", zprinter.getPrintCols() - 12);
        zprinter.R("RECEBIMENTO");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        // Amounts paid and received per payment method, one line each.
        for (Map.Entry<String, CPrestacaoContas.CResPagaComo> pc : m_cpc.TotaisPagaComo.entrySet()) {

            zprinter.NewLine();
            zprinter.L("(" + pc.getValue().Codigo + ") " + pc.getValue().Descricao);
            zprinter.R(Funcoes.string_FDNum(pc.getValue().Pag, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 12);
            zprinter.R(Funcoes.string_FDNum(pc.getValue().Rec, MainMod.config_ParamGeral.CasaDec));


        }
        zprinter.NewLine();
        zprinter.NewLine();

        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("PRODUTOS VENDIDOS");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));


        zprinter.NewLine();
        zprinter.L("PRODUTO/TIPO");
        zprinter.R("ILIQ.", zprinter.getPrintCols() - 30);
        zprinter.R("DESC.", zprinter.getPrintCols() - 20);
        zprinter.R("IVA", zprinter.getPrintCols() - 10);
        zprinter.R("TOTAL");


        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        // Each product heads a block, followed by one line per movement type with net value,
        // discount, IVA and total.
        for (Map.Entry<String, CPrestacaoContas.CResProd> rpd : m_cpc.TotaisProd.entrySet()) {
            zprinter.NewLine();
            zprinter.L("(" + rpd.getValue().Codigo + ") " + rpd.getValue().Descricao);

            for (Map.Entry<String, CPrestacaoContas.CResProdTipoMov> rptm : rpd.getValue().TiposMov.entrySet()) {
                zprinter.NewLine();
                zprinter.L("(" + rptm.getValue().Codigo + ")");
                zprinter.R(Funcoes.string_FDNum(rptm.getValue().ValorIliq, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 30);
                zprinter.R(Funcoes.string_FDNum(rptm.getValue().TotalDesc, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 20);
                zprinter.R(Funcoes.string_FDNum(rptm.getValue().ValIva, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 10);
                zprinter.R(Funcoes.string_FDNum(rptm.getValue().Tot, MainMod.config_ParamGeral.CasaDec));

            }

            zprinter.NewLine();

        }

        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();

        return result;

    }

	/**
	 * Narrow-layout cash report with the same sections as ImprimePrestacaoContas80mm. Customer
	 * counts use abbreviated captions, IVA incidence is shown net of discount, and payment and
	 * product figures sit on lines under their captions. It always returns true.
	 */
	private boolean ImprimePrestacaoContas58mm()
	{
		DB_Transf dbtf;
		dbtf = new DB_Transf(m_ctx, mDbImprimeTransf);
		dbtf.open();

		Cursor cur;
		cur = getExtratoCursor_ParArm(dbtf);

		String strAux ="";

		zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
		zprinter.SetBold(2);
		strAux	= zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa));
		zprinter.L(strAux);
		cur.close();
		dbtf.close();

		zprinter.NewLine();
		zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
		zprinter.SetBold(0);
		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		zprinter.SetBold(1);

		zprinter.L("Prestacao de Contas ");
		zprinter.NewLine();

		zprinter.SetBold(0);
		zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));



		// Same filter wording as the wide report. A code that is not found leaves the text empty.
		String strGrupo		="";
		String strFamilia	="";
		String strSubfamilia="";

		if (m_grupo.trim().length()>0)
		{
			CTabDefault td;
			td = new CTabDefault();
			if (td._LoadDB(m_ctx, "TabGrupoCli", m_grupo, mDbImprimeTransf)) {
				strGrupo	= td.Codigo + " " + td.Descricao;
			}
		}
		else
			strGrupo	= "Todos os Grupos";

		zprinter.NewLine();
		zprinter.L("Grupo :");
		zprinter.L(Funcoes.string_TiraAcentos(strGrupo),12);



		if (m_familia.trim().length()>0)
		{
			CTabDefault td;
			td = new CTabDefault();
			if (td._LoadDB(m_ctx, "TabFamCli", m_familia, mDbImprimeTransf)) {
				strFamilia	= td.Codigo + " " + td.Descricao;
			}
		}
		else
			strFamilia	= "Todas as Familias";

		zprinter.NewLine();
		zprinter.L("Familia:");
		zprinter.L(Funcoes.string_TiraAcentos(strFamilia),12);


		if (m_subfamilia.trim().length()>0)
		{
			CTabDefault td;
			td = new CTabDefault();
			if (td._LoadDB(m_ctx, "TabSubFamCli", m_subfamilia, mDbImprimeTransf)) {
				strSubfamilia	= td.Codigo + " " + td.Descricao;
			}
		}
		else
			strSubfamilia	= "Todas as Subfamilias";

		zprinter.NewLine();
		zprinter.L("Subfamilia:");
		zprinter.L(Funcoes.string_TiraAcentos(strSubfamilia),12);
		

		zprinter.NewLine();
		zprinter.L("Emissao:   [" + Funcoes.string_getCurrentDateTime() +"]");

		zprinter.NewLine();
		if (m_sodocsutil)
			zprinter.L("Utilizador [" + MainMod.config_Utilizador_Descricao + "]");
		else
			zprinter.L("Utilizador [Todos]");
		
		zprinter.NewLine();
		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);

		zprinter.NewLine();

		zprinter.SetBold(0);
		zprinter.L("TIPOS");
		zprinter.R("Docs. Emi.", (zprinter.getPrintCols() - 14));
		zprinter.R("VALOR");

		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		String strTemp;

		for(CPrestacaoContas.CTotTiposMov totTipoMov: m_cpc.TotaisTipoMov) {

			zprinter.NewLine();
			// The type code and description are limited to the column count minus 18 so the count
			// and total fit on the same line.
			zprinter.L(Funcoes.string_TiraAcentos(totTipoMov.TipoMov + " "+ totTipoMov.TipoMovDesc), 0, (zprinter.getPrintCols() - 18));

			strTemp	= String.valueOf(totTipoMov.Contagem);
			zprinter.R(strTemp, (zprinter.getPrintCols() - 14));
			strTemp	= Funcoes.string_FDNum(totTipoMov.TotalMov, MainMod.config_ParamGeral.CasaDec);
			zprinter.R(strTemp);
		}
		zprinter.NewLine();
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		
		zprinter.L("CONTAGENS DE CLIENTES");
		zprinter.R("TOTAL");
		zprinter.NewLine();


		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);

		for(CPrestacaoContas.CCountClientes countClientes: m_cpc.TotaisClientes) {

			zprinter.NewLine();
			// The narrow layout uses each count's abbreviated caption.
			zprinter.L(Funcoes.string_TiraAcentos(countClientes.ItemDescAbrev));
			zprinter.R(Funcoes.string_FDNum(countClientes.Count,0));

		}
		zprinter.NewLine();
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();


		zprinter.L("RESUMO DE IVA VENDAS");
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		zprinter.L("T.IVA");
		zprinter.R("TX", (zprinter.getPrintCols() - 22));
		zprinter.R("INCIDENC.", (zprinter.getPrintCols() - 10));
		zprinter.R("MONTANTE");

		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);

		double incid	=0;
		double montante	=0;
		double valor_liq=0;

		// Each IVA row shows code, rate, net incidence and amount; there is no discount column
		// here.
		for(Map.Entry<String,CPrestacaoContas.CResIva> map: m_cpc.TotaisIva.entrySet()) {

			zprinter.NewLine();
			zprinter.L("(" + map.getValue().Codigo + ") ");
			zprinter.R(Funcoes.string_FDNum(map.getValue().Taxa, 2), (zprinter.getPrintCols() - 22));
			// Incidence is shown net of discount, so 100 with a discount of 10 shows 90. The
			// TOTAIS line below subtracts valor_liq from incid in the same way.
			zprinter.R(Funcoes.string_FDNum(map.getValue().Incidencia - map.getValue().Desconto, MainMod.config_ParamGeral.CasaDec), (zprinter.getPrintCols() - 10));
			zprinter.R(Funcoes.string_FDNum(map.getValue().Valor, MainMod.config_ParamGeral.CasaDec));

			incid		 += map.getValue().Incidencia;
			montante	 += map.getValue().Valor;
			valor_liq	 += map.getValue().Desconto;
		}

		zprinter.NewLine();

		strAux = Funcoes.string_getString("-",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		zprinter.SetBold(1);
		zprinter.L("TOTAIS");
		zprinter.R(Funcoes.string_FDNum(incid-valor_liq,MainMod.config_ParamGeral.CasaDec), (zprinter.getPrintCols() - 10));
		zprinter.R(Funcoes.string_FDNum(montante,MainMod.config_ParamGeral.CasaDec));
		zprinter.NewLine();
		zprinter.SetBold(0);

		zprinter.NewLine();
		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		zprinter.L("FORMAS PAGAMENTO");
		zprinter.NewLine();
		zprinter.R("PAGAMENTO", (zprinter.getPrintCols() - 15));
		zprinter.R("RECEBIMENTO");
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);

		for(Map.Entry<String,CPrestacaoContas.CResPagaComo> map: m_cpc.TotaisPagaComo.entrySet()) {

			zprinter.NewLine();
			zprinter.L("(" + map.getValue().Codigo + ") " + map.getValue().Descricao);
			zprinter.NewLine();

			// Paid and received amounts appear on the line after the method's code and
			// description.
			zprinter.R(Funcoes.string_FDNum(map.getValue().Pag, MainMod.config_ParamGeral.CasaDec), (zprinter.getPrintCols() - 16));
			zprinter.R(Funcoes.string_FDNum(map.getValue().Rec, MainMod.config_ParamGeral.CasaDec));
		}

		zprinter.NewLine();
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		zprinter.L("PRODUTOS VENDIDOS");
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		zprinter.L("PRODUTO/TIPO");
		zprinter.NewLine();
		zprinter.R("LIQ.", zprinter.getPrintCols() - 22);
		zprinter.R("IVA", zprinter.getPrintCols() - 12);
		zprinter.R("TOTAL");
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);

		for(Map.Entry<String,CPrestacaoContas.CResProd> mapProd: m_cpc.TotaisProd.entrySet()) {

			zprinter.NewLine();
			zprinter.L("(" + mapProd.getValue().Codigo + ") " + mapProd.getValue().Descricao);


			for(Map.Entry<String,CPrestacaoContas.CResProdTipoMov> mapTipoMov: mapProd.getValue().TiposMov.entrySet()) {

				zprinter.NewLine();
				// Each movement type shows its code and description on one line, with the figures
				// on the next.
				zprinter.L("(" + mapTipoMov.getValue().Codigo + " - " + mapTipoMov.getValue().Descricao + ")");
				zprinter.NewLine();

				// Product figures are shown as net value minus discount, followed by IVA and
				// total.
				zprinter.R(Funcoes.string_FDNum(mapTipoMov.getValue().ValorIliq - mapTipoMov.getValue().TotalDesc, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 22);
				zprinter.R(Funcoes.string_FDNum(mapTipoMov.getValue().ValIva, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 12);
				zprinter.R(Funcoes.string_FDNum(mapTipoMov.getValue().Tot, MainMod.config_ParamGeral.CasaDec));

			}

			zprinter.NewLine();
		}

		zprinter.NewLine();
		zprinter.NewLine();

		zprinter.NewLine();
		zprinter.NewLine();
		zprinter.NewLine();
		return true;
	}

	/**
	 * History rows in the order they were stored, by NumRegisto. Any filtering was done when the
	 * caller filled MovProHist.
	 */
	private Cursor getHistoricoProCliCursorSQL(DB_Transf dbtf)
	{
		String strSQL	= "";

		strSQL	 = " Select * from MovProHist";
		strSQL	+= " Order By NumRegisto";

		return dbtf.rawQuery_COLLATE(strSQL,null);
	}

	/**
	 * Prints the product history of one customer from MovProHist. After the company name and
	 * period, the given customer code and name appear. Each row then shows date, type, number,
	 * product, description, quantity, price and discounts. It returns true only when at least one
	 * row exists, and errors go to m_lastError.
	 */
	private boolean ImprimeHistoricoProCli80mm()
	{
		try
		{
			DB_Transf dbtf;
			dbtf = new DB_Transf(m_ctx, mDbImprimeTransf);
			dbtf.open();

			String strAux ="";
			// true when the cursor had rows and the report was printed
			boolean bImprimiu = false;

			try
			{

				new CTotalizador();

				// Procurar dados no Cursor
				Cursor cur = getHistoricoProCliCursorSQL(dbtf);
				// A null cursor leaves bImprimiu false, so the method returns false.
				if (cur != null)
				{
					if (cur.moveToFirst())
					{
						bImprimiu = true;
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.SetBold(2);
						strAux	= zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa));
						zprinter.L(strAux);

						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						zprinter.SetBold(0);
						strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
						zprinter.L(strAux);
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Histórico de produtos por cliente ");
						zprinter.NewLine();

						zprinter.SetBold(0);
						zprinter.L("De " + Funcoes.string_gData(m_dataini) + " até " + Funcoes.string_gData(m_datafim));

						zprinter.NewLine();

						zprinter.L("Cliente :" + m_cliente);

						zprinter.NewLine();

						zprinter.L("Nome    :" + m_nomecliente);

						zprinter.NewLine();
						zprinter.L("Data de emissão :[" + Funcoes.string_getCurrentDateTime() + "]");
						zprinter.NewLine();

						strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
						zprinter.L(strAux);

						//Colunas
						zprinter.NewLine();
						zprinter.L("Data");
						zprinter.L("Tipo", 12);
						zprinter.L("Numero", 17);

						zprinter.L("Produto", 26);

						zprinter.NewLine();
						zprinter.L("Descrição");
						zprinter.NewLine();
						// The three figure headings share the offsets used by the quantity, price
						// and discount values of each row.
						zprinter.R("Descontos", zprinter.getPrintCols());
						zprinter.R("Preço", zprinter.getPrintCols() - 18);
						zprinter.R("Quant.", zprinter.getPrintCols() - 31);

						zprinter.NewLine();

						strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
						zprinter.L(strAux);

						do {
							// A movement whose AfectaStk is "S-" gets a minus sign before its
							// quantity. Every other movement is shown as stored.
							strAux = FuncoesDB.cs(cur, "AfectaStk").equals("S-") ? "-" : "";

							zprinter.NewLine();

							zprinter.L(Funcoes.string_gData(FuncoesDB.cs(cur, "Data")));
							zprinter.L(FuncoesDB.cs(cur, "Tipo"), 12);
							zprinter.L(FuncoesDB.cs(cur, "Numero"), 17);
							zprinter.L(FuncoesDB.cs(cur, "Codigo"), 26);
							zprinter.NewLine();
							zprinter.L(FuncoesDB.cs(cur, "Descricao"));
							zprinter.NewLine();

							zprinter.R(strAux + Funcoes.string_FDNum(cur.getDouble(cur.getColumnIndex("QuantNormal")), MainMod.config_ParamGeral.CasaDecQuant), zprinter.getPrintCols() - 31);
							zprinter.R(Funcoes.string_FDNum(cur.getDouble(cur.getColumnIndex("Preco")), MainMod.config_ParamGeral.CasaDecPreco), zprinter.getPrintCols() - 18);
							// The three discount percentages are combined into one text by
							// Funcoes.DescontosToStringComMais.
							zprinter.R(Funcoes.DescontosToStringComMais(cur.getDouble(cur.getColumnIndex("DescontoPer1")),
									cur.getDouble(cur.getColumnIndex("DescontoPer2")),
									cur.getDouble(cur.getColumnIndex("DescontoPer3"))));
						} while (cur.moveToNext());

						zprinter.NewLine();

						strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
						zprinter.L(strAux);

						zprinter.SetBold(1);
						zprinter.NewLine();
					}
					else
						bImprimiu = false;
					cur.close();
					// Trailing blank lines only when something was printed.
					if (bImprimiu) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}
				}
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				m_lastError	= e1.getMessage();
			}
			finally {
				if (dbtf.Database().isOpen()) {
					dbtf.close();
				}
			}


			// False both when there were no rows and when an exception was caught before the first
			// row set bImprimiu.
			return bImprimiu;
		}
		catch (Throwable thrown)
		{
			// Throwables that are not Exceptions pass through unchanged via rethrow$.
			throw rethrow$(thrown);
		}
	}
 
	
	
	private boolean ImprimeExistencias() {
		return false;
	}
	
	/**
	 * Narrow-layout history with the same rows and sign rule as ImprimeHistoricoProCli80mm. Dates
	 * go through Funcoes.string_gDataAno2, and each row shows the description without the product
	 * code. It returns true only when at least one row exists.
	 */
	private boolean ImprimeHistoricoProCli58mm() {
		boolean retval=false;
		DB_Transf dbt = new DB_Transf(m_ctx, mDbImprimeTransf);
		dbt.open();
		Cursor mCursor=null;
		try {
			CTotalizador mTotalizador = new CTotalizador();
			//Obter as linhas

			mCursor=getHistoricoProCliCursorSQL(dbt);
			// A null cursor leaves retval false.
			if (mCursor!=null)  {
				if (mCursor.moveToFirst()) {
				 
							retval=true;
							// CABECALHO EMPRESA
		 
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);	
							zprinter.SetBold(2);
							zprinter.L(zprinter.JustNaoCorta(string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
							
							zprinter.NewLine();

							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);								
							zprinter.SetBold(0);	
							
							
						 
							zprinter.L(string_getString("=", zprinter.getPrintCols()));
							zprinter.NewLine();
							
							zprinter.SetBold(1);
							zprinter.L("Histórico de produtos por cliente ");
							
							zprinter.NewLine();
							zprinter.SetBold(0);	
							zprinter.L("De "+string_gData(m_dataini )+" até "+string_gData(m_datafim) );
							zprinter.NewLine();
							zprinter.L("Cliente :"+m_cliente);
							zprinter.NewLine();
							zprinter.L("Nome    :"+m_nomecliente);
							zprinter.NewLine();
							
							zprinter.L("Emissão a: ["+string_getCurrentDateTime()+"]");
							zprinter.NewLine();
														
							zprinter.L(string_getString("=", zprinter.getPrintCols()));
							zprinter.NewLine();
							
							//CABECALHO COLUNAS
							zprinter.L("Data" );
							zprinter.L("Tip" , 10); 
							zprinter.L("Numero" ,14);
							zprinter.NewLine();
							zprinter.L("Produto");
							zprinter.NewLine();
							zprinter.R("Desc.", zprinter.getPrintCols());
							zprinter.R("Preço", zprinter.getPrintCols()-(15));							 
							zprinter.L("Quant." );
							zprinter.NewLine();
							zprinter.L(string_getString("=", zprinter.getPrintCols()));
							do {

								String string_Mais="";
								// Same stock-sign rule as the wide history: "S-" movements show a
								// minus before the quantity.
								if (cs(mCursor,"AfectaStk").equals("S-")) {
									string_Mais="-";
								}
								zprinter.NewLine();
								zprinter.L(string_gDataAno2(cs(mCursor,"Data")));
								zprinter.L(cs(mCursor,"Tipo"), 10); 
								zprinter.L(cs(mCursor,"Numero"), 14) ;
								zprinter.NewLine();
								zprinter.L(cs(mCursor,"Descricao"));
								zprinter.NewLine();
								// Quantity, price and discount share the offsets used in the
								// heading.
								zprinter.R(string_Mais+string_FDNum(mCursor.getDouble(mCursor.getColumnIndex("QuantNormal")),MainMod.config_ParamGeral.CasaDecQuant),zprinter.getPrintCols()-(24));
								zprinter.R(string_FDNum(mCursor.getDouble(mCursor.getColumnIndex("Preco")),MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-(15));;
								zprinter.R(DescontosToStringComMais(mCursor.getDouble(mCursor.getColumnIndex("DescontoPer1")),mCursor.getDouble(mCursor.getColumnIndex("DescontoPer2")),mCursor.getDouble(mCursor.getColumnIndex("DescontoPer3"))));;	
							} while (mCursor.moveToNext());

							 zprinter.NewLine();
							 zprinter.L(string_getString("=", zprinter.getPrintCols())) ;
							 zprinter.SetBold(1);
							 zprinter.NewLine();
					
				} else {
					retval=false;
				}
				mCursor.close();
		 
				if (retval==true) {
                     zprinter.NewLine();
                     zprinter.SetBold(0);
                     zprinter.NewLine();
                     zprinter.NewLine();
                     zprinter.NewLine();
                     zprinter.NewLine();
				}

			}	} catch (Exception e) {
			 	e.printStackTrace();
				m_lastError=e.getMessage();
		}
		finally {
			if (dbt.Database().isOpen()) 	dbt.close();
		}
		return retval;
	}
	
	
	
	private String getFolhaObraSQL() {
		String joinVendedor = "Left Outer Join TabVendedor  on TabVendedor.Codigo ='" + MainMod.config_UtilConfGeral.VendedorUtil + "' ";
		return "Select  MovNotas.Carga_Morada, MovNotas.Carga_CodPostal, MovNotas.Carga_Localidade, MovNotas.Data_Inicio, MovNotas.Hora_Inicio, MovNotas.Descarga_Morada, MovNotas.Descarga_CodPostal, MovNotas.Descarga_Localidade, MovNotas.Data_Fim, MovNotas.Hora_Fim,ifnull(MovNotas.QRCode,'') as QRCode, ifnull(MovNotas.NumDocAT,'') as NumDocAT, MovNotas.NumRegisto, MovNotas.DataSys, MovNotas.Cliente as Codigo, Clientes.Descricao as Descricao, Clientes.Deferencia, Clientes.Morada as Morada, Clientes.CondPag as CondPag, TabTipoMov.GuiaTransp, Clientes.Local, Clientes.CodPost as CodPostal, v_TabPostal.Descricao as CodPostalDesc , Clientes.Contribuinte, 0 as Entregou, '' as Matricula, MovNotas.Data, MovNotas.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, MovNotas.Numero, MovNotas.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc, MovNotas.TabIva1, MovNotas.TabIva2, MovNotas.TabIva3, MovNotas.TabIva4, MovNotas.TabIva5, MovNotas.TabIva6, '' as Atribuicoes, TabTipoMov.AfectaCli as Afecta,MovNotas.Observacoes as Observa, '' as ATDoccodeID, '' as Expedicao, '' as ExpedicaoDesc, TabTipoMov.IvaCaixa, Clientes.Diversos, IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse, IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse, IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse, IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse, IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse, IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse, MovNotas.TaxIva1, MovNotas.TaxIva2, MovNotas.TaxIva3, MovNotas.TaxIva4, MovNotas.TaxIva5, MovNotas.TaxIva6, \t\t\t\t\t0 as Valor1, 0 as Valor2, 0 as Valor3, 0 as Valor4, 0 as Valor5, 0 as Valor6, 0 as ValIva1, 0 as ValIva2, 0 as ValIva3, 0 as ValIva4, 0 as ValIva5, 0 as ValIva6, 0 as Desconto1, 0 as Desconto2, 0 as Desconto3, 0 as Desconto4, 0 as Desconto5, 0 as Desconto6, 0 as Valor , 0 as Iva, 0 as Desconto, 0 as TotalDoc,0 as ValorIRS,0 as DescontoFinanceiro, NotaCertificacao, TabTipoMov.AfectaCaixa, '' as PagaComo, '' as PagaComoDesc, MovObras.Produto as Produto, MovObras.DescricaoProduto as ProdutoDesc, MovObras.Quantidade as QuantNormal, '' as Unidade, 0 as PrecoAplicado, 0 as Preco, '' as GuiaRef, MovObras.TipoLancamento, 0 as TotDescPro, Produtos.IvaTaxaVenda as IvaTaxa , 0 as ValorIvaPro, 0 as ValorIliq, Produtos.IvaTabVenda as IvaTabela,'' as Identifica, 0 as DescontoPer1, 0 as DescontoPer2, 0 as DescontoPer3, 0 as TotalLinha, '' as TipoGuia, '' as NumGuia, '' as DataGuia, MovObras.Observacoes as ObsLinha, MovObras.Lote, IfNull(TabLotes.DataValidade,'') as DataValidade, 0 as OutImp, '' as OutrosImpLinha, 0 as OutImpTotSIva, IfNull(MovNotas.ATCUD,'') as ATCUD From MovNotas Inner Join MovObras  on MovObras.id = MovNotas.NumObra and MovObras.NumNota = MovNotas.NumNota Inner Join v_TabPostal  on v_TabPostal.Codigo = Clientes.CodPost Inner Join TabTipoMov  on TabTipoMov.Codigo = MovNotas.Tipo Inner Join Clientes on Clientes.Codigo = MovNotas.Cliente "
				+ joinVendedor
				+ "Left Outer Join Produtos  on Produtos.Codigo = MovObras.Produto Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovNotas.TabIva1MotivoIse Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovNotas.TabIva2MotivoIse Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovNotas.TabIva3MotivoIse Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovNotas.TabIva4MotivoIse Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovNotas.TabIva5MotivoIse Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovNotas.TabIva6MotivoIse Left Outer Join ObrasServicos on ObrasServicos.id=MovNotas.NumObra Left Outer Join Clientes as CliTransp on CliTransp.Codigo=ObrasServicos.ClienteTransp Left Outer Join Armazens on Armazens.Codigo=MovObras.Armazem Left Outer Join TabLotes on TabLotes.Produto = MovObras.Produto and TabLotes.Codigo = MovObras.Lote Where MovNotas.Tipo=? and MovNotas.Numero=? and substr(MovNotas.data,1,4)=? Order By MovObras.NumRegisto ";
	}

	
	
	private boolean ImprimeFolhaObra58mm() {
		 
		return false;
	}

	
	
	
	
	


	private boolean ImprimeFolhaObra80mm() {
		 
		return false;
	}



	private boolean ImprimeNotaServico58mm() {

		
		return false;
	}

	private boolean ImprimeNotaServico80mm() {
 		//NOTAS DE SERVISOS
		return false;
	}

	
 

	private boolean ImprimeRelAtrib58mm(String tipo ) {
		return false;
	}

	private boolean ImprimeRelAtrib80mm( String tipo) {
		return false;
	}


    /**
     * The print job itself. onPreExecute clears m_lastError, doInBackground fetches and prints
     * according to m_modelodoc_R_F_E, and onPostExecute closes the dialog, warns the user when
     * nothing was printed and notifies the listener.
     */
    private class ImprimeClass extends EAsyncTask<Void, String, Void>
    {
        /**
         * Result of the last print method called; several copies overwrite it in turn. Left false
         * when no branch ran or a fetch failed.
         */
        private boolean m_imprimiu = false;

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if(pgPrint!=null)
                pgPrint.e_dismiss();

            // Reached when the last print method returned false or none ran. A blank m_lastError
            // means there was simply nothing to print.
            if (!m_imprimiu)
            {
                if (m_lastError == null || m_lastError.trim().length() == 0)
                    Toast.makeText(m_ctx, "Não existem registos a imprimir!", Toast.LENGTH_SHORT).show();
                else
                {
                    EAlert ea = new EAlert(m_ctx);
                    // A non-blank error is shown as it stands.
                    ea.e_ShowInfoAlert("Falha ao obter informação", m_lastError + ".", "Ok", null);
                }
            }

            // The listener is called after every job, printed or not, with m_lastError; an empty
            // string means no error was recorded.
            if(thisInstance.onImprimiu!=null)
                thisInstance.onImprimiu.onImprimiu(m_lastError);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Cleared before each job so a message from an earlier job cannot reach this job's
            // onPostExecute.
            m_lastError = "";
            pgPrint.e_setMessage("Imprimindo!");
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            pgPrint.e_setMessage(values[0]);

            super.onProgressUpdate(values);
        }


        @Override
        protected Void doInBackground(Void... voids)
        {
            // Number of copies for the via-1 loops. It matters only when m_via is 1 on entry.
            int NumVias=0;
            try
            {
                // Abertura do serviço Web
                ServiceConnect sconnect = new ServiceConnect((Activity)m_ctx, m_ctx, MainMod.WS_Service_ServerAddress);

                // Invoices and receipts take their copy count from the Vias column of their own
                // type. A count of 0 makes the via-1 loop print nothing and leaves m_imprimiu
                // false. String.valueOf turns a null m_tipo into the text null.
                if ((m_modelodoc_R_F_E.equals("F") || m_modelodoc_R_F_E.equals("R")))
                {
                    RetString re = sconnect.WeFatLine_GetIntFieldValue("Select Vias from TabTipoMov With (NoLock) Where Codigo='"+String.valueOf(m_tipo).replace("'", "''")+"'");

                    NumVias = re.intResult;
                }
                else
                {
                    // Every other mode reads the user's NumViasImpEnc, and 0 becomes one copy.
                    // Only the order-note branch uses this count.
                    RetString re = sconnect.WeFatLine_GetIntFieldValue("Select NumViasImpEnc from UtilConfGeral With (NoLock) Where Utilizador='"+String.valueOf(MainMod.config_Utilizador).replace("'", "''")+"'");
                    NumVias = re.intResult;
                    if(NumVias==0)
                        NumVias = 1;
                }

                if (m_modelodoc_R_F_E.equals("R"))
                {
                    // The receipt prints only when the server fetch reports success in boolResult;
                    // otherwise m_imprimiu stays false and the "no records" path follows.
                    RetDiversos rp = GetDadosRecibo();

                    if (rp.boolResult)
                    {
                        // Via 1 prints NumVias copies, relabelling each through m_via (1 Original,
                        // 2 Duplicado, and so on). A reprint prints once with the label chosen in
                        // the dialog.
                        if(m_via == 1)
                        {
                            for (int i = 1; i <= NumVias; i++)
                            {
                                m_via = i;

                                publishProgress(new String[]{"Imprimindo Recibo ("+i+")"});

                                // The model decides the layout: modSunmiV2 gets the narrow method,
                                // and every other model the wide one.
                                if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                                    m_imprimiu = ImprimeRecibo80mm();
                                else
                                    m_imprimiu = ImprimeRecibo58mm();

                                // The printer's ShowList is called after each copy.
                                zprinter.ShowList(true, true);
                            }
                        } else
                        {
                            publishProgress(new String[]{"Imprimindo Recibo"});
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                                m_imprimiu = ImprimeRecibo80mm();
                            else
                                m_imprimiu = ImprimeRecibo58mm();
                        }
                    }

                } else if (m_modelodoc_R_F_E.equals("F"))
                {
                    // The invoice path follows the receipt's pattern: fetch, check boolResult,
                    // then either the copy loop or a single reprint.
                    RetDiversos rp = GetDocDadosFaturacao();

                    if (rp.boolResult)
                    {
                        if(m_via == 1)
                        {
                            for (int i = 1; i <= NumVias; i++)
                            {
                                m_via = i;

                                publishProgress(new String[]{"Imprimindo Doc. de Faturação ("+i+")"});

                                if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                                    m_imprimiu = ImprimeFatura80mm();
                                else
                                    m_imprimiu = ImprimeFatura58mm();

                                zprinter.ShowList(true, true);
                            }

                            // Quando termina a impressão do documento de faturação, se for o caso emite o recibo
                            if ((m_fs_rec_tipo.trim().length() + m_fs_rec_numero.trim().length() + m_fs_rec_ano.trim().length()) > 0)
                            {
                                zprinter.ShowList(true, true);

                                // After the invoice copies, a non-blank receipt identity replaces
                                // m_tipo, m_numero and m_ano, so GetDadosRecibo and the receipt
                                // printers work on the receipt. The receipt's own type decides its
                                // number of copies. This happens only on the via-1 path, never on
                                // a reprint.
                                m_tipo = m_fs_rec_tipo;
                                m_numero = m_fs_rec_numero;
                                m_ano = m_fs_rec_ano;

                                RetString re = sconnect.WeFatLine_GetIntFieldValue("Select Vias from TabTipoMov With (NoLock) Where Codigo='"+String.valueOf(m_tipo).replace("'", "''")+"'");
                                int NumVias1 = re.intResult;
                                // The receipt copies are printed only when this second fetch
                                // reports success; the invoice copies have already been printed
                                // either way.
                                RetDiversos rp1 = GetDadosRecibo();

                                if (rp1.boolResult)
                                {
                                    for (int i = 1; i <= NumVias1; i++)
                                    {
                                        m_via = i;

                                        publishProgress(new String[]{"Imprimindo Recibo ("+i+")"});

                                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                                            m_imprimiu = ImprimeRecibo80mm();
                                        else
                                            m_imprimiu = ImprimeRecibo58mm();
                                    }

                                    zprinter.ShowList(true, true);
                                }
                            }
                        } else
                        {
                            publishProgress(new String[]{"Imprimindo Doc. de Faturação"});

                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                                m_imprimiu = ImprimeFatura80mm();
                            else
                                m_imprimiu = ImprimeFatura58mm();
                        }
                    }
                } else if (m_modelodoc_R_F_E.equals("E"))
                {
                    // Order notes fetch their data first. On the via-1 path, copies print only
                    // when boolResult is true.
                    RetDiversos rp = GetDocDadosEncomendas();

                    if(m_via == 1)
                    {
                        if (rp.boolResult)
                        {
                            for (int i = 1; i <= NumVias; i++)
                            {
                                m_via = i;

                                publishProgress(new String[]{"Imprimindo Encomenda ("+i+")"});

                                if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                                    m_imprimiu = ImprimeEnc80mm();
                                else
                                    m_imprimiu = ImprimeEnc58mm();

                                zprinter.ShowList(true, true);
                            }
                        }
                    }
                    else
                    {
                        publishProgress(new String[]{"Imprimindo Encomenda"});

                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                            m_imprimiu = ImprimeEnc80mm();
                        else
                            m_imprimiu = ImprimeEnc58mm();
                    }

                } else if (m_modelodoc_R_F_E.equals("EXT"))
                {
                    // The statement, journal, cash report and history modes fetch nothing here;
                    // they print from data the caller prepared under mDbImprimeTransf.
                    publishProgress(new String[]{"Imprimindo Extrato"});

                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                        m_imprimiu = ImprimeExtrato80mm();
                    else
                        m_imprimiu = ImprimeExtrato58mm();
                } else if (m_modelodoc_R_F_E.equals("DIA"))
                {
                    publishProgress(new String[]{"Imprimindo Diário"});

                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                        m_imprimiu = ImprimeDiario80mm();
                    else
                        m_imprimiu = ImprimeDiario58mm();
                } else if (m_modelodoc_R_F_E.equals("EXISTE"))
                {
                    publishProgress(new String[]{"Imprimindo Existências"});

                    m_imprimiu = ImprimeExistencias();
                } else if (m_modelodoc_R_F_E.equals("PRESTCONT"))
                {
                    publishProgress(new String[]{"Imprimindo Prestação de Contas"});

                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                        m_imprimiu = ImprimePrestacaoContas80mm();
                    else
                        m_imprimiu = ImprimePrestacaoContas58mm();
                } else if (m_modelodoc_R_F_E.equals("ATR"))
                {
                    publishProgress(new String[]{"Imprimindo Relatórios de Transferências de Atribuições"});

                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                        m_imprimiu = ImprimeRelAtrib80mm("");
                    else
                        m_imprimiu = ImprimeRelAtrib58mm("");
                } else if (m_modelodoc_R_F_E.equals("HISTPROCLI"))
                {
                    publishProgress(new String[]{"Imprimindo Histórico"});

                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                        m_imprimiu = ImprimeHistoricoProCli80mm();
                    else
                        m_imprimiu = ImprimeHistoricoProCli58mm();
                }
                else if (m_modelodoc_R_F_E.equals("TESTEQRCODE"))
                {
                    // The test modes print fixed content and need no fetch.
                    publishProgress(new String[]{"Imprimindo Teste de Impressão QRCode"});
                    m_imprimiu = ImprimeTesteQRCode();
                }
                else if (m_modelodoc_R_F_E.equals("TESTEIMAGEM"))
                {
                    publishProgress(new String[]{"Imprimindo Teste de Impressão de Imagem"});
                    m_imprimiu = ImprimeTesteImagem();
                }


                // This runs for every mode, including one that matched nothing. If an exception
                // was thrown above, the catch below ends the task instead.
                zprinter.EndPrinterTask();


            }
            catch (Exception e)
            {
                // The error is kept for onPostExecute, which still runs with whatever m_imprimiu
                // held when the exception was thrown.
                e.printStackTrace();
                // e.toString() includes the exception class as well as its message, unlike the
                // messages the print methods store. It is this text that onPostExecute shows in
                // the alert.
                m_lastError = e.toString();
                // Ends the printer task even after a failure, so content already sent is not left
                // pending. A second failure here is only logged.
                try {
                    zprinter.EndPrinterTask();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            return null;
        }
    }

	/**
	 * Lets a checked Throwable leave a method that does not declare it. The unchecked cast to T is
	 * erased, so t is thrown as it is, and T is inferred as RuntimeException at the call sites.
	 * The RuntimeException return type lets callers write throw rethrow$(t), so the compiler sees
	 * that path end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}

}
