/*
 * Shows the lines of one customer order, loaded by a remote service into the local database file
 * EncCli.db3, together with totals per IVA rate and totals for the whole document. onCreate reads
 * the order keys from the Intent, binds the views and buttons, defines the list columns and then
 * starts getDadosEncCli1. That task calls the service, reads the totals, customer and expected
 * date from the local file, fills the list, and on the UI thread refreshes the header and totals.
 * Add and edit open frmEncCli1_Ins, delete goes through EliminaLinha, and each of these ends with
 * a reload. Process runs ServiceValidacoes and then opens frmEncCli1_Fecho; an OK result from it
 * is passed up to this screen's caller. The progress dialog and the visibility of pgLoading act as
 * the shared busy flag checked by isBusy.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class frmEncCli1 extends EActivity {
	Context mctx;
	/**
	 * Bound to the EncAberta table of mEncDBName, with NumRegisto as record ID and sort key; edit
	 * and delete read NumRegisto from its selected row.
	 */
	ListViewManager lvwLista;
	EBotao butAlterar;
	EBotao butAdicionar;
	EBotao butEliminar;
	EBotao butEliminarTudo;
	EBotao butProcessar;
	ETextView txtCliente;
	ETextView txtNumEncData;
	ETextView txtTipoRetencao;
	/**
	 * Besides showing progress, its VISIBLE state is treated as "busy" by isBusy, so every path
	 * that shows it must hide it again or all buttons stay blocked.
	 */
	ProgressBar pgLoading;
	/**
	 * Created in getDadosEncCli1.onPreExecute and dismissed in its onPostExecute on both the
	 * success and the failure path.
	 */
	EProgressDialog mpgDialog;

	LinearLayout loRodape;
	LinearLayout loTotal;
	LinearLayout loTotais;
	ETextView lblTotalIncide;
	ETextView lblTotalDesc;
	ETextView lblTotalIva;
	ETextView lblTotalOutImpostos;
	ETextView lblTotalDoc;
	
	ETextView lblIva1;
	ETextView lblTaxa1;
	ETextView lblDescontos1;
	ETextView lblIncidencias1;
	ETextView lblMontantes1;
	
	ETextView lblIva2;
	ETextView lblTaxa2;
	ETextView lblDescontos2;
	ETextView lblIncidencias2;
	ETextView lblMontantes2;
	
	ETextView lblIva3;
	ETextView lblTaxa3;
	ETextView lblDescontos3;
	ETextView lblIncidencias3;
	ETextView lblMontantes3;
	
	ETextView lblIva4;
	ETextView lblTaxa4;
	ETextView lblDescontos4;
	ETextView lblIncidencias4;
	ETextView lblMontantes4;
	
	ETextView lblIva5;
	ETextView lblTaxa5;
	ETextView lblDescontos5;
	ETextView lblIncidencias5;
	ETextView lblMontantes5;
	
	ETextView lblIva6;
	ETextView lblTaxa6;
	ETextView lblDescontos6;
	ETextView lblIncidencias6;
	ETextView lblMontantes6;
	
	ETextView lblTotalIRS;
	ETextView lblDescontoFinanceiro;

	double m_totaldoc = 0.0;
	double m_totaldesconto = 0.0;
	double m_totaliliq = 0.0;
	double m_totaliva = 0.0;
	double m_totalirs = 0.0;
	
	// Dados Encomendas
	String mCliente;
	String mClienteDesc;
	String mDataPedido;
	/**
	 * Can be replaced by the number returned from the insert form, or set to "" after a deletion
	 * when the service reports a different number; setCabEnc blanks the order line when it is
	 * empty.
	 */
	String mNumEnc;
	String mDataPrevista;
	
	/**
	 * The same file name is sent to the service init, opened by DB_Transf to read totals and
	 * header data, and given to the list as its database.
	 */
	private String mEncDBName = "EncCli.db3";

	/**
	 * Rebuilt on every load with one entry per row of the Totalizadores table; the first entry
	 * also carries the document totals read by LimpaCarregaTotalizadores.
	 */
	private ArrayList<Totalizadores> mTotalizadores;
	
	// Variáveis Globais
	String m_codpromocao = "";
	
	
	private String mLastModo = "";
	/**
	 * Filled once, after a load that has rows, from the Vendedor column of row 0, and kept across
	 * reloads while non-empty; only the add button passes it on, and edit passes "".
	 */
	private String mPrimVend = "";  // Vendedor do Primeiro Lançamento

	// Cria o Intent de abertura do form
	public static Intent GetBaseIntent(Context ctx, String Cliente, String DataPedido, String NumEnc) {

		// The bundle keys "cliente", "datapedido" and "numenc" must match the keys onCreate reads
		// back.
		Intent intent = new Intent(ctx, frmEncCli1.class);

		Bundle mBundle = new Bundle();
		mBundle.putString("cliente", Cliente);
		mBundle.putString("datapedido", DataPedido);
		mBundle.putString("numenc", NumEnc);
		intent.putExtras(mBundle);

		return intent;
	}

	
	/**
	 * Handles the two child forms this screen opens: the line insert/edit form and the closing
	 * form; any other request code is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // The edit button shows pgLoading before it launches the form, so hiding it here on every
        // return clears the busy state that would otherwise block all buttons.
        pgLoading.setVisibility(View.GONE);
		
        if ((requestCode==MainMod.FRMENCLI1_INS)){
			if (resultCode==RESULT_OK && data!=null) {
				// Unless the form sets "voltaenc0", the order number and dates it returns are
				// adopted, so a number assigned when the first line was added shows in the header;
				// when it is set, this screen closes.
				if (!data.getBooleanExtra("voltaenc0", false)) {
					mNumEnc = data.getStringExtra("numenc");
					mDataPedido = data.getStringExtra("dataenc");
					mDataPrevista = data.getStringExtra("dataprevista");
					setCabEnc();
				} else {
					finish();
				}
			}
			// The reload runs for any result code, including cancel, so the list always mirrors
			// the service state after the form returns.
			new getDadosEncCli1().execute();
		}
		
        if ((requestCode==MainMod.FRMENCLI1_FECHO)){
			if (resultCode==RESULT_OK) {
				// Only RESULT_OK is forwarded, with the same data, before closing; any other
				// result keeps this screen open on the current order.
				setResult(resultCode, data); // devolve a operação de imediato
				finish();
			}
		}
        
		return;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx = this;
		
		setTitle("Encomendas de Clientes");
		setContentView(R.layout.frmenccli1);
		MainMod.Aplica_Gradientes_Activity(this, R.id.loBase, true);

		// Extras are optional; without them the three order fields stay null until the load sets
		// them.
		Bundle bundle = getIntent().getExtras(); 
		if (bundle != null) {
			mCliente = bundle.getString("cliente");
			mDataPedido = bundle.getString("datapedido");
			mNumEnc = bundle.getString("numenc");
		}
		

		// --------------------------------------------------------------------------------------------
		// Obtém referência para os diversos objetos do layout
		// --------------------------------------------------------------------------------------------
		txtCliente = (ETextView) findViewById(R.id.txtCliente);
		txtNumEncData = (ETextView) findViewById(R.id.txtNumEncData);
		txtTipoRetencao = (ETextView) findViewById(R.id.txtTipoRetencao);
		
		lblTotalIncide = (ETextView) findViewById(R.id.lblTotalIncide);
		lblTotalDesc = (ETextView) findViewById(R.id.lblTotalDesc);
		lblTotalIva = (ETextView) findViewById(R.id.lblTotalIva);
		lblTotalOutImpostos = (ETextView) findViewById(R.id.lblTotalOutImpostos);
		lblTotalDoc = (ETextView) findViewById(R.id.lblTotalDoc);

		lblIva1 = (ETextView) findViewById(R.id.lblIva1);
		lblTaxa1 = (ETextView) findViewById(R.id.lblTaxa1);
		lblDescontos1 = (ETextView) findViewById(R.id.lblDescontos1);
		lblIncidencias1 = (ETextView) findViewById(R.id.lblIncidencias1);
		lblMontantes1 = (ETextView) findViewById(R.id.lblMontantes1);
		
		lblIva2 = (ETextView) findViewById(R.id.lblIva2);
		lblTaxa2 = (ETextView) findViewById(R.id.lblTaxa2);
		lblDescontos2 = (ETextView) findViewById(R.id.lblDescontos2);
		lblIncidencias2 = (ETextView) findViewById(R.id.lblIncidencias2);
		lblMontantes2 = (ETextView) findViewById(R.id.lblMontantes2);
		
		lblIva3 = (ETextView) findViewById(R.id.lblIva3);
		lblTaxa3 = (ETextView) findViewById(R.id.lblTaxa3);
		lblDescontos3 = (ETextView) findViewById(R.id.lblDescontos3);
		lblIncidencias3 = (ETextView) findViewById(R.id.lblIncidencias3);
		lblMontantes3 = (ETextView) findViewById(R.id.lblMontantes3);
		
		lblIva4 = (ETextView) findViewById(R.id.lblIva4);
		lblTaxa4 = (ETextView) findViewById(R.id.lblTaxa4);
		lblDescontos4 = (ETextView) findViewById(R.id.lblDescontos4);
		lblIncidencias4 = (ETextView) findViewById(R.id.lblIncidencias4);
		lblMontantes4 = (ETextView) findViewById(R.id.lblMontantes4);
		
		lblIva5 = (ETextView) findViewById(R.id.lblIva5);
		lblTaxa5 = (ETextView) findViewById(R.id.lblTaxa5);
		lblDescontos5 = (ETextView) findViewById(R.id.lblDescontos5);
		lblIncidencias5 = (ETextView) findViewById(R.id.lblIncidencias5);
		lblMontantes5 = (ETextView) findViewById(R.id.lblMontantes5);
		
		lblIva6 = (ETextView) findViewById(R.id.lblIva6);
		lblTaxa6 = (ETextView) findViewById(R.id.lblTaxa6);
		lblDescontos6 = (ETextView) findViewById(R.id.lblDescontos6);
		lblIncidencias6 = (ETextView) findViewById(R.id.lblIncidencias6);
		lblMontantes6 = (ETextView) findViewById(R.id.lblMontantes6);
		
		lblTotalIRS = (ETextView) findViewById(R.id.lblTotalIRS);
		lblDescontoFinanceiro = (ETextView) findViewById(R.id.lblDescontoFinanceiro);
		
		loRodape = (LinearLayout) findViewById(R.id.loRodape);
		loTotal = (LinearLayout) findViewById(R.id.loLblTotal);
		loTotais = (LinearLayout) findViewById(R.id.loTotalizadores);
		// The per-rate totals panel starts hidden, and each tap on the total line toggles it
		// between GONE and VISIBLE.
		loTotais.setVisibility(View.GONE);
		loTotal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (loTotais.getVisibility() == View.GONE) {
					loTotais.setVisibility(View.VISIBLE);
				} else {
					loTotais.setVisibility(View.GONE);
				}
			}
		});

		// *******************************************************************************
		// Eventos dos Botões
		// *******************************************************************************

		butAlterar = (EBotao) findViewById(R.id.butAlterar);
		butAlterar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isBusy stops a second action from starting while a load or deletion is running
				// or the insert form is pending.
				if (isBusy()) return;
				if (lvwLista.e_getRecordCount()==0) return;
				// Each button checks its own access key under the same form name and title, and a
				// refusal only shows an alert.
				if (!MainMod.CheckAcesso("frmEncCli1","Encomendas de Clientes","butAlteraProd")) {
					new EAlert(mctx).e_ShowInfoAlert("Atenção", "Acesso negado!",
							"Ok", null);
					return;
				}
				// The form opens in mode "A" with an empty vendor and the selected row's
				// NumRegisto; nothing happens when no row is selected.
				if (lvwLista.e_getSelectedRecordIndex() >= 0) {

					// ---------------------------------------------------
					// Lança Form de Edição de Linhas 
					// ---------------------------------------------------
					
					pgLoading.setVisibility(View.VISIBLE);
					
					Intent intent = frmEncCli1_Ins.GetBaseIntent(mctx , "A",
							                                             mCliente,
							                                             mDataPedido, 
							                                             mNumEnc,  
							                                             mDataPrevista, 
							                                             "", 
							                                             lvwLista.e_getIntColumnValue("NumRegisto")); 
					startActivityForResult(intent, MainMod.FRMENCLI1_INS);
					
				}
			}
		});
		
		butAdicionar = (EBotao) findViewById(R.id.butAdicionar);
		butAdicionar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isBusy()) return;
				if (!MainMod.CheckAcesso("frmEncCli1","Encomendas de Clientes","butAdicionaProdutos")) {
					new EAlert(mctx).e_ShowInfoAlert("Atenção", "Acesso negado!",
							"Ok", null);
					return;
				}
				// A new line opens in mode "N" with record number 0 and mPrimVend, so lines added
				// after the first default to that vendor.
				Intent intent = frmEncCli1_Ins.GetBaseIntent(mctx, "N",
						mCliente, mDataPedido,mNumEnc,mDataPrevista,mPrimVend,0); 
				startActivityForResult(intent, MainMod.FRMENCLI1_INS);
			}
		});

		butEliminar = (EBotao) findViewById(R.id.butEliminar);
		butEliminar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isBusy()) return;
				if (lvwLista.e_getRecordCount()==0) return;
				if (!MainMod.CheckAcesso("frmEncCli1","Encomendas de Clientes","butEliminarProd")) {
					new EAlert(mctx).e_ShowInfoAlert("Atenção", "Acesso negado!",
							"Ok", null);
					return;
				}
				// Deletes only the selected row, identified by its NumRegisto.
				setEliminaLinha(lvwLista.e_getIntColumnValue("NumRegisto"));
			}
		});

		butEliminarTudo = (EBotao) findViewById(R.id.butEliminarTudo);
		butEliminarTudo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isBusy()) return;
				if (lvwLista.e_getRecordCount()==0) return;
				if (!MainMod.CheckAcesso("frmEncCli1","Encomendas de Clientes","butEliminarTudo")) {
					new EAlert(mctx).e_ShowInfoAlert("Atenção", "Acesso negado!",
							"Ok", null);
					return;
				}
				// Record number 0 means every line; setEliminaLinha uses it to choose the warning,
				// and EliminaLinha sends it to the service unchanged.
				setEliminaLinha(0);
			}
		});
		
		butProcessar = (EBotao) findViewById(R.id.butProcessar);
		butProcessar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isBusy()) return;
				if (!MainMod.CheckAcesso("frmEncCli1","Encomendas de Clientes","butTrataDoc")) {
					new EAlert(mctx).e_ShowInfoAlert("Atenção", "Acesso negado!",
							"Ok", null);
					return;
				}
				// The closing form is opened only from the validation callback, not directly from
				// this button.
				ValidacoesSrv();
			}
		});

		// **************************************************************************************************************************
		// Listview
		// **************************************************************************************************************************
		lvwLista = (ListViewManager) findViewById(R.id.lvwLista);
		// NumRegisto is added first because the record ID, the sort key and the edit and delete
		// handlers all depend on it.
		lvwLista.e_setCabHeight(MainMod.config_alturacabvw);
		lvwLista.e_setRowHeight(50);

		ListViewColumn lvwcol_nr = new ListViewColumn( "NumRegisto", "NR", 0, 
				0, 4, "", 0);
		lvwLista.e_addColumn(lvwcol_nr);

		ListViewColumn lvwcol_codigo = new ListViewColumn( "CodProduto", "Produto", 170, 
				0, 0, "",0);
		lvwLista.e_addColumn(lvwcol_codigo);

		ListViewColumn lvwcol_desc = new ListViewColumn( "DescProduto", "Descrição", 250,
				0, 0, "",0);
		lvwLista.e_addColumn(lvwcol_desc);

		ListViewColumn lvwcol_quant = new ListViewColumn( "Quantidade", "Quantidade", 110, 
				1, 2, "",
				MainMod.config_ParamGeral.CasaDecQuant);
		lvwLista.e_addColumn(lvwcol_quant);

		ListViewColumn lvwcol_preco = new ListViewColumn("PrecoVenda", "Preço", 110,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDecPreco);
		lvwLista.e_addColumn(lvwcol_preco);

		ListViewColumn lvwcol_desc1 = new ListViewColumn("Desc1", "Dsc.1 %", 90,
				1, 2, "",4);
		lvwLista.e_addColumn(lvwcol_desc1);

		ListViewColumn lvwcol_desc2 = new ListViewColumn("Desc2", "Dsc.2 %", 90,
				1, 2, "",4);
		lvwLista.e_addColumn(lvwcol_desc2);

		ListViewColumn lvwcol_desc3 = new ListViewColumn("Desc3", "Dsc.3 %", 90,
				1, 2, "",4);
		lvwLista.e_addColumn(lvwcol_desc3);

		ListViewColumn lvwcol_ivatb = new ListViewColumn("IvaTabVenda", "Tb.IVA", 90,
				2, 0, "",0);
		lvwcol_ivatb.paddingLeft = 10;
		lvwLista.e_addColumn(lvwcol_ivatb);

		ListViewColumn lvwcol_unidade = new ListViewColumn("UnidadeVenda", "Unid.", 80,
				2, 0, "",0);
		lvwLista.e_addColumn(lvwcol_unidade);

		ListViewColumn lvwcol_precofixo = new ListViewColumn(
				"PrecoFixo", "Preço Fixo", 120, 2,
				3, "0:Não;1:Sim;",0);
		lvwLista.e_addColumn(lvwcol_precofixo);

		ListViewColumn lvwcol_precoaplic = new ListViewColumn("PrecoAplic", "Preço Aplic.", 120, 
				1, 2, "",
				MainMod.config_ParamGeral.CasaDecPreco);
		lvwLista.e_addColumn(lvwcol_precoaplic);

		ListViewColumn lvwcol_promocao = new ListViewColumn("Promocao", "Promoção", 100,
				0, 0, "",0);
		lvwLista.e_addColumn(lvwcol_promocao);

		ListViewColumn lvwcol_armazem = new ListViewColumn("Armazem", "Arm.", 60,
				0, 0, "",0, false);
		lvwLista.e_addColumn(lvwcol_armazem);

		ListViewColumn lvwcol_vendedor = new ListViewColumn("Vendedor", "Vend.", 80,
				2, 0, "",0);
		lvwcol_vendedor.paddingLeft = 10;
		lvwLista.e_addColumn(lvwcol_vendedor);

		ListViewColumn lvwcol_obslinha = new ListViewColumn("ObsLinha", "Observações", 200,0, 
				0, "",0);
		lvwLista.e_addColumn(lvwcol_obslinha);

		ListViewColumn lvwcol_quant_m = new ListViewColumn("QuantCubicagem", "Quant. (Medidas)", 120,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDecQuant);
		lvwLista.e_addColumn(lvwcol_quant_m);
		
		ListViewColumn lvwcol_comp = new ListViewColumn("Cubicagem1", "Comprimento (Medidas)", 120,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDecQuant);
		lvwLista.e_addColumn(lvwcol_comp);

		ListViewColumn lvwcol_larg = new ListViewColumn("Cubicagem2", "Largura (Medidas)", 120,
					1, 2, "",
					MainMod.config_ParamGeral.CasaDecQuant);
		lvwLista.e_addColumn(lvwcol_larg);
		
		ListViewColumn lvwcol_alt = new ListViewColumn("Cubicagem3", "Altura (Medidas)", 120,
			1, 2, "",
			MainMod.config_ParamGeral.CasaDecQuant);
		lvwLista.e_addColumn(lvwcol_alt);
		
		ListViewColumn lvwcol_quant_conv = new ListViewColumn("QuantConvert", "Fator Conv. (Medidas)", 120,
				1, 2, "",
				MainMod.config_ParamGeral.CasaDecQuant);
			lvwLista.e_addColumn(lvwcol_quant_conv);

		ListViewColumn lvwcol_paletes = new ListViewColumn("Paletes", "Paletes (Medidas)", 120,
					1, 2, "",
					MainMod.config_ParamGeral.CasaDecQuant);
		lvwLista.e_addColumn(lvwcol_paletes);
		
		ListViewColumn lvwcol_pecas = new ListViewColumn("Pecas", "Peças (Medidas)", 120,
					1, 2, "",
					MainMod.config_ParamGeral.CasaDecQuant);
		lvwLista.e_addColumn(lvwcol_pecas);

		// The headers of these columns come from configurable names in MainMod.config_ParamGeral
		// rather than fixed text.
		ListViewColumn lvwcol_estacao = new ListViewColumn("Estacao", MainMod.config_ParamGeral.NomeEstacao, 180, 
				0, 0, "",0);
		lvwLista.e_addColumn(lvwcol_estacao);

		ListViewColumn lvwcol_sexo = new ListViewColumn("Sexo", MainMod.config_ParamGeral.NomeSexo, 180, 
				0, 0, "",0);
		lvwLista.e_addColumn(lvwcol_sexo);

		ListViewColumn lvwcol_referencia = new ListViewColumn("Referencia", MainMod.config_ParamGeral.NomeReferencia, 180, 
				0, 0, "",0);
		lvwLista.e_addColumn(lvwcol_referencia);

		ListViewColumn lvwcol_modelo = new ListViewColumn("Modelo", MainMod.config_ParamGeral.NomeModelo, 180, 
				0, 0, "",0);
		lvwLista.e_addColumn(lvwcol_modelo);

		ListViewColumn lvwcol_cor = new ListViewColumn("Cor", MainMod.config_ParamGeral.NomeCor, 180, 
				0,0, "",0);
		lvwLista.e_addColumn(lvwcol_cor);
		
		ListViewColumn lvwcol_tamanho = new ListViewColumn("Tamanho", MainMod.config_ParamGeral.NomeTamanho, 180, 
				0,0, "",0);
		lvwLista.e_addColumn(lvwcol_tamanho);

		ListViewColumn lvwcol_comprimento = new ListViewColumn("Comprimento", MainMod.config_ParamGeral.NomeComprimento, 180, 
				0,0, "",0);
		lvwLista.e_addColumn(lvwcol_comprimento);

		ListViewColumn lvwcol_fornece = new ListViewColumn("Fornece", "Fornecedor", 180, 
				0, 0, "",0);
		lvwLista.e_addColumn(lvwcol_fornece);

		ListViewColumn lvwcol_forneceprod = new ListViewColumn("ForneceProdDiv", "For. (Prod. Div.)", 0, 
				0, 0, "",0, true);
		lvwLista.e_addColumn(lvwcol_forneceprod);
		
		// The list is sorted by NumRegisto, so after a load the last index holds the highest
		// record number, which onPostExecute selects.
		lvwLista.e_setPermanentSelector(true);
		lvwLista.e_setFieldForRecordID("NumRegisto");
		lvwLista.e_setSorted(true);
		lvwLista.e_setSortkey("NumRegisto");

		// --------------------------------------------
		// ProgressBar
		// --------------------------------------------
		pgLoading = (ProgressBar) findViewById(R.id.pgLoading);
		// It is hidden before the first load so isBusy does not report busy from its initial
		// layout state.
		pgLoading.setVisibility(View.GONE);
		
		lvwLista.setProgressBar(pgLoading);
		
		// The first load starts only after every view is bound, because its onPostExecute writes
		// to the header, the totals and the list.
		new getDadosEncCli1().execute();

	}
	
	private void ValidacoesSrv() {
		// The listener is registered before Valida is called; only a callback with blnRegisto true
		// opens the closing form, and OptValidacoes is ignored.
		ServiceValidacoes srv = new ServiceValidacoes(mctx);
		srv.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
			@Override
			public void onValidou(String OptValidacoes, boolean blnRegisto) {
				if (blnRegisto) {
					Intent intent = frmEncCli1_Fecho.GetBaseIntent(mctx, mCliente, mNumEnc, mDataPedido);
					startActivityForResult(intent, MainMod.FRMENCLI1_FECHO);
				}
			}
		});
		// Apart from the empty and zero placeholders, only the customer code, the option string
		// "passa6ivasenc;" and the order number are passed to the validation.
		srv.Valida("Encerramento da encomenda","", "","", mCliente,
				"", 0.0, "", "", "",
				"",
				0.0, 0.0, 0.0, 0.0, 0.0, "", "", "", "", "passa6ivasenc;",
				0.0, "", "", "", "", "", "", "", "", "", "", 0,
				"", "", "", "", "", "", "", "", mNumEnc);
	}

	/**
	 * Busy means either a progress dialog is shown (a load is running) or pgLoading is visible (a
	 * deletion is running or the edit form is pending).
	 */
	private boolean isBusy() {
		if (EProgressDialog.E_IsShown()) {
			return true;
		}
		if (pgLoading.getVisibility()==View.VISIBLE) {
			return true;
		}
		return false;
	}
	
	/**
	 * With no lines it returns RESULT_OK and closes; with one or more lines it does nothing.
	 */
	private void click_butTrataDoc() {
		if (lvwLista.e_getRecordCount()==0) {
			setResult(RESULT_OK);
			finish();
		}
	}
		
	/**
	 * Runs one deletion on the service off the UI thread; the record number is either one
	 * NumRegisto or 0 for all lines.
	 */
	private class EliminaLinha extends EAsyncTask<Void, Void, RetDiversos> {
		private int mNumReg;
		public EliminaLinha(int NumReg) {
			mNumReg = NumReg;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing pgLoading makes isBusy block other buttons until onPostExecute hides it.
			pgLoading.setVisibility(View.VISIBLE);
		}
		@Override
		protected RetDiversos doInBackground(Void... unused) {
			RetDiversos lret = new RetDiversos();

			ServiceConnect srv = new ServiceConnect(frmEncCli1.this, mctx, MainMod.WS_Service_ServerAddress);

			lret = srv.WeFatLine_EncCli1_EliminaLinha(mNumEnc, mNumReg);

			return lret;
		}
		@Override
		protected void onPostExecute(RetDiversos lret) {
			super.onPostExecute(lret);
			pgLoading.setVisibility(View.GONE);
			
			// On success strResult is either an "exi_" message, shown without a reload, or the
			// order number after the deletion. For example, if mNumEnc is "120" and the service
			// returns "", mNumEnc becomes "" and the header order line is cleared before the
			// reload.
			if (lret.boolResult) {
				String strerro = lret.strResult;
				if (strerro.startsWith("exi_")) {
					// substring(4) removes exactly the four characters of the "exi_" prefix.
					strerro = strerro.substring(4);
					new EAlert(mctx).e_ShowInfoAlert("Atenção", strerro, "Ok", null);
				} else {
					
					if (!(lret.strResult.equals(mNumEnc))) {
						mNumEnc = "";
						setCabEnc();
					}
					new getDadosEncCli1().execute();
				}
			} else {
				// A failed call closes this screen with RESULT_CANCELED once the user dismisses
				// the alert.
				mostraErroEFecha(lret.strResult);
			}
		}
	}

	/**
	 * Shows a failure and closes the screen with RESULT_CANCELED once it is dismissed. The "exp_"
	 * prefix is stripped; a message without it is shown unchanged.
	 */
	private void mostraErroEFecha(String strerro) {
		if (strerro.startsWith("exp_")) {
			strerro = strerro.substring(4);
		}
		EAlert alert = new EAlert(mctx);
		alert.setOnClicouListener(new EAlert.onClicouListener() {
			public void Clicou(Context ctx, int index, String buttontext, String TAG, String valor, final Object Parametro) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		alert.e_ShowInfoAlert("Atenção", strerro, "Ok", null);
	}

	private void setEliminaLinha(final int NumReg) {
		String mensagem = "Confirma a eliminação?";
		// The warning depends on scope: 0 gives the all-lines warning, a single remaining row
		// gives the last-line warning, and any other case gives the plain question; e.g. with one
		// row listed, deleting NumRegisto 7 shows the last-line text.
		if (NumReg==0) {
			mensagem = "Ao eliminar todos os lançamentos, poderá ser atribuido um novo número de encomenda!\n"+
					   "Confirma a eliminação?";
		} else {
			if (lvwLista.e_getRecordCount()==1) {
				mensagem = "Ao eliminar o último lançamento, poderá ser atribuido um novo número de encomenda!\n"+
						"Confirma a eliminação?";
			} 
		}
		final EAlert alertsimnao = new EAlert(mctx);
		alertsimnao.setOnClicouListener(new EAlert.onClicouListener() {
			public void Clicou(final Context ctx,int index, String buttontext, String TAG, String valor, final Object Parametro) {
				// 1 = botão "Sim"
				if (index==1) {
					// The task captures NumReg in the callback, so the record chosen when the
					// dialog opened is deleted even if the selection changes meanwhile.
					new EliminaLinha(NumReg).execute();
				}
			}
		});
		alertsimnao.e_ShowMultiButtonAlert("Eliminar", mensagem, null, "Sim", "Não");
	}

	/***********************************************************************************
	 **
	 **  Carrega o cabeçalho com os dados do cliente e encomenda
	 **
	 ***********************************************************************************/
	private void setCabEnc() {
		// mNumEnc must not be null here because trim() is called on it; an empty number leaves
		// only the customer line filled.
		txtCliente.setText(mCliente + " - " + mClienteDesc);
		if (mNumEnc.trim().length()>0) {
			txtNumEncData.setText("Encomenda nº. " + mNumEnc + " de " + Funcoes.string_gData(mDataPedido));
		} else {
			txtNumEncData.setText("");
		}
	}

	/***********************************************************************************
	 **
	 ** Limpa e Carrega os Totalizadores do Documentos e Apresenta-os na Interface
	 **
	 ***********************************************************************************/
	private void LimpaCarregaTotalizadores() {

		//------------------------------------------------------------------------------------
		// Limpa a Área dos Totalizadores
		//------------------------------------------------------------------------------------
		for (int x = 1; x <= 6; x++) {
			// All six rows are cleared first so a previous load with more IVA rates does not leave
			// stale rows behind.
			if (x == 1) {
				lblIva1.setText("");
				lblTaxa1.setText("");
				lblDescontos1.setText("");
				lblIncidencias1.setText("");
				lblMontantes1.setText("");
			} else if (x == 2) {
				lblIva2.setText("");
				lblTaxa2.setText("");
				lblDescontos2.setText("");
				lblIncidencias2.setText("");
				lblMontantes2.setText("");
			} else if (x == 3) {
				lblIva3.setText("");
				lblTaxa3.setText("");
				lblDescontos3.setText("");
				lblIncidencias3.setText("");
				lblMontantes3.setText("");
			} else if (x == 4) {
				lblIva4.setText("");
				lblTaxa4.setText("");
				lblDescontos4.setText("");
				lblIncidencias4.setText("");
				lblMontantes4.setText("");
			} else if (x == 5) {
				lblIva5.setText("");
				lblTaxa5.setText("");
				lblDescontos5.setText("");
				lblIncidencias5.setText("");
				lblMontantes5.setText("");
			} else if (x == 6) {
				lblIva6.setText("");
				lblTaxa6.setText("");
				lblDescontos6.setText("");
				lblIncidencias6.setText("");
				lblMontantes6.setText("");
			}
		}
		// The document totals are reset to zero formatted with CasaDec decimals, and they stay at
		// zero when the Totalizadores table has no rows.
		lblTotalIRS.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		lblTotalDesc.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		lblDescontoFinanceiro.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		lblTotalIncide.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		lblTotalIva.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		lblTotalOutImpostos.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		lblTotalDoc.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
		//------------------------------------------------------------------------------------

		
		//------------------------------------------------------------------------------------
		// Lança os totalizadores por taxa de IVA - Máximo 6 linhas, as restantes são ignoradas
		//------------------------------------------------------------------------------------
		if (mTotalizadores.size()>0) {

			// Entry x fills row x+1; with three rates, rows 1 to 3 are filled and rows 4 to 6 stay
			// blank from the clearing above.
			for (int  x=0; x < mTotalizadores.size(); x++) {
				Totalizadores xtotais = mTotalizadores.get(x);
				
				if (x == 0) {
					lblIva1.setText(xtotais.TabIva);
					lblTaxa1.setText(Funcoes.string_FDNum(xtotais.TaxaIva,MainMod.config_ParamGeral.CasaDec));
					lblDescontos1.setText(Funcoes.string_FDNum(xtotais.Desconto,MainMod.config_ParamGeral.CasaDec));
					lblIncidencias1.setText(Funcoes.string_FDNum(xtotais.Incidencia,MainMod.config_ParamGeral.CasaDec));
					lblMontantes1.setText(Funcoes.string_FDNum(xtotais.ValorIva,MainMod.config_ParamGeral.CasaDec));
				} else if (x == 1) {
					lblIva2.setText(xtotais.TabIva);
					lblTaxa2.setText(Funcoes.string_FDNum(xtotais.TaxaIva,MainMod.config_ParamGeral.CasaDec));
					lblDescontos2.setText(Funcoes.string_FDNum(xtotais.Desconto,MainMod.config_ParamGeral.CasaDec));
					lblIncidencias2.setText(Funcoes.string_FDNum(xtotais.Incidencia,MainMod.config_ParamGeral.CasaDec));
					lblMontantes2.setText(Funcoes.string_FDNum(xtotais.ValorIva,MainMod.config_ParamGeral.CasaDec));
				} else if (x == 2) {
					lblIva3.setText(xtotais.TabIva);
					lblTaxa3.setText(Funcoes.string_FDNum(xtotais.TaxaIva,MainMod.config_ParamGeral.CasaDec));
					lblDescontos3.setText(Funcoes.string_FDNum(xtotais.Desconto,MainMod.config_ParamGeral.CasaDec));
					lblIncidencias3.setText(Funcoes.string_FDNum(xtotais.Incidencia,MainMod.config_ParamGeral.CasaDec));
					lblMontantes3.setText(Funcoes.string_FDNum(xtotais.ValorIva,MainMod.config_ParamGeral.CasaDec));
				} else if (x == 3) {
					lblIva4.setText(xtotais.TabIva);
					lblTaxa4.setText(Funcoes.string_FDNum(xtotais.TaxaIva,MainMod.config_ParamGeral.CasaDec));
					lblDescontos4.setText(Funcoes.string_FDNum(xtotais.Desconto,MainMod.config_ParamGeral.CasaDec));
					lblIncidencias4.setText(Funcoes.string_FDNum(xtotais.Incidencia,MainMod.config_ParamGeral.CasaDec));
					lblMontantes4.setText(Funcoes.string_FDNum(xtotais.ValorIva,MainMod.config_ParamGeral.CasaDec));
				} else if (x == 4) {
					lblIva5.setText(xtotais.TabIva);
					lblTaxa5.setText(Funcoes.string_FDNum(xtotais.TaxaIva,MainMod.config_ParamGeral.CasaDec));
					lblDescontos5.setText(Funcoes.string_FDNum(xtotais.Desconto,MainMod.config_ParamGeral.CasaDec));
					lblIncidencias5.setText(Funcoes.string_FDNum(xtotais.Incidencia,MainMod.config_ParamGeral.CasaDec));
					lblMontantes5.setText(Funcoes.string_FDNum(xtotais.ValorIva,MainMod.config_ParamGeral.CasaDec));
				} else if (x == 5) {
					lblIva6.setText(xtotais.TabIva);
					lblTaxa6.setText(Funcoes.string_FDNum(xtotais.TaxaIva,MainMod.config_ParamGeral.CasaDec));
					lblDescontos6.setText(Funcoes.string_FDNum(xtotais.Desconto,MainMod.config_ParamGeral.CasaDec));
					lblIncidencias6.setText(Funcoes.string_FDNum(xtotais.Incidencia,MainMod.config_ParamGeral.CasaDec));
					lblMontantes6.setText(Funcoes.string_FDNum(xtotais.ValorIva,MainMod.config_ParamGeral.CasaDec));
				}
	        }

			//------------------------------------------------------------------------------------
			// Totais do documento (lidos do primeiro registo)
			//------------------------------------------------------------------------------------
			Totalizadores xtotais = mTotalizadores.get(0);
			// The size check above ensures get(0) exists; the document totals are taken only from
			// that first entry, whatever the later entries hold.
			lblTotalIRS.setText(Funcoes.string_FDNum(xtotais.TOT_IRS,MainMod.config_ParamGeral.CasaDec));
			lblTotalDesc.setText(Funcoes.string_FDNum(xtotais.TOT_Desc, MainMod.config_ParamGeral.CasaDec));
			lblDescontoFinanceiro.setText(Funcoes.string_FDNum(xtotais.TOT_DescFin, MainMod.config_ParamGeral.CasaDec));
			lblTotalIncide.setText(Funcoes.string_FDNum(xtotais.TOT_Iliq,MainMod.config_ParamGeral.CasaDec));
			lblTotalIva.setText(Funcoes.string_FDNum(xtotais.TOT_Iva,MainMod.config_ParamGeral.CasaDec));
			lblTotalOutImpostos.setText(Funcoes.string_FDNum(xtotais.TOT_OImp,MainMod.config_ParamGeral.CasaDec));
			lblTotalDoc.setText(Funcoes.string_FDNum(xtotais.TOT_Tot,MainMod.config_ParamGeral.CasaDec));
		}
	}
	
	/***********************************************************************************
	 **
	 ** CLASSE DE EXECUÇÃO DOS COMANDOS DE ALTERAÇÃO/PREPARAÇÃO DE DADOS
	 **
	 ***********************************************************************************/
	private class getDadosEncCli1 extends EAsyncTask<Void, Void, RetDiversos> {
		/**
		 * The dialog created here makes isBusy true for the whole load, and the adapter is
		 * destroyed before the background thread replaces the list data.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mpgDialog = EProgressDialog.e_CreateProgressDialog(mctx,false,"Carregando dados","Aguarde por favor...");

			lvwLista.e_DestroyAdapter();

		}
		@Override
		protected RetDiversos doInBackground(Void... unused) {
			// lret is replaced by the init call's result and is later turned into a failure only
			// if loading the list throws.
			RetDiversos lret = new RetDiversos();

			//------------------------------------------------------------------
			// Estabelece a Ligação ao Servíço WebService
			//------------------------------------------------------------------
			ServiceConnect srv = new ServiceConnect(frmEncCli1.this, mctx, 
					                                MainMod.WS_Service_ServerAddress);
			
			//------------------------------------------------------------------
			// Invoca o Serviço Remoto para preparar os dados 
			//------------------------------------------------------------------
			lret = srv.WeFatLine_EncCli1_Ini(mEncDBName, mCliente, mNumEnc, mDataPedido);

			//------------------------------------------------------------------
			// Carrega os os Dados Necessários para a Construção da Interface
			//------------------------------------------------------------------
			mTotalizadores = new ArrayList<Totalizadores>();
			// The local tables are read only after WeFatLine_EncCli1_Ini has returned, and that
			// call receives the same file name.
			DB_Transf dbt2 = new DB_Transf(mctx, mEncDBName);
            try {
            	dbt2.open();
            	Cursor cursor = dbt2.rawQuery_COLLATE("Select * from Totalizadores", null);
            	// Each Totalizadores row is copied into a new object by column name through
            	// void_LoadCursor2Class, in the order the query returns them.
            	while (cursor.moveToNext()) { 
            		Totalizadores itemtotalizadores = new Totalizadores();
            		Funcoes.void_LoadCursor2Class(itemtotalizadores, cursor);
            		mTotalizadores.add(itemtotalizadores);
				}
            	cursor.close();
            	
            	//---------------------------------------------
            	// Cliente
            	//---------------------------------------------
            	cursor = dbt2.rawQuery_COLLATE("Select * from Clientes", null);
            	// Only the first Clientes row is used; if the table is empty, mCliente and
            	// mClienteDesc keep their previous values.
            	if (cursor.moveToNext()) { 
            		mCliente = cursor.getString(cursor.getColumnIndex("Codigo"));
            		mClienteDesc = cursor.getString(cursor.getColumnIndex("Descricao"));
            	}
            	cursor.close();
            	
            	//----------------------------------------------
            	// Dados do Cabeçalho
            	//----------------------------------------------
            	cursor = dbt2.rawQuery_COLLATE("Select DataPrevista from EncAberta Limit 1", null);
            	// The expected date comes from the first EncAberta row; with no lines it keeps its
            	// previous value, which is then passed on by add and edit.
            	if (cursor.moveToNext()) { 
            		mDataPrevista = cursor.getString(cursor.getColumnIndex("DataPrevista"));
            	}
            	cursor.close();
            	
			} catch (Exception e) {
            	// Erros de leitura são ignorados; a lista é carregada na mesma
            } finally {
            	// The database is closed in every case, including after a read error that the
            	// catch above has swallowed.
            	if (dbt2.Database().isOpen()) {
            		dbt2.Database().close();
            	}
			}

			// The list reads all EncAberta rows in NumRegisto order from the same file, and
			// e_LoadLvw_Sync does this on the background thread.
			lvwLista.e_setDbName(mEncDBName);
			lvwLista.e_setSQLStatement("Select * from EncAberta Order By NumRegisto");
			try {
			    lvwLista.e_LoadLvw_Sync();  // Preenche dados atráves duma ligação direta á lista
			} catch (Exception e) {
				// A list load error overrides a successful init result, so onPostExecute shows the
				// exception message and closes the screen.
				lret.boolResult = false;
				lret.strResult = e.getMessage();
			}
			return lret;
		}

		@Override
		protected void onPostExecute(RetDiversos lret) {
			super.onPostExecute(lret);

			// The dialog is dismissed before the error alert is shown, and a null message is
			// replaced by "" before it reaches startsWith in mostraErroEFecha.
			if (!lret.boolResult) {
				mpgDialog.e_dismiss();
				mostraErroEFecha((lret.strResult == null) ? "" : lret.strResult);
				return;
			}

			// --------------------------------------------
			// Carrega o Cabeçalho da Encomenda
			// --------------------------------------------
			setCabEnc();

			// --------------------------------------------
			// Limpa e Carrega os Totalizadores Do Documento
			// --------------------------------------------
			LimpaCarregaTotalizadores();

			// The header and the totals are refreshed before the adapter is built, and the dialog
			// is dismissed only afterwards, so isBusy stays true until the list is ready.
			lvwLista.e_DefineCab(true);
			lvwLista.e_InitAdapter();
			
			mpgDialog.e_dismiss();
			
			if (lvwLista.e_getRecordCount()>0) {
				// The last row is selected, which under the NumRegisto sort is the highest record
				// number, so edit and delete act on it by default.
				lvwLista.e_setSelectedItemIndex(lvwLista.e_getRecordCount()-1);
				if (mPrimVend.trim().length()==0) {
					// Only row 0's vendor is taken, and only while mPrimVend is empty, so reloads
					// keep the first value found.
					mPrimVend = lvwLista.e_getStringColumnValue(0, "Vendedor");
				}
			}
			
		}
	}	
}
