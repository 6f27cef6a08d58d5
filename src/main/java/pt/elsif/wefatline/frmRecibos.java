package pt.elsif.wefatline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Receipts: the user picks the receipt type and the client, the open documents are fetched into
 * Recibos_Docs.db3 (table Documentos) and listed for that client. Each checked document takes an
 * amount to receive and, for D+ documents, a prompt-payment (PP) discount. Fechar Recibo opens
 * frmRecibos_Fecho with the totals and the document list; a saved receipt is printed and the
 * list is read again for the next receipt.
 */
public class frmRecibos extends EActivity {

	Context    m_ctx;
	EProgressDialog m_pgDialog;

	CTabPesqTipoMovNew   m_tipomov;
	CTabPesqClientesNew  m_cliente;
	ListViewManager      m_lvwDocs;
	ETextView            m_tvTotais;
	EBotao               butAtribValor;
	EBotao               butDescontoPP;
	EBotao               butFecharRecibo;
	EBotao               butSair;

	/**
	 * frmRecibos_dlgAtrib, frmRecibos_dlgDescontoPP and frmRecibos_Fecho read chkCalculaSemIVA
	 * from the first row of this table, so the file and table names must stay as they are.
	 */
	static final String DB_DOCS = "Recibos_Docs.db3";

	/**
	 * Open debit documents (D+ and C-, not cancelled) with what is still to settle on each. The
	 * client restriction is applied on the local copy, with the client code as a parameter.
	 */
	static final String SQL_DOCUMENTOS = "Select 0 as Sel, MovCliente.NumRegisto, MovCliente.Codigo, MovCliente.Tipo, MovCliente.Numero, "
			+ "MovCliente.Data, IsNull(MovCliente.DataVenc, MovCliente.Data) as DataVenc, MovCliente.Afecta, "
			+ "MovCliente.TotalDoc, IsNull(MovCliente.Iva,0) as Iva, MovCliente.TotalDoc - IsNull(MovCliente.Iva,0) as IncidSemIva, "
			+ "MovCliente.TotalDoc - IsNull(MovCliente.ValorAtribuido,0) as Saldo, "
			+ "IsNull(Clientes.DescontoPP,0) as PercDescPP, 0.0 as ValDescPP, 0.0 as AAtribuir, 0 as chkCalculaSemIVA "
			+ "From MovCliente With (NoLock) "
			+ "Inner Join Clientes With (NoLock) on Clientes.Codigo = MovCliente.Codigo "
			+ "Where (MovCliente.Afecta='D+' or MovCliente.Afecta='C-') and MovCliente.Estado<>'A' "
			+ "and MovCliente.TotalDoc - IsNull(MovCliente.ValorAtribuido,0) > 0 ";

	double m_totalRecibo = 0;
	double m_totalDescPP = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_ctx = this;

		setTitle("Processamento de Recibos");

		setContentView(R.layout.frmrecibos);

		MainMod.Aplica_Gradientes_Activity(this, R.id.frmRecibos_lo_base);

		m_tipomov = (CTabPesqTipoMovNew) findViewById(R.id.frmRecibos_ctabTipoMov);
		m_tipomov._Init(m_ctx, false, true, false);
		// Receipt types: client module, crediting the client, marked as receipt, and not one of
		// the opening-balance types.
		m_tipomov._setAdditionalAndSQL(" and TabTipoMov.Modulo='CL' and substring(TabTipoMov.AfectaCli,1,1)='C' and TabTipoMov.Recibo=1 " + MainMod.sqlExc_SaldIniciais());

		m_cliente = (CTabPesqClientesNew) findViewById(R.id.frmRecibos_ctabCliente);
		m_cliente._Init(m_ctx, true, true, false);
		m_cliente.setOnClicouListener(new CTabPesqClientesNew.onClicouListener() {

			@Override
			public void onClicou(TBL_Clientes obj) {

				// Every pick reads the open documents again, so the balances are current. A code
				// that was not found empties the list.
				if (obj.Codigo.trim().length() > 0) {
					new CarregaDocumentos(obj.Codigo).execute();
				} else {
					LimpaDocumentos();
				}
			}
		});
		m_cliente.setOnClearListener(new CTabPesq_Base.onClearListener() {

			@Override
			public void onClear() {
				LimpaDocumentos();
			}
		});

		m_tvTotais = (ETextView) findViewById(R.id.frmRecibos_tvTotais);

		m_lvwDocs = (ListViewManager) findViewById(R.id.frmRecibos_lvwDocumentos);
		m_lvwDocs.e_setCabHeight(MainMod.config_alturacabvw);
		m_lvwDocs.e_setRowHeight(50);

