package pt.elsif.wefatline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class frmFaturaCli1_Fecho extends EActivity {

    Context m_ctx;
    ListViewManager m_lvwContribuintes;
    private Edata m_datafim_autofac, m_dataini_autofac;
    EBotao m_butSelecionar;
    RelativeLayout m_loContribuintes;
    TBL_Armazens m_armazem;
    TBL_Clientes m_cliente;
    TBL_TabTipoMov m_tipo;
    CTabFormasPagSel m_ctabPagaComoSel;
    CTabPesqDefaultNew m_ctabPagaComo_Banco;
    EProgressDialog m_dialog;
    EValor m_evalDescFinalPerc;
    EValor m_evalDescFinalVal;
    EValor m_evalEntregou;
    EValor m_evalTotalDocumento;
    String m_sdata;
    double m_totaldoc;
    double m_valordesc;
    double m_valoriliq;
    String m_listaValidaFS = "";

    private ListViewManager m_lvw_docs_autofac = null;

    /**
     * Asks the server to move the document of type m_tipo, for year m_ano, from the old client to
     * the new one. On success it reloads the new client and hands it back to the caller.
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

            // The new client is fetched only after the server accepts the change; on failure the
            // form stays as it was.
            if (!retbool.boolResult){
                new EAlert(m_ctx).e_ShowInfoAlert("Atenção",retbool.strResult+".","Ok",null);
                return;
            }
            //Faz o refresh aos dados do novo cliente....
            new Refresh_NovoCliente(m_newcliente).execute();
        }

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
                // m_dialog is shared by all tasks. The previous dialog was dismissed before this
                // task started, so the field holds one dialog at a time.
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
                    // An empty result makes get(0) throw, which the catch turns into boolResult
                    // false, so no client is returned.
                    m_cli=(TBL_Clientes) ServiceConnect.parseSoapXml(_ret.retMsg,"Clientes",TBL_Clientes.class).get(0);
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
                // -99 is the result code the caller receives, with the refreshed client serialized
                // under the "Cliente" extra; this activity then closes.
                setResult(-99,intent);
                frmFaturaCli1_Fecho.this.finish();
            }
        }
    }

    /**
     * Checks are tried in this order and stop at the first broken rule. Percent must lie in [0,
     * 100), value in [0, m_valoriliq - m_valordesc], and total in [0, m_totaldoc]. For example,
     * with m_valoriliq 50 and m_valordesc 10, the largest value discount is 40. Every failure
     * shows an alert, clears both discounts and restores the full total. The payment forms and the
     * delivered amount are reset to that total, and the change is recomputed. It returns true only
     * if every check passes.
     */
    boolean Validacao_Descontos_Finais(){
        if (m_evalDescFinalPerc.e_getValor()<0){
            new EAlert(m_ctx).e_ShowInfoAlert("Atenção","Não pode ter descontos negativos!","OK",null);
            m_evalDescFinalPerc.e_setValor(0);
            m_evalDescFinalVal.e_setValor(0);
            m_evalTotalDocumento.e_setValor(m_totaldoc);
            m_ctabPagaComoSel._LimpaValores();
            // This reads the total just reset above, so it equals m_totaldoc.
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

    private void CarregaDocs_AutoFact(){
        String _datainiautofact=m_dataini_autofac.e_getDataAMD();
        String _datafiauautofact=m_datafim_autofac.e_getDataAMD();
        // The database name is set before the SQL and the load, so the query runs against
        // Fecho_Ini.db3.
        m_lvw_docs_autofac.e_setDbName("Fecho_Ini.db3");
        // Both bounds are inclusive. The dates are compared as the text returned by e_getDataAMD.
        String _sql="Select * from AutoFact Where data>='"+_datainiautofact+"' and data<='"+_datafiauautofact+"'";
        m_lvw_docs_autofac.e_setSQLStatement(_sql);
        m_lvw_docs_autofac.e_Load();
    }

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
                // The same Fecho_Ini.db3 name is later read locally for the payment forms and for
                // MsgErro.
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

            // On failure, closing the alert finishes the activity, so the form is never shown
            // without its data.
            if (!retbool.boolResult) {
                EAlert ealert=new EAlert(m_ctx);
                ealert.setOnClicouListener(new EAlert.onClicouListener() {
                    @Override
                    public void Clicou(Context context, int ibutao, String strCx1, String strCx2, String strCx3, Object extra) {
                        frmFaturaCli1_Fecho.this.finish();
                    }
                });
                ealert.e_ShowInfoAlert("Atenção",retbool.strResult+".","Ok",null);
                return;
            }
            // The listener is registered before _Init, so it is in place whenever the payment
            // forms finish loading.
            m_ctabPagaComoSel.setonLoadCompletedListener(new CTabFormasPagSel.onLoadCompletedListener() {
                @Override
                public void onLoadCompleted() {
                    if (m_cliente!=null){
                        m_ctabPagaComoSel._setSelected(m_cliente.PagaComo);
                    }
                    // The first selected payment form decides the bank shown.
                    if (m_ctabPagaComoSel._getSelecionados().size()>0) {
                        m_ctabPagaComo_Banco._setConteudo(((CTabFormasPagSelRec) m_ctabPagaComoSel._getSelecionados().get(0)).getCodigo());
                    }
                }
            });
            // Only a value of 1 passes true; any other value passes false.
            if (MainMod.config_UtilConfGeral.VariosPagaComo==1)
                m_ctabPagaComoSel._Init(m_ctx, true, m_totaldoc,"Fecho_Ini.db3");
            else {
                m_ctabPagaComoSel._Init(m_ctx, false, m_totaldoc, "Fecho_Ini.db3");
            }
            DB_Transf _db=new DB_Transf(m_ctx,"Fecho_Ini.db3");
            _db.open();
            try {
                Cursor cursor = _db.rawQuery_COLLATE("Select * from MsgErro ",null);

                if (cursor!=null){
                    while (cursor.moveToNext()){
                        String _msg = cursor.getString(cursor.getColumnIndex("Msg"));
                        EAlert ealert=new EAlert(m_ctx);
                        // Blank messages are skipped. Each non-blank row opens its own alert.
                        if (_msg.trim().length()>0) {
                            ealert.e_ShowInfoAlert("Atenção", _msg + ".", "Ok", null);
                        }
                    }
                    cursor.close();
                }
                _db.close();
            } catch (Exception ex) {
            }

            // This runs even when reading MsgErro failed, because that exception is ignored.
            CarregaControls();
        }

        /**
         * The container, the button and the list are always shown or hidden together.
         */
        private void setVisibleContribuintes(int vis){
            m_loContribuintes.setVisibility(vis);
            m_butSelecionar.setVisibility(vis);
            m_lvwContribuintes.setVisibility(vis);
        }
    }
}
