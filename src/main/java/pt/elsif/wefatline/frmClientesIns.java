/*
 * Shows a customer form that loads one customer from the server, lets the user edit it, and sends
 * it back. LoadCliente has ServiceConnect copy several query results into the local SQLite file:
 * the customer row, the seller and tax lists, the highest numeric code and movement counts. It
 * then fills the controls from that file, and in any mode but "A" the code field gets the next
 * free code. Saving runs ValidacoesLocais, then the address prompt, then the server validation,
 * and only then SaveCliente. SaveCliente writes the form as the single local Clientes row, uploads
 * a copy of the file and asks the server to create the customer. The progress bar's visibility is
 * the shared busy flag that stops button clicks and Back from starting work while a task runs.
 */
package pt.elsif.wefatline;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;

/**
 * Expects the "modo" and "cliente" extras built by getBaseIntent. Both stay empty when absent, so
 * an intent without them loads with code "" and gets the non-"A" behaviour.
 */
public class frmClientesIns extends EActivity {

	/*[Lista Controlos]*/
	private VerticalScrollView vsScroll;
	private ETextBox txtCodigo, txtDescricao, txtDescricaoOutra, txtContribuinte, txtDeferencia, txtRua, txtPolicia, txtMorada, txtLocal, txtContacto, txtDistrito, txtTelefone, txtTelemovel, txtFax, txtSite, txtEmail,txtObserva,txtTemplateDescricao;
	private ETextBox txtMotivoRetencao;
	private EBotao butSite, butEmail, butProximoCodigo, butGravar, butCancelar;
	private CTabPesqDefaultNew ctabPesqPais, ctabPesqGrupo, ctabPesqFamilia, ctabPesqSubFamilia, ctabPesqVendedor, ctabPesqCobrador;
	private CTabPesqPostalNew ctabPesqCodPost;
	private CTabPesqTabSituacaoNew ctabPesqSituacao;
	private CTabPesqPagaComoNew ctabPesqPagaComo;
	private CTabPesqTabDescontosTabeladosNew ctabPesqDescontoTabelado;
	private EValor evalDescontoPP,evalDescontoFinanceiroPerc,evalTaxaAgravamento;
	private EValor evalLimiteCredito,evalCondpag,evalDesconto1,evalDesconto2,evalDesconto3;
	private Esel eselTipoCli, eselPrecoStock, eselSujeitoPassivo, eselIvaCaixa,eselTipoRetencao,eselRGPD;
	private ECheckBox chkDiversos, chkCliVendedor, chkClienteIRS, chkTemplate,chkRecebePorEmail,chkRecebePorEMailPDF;
	private ListViewManager lvwListaVend, lvwImpostos;
	private CTabPesqTemplatesClientesNew cTabPesqClientesTemplate;
	private ProgressBar pgLoading;
	private Edata edatDataNascimento;
	
	/*[Privadas]*/
	private Context mctx;
	/**
	 * Code of the last record this screen sent. It is set after every save attempt, whether the
	 * save worked or not, and returned in the "codigo" extra when the activity finishes through
	 * setResultandFinish; it is empty if nothing was sent.
	 */
	private String mLastClienteSave = "";
	/**
	 * Mode from the intent. "A" locks the code field, hides the next-code button and the template
	 * area, and closes the screen after a good save. "N" adds the duplicate-code check and stamps
	 * DataCriacao. Every other value, empty included, gets the non-"A" form behaviour but neither
	 * of the "N" extras.
	 */
	private String mModo = "";
	/**
	 * Local SQLite file shared by LoadCliente, SaveCliente and both list views. The load fills it
	 * from the server, the lists read from it, and the save rewrites its Clientes table before
	 * uploading a copy.
	 */
	private String mLocalDBName = "ClientesFicha.db3";
	/**
	 * Filled on the background thread by LoadCliente and read in its onPostExecute; a template
	 * load replaces it the same way.
	 */
	private TBL_ClientesComp mTblCliente;
	/**
	 * Code of the customer chosen in the template picker. It is sent with the save and cleared
	 * after each successful non-"A" save.
	 */
	private String mCliTemplate = "";
	
