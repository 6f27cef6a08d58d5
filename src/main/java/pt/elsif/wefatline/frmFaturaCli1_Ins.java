/*
 * Screen for entering one sales line for a customer document, or editing an existing one. The
 * caller supplies the customer, movement type, date, warehouse, promotion code, mode, record
 * number and EDI order through the extras that GetBaseIntent builds. In new-line mode the user
 * types, scans or searches a product code. VerProduto asks the server to fill the local
 * VerProduto.db3, and ProcessaVerProduto copies that data into the form, then opens the reference,
 * lot or location dialogs and applies any barcode price or quantity. In mode "A", LoadLancamento
 * fills the form from Altera.db3 instead. Lançar runs local checks, then ServiceValidacoes, then
 * an optional cost dialog and composition dialog, and finally the GravaLinha task.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * onCreate needs the "Tipo" and "Modo" extras: m_tipomov.TipoMovClassifica and m_modo are
 * dereferenced without null checks, so starting the activity without them fails in onCreate.
 * Almost all state below is shared between the click handlers, the async tasks and the dialog
 * callbacks, and it all runs on the UI thread apart from the doInBackground bodies.
 */
public class frmFaturaCli1_Ins extends EActivity {

	/**
	 * Looked up with the same view id as m_loSerialNumber. Both fields therefore show or hide the
	 * same layout: Limpatudo uses one, and the product loaders use the other.
	 */
	private LinearLayout loSerialNumber;
	/**
	 * Shown only when PermiteDefPrecoDescCliPro is 1. Its visibility gates setMarcaPrecoDesconto
	 * and decides whether GravaLinha1 sends -1 or the checkbox state for the price and discount
	 * marks.
	 */
	private LinearLayout m_llPermiteDefPrecoDescCliPro;
	private ECheckBox m_chkMarcaPreco;
	private ECheckBox m_chkMarcaDesconto;
	private ETextBox txtSAFT_SerialNumber;
	private ETextBox txtSAFT_Reason;


	/**
	 * Busy indicator. While it is VISIBLE, the fuel, totals, back and Lançar buttons ignore
	 * clicks. setProcessaPrecoLote shows it until its callback runs, and RepoeQuant shows it until
	 * the activity finishes.
	 */
	private ProgressBar pgLoading;

	ETextBox m_txtTipoDesconto_EDI, m_txtTipoPercentagem_EDI, m_txtQuantidadePorEmbalagem_EDI, m_txtTipoEmbalagem_EDI;
	ETextView tvLoteRef, tvPromocoes;
	ETextView m_lblCliente, m_lblPromocao, m_lblTipoMovimento;
	EValor m_evalTotalAreasVolumes, m_evalPreco, m_evalDesc1, m_evalDesc2, m_evalDesc3;
	EValor m_evalQuantidadeCub, m_evalComprimento, m_evalLargura, m_evalAltura, m_evalPaletes, m_evalPecas;
	EValor m_evalValorTotalCombustiveis;
	Edata m_edatDataDisp;
	ETextBox m_txtProduto, m_txtDescricaoProduto, m_txtObsLinha, m_txtIdentificaAplicador;
	ECheckBox m_chkDataDisponibilizacao;
	Esel m_eselPrecos;
	LinearLayout m_loCubicagem, m_loOutrasUnidades, m_loFitoFarmaceutico, m_loEDI, m_loDevolucoes;
	LinearLayout m_loSerialNumber, m_loDescProQuant, m_loCombustiveis;
	Context m_ctx;
	String m_modo;
	EBotao m_butLancar, m_butTotais, m_butVoltar;
	EPicBotao m_butDescProQuant, m_butPesqProduto, m_butPesqObsLin, m_butVerProduto, m_butImagemProduto, m_butCalculaCombustiveis,  m_butCalculaAreas, m_butHistCliPro;
	EPicBotao m_butPesqDev, m_butScanner;
	EProgressDialog m_dlg_aguarde;

	EDialog m_dialog_ref, m_dialogPesqDev, m_dialogDevMan;
	ETextBox m_txtTipoDev, m_txtNumeroDev, m_txtAnoDev;
	EMaisMenos m_evalQuantidade, m_evalOutUniQuant;
	ConteudoCodBarras m_conteudocodigobarras;
	/**
	 * Barcode values read from VerProduto by ProcessaVerProduto and used by
	 * ProcessaInteratividade_CB. A m_cb_precario of 0 means use m_cb_preco, and 1 to 7 pick
	 * PrecoVenda1 to PrecoVenda7.
	 */
	int m_cb_interatividade=0, m_cb_precario=0;
	double m_cb_preco=0, m_cb_quant=0;

	String m_scliente="", m_sdata="", m_stipo="";
	/**
	 * Number of the line being edited. LoadLancamento uses it to fetch the line, and GravaLinha
	 * sends it back with the saved values.
	 */
	int m_numregisto=0;

	/**
	 * m_armazem filters every warehouse-level query (locations, lot prices) and is sent with the
	 * server calls. m_codpromocao is only forwarded to the product lookup.
	 */
	String m_identifica="", m_armazem="", m_codpromocao="";
	/**
	 * Promotion mode read from the PromocaoPrecoValor column in
	 * ProcessaOPTS_EselPrecario_ListaEsel. "T" or "P" locks the price, and "T" or "D" locks the
	 * discounts and hides the quantity-discount button. The value is also passed to the
	 * validation, the fuel calculation, the lot prices and the save.
	 */
	String m_promocaodescontovalor = "";
	double m_quantinicial_altera = 0;

	boolean m_validoudevolucao = true;

	/**
	 * True only while ProcessaLoadLancamento fills the form. Calling setChecked on the mark
	 * checkboxes fires their listeners, and this flag makes setMarcaPrecoDesconto do nothing so
	 * the loaded price and discounts are not replaced.
	 */
	private boolean mProcessandoLoadLancamento = false;

	String localizacao_alteracao="", lote_alteracao="", estacao_alteracao="", sexo_alteracao="", referencia_alteracao="", modelo_alteracao="",
			cor_alteracao="", tamanho_alteracao="", comprimento_alteracao="", fornece_alteracao="";

	/**
	 * Variant attributes and location of the chosen item. They come from the barcode columns, the
	 * references dialog or the edited line, appear in tvLoteRef, and go with the saved line.
	 */
	String m_localizacao="", m_estacao="", m_sexo="", m_referencia="", m_modelo="", m_cor="", m_tamanho="", m_comprimento="", m_fornece="";

	String mLocalDBName_Imagens = "ImagensProduto.db3";
	/**
	 * Local SQLite file that the server lookup fills and that ProcessaVerProduto, the price list,
	 * quantity discounts, location stock and lot prices all read. Edit mode reads Altera.db3
	 * instead.
	 */
	private String mVerProdutoDBName = "VerProduto.db3";

	// Outras unidades
	private String m_outunicod_def = "";

	// Composição
	private boolean m_temComposicao = false;


	/**
	 * Measure code and conversion factor picked through m_ctabPesqMedidas. A positive factor
	 * multiplies the area in CalculaAreas and a negative one divides it. With cubicagem visible,
	 * the factor is also sent as the conversion quantity.
	 */
	ETextBox txtMedidas;
	EValor evalFactor;
	CTabPesqTabIvaNew m_ctabPesqIva;
	CTabPesqMedidasNew m_ctabPesqMedidas;
	CTabPesqDefaultNew m_ctabPesqVendedores, m_ctabPesqUnidades, m_ctabPesqOutrasUnidades;
	ETextView m_lblExistenciaTotal, m_lblExistenciaArmLoc;
	ETextView m_lblCapExistenciaTotal, m_lblCapExistenciaArmLoc;
	VerticalScrollView m_vsv;
	boolean bigscr;
	/**
	 * Null until a product loads. Limpatudo(true) sets it back to null, and several handlers
	 * return early or alert while it is null.
	 */
	TBL_Produtos m_produto;

	TBL_Clientes m_cliente;
	TBL_TabTipoMov m_tipomov;

	/**
	 * Customer-specific price and discounts, read from VerProduto. The condition "P" or "T"
	 * applies the price and "D" or "T" applies the discounts, in ProcessaVerProduto.
	 */
	private String cliproval_Condicao = "";
	private double cliproval_Preco = 0;
	private double cliproval_Desc1 = 0;
	private double cliproval_Desc2 = 0;
	private double cliproval_Desc3  = 0;

	/**
	 * Price and discounts as they were before the customer-specific values were applied.
	 * setMarcaPrecoDesconto puts them back when the matching mark is enabled but unchecked.
	 */
	private double mPreco_AntesCliProVal = 0;
	private double mDesc1_AntesCliProVal = 0;
	private double mDesc2_AntesCliProVal = 0;
	private double mDesc3_AntesCliProVal  = 0;

	/**
	 * Purchase and cost prices of the line being edited, from MovProduto. They are the defaults,
	 * and the values used on cancel, in the diversos cost dialog. Limpatudo resets them to 0.
	 */
	private double Altera_UPCusto = 0;
	private double Altera_UPCompra = 0;

	private String m_lote = "", m_datafabrico = "", m_datavalidade = "";
	/**
	 * Set from the PrecosLotes callback and passed unchanged to the save.
	 */
	private int m_act_precos_lote = 0;

	/**
	 * Sent to the save only while the EDI layout is visible; otherwise 0 is sent.
	 */
	int m_ordemEDI = 0;

	/**
	 * Packs the launch parameters. The keys must match the ones onCreate reads. Customer and
	 * movement type travel as Serializable objects, and the rest as plain strings and ints.
	 */
	public static Intent GetBaseIntent(Context ctx, String modo, TBL_Clientes cliente, TBL_TabTipoMov tipomov, String data,
			String armazem, String codpromocao, int numregisto, int ordemEDI) {
		Intent intent = new Intent(ctx, frmFaturaCli1_Ins.class);
		Bundle b = new Bundle();
		b.putSerializable("Cliente", cliente);
		b.putSerializable("Tipo", tipomov);
		b.putString("Data", data);
		b.putString("Modo", modo);
		b.putString("Armazem", armazem);
		b.putString("CodPromocao", codpromocao);
		b.putInt("NumRegisto", numregisto);
		b.putInt("OrdemEDI", ordemEDI);
		intent.putExtras(b);
		return intent;
	}

