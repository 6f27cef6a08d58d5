package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/*
 * frmFaturaCli1_Fecho, the invoice closing screen: gathers the form values, builds the
 * invoice-closing request and handles the result, including the attribution and print steps.
 */
public class frmFaturaCli1_Fecho extends EActivity {

	Context m_ctx;

	Ehora m_ehorHora_Fim;
	Ehora m_ehorHora_Inicio;
	Edata m_edatData_Fim;
	Edata m_edatData_Inicio;
	Edata m_edatData_Recepcao;
	Edata m_edatData_Entrega;

	EValor m_evalTotalDocumento;
	EValor m_evalDescFinalPerc;
	EValor m_evalDescFinalVal;
	EValor m_evalEntregou;
	EValor m_evalTroco;

	Edata m_dataencerramento;

	ECheckBox m_chkRefleteBancos;
	ETextBox m_txtAOrdem_Banco;
	ETextBox m_txtLocalEmissao_Banco;
	ETextBox m_txtObsGeral_Banco;

	ETextBox m_txtNumero;
	ETextBox m_txtContribuinte;
	ETextBox m_txtNome;
	ETextBox m_txtMorada;
	ETextBox m_txtLocal;

	EMaisMenos m_eintCondPag;

	Esel m_eselSujPassivo;
	Esel m_eselRGPD;

	ETextBox m_txtDeferencia;

	ETextBox m_txtCarga_ArmazemDescricao;
	ETextBox m_txtCarga_Localizacao;
	ETextBox m_txtCarga_Rua;
	ETextBox m_txtCarga_Policia;
	ETextBox m_txtCarga_Morada;
	ETextBox m_txtCarga_Localidade;
	ETextBox m_txtCarga_Distrito;
	ETextBox m_txtMatricula;

	ETextBox m_txtDescarga_ArmazemDescricao;
	ETextBox m_txtDescarga_Localizacao;
	ETextBox m_txtDescarga_Rua;
	ETextBox m_txtDescarga_Policia;
	ETextBox m_txtDescarga_Morada;
	ETextBox m_txtDescarga_Localidade;
	ETextBox m_txtDescarga_Distrito;
	ETextBox m_txtDescarga_EntregaID;

	ETextBox m_txtCodigoMotivo1;
	ETextBox m_txtCodigoMotivo2;
	ETextBox m_txtCodigoMotivo3;
	ETextBox m_txtCodigoMotivo4;
	ETextBox m_txtCodigoMotivo5;
	ETextBox m_txtCodigoMotivo6;

	ETextBox m_txtObsExtrato;
	ETextBox m_txtObsGeral;

	TBL_Clientes m_cliente;

	CTabFormasPagSel m_ctabPagaComoSel;

	CTabPesqDefaultNew m_ctabDescarga_Pais;
	CTabPesqDefaultNew m_ctabCarga_Pais;
	CTabPesqDefaultNew m_ctabCarga_Expedicao;
	CTabPesqContaBanNew m_ctabConta_Banco;
	CTabPesqTipoMovNew m_ctabTipoMov_Banco;
	CTabPesqDefaultNew m_ctabPagaComo_Banco;

	CTabPesqBancosNew m_ctabBanco_Banco;

	CTabPesqClientesMoradasNew m_ctabPesqClientesMoradas_Fact;
	CTabPesqPostalNew m_ctabPesqCodPostal;
	CTabPesqDefaultNew m_ctabPesqPais;
	CTabPesqCAENew m_ctabPesqCAE;
	CTabPesqTipoMovNew m_ctabTipoMov_FS_Venda;
	CTabPesqTipoMovNew m_ctabTipoMov_FS_Recibo;

	LinearLayout m_loRGPD;
	LinearLayout m_loFormaPag;
	LinearLayout m_lo_FS;

	CTabPesqPostalNew m_ctabCarga_CodPostal;
	CTabPesqPostalNew m_ctabDescarga_CodPostal;

	TBL_TabTipoMov m_tipo;
	double m_totaldoc;

	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo1;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo2;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo3;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo4;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo5;
	CTabPesqMotivosIseIvaNew m_ctabPesqMotivo6;

