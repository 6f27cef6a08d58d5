/*
 * Android screen that previews a customer's account statement and lets the user print it or send
 * it as a PDF. onCreate reads its parameters from the Intent extras, fills the header fields and
 * sets up a seven-column list, then starts LoadExtrato. LoadExtrato reads the MovExtracto table in
 * the background and writes rows into that list: an opening balance, one row per movement with a
 * running balance, a final balance, and optionally a period balance. Printing goes through
 * Imprime0 and Imprime1. m_pgDialog is created by the load task and dismissed both when loading
 * ends and after Bluetooth printing.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpExtratoClientePreview extends EActivity {

	Context m_ctx;
	/**
	 * When true, LoadExtrato appends a "Saldo do Período" row, and the flag is passed on to
	 * ImprimeDocs.ImprimeExtrato.
	 */
	boolean mImpSaldoPeriodo = false;
	boolean mExcVendaPronto = false;
	ListViewManager m_lvwTabela;

	// Controlos
	ETextView m_txtDataIni, m_txtDataFim, m_txtCodigo,m_txtNome;

	/**
	 * Stays null until LoadExtrato.onPreExecute runs, so every dismiss checks for null first.
	 */
	EProgressDialog m_pgDialog;

	// Variaveis da activity
	private String mDataIni = "";
	private String mDataFim = "";
	private String mCliente = "";
	private String mNome = "";
	private String mDb3Name = "";
    /**
     * This screen never writes this file; Imprime1 only hands the received name to
     * Funcoes.void_SendPDF2App.
     */
    private String mPdfFileName = "";

	EBotao butImprimir;
	EBotao butFechar;

	/**
	 * The bundle keys here must match those read in onCreate exactly; a key that differs is
	 * ignored and the field keeps its default.
	 */
	public static Intent GetBaseIntent(Context ctx, String db3name, String codcliente, String nome, String dataini, String datafim, boolean impsaldoperiodo, boolean excvendapronto, String pdfFileName ) {
		Intent it = new Intent(ctx, frmImpExtratoClientePreview.class);
		Bundle bdl = new Bundle();
		bdl.putString("db3name", db3name);
		bdl.putString("cliente", codcliente);
		bdl.putString("nome", nome);
		bdl.putString("dataini", dataini);
		bdl.putString("datafim", datafim);
		bdl.putBoolean("impsaldoperiodo", impsaldoperiodo);
		bdl.putBoolean("excvendapronto", excvendapronto);
        bdl.putString("pdffilename", pdfFileName);
		it.putExtras(bdl);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_ctx = this;
		setTitle("Extrato de Conta");
		setContentView(R.layout.frm_imp_extratocli_preview);
		MainMod.Aplica_Gradientes_Activity(this, R.id.base_rellayout, true);

		// Each field is set only when its key is present, so missing extras leave empty strings or
		// false rather than null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("db3name")) {
				mDb3Name = extras.getString("db3name");
			}
			if (extras.containsKey("dataini")) {
				mDataIni = extras.getString("dataini");
			}
			if (extras.containsKey("datafim")) {
				mDataFim = extras.getString("datafim");
			}
			if (extras.containsKey("cliente")) {
				mCliente = extras.getString("cliente");
			}
			if (extras.containsKey("nome")) {
				mNome = extras.getString("nome");
			}
			if (extras.containsKey("impsaldoperiodo")) {
				mImpSaldoPeriodo = extras.getBoolean("impsaldoperiodo");
			}
			if (extras.containsKey("excvendapronto")) {
				mExcVendaPronto = extras.getBoolean("excvendapronto");
			}
            if (extras.containsKey("pdffilename")) {
                mPdfFileName = extras.getString("pdffilename");
            }

		}

		// Caixas de texto
		m_txtDataIni = (ETextView) findViewById(R.id.txtDataIni);
		m_txtDataIni.setText(Funcoes.string_gData(mDataIni));
		m_txtDataFim = (ETextView) findViewById(R.id.txtDataFim);
		m_txtDataFim.setText(Funcoes.string_gData(mDataFim));
		m_txtCodigo = (ETextView) findViewById(R.id.txtCodigo);
		m_txtCodigo.setText(mCliente);
		m_txtNome = (ETextView) findViewById(R.id.frmExtratoCli_Preview_txtNome);
		m_txtNome.setText(mNome);

		// Botoes
		butImprimir = (EBotao) findViewById(R.id.butImprimir);
		butImprimir.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The access check runs on every click, before any printer choice is offered.
				if (MainMod.CheckAcesso("frmExtrato", "Extrato de Conta", "butImprimir") == false)
				{
					EAlert al = new EAlert(m_ctx);
					al.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
				} else
					Imprime0();
			}
		});
		butFechar = (EBotao) findViewById(R.id.butFechar);
		butFechar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Funcionalidade da table
		this.m_lvwTabela = (ListViewManager) findViewById(R.id.frmExtratoCli_Preview_lvwTabela);
		this.m_lvwTabela.e_setRowHeight(50);
		this.m_lvwTabela.e_setCabHeight(MainMod.config_alturacabvw);
		this.m_lvwTabela.e_setPermanentSelector(false);

		ListViewColumn clnData = new ListViewColumn("Data", "Data", 100, 0, 0, "", 0);
		clnData.paddingLeft = 10;
		this.m_lvwTabela.e_addColumn(clnData);
		ListViewColumn clnTipo = new ListViewColumn("Tipo", "Tipo", 120, 0, 0, "", 0);
		this.m_lvwTabela.e_addColumn(clnTipo);
		ListViewColumn clnNumero = new ListViewColumn("Numero", "Número", 90, 0, 0, "", 0);
		this.m_lvwTabela.e_addColumn(clnNumero);
		ListViewColumn clnObs = new ListViewColumn("ObservaExt", "Observações", 150, 0, 0, "", 0);
		this.m_lvwTabela.e_addColumn(clnObs);
		// The three money columns take CasaDec as their last argument, the same decimals
		// LoadExtrato uses for rounding.
		ListViewColumn clnDebito = new ListViewColumn("Debito", "Débito", 110, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		this.m_lvwTabela.e_addColumn(clnDebito);
		ListViewColumn clnCredito = new ListViewColumn("Credito", "Crédito", 110, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		this.m_lvwTabela.e_addColumn(clnCredito);
		ListViewColumn clnSaldo = new ListViewColumn("Saldo", "Saldo", 150, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		clnSaldo.paddingRight = 10;
		this.m_lvwTabela.e_addColumn(clnSaldo);

		// The list reads from the same database that LoadExtrato opens, keyed by the NumRegisto
		// field.
		this.m_lvwTabela.e_setDbName(mDb3Name);
		this.m_lvwTabela.e_setSorted(false);
		this.m_lvwTabela.e_setFieldForRecordID("NumRegisto");

		// Liga ao long click da listview
		this.m_lvwTabela.setOnLongListClickListener(new ListViewManager.onListLongClickListener() {

			@Override
			public void onListLongClick(int position, long id) {
				String vTipo = m_lvwTabela.e_getStringColumnValue(position, "Tipo");
				String vNumero = m_lvwTabela.e_getStringColumnValue(position, "Numero");
				String vDate = m_lvwTabela.e_getStringColumnValue(position, "Data");
				double vDebito = m_lvwTabela.e_getDoubleColumnValue(position, "Debito");
				double vCredito = m_lvwTabela.e_getDoubleColumnValue(position, "Credito");
				String vTitle = vTipo;

				// A nonzero debit wins; otherwise the credit is shown even when it is zero. For
				// example, debit 0 and credit 25.5 with 2 decimals gives Tipo + " - [C] " plus
				// 25.5 formatted by string_FDNum.
				if (vDebito != 0)
				{
					vTitle += " - [D] " + Funcoes.string_FDNum(vDebito, MainMod.config_ParamGeral.CasaDec);
				} else
				{
					vTitle += " - [C] " + Funcoes.string_FDNum(vCredito, MainMod.config_ParamGeral.CasaDec);
				}
			}
		});

		// The task starts last because it writes into the columns added above.
		new LoadExtrato().execute();
	}


	/**
	 * There are three cases: a PDF default printer always sends the PDF, another printer with PDF
	 * allowed (flag 1) asks the user, and anything else prints over Bluetooth.
	 */
	private void Imprime0() {
		if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
            Imprime1(true);
		} else if (MainMod.config_PrinterModel != BluetoothPrinter.modPDFDocument && MainMod.config_PodeGerarPDF == 1) {

			// Se a impressora por defeito não for a PDF e for permitido
			// gerar PDF, pergunta qual o tipo de impressora ao utilizador.

			EAlert al = new EAlert(m_ctx);
			al.setOnClicouListener(new EAlert.onClicouListener() {

				@Override
				public void Clicou(Context dialogCtx, int whichButton, String textoCampo, String itemSel, String index,
						Object extraData) {
					// Only whichButton 0 acts; any other button leaves the statement unprinted.
					if (whichButton == 0) {

						// Option "1" is the configured printer and prints over Bluetooth; any
						// other choice, which is "2" in the list below, sends the PDF.
						if (textoCampo.equals("1")) {
                            Imprime1(false);
						} else {
                            Imprime1(true);
						}
					}
				}
			});
			// Options use the "key:label;" format, with "1" preselected.
			al.e_ShowSingleSelDialog("Impressora a utilizar", "Selecionar", "Cancelar",
					"1:" + MainMod.getPrinterNameAbrev() + ";2:Documento PDF;", "1", null);

		} else {
            Imprime1(false);
		}
	}

	private void Imprime1(boolean imprimePDF) {
		if (!imprimePDF){

			// If Bluetooth is off, nothing is printed and TostaBluetooth gets the progress dialog
			// instead.
			if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx))
			{
				ImprimeDocs pr = new ImprimeDocs(m_ctx, m_pgDialog);
				pr.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {

					@Override
					public void onImprimiu(String errorMsg) {
						// The dialog is closed whatever errorMsg holds.
						if (m_pgDialog != null) {
							m_pgDialog.e_dismiss();
						}
					}
				});
				// Imprime o extrato
				pr.ImprimeExtrato(mImpSaldoPeriodo, mDb3Name, mDataIni, mDataFim);

			} else
			{
				Funcoes.TostaBluetooth(m_ctx, m_pgDialog);
			}
		}
		else {
            Funcoes.void_SendPDF2App((Activity) m_ctx, mPdfFileName );
		}
	}

	// Classes
	private class LoadExtrato extends EAsyncTask<Void, Void, Void> {

		private String mErrorMsg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Recolhendo informação", "Aguarde por favor...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			DB_Transf db3 = new DB_Transf(m_ctx, mDb3Name);
			try {
				db3.open();
				// saldoAnt gives the opening debit, credit and balance; saldoAntQtd starts at that
				// balance and becomes the running balance.
				ExtSaldoAnt saldoAnt = new ExtSaldoAnt(db3);
                double saldoAntQtd = saldoAnt.saldoAnt;
				// Sorting by Data and then DataSys makes the running balance follow the order in
				// which the movements happened.
				Cursor crsExtrato = db3.rawQuery_COLLATE("Select * from MovExtracto Order By Data, DataSys ", null);
				if (crsExtrato != null) {
					// The opening-balance row is added first, so it is always the top row.
					int rowid = m_lvwTabela.e_addItem(0L, -1, false);
					m_lvwTabela.e_setColumnValue(rowid, "ObservaExt", "Saldo Anterior", false);
					m_lvwTabela.e_setColumnValue(rowid, "Debito", saldoAnt.debAnt,false);
					m_lvwTabela.e_setColumnValue(rowid, "Credito", saldoAnt.credAnt, false);
					m_lvwTabela.e_setColumnValue(rowid, "Saldo", saldoAnt.saldoAnt, false);

					double vTotDeb = 0;
					double vTotCred = 0;
					double vTotalDoc = 0;

					try {
					while (crsExtrato.moveToNext()) {
						rowid = m_lvwTabela.e_addItem(0L, -1, false);
						m_lvwTabela.e_setColumnValue(rowid, "Data", Funcoes.string_gData(crsExtrato.getString(crsExtrato.getColumnIndex("Data"))), false);
						m_lvwTabela.e_setColumnValue(rowid, "Tipo",
								crsExtrato.getString(crsExtrato.getColumnIndex("Tipo")) + " " + crsExtrato.getString(crsExtrato.getColumnIndex("TipoDesc")), false);
						m_lvwTabela.e_setColumnValue(rowid, "Numero", crsExtrato.getString(crsExtrato.getColumnIndex("Numero")), false);
						m_lvwTabela.e_setColumnValue(rowid, "ObservaExt", crsExtrato.getString(crsExtrato.getColumnIndex("ObservaExt")), false);
						// Annulled documents (Estado "A") still get a row but count as 0 in every
						// total and in the balance.
						vTotalDoc = crsExtrato.getDouble(crsExtrato.getColumnIndex("TotalDoc"));
						// Não acumula quando o documento estiver anulado
						if (FuncoesDB.cs(crsExtrato, "Estado").equals("A")) {
							vTotalDoc = 0;
						}
						String vAfecta = crsExtrato.getString(crsExtrato.getColumnIndex("Afecta"));
						// The last character of Afecta gives the sign: "D+" with TotalDoc 100
						// yields +100, "D-" yields -100, and an Afecta ending in neither gives 0.
						int vSinal = vAfecta.endsWith("+") ? 1 : (vAfecta.endsWith("-") ? -1 : 0);
						vTotalDoc *= vSinal;

						// A debit raises the balance and a credit lowers it. From a balance of 50,
						// a "D+" of 100 gives 150, and a following "C+" of 40 gives 110.
						if (vAfecta.startsWith("D")) // Debito
						{
							// Recalcula o saldo
							saldoAntQtd += vTotalDoc;
							vTotDeb += vTotalDoc;
							m_lvwTabela.e_setColumnValue(rowid, "Debito", vTotalDoc, false);
						}
						else if (vAfecta.startsWith("C")) // Credito
						{
							// Recalcula o saldo
							saldoAntQtd -= vTotalDoc;
							vTotCred += vTotalDoc;
							m_lvwTabela.e_setColumnValue(rowid, "Credito", vTotalDoc, false);
						}
						else if (vAfecta.startsWith("S")) // Saldo
						{
							// An "S" movement is added to both totals and shown in both columns,
							// but the running balance does not change.
							vTotDeb += vTotalDoc;
							vTotCred += vTotalDoc;
							m_lvwTabela.e_setColumnValue(rowid, "Debito", vTotalDoc, false);
							m_lvwTabela.e_setColumnValue(rowid, "Credito", vTotalDoc, false);
						}

						// The balance is rounded after each row, so small floating-point errors do
						// not build up over long statements.
						saldoAntQtd = Funcoes.double_Arredonda(saldoAntQtd, MainMod.config_ParamGeral.CasaDec);
						m_lvwTabela.e_setColumnValue(rowid, "Saldo", saldoAntQtd, false);
					}
					} finally {
						crsExtrato.close();
					}
					vTotDeb = Funcoes.double_Arredonda(vTotDeb, MainMod.config_ParamGeral.CasaDec);
					vTotCred = Funcoes.double_Arredonda(vTotCred, MainMod.config_ParamGeral.CasaDec);
                    // Final balance = all debits minus all credits, including the opening amounts.
                    // For example, debAnt 500, credAnt 200, vTotDeb 100 and vTotCred 40 give 600 -
                    // 240 = 360.
                    double vSaldo = (vTotDeb + saldoAnt.debAnt) - (vTotCred + saldoAnt.credAnt);
                    vSaldo = Funcoes.double_Arredonda(vSaldo, MainMod.config_ParamGeral.CasaDec);

					rowid = m_lvwTabela.e_addItem(0L, -1, false);
					m_lvwTabela.e_setColumnValue(rowid, "ObservaExt", "Saldo Final", false);
					m_lvwTabela.e_setColumnValue(rowid, "Debito", vTotDeb + saldoAnt.debAnt, false);
					m_lvwTabela.e_setColumnValue(rowid, "Credito", vTotCred + saldoAnt.credAnt, false);
					m_lvwTabela.e_setColumnValue(rowid, "Saldo", vSaldo, false);

					// The period row uses only this query's totals without the opening amounts;
					// with the numbers above it shows 100, 40 and a balance of 60.
					if (mImpSaldoPeriodo == true) {
						rowid = m_lvwTabela.e_addItem(0L, -1, false);
						m_lvwTabela.e_setColumnValue(rowid, "ObservaExt", "Saldo do Período", false);
						m_lvwTabela.e_setColumnValue(rowid, "Debito", Funcoes.double_Arredonda(vTotDeb, MainMod.config_ParamGeral.CasaDec), false);
						m_lvwTabela.e_setColumnValue(rowid, "Credito",Funcoes.double_Arredonda(vTotCred, MainMod.config_ParamGeral.CasaDec), false);
						m_lvwTabela.e_setColumnValue(rowid, "Saldo", Funcoes.double_Arredonda(vTotDeb - vTotCred, MainMod.config_ParamGeral.CasaDec), false);
					}
				}
			} catch (Exception e) {
				// Any failure is kept for onPostExecute; rows already added stay in the list.
				mErrorMsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
			} finally {
				// The database is closed on both success and failure, but only if it is still
				// open.
				if (db3.Database().isOpen()) {
					db3.Database().close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (m_pgDialog != null) {
				m_pgDialog.e_dismiss();
			}
			// The rows were added during background work with a final argument of false; the list
			// is refreshed here, on the UI thread, once loading ends.
			m_lvwTabela.e_notifyAdapter();

			// An empty mErrorMsg means the load succeeded, so the alert appears only after an
			// exception.
			if (mErrorMsg.length() > 0) {
				EAlert al = new EAlert(m_ctx);
				al.e_ShowInfoAlert("Atenção", mErrorMsg + ".", "OK", null);
			}
		}

	}

}
