/*
 * Lets the user attach a transport-guide reference to each product line of a document, shown in a
 * checkable grid loaded from the local SQLite database named by the caller. On opening, the type,
 * number and year boxes are filled from the caller's values and then from the first stored
 * MovProGuias row, and every MovProduto row is ticked. Applying a reference runs getGuiaRef, then
 * server validation, then preencheRefGuias, which writes the reference into the chosen grid rows.
 * Saving sends a "NumRegisto:GuiaRef;" list to the server, and the caller learns of cancel or
 * successful save through onSelectListener.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;

public class frmFaturaCli1_dlgSelGuias extends EDialog {
    /**
     * Grid of product lines. Its GuiaRef column is the working copy that apply and clear edit and
     * that save reads; nothing reaches the server until Gravar succeeds.
     */
    ListViewManager m_lvwProdutos;
    ETextBox m_txtTipo,m_txtAno;
    ETextBox m_txtNumero;
    ECheckBox m_chkPropor;
    private Context mctx;
    /**
     * Local database holding MovProduto (grid source) and MovProGuias (stored field values read in
     * the constructor).
     */
    private String mDbGuiasName;
    /**
     * Document type from the caller; it goes only to Valida_Guias, never into m_txtTipo.
     */
    private String m_tipo="";
    private String m_data="";
    /**
     * Client filter passed to the document search.
     */
    private String m_cliente="";
    private String m_armazem="";
    /**
     * May be null. Called with false on cancel and with true after a successful save, each time
     * after the dialog has been dismissed.
     */
    private onSelectListener mListener;
    /**
     * Progress dialog shared by GetDocumentos and UpdateMovProGuiaRef. Each creates it in
     * onPreExecute and dismisses it in both branches of onPostExecute; getGuiaRef shows none.
     */
    EProgressDialog m_pgDialog;

    public void SetOnSelectListener(onSelectListener l){
        mListener=l;
    }

    /**
     * The resultado argument is passed as an empty string on both paths in this class.
     */
    public interface onSelectListener {
        void onSelect(boolean sucesso,String resultado);
    }

    /**
     * Order matters here: views and grid columns are set up first, then the fields get the
     * parameter values, then stored MovProGuias values, and the grid loads last so the load
     * listener is already attached.
     */
    public frmFaturaCli1_dlgSelGuias(Context ctx,String mDbGuiasName, String pcliente, String pTipo, String pReferencia,String pNumero,String pAno,int pPropoe_Dados) {
        super(ctx);

        mctx=ctx;
        this.mDbGuiasName=mDbGuiasName;
        e_set_Perc_height(0.7f);
        e_set_Perc_width(0.9f);
        setContentView(R.layout.frmfaturacli1_fecho_dlgselguias);

        m_tipo=pTipo;
        m_cliente=pcliente;

        m_txtAno=(ETextBox)findViewById(R.id.txtAno);
        // Year takes at most 4 digits and number at most 8, both restricted to 0-9.
        m_txtAno.e_AddFilters(new InputFilter[]{
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(4),
        });
        m_txtAno.setInputType(InputType.TYPE_CLASS_NUMBER);
        m_txtAno.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        m_txtNumero=(ETextBox)findViewById(R.id.txtNumero);
        m_txtNumero.e_AddFilters(new InputFilter[]{
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(8),
        });
        m_txtNumero.setInputType(InputType.TYPE_CLASS_NUMBER);
        m_txtNumero.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        m_txtTipo=(ETextBox)findViewById(R.id.txtTipo);
        // Type is upper-cased with no length limit; its length decides the reference layout built
        // in getGuiaRef.
        m_txtTipo.e_AddFilters(new InputFilter[]{
                new InputFilter.AllCaps(),
        });
        m_chkPropor=(ECheckBox)findViewById(R.id.chkPropor);


        m_lvwProdutos = (ListViewManager) findViewById(R.id.lvwProdutos);
        m_lvwProdutos.e_setCabHeight(MainMod.config_alturacabvw);
        m_lvwProdutos.e_setRowHeight(50);
        m_lvwProdutos.e_setSorted(true);
        ListViewColumn mDesc = new ListViewColumn("Descricao", "Descrição", 250, 0, 0, "", 0);
        mDesc.fillToEnd = false;
        m_lvwProdutos.e_addColumn(mDesc);
        // Column names NumRegisto and GuiaRef are the keys that save, apply and clear use to read
        // and write cells.
        ListViewColumn mNR = new ListViewColumn("NumRegisto", "NR",0, 0, 4, "", 0);
        mNR.fillToEnd = false;
        m_lvwProdutos.e_addColumn(mNR);
        ListViewColumn mCodigo = new ListViewColumn("Codigo", "Código", 0, 0, 0, "", 0);
        mCodigo.fillToEnd = false;
        m_lvwProdutos.e_addColumn(mCodigo);
        ListViewColumn mQuant = new ListViewColumn("QuantNormal", "Quantidade", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
        m_lvwProdutos.e_addColumn(mQuant);
        ListViewColumn mGuiaRef = new ListViewColumn("GuiaRef", "Ref.Guia", 250, 0, 0, "", 0);
        mGuiaRef.fillToEnd = false;
        m_lvwProdutos.e_addColumn(mGuiaRef);
        m_lvwProdutos.e_setDbName(mDbGuiasName);
        m_lvwProdutos.e_setPermanentSelector(true);
        // Row checkboxes drive the ASSINALADOS choice in preencheRefGuias.
        m_lvwProdutos.e_setCheckBoxes(true);

        // ifnull turns a NULL GuiaRef into an empty string, which both the save check and the
        // clear action treat as a row with no reference.
        m_lvwProdutos.e_setSQLStatement("Select *, ifnull(GuiaRef,'') as GuiaRef from MovProduto");
        // After each load every row is ticked, so ASSINALADOS covers all rows unless the user
        // unticks some.
        m_lvwProdutos.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
            @Override
            public void onLoadFinished(int totalregistos) {
                if (totalregistos>0){
                    for (int i=0;i<totalregistos;i++) {
                        m_lvwProdutos.e_setItemChecked(i,true);
                    }
                }
            }
        });

        // Searches the server for documents matching the current boxes and client, with empty
        // start and end dates, into mpguias_docs.db3.
        EPicBotao mbutPesquisarDocs = (EPicBotao) findViewById(R.id.butPesquisarDocs);
        mbutPesquisarDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetDocumentos m_download=new GetDocumentos(mctx,"mpguias_docs.db3",m_txtTipo.getText().toString(),m_txtNumero.getText().toString(),m_txtAno.getText().toString(),m_cliente,"","");
                m_download.execute();
            }
        });

        // Dismisses first, then tells the listener nothing was saved.
        EBotao mbutCancelar = (EBotao) findViewById(R.id.butCancelar);
        mbutCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onSelect(false,"");
                }
            }
        });

        EBotao mbutGravar = (EBotao) findViewById(R.id.butGravar);
        mbutGravar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                botao_gravar_click();
            }
        });

        // Checks type, number and year in that order and stops at the first empty box with an
        // alert.
        EBotao mbutAplicar = (EBotao) findViewById(R.id.butAplicar);
        mbutAplicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Valida tipo
                if (m_txtTipo.getText().toString().length()==0){
                    EAlert malert = new EAlert(mctx);
                    malert.e_ShowInfoAlert("Atenção","Não pode continuar sem indicar o tipo!","Ok",null);
                    return;
                }
                //Valida número
                if (m_txtNumero.getText().toString().length()==0){
                    EAlert malert = new EAlert(mctx);
                    malert.e_ShowInfoAlert("Atenção","Não pode continuar sem indicar o número!","Ok",null);
                    return;
                }
                // The number is rewritten here, before getGuiaRef reads the box in its
                // onPreExecute, so the reference uses the rewritten number.
                m_txtNumero.setText(Funcoes.string_Zerar(m_txtNumero.getText().toString(),8));
                //Valida Ano
                if (m_txtAno.getText().toString().length()==0){
                    EAlert malert = new EAlert(mctx);
                    malert.e_ShowInfoAlert("Atenção","Não pode continuar sem indicar o ano!","Ok",null);
                    return;
                }
                String strguiaref="";
                if (m_txtTipo.getText().toString().length()>3){
                    strguiaref=m_txtTipo.getText().toString().toUpperCase()+m_txtAno.getText().toString()+"/"+m_txtNumero.getText().toString();
                }else{
                    strguiaref=m_txtTipo.getText().toString().toUpperCase()+" "+m_txtAno.getText().toString()+"/"+m_txtNumero.getText().toString();
                }
                // getGuiaRef builds the reference itself from the boxes and then starts
                // validation.
                getGuiaRef getref=new getGuiaRef();
                getref.execute();

            }
        });

        // Asks first; only button 1 (Sim) blanks GuiaRef on every grid row, and the change stays
        // local until Gravar.
        EBotao mbutLimpar=(EBotao) findViewById(R.id.butLimpar);
        mbutLimpar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EAlert malert=new EAlert(mctx);
                malert.setOnClicouListener(new EAlert.onClicouListener() {
                    @Override
                    public void Clicou(Context ctx,int mBut,String mMsg,String mMsgDev1,String mMsgDev2,Object mObj ) {
                        if (mBut==1){
                            //Limpa as refs.
                            for (int i=0;i<m_lvwProdutos.e_getRecordCount();i++){
                                m_lvwProdutos.e_setColumnValue(i,"GuiaRef","");
                            }
                        }
                    }
                });
                malert.e_ShowMultiButtonAlert("Guias Transporte","Pretende remover as Referências definidas na Grelha?",null,"Sim","Não");
            }
        });

        //Preenche text box com valores pre-definidos
        m_txtAno.setText(pAno);
        m_txtNumero.setText(pNumero);
        m_chkPropor.setChecked((pPropoe_Dados==1));

        //Preenche a dialog com os dados gravados na tabela MovProGuias
        Cursor cursor=null;
        // Only the first MovProGuias row is read; its values override the parameters just set.
        DB_Transf mdbsqlite = new DB_Transf(ctx,mDbGuiasName);
        mdbsqlite.open();
        cursor = mdbsqlite.rawQuery_COLLATE("Select * "+(" from MovProGuias "),null);
        if (cursor!=null) {
            if (cursor.moveToFirst()){
                m_txtAno.setText(cursor.getString(cursor.getColumnIndex("strAno")));
                m_txtNumero.setText(cursor.getString(cursor.getColumnIndex("strNumero")));
                m_txtTipo.setText(cursor.getString(cursor.getColumnIndex("strTipo")));
                m_chkPropor.setChecked((cursor.getInt(cursor.getColumnIndex("chkPropoeDadosNoPrxDoc"))==1));
            }
            cursor.close();
            cursor=null;
        }
        mdbsqlite.close();

        // Loading fires onLoadFinished, which ticks every row.
        m_lvwProdutos.e_Load();

    }

    private void but_aplicar_click(final String strGuiaRefFinal){
        //Valida movimentos da Guia de Transporte
        ServiceValidacoes mvalida=new ServiceValidacoes(mctx);
        mvalida.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
            @Override
            public void onValidou(String Mensagem, boolean result) {
                if (!result) return;
                if (m_lvwProdutos.e_getRecordCount()>1) {

                    EAlert malert=new EAlert(mctx);

                    malert.setOnClicouListener(new EAlert.onClicouListener() {
                        @Override
                        public void Clicou(Context context, int button, String mensagem1, String mensagem2, String mensagem3, Object mObj) {
                            preencheRefGuias(button,strGuiaRefFinal);
                        }
                    });

                    malert.e_ShowMultiButtonAlert("Guias de Transporte","Indique a que registos quer aplicar referência:",
                            null,"ASSINALADOS","SELECIONADO","TODOS");
                }else{
                    //Aplica a todos os registos
                    preencheRefGuias(3,strGuiaRefFinal);
                }
            }
        });
        // The boxes are read at call time, after getGuiaRef has finished.
        String strNumero=m_txtNumero.getText().toString();
        String strTipo=m_txtTipo.getText().toString();
        String strAno=m_txtAno.getText().toString();
        mvalida.Valida_Guias("Guias de Transporte",m_tipo,m_txtAno.getText().toString(),strTipo,strNumero,strAno,"valida_aplica_movproguias_1;valida_aplica_movproguias_2;");
    }

    /**
     * Button 1 writes to ticked rows, 2 only to the row at the selected index, and 3 to every row;
     * any other value writes nothing. Example: three rows, row 1 selected, button 2 gives only row
     * 1 the reference.
     */
    private void preencheRefGuias(int button,String strGuiaRefFinal){
        boolean mMete=false;
        for (int i=0;i<m_lvwProdutos.e_getRecordCount();i++){
            mMete=false;
            if (button==1 && m_lvwProdutos.e_getItemChecked(i)){
                //Valida apenas os assinalados
                mMete=true;
            }
            if (button==2){
                //Valida apenas o selecionado
                if (i==m_lvwProdutos.e_getSelectedRecordIndex()){
                    mMete=true;
                }
            }
            if (button==3) {
                //Valida todos
                mMete=true;
            }
            if (mMete){
                m_lvwProdutos.e_setColumnValue(i,"GuiaRef", strGuiaRefFinal);
            }
        }
    }

    /**
     * Builds one entry per row, empty references included. Rows with NumRegisto 7 and ref "X" and
     * 9 with no ref give "7:X;9:;". If any row has no reference the user must confirm, and the
     * confirmed path sends the same list.
     */
    private void botao_gravar_click(){
        String strConcat="";
        //Cria a string
        for (int i=0;i<m_lvwProdutos.e_getRecordCount();i++) {
            strConcat=strConcat+m_lvwProdutos.e_getIntColumnValue(i,"NumRegisto")+":"+m_lvwProdutos.e_getStringColumnValue(i,"GuiaRef")+";";
        }
        // Final copy so the alert callback can send the list built here.
        final String lista_final=strConcat;
        for (int i=0;i<m_lvwProdutos.e_getRecordCount();i++) {
            if (m_lvwProdutos.e_getStringColumnValue(i,"GuiaRef").length()==0){
                //Existe linha sem referência
                EAlert malert=new EAlert(mctx);
                malert.setOnClicouListener(new EAlert.onClicouListener() {
                    @Override
                    public void Clicou(Context context, int button,String mensagem1,String mensagem2,String mensagem3,Object mObj ) {
                        if (button==1){
                            // Fields and checkbox are read when Sim is pressed, not when the alert
                            // opened.
                            UpdateMovProGuiaRef mUpMovProRef = new UpdateMovProGuiaRef(mctx,lista_final,(m_chkPropor.isChecked() ? 1 :0),m_txtTipo.getText().toString(),m_txtNumero.getText().toString(),m_txtAno.getText().toString());
                            mUpMovProRef.execute();
                        }
                    }
                });
                malert.e_ShowMultiButtonAlert("Guias Transporte","Foram encontrados produtos na grelha sem referência a Guia!\r\nPretende Continuar?",null,"Sim","Não");
                // Returning after the first empty row shows one alert only and skips the direct
                // send below.
                return;
            }
        }
        UpdateMovProGuiaRef mUpMovProRef = new UpdateMovProGuiaRef(mctx,lista_final,(m_chkPropor.isChecked() ? 1 :0),m_txtTipo.getText().toString(),m_txtNumero.getText().toString(),m_txtAno.getText().toString());
        mUpMovProRef.execute();
    }

    //GetDocumentos
    private class GetDocumentos extends EAsyncTask<Void, Void, RetDiversos> {

        Context mctx;
        String mdbname;
        String mtipo;
        String mnumero;
        String mano;
        String mcliente;
        String mdataini;
        String mdatafim;

        public GetDocumentos(Context ctx,String pDBName,String pTipo,String pNumero, String pAno,String pCliente,String pDataIni,String pDataFim){
            mctx=ctx;
            mdbname=pDBName;
            mtipo=pTipo;
            mcliente=pCliente;
            mano=pAno;
            mnumero=pNumero;
            mdataini=pDataIni;
            mdatafim=pDataFim;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Guias Transporte", "Aguarde por favor...");
        }

        @Override
        protected RetDiversos doInBackground(Void... params) {
            // The cast requires the dialog's context to be an Activity.
            ServiceConnect wsc2 = new ServiceConnect((Activity)mctx,mctx,MainMod.WS_Service_ServerAddress);
            return wsc2.GetDocumentos_Guias(mdbname,mtipo,mnumero,mano,mcliente,mdataini,mdatafim);
        }

        @Override
        protected void onPostExecute(RetDiversos parametros) {
            super.onPostExecute(parametros);
            // Choosing a document only fills the boxes; the user must still press Aplicar to use
            // it.
            if (parametros.boolResult){
                if (m_pgDialog!=null) m_pgDialog.e_dismiss();
                //Mostra a lista de documentos
                frmFaturaCli1_dlgPesqDocs mSelDoc=new frmFaturaCli1_dlgPesqDocs(mctx, mtipo,mnumero,mano,mcliente);
                mSelDoc.SetOnSelectListener(new frmFaturaCli1_dlgPesqDocs.onSelectListener() {
                        @Override
                        public void onSelect(String Tipo,String Numero, String Ano){
                            m_txtTipo.setText(Tipo);
                            m_txtNumero.setText(Numero);
                            m_txtAno.setText(Ano);
                        }
                    });
                    mSelDoc.show();
                }else{
                if (m_pgDialog!=null) m_pgDialog.e_dismiss();
                    EAlert malert = new EAlert(mctx);
                    // The first four characters of the error text are skipped; a text of four
                    // characters or fewer closes the progress dialog with no alert.
                    if (parametros.strResult.length()>4) malert.e_ShowInfoAlert("Atenção",parametros.strResult.substring(4)+".","Ok",null);
            }
        }
    }

    /**
     * Sends the GuiaRef list, the propose flag as 0 or 1, and the current type, number and year to
     * the server for saving.
     */
    private class UpdateMovProGuiaRef extends EAsyncTask<Void, Void, RetDiversos> {

        Context mctx;
        String mlista;
        int mchkpropoe;
        String mtipo;
        String mnumero;
        String mano;

        public UpdateMovProGuiaRef(Context ctx,String pLista, int pchkPropoe, String pTipo,String pNumero, String pAno    ){
            mctx=ctx;
            mlista=pLista;
            mchkpropoe=pchkPropoe;
            mtipo=pTipo;
            mnumero=pNumero;
            mano=pAno;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Guias Transporte", "Aguarde por favor...");
        }

        @Override
        protected RetDiversos doInBackground(Void... params) {
            ServiceConnect wsc2 = new ServiceConnect((Activity)mctx,mctx,MainMod.WS_Service_ServerAddress);
            return wsc2.WeFatLine_FaturaCli1_MovProGuias_Grava(mlista,mchkpropoe,mtipo,mnumero,mano);
        }

        @Override
        protected void onPostExecute(RetDiversos parametros) {
            super.onPostExecute(parametros);
            // On success closes both dialogs and reports true; on failure the dialog stays open so
            // the user can retry.
            if (parametros.boolResult){
                if (m_pgDialog!=null) m_pgDialog.e_dismiss();
                dismiss();
                if (mListener != null) {
                    mListener.onSelect(true, "");
                }
            }else{
                if (m_pgDialog!=null) m_pgDialog.e_dismiss();
                EAlert malert = new EAlert(mctx);
                // Same rule as the search: the text after the first four characters is shown only
                // when it is longer than four.
                if (parametros.strResult.length()>4) malert.e_ShowInfoAlert("Atenção",parametros.strResult.substring(4)+".","Ok",null);
            }
        }
    }

    /**
     * Resolves the reference to apply. The boxes are read in onPreExecute on the UI thread, since
     * doInBackground must not touch views.
     */
    private class getGuiaRef extends EAsyncTask<Void, Void, RetDiversos> {

        String mguia="";
        String mtipo="",mnumero="",mano="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mtipo=m_txtTipo.getText().toString();
            mnumero=m_txtNumero.getText().toString();
            mano=m_txtAno.getText().toString();
            // Builds the fallback reference: type longer than 3 characters is joined straight to
            // the year, otherwise a space separates them. Type "GT", year "2020", number
            // "00000012" gives "GT 2020/00000012"; type "GTRA" gives "GTRA2020/00000012".
            if (m_txtTipo.getText().toString().length()>3) {
                mguia=m_txtTipo.getText().toString().toUpperCase() + m_txtAno.getText().toString() + "/" + m_txtNumero.getText().toString();
            }else{
                mguia=m_txtTipo.getText().toString().toUpperCase() + " " +m_txtAno.getText().toString() + "/" + m_txtNumero.getText().toString();
            }

        }

        @Override
        protected RetDiversos doInBackground(Void... params) {

            // Uses the dialog's own context, which must be an Activity for the cast.
            ServiceConnect wsc2 = new ServiceConnect((Activity)mctx,mctx,MainMod.WS_Service_ServerAddress);
            //Plicas duplicadas para não quebrar o SQL enviado ao servidor
            RetDiversos result=wsc2.Get_Server_Data_DB3("GuiaRef.db3","Guia","Select NumDocAT from MovCliente Where Tipo='"+mtipo.toUpperCase().replace("'","''")+"' and Numero='"+mnumero.toUpperCase().replace("'","''")+"' and Ano='"+mano.replace("'","''")+"'");

            // Only when the download succeeds and Guia has a row does the first NumDocAT replace
            // the fallback; otherwise the locally built reference is kept.
            if (result.boolResult){
                DB_Transf mdbsqlite = new DB_Transf(mctx,"GuiaRef.db3");
                mdbsqlite.open();
                Cursor cursor = mdbsqlite.rawQuery_COLLATE("Select * "+(" from Guia "),null);
                if (cursor!=null) {
                    if (cursor.moveToFirst()){
                        mguia=cursor.getString(cursor.getColumnIndex("NumDocAT"));
                    }
                    cursor.close();
                    cursor=null;
                }
                mdbsqlite.close();
            }
            // The return value is unused; onPostExecute passes the field mguia instead.
            return null;
        }

        @Override
        protected void onPostExecute(RetDiversos parametros) {
            super.onPostExecute(parametros);
           // Runs on the UI thread, so starting validation and the row-choice alert from here is
           // allowed.
           but_aplicar_click(mguia);
        }
    }
}
