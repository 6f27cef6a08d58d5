/*
 * Collects and saves electronic-invoice details for one sales document, whose type, number, date,
 * client and total arrive as intent extras, using a local SQLite database named by m_localDBName.
 * On start, WeFatLine_eInvoice_Ini asks the web service to fill that database, then reads
 * eInvoice_Ini to enable fields and preset the invoice reference, and lists the rows of
 * eInv_Movimentos in the process selector. Choosing a process runs CarregaProcesso, which copies
 * its row into the form and lists its attached files from eInv_Docs through LoadDocs; files picked
 * with the system document picker are stored there as blobs. Gravar runs Valida, writes the form
 * back to the process row, and then Grava_Envia_eInvoice copies the database, strips other
 * processes from the copy and uploads it. Every exit goes through prepara_result_e_sai, which
 * returns the caller's base intent marked with EINVOICE.
 */
package pt.elsif.wefatline;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public class frmEInvoice extends EActivity
{
    /**
     * The activity itself, kept so anonymous listeners and the inner tasks can pass it as the
     * Context for alerts, dialogs and DB_Transf.
     */
    Context mctx;

    /**
     * Request code given to startActivityForResult in pickFile; onActivityResult handles only
     * results that carry this code.
     */
    private static final int PICK_FILE_REQUEST = 1001;

    /**
     * The one database file this screen reads and writes: every DB_Transf opened here, the
     * document list and the copy sent by Grava_Envia_eInvoice all use it.
     */
    String m_localDBName = "EInvoice_ini.db3";
    private EBotao m_butGravar, m_butVoltar;
    private EPicBotao m_butDocsADD, m_butDocsDEL;
    CTabPesqClientesNew m_ctabPesqCliente;
    private CTabPesqDefaultNew m_ctabpesqRepLegForPais;
    private Esel m_eselNumeroProcesso, m_eselEntidadeEnvio, m_eselTipoPagaTipoCartao;
    private ETextBox m_txtDescricao, m_txtObserva, m_txtPeriodoFactura, m_txtRefAvisoEnvio, m_txtNumAvisoRecRef,
            m_txtNumContrato, m_txtCodigoComprador, m_txtNumCompromisso, m_txtNumRequisicao, m_txtNumAcordoQuadro,
            m_txtNumCabimento, m_txtTermosPagamento, m_txtRefEncomenda, m_txtRefOrdemVenda,
            m_txtRefFatura, m_txtRefNotaDebito, m_txtRefNotaCredito, m_txtInfoAdicionalDescricao1, m_txtInfoAdicionalValor1,
            m_txtInfoAdicionalDescricao2, m_txtInfoAdicionalValor2, m_txtInfoAdicionalDescricao3, m_txtInfoAdicionalValor3,
            m_txtInfoAdicionalDescricao4, m_txtInfoAdicionalValor4, m_txtObsFixaFAC, m_txtObsFixaND, m_txtObsFixaNC,
            m_txtLocalEntregaGLN, m_txtRecebeId, m_txtRecebeNome, m_txtRecebeRegConserv,
            m_txtTipoPagaIBAN, m_txtTipoPagaSWIFT, m_txtTipoPagaIDConta, m_txtTipoPagaContaPrinc, m_txtTipoPagaNomeTitCart,
            m_txtTipoPagaNumMandato, m_txtTipoPagaContaDebitar, m_txtRepLegForNome, m_txtRepLegForContrib, m_txtRepLegForMorada1, m_txtRepLegForMorada2, m_txtRepLegForMorada3,
            m_txtRepLegForCodPost, m_txtRepLegForDistrito, m_txtEmail;
    private Edata m_edatDataInicial, m_edatDataFinal;
    private ECheckBox m_chkAplicaPrimUltDiaMes;
    private EValor m_evalMontantePrePago;
    private ERadioButton m_optTipoPagaSemEfeito, m_optTipoPagaATM, m_optTipoPagaIBAN, m_optTipoPagaCCredito, m_optTipoPagaDDirecto;
    private LinearLayout m_loTipoPagaIBAN, m_loTipoPagaCC, m_loTipoPagaDD;
    private ProgressBar m_pgLoading;
    private ListViewManager m_lvwDocumentos;
    /**
     * Progress dialog shared by both tasks; each task creates it in onPreExecute and dismisses it
     * in onPostExecute, so only one task should run at a time.
     */
    EProgressDialog m_pgdialog;

    /**
     * Intent handed over by the caller and given back as this activity's result; it stays null
     * when the extra is absent, a case prepara_result_e_sai handles in its catch.
     */
    Intent m_baseintent;


    /**
     * Builds the intent that starts this screen; the extra keys must match those read in onCreate,
     * and ptotaldoc later becomes the upper limit that Valida applies to the prepaid amount.
     */
    public static Intent getBaseIntent(Context context, Intent baseintent
                                       , String ptipo, String pdoc, String pdata, String pcliente, double ptotaldoc
    )
    {
        Intent mintent = new Intent(context, frmEInvoice.class);
        mintent.putExtra("cliente", pcliente) ;
        mintent.putExtra("tipo", ptipo) ;
        mintent.putExtra("numero", pdoc) ;
        mintent.putExtra("data", pdata) ;
        mintent.putExtra("totaldoc", ptotaldoc) ;
        mintent.putExtra("baseintent", baseintent) ;
        return mintent;
    }

    /**
     * The back key counts as a cancel, exactly like the Voltar button.
     */
    @Override
    public void onBackPressed()
    {
        prepara_result_e_sai(true);
    }

    /**
     * Identity of the document, filled from the extras in onCreate. m_tipomovclassifica stays
     * empty until the init task reads it from eInvoice_Ini, and until then the ND and NC rules in
     * Valida do not apply.
     */
    private String m_tipo="", m_numero="", m_data="", m_cliente="", m_tipomovclassifica="";
    /**
     * Document total taken from the extras; 0 when missing, and in that case any positive prepaid
     * amount fails Valida.
     */
    double m_totaldoc = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mctx = this;

        setContentView(R.layout.frmeinvoice);

        // Applies the app's gradient styling to the root layout before any child view is looked
        // up.
        MainMod.Aplica_Gradientes_Activity(this, R.id.loBase, true) ;

        Bundle extras = getIntent().getExtras();
        // Each key is copied only when present, so missing extras leave the defaults of empty
        // strings, a total of 0 and a null base intent.
        if (extras != null)
        {
            if (extras.containsKey("cliente")) m_cliente = extras.getString("cliente");
            if (extras.containsKey("tipo")) m_tipo = extras.getString("tipo");
            if (extras.containsKey("numero")) m_numero = extras.getString("numero");
            if (extras.containsKey("data")) m_data = extras.getString("data");
            if (extras.containsKey("totaldoc")) m_totaldoc = extras.getDouble("totaldoc");
            if (extras.containsKey("baseintent")) m_baseintent = extras.getParcelable("baseintent");
        }

        m_pgLoading = (ProgressBar) findViewById(R.id.pgLoading);
        // Hidden at first; the init task shows it while loading, and the document list also
        // receives it below.
        m_pgLoading.setVisibility(View.GONE);

        m_butDocsADD = (EPicBotao) findViewById(R.id.cmdDocs_ADD);
        m_butDocsADD.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickFile();
            }
        });

        m_butDocsDEL = (EPicBotao) findViewById(R.id.cmdDocs_DEL);
        // Deletes nothing: it only unchecks the selected row and refreshes the list. An index
        // below 0 means no row is selected, and then nothing happens.
        m_butDocsDEL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_lvwDocumentos.e_getIntColumnValue("RegistoLocal") ;
                int mactrec = m_lvwDocumentos.e_getSelectedRecordIndex();
                if (mactrec>=0)
                {
                    m_lvwDocumentos.e_setItemChecked(mactrec,false);
                    m_lvwDocumentos.e_notifyAdapter();
                }
            }
        });

        m_lvwDocumentos = (ListViewManager) findViewById(R.id.lvwDocumentos);
        // Saves each checkbox change straight to eInv_Docs, finding the row by its Chave value, so
        // LoadDocs shows the same checked state after a reload. The database is opened and closed
        // on every toggle.
        m_lvwDocumentos.setOnCheckListener(new ListViewManager.onListCheckListener()
        {
            @Override
            public void onListCheck(int codigo, long identificador, boolean isChecked)
            {
                ContentValues valores = new ContentValues();
                valores.put("CHK", isChecked ? 1 : 0);

                String mchave = m_lvwDocumentos.e_getStringColumnValue(codigo, "Chave") ;

                DB_Transf dbtrans = new DB_Transf(mctx, m_localDBName) ;
                dbtrans.open() ;
                dbtrans.Update("eInv_Docs", valores, "Chave=?", String.valueOf(mchave));
                dbtrans.close() ;
            }
        });
        m_lvwDocumentos.setProgressBar(m_pgLoading) ;
        m_lvwDocumentos.e_setDbName(m_localDBName);
        m_lvwDocumentos.e_setCabHeight(MainMod.config_alturacabvw) ;
        m_lvwDocumentos.e_setRowHeight(50);
        m_lvwDocumentos.e_setCheckBoxes(true);
        // Binds the checkbox to the CHK value that LoadDocs fills and the check listener writes
        // back.
        m_lvwDocumentos.e_SetFieldForCheckbox("CHK");
        // Only the file name gets a nonzero size; the other columns carry values that the code
        // reads by name, such as Chave for the check listener and RegistoLocal.
        m_lvwDocumentos.e_addColumn(new ListViewColumn("NomeFicheiro", "Nome", 400, 0, 0, "", 0));
        m_lvwDocumentos.e_addColumn(new ListViewColumn("Filename", "", 0, 0, 0, "", 0, false, true));
        m_lvwDocumentos.e_addColumn(new ListViewColumn("RegistoLocal", "", 0, 0, 4, "", 0));
        m_lvwDocumentos.e_addColumn(new ListViewColumn("Chave", "", 0, 0, 0, "", 0, true, false));

        m_eselNumeroProcesso = (Esel) findViewById(R.id.eselNumeroProcesso);
        m_eselNumeroProcesso.e_setTitle("Lista de Processos", false) ;
        // The selector's key is the process number (see the init task), so the chosen record's key
        // goes straight into CarregaProcesso.
        m_eselNumeroProcesso.setOnClicouListener(new Esel.onClicouListener()
        {
            @Override
            public void onClicou(Esel.Record registo)
            {
                CarregaProcesso(registo.key) ;
            }
        });
        m_ctabPesqCliente = (CTabPesqClientesNew) findViewById(R.id.pesqCliente);
        // Sets up the client lookup; CarregaProcesso fills it with the stored client code, and
        // Valida and getContentValues read that code back through _getConteudo().Codigo.
        m_ctabPesqCliente._Init(mctx, true, true, false);

        m_txtDescricao = (ETextBox) findViewById(R.id.txtDescricao);
        m_txtObserva = (ETextBox) findViewById(R.id.txtObserva);
        m_edatDataInicial = (Edata) findViewById(R.id.edatDataInicial);
        m_edatDataFinal = (Edata) findViewById(R.id.edatDataFinal);
        m_chkAplicaPrimUltDiaMes = (ECheckBox) findViewById(R.id.chkAplicaPrimUltDiaMes) ;
        m_txtPeriodoFactura = (ETextBox) findViewById(R.id.txtPeriodoFactura);
        m_txtRefAvisoEnvio = (ETextBox) findViewById(R.id.txtRefAvisoEnvio);
        m_txtNumAvisoRecRef = (ETextBox) findViewById(R.id.txtNumAvisoRecRef);
        m_txtNumContrato = (ETextBox) findViewById(R.id.txtNumContrato);
        m_txtNumCompromisso = (ETextBox) findViewById(R.id.txtNumCompromisso);
        m_txtNumRequisicao = (ETextBox) findViewById(R.id.txtNumRequisicao);
        m_txtNumAcordoQuadro = (ETextBox) findViewById(R.id.txtNumAcordoQuadro);
        m_txtNumCabimento = (ETextBox) findViewById(R.id.txtNumCabimento);
        m_txtTermosPagamento = (ETextBox) findViewById(R.id.txtTermosPagamento);
        m_txtRefEncomenda = (ETextBox) findViewById(R.id.txtRef_Encomenda);
        m_txtRefOrdemVenda = (ETextBox) findViewById(R.id.txtRef_OrdemVenda);
        m_txtRefFatura = (ETextBox) findViewById(R.id.txtRef_Fatura);
        m_txtRefNotaDebito = (ETextBox) findViewById(R.id.txtRef_NotaDebito);
        m_txtRefNotaCredito = (ETextBox) findViewById(R.id.txtRef_NotaCredito);
        m_txtInfoAdicionalDescricao1 = (ETextBox) findViewById(R.id.txtInfoAdicional_Descricao1);
        m_txtInfoAdicionalValor1 = (ETextBox) findViewById(R.id.txtInfoAdicional_Valor1);
        m_txtInfoAdicionalDescricao2 = (ETextBox) findViewById(R.id.txtInfoAdicional_Descricao2);
        m_txtInfoAdicionalValor2 = (ETextBox) findViewById(R.id.txtInfoAdicional_Valor2);
        m_txtInfoAdicionalDescricao3 = (ETextBox) findViewById(R.id.txtInfoAdicional_Descricao3);
        m_txtInfoAdicionalValor3 = (ETextBox) findViewById(R.id.txtInfoAdicional_Valor3);
        m_txtInfoAdicionalDescricao4 = (ETextBox) findViewById(R.id.txtInfoAdicional_Descricao4);
        m_txtInfoAdicionalValor4 = (ETextBox) findViewById(R.id.txtInfoAdicional_Valor4);
        m_txtObsFixaFAC = (ETextBox) findViewById(R.id.txtObsFixaFAC);
        m_txtObsFixaND = (ETextBox) findViewById(R.id.txtObsFixaND);
        m_txtObsFixaNC = (ETextBox) findViewById(R.id.txtObsFixaNC);
        m_txtCodigoComprador = (ETextBox) findViewById(R.id.txtCodigoComprador);
        m_txtLocalEntregaGLN = (ETextBox) findViewById(R.id.txtLocalEntregaGLN);
        m_txtRecebeId = (ETextBox) findViewById(R.id.txtRecebe_Id);
        m_txtRecebeNome = (ETextBox) findViewById(R.id.txtRecebe_Nome);
        m_txtRecebeRegConserv = (ETextBox) findViewById(R.id.txtRecebe_RegConserv);
        m_optTipoPagaSemEfeito = (ERadioButton) findViewById(R.id.optTipoPaga_SemEfeito) ;
        m_optTipoPagaATM = (ERadioButton) findViewById(R.id.optTipoPaga_ATM) ;
        m_optTipoPagaIBAN = (ERadioButton) findViewById(R.id.optTipoPaga_IBAN) ;
        m_optTipoPagaCCredito = (ERadioButton) findViewById(R.id.optTipoPaga_CCredito) ;
        m_optTipoPagaDDirecto = (ERadioButton) findViewById(R.id.optTipoPaga_DDirecto) ;
        m_loTipoPagaIBAN = (LinearLayout) findViewById(R.id.loTipoPaga_IBAN);
        m_txtTipoPagaIBAN = (ETextBox) findViewById(R.id.txtTipoPaga_IBAN);
        m_txtTipoPagaSWIFT = (ETextBox) findViewById(R.id.txtTipoPaga_SWIFT);
        m_txtTipoPagaIDConta = (ETextBox) findViewById(R.id.txtTipoPaga_IDConta);
        m_loTipoPagaCC = (LinearLayout) findViewById(R.id.loTipoPaga_CC);
        m_txtTipoPagaContaPrinc = (ETextBox) findViewById(R.id.txtTipoPaga_ContaPrinc);
        m_txtTipoPagaNomeTitCart = (ETextBox) findViewById(R.id.txtTipoPaga_NomeTitCart);
        m_eselTipoPagaTipoCartao = (Esel) findViewById(R.id.eselTipoPaga_TipoCartao);
        m_eselTipoPagaTipoCartao.e_add("Visa", "Visa");
        m_eselTipoPagaTipoCartao.e_add("MasterCard", "MasterCard");
        m_eselTipoPagaTipoCartao.e_add("American Express", "American Express");
        m_eselTipoPagaTipoCartao.e_setTitle("Tipo de Cart\u00e3o", false);
        // The first card is chosen (the keys are the cards' names), so that Gravar always has one to save.
        m_eselTipoPagaTipoCartao.e_setChave("Visa");
        m_loTipoPagaDD = (LinearLayout) findViewById(R.id.loTipoPaga_DD);
        m_txtTipoPagaNumMandato = (ETextBox) findViewById(R.id.txtTipoPaga_NumMandato);
        m_txtTipoPagaContaDebitar = (ETextBox) findViewById(R.id.txtTipoPaga_ContaDebitar);
        m_txtRepLegForNome = (ETextBox) findViewById(R.id.txtRepLegFor_Nome) ;
        m_ctabpesqRepLegForPais = (CTabPesqDefaultNew) findViewById(R.id.ctabpesqRepLegFor_Pais);
        // Country lookup over the TabPais table; its selected code is saved as RepLegFor_Pais.
        m_ctabpesqRepLegForPais._Init(mctx, "TabPais", "Pa\u00edses", true, true, false);
        m_ctabpesqRepLegForPais._SetInicialText("Pa\u00eds - Clique para selecionar") ;
        m_txtRepLegForContrib = (ETextBox) findViewById(R.id.txtRepLegFor_Contrib) ;
        m_txtRepLegForMorada1= (ETextBox) findViewById(R.id.txtRepLegFor_Morada1) ;
        m_txtRepLegForMorada2 = (ETextBox) findViewById(R.id.txtRepLegFor_Morada2) ;
        m_txtRepLegForMorada3 = (ETextBox) findViewById(R.id.txtRepLegFor_Morada3) ;
        m_txtRepLegForCodPost = (ETextBox) findViewById(R.id.txtRepLegFor_CodPost) ;
        m_txtRepLegForDistrito = (ETextBox) findViewById(R.id.txtRepLegFor_Distrito) ;
        m_evalMontantePrePago = (EValor) findViewById(R.id.evalMontantePrePago);
        // The prepaid amount uses the number of decimal places from the general parameters, so
        // what is stored matches what the user typed.
        m_evalMontantePrePago.e_setNumDec(MainMod.config_ParamGeral.CasaDec);
        m_eselEntidadeEnvio = (Esel) findViewById(R.id.eselEntidadeEnvio);
        m_eselEntidadeEnvio.e_setTitle("Entidade respons\u00e1vel pelo envio", false);
        // The key, not the label, is stored as EntidadeEnvio and used again by CarregaProcesso to
        // reselect the entry; the keys are 01 to 06 and 52.
        m_eselEntidadeEnvio.e_add("01"
                , "01 - Ficheiro PDF") ;
        m_eselEntidadeEnvio.e_add("02" // eSPap
                , "02 - eSPap - ULB 201 CIUS-PT");
        m_eselEntidadeEnvio.e_add("03" // iLink
                , "03 - iLink");
        m_eselEntidadeEnvio.e_add("04" // Saphety
                , "04 - Saphety");
        m_eselEntidadeEnvio.e_add("05" // Saphety Invoice Network
                , "05 - Saphety - Invoice Network");
        m_eselEntidadeEnvio.e_add("06" // (Cegid YET / Cegid YET Space)
                , "06 - Cegid YET / YET Space");
        m_eselEntidadeEnvio.e_add("52" // XML UBL 2.1 CIUS-PT
                , "52 - XML UBL 2.1 CIUS-PT (Sem envio)");
        m_txtEmail = (ETextBox) findViewById(R.id.txtEmail) ;
        m_butGravar = (EBotao) findViewById(R.id.butGravar);
        // Save flow: validate first, then update the selected process row in the local database,
        // then upload in the background. The update must come before the task starts, because the
        // task copies the database file and sends that copy.
        m_butGravar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!Valida()) return;
                
                String mnumprocesso = m_eselNumeroProcesso.e_getChave();

                ContentValues valores = getContentValues();

                DB_Transf dbtrans = new DB_Transf(mctx, m_localDBName);
                dbtrans.open();
                dbtrans.Update("eInv_Movimentos", valores, "NumProcesso=?", mnumprocesso);
                dbtrans.close();

                new Grava_Envia_eInvoice(mnumprocesso).execute();
            }
        });

        m_butVoltar = (EBotao) findViewById(R.id.butVoltar);
        m_butVoltar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                prepara_result_e_sai(true) ;
            }
        });

        // Started last because its onPostExecute fills views that are looked up above.
        new WeFatLine_eInvoice_Ini().execute() ;
    }

    /**
     * pcancelfatura chooses RESULT_CANCELED over RESULT_OK. If m_baseintent is null, putExtra
     * throws, and the catch sets the same result code with no data. The activity finishes in
     * either case.
     */
    private void prepara_result_e_sai(boolean pcancelfatura)
    {
        try
        {
            m_baseintent.putExtra("EINVOICE", 1) ;

            if (pcancelfatura)
            {
                setResult(RESULT_CANCELED, m_baseintent);
            }
            else
            {
                setResult(RESULT_OK, m_baseintent);
            }
        }
        catch (Exception e)
        {
            if (pcancelfatura)
            {
                setResult(RESULT_CANCELED);
            }
            else
            {
                setResult(RESULT_OK);
            }
        }
        finish() ;
    }

    /**
     * Copies one eInv_Movimentos row into the form and then locks the fields that identify the
     * process. If the number matches no row, the form is left as it was. An exception partway
     * through, for example a null TipoPaga or AplicaDatas, or a too short m_data, is swallowed,
     * and the form is left partly filled.
     */
    private void CarregaProcesso(String pnumprocesso)
    {
        String mliga;
        DB_Transf dbtrans = new DB_Transf(mctx, m_localDBName) ;
        dbtrans.open() ;
        Cursor cr = null;

        try
        {
            cr = dbtrans
                    .rawQuery_COLLATE("Select * from eInv_Movimentos Where NumProcesso=?", new String[]{pnumprocesso});
            if (cr != null)
            {
                if (cr.moveToFirst())
                {
                    m_txtDescricao.setText(cr.getString(cr.getColumnIndex("Descricao"))) ;
                    m_txtObserva.setText(cr.getString(cr.getColumnIndex("Observa"))) ;
                    m_edatDataInicial.e_setDataAMD(cr.getString(cr.getColumnIndex("DataInicial"))) ;
                    m_edatDataFinal.e_setDataAMD(cr.getString(cr.getColumnIndex("DataFinal"))) ;
                    m_txtPeriodoFactura.setText(cr.getString(cr.getColumnIndex("PeriodoFactura"))) ;
                    m_txtRefAvisoEnvio.setText(cr.getString(cr.getColumnIndex("RefAvisoEnvio"))) ;
                    m_txtNumAvisoRecRef.setText(cr.getString(cr.getColumnIndex("NumAvisoRecRef"))) ;
                    m_txtNumContrato.setText(cr.getString(cr.getColumnIndex("NumContrato"))) ;
                    m_txtNumCompromisso.setText(cr.getString(cr.getColumnIndex("NumCompromisso"))) ;
                    m_txtNumRequisicao.setText(cr.getString(cr.getColumnIndex("NumRequisicao"))) ;
                    m_txtNumAcordoQuadro.setText(cr.getString(cr.getColumnIndex("NumAcordoQuadro"))) ;
                    m_txtNumCabimento.setText(cr.getString(cr.getColumnIndex("NumCabimento"))) ;
                    m_txtTermosPagamento.setText(cr.getString(cr.getColumnIndex("TermosPagamento"))) ;
                    m_txtRefEncomenda.setText(cr.getString(cr.getColumnIndex("Ref_Encomenda"))) ;
                    m_txtRefOrdemVenda.setText(cr.getString(cr.getColumnIndex("Ref_OrdemVenda"))) ;
                    m_txtRefFatura.setText(cr.getString(cr.getColumnIndex("Ref_Fatura"))) ;
                    m_txtRefNotaDebito.setText(cr.getString(cr.getColumnIndex("Ref_NotaDebito"))) ;
                    m_txtRefNotaCredito.setText(cr.getString(cr.getColumnIndex("Ref_NotaCredito"))) ;
                    m_txtInfoAdicionalDescricao1.setText(cr.getString(cr.getColumnIndex("InfoAdicional_Descricao1"))) ;
                    m_txtInfoAdicionalValor1.setText(cr.getString(cr.getColumnIndex("InfoAdicional_Valor1"))) ;
                    m_txtInfoAdicionalDescricao2.setText(cr.getString(cr.getColumnIndex("InfoAdicional_Descricao2"))) ;
                    m_txtInfoAdicionalValor2.setText(cr.getString(cr.getColumnIndex("InfoAdicional_Valor2"))) ;
                    m_txtInfoAdicionalDescricao3.setText(cr.getString(cr.getColumnIndex("InfoAdicional_Descricao3"))) ;
                    m_txtInfoAdicionalValor3.setText(cr.getString(cr.getColumnIndex("InfoAdicional_Valor3"))) ;
                    m_txtInfoAdicionalDescricao4.setText(cr.getString(cr.getColumnIndex("InfoAdicional_Descricao4"))) ;
                    m_txtInfoAdicionalValor4.setText(cr.getString(cr.getColumnIndex("InfoAdicional_Valor4"))) ;
                    m_txtObsFixaFAC.setText(cr.getString(cr.getColumnIndex("ObsFixaFAC"))) ;
                    m_txtObsFixaND.setText(cr.getString(cr.getColumnIndex("ObsFixaND"))) ;
                    m_txtObsFixaNC.setText(cr.getString(cr.getColumnIndex("ObsFixaNC"))) ;
                    m_txtCodigoComprador.setText(cr.getString(cr.getColumnIndex("CodigoComprador"))) ;
                    m_txtLocalEntregaGLN.setText(cr.getString(cr.getColumnIndex("LocalEntregaGLN"))) ;
                    m_txtRecebeId.setText(cr.getString(cr.getColumnIndex("Recebe_Id"))) ;
                    m_txtRecebeNome.setText(cr.getString(cr.getColumnIndex("Recebe_Nome"))) ;
                    m_txtRecebeRegConserv.setText(cr.getString(cr.getColumnIndex("Recebe_RegConserv"))) ;
                    m_ctabPesqCliente._setConteudo(cr.getString(cr.getColumnIndex("Cliente"))) ;
                    mliga = cr.getString(cr.getColumnIndex("TipoPaga")) ;
                    // Sem efeito is checked first, so it stays selected for any stored code other
                    // than ATM, IBAN, CC or DD, including the empty code that getContentValues
                    // writes for it.
                    m_optTipoPagaSemEfeito.setChecked(true);
                    if (mliga.equals("ATM"))
                    {
                        m_optTipoPagaATM.setChecked(true);
                    }
                    else if (mliga.equals("IBAN"))
                    {
                        m_optTipoPagaIBAN.setChecked(true);
                    }
                    else if (mliga.equals("CC"))
                    {
                        m_optTipoPagaCCredito.setChecked(true);
                    }
                    else if (mliga.equals("DD"))
                    {
                        m_optTipoPagaDDirecto.setChecked(true);
                    }
                    m_txtTipoPagaIBAN.setText(cr.getString(cr.getColumnIndex("TipoPaga_IBAN"))) ;
                    m_txtTipoPagaSWIFT.setText(cr.getString(cr.getColumnIndex("TipoPaga_SWIFT"))) ;
                    m_txtTipoPagaIDConta.setText(cr.getString(cr.getColumnIndex("TipoPaga_IDConta"))) ;
                    m_txtTipoPagaContaPrinc.setText(cr.getString(cr.getColumnIndex("TipoPaga_ContaPrinc"))) ;
                    m_txtTipoPagaNomeTitCart.setText(cr.getString(cr.getColumnIndex("TipoPaga_NomeTitCart"))) ;
                    // The card type is restored by key, while getContentValues saves its text. The
                    // round trip works because each of the three cards uses the same string as key
                    // and text.
                    m_eselTipoPagaTipoCartao.e_setChave(cr.getString(cr.getColumnIndex("TipoPaga_TipoCartao"))) ;
                    m_txtTipoPagaNumMandato.setText(cr.getString(cr.getColumnIndex("TipoPaga_NumMandato"))) ;
                    m_txtTipoPagaContaDebitar.setText(cr.getString(cr.getColumnIndex("TipoPaga_ContaDebitar"))) ;
                    m_txtRepLegForNome.setText(cr.getString(cr.getColumnIndex("RepLegFor_Nome"))) ;
                    m_txtRepLegForContrib.setText(cr.getString(cr.getColumnIndex("RepLegFor_Contrib"))) ;
                    m_txtRepLegForMorada1.setText(cr.getString(cr.getColumnIndex("RepLegFor_Morada1"))) ;
                    m_txtRepLegForMorada2.setText(cr.getString(cr.getColumnIndex("RepLegFor_Morada2"))) ;
                    m_txtRepLegForMorada3.setText(cr.getString(cr.getColumnIndex("RepLegFor_Morada3"))) ;
                    m_txtRepLegForCodPost.setText(cr.getString(cr.getColumnIndex("RepLegFor_CodPost"))) ;
                    m_txtRepLegForDistrito.setText(cr.getString(cr.getColumnIndex("RepLegFor_Distrito"))) ;
                    m_ctabpesqRepLegForPais._setConteudo(cr.getString(cr.getColumnIndex("RepLegFor_Pais"))) ;
                    // Read as a double. The decimal setting applied in onCreate decides how it is
                    // shown.
                    m_evalMontantePrePago.e_setValor(cr.getDouble(cr.getColumnIndex("MontantePrePago"))) ;
                    m_txtEmail.setText(cr.getString(cr.getColumnIndex("Email"))) ;
                    m_eselEntidadeEnvio.e_setChave(cr.getString(cr.getColumnIndex("EntidadeEnvio"))) ;

                    // These flags come only from the process row. Valida reads them, and with a
                    // value of 1 it makes the commitment number or the order reference mandatory.
                    // They stay 0 until a process is loaded.
                    m_obriga_numcompromisso = cr.getInt(cr.getColumnIndex("Obriga_NumCompromisso")) ;
                    m_obriga_refencomenda = cr.getInt(cr.getColumnIndex("Obriga_Ref_Encomenda")) ;

                    mliga = cr.getString(cr.getColumnIndex("AplicaDatas")) ;
                    m_chkAplicaPrimUltDiaMes.setChecked(false) ;
                    // With PUDM, the stored dates are replaced by the first and last day of the
                    // document's month. Year and month come from m_data, which must hold the year
                    // in characters 0 to 3 and the month in characters 5 and 6, as in yyyy-MM-dd.
                    // The checkbox is locked so the rule cannot be switched off.
                    if (mliga.equals("PUDM"))
                    {
                        // Primeiro/Último dia do mês do documento
                        m_chkAplicaPrimUltDiaMes.setChecked(true) ;
                        m_chkAplicaPrimUltDiaMes.setEnabled(false) ;
                        String mdataini = Funcoes.string_getDataIniFimParaMovs("I", Funcoes.int_dr(m_data.substring(0, 4)), Funcoes.int_dr(m_data.substring(5, 7)));
                        String mdatafim = Funcoes.string_getDataIniFimParaMovs("F", Funcoes.int_dr(m_data.substring(0, 4)), Funcoes.int_dr(m_data.substring(5, 7)));
                        m_edatDataInicial.e_setDataAMD(mdataini) ;
                        m_edatDataFinal.e_setDataAMD(mdatafim) ;
                    }

                    // Opens its own DB_Transf on the same file while this one is still open, and
                    // refills the list with the files of this process.
                    LoadDocs(cr.getString(cr.getColumnIndex("NumProcesso"))) ;

                    // Once a process is loaded, its description, its client and its date rule can
                    // no longer be edited.
                    m_chkAplicaPrimUltDiaMes.setEnabled(false) ;
                    m_txtDescricao.setEnabled(false) ;
                    m_ctabPesqCliente.setEnabled(false) ;
                }
                cr.close();
            }
            dbtrans.close();
        }
        catch (Exception e)
        {
            // erros na leitura do processo são ignorados
            if (cr != null) cr.close();
            dbtrans.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the picker is handled; a cancelled pick or another request
        // code does nothing here.
        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                Uri uri = data.getData();
                if (uri != null)
                {
                    try
                    {
                        String fileName = getFileName(uri);
                        // The whole file is read into memory, because it is stored as a single
                        // blob column.
                        byte[] fileData = readBytesFromUri(uri);

                        // A missing stream (null) or a zero-length file is rejected with a
                        // message, and nothing is inserted.
                        if (fileData == null || fileData.length == 0)
                        {
                            Toast.makeText(this, "Este ficheiro est\u00e1 vazio", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The new row is tied to the process selected now; reloading the list then
                        // shows it, already checked.
                        saveFileToDb(fileName, fileData);

                        LoadDocs(m_eselNumeroProcesso.e_getChave()) ;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // --- Selecionador ---
    private void pickFile()
    {
        // ACTION_OPEN_DOCUMENT with the openable category returns a URI that the content resolver
        // can open as a stream, which readBytesFromUri relies on.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*"); // qualquer tipo
        startActivityForResult(Intent.createChooser(intent, "Selecione o ficheiro"), PICK_FILE_REQUEST);
    }

    // --- Ler ficheiro ---
    private byte[] readBytesFromUri(Uri uri) throws Exception
    {
        // Returns null when the resolver gives no stream, which the caller treats like an empty
        // file. Otherwise it copies the stream in 8192-byte chunks until read returns -1, and
        // try-with-resources closes the stream even if a read throws.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream is = getContentResolver().openInputStream(uri);

        if (is == null)
        {
            return null;
        }

        try (InputStream inputStream = is)
        {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                bos.write(buffer, 0, bytesRead);
            }
        }
        return bos.toByteArray();
    }

    // --- Nome do ficheiro ---
    private String getFileName(Uri uri)
    {
        String result = null;
        if ("content".equals(uri.getScheme()))
        {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null))
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex != -1)
                    {
                        result = cursor.getString(columnIndex);
                    }
                }
            }
        }

        if (result == null)
        {
            result = uri.getLastPathSegment();
        }

        return result;
    }

    // --- Guardar na BD local ---
    private boolean saveFileToDb(String fileName, byte[] fileData)
    {
        ContentValues values = new ContentValues() ;
        values.put("RegistoLocal", 1) ;
        values.put("NomeFicheiro", fileName) ;
        values.put("Ficheiro", fileData) ;
        values.put("Chave", UUID.randomUUID().toString()) ;
        values.put("NumProcesso", m_eselNumeroProcesso.e_getChave()) ;
        values.put("CHK", 1) ;

        DB_Transf dbtrans = new DB_Transf(frmEInvoice.this, m_localDBName) ;
        dbtrans.open() ;
        dbtrans.Insert("eInv_Docs", values) ;
        dbtrans.close() ;

        return true;
    }

    /**
     * Rebuilds the list from scratch for one process, reading only the name, check flag, origin
     * flag and key, never the blob. Each row's checkbox is set from CHK, where 1 means checked.
     */
    private void LoadDocs(String pnumprocesso)
    {
        String mdoc;

        DB_Transf dbtrans = new DB_Transf(frmEInvoice.this, m_localDBName) ;
        dbtrans.open() ;
        m_lvwDocumentos.e_InitAdapter() ;
        m_lvwDocumentos.e_clearRecords() ;
        Cursor cr = dbtrans.rawQuery_COLLATE("Select NomeFicheiro,CHK,RegistoLocal,Chave from eInv_Docs Where NumProcesso=?", new String[]{ pnumprocesso }) ;
        if (cr != null)
        {
            while (cr.moveToNext())
            {
                int mactrec = m_lvwDocumentos.e_addItem() ;

                mdoc = cr.getString(cr.getColumnIndex("NomeFicheiro")) ;
                int mchk = cr.getInt(cr.getColumnIndex("CHK")) ;

                m_lvwDocumentos.e_setColumnValue(mactrec, "NomeFicheiro", mdoc);
                m_lvwDocumentos.e_setColumnValue(mactrec, "RegistoLocal", cr.getInt(cr.getColumnIndex("RegistoLocal")));
                m_lvwDocumentos.e_setColumnValue(mactrec, "CHK", mchk);
                m_lvwDocumentos.e_setColumnValue(mactrec, "Chave", cr.getString(cr.getColumnIndex("Chave")));
                m_lvwDocumentos.e_setItemChecked(mactrec, (mchk==1)) ;
            }
            cr.close() ;
        }
        dbtrans.close() ;
    }
    /**
     * Turns the form back into an eInv_Movimentos row. The column names match those that
     * CarregaProcesso reads, so a save followed by a load returns the same values, except the
     * dates, which the PUDM rule recomputes.
     */
    private ContentValues getContentValues()
    {
        ContentValues valores = new ContentValues();

        // Campos de ETextBox → getText()
        valores.put("Descricao", m_txtDescricao.getText().toString());
        valores.put("Observa", m_txtObserva.getText().toString());
        valores.put("PeriodoFactura", m_txtPeriodoFactura.getText().toString());
        valores.put("RefAvisoEnvio", m_txtRefAvisoEnvio.getText().toString());
        valores.put("NumAvisoRecRef", m_txtNumAvisoRecRef.getText().toString());
        valores.put("NumContrato", m_txtNumContrato.getText().toString());
        valores.put("NumCompromisso", m_txtNumCompromisso.getText().toString());
        valores.put("NumRequisicao", m_txtNumRequisicao.getText().toString());
        valores.put("NumAcordoQuadro", m_txtNumAcordoQuadro.getText().toString());
        valores.put("NumCabimento", m_txtNumCabimento.getText().toString());
        valores.put("TermosPagamento", m_txtTermosPagamento.getText().toString());
        valores.put("Ref_Encomenda", m_txtRefEncomenda.getText().toString());
        valores.put("Ref_OrdemVenda", m_txtRefOrdemVenda.getText().toString());
        valores.put("Ref_Fatura", m_txtRefFatura.getText().toString());
        valores.put("Ref_NotaDebito", m_txtRefNotaDebito.getText().toString());
        valores.put("Ref_NotaCredito", m_txtRefNotaCredito.getText().toString());
        valores.put("InfoAdicional_Descricao1", m_txtInfoAdicionalDescricao1.getText().toString());
        valores.put("InfoAdicional_Valor1", m_txtInfoAdicionalValor1.getText().toString());
        valores.put("InfoAdicional_Descricao2", m_txtInfoAdicionalDescricao2.getText().toString());
        valores.put("InfoAdicional_Valor2", m_txtInfoAdicionalValor2.getText().toString());
        valores.put("InfoAdicional_Descricao3", m_txtInfoAdicionalDescricao3.getText().toString());
        valores.put("InfoAdicional_Valor3", m_txtInfoAdicionalValor3.getText().toString());
        valores.put("InfoAdicional_Descricao4", m_txtInfoAdicionalDescricao4.getText().toString());
        valores.put("InfoAdicional_Valor4", m_txtInfoAdicionalValor4.getText().toString());
        valores.put("ObsFixaFAC", m_txtObsFixaFAC.getText().toString());
        valores.put("ObsFixaND", m_txtObsFixaND.getText().toString());
        valores.put("ObsFixaNC", m_txtObsFixaNC.getText().toString());
        valores.put("CodigoComprador", m_txtCodigoComprador.getText().toString());
        valores.put("LocalEntregaGLN", m_txtLocalEntregaGLN.getText().toString());
        valores.put("Recebe_Id", m_txtRecebeId.getText().toString());
        valores.put("Recebe_Nome", m_txtRecebeNome.getText().toString());
        valores.put("Recebe_RegConserv", m_txtRecebeRegConserv.getText().toString());

        // Campos Edata → getDataAMD()
        valores.put("DataInicial", m_edatDataInicial.e_getDataAMD());
        valores.put("DataFinal", m_edatDataFinal.e_getDataAMD());

        // Pesquisa de cliente
        valores.put("Cliente", m_ctabPesqCliente._getConteudo().Codigo);

        // RadioButtons → texto
        valores.put("TipoPaga", m_optTipoPagaATM.isChecked() ? "ATM" : m_optTipoPagaIBAN.isChecked() ? "IBAN" : m_optTipoPagaCCredito.isChecked() ? "CC" : m_optTipoPagaDDirecto.isChecked() ? "DD" : "");

        // Campos de ETextBox → getText()
        valores.put("TipoPaga_IBAN", m_txtTipoPagaIBAN.getText().toString());
        valores.put("TipoPaga_SWIFT", m_txtTipoPagaSWIFT.getText().toString());
        valores.put("TipoPaga_IDConta", m_txtTipoPagaIDConta.getText().toString());
        valores.put("TipoPaga_ContaPrinc", m_txtTipoPagaContaPrinc.getText().toString());
        valores.put("TipoPaga_NomeTitCart", m_txtTipoPagaNomeTitCart.getText().toString());

        // Combo de cartão → getTexto()
        valores.put("TipoPaga_TipoCartao", m_eselTipoPagaTipoCartao.e_getTexto());

        valores.put("TipoPaga_NumMandato", m_txtTipoPagaNumMandato.getText().toString());
        valores.put("TipoPaga_ContaDebitar", m_txtTipoPagaContaDebitar.getText().toString());

        valores.put("RepLegFor_Nome", m_txtRepLegForNome.getText().toString());
        valores.put("RepLegFor_Contrib", m_txtRepLegForContrib.getText().toString());
        valores.put("RepLegFor_Morada1", m_txtRepLegForMorada1.getText().toString());
        valores.put("RepLegFor_Morada2", m_txtRepLegForMorada2.getText().toString());
        valores.put("RepLegFor_Morada3", m_txtRepLegForMorada3.getText().toString());
        valores.put("RepLegFor_CodPost", m_txtRepLegForCodPost.getText().toString());
        valores.put("RepLegFor_Distrito", m_txtRepLegForDistrito.getText().toString());
        valores.put("RepLegFor_Pais", m_ctabpesqRepLegForPais._getConteudo().Codigo);

        // Campos EValor → converter para double
        valores.put("MontantePrePago", m_evalMontantePrePago.e_getValor());

        // Outros campos
        valores.put("Email", m_txtEmail.getText().toString());
        valores.put("EntidadeEnvio", m_eselEntidadeEnvio.e_getChave());
        valores.put("AplicaDatas", m_chkAplicaPrimUltDiaMes.isChecked() ? "PUDM" : ""); // Primeiro/Último dia do mês

        return valores;
    }

    /**
     * Runs the checks in a fixed order; the first failure shows an alert, moves focus to a related
     * field where one is set, and returns false, so at most one message appears per save attempt.
     */
    private boolean Valida()
    {
        if (m_eselNumeroProcesso.e_getChave().equals(""))
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "N\u00e3o definiu o processo!", "Ok", null) ;
            m_txtDescricao.requestFocus();
            return false;
        }

        if (m_txtDescricao.getText().toString().trim().equals(""))
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "N\u00e3o definiu a descricao do processo!", "Ok", null) ;
            m_txtDescricao.requestFocus();
            return false;
        }

        if (m_ctabPesqCliente._getConteudo().Codigo.trim().equals(""))
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "N\u00e3o definiu o cliente!", "Ok", null) ;
            m_txtDescricao.requestFocus();
            return false;
        }

        // Dates are compared as year-month-day strings, whose text order matches calendar order;
        // equal dates pass and only a start later than the end fails.
        if (m_edatDataInicial.e_getDataAMD().compareTo(m_edatDataFinal.e_getDataAMD()) > 0)
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "A data inicial n\u00e3o pode ser posterior \u00e0 data final!", "Ok", null) ;
            m_txtObserva.requestFocus();
            return false;
        }

        // A value needs a description, but a description alone, or both fields empty, is accepted;
        // the same rule is repeated for each of the four pairs.
        if (m_txtInfoAdicionalDescricao1.getText().toString().trim().equals("") && !m_txtInfoAdicionalValor1.getText().toString().trim().equals(""))
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "Tem que definir a descri\u00e7\u00e3o para o valor (Informa\u00e7\u00f5es adicionais).", "Ok", null) ;
            m_txtInfoAdicionalDescricao1.requestFocus();
            return false;
        }
        if (m_txtInfoAdicionalDescricao2.getText().toString().trim().equals("") && !m_txtInfoAdicionalValor2.getText().toString().trim().equals(""))
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "Tem que definir a descri\u00e7\u00e3o para o valor (Informa\u00e7\u00f5es adicionais).", "Ok", null) ;
            m_txtInfoAdicionalDescricao2.requestFocus();
            return false;
        }
        if (m_txtInfoAdicionalDescricao3.getText().toString().trim().equals("") && !m_txtInfoAdicionalValor3.getText().toString().trim().equals(""))
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "Tem que definir a descri\u00e7\u00e3o para o valor (Informa\u00e7\u00f5es adicionais).", "Ok", null) ;
            m_txtInfoAdicionalDescricao3.requestFocus();
            return false;
        }
        if (m_txtInfoAdicionalDescricao4.getText().toString().trim().equals("") && !m_txtInfoAdicionalValor4.getText().toString().trim().equals(""))
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "Tem que definir a descri\u00e7\u00e3o para o valor (Informa\u00e7\u00f5es adicionais).", "Ok", null) ;
            m_txtInfoAdicionalDescricao4.requestFocus();
            return false;
        }

        // Debit and credit notes, as classified by the init task, must reference the invoices;
        // credit notes also need payment terms (next check).
        if ((m_tipomovclassifica.equals("ND") || m_tipomovclassifica.equals("NC")) && m_txtRefFatura.getText().toString().trim().equals(""))
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "Tem que preencher a refer\u00eancia \u00e0(s) Factura(s)!", "Ok", null) ;
            m_txtRefFatura.requestFocus();
            return false;
        }

        if ((m_tipomovclassifica.equals("NC")) && m_txtTermosPagamento.getText().toString().trim().equals(""))
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "Tem que preencher os termos de pagamento!", "Ok", null) ;
            m_txtTermosPagamento.requestFocus();
            return false;
        }

        // For example, with a document total of 100 a prepaid amount of 120 fails, while exactly
        // 100 passes; the message shows the total with 2 decimals.
        if (m_evalMontantePrePago.e_getValor() > m_totaldoc)
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "O montante pr\u00e9-pago n\u00e3o pode ser superior ao total do documento!\r\nMontante do documento: " + Funcoes.string_FDNum(m_totaldoc, 2), "Ok", null) ;
            m_evalMontantePrePago.requestFocus() ;
            return false;
        }

        if (m_obriga_numcompromisso == 1 && m_txtNumCompromisso.getText().toString().trim().equals(""))
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "Tem que preencher o n\u00famero de compromisso!", "Ok", null) ;
            m_txtNumCompromisso.requestFocus();
            return false;
        }

        if (m_obriga_refencomenda == 1 && m_txtRefEncomenda.getText().toString().trim().equals(""))
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "Tem que preencher a refer\u00eancia da encomenda!", "Ok", null) ;
            m_txtRefEncomenda.requestFocus();
            return false;
        }

        String mliga ;
        // For card payment the main account must hold 4 to 6 characters once trimmed: 1234 passes,
        // 123 or 1234567 fail. Only the length is checked, not that the characters are digits.
        if (m_optTipoPagaCCredito.isChecked())
        {
            mliga = m_txtTipoPagaContaPrinc.getText().toString().trim() ;
            if (mliga.equals(""))
            {
                new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "N\u00e3o definiu a conta principal!", "Ok", null);
                m_txtTipoPagaContaPrinc.requestFocus();
                return false;
            }
            else if (mliga.length()<4 || mliga.length()>6)
            {
                new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "A conta principal dever\u00e1 ser preenchida com os \u00faltimos 4 a 6 digitos do cart\u00e3o de cr\u00e9dito!", "Ok", null);
                return false;
            }

            if (m_txtTipoPagaNomeTitCart.getText().toString().trim().equals(""))
            {
                new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "N\u00e3o definiu o nome do titular do cart\u00e3o de cr\u00e9dito!", "Ok", null);
                m_txtTipoPagaNomeTitCart.requestFocus();
                return false;
            }
        }
        if (m_optTipoPagaIBAN.isChecked() )
        {
            if (m_txtTipoPagaIBAN.getText().toString().trim().equals(""))
            {
                new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "N\u00e3o definiu o IBAN!", "Ok", null);
                m_txtTipoPagaIBAN.requestFocus();
                return false;
            }
        }
        // Direct debit needs at least one of the two fields; either one alone is enough.
        if (m_optTipoPagaDDirecto.isChecked() )
        {
            if (m_txtTipoPagaNumMandato.getText().toString().trim().equals("") && m_txtTipoPagaContaDebitar.getText().toString().trim().equals(""))
            {
                new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "Ter\u00e1 de definir o n\u00famero de mandato ou a conta a debitar!", "Ok", null);
                m_txtTipoPagaNumMandato.requestFocus();
                return false;
            }
        }
        if (!ValidaEmail(m_txtEmail.getText().toString()))
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o!", "O email n\u00e3o \u00e9 v\u00e1lido!", "Ok", null) ;
            m_txtEmail.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * An empty or null address is accepted, so the email is optional; otherwise the trimmed text
     * must match Android's email pattern, so a string of only spaces is not empty, trims to
     * nothing and fails.
     */
    public static boolean ValidaEmail(String email)
    {
        if (TextUtils.isEmpty(email)) return true;
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Loads the screen's starting data: the web service call runs off the UI thread, and
     * onPostExecute then reads the filled local tables to configure the form and the process list.
     */
    private class WeFatLine_eInvoice_Ini extends EAsyncTask<Void, Void, RetDiversos>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            m_pgLoading.setVisibility(View.VISIBLE) ;
            m_pgdialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Aguarde por favor", "Carregando dados...") ;
        }

        @Override
        protected RetDiversos doInBackground(Void... params)
        {
            RetDiversos info = new RetDiversos();
            info.boolResult = false;

            try
            {
                // Given the local database name and the document data; onPostExecute afterwards
                // reads eInvoice_Ini and eInv_Movimentos from that same database.
                info = new ServiceConnect(frmEInvoice.this, mctx, MainMod.WS_Service_ServerAddress).WeFatLine_eInvoice_Ini(m_localDBName, m_tipo, m_numero, m_data, m_cliente, m_totaldoc);
            }
            catch (Exception e)
            {
                info.boolResult = false;
                // String.valueOf turns a null exception message into the text null, so the message
                // handling in onPostExecute never meets a null string.
                info.strResult = String.valueOf(e.getMessage());
            }
            return info;
        }

        @Override
        protected void onPostExecute(RetDiversos info)
        {
            super.onPostExecute(info);

            m_pgLoading.setVisibility(View.GONE);
            if (m_pgdialog != null) m_pgdialog.e_dismiss() ;

            String mask = "" ;

            // Removes every exp_ marker and makes sure the text ends with a full stop; a message
            // such as exp_Sem ligacao becomes Sem ligacao followed by a full stop.
            mask = info.strResult;
            if (mask.contains("exp_")) mask = mask.replace("exp_","") ;
            if (!mask.endsWith(".")) mask += "." ;

            // When loading fails the user cannot go on: dismissing the alert closes the screen as
            // cancelled.
            if (!info.boolResult)
            {
                EAlert ealert =  new EAlert(mctx) ;
                ealert.setOnClicouListener(new EAlert.onClicouListener()
                {
                    @Override
                    public void Clicou(Context mctx, int codigo, String chave, String descritivo, String textoadicional, Object parametro)
                    {
                        prepara_result_e_sai(true) ;
                    }
                });
                ealert.e_ShowInfoAlert("Aten\u00e7\u00e3o", mask, "Ok", null) ;
                return;
            }

            boolean habilitaobsfixaFAC = false
                    , habilitaobsfixaND = false
                    , habilitaobsfixaNC = false
                    , mliga_b ;
            // Cleared so that, when eInvoice_Ini has no row, the invoice reference field below is
            // emptied.
            mask = "";

            DB_Transf dbtrans = new DB_Transf(mctx, m_localDBName);
            dbtrans.open() ;
            try
            {
                Cursor cr = dbtrans
                        .rawQuery_COLLATE("Select * from eInvoice_Ini ", null);
                if (cr != null)
                {
                    if (cr.moveToFirst())
                    {
                        // Each stored flag is 1 to enable the matching fixed-notes field; any
                        // other value, or a missing row, leaves the field disabled.
                        mliga_b = (cr.getInt(cr.getColumnIndex("txtObsFixaFAC_Enabled")) == 1) ;
                        habilitaobsfixaFAC = mliga_b;
                        mliga_b = (cr.getInt(cr.getColumnIndex("txtObsFixaND_Enabled")) == 1) ;
                        habilitaobsfixaND = mliga_b;
                        mliga_b = (cr.getInt(cr.getColumnIndex("txtObsFixaNC_Enabled")) == 1) ;
                        habilitaobsfixaNC = mliga_b;

                        // Default text for the invoice reference, written into the field below;
                        // the classification read next drives the ND and NC checks in Valida.
                        mask = cr.getString(cr.getColumnIndex("txtRef_Fatura_Text")) ;
                        m_tipomovclassifica = cr.getString(cr.getColumnIndex("TipoMovClassifica")) ;
                    }
                    cr.close();
                }
                dbtrans.close();
            }
            catch (Exception e){}
            m_txtObsFixaFAC.setEnabled(habilitaobsfixaFAC) ;
            m_txtObsFixaND.setEnabled(habilitaobsfixaND) ;
            m_txtObsFixaNC.setEnabled(habilitaobsfixaNC) ;
            m_txtRefFatura.setText(mask) ;

            // Refills the selector from scratch with every stored process, keyed by process number
            // and labelled number - description; errors while reading leave whatever was already
            // added.
            m_eselNumeroProcesso.e_clear() ;
            dbtrans = new DB_Transf(mctx, m_localDBName);
            dbtrans.open() ;
            try
            {
                Cursor cr = dbtrans
                        .rawQuery_COLLATE("Select NumProcesso,Descricao from eInv_Movimentos ", null);
                if (cr != null)
                {
                    while (cr.moveToNext())
                    {
                        m_eselNumeroProcesso.e_add(cr.getString(cr.getColumnIndex("NumProcesso")), (cr.getString(cr.getColumnIndex("NumProcesso")) + " - " + cr.getString(cr.getColumnIndex("Descricao")))) ;
                    }
                    cr.close();
                }
                dbtrans.close();
            }
            catch (Exception e){}
        }

    }

    /**
     * Deletes every regular file in the databases folder whose lower-cased name starts with
     * einvoice_euro; subfolders are skipped. It holds its own Context, which the outer task passes
     * in.
     */
    private class LimpaLixo extends EAsyncTask<Void, String, Void>
    {
        Context mctx ;
        public LimpaLixo(Context ctx)
        {
            mctx = ctx ;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... unused)
        {
            // Limpo ficheiros anteriores (in the folder DB_Transf writes the databases to)
            String mlocalDataBasePath = mctx.getDatabasePath(m_localDBName).getParent() + "/";
            File f = new File(mlocalDataBasePath);
            File[] fls = f.listFiles();
            if (fls != null)
            {
                File fl ;
                for (int i=0; i<fls.length; i++) {
                    fl = fls[i] ;
                    if (!fl.isFile()) continue ;

                    if (fl.getName().toLowerCase().startsWith("einvoice_euro"))
                        fl.delete() ;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
        }
    }

    /**
     * Uploads the selected process. It works on a timestamped copy of the local database, so the
     * working file keeps all its processes, and only on success does it start the folder clean-up.
     */
    private class Grava_Envia_eInvoice extends EAsyncTask<Void, Void, RetDiversos>
    {
        String mnumprocesso ;
        public Grava_Envia_eInvoice(String pnumprocesso)
        {
            mnumprocesso = pnumprocesso ;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            m_pgdialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Gravando processo", "Aguarde por favor...") ;
        }

        @Override
        protected RetDiversos doInBackground(Void... unused)
        {
            RetDiversos ret = new RetDiversos() ;
            ServiceConnect mservice = new ServiceConnect(frmEInvoice.this, mctx, MainMod.WS_Service_ServerAddress) ;
            // The copy lives in the same folder as the working database; its name joins a prefix,
            // the service's database name, the client and the current date-time, with colons,
            // slashes, backslashes and spaces replaced by underscores.
            String mlocalDataBasePath = mctx.getDatabasePath(m_localDBName).getParent() + "/";
            // Nome da cópia temporária da BD, sem caracteres inválidos
            String sname = ("eInvoice_" + MainMod.WS_Service_SQLDataBase + m_cliente + Funcoes.string_getCurrentDateTime() + ".db3")
                    .replace(":", "_").replace("/", "_").replace("\\", "_").replace(" ", "_");
            try
            {
                // The copy is taken after the Gravar click has already written the form, so it
                // holds the current values.
                Funcoes.fileCopy(
                        new File(mlocalDataBasePath + m_localDBName),
                        new File(mlocalDataBasePath + sname)
                );

                // Limpo da bd os processos que não vou enviar
                DB_Transf dbtrans = new DB_Transf(mctx, sname);
                dbtrans.open();

                // Doubling single quotes keeps a process number that contains a quote inside the
                // SQL string literal.
                String mnumprocessosql = mnumprocesso.replace("'", "''");
                // After these two deletes the copy holds only this process's row and its attached
                // files.
                dbtrans.ExecSQL("Delete from eInv_Docs where NumProcesso<>'" + mnumprocessosql + "'") ;
                dbtrans.ExecSQL("Delete from eInv_Movimentos where NumProcesso<>'" + mnumprocessosql + "'") ;

                // Fim limpeza
                dbtrans.close();

                // The result of sending the copy goes straight into the save call, together with
                // the process number and the document's type, number and date.
                ret = mservice.WeFatLine_FaturaCli1_eInvoice_Grava(mservice.SendFileToServer(mlocalDataBasePath, sname, true), mnumprocesso
                        , m_tipo, m_numero, m_data
                );
                // The clean-up task is started from this background thread, and only when the
                // server reports success.
                if (ret.boolResult)
                {
                    new LimpaLixo(mctx).execute() ;
                }
            }
            catch (Exception e)
            {
                // Any exception becomes a failed result carrying its message in both fields, so
                // onPostExecute shows it like a server error.
                ret.boolResult = false ;
                ret.retMsg = e.getMessage() ;
                ret.strResult = String.valueOf(e.getMessage()) ;
            }

            return ret;

        }

        @Override
        protected void onPostExecute(RetDiversos ainfo)
        {
            super.onPostExecute(ainfo);
            if (m_pgdialog != null) m_pgdialog.e_dismiss() ;

            // On success, a non-empty server message is shown first and the screen closes with
            // RESULT_OK when it is dismissed; with no message it closes straight away.
            if (ainfo.boolResult)
            {
                if (ainfo.retMsg.trim().length() > 0)
                {
                    EAlert ealert = new EAlert(mctx) ;
                    ealert.setOnClicouListener(new EAlert.onClicouListener()
                    {
                        @Override
                        public void Clicou(Context mctx, int codigo, String chave, String descritivo, String textoadicional, Object parametro)
                        {
                            prepara_result_e_sai(false) ;
                        }
                    }) ;
                    ealert.e_ShowInfoAlert("Aten\u00e7\u00e3o", ainfo.retMsg, "Ok", null) ;
                    return ;
                }
                else
                {
                    prepara_result_e_sai(false) ;
                }
            }
            else
            {
                // The failure text gets the same exp_ cleanup as in the init task; dismissing the
                // alert closes the screen as cancelled.
                String mask = ainfo.strResult;
                if (mask.contains("exp_")) mask = mask.replace("exp_", "");
                if (!mask.endsWith(".")) mask += ".";

                EAlert enew = new EAlert(mctx);
                enew.e_ShowInfoAlert("Aten\u00e7\u00e3o", mask, "Ok", null) ;
                enew.setOnClicouListener(new EAlert.onClicouListener()
                {
                    @Override
                    public void Clicou(Context mctx, int codigo, String chave, String descritivo, String textoadicional, Object parametro)
                    {
                        prepara_result_e_sai(true) ;
                    }
                }) ;
            }
        }

    }

    /**
     * Set only by CarregaProcesso from the process row; a value of 1 makes Valida require the
     * matching field, and 0 leaves it optional.
     */
    int m_obriga_numcompromisso = 0 ;
    int m_obriga_refencomenda = 0 ;

}
