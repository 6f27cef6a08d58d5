/*
 * Shows a dialog listing open customer orders and reports the one the user picks. The constructor
 * sets up the list columns and starts a background task. That task shows a progress dialog, has
 * the server copy matching CliMovEnc rows into a local database file, and on success points the
 * list at that file and loads it. The progress dialog is shared state: it is created in the task
 * and closed either by the list's load-finished callback or by the task's failure branch.
 * Selecting a row closes the dialog and passes its customer code, order number and order date to
 * the registered listener.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;

public class frmEncCli0_dlgDocAberto extends EDialog {

    private Context mctx;

    /**
     * Optional; when null, confirming a selection only closes the dialog.
     */
    private onSelectListener mListener;
    /**
     * Created in onPreExecute, so the load-finished callback and the failure branch both expect it
     * to exist before they run.
     */
    private EProgressDialog mPgDialog;

    private String mdata = "";

    private ListViewManager lvwDocsAbertos;

    public frmEncCli0_dlgDocAberto(Context ctx) {

        super(ctx);
        mctx = ctx;

        e_set_Perc_height(0.7f);

        setContentView(R.layout.frmenccli0_verdocabertos);

        lvwDocsAbertos = (ListViewManager) findViewById(R.id.lvwLista);

        EBotao butSelecionar = (EBotao) findViewById(R.id.butSelecionar);
        butSelecionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A negative index means no row is selected, so an alert is shown and the dialog
                // stays open.
                if (lvwDocsAbertos.e_getSelectedRecordIndex()<0) {
                    EAlert alerta = new EAlert(mctx);
                    alerta.e_ShowInfoAlert("Atenção", "Não selecionou nenhum documento!",
                            "OK", null);
                    return;
                }
                // The dialog is closed before the row values are read. The listener therefore runs
                // after the dialog is gone.
                dismiss();

                String codcliente = lvwDocsAbertos.e_getStringColumnValue("CodCliente");
                String numenc = lvwDocsAbertos.e_getStringColumnValue("NumEnc");
                String dthpedido = lvwDocsAbertos.e_getStringColumnValue("DataPedido");

                if (mListener != null) {
                    mListener.onSelect(codcliente, numenc, dthpedido);
                }

            }
        });

        EBotao butCancelar = (EBotao) findViewById(R.id.butCancelar);
        butCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismiss();

            }
        });

        lvwDocsAbertos.e_setCabHeight(MainMod.config_alturacabvw);
        lvwDocsAbertos.e_setRowHeight(50);

        ListViewColumn col = null;

        col = new ListViewColumn("NumEnc", "Número" , 100, 0, 0, "", 0);
        lvwDocsAbertos.e_addColumn(col);

        col = new ListViewColumn("CodCliente", "Cliente" , 100, 0, 0, "", 0);
        lvwDocsAbertos.e_addColumn(col);

        col = new ListViewColumn("DescCliente", "Descrição" , 250, 0, 0, "", 0);
        lvwDocsAbertos.e_addColumn(col);

        col = new ListViewColumn("DataPedido", "Data Pedido" , 100, 0, 1, "", 0);
        lvwDocsAbertos.e_addColumn(col);

        col = new ListViewColumn("DataPrevista", "Data Prevista" , 0, 0, 1, "", 0);
        lvwDocsAbertos.e_addColumn(col);

        col = new ListViewColumn("Observa", "Observações" , 400, 0, 0, "", 0);
        lvwDocsAbertos.e_addColumn(col);

        lvwDocsAbertos.e_setPermanentSelector(true);
        lvwDocsAbertos.e_setSorted(false);
        lvwDocsAbertos.e_setCheckBoxes(false);

        // This query is replaced in onPostExecute once the download succeeds. The list is only
        // loaded at that point, never in the constructor.
        lvwDocsAbertos.e_setSQLStatement("select * from DocsAbertos");

        lvwDocsAbertos.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
            @Override
            public void onLoadFinished(int numrows_loaded) {

                // Ends the progress dialog opened in onPreExecute once the rows from the
                // downloaded file are shown.
                mPgDialog.e_dismiss();

            }
        });

        // Started last, so the columns and listeners are in place before results can arrive.
        getEncomendasAberto task = new getEncomendasAberto();
        task.execute();

    }

    public void SetOnSelectListener(onSelectListener listener) {

        mListener = listener;

    }

    private class getEncomendasAberto extends EAsyncTask<Void, Void, RetDiversos> {

        /**
         * The same file name is used for the download and for e_setDbName, so the list reads
         * exactly the file the server data was written to.
         */
        private String mDBName = "EncAberto.db3";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mPgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false,
                    "Carregando dados", "Aguarde por favor...");

        }

        @Override
        protected RetDiversos doInBackground(Void... arg0) {

            ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, mctx, MainMod.WS_Service_ServerAddress);

            // Its text is appended as-is to the end of the Where clause. Any non-empty result must
            // begin with its own connector to stay valid SQL.
            String strwhereaux = Funcoes.string_ConfigWeFatLineBuildWhere("Clientes");

            // Rows are limited to orders whose Situacao is a single space. Observa is converted to
            // varchar and null becomes an empty string, so the list column always gets text.
            RetDiversos ret = sc.Get_Server_Data_DB3(mDBName, "CliMovEnc", "select " +
                    "CliMovEnc.NumRegisto, " +
                    "CliMovEnc.NumEnc, " +
                    "CliMovEnc.CodCliente, " +
                    "CliMovEnc.Descricao as DescCliente, " +
                    "CliMovEnc.DataPedido, " +
                    "CliMovEnc.DataPrevista, " +
                    "IsNull(Convert(varchar (8000), CliMovEnc.Observa),'') as Observa " +
                    "from CliMovEnc With (NoLock) " +
                    "Inner Join Clientes With (NoLock) on Clientes.Codigo = CliMovEnc.CodCliente " +
                    "Where CliMovEnc.numenc=CliMovEnc.numenc and CliMovEnc.Situacao=' ' " + strwhereaux);

            return ret;
        }

        @Override
        protected void onPostExecute(RetDiversos result) {
            super.onPostExecute(result);

            // On failure, strResult carries the message shown to the user. The progress dialog
            // must be closed here because no load will fire the load-finished callback.
            if (result.boolResult) {

                lvwDocsAbertos.e_setDbName(mDBName);
                lvwDocsAbertos.e_setSQLStatement("Select * from CliMovEnc Order By NumEnc");
                lvwDocsAbertos.e_Load();

            } else {

                mPgDialog.e_dismiss();

                // Strip the exception marker prefix before showing the message
                String msg = result.strResult;
                if (msg.startsWith("exp_")) {
                    msg = msg.replace("exp_", "");
                }

                EAlert ealert = new EAlert(mctx);
                ealert.e_ShowInfoAlert("Atenção", msg, "OK", null);

            }

        }

    }

    /**
     * Gets the customer code, order number and order date as strings, read from the selected row's
     * CodCliente, NumEnc and DataPedido columns.
     */
    public interface onSelectListener {
        void onSelect(String codcliente, String numenc, String dthpedido);
    }

}
