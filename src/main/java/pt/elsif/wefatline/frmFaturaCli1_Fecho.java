/*
 * Drives the closing screen of a client document. The caller passes the client, movement type,
 * warehouse, number, date and totals as extras built by GetBaseIntent. LoadInicial asks the server
 * for a local database, Fecho_Ini.db3, and CarregaControls uses it to fill and show or hide each
 * section according to m_tipo, m_cliente and the MainMod configuration flags. Discount edits are
 * recalculated on the server by GetTotais_Fim. Continuar runs local checks, then continuar() calls
 * ServiceValidacoes, and continua_para_ecran_gravar_final hands every field to
 * FaturaCli1_FechaDoc. A successful close returns RESULT_OK with the document keys; a client
 * switch returns -99 with the new client. All async tasks share the single m_dialog field.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class frmFaturaCli1_Fecho extends EActivity {

    /**
     * loCae is only looked up in onCreate; CAE editing goes through m_ctabPesqCAE.
     */
    LinearLayout loCae, m_loSujPassivo;
    ETextView m_tv_CondPag, m_tv_Mensagem_FS;
    private String m_origem = "";

    ECheckBox m_chkVerDadosCliente, m_chkCarregaDadosUltMov;
    ETextBox m_txtNomePesquisa, m_txtNome, m_txtLocal, m_txtMorada, m_txtContribuinte, m_txtCarga_ArmazemDescricao, m_txtDescarga_ArmazemDescricao;
    ETextBox m_txtCarga_Morada, m_txtCarga_Rua, m_txtCarga_Policia, m_txtCarga_Distrito, m_txtCarga_Localidade, m_txtCarga_Localizacao,
            m_txtDescarga_Morada, m_txtDescarga_Rua, m_txtDescarga_Policia, m_txtDescarga_Distrito, m_txtDescarga_Localidade, m_txtDescarga_Localizacao, m_txtDescarga_EntregaID;
    private Edata m_edatCargaData_EDI, m_edatDescargaData_EDI;
    private ETextBox m_txtCodigoPais_EDI, m_txtCargaLocal_EDI, m_txtDescargaLocal_EDI, m_txtCodigoFornecedor_EDI, m_txtCodigoLocalEntrega_EDI,
            m_txtDepartamento_EDI, m_txtEAN_Facturar_EDI, m_txtFormaPagamento_EDI, m_txtNumeroAvisoExpedicao_EDI,
            m_txtRefNumeroEncomenda_EDI, m_txtRefNumeroFactura_EDI, m_txtTipoDesconto_EDI, m_txtTipoPercentagem_EDI;
    private ETextBox m_txtReferencia1_EDI, m_txtReferencia2_EDI, m_txtReferencia3_EDI, m_txtReferencia4_EDI, m_txtReferencia5_EDI;
    private ETextBox m_txtTextoLivre1_EDI, m_txtTextoLivre2_EDI, m_txtTextoLivre3_EDI, m_txtTextoLivre4_EDI, m_txtTextoLivre5_EDI;
    private LinearLayout m_lo_EDI, m_lo_AutoFac;
    private ETextBox m_txtAtribuicoes_autofact;
    private Edata m_dataini_autofac, m_datafim_autofac;
    private EPicBotao m_butpesqdocs_autofac;
    private ListViewManager m_lvw_docs_autofac;
    ETextBox m_txtNumero, m_txtDeferencia, m_txtMatricula;
    ETextBox m_txtCodigoMotivo1, m_txtCodigoMotivo2, m_txtCodigoMotivo3, m_txtCodigoMotivo4, m_txtCodigoMotivo5, m_txtCodigoMotivo6;
    /**
     * Snapshot of the client's Deferencia taken at the end of CarregaControls. The billing-address
     * picker restores it when the user picks the blank entry.
     */
    String tDeferencia = "";

    Edata m_edatData_Entrega, m_edatData_Fim, m_edatData_Inicio, m_edatData_Recepcao;
    Ehora m_ehorHora_Inicio, m_ehorHora_Fim;

    ECheckBox m_chkVisualizarDadosTransporte;
    ECheckBox m_chkImprimeRGPD;
    ECheckBox m_chkRefleteBancos;
    ECheckBox m_chkGravaRGPD;
    Esel m_eselRGPD;
    Esel m_eselSujPassivo;

    ETextBox m_txtObsGeral_Banco, m_txtObsGeral, m_txtObsExtrato, m_txtAOrdem_Banco, m_txtTipo, m_txtDescTipo, m_txtLocalEmissao_Banco;

    EBotao m_butContinuar, m_butCancelar, m_butCopiarDadosCliente2Descarga, m_butSelecionar, m_butInverter;

    EPicBotao m_butPesqObsGeral, m_butPesqMatriculas, m_butPesqContribs, m_butCalculos;

    VerticalScrollView m_vsbMain;

    LinearLayout m_loDadosCliente, m_loDadosTransporte, m_loFormaPag, m_loRGPD, m_loRefleteBancos, m_loTroco, m_loMotivosIsencao;
    RelativeLayout m_loContribuintes;
    LinearLayout m_lo_FS;

    CTabPesqDefaultNew m_ctabCarga_Pais, m_ctabDescarga_Pais, m_ctabPesqPais, m_ctabCarga_Expedicao,
            m_ctabPagaComo_Banco;
    CTabPesqContaBanNew m_ctabConta_Banco;
    CTabPesqClientesMoradasNew m_ctabPesqClientesMoradas_Descarga, m_ctabPesqClientesMoradas_Fact;
    CTabPesqPostalNew m_ctabCarga_CodPostal, m_ctabDescarga_CodPostal, m_ctabPesqCodPostal;
    CTabFormasPagSel m_ctabPagaComoSel;
    CTabPesqTipoMovNew m_ctabTipoMov_Banco, m_ctabTipoMov_FS_Venda, m_ctabTipoMov_FS_Recibo;
    CTabPesqBancosNew m_ctabBanco_Banco;
    CTabPesqMotivosIseIvaNew m_ctabPesqMotivo1, m_ctabPesqMotivo2, m_ctabPesqMotivo3, m_ctabPesqMotivo4, m_ctabPesqMotivo5, m_ctabPesqMotivo6;
    CTabPesqCAENew m_ctabPesqCAE;
    ListViewManager m_lvwContribuintes;

    /**
     * m_totaldoc, m_valoriliq and m_valordesc come from the intent and are never recalculated
     * here. They are the reference for the discount limits in Validacao_Descontos_Finais and for
     * the values returned to the caller.
     */
    double m_totaldoc, m_valordesc, m_valoriliq;
    String m_snumero, m_sdata;
    EMaisMenos m_eintCondPag;

    /**
     * m_evalTotalDocumento is the edited total that GetTotais_Fim rewrites, while m_totaldoc stays
     * the original total. m_evalTroco is only ever set by calculatroco and the reset paths, never
     * typed.
     */
    EValor m_evalEntregou, m_evalDescFinalVal, m_evalDescFinalPerc, m_evalTroco, m_evalTotalDocumento;

    /**
     * Closing date in the control's AMD form. Its first four characters are used as the year in
     * CalculaDescontos and in the client-switch calls, so it must hold a full date before those
     * run.
     */
    Edata m_dataencerramento;

    /**
     * m_cliente, m_tipo and m_armazem are dereferenced directly from onCreate onward, so the
     * caller must always supply the Cliente, Tipo and Armazem extras.
     */
    TBL_Clientes m_cliente;
    TBL_TabTipoMov m_tipo;
    TBL_Armazens m_armazem;

    Context m_ctx;
    /**
     * One progress dialog reference shared by every EAsyncTask in this activity. Each task assigns
     * it in onPreExecute and dismisses it in onPostExecute.
     */
    EProgressDialog m_dialog;

    /**
     * Warehouse codes of the load and unload places, read from the DadosTransporte row. They are
     * not shown in any control but are passed unchanged to FaturaCli1_FechaDoc.
     */
    String m_carga_armazem = "", m_descarga_armazem = "";

    /**
     * Passed as-is to the Fecho_Ini server call in LoadInicial.
     */
    String m_listaValidaFS = "";
    /**
     * Initial address and postal code of the client. Like tDeferencia, they are filled at the end
     * of CarregaControls and used to undo an alternate billing address.
     */
    String tMorada = "", tLocal = "";

    TBL_TabPostal tCodPost;


    /**
     * Builds the launch intent for this activity. The keys must match those read in onCreate. The
     * three table objects go through putSerializable, so their types must be Serializable.
     */
    public static Intent GetBaseIntent(Context pctx, String porigem,
                                       TBL_Clientes pcliente, TBL_TabTipoMov ptipo,
                                       String pnumero, String pdata, TBL_Armazens parmazem,
                                       double ptotaldoc, double pvaloriliq, double pvalordesc,
                                       String listaValidaFS) {

        // The extras ride in a single Bundle. putExtras copies its entries into the intent, and
        // onCreate reads them back with getExtras.
        Intent _intent = new Intent(pctx, frmFaturaCli1_Fecho.class);
        Bundle _intent_bundle = new Bundle();
        _intent_bundle.putSerializable("Cliente", pcliente);
        _intent_bundle.putSerializable("Tipo", ptipo);
        _intent_bundle.putSerializable("Armazem", parmazem);
        _intent_bundle.putString("Origem", porigem);
        _intent_bundle.putString("Numero", pnumero);
        _intent_bundle.putString("Data", pdata);
        _intent_bundle.putDouble("TotalDoc", ptotaldoc);
        _intent_bundle.putDouble("ValorIliq", pvaloriliq);
        _intent_bundle.putDouble("ValorDesc", pvalordesc);
        _intent_bundle.putString("ListaValidaFS", listaValidaFS);
        _intent.putExtras(_intent_bundle);
        return _intent;

    }


    /**
     * Sends one of three discount inputs to the server and lets GetTotais_Fim write back the
     * results. Nothing runs when Validacao_Descontos_Finais fails, because that method has already
     * reset the fields. For example, with 5 % entered and the value and total both 0, only
     * dpercdescfinal = 5 is sent. If an enabled total of 90 is also filled, only dtotaldoc = 90 is
     * sent.
     */
    private void CalculaDescontos(boolean pconfirmacao_fs, String psuspensas_escolhidas) {
        if (Validacao_Descontos_Finais()) {
            // A zero in any of these three means not used, since each one is only overwritten when
            // its control holds a positive value and is enabled.
            double dtotaldoc = 0;
            double dvaldescfinal = 0;
            double dpercdescfinal = 0;

            // The document total overrides the discount value, which overrides the discount percentage
            if (m_evalDescFinalPerc.e_getValor() > 0 && m_evalDescFinalPerc.isEnabled()) {
                dpercdescfinal = m_evalDescFinalPerc.e_getValor();
            }
            if (m_evalDescFinalVal.e_getValor() > 0 && m_evalDescFinalVal.isEnabled()) {
                dpercdescfinal = 0;
                dvaldescfinal = m_evalDescFinalVal.e_getValor();
            }
            if (m_evalTotalDocumento.e_getValor() > 0 && m_evalTotalDocumento.isEnabled()) {
                dpercdescfinal = 0;
                dvaldescfinal = 0;
                dtotaldoc = m_evalTotalDocumento.e_getValor();
            }


            // destino_final is always 0 here, which is the only case GetTotais_Fim.onPostExecute
            // acts on. The year argument is the first four characters of the closing date, so that
            // date must be set.
            new GetTotais_Fim(m_ctx, m_tipo.Codigo, m_dataencerramento.e_getDataAMD().substring(0, 4),
                    m_cliente.Codigo,
                    m_armazem.Codigo, m_dataencerramento.e_getDataAMD(),
                    0, dpercdescfinal, dvaldescfinal, dtotaldoc, pconfirmacao_fs, psuspensas_escolhidas
            ).execute();

        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read before any view setup because later steps in onCreate use
		// m_tipo.AfectaBan and m_cliente.Codigo. Missing extras would make those steps throw.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmfaturacli1_fecho);
		MainMod.Aplica_Gradientes_Activity(this, R.id.frmfaturacli1_fecho_lo_base, true);
		m_ctx = frmFaturaCli1_Fecho.this;
		// A null extras bundle leaves every field at its default, and then the later uses of
		// m_tipo and m_cliente fail.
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
		
		// The EDI panel stays hidden until CarregaControls finds EDI = 1 in the FaturaCli1_Fecho
		// row.
		m_lo_EDI = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_lo_EDI);
		m_lo_EDI.setVisibility(View.GONE);
		
		m_lo_AutoFac = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_lo_AutoFaturacao);
		m_dataini_autofac = (Edata) findViewById(R.id.frmFaturaCli1_Fecho_edatInicial_autofac);
		m_datafim_autofac = (Edata) findViewById(R.id.frmFaturaCli1_Fecho_edatFinal_autofac);
		m_txtAtribuicoes_autofact = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtAtribuicoes);
		
		// Lists the documents in the AutoFact table. NumRegisto, given zero width, is the
		// record-id field. NumDocAT, also zero width, is the value that ListaAtribuicoes_AutoFact
		// collects from checked rows.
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
		m_lvw_docs_autofac.e_setFieldForRecordID("NumRegisto");
		m_lvw_docs_autofac.e_setSorted(false);
		m_lvw_docs_autofac.e_setSortkey("NumRegisto");
		m_lvw_docs_autofac.e_setCheckBoxes(true);
		// Each tick or untick rebuilds the whole relation text from every checked row, so the text
		// box always mirrors the current selection.
		m_lvw_docs_autofac.setOnCheckListener(new ListViewManager.onListCheckListener() {
			
			@Override
			public void onListCheck(int Position, long id, boolean IsChecked) {
				m_txtAtribuicoes_autofact.setText(ListaAtribuicoes_AutoFact());
			}
		});
		
		m_butpesqdocs_autofac = (EPicBotao) findViewById(R.id.frmFaturaCli1_Fecho_butPesquisarDocs_autofac);
		// The search reads the two date controls at click time, so the user can change the range
		// and search again.
		m_butpesqdocs_autofac.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CarregaDocs_AutoFact();
			}
		});
		
		
		// The EDI fields are only looked up here. Their values, length filters and enabled state
		// are set in CarregaControls when EDI is active.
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
		
		// Made visible here, but CarregaControls hides it again unless m_tipo.AfectaBan differs
		// from "NA".
		m_loRefleteBancos = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loRefleteBancos);
		m_loRefleteBancos.setVisibility(View.VISIBLE);
		m_txtAOrdem_Banco = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtAOrdem_Banco);
		// Limits the payee text to 50 characters; the issue place below is limited to 20.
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
		// Choosing a bank keeps the account lookup consistent with it. If the current account
		// belongs to another bank, the account is cleared and the account search gets an extra SQL
		// filter on that bank. If the bank has a ContaDefault, it is preselected by joining bank
		// code and account, so bank "B1" with default "001" sets the content to "B1001".
		m_ctabBanco_Banco._Init(m_ctx, false, true, false);
		m_ctabBanco_Banco.setOnClicouListener(new CTabPesqBancosNew.onClicouListener() {
			@Override
			public void onClicou(TBL_Bancos banco) {
				if (banco != null) {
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
		// Clearing the bank also clears the account and removes the bank filter, so the account
		// search lists all banks again.
		m_ctabBanco_Banco.setOnClearListener(new CTabPesq_Base.onClearListener() {
			@Override
			public void onClear() {
				m_ctabConta_Banco._Clear();
				m_ctabConta_Banco._setAdditionalAndSQL("");
			}
		});
		
		// The bank listener above refers to this lookup before it is assigned. That is fine
		// because the listener only runs after onCreate has finished.
		m_ctabConta_Banco = (CTabPesqContaBanNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabConta_Banco);
		m_ctabConta_Banco._Init(m_ctx, false, false, false);
		// Choosing an account moves the other bank fields into line: the bank is switched when it
		// differs from the account's bank, and the account's LocalEmissao and PagaComo are copied
		// into the issue place and payment-form lookups.
		m_ctabConta_Banco.setOnClicouListener(new CTabPesqContaBanNew.onClicouListener() {
			@Override
			public void onClicou(TBL_ContaBan contaBan) {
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
		
		// The bank movement types are limited to module BA with AfectaIva 0 and the same AfectaBan
		// as the document type. The exclusion clause built by MainMod.sqlExc_SaldIniciais is
		// appended.
		m_ctabTipoMov_Banco = (CTabPesqTipoMovNew) findViewById(R.id.frmFaturaCli1_ctabTipoMov_Banco);
		m_ctabTipoMov_Banco._Init(m_ctx, false, true, false);
		m_ctabTipoMov_Banco._setAdditionalAndSQL(
				" and Modulo='BA' and AfectaIva=0" +
				" and AfectaBan='" + (m_tipo.AfectaBan) +"' " +
				MainMod.sqlExc_SaldIniciais());
		
		m_txtObsGeral_Banco = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtObsGeral_Banco);
		
		// The RGPD selector only matters when CarregaControls shows m_loRGPD. Otherwise
		// continua_para_ecran_gravar_final sends "-99" instead of its key.
		m_eselRGPD = (Esel) findViewById(R.id.frmFaturaCli1_Fecho_eselRGPD);
		m_eselRGPD.e_setTitle("Definição RGPD", false);
		m_eselRGPD.e_setLista(MainMod.Lista_RGPD_Fichas);
		
		m_eselRGPD = (Esel) findViewById(R.id.frmFaturaCli1_Fecho_eselRGPD);	
		m_loRGPD = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loRGPD);
		m_lo_FS = (LinearLayout) findViewById(R.id.frmFaturaCli1_Fecho_loFS);
		m_tv_Mensagem_FS = (ETextView) findViewById(R.id.frmFaturaCli1_Fecho_tv_Mensagem_FS);
		// Candidate sale types for the FS panel: module FC, AfectaCli 'D+', and no copy, IvaCaixa
		// or AutoFacturacao flags, with AfectaBan 'NA'.
		m_ctabTipoMov_FS_Venda = (CTabPesqTipoMovNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabTipoMov_FS_Venda);
		m_ctabTipoMov_FS_Venda._Init(m_ctx, false, true, false);
		m_ctabTipoMov_FS_Venda._setAdditionalAndSQL(
				" and TabTipoMov.Modulo='FC'" +
				" and TabTipoMov.AfectaCli='D+'" +
				" and TabTipoMov.CopiaDocumentoOriginal=0" +
				" and TabTipoMov.IvaCaixa=0" +
				" and TabTipoMov.AutoFacturacao=0" +
				" and TabTipoMov.AfectaBan='NA' ");

		// Candidate receipt types for the FS panel: module CL, an AfectaCli starting with 'C',
		// afectaiva '0', Recibo = 1 and the same exclusions as the sale list.
		m_ctabTipoMov_FS_Recibo = (CTabPesqTipoMovNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabTipoMov_FS_Recibo);
		m_ctabTipoMov_FS_Recibo._Init(m_ctx, false, true, false);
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
		
		// The six code boxes and six motive lookups form slots 1 to 6. CarregaControls maps the
		// Totalizadores rows onto them in the order they are read.
		m_txtCodigoMotivo1 = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCodIva1Motivo1);
		m_txtCodigoMotivo2 = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCodIva1Motivo2);
		m_txtCodigoMotivo3 = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCodIva1Motivo3);
		m_txtCodigoMotivo4 = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCodIva1Motivo4);
		m_txtCodigoMotivo5 = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCodIva1Motivo5);
		m_txtCodigoMotivo6 = (ETextBox) findViewById(R.id.frmFaturaCli1_Fecho_txtCodIva1Motivo6);
		
		// Every motive lookup is backed by the same local file, motivosiseiva.db3.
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
		
		// The closing date is checked for emptiness in Continuar and is sent to the server
		// validation and to FaturaCli1_FechaDoc.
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
		// The calculate button always asks for confirmation (true) with an empty server message.
		// When more than one payment form is selected, GetTotais_Fim then shows its default
		// inconsistency warning.
		m_butCalculos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CalculaDescontos(true, "");
			}
		});
		m_ctabPesqClientesMoradas_Fact = (CTabPesqClientesMoradasNew) findViewById(R.id.frmFaturaCli1_Fecho_ctabPesqClientesMoradas_Fact);
		// The billing-address picker is tied to the client code and uses address kind "N"; the
		// unload picker below uses "T".
		m_ctabPesqClientesMoradas_Fact._Init(m_ctx, m_cliente.Codigo, "N", false, true, false, "clientesmoradas.db3");
		m_ctabPesqClientesMoradas_Fact._SetInicialText("Morada Alternativa de Faturação - Clique para selecionar");
		// A blank Codigo means the user picked the empty entry. The snapshot taken at the end of
		// CarregaControls is then put back, so changing address and returning is lossless.
		m_ctabPesqClientesMoradas_Fact.setOnClicouListener(new CTabPesqClientesMoradasNew.onClicouListener() {
			@Override
			public void onClicou(TBL_ClientesMoradas clientesMorada) {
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
		// Copies only a real address into the unload fields; a blank pick leaves them untouched.
		// The district is cleared because the address row gives none.
		m_ctabPesqClientesMoradas_Descarga.setOnClicouListener(new CTabPesqClientesMoradasNew.onClicouListener() {
			@Override
			public void onClicou(TBL_ClientesMoradas clientesMorada) {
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
		// Showing the transport panel moves focus to its first field; hiding it keeps the values,
		// which are still sent and checked.
		m_chkVisualizarDadosTransporte.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_chkVisualizarDadosTransporte.isChecked()) {
					m_loDadosTransporte.setVisibility(View.VISIBLE);
					m_txtCarga_ArmazemDescricao.requestFocus();
				} else {
					m_loDadosTransporte.setVisibility(View.GONE);
				}
			}
		});
		// It starts hidden; CarregaControls decides the real state from m_tipo.PedeDadosTransp
		// once the data is loaded.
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
		// Client data starts collapsed; CarregaControls expands it when the client is a Diversos
		// one.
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
		// A fresh plate lookup is built on each click. Only a non-blank plate is copied into
		// m_txtMatricula.
		m_butPesqMatriculas.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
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
		

		// The list of Sujeito Passivo options depends on the Retalhista parameter. CarregaControls
		// later preselects the client's value.
		m_eselSujPassivo.e_setTitle("Sujeito Passivo", false);
		if (MainMod.config_ParamGeral.Retalhista == 1)
			m_eselSujPassivo.e_setLista(MainMod.Lista_SujeitoPassivo_Retalhista);
		else
			m_eselSujPassivo.e_setLista(MainMod.Lista_SujeitoPassivo_NaoRetalhista);
		
		m_butCopiarDadosCliente2Descarga = (EBotao) findViewById(R.id.frmFaturaCli1_Fecho_butCopiaDadosCliente2Descarga);
		// The copy only runs after confirmation, and button 1 is handled as the first button,
		// "Sim".
		m_butCopiarDadosCliente2Descarga.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//pedir confirmação da cópia
				EAlert e_alerta = new EAlert(m_ctx);
				e_alerta.e_ShowMultiButtonAlert("Atenção", "Confirma a cópia dos dados do cliente para o Local de Descarga?", null, "Sim", "Não");
				e_alerta.setOnClicouListener(new EAlert.onClicouListener() {
					@Override
					public void Clicou(Context context, int Botao, String tipoalert, String valorpassagem, String retornoalert, Object o) {
						if (Botao == 1)
							CopiaDadosCliente2Descarga();
					}
				});
			}
		});

		// Passes false to the scroll view's _setScrollableListviews, so the contributor and
		// AutoFact lists on this page are set up with that value.
		m_vsbMain._setScrollableListviews(false);
		
		// Payment terms are whole numbers from 0 to 999.
		m_eintCondPag.e_setDecimais(0);
		m_eintCondPag.e_setMinMax(0, 999);
			
		// The percentage keeps four decimals and the control itself is made non-focusable. Its
		// value is fed from the client's discount or from GetTotais_Fim.
		m_evalDescFinalPerc.e_setNumDec(4);
		m_evalDescFinalPerc.e_setEditOnAlert(false);
		m_evalDescFinalPerc.setFocusable(false);
		m_evalDescFinalPerc.e_setTituloDialogEdit("Desconto Final %");
		
		m_evalDescFinalVal.e_setNumDec(4);
		m_evalDescFinalVal.e_setTituloDialogEdit("Desconto Final $");
		m_evalTotalDocumento.e_setNumDec(4);
		m_evalTotalDocumento.e_setTituloDialogEdit("Total Documento");
		// The amount handed over and the change use the configured number of currency decimals.
		// Change is display-only, so it is disabled.
		m_evalEntregou.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalTroco.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalTroco.setEnabled(false);
		
		// The contributor search grid reads Contribuintes.db3 in name order. LoadContribuintes
		// refills that file before each reload, and the Contribuinte column is the record id used
		// by Selecionar.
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
		m_lvwContribuintes.e_setDbName("Contribuintes.db3");
		m_lvwContribuintes.e_setPermanentSelector(true);
		m_lvwContribuintes.e_setCheckBoxes(false);
		m_lvwContribuintes.e_InitAdapter();
		m_lvwContribuintes.e_setFieldForRecordID("Contribuinte");
		m_lvwContribuintes.e_setSQLStatement("Select * from Contribuintes order by Descricao");
		
		m_ctabPesqCodPostal._Init(m_ctx, true, true, false);
		m_ctabPesqPais._Init(m_ctx, "TabPais", "Países", true, true, false);
		m_ctabPesqPais._SetInicialText("País - Clique para selecionar");
		
		// Every change to the amount handed over recalculates the change against the current
		// document total.
		m_evalEntregou.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View view) {
				EValor evalValor = (EValor) view;
				calculatroco(evalValor);
			}
		});
		
		// Copies the selected contributor row into the client fields, then offers to copy those
		// fields to the unload place. The row's Pais is written to m_ctabDescarga_Pais. Nothing
		// happens when the grid is empty or no row is selected.
		m_butSelecionar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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

		
		// Checks run in a fixed order and the first failure shows an alert and returns. The order
		// is: change recalculation, exemption motives, discount limits, closing date, payment
		// form, Sujeito Passivo, contributor, FS types, client country, transport data, bank data,
		// then the AutoFact relation.
		m_butContinuar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				
				// Recomputes the change from the amount handed over before anything is checked, so
				// the value sent on matches the current total.
				Forca_validates_evalor_locais();
				
				if ((ValidaMotivosIsencao())&&(Validacao_Descontos_Finais())) {
						if (m_dataencerramento.e_getDataAMD().toString().trim().length() == 0) {
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu a data de encerramento!", "OK", null);
							return;
						}					
						// A payment form is required only when that section is visible, which
						// CarregaControls decides from AfectaCli, GuiaTransp and AfectaCaixa.
						if ((m_loFormaPag.getVisibility() == View.VISIBLE)&&
							(m_ctabPagaComoSel._getSelecionados().size() == 0)) {
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu a Forma de Pagamento!", "OK", null);
							return;
						}
						// A key that Funcoes.int_dr turns into -1 is treated as no choice made.
						if ((m_loSujPassivo.getVisibility() == View.VISIBLE)&&
							(Funcoes.int_dr(m_eselSujPassivo.e_getChave()) == -1)) {
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu a classificação de Sujeito Passivo!", "OK", null);
							return;
						}
						
						if ((m_chkVerDadosCliente.isEnabled())&&
							(m_txtContribuinte.getText().toString().trim().length()==0)) {
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu o Contribuinte!", "OK", null);
							return;
						}
						
						// Both FS conversion types are mandatory whenever the FS panel is visible,
						// which is when the FaturaCli1_FechaDoc row had FS_Converte = 1.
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
										
						if (m_ctabPesqPais._getConteudo().Codigo.trim().length() == 0) {
							EAlert e_Alerta = new EAlert(m_ctx);
							e_Alerta.e_ShowInfoAlert("Atenção", "Não definiu o país do cliente!", "OK", null);
							return;
						}
						
						
						// These transport checks run whatever m_tipo.PedeDadosTransp says. Each
						// failure also shows and ticks the transport checkbox so the user can find
						// the missing field.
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
						// End date and end time must be given together or left out together; these
						// two checks reject either one alone.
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
						// Compares start and end as concatenated date and time strings, relying on
						// their fixed-width zero-padded form. On the same day, a start time of
						// 09:30 against an end time of 08:00 makes the start string greater, so it
						// is rejected. The check is skipped when no end date is set.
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
						
						// The bank, account, bank movement type and bank payment form are all
						// required only when the bank section is visible and its reflect box is
						// ticked.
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
						
				      	// When AutoFact documents are offered but none is related, the user gets a
				      	// failure sound and a Sim/Não prompt. continuar() then runs only on button
				      	// 1. The return keeps the else branches from running too.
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
		// Cancel returns RESULT_CANCELED without saving anything.
		m_butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		// Swaps the load and unload places field by field. All current values are read into locals
		// before any control is written, so nothing is overwritten early. The unload EntregaID is
		// left in place.
		m_butInverter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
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
		
		
		// A fresh observation lookup is built on each click. Only a row with a non-blank Codigo
		// replaces the general observations text.
		m_butPesqObsGeral.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CTabPesqObsLinNew ctabObsLins = new CTabPesqObsLinNew(m_ctx);
				ctabObsLins._Init(m_ctx, false, false, false);
				ctabObsLins.setOnClicouListener(new CTabPesqObsLinNew.onClicouListener() {
					@Override
					public void onClicou(TBL_ObsLin obslin) {
						if (obslin.Codigo.trim().length() > 0) {
							m_txtObsGeral.setText(obslin.Observa);
						}
					}
				});
				ctabObsLins._ShowPesquisa();
			}
		});
		// The server search needs some text; an empty box only shows an alert.
		m_butPesqContribs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_txtNomePesquisa.getText().toString().trim().length() == 0) {
					EAlert e_Alerta = new EAlert(m_ctx);
					e_Alerta.e_ShowInfoAlert("Atenção", "Tem que introduzir um nome ou contribuinte para pesquisar!", "Ok", null);
				} else
					new LoadContribuintes(m_txtNomePesquisa.getText().toString()).execute();
			}
		});	
		
		// Started last so that every view and listener above exists before CarregaControls runs in
		// onPostExecute.
		new LoadInicial().execute();
	}
