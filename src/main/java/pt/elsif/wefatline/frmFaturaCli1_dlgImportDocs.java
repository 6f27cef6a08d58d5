/*
 * Lets the user search earlier sales-module product movement lines on the server, choose lines and
 * how much of each to carry over, and send that choice to be posted for the current customer and
 * movement type. The constructor builds the screen, restricts the movement-type picker according
 * to the target type's flags, and binds the list to the local file ImportDocs.db3. Search runs
 * GetLinhasDocsDocs: it builds a SQL query, has the server fill ImportDocs.db3, then reloads the
 * list. Process runs ProcessaImportDocs, which sends the checked rows and quantities and, on
 * success, closes the dialog and calls the listener. Both tasks and the list's load-finished
 * listener share m_pgDialog.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import static pt.elsif.wefatline.Funcoes.gregoriancalendar_DateAdd;
import static pt.elsif.wefatline.Funcoes.gregoriancalendar_GetCalendarFromDataAMD;
import static pt.elsif.wefatline.Funcoes.string_ConfigWeFatLineBuildWhere;
import static pt.elsif.wefatline.Funcoes.string_FDNumHash;
import static pt.elsif.wefatline.Funcoes.string_GetAMDFromCalendar;
import static pt.elsif.wefatline.Funcoes.string_Zerar;
import static pt.elsif.wefatline.Funcoes.void_SizeDialog_Perc;

public class frmFaturaCli1_dlgImportDocs extends EDialog {

    /**
     * Callback raised only after the server accepts an import, and after the dialog has been
     * dismissed; closing with the Fechar button never raises it.
     */
    public interface onSelectListener{
        void onSelect();
    }

    private onSelectListener mListener;
    /**
     * Only one listener is kept, and a later call replaces it; with null, a successful import
     * notifies nobody.
     */
    public void SetOnSelectListener(onSelectListener listener){
        mListener=listener;
    }


    private String mdata="";
    private boolean bigscr=false;
    private String m_ano="";
    private String m_cliente="";
    /**
     * Document date, passed unchanged to the server as the date of the posting.
     */
    private String m_data="";
    /**
     * Warehouse code sent to the server with the processed lines.
     */
    private String m_armazem = "";
    /**
     * Movement type of the document being filled; its AfectaStk, AfectaCli and TipoMovClassifica
     * decide is_dev and every filter, and its Codigo is sent when processing.
     */
    TBL_TabTipoMov m_TipoMovO;
    /**
     * Picker selection captured each time a search starts.
     */
    TBL_TabTipoMov m_TipoMovP;
    /**
     * True when the target type reverses a sale; searches are then restricted to this customer and
     * to source types that added to stock or customer balance.
     */
    boolean is_dev = false;


    //region Informação precos
    VerticalScrollView vsv_IP_Main;

    EBotao but_IP_AltQuant;



    CTabPesqTipoMovNew ctab_IP_TipoMov;
    ETextBox txt_IP_NumeroIni;
    ETextBox txt_IP_NumeroFim;
    ETextBox txt_IP_CodDescPro;
    Edata edat_IP_DataIni;
    Edata edat_IP_DataFim;
    EBotao but_IP_Pesquisar;

    EBotao but_IP_Processar;
    EBotao but_IP_Fechar;
    private ListViewManager m_lvwDocs;
    //endregion

    //region Alterar Quantidades
    EValor evalQuantidadeBase;
    EValor evalQuantidadeTransitar;

    EBotao butGravar;
    EBotao butCancelar;
    //endregion

    TextView lbl_IP_CodigoCliente;
    TextView lbl_IP_NomeCliente;
    EDialog m_dialogQuant;

    LinearLayout loSAFT_Reason;
    ETextBox txtSAFT_Reason;

    EProgressDialog m_pgDialog=null;

    private Context mctx;
    public frmFaturaCli1_dlgImportDocs(Context ctx, TBL_TabTipoMov tipoMov, String DataDoc, String cliente, String armazemPadrao) {
        super(ctx);

        m_TipoMovO=tipoMov;
        // DataDoc must have at least four characters, or substring throws
        // StringIndexOutOfBoundsException.
        m_ano=DataDoc.substring(0,4);
        m_data=DataDoc;
        m_cliente=cliente;
        m_armazem = armazemPadrao;
        mctx=ctx;

        this.e_set_Perc_height(0.9f);
        this.e_set_Perc_width(0.9f);

        setContentView(R.layout.frmfaturacli1_importdocs);

        vsv_IP_Main= (VerticalScrollView)this.findViewById(R.id.frmFaturaCli1_ImportDocs_vsbMain);
        // Lets the embedded list scroll on its own inside the outer vertical scroll view.
        vsv_IP_Main._setScrollableListviews(true);

        but_IP_AltQuant= (EBotao) this.findViewById(R.id.frmFaturaCli1_ImportDocs_butAltQuant);

        ctab_IP_TipoMov= (CTabPesqTipoMovNew) this.findViewById(R.id.frmFaturaCli1_ImportDocs_ctabTipoMov);
        ctab_IP_TipoMov._Init(mctx,false,true,false);
        // Text shown while no type is picked; an empty Codigo then adds no type filter to the
        // query.
        ctab_IP_TipoMov._SetInicialText("Todos os Tipos de Movimento");
        
        // Any one of three rules sets is_dev: stock effect S-; customer effect D- or S- together
        // with stock effect S- or NA; or classification CC. Example: AfectaCli D- with AfectaStk
        // NA gives true, while AfectaCli D+ with AfectaStk NA and a non-CC class leaves it false.
        if(m_TipoMovO.AfectaStk.equals("S-")) is_dev=true;
        if((m_TipoMovO.AfectaCli.equals("D-") || m_TipoMovO.AfectaCli.equals("S-")) && (m_TipoMovO.AfectaStk.equals("S-") || m_TipoMovO.AfectaStk.equals("NA"))) is_dev=true;
        if(m_TipoMovO.TipoMovClassifica.equals("CC")) is_dev=true;


        // These picker restrictions mirror the is_dev branch near the end of the search query, so
        // change both together, or the picker offers types the query then discards.
        if(is_dev)
        {
            if (m_TipoMovO.TipoMovClassifica.equals("CC")) {
                ctab_IP_TipoMov._setAdditionalAndSQL(" and Modulo='FC' and TipoMovClassifica='FC' ");
            }
            else if(m_TipoMovO.AfectaStk.equals("NA"))
                ctab_IP_TipoMov._setAdditionalAndSQL(" and Modulo='FC' and (AfectaStk='S+' or AfectaStk='NA') and GuiaTransp<>1 and (AfectaCli='D+' OR AfectaCli='S+') ");
            else
                ctab_IP_TipoMov._setAdditionalAndSQL(" and Modulo='FC' and AfectaStk='S+' and GuiaTransp<>1 and (AfectaCli='D+' OR AfectaCli='S+') ");
        }else{
            // Outside a reversal, any FC type whose stock effect is NA, S+ or E+ and whose
            // customer effect is NA, D+ or S+ can be a source.
            ctab_IP_TipoMov._setAdditionalAndSQL(" and Modulo='FC' and (AfectaSTK='NA' or AfectaSTK='S+' or AfectaSTK='E+') and (AfectaCli='NA' or AfectaCli='D+' or AfectaCli='S+') ");
        }
        txt_IP_NumeroIni= (ETextBox) findViewById(R.id.frmFaturaCli1_ImportDocs_txtNumeroInicial);
        txt_IP_NumeroFim= (ETextBox) findViewById(R.id.frmFaturaCli1_ImportDocs_txtNumeroFinal);
        txt_IP_CodDescPro= (ETextBox) findViewById(R.id.frmFaturaCli1_ImportDocs_txtCodDescPro);
        edat_IP_DataIni = (Edata) this.findViewById(R.id.frmFaturaCli1_ImportDocs_edatDataIni);
        edat_IP_DataIni.e_setTitle("Data Inicial");
        edat_IP_DataFim = (Edata) this.findViewById(R.id.frmFaturaCli1_ImportDocs_edatDataFim);
        edat_IP_DataFim.e_setTitle("Data Final");

        edat_IP_DataFim.e_setDataNow();
        // The start date is computed from the end date minus 30 days, so by default the search
        // covers the 30 days up to today.
        edat_IP_DataIni.e_setDataAMD(string_GetAMDFromCalendar(gregoriancalendar_DateAdd("d", -30, gregoriancalendar_GetCalendarFromDataAMD(edat_IP_DataFim.e_getDataAMD()))));

        but_IP_Pesquisar=(EBotao) findViewById(R.id.frmFaturaCli1_ImportDocs_butPesquisar);
        but_IP_Pesquisar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Zerar preenchimento dos números
                if(txt_IP_NumeroIni.getText().toString().length()>0)
                    txt_IP_NumeroIni.setText(string_Zerar(txt_IP_NumeroIni.getText().toString(), 8));
                if(txt_IP_NumeroFim.getText().toString().length()>0)
                    txt_IP_NumeroFim.setText(string_Zerar(txt_IP_NumeroFim.getText().toString(), 8));
                // A fresh task is needed on every click, because an AsyncTask instance cannot be
                // executed twice.
                new GetLinhasDocsDocs(mctx).execute();
            }
        });

        m_lvwDocs= (ListViewManager) this.findViewById(R.id.frmFaturaCli1_ImportDocs_lvwLinhas);

        EBotao butProcessar = (EBotao) findViewById(R.id.frmFaturaCli1_ImportDocs_butProcessar);
        butProcessar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list and a list with nothing checked are rejected before the
                // confirmation is shown.
                if(m_lvwDocs.e_getRecordCount()==0){
                    new EAlert(mctx).e_ShowInfoAlert("Atenção","Não tem registos para processar!","OK",null);
                    return;
                }
                if(m_lvwDocs.e_getCheckedCount()<=0){
                    new EAlert(mctx).e_ShowInfoAlert("Atenção","Não selecionou nenhum produto!","OK",null);
                    return;
                }

                EAlert alert = new EAlert(mctx);
                alert.setOnClicouListener(new EAlert.onClicouListener() {
                    @Override
                    public void Clicou(Context pai, int button, String caption, String selec_id, String selec_ids, Object dados) {
                        // Only button 1 starts processing; any other answer leaves the list as it
                        // is.
                        if(button==1)
                            new ProcessaImportDocs(mctx).execute();
                    }
                });
                alert.e_ShowMultiButtonAlert("Atenção","Confirma a integração dos produtos selecionados?",null, "Sim", "Não");
            }
        });

        EBotao butFechar = (EBotao) findViewById(R.id.frmFaturaCli1_ImportDocs_butFechar);
        butFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling the listener, so nothing is imported.
                dismiss();
            }
        });

        //região Configuração ListView de Pesquisa
        m_lvwDocs.e_setCabHeight(MainMod.config_alturacabvw);
        m_lvwDocs.e_setRowHeight(50);

        // NumRegisto is the record id and sort key, and its value is the key sent to the server
        // for each processed row.
        ListViewColumn colNumRegisto = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
        m_lvwDocs.e_addColumn(colNumRegisto);

        ListViewColumn colTipo = new ListViewColumn("Tipo", "Tipo", 60, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colTipo);

        ListViewColumn colNumero = new ListViewColumn("Numero", "Número", 100, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colNumero);

        ListViewColumn colData = new ListViewColumn("Data", "Data", 100, 0, 1, "", 0);
        m_lvwDocs.e_addColumn(colData);

        ListViewColumn colProd = new ListViewColumn("Codigo", "Produto", 160, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colProd);

        ListViewColumn colDesc = new ListViewColumn("Descricao", "Descrição", 200, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colDesc);

        // QuantNormal comes from the server row; QuantTransit starts at 0 from the query alias and
        // is then changed by the checkbox and by the quantity editor.
        ListViewColumn colQuantNormal = new ListViewColumn("QuantNormal", "Qty Base", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
        m_lvwDocs.e_addColumn(colQuantNormal);

        ListViewColumn colQuantTransit = new ListViewColumn("QuantTransit", "Qty.Tran.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
        m_lvwDocs.e_addColumn(colQuantTransit);

        ListViewColumn colPreco = new ListViewColumn("Preco", "Preço", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
        m_lvwDocs.e_addColumn(colPreco);

        ListViewColumn colIvaTaxa = new ListViewColumn("IvaTaxa", "Iva%", 100, 1, 2, "", 2);
        m_lvwDocs.e_addColumn(colIvaTaxa);

        ListViewColumn colDPer1 = new ListViewColumn("DescontoPer1", "Desc.1", 90, 1, 2, "", 4);
        m_lvwDocs.e_addColumn(colDPer1);

        ListViewColumn colDPer2 = new ListViewColumn("DescontoPer2", "Desc.2", 90, 1, 2, "", 4);
        m_lvwDocs.e_addColumn(colDPer2);

        ListViewColumn colDPer3 = new ListViewColumn("DescontoPer3", "Desc.3", 90, 1, 2, "", 4);
        m_lvwDocs.e_addColumn(colDPer3);

        ListViewColumn colLocalizacao= new ListViewColumn("Localizacao", "Localização", 180, 0, 0, "", 0);
        colLocalizacao.paddingLeft=10;
        m_lvwDocs.e_addColumn(colLocalizacao);

        ListViewColumn colEstacao= new ListViewColumn("Estacao", MainMod.config_ParamGeral.NomeEstacao, 180, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colEstacao);

        ListViewColumn colSexo= new ListViewColumn("Sexo", MainMod.config_ParamGeral.NomeSexo, 180, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colSexo);

        ListViewColumn colReferencia= new ListViewColumn("Referencia", MainMod.config_ParamGeral.NomeReferencia, 180, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colReferencia);

        ListViewColumn colModelo= new ListViewColumn("Modelo", MainMod.config_ParamGeral.NomeModelo, 180, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colModelo);

        ListViewColumn colCor= new ListViewColumn("Cor", MainMod.config_ParamGeral.NomeCor, 180, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colCor);

        ListViewColumn colTamanho= new ListViewColumn("Tamanho", MainMod.config_ParamGeral.NomeTamanho, 180, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colTamanho);

        ListViewColumn colComprimento= new ListViewColumn("Comprimento", MainMod.config_ParamGeral.NomeComprimento, 180, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colComprimento);

        ListViewColumn colFornecedor= new ListViewColumn("Fornece", "Fornecedor", 180, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colFornecedor);

        ListViewColumn colLote= new ListViewColumn("Lote", "Lote", 180, 0, 0, "", 0);
        m_lvwDocs.e_addColumn(colLote);

        ListViewColumn colDataValidade= new ListViewColumn("DataValidade", "Dt.Validade", 100, 0, 1, "", 0);
        m_lvwDocs.e_addColumn(colDataValidade);

        ListViewColumn colDataFabrico= new ListViewColumn("DataFabrico", "Dt.Fabrico", 100, 0, 1, "", 0);
        m_lvwDocs.e_addColumn(colDataFabrico);

        ListViewColumn colSAFT_SerialNumber = new ListViewColumn("SAFT_SerialNumber", "SerialNumber", 120, 0, 0, "", 0,true);
        m_lvwDocs.e_addColumn(colSAFT_SerialNumber);

        // The list reads table ImportDocs from ImportDocs.db3, which the search task's server call
        // fills; sorting is off, so rows keep the query's order by date, type, number and
        // NumRegisto.
        m_lvwDocs.e_setPermanentSelector(true);
        m_lvwDocs.e_setFieldForRecordID("NumRegisto");
        m_lvwDocs.e_setSorted(false);
        m_lvwDocs.e_setSortkey("NumRegisto");
        m_lvwDocs.e_setDbName("ImportDocs.db3");
        m_lvwDocs.e_setCheckBoxes(true);
        m_lvwDocs.e_setSQLStatement("Select * from ImportDocs");
        //endregion

        but_IP_AltQuant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing needs at least one loaded row and a selected row.
                if(m_lvwDocs.e_getRecordCount()==0){
                    new EAlert(mctx).e_ShowInfoAlert("Atenção","Não tem registos para alterar!","OK",null);
                    return;
                }

                if(m_lvwDocs.e_getSelectedRecordIndex()<0){
                    new EAlert(mctx).e_ShowInfoAlert("Atenção","Não tem registo selecionado para alterar!","OK",null);
                    return;
                }

                // A new quantity dialog is built on each click, and the shared fields
                // evalQuantidadeBase and evalQuantidadeTransitar are reassigned to its views.
                m_dialogQuant = new EDialog(mctx);

                // The title view may be missing, so it is only styled when found.
                ETextView titulo=(ETextView) m_dialogQuant.findViewById(android.R.id.title);
                if(titulo!=null){
                    titulo.setGravity(Gravity.CENTER);
                    titulo.setTextSize(20);
                }
                m_dialogQuant.setContentView(R.layout.frmfaturacli1_importdocs_altquant);

                void_SizeDialog_Perc(mctx,m_dialogQuant,0.5,0.95f);


                //região Alterar Quantidades
                evalQuantidadeBase = (EValor)m_dialogQuant.findViewById(R.id.frmFaturaCli1_ImportDocs_AltQuant_evalQuantidadeBase);
                // The base quantity is a read-only reference, used as the upper limit.
                evalQuantidadeBase.setFocusable(false);
                evalQuantidadeBase.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
                evalQuantidadeTransitar = (EValor)m_dialogQuant.findViewById(R.id.frmFaturaCli1_ImportDocs_AltQuant_evalQuantidadeTransitar);
                evalQuantidadeTransitar.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);

                EBotao butCancelar = (EBotao) m_dialogQuant.findViewById(R.id.frmFaturaCli1_ImportDocs_AltQuant_butCancelar);
                butCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_dialogQuant.dismiss();
                    }
                });

                EBotao butGravar = (EBotao) m_dialogQuant.findViewById(R.id.frmFaturaCli1_ImportDocs_AltQuant_butGravar);
                butGravar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The transit quantity must lie between 0 and the base quantity,
                        // inclusive. Example: with base 5, 6 and -1 are rejected, 2 is stored, and
                        // 0 unchecks the row.
                        if(evalQuantidadeTransitar.e_getValor()>evalQuantidadeBase.e_getValor()){
                            new EAlert(mctx).e_ShowInfoAlert("Atenção","Não pode introduzir quantidades superiores à quantidade base!","OK",null);
                            evalQuantidadeTransitar.selectAll();
                            return;
                        }
                        if(evalQuantidadeTransitar.e_getValor()<0){
                            new EAlert(mctx).e_ShowInfoAlert("Atenção","Não pode introduzir quantidades negativas!","OK",null);
                            evalQuantidadeTransitar.selectAll();
                            return;
                        }

                        int index = m_lvwDocs.e_getSelectedRecordIndex();

                        // The check state follows the quantity: positive means checked. It is set
                        // before the value is written, so if setting the check fires the check
                        // listener, which resets QuantTransit, the typed quantity still wins.
                        if(evalQuantidadeTransitar.e_getValor()>0)
                            m_lvwDocs.e_setItemChecked(index, true);
                        else
                            m_lvwDocs.e_setItemChecked(index, false);

                        m_lvwDocs.e_setColumnValue(index,"QuantTransit",evalQuantidadeTransitar.e_getValor());
                        m_dialogQuant.dismiss();
                    }
                });
                //endregion

                evalQuantidadeBase.e_setValor(m_lvwDocs.e_getDoubleColumnValue("QuantNormal"));
                evalQuantidadeTransitar.e_setValor(m_lvwDocs.e_getDoubleColumnValue("QuantTransit"));

                m_dialogQuant.show();
                evalQuantidadeTransitar.selectAll();
            }
        });

        //região Lista Documentos
        m_lvwDocs.setOnCheckListener(new ListViewManager.onListCheckListener() {
            // Checking a row copies its full base quantity into QuantTransit, and unchecking sets
            // it to 0. So toggling a row loses any partial quantity typed earlier; for example,
            // base 3 edited to 1 becomes 3 again after uncheck and check.
            @Override
            public void onListCheck(int index, long row_id, boolean checked) {
                if(checked){
                    double quantNormal = m_lvwDocs.e_getDoubleColumnValue(index,"QuantNormal");
                    m_lvwDocs.e_setColumnValue(index,"QuantTransit", quantNormal);
                }else{
                    m_lvwDocs.e_setColumnValue(index,"QuantTransit", 0.00);
                }
            }
        });

        m_lvwDocs.setOnListClickListener(new ListViewManager.onListClickListener() {
            @Override
            public void onListClick(int index, long row_id) {
            }
        });

        m_lvwDocs.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
            @Override
            public void onLoadFinished(int records) {
                // On a successful search the progress dialog opened in GetLinhasDocsDocs is closed
                // here, once the list has loaded, rather than in onPostExecute.
                if(m_pgDialog!=null) m_pgDialog.e_dismiss();

                // Selecting the first row gives the quantity editor a selection without a tap.
                if(records>0)
                    m_lvwDocs.e_setSelectedItemIndex(0, false);
            }
        });


        loSAFT_Reason = (LinearLayout) findViewById(R.id.frmFaturaCli1_ImportDocs_loSAFT_Reason);
        txtSAFT_Reason= (ETextBox) this.findViewById(R.id.frmFaturaCli1_ImportDocs_txtSAFT_Reason);
        // The SAFT reason row is shown only when the target stock effect is S-, but its text is
        // read and sent on every processing run.
        if(!m_TipoMovO.AfectaStk.equals("S-")) loSAFT_Reason.setVisibility(View.GONE);
    }

    private class GetLinhasDocsDocs extends EAsyncTask<Void, Void, RetDiversos> {
        Context mctx;
        StringBuilder m_sql;

        public GetLinhasDocsDocs(Context context) {
            super();
            this.mctx = context;
            m_sql = new StringBuilder();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Stored in the shared field so that either onPostExecute or the list's load-finished
            // listener can close it.
            m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Procurando documentos", "Aguarde por favor...");

            m_TipoMovP=ctab_IP_TipoMov._getConteudo();

            // The constant 0 gives every row a QuantTransit column that starts at zero, and ISNull
            // yields an empty serial number when no MovProdutoOutrosDados row matches.
            m_sql.append(" Select 0 as QuantTransit,MovProduto.*, ISNull(MovProdutoOutrosDados.SAFT_SerialNumber,'') as SAFT_SerialNumber ");
            m_sql.append(" from MovProduto with(nolock) ");
            m_sql.append(" Inner Join TabTipoMov with(nolock) on TabTipoMov.Codigo = MovProduto.Tipo ");
            // The inner join on Produtos drops lines for products flagged as Medic, Tabaco,
            // ControloMVO, ControloGDM or DispositivoMedic.
            m_sql.append(" Inner Join Produtos with(nolock) on Produtos.Codigo = MovProduto.Codigo and Produtos.Medic<>'1' and Produtos.Tabaco<>1 and Produtos.ControloMVO<>1 and Produtos.ControloGDM<>1 and Produtos.DispositivoMedic<>1 ");
            m_sql.append(" Left Outer Join MovProdutoOutrosDados with(nolock) on MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica ");
            m_sql.append(" Where MovProduto.NumRegisto>0 ");

            //Data Inicial
            if(edat_IP_DataIni.e_getDataAMD().trim().length()>0){
                // Date bounds are inclusive and are compared against the AMD strings read from the
                // date fields.
                m_sql.append(" and MovProduto.Data>='" + edat_IP_DataIni.e_getDataAMD().trim() + "' ");
            }

            //Data Final
            if(edat_IP_DataFim.e_getDataAMD().trim().length()>0){
                m_sql.append(" and MovProduto.Data<='" + edat_IP_DataFim.e_getDataAMD().trim() + "' ");
            }

            //Cliente
            if (is_dev) {
                // Apostrophes are doubled so that a value containing one stays inside the SQL
                // literal; the customer filter applies only in reversal mode, and otherwise lines
                // of any third party match.
                m_sql.append(" and MovProduto.Terceiro='" + m_cliente.replace("'", "''") + "' and clifor='C' ");
            }

            //Tipo de Movimento
            if (ctab_IP_TipoMov._getConteudo().Codigo.trim().length() > 0) {
                m_sql.append(" and MovProduto.Tipo='" + ctab_IP_TipoMov._getConteudo().Codigo.replace("'", "''") + "' ");
            }

            //Numero Inicial
            if (txt_IP_NumeroIni.getText().toString().trim().length() > 0) {
                // Number bounds are inclusive text comparisons, and each goes through the same
                // width-8 string_Zerar as the search button.
                m_sql.append(" and MovProduto.Numero>='" + string_Zerar(txt_IP_NumeroIni.getText().toString().trim(), 8).replace("'", "''") + "' ");
            }

            //Numero Final
            if (txt_IP_NumeroFim.getText().toString().trim().length() > 0) {
                m_sql.append(" and MovProduto.Numero<='" + string_Zerar(txt_IP_NumeroFim.getText().toString().trim(), 8).replace("'", "''") + "' ");
            }

            //Codigo / Descricao produtos
            if(txt_IP_CodDescPro.getText().toString().trim().length()>0){
                // The same text is matched anywhere in either the product code or the line
                // description.
                m_sql.append(" and (MovProduto.Codigo like '%" + txt_IP_CodDescPro.getText().toString().trim().replace("'", "''") + "%' or MovProduto.Descricao like '%" + txt_IP_CodDescPro.getText().toString().trim().replace("'", "''") + "%')");
            }

            //Somente movimentos validos
            m_sql.append(" and len(MovProduto.numero)>0 ");
            m_sql.append(" and isnull(MovProduto.Estado,'N')='N' and MovProduto.Aplic='FC' ");

            //Filtro WeFatLine
            m_sql.append(string_ConfigWeFatLineBuildWhere("Produtos"));

            // Line-level effects repeat the picker restrictions set in the constructor, so a
            // source type left blank still yields only compatible lines.
            if (is_dev) {
                m_sql.append("");
                if (m_TipoMovO.TipoMovClassifica.equals("CC"))
                    m_sql.append(" and TabTipoMov.TipoMovClassifica='FC' ");
                else if(m_TipoMovO.AfectaStk.equals("NA"))
                    m_sql.append(" and ( movproduto.afectaSTK='S+' or movproduto.afectaSTK='NA') and (movproduto.afectaCli='D+' or movproduto.AfectaCli='S+') ");
                else
                    m_sql.append(" and movproduto.afectaSTK='S+' and (movproduto.afectaCli='D+' or movproduto.AfectaCli='S+') ");
            }else{
                m_sql.append(" and (MovProduto.AfectaSTK='NA' or MovProduto.AfectaSTK='S+' or MovProduto.AfectaSTK='E+') and (MovProduto.AfectaCli='NA' or MovProduto.AfectaCli='D+' or MovProduto.AfectaCli='S+') ");
            }

            m_sql.append(" order by MovProduto.Data, MovProduto.Tipo, MovProduto.Numero, MovProduto.NumRegisto ");


        }

        @Override
        protected RetDiversos doInBackground(Void... params) {
            // The server runs the query and writes the result into table ImportDocs of
            // ImportDocs.db3; the cast requires the dialog's context to be an Activity, or it
            // throws ClassCastException.
            return new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress).Get_Server_Data_DB3("ImportDocs.db3", "ImportDocs", m_sql.toString());
        }

        @Override
        protected void onPostExecute(RetDiversos retorno) {
            super.onPostExecute(retorno);

            // On success the list reloads, and its load-finished listener closes the progress
            // dialog; on failure the dialog is closed here and the message is shown without its
            // first four characters, and substring throws if strResult is shorter than that.
            if(retorno.boolResult){
                m_lvwDocs.e_Load();
            }else{
                if(m_pgDialog!=null) m_pgDialog.e_dismiss();
                new EAlert(mctx).e_ShowInfoAlert("Atenção", retorno.strResult.substring(4) + ".","Ok", null);
            }
        }
    }

    private class ProcessaImportDocs extends EAsyncTask<Void, Void, RetDiversos> {
        Context mctx;
        StringBuilder m_sql;
        StringBuilder m_listaProcessa;
        String m_SaftReason="";

        public ProcessaImportDocs(Context context) {
            super();
            this.mctx = context;
            m_sql = new StringBuilder();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Processando documentos", "Aguarde por favor...");
            // The reason is read on the UI thread here, before doInBackground runs.
            m_SaftReason = txtSAFT_Reason.getText().toString();

            m_listaProcessa=new StringBuilder();
            // Every row is scanned, and only checked rows with a positive QuantTransit are sent.
            // Each becomes NumRegisto, then <@>, then the quantity formatted by string_FDNumHash
            // with 4 decimals, then <§>, so the last entry also ends with <§>. A checked row whose
            // base quantity is 0 is skipped, so the list can end up empty.
            for (int i=0; i < m_lvwDocs.e_getRecordCount(); i++) {

                double QuantTransit=m_lvwDocs.e_getDoubleColumnValue(i, "QuantTransit");

                if(m_lvwDocs.e_getItemChecked(i) && QuantTransit>0){
                    //NumRegisto <@> Quantidade
                    m_listaProcessa.append(m_lvwDocs.e_getIntColumnValue(i,"NumRegisto")+"<@>");
                    m_listaProcessa.append(string_FDNumHash(QuantTransit,4)+"<§>");
                }
            }
        }

        @Override
        protected RetDiversos doInBackground(Void... params) {
            // The arguments are, in order: warehouse, target type code, an empty string, document
            // date, customer, the serialized line list and the SAFT reason.
            return new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress).WeFatLine_FaturaCli1_LancaImportDocs(m_armazem, m_TipoMovO.Codigo,"",m_data,m_cliente,m_listaProcessa.toString(),m_SaftReason
            );
        }

        @Override
        protected void onPostExecute(RetDiversos retorno) {
            super.onPostExecute(retorno);
            if(m_pgDialog!=null) m_pgDialog.e_dismiss();

            if(retorno.boolResult){
                // On success the dialog closes and drops its list reference before the listener
                // runs; on failure it stays open with the selection intact, and the first four
                // characters of the error text are stripped as in the search task.
                dismiss();

                m_lvwDocs=null;

                if(mListener!=null)
                    mListener.onSelect();

            }else{
                new EAlert(mctx).e_ShowInfoAlert("Atenção", retorno.strResult.substring(4) + ".","Ok", null);
            }
        }
    }
}
