/*
 * Closes a customer invoice on the server as a background task, then reports the outcome through
 * the onFechou listener. The constructor stores every header, payment, transport, bank, EDI and
 * self-billing value. doInBackground joins the selected payment methods into one delimited string
 * and sends everything in a single service call. onPostExecute parses the reply. On success it
 * reads the generated document, a second document and two messages; on failure the reply prefix
 * picks an alert, an early callback carrying the raw error, or a plain failure callback. The
 * progress dialog flag is read in both onPreExecute and onPostExecute, so set it before execution
 * starts.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class FaturaCli1_FechaDoc extends EAsyncTask<Void, Void, RetDiversos>
{
    /**
     * Callback for the close outcome. On success the second and third arguments carry the number
     * and date parsed from the reply, in the slots named nserie and ndoc, and the sixth to eighth
     * arguments carry the same fields for the second document. On failure the input type, number
     * and date are echoed back instead.
     */
    public interface onFechou
    {
        void onFechou(boolean boolok, String ft_tipoft, String ft_ft_nserie, String ft_ft_ndoc, String lblFe, String rc_tipo, String rc_ft_nserie, String rc_ft_ndoc, String erro);
    }

    /**
     * May stay null; every call site checks it before use, so without a listener the result is
     * only shown through alerts.
     */
    private FaturaCli1_FechaDoc.onFechou mOnFechouListener;

    /**
     * Must be set before onPostExecute runs, or the outcome is not delivered.
     */
    public void setOnFechouListener(FaturaCli1_FechaDoc.onFechou xOnFechouListener)
    {
        mOnFechouListener = xOnFechouListener;
    }


    /**
     * Defaults to true. Changing it after execute would let onPostExecute skip dismissing a dialog
     * that onPreExecute opened.
     */
    private boolean mUsePgDialog = true;
    /**
     * Created only when mUsePgDialog is true, otherwise it stays null.
     */
    EProgressDialog m_dlg;
    /**
     * Must be an Activity, because doInBackground casts it to one for ServiceConnect.
     */
    Context mctx;
    String m_tipo;
    String m_data;
    String m_numero;
    String m_expedicao = "";
    /**
     * Must not be null, since doInBackground iterates it; an empty list sends an empty payment
     * string.
     */
    ArrayList<CTabFormasPagSelRec> m_lstpagacomo;
    int m_condpag;
    String m_cae;
    String m_contribuinte;
    String m_cliente;
    String m_defere;
    String m_nome;
    String m_morada;
    String m_local;
    String m_codpostal;
    String m_pais;
    String m_rgpd;
    String m_sujeitopassivo;
    String m_data_inicio;
    String m_hora_inicio;
    String m_data_fim;
    String m_hora_fim;
    String m_data_recepcao;
    String m_data_entrega;
    double m_descfinalperc;
    double m_descfinalval;
    double m_totaldocumento;
    double m_entregou;
    double m_troco;
    String m_obsextrato;
    String m_obsgeral;
    String m_carga_armazem;
    String m_carga_armazemdescricao;
    String m_carga_localizacao;
    String m_carga_codpostal;
    String m_carga_rua;
    String m_carga_policia;
    String m_carga_morada;
    String m_carga_localidade;
    String m_carga_distrito;
    String m_carga_pais;
    String m_carga_expedicao;
    String m_carga_matricula;
    String m_descarga_armazem;
    String m_descarga_armazemdescricao;
    String m_descarga_localizacao;
    String m_descarga_codpostal;
    String m_descarga_rua;
    String m_descarga_policia;
    String m_descarga_morada;
    String m_descarga_localidade;
    String m_descarga_distrito;
    String m_descarga_pais;
    String m_descarga_entregaID;

    String m_tipo_FS_Venda;
    String m_tipo_FS_Recibo;
    String m_chave_motivo_ise_1;
    String m_chave_motivo_ise_2;
    String m_chave_motivo_ise_3;
    String m_chave_motivo_ise_4;
    String m_chave_motivo_ise_5;
    String m_chave_motivo_ise_6;
    String m_codigo_morada;
    String m_tipo_desconto_final;
    String m_banco;
    String m_conta_banco;
    String m_tipo_banco;
    String m_pagacomo_banco;
    String m_aordem_banco;
    String m_emissao_banco;
    String m_obsgerais_banco;
    String m_TextoLivre1_EDI;
    String m_TextoLivre2_EDI;
    String m_TextoLivre3_EDI;
    String m_TextoLivre4_EDI;
    String m_TextoLivre5_EDI;
    String m_Referencia1_EDI;
    String m_Referencia2_EDI;
    String m_Referencia3_EDI;
    String m_Referencia4_EDI;
    String m_Referencia5_EDI;
    String m_RefNumeroEncomenda_EDI;
    String m_RefNumeroFactura_EDI;
    String m_Departamento_EDI;
    String m_NumeroAvisoExpedicao_EDI;
    String m_CodigoLocalEntrega_EDI;
    String m_CodigoPais_EDI;
    String m_FormaPagamento_EDI;
    String m_TipoDesconto_EDI;
    String m_TipoPercentagem_EDI;
    String m_CargaLocal_EDI;
    String m_CargaData_EDI;
    String m_DescargaLocal_EDI;
    String m_DescargaData_EDI;
    String m_CodigoFornecedor_EDI;
    String m_EAN_Facturar_EDI;

    String m_atribs_autofac;


    public void setUseProgressDialog(boolean useProgressDialog) {
        this.mUsePgDialog = useProgressDialog;
    }

    public boolean getUseProgressDialog() {
        return mUsePgDialog;
    }



    /**
     * Stores each argument in its field with no checks or copies. The constructor takes
     * carga_matricula before carga_expedicao, while the service call passes expedicao before
     * matricula; each value is assigned by name, so keep callers positional-exact.
     */
    public FaturaCli1_FechaDoc(
            Context ctx
            ,String xtipo
            ,String xdata
            ,String xnumero
            ,ArrayList<CTabFormasPagSelRec> xlstpagacomo
            ,int xcondpag
            ,String xcae
            ,String xcontribuinte
            ,String xcliente
            ,String xcodentregadefinitiva
            ,String xnome
            ,String xmorada
            ,String xlocal
            ,String xcodpostal
            ,String xpaismorada
            ,String xpaisrgpd
            ,String xsujeitopassivo
            ,String xdata_inicio
            ,String xhora_inicio
            ,String xdata_fim
            ,String xhora_fim
            ,String xdata_recepcao
            ,String xdata_entrega
            ,double xdescfinalperc
            ,double xdescfinalval
            ,double xtotaldocumento
            ,double xentregou
            ,double xtroco
            ,String xobsextrato
            ,String xobsgeral
            ,String xcarga_armazem
            ,String xcarga_armazemdescricao
            ,String xcarga_localizacao
            ,String xcarga_codpostal
            ,String xcarga_rua
            ,String xcarga_policia
            ,String xcarga_morada
            ,String xcarga_localidade
            ,String xcarga_distrito
            ,String xcarga_pais
            ,String xcarga_matricula
            ,String xcarga_expedicao
            ,String xdescarga_armazem
            ,String xdescarga_armazemdescricao
            ,String xdescarga_localizacao
            ,String xdescarga_codpostal
            ,String xdescarga_rua
            ,String xdescarga_policia
            ,String xdescarga_morada
            ,String xdescarga_localidade
            ,String xdescarga_distrito
            ,String xdescarga_pais
            ,String xdescarga_entregaID
            ,String xtipo_FS_Venda
            ,String xtipo_FS_Recibo
            ,String xchave_motivo_ise_1
            ,String xchave_motivo_ise_2
            ,String xchave_motivo_ise_3
            ,String xchave_motivo_ise_4
            ,String xchave_motivo_ise_5
            ,String xchave_motivo_ise_6
            ,String xcodigo_morada
            ,String xtipo_desconto_final
            ,String xbanco
            ,String xconta_banco
            ,String xtipo_banco
            ,String xpagacomo_banco
            ,String xaordem_banco
            ,String xemissao_banco
            ,String xobsgerais_banco
            ,String xTextoLivre1_EDI
            ,String xTextoLivre2_EDI
            ,String xTextoLivre3_EDI
            ,String xTextoLivre4_EDI
            ,String xTextoLivre5_EDI
            ,String xReferencia1_EDI
            ,String xReferencia2_EDI
            ,String xReferencia3_EDI
            ,String xReferencia4_EDI
            ,String xReferencia5_EDI
            ,String xRefNumeroEncomenda_EDI
            ,String xRefNumeroFactura_EDI
            ,String xDepartamento_EDI
            ,String xNumeroAvisoExpedicao_EDI
            ,String xCodigoLocalEntrega_EDI
            ,String xCodigoPais_EDI
            ,String xFormaPagamento_EDI
            ,String xTipoDesconto_EDI
            ,String xTipoPercentagem_EDI
            ,String xCargaLocal_EDI
            ,String xCargaData_EDI
            ,String xDescargaLocal_EDI
            ,String xDescargaData_EDI
            ,String xCodigoFornecedor_EDI
            ,String xEAN_Facturar_EDI
            ,String xatribs_autofac
    )
    {
        mctx = ctx;
        m_tipo=xtipo;
        m_data=xdata;
        m_numero=xnumero;
        // Only the reference is kept, so changes the caller makes to the list before
        // doInBackground runs are sent.
        m_lstpagacomo=xlstpagacomo;
        m_condpag=xcondpag;
        m_cae=xcae;
        m_contribuinte=xcontribuinte;
        m_cliente=xcliente;
        // The definitive delivery code is kept under m_defere. The address country goes to m_pais
        // and the second country parameter to m_rgpd.
        m_defere=xcodentregadefinitiva;
        m_nome=xnome;
        m_morada=xmorada;
        m_local=xlocal;
        m_codpostal=xcodpostal;
        m_pais=xpaismorada;
        m_rgpd=xpaisrgpd;
        m_sujeitopassivo=xsujeitopassivo;
        m_data_inicio=xdata_inicio;
        m_hora_inicio=xhora_inicio;
        m_data_fim=xdata_fim;
        m_hora_fim=xhora_fim;
        m_data_recepcao=xdata_recepcao;
        m_data_entrega=xdata_entrega;
        m_descfinalperc=xdescfinalperc;
        m_descfinalval=xdescfinalval;
        m_totaldocumento=xtotaldocumento;
        m_entregou=xentregou;
        m_troco=xtroco;
        m_obsextrato=xobsextrato;
        m_obsgeral=xobsgeral;
        m_carga_armazem=xcarga_armazem;
        m_carga_armazemdescricao=xcarga_armazemdescricao;
        m_carga_localizacao=xcarga_localizacao;
        m_carga_codpostal=xcarga_codpostal;
        m_carga_rua=xcarga_rua;
        m_carga_policia=xcarga_policia;
        m_carga_morada=xcarga_morada;
        m_carga_localidade=xcarga_localidade;
        m_carga_distrito=xcarga_distrito;
        m_carga_pais=xcarga_pais;
        m_carga_expedicao=xcarga_expedicao;
        m_carga_matricula=xcarga_matricula;
        m_descarga_armazem=xdescarga_armazem;
        m_descarga_armazemdescricao=xdescarga_armazemdescricao;
        m_descarga_localizacao=xdescarga_localizacao;
        m_descarga_codpostal=xdescarga_codpostal;
        m_descarga_rua=xdescarga_rua;
        m_descarga_policia=xdescarga_policia;
        m_descarga_morada=xdescarga_morada;
        m_descarga_localidade=xdescarga_localidade;
        m_descarga_distrito=xdescarga_distrito;
        m_descarga_pais=xdescarga_pais;
        m_descarga_entregaID=xdescarga_entregaID;

        m_tipo_FS_Venda=xtipo_FS_Venda;
        m_tipo_FS_Recibo=xtipo_FS_Recibo;
        m_chave_motivo_ise_1=xchave_motivo_ise_1;
        m_chave_motivo_ise_2=xchave_motivo_ise_2;
        m_chave_motivo_ise_3=xchave_motivo_ise_3;
        m_chave_motivo_ise_4=xchave_motivo_ise_4;
        m_chave_motivo_ise_5=xchave_motivo_ise_5;
        m_chave_motivo_ise_6=xchave_motivo_ise_6;
        m_codigo_morada=xcodigo_morada;
        m_tipo_desconto_final=xtipo_desconto_final;
        m_banco=xbanco;
        m_conta_banco=xconta_banco;
        m_tipo_banco=xtipo_banco;
        m_pagacomo_banco=xpagacomo_banco;
        m_aordem_banco=xaordem_banco;
        m_emissao_banco=xemissao_banco;
        m_obsgerais_banco=xobsgerais_banco;
        m_TextoLivre1_EDI=xTextoLivre1_EDI;
        m_TextoLivre2_EDI=xTextoLivre2_EDI;
        m_TextoLivre3_EDI=xTextoLivre3_EDI;
        m_TextoLivre4_EDI=xTextoLivre4_EDI;
        m_TextoLivre5_EDI=xTextoLivre5_EDI;
        m_Referencia1_EDI=xReferencia1_EDI;
        m_Referencia2_EDI=xReferencia2_EDI;
        m_Referencia3_EDI=xReferencia3_EDI;
        m_Referencia4_EDI=xReferencia4_EDI;
        m_Referencia5_EDI=xReferencia5_EDI;
        m_RefNumeroEncomenda_EDI=xRefNumeroEncomenda_EDI;
        m_RefNumeroFactura_EDI=xRefNumeroFactura_EDI;
        m_Departamento_EDI=xDepartamento_EDI;
        m_NumeroAvisoExpedicao_EDI=xNumeroAvisoExpedicao_EDI;
        m_CodigoLocalEntrega_EDI=xCodigoLocalEntrega_EDI;
        m_CodigoPais_EDI=xCodigoPais_EDI;
        m_FormaPagamento_EDI=xFormaPagamento_EDI;
        m_TipoDesconto_EDI=xTipoDesconto_EDI;
        m_TipoPercentagem_EDI=xTipoPercentagem_EDI;
        m_CargaLocal_EDI=xCargaLocal_EDI;
        m_CargaData_EDI=xCargaData_EDI;
        m_DescargaLocal_EDI=xDescargaLocal_EDI;
        m_DescargaData_EDI=xDescargaData_EDI;
        m_CodigoFornecedor_EDI=xCodigoFornecedor_EDI;
        m_EAN_Facturar_EDI=xEAN_Facturar_EDI;
        m_atribs_autofac=xatribs_autofac;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // Runs on the UI thread before the background work, so the dialog is visible during the
        // service call.
        if(mUsePgDialog)m_dlg = EProgressDialog.e_CreateProgressDialog(mctx, false, "Fechando documento", "Aguarde por favor...");
    }

    @Override
    protected RetDiversos doInBackground(Void... arg0)
    {
        // This instance is replaced by the service result below.
        RetDiversos ret=new RetDiversos();

        //---Formas de Pagamento
        StringBuilder sbPagaComo = new StringBuilder();
        CTabFormasPagSelRec fm;
        // Each entry becomes code;value followed by "<@>", the last one included. For example,
        // codes A and B with formatted values X and Y give "A;X<@>B;Y<@>".
        for (int i = 0; i < m_lstpagacomo.size(); i++)
        {
            fm = m_lstpagacomo.get(i);
            sbPagaComo.append(fm.getCodigo());
            sbPagaComo.append(";");
            // Formats the amount with the configured number of decimal places, using the
            // SOAP-oriented formatter.
            sbPagaComo.append(Funcoes.double2String_SOAP(fm.getValor(), MainMod.config_ParamGeral.CasaDec));
            sbPagaComo.append("<@>");
        }

        //---Fecha o Documento
        ServiceConnect mServCon;
        // Runs on the background thread. The cast throws ClassCastException if the context is not
        // an Activity.
        mServCon = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);
        // Every argument is positional and most are Strings, so the order here must match the
        // service method's parameter list exactly. The returned RetDiversos goes unchanged to
        // onPostExecute.
        ret = mServCon.WeFatLine_FaturaCli1_FechoDoc(
                m_tipo
                , m_data
                , m_numero
                , sbPagaComo.toString()
                ,m_condpag
                ,m_cae
                ,m_contribuinte
                ,m_cliente
                ,m_defere
                ,m_nome
                ,m_morada
                ,m_local
                ,m_codpostal
                ,m_pais
                ,m_rgpd
                ,m_sujeitopassivo
                ,m_data_inicio
                ,m_hora_inicio
                ,m_data_fim
                ,m_hora_fim
                ,m_data_recepcao
                ,m_data_entrega
                ,m_descfinalperc
                ,m_descfinalval
                ,m_totaldocumento
                ,m_entregou
                ,m_troco
                ,m_obsextrato
                ,m_obsgeral
                ,m_carga_armazem
                ,m_carga_armazemdescricao
                ,m_carga_localizacao
                ,m_carga_codpostal
                ,m_carga_rua
                ,m_carga_policia
                ,m_carga_morada
                ,m_carga_localidade
                ,m_carga_distrito
                ,m_carga_pais
                ,m_carga_expedicao
                ,m_carga_matricula
                ,m_descarga_armazem
                ,m_descarga_armazemdescricao
                ,m_descarga_localizacao
                ,m_descarga_codpostal
                ,m_descarga_rua
                ,m_descarga_policia
                ,m_descarga_morada
                ,m_descarga_localidade
                ,m_descarga_distrito
                ,m_descarga_pais
                ,m_descarga_entregaID
                ,m_tipo_FS_Venda
                ,m_tipo_FS_Recibo
                ,m_chave_motivo_ise_1
                ,m_chave_motivo_ise_2
                ,m_chave_motivo_ise_3
                ,m_chave_motivo_ise_4
                ,m_chave_motivo_ise_5
                ,m_chave_motivo_ise_6
                ,m_codigo_morada
                ,m_tipo_desconto_final
                ,m_banco
                ,m_conta_banco
                ,m_tipo_banco
                ,m_pagacomo_banco
                ,m_aordem_banco
                ,m_emissao_banco
                ,m_obsgerais_banco
                ,m_TextoLivre1_EDI
                ,m_TextoLivre2_EDI
                ,m_TextoLivre3_EDI
                ,m_TextoLivre4_EDI
                ,m_TextoLivre5_EDI
                ,m_Referencia1_EDI
                ,m_Referencia2_EDI
                ,m_Referencia3_EDI
                ,m_Referencia4_EDI
                ,m_Referencia5_EDI
                ,m_RefNumeroEncomenda_EDI
                ,m_RefNumeroFactura_EDI
                ,m_Departamento_EDI
                ,m_NumeroAvisoExpedicao_EDI
                ,m_CodigoLocalEntrega_EDI
                ,m_CodigoPais_EDI
                ,m_FormaPagamento_EDI
                ,m_TipoDesconto_EDI
                ,m_TipoPercentagem_EDI
                ,m_CargaLocal_EDI
                ,m_CargaData_EDI
                ,m_DescargaLocal_EDI
                ,m_DescargaData_EDI
                ,m_CodigoFornecedor_EDI
                ,m_EAN_Facturar_EDI
                ,m_atribs_autofac
        );

        return ret;
    }

    @Override
    protected void onPostExecute(RetDiversos result)
    {
        super.onPostExecute(result);
        // Dismisses only when a dialog was requested and actually created.
        if(mUsePgDialog)if (m_dlg != null) m_dlg.e_dismiss();//fecha ProgressBar
        // Assumes the service never returns null; boolResult selects the success or failure
        // handling.
        if (result.boolResult)
        {
            String ftipo_f="";
            String fnumero_f="";
            String fdata_f="";
            String ftipo_r="";
            String fnumero_r="";
            String fdata_r="";
            String fmsg_f="";
            String fmsg_r="";
            String fmsgweb="";

            // The limit of -1 keeps trailing empty segments, so empty messages still occupy
            // indices 2 and 3. Fewer than four segments would throw when aDados[1] to aDados[3]
            // are read.
            String[] aDados=result.strResult.split("<@>", -1);
            //Doc Gerado
            String[] aRes=aDados[0].split(";");

            // Each field has its own try, so a short segment leaves the missing fields empty
            // instead of failing. For example, "T;5" gives type T, number 5 and an empty date.
            try {ftipo_f=aRes[0];}catch (Exception ignored){}
            try {fnumero_f=aRes[1];}catch (Exception ignored){}
            try {fdata_f=aRes[2];}catch (Exception ignored){}

            // The second segment holds the type, number and date of the second document, parsed
            // the same way.
            aRes=aDados[1].split(";");
            try {ftipo_r=aRes[0];}catch (Exception ignored){}
            try {fnumero_r=aRes[1];}catch (Exception ignored){}
            try {fdata_r=aRes[2];}catch (Exception ignored){}
            fmsg_f=aDados[2];
            fmsg_r=aDados[3];
            // A message counts only when its trimmed length exceeds four; its first four
            // characters are then dropped as a prefix. For example, a 10-character message keeps
            // its last 6. The year is the first four characters of the date, so a date shorter
            // than that would throw here.
            if(fmsg_f.trim().length()>4){
                fmsg_f=fmsg_f.substring(4);
                fmsgweb="Tipo: "+ftipo_f+" Número: "+fnumero_f+" Ano: "+fdata_f.substring(0, 4)+"\r\n"+fmsg_f;
                fmsgweb=fmsgweb+"\r\n\r\n";
                // The second document's message is appended only when the first message was
                // present.
                if(fmsg_r.trim().length()>4){
                    fmsg_r=fmsg_r.substring(4);
                    fmsgweb=fmsgweb+"Tipo:"+ftipo_r+" Número: "+fnumero_r+" Ano: "+fdata_r.substring(0, 4)+"\r\n"+fmsg_r;
                }
            }

            // With a message to show, the listener is invoked from the alert's click callback
            // instead of directly.
            if(fmsgweb.length()>0){
                EAlert alert = new EAlert(mctx);
                // These copies are needed because the ftipo_f-style variables are reassigned and
                // so cannot be captured by the anonymous class.
                String ft_tipoft=ftipo_f;
                String ft_ft_nserie=fnumero_f;
                String ft_ft_ndoc=fdata_f;
                String rc_tipo = ftipo_r;
                String rc_ft_nserie =fnumero_r;
                String rc_ft_ndoc = fdata_r;
                alert.setOnClicouListener(
                        new EAlert.onClicouListener() {
                            @Override
                            public void Clicou(Context context, int which, String caption, String selec_id, String selec_ids, Object owner) {
                                if (mOnFechouListener != null) {
                                    // The label and error slots are empty on success.
                                    mOnFechouListener.onFechou(
                                            true
                                            , ft_tipoft
                                            , ft_ft_nserie
                                            , ft_ft_ndoc
                                            , ""
                                            , rc_tipo
                                            , rc_ft_nserie
                                            , rc_ft_ndoc
                                            , ""
                                    );
                                }
                            }
                        }
                );
                alert.e_ShowInfoAlert("Envio do Documento à AT (Webservice)", fmsgweb, "OK", null);
            }else{
                // No message to show, so the outcome is reported at once with the parsed values.
                if (mOnFechouListener != null) {
                    mOnFechouListener.onFechou(
                            true
                            , ftipo_f
                            , fnumero_f
                            , fdata_f
                            , ""
                            , ftipo_r
                            , fnumero_r
                            , fdata_r
                            , ""
                    );
                }
            }
        }
        else
        {
            EAlert alert = new EAlert(mctx);
            // A reply of four characters or fewer shows no alert and falls through to the generic
            // failure callback.
            if (result.strResult.length() > 4) {
                String sff = result.strResult;

                // The "exp_" prefix is stripped before the text is shown.
                if (result.strResult.startsWith("exp_")) {
                    sff = sff.substring(4);
                    alert.e_ShowInfoAlert("Atenção", sff, "Ok", null);
                } else if (result.strResult.startsWith("exx_")) {
                    if (mOnFechouListener != null) {
                        mOnFechouListener.onFechou(
                                false
                                , m_tipo
                                , m_numero
                                , m_data
                                , "xxx"
                                , ""
                                , ""
                                , ""
                                , result.strResult
                        );
                    }

                    // Returning here keeps the generic failure callback below from firing a second
                    // time.
                    return;
                } else {
                    // Any other prefix is shown with the text unchanged.
                    alert.e_ShowInfoAlert("Atenção", sff, "Ok", null);
                }
            }
            // Reached after the "exp_" and other alerts without waiting for a click. It reports
            // failure with the input type, number and date and empty remaining fields.
            if (mOnFechouListener != null) {
                mOnFechouListener.onFechou(
                        false
                        , m_tipo
                        , m_numero
                        , m_data
                        , ""
                        , ""
                        , ""
                        , ""
                        , ""
                );
            }
        }
    }
}