	private ETextBox m_txtRefNumeroEncomenda_EDI;
	private ETextBox m_txtDepartamento_EDI;
	private ETextBox m_txtNumeroAvisoExpedicao_EDI;
	private ETextBox m_txtCodigoLocalEntrega_EDI;
	private ETextBox m_txtCodigoPais_EDI;
	private ETextBox m_txtFormaPagamento_EDI;
	private ETextBox m_txtCargaLocal_EDI;
	private Edata m_edatCargaData_EDI;
	private ETextBox m_txtDescargaLocal_EDI;
	private Edata m_edatDescargaData_EDI;
	private ETextBox m_txtCodigoFornecedor_EDI;
	private ETextBox m_txtAtribuicoes_autofact;
	private ETextBox m_txtEAN_Facturar_EDI;

	/**
	 * Saves the FS movement types, gathers the form values into one closing request and runs it.
	 * Success leads to printing, possibly after locking the client and launching attributions.
	 */
	private void continua_para_ecran_gravar_final() {

		// ==========================================================================
		// REGISTA OS CODIGOS DOS TIPOS DE MOVIMENTO DE FS (VENDA E RECIBO) SELECIONADOS PELO UTILIZADOR

		String tipo1 = "FS_FAC_" + MainMod.WS_Service_SQLDataBase + "_" + MainMod.config_Utilizador;
		// Keys include the database and the user, so each pair keeps its own FS choice (for
		// example "FS_FAC_" + database + "_" + user). Both keys are saved even when the FS panel
		// is hidden.
		Funcoes.void_SaveSetting_String(m_ctx,tipo1,m_ctabTipoMov_FS_Venda._getConteudo().Codigo);
		String tipo2 = "FS_REC_" + MainMod.WS_Service_SQLDataBase + "_" + MainMod.config_Utilizador;
		Funcoes.void_SaveSetting_String(m_ctx,tipo2,m_ctabTipoMov_FS_Recibo._getConteudo().Codigo);

		// ==========================================================================
		// PREENCHE VARIAVEIS

		int v_dr = Funcoes.int_dr(m_eintCondPag.e_getValor());

		// Priority runs percentage, then value, then document total: a later enabled, positive
		// field overwrites an earlier one, so with percentage 5 and value 10 both enabled the type
		// is "V". It stays empty when no enabled field is above zero.
		String tipo_inserir_desc = "";
		if (m_evalDescFinalPerc.e_getValor() > 0)
			if (m_evalDescFinalPerc.isEnabled())
				tipo_inserir_desc = "P";
		if (m_evalDescFinalVal.e_getValor() > 0)
			if (m_evalDescFinalVal.isEnabled())
				tipo_inserir_desc = "V";
		if (m_evalTotalDocumento.e_getValor() > 0) {
			if (m_evalTotalDocumento.isEnabled()) {
				tipo_inserir_desc = "T";
			}
		}

		m_eselSujPassivo.e_getChave();
		String RGPD = m_eselRGPD.e_getChave();
		// "-99" is sent in place of the selector key when the RGPD block is hidden.
		if (m_loRGPD.getVisibility() != View.VISIBLE)
			RGPD = "-99";

		String fs_venda = "";
		String fs_recibo = "";
		// FS codes are sent only while the FS panel is visible, otherwise both are empty strings.
		if (m_lo_FS.getVisibility() == View.VISIBLE) {
			fs_venda = m_ctabTipoMov_FS_Venda._getConteudo().Codigo;
			fs_recibo = m_ctabTipoMov_FS_Recibo._getConteudo().Codigo;
		}

		// This runs before the request reads _getSelecionados, so a hidden payment panel
		// contributes the state left after _Limpa.
		if (m_loFormaPag.getVisibility() != View.VISIBLE) {
			m_ctabPagaComoSel._Limpa();
		}

		// A reason is sent as the typed text, ";" and the looked-up code, for example "A;B". Text
		// that trims to empty sends "". The untrimmed text is what gets joined.
		String codigo_motivo1 = "";
		if (m_txtCodigoMotivo1.getText().toString().trim().length() > 0)
			codigo_motivo1 = m_txtCodigoMotivo1.getText() + ";" + m_ctabPesqMotivo1._getConteudo().Codigo;
		String codigo_motivo2 = "";
		if (m_txtCodigoMotivo2.getText().toString().trim().length() > 0)
			codigo_motivo2 = m_txtCodigoMotivo2.getText() + ";" + m_ctabPesqMotivo2._getConteudo().Codigo;
		String codigo_motivo3 = "";
		if (m_txtCodigoMotivo3.getText().toString().trim().length() > 0)
			codigo_motivo3 = m_txtCodigoMotivo3.getText() + ";" + m_ctabPesqMotivo3._getConteudo().Codigo;
		String codigo_motivo4 = "";
		if (m_txtCodigoMotivo4.getText().toString().trim().length() > 0)
			codigo_motivo4 = m_txtCodigoMotivo4.getText() + ";" + m_ctabPesqMotivo4._getConteudo().Codigo;
		String codigo_motivo5 = "";
		if (m_txtCodigoMotivo5.getText().toString().trim().length() > 0)
			codigo_motivo5 = m_txtCodigoMotivo5.getText() + ";" + m_ctabPesqMotivo5._getConteudo().Codigo;
		String codigo_motivo6 = "";
		if (m_txtCodigoMotivo6.getText().toString().trim().length() > 0)
			codigo_motivo6 = m_txtCodigoMotivo6.getText() + ";" + m_ctabPesqMotivo6._getConteudo().Codigo;

		// The bank code is sent only when the change is to be reflected in the banks, otherwise it
		// is empty.
		String recarga_banco = m_ctabBanco_Banco._getConteudo().Codigo;
		if (!m_chkRefleteBancos.isChecked())
			recarga_banco = "";

		// Runs before the request is built, which reads m_txtAtribuicoes_autofact as its last
		// argument.
		ListaAtribuicoes_AutoFact();

		// ==========================================================================
		// FECHA DOCUMENTO

		FaturaCli1_FechaDoc doc = new FaturaCli1_FechaDoc(
				m_ctx, m_tipo.Codigo, m_dataencerramento.e_getDataAMD(),
				m_txtNumero.getText().toString(), m_ctabPagaComoSel._getSelecionados(),
				v_dr, m_ctabPesqCAE._getConteudo().Codigo,
				m_txtContribuinte.getText().toString(),
				m_cliente.Codigo, m_txtDeferencia.getText().toString(), m_txtNome.getText().toString(),
				m_txtMorada.getText().toString(), m_txtLocal.getText().toString(),
				m_ctabPesqCodPostal._getConteudo().Codigo, m_ctabPesqPais._getConteudo().Codigo,
				RGPD, m_eselSujPassivo.e_getChave(),
				m_edatData_Inicio.e_getDataAMD(), m_ehorHora_Inicio.e_getHoraHH_MM(),
				m_edatData_Fim.e_getDataAMD(), m_ehorHora_Fim.e_getHoraHH_MM(),
				m_edatData_Recepcao.e_getDataAMD(), m_edatData_Entrega.e_getDataAMD(),
				m_evalDescFinalPerc.e_getValor(), m_evalDescFinalVal.e_getValor(),
				m_evalTotalDocumento.e_getValor(),
				m_evalEntregou.e_getValor(), m_evalTroco.e_getValor(),
				m_txtObsExtrato.getText().toString(), m_txtObsGeral.getText().toString(),
				m_carga_armazem, m_txtCarga_ArmazemDescricao.getText().toString(),
				m_txtCarga_Localizacao.getText().toString(),
				m_ctabCarga_CodPostal._getConteudo().Codigo, m_txtCarga_Rua.getText().toString(),
				m_txtCarga_Policia.getText().toString(),
				m_txtCarga_Morada.getText().toString(), m_txtCarga_Localidade.getText().toString(),
				m_txtCarga_Distrito.getText().toString(), m_ctabCarga_Pais._getConteudo().Codigo,
				m_txtMatricula.getText().toString(), m_ctabCarga_Expedicao._getConteudo().Codigo,
				m_descarga_armazem, m_txtDescarga_ArmazemDescricao.getText().toString(),
				m_txtDescarga_Localizacao.getText().toString(),
				m_ctabDescarga_CodPostal._getConteudo().Codigo, m_txtDescarga_Rua.getText().toString(),
				m_txtDescarga_Policia.getText().toString(),
				m_txtDescarga_Morada.getText().toString(), m_txtDescarga_Localidade.getText().toString(),
				m_txtDescarga_Distrito.getText().toString(), m_ctabDescarga_Pais._getConteudo().Codigo,
				m_txtDescarga_EntregaID.getText().toString(),
				fs_venda, fs_recibo,
				codigo_motivo1, codigo_motivo2, codigo_motivo3,
				codigo_motivo4, codigo_motivo5, codigo_motivo6,
				m_ctabPesqClientesMoradas_Fact._getConteudo().Codigo,
				tipo_inserir_desc,
				//REFLETE ALTERACOES
				recarga_banco,
				//GRAVA
				m_ctabConta_Banco._getConteudo().Conta, m_ctabTipoMov_Banco._getConteudo().Codigo,
				m_ctabPagaComo_Banco._getConteudo().Codigo,
				m_txtAOrdem_Banco.getText().toString(), m_txtLocalEmissao_Banco.getText().toString(),
				m_txtObsGeral_Banco.getText().toString(),
				m_txtTextoLivre1_EDI.getText().toString(), m_txtTextoLivre2_EDI.getText().toString(),
				m_txtTextoLivre3_EDI.getText().toString(), m_txtTextoLivre4_EDI.getText().toString(),
				m_txtTextoLivre5_EDI.getText().toString(), m_txtReferencia1_EDI.getText().toString(),
				m_txtReferencia2_EDI.getText().toString(), m_txtReferencia3_EDI.getText().toString(),
				m_txtReferencia4_EDI.getText().toString(), m_txtReferencia5_EDI.getText().toString(),
				m_txtRefNumeroEncomenda_EDI.getText().toString(), m_txtRefNumeroFactura_EDI.getText().toString(),
				m_txtDepartamento_EDI.getText().toString(), m_txtNumeroAvisoExpedicao_EDI.getText().toString(),
				m_txtCodigoLocalEntrega_EDI.getText().toString(), m_txtCodigoPais_EDI.getText().toString(),
				m_txtFormaPagamento_EDI.getText().toString(), m_txtTipoDesconto_EDI.getText().toString(),
				m_txtTipoPercentagem_EDI.getText().toString(), m_txtCargaLocal_EDI.getText().toString(),
				m_edatCargaData_EDI.e_getDataAMD(), m_txtDescargaLocal_EDI.getText().toString(),
				m_edatDescargaData_EDI.e_getDataAMD(), m_txtCodigoFornecedor_EDI.getText().toString(),
				m_txtEAN_Facturar_EDI.getText().toString(), m_txtAtribuicoes_autofact.getText().toString());
		// The closing listener is set before execute so the result always has a handler.
		doc.setOnFechouListener(new FaturaCli1_FechaDoc.onFechou() {
			@Override
			public void onFechou(boolean bok, String ftipo, String fnumero, String fdata, String fextra,
								 String frec_tipo, String frec_numero, String mensagem, String params) {
				if (bok)
				{
					//sucesso - imprimir documento?
					if (MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1")) {
						// These AfectaCli values go straight to printing, and every other value
						// goes through the attribution path.
						if (m_tipo.AfectaCli.equals("NA") ||
							m_tipo.AfectaCli.equals("D+") ||
							m_tipo.AfectaCli.equals("S+") ||
							m_tipo.AfectaCli.equals("S-")) {
							prepara_para_imprimir_doc(ftipo, fnumero, fdata, m_cliente.Codigo, frec_tipo, frec_numero);
						}
						else {
							//DOCUMENTO AFECTA CLIENTE - LANCAR ATRIBUICOES?
							if (m_totaldoc > 0) {
								// COLOCA UM LOCK SOBRE O CLIENTE
								final ELock lk = new ELock(m_ctx);
								// The listener is registered before CreateLock is called, so the
								// result has a handler when it arrives.
								lk.setOnLockCreatedListener(new ELock.onLockCreatedListener() {
									@Override
									public void onLockCreated(boolean bocupado, boolean bok, String chave, String mensagem_erro1) {
										// Attributions start only when the lock was taken and the
										// client is not occupied. When bok is true but bocupado is
										// also true, neither branch runs and no print step
										// follows.
										if (bok && !bocupado) {
											//LANCA ATRIBUICOES
											GetDocumentosAtribuicoes atribs = new GetDocumentosAtribuicoes(
													m_ctx, "atribuicoes.db3",
													m_tipo.Codigo, m_tipo.AfectaCli, m_cliente.Codigo);
											atribs.setOnTerminouAtribListener(new GetDocumentosAtribuicoes.onTerminouAtribListener() {
												@Override
												public void onTerminou() {
													//ABRE DIALOGO ATRIBUICOES
													Dlg_Atribuicoes dl = new Dlg_Atribuicoes(m_ctx,
															m_tipo.Codigo, m_tipo.AfectaCli, m_cliente.Codigo, m_totaldoc);
													dl.setOnValidouListener(new Dlg_Atribuicoes.onValidouListener() {
														@Override
														public void onValidou(boolean bvalidou, String atribuicoes) {
															LancaAtribs lancaa = new LancaAtribs(
																	m_ctx, ftipo, fnumero,
																	fdata, m_cliente.Codigo, atribuicoes
															);
															lancaa.setOnLancouListener(new LancaAtribs.onLancou() {
																@Override
																public void onLancou(boolean bok) {
																	//DESBLOQUEIA CLIENTE
																	lk.DeleteLock(chave);
																	prepara_para_imprimir_doc(ftipo, fnumero, fdata,
																			m_cliente.Codigo, frec_tipo, frec_numero);
																}
															});
															lancaa.execute();
														}
													});
													dl.show();
												}
											});
											atribs.execute();
										}
										else {
											// A failed lock shows an alert, and printing goes
											// ahead only if the user answers with decision 1.
											if (!bok) {
												//nao foi possivel obter o lock para o cliente
												EAlert bx = new EAlert(m_ctx);
												bx.setOnClicouListener(new EAlert.onClicouListener() {
													@Override
													public void Clicou(Context ctx, int decisao, String id, String parametro, String chave, Object objecto) {
														// Any other decision leaves the screen without
														// reaching the print step.
														if (decisao == 1) {
															//PASSA DIRETAMENTE PARA IMPRESSAO
															prepara_para_imprimir_doc(ftipo, fnumero, fdata,
																	m_cliente.Codigo, frec_tipo,frec_numero);
														}
													}
												});
												bx.e_ShowInfoAlert("Atenção",
														"Neste momento não é possível atribuir este documento!\r\n" +
																"Cliente em uso por outro processo.\r\n" +
																"Tente novamente.", "Ok", null);
											}
										}
									}
								});
								// The key depends only on the client code, so client "C1" always
								// locks "LockLinRecC1" and two processes on the same client
								// compete for it.
								lk.CreateLock("LockLinRec" + m_cliente.Codigo);
							}
							else {
								// PASSA DIRETAMENTE PARA IMPRESSAO
								prepara_para_imprimir_doc(ftipo, fnumero, fdata, m_cliente.Codigo, frec_tipo, frec_numero);
							}
						}
					}
					else
					{
						//NAO HA ATRIBUICOES PARA LANCAR
						prepara_para_imprimir_doc(ftipo, fnumero,fdata,m_cliente.Codigo, frec_tipo, frec_numero);
					}
				}
				else
				{
					// A failure with extra code "xxx" recalculates discounts from the returned
					// params. Any other failure does nothing here.
					if (fextra.equals("xxx")) {
						//recalcula descontos
						CalculaDescontos(true, params);
					}

				}
			}
		});
		// Everything after closing, including attributions and printing, happens in the listener
		// above and not after this call.
		doc.execute();

	}

}
