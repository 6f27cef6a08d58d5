/*
 * Runs the screen for adding or editing one line of a customer order. Picking a product (typed,
 * scanned or searched) starts VerProduto: the web service fills a local SQLite file, and the task
 * reads it into mDadosLanca and mProduto. CarregaControlos_VerProduto then fills and unlocks the
 * controls. The launch button runs local checks, then Valida00 and ValidaGravarLinha, then server
 * validation in Valida_Gravar, then GravaLinha0 (with an optional composition dialog), and finally
 * the GravaLinha task. A successful save clears the form for the next line and keeps the order
 * number and dates the server returned. setResultAndFinish hands these back to the caller.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class frmEncCli1_Ins extends EActivity
{
	/**
	 * Stays true until the first product load of an edited line (mNumRegisto>0). That first load
	 * skips the references dialog and sets this to false, so later reloads show the dialog.
	 */
	private boolean altPrimLoadProduto = true;
	/**
	 * Set only after GravaLinha succeeds. setResultAndFinish uses it to choose between RESULT_OK
	 * and RESULT_CANCELED.
	 */
	private boolean jaLancou = false;
	/**
	 * Set in VerProduto.onPreExecute. While it is true, the warehouse and price-list click
	 * handlers do nothing, so values set during loading do not clear the form or change the price.
	 */
	private boolean mProcessandoLoadLancamento = false;
	/**
	 * Warehouse code of the current product load. VerProduto clears it before loading;
	 * CarregaControlos_VerProduto and GetDadosArm set it. The warehouse listener compares against
	 * it to ignore a pick of the same warehouse.
	 */
	private String mArmSel = "";

	/**
	 * Local database file that the service writes product data into. It is read here and passed to
	 * the discount helpers, the composition, references and validation dialogs.
	 */
	private String mLocalVerProdutoDBName = "EncCli1_VerProduto.db3";

	Context m_ctx;
	private ConteudoCodBarras m_conteudocodigobarras;
	
	/**
	 * Order context taken from the launching intent. GravaLinha can replace mNumEnc and both dates
	 * with values returned by the server.
	 */
	String mCliente = "";
	String mDataPedido = "";	
	String mDataPrevista = "";
	String mNumEnc = "";
	String mModo;
	/**
	 * Zero means a new line; a positive value is the line being edited. A successful save resets
	 * it to zero.
	 */
	int mNumRegisto = 0;
	
	/**
	 * Reference attributes of the line. They come from the references dialog or, when editing,
	 * from the stored line. They are sent to validation and save, and Limpatudo resets them.
	 */
	String m_estacao = "";
	String m_sexo = "";
	String m_referencia = "";
	String m_modelo = "";
	String m_cor = "";
	String m_tamanho = "";
	String m_comprimento = "";	
	String m_fornece = "";
	
	//Controlos
	ETextView lblCapExistenciaTotal;
	ETextView lblCapExistenciaArmLoc;
	ETextView lblExistenciaTotal;
	ETextView lblExistenciaArmLoc;
	
	CTabPesqArmazensNew ctabPesqArmazens;
	CTabPesqDefaultNew ctabPesqVendedores;
	
	ETextBox txtDescricaoProduto;
	EMaisMenos evalQuantidade;	
	ETextBox txtProduto;
	
	EProgressDialog dlgAguarde;
	LinearLayout loCubicagem;
	LinearLayout loOutrasUnidades;
	
	EValor evalQuantidadeCub;
	EValor evalCubicagem1;
	EValor evalCubicagem2;
	EValor evalCubicagem3;
	
	CTabPesqMedidasNew ctabPesqMedidas;
	ETextBox txtMedidas;
	EValor evalFactor;
	EValor evalPaletes;
	EValor evalPecas;
	
	EMaisMenos evalOutUniQuant;
	CTabPesqDefaultNew ctabPesqOutrasUnidades;
	
	CTabPesqTabIvaNew ctabPesqIva;	
	CTabPesqDefaultNew ctabPesqUnidades;
	
	EValor evalPreco;
	Esel eselPrecos;
	EValor evalDesc1;
	EValor evalDesc2;
	private ECheckBox chkPrecoFixo;
	EValor evalDesc3;
	ETextBox txtObsLinha;
	EPicBotao butPesqObsLin;
	
	EPicBotao butVerProduto;
	EPicBotao butImagemProduto;
	EPicBotao butPesqProduto;
	EPicBotao butHistCliPro;
	
	EPicBotao butScanner;
	EPicBotao butCalculaAreas;
	
	EBotao butLancar;	
	EBotao butTotais;
	EBotao butVoltar;	
	
	ETextView tvRef;
	ETextView tvPromocoes;
	/**
	 * Null means no product is loaded; the totals and launch buttons check this first. VerProduto
	 * fills it from the local database.
	 */
	TBL_Produtos mProduto;
	/**
	 * Values of the first row of the local VerProduto table: defaults, stock, enable flags and
	 * promotion and client-product conditions.
	 */
	private EncCli_VerProduto mDadosLanca;
	
	CTabPesqObrasNew cTabPesqObras;

	private ProgressBar pgLoading;

	/**
	 * Filled by VerProduto in the background. mRetDescProQuant holds the quantity discounts looked
	 * up for a quantity of 1, and CarregaControlos_VerProduto uses them to preset the discounts.
	 */
	private boolean mTemDescProQuant = false;
	private RetDiversos mRetDescProQuant = new RetDiversos();
	private EPicBotao butDescProQuant;



	//FUNÇÕES 

	public static Intent GetBaseIntent(Context ctx, String modo, String cliente, String datapedido, String numenc, String dataprevista, String primvend, int numregisto) {
		Intent newint = new Intent(ctx,frmEncCli1_Ins.class);
		Bundle b = new Bundle();
		b.putSerializable("cliente", cliente);
		b.putString("datapedido", datapedido);
		b.putString("modo", modo);
		b.putInt("numregisto", numregisto);
		b.putString("numenc", numenc);
		
		b.putString("dataprevista", dataprevista);
		b.putString("primvend", primvend);
		
		newint.putExtras(b);
		return newint;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the Voltar button. The result is RESULT_OK only if a line was already
		// saved.
		setResultAndFinish(false);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_ctx = this;
		m_conteudocodigobarras = new ConteudoCodBarras();
		setContentView(R.layout.frmenccli1_ins);
		MainMod.Aplica_Gradientes_Activity(this, R.id.loBase, true);

		// Each extra is optional, so fields keep their defaults when a key is absent. primvend is
		// kept local because it is only used once to preset the vendor.
		Bundle extras = getIntent().getExtras();
		String primVend = "";
		if (extras != null) {
			if (extras.containsKey("cliente")) {
				mCliente = extras.getString("cliente");
			}	
			if (extras.containsKey("datapedido")) {
				mDataPedido = extras.getString("datapedido");
			}	
			if (extras.containsKey("modo")) {
				mModo = extras.getString("modo");
			}	
			if (extras.containsKey("numregisto")) {
				mNumRegisto = extras.getInt("numregisto");
			}	
			if (extras.containsKey("numenc")) {
				mNumEnc = extras.getString("numenc");
			}
			if (extras.containsKey("dataprevista")) {
				mDataPrevista = extras.getString("dataprevista");
			}		
			if (extras.containsKey("primvend")) {
				primVend = extras.getString("primvend");
			}	
		}	
				
		pgLoading = (ProgressBar) findViewById(R.id.pgLoading);
		pgLoading.setVisibility(View.GONE);
		
		ctabPesqArmazens = (CTabPesqArmazensNew)findViewById(R.id.ctabPesqArmazens);
		ctabPesqArmazens._Init(m_ctx,false,true,false);
			// The warehouse picker is locked when AltArmazem is "0" or when the user has a
			// non-empty warehouse access list. It always starts on the configured warehouse.
			if (MainMod.config_UtilConfGeral.AltArmazem.equals("0")) ctabPesqArmazens.setEnabled(false);
			else {
				if (MainMod.config_UtilConfGeral.ArmazensAcessos.length()>0) ctabPesqArmazens.setEnabled(false);
			}
			ctabPesqArmazens._setConteudo(MainMod.config_UtilConfGeral.Armazem);
			// Choosing a different, non-empty warehouse after a product has loaded clears and
			// locks the form, so the product must be loaded again for that warehouse. The handler
			// is skipped while VerProduto is loading, because that task may set the warehouse
			// itself.
			ctabPesqArmazens.setOnClicouListener(new CTabPesqArmazensNew.onClicouListener() {
				@Override
				public void onClicou(TBL_Armazens objeto) {
					if (mProcessandoLoadLancamento==false) {
						if (mDadosLanca==null) return;
						if (objeto.Codigo.equals(mArmSel)) return;
						if (objeto.Codigo.trim().length()==0) return;

						Limpatudo(true);
						EnableControls(false);
					}
				}
			});
			// Clearing the warehouse also discards the loaded line.
			ctabPesqArmazens.setOnLimpouListener(new CTabPesqArmazensNew.onLimpouListener() {
				@Override
				public void onLimpou() {
					Limpatudo(true);
					EnableControls(false);
				}
			});

		butTotais = (EBotao) findViewById(R.id.butTotais);
		butTotais.setText("Ver Tot.");
		// Does nothing while a task is running. It needs a product and a VAT rate. If the area
		// panel is visible, it first recalculates the quantity through butCalculaAreas. It then
		// opens the line totals dialog for the "ENCOM" document.
		butTotais.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				if (pgLoading.getVisibility()==View.VISIBLE) return;
										
				if (mProduto==null)
				{
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não selecionou nenhum produto!", "Ok", null);
					return;
				}

				if (ctabPesqIva._getConteudo()==null || ctabPesqIva._getConteudo().Codigo.length()==0)
				{
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Não selecionou nenhum iva!", "Ok", null);
					return;
				}

				if (loCubicagem.getVisibility()==View.VISIBLE) butCalculaAreas.performClick();
				
				new frmFaturaCli1_dlgTotaisLinha(m_ctx, "ENCOM", mCliente, mProduto.Codigo, evalQuantidade.e_getValor(), evalPreco.e_getValor(), evalDesc1.e_getValor(), evalDesc2.e_getValor(), evalDesc3.e_getValor(), ctabPesqIva._getConteudo().Codigo).show();
			}
		});
		ctabPesqVendedores = (CTabPesqDefaultNew) findViewById(R.id.ctabPesqVendedor);
		ctabPesqVendedores._Init(m_ctx,"TabVendedor","Vendedor",false,true,false);
		ctabPesqVendedores._SetInicialText("Vendedor - Clique para selecionar");
		// The default vendor is applied only to a new line. An edited line gets its vendor from
		// the loaded data in CarregaControlos_VerProduto.
		if (primVend.trim().length()>0)
		{
			if (mNumRegisto==0) ctabPesqVendedores._setConteudo(primVend);
		}
		ctabPesqUnidades = (CTabPesqDefaultNew) findViewById(R.id.ctabPesqUnidade);
		ctabPesqUnidades._Init(m_ctx,"TabUnidades","Unidades",false,true,false);
		ctabPesqUnidades._SetInicialText("Unidades - Clique para selecionar");
		ctabPesqOutrasUnidades = (CTabPesqDefaultNew) findViewById(R.id.ctabPesqOutrasUnidades);
		ctabPesqOutrasUnidades._Init(m_ctx,"OutUnidades","Outras Unidades",false,true,false);
		ctabPesqOutrasUnidades._SetInicialText("Outras Unidades");
		ctabPesqIva = (CTabPesqTabIvaNew) findViewById(R.id.ctabPesqIva);
		ctabPesqIva._Init(m_ctx,false,true,false);
		// Limits the VAT lookup to sales rates. CarregaControlos_VerProduto narrows it further to
		// the product's Portes and Servico kind.
		ctabPesqIva._setAdditionalAndSQL(" and CompraVenda='V'");
		
		txtProduto = (ETextBox) findViewById(R.id.txtProduto);
		// Any touch on the code field discards the loaded product and locks the form. Returning
		// false lets the touch still move focus and open the keyboard.
		txtProduto.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Limpatudo(true);
				EnableControls(false);
				return false;
			}
		});
		// An empty code is ignored. A null event (soft keyboard action) or ACTION_DOWN (hardware
		// Enter) triggers the load. Returning true consumes the action, so the matching ACTION_UP
		// does not start a second load. Limpatudo(false) keeps the product code and product but
		// resets the line values.
		txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (txtProduto.getText().toString().trim().length()==0) return false; 

				if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)) 
				{
					Limpatudo(false);
					txtProduto.setText(v.getText());

					butVerProduto.performClick();									
					return true;
				}
				return false;
			}
		});
		txtDescricaoProduto = (ETextBox) findViewById(R.id.txtDescricaoProduto);
		txtDescricaoProduto.setEnabled(false);

		butVerProduto = (EPicBotao) findViewById(R.id.butVerProduto);
		butVerProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Starts the async load only for a non-blank code.
				if (txtProduto.getText().toString().trim().length()==0) return;
				
				new VerProduto().execute();
			}
		});	
		
		butImagemProduto = (EPicBotao) findViewById(R.id.butImagemProduto);
		butImagemProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Needs the per-control access right before showing the product image.
				if (!MainMod.CheckAcesso("frmEncCli1","Encomendas de Clientes","butImagemProduto")) {
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
					return;
				}

				if (txtProduto.getText().toString().trim().length()==0) return;
				new VerImagemProduto(m_ctx, txtProduto.getText().toString(), txtDescricaoProduto.getText().toString()).execute();
			}
		});
		butImagemProduto.setEnabled(false);
		
		butPesqProduto = (EPicBotao) findViewById(R.id.butPesqProduto);
		butPesqProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{				
				// Opens the product search. The third flag asks for the three-level search when
				// PesqProTresNiveis is 1. A picked non-blank code clears the form and loads that
				// product.
				CTabPesqProdutosNew ctppn = new CTabPesqProdutosNew(m_ctx);
				ctppn._Init(m_ctx,true,false,(MainMod.PesqProTresNiveis==1));
				ctppn.setOnClicouListener(new CTabPesqProdutosNew.onClicouListener() {
					@Override
					public void onClicou(TBL_Produtos item) {
						if (item.Codigo.trim().length()>0)
						{
							Limpatudo(true);
							txtProduto.setText(item.Codigo);
							butVerProduto.performClick();
						}
					}
				});
				ctppn._ShowPesquisa();
			}
		});
		
		butHistCliPro = (EPicBotao) findViewById(R.id.butHistCliPro);
		butHistCliPro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the movement history for this customer and the product code in the field,
				// if the user has access.
				if (!MainMod.CheckAcesso("frmEncCli1","Encomendas de Clientes","butHistCliPro")) {
					new EAlert(m_ctx).e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
					return;
				}
				Intent intent = frmImpHistoricoMov.GetBaseIntent(m_ctx,MainMod.config_Utilizador,mCliente,txtProduto.getText().toString());
				startActivity(intent);
			}
		});
		butHistCliPro.setEnabled(false);
		
		butVoltar = (EBotao) findViewById(R.id.butVoltar);
		butVoltar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Ignored while a background task is running.
				if (pgLoading.getVisibility()==View.VISIBLE) return;
				setResultAndFinish(false);				
			}
		});
				
		loCubicagem = (LinearLayout)findViewById(R.id.loCubicagem);
		// Area factors start at 1 so they leave the product unchanged in CalculaAreas.
		evalQuantidadeCub = (EValor)findViewById(R.id.evalQuantidadeCub);
		evalQuantidadeCub.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		evalQuantidadeCub.e_setValor(1);
		evalCubicagem1 = (EValor)findViewById(R.id.evalCubicagem1);
		evalCubicagem1.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		evalCubicagem1.e_setValor(1);
		evalCubicagem2 = (EValor)findViewById(R.id.evalCubicagem2);
		evalCubicagem2.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		evalCubicagem2.e_setValor(1);
		evalCubicagem3 = (EValor)findViewById(R.id.evalCubicagem3);
		evalCubicagem3.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		evalCubicagem3.e_setValor(1);
		ctabPesqMedidas = (CTabPesqMedidasNew)findViewById(R.id.ctabPesqMedidas);
		txtMedidas = (ETextBox)findViewById(R.id.txtMedidas);
		evalFactor = (EValor)findViewById(R.id.evalFactor);
		// The measure factor uses 10 decimals, the same precision CalculaAreas uses for its
		// EBigDecimal values.
		evalFactor.e_setNumDec(10);
		ctabPesqMedidas._Init(m_ctx, false, true, false);
		ctabPesqMedidas.setOnClicouListener(new CTabPesqMedidasNew.onClicouListener() 
		{
			@Override
			public void onClicou(TBL_TabMedidas item) 
			{
				// A picked measure sets the conversion factor and code. If the area panel is
				// visible, the quantity is recalculated at once.
				if (item==null) return;
				if (item.Codigo.trim().length()==0) return;
				evalFactor.e_setValor(item.Medida);
				txtMedidas.setText(item.Codigo);			

				if (loCubicagem.getVisibility()==View.VISIBLE) evalQuantidade.e_setValor(CalculaAreas());
			}
		});
		ctabPesqMedidas.setOnFalhouListener(new CTabPesqMedidasNew.onFalhouListener() {
			@Override
			public void onFalhou() {
				// On a failed lookup or a cleared measure the factor goes to 0. In CalculaAreas a
				// factor of 0 neither multiplies nor divides the area.
				ctabPesqMedidas._Clear();
				evalFactor.e_setValor(0);
			}});		
		ctabPesqMedidas.setOnClearListener(new CTabPesq_Base.onClearListener() {
			@Override
			public void onClear() {
				txtMedidas.setText("");
				evalFactor.e_setValor(0);
			}});
		
		// Pallets and pieces start at 1. CalculaAreas multiplies by their product only when it is
		// above zero.
		evalPaletes = (EValor)findViewById(R.id.evalPaletes);
		evalPaletes.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		evalPaletes.e_setValor(1);
		evalPecas = (EValor)findViewById(R.id.evalPecas);
		evalPecas.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		evalPecas.e_setValor(1);
		evalOutUniQuant = (EMaisMenos)findViewById(R.id.evalOutUniQuant);
		evalOutUniQuant.e_setDecimais(MainMod.config_ParamGeral.CasaDecQuantOutUni);
		// The other-units quantity cannot go below 0. ValidaGravarLinha also rejects 0 while that
		// panel is visible.
		evalOutUniQuant.e_setMinMax(0,Integer.MAX_VALUE);
		evalOutUniQuant.e_setTituloDialogEdit("Quantidade");
		loOutrasUnidades = (LinearLayout)findViewById(R.id.loOutrasUnidades);
		
		lblExistenciaTotal = (ETextView)findViewById(R.id.lblExistenciaTotal);
		lblCapExistenciaTotal = (ETextView)findViewById(R.id.lblCapExistenciaTotal);
		lblCapExistenciaTotal.setText("Total");
		lblExistenciaArmLoc = (ETextView)findViewById(R.id.lblExistenciaArmazem);
		lblCapExistenciaArmLoc = (ETextView)findViewById(R.id.lblCapExistenciaArmazem);
		lblCapExistenciaArmLoc.setText("Arm.:");
		
		butScanner = (EPicBotao)findViewById(R.id.butPesqScanner);
		butScanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				Intent intent = frmScanner_0.GetBaseIntent(m_ctx);
				startActivityForResult(intent,MainMod.FRMSCANNER_0);			
			}
		});
		
		butLancar = (EBotao) findViewById(R.id.butLancar);
		butLancar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// The area quantity is recomputed before the busy check, so the field shows the
				// derived quantity even if the click is then ignored.
				if (loCubicagem.getVisibility()==View.VISIBLE) evalQuantidade.e_setValor(CalculaAreas());
				
				if (pgLoading.getVisibility()==View.VISIBLE) return;

				EAlert alert = new EAlert(m_ctx);

				if (mProduto==null) { 
					alert.e_ShowInfoAlert("Atenção", "Produto não selecionado.", "Ok", null); 
					return; 
				}
				
				// Applies only when the user may not set prices and discounts per client-product
				// (value 0). If the quantity-discount table has an entry for the current quantity
				// and any discount differs, the user must confirm. Example: the table gives 5/0/0
				// and the form has 0/0/0, so the prompt appears. Button 1 ("Sim") continues to
				// Valida00. Showing this prompt skips the zero-price prompt below.
				if (MainMod.config_UtilConfGeral.PermiteDefPrecoDescCliPro==0)
				{
					RetDiversos ret = MainMod.GetDescProQuant(m_ctx, mLocalVerProdutoDBName, evalQuantidade.e_getValor());
					if (ret.boolResult)
					{
						if (ret.d1!= evalDesc1.e_getValor() || ret.d2!= evalDesc2.e_getValor() || ret.d3!= evalDesc3.e_getValor())
						{
							final EAlert ealert = new EAlert(m_ctx);
							ealert.setOnClicouListener(new EAlert.onClicouListener() {
								@Override
								public void Clicou(Context ctx, int button, String nomeform,
										String nomecontrolo, String sql, Object extra) {
									if (button==1)
									{
										Valida00();
									}
								}
							});
							ealert.e_ShowMultiButtonAlert("Atenção", "Os descontos aplicados são diferentes dos configurados em relação à quantidade lançada?\r\n\r\nContinuar?", null, "Sim", "Não");
							return;
						}
					}
				}
				
				// A zero price needs an explicit "Sim" before validation goes on.
				if (evalPreco.e_getValor()==0)
				{
					final EAlert ealert = new EAlert(m_ctx);
					ealert.setOnClicouListener(new EAlert.onClicouListener() {
						@Override
						public void Clicou(Context ctx, int button, String nomeform,
								String nomecontrolo, String sql, Object extra) {
							if (button==1)
							{
								Valida00();
							}
						}
					});
					ealert.e_ShowMultiButtonAlert("Atenção", "Tem a certeza que deseja lançar a zero?", null, "Sim", "Não");
					return;
				}
				
				Valida00();				
			}
		});
		
		evalQuantidade = (EMaisMenos)findViewById(R.id.evalQuantidade);
		evalQuantidade.e_setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
		// Negative quantities are allowed here. ValidaGravarLinha rejects only a quantity of 0.
		evalQuantidade.e_setMinMax(Integer.MIN_VALUE,Integer.MAX_VALUE);
		// Each plus/minus step and each focus change re-applies the quantity-discount table to the
		// enabled discount fields.
		evalQuantidade.setOnMaisMenosListener(new EMaisMenos.onMaisMenosListener() 
		{
			@Override
			public void onMaisMenos(double valor, boolean valor_e, boolean isEnabled) 
			{
				ClicaBotaoDescontoQuant();
			}
		});

		evalQuantidade.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				ClicaBotaoDescontoQuant();				
			}
		});
		
		evalPreco = (EValor)findViewById(R.id.evalPreco);
		evalPreco.e_setTituloDialogEdit("Preço");
		evalPreco.e_setNumDec(MainMod.config_ParamGeral.CasaDecPreco);
		
		evalDesc1 = (EValor)findViewById(R.id.evalDesc1);
		evalDesc1.e_setTituloDialogEdit("Desconto 1");
		// Each discount is a percentage from 0 to 100 with 4 decimals.
		evalDesc1.e_setNumDec(4);
		evalDesc1.e_setMinimo(0);
		evalDesc1.e_setMaximo(100);
		
		evalDesc2 = (EValor)findViewById(R.id.evalDesc2);
		evalDesc2.e_setTituloDialogEdit("Desconto 2");
		evalDesc2.e_setNumDec(4);
		evalDesc2.e_setMinimo(0);
		evalDesc2.e_setMaximo(100);
		
		evalDesc3 = (EValor)findViewById(R.id.evalDesc3);
		evalDesc3.e_setTituloDialogEdit("Desconto 3");
		evalDesc3.e_setNumDec(4);
		evalDesc3.e_setMinimo(0);
		evalDesc3.e_setMaximo(100);
		
		txtObsLinha = (ETextBox)findViewById(R.id.txtObsLinha);
		butPesqObsLin = (EPicBotao)findViewById(R.id.butPesqObsLinha);
		butPesqObsLin.setImageResource(R.drawable.lupa_64);
		butPesqObsLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Line-notes lookup. A picked entry with a non-blank code replaces the notes text
				// with its Observa value.
				CTabPesqObsLinNew ctpoln =  new CTabPesqObsLinNew(m_ctx);
				ctpoln._Init(m_ctx, false, false, false);
				ctpoln.setOnClicouListener(new CTabPesqObsLinNew.onClicouListener() {
					@Override
					public void onClicou(TBL_ObsLin item) 
					{
						if (item.Codigo.trim().length()>0)
						{
							txtObsLinha.setText(item.Observa);
						}
					}
				});
				ctpoln._ShowPesquisa();				
			}
		});
		
		eselPrecos = (Esel)findViewById(R.id.eselPreco);
		eselPrecos.e_setLista(MainMod.Lista_PrecoStock);
		eselPrecos.e_setTitle("Preço Venda",false);
		// Maps the chosen price-list key to a price. Keys "1" to "7" give PrecoVenda1 to
		// PrecoVenda7, "P" gives the loaded promotional price mDadosLanca.Preco, and any other key
		// gives 0. Example: key "3" puts mProduto.PrecoVenda3 into the price field. It is skipped
		// while loading or when the selector is disabled.
		eselPrecos.setOnClicouListener(new Esel.onClicouListener() {
			@Override
			public void onClicou(Esel.Record record) 
			{
				if (mProcessandoLoadLancamento==false)
				{
					if (eselPrecos.isEnabled()==false) return;
					
					String chave = eselPrecos.e_getChave();
					double valor = chave.equals("1")?mProduto.PrecoVenda1:
							   chave.equals("2")?mProduto.PrecoVenda2:
							   chave.equals("3")?mProduto.PrecoVenda3:
							   chave.equals("4")?mProduto.PrecoVenda4:
							   chave.equals("5")?mProduto.PrecoVenda5:
							   chave.equals("6")?mProduto.PrecoVenda6:
							   chave.equals("7")?mProduto.PrecoVenda7:
							   chave.equals("P")?mDadosLanca.Preco:0;
		
					evalPreco.e_setValor(valor);
				}
			}
		});
		
		butCalculaAreas = (EPicBotao)findViewById(R.id.butCalcArea);
		// Adds 30 pixels of top padding and keeps the other sides as they are.
		butCalculaAreas.setPadding(butCalculaAreas.getPaddingLeft(), 30, butCalculaAreas.getPaddingRight(), butCalculaAreas.getPaddingBottom());
		butCalculaAreas.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) 
			{
				evalQuantidade.e_setValor(CalculaAreas());
			}
		});
		
		tvRef = (ETextView) findViewById(R.id.tvRef);
		tvPromocoes = (ETextView)findViewById(R.id.tvPromocoes);
		
		cTabPesqObras = (CTabPesqObrasNew)findViewById(R.id.ctabPesqObras);
		cTabPesqObras._Init(m_ctx, false, true, false);
		// Only open works (empty DataFim) of this customer can be picked. The customer code is
		// SQL-escaped before it is concatenated.
		cTabPesqObras._setAdditionalAndSQL(" and Obras.DataFim='' and Obras.Cliente="+DatabaseUtils.sqlEscapeString(mCliente)+" "); 
		
		chkPrecoFixo = (ECheckBox) findViewById(R.id.chkPrecoFixo);

		butDescProQuant = (EPicBotao)findViewById(R.id.butDescProQuant);
		butDescProQuant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClicaBotaoDescontoQuant();
			}
		});

		// The screen starts empty and locked. In mode "A" the load runs at once through
		// VerProduto, not butVerProduto, so no blank-code check applies. The request then carries
		// the empty code together with mNumRegisto.
		Limpatudo(true);		
		EnableControls(false);
		
		if (mModo.equals("A")) new VerProduto().execute();
	}
	
	/**
	 * Switches every editable control to value. When enabling, a second pass limits each field by
	 * the user's configuration flags ("1" means editable). CarregaControlos_VerProduto calls this
	 * first and then applies the server's per-field flags, which take precedence. Disabling hides
	 * the stock labels with INVISIBLE, so the layout keeps their space.
	 */
	private void EnableControls(boolean value)
	{
		butImagemProduto.setEnabled(value);
		butHistCliPro.setEnabled(value);
		evalQuantidade.setEnabled(value);
		ctabPesqIva.setEnabled(value);				
		ctabPesqUnidades.setEnabled(value);
		ctabPesqVendedores.setEnabled(value);
		evalPreco.setEnabled(value);
		eselPrecos.setEnabled(value);
		evalDesc1.setEnabled(value);
		evalDesc2.setEnabled(value);
		evalDesc3.setEnabled(value);		
		txtObsLinha.setEnabled(value);		
		butPesqObsLin.setEnabled(value);		
		ctabPesqOutrasUnidades.setEnabled(value);
		evalOutUniQuant.setEnabled(value);
		chkPrecoFixo.setEnabled(value);
		cTabPesqObras.setEnabled(value);
		
		if (value)
		{
			evalQuantidade.setEnabled(MainMod.config_UtilConfGeral.ParaQuant.equals("1"));
			ctabPesqIva.setEnabled(MainMod.config_UtilConfGeral.ParaIva.equals("1"));				
			ctabPesqUnidades.setEnabled(MainMod.config_UtilConfGeral.ParaUniVenda.equals("1"));
			evalPreco.setEnabled(MainMod.config_UtilConfGeral.ParaPreco.equals("1"));
			eselPrecos.setEnabled(MainMod.config_UtilConfGeral.ParaPreco.equals("1"));
			evalDesc1.setEnabled(MainMod.config_UtilConfGeral.ParaDesc1.equals("1"));
			evalDesc2.setEnabled(MainMod.config_UtilConfGeral.ParaDesc2.equals("1"));
			evalDesc3.setEnabled(MainMod.config_UtilConfGeral.ParaDesc3.equals("1"));		
			txtObsLinha.setEnabled(Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaObsLin));		
			butPesqObsLin.setEnabled(Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaObsLin));
			
			lblCapExistenciaTotal.setVisibility(View.VISIBLE);
			lblExistenciaTotal.setVisibility(View.VISIBLE);
			lblCapExistenciaArmLoc.setVisibility(View.VISIBLE);
			lblExistenciaArmLoc.setVisibility(View.VISIBLE);			
		}
		else
		{
			lblCapExistenciaTotal.setVisibility(View.INVISIBLE);
			lblExistenciaTotal.setVisibility(View.INVISIBLE);
			lblCapExistenciaArmLoc.setVisibility(View.INVISIBLE);
			lblExistenciaArmLoc.setVisibility(View.INVISIBLE);
		}		
	}
	
	/**
	 * Builds the reference summary only for products whose Referencia is "1". Each non-blank
	 * attribute is written as its configured caption plus the value, joined by "; ". Example:
	 * estacao "V" and cor "02" give "<NomeEstacao> V; <NomeCor> 02". The supplier uses the fixed
	 * caption "Fornecedor". With no product, the text is cleared but the visibility is left as it
	 * is.
	 */
	private void setTvLoteRef()
	{
		String lRef = "";
		
		if (mProduto!=null)
		{
			tvRef.setVisibility(View.VISIBLE);
			if ((mProduto.Referencia.equals("1")))
			{			
				if (m_estacao.trim().length()>0)
				{											
					if (lRef.trim().length()>0) lRef += "; "; 
					lRef += MainMod.config_ParamGeral.NomeEstacao+" "+m_estacao;
				}

				if (m_sexo.trim().length()>0)
				{											
					if (lRef.trim().length()>0) lRef += "; "; 
					lRef += MainMod.config_ParamGeral.NomeSexo+" "+m_sexo;
				}

				if (m_referencia.trim().length()>0)
				{											
					if (lRef.trim().length()>0) lRef += "; "; 
					lRef += MainMod.config_ParamGeral.NomeReferencia+" "+m_referencia;
				}
				
				if (m_modelo.trim().length()>0)
				{											
					if (lRef.trim().length()>0) lRef += "; "; 
					lRef += MainMod.config_ParamGeral.NomeModelo+" "+m_modelo;
				}
							
				if (m_cor.trim().length()>0)
				{											
					if (lRef.trim().length()>0) lRef += "; "; 
					lRef += MainMod.config_ParamGeral.NomeCor+" "+m_cor;
				}

				if (m_tamanho.trim().length()>0)
				{											
					if (lRef.trim().length()>0) lRef += "; "; 
					lRef += MainMod.config_ParamGeral.NomeTamanho+" "+m_tamanho;
				}
				
				if (m_comprimento.trim().length()>0)
				{											
					if (lRef.trim().length()>0) lRef += "; "; 
					lRef += MainMod.config_ParamGeral.NomeComprimento+" "+m_comprimento;
				}			
				
				if (m_fornece.trim().length()>0)
				{											
					if (lRef.trim().length()>0) lRef += "; "; 
					lRef += "Fornecedor "+m_fornece;
				}			
			}
		}
		
		tvRef.setText(lRef);
	}
	
	/**
	 * With addAllClean true it also forgets the product, its code, description, stock and product
	 * buttons. With false it keeps the product and resets only the line values. In both cases VAT
	 * and units are cleared, the measure is restored from the setting saved for this database,
	 * area values return to 1, panels are hidden and the reference attributes are emptied.
	 * mDadosLanca is left as it is.
	 */
	private void Limpatudo(boolean addAllClean)
	{
		if (addAllClean==true)
		{
			mProduto = null;
			txtProduto.setText("");
			txtDescricaoProduto.setText("");
			txtDescricaoProduto.setEnabled(false);
			evalQuantidade.e_setValor(0);
			setLabelsExistencia(true);
			butImagemProduto.setEnabled(false);
			butHistCliPro.setEnabled(false);
		}
		
		ctabPesqIva._Clear();
		ctabPesqUnidades._Clear();
		ctabPesqOutrasUnidades._Clear();
		
		// The last measure is stored per database under "Medidas" plus the database name. It is
		// only applied when non-blank.
		String lMed = SaveSettings.getStringSetting(m_ctx, "Medidas"+MainMod.WS_Service_SQLDataBase, "");
		if (!lMed.trim().isEmpty() && lMed.trim().length()>0) ctabPesqMedidas._setConteudo(lMed);
				
		evalPreco.e_setValor(0);		
		evalQuantidade.e_setValor(0);

		// Resets the price list to key "1" and drops the promotion entry, which only a promotional
		// load adds.
		eselPrecos.e_setChave("1");
		evalDesc1.e_setValor(0);
		evalDesc2.e_setValor(0);
		evalDesc3.e_setValor(0);
		
		txtObsLinha.setText("");
		
		evalCubicagem1.e_setValor(1);
		evalCubicagem2.e_setValor(1);
		evalCubicagem3.e_setValor(1);
		evalQuantidadeCub.e_setValor(1);
		evalPaletes.e_setValor(1);
		evalPecas.e_setValor(1);
		evalOutUniQuant.e_setValor(0);
		
		loCubicagem.setVisibility(View.GONE);
		loOutrasUnidades.setVisibility(View.GONE);
		butTotais.setText("Ver Tot.");
		tvRef.setText("");
		tvRef.setVisibility(View.GONE);
		eselPrecos.e_setLista(MainMod.Lista_PrecoStock);
		
		tvPromocoes.setText("");
		tvPromocoes.setVisibility(View.GONE);
		
		chkPrecoFixo.setChecked(false);
		butDescProQuant.setVisibility(View.GONE);
		 
		m_estacao = "";
		m_sexo = "";
		m_referencia = ""; 
		m_modelo = ""; 
		m_cor = ""; 
		m_tamanho = ""; 
		m_comprimento = ""; 
		m_fornece = ""; 
	}

	/**
	 * Checks run in order, and the first failure shows its message and returns false. A negative
	 * price is reset to 0 before returning. The other-units checks apply only while that panel is
	 * visible. On success, a zero price also zeroes all three discounts, so this method can change
	 * the form.
	 */
	private boolean ValidaGravarLinha()
	{		
		EAlert alert = new EAlert(m_ctx);

		if (ctabPesqArmazens._getConteudo().Codigo.trim().length()==0) { 
			alert.e_ShowInfoAlert("Atenção", "Armazém não selecionado.", "Ok", null); 
			return false; 
		}
		
		if (mProduto==null) { 
			alert.e_ShowInfoAlert("Atenção", "Produto não selecionado.", "Ok", null); 
			return false; 
		}
		
		if(evalQuantidade.e_getValor()==0) { 
			alert.e_ShowInfoAlert("Atenção", "Quantidade não pode ser 0.", "Ok", null);
			return false; 
		}

		if (ctabPesqIva._isVazio()) { 
			alert.e_ShowInfoAlert("Atenção", "Iva não selecionado.", "Ok", null); 
			return false; 
		}

		if (ctabPesqUnidades._isVazio()) { 
			alert.e_ShowInfoAlert("Atenção", "Unidade de venda não selecionada.", "Ok", null); 
			return false; 
		}

		if (evalPreco.e_getValor() < 0) { 
			alert.e_ShowInfoAlert("Atenção", "O Preço não pode ser negativo.", "Ok", null);
			evalPreco.e_setValor(0);
			return false; 
		}		
		
		if (loOutrasUnidades.getVisibility()==View.VISIBLE)
		{
			if (evalOutUniQuant.e_getValor()==0) { 
				alert.e_ShowInfoAlert("Atenção", "Quantidade de outras unidades não pode ser 0.", "Ok", null); 
				return false; 
			}	
			if (ctabPesqOutrasUnidades._getConteudo().Codigo.trim().length()==0) { 
				alert.e_ShowInfoAlert("Atenção", "Tem que selecionar as outras unidades.", "Ok", null); 
				return false; 
			}	
		}

		if (evalPreco.e_getValor()==0)
		{
			evalDesc1.e_setValor(0);
			evalDesc2.e_setValor(0);
			evalDesc3.e_setValor(0);
		}

		return true;
	}

	/**
	 * With hideDialog true, which follows a failed save, RESULT_OK is returned with voltaenc0
	 * true. With false, RESULT_CANCELED is returned unless a line was saved. Otherwise the current
	 * order number and dates are returned, which GravaLinha may have replaced.
	 */
	private void setResultAndFinish(boolean hideDialog)
	{
		//se sair sem ter lançado nada chama setResult(0)
		//se a função for chamada com true, devolve RESULT_OK

		if (!jaLancou && !hideDialog) { setResult(RESULT_CANCELED); }
		else
		{
			Intent output = new Intent();
			output.putExtra("numenc", mNumEnc);
			output.putExtra("dataenc",mDataPedido);
			output.putExtra("dataprevista", mDataPrevista);
			output.putExtra("voltaenc0", hideDialog);
			
			setResult(RESULT_OK,output);		
		}
		
		finish();
	}
		
	/**
	 * Computes the quantity from the area fields. Cub3×Cub2 is rounded to 4 decimals; when Cub1
	 * passes difZero, Cub3×Cub2×Cub1 (unrounded) replaces it. A positive factor multiplies the
	 * area and a factor passing menorZero divides it. The result is then multiplied by the cubic
	 * quantity and, when positive, by pallets×pieces rounded to 4. The absolute value is returned.
	 * Example: Cub1=2, Cub2=1.5, Cub3=3, factor 1, quantity 4, pallets 2, pieces 5: 9×1=9, 9×4=36,
	 * 36×10=360.
	 */
	private double CalculaAreas()
	{
		EBigDecimal area = new EBigDecimal(0f,10);
		EBigDecimal areafinal = new EBigDecimal(0f,10);
		EBigDecimal ecub1 = new EBigDecimal(evalCubicagem1.e_getValor(),10);
		EBigDecimal ecub2 = new EBigDecimal(evalCubicagem2.e_getValor(),10);
		EBigDecimal ecub3 = new EBigDecimal(evalCubicagem3.e_getValor(),10);
		EBigDecimal epaletes = new EBigDecimal(evalPaletes.e_getValor(),10);
		EBigDecimal epecas = new EBigDecimal(evalPecas.e_getValor(),10);
		EBigDecimal equantcub = new EBigDecimal(evalQuantidadeCub.e_getValor(),10);
		EBigDecimal efactor = new EBigDecimal(evalFactor.e_getValor(),10);
		
		// If Cub2 or Cub3 is zero, the area stays 0 even when Cub1 is set, because the Cub1 branch
		// multiplies by both.
		if (ecub3.difZero() && ecub2.difZero()){
			area = ecub3.multiply(ecub2);
			area.Arredonda(4);
		}
		
		if (ecub1.difZero()){
			area = ecub3.multiply(ecub2).multiply(ecub1);				
		}
		
		if (efactor.maiorZero()){
			area = area.multiply(efactor);
		}
				
		areafinal = (efactor.menorZero())?area.divide(efactor):area;				
		areafinal = areafinal.multiply(equantcub);

		//paletes x peças, aplicado só quando maior que zero
		EBigDecimal fator2 = epaletes.multiply(epecas);
		fator2.Arredonda(4);

		areafinal = (fator2.maiorZero())?areafinal.multiply(fator2):areafinal; 

		double dresult = areafinal.CurrentValue().doubleValue(); 
		// The absolute value keeps the quantity non-negative even after dividing by a negative
		// factor.
		return Math.abs(dresult);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	  super.onActivityResult(requestCode, resultCode, intent);
	  
	  // Only the scanner request is handled. The barcode goes into the code field and a load
	  // starts. A missing extra or other exception is only logged.
	  if (resultCode == RESULT_OK)
	  {
		 try
		 {
			 if (requestCode==MainMod.FRMSCANNER_0 )
			 {	
				 Bundle extras = intent.getExtras();				 
				 String barcode = extras.getString("barcode");			 
				 txtProduto.setText(barcode);
				 txtProduto.requestFocus();
				 butVerProduto.performClick();
			 }
		 } 
		 catch (Exception e){
			 Log.e("Scan", e.getMessage(), e); 
		 }
	  }
   }
	
	/**
	 * Runs the local checks, then starts server validation with the current form values.
	 */
	private void Valida00()
	{
		if (ValidaGravarLinha()==false) return;
		
		Valida_Gravar
		( 
			ctabPesqArmazens._getConteudo().Codigo,
			mCliente,
			mProduto.Codigo,
			txtDescricaoProduto.getText().toString(),
			evalQuantidade.e_getValor(),
			evalPreco.e_getValor(),
			evalDesc1.e_getValor(), 
			evalDesc2.e_getValor(), 
			evalDesc3.e_getValor(),
			evalCubicagem1.e_getValor(),
			evalCubicagem2.e_getValor(),
			evalCubicagem3.e_getValor(),
			evalQuantidadeCub.e_getValor(),
			evalFactor.e_getValor(),
			evalPaletes.e_getValor(),
			evalPecas.e_getValor(),
			txtObsLinha.getText().toString(),
			ctabPesqVendedores._getConteudo().Codigo,
			ctabPesqIva._getConteudo().Codigo,
			ctabPesqIva._getConteudo().Taxa,
			ctabPesqUnidades._getConteudo().Codigo,
			eselPrecos.e_getChave()
		);
	}

	private void GravaLinha0()
	{
		// Moves focus to the launch button before reading the form.
		butLancar.requestFocus();
		
		double quantidade = evalQuantidade.e_getValor();
		
		// When the area panel is visible, the quantity given to the composition dialog is the area
		// rounded to the configured quantity decimals. GravaLinha itself reads the quantity field.
		if (loCubicagem.getVisibility()==View.VISIBLE)
		{
			quantidade = Funcoes.double_Arredonda(CalculaAreas(),MainMod.config_ParamGeral.CasaDecQuant);
		}
				
		// Copies the edited description into the loaded product, which is passed to the
		// composition dialog.
		mProduto.Descricao = txtDescricaoProduto.getText().toString();
		
		// Products with Composicao 1 first open the composition dialog. Only its OK path saves,
		// with the composition turned into a string list; cancelling saves nothing. Other products
		// save with an empty list.
		if (mDadosLanca.Composicao==1)
		{
			frmFaturaCli1_dlgComposicao dlg = new frmFaturaCli1_dlgComposicao(m_ctx,quantidade,mProduto);
			dlg.setVerProdutoDBName(mLocalVerProdutoDBName);
			dlg.setOnDialogResultListener(new frmFaturaCli1_dlgComposicao.OnDialogComposicaoResultListener() {
				@Override
				public void OnDialogComposicao(boolean isOk, CComposicao retCComposicao, double quantidadeLancada) {
					if (isOk)
					{
						String listaComposicao = Funcoes.CComposicao_2_StringLista(retCComposicao);
						GravaLinha1(listaComposicao);
					}
				}
			});
			dlg.show();
		}
		else
		{
			GravaLinha1("");
		}
	}
	
	private void Valida_Gravar
	(
		String grArmazem,
		String grcliente,
		String grproduto, 
		String grdescricaoproduto, 
		double grquantidade, 
		double grPreco,
		double grD1,
		double grD2,
		double grD3,
		double grCub1, 
		double grCub2, 
		double grCub3,
		double grQuantCub,
		double grQuantConvert,
		double grPaletes, 
		double grPecas, 
		String grObservacoes,
		String grVendedor,
		String grTabiva,
		double grTaxaiva,
		String grUnidadevenda,
		String grPvp
	)	
	{
	  	// Names of the server checks to run, separated by ";".
	  	String grcamposvar = "controlaunidades;verificaprecos;desconto_max_linhapro;enc_produtonaenc;enc_encpendcli;";
	  	
		ServiceValidacoes newService = new ServiceValidacoes(m_ctx);
		// Only a passing validation continues to GravaLinha0; a failure stops the launch here.
		newService.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
			@Override
			public void onValidou(String nomevalidacoes, boolean valid) {
				if (valid) GravaLinha0();
			}
		});
		
		// The arguments are positional and must match the service's order. Blank strings and zeros
		// fill slots unused by orders. The order date, promotion flag, line number, reference
		// attributes and order number give the server the context of the line.
		newService.Valida
		(
			"Encomendas",
			"",
			"",
			grArmazem,
			grcliente,
			mDataPedido,
			0,
			"",
			"",
			"",
			grproduto,
			grquantidade,
			grPreco,
			grD1,
			grD2,
			grD3,
			"",
			grUnidadevenda,
			"",
			"",
			grcamposvar,
			0,
			mDadosLanca.PromocaoPrecoValor,
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			mNumRegisto,
			m_estacao,
			m_sexo,
			m_referencia, 
			m_modelo, 
			m_cor, 
			m_tamanho, 
		  	m_comprimento, 
		  	m_fornece,
		  	mNumEnc
		);
	}

	/**
	 * The GravaLinha constructor reads the form on the UI thread before the task starts.
	 */
	private void GravaLinha1(String listasComposicao) 
	{	
		GravaLinha grl = new GravaLinha(listasComposicao);
		grl.execute();
	}
		
	/**
	 * Focus goes to the first editable field in this order: description, quantity, other-units
	 * quantity (only with its panel visible), then cubic quantity (only with its panel visible).
	 * If none applies, focus is left unchanged.
	 */
	private void focusDepoisVerProduto()
	{
		if (txtDescricaoProduto.isEnabled()) { txtDescricaoProduto.requestFocus(); return; }
		
		if (evalQuantidade.isEnabled()) { evalQuantidade.requestFocus(); return; }
									
		if (loOutrasUnidades.getVisibility()==View.VISIBLE)
		{
			if (evalOutUniQuant.isEnabled()) { evalOutUniQuant.requestFocus(); return; }	
		}
		
		if (loCubicagem.getVisibility()==View.VISIBLE)
		{
			if (evalQuantidadeCub.isEnabled()) { evalQuantidadeCub.requestFocus(); return; }					
		}			
	}
	
	/**
	 * Fills the form from mDadosLanca and mProduto after a successful load, for the warehouse code
	 * arm.
	 */
	private void CarregaControlos_VerProduto(String arm)
	{
		mArmSel = arm;

		// Enables the form by user configuration first. Each following setEnabled call uses the
		// server's _E flag (1 = editable) and overrides that choice for its field.
		EnableControls(true);
		
		txtProduto.setText(mDadosLanca.Produto);				
		txtDescricaoProduto.setText(mDadosLanca.Descricao);											
		ctabPesqIva._setConteudo(mDadosLanca.IvaVendas);
		ctabPesqIva.setEnabled(mDadosLanca.txtIva_E==1);
		// VAT choices are limited to sales rates with the same Portes and Servico kind as the
		// product.
		ctabPesqIva._setAdditionalAndSQL(" and CompraVenda='V' and IvaPortes='"+mProduto.Portes+"' and ivaservicos='"+mProduto.Servico+"'");
					
		evalQuantidade.e_setValor(mDadosLanca.Quantidade);
		evalQuantidade.setEnabled(mDadosLanca.evalQuantidade_E==1);
		
		
		// A promotional price ("P") or promotional price and discount ("T") adds the "P:Promoção"
		// entry and selects it. Otherwise the product's price list number is selected.
		if (mDadosLanca.PromocaoPrecoValor.equals("P") || mDadosLanca.PromocaoPrecoValor.equals("T"))
		{
			eselPrecos.e_setLista(MainMod.Lista_PrecoStock+"P:Promoção;");
			eselPrecos.e_setChave("P");
		}
		else
		{
			eselPrecos.e_setLista(MainMod.Lista_PrecoStock);
			eselPrecos.e_setChave(String.valueOf(mDadosLanca.Precario));
		}
		
		evalPreco.e_setValor(mDadosLanca.Preco);
		evalPreco.setEnabled(mDadosLanca.evalPreco_E==1);
		eselPrecos.setEnabled(mDadosLanca.evalPreco_E==1);
		
		evalDesc1.e_setValor(mDadosLanca.D1);
		evalDesc1.setEnabled(mDadosLanca.evalDesconto1_E==1);
		
		evalDesc2.e_setValor(mDadosLanca.D2);
		evalDesc2.setEnabled(mDadosLanca.evalDesconto2_E==1);

		evalDesc3.e_setValor(mDadosLanca.D3);
		evalDesc3.setEnabled(mDadosLanca.evalDesconto3_E==1);
		
		// A new line takes the product's sales unit. An edited line gets its stored unit further
		// down.
		if (mNumRegisto==0)
		{
			ctabPesqUnidades._setConteudo(mProduto.UnidadeVenda);
		}

		ctabPesqUnidades.setEnabled(mDadosLanca.txtUnidVend_E==1);
		
		txtObsLinha.setText(mDadosLanca.ObsLinha);
		txtObsLinha.setEnabled(mDadosLanca.txtObsLinha_E==1);
		
		butPesqObsLin.setEnabled(mDadosLanca.txtObsLinha_E==1);

		// Cubic products show the area panel and lock the quantity, which then comes from
		// CalculaAreas. The cubic quantity starts from QtyConverteEtiquetas; an edit later
		// replaces it with the stored value.
		if (mProduto.Cubicagem.equals("1"))
		{
			loCubicagem.setVisibility(View.VISIBLE);
			
			evalQuantidade.setEnabled(false);
			evalQuantidadeCub.e_setValor(mProduto.QtyConverteEtiquetas);		
		}
		else
		{
			loCubicagem.setVisibility(View.GONE);
		}
		
		setLabelsExistencia(false);

		// Client-product conditions override the defaults just set: "P" sets the price, "D" sets
		// the discounts and "T" sets both.
		if (mDadosLanca.cliproval_Condicao.equals("P") || mDadosLanca.cliproval_Condicao.equals("T"))
		{
			evalPreco.e_setValor(mDadosLanca.cliproval_Preco);
		}	
		if (mDadosLanca.cliproval_Condicao.equals("D") || mDadosLanca.cliproval_Condicao.equals("T"))
		{
			evalDesc1.e_setValor(mDadosLanca.cliproval_Desc1);
			evalDesc2.e_setValor(mDadosLanca.cliproval_Desc2);
			evalDesc3.e_setValor(mDadosLanca.cliproval_Desc3);
		}
		
		// The quantity-discount button appears only when the promotion is neither "T" nor "D", the
		// user may not set prices and discounts per client-product, and the product has a discount
		// table. In that case the discounts looked up for a quantity of 1 in VerProduto replace
		// those set above.
		butDescProQuant.setVisibility(View.GONE);
		if (mDadosLanca.PromocaoPrecoValor.equals("T")==false)
		{
			if (mDadosLanca.PromocaoPrecoValor.equals("D")==false)
			{
				if (MainMod.config_UtilConfGeral.PermiteDefPrecoDescCliPro==0)
				{
					if (mTemDescProQuant)
					{
						butDescProQuant.setVisibility(View.VISIBLE);
						if (mRetDescProQuant.boolResult)
						{
							evalDesc1.e_setValor(mRetDescProQuant.d1);
							evalDesc2.e_setValor(mRetDescProQuant.d2);
							evalDesc3.e_setValor(mRetDescProQuant.d3);
						}
					}
				}
			}
		}
		
		//na primeira carga de uma alteração não volta a pedir as referências
		boolean processa = true;
		
		// For an edited line, the stored values replace the defaults: fixed price flag, unit,
		// reference attributes, area inputs, vendor and work.
		if (mNumRegisto>0)
		{
			chkPrecoFixo.setChecked(mDadosLanca.enc_alt_precofixo==1);
			ctabPesqUnidades._setConteudo(mDadosLanca.enc_alt_unidade);
			
			m_estacao = mDadosLanca.enc_alt_estacao;
			m_sexo = mDadosLanca.enc_alt_sexo;
			m_referencia = mDadosLanca.enc_alt_referencia;
			m_modelo = mDadosLanca.enc_alt_modelo;
			m_cor = mDadosLanca.enc_alt_cor;
			m_tamanho = mDadosLanca.enc_alt_tamanho;
			m_comprimento = mDadosLanca.enc_alt_comprimento;
			m_fornece = mDadosLanca.enc_alt_fornece;
			
			evalQuantidadeCub.e_setValor(mDadosLanca.enc_alt_quantcub);
			evalCubicagem1.e_setValor(mDadosLanca.enc_alt_cub1);
			evalCubicagem2.e_setValor(mDadosLanca.enc_alt_cub2);
			evalCubicagem3.e_setValor(mDadosLanca.enc_alt_cub3);
			evalPaletes.e_setValor(mDadosLanca.enc_alt_paletes);
			evalPecas.e_setValor(mDadosLanca.enc_alt_pecas);

			ctabPesqUnidades._setConteudo(mDadosLanca.enc_alt_unidade);
			
			ctabPesqVendedores._setConteudo(mDadosLanca.Vendedor);
			
			cTabPesqObras._setConteudo(mDadosLanca.enc_alt_numobra);

			if (altPrimLoadProduto)
			{
				altPrimLoadProduto=false;
				processa=false;
			}
		}

		txtDescricaoProduto.setEnabled(mDadosLanca.lblProduto_Enabled==1);
		
		// When the dialog is shown, cancelling it clears and locks the form and returns focus to
		// the code. Confirming stores the chosen attributes, closes the dialog and refreshes the
		// reference label. It is only shown when CB_Ref_Lot_654321 is 0; otherwise the attributes
		// keep their current values.
		if (mProduto.Referencia.equals("1") && processa)
		{
			frmFaturaCli1_dlgReferencias dlg = new frmFaturaCli1_dlgReferencias(m_ctx,"","","","","","","","","",mLocalVerProdutoDBName,true);
			dlg.SetOnSelectListener(new frmFaturaCli1_dlgReferencias.onSelectListener() {
				@Override
				public void onSelect(boolean isOk, String Estacao,
										 String Sexo,
										 String Referencia, 
										 String Modelo, 
										 String Cor, 
										 String Tamanho,
										 String Comprimento,
										 String Fornecedor,
										 String resultado) 
				{
					
					if (isOk==false)
					{
						Limpatudo(true);
						EnableControls(false);
						txtProduto.requestFocus();
						return;
					}
					else
					{								
						m_estacao = Estacao;
						m_sexo = Sexo;
						m_referencia = Referencia; 
						m_modelo = Modelo; 
						m_cor = Cor; 
						m_tamanho = Tamanho; 
						m_comprimento = Comprimento; 
						m_fornece = Fornecedor;
						
						dlg.dismiss();
						setTvLoteRef();
					}
				}
			});
			
			if (mDadosLanca.CB_Ref_Lot_654321==0) dlg.show();
		}

		// Refreshes the label now with the attributes already held, for example those of an edited
		// line. A later dialog choice refreshes it again.
		setTvLoteRef();
	}

	/**
	 * Applies barcode-specific quantity and price. With CB_Interatividade "1", a dialog asks for
	 * both, starting from the barcode values. Otherwise a barcode quantity above 0 is used, and
	 * CB_Precario 0 takes CB_Preco while 1 to 7 take the matching PrecoVenda. Example: CB_Precario
	 * 4 uses mProduto.PrecoVenda4; any other value leaves the price unchanged. Both paths then
	 * select the quantity text and move focus.
	 */
	private void ProcessaInteratividade_CB()
	{
		if (mDadosLanca.CB_Interatividade.equals("1"))
		{				
			butTotais.requestFocus();
			frmFaturaCli1_dlgCB_Interatividade dlg = new frmFaturaCli1_dlgCB_Interatividade(m_ctx, mDadosLanca.CB_Preco, mDadosLanca.CB_CodBarasQuant,mDadosLanca.CB_Precario);
			dlg.SetOnSelectListener(new frmFaturaCli1_dlgCB_Interatividade.onSelectListener() {
				@Override
				public void onSelect(double preco, double quantidade) 
				{
					evalQuantidade.e_setValor(quantidade);
					evalPreco.e_setValor(preco);
					evalQuantidade.e_Sel();

					focusDepoisVerProduto();
				}
			});
			dlg.show();
		}
		else
		{					
			if (mDadosLanca.CB_CodBarasQuant>0) evalQuantidade.e_setValor(mDadosLanca.CB_CodBarasQuant);
			if (mDadosLanca.CB_Precario==0) evalPreco.e_setValor(mDadosLanca.CB_Preco);
			else if (mDadosLanca.CB_Precario==1) evalPreco.e_setValor(mProduto.PrecoVenda1);						
			else if (mDadosLanca.CB_Precario==2) evalPreco.e_setValor(mProduto.PrecoVenda2);						
			else if (mDadosLanca.CB_Precario==3) evalPreco.e_setValor(mProduto.PrecoVenda3);
			else if (mDadosLanca.CB_Precario==4) evalPreco.e_setValor(mProduto.PrecoVenda4);
			else if (mDadosLanca.CB_Precario==5) evalPreco.e_setValor(mProduto.PrecoVenda5);
			else if (mDadosLanca.CB_Precario==6) evalPreco.e_setValor(mProduto.PrecoVenda6);
			else if (mDadosLanca.CB_Precario==7) evalPreco.e_setValor(mProduto.PrecoVenda7);

			evalQuantidade.e_Sel();

			focusDepoisVerProduto();
		}
	}
	
	/**
	 * Real stock figures are shown only when data is loaded and limpa is false. Otherwise both
	 * labels show zero with the configured quantity decimals.
	 */
	private void setLabelsExistencia(boolean limpa)
	{
		boolean podemostabelar = (mDadosLanca==null)?false: (limpa==false);
		
		if (podemostabelar)
		{
			lblExistenciaTotal.setText(Funcoes.string_FDNum(mDadosLanca.ExistGeral,MainMod.config_ParamGeral.CasaDecQuant));
			lblExistenciaArmLoc.setText(Funcoes.string_FDNum(mDadosLanca.ExistArm,MainMod.config_ParamGeral.CasaDecQuant));
		}
		else
		{
			lblExistenciaArmLoc.setText(Funcoes.string_FDNum2(0,MainMod.config_ParamGeral.CasaDecQuant));
			lblExistenciaTotal.setText(Funcoes.string_FDNum2(0,MainMod.config_ParamGeral.CasaDecQuant));
		}
	}

	/**
	 * When the user may not set client-product prices and discounts, it looks up the discounts for
	 * the current quantity and writes them only into enabled discount fields. Example: a quantity
	 * of 10 in a tier with 5/2/0 sets Desconto 1 to 5 and Desconto 2 to 2 when both are editable.
	 * Without a matching tier nothing changes.
	 */
	private void ClicaBotaoDescontoQuant()
	{
		if (MainMod.config_UtilConfGeral.PermiteDefPrecoDescCliPro==0)
		{
			RetDiversos ret = MainMod.GetDescProQuant(m_ctx, mLocalVerProdutoDBName, evalQuantidade.e_getValor());
			if (ret.boolResult)
			{
				if (evalDesc1.isEnabled()) evalDesc1.e_setValor(ret.d1);
				if (evalDesc2.isEnabled()) evalDesc2.e_setValor(ret.d2);
				if (evalDesc3.isEnabled()) evalDesc3.e_setValor(ret.d3);
			}
		}
	}

	
	//VER PRODUTO
	private class VerProduto extends EAsyncTask<Void, Void, RetDiversos> 
	{
		/**
		 * The code and warehouse are captured in onPreExecute on the UI thread, so doInBackground
		 * does not read views. The two message flags carry the local-database checks to
		 * onPostExecute.
		 */
		private String proVer = "";
		private String armVer = "";
		private boolean msg_sair = false;
		private boolean msg_mostrar = false;

		@Override
		protected void onPreExecute() {
			mProcessandoLoadLancamento = true;
			mArmSel = "";
			super.onPreExecute();
			pgLoading.setVisibility(View.VISIBLE);
			proVer = txtProduto.getText().toString();
			armVer = ctabPesqArmazens._getConteudo().Codigo;
			
			// With no warehouse chosen, the configured default is used and shown in the picker.
			if (armVer.equals("")) 
			{
				armVer = MainMod.config_UtilConfGeral.Armazem;
				ctabPesqArmazens._setConteudo(armVer);
			}
		}
		@Override
		protected RetDiversos doInBackground(Void... params) 
		{
			RetDiversos ret = new  RetDiversos();
			
			DB_Transf db = new DB_Transf(m_ctx, mLocalVerProdutoDBName);
			ServiceConnect service = new ServiceConnect(frmEncCli1_Ins.this,m_ctx,MainMod.WS_Service_ServerAddress);
			try {
				
				// mDadosLanca is replaced by an empty object before the service call and filled
				// from the local table afterwards. Other handlers can see it partly filled while
				// the task runs.
				mDadosLanca = new EncCli_VerProduto();		
				// The service writes the product data into the local database file named by the
				// first argument. Its result is what the task returns, and the local reads below
				// run after it either way.
				ret = service.WeFatLine_EncCli1_Ins_VerProduto
				(
					mLocalVerProdutoDBName,
					proVer,
					armVer,
					mCliente,
					mDataPedido,
					mNumEnc,
					mNumRegisto
				);
				
				db.open();
				
				// When the local database holds messages that block the product, the product data
				// is not loaded and mProduto keeps its earlier value.
				msg_sair = Funcoes.verProduto_CheckMensagensParaSair(m_ctx, mLocalVerProdutoDBName); 
				if (msg_sair==false)
				{
					msg_mostrar = Funcoes.verProduto_CheckMensagensParaMostrar(m_ctx, mLocalVerProdutoDBName);					
					
					//Carrega dados da class
					Cursor cr = db.rawQuery_COLLATE("Select * from VerProduto ", null);
					if (cr.moveToNext()) {														
						Funcoes.void_LoadCursor2Class(mDadosLanca, cr);
					}
					cr.close();

					mProduto = new TBL_Produtos();
					mProduto.LoadLocalDBRecord(m_ctx,mLocalVerProdutoDBName);
				}
				
				// The quantity-discount table is checked even when a blocking message was found.
				// Its values for a quantity of 1 are kept for CarregaControlos_VerProduto.
				mTemDescProQuant = MainMod.TemDescProQuant(m_ctx, mLocalVerProdutoDBName);
				mRetDescProQuant = new RetDiversos();
				if (mTemDescProQuant) mRetDescProQuant = MainMod.GetDescProQuant(m_ctx, mLocalVerProdutoDBName,1);
			}
			catch (Exception e) {
				ret.boolResult = false;
				ret.retMsg = (e.getMessage()==null)?e.toString():e.getMessage();
			}
			finally
			{
				// Closes the local database only when it was opened, including after an exception.
				if (db.Database()!=null && db.Database().isOpen()) db.close();
			}

			return ret;
		}
		
		@Override
		protected void onPostExecute(RetDiversos result) 
		{
			super.onPostExecute(result);
			pgLoading.setVisibility(View.GONE);
			
			if (result.boolResult)
			{
				// A blocking message clears and locks the form, shows the messages, and clears the
				// form again once the dialog returns.
				if (msg_sair)
				{
					Limpatudo(true);	
					EnableControls(false);

					Dlg_Validacoes dlg = new Dlg_Validacoes(m_ctx);
					dlg.set_DBName(mLocalVerProdutoDBName);
					dlg.setOnValidouListener(new Dlg_Validacoes.onValidouListener() {
						@Override
						public void onValidou(boolean valido) {
							Limpatudo(true);
							txtProduto.requestFocus();
						}
					});
					dlg.show();															
					return ;
				}
				else
				{
					// Non-blocking messages need confirmation: if they are accepted the form is
					// filled, otherwise it is cleared and locked. Without messages the form is
					// filled at once.
					if (msg_mostrar)
					{
						Dlg_Validacoes dlg = new Dlg_Validacoes(m_ctx);
						dlg.set_DBName(mLocalVerProdutoDBName);
						dlg.setOnValidouListener(new Dlg_Validacoes.onValidouListener() {
							@Override
							public void onValidou(boolean valido) {
								if (valido)
								{
									CarregaControlos_VerProduto(armVer);
								}
								else
								{
									EnableControls(false);
									Limpatudo(true);
									txtProduto.requestFocus();
								}
							}
						});
						dlg.show();							
					}
					else
					{
						CarregaControlos_VerProduto(armVer);
					}
				}
			}
			else
			{
				EnableControls(false);
				Limpatudo(true);
				EAlert alert = new EAlert(m_ctx);
				String msg = result.retMsg;
				// Strips the "exp_" prefix from the server message before showing it.
				if (msg.startsWith("exp_")) msg = msg.substring("exp_".length());
				alert.e_ShowInfoAlert("Atenção", msg, "Ok", null);
			}
			
			mProcessandoLoadLancamento = false;
		}
	}

	//GUARDAR LINHA
	private class GravaLinha extends EAsyncTask<Void, Void, RetDiversos>
	{
		/**
		 * Values read from the form in the constructor on the UI thread, so the background call
		 * uses what was on screen when the save started.
		 */
		private String grArmazem = "";
		private String grProduto = "";
		private String grDescricaoProduto = "";
		private double grQuantidade = 0;
		private double grPreco = 0;
		private double grD1 = 0;
		private double grD2 = 0;
		private double grD3 = 0;
		private double grCub1 = 0; 
		private double grCub2 = 0; 
		private double grCub3 = 0;
		private double grQuantCub = 0;
		private double grQuantConvert = 0; 
		private double grPaletes = 0; 
		private double grPecas = 0; 
		
		private String grObservacoes = "";
		private int grPrecoFixo = 0; 
		private String grVendedor = "";

		private String grTabiva = "";
		private double grTaxaiva = 0;
		private String grUnidadevenda = "";
		private String grPvp = "";
		private String grNumObra = "";
		private String grListaComposicao;
		
		public GravaLinha(String listaComposicao)
		{
			this.grListaComposicao = listaComposicao;
			this.grArmazem = ctabPesqArmazens._getConteudo().Codigo;
			this.grProduto = mProduto.Codigo; 
			this.grDescricaoProduto = txtDescricaoProduto.getText().toString(); 
			this.grQuantidade = evalQuantidade.e_getValor(); 
			this.grPreco = evalPreco.e_getValor();

			this.grPrecoFixo = chkPrecoFixo.isChecked()?1:0; 
			this.grD1 = evalDesc1.e_getValor(); 
			this.grD2 = evalDesc2.e_getValor(); 
			this.grD3 = evalDesc3.e_getValor();
			
			this.grNumObra = cTabPesqObras._getConteudo().NumObra;
			
			// Area inputs are sent only while the area panel is visible; otherwise they stay 0.
			if (loCubicagem.getVisibility()==View.VISIBLE)
			{
				this.grCub1 = evalCubicagem1.e_getValor(); 
				this.grCub2 = evalCubicagem2.e_getValor(); 
				this.grCub3 = evalCubicagem3.e_getValor();
				this.grQuantCub = evalQuantidadeCub.e_getValor(); 
				this.grQuantConvert = evalFactor.e_getValor();
				
				this.grPaletes = evalPaletes.e_getValor(); 
				this.grPecas = evalPecas.e_getValor(); 
			}
			
			this.grObservacoes = txtObsLinha.getText().toString();
			this.grVendedor = ctabPesqVendedores._getConteudo().Codigo; 
			
			this.grTabiva = ctabPesqIva._getConteudo().Codigo;
			this.grTaxaiva = ctabPesqIva._getConteudo().Taxa;
			
			this.grUnidadevenda = ctabPesqUnidades._getConteudo().Codigo;
			this.grPvp = eselPrecos.e_getChave();
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pgLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected RetDiversos doInBackground(Void... params) 
		{
			RetDiversos ret = new RetDiversos();
			ServiceConnect service = new ServiceConnect(frmEncCli1_Ins.this,m_ctx,MainMod.WS_Service_ServerAddress);
			try {
				// Sends the line to the service together with the order context and reference
				// attributes. The blank string fills a slot this screen does not use.
				ret = service.WeFatLine_EncCli1_Ins_GravaLinha
				(
					mNumRegisto,
					mNumEnc,
					mDataPedido,
					mDataPrevista,
					mCliente,
					grProduto, 
					grDescricaoProduto, 
					grArmazem, 
					grQuantidade, 
					grPreco,
					grPrecoFixo,
					grD1,
					grD2,
					grD3,
					grCub1, 
					grCub2, 
					grCub3,
					grQuantCub,
					grQuantConvert,
					grPaletes, 
					grPecas, 
					grNumObra,
					"",
					grObservacoes, 
					
					m_estacao,
					m_sexo,
					m_referencia, 
					m_modelo, 
					m_cor, 
					m_tamanho, 
				  	m_comprimento, 
				  	m_fornece,
				  	
					grVendedor,
					grTabiva,
					grTaxaiva,
					grUnidadevenda,
					grPvp,
					mDadosLanca.PromocaoPrecoValor,
					grListaComposicao
				);
			} 
			catch (Exception e)
			{
				Log.e("GravaLinha", String.valueOf(e.getMessage()), e);
				ret.boolResult = false;
				// The error goes into strResult, which is where onPostExecute reads the message
				// from.
				ret.strResult = (e.getMessage()==null)?e.toString():e.getMessage();
			}
			
			return ret;
		}
		
		@Override
		protected void onPostExecute(RetDiversos result) 
		{
			super.onPostExecute(result);	
			pgLoading.setVisibility(View.GONE);	
			
			if (result.boolResult)
			{	
				// After a successful save, cancelling the screen later still returns RESULT_OK.
				jaLancou = true;
				
				// When the result text splits on ";" into exactly three parts, they become the
				// order number, order date and expected date. Example: "X;Y;Z" sets mNumEnc to X.
				// Any other count keeps the current values.
				String lResult[] = result.strResult.split(";");
				if (lResult.length==3)
				{
					mNumEnc = lResult[0];
					mDataPedido= lResult[1];
					mDataPrevista= lResult[2];
				}		
				
				Limpatudo(true);
				EnableControls(false);
				// Resets to new-line mode so the next launch adds a line instead of editing this
				// one.
				mNumRegisto=0;
				mModo="N";
				
				txtProduto.requestFocus();
			}		
			else
			{
				final EAlert alert = new EAlert(m_ctx);
				// After a failed save, closing the message ends the screen through
				// setResultAndFinish(true), which returns RESULT_OK with voltaenc0 true.
				alert.setOnClicouListener(new EAlert.onClicouListener() {
					@Override
					public void Clicou(Context ctx, int button, String nomeform, String nomecontrolo, String sql, Object extra) {
						setResultAndFinish(true);
					}
				});
				
				String msg = result.strResult;
				if (msg.startsWith("exp_")) msg = msg.substring("exp_".length());
				alert.e_ShowInfoAlert("Atenção", msg, "Ok", null);
			}
		}
	}

	//PESQUISA DE EXISTÊNCIAS
	private class GetDadosArm extends EAsyncTask<Void, Void, RetDiversos> 
	{
		private EncCli_VerProduto newCVerProduto;
		private String proVer = "";
		private String armVer = "";
				
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgLoading.setVisibility(View.VISIBLE);
			proVer = txtProduto.getText().toString();
			armVer = ctabPesqArmazens._getConteudo().Codigo;
			mArmSel = armVer;
		}
		
		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos ret = new  RetDiversos();
			ret.boolResult = true;
			
			// The service is called only when a line is loaded and both the code and warehouse are
			// non-blank; otherwise the result stays successful and nothing changes.
			if (mDadosLanca!=null && proVer.trim().length()>0 && armVer.trim().length()>0)
			{
				DB_Transf db = new DB_Transf(m_ctx, mLocalVerProdutoDBName);
				ServiceConnect service = new ServiceConnect(frmEncCli1_Ins.this,m_ctx,MainMod.WS_Service_ServerAddress);
				try {
					newCVerProduto = new EncCli_VerProduto();	
					ret = service.WeFatLine_EncCli1_Ins_VerProduto
					(
						mLocalVerProdutoDBName,
						proVer,
						armVer,
						mCliente,
						mDataPedido,
						mNumEnc,
						mNumRegisto
					);
					
					db.open();
					
					//Carrega dados da class
					Cursor cr = db.rawQuery_COLLATE("Select * from VerProduto ", null);
					if (cr.moveToNext()) {														
						Funcoes.void_LoadCursor2Class(newCVerProduto, cr);
					}
					cr.close();
					
					mDadosLanca.ExistGeral = newCVerProduto.ExistGeral;
					mDadosLanca.ExistArm = newCVerProduto.ExistArm;
					mDadosLanca.IvaVendas = newCVerProduto.IvaVendas;
					mDadosLanca.Composicao = newCVerProduto.Composicao;
					mDadosLanca.PrecoComposicao = newCVerProduto.PrecoComposicao;
				}
				catch (Exception e) {
					// An exception stores its message in retMsg.
					ret.retMsg = e.getMessage();
				}
				finally
				{
					if (db.Database()!=null && db.Database().isOpen()) db.close();
				}
			}
			
			return ret;
		}
		
		@Override
		protected void onPostExecute(RetDiversos result) 
		{
			super.onPostExecute(result);
			pgLoading.setVisibility(View.GONE);
			
			if (result.boolResult)
			{
				if (proVer.trim().length()>0 && armVer.trim().length()>0)
				{
					if (mDadosLanca!=null)
					{
						setLabelsExistencia(false);
						// Replaces the VAT rate only when the warehouse data gives a different
						// code.
						if (!ctabPesqIva._getConteudo().Codigo.equals(mDadosLanca.IvaVendas))
						{
							ctabPesqIva._setConteudo(mDadosLanca.IvaVendas);
						}
					}
				}
			}
			else
			{
				// On failure, the message (without its "exp_" prefix) is shown and the form is
				// fully cleared.
				String msg = result.strResult;
				if (msg.startsWith("exp_")) msg = msg.substring("exp_".length());
				new EAlert(m_ctx).e_ShowInfoAlert("Atenção", msg, "Ok", null);
				Limpatudo(true);
			}
		}
	}
}
