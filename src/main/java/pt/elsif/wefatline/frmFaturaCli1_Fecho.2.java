package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Closing screen for a client invoice. It takes the document context from the intent extras,
 * gathers closing, payment, transport, bank, EDI and self-billing data, and runs every check
 * before continuar(). Cancelar returns RESULT_CANCELED.
 */
public class frmFaturaCli1_Fecho extends EActivity {
		LinearLayout 				loCae;
		TBL_Armazens 				m_armazem;
		EPicBotao 					m_butCalculos;
		EBotao 						m_butCancelar;
		EBotao 						m_butContinuar;
		EBotao 						m_butCopiarDadosCliente2Descarga;
		EBotao 						m_butInverter;
		EPicBotao 					m_butPesqContribs;
		EPicBotao 					m_butPesqMatriculas;
		EPicBotao 					m_butPesqObsGeral;
		EBotao 						m_butSelecionar;
		private EPicBotao 			m_butpesqdocs_autofac;
		ECheckBox 					m_chkCarregaDadosUltMov;
		ECheckBox 					m_chkRefleteBancos;
		ECheckBox 					m_chkVerDadosCliente;
		ECheckBox 					m_chkVisualizarDadosTransporte;
		TBL_Clientes 				m_cliente;
		CTabPesqBancosNew 			m_ctabBanco_Banco;
		CTabPesqPostalNew 			m_ctabCarga_CodPostal;
		CTabPesqDefaultNew 			m_ctabCarga_Expedicao;
		CTabPesqDefaultNew 			m_ctabCarga_Pais;
		CTabPesqContaBanNew 		m_ctabConta_Banco;
		CTabPesqPostalNew 			m_ctabDescarga_CodPostal;
		CTabPesqDefaultNew 			m_ctabDescarga_Pais;
		CTabFormasPagSel 			m_ctabPagaComoSel;
		CTabPesqDefaultNew 			m_ctabPagaComo_Banco;
		CTabPesqCAENew 				m_ctabPesqCAE;
		CTabPesqClientesMoradasNew 	m_ctabPesqClientesMoradas_Descarga;
		CTabPesqClientesMoradasNew 	m_ctabPesqClientesMoradas_Fact;
		CTabPesqPostalNew 			m_ctabPesqCodPostal;
		CTabPesqMotivosIseIvaNew 	m_ctabPesqMotivo1;
		CTabPesqMotivosIseIvaNew 	m_ctabPesqMotivo2;
		CTabPesqMotivosIseIvaNew 	m_ctabPesqMotivo3;
		CTabPesqMotivosIseIvaNew 	m_ctabPesqMotivo4;
		CTabPesqMotivosIseIvaNew 	m_ctabPesqMotivo5;
		CTabPesqMotivosIseIvaNew 	m_ctabPesqMotivo6;
		CTabPesqDefaultNew 			m_ctabPesqPais;
		CTabPesqTipoMovNew 			m_ctabTipoMov_Banco;
		CTabPesqTipoMovNew 			m_ctabTipoMov_FS_Recibo;
		CTabPesqTipoMovNew 			m_ctabTipoMov_FS_Venda;
		Context 					m_ctx;
		Edata 						m_dataencerramento;
		private Edata 				m_datafim_autofac;
		private Edata 				m_dataini_autofac;
		private Edata 				m_edatCargaData_EDI;
		Edata 						m_edatData_Entrega;
		Edata 						m_edatData_Fim;
		Edata 						m_edatData_Inicio;
		Edata 						m_edatData_Recepcao;
		private Edata 				m_edatDescargaData_EDI;
		Ehora 						m_ehorHora_Fim;
		Ehora 						m_ehorHora_Inicio;
		EMaisMenos 					m_eintCondPag;
		Esel 						m_eselRGPD;
		Esel 						m_eselSujPassivo;
		EValor 						m_evalDescFinalPerc;
		EValor 						m_evalDescFinalVal;
		EValor 						m_evalEntregou;
		EValor 						m_evalTotalDocumento;
		EValor 						m_evalTroco;
		RelativeLayout				m_loContribuintes;
		LinearLayout 				m_loDadosCliente;
		LinearLayout 				m_loDadosTransporte;
		LinearLayout 				m_loFormaPag;
		LinearLayout 				m_loMotivosIsencao;
		LinearLayout 				m_loRGPD;
		LinearLayout 				m_loRefleteBancos;
		LinearLayout 				m_loSujPassivo;
		LinearLayout 				m_loTroco;
		private LinearLayout 		m_lo_AutoFac;
		private LinearLayout 		m_lo_EDI;
		LinearLayout 				m_lo_FS;
		ListViewManager 			m_lvwContribuintes;
		private ListViewManager 	m_lvw_docs_autofac;
		String 						m_sdata;
		String 						m_snumero;
		TBL_TabTipoMov 				m_tipo;
		double 						m_totaldoc;
		ETextView 					m_tv_CondPag;
		ETextView 					m_tv_Mensagem_FS;
		ETextBox 					m_txtAOrdem_Banco;
		private ETextBox 			m_txtAtribuicoes_autofact;
		private ETextBox 			m_txtCargaLocal_EDI;
		ETextBox 					m_txtCarga_ArmazemDescricao;
		ETextBox 					m_txtCarga_Distrito;
		ETextBox 					m_txtCarga_Localidade;
		ETextBox 					m_txtCarga_Localizacao;
		ETextBox 					m_txtCarga_Morada;
		ETextBox 					m_txtCarga_Policia;
		ETextBox 					m_txtCarga_Rua;
		private ETextBox 			m_txtCodigoFornecedor_EDI;
		private ETextBox 			m_txtCodigoLocalEntrega_EDI;
		ETextBox 					m_txtCodigoMotivo1;
		ETextBox 					m_txtCodigoMotivo2;
		ETextBox 					m_txtContribuinte;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmfaturacli1_fecho);
		MainMod.Aplica_Gradientes_Activity(this, R.id.frmfaturacli1_fecho_lo_base, true);
		m_ctx = frmFaturaCli1_Fecho.this;
		// Each extra is optional here, and a missing one leaves its field at the Java default.
		// "Tipo" and "Cliente" are still required in practice, because m_tipo.AfectaBan and
		// m_cliente.Codigo are read below with no null check and would throw NullPointerException.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("Cliente"))
				m_cliente = (TBL_Clientes)extras.getSerializable("Cliente");
			if (extras.containsKey("Tipo"))
				m_tipo = (TBL_TabTipoMov)extras.getSerializable("Tipo");
			if (extras.containsKey("Origem"))
				m_origem = extras.getString("Origem");
			if (extras.containsKey("Numero"))
				m_snumero = extras.getString("Numero");
			if (extras.containsKey("Data"))
				m_sdata = extras.getString("Data");
			if (extras.containsKey("Armazem"))
				m_armazem = (TBL_Armazens)extras.getSerializable("Armazem");
			if (extras.containsKey("TotalDoc"))
				m_totaldoc = extras.getDouble("TotalDoc");
			if (extras.containsKey("ValorDesc"))
				m_valordesc = extras.getDouble("ValorDesc");
			if (extras.containsKey("ValorIliq"))
				m_valoriliq = extras.getDouble("ValorIliq");
			if (extras.containsKey("ListaValidaFS"))
				m_listaValidaFS = extras.getString("ListaValidaFS");
		}
		
		m_lo_EDI = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_lo_EDI);
		m_lo_EDI.setVisibility(View.GONE);
		
		m_lo_AutoFac = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_lo_AutoFaturacao);
		m_dataini_autofac = (Edata) findViewById(R.id.frmFaturaCli1_Fecho_edatInicial_autofac);
		m_datafim_autofac = (Edata) findViewById(R.id.frmFaturaCli1_Fecho_edatFinal_autofac);
		m_txtAtribuicoes_autofact = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtAtribuicoes);
		
		m_lvw_docs_autofac = (ListViewManager)findViewById(R.id.frmFaturaCli1_Fecho_lvwDocumentos_autofac);
		m_lvw_docs_autofac.e_setCabHeight(MainMod.config_alturacabvw);
		m_lvw_docs_autofac.e_setRowHeight(50);
		ListViewColumn	lvcol;

		lvcol = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
		m_lvw_docs_autofac.e_addColumn(lvcol);

		lvcol = new ListViewColumn("Tipo", "Tipo", 50, 0, 0, "", 0);
		m_lvw_docs_autofac.e_addColumn(lvcol);

		lvcol = new ListViewColumn("TipoDescricao", "Descrição", 250, 0, 0, "", 0);
		m_lvw_docs_autofac.e_addColumn(lvcol);
		
		lvcol = new ListViewColumn("Numero", "Número", 80, 0, 0, "", 0);
		m_lvw_docs_autofac.e_addColumn(lvcol);

		lvcol = new ListViewColumn("Data", "Data", 90, 0, 1, "", 0);
		m_lvw_docs_autofac.e_addColumn(lvcol);
		
		lvcol = new ListViewColumn("TotalDoc", "Total", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
		m_lvw_docs_autofac.e_addColumn(lvcol);
		
		lvcol = new ListViewColumn("NumDocAT", "N.Doc.AT", 0, 0, 0, "", 0);
		m_lvw_docs_autofac.e_addColumn(lvcol);
		
		m_lvw_docs_autofac.e_setPermanentSelector(true);
		// NumRegisto identifies each row and is also the sort key. The list itself is not sorted.
		m_lvw_docs_autofac.e_setFieldForRecordID("NumRegisto");
		m_lvw_docs_autofac.e_setSorted(false);
		m_lvw_docs_autofac.e_setSortkey("NumRegisto");
		m_lvw_docs_autofac.e_setCheckBoxes(true);
		m_lvw_docs_autofac.setOnCheckListener(new ListViewManager.onListCheckListener() {
			
			@Override
			public void onListCheck(int Position, long id, boolean IsChecked) {
				// Each tick or untick rebuilds the attribution text from the current checks. That
				// text is what the self-billing check before continuar() tests for emptiness.
				m_txtAtribuicoes_autofact.setText(ListaAtribuicoes_AutoFact());
			}
		});
		
		m_butpesqdocs_autofac = (EPicBotao) findViewById(R.id.frmFaturaCli1_Fecho_butPesquisarDocs_autofac);
		m_butpesqdocs_autofac.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CarregaDocs_AutoFact();
			}
		});
		
		
		m_txtTextoLivre1_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtTextoLivre1_EDI);
		m_txtTextoLivre2_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtTextoLivre2_EDI);
		m_txtTextoLivre3_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtTextoLivre3_EDI);
		m_txtTextoLivre4_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtTextoLivre4_EDI);
		m_txtTextoLivre5_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtTextoLivre5_EDI);
		m_txtReferencia1_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtReferencia1_EDI);
		m_txtReferencia2_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtReferencia2_EDI);
		m_txtReferencia3_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtReferencia3_EDI);
		m_txtReferencia4_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtReferencia4_EDI);
		m_txtReferencia5_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtReferencia5_EDI);
		m_txtRefNumeroEncomenda_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtRefNumeroEncomenda_EDI);
		m_txtRefNumeroFactura_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtRefNumeroFactura_EDI);
		m_txtDepartamento_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtDepartamento_EDI);
		m_txtNumeroAvisoExpedicao_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtNumeroAvisoExpedicao_EDI);
		m_txtCodigoLocalEntrega_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtCodigoLocalEntrega_EDI);
		m_txtCodigoPais_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtCodigoPais_EDI);
		m_txtFormaPagamento_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtFormaPagamento_EDI);
		m_txtTipoDesconto_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtTipoDesconto_EDI);
		m_txtTipoPercentagem_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtTipoPercentagem_EDI);
		m_txtCargaLocal_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtCargaLocal_EDI);
		m_edatCargaData_EDI = (Edata)findViewById(R.id.frmFaturaCli1_Fecho_txtCargaData_EDI);
		m_txtDescargaLocal_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtDescargaLocal_EDI);
		m_edatDescargaData_EDI = (Edata)findViewById(R.id.frmFaturaCli1_Fecho_txtDescargaData_EDI);	
		m_txtCodigoFornecedor_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtCodigoFornecedor_EDI);
		m_txtEAN_Facturar_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Fecho_txtEAN_Facturar_EDI);	
		
		m_loRefleteBancos = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loRefleteBancos);
		m_loRefleteBancos.setVisibility(View.VISIBLE);
		m_txtAOrdem_Banco = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtAOrdem_Banco);
		// Order-of text is capped at 50 characters and the issue place below at 20.
		m_txtAOrdem_Banco.e_AddFilters(new InputFilter[] {
				new InputFilter.LengthFilter(50)
			});
		m_txtLocalEmissao_Banco = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtLocalEmissao_Banco);
		m_txtLocalEmissao_Banco.e_AddFilters(new InputFilter[] {
				new InputFilter.LengthFilter(20)
			});
		m_txtObsGeral = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtObsGeral);
		
		m_chkRefleteBancos = (ECheckBox) findViewById(R.id.frmFaturaCli1_Fecho_chkRefeteBancos);
		
		m_ctabBanco_Banco = (CTabPesqBancosNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabBanco_Banco);
		m_ctabBanco_Banco._Init(m_ctx, false, true, false);
		m_ctabBanco_Banco.setOnClicouListener(new CTabPesqBancosNew.onClicouListener() {
			@Override
			public void onClicou(TBL_Bancos banco) {
				// Choosing a bank different from the account's bank clears the account and limits
				// the account lookup to that bank. If the bank has a default account, the account
				// key is the bank code followed by the account, e.g. "B1" + "001" gives "B1001".
				// With a blank default, the account stays cleared.
				if (banco != null) {
					// m_ctabConta_Banco is assigned further down. This callback only runs on a
					// later user pick, once onCreate has finished.
					if (!banco.Codigo.equals(m_ctabConta_Banco._getConteudo().Banco)) {
						m_ctabConta_Banco._Clear();
						m_ctabConta_Banco._setAdditionalAndSQL(" and Banco='" + banco.Codigo +"'");
					}
					if (banco.ContaDefault.trim().length() > 0) {
						m_ctabConta_Banco._setConteudo(banco.Codigo + banco.ContaDefault);
					}
				}
			}
		});
		m_ctabBanco_Banco.setOnClearListener(new CTabPesq_Base.onClearListener() {
			@Override
			public void onClear() {
				// Clearing the bank also clears the account and removes the bank filter, so the
				// account lookup lists all banks again.
				m_ctabConta_Banco._Clear();
				m_ctabConta_Banco._setAdditionalAndSQL("");
			}
		});
		
		m_ctabConta_Banco = (CTabPesqContaBanNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabConta_Banco);
		m_ctabConta_Banco._Init(m_ctx, false, false, false);
		m_ctabConta_Banco.setOnClicouListener(new CTabPesqContaBanNew.onClicouListener() {
			@Override
			public void onClicou(TBL_ContaBan contaBan) {
				// Picking an account pulls its bank into the bank field, but only when the bank
				// differs. The issue place and the payment form are always refilled from the
				// account.
				if (contaBan != null) {
					if (!contaBan.Banco.equals(m_ctabBanco_Banco._getConteudo().Codigo)) {
						m_ctabBanco_Banco._setConteudo(contaBan.Banco);
					}
					m_txtLocalEmissao_Banco.setText(contaBan.LocalEmissao);
					m_ctabPagaComo_Banco._setConteudo(contaBan.PagaComo);
				}
			}
		});
		
		m_ctabPagaComo_Banco = (CTabPesqDefaultNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabPagaComo_Banco);
		m_ctabPagaComo_Banco._Init(m_ctx, "PagaComo", "Formas de Pagamento", false, true, false);
		
		m_ctabTipoMov_Banco = (CTabPesqTipoMovNew) findViewById(R.id.frmFaturaCli1_ctabTipoMov_Banco);
		m_ctabTipoMov_Banco._Init(m_ctx, false, true, false);
		// Bank movement types are limited to module BA, with no VAT effect and the same AfectaBan
		// as the document type, plus the exclusion clause from MainMod.
		m_ctabTipoMov_Banco._setAdditionalAndSQL(
				" and Modulo='BA' and AfectaIva=0" +
				" and AfectaBan='" + (m_tipo.AfectaBan) +"' " +
				MainMod.sqlExc_SaldIniciais());
		
		m_txtObsGeral_Banco = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtObsGeral_Banco);
		
		m_eselRGPD = (Esel) findViewById(R.id.frmFaturaCli1_Fecho_eselRGPD);
		m_eselRGPD.e_setTitle("Definição RGPD", false);
		m_eselRGPD.e_setLista(MainMod.Lista_RGPD_Fichas);
		
		m_eselRGPD = (Esel) findViewById(R.id.frmFaturaCli1_Fecho_eselRGPD);	
		m_loRGPD = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loRGPD);
		m_lo_FS = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loFS);
		m_tv_Mensagem_FS = (ETextView) findViewById(R.id.frmFaturaCli1_Fecho_tv_Mensagem_FS);
		m_ctabTipoMov_FS_Venda = (CTabPesqTipoMovNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabTipoMov_FS_Venda);
		m_ctabTipoMov_FS_Venda._Init(m_ctx, false, true, false);
		// Sale type used when simplified invoices are converted into an invoice-receipt. It must
		// be module FC with D+ on the client, and must not be a copy of the original, cash VAT,
		// self-billing or bank-affecting.
		m_ctabTipoMov_FS_Venda._setAdditionalAndSQL(
				" and TabTipoMov.Modulo='FC'" +
				" and TabTipoMov.AfectaCli='D+'" +
				" and TabTipoMov.CopiaDocumentoOriginal=0" +
				" and TabTipoMov.IvaCaixa=0" +
				" and TabTipoMov.AutoFacturacao=0" +
				" and TabTipoMov.AfectaBan='NA' ");

		m_ctabTipoMov_FS_Recibo = (CTabPesqTipoMovNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabTipoMov_FS_Recibo);
		m_ctabTipoMov_FS_Recibo._Init(m_ctx, false, true, false);
		// Receipt type for the same conversion. It must be module CL, AfectaCli must start with
		// 'C', it must have no VAT effect and Recibo=1, and it is subject to the same exclusions
		// as the sale type.
		m_ctabTipoMov_FS_Recibo._setAdditionalAndSQL(
				" and TabTipoMov.modulo='CL'" +
				" and substring(afectacli,1,1)='C'"  +
				" and afectaiva='0'" +
				" and TabTipoMov.Recibo=1" +
				" and TabTipoMov.CopiaDocumentoOriginal=0 " +
				" and TabTipoMov.IvaCaixa=0 " +
				" and TabTipoMov.AutoFacturacao=0 " +
				" and TabTipoMov.AfectaBan='NA' ");

		
		m_loMotivosIsencao = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loMotivosIsencao);
		m_loFormaPag = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loFormaPag);
		m_loContribuintes = (RelativeLayout) findViewById(R.id.frmFaturaCli1_Fecho_loContribuintes);
		m_tv_CondPag = (ETextView) findViewById(R.id.frmFaturaCli1_Fecho_tvCondPag);
		
		m_txtCodigoMotivo1 = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCodIva1Motivo1);
		m_txtCodigoMotivo2 = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCodIva1Motivo2);
		m_txtCodigoMotivo3 = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCodIva1Motivo3);
		m_txtCodigoMotivo4 = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCodIva1Motivo4);
		m_txtCodigoMotivo5 = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCodIva1Motivo5);
		m_txtCodigoMotivo6 = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCodIva1Motivo6);
		
		m_ctabPesqMotivo1 = (CTabPesqMotivosIseIvaNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabPesqMotivo1);
		m_ctabPesqMotivo1._Init(m_ctx, false, true, false, "motivosiseiva.db3");
		m_ctabPesqMotivo2 = (CTabPesqMotivosIseIvaNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabPesqMotivo2);
		m_ctabPesqMotivo2._Init(m_ctx, false, true, false, "motivosiseiva.db3");
		m_ctabPesqMotivo3 = (CTabPesqMotivosIseIvaNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabPesqMotivo3);
		m_ctabPesqMotivo3._Init(m_ctx, false, true, false, "motivosiseiva.db3");
		m_ctabPesqMotivo4 = (CTabPesqMotivosIseIvaNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabPesqMotivo4);
		m_ctabPesqMotivo4._Init(m_ctx, false, true, false, "motivosiseiva.db3");
		m_ctabPesqMotivo5 = (CTabPesqMotivosIseIvaNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabPesqMotivo5);
		m_ctabPesqMotivo5._Init(m_ctx, false, true, false, "motivosiseiva.db3");
		m_ctabPesqMotivo6 = (CTabPesqMotivosIseIvaNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabPesqMotivo6);
		m_ctabPesqMotivo6._Init(m_ctx, false, true, false, "motivosiseiva.db3");
		
		m_dataencerramento = (Edata) findViewById(R.id.frmFaturaCli1_Fecho_edatDataEncerramento);
		m_dataencerramento.e_setTitle("Data de Encerramento");
		m_txtTipo = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtTipo);
		m_txtDescTipo = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtDescTipo);
		m_txtNumero = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtNumero);
		m_ctabPagaComoSel = (CTabFormasPagSel) findViewById(R.id.frmFaturaCli1_Fecho_ctabPagaComoSel);
		m_eintCondPag = (EMaisMenos) findViewById(R.id.frmFaturaCli1_Fecho_eintCondPag);
		m_evalDescFinalPerc = (EValor) findViewById(R.id.frmFaturaCli1_Fecho_evalDescFinalPerc);
		m_evalDescFinalVal = (EValor) findViewById(R.id.frmFaturaCli1_Fecho_evalDescFinalVal);
		m_evalTotalDocumento = (EValor) findViewById(R.id.frmFaturaCli1_Fecho_evalTotalDocumento);
		m_evalEntregou = (EValor) findViewById(R.id.frmFaturaCli1_Fecho_evalEntregou);
		m_evalTroco = (EValor) findViewById(R.id.frmFaturaCli1_Fecho_evalTroco);
		m_evalTroco = (EValor) findViewById(R.id.frmFaturaCli1_Fecho_evalTroco);
		m_txtObsExtrato = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtObsExtrato);
		m_txtObsGeral = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtObsGeral);
		m_txtContribuinte = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtContribuinte);
		m_txtNomePesquisa = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtNomePesquisa);
		m_txtDeferencia = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtDeferencia);
		m_txtNome = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtNome);
		m_txtMorada = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtMorada);
		m_txtLocal = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtLocal);
		m_butPesqObsGeral = (EPicBotao) findViewById(R.id.frmFaturaCli1_Fecho_butPesqObsGeral);
		m_butPesqContribs = (EPicBotao) findViewById(R.id.frmFaturaCli1_Fecho_butPesqContribs);
		m_chkCarregaDadosUltMov = (ECheckBox) findViewById(R.id.frmFaturaCli1_Fecho_chkCarregaDadosUltMov);
		m_lvwContribuintes = (ListViewManager) findViewById(R.id.frmFaturaCli1_Fecho_lvwContribuintes);
		m_butCalculos = (EPicBotao) findViewById(R.id.frmFaturaCli1_Fecho_butCalcularTotais);
		m_butCalculos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CalculaDescontos(true, "");
			}
		});
		m_ctabPesqClientesMoradas_Fact = (CTabPesqClientesMoradasNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabPesqClientesMoradas_Fact);
		// Billing alternative addresses are looked up by client code with type "N", and unloading
		// addresses below with type "T".
		m_ctabPesqClientesMoradas_Fact._Init(m_ctx, m_cliente.Codigo, "N", false, true, false, "clientesmoradas.db3");
		m_ctabPesqClientesMoradas_Fact._SetInicialText("Morada Alternativa de Faturação - Clique para selecionar");
		m_ctabPesqClientesMoradas_Fact.setOnClicouListener(new CTabPesqClientesMoradasNew.onClicouListener() {
			@Override
			public void onClicou(TBL_ClientesMoradas clientesMorada) {
				// A record with a blank code puts the billing fields back to the values held in
				// tDeferencia, tMorada, tLocal and tCodPost.
				if (!clientesMorada.Codigo.trim().equals("")) {
					m_txtDeferencia.setText(clientesMorada.Deferencia);
					m_txtMorada.setText(clientesMorada.Morada);
					m_txtLocal.setText(clientesMorada.Local);
					m_ctabPesqCodPostal._setConteudo(clientesMorada.CodPost);
				} else {
					m_txtDeferencia.setText(tDeferencia);
					m_txtMorada.setText(tMorada);
					m_txtLocal.setText(tLocal);
					m_ctabPesqCodPostal._setConteudo(tCodPost);
				}
			}
		});
		
		m_ctabPesqClientesMoradas_Descarga = (CTabPesqClientesMoradasNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabPesqClientesMoradas_Descarga);
		m_ctabPesqClientesMoradas_Descarga._Init(m_ctx, m_cliente.Codigo, "T", false, true, false, "clientesmoradas.db3");
		m_ctabPesqClientesMoradas_Descarga._SetInicialText("Morada Alternativa de Descarga - Clique para selecionar");
		m_ctabPesqClientesMoradas_Descarga.setOnClicouListener(new CTabPesqClientesMoradasNew.onClicouListener() {
			@Override
			public void onClicou(TBL_ClientesMoradas clientesMorada) {
				// Unloading fields change only for a record with a non-blank code, and there is no
				// fallback. The district is always blanked.
				if (!clientesMorada.Codigo.trim().equals("")) {
					
					m_txtDescarga_Morada.setText(clientesMorada.Morada);
					m_txtDescarga_Localidade.setText(clientesMorada.Local);
					m_ctabDescarga_CodPostal._setConteudo(clientesMorada.CodPost);
                    m_txtDescarga_Rua.setText(clientesMorada.Rua);
                    m_txtDescarga_Policia.setText(clientesMorada.Policia);
                    m_txtDescarga_Distrito.setText("");
				} 
			}
		});
		

		m_butSelecionar = (EBotao) findViewById(R.id.frmFaturaCli1_Fecho_butSelecionar); 
		m_butContinuar = (EBotao) findViewById(R.id.frmFaturaCli1_Fecho_butContinuar); 
		m_butCancelar = (EBotao) findViewById(R.id.frmFaturaCli1_Fecho_butCancelar);
		m_ctabPesqCodPostal = (CTabPesqPostalNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabPesqCodPostal);
		m_ctabPesqPais = (CTabPesqDefaultNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabPesqPais);
		
		m_vsbMain = (VerticalScrollView) findViewById(R.id.frmFaturaCli1_Fecho_vsbMain);
		m_loTroco = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loTroco);
		m_loDadosCliente = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loDadosCliente);
		
		m_loDadosTransporte = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loDadosTransporte);
		m_loSujPassivo = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loSujPassivo);
		m_eselSujPassivo = (Esel) findViewById(R.id.frmFaturaCli1_Fecho_eselSujPassivo);
		m_butInverter = (EBotao) findViewById(R.id.frmFaturaCli1_Fecho_butInverter);

		m_chkVisualizarDadosTransporte = (ECheckBox) findViewById(R.id.frmFaturaCli1_Fecho_chkVerDadosTransporte);
		m_chkVisualizarDadosTransporte.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_chkVisualizarDadosTransporte.isChecked()) {
					m_loDadosTransporte.setVisibility(View.VISIBLE);
					// Showing the section moves focus to its first loading field.
					m_txtCarga_ArmazemDescricao.requestFocus();
				} else {
					m_loDadosTransporte.setVisibility(View.GONE);
				}
			}
		});
		// setChecked does not fire the click listener, so the layout is hidden explicitly as well,
		// keeping the box and the section in step at start.
		m_chkVisualizarDadosTransporte.setChecked(false);
		m_loDadosTransporte.setVisibility(View.GONE);
		
		m_chkVerDadosCliente = (ECheckBox) findViewById(R.id.frmFaturaCli1_Fecho_chkVerDadosCliente);
		m_chkVerDadosCliente.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_chkVerDadosCliente.isChecked()) {
					m_loDadosCliente.setVisibility(View.VISIBLE);
				} else {
					m_loDadosCliente.setVisibility(View.GONE);
				}
			}
		});
		// Same as the transport box. The client data section starts unchecked and hidden.
		m_chkVerDadosCliente.setChecked(false);
		m_loDadosCliente.setVisibility(View.GONE);
		
		m_edatData_Inicio = (Edata) findViewById(R.id.frmFaturaCli1_Fecho_edatData_Inicio);
		m_edatData_Inicio.e_setTitle("Data do Início do Transporte");
		m_edatData_Recepcao = (Edata) findViewById(R.id.frmFaturaCli1_Fecho_edatData_Recepcao);
		m_edatData_Recepcao.e_setTitle("Data da Recepção");
		m_edatData_Fim = (Edata) findViewById(R.id.frmFaturaCli1_Fecho_edatData_Fim);
		m_edatData_Fim.e_setTitle("Data do Fim do Transporte");
		m_edatData_Entrega = (Edata) findViewById(R.id.frmFaturaCli1_Fecho_edatData_Entrega);
		m_edatData_Entrega.e_setTitle("Data da Entrega");
		m_ehorHora_Inicio = (Ehora) findViewById(R.id.frmFaturaCli1_Fecho_ehorHora_Inicio);
		m_ehorHora_Fim = (Ehora) findViewById(R.id.frmFaturaCli1_Fecho_ehorHora_Fim);
		m_txtCarga_ArmazemDescricao = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCarga_ArmazemDescricao);
		m_txtCarga_Localizacao = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCarga_Localizacao);
		m_txtCarga_Rua = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCarga_Rua);
		m_txtCarga_Policia = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCarga_Policia);
		m_txtCarga_Morada = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCarga_Morada);
		m_txtCarga_Localidade = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCarga_Localidade);
		m_txtCarga_Distrito = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCarga_Distrito);
		
		m_ctabCarga_CodPostal = (CTabPesqPostalNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabCarga_CodPostal);
		m_ctabCarga_CodPostal._Init(m_ctx, true, true, false);
		m_ctabCarga_Pais = (CTabPesqDefaultNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabCarga_Pais);
		m_ctabCarga_Pais._Init(m_ctx, "TabPais", "Países", true, true, false);
		m_ctabCarga_Pais._SetInicialText("País - Clique para selecionar");
		m_ctabCarga_Expedicao = (CTabPesqDefaultNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabCarga_Expedicao);
		m_ctabCarga_Expedicao._Init(m_ctx, "TabExpedicoes", "Expedições", false, true, false);
		m_ctabCarga_Expedicao._SetInicialText("Expedição - Clique para selecionar");
		m_txtMatricula = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtMatricula);
		m_butPesqMatriculas = (EPicBotao) findViewById(R.id.frmFaturaCli1_Fecho_butPesqMatricula);
		m_butPesqMatriculas.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new lookup is built on each press. A pick with a blank plate leaves the plate
				// field unchanged.
				CTabPesqMatriculasNew ctabMatriculas = new CTabPesqMatriculasNew (m_ctx);
				ctabMatriculas._Init(m_ctx, false, false, false, "Matriculas.db3");
				ctabMatriculas.setOnClicouListener(new CTabPesqMatriculasNew.onClicouListener() {
					@Override
					public void onClicou(TBL_Matricula matricula) {
						if (matricula.Matricula.trim().length() > 0) {
							m_txtMatricula.setText(matricula.Matricula);
						}
					}
				});
				ctabMatriculas._ShowPesquisa();
			}
		});
		m_txtDescarga_ArmazemDescricao = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtDescarga_ArmazemDescricao);
		m_txtDescarga_Localizacao = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtDescarga_Localizacao);
		m_txtDescarga_Rua = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtDescarga_Rua);
		m_txtDescarga_Policia = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtDescarga_Policia);
		m_txtDescarga_Morada = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtDescarga_Morada);
		m_txtDescarga_Localidade = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtDescarga_Localidade);
		m_txtDescarga_Distrito = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtDescarga_Distrito);
		m_txtDescarga_EntregaID = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtDescarga_EntregaID);
		
		m_ctabDescarga_CodPostal = (CTabPesqPostalNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabDescarga_CodPostal);
		m_ctabDescarga_CodPostal._Init(m_ctx, true, true, false);
		m_ctabDescarga_Pais = (CTabPesqDefaultNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabDescarga_Pais);
		m_ctabDescarga_Pais._Init(m_ctx, "TabPais", "Países", true, true, false);
		m_ctabDescarga_Pais._SetInicialText("País - Clique para selecionar");
		
		m_ctabPesqCAE = (CTabPesqCAENew) findViewById(R.id.frmFaturaCli1_Fecho_ctabCAE);
		loCae = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loCAE);
		m_ctabPesqCAE._Init(m_ctx, false, true, false);
		

		m_eselSujPassivo.e_setTitle("Sujeito Passivo", false);
		// The subject-type list depends on the retail flag, where 1 selects the retail list.
		if (MainMod.config_ParamGeral.Retalhista == 1)
			m_eselSujPassivo.e_setLista(MainMod.Lista_SujeitoPassivo_Retalhista);
		else
			m_eselSujPassivo.e_setLista(MainMod.Lista_SujeitoPassivo_NaoRetalhista);
		
		m_butCopiarDadosCliente2Descarga = (EBotao) findViewById(R.id.frmFaturaCli1_Fecho_butCopiaDadosCliente2Descarga);
		m_butCopiarDadosCliente2Descarga.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//pedir confirmação da cópia
				EAlert e_alerta = new EAlert(m_ctx);
				e_alerta.e_ShowMultiButtonAlert("Atenção", "Confirma a cópia dos dados do cliente para o Local de Descarga?", null, "Sim", "Não");
				e_alerta.setOnClicouListener(new EAlert.onClicouListener() {
					@Override
					public void Clicou(Context context, int Botao, String tipoalert, String valorpassagem, String retornoalert, Object o) {
						// Botao 1 is the "Sim" answer. Any other answer leaves the unloading data
						// untouched.
						if (Botao == 1)
							CopiaDadosCliente2Descarga();
					}
				});
			}
		});

		m_vsbMain._setScrollableListviews(false);
		
		m_eintCondPag.e_setDecimais(0);
		// The payment condition is an integer from 0 to 999.
		m_eintCondPag.e_setMinMax(0, 999);
			
		// The final discount percentage has 4 decimals and cannot be focused or edited from the
		// alert here.
		m_evalDescFinalPerc.e_setNumDec(4);
		m_evalDescFinalPerc.e_setEditOnAlert(false);
		m_evalDescFinalPerc.setFocusable(false);
		m_evalDescFinalPerc.e_setTituloDialogEdit("Desconto Final %");
		
		m_evalDescFinalVal.e_setNumDec(4);
		m_evalDescFinalVal.e_setTituloDialogEdit("Desconto Final $");
		m_evalTotalDocumento.e_setNumDec(4);
		m_evalTotalDocumento.e_setTituloDialogEdit("Total Documento");
		// Amount given and change use the configured currency decimals. Change is disabled because
		// calculatroco fills it each time the amount given changes.
		m_evalEntregou.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalTroco.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalTroco.setEnabled(false);
		
		m_lvwContribuintes.e_setCabHeight(40);
		m_lvwContribuintes.e_setRowHeight(40);
		m_lvwContribuintes.e_addColumn(new ListViewColumn("Contribuinte", "Contribuinte", 150, 0, 0, "", 0));
		ListViewColumn colunaDescr = new ListViewColumn("Descricao", "Nome", 500, 0, 0, "", 0);
		colunaDescr.fillToEnd = false;
		m_lvwContribuintes.e_addColumn(colunaDescr);
		m_lvwContribuintes.e_addColumn(new ListViewColumn("Morada", "Morada", 300, 0, 0, "", 0));
		m_lvwContribuintes.e_addColumn(new ListViewColumn("Local", "Local", 300, 0, 0, "", 0));
		m_lvwContribuintes.e_addColumn(new ListViewColumn("CodPost", "Cód. Post.", 150, 0, 0, "", 0));
		m_lvwContribuintes.e_addColumn(new ListViewColumn("Deferencia", "Deferência", 100, 0, 0, "", 0));
		m_lvwContribuintes.e_addColumn(new ListViewColumn("Pais", "País", 100, 0, 0, "", 0));
		// Contributors come from Contribuintes.db3, sorted by name, and each row is identified by
		// its Contribuinte value.
		m_lvwContribuintes.e_setDbName("Contribuintes.db3");
		m_lvwContribuintes.e_setPermanentSelector(true);
		m_lvwContribuintes.e_setCheckBoxes(false);
		m_lvwContribuintes.e_InitAdapter();
		m_lvwContribuintes.e_setFieldForRecordID("Contribuinte");
		m_lvwContribuintes.e_setSQLStatement("Select * from Contribuintes order by Descricao");
		
		m_ctabPesqCodPostal._Init(m_ctx, true, true, false);
		m_ctabPesqPais._Init(m_ctx, "TabPais", "Países", true, true, false);
		m_ctabPesqPais._SetInicialText("País - Clique para selecionar");
		
		m_evalEntregou.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View view) {
				EValor evalValor = (EValor) view;
				calculatroco(evalValor);
			}
		});
		
		m_butSelecionar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copying happens only when the list has rows and one is selected. After filling
				// the client fields, the user is asked whether to copy them to the unloading place
				// as well.
				if ((m_lvwContribuintes.e_getRecordCount() > 0)&&(m_lvwContribuintes.e_getSelectedRecordIndex() >= 0)) {
					m_txtContribuinte.setText(m_lvwContribuintes.e_getStringColumnValue("Contribuinte"));
					m_txtNome.setText(m_lvwContribuintes.e_getStringColumnValue("Descricao")); 
					m_txtMorada.setText(m_lvwContribuintes.e_getStringColumnValue("Morada")); 
					m_txtLocal.setText(m_lvwContribuintes.e_getStringColumnValue("Local")); 
					m_txtDeferencia.setText(m_lvwContribuintes.e_getStringColumnValue("Deferencia"));
					m_ctabPesqCodPostal._setConteudo(m_lvwContribuintes.e_getStringColumnValue("CodPost"));
					m_ctabDescarga_Pais._setConteudo(m_lvwContribuintes.e_getStringColumnValue("Pais"));
					//pedir confirmação da cópia
					EAlert e_alerta = new EAlert(m_ctx);
					e_alerta.e_ShowMultiButtonAlert("Atenção", "Quer copiar estes novos dados para o Local de Descarga?", null, "Sim", "Não");
					e_alerta.setOnClicouListener(new EAlert.onClicouListener() {
						@Override
						public void Clicou(Context context, int Botao, String tipoalert, String valorpassagem, String retornoalert, Object o) {
							if (Botao == 1)
								CopiaDadosCliente2Descarga();
						}
					});
				
				}
			}
		});

		
		m_butContinuar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				
				Forca_validates_evalor_locais();
				
				// The checks run in a fixed order. The first one that fails shows a single alert
				// and returns, so each press reports at most one problem, and continuar() is
				// reached only when every check passes.
				if ((ValidaMotivosIsencao())&&(Validacao_Descontos_Finais())) {
						// An empty AMD string means no closing date was set.
						if (m_dataencerramento.e_getDataAMD().toString().trim().length() == 0) {
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu a data de encerramento!", "OK", null);
							return;
						}					
						// A payment form is required only while the payment layout is visible.
						if ((m_loFormaPag.getVisibility() == View.VISIBLE)&&
							(m_ctabPagaComoSel._getSelecionados().size() == 0)) {
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu a Forma de Pagamento!", "OK", null);
							return;
						}
						if ((m_loSujPassivo.getVisibility() == View.VISIBLE)&&
							(Funcoes.int_dr(m_eselSujPassivo.e_getChave()) == -1)) {
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu a classificação de Sujeito Passivo!", "OK", null);
							return;
						}
						
						// The contributor is required whenever the client data checkbox is
						// enabled, whether ticked or not.
						if ((m_chkVerDadosCliente.isEnabled())&&
							(m_txtContribuinte.getText().toString().trim().length()==0)) {
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu o Contribuinte!", "OK", null);
							return;
						}
						
						// While the simplified-invoice layout is visible, both conversion types
						// must be chosen.
						if (m_lo_FS.getVisibility() == View.VISIBLE) {
							if (m_ctabTipoMov_FS_Venda._getConteudo().Codigo.trim().equals("")) {
								EAlert e_Alerta = new EAlert(m_ctx);
								e_Alerta.e_ShowInfoAlert("Atenção", "Faturas Simplificadas!\r\n\r\nNão definiu o tipo de movimento FATURA da conversão em Fatura Recibo!", "OK", null);
								return;
							}
							if (m_ctabTipoMov_FS_Recibo._getConteudo().Codigo.trim().equals("")) {
								EAlert e_Alerta = new EAlert(m_ctx);
								e_Alerta.e_ShowInfoAlert("Atenção", "Faturas Simplificadas!\r\n\r\nNão definiu o tipo de movimento RECIBO da conversão do documento em Fatura Recibo!", "OK", null);
								return;
							}
						}
										
						// The client's country is always required, whatever sections are visible.
						if (m_ctabPesqPais._getConteudo().Codigo.trim().length() == 0) {
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu o país do cliente!", "OK", null);
							return;
						}
						
						
						// Transport checks first make the transport checkbox visible and ticked,
						// so the user can find the field named in the alert.
						if (m_edatData_Inicio.e_getDataAMD().trim().length() == 0) {
							m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
							m_chkVisualizarDadosTransporte.setChecked(true);
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu a data de início do transporte!", "OK", null);
							return;
						}
						if (m_ehorHora_Inicio.e_getHoraHH_MM().trim().length() == 0) {
							m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
							m_chkVisualizarDadosTransporte.setChecked(true);
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu a hora de início do transporte!", "OK", null);
							return;
						}
						// The end date and end time must be both filled or both empty. The two
						// checks together reject either half on its own.
						if ((m_edatData_Fim.e_getDataAMD().trim().length() > 0)&&
							(m_ehorHora_Fim.e_getHoraHH_MM().trim().length() == 0)) {
							m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
							m_chkVisualizarDadosTransporte.setChecked(true);
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Se preencher a data final do transporte tem de preencher a hora!", "OK", null);
							return;
						}
						if ((m_edatData_Fim.e_getDataAMD().trim().length() == 0)&&
								(m_ehorHora_Fim.e_getHoraHH_MM().trim().length() > 0)) {
								m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
								m_chkVisualizarDadosTransporte.setChecked(true);
								EAlert e_Alerta = new EAlert(m_ctx);
								e_Alerta.e_ShowInfoAlert("Atenção", "Se preencher a hora final do transporte tem de preencher a data!", "OK", null);
								return;
							}
						if (m_ctabCarga_CodPostal._getConteudo().Codigo.trim().length() == 0) {
							m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
							m_chkVisualizarDadosTransporte.setChecked(true);
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu o código postal de carga!", "OK", null);
							return;
						}
						if (m_txtCarga_Morada.getText().toString().trim().length() == 0) {
							m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
							m_chkVisualizarDadosTransporte.setChecked(true);
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu a morada de carga!", "OK", null);
							return;
						}
						if (m_txtCarga_Localidade.getText().toString().trim().length() == 0) {
							m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
							m_chkVisualizarDadosTransporte.setChecked(true);
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu a localidade de carga!", "OK", null);
							return;
						}
						if (m_ctabCarga_Pais._getConteudo().Codigo.trim().length() == 0) {
							m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
							m_chkVisualizarDadosTransporte.setChecked(true);
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu o país de carga!", "OK", null);
							return;
						}

						if (m_ctabDescarga_CodPostal._getConteudo().Codigo.trim().length() == 0) {
							m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
							m_chkVisualizarDadosTransporte.setChecked(true);
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu o código postal de descarga!", "OK", null);
							return;
						}
						if (m_txtDescarga_Morada.getText().toString().trim().length() == 0) {
							m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
							m_chkVisualizarDadosTransporte.setChecked(true);
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu a morada de descarga!", "OK", null);
							return;
						}
						if (m_txtDescarga_Localidade.getText().toString().trim().length() == 0) {
							m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
							m_chkVisualizarDadosTransporte.setChecked(true);
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu a localidade de descarga!", "OK", null);
							return;
						}
						if (m_ctabDescarga_Pais._getConteudo().Codigo.trim().length() == 0) {
							m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
							m_chkVisualizarDadosTransporte.setChecked(true);
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu o país de descarga!", "OK", null);
							return;
						}
						// The comparison joins the AMD date and the HH:MM time into one string and
						// compares them lexically. That only orders correctly while both parts are
						// fixed width and zero padded. On the same day, a start of "...09:30" is
						// greater than an end of "...08:00", so the form is rejected. The checks
						// above already force both times to be filled once both dates are.
						if ((m_edatData_Inicio.e_getDataAMD().trim().length() > 0)&&
							(m_edatData_Fim.e_getDataAMD().trim().length() > 0)&&
							((m_edatData_Inicio.e_getDataAMD()+m_ehorHora_Inicio.e_getHoraHH_MM()).compareTo(
									m_edatData_Fim.e_getDataAMD()+m_ehorHora_Fim.e_getHoraHH_MM()) > 0)) {
							m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
							m_chkVisualizarDadosTransporte.setChecked(true);
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "A data do fim do transporte não pode ser anterior à data de início!", "OK", null);
							return;
						}
						
						// Bank fields are required only when the bank section is visible and the
						// reflect-in-banks box is ticked.
						if ((m_loRefleteBancos.getVisibility() == View.VISIBLE)&&
							(m_chkRefleteBancos.isChecked())) {
							if (m_ctabBanco_Banco._getConteudo().Codigo.trim().length() == 0) {
								EAlert e_Alerta = new EAlert(m_ctx);
								e_Alerta.e_ShowInfoAlert("Atenção", "Tem que preencher o banco!", "OK", null);
								return;
							}
							if (m_ctabConta_Banco._getConteudo().Conta.trim().length() == 0) {
								EAlert e_Alerta = new EAlert(m_ctx);
								e_Alerta.e_ShowInfoAlert("Atenção", "Tem que preencher a conta!", "OK", null);
								return;
							}
							if (m_ctabTipoMov_Banco._getConteudo().Codigo.trim().length() == 0) {
								EAlert e_Alerta = new EAlert(m_ctx);
								e_Alerta.e_ShowInfoAlert("Atenção", "Tem que preencher o tipo de movimento em bancos!", "OK", null);
								return;
							}
							if (m_ctabPagaComo_Banco._getConteudo().Codigo.trim().length() == 0) {
								EAlert e_Alerta = new EAlert(m_ctx);
								e_Alerta.e_ShowInfoAlert("Atenção", "Tem que preencher a forma de pagamento em bancos!", "OK", null);
								return;
							}
						}
						
				      	// When self-billing is visible and no relation is ticked, the user must
				      	// confirm before continuing. The return stops the code from falling
				      	// through to continuar() before the answer arrives. On "Sim" (Botao 1)
				      	// continuar() is called from the alert callback instead.
				      	if (m_lo_AutoFac.getVisibility() == View.VISIBLE) {
				      		if (m_txtAtribuicoes_autofact.getText().toString().trim().length() == 0) {
				      			VibraSounds.Play_Fail(m_ctx);
				      			EAlert e_alert = new EAlert(m_ctx);
				      			e_alert.setOnClicouListener(new EAlert.onClicouListener() {
									
									@Override
									public void Clicou(Context context, int Botao,
											String tipoalert, String valorpassagem,
											String retornoalert, Object o) {
										if (Botao == 1) continuar();
									}
								});
				      			e_alert.e_ShowMultiButtonAlert("Autofaturação",
				      					"Não definiu qualquer relação!\r\nTem a certeza que quer continuar?",
				      					null,
				      					"Sim",
				      					"Não");
				      			return;
				      		} else
				      			continuar();
				      	} else
				      		continuar();
				}
			}
		});
		m_butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		m_butInverter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// All loading and unloading values are read before any is written, so no field is
				// overwritten before its value is saved. The delivery ID is read but stays on the
				// unloading side.
				String caa = m_txtCarga_ArmazemDescricao.getText().toString(); 
				String cal = m_txtCarga_Localizacao.getText().toString();
				String ccp = m_ctabCarga_CodPostal._getConteudo().Codigo;
                String crua = m_txtCarga_Rua.getText().toString();
                String cpolicia = m_txtCarga_Policia.getText().toString();
				String cm = m_txtCarga_Morada.getText().toString();
				String cl = m_txtCarga_Localidade.getText().toString();
				String cd = m_txtCarga_Distrito.getText().toString();
				String cp = m_ctabCarga_Pais._getConteudo().Codigo;
				
				String daa = m_txtDescarga_ArmazemDescricao.getText().toString();
				String dal = m_txtDescarga_Localizacao.getText().toString();
				String dcp = m_ctabDescarga_CodPostal._getConteudo().Codigo;
                String drua = m_txtDescarga_Rua.getText().toString();
                String dpolicia = m_txtDescarga_Policia.getText().toString();
				String dm = m_txtDescarga_Morada.getText().toString();
				String dl = m_txtDescarga_Localidade.getText().toString();
				String dd = m_txtDescarga_Distrito.getText().toString();
				String dp = m_ctabDescarga_Pais._getConteudo().Codigo;
				m_txtDescarga_EntregaID.getText().toString();
				
				m_txtCarga_ArmazemDescricao.setText(daa); 
				m_txtCarga_Localizacao.setText(dal);
				m_ctabCarga_CodPostal._setConteudo(dcp);
                m_txtCarga_Rua.setText(drua);
                m_txtCarga_Policia.setText(dpolicia);
				m_txtCarga_Morada.setText(dm);
				m_txtCarga_Localidade.setText(dl);
				m_txtCarga_Distrito.setText(dd);
				m_ctabCarga_Pais._setConteudo(dp);
				

				m_txtDescarga_ArmazemDescricao.setText(caa); 
				m_txtDescarga_Localizacao.setText(cal);
				m_ctabDescarga_CodPostal._setConteudo(ccp);
                m_txtDescarga_Rua.setText(crua);
                m_txtDescarga_Policia.setText(cpolicia);
				m_txtDescarga_Morada.setText(cm);
				m_txtDescarga_Localidade.setText(cl);
				m_txtDescarga_Distrito.setText(cd);
				m_ctabDescarga_Pais._setConteudo(cp);
			}
		});
		
		
		m_butPesqObsGeral.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CTabPesqObsLinNew ctabObsLins = new CTabPesqObsLinNew(m_ctx);
				ctabObsLins._Init(m_ctx, false, false, false);
				ctabObsLins.setOnClicouListener(new CTabPesqObsLinNew.onClicouListener() {
					@Override
					public void onClicou(TBL_ObsLin obslin) {
						// A pick with a blank code leaves the general note as it was.
						if (obslin.Codigo.trim().length() > 0) {
							m_txtObsGeral.setText(obslin.Observa);
						}
					}
				});
				ctabObsLins._ShowPesquisa();
			}
		});
		m_butPesqContribs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The contributor search needs non-blank text. The text is passed to
				// LoadContribuintes exactly as typed.
				if (m_txtNomePesquisa.getText().toString().trim().length() == 0) {
					EAlert e_Alerta = new EAlert(m_ctx);
					e_Alerta.e_ShowInfoAlert("Atenção", "Tem que introduzir um nome ou contribuinte para pesquisar!", "Ok", null);
				} else
					new LoadContribuintes(m_txtNomePesquisa.getText().toString()).execute();
			}
		});	
		
		// The initial load starts last, once every view and listener above is in place.
		new LoadInicial().execute();
	}
	
 }
