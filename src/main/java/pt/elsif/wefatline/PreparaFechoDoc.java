/*
 * Runs the steps that close a customer sales document, with each background task starting the next
 * from its onPostExecute. The chain runs in this order: server totals, local value checks, an
 * optional withholding-tax cancellation, transport-guide settings, server validations, an optional
 * approval request, and finally the closing screen. Totals, line counts and the warehouse are kept
 * in shared fields that later steps read. A flow that stops early reports back through onSai.
 * Every totals refresh also reports through onActTotais. Only InitFechoDoc is meant to start the
 * chain.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class PreparaFechoDoc {

	private Context mctx;
	private ProgressBar mPgBarLoading;
	private EProgressDialog mPgDialog;
	private TBL_Clientes mCliente;
	private TBL_TabTipoMov mTipoMov;
	/**
	 * Document date kept as a string; it is compared lexically with the withholding-limit ranges,
	 * so it and those ranges must share a format that sorts in date order.
	 */
	private String mData = "";
	/**
	 * Replaced by the warehouse returned with the totals, when the response has one; later calls
	 * send its Codigo, while the totals query sends mArmazemCod.
	 */
	private TBL_Armazens mArmazem = new TBL_Armazens();
	private String mArmazemCod = "";
	private String mOrigem;
	private String mDBGuiasName = "mpguias.db3";
	/**
	 * Filled in by the server-validation callback; names the local database that
	 * LoadPedidosAprovacao reads.
	 */
	private String mDBValidacoesName = "";

	/**
	 * Stays null until the first getTotais task starts. The first row's TOT_* fields hold the
	 * document totals, and every row holds the per-rate VAT fields.
	 */
	private List<Totalizadores> mTotalizadores = null;

	private double mTotalDoc = 0;
	private double mTotalIliq = 0;
	private double mTotalDesconto = 0;
	private double mTotalIva = 0;

	private int mRecCount = 0;
	/**
	 * Total and selected line counts from the last totals call; if either is zero, the flow ends
	 * through onSai(true, ...).
	 */
	private int mRecSelFecha = 0;

	/**
	 * Kept so inner task classes can pass the outer object to listeners, because inside them this
	 * is the task.
	 */
	private PreparaFechoDoc thisInstance;

	public interface onSaiListener {
		void onSai(boolean LimpaBrowse, int QtdeLinhas, int QtdeLinhasSel);
	}

	private onSaiListener mOnSaiListener;

	public interface onActTotaisParentListener {
		void onActTotais(PreparaFechoDoc dc);

	}

	private onActTotaisParentListener mOnActTotaisListener;

	public List<Totalizadores> getTotalizadores() {
		return this.mTotalizadores;
	}

	public void setOnSaiListener(onSaiListener listener) {
		this.mOnSaiListener = listener;
	}

	public void setOnActTotaisListener(onActTotaisParentListener listene) {
		this.mOnActTotaisListener = listene;
	}

	/**
	 * Destination codes for getTotais: 1 runs the local value checks next, 2 goes straight to the
	 * transport guides.
	 */
	public static int PrecisaTotais_ActTotais_1 = 1;
	public static int PrecisaTotais_RetFonte_2 = 2;

	public PreparaFechoDoc(Context ctx, ProgressBar _ProgBar, EProgressDialog _ProgDialog, TBL_Clientes _Cliente,
			TBL_TabTipoMov _TipoMov, String _Data, String _Armazem, String _Origem) {
		this.mctx = ctx;
		this.mPgBarLoading = _ProgBar;
		this.mPgDialog = _ProgDialog;
		this.mCliente = _Cliente;
		this.mTipoMov = _TipoMov;
		this.mData = _Data;
		this.mArmazem = new TBL_Armazens();
		this.mArmazemCod = _Armazem;
		this.mOrigem = _Origem;

		thisInstance = this;
	}

	public void InitFechoDoc() {
		// Only entry point: the chain continues from the task's onPostExecute.
		new getTotais(PrecisaTotais_ActTotais_1).execute();
	}

	/* mostra dialogo exclusivo das guias de transporte */
	private void mostraDlgGuias() {
		// When the dialog returns valid, the flow goes on to server validations; when it returns
		// invalid, nothing else runs and the flow stops.
		frmFaturaCli1_dlgSelGuias datactrl = new frmFaturaCli1_dlgSelGuias(mctx, mDBGuiasName, mCliente.Codigo,
				mTipoMov.Codigo, "", "", "", 0);
		datactrl.SetOnSelectListener(new frmFaturaCli1_dlgSelGuias.onSelectListener() {
			@Override
			public void onSelect(boolean valid, String mlinhasGuias_ds) {
				if (valid) {
					ValidacoesSrv();
				}
			}
		});
		datactrl.show();
	}

	/**
	 * Blocks the close with an alert and returns at the first failing rule, checking the totals
	 * before the per-rate rows. When all rules pass, it continues to the guides or to the
	 * withholding question.
	 */
	private void ValidacoesLocaisValores() {
		// validar totais e valor das retenções
		double TotalDoc = 0;
		double TotalIRS = 0;
		double TotalIliq = 0;
		double TotalIva = 0;
		double TotalDesconto = 0;

		// With an empty list all totals stay 0, so the zero-total rule blocks the close unless
		// PermiteDocZero is 1.
		if (mTotalizadores.size() > 0) {
			TotalDoc = mTotalizadores.get(0).TOT_Tot;
			TotalIRS = mTotalizadores.get(0).TOT_IRS;
			TotalIliq = mTotalizadores.get(0).TOT_Iliq;
			TotalIva = mTotalizadores.get(0).TOT_Iva;
			TotalDesconto = mTotalizadores.get(0).TOT_Desc;
		}

		if (MainMod.config_UtilConfGeral.PermiteDocZero != 1 && TotalDoc == 0) {
			new EAlert(mctx).e_ShowInfoAlert("Atenção", "Não pode encerrar o documento com o total igual a zero!",
					"Ok", null);
			return;
		}
		if (TotalIRS < 0) {
			new EAlert(mctx).e_ShowInfoAlert("Atenção", "Não pode encerrar com valor de retenção negativo!", "Ok",
					null);
			return;
		}
		// Incidence is the net amount minus discount; for example, TOT_Iliq 100 and TOT_Desc 120
		// give -20 and stop the close.
		if (TotalIliq - TotalDesconto < 0) {
			new EAlert(mctx).e_ShowInfoAlert("Atenção", "Não pode encerrar com valor de incidência negativo!", "Ok",
					null);
			return;
		}
		if (TotalDesconto < 0) {
			new EAlert(mctx).e_ShowInfoAlert("Atenção", "Não pode encerrar com valor de descontos negativos!", "Ok",
					null);
			return;
		}
		if (TotalIva < 0) {
			new EAlert(mctx).e_ShowInfoAlert("Atenção", "Não pode encerrar com valor de IVA negativo!", "Ok", null);
			return;
		}
		if (TotalDoc < 0) {
			new EAlert(mctx).e_ShowInfoAlert("Atenção", "Não pode encerrar com TOTAL negativo!", "Ok", null);
			return;
		}

		for (int n = 0; n < mTotalizadores.size(); n++) {
			Totalizadores totvals = mTotalizadores.get(n);
			if (totvals.TaxaIva < 0) {
				new EAlert(mctx).e_ShowInfoAlert("Atenção", "Existem taxas de IVA negativas\r\n" + "Não pode continuar.",
						"Ok", null);
				return;
			}
			if (totvals.Incidencia < 0) {
				new EAlert(mctx).e_ShowInfoAlert("Atenção",
						"Existem incidências de IVA negativas\r\n" + "Não pode continuar.", "Ok", null);
				return;
			}
			if (totvals.ValorIva < 0) {
				new EAlert(mctx).e_ShowInfoAlert("Atenção",
						"Existem montantes de IVA negativas\r\n" + "Não pode continuar.", "Ok", null);
				return;
			}
		}

		// cliente sujeito a retenção: verifica o limite mínimo de dispensa em vigor na data
		TBL_ParamGeral_LimRetFonte Reg = null;
		if (mCliente.ClienteIRS == 1 && TotalIRS > 0) {
			String linhafatdatalimite = "";
			// Takes the first range whose start is on or before mData and whose end is empty
			// (open-ended) or on or after mData; later matches are ignored.
			for (int x = 0; x < MainMod.config_ParamGeral_LimRetFonte.size(); x++) {
				String DaIni = MainMod.config_ParamGeral_LimRetFonte.get(x).DataIni;
				String Dafim = MainMod.config_ParamGeral_LimRetFonte.get(x).DataFim;
				boolean CriterioData = false;
				if (DaIni.compareTo(mData) <= 0 && Dafim.equals(""))
					CriterioData = true;
				if (DaIni.compareTo(mData) <= 0 && Dafim.compareTo(mData) >= 0)
					CriterioData = true;

				if (CriterioData) {
					Reg = MainMod.config_ParamGeral_LimRetFonte.get(x);
					break;
				}
			}

			if (Reg != null) {
				String DaIni = Reg.DataIni;
				String Dafim = Reg.DataFim;
				// The cancellation question appears only at or below the exemption limit; for
				// example, a limit of 25 with withholding of 20 asks, while 30 skips to the
				// guides.
				if (TotalIRS <= Reg.ValMinimo) {
					String RetGrp2L1 = "";
					if (Dafim.equals("")) {
						RetGrp2L1 = String.format("A partir de %s ", Funcoes.string_gData(DaIni));
					} else {
						RetGrp2L1 = String.format("Entre %s e %s ", Funcoes.string_gData(DaIni),
								Funcoes.string_gData(Dafim));
					}

					linhafatdatalimite = String.format("%s os montantes de retenção na fonte de %s"
							+ " inferiores a %s€ estão dispensados de retenção.", RetGrp2L1, mCliente.TipoRetencao,
							Funcoes.string_FDNum2(Reg.ValMinimo, 2));

					// alerta com a opção de anular ou não a retenção
					String msgAlert = String.format("%s\r\n" + "\r\n" + "Pretende anular a retenção na fonte?",
							String.format("%s\r\n" + "\r\n"
									+ "Caso pretenda reverter a anulação deve alterar e gravar"
									+ " os lançamentos sujeitos ou anulá-los e lançá-los de novo.",
									linhafatdatalimite));

					// mostra o alerta
					EAlert alert = new EAlert(mctx);
					// Button 1 cancels the withholding on the server and then reloads totals;
					// button 2 leaves the withholding as it is and goes to the guides.
					alert.setOnClicouListener(new EAlert.onClicouListener() {
						@Override
						public void Clicou(Context ctx, int btn, String texto, String param, String param2,
								Object somenteTag) {
							if (btn == 1) {
								new VerificaRetencoesFonte().execute();
							}
							if (btn == 2) {
								// segue para as guias
								new GetMovProGuias(mctx, mDBGuiasName).execute();
							}
						}
					});
					alert.e_ShowMultiButtonAlert("Controlo dos valores de retenção na fonte", msgAlert, null, "Sim",
							"Não");
					return;
				} else {
					// segue para as guias
					new GetMovProGuias(mctx, mDBGuiasName).execute();
				}
			} else {
				// sem limite em vigor na data: segue para as guias
				new GetMovProGuias(mctx, mDBGuiasName).execute();
			}
		} else {

			// segue para as guias
			new GetMovProGuias(mctx, mDBGuiasName).execute();

		}

	}

	/**
	 * Asks the server to run the named checks for the whole document, sending the total from the
	 * last totals load.
	 */
	private void ValidacoesSrv() {
		ServiceValidacoes validacoes = new ServiceValidacoes(mctx);
		validacoes.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
			@Override
			public void onValidou(String dbValidacoesName, boolean VldModifica) {
				// When the callback flag is true, the flow continues to the approval file and then
				// the closing screen. When it is false, the flow ends through onSai without
				// clearing the list.
				if (VldModifica) {
					mDBValidacoesName = dbValidacoesName;
					new LoadPedidosAprovacao().execute();
				} else {
					if (mOnSaiListener != null)
						mOnSaiListener.onSai(false, mRecCount, mRecSelFecha);
				}
			}
		});
		validacoes.Valida("Encerramento do documento", mTipoMov.Codigo, "", mArmazem.Codigo, mCliente.Codigo, mData,
				mTotalDoc, "", "", "", "", 0, 0, 0, 0, 0, "", "", "", "",
				"versujeitopassivo_obrig;" + "consignacao_vertipos;" + "vertipomovimento;" + "verprefatura_guiasenc;"
						+ "lancamentonegativo;" + "prodsemquant;" + "limitedebito;" + "prodnaopermitidos;"
						+ "veredi_produtosnaoconfig;" + "alertaproddivguia;" + "tipoentidade_tipomov;"
						+ "ivacaixa_validaintervenientes;" + "verlotebloqueado;" + "passa6ivas;" + "verarmazemcliente;"
						+ "consignacaoctrlquantidades;" + "chavedevolucao_encerra;" + "validacontribuinte;"
						+ "podeimprimirdoc;",
				0, "", "", "", "", "", "", "", "", "", "", 0, "", "", "", "", "", "", "", "", "");
	}

	/**
	 * Hides both progress indicators before leaving. mctx must be an Activity, because the closing
	 * screen's result returns through startActivityForResult with request code
	 * FRMFATURACLI1_FECHO.
	 */
	private void PreparaEcraFecho() {
		if (mPgBarLoading != null)
			mPgBarLoading.setVisibility(View.GONE);
		if (mPgDialog != null)
			mPgDialog.e_dismiss();

		String ef_validaFatSimp = criaListaValidaFaturaSimplificada();

		Intent intent = frmFaturaCli1_Fecho.GetBaseIntent(mctx, mOrigem, mCliente, mTipoMov, "", mData,
				mArmazem, mTotalDoc, mTotalIliq, mTotalDesconto, ef_validaFatSimp);

		((Activity) mctx).startActivityForResult(intent, MainMod.FRMFATURACLI1_FECHO);
	}

	/**
	 * Builds total;VAT;rate codes, padded to six rate slots. For example, codes A and B give
	 * T;I;A;B;;;;; and the trailing separator is removed, leaving eight fields.
	 */
	private String criaListaValidaFaturaSimplificada() {
		StringBuilder sb = new StringBuilder();
		sb.append(Funcoes.double2String_SOAP(mTotalDoc)).append(";");
		sb.append(Funcoes.double2String_SOAP(mTotalIva)).append(";");
		for (int n = 0; n < mTotalizadores.size(); n++) {
			sb.append(mTotalizadores.get(n).TabIva).append(";");
		}
		// Pads only when there are fewer than six rows; with more, every code is kept and nothing
		// is added.
		for (int n = mTotalizadores.size(); n < 6; n++) {
			sb.append(";");
		}
		String result = sb.toString();
		if (result.endsWith(";"))
			return result.substring(0, sb.length() - 1);
		else
			return result;
	}

	/**
	 * Loads totals, line counts and warehouse from a single server response, then moves on
	 * according to the destination code.
	 */
	public class getTotais extends EAsyncTask<Void, Void, RetDiversos> {

		private int mDestino = 0;

		public getTotais(int destino) {
			this.mDestino = destino;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mPgBarLoading != null)
				mPgBarLoading.setVisibility(View.VISIBLE);

			// Totals are reset before each call so a failed or empty response leaves zeros, not
			// the previous values; the line counts are not reset.
			mTotalizadores = new ArrayList<Totalizadores>();
			mTotalDoc = 0;
			mTotalIliq = 0;
			mTotalDesconto = 0;
			mTotalIva = 0;

		}

		@Override
		protected RetDiversos doInBackground(Void... voids) {
			RetDiversos ret = new RetDiversos();
			ServiceConnect sct = new ServiceConnect(MainMod.Last_OpenedActivity, mctx,
					MainMod.WS_Service_ServerAddress);
			try {
				ret = sct.WeFatLine_GetTotais_DS(mTipoMov.Codigo, mCliente.Codigo, mData, mArmazemCod);
				if (ret.boolResult) {
					// The same response is parsed three times, once for each section:
					// Totalizadores, ContaLinhasDoc and Armazens.
					mTotalizadores = ServiceConnect.parseSoapXml(ret.retMsg, "Totalizadores", Totalizadores.class);

					if (mTotalizadores.size() > 0) {
						mTotalDoc = mTotalizadores.get(0).TOT_Tot;
						mTotalIliq = mTotalizadores.get(0).TOT_Iliq;
						mTotalDesconto = mTotalizadores.get(0).TOT_Desc;
						mTotalIva = mTotalizadores.get(0).TOT_Iva;
					}

					List<ContaLinhas> contLista = ServiceConnect.parseSoapXml(ret.retMsg, "ContaLinhasDoc",
							ContaLinhas.class);
					if (contLista.size() > 0) {
						mRecCount = contLista.get(0).ContagemTotal;
						mRecSelFecha = contLista.get(0).ContagemSelecFecha;
					}

					List<TBL_Armazens> ListArm = ServiceConnect.parseSoapXml(ret.retMsg, "Armazens",
							TBL_Armazens.class);
					if (ListArm.size() > 0)
						mArmazem = ListArm.get(0);

				}
			} catch (Exception ex) {
				// Any exception becomes a failed result, so onPostExecute shows its message
				// instead of continuing.
				ret.boolResult = false;
				ret.strResult = ex.getMessage();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(RetDiversos ret) {
			super.onPostExecute(ret);
			if (mPgBarLoading != null)
				mPgBarLoading.setVisibility(View.GONE);

			// Checked only when the call succeeded. If the call fails, the error alert is shown
			// instead of onSai.
			if (ret.boolResult && (mRecCount == 0 || mRecSelFecha == 0)) {
				// já não existem mais quantidades no carrinho
				if (mOnSaiListener != null) {
					mOnSaiListener.onSai(true, mRecCount, mRecSelFecha);
				}
				return;
			}

			// Runs on success and on failure alike, before the error alert or the next step.
			if (mOnActTotaisListener != null) {
				mOnActTotaisListener.onActTotais(thisInstance);
			}

			if (!ret.boolResult) {
				String ErrString = ret.strResult;
				// Server messages may carry an exp_ prefix, which is removed before display; the
				// other tasks do the same.
				if (ErrString.startsWith("exp_"))
					ErrString = ErrString.substring(4);

				new EAlert(mctx).e_ShowInfoAlert("Ocorreu uma falha", ErrString, "Ok", null);
			} else {
				if (mDestino == PreparaFechoDoc.PrecisaTotais_ActTotais_1) {
					// depois dos totais
					ValidacoesLocaisValores();

				} else if (mDestino == PreparaFechoDoc.PrecisaTotais_RetFonte_2) {
					// depois das retenções
					// segue para as guias
					new GetMovProGuias(mctx, mDBGuiasName).execute();
				}

			}

		}
	}

	/**
	 * Cancels the customer's withholding for this document on the server. On success it reloads
	 * totals with destination 2, which skips the local checks and continues to the guides.
	 */
	private class VerificaRetencoesFonte extends EAsyncTask<Void, Void, RetDiversos> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Verificando Retenções na Fonte",
					"Aguarde por favor...");

		}

		@Override
		protected RetDiversos doInBackground(Void... voids) {
			ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, mctx,
					MainMod.WS_Service_ServerAddress);
			return sc.WeFatLine_FaturaCli1_AnulaRetencaoFonte(mArmazem.Codigo, mTipoMov.Codigo, mData, mCliente.Codigo,
					mCliente.TipoRetencao);
		}

		@Override
		protected void onPostExecute(RetDiversos retDiv) {
			super.onPostExecute(retDiv);
			if (mPgDialog != null)
				mPgDialog.e_dismiss();

			if (retDiv.boolResult) {
				/* teve sucesso, obtem de novo os totalizadores */
				new getTotais(PrecisaTotais_RetFonte_2).execute();
			} else {
				String ErrString = retDiv.strResult;
				if (ErrString.startsWith("exp_"))
					ErrString = ErrString.substring(4);
				new EAlert(mctx).e_ShowInfoAlert("Ocorreu uma falha", ErrString, "Ok", null);
			}
		}
	}

	/**
	 * Sends the approval message read from the validation database. On success the flow ends
	 * through onSai(false, ...), and the closing screen is not opened.
	 */
	private class PedeAutorizacaoLimiteCredito extends EAsyncTask<Void, Void, RetDiversos> {

		private String m_msg = "";

		public PedeAutorizacaoLimiteCredito(String msg) {
			m_msg = msg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Pedindo Autorização de Limite de Crédito",
					"Aguarde por favor...");
		}

		@Override
		protected RetDiversos doInBackground(Void... voids) {
			ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, mctx,
					MainMod.WS_Service_ServerAddress);
			return sc.WeFatLine_FaturaCli1_PedeAutorizacaoLimiteCredito(mTipoMov.Codigo, mCliente.Codigo, m_msg);
		}

		@Override
		protected void onPostExecute(RetDiversos retDiv) {
			super.onPostExecute(retDiv);
			if (mPgDialog != null)
				mPgDialog.e_dismiss();

			if (retDiv.boolResult) {
				if (mOnSaiListener != null) {
					mOnSaiListener.onSai(false, mRecCount, mRecSelFecha);
				}

			} else {
				String ErrString = retDiv.strResult;
				if (ErrString.startsWith("exp_"))
					ErrString = ErrString.substring(4);
				new EAlert(mctx).e_ShowInfoAlert("Atenção", ErrString + ".", "Ok", null);
			}
		}

	}

	/* carregamento do ficheiro de pedidos de aprovação, caso tenha existido */
	private class LoadPedidosAprovacao extends EAsyncTask<Void, Void, Void> {
		/**
		 * Both stay at their defaults when the table has no rows or the query throws SQLException.
		 * In that case onPostExecute goes straight to the closing screen.
		 */
		private boolean exists = false;
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mPgBarLoading != null)
				mPgBarLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// tenta ler o ficheiro de pedidos para saber se existem...
			DB_Transf dbConn = new DB_Transf(mctx, mDBValidacoesName);

			try {
				dbConn.open();
				// Cria query
				String sql = "SELECT mensagem FROM Autoriza Limit 1";
				// Only the first row's message is read; the LIMIT 1 means exists is true whenever
				// a row is found.
				Cursor cursor = dbConn.rawQuery_COLLATE(sql, null);
				if (cursor.moveToFirst()) {

					msg = cursor.getString(cursor.getColumnIndex("mensagem"));
					exists = cursor.getCount() > 0;
				}
				cursor.close();
			} catch (SQLException ex) {
				ex.getMessage();
			} finally {
				dbConn.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (mPgBarLoading != null)
				mPgBarLoading.setVisibility(View.GONE);

			// A non-blank message asks whether to send it for approval; button 1 sends it, and any
			// other button ends the flow with no callback.
			if (exists && msg.trim().length() > 0) {
				EAlert alert = new EAlert(mctx);
				final String msg1 = msg;
				alert.setOnClicouListener(new EAlert.onClicouListener() {
					@Override
					public void Clicou(Context ctx, int btn, String texto, String param, String param2,
							Object somenteTag) {
						if (btn == 1) {
							new PedeAutorizacaoLimiteCredito(msg1).execute();
						}
					}
				});
				alert.e_ShowMultiButtonAlert("Atenção", msg + "\r\n" + "Enviar para Aprovação?", null, "Sim", "Não");
			} else
				PreparaEcraFecho();
		}
	}

	private class GetMovProGuias extends EAsyncTask<Void, Void, RetDiversos> {

		/**
		 * Hides the outer mctx; it is set from the constructor argument, which callers pass as the
		 * outer context.
		 */
		Context mctx;
		private int m_mostraguias = 0;
		private String m_tipoSave = "";
		private String m_NumeroSave = "";
		private String m_anoSave = "";
		private int m_chkValue = 0;

		public GetMovProGuias(Context ctx, String DBDadosName) {
			mctx = ctx;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Guias Transporte",
					"Aguarde por favor...");
		}

		@Override
		protected RetDiversos doInBackground(Void... params) {
			ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, mctx,
					MainMod.WS_Service_ServerAddress);
			// The server call fills the local guides database, and the settings are then read from
			// its first row only.
			RetDiversos ret = sc.Get_MovProGuias(mDBGuiasName, mTipoMov.Codigo, mCliente.Codigo);

			if (ret.boolResult) {

				String sql = "Select * from MovProGuias";
				DB_Transf dbConn = new DB_Transf(mctx, mDBGuiasName);

				try {
					dbConn.open();
					Cursor cursor = dbConn.rawQuery_COLLATE(sql, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							m_mostraguias = cursor.getInt(cursor.getColumnIndex("intMostraSelGuias"));
							m_tipoSave = cursor.getString(cursor.getColumnIndex("strTipo"));
							m_NumeroSave = cursor.getString(cursor.getColumnIndex("strNumero"));
							m_anoSave = cursor.getString(cursor.getColumnIndex("strAno"));
							m_chkValue = cursor.getInt(cursor.getColumnIndex("chkPropoeDadosNoPrxDoc"));

						}
						cursor.close();
					}
				} catch (Exception ex) {
					ret.boolResult = false;
					ret.strResult = ex.getMessage();

				} finally {

					// Closes only when a database handle was obtained, since open may fail before
					// one exists.
					if (dbConn.Database() != null)
						dbConn.close();
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecute(RetDiversos ret) {
			super.onPostExecute(ret);
			if (mPgDialog != null)
				mPgDialog.e_dismiss();

			if (!ret.boolResult) {
				if (ret.strResult.startsWith("exp_")) {
					ret.strResult = ret.strResult.substring(4);
				}
				new EAlert(mctx).e_ShowInfoAlert("Atenção", ret.strResult, "Ok", null);
			} else {
				// 1 opens the guide dialog directly, 2 asks first, and any other value, including
				// 0 when no row was read, goes straight to server validations.
				if (m_mostraguias == 1) {
					mostraDlgGuias();
				} else if (m_mostraguias == 2) {
					EAlert alert = new EAlert(mctx);
					alert.setOnClicouListener(new EAlert.onClicouListener() {
						@Override
						public void Clicou(Context ctx, int btn, String title, String text, String param2,
								Object somenteTag) {
							if (btn == 1)
								mostraDlgGuias();
							else
								ValidacoesSrv();
						}
					});
					alert.e_ShowMultiButtonAlert("Guias de Transporte",
							"Indicar referências a documentos de transporte/outros?", null, "Sim", "Não");
				} else
					ValidacoesSrv();
			}
		}

	}

}
