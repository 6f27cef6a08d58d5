package pt.elsif.wefatline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Activity that closes a client invoice; it is opened through the Intent built by GetBaseIntent.
 */
public class frmFaturaCli1_Fecho extends EActivity {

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

    double m_totaldoc, m_valordesc, m_valoriliq;
    String m_snumero, m_sdata;
    EMaisMenos m_eintCondPag;

    EValor m_evalEntregou, m_evalDescFinalVal, m_evalDescFinalPerc, m_evalTroco, m_evalTotalDocumento;

    Edata m_dataencerramento;

    TBL_Clientes m_cliente;
    TBL_TabTipoMov m_tipo;
    TBL_Armazens m_armazem;

    Context m_ctx;
    EProgressDialog m_dialog;

    String m_carga_armazem = "", m_descarga_armazem = "";

    String m_listaValidaFS = "";
    String tMorada = "", tLocal = "";

    TBL_TabPostal tCodPost;


    /**
     * Builds the Intent that opens this screen. The bundle keys must match the names used when the
     * extras are read back. Client, type and warehouse travel as Serializable objects, and the
     * three totals as primitive doubles.
     */
    public static Intent GetBaseIntent(Context pctx, String porigem,
                                       TBL_Clientes pcliente, TBL_TabTipoMov ptipo,
                                       String pnumero, String pdata, TBL_Armazens parmazem,
                                       double ptotaldoc, double pvaloriliq, double pvalordesc,
                                       String listaValidaFS) {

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
     * Recomputes the totals from the final discount fields. If Validacao_Descontos_Finais fails,
     * nothing is recalculated and no task starts.
     */
    private void CalculaDescontos(boolean pconfirmacao_fs, String psuspensas_escolhidas) {
        if (Validacao_Descontos_Finais()) {
            // A zero here means "not given". A field counts only when it is enabled and greater
            // than zero, so negative or zero entries are ignored.
            double dtotaldoc = 0;
            double dvaldescfinal = 0;
            double dpercdescfinal = 0;

            // The document total overrides the discount value, which overrides the discount percentage
            if (m_evalDescFinalPerc.e_getValor() > 0 && m_evalDescFinalPerc.isEnabled()) {
                dpercdescfinal = m_evalDescFinalPerc.e_getValor();
            }
            if (m_evalDescFinalVal.e_getValor() > 0 && m_evalDescFinalVal.isEnabled()) {
                // Clearing the percentage means at most one kind of discount is sent. For example,
                // 10% and a value of 5 both entered send only the value 5, with the percentage at
                // 0.
                dpercdescfinal = 0;
                dvaldescfinal = m_evalDescFinalVal.e_getValor();
            }
            if (m_evalTotalDocumento.e_getValor() > 0 && m_evalTotalDocumento.isEnabled()) {
                dpercdescfinal = 0;
                dvaldescfinal = 0;
                dtotaldoc = m_evalTotalDocumento.e_getValor();
            }


            // The task runs asynchronously, so updated totals are not available when this method
            // returns. The closing date string must have at least four characters, or substring
            // throws. Its first four characters go as a separate argument ahead of the full
            // string. m_tipo, m_cliente and m_armazem must be non-null here.
            new GetTotais_Fim(m_ctx, m_tipo.Codigo, m_dataencerramento.e_getDataAMD().substring(0, 4),
                    m_cliente.Codigo,
                    m_armazem.Codigo, m_dataencerramento.e_getDataAMD(),
                    0, dpercdescfinal, dvaldescfinal, dtotaldoc, pconfirmacao_fs, psuspensas_escolhidas
            ).execute();

        }
    }
}