		ListViewColumn col;

		col = new ListViewColumn("Data", "Data", 100, 0, 1, "", 0);
		col.paddingLeft = 10;
		m_lvwDocs.e_addColumn(col);
		m_lvwDocs.e_addColumn(new ListViewColumn("Tipo", "Tipo", 50, 0, 0, "", 0));
		m_lvwDocs.e_addColumn(new ListViewColumn("Numero", "Número", 85, 0, 0, "", 0));
		m_lvwDocs.e_addColumn(new ListViewColumn("DataVenc", "Dt.Venc.", 100, 0, 1, "", 0));
		m_lvwDocs.e_addColumn(new ListViewColumn("TotalDoc", "Total Doc.", 110, 1, 2, "", MainMod.config_ParamGeral.CasaDec));
		m_lvwDocs.e_addColumn(new ListViewColumn("Saldo", "Saldo", 110, 1, 2, "", MainMod.config_ParamGeral.CasaDec));
		m_lvwDocs.e_addColumn(new ListViewColumn("ValDescPP", "Desc. PP", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDec));
		col = new ListViewColumn("AAtribuir", "A receber", 110, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		col.paddingRight = 10;
		m_lvwDocs.e_addColumn(col);

		// Hidden columns hold what the PP discount and the document list need.
		m_lvwDocs.e_addColumn(new ListViewColumn("Afecta", "Afecta", 0, 0, 0, "", 0, true));
		m_lvwDocs.e_addColumn(new ListViewColumn("Iva", "Iva", 0, 1, 2, "", MainMod.config_ParamGeral.CasaDec, true));
		m_lvwDocs.e_addColumn(new ListViewColumn("IncidSemIva", "IncidSemIva", 0, 1, 2, "", MainMod.config_ParamGeral.CasaDec, true));
		m_lvwDocs.e_addColumn(new ListViewColumn("PercDescPP", "PercDescPP", 0, 1, 2, "", 2, true));

		m_lvwDocs.e_setDbName(DB_DOCS);
		m_lvwDocs.e_setPermanentSelector(true);
		m_lvwDocs.e_setCheckBoxes(true);
		m_lvwDocs.e_SetFieldForCheckbox("Sel");
		m_lvwDocs.e_setFieldForRecordID("NumRegisto");
		// Oldest due date first: Atribuir Valor fills the documents in this order.
		m_lvwDocs.e_setSQLStatement("Select * from Documentos Where Codigo=? Order By DataVenc, Data, Tipo, Numero");

		m_lvwDocs.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {

			@Override
			public void onLoadFinished(int numRecs) {
				ActTotais();
			}
		});

		m_lvwDocs.setOnCheckListener(new ListViewManager.onListCheckListener() {

			@Override
			public void onListCheck(int position, long recid, boolean newval) {

				// A checked document is received in full, without discount; an unchecked one
				// takes nothing.
				double saldo = m_lvwDocs.e_getDoubleColumnValue(position, "Saldo");
				double perc = m_lvwDocs.e_getDoubleColumnValue(position, "PercDescPP");

				AtribuiDocumento(position, perc, 0, newval ? saldo : 0);
				m_lvwDocs.e_notifyAdapter();
				ActTotais();
			}
		});

		m_lvwDocs.setOnListClickListener(new ListViewManager.onListClickListener() {

			@Override
			public void onListClick(int position, long recid) {

				if (EProgressDialog.E_IsShown()) return;

				EditaDocumento(position);
			}
		});

		// Botões

		butAtribValor = (EBotao) findViewById(R.id.frmRecibos_butAtribValor);
		butAtribValor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (EProgressDialog.E_IsShown()) return;

				if (m_cliente._getConteudo().Codigo.trim().length() == 0) {
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o cliente!", "Ok", null);
					return;
				}

