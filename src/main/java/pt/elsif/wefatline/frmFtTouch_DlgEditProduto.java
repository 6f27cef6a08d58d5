/*
 * Runs a modal dialog that edits one product line of an open sales document. The constructor
 * stores the customer, movement type, product and a FtTouch_DadosLinhaEdit snapshot, then
 * initDialog fills the widgets and shows or hides each optional section according to product and
 * movement flags. Pressing OK runs ValidacoesLocais, then Valida_Gravar sends the line to
 * FtTouch_ValidaLinha. On success, a copy of the edit data is filled from the widgets, may pass
 * through the miscellaneous-cost and composition dialogs, and is saved by FtTouch_GravaLinha,
 * after which onLancou receives the saved line. Cancelling runs RepoeQuant instead, which reports
 * onLancou with null line data, and the visibility of pgLoading serves as the busy flag that
 * blocks repeated OK and cancel presses.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.List;

public class frmFtTouch_DlgEditProduto extends EDialog{
	/**
	 * Static, so one value is shared by every instance of this dialog in the process; isShowing
	 * and setOnShowListener set it to true and setOnDismissListener sets it to false.
	 */
	private static boolean isShown;
	
	private Context mctx;
	private ProgressBar pgLoading;
	private VerticalScrollView scrParent;
	private ETextView tvCodPro,
	tvLoteRef, tvPromocoes, tvFitoFarmaceutico,
	tvExisteGeral, tvExisteArmLoc;
	private ETextBox txtDescPro, txtObsLin, txtFitoFarmaceutico,
	txtTipoDev, txtNumDev, txtAnoDev, txtSAFT_SerialNumber, txtSaft_Reason;
	/**
	 * Holds the code of the chosen measure table; after a successful save its non-blank text is
	 * stored in settings as the last-used table for the current database.
	 */
	ETextBox txtMedidas;
	private EMaisMenos evalQuantidade;
	private EValor evalQuantidadeCub, evalComprimento, evalLargura, evalAltura,
	evalPaletes, evalPecas, evalPreco, evalDesc1, evalDesc2, evalDesc3, evalValorTotalCombustiveis;
	/**
	 * Conversion factor taken from the chosen measure table, kept at 10 decimals to match the
	 * scale used in CalculaAreas; zero means no conversion is applied.
	 */
	EValor evalFactor;
	private Esel eselPreco;
	private LinearLayout loCombustiveis, loCubicagem, loConv, loPaletes, loFitoFarmaceutico, loDevolucoes, loSerialNumber;
	LinearLayout loOutUni;
	private LinearLayout loDescProQuant;
	private EPicBotao butPesqObsLin, butDescProQuant, butCalcularCombustiveis, butCalcArea, butPesqDevolve;
	private EBotao butOk, butCancelar;
	
	//OutUnidades
	private CTabPesqDefaultNew cTabPesqOutUni;
	private EMaisMenos evalQuantOutUni;
	
	private CTabPesqDefaultNew ctabPesqUnidade;
	private CTabPesqMedidasNew ctabPesqMedidas;
	private CTabPesqTabIvaNew ctabPesqIva;
	private CTabPesqDefaultNew ctabPesqVendedor;
	//Parametros externos
	private TBL_Clientes mCliente;
	private TBL_TabTipoMov mTipoMov;
	private TBL_Produtos mProduto;
	private FtTouch_DadosLinhaEdit mDadosEdit;
	private String mArmazem, mData;
	/**
	 * Passed through to FtTouch_GravaLinha; when it is zero and the line has a composition, the
	 * composition dialog runs before saving.
	 */
	private int mNumRegistoUpdate;
	/**
	 * Only used as an argument to MainMod.GetDescProQuant when quantity-based discounts are looked
	 * up.
	 */
	private String mdbVerProdutoDBName;
	//Eventos
	public interface onLancouListener{
		void onLancou(FtTouch_DocLinha lin, FtTouch_DadosLinhaEdit edit, List<Totalizadores> totais, boolean ForceLoadDocAberto);
	}
	private onLancouListener mOnLancou;
	/**
	 * Both notification points check for null, so without a listener the dialog still saves or
	 * restores but reports nothing.
	 */
	public void setOnLancouListener(onLancouListener event){
		mOnLancou = event;
	}
	@Override
	public boolean isShowing() {
		isShown = true;
		return super.isShowing();
	}
	@Override
	public void setOnShowListener(OnShowListener listener) {
		isShown = true;
		super.setOnShowListener(listener);
	}
	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		super.setOnDismissListener(listener);
		isShown = false;
	}
	
	/**
	 * All parameters are stored before initDialog runs, because initDialog reads mProduto,
	 * mDadosEdit, mCliente and mTipoMov; any new field it needs must be assigned above that call.
	 */
	public frmFtTouch_DlgEditProduto(Context context, TBL_Clientes cliente, TBL_TabTipoMov tipoMov,
			TBL_Produtos produto, FtTouch_DadosLinhaEdit dadosEdit,
			String Armazem, String Data,
			int NumRegistoUpdate, String vdbVerProdutoDBName) {
		super(context);
		mctx = context;
		mCliente = cliente;
		mTipoMov = tipoMov;
		mProduto = produto;
		mDadosEdit = dadosEdit;
		mArmazem = Armazem;
		mData = Data;
		mNumRegistoUpdate = NumRegistoUpdate;
		mdbVerProdutoDBName = vdbVerProdutoDBName;
		initDialog();
	}
	
	/**
	 * Applies quantity-based discounts for the current quantity. It returns early when the button
	 * is hidden (TemDescProQuant false) or when the general configuration value
	 * PermiteDefPrecoDescCliPro is non-zero. Otherwise it writes d1, d2 and d3 from
	 * MainMod.GetDescProQuant, but only into discount fields that are enabled, so locked discounts
	 * keep their values. It is called from the quantity plus/minus control, from every focus
	 * change of the quantity field and from the button.
	 */
	private void ClicaBotaoDescProQuant(){
		if(butDescProQuant.getVisibility() != View.VISIBLE)
			return;
		if(MainMod.config_UtilConfGeral.PermiteDefPrecoDescCliPro != 0)
			return;
		RetDiversos descontos = MainMod.GetDescProQuant(mctx, mdbVerProdutoDBName, evalQuantidade.e_getValor());
		if(descontos.boolResult){
			if(evalDesc1.isEnabled())
				evalDesc1.e_setValor(descontos.d1);
			if(evalDesc2.isEnabled())
				evalDesc2.e_setValor(descontos.d2);
			if(evalDesc3.isEnabled())
				evalDesc3.e_setValor(descontos.d3);
		}
	}
	
	/**
	 * Wires and fills every widget. Listeners created here refer to fields assigned further down,
	 * which works because they only fire after initDialog has finished.
	 */
	private void initDialog(){
		e_set_Perc_height(0.9f);
		e_set_Perc_width(0.9f);
		setContentView(R.layout.frmfttouch_dlgeditproduto);
		setTitle("Dados do produto");
		// With setCancelable(false) the back key and outside touches do not cancel the dialog, so
		// this cancel listener only runs if cancel() is called on it.
		setCancelable(false);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				new RepoeQuant().execute();
			}
		});
		scrParent = (VerticalScrollView) findViewById(R.id.scrParent);
		scrParent.scrollTo(0, 0);
		pgLoading = (ProgressBar) findViewById(R.id.pgLoading);
		// The progress bar starts hidden; its visibility is what isBusy and the cancel button
		// test.
		pgLoading.setVisibility(View.GONE);
		
		tvCodPro = (ETextView) findViewById(R.id.tvCodPro);
		tvCodPro.setText(mProduto.Codigo);
		
		loCombustiveis = (LinearLayout)findViewById(R.id.loCombustiveis);
		// Especial equal to 1 is the only value that shows the fuel section.
		if (mDadosEdit.Especial == 1){
			loCombustiveis.setVisibility(View.VISIBLE);
		}else{
			loCombustiveis.setVisibility(View.GONE);
		}
		evalValorTotalCombustiveis = (EValor) findViewById(R.id.evalValorTotalCombustiveis);
		butCalcularCombustiveis = (EPicBotao) findViewById(R.id.butCalculaCombustiveis);
		butCalcularCombustiveis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fuel calculation only starts for a total above zero; zero or negative shows
				// an alert instead.
				if (evalValorTotalCombustiveis.e_getValor() > 0){
					// The VAT code and price are read at click time, so the calculation uses
					// whatever VAT table and price are currently selected.
					CalculaCombustiveis mCalcCombustiveis = new CalculaCombustiveis(mctx, mCliente.Codigo,mProduto.Codigo, ctabPesqIva._getConteudo().Codigo, evalPreco.e_getValor(),evalValorTotalCombustiveis.e_getValor(), mDadosEdit.PromoPrecoValor);
					mCalcCombustiveis.setOnCalculouListener(new CalculaCombustiveis.onCalculouListener() {
						@Override
						public void onCalculou(boolean ok,double quant, double desc1, double desc2, double desc3) {
							if (ok){
								evalQuantidade.e_setValor(quant);
								// A value of -1 in any of the three discounts keeps all current
								// discounts and only the quantity is replaced.
								if((desc1 != -1) && (desc2 != -1) && (desc3 != -1)){
									evalDesc1.e_setValor(desc1);
									evalDesc2.e_setValor(desc2);
									evalDesc3.e_setValor(desc3);
								}
								evalValorTotalCombustiveis.requestFocus();
							}
						}
					});
					mCalcCombustiveis.execute();
				}else{
					EAlert alert = new EAlert(mctx);
					alert.setOnClicouListener(new EAlert.onClicouListener() {
						@Override
						public void Clicou(Context ctx, int dIndex,
								String dnome, String dcaption,
								String dticket, Object dObject) {
								// Runs when the alert's button is pressed and resets the total to
								// zero.
								evalValorTotalCombustiveis.e_setValor(0.0);
						}
					});
					alert.e_ShowInfoAlert("Atenção", "O valor total tem que ser maior que zero!", "Ok", null);
				}
			}
		});
		
		txtDescPro = (ETextBox) findViewById(R.id.txtDescPro);
		txtDescPro.setText(mProduto.Descricao);
		txtDescPro.setEnabled(mDadosEdit.Descricao_Enabled);
		//ctabPesqIva
		ctabPesqIva = (CTabPesqTabIvaNew) findViewById(R.id.ctabPesqIva);
		ctabPesqIva._Init(mctx, false, true, false);
		//Validar o IVA
		String AndSQL = " and CompraVenda='V'";
		String AndSQL_Servicos = " and IvaServicos='" + mProduto.Servico + "'";
		String AndSQL_Portes = " and IvaPortes='" + mProduto.Portes + "'";
		AndSQL = AndSQL + AndSQL_Servicos + AndSQL_Portes;
		//aplica validacao
		ctabPesqIva._setAdditionalAndSQL(AndSQL);
		ctabPesqIva._setConteudo(mDadosEdit.IvaTab);
		//evalQuantidade
		evalQuantidade = (EMaisMenos) findViewById(R.id.evalQuantidade);
		// Quantity changes from the plus/minus buttons or from leaving the field reapply
		// quantity-based discounts.
		evalQuantidade.setOnMaisMenosListener(new EMaisMenos.onMaisMenosListener() {
			@Override
			public void onMaisMenos(double antigo, boolean qmais, boolean qdiver) {
				ClicaBotaoDescProQuant();
			}
		});
		evalQuantidade.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ClicaBotaoDescProQuant();
			}
		});
		evalQuantidade.e_setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
		evalQuantidade.e_setValor(mDadosEdit.Quant);
		evalQuantidade.setEnabled(mDadosEdit.QuantEnabled);
		tvExisteGeral = (ETextView) findViewById(R.id.tvExisteGeral);
		// Both stock figures are formatted with the same decimal count as the quantity.
		tvExisteGeral.setText(Funcoes.string_FDNum(mDadosEdit.ExistenciaTot, MainMod.config_ParamGeral.CasaDecQuant));
		tvExisteArmLoc = (ETextView) findViewById(R.id.tvExisteArmLoc);
		tvExisteArmLoc.setText(Funcoes.string_FDNum(mDadosEdit.ExistenciaArmLoc, MainMod.config_ParamGeral.CasaDecQuant));
		//OutUnidades
		loOutUni = (LinearLayout) findViewById(R.id.loOutUni);
		cTabPesqOutUni = (CTabPesqDefaultNew) findViewById(R.id.ctabPesqOutUni);
		cTabPesqOutUni._Init(mctx, "OutUnidades", "Outras Unidades", false, true, false);
		cTabPesqOutUni._SetInicialText("Outras Unidades - Clique para selecionar");
		evalQuantOutUni = (EMaisMenos) findViewById(R.id.evalQuantOutUni);
		evalQuantOutUni.e_setDecimais(MainMod.config_ParamGeral.CasaDecQuantOutUni);
		// The product flag is compared as the string "1". The stored other-unit code is only
		// loaded when it is non-blank after trimming.
		if(mProduto.OutUnidades.equals("1")){
			loOutUni.setVisibility(View.VISIBLE);
			//Carrega dados
			evalQuantOutUni.e_setValor(mDadosEdit.OutUniQuant);
			if(mDadosEdit.OutUnicod.trim().length() > 0)
				cTabPesqOutUni._setConteudo(mDadosEdit.OutUnicod);
		}else{
			loOutUni.setVisibility(View.GONE);
		}
		//Cubicagem
		loCubicagem = (LinearLayout) findViewById(R.id.loCubicagem);
		
		evalQuantidadeCub = (EValor) findViewById(R.id.evalQuantidadeCub);
		evalQuantidadeCub.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		// Each of the four cubage inputs recalculates the area, which overwrites the main quantity
		// while the cubage section is visible.
		evalQuantidadeCub.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View view) {
				CalculaAreas();
			}
		});
		
		evalComprimento = (EValor) findViewById(R.id.evalComprimento);
		evalComprimento.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		evalComprimento.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View view) {
				CalculaAreas();
			}
		});
		
		evalLargura = (EValor) findViewById(R.id.evalLargura);
		evalLargura.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		evalLargura.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View view) {
				CalculaAreas();
			}
		});
		
		evalAltura = (EValor) findViewById(R.id.evalAltura);
		evalAltura.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		evalAltura.setOnValorChangedListener(new EValor.onValorChangedListener() {
			@Override
			public void onValorChanged(View view) {
				CalculaAreas();
			}
		});
		loConv = (LinearLayout) findViewById(R.id.loConv);
		txtMedidas = (ETextBox) findViewById(R.id.txtMedidas);
		
		evalFactor = (EValor) findViewById(R.id.evalFactor);
		evalFactor.e_setNumDec(10);
		
		ctabPesqMedidas = (CTabPesqMedidasNew) findViewById(R.id.ctabPesqMedidas);
		ctabPesqMedidas._Init(mctx, false, true, false);
		ctabPesqMedidas.setOnClicouListener(new CTabPesqMedidasNew.onClicouListener() {
			@Override
			public void onClicou(TBL_TabMedidas item) {
				// Null or blank selections are ignored. Otherwise the factor becomes item.Medida,
				// the code goes to txtMedidas and the quantity is recalculated.
				if(item == null || item.Codigo.trim().length() == 0)
					return;
				//Atualiza o fator de conversão
				evalFactor.e_setValor(item.Medida);
				txtMedidas.setText(item.Codigo);
				CalculaAreas();
			}
		});
		// A failed lookup clears the lookup and zeroes the factor, so CalculaAreas then neither
		// multiplies nor divides by it.
		ctabPesqMedidas.setOnFalhouListener(new CTabPesqMedidasNew.onFalhouListener() {
			@Override
			public void onFalhou() {
				ctabPesqMedidas._Clear();
				evalFactor.e_setValor(0.0);
			}
		});
		ctabPesqMedidas.setOnClearListener(new CTabPesq_Base.onClearListener() {
			@Override
			public void onClear() {
				txtMedidas.setText("");
				evalFactor.e_setValor(0.0);
			}
		});
		
		loPaletes = (LinearLayout) findViewById(R.id.loPaletes);
		
		evalPaletes = (EValor) findViewById(R.id.evalPaletes);
		evalPaletes.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		
		evalPecas = (EValor) findViewById(R.id.evalPecas);
		evalPecas.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		
		butCalcArea = (EPicBotao) findViewById(R.id.butCalcArea);
		butCalcArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalculaAreas();			
			}
		});
		
		//Vai ler a última tabela de medidas guardada para esta base de dados
		String dbNameMedidas = "Medidas" + MainMod.WS_Service_SQLDataBase;
		String tabMedidas = SaveSettings.getStringSetting(mctx, dbNameMedidas, "");
		// Cubage is also a string flag "1". When it is set, the three sections are shown, the
		// remembered measure table is preloaded and the stored dimensions are loaded.
		if (mProduto.Cubicagem.equals("1")){
			loCubicagem.setVisibility(View.VISIBLE);
			loConv.setVisibility(View.VISIBLE);
			loPaletes.setVisibility(View.VISIBLE);
			ctabPesqMedidas._setConteudo(tabMedidas);
			//carrega dados
			evalQuantidadeCub.e_setValor(mDadosEdit.Cub_Quant);
			evalComprimento.e_setValor(mDadosEdit.Cub_Comprimento);
			evalLargura.e_setValor(mDadosEdit.Cub_Largura);
			evalAltura.e_setValor(mDadosEdit.Cub_Altura);
			evalPaletes.e_setValor(mDadosEdit.Paletes);
			evalPecas.e_setValor(mDadosEdit.Pecas);
		} else {
			loCubicagem.setVisibility(View.GONE);
			loConv.setVisibility(View.GONE);
			loPaletes.setVisibility(View.GONE);
		}
		//eValPreco
		evalPreco = (EValor) findViewById(R.id.evalPreco);
		//eSelPreco
		eselPreco = (Esel) findViewById(R.id.eselPreco);
		eselPreco.e_setLista(MainMod.Lista_PrecoStock);
		eselPreco.e_setTitle("Preço Venda", false);
		eselPreco.e_setChave(String.valueOf(mDadosEdit.Precario));
		// setEselPreco writes the tier price for the stored Precario into evalPreco, but the
		// e_setValor below replaces it with the line's stored price, so the dialog opens showing
		// mDadosEdit.Preco.
		setEselPreco(String.valueOf(mDadosEdit.Precario));
		eselPreco.setOnClicouListener(new Esel.onClicouListener() {
			@Override
			public void onClicou(Esel.Record item) {
				setEselPreco(item.key);
			}
		});
		//evalPreco e eselPreco
		evalPreco.e_setValor(mDadosEdit.Preco);
		evalPreco.e_setNumDec(MainMod.config_ParamGeral.CasaDecPreco);
		// The price field and the tier selector share one enable flag, so a locked price cannot be
		// changed through the tier list either.
		evalPreco.setEnabled(mDadosEdit.PrecoEnabled);
		eselPreco.setEnabled(mDadosEdit.PrecoEnabled);
		//Desconto 1, 2 e 3
		evalDesc1 = (EValor) findViewById(R.id.evalDesc1);
		// Each discount is a percentage limited to 0 through 100 with four decimals.
		evalDesc1.e_setNumDec(4);
		evalDesc1.e_setMinimo(0);
		evalDesc1.e_setMaximo(100);
		evalDesc1.e_setValor(mDadosEdit.Desc1);
		evalDesc1.setEnabled(mDadosEdit.Desc1Enabled);
		evalDesc2 = (EValor) findViewById(R.id.evalDesc2);
		evalDesc2.e_setNumDec(4);
		evalDesc2.e_setMinimo(0);
		evalDesc2.e_setMaximo(100);
		evalDesc2.e_setValor(mDadosEdit.Desc2);
		evalDesc2.setEnabled(mDadosEdit.Desc2Enabled);
		evalDesc3 = (EValor) findViewById(R.id.evalDesc3);
		evalDesc3.e_setNumDec(4);
		evalDesc3.e_setMinimo(0);
		evalDesc3.e_setMaximo(100);
		evalDesc3.e_setValor(mDadosEdit.Desc3);
		evalDesc3.setEnabled(mDadosEdit.Desc3Enabled);
		loDescProQuant = (LinearLayout) findViewById(R.id.loDescProQuant);
		butDescProQuant = (EPicBotao) findViewById(R.id.butDescProQuant);
		// Hiding the button also disables automatic discounts, because ClicaBotaoDescProQuant
		// tests the button's visibility.
		if(mDadosEdit.TemDescProQuant){
			butDescProQuant.setVisibility(View.VISIBLE);
			loDescProQuant.setVisibility(View.VISIBLE);
		}else{
			butDescProQuant.setVisibility(View.GONE);
			loDescProQuant.setVisibility(View.GONE);
		}
		butDescProQuant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClicaBotaoDescProQuant();
			}
		});
		//CTabPesqDefaultNew Unidade
		ctabPesqUnidade = (CTabPesqDefaultNew) findViewById(R.id.ctabPesqUnidade);
		ctabPesqUnidade._Init(mctx, "TabUnidades", "Unidades", false, true, false);
		ctabPesqUnidade._SetInicialText("Unidades - Clique para selecionar");
		ctabPesqUnidade._setConteudo(mDadosEdit.Unidade);
		ctabPesqUnidade.setEnabled(mDadosEdit.UnidadeEnabled);
		//ctabPesqVendedor
		ctabPesqVendedor = (CTabPesqDefaultNew) findViewById(R.id.ctabPesqVendedor);
		ctabPesqVendedor._Init(mctx,"TabVendedor", "Vendedor", false, true, false);
		ctabPesqVendedor._SetInicialText("Vendedor - Clique para selecionar");
		ctabPesqVendedor._setConteudo(mDadosEdit.Vendedor);
		ctabPesqVendedor.setEnabled(mDadosEdit.VendedorEnabled);
		//ObsLinha
		txtObsLin = (ETextBox) findViewById(R.id.txtObsLinha);
		txtObsLin.setText(mDadosEdit.ObsLinha);
		txtObsLin.setEnabled(mDadosEdit.ObsLinhaEnabled);
		butPesqObsLin = (EPicBotao) findViewById(R.id.butPesqObsLinha);
		// The search button follows the same enable flag as the text field.
		butPesqObsLin.setEnabled(mDadosEdit.ObsLinhaEnabled);
		butPesqObsLin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen observation replaces the whole text of the field.
				frmObsLin_dlg obsLin_dlg = new frmObsLin_dlg(mctx);
				obsLin_dlg.setOnSelecionouListener(new frmObsLin_dlg.onSelecionouListener() {
					@Override
					public void onSelecionou(String ObsLinha) {
						txtObsLin.setText(ObsLinha);
					}
				});
				obsLin_dlg.show();
			}
		});
		//Fito-Farmaceuticos
		loFitoFarmaceutico = (LinearLayout) findViewById(R.id.loFitoFarmaceutico);
		txtFitoFarmaceutico = (ETextBox) findViewById(R.id.txtFitoFarmaceutico);
		tvFitoFarmaceutico = (ETextView) findViewById(R.id.tvFitoFarmaceutico);
		// FitoFarmaceutico equal to 1 shows the applicator section. The label includes the
		// customer's validity date, formatted by string_gData, when that date is non-empty.
		if(mProduto.FitoFarmaceutico == 1){
			loFitoFarmaceutico.setVisibility(View.VISIBLE);
			txtFitoFarmaceutico.setText(mCliente.FitoFarma_NAplicador);
			if(mCliente.FitoFarma_DataValidade.length() > 0){
				String data = Funcoes.string_gData(mCliente.FitoFarma_DataValidade);
				tvFitoFarmaceutico.setText("Id. do aplicador - válido até: " + data);
			}else{
				tvFitoFarmaceutico.setText("Identificação do aplicador");
			}
			// This replaces the customer applicator number set above, so the field ends with the
			// line's stored applicator value.
			txtFitoFarmaceutico.setText(mDadosEdit.FitoFarmaceutico_Aplicador);
		}else{
			loFitoFarmaceutico.setVisibility(View.GONE);
		}
		//Devoluções
		loDevolucoes = (LinearLayout) findViewById(R.id.loDevolucoes);
		butPesqDevolve = (EPicBotao) findViewById(R.id.butPesqDevolucao);
		butPesqDevolve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The return-document search is filtered by the current customer and product, and
				// its selection fills type, number and year.
				frmFaturaCli1_dlgPesqDocDevol dlgPesqDevol = new frmFaturaCli1_dlgPesqDocDevol(mctx, mCliente.Codigo, mProduto.Codigo);
				dlgPesqDevol.SetOnSelectListener(new frmFaturaCli1_dlgPesqDocDevol.onSelectListener() {
					@Override
					public void onSelect(String tipo, String num, String ano) {
						txtTipoDev.setText(tipo);
						txtNumDev.setText(num);
						txtAnoDev.setText(ano);
					}
				});
				dlgPesqDevol.show();
			}
		});
		
		txtTipoDev = (ETextBox) findViewById(R.id.txtTipoDev);
		txtTipoDev.setText(mDadosEdit.TipoDevolve);
		txtNumDev = (ETextBox) findViewById(R.id.txtNumDev);
		txtAnoDev = (ETextBox) findViewById(R.id.txtAnoDev);
		txtSaft_Reason = (ETextBox) findViewById(R.id.txtSAFT_Reason);
		String TipoMovClas = mTipoMov.TipoMovClassifica;
		// The returns section is shown only for the movement classifications NC, DA, TD and CC;
		// for other classifications ValidacoesLocais skips the return checks.
		if(TipoMovClas.equals("NC") || TipoMovClas.equals("DA") || TipoMovClas.equals("TD") || TipoMovClas.equals("CC")){
			loDevolucoes.setVisibility(View.VISIBLE);
			txtTipoDev.setText(mDadosEdit.TipoDevolve);
			txtNumDev.setText(mDadosEdit.NumDevolve);
			txtAnoDev.setText(mDadosEdit.AnoDevolve);
		}else{
			loDevolucoes.setVisibility(View.GONE);
		}
		//SerialNumber
		loSerialNumber = (LinearLayout) findViewById(R.id.loSerialNumber);
		txtSAFT_SerialNumber = (ETextBox) findViewById(R.id.txtSAFT_SerialNumber);
		String dbProdSaftSerial = mProduto.SAFT_SerialNumber;
		// The comparison is exact and case-sensitive, so only the value "NoLanca" shows the
		// serial-number section.
		if(dbProdSaftSerial.equals("NoLanca")){
			loSerialNumber.setVisibility(View.VISIBLE);
			txtSAFT_SerialNumber.setText(mDadosEdit.SaftSerialNumber);
		}else{
			loSerialNumber.setVisibility(View.GONE);
		}
		//----
		//OK e cancelar
		butOk = (EBotao) findViewById(R.id.butOk);
		butOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Showing the progress bar before validation makes a second tap return here. The
				// bar is hidden again on local failure, and otherwise stays visible until the
				// remote validation or save ends.
				if(isBusy())
					return;
				setPgbLoading(true);
				//Valida os dados
				if(!ValidacoesLocais()){
					setPgbLoading(false);
					return;
				}
				//Valida via web serivce
				Valida_Gravar();
			}
		});
		butCancelar = (EBotao) findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel is ignored while a request is running; otherwise RepoeQuant restores the
				// document quantities and then closes the dialog.
				if(pgLoading.getVisibility() == View.VISIBLE)
					return;
				new RepoeQuant().execute();
			}
		});
		
		//Lote-Ref
		tvLoteRef = (ETextView) findViewById(R.id.tvLoteRef);
		
		tvPromocoes = (ETextView) findViewById(R.id.tvPromocoes);
		// The promotion caption is shown only when it is non-blank after trimming.
		if(mDadosEdit.PromoCaption.trim().length() > 0){
			tvPromocoes.setText(mDadosEdit.PromoCaption);
			tvPromocoes.setVisibility(View.VISIBLE);
		}else{
			tvPromocoes.setText("");
			tvPromocoes.setVisibility(View.GONE);
		}
		
		setTvLoteRef();
		// Focus goes to the first of these that qualifies: fuel total, main quantity, cubage
		// quantity, other-units quantity. Any exception is swallowed so a focus failure does not
		// abort setup.
		try{
			if(loCombustiveis.getVisibility() == View.VISIBLE)
				evalValorTotalCombustiveis.requestFocus();
			else if(evalQuantidade.isEnabled())
				evalQuantidade.requestFocus();
			else if(evalQuantidadeCub.isEnabled())
				evalQuantidadeCub.requestFocus();
			else if(evalQuantOutUni.isEnabled())
				evalQuantOutUni.requestFocus();
		}catch(Exception ex){};
	}
	
	/**
	 * Builds the one-line location/lot/reference summary with "; " between parts. For example,
	 * warehouse "A1", blank location and a product with Lote 1 give "Arm. A1; Lote X Fab. d1 Val.
	 * d2". Reference items are only considered when the product has no lot and Referencia is "1".
	 * Each of those items is added only when non-blank, using the configurable label from
	 * config_ParamGeral, while the supplier uses a fixed label.
	 */
	private void setTvLoteRef(){
		TBL_Produtos produto = mProduto;
		String txt = "";
		// When the product is null, the text is set to an empty string.
		if(produto != null){
			tvLoteRef.setVisibility(View.VISIBLE);
			//Armazém
			if(mArmazem.trim().length() > 0)
				txt = "Arm. " + mArmazem;
			//Localização
			if(mDadosEdit.Localizacao.trim().length() > 0){
				if(txt.length() > 0)
					txt += "; ";
				txt += "Loc. " + mDadosEdit.Localizacao;
			}
			//Mostrar Lotes e Referencias
			if(mProduto.Lote == 1){
				if(txt.length() > 0)
					txt += "; ";
				//Lote
				txt += "Lote " + mDadosEdit.Lote;
				//LoteDataFabrico
				txt += " Fab. " + Funcoes.string_gData(mDadosEdit.LoteDataFabrico);
				//LoteDataValidade
				txt += " Val. " + Funcoes.string_gData(mDadosEdit.LoteDataValidade);
			}else{
				if(mProduto.Referencia.equals("1")){
					if(mDadosEdit.Estacao.trim().length() > 0){
						if(txt.length() > 0)
							txt += "; ";
						txt += MainMod.config_ParamGeral.NomeEstacao + " " + mDadosEdit.Estacao; 
					}
					if(mDadosEdit.Sexo.trim().length() > 0){
						if(txt.length() > 0)
							txt += "; ";
						txt += MainMod.config_ParamGeral.NomeSexo + " " + mDadosEdit.Sexo;
					}
					if(mDadosEdit.Referencia.trim().length() > 0){
						if(txt.length() > 0)
							txt += "; ";
						txt += MainMod.config_ParamGeral.NomeReferencia + " " + mDadosEdit.Referencia;
					}
					if(mDadosEdit.Modelo.trim().length() > 0){
						if(txt.length() > 0)
							txt += "; ";
						txt += MainMod.config_ParamGeral.NomeModelo + " " + mDadosEdit.Modelo;
					}
					if(mDadosEdit.Cor.trim().length() > 0){
						if(txt.length() > 0)
							txt += "; ";
						txt += MainMod.config_ParamGeral.NomeCor + " " + mDadosEdit.Cor;
					}
					if(mDadosEdit.Tamanho.trim().length() > 0){
						if(txt.length() > 0)
							txt += "; ";
						txt += MainMod.config_ParamGeral.NomeTamanho + " " + mDadosEdit.Tamanho;
					}
					if(mDadosEdit.Comprimento.trim().length() > 0){
						if(txt.length() > 0)
							txt += "; ";
						txt += MainMod.config_ParamGeral.NomeComprimento + " " + mDadosEdit.Comprimento;
					}
					if(mDadosEdit.Fornecedor.trim().length() > 0){
						if(txt.length() > 0)
							txt += "; ";
						txt += "Fornecedor " + mDadosEdit.Fornecedor;
					}
				}
			}
		}
		tvLoteRef.setText(txt);
	}
	
	/**
	 * Toggles the progress bar, which doubles as the busy flag read by isBusy and the cancel
	 * button.
	 */
	private void setPgbLoading(boolean ligar){
		if(ligar){
			pgLoading.setVisibility(View.VISIBLE);
		}else{
			pgLoading.setVisibility(View.GONE);
		}
	}
	
	private boolean isBusy(){
		return pgLoading.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Gathers every failed rule into one newline-separated message, shows it in a single alert and
	 * returns false if any rule failed. Some steps run whatever the result: the cubage quantity is
	 * recalculated, discounts are zeroed when the price is zero, and the return number and year
	 * are reformatted.
	 */
	private boolean ValidacoesLocais(){
		boolean result = true;
		StringBuilder Msg = new StringBuilder();
		//Valida os campos
		for(View view : Funcoes.getAllViews(findViewById(R.id.base_lo), EValor.class)){
			EValor eval = (EValor)view;
			eval.e_getValor();
			eval.disparaValorChanged();
			eval.e_getValor();
		}
		// Recalculating here means the zero-quantity check below sees the quantity derived from
		// the dimensions.
		if(loCubicagem.getVisibility() == View.VISIBLE){
			CalculaAreas();
		}
		double Quant = evalQuantidade.e_getValor();
		// Only an exact zero is rejected; negative quantities pass.
		if(Quant == 0.0){
			AppendToMsg(Msg,"A quantidade não pode ser zero.");
			result = false;
		}
		if(ctabPesqIva._isVazio()){
			AppendToMsg(Msg,"Tem que selecionar a tabela do IVA.");
			result = false;
		}
		if(ctabPesqUnidade._isVazio()){
			AppendToMsg(Msg,"Tem que selecionar a Unidade de Venda.");
			result = false;
		}
		if(ctabPesqVendedor._isVazio()){
			AppendToMsg(Msg,"Tem que selecionar o Vendedor.");
			result = false;
		}
		// Only negative prices fail; a zero price passes, but its discounts are cleared below.
		if(evalPreco.e_getValor() < 0){
			AppendToMsg(Msg,"O preço tem que ser maior do que zero.");
			result = false;
		}
		//OutUnidades
		if(loOutUni.getVisibility() == View.VISIBLE){
			if(evalQuantOutUni.e_getValor() == 0){
				AppendToMsg(Msg,"A quantidade de outras unidades não pode ser zero.");
				result = false;
			}
			if(cTabPesqOutUni._isVazio()){
				AppendToMsg(Msg,"Tem que selecionar as outras unidades.");
				result = false;
			}
		}
		//Fito-Farmaceutico
		if(loFitoFarmaceutico.getVisibility() == View.VISIBLE){
			String conteudo = txtFitoFarmaceutico.getText().toString().trim();
			if(conteudo.length() == 0){
				AppendToMsg(Msg,"Tem que preencher a identificação do aplicador.");
				result = false;
			}
		}
		//Devoluções
		if(loDevolucoes.getVisibility() == View.VISIBLE){
			String TipoDev = txtTipoDev.getText().toString().trim();
			String NumDev = txtNumDev.getText().toString().trim();
			String AnoDev = txtAnoDev.getText().toString().trim();
			// Any one blank field among type, number and year fails the check.
			if((TipoDev.length() == 0) || (NumDev.length() == 0) || (AnoDev.length() == 0)){
				AppendToMsg(Msg,"Tem que preencher o tipo, número e ano da devolução.");
				result = false;
			}
		}
		//Se preço a zero, então não é possivel enviar descontos
		if(evalPreco.e_getValor() == 0){
			evalDesc1.e_setValor(0.0);
			evalDesc2.e_setValor(0.0);
			evalDesc3.e_setValor(0.0);
		}
		//Se houver erros do lado local...
		if(!result){
			//Mostra o msg
			EAlert alert = new EAlert(mctx);
			alert.e_ShowInfoAlert("Atenção", Msg.toString(), "Ok", null);
		}
		//Tratamento de devoluções
		String NumDev = txtNumDev.getText().toString().trim();
		if(NumDev.length() > 0)
			txtNumDev.setText(Funcoes.string_Zerar(NumDev, 8));
		String AnoDev = "";
		try{
			// The year is parsed as an integer, so "024" becomes "24" and then goes through
			// string_Zerar with width 4. A non-numeric year leaves AnoDev empty and the field
			// unchanged, and years of four or more digits are left as entered.
			AnoDev = Integer.valueOf(txtAnoDev.getText().toString().trim()).toString();
		}catch(Exception ex){};
		if(AnoDev.length() > 0 && AnoDev.length() < 4)
			txtAnoDev.setText(Funcoes.string_Zerar(AnoDev, 4));
		return result;
	}
	
	/**
	 * The price sent for validation excludes VAT when the selected VAT table has Incluido equal to
	 * 1. For example, 123.00 at rate 23 is divided by 1.23 and rounded to CasaDecPreco decimals,
	 * giving 100.00. The saved edit data still stores the price as entered, with IvaInc recording
	 * the flag.
	 */
	private void Valida_Gravar(){
		double preco = evalPreco.e_getValor();
		if(ctabPesqIva._getConteudo().Incluido == 1){
			double taxa = ctabPesqIva._getConteudo().Taxa;
			taxa = 1 + (taxa /100.0);
			preco = Funcoes.double_Arredonda((preco / taxa), MainMod.config_ParamGeral.CasaDecPreco);
		}
		//Preço sem iva
		FtTouch_ValidaLinha valida;
		valida = new FtTouch_ValidaLinha(mctx, pgLoading,
				"Faturação",
				/*TipoMov*/ mTipoMov.Codigo, 
				/*Armazem*/ mArmazem, 
				/*Cliente*/ mCliente.Codigo,
				/*Data*/ mData, 
				0.0,
				/*TipoDevolve*/ txtTipoDev.getText().toString(),
				/*NumDevolve*/ txtNumDev.getText().toString(),
				/*AnoDevolve*/ txtAnoDev.getText().toString(),
				/*Produto*/ mProduto.Codigo,
				/*Quantidade*/ evalQuantidade.e_getValor(),
				/*Preco*/ preco,
				/*desconto 1*/ evalDesc1.e_getValor(),
				/*desconto 2*/ evalDesc2.e_getValor(),
				/*desconto 3*/ evalDesc3.e_getValor(),
				/*Lote*/ mDadosEdit.Lote,
				/*Unidade*/ ctabPesqUnidade._getConteudo().Codigo,
				"", 
				"",
				mDadosEdit.PromoPrecoValor);
		valida.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
			@Override
			public void onValidou(String msg, boolean res) {
				// On success, a fresh FtTouch_DadosLinhaEdit is filled from mDadosEdit by
				// Funcoes.CopyMembers, and then widget values overwrite the fields below. Any
				// field not overwritten keeps the value copied from mDadosEdit.
				if(res){ //(!) Carrega a linha
					final FtTouch_DadosLinhaEdit dadosEdit = new FtTouch_DadosLinhaEdit();
					Funcoes.CopyMembers(mDadosEdit, dadosEdit, FtTouch_DadosLinhaEdit.class, "");
					//Descricao
					dadosEdit.Descricao = txtDescPro.getText().toString();
					//Iva
					dadosEdit.IvaTab = ctabPesqIva._getConteudo().Codigo;
					dadosEdit.IvaTaxa = ctabPesqIva._getConteudo().Taxa;
					dadosEdit.IvaInc = ctabPesqIva._getConteudo().Incluido;
					//Quantidade
					dadosEdit.Quant = evalQuantidade.e_getValor();
					//unidades
					dadosEdit.Unidade = ctabPesqUnidade._getConteudo().Codigo;
					//outras Unidades
					if(mProduto.OutUnidades.equals("1")){
						dadosEdit.OutUnicod = cTabPesqOutUni._getConteudo().Codigo;
						dadosEdit.OutUniQuant = evalQuantOutUni.e_getValor();
					}
					//Cubicagens
					if(mProduto.Cubicagem.equals("1")){
						dadosEdit.Cub_Quant = evalQuantidadeCub.e_getValor();
						dadosEdit.Cub_Comprimento = evalComprimento.e_getValor();
						dadosEdit.Cub_Largura = evalLargura.e_getValor();
						dadosEdit.Cub_Altura = evalAltura.e_getValor();
						dadosEdit.Paletes = evalPaletes.e_getValor();
						dadosEdit.Pecas = evalPecas.e_getValor();
						// QuantConvert and Factor both receive the same conversion factor.
						dadosEdit.QuantConvert = evalFactor.e_getValor();
						dadosEdit.Medida = txtMedidas.getText().toString();
						dadosEdit.Factor = evalFactor.e_getValor();
					}
					//Preco
					dadosEdit.Preco = evalPreco.e_getValor();
					// A missing or non-numeric tier key is stored as tier 0.
					int precario = 0;
					try{
						precario = Integer.valueOf(eselPreco.e_getChave());
					}catch(Exception ex){};
					dadosEdit.Precario = precario;
					//Descontos
					dadosEdit.Desc1 = evalDesc1.e_getValor();
					dadosEdit.Desc2 = evalDesc2.e_getValor();
					dadosEdit.Desc3 = evalDesc3.e_getValor();
					//Vendedor
					dadosEdit.Vendedor = ctabPesqVendedor._getConteudo().Codigo;
					//ObsLinha
					dadosEdit.ObsLinha = txtObsLin.getText().toString();
					//FitFarmaceuticos
					dadosEdit.FitoFarmaceutico_Aplicador = txtFitoFarmaceutico.getText().toString();
					//Serial Number
					dadosEdit.SaftSerialNumber = txtSAFT_SerialNumber.getText().toString();
					//Devolução
					dadosEdit.TipoDevolve = txtTipoDev.getText().toString().trim();
					dadosEdit.NumDevolve = txtNumDev.getText().toString().trim();
					dadosEdit.AnoDevolve = txtAnoDev.getText().toString().trim();
					dadosEdit.Saft_Reason = txtSaft_Reason.getText().toString();
					//Diversos?
					//(!) Abre uma das dlg
					if(mProduto.Diversos == 1){
						//Diversos
						frmFaturaCli1_dlgPmcDiv_OutUni dlg = new frmFaturaCli1_dlgPmcDiv_OutUni(mctx, dadosEdit.PCusto, dadosEdit.PCompra);
						dlg.SetOnSelectListener(new frmFaturaCli1_dlgPmcDiv_OutUni.onSelectListener() {
							@Override
							public void onSelect(boolean EditarDiv, double pc, double pco) {
								if(!EditarDiv){ //diversos
									dadosEdit.PCompra = pc;
									dadosEdit.PCusto = pco;
								}
								// The composition dialog is only offered for lines with a
								// composition when mNumRegistoUpdate is zero; all other lines are
								// saved directly.
								if (mDadosEdit.TemComposicao && mNumRegistoUpdate == 0){
									showComposicaoDialog(dadosEdit);
								} else {
									setGravaLinha(dadosEdit);
								}
							}
						});
						dlg.show();
					}else{
						if (mDadosEdit.TemComposicao && mNumRegistoUpdate == 0){
							showComposicaoDialog(dadosEdit);
						} else {
							setGravaLinha(dadosEdit);
						}
					}
				}else{
					// A failed validation or a service error only hides the progress bar, leaving
					// the dialog open so the user can correct the line and retry.
					pgLoading.setVisibility(View.GONE);
				}
			}
		});
		valida.setOnErrorListener(new ServiceValidacoes.onErrorListener() {
			@Override
			public void onError() {
				pgLoading.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Opens the composition dialog for the line quantity and product. Confirming stores the
	 * composition as a string list in the edit data; the line is saved whether or not the dialog
	 * was confirmed.
	 */
	private void showComposicaoDialog(FtTouch_DadosLinhaEdit dadosEdit){
		frmFaturaCli1_dlgComposicao dlg = new frmFaturaCli1_dlgComposicao(mctx, dadosEdit.Quant, mProduto);
		final FtTouch_DadosLinhaEdit dadosedit1 = dadosEdit;
		dlg.setOnDialogResultListener(new frmFaturaCli1_dlgComposicao.OnDialogComposicaoResultListener() {
			@Override
			public void OnDialogComposicao(boolean ok, CComposicao p_composicao,
					double quantidade) {
				if (ok){ 
					dadosedit1.ListaComposicao = Funcoes.CComposicao_2_StringLista(p_composicao);
				}
				setGravaLinha(dadosedit1);
			}
		});
		
		dlg.show();
	}
	
	/**
	 * Saves the line through FtTouch_GravaLinha using the same progress bar. Afterwards, a
	 * non-blank measure code is remembered under the per-database settings key. A non-null line
	 * closes the dialog and is reported with SelecFecha set and the reload flag false, while a
	 * null line only hides the progress bar so the user can try again.
	 */
	private void setGravaLinha(final FtTouch_DadosLinhaEdit dadosEdit){
		FtTouch_GravaLinha gravaLin = new FtTouch_GravaLinha(mctx, pgLoading,
				mProduto, mCliente, mTipoMov.Codigo, mArmazem, 
				dadosEdit, mNumRegistoUpdate);
		gravaLin.setOnGravouFinishedListener(new FtTouch_GravaLinha.onGravouFinished() {
			@Override
			public void onGravouFinished(FtTouch_DocLinha lin, List<Totalizadores> totais) {
				//Atualiza o campo das medidas se houver
				if(txtMedidas.getText().toString().trim().length() > 0){
					String dbNameMedidas = "Medidas" + MainMod.WS_Service_SQLDataBase;
					//Atualiza a tabela da ultima medida
					SaveSettings.setStringSetting(mctx, dbNameMedidas, txtMedidas.getText().toString());
				}
				
				if(lin != null){
					dismiss();
					if(mOnLancou != null){
						lin.SelecFecha = true;
						mOnLancou.onLancou(lin,dadosEdit,totais, false);
					}
				}else{
					setPgbLoading(false);
				}
			}
		});
		gravaLin.execute();
	}
	
	/**
	 * Adds a newline only between entries, so two errors "A" and "B" produce "A\nB" with no
	 * leading or trailing newline.
	 */
	private void AppendToMsg(StringBuilder Msg, String add){
		if(Msg.length() > 0){
			Msg.append("\n");
		}
		Msg.append(add);
	}
	
	/**
	 * Keys "1" through "7" select PrecoVenda1 through PrecoVenda7; any other key leaves the
	 * current price unchanged.
	 */
	private void setEselPreco(String EselPrecoChave){
		//Obtém o preço correspondente do produto
		if(EselPrecoChave.equals("1")){
			evalPreco.e_setValor(mProduto.PrecoVenda1);
		}else if(EselPrecoChave.equals("2")){
			evalPreco.e_setValor(mProduto.PrecoVenda2);
		}else if(EselPrecoChave.equals("3")){
			evalPreco.e_setValor(mProduto.PrecoVenda3);
		}else if(EselPrecoChave.equals("4")){
			evalPreco.e_setValor(mProduto.PrecoVenda4);
		}else if(EselPrecoChave.equals("5")){
			evalPreco.e_setValor(mProduto.PrecoVenda5);
		}else if(EselPrecoChave.equals("6")){
			evalPreco.e_setValor(mProduto.PrecoVenda6);
		}else if(EselPrecoChave.equals("7")){
			evalPreco.e_setValor(mProduto.PrecoVenda7);
		}
	}
	
	/**
	 * Derives the main quantity from the dimensions when the cubage section is visible. Example:
	 * length 2, width 3, height 0, factor 0 and quantity 5 give a unit area of 6 and a quantity of
	 * 30. With height 4 the unit value is 24. A factor of 2 raises it to 48, while a factor of -2
	 * divides it to -12. If pallets times pieces is positive, the total is also multiplied by that
	 * product, for example 2 × 10 = 20. A zero length leaves the quantity at 0.
	 */
	private void CalculaAreas(){
		//Calcula as áreas com base nas dimensões
		if(loCubicagem.getVisibility() != View.VISIBLE)
			return;
		
		EBigDecimal Area = new EBigDecimal(0, 10);
		EBigDecimal AreaUnit = new EBigDecimal(0, 10);
		EBigDecimal Altura = new EBigDecimal(evalAltura.e_getValor(), 10);
		EBigDecimal Largura = new EBigDecimal(evalLargura.e_getValor(), 10);
		EBigDecimal Comprimento = new EBigDecimal(evalComprimento.e_getValor(), 10);
		EBigDecimal Paletes = new EBigDecimal(evalPaletes.e_getValor(), 10);
		EBigDecimal Pecas = new EBigDecimal(evalPecas.e_getValor(), 10);
		EBigDecimal Quant = new EBigDecimal(evalQuantidadeCub.e_getValor(), 10);
		EBigDecimal FatorCubagem = new EBigDecimal(evalFactor.e_getValor(), 10);
		//Calcula as áreas
		if(Comprimento.difZero()){
			//Area / Unitária
			if(Largura.difZero()){
				AreaUnit = Comprimento.multiply(Largura);
				AreaUnit.Arredonda(4);
			}
			// The height branch multiplies all three dimensions, so a zero width with a non-zero
			// height gives a unit value of 0.
			if(Altura.difZero()){
				AreaUnit = Comprimento.multiply(Largura).multiply(Altura);
			}
			
			if (FatorCubagem.maiorZero()){
				//Multiplicar
				AreaUnit = AreaUnit.multiply(FatorCubagem);
			}
			if (FatorCubagem.menorZero()){
				//Dividir
				AreaUnit = AreaUnit.divide(FatorCubagem);
			}
			Area = AreaUnit.multiply(Quant);
			// Paletes
			EBigDecimal ResPaletes = Paletes.multiply(Pecas);
			ResPaletes.Arredonda(4);
			if(ResPaletes.maiorZero()){
				Area = Area.multiply(ResPaletes);
			}
		}
		//Valor p/ quantidade
		double QuantVal = Area.CurrentValue().doubleValue();
		// The absolute value keeps the written quantity non-negative, so the negative result from
		// a negative factor becomes positive, for example -60 becomes 60.
		QuantVal = Math.abs(QuantVal);
		//Quantidade
		evalQuantidade.e_setValor(QuantVal);
	}
	
	//Repõe as quantidades do documento aberto e fecha o diálogo
	private class RepoeQuant extends EAsyncTask<Void, Void, RetDiversos>{
		/**
		 * Set only when the service call throws, and passed to the listener as the request to
		 * reload the open document.
		 */
		private boolean mForceLoadDocAberto;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgLoading.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos ret = new RetDiversos();
			ret.boolResult = true;
			ret.strResult = "";
			// Requires the dialog's context to be an Activity, because it is cast here before the
			// try block.
			ServiceConnect connect = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);
			try{
				return connect.WeFatLine_DocAberto_RepoeQuant(mTipoMov.Codigo, mCliente.Codigo);
			}catch(Exception ex){
				mForceLoadDocAberto = true;
				return ret;
			}
		}
		
		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			pgLoading.setVisibility(View.GONE);
			// The listener gets null line, edit data and totals, with only the reload flag
			// carrying information; the dialog is dismissed afterwards in every case.
			if(mOnLancou != null)
				mOnLancou.onLancou(null, null, null, mForceLoadDocAberto);
			dismiss();
		}
	}
}