	/**
	 * Does not call super. It starts RepoeQuant, whose onPostExecute finishes the activity with
	 * RESULT_CANCELED whatever the server answered, so back behaves like the Voltar button but
	 * without the busy-indicator guard.
	 */
	@Override
	public void onBackPressed() {
		new RepoeQuant().execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any view setup because every listener, dialog and async task below takes
		// m_ctx as its context.
		m_ctx = this;
		m_conteudocodigobarras = new ConteudoCodBarras();
		setContentView(R.layout.frmfaturacli1_ins);

		MainMod.Aplica_Gradientes_Activity(this, R.id.frmfaturacli1_ins_lo_base, true);

		// Each extra is read only if present, and missing ones keep the field defaults. m_tipomov,
		// m_cliente and m_modo have no defaults, yet the code below and the button handlers
		// dereference them.
		Bundle b = getIntent().getExtras();
		if (b!=null) {
			if(b.containsKey("Cliente")) { 
				m_cliente = (TBL_Clientes) b.getSerializable("Cliente"); 
			} 
			if(b.containsKey("Tipo")) { 
				m_tipomov = (TBL_TabTipoMov) b.getSerializable("Tipo"); 
				m_stipo = b.getString("Tipo"); 
			}
			if(b.containsKey("Data")) { m_sdata = b.getString("Data"); }
			if(b.containsKey("Modo")) { m_modo = b.getString("Modo"); }
			if(b.containsKey("Armazem")) { m_armazem = b.getString("Armazem"); }
			if(b.containsKey("CodPromocao")) { m_codpromocao = b.getString("CodPromocao"); }
			if(b.containsKey("NumRegisto")) { m_numregisto = b.getInt("NumRegisto"); }
			if(b.containsKey("OrdemEDI")) { m_ordemEDI = b.getInt("OrdemEDI"); }


		}


		// Hidden at start so the busy guards in the button handlers let the first clicks through.
		pgLoading = (ProgressBar)findViewById(R.id.pgLoading);
		pgLoading.setVisibility(View.GONE);

		m_txtTipoDesconto_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Ins_txtTipoDesconto_EDI);
		m_txtTipoPercentagem_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Ins_txtTipoPercentagem_EDI);
		m_txtQuantidadePorEmbalagem_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Ins_txtQuantidadePorEmbalagem_EDI);
		m_txtTipoEmbalagem_EDI = (ETextBox)findViewById(R.id.frmFaturaCli1_Ins_txtTipoEmbalagem_EDI);
		m_loCombustiveis = (LinearLayout)findViewById(R.id.frmFaturaCli1_Ins_loCombustiveis);
		m_loEDI = (LinearLayout)findViewById(R.id.frmFaturaCli1_Ins_loEDI);

		m_butCalculaCombustiveis = (EPicBotao)findViewById(R.id.frmFaturaCli1_Ins_butCalculaCombustiveis);
		// Fuel calculation. It reads m_produto and the selected IVA directly, so it depends on the
		// fuel layout, which only a product load makes visible and Limpatudo hides again.
		m_butCalculaCombustiveis.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pgLoading.getVisibility() == View.VISIBLE) return;
				
				// A total of zero or less is refused. Pressing the alert's button resets the total
				// field to 0.
				if (m_evalValorTotalCombustiveis.e_getValor() > 0) {
					CalculaCombustiveis ccomb = 
							new CalculaCombustiveis(m_ctx, m_cliente.Codigo, m_produto.Codigo,
									m_ctabPesqIva._getConteudo().Codigo, m_evalPreco.e_getValor(), m_evalValorTotalCombustiveis.e_getValor(), m_promocaodescontovalor);

					ccomb.setOnCalculouListener(new CalculaCombustiveis.onCalculouListener() {
						@Override
						public void onCalculou(boolean function, double quantidade, double desc1, double desc2, double desc3) {
							// On success the quantity is always replaced. The three discounts are
							// replaced only when none of them is -1, so a single -1 keeps all
							// current discounts; for example, 5, -1, 0 changes nothing.
							if (!function) return;

							m_evalQuantidade.e_setValor(quantidade);

							if (desc1 != -1 && desc2 != -1 && desc3 != -1) {
								m_evalDesc1.e_setValor(desc1);
								m_evalDesc2.e_setValor(desc2);
								m_evalDesc3.e_setValor(desc3);
							}

							m_evalValorTotalCombustiveis.requestFocus();
						}
					});

					ccomb.execute();
				} else {
					EAlert al = new EAlert(m_ctx);
					al.setOnClicouListener(new EAlert.onClicouListener() {

						@Override
						public void Clicou(Context ctx, int pos_button, String texto_usuario, String texto_original,
						                   String button_text, Object funcoesClick) {
							m_evalValorTotalCombustiveis.e_setValor(0);

						}
					});


					al.e_ShowInfoAlert("Atenção", "O valor total tem que ser maior que zero!", "Ok", null);
				}


			}
		});

		// Assigned after the fuel listener above is registered. This works because the listener
		// reads the field only when clicked.
		m_evalValorTotalCombustiveis = (EValor)findViewById(R.id.frmFaturaCli1_Ins_evalValorTotalCombustiveis);

		m_loDescProQuant = (LinearLayout)findViewById(R.id.frmFaturaCli1_Ins_lo_butDescProQuant);
		// The container is made visible here, while the button itself is hidden at the end of
		// onCreate and by Limpatudo. Only the product loaders show it again.
		m_loDescProQuant.setVisibility(View.VISIBLE);
		m_butDescProQuant = (EPicBotao)findViewById(R.id.frmFaturaCli1_Ins_butDescProQuant);
		m_butDescProQuant.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClicaBotaoDescontoQuant();

			}
		});


		m_butTotais = (EBotao)findViewById(R.id.frmFaturaCli1_Ins_butTotais);
		m_butTotais.setText("Ver Tot.");
		m_butTotais.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Totals need a product and an IVA code. With cubicagem visible, the
				// calculate-areas click runs first so the quantity passed to the dialog is the
				// current area.
				if (pgLoading.getVisibility() == View.VISIBLE) return;
				
				if (m_produto == null) {
					EAlert alert = new EAlert(m_ctx);
					alert.e_ShowInfoAlert("Atenção", "Não selecionou nenhum produto!", "Ok", null);
					return;
				}
				if (m_ctabPesqIva._getConteudo() == null || m_ctabPesqIva._getConteudo().Codigo.length() == 0) {
					EAlert alert = new EAlert(m_ctx);
					alert.e_ShowInfoAlert("Atenção", "Não selecionou nenhum iva!", "Ok", null);

					return;
				}

				if (m_loCubicagem.getVisibility() == View.VISIBLE) m_butCalculaAreas.performClick();

				// The dialog receives the raw screen price and discounts plus the IVA code, so the
				// totals use the same inputs the save will use.
				frmFaturaCli1_dlgTotaisLinha dtl = new frmFaturaCli1_dlgTotaisLinha(m_ctx, m_tipomov.Codigo, m_cliente.Codigo, m_produto.Codigo,
						m_evalQuantidade.e_getValor(),
						m_evalPreco.e_getValor(),
						m_evalDesc1.e_getValor(),
						m_evalDesc2.e_getValor(), 
						m_evalDesc3.e_getValor(),
						m_ctabPesqIva._getConteudo().Codigo);
				dtl.SetOnSelectListener(new frmFaturaCli1_dlgTotaisLinha.onSelectListener() {

					@Override
					public void onSelect() {


					}
				});

				dtl.show();

			}
		});


		m_ctabPesqVendedores = (CTabPesqDefaultNew)findViewById(R.id.frmFaturaCli1_Ins_ctabPesqVendedor);
		// Each search is bound to its table name and caption. The boolean flags are passed the
		// same way for the seller, unit and other-unit searches.
		m_ctabPesqVendedores._Init(m_ctx, "TabVendedor", "Vendedor", false, true, false);
		m_ctabPesqVendedores._SetInicialText("Vendedor - Clique para selecionar");

		m_ctabPesqUnidades = (CTabPesqDefaultNew)findViewById(R.id.frmFaturaCli1_Ins_ctabPesqUnidade);
		m_ctabPesqUnidades._Init(m_ctx, "TabUnidades", "Unidades", false, true, false);
		m_ctabPesqUnidades._SetInicialText("Unidades - Clique para selecionar");

		m_ctabPesqOutrasUnidades = (CTabPesqDefaultNew)findViewById(R.id.frmFaturaCli1_Ins_ctabPesqOutrasUnidades);
		m_ctabPesqOutrasUnidades._Init(m_ctx, "OutUnidades", "Outras Unidades", false, true, false);
		m_ctabPesqOutrasUnidades._SetInicialText("Outras Unidades");


		m_ctabPesqIva = (CTabPesqTabIvaNew)findViewById(R.id.frmFaturaCli1_Ins_ctabPesqIva);
		m_ctabPesqIva._Init(m_ctx, false, true, false); // Inicializa pesquisa iva's
		// Restricts the IVA search to sales rates. Once a product loads, this filter is replaced
		// by one that also matches the product's Portes and Servico values.
		m_ctabPesqIva._setAdditionalAndSQL(" and CompraVenda='V'");

		m_txtProduto = (ETextBox)findViewById(R.id.frmFaturaCli1_Ins_txtProduto);
		// Every touch on the code field wipes the whole form, including the product, and disables
		// the line controls. Returning false lets the touch still place the cursor and focus.
		m_txtProduto.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Limpatudo(true);
				EnableControls(false);
				return false;
			}
		});
		m_txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A blank code is ignored and the key is not consumed.
				if (m_txtProduto.getText().toString().trim().length() == 0) return false;

				// A soft-keyboard action arrives with a null event; a hardware Enter arrives as
				// ACTION_DOWN. Only those start a lookup, so the matching ACTION_UP does not start
				// a second one.
				if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)){
					// Limpatudo(false) keeps the typed code, so setText here writes back the same
					// text before the lookup button is triggered.
					Limpatudo(false);
					m_txtProduto.setText(v.getText());
					m_butVerProduto.performClick();

					return true;
				}

				return false;
			}
		});


		m_txtDescricaoProduto = (ETextBox)findViewById(R.id.frmFaturaCli1_Ins_txtDescricaoProduto);
		// Stays read-only until ProcessaVerProduto finds lblProduto_Locked = 0 and
		// lblProduto_Enabled = 1.
		m_txtDescricaoProduto.setEnabled(false);

		m_butVerProduto = (EPicBotao)findViewById(R.id.frmFaturaCli1_Ins_butVerProduto);
		m_butVerProduto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_txtProduto.getText().toString().trim().length() == 0) return;

				// Resets prices, selections and optional layouts but keeps the typed code, then
				// asks the server to fill VerProduto.db3. The result is handled in
				// VerProduto.onPostExecute.
				Limpatudo(false);
				VerProduto vp = new VerProduto(m_ctx, mVerProdutoDBName, m_txtProduto.getText().toString(), m_armazem, m_cliente.Codigo, m_tipomov.Codigo, m_sdata, m_codpromocao);
				vp.execute();
			}
		});

		m_butImagemProduto = (EPicBotao)findViewById(R.id.frmFaturaCli1_Ins_butImagemProduto);
		m_butImagemProduto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Access control for the image viewer is checked before the code test, so a denied
				// user gets the alert even with an empty code.
				if (!MainMod.CheckAcesso("frmFaturaCli1", "Faturação de Clientes", "butImagemProduto")){
					EAlert alert = new EAlert(m_ctx);
					alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
					return;
				}				


				if (m_txtProduto.getText().toString().trim().length() == 0) return;

				VerImagemProduto vip = new VerImagemProduto(m_ctx, m_txtProduto.getText().toString(), m_txtDescricaoProduto.getText().toString());
				vip.execute();
			}
		});
		// Disabled until a product is loaded; EnableControls(true) turns it on.
		m_butImagemProduto.setEnabled(false);

		m_butPesqProduto = (EPicBotao)findViewById(R.id.frmFaturaCli1_Ins_butPesqProduto);
		m_butPesqProduto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				CTabPesqProdutosNew ctprod = new CTabPesqProdutosNew(m_ctx);
				// The last flag turns on the three-level product search when
				// MainMod.PesqProTresNiveis is 1.
				ctprod._Init(m_ctx, true, false, MainMod.PesqProTresNiveis == 1);
				ctprod.setOnClicouListener(new CTabPesqProdutosNew.onClicouListener() {
					
					@Override
					public void onClicou(TBL_Produtos produto) {
						// A blank code from the search does nothing. Otherwise the form is
						// cleared, the chosen code is written and the normal lookup path runs.
						if (produto.Codigo.trim().length() > 0){
							Limpatudo(true);
							m_txtProduto.setText(produto.Codigo);
							m_butVerProduto.performClick();
						}
						
					}
				});
				ctprod._ShowPesquisa();
			}
		});

		m_butVoltar = (EBotao)findViewById(R.id.frmFaturaCli1_Ins_butVoltar);
		m_butVoltar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignored while busy, so a second back request cannot start while RepoeQuant or
				// lot pricing is running.
				if (pgLoading.getVisibility() == View.VISIBLE) return;
				
				new RepoeQuant().execute();
			}
		});


		// ##### Cubicagens #####
		m_loSerialNumber = (LinearLayout)findViewById(R.id.frmFacturaCli1Ins_loSerialNumber);
		// The cubicagem layout holds dimensions, units, measure, pallets and pieces. When it is
		// visible, the line quantity comes from CalculaAreas, not from manual entry.
		m_loCubicagem = (LinearLayout)findViewById(R.id.frmFaturaCli1_Ins_loCubicagem);

		m_evalQuantidadeCub = (EValor)findViewById(R.id.frmFaturaCli1_Ins_evalQuantidadeCub);
		m_evalQuantidadeCub.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		// Each dimension defaults to 1, so an unused dimension leaves the product in CalculaAreas
		// unchanged.
		m_evalQuantidadeCub.e_setValor(1);

		m_evalComprimento = (EValor)findViewById(R.id.frmFaturaCli1_Ins_evalComprimento);
		m_evalComprimento.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalComprimento.e_setValor(1);

		m_evalLargura = (EValor)findViewById(R.id.frmFaturaCli1_Ins_evalLargura);
		m_evalLargura.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalLargura.e_setValor(1);

		m_evalAltura = (EValor)findViewById(R.id.frmFaturaCli1_Ins_evalAltura);
		m_evalAltura.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalAltura.e_setValor(1);

		m_ctabPesqMedidas = (CTabPesqMedidasNew) findViewById(R.id.frmFaturaCli1_Ins_ctabPesqMedidas);

		txtMedidas = (ETextBox)findViewById(R.id.frmFaturaCli1_Ins_txtMedidas);

		evalFactor = (EValor)findViewById(R.id.frmFaturaCli1_Ins_evalFactor);
		// Ten decimals keep small conversion factors from measures intact.
		evalFactor.e_setNumDec(10);

		m_ctabPesqMedidas._Init(m_ctx, false, true, false);
		m_ctabPesqMedidas.setOnClicouListener(new CTabPesqMedidasNew.onClicouListener() {

			@Override
			public void onClicou(TBL_TabMedidas medidas) {
				// Picking a measure copies its factor and code, and recalculates the quantity at
				// once when cubicagem is visible.
				if (medidas != null && medidas.Codigo.trim().length() > 0){
					evalFactor.e_setValor(medidas.Medida);
					txtMedidas.setText(medidas.Codigo);

					if (m_loCubicagem.getVisibility() == View.VISIBLE)m_evalQuantidade.e_setValor(CalculaAreas());
				}
			}
		});
		// A failed measure lookup clears the selection and sets the factor to 0. CalculaAreas then
		// neither multiplies nor divides.
		m_ctabPesqMedidas.setOnFalhouListener(new CTabPesqMedidasNew.onFalhouListener() {

			@Override
			public void onFalhou() {
				m_ctabPesqMedidas._Clear();
				evalFactor.e_setValor(0);

			}
		});
		m_ctabPesqMedidas.setOnClearListener(new CTabPesq_Base.onClearListener() {

			@Override
			public void onClear() {
				txtMedidas.setText("");
				evalFactor.e_setValor(0);

			}
		});


		// Pallets and pieces also default to 1. Their product multiplies the area only when it is
		// greater than zero.
		m_evalPaletes = (EValor)findViewById(R.id.frmFaturaCli1_Ins_evalPaletes);
		m_evalPaletes.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalPaletes.e_setValor(1);

		m_evalPecas = (EValor)findViewById(R.id.frmFaturaCli1_Ins_evalPecas);
		m_evalPecas.e_setNumDec(MainMod.config_ParamGeral.CasaDecQuant);
		m_evalPecas.e_setValor(1);

		m_loFitoFarmaceutico = (LinearLayout)findViewById(R.id.frmFaturaCli1_Ins_loFitoFarmaceutico);

		m_txtIdentificaAplicador = (ETextBox)findViewById(R.id.frmFaturaCli1_Ins_txtFitoFarmaceutico);


		// Das devoluções
		m_txtTipoDev = (ETextBox)findViewById(R.id.frmFaturaCli1_Ins_txtTipoDevolucao);
		// Return document type is forced to upper case, and the year field below accepts digits
		// only.
		m_txtTipoDev.e_AddFilters(new InputFilter[]{ new InputFilter.AllCaps() }); // Filtro todas as letras em maiúsculas
		m_txtNumeroDev = (ETextBox)findViewById(R.id.frmFaturaCli1_Ins_txtNumeroDevolucao);


		m_txtAnoDev = (ETextBox)findViewById(R.id.frmFaturaCli1_Ins_txtAnoDevolucao);
		m_txtAnoDev.setKeyListener(DigitsKeyListener.getInstance("0123456789"));


		m_butHistCliPro = (EPicBotao)findViewById(R.id.frmFaturaCli1_Ins_butHistCliPro);		
		// Disabled until a product loads, although the handler itself also works without one by
		// passing an empty product code.
		m_butHistCliPro.setEnabled(false);
		m_butHistCliPro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {



				if (!MainMod.CheckAcesso("frmFaturaCli1", "Faturação de Clientes", "butHistCliPro")) { 
					EAlert alert = new EAlert(m_ctx); 
					alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null); 
					return; 
				} 


				String produto = "";
				if (m_produto != null) produto = m_produto.Codigo;
				Intent i = frmImpHistoricoMov.GetBaseIntent(m_ctx, MainMod.config_Utilizador, m_cliente.Codigo, produto);
				startActivity(i);
			}
		});



		m_butPesqDev = (EPicBotao) findViewById(R.id.frmFaturaCli1_Ins_butPesqDevolucao);
		m_butPesqDev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Searching for a return document needs a product. The chosen type, number and
				// year fill the three return fields.
				if (m_produto == null) return;
				frmFaturaCli1_dlgPesqDocDevol fcdev = new frmFaturaCli1_dlgPesqDocDevol(m_ctx, m_cliente.Codigo, m_produto.Codigo);
				fcdev.SetOnSelectListener(new frmFaturaCli1_dlgPesqDocDevol.onSelectListener() {

					@Override
					public void onSelect(String tipo, String num, String ano) {
						m_txtTipoDev.setText(tipo);
						m_txtNumeroDev.setText(num);
						m_txtAnoDev.setText(ano);
					}
				});

				fcdev.show();

			}
		});



		// Both mark listeners ignore isChecked. setMarcaPrecoDesconto reads the checkbox itself
		// and acts only when it is unchecked, with "D" covering the discounts and "P" the price.
		m_chkMarcaDesconto = (ECheckBox) findViewById(R.id.frmFaturaCli1_Ins_chkMarcaDesconto);
		m_chkMarcaDesconto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setMarcaPrecoDesconto("D");
			}
		});


		m_chkMarcaPreco = (ECheckBox) findViewById(R.id.frmFaturaCli1_Ins_chkMarcaPreco);		
		m_chkMarcaPreco.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setMarcaPrecoDesconto("P");
			}
		});


		// Its visibility, set at the end of onCreate from configuration, is what
		// setMarcaPrecoDesconto and GravaLinha1 test.
		m_llPermiteDefPrecoDescCliPro = (LinearLayout) findViewById(R.id.frmFaturaCli1_Ins_llPermiteDefPrecoDescCliPro); 

		m_evalOutUniQuant = (EMaisMenos)findViewById(R.id.frmFaturaCli1_Ins_evalOutUniQuant);
		m_evalOutUniQuant.e_setDecimais(MainMod.config_ParamGeral.CasaDecQuantOutUni);
		// Other-unit quantity cannot go below 0, while the main quantity below allows negative
		// values.
		m_evalOutUniQuant.e_setMinMax(0, Integer.MAX_VALUE);
		m_evalOutUniQuant.e_setTituloDialogEdit("Quantidade");


		m_loOutrasUnidades = (LinearLayout)findViewById(R.id.frmFaturaCli1_Ins_loOutrasUnidades);

		m_loDevolucoes = (LinearLayout)findViewById(R.id.frmFaturaCli1_Ins_loDevolucoes);


		m_vsv = (VerticalScrollView)findViewById(R.id.frmFaturaCli1_Ins_vscrollview1);

		m_lblExistenciaTotal = (ETextView)findViewById(R.id.frmFaturaCli1_Ins_lblExistenciaTotal);
		m_lblCapExistenciaTotal = (ETextView)findViewById(R.id.frmFaturaCli1_Ins_lblCapExistenciaTotal);
		m_lblCapExistenciaTotal.setText("Total");

		m_lblExistenciaArmLoc = (ETextView)findViewById(R.id.frmFaturaCli1_Ins_lblExistenciaArmLoc);
		m_lblCapExistenciaArmLoc = (ETextView)findViewById(R.id.frmFaturaCli1_Ins_lblCapExistenciaArmLoc);
		m_lblCapExistenciaArmLoc.setText("Arm./Loc.");

		
		// The same four movement classifications make the return-document fields required in
		// ValidaGravarLinha. For any other type the section is hidden.
		if (m_tipomov.TipoMovClassifica.equals("NC") || m_tipomov.TipoMovClassifica.equals("DA") ||  
				m_tipomov.TipoMovClassifica.equals("TD") ||  m_tipomov.TipoMovClassifica.equals("CC")){
			m_loDevolucoes.setVisibility(View.VISIBLE);
			m_validoudevolucao = false;
		} else {
			m_loDevolucoes.setVisibility(View.GONE);
			m_validoudevolucao = true;
		}

		// The scanner activity returns through onActivityResult with request code
		// MainMod.FRMSCANNER_0.
		m_butScanner = (EPicBotao) findViewById(R.id.frmFaturaCli1_Ins_butPesqScanner);
		m_butScanner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = frmScanner_0.GetBaseIntent(m_ctx);
				startActivityForResult(intent, MainMod.FRMSCANNER_0);
			}
		});


		m_butLancar = (EBotao)findViewById(R.id.frmFaturaCli1_Ins_butLancar);
		m_butLancar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Lançar gathers at most one confirmation and then calls Valida00. When the
				// discount prompt is shown, continua becomes false, so the zero-price prompt is
				// not reached in the same click.
				if (pgLoading.getVisibility() == View.VISIBLE) return;

				EAlert alert = new EAlert(m_ctx);
				if (m_produto==null) {
					alert.e_ShowInfoAlert("Atenção", "Produto não selecionado.", "Ok", null);	
					return;
				}

				boolean continua = true;

				// Descontos por quantidade: se diferirem dos aplicados, pede confirmação
				if (MainMod.config_UtilConfGeral.PermiteDefPrecoDescCliPro == 0){
					// Compares the discounts on screen with the quantity-discount table, read from
					// Altera.db3 in edit mode and from VerProduto.db3 otherwise.
					RetDiversos ret = MainMod.GetDescProQuant(m_ctx, "A".equals(m_modo) ? "Altera.db3" : mVerProdutoDBName, m_evalQuantidade.e_getValor());

					if (ret.boolResult){
						// Exact double comparison. Table discounts of 5, 0, 0 against a screen
						// with 5, 0, 2 trigger the prompt.
						if (ret.d1 != m_evalDesc1.e_getValor() || ret.d2 != m_evalDesc2.e_getValor() || ret.d3 != m_evalDesc3.e_getValor()){
							continua = false;
							EAlert al = new EAlert(m_ctx);
							al.setOnClicouListener(new EAlert.onClicouListener() {

								@Override
								public void Clicou(Context ctx, int pos_button, String texto_usuario, String texto_original,
									String button_text, Object funcoesClick) {
									// Only button position 1 continues to Valida00. Any other
									// choice leaves the line unsaved.
									if (pos_button == 1) Valida00();

								}
							});
							al.e_ShowMultiButtonAlert("Atenção", "Os descontos aplicados são diferentes dos configurados em relação à quantidade lançada?\r\n\r\nContinuar?", null, "Sim", "Não");
						}
					} 

				} 

				if (continua) {
					// Alerta para o caso do preço estiver a zero
					if (m_evalPreco.e_getValor() == 0) {
						// A price of exactly 0 needs confirmation. Negative prices are rejected
						// later in ValidaGravarLinha.
						continua = false;
						
						EAlert al = new EAlert(m_ctx);
						al.setOnClicouListener(new EAlert.onClicouListener() {

							@Override
							public void Clicou(Context ctx, int pos_button, String texto_usuario, String texto_original,
								String button_text, Object funcoesClick) {
								if (pos_button == 1) Valida00();

							}
						});
						al.e_ShowMultiButtonAlert("Atenção", "Tem a certeza que deseja lançar a zero?", null, "Sim", "Não");
					}
				}

				if (continua) Valida00();
			}
		});

		m_evalQuantidade = (EMaisMenos)findViewById(R.id.frmFaturaCli1_Ins_evalQuantidade);
		m_evalQuantidade.e_setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
		// Accepts any integer-range value, negatives included. ValidaGravarLinha rejects only 0.
		m_evalQuantidade.e_setMinMax(Integer.MIN_VALUE, Integer.MAX_VALUE);
		// Plus/minus clicks and focus changes both rerun the quantity discounts, so the discounts
		// follow the quantity as it changes.
		m_evalQuantidade.setOnMaisMenosListener(new EMaisMenos.onMaisMenosListener() {
			
			@Override
			public void onMaisMenos(double valor, boolean botaoMais, boolean botaoMenos) {
				ClicaBotaoDescontoQuant();
			}
		});
		m_evalQuantidade.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ClicaBotaoDescontoQuant();
			}
		});


		m_evalPreco = (EValor)findViewById(R.id.frmFaturaCli1_Ins_evalPreco);
		m_evalPreco.e_setTituloDialogEdit("Preço");
		// Price decimals come from CasaDecPreco. Each discount below is a percentage from 0 to 100
		// with four decimals.
		m_evalPreco.e_setNumDec(MainMod.config_ParamGeral.CasaDecPreco);

		m_evalDesc1 = (EValor)findViewById(R.id.frmFaturaCli1_Ins_evalDesc1);
		m_evalDesc1.e_setTituloDialogEdit("Desconto 1");
		m_evalDesc1.e_setNumDec(4);
		m_evalDesc1.e_setMinimo(0);
		m_evalDesc1.e_setMaximo(100);

		m_evalDesc2 = (EValor)findViewById(R.id.frmFaturaCli1_Ins_evalDesc2);
		m_evalDesc2.e_setTituloDialogEdit("Desconto 2");
		m_evalDesc2.e_setNumDec(4);
		m_evalDesc2.e_setMinimo(0);
		m_evalDesc2.e_setMaximo(100);

		m_evalDesc3 = (EValor)findViewById(R.id.frmFaturaCli1_Ins_evalDesc3);
		m_evalDesc3.e_setTituloDialogEdit("Desconto 3");
		m_evalDesc3.e_setNumDec(4);
		m_evalDesc3.e_setMinimo(0);
		m_evalDesc3.e_setMaximo(100);

		m_chkDataDisponibilizacao = (ECheckBox)findViewById(R.id.frmFaturaCli1_Ins_chkDataDisp);
		// The date field follows the checkbox. Limpatudo's setChecked(false) disables it through
		// this listener.
		m_chkDataDisponibilizacao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_edatDataDisp.setEnabled(isChecked);
			}
		});

		m_edatDataDisp = (Edata)findViewById(R.id.frmFaturaCli1_Ins_edatDataDisp);
		m_edatDataDisp.setEnabled(false);
		m_edatDataDisp.e_setTitle("Data de Disponibilização");


		m_txtObsLinha = (ETextBox)findViewById(R.id.frmFaturaCli1_Ins_txtObsLinha);
		m_butPesqObsLin = (EPicBotao)findViewById(R.id.frmFaturaCli1_Ins_butPesqObsLinha);
		m_butPesqObsLin.setImageResource(R.drawable.lupa_64);
		m_butPesqObsLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The search shows observation codes, but the field receives the observation text,
				// and only when the chosen code is not blank.
				CTabPesqObsLinNew ctpol = new CTabPesqObsLinNew(m_ctx);
				ctpol._Init(m_ctx, false, false, false);
				ctpol.setOnClicouListener(new CTabPesqObsLinNew.onClicouListener() {
					
					@Override
					public void onClicou(TBL_ObsLin obslin) {
						if (obslin.Codigo.trim().length() > 0) {
							m_txtObsLinha.setText(obslin.Observa);
						}						
					}
				});
				ctpol._ShowPesquisa();
			}
		});

		m_eselPrecos = (Esel)findViewById(R.id.frmFaturaCli1_Ins_eselPreco);
		// Starts with the general price list. ProcessaOPTS_EselPrecario_ListaEsel later replaces
		// it with the prices allowed for the product, and Limpatudo restores this one.
		m_eselPrecos.e_setLista(MainMod.Lista_PrecoStock);
		m_eselPrecos.e_setTitle("Preço Venda", false);
		m_eselPrecos.setOnClicouListener(new Esel.onClicouListener() {

			@Override
			public void onClicou(Esel.Record obj) {
				// Choosing a price list copies that product price into the price field.
				SeteselPreco(obj.key);
			}
		});


		loSerialNumber = (LinearLayout) findViewById(R.id.frmFacturaCli1Ins_loSerialNumber);
		txtSAFT_SerialNumber = (ETextBox) findViewById(R.id.frmFaturaCli1_Ins_txtSAFT_SerialNumber);

		txtSAFT_Reason = (ETextBox) findViewById(R.id.frmFaturaCli1_Ins_txtSAFT_Reason);

		m_butCalculaAreas = (EPicBotao)findViewById(R.id.frmFaturaCli1_Ins_butCalcArea);
		// Adds 30 px of top padding to the calculate-areas button and keeps the other sides.
		m_butCalculaAreas.setPadding(m_butCalculaAreas.getPaddingLeft(), 30, m_butCalculaAreas.getPaddingRight(), m_butCalculaAreas.getPaddingBottom());
		m_butCalculaAreas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes the unrounded area into the quantity. GravaLinha0 later recalculates it
				// and rounds it to CasaDecQuant.
				m_evalQuantidade.e_setValor(CalculaAreas());
			}
		});

		if (MainMod.config_UtilConfGeral.PermiteDefPrecoDescCliPro == 1)
			m_llPermiteDefPrecoDescCliPro.setVisibility(View.VISIBLE);
		else
			m_llPermiteDefPrecoDescCliPro.setVisibility(View.GONE);


		tvLoteRef = (ETextView)findViewById(R.id.frmFaturaCli1_Ins_tvLoteRef);
		tvPromocoes = (ETextView)findViewById(R.id.frmFaturaCli1_Ins_tvPromocoes);


		// Runs after every view above is found, because Limpatudo and EnableControls touch nearly
		// all of them.
		m_butDescProQuant.setVisibility(View.GONE);
		Limpatudo(true);
		EnableControls(false);

		// carrega alteração
		if (m_modo.equals("A")){
			// Edit mode loads the stored line into Altera.db3 and fills the form from it, which
			// locks product selection.
			LoadLancamento ll = new LoadLancamento(m_ctx, m_numregisto, "Altera.db3");
			ll.execute();
		}

		
	}

	/**
	 * First sets every line control to status. When enabling, it then narrows the main editable
	 * fields to the user configuration flags, where "1" means editable. The product loaders later
	 * override these flags again from per-product columns. Stock labels use INVISIBLE rather than
	 * GONE, so the layout keeps its space.
	 */
	private void EnableControls(boolean status){

		m_butImagemProduto.setEnabled(status);
		m_butHistCliPro.setEnabled(status);

		m_chkMarcaDesconto.setEnabled(status);
		m_chkMarcaPreco.setEnabled(status);


		m_evalQuantidade.setEnabled(status);

		m_ctabPesqIva.setEnabled(status);
		m_ctabPesqUnidades.setEnabled(status);
		m_ctabPesqVendedores.setEnabled(status);

		m_evalPreco.setEnabled(status);
		m_eselPrecos.setEnabled(status);
		m_evalDesc1.setEnabled(status);
		m_evalDesc2.setEnabled(status);
		m_evalDesc3.setEnabled(status);

		m_txtObsLinha.setEnabled(status);
		m_chkDataDisponibilizacao.setEnabled(status);
		m_butPesqObsLin.setEnabled(status);
		m_ctabPesqOutrasUnidades.setEnabled(status);

		m_evalOutUniQuant.setEnabled(status);

		m_txtIdentificaAplicador.setEnabled(status);

		m_txtTipoDev.setEnabled(status);
		m_txtNumeroDev.setEnabled(status);
		m_txtAnoDev.setEnabled(status);
		m_butPesqDev.setEnabled(status);

		txtSAFT_SerialNumber.setEnabled(status);
		txtSAFT_Reason.setEnabled(status);

		if (status) {
			m_evalQuantidade.setEnabled(MainMod.config_UtilConfGeral.ParaQuant.equals("1"));
			m_ctabPesqIva.setEnabled(MainMod.config_UtilConfGeral.ParaIva.equals("1"));
			m_ctabPesqUnidades.setEnabled(MainMod.config_UtilConfGeral.ParaUniVenda.equals("1"));
			m_evalPreco.setEnabled(MainMod.config_UtilConfGeral.ParaPreco.equals("1"));
			m_eselPrecos.setEnabled(MainMod.config_UtilConfGeral.ParaPreco.equals("1"));
			m_evalDesc1.setEnabled(MainMod.config_UtilConfGeral.ParaDesc1.equals("1"));
			m_evalDesc2.setEnabled(MainMod.config_UtilConfGeral.ParaDesc2.equals("1"));
			m_evalDesc3.setEnabled(MainMod.config_UtilConfGeral.ParaDesc3.equals("1"));
			m_txtObsLinha.setEnabled(Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaObsLin));
			m_butPesqObsLin.setEnabled(Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaObsLin));

			m_lblCapExistenciaTotal.setVisibility(View.VISIBLE);
			m_lblExistenciaTotal.setVisibility(View.VISIBLE);
			m_lblCapExistenciaArmLoc.setVisibility(View.VISIBLE);
			m_lblExistenciaArmLoc.setVisibility(View.VISIBLE);

		} else {
			m_lblCapExistenciaTotal.setVisibility(View.INVISIBLE);
			m_lblExistenciaTotal.setVisibility(View.INVISIBLE);
			m_lblCapExistenciaArmLoc.setVisibility(View.INVISIBLE);

			m_lblExistenciaArmLoc.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Builds the lot/reference summary, with "; " only between parts. For example, warehouse "01",
	 * no location and a lot product with lot "L5" give "Arm. 01; Lote L5 Fab. … Val. …". Lot
	 * products never show variant attributes. With no product the text is cleared but visibility
	 * is left as it is.
	 */
	private void setTvLoteRef(){
		String s = "";
		if (m_produto != null) {
			tvLoteRef.setVisibility(View.VISIBLE);

			if (m_armazem.trim().length() > 0) s += "Arm. " + m_armazem;


			if (m_localizacao.trim().length() > 0) s += (s.length() == 0 ? "" : "; ") + "Loc. " + m_localizacao;

			if (m_produto.Lote == 1) {
				s += (s.length() == 0 ? "" : "; ") + "Lote " + m_lote;
				s += " Fab. " + Funcoes.string_gData(m_datafabrico);
				s += " Val. " + Funcoes.string_gData(m_datavalidade);
			} else if (m_produto.Referencia.equals("1")) {

				if (m_estacao.trim().length() > 0)
					s += (s.length() == 0 ? "" : "; ") + MainMod.config_ParamGeral.NomeEstacao + " " + m_estacao;

				if (m_sexo.trim().length() > 0)
					s += (s.length() == 0 ? "" : "; ") + MainMod.config_ParamGeral.NomeSexo + " " + m_sexo;

				if (m_referencia.trim().length() > 0)
					s += (s.length() == 0 ? "" : "; ") + MainMod.config_ParamGeral.NomeReferencia + " " + m_referencia;

				if (m_modelo.trim().length() > 0)
					s += (s.length() == 0 ? "" : "; ") + MainMod.config_ParamGeral.NomeModelo + " " + m_modelo;

				if (m_cor.trim().length() > 0)
					s += (s.length() == 0 ? "" : "; ") + MainMod.config_ParamGeral.NomeCor + " " + m_cor;

				if (m_tamanho.trim().length() > 0)
					s += (s.length() == 0 ? "" : "; ") + MainMod.config_ParamGeral.NomeTamanho + " " + m_tamanho;

				if (m_comprimento.trim().length() > 0)
					s += (s.length() == 0 ? "" : "; ") + MainMod.config_ParamGeral.NomeComprimento + " " + m_comprimento;

				if (m_fornece.trim().length() > 0)
					s += (s.length() == 0 ? "" : "; ") + "Fornecedor " + m_fornece;
			}


		}
		tvLoteRef.setText(s);
	}

	/**
	 * limpaprod true also drops m_produto, the code, the description and the stock labels. With
	 * false, the product and its code stay, so a lookup can reuse the typed code. Everything else
	 * goes back to its start value, optional layouts are hidden and the last used measure is
	 * restored from settings.
	 */
	private void Limpatudo(boolean limpaprod){

		Altera_UPCusto = 0;
		Altera_UPCompra = 0;

		if (limpaprod){
			m_produto = null;
			m_txtProduto.setText("");
			m_txtDescricaoProduto.setText("");
			m_txtDescricaoProduto.setEnabled(false);

			m_evalQuantidade.e_setValor(0);

			m_lblExistenciaArmLoc.setText(Funcoes.string_FDNum2(0, MainMod.config_ParamGeral.CasaDecQuant));
			m_lblExistenciaTotal.setText(Funcoes.string_FDNum2(0, MainMod.config_ParamGeral.CasaDecQuant));

			m_butImagemProduto.setEnabled(false);
			m_butHistCliPro.setEnabled(false);
		}

		m_butDescProQuant.setVisibility(View.GONE);

		m_ctabPesqVendedores._Clear();
		m_ctabPesqIva._Clear();
		m_ctabPesqUnidades._Clear();
		m_ctabPesqOutrasUnidades._Clear();

		// The saved measure is stored per database under the key "Medidas" plus the database name,
		// and GravaLinha writes it after each successful save.
		String memorias_medidas = SaveSettings.getStringSetting(m_ctx, "Medidas" + MainMod.WS_Service_SQLDataBase, "");
		if (memorias_medidas.trim().length() > 0){
			m_ctabPesqMedidas._setConteudo(memorias_medidas);
		}

		m_evalPreco.e_setValor(0);
		m_evalQuantidade.e_setValor(0);
		// Key "1" selects PrecoVenda1 as the default price list.
		m_eselPrecos.e_setChave("1");

		m_evalDesc1.e_setValor(0);
		m_evalDesc2.e_setValor(0);
		m_evalDesc3.e_setValor(0);
		m_txtObsLinha.setText("");
		m_chkDataDisponibilizacao.setChecked(false);
		m_edatDataDisp.e_setDataAMD("");

		m_validoudevolucao = false;

		m_txtTipoDev.setText("");
		m_txtNumeroDev.setText("");
		m_txtAnoDev.setText("");

		m_evalComprimento.e_setValor(1);
		m_evalLargura.e_setValor(1);
		m_evalAltura.e_setValor(1);
		m_evalQuantidadeCub.e_setValor(1);
		m_evalPaletes.e_setValor(1);
		m_evalPecas.e_setValor(1);
		m_evalOutUniQuant.e_setValor(0);


		m_loCubicagem.setVisibility(View.GONE);
		m_loOutrasUnidades.setVisibility(View.GONE);
		m_loSerialNumber.setVisibility(View.GONE);

		m_loFitoFarmaceutico.setVisibility(View.GONE);
		m_loCombustiveis.setVisibility(View.GONE);
		m_loEDI.setVisibility(View.GONE);

		txtSAFT_SerialNumber.setText("");
		txtSAFT_Reason.setText("");
		m_txtIdentificaAplicador.setText("");

		m_butTotais.setText("Ver Tot.");


		tvLoteRef.setText("");
		tvLoteRef.setVisibility(View.GONE);

		m_eselPrecos.e_setLista(MainMod.Lista_PrecoStock);
		tvPromocoes.setText("");
		tvPromocoes.setVisibility(View.GONE);

		// The before-customer values are zeroed before the checkboxes are unchecked. If unchecking
		// fires setMarcaPrecoDesconto, it can only write zeros, never the previous product's
		// prices.
		mDesc1_AntesCliProVal = 0;
		mDesc2_AntesCliProVal = 0;
		mDesc3_AntesCliProVal = 0;
		mPreco_AntesCliProVal = 0;

		m_chkMarcaDesconto.setChecked(false);
		m_chkMarcaPreco.setChecked(false);

		m_txtQuantidadePorEmbalagem_EDI.setText("");
		m_txtTipoDesconto_EDI.setText("");
		m_txtTipoEmbalagem_EDI.setText("");
		m_txtTipoPercentagem_EDI.setText("");

		// Re-enabled because a product load may have locked these fields through its EDI Para_*
		// flags.
		m_txtQuantidadePorEmbalagem_EDI.setEnabled(true);
		m_txtTipoEmbalagem_EDI.setEnabled(true);
		m_txtTipoDesconto_EDI.setEnabled(true);
		m_txtTipoPercentagem_EDI.setEnabled(true);

	}

	/**
	 * New-line variant that reads VerProduto.db3.
	 */
	private String ProcessaOPTS_EselPrecario_ListaEsel(){
		return ProcessaOPTS_EselPrecario_ListaEsel(mVerProdutoDBName);
	}

	/**
	 * Returns "key:label;" entries for each optPVPn column equal to 1. For example, optPVP1 = 1
	 * and optPVP3 = 1 give "1:Preço Venda 1;3:Preço Venda 3;". It also sets
	 * m_promocaodescontovalor, disables the controls the promotion locks and shows the promotion
	 * caption, so it must run after EnableControls(true). With no row it returns "" and leaves the
	 * promotion value unchanged.
	 */
	private String ProcessaOPTS_EselPrecario_ListaEsel(String dbname){
		DB_Transf db = new DB_Transf(m_ctx, dbname);
		db.open();

		StringBuilder ret = new StringBuilder();

		Cursor c = db.rawQuery_COLLATE("Select * from VerProduto ", null);
		if (c != null) {
			if (c.moveToFirst()) {
				if (c.getInt(c.getColumnIndex("optPVP1")) == 1) ret.append("1:Preço Venda 1;");
				if (c.getInt(c.getColumnIndex("optPVP2")) == 1) ret.append("2:Preço Venda 2;");
				if (c.getInt(c.getColumnIndex("optPVP3")) == 1) ret.append("3:Preço Venda 3;");
				if (c.getInt(c.getColumnIndex("optPVP4")) == 1) ret.append("4:Preço Venda 4;");
				if (c.getInt(c.getColumnIndex("optPVP5")) == 1) ret.append("5:Preço Venda 5;");
				if (c.getInt(c.getColumnIndex("optPVP6")) == 1) ret.append("6:Preço Venda 6;");
				if (c.getInt(c.getColumnIndex("optPVP7")) == 1) ret.append("7:Preço Venda 7;");

				// Promoções
				m_promocaodescontovalor = c.getString(c.getColumnIndex("PromocaoPrecoValor"));

				// An empty promotion value leaves the controls and caption untouched, so the
				// earlier enable state stands.
				if (m_promocaodescontovalor.length() > 0){


					String promo_caption = c.getString(c.getColumnIndex("PromocaoCaption"));

					// Se é total ou preço, desactiva o preço, se é total ou desconto, desactiva o desconto
					if (m_promocaodescontovalor.equals("T") || m_promocaodescontovalor.equals("P")){
						// Disabling here wins over EnableControls because the loaders call this
						// method after it.
						m_eselPrecos.setEnabled(false);
						m_evalPreco.setEnabled(false);
					}

					if (m_promocaodescontovalor.equals("T") || m_promocaodescontovalor.equals("D")){
						m_evalDesc1.setEnabled(false);
						m_evalDesc2.setEnabled(false);
						m_evalDesc3.setEnabled(false);
					}

					if (promo_caption.length() > 0){
						tvPromocoes.setVisibility(View.VISIBLE);
						tvPromocoes.setText(promo_caption);
					} else {
						tvPromocoes.setVisibility(View.GONE);
						tvPromocoes.setText("");
					}

				} 
			}
			c.close();
		}

		db.close();
		return ret.toString();
	}
	/**
	 * Edit-mode loader. The server fills the named local database with the stored line, and the UI
	 * is then built from that file, never from the server reply itself.
	 */
	private class LoadLancamento extends EAsyncTask<Void, Void, RetDiversos> {

		Context mctx;
		int mnumregisto;
		String mdbname;

		public LoadLancamento(Context ctx, int numregisto, String dbname){
			mctx = ctx;
			mnumregisto = numregisto;
			mdbname = dbname;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Stored in the shared m_dlg_aguarde field, which each task's onPostExecute dismisses.
			m_dlg_aguarde = EProgressDialog.e_CreateProgressDialog(mctx, false, "Carregando Lançamento", "Aguarde por favor...");

		}


		@Override
		protected RetDiversos doInBackground(Void... params) {
			ServiceConnect sc =  new ServiceConnect(frmFaturaCli1_Ins.this, m_ctx, MainMod.WS_Service_ServerAddress);
			return sc.WeFatLine_FaturaCli1_Ins_AlteraProduto(mdbname, mnumregisto); 
		}

		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);

			if (m_dlg_aguarde != null) 	m_dlg_aguarde.e_dismiss();

			// On success, blocking messages in Altera.db3 show the validation dialog, and the
			// activity finishes whatever the user answers. Otherwise the form is filled.
			if (result.boolResult){


				if (Funcoes.verProduto_CheckMensagensParaSair(m_ctx, "Altera.db3")){

					Dlg_Validacoes dv = new Dlg_Validacoes(m_ctx);
					dv.set_DBName("Altera.db3");
					dv.setOnValidouListener(new Dlg_Validacoes.onValidouListener() {
						
						@Override
						public void onValidou(boolean function) {
							frmFaturaCli1_Ins.this.finish();
						}
					});
					dv.show();
					

				} else ProcessaLoadLancamento();

			} else {
				EAlert al = new EAlert(m_ctx);
				// The first four characters of strResult are dropped. A result of four characters
				// or fewer shows no alert at all.
				if (result.strResult.length() > 4) al.e_ShowInfoAlert("Atenção", result.strResult.substring(4) + ".", "Ok", null);
			}


		}

		/**
		 * Fills the form from the MovProduto row, then from the first VerProduto row, the lot
		 * price table and the EDI table. Product entry is locked first so the edited line keeps
		 * its product.
		 */
		private void ProcessaLoadLancamento(){

			mProcessandoLoadLancamento = true;

			m_txtProduto.setEnabled(false);
			m_butVerProduto.setEnabled(false);
			m_butPesqProduto.setEnabled(false);
			m_butScanner.setEnabled(false);



			DB_Transf db = new DB_Transf(m_ctx, "Altera.db3");
			db.open();


			m_produto = new TBL_Produtos();

			int diverso = 0;


			// A failed product load is ignored, so m_produto keeps whatever the new TBL_Produtos
			// holds.
			try {
				m_produto.LoadLocalDBRecord(m_ctx, "Altera.db3");
			} catch (Exception ex) {
			}

			Cursor c = db.rawQuery_COLLATE("Select * from MovProduto ", null);
			if (c != null) {
				if (c.moveToFirst()) {
					// Enabling comes first, because the VerProduto flags below and the promotion
					// handling then narrow it.
					EnableControls(true);
					m_txtProduto.setText(c.getString(c.getColumnIndex("Codigo")));
					m_txtDescricaoProduto.setText(c.getString(c.getColumnIndex("Descricao")));
					m_evalQuantidade.e_setValor(c.getDouble(c.getColumnIndex("QuantNormal")));
					m_evalPreco.e_setValor(c.getDouble(c.getColumnIndex("PrecoAplicado")));
					m_evalDesc1.e_setValor(c.getDouble(c.getColumnIndex("DescontoPer1")));
					m_evalDesc2.e_setValor(c.getDouble(c.getColumnIndex("DescontoPer2")));
					m_evalDesc3.e_setValor(c.getDouble(c.getColumnIndex("DescontoPer3")));

					m_ctabPesqIva._setConteudo(c.getString(c.getColumnIndex("IvaTabela")));
					m_ctabPesqUnidades._setConteudo(c.getString(c.getColumnIndex("Unidade")));
					m_ctabPesqOutrasUnidades._setConteudo(c.getString(c.getColumnIndex("OutUniCod")));
					m_evalOutUniQuant.e_setValor(c.getDouble(c.getColumnIndex("OutUniQuant")));

					m_ctabPesqVendedores._setConteudo(c.getString(c.getColumnIndex("Vendedor")));
					m_txtObsLinha.setText(c.getString(c.getColumnIndex("ObsLinha")));

					m_localizacao = c.getString(c.getColumnIndex("Localizacao"));
					m_evalComprimento.e_setValor(c.getDouble(c.getColumnIndex("Cubicagem1")));
					m_evalLargura.e_setValor(c.getDouble(c.getColumnIndex("Cubicagem2")));
					m_evalAltura.e_setValor(c.getDouble(c.getColumnIndex("Cubicagem3")));
					m_evalQuantidadeCub.e_setValor(c.getDouble(c.getColumnIndex("QuantCubicagem")));

					txtSAFT_SerialNumber.setText(c.getString(c.getColumnIndex("Saft_SerialNumber")));

					m_evalPaletes.e_setValor(c.getDouble(c.getColumnIndex("Paletes")));
					m_evalPecas.e_setValor(c.getDouble(c.getColumnIndex("Pecas")));

					m_lote = c.getString(c.getColumnIndex("Lote"));
					m_datavalidade = c.getString(c.getColumnIndex("DataValidade"));
					m_datafabrico = c.getString(c.getColumnIndex("DataFabrico"));
					m_estacao = c.getString(c.getColumnIndex("Estacao"));
					m_sexo = c.getString(c.getColumnIndex("Sexo"));
					m_referencia = c.getString(c.getColumnIndex("Referencia"));
					m_modelo = c.getString(c.getColumnIndex("Modelo"));
					m_cor = c.getString(c.getColumnIndex("Cor"));
					m_comprimento = c.getString(c.getColumnIndex("Comprimento"));
					m_tamanho = c.getString(c.getColumnIndex("Tamanho"));
					m_fornece = c.getString(c.getColumnIndex("Fornece"));
					m_identifica = c.getString(c.getColumnIndex("Identifica"));

					m_txtIdentificaAplicador.setText(c.getString(c.getColumnIndex("FitoFarmaceutico_Aplicador")));

					Altera_UPCusto = c.getDouble(c.getColumnIndex("UPCusto"));
					Altera_UPCompra = c.getDouble(c.getColumnIndex("UPCompra"));

					txtSAFT_Reason.setText(c.getString(c.getColumnIndex("Saft_Reason")));

					// Applied only after the product's price list replaces the entries below, so
					// the stored key can be found in the new list.
					int precario = Funcoes.int_dr(c.getString(c.getColumnIndex("PVPAplicado")));

					// Any exception in this block skips its remaining steps, the price-list
					// restore included, and the load continues with the EDI data.
					try	{
						Cursor cVerProduto = db.rawQuery_COLLATE("Select * from VerProduto ", null);
						if (cVerProduto != null) {
							if (cVerProduto.moveToFirst()) {

								diverso = cVerProduto.getInt(cVerProduto.getColumnIndex("Diversos"));

								m_lblExistenciaArmLoc.setText(Funcoes.string_FDNum2(cVerProduto.getDouble(cVerProduto.getColumnIndex("ExistArm")), MainMod.config_ParamGeral.CasaDecQuant));
								m_lblExistenciaTotal.setText(Funcoes.string_FDNum2(cVerProduto.getDouble(cVerProduto.getColumnIndex("ExistGeral")), MainMod.config_ParamGeral.CasaDecQuant));

								m_txtTipoDev.setText(cVerProduto.getString(cVerProduto.getColumnIndex("ChaveDev_Tipo")));
								m_txtNumeroDev.setText(cVerProduto.getString(cVerProduto.getColumnIndex("ChaveDev_Numero")));
								m_txtAnoDev.setText(cVerProduto.getString(cVerProduto.getColumnIndex("ChaveDev_Ano")));

								m_eselPrecos.e_setLista(ProcessaOPTS_EselPrecario_ListaEsel("Altera.db3"));

								// Per-product editability from the server overrides the user
								// configuration flags EnableControls applied.
								m_evalQuantidade.setEnabled(cVerProduto.getInt(cVerProduto.getColumnIndex("evalQuantidade_E")) == 1);
								m_evalPreco.setEnabled(cVerProduto.getInt(cVerProduto.getColumnIndex("evalPreco_E")) == 1);
								m_evalDesc1.setEnabled(cVerProduto.getInt(cVerProduto.getColumnIndex("evalDesconto1_E")) == 1);
								m_evalDesc2.setEnabled(cVerProduto.getInt(cVerProduto.getColumnIndex("evalDesconto2_E")) == 1);
								m_evalDesc3.setEnabled(cVerProduto.getInt(cVerProduto.getColumnIndex("evalDesconto3_E")) == 1);
								m_ctabPesqUnidades.setEnabled(cVerProduto.getInt(cVerProduto.getColumnIndex("txtUnidVend_E")) == 1);
								m_txtObsLinha.setEnabled(cVerProduto.getInt(cVerProduto.getColumnIndex("txtObsLinha_E")) == 1);
								m_ctabPesqIva.setEnabled(cVerProduto.getInt(cVerProduto.getColumnIndex("txtIva_E")) == 1);
								m_ctabPesqVendedores.setEnabled(cVerProduto.getInt(cVerProduto.getColumnIndex("txtVendedor_E")) == 1);

								cliproval_Condicao = cVerProduto.getString(cVerProduto.getColumnIndex("cliproval_Condicao"));
								cliproval_Preco = cVerProduto.getDouble(cVerProduto.getColumnIndex("cliproval_Preco"));
								cliproval_Desc1 = cVerProduto.getDouble(cVerProduto.getColumnIndex("cliproval_Desc1"));
								cliproval_Desc2 = cVerProduto.getDouble(cVerProduto.getColumnIndex("cliproval_Desc2"));
								cliproval_Desc3 = cVerProduto.getDouble(cVerProduto.getColumnIndex("cliproval_Desc3"));

								// The server's base price and discounts become the before-customer
								// values, so unchecking a mark later restores them.
								mPreco_AntesCliProVal = cVerProduto.getDouble(cVerProduto.getColumnIndex("Preco"));
								mDesc1_AntesCliProVal = cVerProduto.getDouble(cVerProduto.getColumnIndex("D1"));
								mDesc2_AntesCliProVal = cVerProduto.getDouble(cVerProduto.getColumnIndex("D2"));
								mDesc3_AntesCliProVal = cVerProduto.getDouble(cVerProduto.getColumnIndex("D3"));

								m_chkMarcaPreco.setChecked(cVerProduto.getInt(cVerProduto.getColumnIndex("chkMarcaPreco_Value")) == 1);
								m_chkMarcaPreco.setEnabled(cVerProduto.getInt(cVerProduto.getColumnIndex("chkMarcaPreco_E")) == 1);
								m_chkMarcaDesconto.setChecked(cVerProduto.getInt(cVerProduto.getColumnIndex("chkMarcaDescontos_Value")) == 1);
								m_chkMarcaDesconto.setEnabled(cVerProduto.getInt(cVerProduto.getColumnIndex("chkMarcaDescontos_E")) == 1);

								// Combustíveis
								boolean combustiveis = cVerProduto.getString(cVerProduto.getColumnIndex("Especial")).equals("1");
								if (combustiveis) m_loCombustiveis.setVisibility(View.VISIBLE);
								else m_loCombustiveis.setVisibility(View.GONE);

								boolean pEDI = cVerProduto.getInt(cVerProduto.getColumnIndex("EDI")) == 1;
								if (pEDI) {
									m_loEDI.setVisibility(View.VISIBLE);

								} else {
									m_loEDI.setVisibility(View.GONE);

								}
							}
							cVerProduto.close();

							// processa lote
							if (m_lote.trim().length() > 0){
								// For a lot line, the before-customer price becomes that lot's
								// sale price in this warehouse, taken only from rows whose
								// Act_Activa is null or 0.
								Cursor clote = db.rawQuery_COLLATE("Select * from TabProdutoLotePreco Where Produto=? and Lote=? and Armazem=? and ifnull(Act_Activa,0)=0 ", new String[]{m_produto.Codigo, m_lote, m_armazem});
								if (clote != null){
									if (clote.moveToFirst()){
										mPreco_AntesCliProVal = clote.getDouble(clote.getColumnIndex("PrecoVenda"));
									}

									clote.close();
								}
							}


						}

						// O preçário só é reposto se a leitura anterior não falhou
						if (precario > 0) {
							m_eselPrecos.e_setChave(String.valueOf(precario));
						}

					} catch (Exception ex) {

					}


					// Takes the first EDI_Produtos row without a product filter. A Para_* flag of
					// 0 locks that field, and a missing row hides the EDI section.
					if (m_loEDI.getVisibility() == View.VISIBLE) {
						Cursor cEDI = db.rawQuery_COLLATE("Select * from EDI_Produtos", null);
						if (cEDI != null) {
							if (cEDI.moveToFirst()) {
								m_txtQuantidadePorEmbalagem_EDI.setText(cEDI.getString(cEDI.getColumnIndex("QuantidadePorEmbalagem")));
								if (cEDI.getInt(cEDI.getColumnIndex("Para_QuantidadePorEmbalagem")) == 0) {
									m_txtQuantidadePorEmbalagem_EDI.setEnabled(false);
								}
								m_txtTipoEmbalagem_EDI.setText(cEDI.getString(cEDI.getColumnIndex("TipoEmbalagem")));
								if (cEDI.getInt(cEDI.getColumnIndex("Para_TipoEmbalagem")) == 0) {
									m_txtTipoEmbalagem_EDI.setEnabled(false);
								}
								m_txtTipoDesconto_EDI.setText(cEDI.getString(cEDI.getColumnIndex("TipoDesconto")));
								if (cEDI.getInt(cEDI.getColumnIndex("Para_TipoDesconto")) == 0) {
									m_txtTipoDesconto_EDI.setEnabled(false);
								}
								m_txtTipoPercentagem_EDI.setText(cEDI.getString(cEDI.getColumnIndex("TipoPercentagem")));
								if (cEDI.getInt(cEDI.getColumnIndex("Para_TipoPercentagem")) == 0) {
									m_txtTipoPercentagem_EDI.setEnabled(false);
								}

							} else {
								m_loEDI.setVisibility(View.GONE);

							}
							cEDI.close();
						}
					}

					// mProcessandoLoadLancamento is still true at this point, so this call returns
					// without changing the loaded price or discounts.
					setMarcaPrecoDesconto("");

					// Tratamento dos descontos por quantidade
					m_butDescProQuant.setVisibility(View.GONE);
					// The quantity-discount button is offered only when the promotion does not
					// lock the discounts and customer marks are not in use.
					if (!m_promocaodescontovalor.equals("T") && !m_promocaodescontovalor.equals("D")) {

						if (MainMod.config_UtilConfGeral.PermiteDefPrecoDescCliPro == 0 && 
							MainMod.TemDescProQuant(m_ctx, "Altera.db3")) m_butDescProQuant.setVisibility(View.VISIBLE);
					}



					// IVA especial dos portes e dos serviços
					m_ctabPesqIva._setAdditionalAndSQL(" and CompraVenda='V' and IvaPortes='" + m_produto.Portes + "' and ivaservicos='" + m_produto.Servico + "'");

					// Diversos comes from VerProduto, not from the product record. A value of 1
					// forces the price editable whatever the earlier flags said.
					m_produto.Diversos = diverso;
					if (m_produto.Diversos == 1) m_evalPreco.setEnabled(true);

					// Produtos fito-farmaceuticos
					if (m_produto.FitoFarmaceutico == 1) {
						m_loFitoFarmaceutico.setVisibility(View.VISIBLE);
					} else {
						m_loFitoFarmaceutico.setVisibility(View.GONE);

					}

					// Outras unidades
					if (m_produto.OutUnidades.equals("1")) {
						m_loOutrasUnidades.setVisibility(View.VISIBLE);
					} else {
						m_loOutrasUnidades.setVisibility(View.GONE);
					}

					// A product marked "0" for references drops any stored attributes before the
					// summary is built.
					if (m_produto.Referencia.equals("0")) {
						m_estacao = "";
						m_sexo = "";
						m_referencia = "";
						m_modelo = "";
						m_comprimento = "";
						m_cor = "";
						m_tamanho = "";
						m_fornece = "";
					}



					// With cubicagem the quantity is derived, so manual entry is turned off.
					if (m_produto.Cubicagem.equals("1")) {
						m_loCubicagem.setVisibility(View.VISIBLE);
						m_evalQuantidade.setEnabled(false);
					} else {
						m_loCubicagem.setVisibility(View.GONE);
					}




					// Foco
					if (m_txtDescricaoProduto.isEnabled()) {
						// Focus goes to the first editable field in this order: description, fuel
						// total, quantity.
						m_txtDescricaoProduto.requestFocus();
					} else if (m_loCombustiveis.getVisibility() == View.VISIBLE) {
						m_evalValorTotalCombustiveis.requestFocus();
					} else if (m_evalQuantidade.isEnabled()) {
						m_evalQuantidade.requestFocus();
					}


					// Products whose SAFT_SerialNumber is "NoLanca" show the serial-number layout.
					// Any other value hides it.
					if (m_produto.SAFT_SerialNumber.toString().equals("NoLanca")) {
						loSerialNumber.setVisibility(View.VISIBLE);
					} else {
						loSerialNumber.setVisibility(View.GONE);
					}

				}
				c.close();
			}


			// The summary is built after the database closes because it uses only the fields
			// filled above.
			db.close();
			setTvLoteRef();

			mProcessandoLoadLancamento = false;


		}

	}

	/**
	 * Only when customer marks are off. The discounts matching the current quantity overwrite only
	 * the discount fields that are enabled, so a locked Desc2 keeps its value. Edit mode reads
	 * Altera.db3.
	 */
	private void ClicaBotaoDescontoQuant(){
		if (MainMod.config_UtilConfGeral.PermiteDefPrecoDescCliPro == 0) {
			RetDiversos ret = MainMod.GetDescProQuant(m_ctx, "A".equals(m_modo) ? "Altera.db3" : mVerProdutoDBName, m_evalQuantidade.e_getValor());
			if (ret.boolResult) {
				if (m_evalDesc1.isEnabled()) m_evalDesc1.e_setValor(ret.d1);
				if (m_evalDesc2.isEnabled()) m_evalDesc2.e_setValor(ret.d2);
				if (m_evalDesc3.isEnabled()) m_evalDesc3.e_setValor(ret.d3);}
		}
	}

	/**
	 * Keys "1" to "7" copy PrecoVenda1 to PrecoVenda7. Any other key leaves the price unchanged.
	 * It dereferences m_produto, which the price selector reaches only after a product load
	 * enables it.
	 */
	private void SeteselPreco(String chave){
		if (chave.equals("1")) m_evalPreco.e_setValor(m_produto.PrecoVenda1);
		else if (chave.equals("2")) m_evalPreco.e_setValor(m_produto.PrecoVenda2);
		else if (chave.equals("3")) m_evalPreco.e_setValor(m_produto.PrecoVenda3);
		else if (chave.equals("4")) m_evalPreco.e_setValor(m_produto.PrecoVenda4);
		else if (chave.equals("5")) m_evalPreco.e_setValor(m_produto.PrecoVenda5);
		else if (chave.equals("6")) m_evalPreco.e_setValor(m_produto.PrecoVenda6);
		else if (chave.equals("7")) m_evalPreco.e_setValor(m_produto.PrecoVenda7);
	}


	/**
	 * New-line product lookup. The server writes the product, prices, rules and messages into
	 * mdbname, and onPostExecute decides from that file's messages whether to continue.
	 */
	private class VerProduto extends EAsyncTask<Void, Void, RetDiversos> {

		int morigem = 0;

		Context mctx;
		String mproduto, mcliente, mtipo, mdata, mdbname, mcodpromocao;
		String marmazem;

		public VerProduto(Context ctx, String dbname, String produto, String armazem, String cliente, String tipo, String data, String codpromocao) {
			mctx = ctx;
			mdbname = dbname;
			mproduto = produto;
			marmazem = armazem;
			mtipo = tipo;
			mcliente = cliente;
			mdata = data;
			mcodpromocao = codpromocao;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			m_dlg_aguarde = EProgressDialog.e_CreateProgressDialog(mctx, false, "Produto", "Aguarde por favor...");

		}

		@Override
		protected RetDiversos doInBackground(Void... params) {

			ServiceConnect sc =  new ServiceConnect(frmFaturaCli1_Ins.this, m_ctx, MainMod.WS_Service_ServerAddress);

			return sc.Get_Server_VerProduto(mdbname, mproduto, marmazem, mcliente, mtipo, mdata, mcodpromocao);
		}

		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			if (m_dlg_aguarde != null) m_dlg_aguarde.e_dismiss();

			if (result.boolResult) {
				// Messages that force exit show the validation dialog and then clear the form.
				// Messages that only inform let the user go on when the dialog reports true. With
				// no messages the form is filled directly.
				if (Funcoes.verProduto_CheckMensagensParaSair(m_ctx)) {

					Dlg_Validacoes dv = new Dlg_Validacoes(m_ctx);
					dv.set_DBName(mVerProdutoDBName);
					dv.setOnValidouListener(new Dlg_Validacoes.onValidouListener() {

						@Override
						public void onValidou(boolean function) {
							Limpatudo(true);
							m_txtProduto.requestFocus();
						}
					});
					dv.show();


				} else if (Funcoes.verProduto_CheckMensagensParaMostrar(mctx, mVerProdutoDBName)){

					Dlg_Validacoes dv = new Dlg_Validacoes(m_ctx);
					dv.set_DBName(mVerProdutoDBName);
					dv.setOnValidouListener(new Dlg_Validacoes.onValidouListener() {

						@Override
						public void onValidou(boolean function) {
							if (function) {
								ProcessaVerProduto();
							} else {
								Limpatudo(true);
								m_txtProduto.requestFocus();
							}
						}
					});

					dv.show();


				} else ProcessaVerProduto();
			} else {
				// A failed lookup clears the product, then shows the server text after its first
				// four characters when it is long enough.
				Limpatudo(true);
				EAlert al = new EAlert(m_ctx);
				if (result.strResult.length() > 4) al.e_ShowInfoAlert("Atenção", result.strResult.substring(4) + ".", "Ok", null);
			}
		}

	}

	/**
	 * Stock of one location in the current warehouse, read from VerProduto.db3. Returns 0 when
	 * there is no matching row.
	 */
	private double ExistenciaLocalizacao(String localizacao){

		DB_Transf db = new DB_Transf(m_ctx, mVerProdutoDBName);
		db.open();

		double ret = 0;

		Cursor c = db.rawQuery_COLLATE("Select MExistencia from Localizacoes Where armazem=? and localizacao=?", new String[]{m_armazem, localizacao});
		if (c != null) {
			if (c.moveToFirst()) ret = c.getDouble(c.getColumnIndex("MExistencia"));

			c.close();}


		db.close();
		return ret;

	}

	/**
	 * Lot pricing runs through PrecosLotes using a TBL_Produtos filled by Funcoes.CopyMembers from
	 * m_produto. pgLoading stays visible until the completion callback, which blocks Lançar,
	 * totals, fuel and back meanwhile.
	 */
	private void setProcessaPrecoLote(){
		// Preços Lotes                 	
		TBL_Produtos prod = new TBL_Produtos();
		Funcoes.CopyMembers(m_produto, prod, TBL_Produtos.class, "");

		PrecosLotes pl = new  PrecosLotes(m_ctx, mVerProdutoDBName, pgLoading, m_dlg_aguarde, prod, m_lote, m_armazem, m_promocaodescontovalor);
		pl.setOnPrecosLotesCompletedListener(new PrecosLotes.onPrecosLotesCompletedListener() {

			@Override
			public void onPrecosLotesCompleted(boolean function, TBL_Produtos produto, int act_precos_lote, double preco_antes_cli_proval) {

				pgLoading.setVisibility(View.GONE);

				// The price is first reset from the selected price list, so a failed lot lookup
				// still leaves a valid list price.
				SeteselPreco(m_eselPrecos.e_getChave());

				m_act_precos_lote = act_precos_lote;

				if (function){

					// With the price mark unchecked, the lot price plus the customer surcharge
					// becomes both the price and the before-customer value. For example, lot 10.00
					// with a 5% rate gives 10.50. With the mark checked, the raw lot price is
					// remembered and the customer price is shown.
					if (!m_chkMarcaPreco.isChecked()){
						m_evalPreco.e_setValor(TaxaAgravamento(preco_antes_cli_proval));
						mPreco_AntesCliProVal = m_evalPreco.e_getValor();
					} else {
						mPreco_AntesCliProVal = preco_antes_cli_proval;
						m_evalPreco.e_setValor(cliproval_Preco);
					}

				}

				// Runs after the lot price is set, so barcode interactivity can still override the
				// price.
				setMarcaPrecoDesconto("");
				ProcessaInteratividade_CB();

			}
		});

		pgLoading.setVisibility(View.VISIBLE);
		pl.ProcessaPrecosLotes();

	}

	/**
	 * "P" handles the price, "D" the discounts and "" both. Nothing happens while an edit is
	 * loading or while the mark layout is hidden. A value is restored only when its checkbox is
	 * enabled and unchecked, and a checked mark leaves the customer values as they are.
	 */
	private void setMarcaPrecoDesconto(String chk){
		if (!mProcessandoLoadLancamento) {
			if (m_llPermiteDefPrecoDescCliPro.getVisibility() == View.VISIBLE) {

				// Se a marca não está assinalada repõe o preço e os descontos anteriores aos do cliente
				if (chk.equals("P") || chk.equals("")) {
					// Coloca o preço
					if (m_chkMarcaPreco.isEnabled() && !m_chkMarcaPreco.isChecked())
						m_evalPreco.e_setValor(mPreco_AntesCliProVal);
				}

				if (chk.equals("D") || chk.equals("")) {
					// Coloca os desconto
					if (m_chkMarcaDesconto.isEnabled() && !m_chkMarcaDesconto.isChecked()){
						m_evalDesc1.e_setValor(mDesc1_AntesCliProVal);
						m_evalDesc2.e_setValor(mDesc2_AntesCliProVal);
						m_evalDesc3.e_setValor(mDesc3_AntesCliProVal);
					}
				}
			}
		}
	}


	/**
	 * Copies the first VerProduto row into the form, stores the before-customer values, applies
	 * customer overrides and the seller default, and loads m_produto from the same file. It then
	 * branches into the references, lot or location dialog, each of which ends in
	 * ProcessaInteratividade_CB, and finally loads the EDI data.
	 */
	private void ProcessaVerProduto(){


		DB_Transf db = new DB_Transf(m_ctx, mVerProdutoDBName);
		db.open();

		int cb_ref_lot = 0;
		int diverso = 0;
		int entra_lote = 0;

		Cursor c = db.rawQuery_COLLATE("Select * from VerProduto ", null);
		if (c != null) {
			if (c.moveToFirst()) {
				EnableControls(true);

				// Outras unidades: último código usado
				m_outunicod_def = c.getString(c.getColumnIndex("OU_UltCod"));

				// Composição
				m_temComposicao = c.getInt(c.getColumnIndex("Composicao")) == 1;

				// Ref/Lote
				cb_ref_lot = c.getInt(c.getColumnIndex("CB_Ref_Lot_654321"));

				// Ref/Lote (do CB)
				m_estacao = c.getString(c.getColumnIndex("CB_Estacao"));
				// Barcode-decoded attributes and lot data are kept as they are. Later steps clear
				// them when the product does not use references or lots.
				m_sexo = c.getString(c.getColumnIndex("CB_Sexo"));
				m_referencia = c.getString(c.getColumnIndex("CB_Referencia"));
				m_modelo = c.getString(c.getColumnIndex("CB_Modelo"));
				m_cor = c.getString(c.getColumnIndex("CB_Cor"));
				m_tamanho = c.getString(c.getColumnIndex("CB_Tamanho"));
				m_comprimento = c.getString(c.getColumnIndex("CB_Comprimento"));
				m_fornece = c.getString(c.getColumnIndex("CB_Fornece"));


				m_lote = c.getString(c.getColumnIndex("CB_Lote"));
				m_datafabrico = c.getString(c.getColumnIndex("CB_DataFabrico"));
				m_datavalidade = c.getString(c.getColumnIndex("CB_DataValidade"));

				diverso = c.getInt(c.getColumnIndex("Diversos"));


				m_txtDescricaoProduto.setText(c.getString(c.getColumnIndex("Descricao")));
				m_txtProduto.setText(c.getString(c.getColumnIndex("Produto")));

				// Server defaults for price, quantity and discounts. Customer overrides below
				// replace them.
				m_evalPreco.e_setValor(c.getDouble(c.getColumnIndex("Preco")));
				m_evalQuantidade.e_setValor(c.getDouble(c.getColumnIndex("Quantidade")));
				m_evalDesc1.e_setValor(c.getDouble(c.getColumnIndex("D1")));
				m_evalDesc2.e_setValor(c.getDouble(c.getColumnIndex("D2")));
				m_evalDesc3.e_setValor(c.getDouble(c.getColumnIndex("D3")));

				m_ctabPesqIva._setConteudo(c.getString(c.getColumnIndex("IvaVendas")));

				entra_lote = c.getInt(c.getColumnIndex("EntraLote"));

				// Barcode interactivity inputs kept for ProcessaInteratividade_CB, which runs only
				// after any reference, lot or location choice.
				m_cb_interatividade = c.getInt(c.getColumnIndex("CB_Interatividade"));
				m_cb_precario = c.getInt(c.getColumnIndex("CB_Precario"));
				m_cb_preco = c.getDouble(c.getColumnIndex("CB_Preco"));
				m_cb_quant = c.getDouble(c.getColumnIndex("CB_CodBarasQuant"));

				m_txtObsLinha.setText(c.getString(c.getColumnIndex("ObsLinha")));
				m_localizacao = c.getString(c.getColumnIndex("Localizacao"));

				// Stock in the warehouse/location and in total. The location query below may
				// overwrite the first label.
				m_lblExistenciaArmLoc.setText(Funcoes.string_FDNum2(c.getDouble(c.getColumnIndex("ExistArm")), MainMod.config_ParamGeral.CasaDecQuant));
				m_lblExistenciaTotal.setText(Funcoes.string_FDNum2(c.getDouble(c.getColumnIndex("ExistGeral")), MainMod.config_ParamGeral.CasaDecQuant));

				// Propriedades dos componentes
				m_evalQuantidade.setEnabled(c.getInt(c.getColumnIndex("evalQuantidade_E")) == 1);
				// Per-product editability overrides the configuration flags EnableControls applied
				// a few lines earlier.
				m_evalPreco.setEnabled(c.getInt(c.getColumnIndex("evalPreco_E")) == 1);
				m_evalDesc1.setEnabled(c.getInt(c.getColumnIndex("evalDesconto1_E")) == 1);
				m_evalDesc2.setEnabled(c.getInt(c.getColumnIndex("evalDesconto2_E")) == 1);
				m_evalDesc3.setEnabled(c.getInt(c.getColumnIndex("evalDesconto3_E")) == 1);
				m_ctabPesqUnidades.setEnabled(c.getInt(c.getColumnIndex("txtUnidVend_E")) == 1);
				m_txtObsLinha.setEnabled(c.getInt(c.getColumnIndex("txtObsLinha_E")) == 1);
				m_ctabPesqIva.setEnabled(c.getInt(c.getColumnIndex("txtIva_E")) == 1);
				m_ctabPesqVendedores.setEnabled(c.getInt(c.getColumnIndex("txtVendedor_E")) == 1);

				// Must come after EnableControls(true), because the promotion handling inside it
				// disables price and discount fields.
				m_eselPrecos.e_setLista(ProcessaOPTS_EselPrecario_ListaEsel());

				// Only keys 1 to 7 are applied. Any other value keeps the default key "1" set by
				// Limpatudo.
				int precario = c.getInt(c.getColumnIndex("Precario"));
				if (precario >= 1 && precario <= 7) m_eselPrecos.e_setChave(String.valueOf(precario));

				if (c.getInt(c.getColumnIndex("lblProduto_Locked")) == 0 && c.getInt(c.getColumnIndex("lblProduto_Enabled")) == 1) {
					m_txtDescricaoProduto.setEnabled(true);
				}

				// cliente promocional/valorizado
				cliproval_Condicao = c.getString(c.getColumnIndex("cliproval_Condicao"));
				// Customer-specific values read here are applied only after the server defaults
				// are saved as before-customer values.
				cliproval_Preco = c.getDouble(c.getColumnIndex("cliproval_Preco"));
				cliproval_Desc1 = c.getDouble(c.getColumnIndex("cliproval_Desc1"));
				cliproval_Desc2 = c.getDouble(c.getColumnIndex("cliproval_Desc2"));
				cliproval_Desc3 = c.getDouble(c.getColumnIndex("cliproval_Desc3"));

				// Captured before the overrides below. For example, a server price of 10 with
				// condition "P" and a customer price of 8 shows 8 and remembers 10 for
				// setMarcaPrecoDesconto to restore.
				mPreco_AntesCliProVal = m_evalPreco.e_getValor();
				mDesc1_AntesCliProVal = m_evalDesc1.e_getValor();
				mDesc2_AntesCliProVal = m_evalDesc2.e_getValor();
				mDesc3_AntesCliProVal = m_evalDesc3.e_getValor();

				m_chkMarcaPreco.setChecked(c.getInt(c.getColumnIndex("chkMarcaPreco_Value")) == 1);
				m_chkMarcaPreco.setEnabled(c.getInt(c.getColumnIndex("chkMarcaPreco_E")) == 1);
				m_chkMarcaDesconto.setChecked(c.getInt(c.getColumnIndex("chkMarcaDescontos_Value")) == 1);
				m_chkMarcaDesconto.setEnabled(c.getInt(c.getColumnIndex("chkMarcaDescontos_E")) == 1);

				if (cliproval_Condicao.equals("P") || cliproval_Condicao.equals("T")) {
					m_evalPreco.e_setValor(cliproval_Preco);
				}

				if (cliproval_Condicao.equals("D") || cliproval_Condicao.equals("T")) {
					m_evalDesc1.e_setValor(cliproval_Desc1);
					m_evalDesc2.e_setValor(cliproval_Desc2);
					m_evalDesc3.e_setValor(cliproval_Desc3);
				}



				// The seller default comes from the product row for "P", the customer for "C" or
				// the user configuration for "U". Any other setting leaves the seller empty.
				if (MainMod.config_UtilConfGeral.VendDef.equals("P")) m_ctabPesqVendedores._setConteudo(c.getString(c.getColumnIndex("Vendedor")));
				else if(MainMod.config_UtilConfGeral.VendDef.equals("C")) m_ctabPesqVendedores._setConteudo(m_cliente.Vendedor);
				else if(MainMod.config_UtilConfGeral.VendDef.equals("U")) m_ctabPesqVendedores._setConteudo(MainMod.config_UtilConfGeral.VendedorUtil);


				// Combustíveis
				boolean combustiveis = c.getString(c.getColumnIndex("Especial")).equals("1");
				// Fuel products show the fuel-total entry, which ProcessaVerProduto's focus step
				// prefers after the description.
				if (combustiveis) m_loCombustiveis.setVisibility(View.VISIBLE);
				else m_loCombustiveis.setVisibility(View.GONE);

				// EDI
				boolean pEDI = c.getInt(c.getColumnIndex("EDI")) == 1;
				if (pEDI) {
					m_loEDI.setVisibility(View.VISIBLE);

				} else {
					m_loEDI.setVisibility(View.GONE);

				}

			}

			c.close();


			// Since no edit is loading here, unchecked but enabled marks immediately put back the
			// server price and discounts, replacing the customer values applied above.
			setMarcaPrecoDesconto("");

			// Tratamento dos descontos por quantidade
			m_butDescProQuant.setVisibility(View.GONE);
			// Quantity-discount handling matches ProcessaLoadLancamento.
			if (!m_promocaodescontovalor.equals("T") && !m_promocaodescontovalor.equals("D")) {

				if (MainMod.config_UtilConfGeral.PermiteDefPrecoDescCliPro == 0 && MainMod.TemDescProQuant(m_ctx, mVerProdutoDBName)) {
					m_butDescProQuant.setVisibility(View.VISIBLE);

					// Uses quantity 1 for the first lookup and, unlike ClicaBotaoDescontoQuant,
					// overwrites all three discounts whether or not their fields are enabled.
					RetDiversos ret = MainMod.GetDescProQuant(m_ctx, mVerProdutoDBName, 1);
					if (ret.boolResult) {
						m_evalDesc1.e_setValor(ret.d1);
						m_evalDesc2.e_setValor(ret.d2);
						m_evalDesc3.e_setValor(ret.d3);
					}

				}
			}

		}


		// The first location row of the warehouse sets the warehouse/location stock label. Whether
		// any row exists decides later if the location dialog opens.
		Cursor cexisarmloc = db.rawQuery_COLLATE("Select * from Localizacoes Where armazem=? ", new String[]{m_armazem});
		boolean temlocalizacoes = false;
		if (cexisarmloc != null){
			if (cexisarmloc.moveToFirst()) {
				temlocalizacoes = true;
				m_lblExistenciaArmLoc.setText(Funcoes.string_FDNum2(cexisarmloc.getDouble(cexisarmloc.getColumnIndex("MExistencia")), MainMod.config_ParamGeral.CasaDecQuant));

			}
			cexisarmloc.close();
		}		


		db.close();


		// The product record is loaded only after the database closes. The steps above rely on
		// VerProduto columns, not on m_produto.
		m_produto = new TBL_Produtos();
		m_produto.LoadLocalDBRecord(m_ctx, mVerProdutoDBName);


		// For plant-protection products, the applicator id defaults to the customer's applicator
		// number.
		if (m_produto.FitoFarmaceutico == 1) {
			m_txtIdentificaAplicador.setText(m_cliente.FitoFarma_NAplicador);
		}

		// IVA especial dos portes e dos serviços
		m_ctabPesqIva._setAdditionalAndSQL(" and CompraVenda='V' and IvaPortes='" + m_produto.Portes + "' and ivaservicos='" + m_produto.Servico + "'");

		// Diversos is taken from VerProduto and forces the price editable when it is 1.
		m_produto.Diversos = diverso;
		if (m_produto.Diversos == 1) m_evalPreco.setEnabled(true);


		// The product's sale unit always becomes the selected unit.
		m_ctabPesqUnidades._setConteudo(m_produto.UnidadeVenda);

		// Produtos fito-farmaceuticos
		if (m_produto.FitoFarmaceutico == 1) {
			m_loFitoFarmaceutico.setVisibility(View.VISIBLE);
		} else {
			m_loFitoFarmaceutico.setVisibility(View.GONE);
		}


		// Outras unidades
		if (m_produto.OutUnidades.equals("1")){
			// The other-unit quantity starts equal to the main quantity, and the last other-unit
			// code used is preselected when the server supplied one.
			m_loOutrasUnidades.setVisibility(View.VISIBLE);
			m_evalOutUniQuant.e_setValor(m_evalQuantidade.e_getValor());

			// Se tiver a última definida
			if (m_outunicod_def.trim().length() > 0){
				m_ctabPesqOutrasUnidades._setConteudo(m_outunicod_def);
			}
		} else {
			m_loOutrasUnidades.setVisibility(View.GONE);
		}

		// Dimensions are reset to 1 before the cubicagem check, so each product starts from a
		// neutral area.
		m_evalLargura.e_setValor(1);
		m_evalAltura.e_setValor(1);
		m_evalComprimento.e_setValor(1);

		m_evalQuantidadeCub.e_setValor(1);

		m_evalPaletes.e_setValor(1);
		m_evalPecas.e_setValor(1);


		// Cubicagem products take QtyConverteEtiquetas as the unit count and lock the manual
		// quantity.
		if (m_produto.Cubicagem.equals("1")) {

			m_loCubicagem.setVisibility(View.VISIBLE);
			m_evalQuantidade.setEnabled(false);

			m_evalQuantidadeCub.e_setValor(m_produto.QtyConverteEtiquetas);

		} else {
			m_loCubicagem.setVisibility(View.GONE);
		}


		// Attributes are cleared unless the product is marked "1" for references, and lot data is
		// cleared unless Lote is 1.
		if (!m_produto.Referencia.equals("1")) {
			m_estacao = "";
			m_sexo = "";
			m_referencia = "";
			m_modelo = "";
			m_comprimento = "";
			m_cor = "";
			m_tamanho = "";
			m_fornece = "";
		}

		if (m_produto.Lote != 1) {
			m_lote = "";
			m_datafabrico = "";
			m_datavalidade = "";
		}


		// Apoio às referências
		if (m_produto.Referencia.equals("1")) {
			// The references dialog starts with empty filters. A cancel wipes and disables the
			// form. A choice stores the attributes and location, then runs barcode interactivity
			// and the summary.
			frmFaturaCli1_dlgReferencias dref = new frmFaturaCli1_dlgReferencias(m_ctx, "", "", "", "", "", "", "", "", "", mVerProdutoDBName, false);
			dref.SetOnSelectListener(new frmFaturaCli1_dlgReferencias.onSelectListener() {

				@Override
				public void onSelect(boolean function, String estacao, String sexo, String referencia, String modelo, String cor, String tamanho, String comprimento, String fornece, String localizacao) {
					if (!function){
						Limpatudo(true);
						EnableControls(false);
						m_txtProduto.requestFocus();
						return;
					} else {

						m_estacao = estacao;
						m_sexo = sexo;
						m_referencia = referencia;
						m_modelo = modelo;
						m_cor = cor;
						m_tamanho = tamanho;
						m_comprimento = comprimento;
						m_fornece = fornece;
						m_localizacao = localizacao;

						dref.dismiss();

						ProcessaInteratividade_CB();
						setTvLoteRef();
					}
				}
			});


			// A nonzero cb_ref_lot means the barcode already supplied the reference, so the dialog
			// is skipped.
			if (cb_ref_lot == 0) dref.show();
			else { ProcessaInteratividade_CB(); setTvLoteRef(); }

		} else // Tratamento dos Lotes
			if (m_produto.Lote == 1){

				// A lot product opens the lot dialog only when EntraLote is 1, or goes straight to
				// lot pricing when the barcode gave the lot. When EntraLote is not 1, neither lot
				// pricing nor ProcessaInteratividade_CB runs.
				if (entra_lote == 1){ // Se entrar lote apresenta janela de selecção de lotes

					frmFaturaCli1_dlgLotes dlog = new frmFaturaCli1_dlgLotes(m_ctx, m_produto);
					dlog.SetOnSelectListener(new frmFaturaCli1_dlgLotes.onSelectListener() {

						@Override
						public void onSelect(String lote, String datafabrico, String datavalidade, String arm, double existencia) {
							if (lote.trim().length() > 0){

								m_lote = lote;
								m_datafabrico = datafabrico;
								m_datavalidade = datavalidade;

								//mostra quantidade em arm/loc
								m_lblExistenciaArmLoc.setText(Funcoes.string_FDNum2(existencia, MainMod.config_ParamGeral.CasaDecQuant));


								setTvLoteRef();
								setProcessaPrecoLote();

							} else {
								Limpatudo(true);
								EnableControls(false);
								m_txtProduto.requestFocus();

							}
						}
					});
					// Choosing a lot shows its stock, rebuilds the summary and runs lot pricing. A
					// blank lot clears and disables the form.
					if (cb_ref_lot == 0) dlog.show();
					else setProcessaPrecoLote();

				}


			} else if (MainMod.config_UtilConfGeral.VerLocalizaCli == 1){
				// Seleção da localização


				frmFaturaCli1_dlgLocalizacoes dloclig = new frmFaturaCli1_dlgLocalizacoes(m_ctx);                
				// When VerLocalizaCli is 1, the user must choose a location. A blank choice clears
				// the form, and a valid one shows that location's stock before interactivity runs.
				dloclig.SetOnSelectListener(new frmFaturaCli1_dlgLocalizacoes.onSelectListener() {

					@Override
					public void onSelect(String localizacao) {
						if (localizacao.trim().length()==0){
							Limpatudo(true);
							EnableControls(false);
							m_txtProduto.requestFocus();
							return;
						}                			


						m_localizacao = localizacao;

						double exist = ExistenciaLocalizacao(localizacao);
						m_lblExistenciaArmLoc.setText(Funcoes.string_FDNum2(exist, MainMod.config_ParamGeral.CasaDecQuant));

						ProcessaInteratividade_CB();
						setTvLoteRef();
					}
				});

				// A warehouse with no location rows skips the dialog and goes straight to barcode
				// interactivity.
				if (temlocalizacoes) dloclig.show();
				else ProcessaInteratividade_CB();


			}

			else { ProcessaInteratividade_CB(); setTvLoteRef(); }



		// Dismissed here as well as in onPostExecute. Reaching this point means all synchronous
		// loading is done.
		if (m_dlg_aguarde != null) m_dlg_aguarde.e_dismiss();

		// Foco
		if (m_txtDescricaoProduto.isEnabled()) {
			// Focus goes to the first usable field in this order: description, fuel total,
			// quantity, other-unit quantity, cubicagem units.
			m_txtDescricaoProduto.requestFocus();
		} else if (m_loCombustiveis.getVisibility() == View.VISIBLE) {
			m_evalValorTotalCombustiveis.requestFocus();
		} else if (m_evalQuantidade.isEnabled()) {
			m_evalQuantidade.requestFocus();
		} else if (m_loOutrasUnidades.getVisibility() == View.VISIBLE && m_evalOutUniQuant.isEnabled()) {
			m_evalOutUniQuant.requestFocus();
		} else if (m_loCubicagem.getVisibility() == View.VISIBLE && m_evalQuantidadeCub.isEnabled()) {
			m_evalQuantidadeCub.requestFocus();
		}





		// Products whose SAFT_SerialNumber is "NoLanca" show the serial-number layout, and any
		// other value hides it, just as in edit mode.
		if (m_produto.SAFT_SerialNumber.toString().equals("NoLanca")) {
			loSerialNumber.setVisibility(View.VISIBLE);
		} else {
			loSerialNumber.setVisibility(View.GONE);
		}


		// EDI data is loaded by product code. A Para_* flag of 0 locks that field, a missing row
		// hides the section, and exceptions are swallowed so the form stays usable.
		if (m_loEDI.getVisibility() == View.VISIBLE){
			DB_Transf dbEDI = new DB_Transf(m_ctx, mVerProdutoDBName);

			dbEDI.open();
			try {


				Cursor cEDI = dbEDI.rawQuery_COLLATE("Select * from EDI_Produtos Where Produto=?", new String[]{m_produto.Codigo});                
				if (cEDI != null) {
					if (cEDI.moveToFirst()) {
						m_txtQuantidadePorEmbalagem_EDI.setText(cEDI.getString(cEDI.getColumnIndex("QuantidadePorEmbalagem")));
						if (cEDI.getInt(cEDI.getColumnIndex("Para_QuantidadePorEmbalagem")) == 0){
							m_txtQuantidadePorEmbalagem_EDI.setEnabled(false);
						}
						m_txtTipoEmbalagem_EDI.setText(cEDI.getString(cEDI.getColumnIndex("TipoEmbalagem")));
						if (cEDI.getInt(cEDI.getColumnIndex("Para_TipoEmbalagem")) == 0){
							m_txtTipoEmbalagem_EDI.setEnabled(false);
						}
						m_txtTipoDesconto_EDI.setText(cEDI.getString(cEDI.getColumnIndex("TipoDesconto")));
						if (cEDI.getInt(cEDI.getColumnIndex("Para_TipoDesconto")) == 0){
							m_txtTipoDesconto_EDI.setEnabled(false);
						}
						m_txtTipoPercentagem_EDI.setText(cEDI.getString(cEDI.getColumnIndex("TipoPercentagem")));
						if (cEDI.getInt(cEDI.getColumnIndex("Para_TipoPercentagem")) == 0){
							m_txtTipoPercentagem_EDI.setEnabled(false);
						}

					} else m_loEDI.setVisibility(View.GONE);

					cEDI.close();
				}

			} catch (Exception ex) {

			}


			dbEDI.close();
		}

	}

	// ** Processa Interatividade Código de Barras **

	private void ProcessaInteratividade_CB(){

		// With interactivity on, the barcode price, quantity and price-list key go to a dialog,
		// and the user's answers replace quantity and price.
		if (m_cb_interatividade == 1){

			// Focus moves to the totals button before the dialog opens, and e_Sel afterwards
			// returns it to the quantity.
			m_butTotais.requestFocus();
			frmFaturaCli1_dlgCB_Interatividade dcbi = new frmFaturaCli1_dlgCB_Interatividade(m_ctx, 
					m_cb_preco, 
					m_cb_quant, 
					m_cb_precario);

			dcbi.SetOnSelectListener(new frmFaturaCli1_dlgCB_Interatividade.onSelectListener() {

				@Override
				public void onSelect(double preco, double quant) {
					m_evalQuantidade.e_setValor(quant);
					
					m_evalPreco.e_setValor(preco);
					m_evalQuantidade.e_Sel();
				}
			});

			dcbi.show();
		}
		else {

			// A zero barcode quantity keeps the current quantity. Price-list key 0 always takes
			// the barcode price, even when that is 0. For example, a quantity of 3 and key 2 give
			// quantity 3 at PrecoVenda2.
			if (m_cb_quant > 0) m_evalQuantidade.e_setValor(m_cb_quant);

			if (m_cb_precario == 0) m_evalPreco.e_setValor(m_cb_preco);
			else if (m_cb_precario == 1) m_evalPreco.e_setValor(m_produto.PrecoVenda1);
			else if (m_cb_precario == 2) m_evalPreco.e_setValor(m_produto.PrecoVenda2);
			else if (m_cb_precario == 3) m_evalPreco.e_setValor(m_produto.PrecoVenda3);
			else if (m_cb_precario == 4) m_evalPreco.e_setValor(m_produto.PrecoVenda4);
			else if (m_cb_precario == 5) m_evalPreco.e_setValor(m_produto.PrecoVenda5);
			else if (m_cb_precario == 6) m_evalPreco.e_setValor(m_produto.PrecoVenda6);
			else if (m_cb_precario == 7) m_evalPreco.e_setValor(m_produto.PrecoVenda7);

			m_evalQuantidade.e_Sel();
		}
	}

	/**
	 * Checks are made in order and stop at the first failure, which shows one alert. Quantity may
	 * be negative but not 0. A negative price is reset to 0 and still refused. Passing has a side
	 * effect: a price of 0 clears all three discounts.
	 */
	private boolean ValidaGravarLinha(){

		EAlert alert = new EAlert(m_ctx);
		if (m_produto==null) {
			alert.e_ShowInfoAlert("Atenção", "Produto não selecionado.", "Ok", null);	
			return false;
		}

		if (m_evalQuantidade.e_getValor() == 0){
			alert.e_ShowInfoAlert("Atenção", "Quantidade não pode ser 0.", "Ok", null);
			return false;
		}
		// IVA, unit and seller must be chosen, because GravaLinha1 reads their codes without
		// further checks.
		if (m_ctabPesqIva._isVazio()){
			alert.e_ShowInfoAlert("Atenção", "Iva não selecionado.", "Ok", null);
			return false;	

		}
		if (m_ctabPesqUnidades._isVazio()){
			alert.e_ShowInfoAlert("Atenção", "Unidade de venda não selecionada.", "Ok", null);
			return false;
		}

		if (m_ctabPesqVendedores._isVazio()){
			alert.e_ShowInfoAlert("Atenção", "Vendedor não selecionado.", "Ok", null);
			return false;
		}

		if (m_evalPreco.e_getValor() < 0){
			alert.e_ShowInfoAlert("Atenção", "O Preço não pode ser negativo.", "Ok", null);
			m_evalPreco.e_setValor(0);
			return false;
		}

		// Validação da área das outras unidades
		if (m_loOutrasUnidades.getVisibility() == View.VISIBLE){
			// Other units are required only while their layout is visible: a nonzero quantity and
			// a chosen code.
			if (m_evalOutUniQuant.e_getValor() == 0){
				alert.e_ShowInfoAlert("Atenção", "Quantidade de outras unidades não pode ser 0.", "Ok", null);
				return false; 
			}

			if (m_ctabPesqOutrasUnidades._getConteudo().Codigo.trim().length() == 0){
				alert.e_ShowInfoAlert("Atenção", "Tem que selecionar as outras unidades.", "Ok", null);
				return false;
			}

		}

		// The applicator id is required only for plant-protection products.
		if (m_loFitoFarmaceutico.getVisibility() == View.VISIBLE){
			if (m_txtIdentificaAplicador.getText().toString().trim().length() == 0){
				alert.e_ShowInfoAlert("Atenção", "Tem que preencher a identificação do aplicador.", "Ok", null);
				return false;
			}
		}


		// Devoluções: a chave do documento de devolução é obrigatória

		if (m_tipomov.TipoMovClassifica.equals("NC") || m_tipomov.TipoMovClassifica.equals("DA") ||  
				m_tipomov.TipoMovClassifica.equals("TD") ||  m_tipomov.TipoMovClassifica.equals("CC")){

			// For the four return classifications, number, year and type are each required,
			// checked in that order.
			if (m_txtNumeroDev.getText().toString().trim().length() == 0){
				alert.e_ShowInfoAlert("Atenção", "Tem que preencher o número da devolução.", "Ok", null);
				return false;                	
			}

			if (m_txtAnoDev.getText().toString().trim().length() == 0){
				alert.e_ShowInfoAlert("Atenção", "Tem que preencher o ano da devolução.", "Ok", null);
				return false;    
			}

			if (m_txtTipoDev.getText().toString().trim().length() == 0){
				alert.e_ShowInfoAlert("Atenção", "Tem que preencher o tipo da devolução.", "Ok", null);
				return false;    
			}


		}

		// anula os descontos se o preço for 0
		if (m_evalPreco.e_getValor() == 0){
			m_evalDesc1.e_setValor(0);
			m_evalDesc2.e_setValor(0);
			m_evalDesc3.e_setValor(0);
		}

		return true;	
	}

	// Função que calcula o valor agravado
	private double TaxaAgravamento(double preco_valor){
		// A rate of 0 or less leaves the price as it is, but it is still rounded to CasaDecPreco.
		// For example, 12.345 at 10% is 13.5795, which becomes 13.58 with two decimals.
		double ret = preco_valor;
		if (m_cliente.TaxaAgravamento > 0) ret = preco_valor * (m_cliente.TaxaAgravamento / 100 + 1);

		ret = Funcoes.double_Arredonda(ret, MainMod.config_ParamGeral.CasaDecPreco);

		return ret;
	}

	// Cubicagem 

	private double CalculaAreas(){

		// All values use EBigDecimal at scale 10. The area is length × width, replaced by length ×
		// width × height when height is nonzero, then scaled by the factor and the unit count, and
		// multiplied by pallets × pieces when that is positive. The sign is dropped at the end.
		EBigDecimal quantidadeFinal = new EBigDecimal(0.0F, 10);

		EBigDecimal altura_editor = new EBigDecimal(m_evalAltura.e_getValor(), 10);
		EBigDecimal largura_editor = new EBigDecimal(m_evalLargura.e_getValor(), 10);
		EBigDecimal comprimento_editor = new EBigDecimal(m_evalComprimento.e_getValor(), 10);

		EBigDecimal paletes_editor = new EBigDecimal(m_evalPaletes.e_getValor(), 10);
		EBigDecimal pecas_editor = new EBigDecimal(m_evalPecas.e_getValor(), 10);

		EBigDecimal qtd_cub = new EBigDecimal(m_evalQuantidadeCub.e_getValor(), 10);
		EBigDecimal factor = new EBigDecimal(evalFactor.e_getValor(), 10);


		// Because height defaults to 1, the volume branch below normally replaces this area. A
		// zero length or width then gives 0.
		if (comprimento_editor.difZero() && largura_editor.difZero()) {

			quantidadeFinal = comprimento_editor.multiply(largura_editor);
			quantidadeFinal.Arredonda(4);
		}

		if (altura_editor.difZero()) {

			quantidadeFinal = (comprimento_editor.multiply(largura_editor)).multiply(altura_editor);
		}

		// A positive factor multiplies and a negative one divides. For example, an area of 12 with
		// factor -2 gives -6, which Math.abs turns into 6. A factor of 0 changes nothing.
		if (factor.maiorZero()) quantidadeFinal = quantidadeFinal.multiply(factor);

		// Divisão pelo factor
		if (factor.menorZero()) quantidadeFinal = quantidadeFinal.divide(factor);

		// Worked case: 2 × 3 × 1 = 6, times 2 units is 12, times 1 pallet × 1 piece is 12.
		quantidadeFinal = quantidadeFinal.multiply(qtd_cub);

		// Paletes x peças
		EBigDecimal quantidadeFinal3 = paletes_editor.multiply(pecas_editor);
		quantidadeFinal3.Arredonda(4);

		// A product of pallets and pieces of 0 or less leaves the quantity unchanged rather than
		// zeroing it.
		if (quantidadeFinal3.maiorZero()) quantidadeFinal = quantidadeFinal.multiply(quantidadeFinal3); 

		return Math.abs(quantidadeFinal.CurrentValue().doubleValue());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{           

		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful scanner result is handled. The barcode replaces the code and runs the
		// normal lookup. Any exception, such as missing extras, is logged under "Scan".
		if ( resultCode == Activity.RESULT_OK ) { 

			try {

				if (requestCode == MainMod.FRMSCANNER_0) {
					String contents = data.getExtras().getString("barcode");
					m_txtProduto.setText(contents);

					m_txtProduto.requestFocus();
					m_butVerProduto.performClick();

				}


			} catch (Exception e) {
				Log.e("Scan", e.getMessage(), e);
			}

		}

	}

	/**
	 * Runs the local checks, then sends the line to the server validation. The price sent is
	 * without IVA when the rate is included: 12.30 at 23% becomes 10.00. The save later sends the
	 * screen price with the Incluido flag instead.
	 */
	private void Valida00(){
		if (!ValidaGravarLinha()) return;

		// The return number is normalised through string_Zerar with width 8 before validation and
		// save, and the field shows the normalised text.
		m_txtNumeroDev.setText(Funcoes.string_Zerar(m_txtNumeroDev.getText().toString().trim(), 8));

		double preco_sem_iva = m_evalPreco.e_getValor();
		double ivaprocent = m_ctabPesqIva._getConteudo().Taxa;
		if (m_ctabPesqIva._getConteudo().Incluido == 1) preco_sem_iva = Funcoes.double_Arredonda(preco_sem_iva / (1 + (ivaprocent/100)), MainMod.config_ParamGeral.CasaDecPreco);

		Valida_Gravar(m_tipomov.Codigo, m_armazem, m_cliente.Codigo, 
				m_sdata, 
				m_produto.Codigo, 
				m_evalQuantidade.e_getValor(), 
				m_txtTipoDev.getText().toString(),
				m_txtNumeroDev.getText().toString(),
				m_txtAnoDev.getText().toString(),
				preco_sem_iva, 
				m_evalDesc1.e_getValor(), 
				m_evalDesc2.e_getValor(), 
				m_evalDesc3.e_getValor(), 
				m_lote, 
				m_ctabPesqUnidades._getConteudo().Codigo);
	}

	/**
	 * The semicolon list names the server checks to run. Only a passing validation continues.
	 * Diversos products first ask for purchase and cost prices, with the loaded line's values as
	 * defaults.
	 */
	private void Valida_Gravar(String tipomovimento, String codigoalm, String codigocliente,
			String data, String codproduto, double quantidadenormal,
			String chavedevolucao_tipo, String chavedevolucao_numero, String chavedevolucao_ano,
			double precoaplicado, double desconto1, double desconto2, double desconto3,
			String lote, String unidades)
	{


		ServiceValidacoes sv = new ServiceValidacoes(m_ctx);
		sv.setOnValidouListener(new ServiceValidacoes.onValidouListener() {					
			
			@Override
			public void onValidou(String msg, boolean ret) {

				if (!ret) return;

				if (m_produto.Diversos == 1){
					frmFaturaCli1_dlgPmcDiv_OutUni fcde = new frmFaturaCli1_dlgPmcDiv_OutUni(m_ctx, Altera_UPCusto, Altera_UPCompra);
					fcde.SetOnSelectListener(new frmFaturaCli1_dlgPmcDiv_OutUni.onSelectListener(){

						@Override
						public void onSelect(boolean cancelado, double preco_compra, double preco_custo) {
							// Cancelling the cost dialog still saves, using the stored purchase
							// and cost prices. prod_div is 1 on both paths.
							if (!cancelado) GravaLinha0(1, preco_compra, preco_custo);
							else GravaLinha0(1, Altera_UPCompra, Altera_UPCusto);
						}
					});

					fcde.show();

				} else GravaLinha0(0, 0, 0);



			}
		});
		sv.Valida("Faturação", tipomovimento, "", codigoalm, codigocliente, data, 0, chavedevolucao_tipo, chavedevolucao_numero, chavedevolucao_ano, codproduto, quantidadenormal, precoaplicado, desconto1, desconto2, desconto3, lote, unidades, "", "", "chavedevolucao;preco_inf_pmc;controlaunidades;verificaprecos;lotesexpirados;desconto_max_linhapro;", 0, m_promocaodescontovalor, "", "", "", "", "", "", "", "", "", 0, "", "", "", "", "", "", "", "", "");

	}

	private void GravaLinha0(final int prod_div, final double precocompra, final double precocusto){
		// With cubicagem visible, the area is recalculated and rounded to CasaDecQuant, whatever
		// the quantity field shows. The current description text replaces the product description
		// before saving.
		m_butLancar.requestFocus();

		// Com cubicagem a quantidade é a área calculada
		final double quantidade = m_loCubicagem.getVisibility() == View.VISIBLE
				? Funcoes.double_Arredonda(CalculaAreas(), MainMod.config_ParamGeral.CasaDecQuant)
				: m_evalQuantidade.e_getValor();

		m_produto.Descricao = m_txtDescricaoProduto.getText().toString();

		// Composição
		if (m_temComposicao){
			// Products with a composition need the composition dialog. Only a confirmed dialog
			// saves, and its list is serialised with CComposicao_2_StringLista.
			frmFaturaCli1_dlgComposicao dcomp = new frmFaturaCli1_dlgComposicao(m_ctx, quantidade, m_produto);
			dcomp.setOnDialogResultListener(new frmFaturaCli1_dlgComposicao.OnDialogComposicaoResultListener() {

				@Override
				public void OnDialogComposicao(boolean function, CComposicao composicao, double quant) {
					if (function) {
						String listacomposicao = Funcoes.CComposicao_2_StringLista(composicao);
						GravaLinha1(prod_div, precocompra, precocusto, quantidade, listacomposicao);
					}
				}
			});
			dcomp.show();
			return;
		}

		GravaLinha1(prod_div, precocompra, precocusto, quantidade, "");
	}

	/**
	 * Mark values are -1 while the mark layout or checkbox is hidden, and otherwise 1 for checked
	 * and 0 for unchecked. The conversion quantity is the measure factor only with cubicagem
	 * visible, else 1.
	 */
	private void GravaLinha1(int prod_div, double precocompra, double precocusto, double quantidade, String listacomposicao){
		double preco = m_evalPreco.e_getValor();

		// -1 quando a marca não está visível
		int marcapreco = (m_llPermiteDefPrecoDescCliPro.getVisibility() != View.VISIBLE || m_chkMarcaPreco.getVisibility() != View.VISIBLE) ? -1 : (m_chkMarcaPreco.isChecked() ? 1 : 0);
		int marcadesconto = (m_llPermiteDefPrecoDescCliPro.getVisibility() != View.VISIBLE || m_chkMarcaDesconto.getVisibility() != View.VISIBLE) ? -1 : (m_chkMarcaDesconto.isChecked() ? 1 : 0);

		double quantconvert = m_loCubicagem.getVisibility() != View.VISIBLE ? 1 : evalFactor.e_getValor();
		int edi = m_loEDI.getVisibility() == View.VISIBLE ? m_ordemEDI : 0;

		// prod_div is passed both as the diversos flag and as the flag that updates costs. The IRS
		// rate is fixed at 0 and the UDI is empty.
		GravaLinha gl = new GravaLinha(m_ctx, m_produto, m_tipomov.Codigo, m_cliente.Codigo, m_armazem, m_numregisto, quantidade,
				m_evalDesc1.e_getValor(), m_evalDesc2.e_getValor(), m_evalDesc3.e_getValor(),
				m_evalComprimento.e_getValor(), m_evalLargura.e_getValor(), m_evalAltura.e_getValor(),
				m_evalQuantidadeCub.e_getValor(), quantconvert, m_txtObsLinha.getText().toString(), m_localizacao, m_lote,
				m_datavalidade, m_datafabrico, m_estacao, m_sexo, m_referencia, m_modelo, m_cor, m_tamanho,
				m_comprimento, m_fornece, MainMod.config_Utilizador, m_ctabPesqVendedores._getConteudo().Codigo,
				m_ctabPesqIva._getConteudo().Codigo, m_ctabPesqIva._getConteudo().Taxa,
				m_ctabPesqIva._getConteudo().Incluido, m_ctabPesqUnidades._getConteudo().Codigo,
				Funcoes.int_dr(m_produto.Servico), prod_div, m_cliente.ClienteIRS, 0,
				m_ctabPesqOutrasUnidades._getConteudo().Codigo, m_evalOutUniQuant.e_getValor(), m_promocaodescontovalor,
				preco, precocusto, precocompra, prod_div, m_conteudocodigobarras, txtSAFT_SerialNumber.getText().toString(), "",
				m_evalPaletes.e_getValor(), m_evalPecas.e_getValor(), m_txtTipoDev.getText().toString(),
				m_txtNumeroDev.getText().toString(), m_txtAnoDev.getText().toString(), marcapreco, marcadesconto, m_act_precos_lote, listacomposicao,
				m_txtIdentificaAplicador.getText().toString(), m_eselPrecos.e_getChave(),
				txtMedidas.getText().toString(), evalFactor.e_getValor(), txtSAFT_Reason.getText().toString(), edi,
				m_txtQuantidadePorEmbalagem_EDI.getText().toString(), m_txtTipoEmbalagem_EDI.getText().toString(),
				m_txtTipoDesconto_EDI.getText().toString(), m_txtTipoPercentagem_EDI.getText().toString());
		gl.execute();
	}

	/**
	 * Holds a snapshot of every value to send, taken when the task is built, so edits made while
	 * it runs do not change the saved line.
	 */
	private class GravaLinha extends EAsyncTask<Void, Void, RetDiversos> {

		TBL_Produtos mproduto;

		String 
		mTipoMov,
		mCliente,
		mArmazem,
		mlote="", mDescricaoProduto="", 
		mObsLin, mLocalizacao, mLote, mLoteDataValidade, mLoteDataFabrico, mEstacao, mSexo,
		mReferencia, mModelo, mCor, mTamanho, mComprimento, mFornecedor, 
		mUtilizador, mVendedor, 
		mIvaTabVenda, mUnidadeVenda, mOutUniCod, 
		mPromocaoPrecoValor,
		mSAFT_SerialNumber, mUDI,
		mTipoDev, mNumeroDev, mAnoDev,
		m_listaccomposicao, m_FitoFarmaceutico_Aplicador;

		int mNumRegisto, 
		mIvaIncluido, mProdutoServicos, mProdutoDiversos, 
		mClienteIRS,	mActualizaCustosPDiversos, mMarcaPreco,
		mMarcaDesconto, mact_precos_lote, m_edi;

		double
		mQuantidade, 
		mD1, 
		mD2, 
		mD3,
		mcub1,
		mcub2,
		mcub3,
		mquantcub,
		mquantconvert,
		mIvaTaxaVenda, mClienteIRSTaxa, mOutUniQuant, 
		mPreco, mPCusto, mPCompra,
		mPaletes, mPecas;

		ConteudoCodBarras mConteudoCodigoBarras;

		String m_precario, m_medida;

		double m_factor;

		private String mSaftReason;

		String m_edi_quantidadeporembalagem, m_edi_tipoembalagem, m_edi_tipodesconto, m_edi_tipopercentagem;


		Context mctx;

		public GravaLinha(Context ctx, TBL_Produtos produto, String tipomov, String cliente,
				String armazem, int numregisto, double quantidade, double d1, double d2, 
				double d3, double cub1, double cub2, double cub3,
				double quantcub, double quantconvert, String obslin, String localizacao, String lote, 
				String loteDataValidade, String loteDataFabrico, String estacao, String sexo, 
				String referencia, String modelo, String cor, String tamanho, 
				String comprimento, String fornecedor, String utilizador, 
				String vendedor, String ivatabvenda, double ivataxavenda, 
				int ivaincluido, String unidadevenda, int produtoservicos, int produtodiversos,
				int clienteIRS, double clienteIRSTaxa, String outunicod, double outuniquant, 
				String promocaoprecovalor, double preco, double custo, double pcompra,
				int actualizacustospdiversos, ConteudoCodBarras conteudocodigodebarras,
				String SAFT_SerialNumber, String UDI, double paletes, double pecas, 
				String TipoDev, String NumeroDev, String AnoDev, 
				int mmarcapreco, int mmarcadesconto, int act_precos_lote, String listaccomposicao, String fitofarmaceutico_aplicador,
				String precario, String medida, double factor, String saftReason, int edi,
				String edi_quantidadeporembalagem, String edi_tipoembalagem, String edi_tipodesconto, String edi_tipopercentagem) {
			mctx = ctx;
			mproduto = produto;
			mTipoMov = tipomov;
			mCliente = cliente;
			mArmazem = armazem;
			mNumRegisto = numregisto;
			mQuantidade = quantidade;
			mD1 = d1;
			mD2 = d2;
			mD3 = d3;
			mcub1 = cub1;
			mcub2 = cub2;
			mcub3 = cub3;
			mquantcub = quantcub;
			mquantconvert = quantconvert;
			mObsLin = obslin;
			mLocalizacao = localizacao;
			mLote = lote;
			mLoteDataValidade = loteDataValidade;
			mLoteDataFabrico = loteDataFabrico;
			mEstacao = estacao;
			mSexo = sexo;
			mReferencia = referencia;
			mModelo = modelo;
			mCor = cor;
			mTamanho = tamanho;
			mComprimento = comprimento;
			mFornecedor = fornecedor;
			mUtilizador = utilizador;
			mVendedor = vendedor;
			mIvaTabVenda = ivatabvenda;
			mIvaTaxaVenda = ivataxavenda;
			mIvaIncluido = ivaincluido;
			mUnidadeVenda = unidadevenda;
			mProdutoServicos = produtoservicos;
			mProdutoDiversos = produtodiversos;
			mClienteIRS = clienteIRS;
			mClienteIRSTaxa = clienteIRSTaxa;
			mOutUniCod = outunicod;
			mOutUniQuant = outuniquant;
			mPromocaoPrecoValor = promocaoprecovalor;
			mPreco = preco;
			mPCusto = custo;
			mPCompra = pcompra;
			mActualizaCustosPDiversos = actualizacustospdiversos;
			mConteudoCodigoBarras = conteudocodigodebarras;
			mSAFT_SerialNumber = SAFT_SerialNumber;
			mUDI = UDI;

			mPaletes = paletes;
			mPecas = pecas;

			mTipoDev = TipoDev;
			mNumeroDev = NumeroDev;
			mAnoDev = AnoDev;

			mMarcaPreco = mmarcapreco;
			mMarcaDesconto = mmarcadesconto;
			mact_precos_lote = act_precos_lote;
			m_listaccomposicao = listaccomposicao;
			m_FitoFarmaceutico_Aplicador = fitofarmaceutico_aplicador;


			m_precario = precario;
			m_medida = medida;
			m_factor = factor;

			mSaftReason = saftReason;

			m_edi = edi;
			m_edi_quantidadeporembalagem = edi_quantidadeporembalagem;
			m_edi_tipoembalagem = edi_tipoembalagem;
			m_edi_tipodesconto = edi_tipodesconto;
			m_edi_tipopercentagem = edi_tipopercentagem;
			  

		}

		/**
		 * Uses the shared m_dlg_aguarde field, which onPostExecute dismisses.
		 */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			m_dlg_aguarde = EProgressDialog.e_CreateProgressDialog(mctx, false, "Gravando produto", "Aguarde por favor...");

		}

		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos ret = new RetDiversos();
			ServiceConnect sc =  new ServiceConnect(frmFaturaCli1_Ins.this, m_ctx, MainMod.WS_Service_ServerAddress);
	        // The local ret is not used; the server reply is returned directly.
	        return  sc.WeFatLine_FaturaCli1_Ins_GravaLinha(
	        		mproduto, mTipoMov, mCliente, mArmazem, mNumRegisto,
	        		mQuantidade, mD1, mD2, mD3, mcub1, mcub2, mcub3, mquantcub,
	        		mquantconvert, mObsLin, mLocalizacao,
	        		mLote, mLoteDataValidade, mLoteDataFabrico, mEstacao,
	        		mSexo, mReferencia, mModelo, mCor, mTamanho, mComprimento,
	        		mFornecedor, mUtilizador, mVendedor, mIvaTabVenda,
	        		mIvaTaxaVenda, mIvaIncluido, mUnidadeVenda, mProdutoServicos,
	        		mProdutoDiversos, mClienteIRS, mClienteIRSTaxa, mOutUniCod,
	        		mOutUniQuant, mPromocaoPrecoValor, mPreco, mPCusto, mPCompra,
	        		mActualizaCustosPDiversos, mConteudoCodigoBarras, mSAFT_SerialNumber,
	        		mUDI, mPaletes, mPecas, mTipoDev, mNumeroDev, mAnoDev, mMarcaPreco,
	        		mMarcaDesconto, mact_precos_lote, m_listaccomposicao, m_FitoFarmaceutico_Aplicador, m_precario, m_medida, m_factor, mSaftReason,
					m_edi, m_edi_quantidadeporembalagem, m_edi_tipoembalagem, m_edi_tipodesconto, m_edi_tipopercentagem);
	                
		}

		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			if (m_dlg_aguarde != null) m_dlg_aguarde.e_dismiss();
			
			// On success the measure is remembered for Limpatudo. A new line ("N") clears the form
			// for the next entry, and any other mode returns RESULT_OK and finishes. Failures show
			// retMsg after its first four characters.
			if (result.boolResult){


				// Guarda a última medida usada
				if (txtMedidas.getText().toString().trim().length() > 0) SaveSettings.setStringSetting(m_ctx, "Medidas" + MainMod.WS_Service_SQLDataBase, txtMedidas.getText().toString());

				if (m_modo.equals("N")) {
					
					Limpatudo(true);
					EnableControls(false);
					
					m_txtProduto.requestFocus();
				} else {
					
					setResult(Activity.RESULT_OK);
					frmFaturaCli1_Ins.this.finish();
				}

			} else {
				EAlert alert = new EAlert(m_ctx);
				if (result.retMsg.length() > 4) alert.e_ShowInfoAlert("Atenção", result.retMsg.substring(4), "Ok", null);
			}
		}

	}

	/**
	 * Runs the server's WeFatLine_DocAberto_RepoeQuant call for this movement type and customer,
	 * then always finishes with RESULT_CANCELED.
	 */
	private class RepoeQuant extends EAsyncTask<Void, Void, RetDiversos> {
		private boolean mForceLoadDocAberto;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Showing the indicator makes the back and Voltar handlers ignore repeat requests
			// while the call runs.
			pgLoading.setVisibility(View.VISIBLE);
			

		}

		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos ret = new RetDiversos();
			ret.boolResult = true;
			ret.strResult = "";
			
			ServiceConnect sc =  new ServiceConnect((Activity) m_ctx, m_ctx, MainMod.WS_Service_ServerAddress);
			try {
				// A thrown exception is turned into a success result with an empty message, so
				// onPostExecute runs normally either way.
				return sc.WeFatLine_DocAberto_RepoeQuant(m_tipomov.Codigo, m_cliente.Codigo);
				
			} catch (Exception e) {
				mForceLoadDocAberto = true;
				return ret;
			}
		}

		@Override
		protected void onPostExecute(RetDiversos result) {

			super.onPostExecute(result);
			pgLoading.setVisibility(View.GONE);

			// The result is not examined, so the activity closes even when the server call fails.
			setResult(Activity.RESULT_CANCELED);
			frmFaturaCli1_Ins.this.finish();

		}
	}
}