				frmRecibos_dlgAtribAntSald dlg = new frmRecibos_dlgAtribAntSald(m_ctx);
				dlg.setOnSelectListener(new frmRecibos_dlgAtribAntSald.onSelectListener() {

					@Override
					public void onSelect(double valor) {
						DistribuiValor(valor);
					}
				});
				dlg.show();
			}
		});

		butDescontoPP = (EBotao) findViewById(R.id.frmRecibos_butDescontoPP);
		butDescontoPP.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (EProgressDialog.E_IsShown()) return;

				if (m_cliente._getConteudo().Codigo.trim().length() == 0) {
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o cliente!", "Ok", null);
					return;
				}

				frmRecibos_dlgDescontoPP dlg = new frmRecibos_dlgDescontoPP(m_ctx);
				dlg.setOnSelectListener(new frmRecibos_dlgDescontoPP.onSelectListener() {

					@Override
					public void onSelect(int index, boolean chkString) {
						AplicaDescontoPP(index, chkString);
					}
				});
				dlg.show();
			}
		});

		butFecharRecibo = (EBotao) findViewById(R.id.frmRecibos_butFecharRecibo);
		butFecharRecibo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (EProgressDialog.E_IsShown()) return;

				// The checks run in this order and the first that fails shows its alert.
				if (m_tipomov._getConteudo().Codigo.trim().length() == 0) {
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o tipo de movimento!", "Ok", null);
					return;
				}

				if (m_cliente._getConteudo().Codigo.trim().length() == 0) {
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não definiu o cliente!", "Ok", null);
					return;
				}

				ActTotais();

				if (m_totalRecibo <= 0) {
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não atribuiu valores aos documentos!", "Ok", null);
					return;
				}

				Intent intent = frmRecibos_Fecho.GetBaseIntent(m_ctx, m_cliente._getConteudo(), m_tipomov._getConteudo(),
						m_totalRecibo, m_totalDescPP, CriaListaDocumentos());
				startActivityForResult(intent, MainMod.FRMRECIBOS_FECHO);
			}
		});

		butSair = (EBotao) findViewById(R.id.frmRecibos_butSair);
		butSair.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (EProgressDialog.E_IsShown()) return;

				finish();
			}
		});

		ActTotais();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

		super.onActivityResult(requestCode, resultCode, resultData);

		// Only a saved receipt is handled; Cancelar leaves the list as it was.
		if (requestCode == MainMod.FRMRECIBOS_FECHO && resultCode == Activity.RESULT_OK && resultData != null) {

			Bundle extras = resultData.getExtras();

			if (extras == null) return;

			final String p_tipoREC = extras.getString("Tipo_REC", "");
			final String p_numeroREC = extras.getString("Numero_REC", "");
			final String p_data = extras.getString("Data", "");
			final String p_cliente = extras.getString("Cliente", "");
			final String p_tipoDESCPP = extras.getString("Tipo_DESCPP", "");
			final String p_numeroDESCPP = extras.getString("Numero_DESCPP", "");
			final String p_modulo = m_tipomov._getConteudo().Modulo;

			// The settled documents have new balances: the list is read again, then the printing
			// checks run, so that their dialogs do not overlap.
			CarregaDocumentos carrega = new CarregaDocumentos(m_cliente._getConteudo().Codigo);
			carrega.setOnTerminouListener(new EAsyncTask.onTerminouListener() {

				@Override
				public void onTerminou() {

					// Print checks run only when type, number, date and client are all non-blank.
					if (p_tipoREC.trim().length() == 0 || p_numeroREC.trim().length() == 0 || p_data.trim().length() == 0 || p_cliente.trim().length() == 0) return;

					// Any module other than FC or EC prints as a receipt. The PP-discount document,
					// when there is one, follows once the receipt's printing and its dialogs are
					// over: both print through the same local file and printer.
					VerificacoesImpressao vpi = new VerificacoesImpressao(m_ctx, p_modulo, p_tipoREC, p_numeroREC, p_data, p_cliente, true, false);
					if (p_tipoDESCPP.trim().length() > 0 && p_numeroDESCPP.trim().length() > 0) {
						vpi.setOnTerminouListener(new EAsyncTask.onTerminouListener() {

							@Override
							public void onTerminou() {
								final Handler h = new Handler(Looper.getMainLooper());
								h.post(new Runnable() {

									@Override
									public void run() {
										if (!EDialog.mDialogs.isEmpty()) {
											h.postDelayed(this, 250);
											return;
										}
										new VerificacoesImpressao(m_ctx, p_modulo, p_tipoDESCPP, p_numeroDESCPP, p_data, p_cliente, true, false).execute();
									}
								});
							}
						});
					}
					vpi.execute();
				}
			});
			carrega.execute();
		}
	}

	/**
	 * Opens frmRecibos_dlgAtrib for one document. An unchecked document is offered in full.
	 */
	private void EditaDocumento(final int pos) {

		if (pos < 0 || pos >= m_lvwDocs.e_getRecordCount()) return;

		double saldo = m_lvwDocs.e_getDoubleColumnValue(pos, "Saldo");
		double valdesc = m_lvwDocs.e_getDoubleColumnValue(pos, "ValDescPP");
		double aatribuir = m_lvwDocs.e_getItemChecked(pos) ? m_lvwDocs.e_getDoubleColumnValue(pos, "AAtribuir") : saldo - valdesc;

		frmRecibos_dlgAtrib dlg = new frmRecibos_dlgAtrib(m_ctx, m_cliente._getConteudo(),
				m_lvwDocs.e_getStringColumnValue(pos, "Afecta"),
				m_lvwDocs.e_getDoubleColumnValue(pos, "PercDescPP"),
				valdesc,
				aatribuir,
				m_lvwDocs.e_getDoubleColumnValue(pos, "TotalDoc"),
				saldo,
				m_lvwDocs.e_getDoubleColumnValue(pos, "IncidSemIva"),
				m_lvwDocs.e_getDoubleColumnValue(pos, "Iva"));
		dlg.setOnSelectListener(new frmRecibos_dlgAtrib.onSelectListener() {

			@Override
			public void onSelect(double percdesc, double valordesc, double valoratibuir) {
				AtribuiDocumento(pos, percdesc, valordesc, valoratibuir);
				m_lvwDocs.e_notifyAdapter();
				ActTotais();
			}
		});
		dlg.show();
	}

	/**
	 * Sets what one document receives; it is checked when it receives anything. The list is not
	 * redrawn here.
	 */
	private void AtribuiDocumento(int pos, double percdesc, double valordesc, double valoratribuir) {
		m_lvwDocs.e_setColumnValue(pos, "PercDescPP", percdesc, false);
		m_lvwDocs.e_setColumnValue(pos, "ValDescPP", valordesc, false);
		m_lvwDocs.e_setColumnValue(pos, "AAtribuir", valoratribuir, false);
		m_lvwDocs.e_setItemChecked(pos, valoratribuir + valordesc > 0);
	}

	/**
	 * Spreads the amount received over the documents in list order (oldest due date first), each
	 * up to its balance. Discounts already given are dropped. Example: 1000 over balances of 700
	 * and 600 gives 700 and 300.
	 */
	private void DistribuiValor(double valor) {

		int casas = MainMod.config_ParamGeral.CasaDec;
		double resto = Funcoes.double_Arredonda(valor, casas);

		for (int i = 0; i < m_lvwDocs.e_getRecordCount(); i++) {

			double saldo = m_lvwDocs.e_getDoubleColumnValue(i, "Saldo");
			double atribui = Math.min(saldo, resto);

			AtribuiDocumento(i, m_lvwDocs.e_getDoubleColumnValue(i, "PercDescPP"), 0, atribui);
			resto = Funcoes.double_Arredonda(resto - atribui, casas);
		}

		m_lvwDocs.e_notifyAdapter();
		ActTotais();
	}

	/**
	 * Gives the PP discount to the checked D+ documents: index 1 only to those not yet due, 2 to
	 * all. Each is then received in full less its discount, as frmRecibos_dlgAtrib computes it.
	 * The choice of incidence on the net value is kept in Documentos.chkCalculaSemIVA, where the
	 * dialogs and frmRecibos_Fecho read it.
	 */
	private void AplicaDescontoPP(int index, boolean incidenciaValIliq) {

		int sem_iva = incidenciaValIliq ? 1 : 0;
		GravaCalculaSemIva(sem_iva);

		TBL_Clientes cliente = m_cliente._getConteudo();
		String hoje = Funcoes.string_getCurrentDateAMD();

		for (int i = 0; i < m_lvwDocs.e_getRecordCount(); i++) {

			if (!m_lvwDocs.e_getItemChecked(i)) continue;
			if (!m_lvwDocs.e_getStringColumnValue(i, "Afecta").equals("D+")) continue;
			if (index == 1 && m_lvwDocs.e_getStringColumnValue(i, "DataVenc").compareTo(hoje) < 0) continue;

			double saldo = m_lvwDocs.e_getDoubleColumnValue(i, "Saldo");
			double perc = m_lvwDocs.e_getDoubleColumnValue(i, "PercDescPP");

			EBigDecimal descPP = MainMod.CalculaDescPP_(sem_iva, new EBigDecimal(m_lvwDocs.e_getDoubleColumnValue(i, "Iva")), new EBigDecimal(saldo),
					new EBigDecimal(m_lvwDocs.e_getDoubleColumnValue(i, "TotalDoc")), new EBigDecimal(perc),
					new EBigDecimal(m_lvwDocs.e_getDoubleColumnValue(i, "IncidSemIva")), cliente);
			double valdesc = descPP.CurrentValue().doubleValue();

			EBigDecimal atr = new EBigDecimal(saldo).subtract(new EBigDecimal(valdesc));
			atr.Arredonda(cliente.DecTotalGeral, cliente.ArreTotalGeral);

			AtribuiDocumento(i, perc, valdesc, atr.CurrentValue().doubleValue());
		}

		m_lvwDocs.e_notifyAdapter();
		ActTotais();
	}

	private void GravaCalculaSemIva(int valor) {

		DB_Transf db = new DB_Transf(m_ctx, DB_DOCS);

		try {
			db.open();
			ContentValues cv = new ContentValues();
			cv.put("chkCalculaSemIVA", valor);
			db.Update("Documentos", cv, null);
		} catch (SQLException e) {
		} finally {
			db.close();
		}
	}

	/**
	 * Sums the checked documents into m_totalRecibo and m_totalDescPP and shows them.
	 */
	private void ActTotais() {

		int casas = MainMod.config_ParamGeral.CasaDec;
		double total = 0;
		double descpp = 0;

		for (int i = 0; i < m_lvwDocs.e_getRecordCount(); i++) {
			if (m_lvwDocs.e_getItemChecked(i)) {
				total += m_lvwDocs.e_getDoubleColumnValue(i, "AAtribuir");
				descpp += m_lvwDocs.e_getDoubleColumnValue(i, "ValDescPP");
			}
		}

		m_totalRecibo = Funcoes.double_Arredonda(total, casas);
		m_totalDescPP = Funcoes.double_Arredonda(descpp, casas);

		m_tvTotais.setText("Total a receber: " + Funcoes.string_FDNum(m_totalRecibo, casas)
				+ "   Desconto PP: " + Funcoes.string_FDNum(m_totalDescPP, casas));
	}

	/**
	 * One entry per checked document, as Tipo;Numero;Data;amount;PP discount<@>, amounts through
	 * double2String_SOAP. Every entry, the last included, ends in <@>. frmRecibos_Fecho hands
	 * it to the server unchanged.
	 */
	private String CriaListaDocumentos() {

		StringBuilder lista = new StringBuilder();

		for (int i = 0; i < m_lvwDocs.e_getRecordCount(); i++) {
			if (m_lvwDocs.e_getItemChecked(i)) {
				lista.append(m_lvwDocs.e_getStringColumnValue(i, "Tipo")).append(";");
				lista.append(m_lvwDocs.e_getStringColumnValue(i, "Numero")).append(";");
				lista.append(m_lvwDocs.e_getStringColumnValue(i, "Data")).append(";");
				lista.append(Funcoes.double2String_SOAP(m_lvwDocs.e_getDoubleColumnValue(i, "AAtribuir"))).append(";");
				lista.append(Funcoes.double2String_SOAP(m_lvwDocs.e_getDoubleColumnValue(i, "ValDescPP"))).append("<@>");
			}
		}

		return lista.toString();
	}

	private void LimpaDocumentos() {
		m_lvwDocs.e_clearRecords();
		ActTotais();
	}

	/**
	 * Fetches the open documents into DB_DOCS, then lists those of the given client.
	 */
	private class CarregaDocumentos extends EAsyncTask<Void, Void, RetDiversos> {

		String mcliente;

		public CarregaDocumentos(String cliente) {
			mcliente = cliente;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			m_pgDialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Carregando documentos", "Aguarde por favor...");
		}

		@Override
		protected RetDiversos doInBackground(Void... params) {

			RetDiversos resp = new RetDiversos();

			try {

				ServiceConnect conn = new ServiceConnect(frmRecibos.this, m_ctx, MainMod.WS_Service_ServerAddress);
				// The user's client restrictions (ConfigWeFatLine) apply here as in the other
				// client lists.
				resp = conn.Get_Server_Data_DB3(DB_DOCS, "Documentos", SQL_DOCUMENTOS + Funcoes.string_ConfigWeFatLineBuildWhere("Clientes"));

			} catch (Exception e1) {

				resp.boolResult = false;
				resp.strResult = String.valueOf(e1.getMessage());

			}

			return resp;
		}

		@Override
		protected void onPostExecute(RetDiversos result) {

			if (m_pgDialog != null) {
				m_pgDialog.e_dismiss();
			}

			if (!result.boolResult) {

				String msg = result.strResult;
				if (msg.startsWith("exp_")) {
					msg = msg.substring(4);
				}
				new EAlert(m_ctx).e_ShowInfoAlert("Atenção", msg + ".", "Ok", null);

			} else {

				m_lvwDocs.e_setSQLWherePars(new String[]{mcliente});
				m_lvwDocs.e_Load();

			}

			// Listeners run after the list is set going, whatever the result.
			super.onPostExecute(result);
		}

	}

}
