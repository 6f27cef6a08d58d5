package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.view.View;
import android.widget.LinearLayout;

public class frmFaturaCli1_Fecho extends EActivity

{
Context m_ctx;

private ListViewManager m_lvw_docs_autofac;
CTabPesqTipoMovNew m_ctabTipoMov_FS_Recibo;
CTabPesqTipoMovNew m_ctabTipoMov_FS_Venda;
LinearLayout m_lo_FS;


private LinearLayout m_lo_AutoFac;
EValor m_evalEntregou;
EValor m_evalTroco;
EValor m_evalTotalDocumento;
EValor m_evalDescFinalPerc;
Edata m_dataencerramento;

CTabPesqMotivosIseIvaNew m_ctabPesqMotivo1;
CTabPesqMotivosIseIvaNew m_ctabPesqMotivo2;
CTabPesqMotivosIseIvaNew m_ctabPesqMotivo3;
CTabPesqMotivosIseIvaNew m_ctabPesqMotivo4;
CTabPesqMotivosIseIvaNew m_ctabPesqMotivo5;
CTabPesqMotivosIseIvaNew m_ctabPesqMotivo6;

ETextBox m_txtNumero;
ETextBox m_txtContribuinte;
CTabPesqCAENew m_ctabPesqCAE;
CTabPesqDefaultNew m_ctabPesqPais;


TBL_Armazens m_armazem;
TBL_TabTipoMov m_tipo;
TBL_Clientes m_cliente;
private void continuar()
{
    ServiceValidacoes m_validacoes = new ServiceValidacoes(m_ctx);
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
                        // The next document number proposed by the validation replaces whatever
                        // number was typed.
                        m_txtNumero.setText(mCursor.getString(0));
                    }
                    mCursor.close();
                }

                b.close();
            } catch (SQLException e) {
            }

        }
    });

    m_validacoes.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
        @Override
        public void onValidou(String dbOut, boolean valida) {
            String valida_caminho_bd = dbOut;

            int perg_muda_clidiv = 0;
            String perg_muda_clidiv_cod = "";
            String perg_muda_clidiv_descr = "";


            // When validation fails, nothing else happens. The user stays on this screen.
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

                // If no row comes back or the query throws, perg_muda_clidiv stays 0 and the flow
                // goes straight to the final save screen.
                if ( perg_muda_clidiv == 1 ) {
                    //Existe outro cliente com o contribuinte indicado: perguntar se o documento muda para ele
                    final String fPerg_Muda_CliDiv_Cod = perg_muda_clidiv_cod;
                    final EAlert e_alert = new EAlert( m_ctx );
                    e_alert.setOnClicouListener(new EAlert.onClicouListener() {
                        @Override
                        public void Clicou(Context ctx, int ID_Botao, String Cod, String OutrosDados, String OutrosDados2, Object objOut) {

                            // Button 1 moves the document to the client that was found. Every
                            // other button keeps the current client and continues.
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

    String codigo_formapagamento = "";
    String codigo_formapagamentorecibo = "";
    // The sale and receipt payment codes are sent only while the FS block is visible. Otherwise
    // they go as empty strings.
    if (m_lo_FS.getVisibility() == View.VISIBLE) {
        codigo_formapagamento = m_ctabTipoMov_FS_Venda._getConteudo().Codigo;
        codigo_formapagamentorecibo = m_ctabTipoMov_FS_Recibo._getConteudo().Codigo;
    }

    // The validation keys form a single semicolon-separated list that ends with a semicolon. Both
    // listeners must already be registered here, because their callbacks carry the results of this
    // call.
    m_validacoes.Valida("Encerramento Final",m_tipo.Codigo, m_txtNumero.getText().toString(), m_armazem.Codigo, m_cliente.Codigo, m_dataencerramento.e_getDataAMD(),m_evalTotalDocumento.e_getValor(),"","","","",0.0,0.0,0.0,0.0,0.0,"","",m_txtContribuinte.getText().toString(), m_ctabPesqPais._getConteudo().Codigo,"clidiv_contrib;validatipomovutilizador;validacontribuinte;compara_numero_data;compara_dias_data;verdatas;desconto_max_fimdoc;validanumerodoc;verificadatasys;validacae;alteracoes_pendentes_iva;validatipoclassifica;validaseriestabtipomov;regioesiva;validatipocliente;validamotivoise;",
    m_evalDescFinalPerc.e_getValor(),"",m_ctabPesqCAE._getConteudo().Codigo,m_ctabPesqMotivo1._getConteudo().Codigo,m_ctabPesqMotivo2._getConteudo().Codigo,m_ctabPesqMotivo3._getConteudo().Codigo,m_ctabPesqMotivo4._getConteudo().Codigo,m_ctabPesqMotivo5._getConteudo().Codigo,m_ctabPesqMotivo6._getConteudo().Codigo,codigo_formapagamento,codigo_formapagamentorecibo,0,"","","","","","","","","","");

}
private void calculatroco(EValor pevalEntregou)
{
    if (pevalEntregou != null)
    {
        // The change is the absolute difference, so it is never negative. For a total of 12.50,
        // handing over 20.00 gives 7.50, and handing over 5.00 also shows 7.50.
        m_evalTroco.e_setValor(Math.abs(m_evalTotalDocumento.e_getValor() - pevalEntregou.e_getValor()));
    }
    else
    {
        // A null argument falls back to the "Entregou" field on this screen.
        m_evalTroco.e_setValor(Math.abs(m_evalTotalDocumento.e_getValor() - m_evalEntregou.e_getValor()));
    }

}
    /**
     * Joins the NumDocAT value of every checked row with "; ", for example "A1; A3". The result is
     * empty when the auto-invoicing block is hidden or no row is checked.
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

}
