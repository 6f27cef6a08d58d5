/*
 * Shows an on-screen preview of the movement diary held in the MovDiario table of a local
 * database, then lets the user print it over Bluetooth or share a PDF file. GetBaseIntent packs
 * the dates, movement type, database name and PDF file name into extras. onCreate reads them back,
 * fills the header labels, defines the list columns and starts LoadMapa. LoadMapa fills one list
 * row per record in the background and collects per-type values in a CTotalizador. Its
 * post-execute step then appends one bold total row per type and closes the progress dialog. The
 * print button runs Imprime0, which picks the output, and Imprime1, which carries it out.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpDiarioMovPreview extends EActivity{

    /**
     * Set to this activity in onCreate; Imprime1 casts it back to Activity for the Bluetooth check
     * and the PDF send.
     */
    Context m_ctx;

    /**
     * The four filter fields keep these empty defaults when the intent has no extras or lacks a
     * key; an empty m_tipo selects the "all types" header text.
     */
    String m_dataini="";
    String m_datafim="";
    String m_tipo="";
    String m_tipodesc="";

    TextView m_txtDataIni;
    TextView m_txtDataFim;
    TextView m_txtTipo;
    /**
     * Filled by LoadMapa, first with detail rows and then with total rows, then refreshed once in
     * onPostExecute.
     */
    ListViewManager m_lvwTabela;

    /**
     * Null until LoadMapa.onPreExecute creates it; after that it is also handed to ImprimeDocs and
     * Funcoes.TostaBluetooth, so printing may dismiss it.
     */
    EProgressDialog m_pgDialog;

    EBotao butImprimir;
    EBotao butFechar;

    /**
     * Names the database opened by DB_Transf in LoadMapa and passed to ImprimeDiario.
     */
    private String mLocalDBName = "";
    /**
     * When left empty, the PDF branch of Imprime1 does nothing.
     */
    private String mPdfFileName = "";

    /**
     * The extra keys written here must match the ones onCreate reads; a key spelled differently
     * there leaves that field at its empty default.
     */
    public static Intent GetBaseIntent(Context p_ctx, String local_db_name, String dataini, String datafim, String tipo, String tipodesc, String pdffilename)
    {
        Intent vr_intent = new Intent(p_ctx, frmImpDiarioMovPreview.class);

        Bundle vr_variaveis = new Bundle();
        vr_variaveis.putString("dataini", dataini);
        vr_variaveis.putString("datafim", datafim);
        vr_variaveis.putString("tipo", tipo);
        vr_variaveis.putString("tipodesc", tipodesc);
        vr_variaveis.putString("localdbname", local_db_name);
        vr_variaveis.putString("pdffilename", pdffilename);
        vr_intent.putExtras(vr_variaveis);

        return vr_intent;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_ctx = this;
        setTitle("Diário de Movimentos");
        setContentView(R.layout.frm_imp_diariomov_preview);

        MainMod.Aplica_Gradientes_Activity(frmImpDiarioMovPreview.this, R.id.base_rellayout, true);

        // Extras may be absent entirely, in which case every field keeps its initial value.
        Bundle ba = this.getIntent().getExtras();
        if(ba!=null)
        {
            if(ba.containsKey("dataini")){
                m_dataini=ba.getString("dataini");
            }
            if(ba.containsKey("datafim")){
                m_datafim=ba.getString("datafim");
            }
            if(ba.containsKey("tipo")){
                m_tipo=ba.getString("tipo");
            }
            if(ba.containsKey("tipodesc")){
                m_tipodesc=ba.getString("tipodesc");
            }
            if(ba.containsKey("localdbname")){
                mLocalDBName=ba.getString("localdbname");
            }
            if(ba.containsKey("pdffilename")){
                mPdfFileName=ba.getString("pdffilename");
            }
        }
        
        m_txtDataIni = (TextView)findViewById(R.id.frmImpDiarioMovPreview_txtDataIni);
        // Dates are converted with Funcoes.string_gData, the same conversion LoadMapa applies to
        // each row's Data field.
        m_txtDataIni.setText(Funcoes.string_gData(m_dataini));

        m_txtDataFim = (TextView)findViewById(R.id.frmImpDiarioMovPreview_txtDataFim);
        m_txtDataFim.setText(Funcoes.string_gData(m_datafim));

        m_txtTipo = (TextView)findViewById(R.id.frmImpDiarioMovPreview_txtTipo);
        // A blank type shows the all-types text; for example, tipo "FT" with tipodesc "Fatura"
        // shows "FT Fatura".
        if(m_tipo.trim().length()>0){
            m_txtTipo.setText(m_tipo + " " + m_tipodesc);
        }else{
            m_txtTipo.setText("Todos os Tipos de Movimento");
        }

        butImprimir=(EBotao) findViewById(R.id.frmImpDiarioMovPreview_butImprimir);
        butImprimir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Imprime0();
            }
        });

        butFechar=(EBotao) findViewById(R.id.frmImpDiarioMovPreview_butFechar);
        butFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        m_lvwTabela=(ListViewManager) findViewById(R.id.frmImpDiarioMovPreview_lvwTabela);
        m_lvwTabela.e_setRowHeight(50);
        m_lvwTabela.e_setCabHeight(MainMod.config_alturacabvw);
        m_lvwTabela.e_setPermanentSelector(false);

        // The first constructor argument is the key used by e_setColumnValue and e_setBold below,
        // and the second is the header text. The keys must stay in step with the strings used in
        // LoadMapa.
        ListViewColumn coluna1 = new ListViewColumn("Data","Data",100,0,0,"",0);
        coluna1.paddingLeft = 10;
        m_lvwTabela.e_addColumn(coluna1);

        ListViewColumn coluna2 = new ListViewColumn("Tipo","Tipo",60,0,0,"",0);
        m_lvwTabela.e_addColumn(coluna2);

        ListViewColumn coluna3 = new ListViewColumn("TipoDesc","Descrição Tipo",200,0,0,"",0);
        m_lvwTabela.e_addColumn(coluna3);

        ListViewColumn coluna4 = new ListViewColumn("Numero","Número",90,0,0,"",0);
        m_lvwTabela.e_addColumn(coluna4);

        ListViewColumn coluna5 = new ListViewColumn("Codigo","Cliente",100,0,0,"",0);
        m_lvwTabela.e_addColumn(coluna5);

        ListViewColumn coluna6 = new ListViewColumn("ClienteDesc","Descrição Cliente",300,0,0,"",0);
        m_lvwTabela.e_addColumn(coluna6);
        
        // The seven amount columns share the same argument pattern, with
        // MainMod.config_ParamGeral.CasaDec as the last argument.
        ListViewColumn coluna7 = new ListViewColumn("ILiquido","Ilíquido",130,1,2,"",MainMod.config_ParamGeral.CasaDec);
        m_lvwTabela.e_addColumn(coluna7);

        ListViewColumn coluna8 = new ListViewColumn("Desconto","Desconto",130,1,2,"",MainMod.config_ParamGeral.CasaDec);
        m_lvwTabela.e_addColumn(coluna8);

        ListViewColumn coluna9 = new ListViewColumn("Iva","IVA",130,1,2,"",MainMod.config_ParamGeral.CasaDec);
        m_lvwTabela.e_addColumn(coluna9);

        ListViewColumn coluna10 = new ListViewColumn("ValorIRS","Ret. Fonte",130,1,2,"",MainMod.config_ParamGeral.CasaDec);
        m_lvwTabela.e_addColumn(coluna10);

        ListViewColumn coluna11 = new ListViewColumn("OINaoSuj","O. I. (s/ IVA)",130,1,2,"",MainMod.config_ParamGeral.CasaDec);
        m_lvwTabela.e_addColumn(coluna11);

        ListViewColumn coluna12 = new ListViewColumn("DescFinanc","Desc.Fin.",130,1,2,"",MainMod.config_ParamGeral.CasaDec);
        m_lvwTabela.e_addColumn(coluna12);

        ListViewColumn coluna13 = new ListViewColumn("TotalDoc","Total",130,1,2,"",MainMod.config_ParamGeral.CasaDec);
        m_lvwTabela.e_addColumn(coluna13);

        // Filled for each row from the record's Estado field, but given 0 as its third argument,
        // unlike every other column.
        ListViewColumn coluna14 = new ListViewColumn("Estado","Estado",0,0,0,"",0);
        m_lvwTabela.e_addColumn(coluna14);
        
        // Started only after all columns exist, because rows are addressed by column key.
        new LoadMapa().execute();
    }

    /**
     * Uses PDF directly when the configured printer model is the PDF document model. Otherwise,
     * when MainMod.config_PodeGerarPDF is 1, the user chooses between the printer and a PDF. In
     * every other case it prints to the configured printer.
     */
    private void Imprime0(){

        if(MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument){
            Imprime1(true);
        }else{
            if (MainMod.config_PrinterModel != BluetoothPrinter.modPDFDocument && MainMod.config_PodeGerarPDF == 1){
                EAlert msg = new EAlert(m_ctx);
                msg.setOnClicouListener(new EAlert.onClicouListener() {
                    @Override
                    public void Clicou(Context p_contexto, int p_numbotao, String caption, String selec_id, String selec_ids, Object extra) {
                        // Only button index 0 acts. A caption of "1", the key of the printer
                        // option, prints; any other caption takes the PDF path.
                        if(p_numbotao == 0){
                            if(caption.equals("1")){
                                Imprime1(false);
                            }else{
                                Imprime1(true);
                            }
                        }
                    }
                });
                // Options are given as "key:text;" pairs: key 1 is the abbreviated printer name
                // and key 2 is the PDF document, with "1" as the preselected key.
                msg.e_ShowSingleSelDialog("Impressora a utilizar", "Selecionar", "Cancelar", "1:"+ MainMod.getPrinterNameAbrev() +";2:Documento PDF;", "1", null);
            }else{
                Imprime1(false);
            }
        }

    }

    /**
     * With pPDFModel false it prints the same dates, type and database through
     * ImprimeDocs.ImprimeDiario. With it true it sends the file named by mPdfFileName to another
     * app.
     */
    private void Imprime1(boolean pPDFModel){

        if(pPDFModel == false){
            //Verifica ligação Bluetooth
            if(Funcoes.CheckBluetoothEnabled((Activity) m_ctx)){
                ImprimeDocs impressao = new ImprimeDocs(m_ctx, m_pgDialog);
                // The listener only closes the shared progress dialog once printing reports back;
                // the null check covers a dialog that was never created.
                impressao.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                    @Override
                    public void onImprimiu(String doc) {
                        if(m_pgDialog != null) {
                            m_pgDialog.e_dismiss();
                        }
                    }
                });
                impressao.ImprimeDiario(mLocalDBName, m_dataini, m_datafim,m_tipo);
            }else{
                // Bluetooth is off, so nothing is printed and Funcoes.TostaBluetooth is called
                // with the context and the dialog instead.
                Funcoes.TostaBluetooth(m_ctx, m_pgDialog);
            }
        }else{
            if(mPdfFileName.length()> 0) {
                Funcoes.void_SendPDF2App((Activity) m_ctx, mPdfFileName);
            }
        }

    }

    /**
     * Fills the list off the UI thread and collects per-type values in totais, which onPostExecute
     * reads once the background work ends.
     */
    private class LoadMapa extends EAsyncTask<Void, Void, Void> {

        /**
         * Keyed by movement type; each setValue call names a field ("total", "iliq", "desc", and
         * so on), which onPostExecute reads back by the same names.
         */
        CTotalizador totais = new CTotalizador();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created before the background step so it is visible while rows load; onPostExecute
            // dismisses it.
            m_pgDialog = EProgressDialog.e_CreateProgressDialog(m_ctx,false, "Aguarde por favor", "Carregando registos...");
        }

        @Override
        protected Void doInBackground(Void... params) {

            DB_Transf db;
            String sqlSelect="";
            int CodigoLV;

            db = new DB_Transf(m_ctx, mLocalDBName);
            try
            {
                db.open();

                // The query has no WHERE clause, so it reads every MovDiario row; the dates and
                // type received here only label the header and go to the print call.
                sqlSelect = "Select MovDiario.*" +
                        "  from MovDiario" +
                        "  Order by MovDiario.Data, MovDiario.Tipo,MovDiario.Numero ";

                Cursor cr = db.rawQuery_COLLATE(sqlSelect, null);

                if(cr!=null) {
                    while (cr.moveToNext()) {
                        // e_addItem returns the row code that every following set call on this row
                        // uses.
                        CodigoLV=m_lvwTabela.e_addItem(0, -1, false);

                        m_lvwTabela.e_setColumnValue(CodigoLV, "Estado", cr.getString(cr.getColumnIndex("Estado")),false);
                        m_lvwTabela.e_setColumnValue(CodigoLV, "Data", Funcoes.string_gData(cr.getString(cr.getColumnIndex("Data"))),false);
                        m_lvwTabela.e_setColumnValue(CodigoLV, "Tipo", cr.getString(cr.getColumnIndex("Tipo")),false);
                        m_lvwTabela.e_setColumnValue(CodigoLV, "TipoDesc", cr.getString(cr.getColumnIndex("TipoDesc")),false);
                        m_lvwTabela.e_setColumnValue(CodigoLV, "Numero", cr.getString(cr.getColumnIndex("Numero")),false);
                        m_lvwTabela.e_setColumnValue(CodigoLV, "Codigo", cr.getString(cr.getColumnIndex("Codigo")),false);
                        m_lvwTabela.e_setColumnValue(CodigoLV, "ClienteDesc", cr.getString(cr.getColumnIndex("ClienteDesc")),false);
                        // Column keys differ from some field names: ILiquido is filled from Valor,
                        // and DescFinanc from DescontoFinanceiro.
                        m_lvwTabela.e_setColumnValue(CodigoLV, "ILiquido", cr.getDouble(cr.getColumnIndex("Valor")),false);
                        m_lvwTabela.e_setColumnValue(CodigoLV, "Desconto", cr.getDouble(cr.getColumnIndex("Desconto")),false);
                        m_lvwTabela.e_setColumnValue(CodigoLV, "Iva", cr.getDouble(cr.getColumnIndex("Iva")),false);
                        m_lvwTabela.e_setColumnValue(CodigoLV, "ValorIRS", cr.getDouble(cr.getColumnIndex("ValorIRS")),false);
                        m_lvwTabela.e_setColumnValue(CodigoLV, "OINaoSuj", cr.getDouble(cr.getColumnIndex("OINaoSuj")),false);
                        m_lvwTabela.e_setColumnValue(CodigoLV, "DescFinanc", cr.getDouble(cr.getColumnIndex("DescontoFinanceiro")),false);
                        m_lvwTabela.e_setColumnValue(CodigoLV, "TotalDoc", cr.getDouble(cr.getColumnIndex("TotalDoc")),false);

                        // Rows with Estado "A" stay in the list but are marked through
                        // PoeEliminadosAVermelho on the TipoDesc column. Only rows with any other
                        // state are passed to totais.
                        if(FuncoesDB.cs(cr, "Estado").equals("A")){
                            MainMod.PoeEliminadosAVermelho(CodigoLV, m_lvwTabela, "", "TipoDesc", false);
                        }else{
                            // Only this call carries a description, which getDesc returns later;
                            // for Tipo "FT" and TipoDesc "Fatura" it is "TOTAL de (FT) Fatura".
                            // The other six calls pass an empty description.
                            totais.setValue(cr.getString(cr.getColumnIndex("Tipo")), "TOTAL de (" + cr.getString(cr.getColumnIndex("Tipo")) + ") " + cr.getString(cr.getColumnIndex("TipoDesc")), cr.getDouble(cr.getColumnIndex("TotalDoc")), "total");
                            totais.setValue(cr.getString(cr.getColumnIndex("Tipo")),"",  cr.getDouble(cr.getColumnIndex("Valor")), "iliq");
                            totais.setValue(cr.getString(cr.getColumnIndex("Tipo")),"",  cr.getDouble(cr.getColumnIndex("Desconto")), "desc");
                            totais.setValue(cr.getString(cr.getColumnIndex("Tipo")),"",  cr.getDouble(cr.getColumnIndex("ValorIRS")), "valorirs");
                            totais.setValue(cr.getString(cr.getColumnIndex("Tipo")),"",  cr.getDouble(cr.getColumnIndex("OINaoSuj")), "oinaosuj");
                            totais.setValue(cr.getString(cr.getColumnIndex("Tipo")),"", cr.getDouble(cr.getColumnIndex("DescontoFinanceiro")), "descf");
                            totais.setValue(cr.getString(cr.getColumnIndex("Tipo")),"", cr.getDouble(cr.getColumnIndex("Iva")), "iva");
                        }
                    }

                    cr.close();
                }
            } catch(SQLException ex)
            {
                // Rethrown unchecked so the task fails instead of showing a partial list silently;
                // the finally block still runs first.
                throw new RuntimeException(ex);
            }finally
            {
                // Closes the underlying database whether the query succeeded or threw.
                if(db.Database().isOpen())
                {
                   db.Database().close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Runs on the UI thread after doInBackground returns, adding one row per type key.
            // Each inner map holds the field names used in setValue.
            for(Map.Entry<String, Map<String, Double>> entry : totais.values().entrySet()) {

                int CodigoLV=m_lvwTabela.e_addItem(0, -1, false);
                // The total's label goes in ClienteDesc; the Data, Tipo, Numero and Codigo columns
                // stay unset on total rows.
                m_lvwTabela.e_setColumnValue(CodigoLV, "ClienteDesc", totais.getDesc(entry.getKey()),false);
                m_lvwTabela.e_setColumnValue(CodigoLV, "TotalDoc", entry.getValue().get("total"),false);
                m_lvwTabela.e_setColumnValue(CodigoLV, "Iva", entry.getValue().get("iva"),false);
                m_lvwTabela.e_setColumnValue(CodigoLV, "Desconto", entry.getValue().get("desc"),false);
                m_lvwTabela.e_setColumnValue(CodigoLV, "ValorIRS", entry.getValue().get("valorirs"),false);
                m_lvwTabela.e_setColumnValue(CodigoLV, "OINaoSuj", entry.getValue().get("oinaosuj"),false);
                m_lvwTabela.e_setColumnValue(CodigoLV, "DescFinanc", entry.getValue().get("descf"),false);
                m_lvwTabela.e_setColumnValue(CodigoLV, "ILiquido", entry.getValue().get("iliq"),false);

                // The label and all seven amount columns are bolded so total rows stand apart from
                // detail rows.
                m_lvwTabela.e_setBold(CodigoLV, "ClienteDesc", true);
                m_lvwTabela.e_setBold(CodigoLV, "TotalDoc", true);
                m_lvwTabela.e_setBold(CodigoLV, "Iva", true);
                m_lvwTabela.e_setBold(CodigoLV, "Desconto", true);
                m_lvwTabela.e_setBold(CodigoLV, "ValorIRS", true);
                m_lvwTabela.e_setBold(CodigoLV, "OINaoSuj", true);
                m_lvwTabela.e_setBold(CodigoLV, "DescFinanc", true);
                m_lvwTabela.e_setBold(CodigoLV, "ILiquido", true);
            }

            // One refresh after both detail and total rows are in place.
            m_lvwTabela.e_notifyAdapter();
            if(m_pgDialog!=null){
                m_pgDialog.e_dismiss();
            }
        }
    }


}