/**
 * Starts the server validation of the document about to be closed. The listeners must be attached
 * before Valida runs so that both callbacks reach this screen. Saving only goes on from onValidou
 * when valida is true.
 */
private void continuar()
{
    ServiceValidacoes m_validacoes = new ServiceValidacoes(m_ctx);
    // onChegou only refreshes the proposed number from RetornoValidacoes.ProxNumero in the
    // database path returned by the service. An SQLException is ignored and leaves the number
    // unchanged.
    m_validacoes.setOnChegouListener(new ServiceValidacoes.onChegouListener() {
        @Override
        public void onChegou(String dbOut) {
            String valida_caminho_bd = dbOut;
            DB_Transf b = new DB_Transf(m_ctx, valida_caminho_bd );
            try {
                b.open();
                Cursor mCursor = b.rawQuery_COLLATE("Select ProxNumero from RetornoValidacoes",null);
                if (mCursor != null ) {
                    if (mCursor.moveToFirst()) {
                        m_txtNumero.setText(mCursor.getString(0));
                    }
                    mCursor.close();
                }

                b.close();
            } catch (SQLException e) {
            }

        }
    });

    // When the validation passes, RetornoValidacoes gives the next number and whether another
    // client already has this contributor. If that read fails, perg_muda_clidiv stays 0 and the
    // flow goes straight on to saving. When valida is false, this listener does nothing further.
    m_validacoes.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
        @Override
        public void onValidou(String dbOut, boolean valida) {
            String valida_caminho_bd = dbOut;

            int perg_muda_clidiv = 0;
            String perg_muda_clidiv_cod = "";
            String perg_muda_clidiv_descr = "";


            if (valida) {
                DB_Transf b = new DB_Transf(m_ctx, valida_caminho_bd);
                try {
                    b.open();
                    Cursor mCursor = b.rawQuery_COLLATE("Select * from RetornoValidacoes", null);
                    if (mCursor != null) {
                        if (mCursor.moveToFirst()) {
                            perg_muda_clidiv = mCursor.getInt(mCursor.getColumnIndex("Perg_Muda_CliDiv"));
                            perg_muda_clidiv_cod = mCursor.getString(mCursor.getColumnIndex("Perg_Muda_CliDiv_Cod"));
                            perg_muda_clidiv_descr = mCursor.getString(mCursor.getColumnIndex("Perg_Muda_CliDiv_Descr"));
                            m_txtNumero.setText(mCursor.getString(mCursor.getColumnIndex("ProxNumero")));

                        }
                        mCursor.close();
                    }
                    b.close();
                } catch (SQLException e) {
                }

                if ( perg_muda_clidiv == 1 ) {
                    //Existe outro cliente com o contribuinte indicado: perguntar se o documento muda para ele
                    final String fPerg_Muda_CliDiv_Cod = perg_muda_clidiv_cod;
                    final EAlert e_alert = new EAlert( m_ctx );
                    e_alert.setOnClicouListener(new EAlert.onClicouListener() {
                        @Override
                        public void Clicou(Context ctx, int ID_Botao, String Cod, String OutrosDados, String OutrosDados2, Object objOut) {

                            if (ID_Botao == 1 ) {
                                //efetuar a mudança do documento para esse cliente
                                MudaCliente_Doc a = new MudaCliente_Doc(m_cliente.Codigo,fPerg_Muda_CliDiv_Cod,m_dataencerramento.e_getDataAMD().substring(0,4),"WeFatLine - Faturação de Clientes");
                                a.execute();
                            } else {
                                continua_para_ecran_gravar_final();
                            }

                        }
                    } );
                    e_alert.e_ShowMultiButtonAlert("Atenção", "Existe uma ficha de cliente aberta com o contribuinte indicado!\r\nCódigo : "+fPerg_Muda_CliDiv_Cod+"\r\nDescrição : "+perg_muda_clidiv_descr+"\r\n\r\nMudar o documento para o cliente encontrado?", null, "Sim", "Não");

                } else {
                    continua_para_ecran_gravar_final();
                }

            }
        }
    });

    // The FS types are sent only while the FS panel is visible; otherwise both stay empty strings.
    String codigo_formapagamento = "";
    String codigo_formapagamentorecibo = "";
    if (m_lo_FS.getVisibility() == View.VISIBLE) {
        codigo_formapagamento = m_ctabTipoMov_FS_Venda._getConteudo().Codigo;
        codigo_formapagamentorecibo = m_ctabTipoMov_FS_Recibo._getConteudo().Codigo;
    }

    // The checks the server must run are given as one semicolon-separated list with a trailing
    // separator. The FS codes, CAE and six motive codes are passed alongside the contributor and
    // client country.
    m_validacoes.Valida("Encerramento Final",m_tipo.Codigo, m_txtNumero.getText().toString(), m_armazem.Codigo, m_cliente.Codigo, m_dataencerramento.e_getDataAMD(),m_evalTotalDocumento.e_getValor(),"","","","",0.0,0.0,0.0,0.0,0.0,"","",m_txtContribuinte.getText().toString(), m_ctabPesqPais._getConteudo().Codigo,"clidiv_contrib;validatipomovutilizador;validacontribuinte;compara_numero_data;compara_dias_data;verdatas;desconto_max_fimdoc;validanumerodoc;verificadatasys;validacae;alteracoes_pendentes_iva;validatipoclassifica;validaseriestabtipomov;regioesiva;validatipocliente;validamotivoise;",
    m_evalDescFinalPerc.e_getValor(),"",m_ctabPesqCAE._getConteudo().Codigo,m_ctabPesqMotivo1._getConteudo().Codigo,m_ctabPesqMotivo2._getConteudo().Codigo,m_ctabPesqMotivo3._getConteudo().Codigo,m_ctabPesqMotivo4._getConteudo().Codigo,m_ctabPesqMotivo5._getConteudo().Codigo,m_ctabPesqMotivo6._getConteudo().Codigo,codigo_formapagamento,codigo_formapagamentorecibo,0,"","","","","","","","","");

}
/**
 * Sets the change from the given control, or from m_evalEntregou when null is passed. The two
 * branches use the same formula.
 */
