/*
 * Lists client documents and orders that match the chosen filters, so that a second copy of one
 * can be printed. onCreate wires the filter controls, the list columns and the buttons, then
 * starts a CarregaDocs load at once with the current-user filter on. CarregaDocs copies the filter
 * values on the UI thread, builds a T-SQL query in the background and hands it to ServiceConnect
 * along with a local database name. On success it gives the list a query over that local table.
 * The print button reads the selected row's columns and passes them to VerificacoesImpressao, and
 * errors travel from the background to the UI as strings prefixed with exp_.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class frmFacturaCli_2Via extends EActivity {

    /**
     * Both the server call and the list use this one field, so the list always reads the same file
     * that the server call was given.
     */
    private String mLocalDBName = "Docs2Via.db3";

    Context m_ctx;
    CTabPesqClientesNew m_cliente;
    CTabPesqTipoMovNew m_TipoMov;

    ListViewManager m_lvwDocs;

    //botoes
    EBotao butEliminar;
    EBotao butFechar;
    EBotao butImprimir;
    EBotao butPesquisar;

    Edata edatDataInicial;
    Edata edatDataFinal;

    ECheckBox chkVerDocUtil;
    Esel eselEncomendas;

    EProgressDialog m_pgDialog;

    boolean bigscr;


    /**
     * The bundle is empty and onCreate reads no extras, so opening the screen needs nothing beyond
     * the context.
     */
    public static Intent GetBaseIntent(Context c) {
        Intent i = new Intent(c, frmFacturaCli_2Via.class);
        Bundle b = new Bundle();
        i.putExtras(b);
        return i;
    }

    // duplica as plicas para o valor poder ir dentro de um literal SQL
    private static String sqlQuote(String valor) {
        // For example A'B becomes A''B, so the value cannot close the literal early. A null
        // argument throws NullPointerException.
        return valor.replace("'", "''");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_ctx = this;

        setTitle( "Emissão de 2ª Vias de Documentos" );
        bigscr = Funcoes.boolean_IsBigDisplay();

        setContentView(R.layout.frmfacturacli_2via);
        MainMod.Aplica_Gradientes_Activity(this, R.id.base_rellayout, true);



        eselEncomendas = (Esel) findViewById(R.id.frmFacturaCli_2via_eselEncomendas);
        eselEncomendas.e_setTitle("Filtro de Encomendas", false);
        // Each entry is key:label. CarregaDocs compares the chosen key with 0, 1 and 2 to decide
        // which selects are joined by UNION.
        eselEncomendas.e_setLista("0:Incluir Encomendas;1:Excluir Encomendas;2:Ver Apenas Encomendas;");

        m_cliente = (CTabPesqClientesNew) findViewById(R.id.frmFacturaCli_2via_ctabCliente);
        m_cliente._Init(m_ctx, true,false, false);
        m_cliente._SetInicialText("Todos os Clientes");

        m_TipoMov = (CTabPesqTipoMovNew) findViewById(R.id.frmFacturaCli_2via_ctabTipoMov);
        m_TipoMov._Init(m_ctx, false,false, false);
        m_TipoMov._SetInicialText("Todos os Tipos de Movimento");
        // Restricts the type picker to modules FC and CL. The text starts with "and", so it is
        // appended after an existing condition.
        m_TipoMov._setAdditionalAndSQL(" and (TabTipoMov.Modulo='FC' or TabTipoMov.Modulo='CL') ");

        m_lvwDocs = (ListViewManager) findViewById(R.id.frmFacturaCli_2via_lvwLista);
        m_lvwDocs.e_setCabHeight( MainMod.config_alturacabvw );
        m_lvwDocs.e_setRowHeight(50);

        // These column keys match the aliases produced by the query in CarregaDocs, and they are
        // the names the buttons later use to read values back.
        ListViewColumn col = new ListViewColumn("Tipo",         "Tipo",                        80,0,0,"",0);
        m_lvwDocs.e_addColumn( col );

        col = new ListViewColumn("TipoDesc",    "Descrição",                   180,0,0,"",0);
        m_lvwDocs.e_addColumn( col );

        col = new ListViewColumn("Numero",      "Número",                      100,0,0,"",0);
        m_lvwDocs.e_addColumn( col );

        col = new ListViewColumn("Data",        "Data",                        120,0,1,"",0);
        m_lvwDocs.e_addColumn( col );

        col = new ListViewColumn("Codigo",      "Cliente",                     120,0,0,"",0);
        m_lvwDocs.e_addColumn( col );

        col = new ListViewColumn("CliNome",     "Descrição do Cliente",        250,0,0,"",0);
        m_lvwDocs.e_addColumn( col );

        col = new ListViewColumn("TotalDoc",    "Total Doc.",                  160,1,2,"", MainMod.config_ParamGeral.CasaDec);
        m_lvwDocs.e_addColumn( col );

        // Estado, Modulo and the four MovProc columns have width 0. They carry the row state and,
        // for order rows, the MovProcessos keys that the print handler needs.
        col = new ListViewColumn("Estado",      "Estado",                      0,0,0,"",0);
        m_lvwDocs.e_addColumn( col );

        col = new ListViewColumn("Modulo",      "Modulo",                      0,0,0,"",0,true);
        m_lvwDocs.e_addColumn( col );

        col = new ListViewColumn("Tipo_MovProc",      "",                      0,0,0,"",0,true);
        m_lvwDocs.e_addColumn( col );
        col = new ListViewColumn("Numero_MovProc",      "",                      0,0,0,"",0,true);
        m_lvwDocs.e_addColumn( col );
        col = new ListViewColumn("Ano_MovProc",      "",                      0,0,0,"",0,true);
        m_lvwDocs.e_addColumn( col );
        col = new ListViewColumn("Data_MovProc",      "",                      0,0,1,"",0,true);
        m_lvwDocs.e_addColumn( col );


        m_lvwDocs.e_setPermanentSelector(true);
        m_lvwDocs.e_setSorted(true);
        m_lvwDocs.e_setCheckBoxes(false);
        m_lvwDocs.e_setFieldForRecordID("Tipo");
        m_lvwDocs.e_setSortkey("Terceiro");

        m_lvwDocs.setOnListClickListener(new ListViewManager.onListClickListener() {
            @Override
            public void onListClick(int position, long itemID) {



            }
        });

        chkVerDocUtil = (ECheckBox) findViewById(R.id.frmFacturaCli_2via_chkVerDocUtil);

        butEliminar = (EBotao) findViewById(R.id.frmFacturaCli_2via_butEliminar);
        butEliminar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if ( m_lvwDocs.e_getRecordCount() <= 0 ) {
                    new EAlert(m_ctx)
                            .e_ShowInfoAlert(
                                    "Atenção",
                                    "Não tem registos para eliminar!",
                                    "OK", null);

                } else if (m_lvwDocs.e_getSelectedRecordIndex() < 0) {

                    new EAlert(m_ctx)
                            .e_ShowInfoAlert(
                                    "Atenção",
                                    "Não selecionou nenhum registo para eliminar!",
                                    "OK", null);

                } else if ( m_lvwDocs.e_getStringColumnValue("Estado").equals("A") ) {

                    new EAlert(m_ctx)
                            .e_ShowInfoAlert(
                                    "Atenção",
                                    "Este documento já foi anulado!",
                                    "OK", null);

                } else {

                        //OK !! Prossegue...
                    m_lvwDocs.e_getSelectedRecordIndex();


                }

            }
        });

        butFechar = (EBotao) findViewById(R.id.frmFacturaCli_2via_butFechar);
        butFechar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();

            }
        });


        butImprimir = (EBotao) findViewById(R.id.frmFacturaCli_2via_butImprimir);
        butImprimir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //só deixa mexer quando nao ha requests de rede a decorrer...
                if (EProgressDialog.E_IsShown()) return;

                // Access is checked before any of the list guards, so a user without rights sees
                // only the denial message.
                if (!MainMod.CheckAcesso("frm2Vias", "2ªs Vias de Documentos", "butImprimir" )) {
                    new EAlert(m_ctx)
                            .e_ShowInfoAlert(
                                    "Atenção",
                                    "Acesso negado!","Ok",null);
                    return;
                }

                if ( m_lvwDocs.e_getRecordCount() <= 0 ) {
                    new EAlert(m_ctx)
                            .e_ShowInfoAlert(
                                    "Atenção",
                                    "Não tem registos para imprimir!",
                                    "OK", null);

                } else if (m_lvwDocs.e_getSelectedRecordIndex() < 0) {

                    new EAlert(m_ctx)
                            .e_ShowInfoAlert(
                                    "Atenção",
                                    "Não selecionou nenhum registo para imprimir!",
                                    "OK", null);

                } else if ( m_lvwDocs.e_getStringColumnValue("Estado").equals("A") ) {

                    // Rows with Estado A come only from the log_movcliente half of the query, so
                    // cancelled documents are listed but refused here.
                    new EAlert(m_ctx)
                            .e_ShowInfoAlert(
                                    "Atenção",
                                    "Não pode imprimir documentos anulados!\n" +
                                            "Imprima este documento no BackOffice do WEuroGest.",
                                    "OK", null);

                } else {

                    //OK !! Prossegue...
                    String tipo = m_lvwDocs.e_getStringColumnValue("Tipo");
                    String numero = m_lvwDocs.e_getStringColumnValue("Numero");
                    String ano = m_lvwDocs.e_getStringColumnValue("Data").substring(0,4);
                    String cliente = m_lvwDocs.e_getStringColumnValue("Codigo");
                    String dataDoc = m_lvwDocs.e_getStringColumnValue("Data");

                    // Order rows show the origin number and date of the order. Printing instead
                    // needs the MovProcessos type, number and date held in the width-0 columns, so
                    // those replace the visible values.
                    if (m_lvwDocs.e_getStringColumnValue("Modulo").equals("EC")) {
                        tipo = m_lvwDocs.e_getStringColumnValue("Tipo_MovProc");
                        numero = m_lvwDocs.e_getStringColumnValue("Numero_MovProc");
                        ano = m_lvwDocs.e_getStringColumnValue("Ano_MovProc");
                        dataDoc = m_lvwDocs.e_getStringColumnValue("Data_MovProc");

                    }

                    // The row's Modulo is passed unchanged, so order rows reach
                    // VerificacoesImpressao as EC with the keys chosen above.
                    new VerificacoesImpressao(m_ctx, m_lvwDocs.e_getStringColumnValue("Modulo"), tipo, numero,
                            dataDoc, cliente, false, true).execute();



                }

            }
        });

        edatDataInicial = (Edata) findViewById(R.id.frmFacturaCli_2via_edatDataInicial);
        // Both dates start at today. The first automatic load therefore covers only today's
        // documents, and the empty-filter check passes unless the user clears both dates.
        edatDataInicial.e_setDataNow();
        edatDataInicial.e_setTitle( "Data Inicial" );

        edatDataFinal = (Edata) findViewById(R.id.frmFacturaCli_2via_edatDataFinal);
        edatDataFinal.e_setDataNow();
        edatDataFinal.e_setTitle( "Data Final" );

        butPesquisar = (EBotao) findViewById(R.id.frmFacturaCli_2via_butPesquisar);
        butPesquisar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //só deixa mexer quando nao ha requests de rede a decorrer...
                if (EProgressDialog.E_IsShown()) return;

                // The search is refused only when all four filters are empty; any single one is
                // enough to run the query.
                if ( edatDataInicial.e_getDataAMD().trim().length() == 0
                        && edatDataFinal.e_getDataAMD().trim().length() == 0
                        && m_cliente._getConteudo().Codigo.trim().length() == 0
                        && m_TipoMov._getConteudo().Codigo.trim().length() == 0 ) {

                    new EAlert(m_ctx)
                            .e_ShowInfoAlert(
                                    "Atenção",
                                    "Tem que preencher pelo menos um dos filtros!","OK",null);

                    return;

                }
                // Searches started from the button follow the checkbox for the current-user
                // filter.
                new CarregaDocs( chkVerDocUtil.isChecked() ).execute();

            }
        });

        // The initial load always filters by the current user, whatever the checkbox shows.
        new CarregaDocs( true ).execute();




    }

    /**
     * Works in three steps: onPreExecute copies the filters from the views, doInBackground builds
     * and runs the server query, and onPostExecute either loads the list or shows the error. The
     * String passed between them is either the local query or exp_ followed by the error text.
     */
    private class CarregaDocs extends EAsyncTask<Void, Void, String> {
        EProgressDialog m_dlg;

        public CarregaDocs(boolean filtra) {
            filtraUtil = filtra;
        }

        String cliente  = "";
        String tipo     = "";
        String dataini  = "";
        String datafim  = "";
        String utilizador = "";
        String encomendas = "";

        /**
         * The constructor body runs after this initializer, so the false here is always replaced
         * by the constructor argument.
         */
        Boolean filtraUtil = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The views are read here, not in doInBackground, because doInBackground runs off the
            // UI thread.
            cliente = m_cliente._getConteudo().Codigo;
            tipo = m_TipoMov._getConteudo().Codigo;
            dataini = edatDataInicial.e_getDataAMD();
            datafim = edatDataFinal.e_getDataAMD();
            encomendas = eselEncomendas.e_getChave();

            // utilizador stays empty when filtering is off, and the background checks test it as a
            // second guard.
            if ( filtraUtil ) utilizador = MainMod.config_Utilizador;

            // The dialog is dismissed in onPostExecute on error, or after the list reports that it
            // has finished loading.
            m_dlg = EProgressDialog.e_CreateProgressDialog( m_ctx, false,
                    "Recolhendo Informação",
                    "Aguarde por favor..." );

        }

        @Override
        protected String doInBackground(Void... params) {

            RetDiversos ret = new RetDiversos();

            StringBuilder strSQL = new StringBuilder();

            // Key 2 means orders only, so the movcliente part is skipped; keys 0 and 1 both
            // include it.
            if ( !encomendas.equals("2")) {
                strSQL.append("Select movcliente.NumRegisto, movcliente.Tipo, movcliente.Numero, movcliente.Data, movcliente.TotalDoc, movcliente.Codigo, movcliente.Descricao as CliNome, TabTipoMov.Descricao as TipoDesc, movcliente." +
                        "Estado, movcliente.Modulo, '' as Tipo_MovProc, '' as Numero_MovProc, '' as Ano_MovProc, '' as Data_MovProc from movcliente With (NoLock) " +
                        "Left outer join TabTipoMov With (NoLock) on TabTipoMov.Codigo = movcliente.Tipo " +
                        "Inner Join Clientes With (NoLock) on Clientes.Codigo = movcliente.Codigo " +
                        "Where movcliente.NumRegisto > 0 " +
                        "and movcliente.Estado='N' ");

                // Adds the configured conditions for the Clientes join, the same call the order
                // query makes further down.
                strSQL.append( Funcoes.string_ConfigWeFatLineBuildWhere("Clientes") );

                if (cliente.trim().length() > 0) strSQL.append(" and movcliente.Codigo = '" + sqlQuote(cliente) + "' ");

                if (tipo.trim().length() > 0) strSQL.append(" and movcliente.Tipo = '" + sqlQuote(tipo) + "' ");

                if (dataini.trim().length() > 0) strSQL.append(" and movcliente.Data >= '" + sqlQuote(dataini) + "' ");

                if (datafim.trim().length() > 0) strSQL.append(" and movcliente.Data <= '" + sqlQuote(datafim) + "' ");

                if (filtraUtil) if (utilizador.trim().length() > 0)
                    strSQL.append(" and movcliente.Utilizador = '" + sqlQuote(MainMod.config_Utilizador) + "' ");


                // junta a mesma consulta sobre log_movcliente, apenas para os documentos anulados
                String strhist = strSQL.toString();
                // The text is copied before UNION is appended, and every movcliente becomes
                // log_movcliente, so the joins and filters match. The state test then flips from N
                // to A, so the log half yields only cancelled rows. The replace is case-sensitive,
                // and only the lowercase name appears in this text.
                strhist = strhist.replace("movcliente","log_movcliente");
                strhist = strhist.replace("and log_movcliente.Estado='N'","and log_movcliente.Estado='A'");
                strSQL.append("\r\nUNION\r\n");
                strSQL.append(strhist);



            }

            // Trace: key 0 gives movcliente UNION log UNION orders, key 1 stops after the log
            // select, and key 2 gives only the order select. The separator is therefore needed
            // only for 0.
            if (encomendas.equals("0")) strSQL.append("\r\nUNION\r\n");

            if (encomendas.equals("0") || encomendas.equals("2")) {


                // The column count and order match the movcliente select, as UNION requires. Order
                // rows are tagged with Tipo ENCOM and Modulo EC, which the print handler checks.
                strSQL.append("Select MovProcessos.NumRegisto, 'ENCOM' as Tipo, movprocessos.OrigemNumero as Numero, " +
                        "movprocessos.OrigemData as Data, movprocessos.TotalDoc, movprocessos.Entidade as Codigo,");

                strSQL.append(" movprocessos.Descricao as CliNome, 'Encomendas' as TipoDesc, movprocessos.Estado, 'EC' as Modulo, ");

                strSQL.append(" MovProcessos.Tipo as Tipo_MovProc, MovProcessos.Numero as Numero_MovProc, MovProcessos.Ano as Ano_MovProc, MovProcessos.Data as Data_MovProc ");

                strSQL.append(" from movprocessos With (NoLock)");

                strSQL.append(" Inner Join Clientes With (NoLock) on Clientes.Codigo = MovProcessos.Entidade ");

                // Order rows filter on OrigemData rather than Data, and the chosen movement type
                // is not applied to them.
                strSQL.append(" Where movprocessos.tipo like '%ENCOM%'");

                strSQL.append(" and MovProcessos.Estado='N' ");

                strSQL.append( Funcoes.string_ConfigWeFatLineBuildWhere("Clientes") );

                if (cliente.trim().length() > 0) strSQL.append(" and MovProcessos.Entidade = '" + sqlQuote(cliente) + "' ");

                if (dataini.trim().length() > 0) strSQL.append(" and MovProcessos.OrigemData >= '" + sqlQuote(dataini) + "' ");

                if (datafim.trim().length() > 0) strSQL.append(" and MovProcessos.OrigemData <= '" + sqlQuote(datafim) + "' ");

                if (filtraUtil) if (utilizador.trim().length() > 0) strSQL.append(" and MovProcessos.Utilizador = '" + sqlQuote(MainMod.config_Utilizador) + "' ");


            }

            // The cast needs m_ctx to be an Activity, which holds because onCreate sets it to
            // this.
            ServiceConnect conn = new ServiceConnect( ( (Activity) m_ctx), m_ctx, MainMod.WS_Service_ServerAddress);
            ret = conn.Get_Server_Data_DB3(mLocalDBName,"Docs2Via",strSQL.toString());



            strSQL = new StringBuilder();

            // On success the result is a query over the Docs2Via table, ordered by date, then
            // register number, type and number. On failure it is the server message prefixed with
            // exp_.
            if (ret.boolResult) {

                //nao deu erro
                strSQL.append("Select * from Docs2Via Order By Data, NumRegisto, Tipo, Numero ");

            } else {

                //deu erro
                strSQL.append("exp_" + ret.strResult);

            }

            return strSQL.toString();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            // The exp_ prefix is the only error signal, and substring(4) below strips exactly
            // those four characters.
            if (!result.startsWith("exp_")) {

                //continua  :)

                m_lvwDocs.e_setDbName( mLocalDBName ) ;
                m_lvwDocs.e_setSQLStatement(result);
                m_lvwDocs.e_Load();

                // The progress dialog is dismissed from this callback, so it stays up until the
                // list reports that it has loaded.
                m_lvwDocs.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                    @Override
                    public void onLoadFinished(int reccount) {
                        if (m_dlg != null) m_dlg.e_dismiss();

                        // Runs once per load, after the rows are in the list, with Estado and
                        // TipoDesc as the columns it works on.
                        MainMod.PoeEliminadosAVermelho(-1, m_lvwDocs, "Estado", "TipoDesc");
                    }
                });

            } else {

                //ouve erro

                if (m_dlg != null) m_dlg.e_dismiss();

                new EAlert(m_ctx)
                        .e_ShowInfoAlert(
                                "Atenção",
                                result.substring(4),"OK",null);

            }

        }

    }


}
