/*
 * Dialog for searching documents by client and date range and picking one. The constructor builds
 * the whole view and loads the list from the local mpguias_docs.db3 straight away. The start and
 * end dates come from that database's Inicio table when it has them. The search button runs
 * RefreshDocumentos, which asks the web service to rewrite that database using the constructor's
 * type, number and year plus the current client and dates, and then reloads the list. Select
 * closes the dialog and passes the chosen row's type, number and the first four characters of its
 * date to the listener.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

public class frmFaturaCli1_dlgPesqDocs extends EDialog {

    private Context mctx;
    EProgressDialog m_pgDialog;
    /**
     * Type, number and year are sent unchanged with every refresh; the client only seeds the
     * picker.
     */
    String m_tipo = "";
    String m_numero = "";
    String m_ano = "";
    String m_cliente = "";

    ListViewManager m_lvwDocs;
    Edata m_dataini, m_datafim;
    CTabPesqClientesNew m_ctabpesqcliente;

    private onSelectListener mListener;


    public void SetOnSelectListener(onSelectListener listener) {
        this.mListener = listener;
    }

    /**
     * The layout, columns and first list load all happen when the object is created, before the
     * dialog is shown.
     */
    @SuppressWarnings("deprecation")
    public frmFaturaCli1_dlgPesqDocs(Context context, String tipo,
                                     String numero, String ano, String cliente) {
        super(context);
        mctx = context;
        m_cliente = cliente;
        m_ano = ano;
        m_tipo = tipo;
        m_numero = numero;

        e_set_Perc_height(0.7f);
        e_set_Perc_width((float) 0.9);

        setContentView(R.layout.frmfaturacli1_fecho_pesqdocs);

        m_lvwDocs = (ListViewManager) findViewById(R.id.lvwDocumentos);
        m_lvwDocs.e_setCabHeight(MainMod.config_alturacabvw);
        m_lvwDocs.e_setRowHeight(50);
        m_lvwDocs.e_setSorted(true);


        ListViewColumn lvwColunaTipo = new ListViewColumn("Tipo",
                "Tipo", 60, 0, 0, "", 0);
        lvwColunaTipo.fillToEnd = false;
        m_lvwDocs.e_addColumn(lvwColunaTipo);


        ListViewColumn lvwColunaTipoDescricao = new ListViewColumn("TipoDescricao",
                "Descrição", 200, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(lvwColunaTipoDescricao);


        ListViewColumn lvwColunaNumero = new ListViewColumn("Numero",
                "Número", 85, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(lvwColunaNumero);

        ListViewColumn lvwColunaData = new ListViewColumn("Data",
                "Data", 100, 0, 1, "", 0);
        m_lvwDocs.e_addColumn(lvwColunaData);

        // Its decimal places come from MainMod.config_ParamGeral.CasaDec.
        ListViewColumn lvwColunaTotalDoc = new ListViewColumn("TotalDoc",
                "Total Doc.", 120, 1, 2, "",
                MainMod.config_ParamGeral.CasaDec);
        m_lvwDocs.e_addColumn(lvwColunaTotalDoc);

        // The key Descricao appears under the header Entidade; code that reads values must use the
        // key.
        ListViewColumn lvwColunaEntidade = new ListViewColumn("Descricao",
                "Entidade", 280, 0, 0, "", 0);
        lvwColunaEntidade.fillToEnd = false;
        m_lvwDocs.e_addColumn(lvwColunaEntidade);

        ListViewColumn lvwColunaContribuinte = new ListViewColumn("Contribuinte",
                "Contribuinte", 100, 0, 0, "", 0);
        lvwColunaContribuinte.fillToEnd = false;
        m_lvwDocs.e_addColumn(lvwColunaContribuinte);

        ListViewColumn lvwColunaCodEnt = new ListViewColumn("MCodigo",
                "Cód. Ent.", 100, 0, 0, "", 0);
        lvwColunaCodEnt.fillToEnd = false;
        m_lvwDocs.e_addColumn(lvwColunaCodEnt);

        // The same name is passed to RefreshDocumentos, so the service writes the file this list
        // reads.
        m_lvwDocs.e_setDbName("mpguias_docs.db3");
        m_lvwDocs.e_setPermanentSelector(true);
        m_lvwDocs.e_setCheckBoxes(false);
        m_lvwDocs.e_setSQLStatement("Select * from Docs");
        m_lvwDocs.e_setFieldForRecordID("");


        m_dataini = (Edata) findViewById(R.id.edatInicial);
        m_dataini.e_setTitle("Data Inicial");

        m_datafim = (Edata) findViewById(R.id.edatFinal);
        m_datafim.e_setTitle("Data Final");

        m_ctabpesqcliente = (CTabPesqClientesNew) findViewById(R.id.ctabCliente);
        m_ctabpesqcliente._Init(mctx, true, true, false);
        m_ctabpesqcliente._setConteudo(m_cliente);

        EPicBotao butPesquisar = (EPicBotao) findViewById(R.id.butPesquisarDocs);
        butPesquisar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Client and dates are read at click time; type, number and year stay the
                // constructor values.
                RefreshDocumentos task = new RefreshDocumentos(mctx,
                        "mpguias_docs.db3", m_tipo, m_numero, m_ano,
                        m_ctabpesqcliente._getConteudo().Codigo, m_dataini.e_getDataAMD(), m_datafim.e_getDataAMD());
                task.execute();
            }
        });

        EBotao butFechar = (EBotao) findViewById(R.id.butFechar);
        butFechar.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        EBotao but = (EBotao) findViewById(R.id.butSelecionar);
        but.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only an empty grid is refused, with a toast; otherwise the currently selected
                // index is read.
                if (m_lvwDocs.e_getRecordCount() == 0) {
                    Toast.makeText(mctx, "Não existem documentos na grelha", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Dismisses first, then reads the selected row and calls the listener if one is
                // set.
                dismiss();
                if (mListener != null) {
                    String tipo = m_lvwDocs.e_getStringColumnValue(m_lvwDocs
                            .e_getSelectedRecordIndex(), "Tipo");
                    String numero = m_lvwDocs.e_getStringColumnValue(
                            m_lvwDocs.e_getSelectedRecordIndex(), "Numero");
                    String ano = m_lvwDocs.e_getStringColumnValue(
                            m_lvwDocs.e_getSelectedRecordIndex(), "Data")
                            .substring(0, 4);
                    mListener.onSelect(tipo, numero, ano);
                }
            }
        });

        // Vai ao Header buscar as datas iniciais da pesquisa
        String dataini = "", datafim = "";
        // Default dates come from columns 1 and 2 of the first Inicio row. A missing table, an
        // empty table or any exception leaves both empty, and the exception is swallowed.
        DB_Transf db = null;

        try {
            db = new DB_Transf(mctx, "mpguias_docs.db3");
            db.open();

            Cursor row = db.rawQuery_COLLATE("Select * from Inicio", null);

            if (row != null) {

                if (row.moveToFirst()) {
                    dataini = row.getString(1);
                    datafim = row.getString(2);
                }
                row.close();
            }

        } catch (Exception ex) {
        }
        // Outside the try, so the database is closed even when a query fails after opening.
        if (db != null) {
            db.close();
        }

        // Only non-empty values replace what the date widgets already hold.
        if (dataini != null && !dataini.equals(""))
            m_dataini.e_setDataAMD(dataini);

        if (datafim != null && !datafim.equals(""))
            m_datafim.e_setDataAMD(datafim);

        m_lvwDocs.e_setSQLStatement("Select * from Docs");

        // Shows whatever the database already holds, before any search is run.
        m_lvwDocs.e_Load();

        m_lvwDocs.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
            @Override
            public void onLoadFinished(int count) {
                // Executado quando o ListView terminar de carregar.
                if (count > 0)
                    m_lvwDocs.e_setSelectedItemIndex(0);
            }
        });
    }


    public interface onSelectListener {
        public void onSelect(String tipo, String numero, String ano);

    }

    /**
     * Refreshes the documents through the web service off the UI thread, then reloads the outer
     * dialog's list.
     */
    private class RefreshDocumentos extends
            EAsyncTask<Void, Void, RetDiversos> {

        Context mctx;
        String mdbname;
        String mnumero;
        String mtipo;
        String mcliente;
        String mano;
        String mdataini, mdatafim;

        public RefreshDocumentos(Context context, String dbname, String tipo,
                                 String numero, String ano, String cliente, String dataini, String datafim) {

            mctx = context;
            mdbname = dbname;
            mtipo = tipo;
            mcliente = cliente;
            mano = ano;
            mnumero = numero;
            mdataini = dataini;
            mdatafim = datafim;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new progress dialog is created for each refresh and stored in the outer field,
            // which onPostExecute dismisses.
            m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false,
                    "Guias Transporte", "Aguarde por favor...");
            // The list drops its adapter before the service rewrites the database it reads.
            m_lvwDocs.e_DestroyAdapter();
        }

        @Override
        protected RetDiversos doInBackground(Void... params) {
            RetDiversos ret;

            // The context must be an Activity, or this cast throws ClassCastException.
            ServiceConnect sc = new ServiceConnect((Activity) mctx, mctx,
                    MainMod.WS_Service_ServerAddress);

            ret = sc.GetDocumentos_Guias(mdbname, mtipo, mnumero, mano, mcliente, mdataini, mdatafim);

            return ret;
        }

        @Override
        protected void onPostExecute(RetDiversos result) {
            super.onPostExecute(result);

            // Progress is dismissed on both branches before the list reloads or the alert appears.
            if (result.boolResult) {

                if (m_pgDialog != null)
                    m_pgDialog.e_dismiss();

                m_lvwDocs
                        .e_setSQLStatement("Select * from Docs");
                m_lvwDocs.e_Load();

            } else {

                if (m_pgDialog != null)
                    m_pgDialog.e_dismiss();

                EAlert alert = new EAlert(mctx);
                // The first four characters are dropped and the rest is shown with a period added;
                // results of four characters or fewer give no alert.
                if (result.strResult.length() > 4)
                    alert.e_ShowInfoAlert("Atenção", result.strResult
                            .substring(4) + ".", "Ok", null);
            }

        }

    }
}