private void calculatroco(EValor pevalEntregou)
{
    if (pevalEntregou != null)
    {
        // The change is the amount handed over minus the total, never below 0. For a total of
        // 12.50, handing over 20.00 gives 7.50, and handing over 5.00 gives 0.00.
        m_evalTroco.e_setValor(Math.max(0.0, pevalEntregou.e_getValor() - m_evalTotalDocumento.e_getValor()));
    }
    else
    {
        m_evalTroco.e_setValor(Math.max(0.0, m_evalEntregou.e_getValor() - m_evalTotalDocumento.e_getValor()));
    }

}
    /**
     * Joins the NumDocAT of every checked AutoFact row with "; ". Checked rows NumDocAT "A1" and
     * "A3" give "A1; A3". The result is empty when the panel is hidden or nothing is checked.
     */
    private StringBuilder ListaAtribuicoes_AutoFact() {
        StringBuilder fack = new StringBuilder();
        if (m_lo_AutoFac.getVisibility() == View.VISIBLE) {

            for (int i = 0; i < m_lvw_docs_autofac.e_getRecordCount(); i++) {
                if (m_lvw_docs_autofac.e_getItemChecked(i) != false) {
                    if (fack.length() > 0) {
                        fack.append("; ");
                    }
                    fack.append(m_lvw_docs_autofac.e_getStringColumnValue(i, "NumDocAT"));
                }
            }
        }
        return fack;
    }

	/**
	 * Runs after all checks and the server validation pass. It stores the chosen FS types, builds
	 * the derived values, hands everything to FaturaCli1_FechaDoc, and routes its outcome to
	 * attributions, printing or a discount recalculation.
	 */
	private void continua_para_ecran_gravar_final() {

		// ==========================================================================
		// REGISTA OS CODIGOS DOS TIPOS DE MOVIMENTO DE FS (VENDA E RECIBO) SELECIONADOS PELO UTILIZADOR

		String tipo1 = "FS_FAC_" + MainMod.WS_Service_SQLDataBase + "_" + MainMod.config_Utilizador;
		// The setting key combines the SQL database name and the user. CarregaControls reads the
		// same two keys to preselect these types next time.
		Funcoes.void_SaveSetting_String(m_ctx,tipo1,m_ctabTipoMov_FS_Venda._getConteudo().Codigo);
		String tipo2 = "FS_REC_" + MainMod.WS_Service_SQLDataBase + "_" + MainMod.config_Utilizador;
		Funcoes.void_SaveSetting_String(m_ctx,tipo2,m_ctabTipoMov_FS_Recibo._getConteudo().Codigo);

		// ==========================================================================
		// PREENCHE VARIAVEIS

		int v_dr = Funcoes.int_dr(m_eintCondPag.e_getValor());

		// Uses the same precedence as CalculaDescontos, with a later match overwriting an earlier
		// one. With an enabled 5 % and an enabled total of 90, the result is "T". It stays empty
		// when no enabled discount is positive.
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
		// "-99" is sent in place of the selector key whenever the RGPD section is hidden.
		String RGPD = m_eselRGPD.e_getChave();
		if (m_loRGPD.getVisibility() != View.VISIBLE)
			RGPD = "-99";

		String fs_venda = "";
		String fs_recibo = "";
		if (m_lo_FS.getVisibility() == View.VISIBLE) {
			fs_venda = m_ctabTipoMov_FS_Venda._getConteudo().Codigo;
			fs_recibo = m_ctabTipoMov_FS_Recibo._getConteudo().Codigo;
		}

		// A hidden payment section is emptied so no leftover selection is sent.
		if (m_loFormaPag.getVisibility() != View.VISIBLE) {
			m_ctabPagaComoSel._Limpa();
		}

		// Each filled slot is sent as the TabIva code and the chosen motive code joined by ";".
		// Code "4" with motive "X1" gives "4;X1". A blank slot sends an empty string.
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

		// The bank code is sent only when the reflect box is ticked; the other bank fields are
		// sent as they are.
		String recarga_banco = m_ctabBanco_Banco._getConteudo().Codigo;
		if (!m_chkRefleteBancos.isChecked())
			recarga_banco = "";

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
		// On failure, only an fextra of "xxx" triggers anything, namely a discount recalculation.
		// On success, the attribution step runs only when ActivaAtribuicoes is "1", AfectaCli is
		// none of NA, D+, S+ and S-, and the original m_totaldoc is positive. Every other success
		// goes straight to prepara_para_imprimir_doc.
		doc.setOnFechouListener(new FaturaCli1_FechaDoc.onFechou() {
			@Override
			public void onFechou(boolean bok, String ftipo, String fnumero, String fdata, String fextra,
								 String frec_tipo, String frec_numero, String mensagem, String params) {
				if (bok)
				{
					//sucesso - imprimir documento?
					if (MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1")) {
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
								// The attribution steps run only when the lock on this client was
								// created and was not already held. The alert below appears only
								// when bok is false.
								lk.setOnLockCreatedListener(new ELock.onLockCreatedListener() {
									@Override
									public void onLockCreated(boolean bocupado, boolean bok, String chave, String mensagem_erro1) {
										if (bok && !bocupado) {
											//LANCA ATRIBUICOES
											GetDocumentosAtribuicoes atribs = new GetDocumentosAtribuicoes(
													m_ctx, "atribuicoes.db3",
													m_tipo.Codigo, m_tipo.AfectaCli, m_cliente.Codigo);
											// After the attributable documents are loaded into
											// atribuicoes.db3, the dialog opens with the original
											// m_totaldoc as the amount to attribute.
											atribs.setOnTerminouAtribListener(new GetDocumentosAtribuicoes.onTerminouAtribListener() {
												@Override
												public void onTerminou() {
													//ABRE DIALOGO ATRIBUICOES
													Dlg_Atribuicoes dl = new Dlg_Atribuicoes(m_ctx,
															m_tipo.Codigo, m_tipo.AfectaCli, m_cliente.Codigo, m_totaldoc);
													dl.setOnValidouListener(new Dlg_Atribuicoes.onValidouListener() {
														@Override
														public void onValidou(boolean bvalidou, String atribuicoes) {
															// The attribution launch uses the document type,
															// number and date returned by the close and the
															// string the dialog returned.
															LancaAtribs lancaa = new LancaAtribs(
																	m_ctx, ftipo, fnumero,
																	fdata, m_cliente.Codigo, atribuicoes
															);
															lancaa.setOnLancouListener(new LancaAtribs.onLancou() {
																@Override
																public void onLancou(boolean bok) {
																	//DESBLOQUEIA CLIENTE
																	lk.DeleteLock(chave);
																	// The client lock is released before the screen
																	// returns, so the next document for this client can
																	// lock it again.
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
											if (!bok) {
												//nao foi possivel obter o lock para o cliente
												EAlert bx = new EAlert(m_ctx);
												bx.setOnClicouListener(new EAlert.onClicouListener() {
													@Override
													public void Clicou(Context ctx, int decisao, String id, String parametro, String chave, Object objecto) {
														// Only button 1 continues to the result; any other
														// answer leaves the screen open with the document
														// already closed.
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
								// The lock key is per client, for example "LockLinRec" + "C001"
								// for client C001, so two attribution runs for the same client
								// exclude each other.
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
					// The close's params string reaches GetTotais_Fim as its message. With
					// confirmation set and more than one payment form selected, that message is
					// shown, minus a leading "exx_" or "exp_".
					if (fextra.equals("xxx")) {
						//recalcula descontos
						CalculaDescontos(true, params);
					}

				}
			}
		});
		doc.execute();

	}
	
	/**
	 * Ends the activity with RESULT_OK and the keys of the closed document and any receipt.
	 * TotalDoc is the total received at launch, not the edited document total.
	 */
	private void prepara_para_imprimir_doc(String p_tipoFac,String p_numeroFac,String p_dataDoc,String p_Cliente,String p_tipoRec,String p_NumeroRec) 
	{
		Intent intent=new Intent();
	 	Bundle b=new Bundle();
	 	double xTotaldoc=m_totaldoc;
	 	
	 	b.putString("Tipo_FAC", p_tipoFac);
	 	b.putString("Numero_FAC", p_numeroFac);
	 	b.putString("Data", p_dataDoc);
	 	b.putString("Cliente", p_Cliente);
	 	b.putString("Tipo_REC",p_tipoRec);
	 	b.putString("Numero_REC",p_NumeroRec);
	 	b.putDouble("TotalDoc",xTotaldoc);
	 	intent.putExtras(b);
		setResult(Activity.RESULT_OK,intent);
		finish();
		return;
	}
	
	/**
	 * Copies the client address into the unload place. The district comes from the client's
	 * postal-code lookup, and street and door number are cleared because the client block has
	 * none.
	 */
	private void CopiaDadosCliente2Descarga()
	{
		m_txtDescarga_Morada.setText(m_txtMorada.getText().toString());
		m_txtDescarga_Localidade.setText(m_txtLocal.getText().toString());
		m_ctabDescarga_CodPostal._setConteudo(m_ctabPesqCodPostal._getConteudo().Codigo);
		m_ctabDescarga_Pais._setConteudo(m_ctabPesqPais._getConteudo().Codigo);
		m_txtDescarga_Distrito.setText(m_ctabPesqCodPostal._getConteudo().Distrito);
		m_txtDescarga_Rua.setText("");
		m_txtDescarga_Policia.setText("");
	}
	
	/**
	 * Sets up exemption slot p_numMotivo (1 to 6; any other number changes nothing). The slot is
	 * shown only for a non-blank code with a zero rate. A given cTitulo is preselected and checked
	 * by MainMod.ValidaMotivoIseIva: an empty answer locks the lookup, while a non-empty one
	 * leaves it as it was. With no title the lookup stays editable. The code box always receives
	 * p_motivo_Codigo, even when hidden.
	 */
	private void MostraEscondeMotivoIseIva(int p_numMotivo,String p_motivo_Codigo,double p_motivo_Percentagem,String cTitulo,String pCaminhoGlobalDBFastSystem)
	{
		boolean rExemptoIva=false;
		if(p_motivo_Codigo.trim().length() > 0 && p_motivo_Percentagem == 0)
			rExemptoIva = true;
		
		String retMsg 	= "",
				   crLf 		= "\r\n";
		
		if(p_numMotivo == 1)
		{
			if(rExemptoIva)
			{
				m_txtCodigoMotivo1.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo1.setVisibility(View.VISIBLE);
				if(cTitulo.trim().length()>0)
				{
					// Preselects the motive from Fecho_Ini.db3 before validating it, because the
					// validation reads the lookup's current content.
					m_ctabPesqMotivo1._setConteudo(cTitulo,"Fecho_Ini.db3");
					String retObs=MainMod.ValidaMotivoIseIva(pCaminhoGlobalDBFastSystem,m_ctabPesqMotivo1,false);
					if(retObs.length()>0)
					{
						if(retObs.trim().length()>0 && !"".contains(retObs)) {retMsg += (retMsg.length() > 0 ? crLf : "" ) + retObs;}
					} 
					else
						m_ctabPesqMotivo1.setEnabled(false);
				}
				else
					m_ctabPesqMotivo1.setEnabled(true);
			}
			else
			{
				m_txtCodigoMotivo1.setVisibility(View.GONE);
				m_ctabPesqMotivo1.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo1.setText(p_motivo_Codigo);
		}
		else if(p_numMotivo == 2)
		{
			if(rExemptoIva)
			{
				m_txtCodigoMotivo2.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo2.setVisibility(View.VISIBLE);
				if(cTitulo.trim().length()>0)
				{
					m_ctabPesqMotivo2._setConteudo(cTitulo,"Fecho_Ini.db3");
					String retObs=MainMod.ValidaMotivoIseIva(pCaminhoGlobalDBFastSystem,m_ctabPesqMotivo2,false);
					if(retObs.length()>0)
					{
						if(retObs.trim().length()>0 && !"".contains(retObs)) {retMsg += (retMsg.length() > 0 ? crLf : "" ) + retObs;}
					} 
					else
						m_ctabPesqMotivo2.setEnabled(false);
				}
				else
					m_ctabPesqMotivo2.setEnabled(true);
			}
			else
			{
				m_txtCodigoMotivo2.setVisibility(View.GONE);
				m_ctabPesqMotivo2.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo2.setText(p_motivo_Codigo);
		}
		else if(p_numMotivo == 3)
		{
			if(rExemptoIva)
			{
				m_txtCodigoMotivo3.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo3.setVisibility(View.VISIBLE);
				if(cTitulo.trim().length()>0)
				{
					m_ctabPesqMotivo3._setConteudo(cTitulo,"Fecho_Ini.db3");
					String retObs=MainMod.ValidaMotivoIseIva(pCaminhoGlobalDBFastSystem,m_ctabPesqMotivo3,false);
					if(retObs.length()>0)
					{
						if(retObs.trim().length()>0 && !"".contains(retObs)) {retMsg += (retMsg.length() > 0 ? crLf : "" ) + retObs;}
					} 
					else
						m_ctabPesqMotivo3.setEnabled(false);
				}
				else
					m_ctabPesqMotivo3.setEnabled(true);
			}
			else
			{
				m_txtCodigoMotivo3.setVisibility(View.GONE);
				m_ctabPesqMotivo3.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo3.setText(p_motivo_Codigo);
		}
		if(p_numMotivo == 4)
		{
			if(rExemptoIva)
			{
				m_txtCodigoMotivo4.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo4.setVisibility(View.VISIBLE);
				if(cTitulo.trim().length()>0)
				{
					m_ctabPesqMotivo4._setConteudo(cTitulo,"Fecho_Ini.db3");
					String retObs=MainMod.ValidaMotivoIseIva(pCaminhoGlobalDBFastSystem,m_ctabPesqMotivo4,false);
					if(retObs.length()>0)
					{
						if(retObs.trim().length()>0 && !"".contains(retObs)) {retMsg += (retMsg.length() > 0 ? crLf : "" ) + retObs;}
					} 
					else
						m_ctabPesqMotivo4.setEnabled(false);
				}
				else
					m_ctabPesqMotivo4.setEnabled(true);
			}
			else
			{
				m_txtCodigoMotivo4.setVisibility(View.GONE);
				m_ctabPesqMotivo4.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo4.setText(p_motivo_Codigo);
		}
		if(p_numMotivo == 5)
		{
			if(rExemptoIva)
			{
				m_txtCodigoMotivo5.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo5.setVisibility(View.VISIBLE);
				if(cTitulo.trim().length()>0)
				{
					m_ctabPesqMotivo5._setConteudo(cTitulo,"Fecho_Ini.db3");
					String retObs=MainMod.ValidaMotivoIseIva(pCaminhoGlobalDBFastSystem,m_ctabPesqMotivo5,false);
					if(retObs.length()>0)
					{
						if(retObs.trim().length()>0 && !"".contains(retObs)) {retMsg += (retMsg.length() > 0 ? crLf : "" ) + retObs;}
					} 
					else
						m_ctabPesqMotivo5.setEnabled(false);
				}
				else
					m_ctabPesqMotivo5.setEnabled(true);
			}
			else
			{
				m_txtCodigoMotivo5.setVisibility(View.GONE);
				m_ctabPesqMotivo5.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo5.setText(p_motivo_Codigo);
		}
		if(p_numMotivo == 6)
		{
			if(rExemptoIva)
			{
				m_txtCodigoMotivo6.setVisibility(View.VISIBLE);
				m_ctabPesqMotivo6.setVisibility(View.VISIBLE);
				if(cTitulo.trim().length()>0)
				{
					m_ctabPesqMotivo6._setConteudo(cTitulo,"Fecho_Ini.db3");
					String retObs=MainMod.ValidaMotivoIseIva(pCaminhoGlobalDBFastSystem,m_ctabPesqMotivo6,false);
					if(retObs.length()>0)
					{
						if(retObs.trim().length()>0 && !"".contains(retObs)) {retMsg += (retMsg.length() > 0 ? crLf : "" ) + retObs;}
					} 
					else
						m_ctabPesqMotivo6.setEnabled(false);
				}
				else
					m_ctabPesqMotivo6.setEnabled(true);
			}
			else
			{
				m_txtCodigoMotivo6.setVisibility(View.GONE);
				m_ctabPesqMotivo6.setVisibility(View.GONE);
			}
			m_txtCodigoMotivo6.setText(p_motivo_Codigo);
		}
		
		if(retMsg.trim().length()>0)
		{
		}
	}
	
	/**
	 * Fires Entregou's change listener by hand so the change is recomputed before validating, even
	 * if the user never edited the amount.
	 */
	private void Forca_validates_evalor_locais()
	{
		//Dispara o validates do evalor
		m_evalEntregou.disparaValorChanged_Manual();
	}
	
	/**
	 * Returns true when the exemption section is hidden. Otherwise all six visible lookups are
	 * checked before one alert, and a single empty visible motive makes the result false.
	 */
	boolean ValidaMotivosIsencao()
	{
		if(m_loMotivosIsencao.getVisibility()==View.VISIBLE)
		{		
			boolean rOk=true;
			
			if(m_ctabPesqMotivo1.getVisibility()==View.VISIBLE)
			{
				if(m_ctabPesqMotivo1._getConteudo().Codigo.trim().length()==0)
					rOk=false;
			}
			
			if(m_ctabPesqMotivo2.getVisibility()==View.VISIBLE)
			{
				if(m_ctabPesqMotivo2._getConteudo().Codigo.trim().length()==0)
					rOk=false;
			}
			
			if(m_ctabPesqMotivo3.getVisibility()==View.VISIBLE)
			{
				if(m_ctabPesqMotivo3._getConteudo().Codigo.trim().length()==0)
					rOk=false;
			}
			
			if(m_ctabPesqMotivo4.getVisibility()==View.VISIBLE)
			{
				if(m_ctabPesqMotivo4._getConteudo().Codigo.trim().length()==0)
					rOk=false;
			}
			
			if(m_ctabPesqMotivo5.getVisibility()==View.VISIBLE)
			{
				if(m_ctabPesqMotivo5._getConteudo().Codigo.trim().length()==0)
					rOk=false;
			}
			
			if(m_ctabPesqMotivo6.getVisibility()==View.VISIBLE)
			{
				if(m_ctabPesqMotivo6._getConteudo().Codigo.trim().length()==0)
					rOk=false;
			}
			
			if(!rOk)
			{
				EAlert alert = new EAlert(m_ctx);
				alert.e_ShowInfoAlert("Atenção", "Tem que preencher os motivos de isenção!","OK",null);
			}
			return rOk;
		}
		else
			return true;
	}

    /**
     * Asks the server to move the document of type m_tipo.Codigo for the given year from the old
     * client to the new one. On success it chains into Refresh_NovoCliente; on failure it shows
     * strResult.
     */
    private class MudaCliente_Doc extends EAsyncTask<Void, Void, RetDiversos>{
        String m_oldcliente;
        String m_newcliente;
        String m_ano;
        String m_formcaption;
        String m_contribuinte="";

        public MudaCliente_Doc(String oldcliente, String newcliente, String ano, String formcaption){
            this.m_oldcliente=oldcliente;
            this.m_newcliente=newcliente;
            this.m_ano=ano;
            this.m_formcaption=formcaption;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_dialog=EProgressDialog.e_CreateProgressDialog(m_ctx,false,"Mudando cliente","Aguarde por favor...");
        }

        @Override
        protected RetDiversos doInBackground(Void... params) {
            RetDiversos _ret=new RetDiversos();
            try {
                // Any exception from the call becomes a failed result with the exception message
                // in retMsg.
                _ret=new ServiceConnect(frmFaturaCli1_Fecho.this,m_ctx, MainMod.WS_Service_ServerAddress).
                        WeFatLine_FaturaCli1_MudaCliente_Doc(m_tipo.Codigo, m_oldcliente, m_newcliente, m_ano, m_formcaption);
                return _ret;
            } catch (Exception e) {
                _ret.boolResult=false;
                _ret.retMsg=e.getMessage();
                return _ret;
            }
        }

        @Override
        protected void onPostExecute(RetDiversos retbool) {
            super.onPostExecute(retbool);
            if (m_dialog!=null)
                m_dialog.e_dismiss();

            if (!retbool.boolResult){
                new EAlert(m_ctx).e_ShowInfoAlert("Atenção",retbool.strResult+".","Ok",null);
                return;
            }
            //Faz o refresh aos dados do novo cliente....
            new Refresh_NovoCliente(m_newcliente).execute();
        }

        /**
         * Fetches the new client's full row from the server and returns it to the caller, which
         * must then restart the document flow with it.
         */
        private class Refresh_NovoCliente extends EAsyncTask<Void, Void, RetDiversos>{
            TBL_Clientes m_cli;
            String m_newcliente;
            String m_contribuinte="";

            public Refresh_NovoCliente(String newcliente){
                this.m_newcliente=newcliente;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                m_dialog=EProgressDialog.e_CreateProgressDialog(m_ctx,false,"Atualizando cliente","Aguarde por favor...");
            }

            @Override
            protected RetDiversos doInBackground(Void... params) {
                RetDiversos _ret=new RetDiversos();
                try {
                    //Plicas duplicadas para não quebrar o literal SQL
                    String sql="Select * from Clientes Where Codigo='"+String.valueOf(m_newcliente).replace("'","''")+"'";
                    _ret=new ServiceConnect(frmFaturaCli1_Fecho.this,m_ctx, MainMod.WS_Service_ServerAddress).
                            Get_Server_Data_XML("Clientes",sql);
                    // The first parsed row becomes the new client. An empty list makes get(0)
                    // throw, and the catch turns that into a failed result.
                    m_cli=ServiceConnect.parseSoapXml(_ret.retMsg,"Clientes",TBL_Clientes.class).get(0);
                    return _ret;
                } catch (Exception e) {
                    _ret.boolResult=false;
                    _ret.retMsg=e.getMessage();
                    return _ret;
                }
            }

            @Override
            protected void onPostExecute(RetDiversos retbool) {
                super.onPostExecute(retbool);
                if (m_dialog!=null)
                    m_dialog.e_dismiss();

                if (!retbool.boolResult){
                    new EAlert(m_ctx).e_ShowInfoAlert("Atenção",retbool.strResult+".","Ok",null);
                    return;
                }
                //Devolve o novo cliente a quem chamou
                Intent intent=new Intent(m_ctx,frmFaturaCli1_Fecho.class);
                Bundle _bun=new Bundle();
                _bun.putSerializable("Cliente",m_cli);
                intent.putExtras(_bun);
                // -99 is a custom result code, distinct from RESULT_OK and RESULT_CANCELED. The
                // intent only carries the new client under "Cliente"; it is not started.
                setResult(-99,intent);
                frmFaturaCli1_Fecho.this.finish();
            }
        }
    }

    /**
     * Keeps the three discount inputs in range: the percentage in [0, 100), the value between 0
     * and m_valoriliq minus m_valordesc, and the total between 0 and m_totaldoc. Every failure
     * shows an alert, resets the discounts, sets the total and amount handed over back to
     * m_totaldoc, rebuilds the payment amounts and recomputes the change. For example, with
     * m_valoriliq 200 and m_valordesc 20, a value of 181 is rejected.
     */
    boolean Validacao_Descontos_Finais(){
        if (m_evalDescFinalPerc.e_getValor()<0){
            new EAlert(m_ctx).e_ShowInfoAlert("Atenção","Não pode ter descontos negativos!","OK",null);
            m_evalDescFinalPerc.e_setValor(0);
            m_evalDescFinalVal.e_setValor(0);
            m_evalTotalDocumento.e_setValor(m_totaldoc);
            m_ctabPagaComoSel._LimpaValores();
            m_ctabPagaComoSel._setValor(m_evalTotalDocumento.e_getValor());
            m_evalEntregou.e_setValor(m_totaldoc);
            calculatroco(m_evalEntregou);
            return false;
        }
        if (m_evalDescFinalPerc.e_getValor()>=100){
            new EAlert(m_ctx).e_ShowInfoAlert("Atenção","O desconto não pode ser igual ou superior a 100%!","OK",null);
            m_evalDescFinalPerc.e_setValor(0);
            m_evalDescFinalVal.e_setValor(0);
            m_evalTotalDocumento.e_setValor(m_totaldoc);
            m_ctabPagaComoSel._LimpaValores();
            m_ctabPagaComoSel._setValor(m_evalTotalDocumento.e_getValor());
            m_evalEntregou.e_setValor(m_totaldoc);
            calculatroco(m_evalEntregou);
            return false;
        }
        // The upper bound on the value discount is checked before its negative check, so a
        // negative value reaches the check below.
        if (m_evalDescFinalVal.e_getValor()>(m_valoriliq-m_valordesc)){
            new EAlert(m_ctx).e_ShowInfoAlert("Atenção","O valor do desconto não pode ser superior ao valor líquido!","OK",null);
            m_evalDescFinalPerc.e_setValor(0);
            m_evalDescFinalVal.e_setValor(0);
            m_evalTotalDocumento.e_setValor(m_totaldoc);
            m_ctabPagaComoSel._LimpaValores();
            m_ctabPagaComoSel._setValor(m_evalTotalDocumento.e_getValor());
            m_evalEntregou.e_setValor(m_totaldoc);
            calculatroco(m_evalEntregou);
            return false;
        }
        if (m_evalDescFinalVal.e_getValor()<0){
            new EAlert(m_ctx).e_ShowInfoAlert("Atenção","O desconto de valor não pode negativo!","OK",null);
            m_evalDescFinalPerc.e_setValor(0);
            m_evalDescFinalVal.e_setValor(0);
            m_evalTotalDocumento.e_setValor(m_totaldoc);
            m_ctabPagaComoSel._LimpaValores();
            m_ctabPagaComoSel._setValor(m_evalTotalDocumento.e_getValor());
            m_evalEntregou.e_setValor(m_totaldoc);
            calculatroco(m_evalEntregou);
            return false;
        }
        if (m_evalTotalDocumento.e_getValor()>m_totaldoc){
            // The limit in the message is m_totaldoc formatted with the configured currency
            // decimals.
            new EAlert(m_ctx).e_ShowInfoAlert("Atenção","Total do documento não pode ser superior a "+Funcoes.string_FDNum(m_totaldoc,MainMod.config_ParamGeral.CasaDec)+"!","OK",null);
            m_evalDescFinalPerc.e_setValor(0);
            m_evalDescFinalVal.e_setValor(0);
            m_evalTotalDocumento.e_setValor(m_totaldoc);
            m_ctabPagaComoSel._LimpaValores();
            m_ctabPagaComoSel._setValor(m_evalTotalDocumento.e_getValor());
            m_evalEntregou.e_setValor(m_totaldoc);
            calculatroco(m_evalEntregou);
            return false;
        }
        if (m_evalTotalDocumento.e_getValor()<0){
            new EAlert(m_ctx).e_ShowInfoAlert("Atenção","O Total do documento não pode ser negativo!","OK",null);
            m_evalDescFinalPerc.e_setValor(0);
            m_evalDescFinalVal.e_setValor(0);
            m_evalTotalDocumento.e_setValor(m_totaldoc);
            m_ctabPagaComoSel._LimpaValores();
            m_ctabPagaComoSel._setValor(m_evalTotalDocumento.e_getValor());
            m_evalEntregou.e_setValor(m_totaldoc);
            calculatroco(m_evalEntregou);
            return false;
        }
        return true;
    }

    /**
     * Loads the AutoFact rows whose data falls between the two dates, both ends included,
     * comparing the date strings in AMD form.
     */
    private void CarregaDocs_AutoFact(){
        String _datainiautofact=m_dataini_autofac.e_getDataAMD();
        String _datafiauautofact=m_datafim_autofac.e_getDataAMD();
        m_lvw_docs_autofac.e_setDbName("Fecho_Ini.db3");
        String _sql="Select * from AutoFact Where data>='"+_datainiautofact+"' and data<='"+_datafiauautofact+"'";
        m_lvw_docs_autofac.e_setSQLStatement(_sql);
        m_lvw_docs_autofac.e_Load();
    }

    /**
     * Asks the server to prepare Fecho_Ini.db3 for this warehouse, type, client and date, then
     * reads it locally to fill the screen. On failure the user sees the message and the activity
     * closes when the alert is dismissed.
     */
    private class LoadInicial extends EAsyncTask<Void, Void, RetDiversos> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_dialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Encerramento", "Carregando dados...");
        }

        @Override
        protected RetDiversos doInBackground(Void... params) {
            RetDiversos _ret = new RetDiversos();
            try {
                String _dbname="Fecho_Ini.db3";
                // The local database name is passed to the service and then opened by name in
                // onPostExecute.
                _ret=new ServiceConnect(frmFaturaCli1_Fecho.this,m_ctx,MainMod.WS_Service_ServerAddress).
                        WeFatLine_FaturaCli1_Fecho_Ini(_dbname, m_armazem.Codigo, m_tipo.Codigo, m_cliente.Codigo, m_sdata, m_listaValidaFS);
                return _ret;
            } catch (Exception e) {
                _ret.boolResult = false;
                _ret.retMsg = e.getMessage();
                return _ret;
            }
        }

        @Override
        protected void onPostExecute(RetDiversos retbool) {
            super.onPostExecute(retbool);
            if (m_dialog != null)
                m_dialog.e_dismiss();

            // Any button on this alert finishes the activity, because the screen cannot work
            // without the initial data.
            if (!retbool.boolResult) {
                EAlert ealert=new EAlert(m_ctx);
                ealert.setOnClicouListener(new EAlert.onClicouListener() {
                    @Override
                    public void Clicou(Context context, int ibutao, String caption, String selec_id, String selec_ids, Object extra) {
                        frmFaturaCli1_Fecho.this.finish();
                    }
                });
                ealert.e_ShowInfoAlert("Atenção",retbool.strResult+".","Ok",null);
                return;
            }
            // The listener is set before _Init so that it is in place when the payment list
            // finishes loading. It then preselects the client's PagaComo and mirrors the first
            // selected form into the bank payment form.
            m_ctabPagaComoSel.setonLoadCompletedListener(new CTabFormasPagSel.onLoadCompletedListener() {
                @Override
                public void onLoadCompleted() {
                    if (m_cliente!=null){
                        m_ctabPagaComoSel._setSelected(m_cliente.PagaComo);
                    }
                    if (m_ctabPagaComoSel._getSelecionados().size()>0) {
                        m_ctabPagaComo_Banco._setConteudo(m_ctabPagaComoSel._getSelecionados().get(0).getCodigo());
                    }
                }
            });
            // The first boolean passed to _Init is true only when VariosPagaComo is 1; the
            // document total is given as the amount to split.
            if (MainMod.config_UtilConfGeral.VariosPagaComo==1)
                m_ctabPagaComoSel._Init(m_ctx, true, m_totaldoc,"Fecho_Ini.db3");
            else {
                m_ctabPagaComoSel._Init(m_ctx, false, m_totaldoc, "Fecho_Ini.db3");
            }
            DB_Transf _db=new DB_Transf(m_ctx,"Fecho_Ini.db3");
            _db.open();
            try {
                // Each non-blank row in MsgErro raises its own alert, so several rows give several
                // alerts. Read errors are ignored.
                Cursor cursor = _db.rawQuery_COLLATE("Select * from MsgErro ",null);

                if (cursor!=null){
                    while (cursor.moveToNext()){
                        String _msg = cursor.getString(cursor.getColumnIndex("Msg"));
                        EAlert ealert=new EAlert(m_ctx);
                        if (_msg.trim().length()>0) {
                            ealert.e_ShowInfoAlert("Atenção", _msg + ".", "Ok", null);
                        }
                    }
                    cursor.close();
                }
                _db.close();
            } catch (Exception ex) {
            }

            // Controls are filled only after a successful load, and only after the payment list
            // has been started.
            CarregaControls();
        }

        /**
         * Shows or hides the contributor search block, its select button and its grid together.
         */
        private void setVisibleContribuintes(int vis){
            m_loContribuintes.setVisibility(vis);
            m_butSelecionar.setVisibility(vis);
            m_lvwContribuintes.setVisibility(vis);
        }



		/**
		 * Fills every control from Fecho_Ini.db3, m_tipo, m_cliente and the MainMod configuration.
		 * It opens the local database twice: once for the exemption totals, and once for the
		 * header row, transport data, lookups, EDI and AutoFact. It ends by snapshotting the
		 * client address and restoring the saved FS types.
		 */
		private void CarregaControls() {

			// CAE stays editable only when ParaCAE is nonzero and the type has a main CAE; either
			// condition alone disables it.
			if (MainMod.config_UtilConfGeral.ParaCAE == 0) {
				m_ctabPesqCAE.setEnabled(false);
			}
			else {
				m_ctabPesqCAE.setEnabled(true);
			}

			if (m_tipo.getCAEPrinc().trim().length() == 0) {
				m_ctabPesqCAE.setEnabled(false);
			}

			// The client's classification is preselected even when the section is hidden, so the
			// value is sent either way.
			m_eselSujPassivo.e_setChave("" + m_cliente.SujeitoPassivo);
			if (MainMod.PedeSujeitoPassivo(m_tipo, m_cliente)) {
				m_loSujPassivo.setVisibility(View.VISIBLE);
			}
			else {
				m_loSujPassivo.setVisibility(View.GONE);
			}

			if (m_tipo.PedeDadosTransp == 1) {
				m_loDadosTransporte.setVisibility(View.VISIBLE);
				m_chkVisualizarDadosTransporte.setChecked(true);
			}
			else {
				m_loDadosTransporte.setVisibility(View.GONE);
				m_chkVisualizarDadosTransporte.setChecked(false);
			}

			// Only a client whose Diversos is not "0" gets the contributor search, with the client
			// data panel open so name and address can be typed.
			if (m_cliente.Diversos.equals("0")) {
				setVisibleContribuintes(View.GONE);
			}
			else {
				setVisibleContribuintes(View.VISIBLE);

				m_chkVerDadosCliente.setChecked(true);
				m_loDadosCliente.setVisibility(View.VISIBLE);
			}

			// Payment terms are the default. Types with AfectaCli "NA" that are not a transport
			// guide, types whose AfectaCli starts with C or S, and types that affect the cash
			// register show the payment forms instead. For example, AfectaCli "D+" with
			// AfectaCaixa "NA" shows only the payment terms, set from the client's CondPag.
			m_loFormaPag.setVisibility(View.GONE);
			m_eintCondPag.setVisibility(View.VISIBLE);
			m_tv_CondPag.setVisibility(View.VISIBLE);

			m_eintCondPag.e_setValor(m_cliente.CondPag);

			if (m_tipo.AfectaCli.equals("NA") && m_tipo.GuiaTransp != 1) {
				m_loFormaPag.setVisibility(View.VISIBLE);
				m_eintCondPag.setVisibility(View.GONE);
				m_tv_CondPag.setVisibility(View.GONE);
			}
			else if (m_tipo.AfectaCli.startsWith("D")) {
				m_eintCondPag.setVisibility(View.VISIBLE);
				m_tv_CondPag.setVisibility(View.VISIBLE);
			}

			if (m_tipo.AfectaCli.startsWith("C") || m_tipo.AfectaCli.startsWith("S")) {
				m_loFormaPag.setVisibility(View.VISIBLE);
				m_eintCondPag.setVisibility(View.GONE);
				m_tv_CondPag.setVisibility(View.GONE);
			}

			// For types that do not affect the cash register, change and amount handed over are
			// zeroed and hidden. Otherwise both the change block and the payment forms are shown.
			if (m_tipo.AfectaCaixa.equals("NA")) {
				m_loTroco.setVisibility(View.GONE);

				m_evalTroco.e_setValor(0.0);
				m_evalEntregou.e_setValor(0.0);
			}
			else {
				m_loTroco.setVisibility(View.VISIBLE);

				m_loFormaPag.setVisibility(View.VISIBLE);
			}

			// The transport checkbox is offered only when the type asks for transport data.
			if (m_tipo.PedeDadosTransp == 0) {
				m_chkVisualizarDadosTransporte.setChecked(false);
				m_chkVisualizarDadosTransporte.setVisibility(View.GONE);
			}
			else {
				m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
			}

			// The bank block is shown only for types with AfectaBan other than "NA", and its payee
			// is prefilled with the company name.
			m_loRefleteBancos.setVisibility(View.GONE);

			if (!m_tipo.AfectaBan.equals("NA")) {
				m_loRefleteBancos.setVisibility(View.VISIBLE);
				m_txtAOrdem_Banco.setText(MainMod.config_ParamGeral.NomeEmpresa);
			}

			// <editor-fold desc="MOTIVOS ISENÇÕES">----------------------------------------------------------------------------

			int iTotalizadores = 0;
			// temMotivos becomes 1 as soon as a row with a non-blank TabIva has a zero rate. Each
			// Totalizadores row joined to TabIva goes to slot 1, 2, 3 and so on in read order,
			// with the row's MotivoIseIva as the preset title. Read errors are ignored and the
			// loop stops where it failed.
			int temMotivos = 0;
			DB_Transf dbtInicial = new DB_Transf(m_ctx, "Fecho_Ini.db3");

			dbtInicial.open();

			String sSQL = "";

			Cursor dtaTipos = null;

			sSQL = "Select Totalizadores.*, TabIva.MotivoIseIva from Totalizadores Inner join TabIva on TabIva.Codigo=Totalizadores.TabIva";

			try {
				dtaTipos = dbtInicial.rawQuery_COLLATE(sSQL, null);
				if (dtaTipos == null) {
					temMotivos = 0;
				}
				else {

					while (dtaTipos.moveToNext()) {

						iTotalizadores = iTotalizadores + 1;

						String tabIva_ = dtaTipos.getString(dtaTipos.getColumnIndex("TabIva"));
						double taxaIva_ = dtaTipos.getDouble(dtaTipos.getColumnIndex("TaxaIva"));

						String motivoIseIva_ = dtaTipos.getString(dtaTipos.getColumnIndex("MotivoIseIva"));

						// Há motivos de isenção quando existe uma taxa de IVA a zero
						if (temMotivos == 0) {

							if (tabIva_.trim().length() > 0) {

								if (taxaIva_ == 0) {
									temMotivos = 1;
								}

							}

						}

						int i = iTotalizadores;

						// The last argument, "2100-01-01", is passed through as-is to
						// MainMod.ValidaMotivoIseIva.
						MostraEscondeMotivoIseIva(i, tabIva_, taxaIva_, motivoIseIva_, "2100-01-01");

					}
					dtaTipos.close();
				}
			}
			catch (Exception e) {
			}

			dbtInicial.close();

			// For a blank classification or for "@@@", "RC" or "RG", every slot is cleared and the
			// section is hidden, so ValidaMotivosIsencao lets the document through.
			if (m_tipo.TipoMovClassifica.trim().length() == 0 || m_tipo.TipoMovClassifica.equals("@@@") || m_tipo.TipoMovClassifica.equals("RC") || m_tipo.TipoMovClassifica.equals("RG")) {
				temMotivos = 0;

				m_txtCodigoMotivo1.setText("");
				m_ctabPesqMotivo1._Clear();
				m_txtCodigoMotivo2.setText("");
				m_ctabPesqMotivo2._Clear();
				m_txtCodigoMotivo3.setText("");
				m_ctabPesqMotivo3._Clear();
				m_txtCodigoMotivo4.setText("");
				m_ctabPesqMotivo4._Clear();
				m_txtCodigoMotivo5.setText("");
				m_ctabPesqMotivo5._Clear();
				m_txtCodigoMotivo6.setText("");
				m_ctabPesqMotivo6._Clear();

			}

			if (temMotivos != 0) {
				m_loMotivosIsencao.setVisibility(View.VISIBLE);
			}
			else {
				m_loMotivosIsencao.setVisibility(View.GONE);
			}

			// </editor-fold>

			dbtInicial = new DB_Transf(m_ctx, "Fecho_Ini.db3");

			dbtInicial.open();

			int TemMoradasAlt = 0;
			int iPedeRGPD = 0;

			String sFS_Mensagem = "";
			String tFS_TipoVenda = "";
			String tFS_TipoRecibo = "";

			// Only the first row of FaturaCli1_Fecho is used. It gives the proposed number and the
			// RGPD, FS, alternate-address and EDI flags, plus the client's EDI defaults used
			// later.
			sSQL = "Select * from FaturaCli1_Fecho ";

			dtaTipos = dbtInicial.rawQuery_COLLATE(sSQL, null);

			String ProxNumTabTipoMov = "";

			int iEDI = 0;
			int iFS_Converte = 0;

			// EDI
			String sNumEncCli_EDI = "";
			String sCodigoFornecedor_EDI = "";
			String sCodigoLocalEntrega_EDI = "";
			String sDepartamento_EDI = "";
			String sEAN_Facturar_EDI = "";

			if (dtaTipos != null) {

				if (dtaTipos.moveToFirst()) {

					ProxNumTabTipoMov = dtaTipos.getString(dtaTipos.getColumnIndex("ProxNumTabTipoMov"));
					m_txtNumero.setText(ProxNumTabTipoMov);

					iPedeRGPD = dtaTipos.getInt(dtaTipos.getColumnIndex("PedeRGPD"));

					iFS_Converte = dtaTipos.getInt(dtaTipos.getColumnIndex("FS_Converte"));
					sFS_Mensagem = dtaTipos.getString(dtaTipos.getColumnIndex("FS_Mensagem"));
					tFS_TipoVenda = dtaTipos.getString(dtaTipos.getColumnIndex("FS_TipoVenda"));
					tFS_TipoRecibo = dtaTipos.getString(dtaTipos.getColumnIndex("FS_TipoRecibo"));
					TemMoradasAlt = dtaTipos.getInt(dtaTipos.getColumnIndex("TemMoradasAlt"));

					iEDI = dtaTipos.getInt(dtaTipos.getColumnIndex("EDI"));
					sNumEncCli_EDI = dtaTipos.getString(dtaTipos.getColumnIndex("NumEncCli_EDI"));
					sCodigoFornecedor_EDI = dtaTipos.getString(dtaTipos.getColumnIndex("CodigoFornecedor_EDI"));
					sEAN_Facturar_EDI = dtaTipos.getString(dtaTipos.getColumnIndex("EAN_Facturar_EDI"));
					sDepartamento_EDI = dtaTipos.getString(dtaTipos.getColumnIndex("Departamento_EDI"));
					sCodigoLocalEntrega_EDI = dtaTipos.getString(dtaTipos.getColumnIndex("CodigoLocalEntrega_EDI"));

				}
				dtaTipos.close();
			}

			// RGPD is asked only when PedeRGPD is 1; the hidden state also decides the "-99" sent
			// on saving.
			if (iPedeRGPD == 1) {
				m_loRGPD.setVisibility(View.VISIBLE);
			}
			else {
				m_loRGPD.setVisibility(View.GONE);
			}

			// Pode converter para fatura simplificada
			if (iFS_Converte == 1) {
				m_lo_FS.setVisibility(View.VISIBLE);
				m_tv_Mensagem_FS.setText(sFS_Mensagem);
				m_ctabTipoMov_FS_Venda._setConteudo(tFS_TipoVenda);
				m_ctabTipoMov_FS_Recibo._setConteudo(tFS_TipoRecibo);
			}
			else {
				m_lo_FS.setVisibility(View.GONE);
			}

			// The alternate billing-address picker is shown only when TemMoradasAlt is nonzero.
			if (TemMoradasAlt == 0) {
				m_ctabPesqClientesMoradas_Fact.setVisibility(View.GONE);
			}
			else {
				m_ctabPesqClientesMoradas_Fact.setVisibility(View.VISIBLE);
			}

			// <editor-fold desc="DADOS TRANSPORTE">----------------------------------------------------------------------------

			CDadosTransporte dadosT = new CDadosTransporte();

			// The first DadosTransporte row fills dadosT. The fields are copied into the controls
			// near the end of this method, after the lookups below have set descriptions.
			sSQL = "Select * from DadosTransporte  ";

			dtaTipos = dbtInicial.rawQuery_COLLATE(sSQL, null);

			if (dtaTipos != null) {

				if (dtaTipos.moveToFirst()) {

					dadosT.Carga_Armazem = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Armazem"));
					dadosT.Carga_ArmazemDescricao = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_ArmazemDescricao"));
					dadosT.Carga_Localizacao = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Localizacao"));
					dadosT.Carga_CodPostal = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_CodPostal"));
					dadosT.Carga_Rua = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Rua"));
					dadosT.Carga_Policia = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Policia"));
					dadosT.Carga_Morada = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Morada"));
					dadosT.Carga_Localidade = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Localidade"));
					dadosT.Carga_Distrito = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Distrito"));
					dadosT.Carga_Pais = dtaTipos.getString(dtaTipos.getColumnIndex("Carga_Pais"));
					dadosT.Descarga_Armazem = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Armazem"));
					dadosT.Descarga_ArmazemDescricao = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_ArmazemDescricao"));
					dadosT.Descarga_Localizacao = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Localizacao"));
					dadosT.Descarga_CodPostal = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_CodPostal"));
					dadosT.Descarga_Rua = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Rua"));
					dadosT.Descarga_Policia = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Policia"));
					dadosT.Descarga_Morada = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Morada"));
					dadosT.Descarga_Localidade = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Localidade"));
					dadosT.Descarga_Distrito = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Distrito"));
					dadosT.Descarga_Pais = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_Pais"));
					dadosT.Descarga_EntregaID = dtaTipos.getString(dtaTipos.getColumnIndex("Descarga_EntregaID"));

					dadosT.Data_Inicio = dtaTipos.getString(dtaTipos.getColumnIndex("Data_Inicio"));
					dadosT.Hora_Inicio = dtaTipos.getString(dtaTipos.getColumnIndex("Hora_Inicio"));
					dadosT.Data_Fim = dtaTipos.getString(dtaTipos.getColumnIndex("Data_Fim"));
					dadosT.Hora_Fim = dtaTipos.getString(dtaTipos.getColumnIndex("Hora_Fim"));

					dadosT.Data_Recepcao = dtaTipos.getString(dtaTipos.getColumnIndex("Data_Recepcao"));
					dadosT.Data_Entrega = dtaTipos.getString(dtaTipos.getColumnIndex("Data_Entrega"));

					dadosT.Tipo = dtaTipos.getString(dtaTipos.getColumnIndex("Tipo"));
					dadosT.Numero = dtaTipos.getString(dtaTipos.getColumnIndex("Numero"));
					dadosT.Ano = dtaTipos.getString(dtaTipos.getColumnIndex("Ano"));
					dadosT.Terceiro = dtaTipos.getString(dtaTipos.getColumnIndex("Terceiro"));
					dadosT.CliFor = dtaTipos.getString(dtaTipos.getColumnIndex("CliFor"));
					dadosT.ModoExpedicao = dtaTipos.getString(dtaTipos.getColumnIndex("ModoExpedicao"));

				}
				dtaTipos.close();
			}

			// </editor-fold>



			// +---------- PAIS --------------------------------------------------------------------------------------------------+
			sSQL = "Select * from TabPais Where Codigo=? ";

			// The client country is shown with code and description through a parameterized
			// lookup; no row leaves the country lookup as it was.
			String[] args_tPaises = {m_cliente.Pais};
			Cursor dado_Paises = null;

			dado_Paises = dbtInicial.rawQuery_COLLATE( sSQL, args_tPaises);

			if (dado_Paises != null) {

				if (dado_Paises.moveToFirst()) {

					String sKey_Pais = dado_Paises.getString(dado_Paises.getColumnIndex("Codigo"));
					String sDescricao_Pais = dado_Paises.getString(dado_Paises.getColumnIndex("Descricao"));


					TBL_TabelaCD p = new TBL_TabelaCD(sKey_Pais, sDescricao_Pais);

					m_ctabPesqPais._setConteudo(p);
				}

				dado_Paises.close();

			}
			// +------------------------------------------------------------------------------------------------------------------+

			// +---------- DADOS TRANSPORTE - Carga -------------------------------------------------------------------------------+

			sSQL = "Select * from TabPais Where Codigo=? ";

			// Load and unload countries are resolved the same way from dadosT, so the lookups show
			// a description before the plain codes are set again further down.
			String[] args_Carga_Pais = {dadosT.Carga_Pais};
			Cursor dado_Carga_Pais = null;

			dado_Carga_Pais = dbtInicial.rawQuery_COLLATE( sSQL, args_Carga_Pais);

			if (dado_Carga_Pais != null) {

				if (dado_Carga_Pais.moveToFirst()) {
					String sKey_Pais = dado_Carga_Pais.getString(dado_Carga_Pais.getColumnIndex("Codigo"));
					String sDescricao_Pais = dado_Carga_Pais.getString(dado_Carga_Pais.getColumnIndex("Descricao"));
					TBL_TabelaCD p = new TBL_TabelaCD(sKey_Pais, sDescricao_Pais);
					m_ctabCarga_Pais._setConteudo(p);
				}
				dado_Carga_Pais.close();
			}

			sSQL = "Select * from TabPais Where Codigo=? ";
			Cursor dado_Descarga_Pais = null;

			String[] args_Descarga_Pais = {dadosT.Descarga_Pais};

			dado_Descarga_Pais = dbtInicial.rawQuery_COLLATE( sSQL, args_Descarga_Pais);

			if (dado_Descarga_Pais != null) {

				if (dado_Descarga_Pais.moveToFirst()) {
					String sKey_Pais = dado_Descarga_Pais.getString(dado_Descarga_Pais.getColumnIndex("Codigo"));
					String sDescricao_Pais = dado_Descarga_Pais.getString(dado_Descarga_Pais.getColumnIndex("Descricao"));
					TBL_TabelaCD p = new TBL_TabelaCD(sKey_Pais, sDescricao_Pais);
					m_ctabDescarga_Pais._setConteudo(p);
				}
				dado_Descarga_Pais.close();
			}
			// +------------------------------------------------------------------------------------------------------------------+

			// CodPostal
			// Carga
			sSQL = "Select * from TabPostal Where Codigo=? ";

			String[] args_tCargaCodPostal = {dadosT.Carga_CodPostal};
			Cursor dado_CodPostal = null;

			dado_CodPostal = dbtInicial.rawQuery_COLLATE( sSQL, args_tCargaCodPostal);

			if (dado_CodPostal != null) {

				if (dado_CodPostal.moveToFirst()) {

					String sKey_CodPostal = dado_CodPostal.getString(dado_CodPostal.getColumnIndex("Codigo"));
					String sDescricao_CodPostal = dado_CodPostal.getString(dado_CodPostal.getColumnIndex("Descricao"));


					TBL_TabPostal p = new TBL_TabPostal(sKey_CodPostal, sDescricao_CodPostal);

					m_ctabCarga_CodPostal._setConteudo(p);
				}

				dado_CodPostal.close();

			}
			// Descarga
			sSQL = "Select * from TabPostal Where Codigo=? ";

			String[] args_tDescargaCodPostal = {dadosT.Descarga_CodPostal};
			dado_CodPostal = null;

			dado_CodPostal = dbtInicial.rawQuery_COLLATE( sSQL, args_tDescargaCodPostal);

			if (dado_CodPostal != null) {

				if (dado_CodPostal.moveToFirst()) {

					String sKey_CodPostal = dado_CodPostal.getString(dado_CodPostal.getColumnIndex("Codigo"));
					String sDescricao_CodPostal = dado_CodPostal.getString(dado_CodPostal.getColumnIndex("Descricao"));


					TBL_TabPostal p = new TBL_TabPostal(sKey_CodPostal, sDescricao_CodPostal);

					m_ctabDescarga_CodPostal._setConteudo(p);
				}

				dado_CodPostal.close();

			}

			// Tabela de CodPost do cliente
			sSQL = "Select * from TabPostal Where Codigo=? ";

			// The client's postal code is resolved from TabPostal. This value becomes part of the
			// snapshot restored by the billing-address picker.
			String[] args_tPostal = {m_cliente.CodPost};
			Cursor dado_Postal = null;

			dado_Postal = dbtInicial.rawQuery_COLLATE( sSQL, args_tPostal);

			if (dado_Postal != null) {

				if (dado_Postal.moveToFirst()) {
					String sKey_ExtPais = dado_Postal.getString(dado_Postal.getColumnIndex("Codigo"));
					String sDescricao_ExtPais = dado_Postal.getString(dado_Postal.getColumnIndex("Descricao"));
					TBL_TabPostal p = new TBL_TabPostal(sKey_ExtPais, sDescricao_ExtPais);
					m_ctabPesqCodPostal._setConteudo(p);
				}

				dado_Postal.close();
			}

			// CAE
			sSQL = "Select * from TabCAE Where Codigo=? ";

			// The CAE shown is the type's CAE, with its CAEPrinc flag.
			String[] args_CAE = {m_tipo.getCAE()};
			Cursor dado_CAE = null;

			dado_CAE = dbtInicial.rawQuery_COLLATE( sSQL, args_CAE);

			if (dado_CAE != null) {

				if (dado_CAE.moveToFirst()) {
					String sKey_CAE = dado_CAE.getString(dado_CAE.getColumnIndex("Codigo"));
					String sDescricao_CAE = dado_CAE.getString(dado_CAE.getColumnIndex("Descricao"));
					int iCAEPrinc = dado_CAE.getInt(dado_CAE.getColumnIndex("CAEPrinc"));

					TBL_TabCAE p = new TBL_TabCAE(sKey_CAE, sDescricao_CAE, iCAEPrinc);
					m_ctabPesqCAE._setConteudo(p);
				}
				dado_CAE.close();
			}

			sSQL = "Select * from TabExpedicoes Where Codigo=? ";

			String[] args_Expedicao = {dadosT.ModoExpedicao};
			Cursor dado_Expedicao = null;

			dado_Expedicao = dbtInicial.rawQuery_COLLATE( sSQL, args_Expedicao);

			if (dado_Expedicao != null) {

				if (dado_Expedicao.moveToFirst()) {

					String sKey_Expedicao = dado_Expedicao.getString(dado_Expedicao.getColumnIndex("Codigo"));
					String sDescricao_Expedicao = dado_Expedicao.getString(dado_Expedicao.getColumnIndex("Descricao"));


					TBL_TabelaCD p = new TBL_TabelaCD(sKey_Expedicao, sDescricao_Expedicao);

					m_ctabCarga_Expedicao._setConteudo(p);


				}

				dado_Expedicao.close();

			}

			// A nonzero TOT_DescFin in the first Totalizadores row keeps all three general
			// discount controls disabled further down.
			double    TOT_ValDesc = 0;

			sSQL = "Select TOT_DescFin from Totalizadores Limit 1";

			dtaTipos = dbtInicial.rawQuery_COLLATE(sSQL, null);
			if (dtaTipos == null) {
				TOT_ValDesc = 0;
			}
			else {

				if (dtaTipos.moveToFirst()) {
					TOT_ValDesc = dtaTipos.getDouble(dtaTipos.getColumnIndex("TOT_DescFin"));
				}
				dtaTipos.close();
			}

			// The EDI panel appears only when the header row had EDI = 1. Its values come from the
			// first EDI_Clientes row, and each Para_ flag enables or locks the matching group.
			if (iEDI == 1) {

				m_lo_EDI.setVisibility(View.VISIBLE);

				sSQL = "Select * from EDI_Clientes Limit 1";
				dtaTipos = dbtInicial.rawQuery_COLLATE(sSQL, null);

				if (dtaTipos != null) {

					if (dtaTipos.moveToFirst()) {

						String sTipoFicheiro = dtaTipos.getString(dtaTipos.getColumnIndex("TipoFicheiroExportar") );

						// Free texts allow 70 characters, or 150 when the export file type is
						// "XML".
						int iTamTextoLivre = 70;

						if (sTipoFicheiro.equals("XML")) {
							iTamTextoLivre = 150;
						}

						// Aplico filtro dinâmico com o tamanho máximo do tipo de ficheiro a exportar
						m_txtTextoLivre1_EDI.e_AddFilters(new InputFilter[] { new InputFilter.LengthFilter(iTamTextoLivre) });
						m_txtTextoLivre2_EDI.e_AddFilters(new InputFilter[] { new InputFilter.LengthFilter(iTamTextoLivre) });
						m_txtTextoLivre3_EDI.e_AddFilters(new InputFilter[] { new InputFilter.LengthFilter(iTamTextoLivre) });
						m_txtTextoLivre4_EDI.e_AddFilters(new InputFilter[] { new InputFilter.LengthFilter(iTamTextoLivre) });
						m_txtTextoLivre5_EDI.e_AddFilters(new InputFilter[] { new InputFilter.LengthFilter(iTamTextoLivre) });

						m_txtTextoLivre1_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("TextoLivre1")));
						m_txtTextoLivre2_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("TextoLivre2")));
						m_txtTextoLivre3_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("TextoLivre3")));
						m_txtTextoLivre4_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("TextoLivre4")));
						m_txtTextoLivre5_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("TextoLivre5")));

						// One flag enables or locks all five free texts; Para_Referencias does the
						// same for the five references.
						boolean bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_TextoLivre")) == 1;
						m_txtTextoLivre1_EDI.setEnabled(bPara_Carga);
						m_txtTextoLivre2_EDI.setEnabled(bPara_Carga);
						m_txtTextoLivre3_EDI.setEnabled(bPara_Carga);
						m_txtTextoLivre4_EDI.setEnabled(bPara_Carga);
						m_txtTextoLivre5_EDI.setEnabled(bPara_Carga);

						m_txtReferencia1_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("Referencia1")));
						m_txtReferencia2_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("Referencia2")));
						m_txtReferencia3_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("Referencia3")));
						m_txtReferencia4_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("Referencia4")));
						m_txtReferencia5_EDI.setText(dtaTipos.getString(dtaTipos.getColumnIndex("Referencia5")));

						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_Referencias")) == 1;
						m_txtReferencia1_EDI.setEnabled(bPara_Carga);
						m_txtReferencia2_EDI.setEnabled(bPara_Carga);
						m_txtReferencia3_EDI.setEnabled(bPara_Carga);
						m_txtReferencia4_EDI.setEnabled(bPara_Carga);
						m_txtReferencia5_EDI.setEnabled(bPara_Carga);

						String sRef = dtaTipos.getString(dtaTipos.getColumnIndex("RefNumeroEncomenda"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_RefNumeroEncomenda")) == 1;
						m_txtRefNumeroEncomenda_EDI.setText( sRef );
						m_txtRefNumeroEncomenda_EDI.setEnabled(bPara_Carga);

						// O número de encomenda do cliente, se existir, prevalece
						if (sNumEncCli_EDI.trim().length() > 0) {
							m_txtRefNumeroEncomenda_EDI.setText(sNumEncCli_EDI);
						}

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("RefNumeroFactura"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_RefNumeroFactura")) == 1;
						m_txtRefNumeroFactura_EDI.setText( sRef );
						m_txtRefNumeroFactura_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("NumeroAvisoExpedicao"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_NumeroAvisoExpedicao")) == 1;
						m_txtNumeroAvisoExpedicao_EDI.setText( sRef );
						m_txtNumeroAvisoExpedicao_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("CodigoLocalEntrega"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_CodigoLocalEntrega")) == 1;
						m_txtCodigoLocalEntrega_EDI.setText( sRef );

						// An empty delivery-location code falls back to the client's
						// CodigoLocalEntrega_EDI from the header row.
						if (m_txtCodigoLocalEntrega_EDI.getText().toString().trim().length() == 0) {
							m_txtCodigoLocalEntrega_EDI.setText( sCodigoLocalEntrega_EDI );
						}

						m_txtCodigoLocalEntrega_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("FormaPagamento"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_FormaPagamento")) == 1;
						m_txtFormaPagamento_EDI.setText( sRef );
						m_txtFormaPagamento_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("TipoDesconto"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_TipoDesconto")) == 1;
						m_txtTipoDesconto_EDI.setText( sRef );
						m_txtTipoDesconto_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("TipoPercentagem"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_TipoPercentagem")) == 1;
						m_txtTipoPercentagem_EDI.setText( sRef );
						m_txtTipoPercentagem_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("CodigoPais"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_CodigoPais")) == 1;
						m_txtCodigoPais_EDI.setText( sRef );
						m_txtCodigoPais_EDI.setEnabled(bPara_Carga);

						// Carga
						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("CargaLocal"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_Carga")) == 1;
						m_txtCargaLocal_EDI.setText( sRef );
						m_txtCargaLocal_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("CargaData"));

						// A stored value of "--" is replaced by today's date in yyyy-MM-dd form.
						if (sRef.trim().equals("--")) {
							sRef = Funcoes.string_getCurrentDate("yyyy-MM-dd");
						}

						m_edatCargaData_EDI.setText( sRef );
						m_edatCargaData_EDI.setEnabled(bPara_Carga);

						// Descarga
						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("DescargaLocal"));
						bPara_Carga = dtaTipos.getInt(dtaTipos.getColumnIndex("Para_Descarga")) == 1;
						m_txtDescargaLocal_EDI.setText( sRef );
						m_txtDescargaLocal_EDI.setEnabled(bPara_Carga);

						sRef = dtaTipos.getString(dtaTipos.getColumnIndex("DescargaData"));

						if (sRef.trim().equals("--")) {
							sRef = Funcoes.string_getCurrentDate("yyyy-MM-dd");
						}

						m_edatDescargaData_EDI.setText( sRef );
						m_edatDescargaData_EDI.setEnabled(bPara_Carga);

						// Inicializo as datas de carga e descarga com a data do dia.
						String sData = Funcoes.string_getCurrentDate("yyyy-MM-dd");

						// Both EDI dates end up set to today here, whatever the row held.
						m_edatCargaData_EDI.e_setDataAMD(sData);
						m_edatDescargaData_EDI.e_setDataAMD(sData);

						// Inicializo o departamento_EDI com o campo departamento_EDI do cliente
						m_txtDepartamento_EDI.setText(sDepartamento_EDI);

						// Inicializo o codigoFornecedor_EDI com o campo codigoFornecedor_EDI do cliente
						m_txtCodigoFornecedor_EDI.setText(sCodigoFornecedor_EDI);

						// Inicializo EAN_Facturar_EDI com o campo EAN_Facturar_EDI do cliente
						m_txtEAN_Facturar_EDI.setText(sEAN_Facturar_EDI);



					}

					dtaTipos.close();
				}

			}

			// Autofacturação - Só mostro as datas se houver facturas em autofacturação.

			boolean bHaAutoFac = false;

			// The AutoFact block is shown only when the table exists and has at least one row.
			if (ExisteTabela(dbtInicial, "AutoFact")) {

				sSQL = "Select * from AutoFact";
				dtaTipos = dbtInicial.rawQuery_COLLATE(sSQL, null);

				if (dtaTipos != null) {
					bHaAutoFac = dtaTipos.moveToFirst();
					dtaTipos.close();
				}

			}

			// The search range runs from one year ago to today, and the list is loaded at once
			// with that range.
			if (bHaAutoFac) {

				GregorianCalendar cal = new GregorianCalendar();

				cal.add(Calendar.YEAR, -1);

				m_dataini_autofac.e_setDataAMD(Funcoes.string_GetAMDFromCalendar(cal));

				m_datafim_autofac.e_setDataNow();

				m_lo_AutoFac.setVisibility(View.VISIBLE);

				CarregaDocs_AutoFact();

			}
			else {
				m_lo_AutoFac.setVisibility(View.GONE);
			}

			dbtInicial.close();

			// The warehouse codes go to fields instead of controls, and are sent unchanged when
			// saving.
			m_carga_armazem = dadosT.Carga_Armazem;
			m_txtCarga_ArmazemDescricao.setText(dadosT.Carga_ArmazemDescricao);
			m_txtCarga_Localizacao.setText(dadosT.Carga_Localizacao);
			m_ctabCarga_CodPostal._setConteudo(dadosT.Carga_CodPostal);
			m_txtCarga_Rua.setText(dadosT.Carga_Rua);
			m_txtCarga_Policia.setText(dadosT.Carga_Policia);
			m_txtCarga_Morada.setText(dadosT.Carga_Morada);
			m_txtCarga_Localidade.setText(dadosT.Carga_Localidade);
			m_txtCarga_Distrito.setText(dadosT.Carga_Distrito);
			m_ctabCarga_Pais._setConteudo(dadosT.Carga_Pais);

			m_descarga_armazem = dadosT.Descarga_Armazem;
			m_txtDescarga_ArmazemDescricao.setText(dadosT.Descarga_ArmazemDescricao);
			m_txtDescarga_Localizacao.setText(dadosT.Descarga_Localizacao);
			m_ctabDescarga_CodPostal._setConteudo(dadosT.Descarga_CodPostal);
			m_txtDescarga_Rua.setText(dadosT.Descarga_Rua);
			m_txtDescarga_Policia.setText(dadosT.Descarga_Policia);
			m_txtDescarga_Morada.setText(dadosT.Descarga_Morada);
			m_txtDescarga_Localidade.setText(dadosT.Descarga_Localidade);
			m_txtDescarga_Distrito.setText(dadosT.Descarga_Distrito);
			m_ctabDescarga_Pais._setConteudo(dadosT.Descarga_Pais);

			m_txtDescarga_EntregaID.setText(dadosT.Descarga_EntregaID);

			m_edatData_Inicio.e_setDataAMD(dadosT.Data_Inicio);
			m_ehorHora_Inicio.e_setHoraHH_MM(dadosT.Hora_Inicio);
			m_edatData_Fim.e_setDataAMD(dadosT.Data_Fim);
			m_ehorHora_Fim.e_setHoraHH_MM(dadosT.Hora_Fim);

			m_edatData_Recepcao.e_setDataAMD(dadosT.Data_Recepcao);
			m_edatData_Entrega.e_setDataAMD(dadosT.Data_Entrega);

			// The amount handed over and the editable total both start at the original total, so
			// the change starts at 0.
			m_evalEntregou.e_setValor(m_totaldoc);
			m_evalTotalDocumento.e_setValor(m_totaldoc);

			m_txtContribuinte.setText(m_cliente.Contribuinte);


			m_txtDeferencia.setText(m_cliente.Deferencia);

			m_txtNome.setText(m_cliente.Descricao);
			m_txtMorada.setText(m_cliente.Morada);
			m_txtLocal.setText(m_cliente.Local);

			m_dataencerramento.e_setDataAMD(m_sdata);
			m_txtTipo.setText(m_tipo.Codigo);
			m_txtDescTipo.setText(m_tipo.Descricao);

			m_txtTipo.setEnabled(false);
			m_txtDescTipo.setEnabled(false);

			// The number is editable only when the type allows it; the server validation may still
			// replace it.
			m_txtNumero.setEnabled(m_tipo.Mov_PodeMexerNumero);

			// Observações
			m_txtObsGeral.setText(m_armazem.ObsGerais);

			// All discount input starts disabled. It is enabled only when the totals carry no
			// financial discount. If ParaDescGeralTotal is 1, only the total is editable. If
			// ParaDescGeral is "1", the percentage and value are editable instead, because that
			// block runs second and wins when both flags are set.
			m_butCalculos.setEnabled(false);

			// Desativo os controlos de desconto Financeiro Geral
			m_evalDescFinalPerc.setEnabled(false);
			m_evalDescFinalVal.setEnabled(false);
			m_evalTotalDocumento.setEnabled(false);

			// Só permito o desconto geral se os totalizadores não tiverem desconto financeiro
			if (TOT_ValDesc == 0) {
				if (MainMod.config_UtilConfGeral.ParaDescGeralTotal == 1) {
					m_evalDescFinalPerc.setEnabled(false);
					m_evalDescFinalVal.setEnabled(false);
					m_evalTotalDocumento.setEnabled(true);
					m_butCalculos.setEnabled(true);
				}
				if (MainMod.config_UtilConfGeral.ParaDescGeral.equals("1")) {
					// Preencho com o desconto geral do cliente, se existir.
					m_evalTotalDocumento.setEnabled(false);
					m_evalDescFinalPerc.setEnabled(true);
					m_evalDescFinalVal.setEnabled(true);
					m_butCalculos.setEnabled(true);
					String sDescni = MainMod.config_UtilConfGeral.DescGeral;
					// The client's discount is preset only when total mode is off. DescGeral "1",
					// "2" or "3" selects Desconto1, Desconto2 or Desconto3; any other value leaves
					// 0.
					if (MainMod.config_UtilConfGeral.ParaDescGeralTotal == 0) {
						if (sDescni.equals("1")) {
							m_evalDescFinalPerc.e_setValor(m_cliente.Desconto1);
						}
						else if (sDescni.equals("2")) {
							m_evalDescFinalPerc.e_setValor(m_cliente.Desconto2);
						}
						else if (sDescni.equals("3")) {
							m_evalDescFinalPerc.e_setValor(m_cliente.Desconto3);
						}
					}
				}

			}

			// Cargas
			if (!MainMod.config_UtilConfGeral.ParaCargas.equals("1")) {
				m_txtCarga_ArmazemDescricao.setEnabled(false);
				m_txtCarga_Localizacao.setEnabled(false);
				m_ctabCarga_CodPostal.setEnabled(false);
				m_txtCarga_Rua.setEnabled(false);
				m_txtCarga_Policia.setEnabled(false);
				m_txtCarga_Morada.setEnabled(false);
				m_txtCarga_Localidade.setEnabled(false);
				m_txtCarga_Distrito.setEnabled(false);
				m_ctabCarga_Pais.setEnabled(false);
				m_ctabCarga_Expedicao.setEnabled(false);
				m_txtMatricula.setEnabled(false);
				m_butPesqMatriculas.setEnabled(false);

				m_txtMatricula.setEnabled(false);
				m_butPesqMatriculas.setEnabled(false);

			}
			// Descargas
			if (MainMod.config_UtilConfGeral.ParaDescargas != 1) {
				m_ctabPesqClientesMoradas_Descarga.setEnabled(false);
				m_txtDescarga_ArmazemDescricao.setEnabled(false);
				m_txtDescarga_Localizacao.setEnabled(false);
				m_ctabDescarga_CodPostal.setEnabled(false);
				m_txtDescarga_Rua.setEnabled(false);
				m_txtDescarga_Policia.setEnabled(false);
				m_txtDescarga_Morada.setEnabled(false);
				m_txtDescarga_Localidade.setEnabled(false);
				m_txtDescarga_Distrito.setEnabled(false);
				m_ctabDescarga_Pais.setEnabled(false);
				m_txtDescarga_EntregaID.setEnabled(false);
			}
			// Inverter
			if (MainMod.config_UtilConfGeral.ParaDescargas == 0 || MainMod.config_UtilConfGeral.ParaCargas.equals("0")) {
				m_butInverter.setEnabled(false);
			}
			else if (MainMod.config_UtilConfGeral.ParaDescargas == 1) {
			}
			else {
				m_butInverter.setEnabled(false);
			}
			// Data e hora
			if (MainMod.config_UtilConfGeral.ParaCargas_DH != 1) {
				m_edatData_Inicio.setEnabled(false);
				m_ehorHora_Inicio.setEnabled(false);
				m_edatData_Fim.setEnabled(false);
				m_ehorHora_Fim.setEnabled(false);
			}
			m_butInverter.setVisibility(View.GONE);

			if (m_txtDescarga_ArmazemDescricao.isEnabled() && m_txtDescarga_ArmazemDescricao.isEnabled()
							&& m_txtDescarga_ArmazemDescricao.getVisibility() == View.VISIBLE && m_txtDescarga_Localizacao.getVisibility() == View.VISIBLE) {
				m_butInverter.setVisibility(View.VISIBLE);
			}

			// The closing date can be changed only when ParaData is "1".
			if (MainMod.config_UtilConfGeral.ParaData.equals("1")) {
			}
			else {
				m_dataencerramento.setEnabled(false);
			}

			// <editor-fold desc="Cond. Pagamento">--------------------------------------------------------------------------------

			if (MainMod.config_UtilConfGeral.paraCondPag == 1) {
			}
			else {
				m_eintCondPag.setEnabled(false);
			}

			// </editor-fold>

			// <editor-fold desc="Observações">--------------------------------------------------------------------------------

			if (MainMod.config_UtilConfGeral.ParaObsExtrato == 1) {
			}
			else {
				m_txtObsExtrato.setEnabled(false);
			}

			if (MainMod.config_UtilConfGeral.ParaObsGerais == 1) {
			}
			else {
				// Observações Gerais
				m_txtObsGeral.setEnabled(false);
				m_butPesqObsGeral.setEnabled(false);
			}
			// </editor-fold>

			if (MainMod.config_UtilConfGeral.ParaFormaPag != 1) {
				m_ctabPagaComoSel.setEnabled(false);
			}

			// Guardo os valores iniciais dos dados do cliente
			tDeferencia = m_txtDeferencia.getText().toString();
			tMorada = m_txtMorada.getText().toString();
			tLocal = m_txtLocal.getText().toString();
			tCodPost = m_ctabPesqCodPostal._getConteudo();

			m_evalTroco.e_setValor(0.0);

			m_vsbMain.scrollTo(0, 0);


			String sKey;

			// The FS types saved by continua_para_ecran_gravar_final for this database and user
			// are applied last, so they replace the defaults from the header row.
			sKey = "FS_FAC_" + MainMod.WS_Service_SQLDataBase + "_" + MainMod.config_Utilizador;

			m_ctabTipoMov_FS_Venda._setConteudo( Funcoes.string_GetSettings_String(m_ctx, sKey));

			sKey = "FS_REC_" + MainMod.WS_Service_SQLDataBase + "_" + MainMod.config_Utilizador;

			m_ctabTipoMov_FS_Recibo._setConteudo( Funcoes.string_GetSettings_String(m_ctx, sKey));


		}

        /**
         * Probes for the table with a one-row select. It returns false only when the query throws;
         * a null cursor still counts as present.
         */
        private boolean ExisteTabela(DB_Transf db,String strTabela)
        {
            try {
                Cursor crAux = db.rawQuery_COLLATE("SELECT 1 FROM " + strTabela + " LIMIT 1", null);

                if (crAux != null) {
                    crAux.close();
                }

                return true;

            }catch (Exception e)
            {
                return false;
            }
        }
    }

    /**
     * Runs two server queries into Contribuintes.db3. One fills the search grid, and the other
     * looks for another client that should own the document. If the second finds one, the user may
     * move the document there; the grid reloads either way.
     */
    private class LoadContribuintes extends EAsyncTask<Void, Void, RetDiversos>
    {
        String m_descricao = "";
        String m_contribuinte = "";

        public LoadContribuintes(String pstrOld)
        {
            // Apostrophes in the search text become "´" before it is placed in the SQL.
            m_descricao = pstrOld.replace("'", "´");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_dialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Aguarde por favor", "Carregando contribuintes...");
        }

        @Override
        protected RetDiversos doInBackground(Void... data) {

            RetDiversos ret = new RetDiversos();

            try
            {
                //tabela e filtro
                ServiceConnect conn = new ServiceConnect(frmFaturaCli1_Fecho.this, m_ctx, MainMod.WS_Service_ServerAddress);
                // Matches the text anywhere in either the name or the contributor number.
                String strTabela = "Select Distinct Codigo, Contribuinte,Descricao,Morada,Local,CodPost,Deferencia,Pais from Clientes Where ( Descricao like '%"+m_descricao.trim()+"%' OR Contribuinte like '%"+m_descricao.trim()+"%') ";

                //obter cliente
                String strAux = " Select Top 1 Clientes.Codigo, Clientes.Descricao" +
                        " from Clientes with(nolock) inner join TabSituacao with(nolock) on TabSituacao.Codigo=Clientes.Situacao " +
                        "   Where Clientes.Contribuinte='"+m_descricao+"'" +
                        "  and Clientes.Contribuinte<>'"+ m_txtContribuinte.getText().toString().replace("'", "´")+"'" +
                        " and isnull(Clientes.diversos,'')<>'1'" +
                        " Order by TabSituacao.Movimenta DESC, Clientes.NumRegisto DESC";

                // Both queries go in one request as table/query pairs joined by the MainMod
                // separators, producing the tables Contribuintes and Cliente.
                strTabela = "Contribuintes" +MainMod.Get_Server_Data_DB3_TableSeparator + strTabela
                        + MainMod.Get_Server_Data_DB3_ListSeparator
                        + "Cliente" + MainMod.Get_Server_Data_DB3_TableSeparator + strAux;

                ret = conn.Get_Server_Data_DB3("Contribuintes.db3", strTabela);
            }
            catch (Exception e)
            {
                ret.boolResult =false;
                ret.retMsg=e.getMessage();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(RetDiversos result) {
            super.onPostExecute(result);

            if(m_dialog != null)
                m_dialog.e_dismiss();

            if(result.boolResult == false)
            {
                EAlert alt = new EAlert(m_ctx);
                alt.e_ShowInfoAlert("Atenção", result.strResult + ".", "Ok", null);
            }else {
                DB_Transf mdb;
                mdb = new DB_Transf(m_ctx, "Contribuintes.db3");
                Cursor cr;
                boolean boolExisteCliente = false;
                String strCodCli = "";
                String strNomeCliente = "";
                mdb.open();
                try {
                    cr = mdb.rawQuery_COLLATE("Select * from Cliente Limit 1", null);
                    if (cr != null) {
                        if (cr.moveToFirst()) {
                            strCodCli = cr.getString(cr.getColumnIndex("Codigo"));
                            strNomeCliente = cr.getString(cr.getColumnIndex("Descricao"));
                            boolExisteCliente = true;
                        }
                        cr.close();
                    }
                } catch (Exception e) {
                }
                mdb.close();

                // Sim starts MudaCliente_Doc, which ends this screen with result -99; Não only
                // closes the prompt.
                if (boolExisteCliente == true) {
                    EAlert alt = new EAlert(m_ctx);
                    final String fPerg_Muda_CliDiv_Cod = strCodCli;
                    alt.setOnClicouListener(new EAlert.onClicouListener() {
                        @Override
                        public void Clicou(Context ctx, int buttonID, String tagt, String message, String strParam, Object objParam) {
                            if (buttonID == 1) {
                                //Sim
                                new MudaCliente_Doc(m_cliente.Codigo, fPerg_Muda_CliDiv_Cod
                                        , m_dataencerramento.e_getDataAMD().substring(0, 4),
                                        "WeFatLine - Faturação de Clientes").execute(new Void[]{});
                            }
                        }
                    });
                    alt.e_ShowMultiButtonAlert("Atenção", "Existe uma ficha de cliente aberta com o contribuinte indicado!\r\nCódigo : " + strCodCli + "\r\nDescrição : " + strNomeCliente + "\r\n\r\nMudar o documento para o cliente encontrado?",
                            null, "Sim", "Não");
                }
                // The grid reloads with the SQL set in onCreate, now reading the freshly written
                // Contribuintes table.
                m_lvwContribuintes.e_Load();
                m_lvwContribuintes.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                    @Override
                    public void onLoadFinished(int indexToFocus) {
                    }
                });
            }
        }
    }

    /**
     * Sends the chosen discount input to the server, which writes Totais_Descontos.db3. With
     * destino_final 0, the percentage, value, total, amount handed over and payment amounts are
     * then updated from it. mabreFPNoFim enables the warning for several payment forms.
     */
    private class GetTotais_Fim extends EAsyncTask<Void, Void, RetDiversos>
    {
        Context mctx;
        String mtipo;
        String mcliente;
        String mano;
        String marmazem;
        String mdata;
        int mdestino_final;
        double mdescfinperc;
        double mdescfinval;
        double mtotaldocumento;
        boolean mabreFPNoFim=false;
        double mTotDocIni=0;
        String mMsgSrv="";

        public GetTotais_Fim(Context ctx, String stipo, String sano, String scliente, String sarmazem, String sdata, int destino_final, double descfinperc, double descfinval, double totaldocumento, boolean modelo, String pstrMsgSrv)
        {
            this.mctx=ctx;
            this.mtipo=stipo;
            this.mcliente=scliente;
            this.mano=sano;
            this.marmazem=sarmazem;
            this.mdata=sdata;
            this.mdestino_final=destino_final;
            this.mdescfinperc=descfinperc;
            this.mdescfinval=descfinval;
            this.mtotaldocumento=totaldocumento;
            this.mabreFPNoFim=modelo;
            // The total is captured when the task is built, so onPostExecute can tell whether the
            // server changed it.
            this.mTotDocIni=m_evalTotalDocumento.e_getValor();
            this.mMsgSrv = pstrMsgSrv;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_dialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Calculando totais", "Aguarde por favor...");
        }

        @Override
        protected RetDiversos doInBackground(Void... data) {
            ServiceConnect conn = new ServiceConnect(frmFaturaCli1_Fecho.this, m_ctx, MainMod.WS_Service_ServerAddress);
            return conn.Get_Server_GetTotais_Descontos_Fim("Totais_Descontos.db3", this.mtipo, this.mcliente, this.marmazem, this.mdata, "", this.mdescfinperc, this.mdescfinval, this.mtotaldocumento);
        }

        @Override
        protected void onPostExecute(RetDiversos result) {
            super.onPostExecute(result);

            if(m_dialog != null)
                m_dialog.e_dismiss();

            if(result.boolResult == true)
            {
                if(this.mdestino_final==0)
                {
                    DB_Transf mdb1 = new DB_Transf(m_ctx, "Totais_Descontos.db3");
                    mdb1.open();

                    Cursor crDesc = mdb1.rawQuery_COLLATE("Select * from DescontosValores", null);
                    String strMsgEx="";
                    if(crDesc!=null)
                    {
                        if(crDesc.moveToFirst())
                        {
                            double dTotal=crDesc.getDouble(crDesc.getColumnIndex("TotalDocumento"));
                            double dDescPerc=crDesc.getDouble(crDesc.getColumnIndex("DescFinPerc"));
                            double dDescVal=crDesc.getDouble(crDesc.getColumnIndex("DescFinVal"));
                            strMsgEx=crDesc.getString(crDesc.getColumnIndex("Mensagem"));

                            // The server's percentage and value are copied back only when its
                            // message is blank and the total is not the editable input.
                            if( strMsgEx.trim().length()==0 && m_evalTotalDocumento.isEnabled()==false)
                            {
                                m_evalDescFinalPerc.e_setValor(crDesc.getDouble(crDesc.getColumnIndex("DescFinPerc")));
                                m_evalDescFinalVal.e_setValor(crDesc.getDouble(crDesc.getColumnIndex("DescFinVal")));
                            }
                        }

                        crDesc.close();
                    }

                    // A blank message means success: TOT_Tot becomes both the document total and
                    // the amount handed over. Otherwise the percentage and value are zeroed and
                    // the message is shown.
                    if(strMsgEx.trim().length()==0)
                    {
                        Cursor crTotal = mdb1.rawQuery_COLLATE("Select * from Totalizadores", null);
                        if (crTotal != null && crTotal.moveToFirst()) {
                            double dTotal = crTotal.getDouble(crTotal.getColumnIndex("TOT_Tot"));
                            m_evalTotalDocumento.e_setValor(dTotal);
                            m_evalEntregou.e_setValor(dTotal);
                        }
                        if (crTotal != null)
                            crTotal.close();
                    }else
                    {
                        m_evalDescFinalPerc.e_setValor(0.0);
                        m_evalDescFinalVal.e_setValor(0.0);
                        EAlert alt=new EAlert(m_ctx);
                        alt.e_ShowInfoAlert("Atenção", strMsgEx, "Ok", null);
                    }

                    mdb1.close();

                    // A changed total also resets the change and splits the payment amounts again.
                    // A total going from 100 to 95 gives handed over 95, change 0, and payments
                    // reset to 95.
                    if(this.mTotDocIni!=m_evalTotalDocumento.e_getValor())
                    {
                        m_evalEntregou.e_setValor(m_evalTotalDocumento.e_getValor());
                        calculatroco(m_evalEntregou);
                        m_ctabPagaComoSel._LimpaValores();
                        m_ctabPagaComoSel._setValor(m_evalTotalDocumento.e_getValor());
                    }

                    // With confirmation on and more than one payment form, a warning is shown. It
                    // uses the server message minus a leading "exx_" or "exp_", or a default text
                    // when that message is blank.
                    if(mabreFPNoFim==true && m_ctabPagaComoSel._getSelecionados().size()>1)
                    {
                        EAlert alt = new EAlert(m_ctx);
                        alt.e_ShowInfoAlert("Atenção", ((mMsgSrv.trim().length() > 0) ? (mMsgSrv.startsWith("exx_") ? mMsgSrv.substring(4) : (mMsgSrv.startsWith("exp_") ? mMsgSrv.substring(4) : mMsgSrv)) : "Foi detetada uma inconsistência entre o valor das várias formas de pagamento e os descontos aplicados!"), "Ok", null);
                    }
                }
            }else
            {
                EAlert alt = new EAlert(m_ctx);
                // The error text is shown only when longer than four characters, without its first
                // four. The change and payment amounts are then rebuilt from the unchanged total.
                if(result.strResult.length() > 4)
                {
                    alt.e_ShowInfoAlert("Atenção", result.strResult.substring(4) + ".", "Ok", null);
                }
                calculatroco(m_evalEntregou);
                m_ctabPagaComoSel._LimpaValores();
                m_ctabPagaComoSel._setValor(m_evalTotalDocumento.e_getValor());
                if(mabreFPNoFim==true && m_ctabPagaComoSel._getSelecionados().size()>1)
                {
                    EAlert alt2 = new EAlert(m_ctx);
                    alt2.e_ShowInfoAlert("Atenção", "Foi detetada uma inconsistência entre o valor das várias formas de pagamento e os descontos aplicados!", "Ok", null);
                }
            }
        }
    }
}
