/*
 * Shows the rows of the local Bonus table as a checkbox list and, after confirmation, sends the
 * checked rows to the web service as one delimited string. When loading finishes, rows with an
 * empty ProdutoBonus take their Produto value, and every row is checked. Processar needs at least
 * one checked row and a "Sim" confirmation before the rows are serialised and handed to the
 * LancaBonus task. The task creates the shared progress dialog m_pgDialog before running and
 * dismisses it afterwards. It then closes this dialog and either calls the listener or shows the
 * server's message.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class frmFaturaCli1_dlgBonus extends EDialog {


	private boolean bigscr;
	private String mdata = "";
	private ListViewManager m_lvwBonus;
	/**
	 * Shared with LancaBonus: created in its onPreExecute and dismissed in its onPostExecute.
	 */
	EProgressDialog m_pgDialog;


	/**
	 * Called only after the service reports success, with the list so the caller can read the rows
	 * that were sent.
	 */
	private onSelectListener mListener;
	private Context mctx;

	/**
	 * Document keys kept for the service call, which takes them in the order tipo, numero, ano,
	 * numenc, cliente, not the constructor's order.
	 */
	private String m_tipo;
	private String m_ano;
	private String m_cliente;
	private String m_numero;
	private String m_numenc;

	public void SetOnSelectListener(onSelectListener listener) {
		mListener = listener;
	}

	public interface onSelectListener {
		void onSelect(ListViewManager lvw);

	}

	public frmFaturaCli1_dlgBonus(Context ctx, String tipo, String ano, String cliente, String numero, String numenc) {

		super(ctx);

		bigscr = false;
		mctx = ctx;

		m_tipo = tipo;
		m_ano = ano;
		m_cliente = cliente;
		m_numero = numero;
		m_numenc = numenc;

		// Layout Resize
		e_set_Perc_height(0.70f);
		e_set_Perc_width(0.90f);
		// Layout resize End

		setContentView(R.layout.frmfaturacli1_bonus);

		m_lvwBonus = (ListViewManager) findViewById(R.id.frmfaturacli1_bonus_lvwLista);

		EBotao butProcessar = (EBotao) findViewById(R.id.frmfaturacli1_bonus_butProcessar);
		butProcessar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Stops before the confirmation alert, so an empty list string is never sent.
				if (m_lvwBonus.e_getCheckedCount() <= 0) {
					EAlert alert;
					alert = new EAlert(mctx);
					alert.e_ShowInfoAlert("Atenção", "Não assinalou nenhum bónus!", "OK", null);
					return;
				}

				EAlert alert = new EAlert(mctx);
				EAlert.onClicouListener lsnLancar = new EAlert.onClicouListener() {
					@Override
					public void Clicou(Context context, int Botao, String Titulo, String Mensagem, String BotaoTexto, Object oDados) {
						// Only button 1 starts the launch; any other choice leaves the dialog open
						// and sends nothing.
						if (Botao == 1) {
							// Each checked row adds nine fields, each followed by "<@>", then
							// "END<§>". A row with Bonus 2 ends as
							// "...<@>2.0<@>...<@>ComDeducao<@>END<§>", because a double is
							// appended as text in its Double.toString form.
							StringBuilder listaBonus = new StringBuilder();

							for (int idx = 0; idx < m_lvwBonus.e_getRecordCount(); idx++) {
								if (m_lvwBonus.e_getItemChecked(idx)) {

									listaBonus.append(m_lvwBonus.e_getStringColumnValue(idx, "ProdutoBonus"));
									listaBonus.append("<@>");

									listaBonus.append(m_lvwBonus.e_getStringColumnValue(idx, "Armazem"));
									listaBonus.append("<@>");

									listaBonus.append(m_lvwBonus.e_getDoubleColumnValue(idx, "Bonus"));
									listaBonus.append("<@>");

									listaBonus.append(m_lvwBonus.e_getStringColumnValue(idx, "Localizacao"));
									listaBonus.append("<@>");

									listaBonus.append(m_lvwBonus.e_getStringColumnValue(idx, "Lote"));
									listaBonus.append("<@>");

									listaBonus.append(m_lvwBonus.e_getStringColumnValue(idx, "DataFabrico"));
									listaBonus.append("<@>");

									listaBonus.append(m_lvwBonus.e_getStringColumnValue(idx, "DataValidade"));
									listaBonus.append("<@>");

									listaBonus.append(m_lvwBonus.e_getStringColumnValue(idx, "Produto"));
									listaBonus.append("<@>");

									listaBonus.append(m_lvwBonus.e_getStringColumnValue(idx, "ComDeducao"));
									listaBonus.append("<@>");

									listaBonus.append("END");

									listaBonus.append("<§>");
								}
							}
							// The dialog stays open while the task runs and is closed in
							// onPostExecute.
							new LancaBonus(mctx, listaBonus.toString()).execute();
						}
					}
				};

				alert.setOnClicouListener(lsnLancar);
				alert.e_ShowMultiButtonAlert("Atenção", "Confirma a integração dos bónus selecionados?", null, "Sim", "Não");
			}
		});

		EBotao butCancelar = (EBotao) findViewById(R.id.frmfaturacli1_bonus_butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		// coluna(s) da Lista
		m_lvwBonus.e_setCabHeight(MainMod.config_alturacabvw);
		m_lvwBonus.e_setRowHeight(50);
		// Column names must match the Bonus table fields and the names read back when building the
		// list string.
		m_lvwBonus.e_addColumn(new ListViewColumn("ProdutoBonus", "Produto", 160, 0, 0, "", 0));
		ListViewColumn lvwcolDescricao = new ListViewColumn("Descricao", "Descrição", 250, 0, 0, "", 0);
		lvwcolDescricao.fillToEnd = false;
		m_lvwBonus.e_addColumn(lvwcolDescricao);
		ListViewColumn lvwcolBonus = new ListViewColumn("Bonus", "Bónus", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
		m_lvwBonus.e_addColumn(lvwcolBonus);
		ListViewColumn lvwcolExistencia = new ListViewColumn("Existencia", "Existência", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
		m_lvwBonus.e_addColumn(lvwcolExistencia);
		ListViewColumn lvwcolLocalizacao = new ListViewColumn("Localizacao", "Localização", 150, 0, 0, "", 0);
		lvwcolLocalizacao.paddingLeft = 10;
		m_lvwBonus.e_addColumn(lvwcolLocalizacao);
		m_lvwBonus.e_addColumn(new ListViewColumn("Lote", "Lote", 100, 0, 0, "", 0));
		m_lvwBonus.e_addColumn(new ListViewColumn("DataFabrico", "Dt.Fabrico", 100, 0, 1, "", 0));
		m_lvwBonus.e_addColumn(new ListViewColumn("DataValidade", "Dt.Validade", 100, 0, 1, "", 0));
		m_lvwBonus.e_addColumn(new ListViewColumn("Produto", "P. Origem", 150, 0, 0, "", 0));
		// Width-0 columns with no caption still hold row values, so ComDeducao and Armazem can be
		// read by name.
		m_lvwBonus.e_addColumn(new ListViewColumn("ComDeducao", "", 0, 0, 0, "", 0));

		m_lvwBonus.e_addColumn(new ListViewColumn("NumRegisto", "", 0, 0, 0, "", 0));
		m_lvwBonus.e_addColumn(new ListViewColumn("Armazem", "", 0, 0, 0, "", 0));

		m_lvwBonus.e_setDbName(MainMod.DB_TransfName2);
		m_lvwBonus.e_setPermanentSelector(true);
		m_lvwBonus.e_setCheckBoxes(true);
		// Loads every Bonus row from the database set above, with no filter.
		m_lvwBonus.e_setSQLStatement("Select * from Bonus");
		m_lvwBonus.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
			@Override
			public void onLoadFinished(int RowsCount) {

				for (int idx = 0; idx < m_lvwBonus.e_getRecordCount(); idx++) {
					// Fills an empty ProdutoBonus with Produto, so both the visible column and the
					// string sent to the service carry a product code.
					if (m_lvwBonus.e_getStringColumnValue(idx, "ProdutoBonus").trim().length() == 0) {
						m_lvwBonus.e_setColumnValue(idx, "ProdutoBonus", m_lvwBonus.e_getStringColumnValue(idx, "Produto"), false);
					}
				}

				m_lvwBonus.e_notifyAdapter();
				// All rows start checked, so confirming without changes sends every row.
				m_lvwBonus.e_checkTodos(true);
			}
		});
		// Called last, so that the columns, database, query and load listener are all set before
		// rows arrive.
		m_lvwBonus.e_Load();
	}

	/**
	 * Runs the service call off the UI thread and reports the result back on it.
	 */
	private class LancaBonus extends EAsyncTask<Void, Void, RetDiversos> {

		Context mctx;
		//ProdutoBonus, Armazem, Bonus, Localizacao, Lote, DataFabrico, DataValidade, Produto, ComDeducao
		String m_listaBonus;

		public LancaBonus(Context ctx, String listaBonus) {
			mctx = ctx;
			m_listaBonus = listaBonus;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Lançando Bónus", "Aguarde por favor...");
		}

		@Override
		protected RetDiversos doInBackground(Void... params) {

			// Casts the context to Activity, so this throws ClassCastException if the dialog was
			// built with a context of any other kind.
			ServiceConnect mws = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);
			return mws.WeFatLine_FaturaCli1_LancaBonus(m_tipo, m_numero, m_ano, m_numenc, m_cliente, m_listaBonus);
		}

		@Override
		protected void onPostExecute(RetDiversos retD) {
			super.onPostExecute(retD);

			if (m_pgDialog != null) {
				m_pgDialog.e_dismiss();
			}

			// Closes before either outcome; the failure alert is built on mctx, not on this
			// dialog.
			dismiss();

			if (retD.boolResult) {
				if (mListener != null) {
					mListener.onSelect(m_lvwBonus);
				}
			} else {
				// Shows strResult without its first four characters and adds a full stop.
				new EAlert(mctx).e_ShowInfoAlert("Atenção", retD.strResult.substring(4) + ".", "Ok", null);
			}
		}
	}

}