	/** Especifíco do frm */
	public static Intent getBaseIntent(Context packageContext, String codigoClie, String modo) {
		// The keys "cliente" and "modo" are the ones onCreate reads back from the extras.
		Intent i = new Intent(packageContext, frmClientesIns.class);
		i.putExtra("cliente", codigoClie);
		i.putExtra("modo", modo);
		return i;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every control is looked up and configured before the first LoadCliente starts at the
        // end, because that task's results are written straight into these fields.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.frmclientesins);
        /** Aplica Gradientes */        
        MainMod.Aplica_Gradientes_Activity(this, R.id.loBase, true);
        /** ********************** */
             
        mctx = this;
                
        /** Init Activity ****************************/
        Bundle extras = getIntent().getExtras();
		// Stays empty when no extras are given, which makes the first load look up the code ''.
		String codigoCliSai = "";
		
		if(extras!=null)
		{
			if (extras.containsKey("modo")) {				
				mModo = extras.getString("modo");
			}
			if (extras.containsKey("cliente")) {				
				codigoCliSai = extras.getString("cliente");
			}
		}
		
		/**********************************************/
        vsScroll = (VerticalScrollView) findViewById(R.id.vscrollview1);       
        
        /** Controloes ************************** */       
        txtCodigo = (ETextBox) findViewById(R.id.txtCodigo);
        txtDescricao = (ETextBox) findViewById(R.id.txtDescricao);
        txtDescricaoOutra = (ETextBox) findViewById(R.id.txtDescricaoOutra);
        txtContribuinte= (ETextBox) findViewById(R.id.txtContribuinte);
        txtDeferencia = (ETextBox) findViewById(R.id.txtDeferencia);
        txtRua = (ETextBox) findViewById(R.id.txtRua);
        txtPolicia = (ETextBox) findViewById(R.id.txtPolicia);
        txtMorada = (ETextBox) findViewById(R.id.txtMorada);
        txtLocal = (ETextBox) findViewById(R.id.txtLocal);
        txtContacto = (ETextBox) findViewById(R.id.txtContacto);
        txtDistrito = (ETextBox) findViewById(R.id.txtDistrito);
        txtTelefone = (ETextBox) findViewById(R.id.txtTelefone);
        txtTelemovel = (ETextBox) findViewById(R.id.txtTelemovel);
        txtFax = (ETextBox) findViewById(R.id.txtFax);
        txtSite = (ETextBox) findViewById(R.id.txtSite);
        txtEmail= (ETextBox) findViewById(R.id.txtEmail);
        txtObserva= (ETextBox) findViewById(R.id.txtObserva);
        txtTemplateDescricao= (ETextBox) findViewById(R.id.txtTemplateDescricao);        
        txtMotivoRetencao = (ETextBox) findViewById(R.id.txtMotivoRetencao);
        
        butSite = (EBotao) findViewById(R.id.butSite);
        butSite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {								
				Uri uri = Uri.parse(txtSite.getText().toString().startsWith("http://") || txtSite.getText().toString().startsWith("https://") ? txtSite.getText().toString() : "https://" + txtSite.getText().toString());
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(i);
				}
				catch(Exception e)
				{
					(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Endereço Inválido!", "OK", null);
					e.printStackTrace();
				}
			}
		});
        
        butEmail = (EBotao) findViewById(R.id.butEmail);
        butEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {								
				// Sends to the one address in the e-mail field. The chooser gets an empty title
				// and no subject or body is set.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("plain/text");
				i.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {txtEmail.getText().toString()});			
				startActivity(Intent.createChooser(i, ""));
			}
		});
        
        butProximoCodigo = (EBotao) findViewById(R.id.butProximoCodigo);
        butProximoCodigo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				// Ignored while the progress bar is visible, so a code request is not started
				// during a load, a save or an earlier request.
				if (isBusy())
					return;
				
				(new GetProximoCodigo()).execute();
			}
		});
        
        /** ************************************** */
        
		ctabPesqPais = (CTabPesqDefaultNew)findViewById(R.id.ctabPesqPais);
		ctabPesqPais._Init(mctx, "TabPais", "Países", true, true, false);
		ctabPesqPais._SetInicialText("País - Clique para selecionar");
		
		ctabPesqGrupo = (CTabPesqDefaultNew)findViewById(R.id.ctabPesqGrupo);
		ctabPesqGrupo._Init(mctx, "TabGrupoCli", "Grupos de Clientes", false, false, false);
		// The picker list is narrowed by a condition built from configuration for the
		// Clientes/Grupo pairing. Family, subfamily and seller get the same kind of filter below,
		// while country and collector get none.
		ctabPesqGrupo._setAdditionalAndSQL(Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "Grupo", "TabGrupoCli", "Codigo"));
		ctabPesqGrupo._SetInicialText("Grupo - Clique para selecionar");
		
		ctabPesqFamilia = (CTabPesqDefaultNew)findViewById(R.id.ctabPesqFamilia);
		ctabPesqFamilia._Init(mctx, "TabFamCli", "Famílias de Clientes", false, false, false);
		ctabPesqFamilia._setAdditionalAndSQL(Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "Familia", "TabFamCli", "Codigo"));
		ctabPesqFamilia._SetInicialText("Família - Clique para selecionar");
		
		ctabPesqSubFamilia = (CTabPesqDefaultNew)findViewById(R.id.ctabPesqSubFamilia);
		ctabPesqSubFamilia._Init(mctx, "TabSubFamCli", "Subfamílias de Clientes", false, false, false);
		ctabPesqSubFamilia._setAdditionalAndSQL(Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "SubFamilia", "TabSubFamCli", "Codigo"));
		ctabPesqSubFamilia._SetInicialText("Subfamília - Clique para selecionar");
		
		ctabPesqVendedor = (CTabPesqDefaultNew)findViewById(R.id.ctabPesqVendedor);
		ctabPesqVendedor._Init(mctx, "TabVendedor", "Vendedores", false, false, false);
		ctabPesqVendedor._setAdditionalAndSQL(Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "Vendedor", "TabVendedor", "Codigo"));
		ctabPesqVendedor._SetInicialText("Vendedor - Clique para selecionar");
		
		ctabPesqCobrador = (CTabPesqDefaultNew)findViewById(R.id.ctabPesqCobrador);
		ctabPesqCobrador._Init(mctx, "TabCobradores", "Cobradores", false, false, false);
		ctabPesqCobrador._SetInicialText("Cobrador - Clique para selecionar");
  
		edatDataNascimento = (Edata)findViewById(R.id.edatDataNascimento);
		edatDataNascimento.e_setTitle("Data de Nascimento");
        /** ************************************** */
		   
		/** ************************************** */
		ctabPesqCodPost = (CTabPesqPostalNew)findViewById(R.id.ctabPesqCodPost);
		ctabPesqCodPost._Init(mctx, true, true, false);
		/** ************************************** */
        
		/** ************************************** */
		ctabPesqSituacao = (CTabPesqTabSituacaoNew)findViewById(R.id.ctabPesqSituacao);
		ctabPesqSituacao._Init(mctx, false, false, false);
		ctabPesqSituacao._SetInicialText("Situação - Clique para selecionar");
		/** ************************************** */
		
		ctabPesqPagaComo = (CTabPesqPagaComoNew)findViewById(R.id.ctabPesqPagaComo);
		ctabPesqPagaComo._Init(mctx, false, false, false);
		ctabPesqPagaComo._SetInicialText("Forma de Pagamento - Clique para selecionar");
		/** ************************************** */
		
		evalCondpag = (EValor) findViewById(R.id.evalCondpag);
		// Payment terms take whole numbers; the credit limit and the percentage fields use two
		// decimals.
		evalCondpag.e_setNumDec(0);
		
		evalLimiteCredito = (EValor) findViewById(R.id.evalLimiteCredito);
		evalLimiteCredito.e_setNumDec(2);
		
		evalDesconto1 = (EValor) findViewById(R.id.evalDesconto1);
		evalDesconto1.e_setNumDec(2);
		// Each of the three discounts, the financial discount, the surcharge rate and DescontoPP
		// is limited by its control to the range 0 to 100.
		evalDesconto1.e_setMinimo(0);
		evalDesconto1.e_setMaximo(100);
		
		evalDesconto2 = (EValor) findViewById(R.id.evalDesconto2);
		evalDesconto2.e_setNumDec(2);
		evalDesconto2.e_setMinimo(0);
		evalDesconto2.e_setMaximo(100);
		
		evalDesconto3 = (EValor) findViewById(R.id.evalDesconto3);
		evalDesconto3.e_setNumDec(2);
		evalDesconto3.e_setMinimo(0);
		evalDesconto3.e_setMaximo(100);		
		
		/** ************************************** */
		
		evalDescontoFinanceiroPerc = (EValor) findViewById(R.id.evalDescontoFinanceiroPerc);
		evalDescontoFinanceiroPerc.e_setNumDec(2);
		evalDescontoFinanceiroPerc.e_setMinimo(0);
		evalDescontoFinanceiroPerc.e_setMaximo(100);
		
		evalTaxaAgravamento = (EValor) findViewById(R.id.evalTaxaAgravamento);
		evalTaxaAgravamento.e_setNumDec(2);
		evalTaxaAgravamento.e_setMinimo(0);
		evalTaxaAgravamento.e_setMaximo(100);
		
		evalDescontoPP = (EValor) findViewById(R.id.evalDescontoPP);
		evalDescontoPP.e_setNumDec(2);
		evalDescontoPP.e_setMinimo(0);
		evalDescontoPP.e_setMaximo(100);  
		
		ctabPesqDescontoTabelado = (CTabPesqTabDescontosTabeladosNew)findViewById(R.id.ctabPesqDescontoTabelado);
		ctabPesqDescontoTabelado._Init(mctx, false, false, false);
		ctabPesqDescontoTabelado._SetInicialText("Desc. Tabelado - Clique para selecionar");
		
		/** ************************************** */
		
		chkDiversos = (ECheckBox) findViewById(R.id.chkDiversos);
		chkTemplate = (ECheckBox) findViewById(R.id.chkTemplate);		
		chkClienteIRS = (ECheckBox) findViewById(R.id.chkClienteIRS);
		chkCliVendedor = (ECheckBox) findViewById(R.id.chkCliVendedor);
		// The listener is attached before lvwListaVend is looked up further down. It only runs on
		// a later check change, such as the one LoadCliente makes when it sets CliVendedor, and by
		// then the list exists. Checking shows the seller list sized to its rows; unchecking hides
		// it.
		chkCliVendedor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					lvwListaVend.setVisibility(View.VISIBLE);
					lvwListaVend.e_setHeightBasedOnNumRecords_itemHeight();					
				}
				else
					lvwListaVend.setVisibility(View.GONE);
			}
		});
		
		// En / Ev Factura por E-Mail
		chkRecebePorEmail = (ECheckBox) findViewById(R.id.chkRecebePorEmail);
		// User clicks keep the two e-mail delivery boxes from both being ticked: ticking one while
		// the other is ticked clears the other. setChecked calls from LoadCliente do not pass
		// through these click listeners, so a loaded record is shown exactly as stored.
		chkRecebePorEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(chkRecebePorEmail.isChecked() == true && chkRecebePorEMailPDF.isChecked() == true){
					chkRecebePorEMailPDF.setChecked(false);
				}
			}
		});
		chkRecebePorEMailPDF = (ECheckBox) findViewById(R.id.chkRecebePorEmailPDF);
		chkRecebePorEMailPDF.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(chkRecebePorEMailPDF.isChecked() == true && chkRecebePorEmail.isChecked() == true){
					chkRecebePorEmail.setChecked(false);
				}
			}
		});
		/** ************************************** */
		
		/** ************************************** */
		lvwListaVend = (ListViewManager)findViewById(R.id.lvwListaVend);
		// Hidden until chkCliVendedor is checked.
		lvwListaVend.setVisibility(View.GONE);
		lvwListaVend.e_setDbName(mLocalDBName);
		lvwListaVend.e_setCabHeight(MainMod.config_alturacabvw);
		lvwListaVend.e_setRowHeight(50);
		
		// The 0 = 0 condition gives a base WHERE, so the configured seller filter can follow as
		// further conditions. The rows come from the TabVendedor copy that LoadCliente writes into
		// the local file unfiltered, so the filter is applied only here.
		String strLvwSQL = "Select * from TabVendedor Where 0 = 0 " + Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "Vendedor", "TabVendedor", "Codigo");
		String strLvwSQLOrderBy = " Order By Codigo ";
		strLvwSQL += strLvwSQLOrderBy;
		lvwListaVend.e_setSQLStatement(strLvwSQL);
		
		// The check boxes carry the selection; SaveCliente joins the checked codes into
		// Vendedores.
		lvwListaVend.e_setCheckBoxes(true);
		lvwListaVend.e_addColumn(new ListViewColumn("Codigo", "Código", 100, 0, 0, "", 0));
		lvwListaVend.e_addColumn(new ListViewColumn("Descricao", "Descrição", 400, 0, 0, "", 0, false, true));
		/** ************************************** */
		
		/** ************************************** */
		lvwImpostos = (ListViewManager) findViewById(R.id.lvwImpostos);
		lvwImpostos.e_setDbName(mLocalDBName);
		lvwImpostos.e_setCabHeight(MainMod.config_alturacabvw);
		lvwImpostos.e_setRowHeight(50);
		// Reads the tax list from the local copy of ImpostosConfig; checked rows become the
		// Impostos string on save.
		lvwImpostos.e_setSQLStatement("Select * from ImpostosConfig Order By Codigo ");
		lvwImpostos.e_setCheckBoxes(true);
		lvwImpostos.e_addColumn(new ListViewColumn("Codigo", "Código", 100, 0, 0, "", 0));
		lvwImpostos.e_addColumn(new ListViewColumn("Descricao", "Descrição", 400, 0, 0, "", 0, false, true));
		/** ************************************** */
		
		LinearLayout loTemplate = (LinearLayout) findViewById(R.id.loTemplate);
		// The template controls are hidden in mode "A", so a template can only be applied in the
		// other modes.
		if(mModo.equals("A"))
		{
			loTemplate.setVisibility(View.GONE);
		}
		
		cTabPesqClientesTemplate = (CTabPesqTemplatesClientesNew)findViewById(R.id.cTabPesqClientesTemplate);
		cTabPesqClientesTemplate._Init(mctx, false, true, false);
		cTabPesqClientesTemplate._SetInicialText("Cliente Template - Clique para selecionar");
		// Only customers flagged Template=1 are offered.
		cTabPesqClientesTemplate._setAdditionalAndSQL(" and Clientes.Template=1 ");
		cTabPesqClientesTemplate.setOnClicouListener(new CTabPesqTemplatesClientesNew.onClicouListener() {			
			@Override
			public void onClicou(TBL_Clientes cliente) {
				// Picking a template loads that customer's data through the same task as a normal
				// load. The code field still gets the next free code, and the template flag and
				// description are cleared afterwards, so the copy becomes a new ordinary record.
				if(cliente.Codigo.length() >0)
				{
					mCliTemplate = cliente.Codigo;
					(new LoadCliente(cliente.Codigo, true)).execute();
				}
			}
		});
		/** ************************************** */
		
		eselTipoCli = (Esel) findViewById(R.id.eselTipoCli);
		eselTipoCli.e_setTitle("Tipo de Cliente", false);
		eselTipoCli.e_setLista(MainMod.Lista_TipoCli);
		
		eselPrecoStock = (Esel) findViewById(R.id.eselPrecoStock);
		eselPrecoStock.e_setTitle("Preçário", false);
		eselPrecoStock.e_setLista(MainMod.Lista_PrecoStock);
		
		eselSujeitoPassivo = (Esel) findViewById(R.id.eselSujeitoPassivo);
		eselSujeitoPassivo.e_setTitle("Sujeito Passivo", false);
		eselSujeitoPassivo.e_setLista(MainMod.Lista_NaoSim);
		
		eselIvaCaixa = (Esel) findViewById(R.id.eselIvaCaixa);
		eselIvaCaixa.e_setTitle("IVA - Regime de Caixa", false);
		eselIvaCaixa.e_setLista(MainMod.Lista_NaoSim);
		
		eselRGPD = (Esel) findViewById(R.id.eselRGPD);
		eselRGPD.e_setTitle("RGPD", false);
		eselRGPD.e_setLista(MainMod.Lista_RGPD_Fichas);
		
		
		eselTipoRetencao = (Esel) findViewById(R.id.eselTipoRetencao);
		eselTipoRetencao.e_setTitle("Tipo de Retenção", false);
		eselTipoRetencao.e_setLista(MainMod.Lista_TipoRetencao);
		/** ************************************** */
        
		
        /** ************************************** */
        butGravar = (EBotao) findViewById(R.id.butGravar);
        butGravar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Save chain: busy check, then the access check for the save button, then
				// ValidacoesLocais. That method stops at the first failing field or continues
				// through the address prompt and the server validation to SaveCliente.
				if (isBusy())
					return;
				
				if (!MainMod.CheckAcesso("frmClientes", "Ficha de Clientes", "butGravar")) {
					(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
					return;
				}
				
				ValidacoesLocais();
			}
		});
        
        butCancelar = (EBotao) findViewById(R.id.butCancelar);
        butCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isBusy())
					return;
				
				// Closing here sets no result, so the caller gets RESULT_CANCELED; Back instead
				// returns RESULT_OK with the last saved code.
				finish();
			}
		});
        
        // Its visibility is the busy flag read by isBusy; each task shows it in onPreExecute and
        // hides it in onPostExecute.
        pgLoading = (ProgressBar)findViewById(R.id.pgLoading);
        /** ************************************** */
		
		(new LoadCliente(codigoCliSai, false)).execute();
    }
	
	/** Activa / Desactiva Campos da Ficha */
	private void EnableFields(boolean enabled) {
		// Buttons are not in this list, so site, e-mail, next-code, save and cancel stay clickable
		// during a load; the busy checks in their handlers cover next-code, save and cancel. After
		// a load, LoadCliente disables the code field again in mode "A", and also the taxpayer
		// number and country when the customer has movements.
		txtCodigo.setEnabled(enabled);
		txtDescricao.setEnabled(enabled);
		ctabPesqSituacao.setEnabled(enabled);
		ctabPesqGrupo.setEnabled(enabled);
		ctabPesqFamilia.setEnabled(enabled);
		ctabPesqSubFamilia.setEnabled(enabled);
		chkDiversos.setEnabled(enabled);
		txtDeferencia.setEnabled(enabled);
		txtMorada.setEnabled(enabled);
		txtLocal.setEnabled(enabled);
		ctabPesqCodPost.setEnabled(enabled);
		txtContribuinte.setEnabled(enabled);
		txtTelefone.setEnabled(enabled);
		txtFax.setEnabled(enabled);
		eselPrecoStock.setEnabled(enabled);
		ctabPesqVendedor.setEnabled(enabled);
		evalLimiteCredito.setEnabled(enabled);
		evalCondpag.setEnabled(enabled);
		evalDesconto1.setEnabled(enabled);
		evalDesconto2.setEnabled(enabled);
		evalDesconto3.setEnabled(enabled);
		txtEmail.setEnabled(enabled);
		txtSite.setEnabled(enabled);
		eselTipoCli.setEnabled(enabled);
		txtObserva.setEnabled(enabled);
		chkCliVendedor.setEnabled(enabled);
		lvwListaVend.setEnabled(enabled);
		ctabPesqPagaComo.setEnabled(enabled);		
		chkClienteIRS.setEnabled(enabled);
		txtTelemovel.setEnabled(enabled);
		lvwImpostos.setEnabled(enabled);
		ctabPesqCobrador.setEnabled(enabled);
		txtDescricaoOutra.setEnabled(enabled);
		chkTemplate.setEnabled(enabled);
		txtTemplateDescricao.setEnabled(enabled);
		txtPolicia.setEnabled(enabled);
		txtRua.setEnabled(enabled);
		txtDistrito.setEnabled(enabled);
		txtContacto.setEnabled(enabled);
		ctabPesqPais.setEnabled(enabled);
		evalDescontoPP.setEnabled(enabled);
		evalDescontoFinanceiroPerc.setEnabled(enabled);
		evalTaxaAgravamento.setEnabled(enabled);
		ctabPesqDescontoTabelado.setEnabled(enabled);
		edatDataNascimento.setEnabled(enabled);
		eselSujeitoPassivo.setEnabled(enabled);
		eselTipoRetencao.setEnabled(enabled);
		txtMotivoRetencao.setEnabled(enabled);
		eselIvaCaixa.setEnabled(enabled);
		eselRGPD.setEnabled(enabled);
		chkRecebePorEmail.setEnabled(enabled);
		chkRecebePorEMailPDF.setEnabled(enabled);
	}
	
	/** Faz Validaçºoes Locais */
	private void ValidacoesLocais() {
		
		/** Enquadra Cliente diversos com tipo de cliente */
		if (chkDiversos.isChecked())
		{
			// A customer marked Diversos is forced to type "D" before anything else is checked, so
			// the saved type matches the box even when a later check stops this save.
			if (!eselTipoCli.e_getChave().equals("D"))
				eselTipoCli.e_setChave("D");
		}			
		/** ********************************************* */		
		
		/** Valida Código de cliente */
		if (txtCodigo.getText().toString().trim().length() == 0) {
			(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Tem que indicar o código do cliente!", "Ok", null);
			return;
		}
		
		// When ZerarClientes is 1, a code shorter than 10 characters is rewritten through
		// Funcoes.string_Zerar with 10 before the other checks. The field keeps the rewritten text
		// even if a later check stops the save.
		if(MainMod.config_ParamGeral.ZerarClientes==1) {
			if(txtCodigo.getText().toString().trim().length()<10)
				txtCodigo.setText(Funcoes.string_Zerar(txtCodigo.getText().toString().trim(), 10));
		}
		
		/** *********************************** */
		
		/** Valida Descricao de cliente */
		if (txtDescricao.getText().toString().trim().length() == 0) {
			(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Tem que indicar a descrição do cliente!", "Ok", null);
			return;
		}
		/** *********************************** */
		
		/** Valida Código Postal */
		if (ctabPesqCodPost._getConteudo().Codigo.equals("")) {
			(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Tem que indicar o código postal!", "Ok", null);
			// An empty postal code blocks the save, whereas empty address lines are only raised
			// later in a prompt that can be skipped.
			return;
		}
		/** *********************************** */
		
		/** Valida Contribuinte */
		if (txtContribuinte.getText().toString().trim().length() == 0) {
			(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Tem que indicar o nº. de contribuinte!", "Ok", null);
			return;
		}
		/** *********************************** */		
		
		/** Valida País */
		if (ctabPesqPais._getConteudo().Codigo.trim().length() == 0) {
			(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Tem que indicar o país!", "Ok", null);
			return;
		}
		/** *********************************** */			
		
		//Valida En / Ev Factura por E-Mail
		if ((chkRecebePorEMailPDF.isChecked() == true || chkRecebePorEmail.isChecked() == true) && txtEmail.getText().toString().trim().length() == 0) {
			(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Não definiu o e-mail!", "Ok", null);
			return;
		}
		
		/** Valida Situaçao de cliente */
		if (ctabPesqSituacao._getConteudo().Codigo.trim().length() == 0) {
			(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Tem que indicar a situação!", "Ok", null);
			return;
		}
		/** *********************************** */
		
		/** Valida Grupo de cliente */
		if (ctabPesqGrupo._getConteudo().Codigo.trim().length() == 0) {
			(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Tem que indicar o grupo!", "Ok", null);
			return;
		}
		/** *********************************** */
		
		/** Valida Familia de cliente */
		if (ctabPesqFamilia._getConteudo().Codigo.trim().length() == 0) {
			(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Tem que indicar a família!", "Ok", null);
			return;
		}
		/** *********************************** */
		
		/** Valida SubFamilia de cliente */
		if (ctabPesqSubFamilia._getConteudo().Codigo.trim().length() == 0) {
			(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Tem que indicar a subfamília!", "Ok", null);
			return;
		}
		/** *********************************** */	
		
		/** Valida Vendedor de cliente */
		if (ctabPesqVendedor._getConteudo().Codigo.trim().length() == 0) {
			(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Tem que indicar o vendedor!", "Ok", null);
			return;
		}
		/** *********************************** */
		
		/** Valida Sujeito Passivo */
		if (eselSujeitoPassivo.e_getChave().equals("-1")) {
			// With the "-1" key the choice is mandatory when Retalhista is 1, and the message is
			// longer. Otherwise it is mandatory only when ObrigaSujPassivo is 1. When neither flag
			// is set the save goes on, and SaveCliente stores 0 because only the key "1" maps to
			// 1.
			if(MainMod.config_ParamGeral.Retalhista==1) {
				(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Não indicou se o cliente é considerado ou não sujeito passivo em termos de IVA\n" + 
			                                                  "Esta definição é importante tendo em conta os limites máximos para emissão de Faturas Simplificadas!", "Ok", null);
				return;
			} else
			{
				if(MainMod.config_ParamGeral.ObrigaSujPassivo==1) {
					(new EAlert(mctx)).e_ShowInfoAlert("Atenção", "Não indicou se o cliente é considerado ou não sujeito passivo em termos de IVA", "Ok", null);
					return;
				}	
			}
		}
		/** *********************************** */
		
		/** Validar campos da morada */		
		ValidaPerguntas1_Morada();
		/** *********************************** */
	}
	
	/**
	 * Checks the five address text fields. When all are filled it goes straight to ValidaGravar;
	 * otherwise it asks whether to go back, fill the blanks with "Desconhecido", or continue with
	 * them empty.
	 */
	private void ValidaPerguntas1_Morada() {
		/** Valida Rua	 */
		String strValRua = "", strValPolicia = "", strValMorada = "", strValLocal = "", strValDistrito = "";
		
		// The label strings are only joined to test whether any field is blank; they are not put
		// into the message.
		if (txtRua.getText().toString().trim().length() == 0)
		{
			strValRua = "Rua ";			
		}
		/** *********************************** */
		
		/** Valida Polícia	 */
		if (txtPolicia.getText().toString().trim().length() == 0)
		{
			strValPolicia = "Polícia ";
		}
		/** *********************************** */
		
		/** Valida Morada	 */
		if (txtMorada.getText().toString().trim().length() == 0)
		{
			strValMorada = "Morada ";		
		}
		/** *********************************** */
		
		/** Valida Localidade	 */		
		if (txtLocal.getText().toString().trim().length() == 0)
		{
			strValLocal = "Localidade ";			
		}
		/** *********************************** */
		
		/** Valida Distrito	 */
		if (txtDistrito.getText().toString().trim().length() == 0)
		{
			strValDistrito = "Distrito ";			
		}
		/** *********************************** */
		
		/** Todos os campos da morada preenchidos	 */
		if (	(strValRua + strValPolicia + strValMorada + strValLocal + strValDistrito).equals("")		)
		{
			ValidaGravar();
			return;
		}
		/** *********************************** */
		
		/** Ainda faltam Valores por Preencher nos Valores da morada	 */
		EAlert al = new EAlert(mctx);		
		// Button 2 fills only the blank fields with "Desconhecido" and button 3 keeps them blank;
		// both then continue to ValidaGravar. Any other button value matches no case, so the
		// dialog closes and the form stays open for editing.
		al.setOnClicouListener(new EAlert.onClicouListener() {			
			@Override
			public void Clicou(Context context, int Button, String Title, String Body, String Extra, Object Dados) {
				switch (Button) {
				case 2:	
					//continuar preenchendo com Desconhecido
					if (txtRua.getText().toString().trim().length() == 0)
					{
						txtRua.setText("Desconhecido");
					}
					if (txtPolicia.getText().toString().trim().length() == 0)
					{
						txtPolicia.setText("Desconhecido");
					}
					if (txtMorada.getText().toString().trim().length() == 0)
					{
						txtMorada.setText("Desconhecido");
					}
					if (txtLocal.getText().toString().trim().length() == 0)
					{
						txtLocal.setText("Desconhecido");
					}
					if (txtDistrito.getText().toString().trim().length() == 0)
					{
						txtDistrito.setText("Desconhecido");
					}
					
					ValidaGravar();
					break;
				case 3:
					// Continuar sem preencher
					ValidaGravar();
					break;
				}
			}
		});
		al.e_ShowMultiButtonAlert("Indique a sua seleção", "Não preencheu todos os da identificação da morada.",
								null, "Voltar e preencher", "Continuar preenchendo com 'Desconhecido'", "Continuar sem preencher");		
		/** *********************************** */
	}

	/**
	 * Runs the service-side checks and starts SaveCliente only when the listener reports
	 * Autorizado. When it is not authorised nothing more happens here, and pAvisos is not used.
	 */
	private void ValidaGravar()
	{
		ServiceValidacoes sval = new ServiceValidacoes(mctx);
		sval.setOnValidouListener(new ServiceValidacoes.onValidouListener() {			
			@Override
			public void onValidou(String pAvisos, boolean Autorizado) {
				if (Autorizado)
					(new SaveCliente()).execute();
			}
		});
		
		// Semicolon-terminated list of checks: the taxpayer number in every mode, plus whether the
		// code already exists in mode "N".
		String valida = "validacontribuinte;";
		if (mModo.equals("N"))
			valida = "validacontribuinte;codclienteexiste;";
		// Only the code, the taxpayer number, the country code and the check list are filled;
		// every other positional argument is an empty string or zero.
		sval.Valida("Ficha de Clientes", "", "", "", txtCodigo.getText().toString(), "", 0.0, "", "", "", "", 0.0, 0.0, 0.0, 0.0, 0.0, "", "", txtContribuinte.getText().toString(), ctabPesqPais._getConteudo().Codigo, valida, 0.0, "", "", "", "", "", "", "", "", "", "",0, "", "", "", "", "", "", "", "", "");
	}
	
	/**
	 * Returns the last sent code in the "codigo" extra; it is empty if no save ran while this
	 * screen was open.
	 */
	private void setResultandFinish(int Result) {
		Intent it = new Intent();
		it.putExtra("codigo", mLastClienteSave);
		setResult(Result,it);
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		// Impedir Cancelar a Acção
		if (isBusy())
			return;
		// Back is ignored while busy and otherwise reports RESULT_OK, even when nothing was saved.
		setResultandFinish(RESULT_OK);
	}
	
	private boolean isBusy() {
		// The progress bar doubles as the busy flag; no other field tracks running tasks.
		return pgLoading.getVisibility() == View.VISIBLE;
	}
	
	/** Grava Alterações à ficha do Cliente */
	private class SaveCliente extends EAsyncTask<Void, Void, RetDiversos>
	{
		/**
		 * Snapshot of the form taken on the UI thread in onPreExecute, so doInBackground reads no
		 * views.
		 */
		private TBL_ClientesComp clienteSave;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The busy bar is shown before the snapshot, so later save, cancel or Back presses are
			// ignored until onPostExecute hides it.
			pgLoading.setVisibility(View.VISIBLE);
			
			clienteSave = new TBL_ClientesComp();
			clienteSave.Codigo = txtCodigo.getText().toString();
			clienteSave.Descricao = txtDescricao.getText().toString();
			clienteSave.Situacao = ctabPesqSituacao._getConteudo().Codigo;
			clienteSave.Grupo = ctabPesqGrupo._getConteudo().Codigo;
			clienteSave.Familia = ctabPesqFamilia._getConteudo().Codigo;
			clienteSave.Subfamilia = ctabPesqSubFamilia._getConteudo().Codigo;
			// Diversos is stored as the string "1" or "0"; the other check boxes below become the
			// ints 1 or 0.
			clienteSave.Diversos = chkDiversos.isChecked() ? "1" : "0";
			clienteSave.Deferencia = txtDeferencia.getText().toString();
			clienteSave.Morada = txtMorada.getText().toString();
			clienteSave.Local = txtLocal.getText().toString();
			clienteSave.CodPost = ctabPesqCodPost._getConteudo().Codigo;
			clienteSave.Contribuinte = txtContribuinte.getText().toString();
			clienteSave.Telefone = txtTelefone.getText().toString();
			clienteSave.Fax = txtFax.getText().toString();
			clienteSave.PrecoStock = eselPrecoStock.e_getChave();
			clienteSave.Vendedor = ctabPesqVendedor._getConteudo().Codigo;
			clienteSave.LimiteCredito = evalLimiteCredito.e_getValor();
			clienteSave.CondPag = evalCondpag.e_getValor();
			clienteSave.Desconto1 = evalDesconto1.e_getValor();
			clienteSave.Desconto2 = evalDesconto2.e_getValor();
			clienteSave.Desconto3 = evalDesconto3.e_getValor();
			clienteSave.Email = txtEmail.getText().toString();
			clienteSave.Site = txtSite.getText().toString();
			clienteSave.TipoCli = eselTipoCli.e_getChave();			
			clienteSave.Observa = txtObserva.getText().toString();
			clienteSave.CliVendedor = (chkCliVendedor.isChecked() ? 1 : 0);
			
			String strVendedores = "";
			for (int i = 0; i < lvwListaVend.e_getRecordCount(); i++) {
				if (lvwListaVend.e_getItemChecked(i))
					strVendedores += "\u00a7" + lvwListaVend.e_getStringColumnValue(i, "Codigo");
			}
			clienteSave.Vendedores = strVendedores;
			
			clienteSave.PagaComo = ctabPesqPagaComo._getConteudo().Codigo;
			clienteSave.ClienteIRS = (chkClienteIRS.isChecked() ? 1 : 0);
			clienteSave.Telemovel = txtTelemovel.getText().toString();
			
			String strImpostos = "";
			for (int i = 0; i < lvwImpostos.e_getRecordCount(); i++) {
				if (lvwImpostos.e_getItemChecked(i))
					strImpostos += "\u00a7" + lvwImpostos.e_getStringColumnValue(i, "Codigo");
			}
			clienteSave.Impostos = strImpostos;
			
			clienteSave.Cobrador = ctabPesqCobrador._getConteudo().Codigo;			
			clienteSave.DescricaoOutra = txtDescricaoOutra.getText().toString();
			clienteSave.Template = (chkTemplate.isChecked() ? 1 : 0);
			clienteSave.TemplateDescricao = txtTemplateDescricao.getText().toString();
			clienteSave.Policia = txtPolicia.getText().toString();
			clienteSave.Rua = txtRua.getText().toString();
			clienteSave.Distrito = txtDistrito.getText().toString();
			clienteSave.Contacto = txtContacto.getText().toString();
			clienteSave.Pais = ctabPesqPais._getConteudo().Codigo;
			clienteSave.DescontoPP = evalDescontoPP.e_getValor();			
			clienteSave.DescontoFinanceiroPerc = evalDescontoFinanceiroPerc.e_getValor();
			clienteSave.TaxaAgravamento = evalTaxaAgravamento.e_getValor();
			clienteSave.DescontoTabelado = ctabPesqDescontoTabelado._getConteudo().Codigo;
			clienteSave.DataNascimento = edatDataNascimento.e_getDataAMD();
			// Only the key "1" counts as subject; "0" and the unset "-1" both store 0. IVACaixa
			// below follows the same rule.
			clienteSave.SujeitoPassivo = (eselSujeitoPassivo.e_getChave().equals("1") ? 1 : 0);
			clienteSave.TipoRetencao = eselTipoRetencao.e_getChave();
			clienteSave.MotivoRetencao = txtMotivoRetencao.getText().toString();
			clienteSave.IVACaixa = (eselIvaCaixa.e_getChave().equals("1") ? 1 : 0);
			clienteSave.RGPD = Funcoes.int_dr(eselRGPD.e_getChave());
			
			clienteSave.RecebePorEMail = (chkRecebePorEmail.isChecked() ? 1 : 0);
			clienteSave.RecebePorEMailPDF = (chkRecebePorEMailPDF.isChecked() ? 1 : 0);
			// DataCriacao is set only in mode "N"; other modes leave whatever a new
			// TBL_ClientesComp holds.
			if(mModo.equals("N"))
				clienteSave.DataCriacao = Funcoes.string_getCurrentDateAMD();			
		}
		
		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos rdRet = new RetDiversos();
			
			ContentValues cvCliente = new ContentValues();
			// Turns the snapshot's fields into one row of column values for the local insert.
			cvCliente = Funcoes.CV_From_Class(clienteSave, "");
			
			DB_Transf dbt = new DB_Transf(mctx, mLocalDBName);
			try {
				dbt.open();
				
				/** Apaga tabela e insere novo registos */
				dbt.Database().delete("Clientes", "", null);
				
				// All local Clientes rows are deleted first, so after the insert the file holds
				// exactly this one customer, and that is the row the upload carries. A failed
				// insert throws, so the catch returns its message and nothing is uploaded.
				dbt.Database().insertOrThrow("Clientes", null, cvCliente);
				/** ********************************** */				
				
			} catch (Exception e) {
				rdRet.boolResult = false;
				rdRet.strResult = String.valueOf(e.getMessage());
				return rdRet;
			} finally {
				// The database is closed before the file copy and upload that follow.
				if (dbt.Database().isOpen())
					dbt.Database().close();
			}
			
			try {			
				// Upload and create run only when the local write succeeded. Exceptions here are
				// only printed, and the result is whatever rdRet holds at that point: the fresh
				// object, unless the create call has already returned.
				ServiceConnect wfl = new ServiceConnect(frmClientesIns.this, mctx, MainMod.WS_Service_ServerAddress);
				
				/** Copia a base de dados sqlite e faz upload */
				// The folder DB_Transf wrote ClientesFicha.db3 to
				String localPath = mctx.getDatabasePath(mLocalDBName).getParent() + "/";
				// Builds a distinct upload name from the prefix, the database name, the code and
				// the current date-time. The replaces below turn ':', '/', '\' and spaces into
				// '_', so a time stamp with colons, slashes or spaces still gives a single file
				// name inside localPath.
				String nomeFicheiroGuid =  "FichaCli" + MainMod.WS_Service_SQLDataBase + clienteSave.Codigo + Funcoes.string_getCurrentDateTime() + ".db3";
				nomeFicheiroGuid = nomeFicheiroGuid.replace(":", "_");
				nomeFicheiroGuid = nomeFicheiroGuid.replace("/", "_");
				nomeFicheiroGuid = nomeFicheiroGuid.replace("\\", "_");
				nomeFicheiroGuid = nomeFicheiroGuid.replace(" ", "_");
				
				// The copy is uploaded and the original keeps its fixed name for the next load.
				// The create call receives the name returned by the upload, together with the
				// code, the mode and the template code.
				Funcoes.fileCopy(new File(localPath+mLocalDBName),new File(localPath+nomeFicheiroGuid));
				String nomeGuid = wfl.SendFileToServer(localPath, nomeFicheiroGuid, true);
				/** *************************************** */
				
				rdRet = wfl.WeFatLine_CriaCli(nomeGuid, clienteSave.Codigo, mModo, mCliTemplate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return rdRet;
		}
		
		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			pgLoading.setVisibility(View.GONE);
			
			// Set on failure as well, so Back after a failed save still returns this code.
			mLastClienteSave = txtCodigo.getText().toString();
			
			if (result.boolResult) {
				// Mode "A" closes with RESULT_OK. Other modes clear any template choice, and if a
				// template was chosen they also reset the price-list key to "1". They then reload
				// with code "", which fills the form from that empty lookup and puts the next free
				// code in the code field.
				if (mModo.equals("A"))
				{
					setResultandFinish(RESULT_OK);
				}
				else {
					if(cTabPesqClientesTemplate._getConteudo().Codigo.trim().length()>0)
					{
						cTabPesqClientesTemplate._Clear();
						eselPrecoStock.e_setChave("1");
					}				
					mCliTemplate = "";
					(new LoadCliente("", false)).execute();					
				}
			} 
			else {
				String strExcp = "";
				// An "exp_" prefix is cut off before showing, so "exp_X" shows as "X"; other
				// messages are shown unchanged. Nothing is reloaded, so the form keeps the user's
				// input.
				if (result.strResult.startsWith("exp_"))
					strExcp = result.strResult.substring(4);
				else
					strExcp = result.strResult;
				
				EAlert al = new EAlert(mctx);
				al.e_ShowInfoAlert("Atenção", strExcp, "Ok", null);
			}
		}
	}
	/** ************************************** */
	
	private class LoadCliente extends EAsyncTask<Void, Void, RetDiversos>
	{
		/**
		 * Next free code as text, computed in doInBackground; it stays empty if the ProxCliente
		 * table has no row.
		 */
		private String mProxCod = "";
		/**
		 * Count of MovCliente plus MovProcessos rows for the code; in mode "A" a nonzero value
		 * locks the taxpayer number and the country.
		 */
		private int mContaMovs = 0;
		private String mCliLoad = "";
		/**
		 * True for a template load, which clears the template fields after filling the form.
		 */
		private boolean mFromTemplate = false;
		
		public LoadCliente(String cliLoad, boolean fromtemplate)
		{
			mCliLoad = cliLoad;
			mFromTemplate = fromtemplate;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgLoading.setVisibility(View.VISIBLE);
			// Their rows are replaced on the background thread, so the lists let go of them until onPostExecute.
			lvwListaVend.e_DestroyAdapter();
			lvwImpostos.e_DestroyAdapter();
			
			/** Desactiva Controlos */
			EnableFields(false);
			/** *********************** */
		}
		
		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos rdRet = new RetDiversos();
			
			// Escapa as plicas do código usado nas consultas
			String cliSQL = mCliLoad == null ? null : mCliLoad.replace("'", "''");
			
			// The escaped code is used in the customer, MovCliente and MovProcessos queries; A'1
			// becomes A''1 inside the quotes.
			String strFields = "From  Clientes With (NoLock) Where Codigo='" + cliSQL + "'";
			String strSQL_TabVend = "Select NumRegisto, Codigo, Descricao from TabVendedor With (NoLock) Order By Codigo";
			String strSQL_Impost = "Select NumRegisto, Codigo, Descricao from ImpostosConfig With (NoLock) Order By Codigo";
			// Highest code among the codes that pass isnumeric, as text, or "0" when none do. For
			// example, codes 12, 40 and X9 give "40".
			String strSQL_UltCod = "Select  UltCod = convert(varchar(10), IsNull(Max(convert(numeric,Codigo)),0)) from Clientes With (NoLock) where isnumeric(Codigo)=1 ";
			String strSQL_ContaCli = "Select Count(NumRegisto) as Contagem from MovCliente With (NoLock) Where Codigo='" + cliSQL + "'";
			String strSQL_ContaProcessos = "Select Count(NumRegisto) as Contagem from MovProcessos With (NoLock) Where Entidade='" + cliSQL + "'";

			ServiceConnect sc = new ServiceConnect(frmClientesIns.this, mctx, MainMod.WS_Service_ServerAddress);
			// Each name/query pair is fetched from the server into the local file under that name,
			// and the local reads below depend on these table names. A failed fetch returns at
			// once, before mTblCliente is replaced.
			rdRet = sc.Get_Server_Data_DB3(mLocalDBName, 
										"Clientes", "Select NumRegisto, Codigo, Descricao, Situacao, Grupo, Familia, Diversos, Subfamilia, Deferencia, Morada, Local, CodPost, Contribuinte, Telefone, Fax, PrecoStock, Vendedor, LimiteCredito,CondPag, Desconto1, Desconto2, Desconto3, Email, Site, TipoCli, Observa, Utilizador, DataSys, CliVendedor, Vendedores, ConfPassa, PagaComo, CriadoPeloUtilizador, ClienteIRS, Telemovel, Impostos, RecebePorEMail, Cobrador, DescricaoOutra, Template, TemplateDescricao, Policia, Rua, Distrito, Contacto, Pais, DescontoPP, DataCriacao, DescontoFinanceiroPerc, TaxaAgravamento, DescontoTabelado, AutoFacturacao, DataNascimento, RecebePorEMail, RecebePorEMailPDF, SujeitoPassivo, TipoRetencao, MotivoRetencao, IVACaixa, RGPD " + strFields, 
										"TabVendedor", strSQL_TabVend, 
										"ImpostosConfig", strSQL_Impost,
										"ProxCliente", strSQL_UltCod,
										"ContaMovCli", strSQL_ContaCli,
										"ContaMovProcessos", strSQL_ContaProcessos
											);	
			if (!rdRet.boolResult)
				return rdRet;
			
			DB_Transf dbt = new DB_Transf(mctx, mLocalDBName);
			mTblCliente = new TBL_ClientesComp();
			try {
				dbt.open();
				
				//Load Cabeçalho				
				Cursor mCursor = dbt.rawQuery_COLLATE("Select * from Clientes", null);
	        	// Only the first row is loaded; when no customer matches, mTblCliente keeps the
	        	// values of a new object.
	        	if(mCursor.moveToNext()) {
	        		Funcoes.void_LoadCursor2Class(mTblCliente, mCursor);				
	        	}
	        	mCursor.close();
	        	
	        	mCursor = dbt.rawQuery_COLLATE("Select UltCod from ProxCliente", null);
	        	if(mCursor.moveToNext())
	        		mProxCod = mCursor.getString(mCursor.getColumnIndex("UltCod"));
	        	mCursor.close();	        	
	        	
	        	/** Testa se o cliente tem movimentos */
	        	mContaMovs = 0;
	        	mCursor = dbt.Database().rawQuery("Select Contagem from ContaMovCli", null);
	        	if(mCursor.moveToNext())
	        		mContaMovs = mCursor.getInt(mCursor.getColumnIndex("Contagem"));
	        	mCursor.close();
	        	
	        	// Process movements are added to the customer movements, so either kind counts
	        	// towards locking the fields.
	        	mCursor = dbt.Database().rawQuery("Select Contagem from ContaMovProcessos", null);
	        	if(mCursor.moveToNext())
	        		mContaMovs += mCursor.getInt(mCursor.getColumnIndex("Contagem"));
	        	mCursor.close();	        	
	        	/** ********************************* */
	        	
		        /** Define o proximo código */
		        if (mProxCod.trim().length() > 0) {
		        	long longProxCod = Long.valueOf(mProxCod) + 1;
		        	
		        	if(MainMod.config_ParamGeral.ZerarClientes==1)
		        		mProxCod = Funcoes.string_Zerar(String.valueOf(longProxCod), 10);
		        	else
		        		mProxCod = String.valueOf(longProxCod);
		        }
		        /** ********************* */
		        
				lvwImpostos.e_LoadLvw_Sync();
				lvwListaVend.e_LoadLvw_Sync();
			} catch (Exception ex) {
				rdRet.boolResult = false;
				rdRet.strResult = ex.getMessage();
			} finally {
			 	if(dbt.Database().isOpen())
			 		dbt.close();
		    }						
			
			return rdRet;
		}
		
		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			pgLoading.setVisibility(View.GONE);
			
			// A failed load shows the message and closes the screen when the alert is dismissed.
			if (!result.boolResult) {
				String strExcp = "";
				if (result.strResult.startsWith("exp_"))
					strExcp = result.strResult.substring(4);
				else
					strExcp = result.strResult;
				EAlert al = new EAlert(mctx);					
				al.setOnClicouListener(new EAlert.onClicouListener() {					
					@Override
					public void Clicou(Context context, int Button, String Title, String Body, String Extra, Object Dados) {
						finish();						
					}
				});
				al.e_ShowInfoAlert("Atenção", strExcp, "Ok", null);
				return;
			}
			
			/** Activa Controlos */
			EnableFields(true);
			/** ******************** */
			
			if (mModo.equals("A"))
			{
				// In mode "A" the code cannot change and no next code is offered.
				txtCodigo.setEnabled(false);
				butProximoCodigo.setVisibility(View.GONE);
				
				/** Testa se o cliente tem movimentos */				
				if (mContaMovs > 0) 
				{
					// A customer that already has movements cannot change taxpayer number or
					// country in mode "A".
					txtContribuinte.setEnabled(false);
					ctabPesqPais.setEnabled(false);
				}
				/** ********************************* */
			}
			else
			{
				butProximoCodigo.setVisibility(View.VISIBLE);
			}
			
			if(mTblCliente!=null) {
			
				lvwListaVend.e_notifyAdapter();
				lvwImpostos.e_notifyAdapter();
				// Height follows the tax row count. The code field below shows the loaded code
				// only in mode "A"; other modes show the next free code, so a template copy is not
				// saved under the template's code.
				lvwImpostos.e_setHeightBasedOnNumRecords_itemHeight();
				
				//Coloca Cabeçalho nos componentes
				
				if (mModo.equals("A"))
					txtCodigo.setText(mTblCliente.Codigo);
				else
					txtCodigo.setText(mProxCod);
				
				txtDescricao.setText(mTblCliente.Descricao);
				ctabPesqSituacao._setConteudo(mTblCliente.Situacao);
				ctabPesqGrupo._setConteudo(mTblCliente.Grupo);
				ctabPesqFamilia._setConteudo(mTblCliente.Familia);
				ctabPesqSubFamilia._setConteudo(mTblCliente.Subfamilia);
				// Diversos is compared as a string and the other flags as ints, mirroring how
				// SaveCliente writes them.
				chkDiversos.setChecked(mTblCliente.Diversos.equals("1"));
				txtDeferencia.setText(mTblCliente.Deferencia);
				txtMorada.setText(mTblCliente.Morada);
				txtLocal.setText(mTblCliente.Local);
				ctabPesqCodPost._setConteudo(mTblCliente.CodPost);
				txtContribuinte.setText(mTblCliente.Contribuinte);
				txtTelefone.setText(mTblCliente.Telefone);
				txtFax.setText(mTblCliente.Fax);
				eselPrecoStock.e_setChave(mTblCliente.PrecoStock);
				ctabPesqVendedor._setConteudo(mTblCliente.Vendedor);
				evalLimiteCredito.e_setValor(mTblCliente.LimiteCredito);
				evalCondpag.e_setValor(mTblCliente.CondPag);
				evalDesconto1.e_setValor(mTblCliente.Desconto1);
				evalDesconto2.e_setValor(mTblCliente.Desconto2);
				evalDesconto3.e_setValor(mTblCliente.Desconto3);
				txtEmail.setText(mTblCliente.Email);
				txtSite.setText(mTblCliente.Site);
				eselTipoCli.e_setChave(mTblCliente.TipoCli);
				txtObserva.setText(mTblCliente.Observa);
				
				// Setting this box fires the listener from onCreate, which shows or hides the
				// seller list to match.
				chkCliVendedor.setChecked((mTblCliente.CliVendedor == 1));
				for (int i = 0; i < lvwListaVend.e_getRecordCount(); i++) {
					// A row is checked when "§" followed by its code occurs in the stored string,
					// so "§01§07" checks rows 01 and 07.
					if (mTblCliente.Vendedores.contains("\u00a7" + lvwListaVend.e_getStringColumnValue(i, "Codigo")))
						lvwListaVend.e_setItemChecked(i, true, false);
				}				
				
				ctabPesqPagaComo._setConteudo(mTblCliente.PagaComo);															
				chkClienteIRS.setChecked((mTblCliente.ClienteIRS == 1));
				txtTelemovel.setText(mTblCliente.Telemovel);
				
				for (int i = 0; i < lvwImpostos.e_getRecordCount(); i++) {
					if (mTblCliente.Impostos.contains("\u00a7" + lvwImpostos.e_getStringColumnValue(i, "Codigo")))
						lvwImpostos.e_setItemChecked(i, true, false);
				}				
				ctabPesqCobrador._setConteudo(mTblCliente.Cobrador);
				txtDescricaoOutra.setText(mTblCliente.DescricaoOutra);
				chkTemplate.setChecked((mTblCliente.Template == 1));
				txtTemplateDescricao.setText(mTblCliente.TemplateDescricao);
				txtPolicia.setText(mTblCliente.Policia);
				txtRua.setText(mTblCliente.Rua);
				txtDistrito.setText(mTblCliente.Distrito);
				txtContacto.setText(mTblCliente.Contacto);
				ctabPesqPais._setConteudo(mTblCliente.Pais);
				evalDescontoPP.e_setValor(mTblCliente.DescontoPP);
				evalDescontoFinanceiroPerc.e_setValor(mTblCliente.DescontoFinanceiroPerc);
				evalTaxaAgravamento.e_setValor(mTblCliente.TaxaAgravamento);
				ctabPesqDescontoTabelado._setConteudo(mTblCliente.DescontoTabelado);
				edatDataNascimento.e_setDataAMD(mTblCliente.DataNascimento);
				// These selectors take the stored int as text, so 1 becomes the key "1".
				eselSujeitoPassivo.e_setChave(String.valueOf(mTblCliente.SujeitoPassivo));
				eselTipoRetencao.e_setChave(mTblCliente.TipoRetencao);
				txtMotivoRetencao.setText(mTblCliente.MotivoRetencao);
				eselIvaCaixa.e_setChave(String.valueOf(mTblCliente.IVACaixa));
				eselRGPD.e_setChave(String.valueOf(mTblCliente.RGPD));
				
				chkRecebePorEmail.setChecked((mTblCliente.RecebePorEMail == 1));
				chkRecebePorEMailPDF.setChecked((mTblCliente.RecebePorEMailPDF == 1));
			
				// A template copy keeps all the template's data except the template flag and
				// description, so the new customer is not saved as a template unless the box is
				// ticked again.
				if(mFromTemplate)
				{
					chkTemplate.setChecked(false);
					txtTemplateDescricao.setText("");
				}
			}
		}
		
	}
	
	/**
	 * Asks the server for the same highest numeric code as LoadCliente and writes the next code
	 * into the code field. Unlike LoadCliente it shows only the busy bar and leaves the fields
	 * enabled.
	 */
	private class GetProximoCodigo extends EAsyncTask<Void, Void, RetDiversos> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgLoading.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos rdRet = new RetDiversos();			
			
			ServiceConnect wfl = new ServiceConnect(frmClientesIns.this, mctx, MainMod.WS_Service_ServerAddress);
	        
	        // Same query as strSQL_UltCod in LoadCliente, here read back as a single value.
	        String strSQL = "Select  UltCod = convert(varchar(10), IsNull(Max(convert(numeric,Codigo)),0)) from Clientes With (NoLock) where isnumeric(Codigo)=1 ";
	        
	        try {
				rdRet = wfl.WeFatLine_GetStringFieldValue(strSQL);
				
				// "40" becomes "41", or goes through string_Zerar with 10 when ZerarClientes is 1.
				// Any exception, including a reply that is not a number, is dropped, and rdRet is
				// returned as it then stands.
				long longProxCod = Long.valueOf(rdRet.strResult) + 1;
				if(MainMod.config_ParamGeral.ZerarClientes==1)
					rdRet.strResult = Funcoes.string_Zerar(String.valueOf(longProxCod), 10);
				else
					rdRet.strResult = String.valueOf(longProxCod);
			} catch (Exception e) {
			}
			
			return rdRet;
		}
		
		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);			
			pgLoading.setVisibility(View.GONE);
			
			// On success the new code is selected so that typing replaces it. On failure the
			// "exp_" prefix is cut, the message is shown, and the code field is left as it was.
			if (result.boolResult) {
				txtCodigo.setText(result.strResult);
				txtCodigo.selectAll();
			} else {
				EAlert al = new EAlert(mctx);
				if (result.strResult.startsWith("exp_"))
					result.strResult =  result.strResult.substring(4);
				al.e_ShowInfoAlert("Atenção", result.strResult, "OK", null);
			}	
		}
		
	}
	
}
