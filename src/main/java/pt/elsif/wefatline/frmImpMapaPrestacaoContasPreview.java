/*
 * Shows an on-screen preview of a cash-accounting summary held in a serialized CPrestacaoContas
 * object, and lets the user print it over Bluetooth or send it as a PDF. A caller builds the
 * launch Intent with GetBaseIntent, and onCreate reads the same keys back into fields. onCreate
 * then fills the filter labels, builds a five-column list and calls LoadPrestacaoContas, which
 * writes every section as rows. The print button checks access, Imprime0 chooses the output, and
 * Imprime1 carries it out using the fields read at creation.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpMapaPrestacaoContasPreview extends EActivity {

    TextView m_txtDataIni;
    TextView m_txtDataFim;
    TextView m_txtGrupo;
    TextView m_txtFamilia;
    TextView m_txtSubfamilia;
    ListViewManager m_lvwTabela;
    EBotao butImprimir;
    EBotao butFechar;
    Context m_ctx;
    EProgressDialog m_pgDialog;

    /**
     * Filter codes and dates start empty and stay so when their extra is absent; a blank code
     * makes onCreate show the "all" label instead of code and description.
     */
    String m_grupo = "";
    String m_fam = "";
    String m_subfam = "";
    String m_dataini = "";
    String m_datafim = "";

    String m_grupodesc = "";
    String m_famdesc = "";
    String m_subfamdesc = "";
    /**
     * LoadPrestacaoContas iterates this object's collections, so it must arrive in the "cpc"
     * extra; without it the field stays null when loading starts.
     */
    CPrestacaoContas  m_cpc;
    /**
     * Passed to ImprimeDocs as the database for the Bluetooth print.
     */
    private String mDb3Name = "";
    /**
     * Sent as-is on the PDF path; nothing on this screen creates the file.
     */
    private String mPdfFileName = "";
    /**
     * Not used by the preview itself; it is only passed through to ImprimeDocs.
     */
    private boolean mSoDocsUtil = false;

	/**
	 * Packs every argument into a Bundle under fixed keys that onCreate reads back, so renaming a
	 * key on one side only leaves the matching field at its default. The cpc value travels through
	 * Java serialization, so its nested totals must serialize too.
	 */
	public static Intent GetBaseIntent(Context ctx, pt.elsif.wefatline.CPrestacaoContas cpc,
                                       String db3Name, String dataini, String datafim,
                                       String grupo, String grupodesc, String fam, String famdesc,
                                       String subfam, String subfamdesc, String pdfFileName, boolean soDocsUtil) {
		Intent intent = new Intent(ctx, frmImpMapaPrestacaoContasPreview.class);
        Bundle b = new Bundle();
		b.putString("dataini", dataini);
        b.putString("datafim", datafim);
        b.putString("grupo", grupo);
        b.putString("grupodesc", grupodesc);
        b.putString("fam", fam);
        b.putString("famdesc", famdesc);
        b.putString("subfam", subfam);
        b.putString("subfamdesc", subfamdesc);
        b.putSerializable("cpc",cpc);
        b.putString("db3name",db3Name);
        b.putString("pdffilename",pdfFileName);
        b.putBoolean("sodocsutil", soDocsUtil);

        intent.putExtras(b);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		
		// Keeps the activity itself as the context so the listeners and Imprime1 can cast it back
		// to Activity.
		m_ctx = this;
		setTitle("Prestação de Contas");
		setContentView(R.layout.frm_imp_mapaprestacaocontas_preview);
        MainMod.Aplica_Gradientes_Activity(frmImpMapaPrestacaoContasPreview.this, R.id.base_rellayout, true);

		Bundle extras = getIntent().getExtras();
		// Each key is tested before it is read, so a missing extra leaves the field's initial
		// value in place.
		if (extras != null) {
            if (extras.containsKey("grupo")) {
                m_grupo = extras.getString("grupo");
            }

            if (extras.containsKey("grupodesc")) {
                m_grupodesc = extras.getString("grupodesc");
            }

            if (extras.containsKey("fam")) {
                m_fam = extras.getString("fam");
            }

            if (extras.containsKey("famdesc")) {
                m_famdesc = extras.getString("famdesc");
            }

            if (extras.containsKey("subfam")) {
                m_subfam = extras.getString("subfam");
            }

            if (extras.containsKey("subfamdesc")) {
                m_subfamdesc = extras.getString("subfamdesc");
            }

            if (extras.containsKey("dataini")) {
                m_dataini = extras.getString("dataini");
            }

            if (extras.containsKey("datafim")) {
                m_datafim = extras.getString("datafim");
            }

			if (extras.containsKey("cpc")) {
				m_cpc = (pt.elsif.wefatline.CPrestacaoContas) extras.getSerializable("cpc");
			}
            if (extras.containsKey("db3name")) {
                mDb3Name = extras.getString("db3name");
            }
            if (extras.containsKey("pdffilename")) {
                mPdfFileName = extras.getString("pdffilename");
            }
            if (extras.containsKey("sodocsutil")) {
                mSoDocsUtil = extras.getBoolean("sodocsutil");
            }
		}

		// Label da Data
		m_txtDataIni = (TextView)findViewById(R.id.txtDataIni);
		// Only the displayed text is converted; the raw m_dataini and m_datafim strings are kept
		// for printing.
		m_txtDataIni.setText(Funcoes.string_gData(m_dataini));
		
		m_txtDataFim = (TextView)findViewById(R.id.txtDataFim);
		m_txtDataFim.setText(Funcoes.string_gData(m_datafim));


        m_txtGrupo = (TextView)findViewById(R.id.txtGrupo);
        if (m_grupo.trim().length()>0) {
            m_txtGrupo.setText(m_grupo + " - " + m_grupodesc);
        } else {
            m_txtGrupo.setText("Todos os Grupos");
        }
        m_txtFamilia = (TextView)findViewById(R.id.txtFamilia);
        if (m_fam.trim().length()>0) {
            m_txtFamilia.setText(m_fam + " - " + m_famdesc);
        } else {
            m_txtFamilia.setText("Todas as Famílias");
        }
        m_txtSubfamilia = (TextView)findViewById(R.id.txtSubFamilia);
        if (m_subfam.trim().length()>0) {
            m_txtSubfamilia.setText(m_subfam + " - " + m_subfamdesc);
        } else {
            m_txtSubfamilia.setText("Todas as Subfamílias");
        }

        // Botão Imprimir
		butImprimir = (EBotao)findViewById(R.id.butImprimir);
		butImprimir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {


                // Access is checked on every click; a denied user gets an alert and nothing is
                // printed.
                boolean tmpAcessoImprime = MainMod.CheckAcesso("frmPrestCont", "Prestação de Contas", "butImprimir");
                if (!tmpAcessoImprime) {
                    new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
                    return;
                } else {
                    // Imprime
                    frmImpMapaPrestacaoContasPreview.this.Imprime0();
                }
			}
		});

        // Botão Fechar
		butFechar = (EBotao)findViewById(R.id.butFechar);
		butFechar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		
	    // ListView Tabela
		m_lvwTabela = (ListViewManager)findViewById(R.id.lvwTabela);
		// The list header is hidden because LoadPrestacaoContas writes its own caption row for
		// each section, with different captions over the same columns.
		m_lvwTabela.e_ShowHideCab(false);
		m_lvwTabela.e_setRowHeight(50);
		m_lvwTabela.e_setCabHeight(MainMod.config_alturacabvw);
		m_lvwTabela.e_setPermanentSelector(false);
		
		ListViewColumn lvwcol;
		
		//Col1 - Descrição
		lvwcol = new ListViewColumn("Col1", "", 300, 0, 0, "", 0);
		// Col1 is the wide 300 description column; the other four are 120 wide and hold numbers or
		// section captions.
		lvwcol.paddingLeft = 10;
		m_lvwTabela.e_addColumn(lvwcol);
		
		//Col2
		lvwcol = new ListViewColumn("Col2", "", 120, 1, 0, "", 0);
		m_lvwTabela.e_addColumn(lvwcol);	
		
		//Col3
		lvwcol = new ListViewColumn("Col3", "", 120, 1, 0, "", 0);
		m_lvwTabela.e_addColumn(lvwcol);

        //Col4
        lvwcol = new ListViewColumn("Col4", "", 120, 1, 0, "", 0);
        m_lvwTabela.e_addColumn(lvwcol);

        //Col5
        lvwcol = new ListViewColumn("Col5", "", 120, 1, 0, "", 0);
        m_lvwTabela.e_addColumn(lvwcol);

        m_lvwTabela.e_setDbName(MainMod.DB_EmpresaName);
		m_lvwTabela.e_setSorted(true);
		// Rows are identified by their Col1 text.
		m_lvwTabela.e_setFieldForRecordID("Col1");
		m_lvwTabela.e_InitAdapter();

		// Rows are added only after e_InitAdapter has set up the columns and database name above.
		LoadPrestacaoContas();

		// The base onCreate runs only after the whole screen has been built and filled.
		super.onCreate(savedInstanceState);
	}

    /**
     * Picks the output. When the printer model is the PDF document, the PDF is sent directly. When
     * another printer is set and PDF generation is allowed, the user is asked which to use.
     * Otherwise it prints over Bluetooth.
     */
    private void Imprime0() {


        // Se estiver configurado para imprimir PDF, gera o ficheiro PDF
        if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument) {

            // Imprime1 Imprime em formato PDF
            Imprime1(true);

        } else {


            // Se não estiver configurado para imprimir PDF, mas puder gerar o pdf...
            if ((MainMod.config_PrinterModel!=BluetoothPrinter.modPDFDocument) && (MainMod.config_PodeGerarPDF==1)) {

                EAlert alert = new EAlert(m_ctx);
                alert.setOnClicouListener(new EAlert.onClicouListener() {
                    @Override
                    public void Clicou(Context ctx, int btn, String stringResult, String indicator, String textoOriginalItem, Object addData) {
                        // Button 0 is "Selecionar". Result "1" prints to the printer and any other
                        // choice sends the PDF. Other buttons, such as "Cancelar", do nothing.
                        switch (btn) {
                            case 0:
                                // Selecionado
                                if (stringResult.equals("1")) {
                                    Imprime1(false);
                                } else {
                                    Imprime1(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                // The options string lists "key:label;" pairs, with key 1 for the configured
                // printer and key 2 for the PDF, and "1" selected by default.
                alert.e_ShowSingleSelDialog("Impressora a utilizar", "Selecionar", "Cancelar", "1:"  + MainMod.getPrinterNameAbrev()+ ";2:Documento PDF;", "1", null);

            } else {
                Imprime1(false);
            }
        }

    }

    /**
     * True sends the existing file mPdfFileName to another app. False prints over Bluetooth, but
     * only if Bluetooth is enabled.
     */
    private void Imprime1(boolean imprimepdf) {


        if (!imprimepdf)  {

            if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx) == true) {

                // The progress dialog is handed to ImprimeDocs and closed by the listener below
                // when printing reports back; the error text it receives is ignored here.
                m_pgDialog = EProgressDialog.e_CreateProgressDialog(this.m_ctx, false, "Imprimindo", "Aguarde por favor...");
                ImprimeDocs imp = new ImprimeDocs(m_ctx, m_pgDialog);

                imp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                    @Override
                    public void onImprimiu(String err) {
                        if (m_pgDialog != null) {
                            m_pgDialog.e_dismiss();
                        }
                    }
                });
                imp.ImprimePrestacaoContas(mDb3Name, m_cpc, m_dataini, m_datafim, m_grupo, m_fam, m_subfam, mSoDocsUtil);


            } else {
                // On this branch m_pgDialog has not been created by this call, so it is null or
                // left over from an earlier print.
                Funcoes.TostaBluetooth(m_ctx, m_pgDialog);
            }

        } else {
            Funcoes.void_SendPDF2App((Activity)m_ctx, mPdfFileName);
        }
    }

	/**
	 * Writes the sections in a fixed order: movement types, client counts, VAT with a totals row,
	 * payment methods, and products with their movement types. Each section opens with a caption
	 * row that relabels the generic columns, and empty rows from a bare e_addItem separate the
	 * sections.
	 */
	private void LoadPrestacaoContas() {

        // e_addItem returns the new row's index, which e_setColumnValue uses to address that row.
        int t = m_lvwTabela.e_addItem();
        m_lvwTabela.e_setColumnValue(t, "Col1", "TIPOS DE MOVIMENTO");
        m_lvwTabela.e_setColumnValue(t, "Col2", "DOCS. EMITIDOS");
        m_lvwTabela.e_setColumnValue(t, "Col5", "VALOR");


        for (CPrestacaoContas.CTotTiposMov tot : m_cpc.TotaisTipoMov) {
            int i = m_lvwTabela.e_addItem();
            m_lvwTabela.e_setColumnValue(i, "Col1", tot.TipoMov + " " + tot.TipoMovDesc);
            m_lvwTabela.e_setColumnValue(i, "Col2", String.valueOf(tot.Contagem));
            // Money values use the configured CasaDec decimals; the count goes in Col2
            // unformatted.
            m_lvwTabela.e_setColumnValue(i, "Col5",Funcoes.string_FDNum(tot.TotalMov, MainMod.config_ParamGeral.CasaDec));
        }

        // Linha em branco
        m_lvwTabela.e_addItem();

        // Contagens clientes
        int l = m_lvwTabela.e_addItem();
        m_lvwTabela.e_setColumnValue(l, "Col1", "CONTAGENS DE CLIENTES");
        m_lvwTabela.e_setColumnValue(l, "Col5", "TOTAL");

        for (CPrestacaoContas.CCountClientes cc : m_cpc.TotaisClientes) {
            int i = m_lvwTabela.e_addItem();
            m_lvwTabela.e_setColumnValue(i, "Col1", cc.ItemDesc);
            // Client counts are formatted with zero decimals.
            m_lvwTabela.e_setColumnValue(i, "Col5",Funcoes.string_FDNum(cc.Count, 0));
        }

        // Linha em branco
        m_lvwTabela.e_addItem();

        // Ivas
        l = m_lvwTabela.e_addItem();
        m_lvwTabela.e_setColumnValue(l, "Col1", "TAB. IVA");
        m_lvwTabela.e_setColumnValue(l, "Col2", "TAXA");
        m_lvwTabela.e_setColumnValue(l, "Col3", "DESCONTO");
        m_lvwTabela.e_setColumnValue(l, "Col4", "INCIDÊNCIA");
        m_lvwTabela.e_setColumnValue(l, "Col5", "MONTANTE");

        // VAT totals are summed from the raw doubles, not the formatted text. For example,
        // incidences 100.0 and 50.5 give a TOTAIS incidence of 150.5, formatted once with CasaDec.
        // The rate is not totalled, so the TOTAIS row leaves Col2 empty.
        double tot_incid;
        double tot_val;
        double tot_Desc;

        tot_incid = 0;
        tot_val = 0;
        tot_Desc = 0;
        for (Map.Entry<String, CPrestacaoContas.CResIva> kv : m_cpc.TotaisIva.entrySet()) {

            int iva = m_lvwTabela.e_addItem();
            m_lvwTabela.e_setColumnValue(iva, "Col1", "[" + kv.getValue().Codigo + "] " +  kv.getValue().Descricao);
            m_lvwTabela.e_setColumnValue(iva, "Col2",Funcoes.string_FDNum(kv.getValue().Taxa, 2));
            m_lvwTabela.e_setColumnValue(iva, "Col3",Funcoes.string_FDNum(kv.getValue().Desconto, MainMod.config_ParamGeral.CasaDec));
            m_lvwTabela.e_setColumnValue(iva, "Col4",Funcoes.string_FDNum(kv.getValue().Incidencia, MainMod.config_ParamGeral.CasaDec));
            m_lvwTabela.e_setColumnValue(iva, "Col5",Funcoes.string_FDNum(kv.getValue().Valor, MainMod.config_ParamGeral.CasaDec));

            tot_incid += kv.getValue().Incidencia;
            tot_val += kv.getValue().Valor;
            tot_Desc += kv.getValue().Desconto;
        }

        // Totais dos Ivas
        l = m_lvwTabela.e_addItem();
        m_lvwTabela.e_setColumnValue(l, "Col1", "TOTAIS");
        m_lvwTabela.e_setColumnValue(l, "Col3",Funcoes.string_FDNum(tot_Desc, MainMod.config_ParamGeral.CasaDec));
        m_lvwTabela.e_setColumnValue(l, "Col4",Funcoes.string_FDNum(tot_incid, MainMod.config_ParamGeral.CasaDec));
        m_lvwTabela.e_setColumnValue(l, "Col5",Funcoes.string_FDNum(tot_val, MainMod.config_ParamGeral.CasaDec));

        // Linha em branco
        m_lvwTabela.e_addItem();

        // Formas de Pagamento
        l = m_lvwTabela.e_addItem();
        m_lvwTabela.e_setColumnValue(l, "Col1", "FORMA PAGAMENTO:");
        // Col2 and Col3 are cleared so only the PAGAM. and RECEB. captions appear over the payment
        // columns.
        m_lvwTabela.e_setColumnValue(l, "Col2", "");
        m_lvwTabela.e_setColumnValue(l, "Col3", "");
        m_lvwTabela.e_setColumnValue(l, "Col4", "PAGAM.");
        m_lvwTabela.e_setColumnValue(l, "Col5", "RECEB.");

        for (Map.Entry<String, CPrestacaoContas.CResPagaComo> kv : m_cpc.TotaisPagaComo.entrySet()) {

            int kvl = m_lvwTabela.e_addItem();
            m_lvwTabela.e_setColumnValue(kvl, "Col1", "[" + kv.getValue().Codigo + "] " +  kv.getValue().Descricao);
            m_lvwTabela.e_setColumnValue(kvl, "Col4",Funcoes.string_FDNum(kv.getValue().Pag, MainMod.config_ParamGeral.CasaDec));
            m_lvwTabela.e_setColumnValue(kvl, "Col5",Funcoes.string_FDNum(kv.getValue().Rec, MainMod.config_ParamGeral.CasaDec));

        }

        // Linha em branco
        m_lvwTabela.e_addItem();

        // Produtos
        l = m_lvwTabela.e_addItem();
        m_lvwTabela.e_setColumnValue(l, "Col1", "PRODUTO/TIPO");
        m_lvwTabela.e_setColumnValue(l, "Col2", "ILÍQUIDO");
        m_lvwTabela.e_setColumnValue(l, "Col3", "DESCONTO");
        m_lvwTabela.e_setColumnValue(l, "Col4", "IVA");
        m_lvwTabela.e_setColumnValue(l, "Col5", "TOTAL");


        // Each product writes a row with only its code and description in Col1. It then writes one
        // row per movement type carrying the amounts, followed by a blank row, so the list always
        // ends with a blank row when there is at least one product.
        for (Map.Entry<String, CPrestacaoContas.CResProd> EntryProd : m_cpc.TotaisProd.entrySet()) {

            // Produto
            int prod = m_lvwTabela.e_addItem();
            m_lvwTabela.e_setColumnValue(prod, "Col1", "[" + EntryProd.getValue().Codigo + "] " +  EntryProd.getValue().Descricao);

            for (Map.Entry<String,  CPrestacaoContas.CResProdTipoMov> kvTipoMov : EntryProd.getValue().TiposMov.entrySet()) {
                int kvtm = m_lvwTabela.e_addItem();
                // Movement-type rows use the same "[code] description" form as the product row
                // above them; the amounts sit only on these rows.
                m_lvwTabela.e_setColumnValue(kvtm, "Col1", "[" + kvTipoMov.getValue().Codigo + "] " + kvTipoMov.getValue().Descricao);
                m_lvwTabela.e_setColumnValue(kvtm, "Col2",Funcoes.string_FDNum(kvTipoMov.getValue().ValorIliq, MainMod.config_ParamGeral.CasaDec));
                m_lvwTabela.e_setColumnValue(kvtm, "Col3",Funcoes.string_FDNum(kvTipoMov.getValue().TotalDesc, MainMod.config_ParamGeral.CasaDec));
                m_lvwTabela.e_setColumnValue(kvtm, "Col4",Funcoes.string_FDNum(kvTipoMov.getValue().ValIva, MainMod.config_ParamGeral.CasaDec));
                m_lvwTabela.e_setColumnValue(kvtm, "Col5",Funcoes.string_FDNum(kvTipoMov.getValue().Tot, MainMod.config_ParamGeral.CasaDec));
            }

            // Linha em branco
            m_lvwTabela.e_addItem();
        }

	}
}
