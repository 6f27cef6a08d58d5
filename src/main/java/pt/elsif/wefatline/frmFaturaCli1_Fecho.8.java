package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;

public class frmFaturaCli1_Fecho extends EActivity {

    Context m_ctx;
    TBL_Clientes m_cliente;
    EProgressDialog m_dialog;
    Edata m_dataencerramento;
    CTabFormasPagSel m_ctabPagaComoSel;

    EValor m_evalTotalDocumento;
    EValor m_evalDescFinalPerc;
    EValor m_evalDescFinalVal;
    EValor m_evalEntregou;
    ETextBox m_txtContribuinte;
    ListViewManager m_lvwContribuintes;

    private class LoadContribuintes extends EAsyncTask<Void, Void, RetDiversos>
    {
        String m_descricao = "";
        String m_contribuinte = "";

        public LoadContribuintes(String pstrOld)
        {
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
                String strTabela = "Select Distinct Codigo, Contribuinte,Descricao,Morada,Local,CodPost,Deferencia,Pais from Clientes Where ( Descricao like '%"+m_descricao.trim()+"%' OR Contribuinte like '%"+m_descricao.trim()+"%') ";

                //obter cliente
                String strAux = " Select Top 1 Clientes.Codigo, Clientes.Descricao" +
                        " from Clientes with(nolock) inner join TabSituacao with(nolock) on TabSituacao.Codigo=Clientes.Situacao " +
                        "   Where Clientes.Contribuinte='"+m_descricao+"'" +
                        "  and Clientes.Contribuinte<>'"+ m_txtContribuinte.getText().toString().replace("'", "´")+"'" +
                        " and isnull(Clientes.diversos,'')<>'1'" +
                        " Order by TabSituacao.Movimenta DESC, Clientes.NumRegisto DESC";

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
                m_lvwContribuintes.e_Load();
                m_lvwContribuintes.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                    @Override
                    public void onLoadFinished(int indexToFocus) {
                    }
                });
            }
        }
    }

    private class LoadInicial extends EAsyncTask<Void, Void, RetDiversos>
    {
        @Override
        protected RetDiversos doInBackground(Void... data) {
            return new RetDiversos();
        }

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
            RetDiversos ret = conn.Get_Server_GetTotais_Descontos_Fim("Totais_Descontos.db3", this.mtipo, this.mcliente, this.marmazem, this.mdata, "", this.mdescfinperc, this.mdescfinval, this.mtotaldocumento);

            return ret;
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

                            if( strMsgEx.trim().length()==0 && m_evalTotalDocumento.isEnabled()==false)
                            {
                                m_evalDescFinalPerc.e_setValor(crDesc.getDouble(crDesc.getColumnIndex("DescFinPerc")));
                                m_evalDescFinalVal.e_setValor(crDesc.getDouble(crDesc.getColumnIndex("DescFinVal")));
                            }
                        }

                        crDesc.close();
                    }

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

                    if(this.mTotDocIni!=m_evalTotalDocumento.e_getValor())
                    {
                        m_evalEntregou.e_setValor(m_evalTotalDocumento.e_getValor());
                        calculatroco(m_evalEntregou);
                        m_ctabPagaComoSel._LimpaValores();
                        m_ctabPagaComoSel._setValor(m_evalTotalDocumento.e_getValor());
                    }

                    if(mabreFPNoFim==true && m_ctabPagaComoSel._getSelecionados().size()>1)
                    {
                        EAlert alt = new EAlert(m_ctx);
                        alt.e_ShowInfoAlert("Atenção", ((mMsgSrv.trim().length() > 0) ? (mMsgSrv.startsWith("exx_") ? mMsgSrv.substring(4) : (mMsgSrv.startsWith("exp_") ? mMsgSrv.substring(4) : mMsgSrv)) : "Foi detetada uma inconsistência entre o valor das várias formas de pagamento e os descontos aplicados!"), "Ok", null);
                    }
                }
            }else
            {
                EAlert alt = new EAlert(m_ctx);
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
