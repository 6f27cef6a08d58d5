/*
 * Lets the user pick a product from a grid or a search dialog, builds a document line for it and
 * shows the saved line in a panel (loProdSel) with quantity, price and value. onCreate starts
 * LoadPatamares, which reads product groups from a local database and turns them into radio
 * buttons. Checking a group, or one of its sub-levels, runs LoadProdutos, which fills the grid
 * from the server. A product click runs SelProduto, which loads the product's data into mProduto
 * and mValoresLinhaEdit. PreparaLoSelProduto then passes through the lot or reference dialogs and
 * checkShowDialog, and ends in the edit dialog or in validation and saving. The pgLoading
 * visibility is shared by every step as a busy flag that blocks grid, photo, plus, minus and
 * delete clicks while it is VISIBLE.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects the extras written by getBaseIntent. The client, movement type, warehouse and date it
 * receives are passed unchanged to every server call and dialog below.
 */
public class frmFtTouch_SelProd extends EActivity {
	
	
	// Ecrã de seleção de produto para o MOBILE
	

	private EBotao butPesqProd;
	
	/**
	 * Filled by LoadProdutos. Each button carries a product code that starts SelProduto when
	 * clicked.
	 */
	private EGridBotoes gridProdutos;
	/**
	 * Both groups are emptied and refilled with buttons built in LoadPatamares.onPostExecute. Each
	 * button's tag holds its Patamar node, and the listeners read the selected codes from that
	 * tag.
	 */
	private RadioGroup radPatamar;
	private RadioGroup radSubPatamar;
	/**
	 * ScrollPatamar and ScrollSubPatamar scroll these so the restored selection is in view.
	 */
	private HorizontalScrollView hsPatamar;
	private HorizontalScrollView hsSubPatamar;
  
    /**
     * Hidden at start. It is shown by setValoresLoProdSel and hidden again on a failed selection,
     * a cancelled dialog, a failed validation, a delete, or a product reload.
     */
    private RelativeLayout loProdSel; 
    private EPicBotao butProdSel; 
    private ETextView tvProdSelDescricao;
	private ETextView tvProdSelQuant;
	private ETextView tvProdSelPreco;
	private ETextView tvProdSelValLinha;
	private ETextView tvProdSelObsLinha;
	/**
	 * The plus, minus and delete buttons all act on mLastLinha, the last line returned by a save
	 * or an edit.
	 */
	EPicBotao butMais;
	EPicBotao butDel;
	EPicBotao butMenos;
	
	/**
	 * Used as a busy flag. Click handlers test only for VISIBLE, so both INVISIBLE (from
	 * setProgressBar(false)) and GONE count as idle.
	 */
	ProgressBar pgLoading;
	
	private Context mctx;
	/**
	 * Local database file that the server fills for one product. SelProduto reads it, and it is
	 * passed to the dialogs and discount helpers as well.
	 */
	private String mLocalVerProdutoDBName = "VerProduto.db3";
	/**
	 * Source of the ProdutosPatamar table read by LoadPatamares. It stays empty when the extra is
	 * absent.
	 */
	private String mLocalDBName = "";
	
	public TBL_Clientes mCliente;
	public TBL_TabTipoMov mTipoMov;
	private String m_armazem="";
	private String m_data="";
	
	/**
	 * The field names come from the last ProdutosPatamar row read. The selected codes come from
	 * the checked buttons. All four are sent by LoadProdutos to the server. mCampoSubPatamarSel is
	 * null until a sub-level is checked, and it is set to an empty string for groups without
	 * sub-levels.
	 */
	private String mCampoPatamar = "";
	private String mCampoPatamarSel = "";
	private String mCampoSubPatamar = "";
	private String mCampoSubPatamarSel;
	
	/**
	 * Filled by the product-list service and read from the ProdutosSel table to build the grid.
	 */
	private String mLocalProdutosDbName = "FtTouch_Produtos.db3";
	/**
	 * Loaded by SelProduto from the VerProduto database. It is set to null when a selection fails.
	 */
	public TBL_Produtos mProduto;
	private EProgressDialog mPgDialog;
	
	/**
	 * Editable values of the line being built. SelProduto replaces this object on each selection,
	 * the dialogs fill it further, and callbacks from the edit dialog replace it with the dialog's
	 * copy.
	 */
	private FtTouch_DadosLinhaEdit mValoresLinhaEdit;
	/**
	 * Null until a line is saved or edited, and reset to null on a product reload or after a
	 * compound product is saved.
	 */
	private FtTouch_DocLinha mLastLinha;
	
	/**
	 * True once any ProdutosPatamar row has a non-blank SubPatamar. When false, the sub-level
	 * group is hidden and never filled.
	 */
	private boolean mTemSubPatamares = false;
	
	/**
	 * Writes the keys that onCreate looks for. The client and movement type are read back there
	 * with getSerializable, so those objects travel serialized inside the intent.
	 */
	public static Intent getBaseIntent(Context ctx, TBL_Clientes cliente, TBL_TabTipoMov tipomov, String armazem, String data, String localdbname) {
		Intent i = new Intent(ctx, frmFtTouch_SelProd.class);
		i.putExtra("cliente", cliente);
		i.putExtra("tipomov", tipomov);
		i.putExtra("localdbname", localdbname);
		i.putExtra("armazem", armazem);
		i.putExtra("data", data);
		return i;
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmfttouch_selprod);
		
		MainMod.Aplica_Gradientes_Activity(this, R.id.base_lo, true);
		MainMod.Aplica_Gradientes_Activity(this, R.id.loProdSel, true);
		
		mctx = this;
		
		// Each extra is optional. A missing key leaves the field's default: an empty string, or a
		// null client or movement type.
		Bundle extras = getIntent().getExtras();

		if (extras.containsKey("cliente"))
			mCliente = (TBL_Clientes) extras.getSerializable("cliente");
		if (extras.containsKey("tipomov"))
			mTipoMov = (TBL_TabTipoMov) extras.getSerializable("tipomov");
		if (extras.containsKey("armazem"))
			m_armazem = extras.getString("armazem");
		if (extras.containsKey("data"))
			m_data = extras.getString("data");
		if (extras.containsKey("localdbname"))
			mLocalDBName = extras.getString("localdbname");
		
		// The search dialog is set up with the three-level search flag when
		// MainMod.PesqProTresNiveis equals 1. Unlike grid clicks, this path does not check
		// pgLoading.
		butPesqProd = (EBotao) findViewById(R.id.butPesqProd);
		butPesqProd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CTabPesqProdutosNew ctppn = new CTabPesqProdutosNew(mctx);
				
				ctppn._Init(mctx, true, false, MainMod.PesqProTresNiveis==1);
				
				ctppn.setOnClicouListener(new CTabPesqProdutosNew.onClicouListener() {

					@Override
					public void onClicou(TBL_Produtos produto) {
						// A blank code is ignored. Otherwise mLastNumRegisto is cleared so the new
						// selection does not carry the record number of the previously saved line.
						if (produto.Codigo.trim().length()>0) {
							mLastNumRegisto = 0;
							new SelProduto().execute(produto.Codigo);	
						}

					}
				});
				
				ctppn._ShowPesquisa();
				
				
			}
		});
		
		radPatamar = (RadioGroup) findViewById(R.id.radPatamar);
		radSubPatamar = (RadioGroup) findViewById(R.id.radSubPatamar);
		hsPatamar = (HorizontalScrollView) findViewById(R.id.hsPatamar);
		hsSubPatamar = (HorizontalScrollView) findViewById(R.id.hsSubpatamar);
		
		gridProdutos = (EGridBotoes) findViewById(R.id.gridProdutos);
		gridProdutos.setLayoutType(EGridBotoes.EGridBotoes_FullImg_1TxBelow_1TxAbove);
		gridProdutos.E_setOnClickListener(new EGridBotoes.onItemClickListener() {
			
			@Override
			public void onItemClick(int position, String Code, String Description, String imgName) {
				// Clicou em 1 registo da EGridBotoes
				
				mLastNumRegisto = 0;
				
				if (pgLoading.getVisibility()==View.VISIBLE) {
					return;
				}
				
				new SelProduto().execute(Code);
				
				
			}
		});
		
		loProdSel = (RelativeLayout) findViewById(R.id.loProdSel);
		loProdSel.setVisibility(View.GONE);
		
		// Reopens the edit dialog for the current product with the values left by the last
		// selection or edit. The static E_IsShown flag prevents a second dialog on top of an open
		// one.
		butProdSel = (EPicBotao)findViewById(R.id.butEditProduto);
		butProdSel.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Clicou na foto
				if (pgLoading.getVisibility()==View.VISIBLE) {
					return;
				}
				
				if (frmFtTouch_DlgEditProduto.E_IsShown) {
					return;
				}
				
				frmFtTouch_DlgEditProduto dialogo = new frmFtTouch_DlgEditProduto(mctx, mCliente, mTipoMov, mProduto, mValoresLinhaEdit, m_armazem, m_data, mLastNumRegisto, mLocalVerProdutoDBName);
				dialogo.setOnLancouListener(new frmFtTouch_DlgEditProduto.onLancouListener() {
					
					@Override
					public void onLancou(FtTouch_DocLinha linha, FtTouch_DadosLinhaEdit dadoslinha, List<Totalizadores> totais, boolean EnviaGravaLinha) {
						
						// A null line leaves the panel and the stored line unchanged.
						pgLoading.setVisibility(View.GONE);
						
						if (linha==null) {
							return;
						}
						
						// The line, its edit values and its record number are stored first. The
						// photo, plus, minus and delete buttons then act on this line.
						mLastLinha = linha;
						
						mValoresLinhaEdit = dadoslinha;
						mLastNumRegisto = linha.NumRegisto;
						setValoresLoProdSel();
						
						// setValoresLoProdSel does not write the value field, so the line total is
						// written here with CasaDec decimal places.
						tvProdSelValLinha.setText(Funcoes.string_FDNum(mLastLinha.getTotalLinha(), MainMod.config_ParamGeral.CasaDec));
						
						
					}
				});
				dialogo.show();
				
				// Para editar informação de registo
				
			}
		});
		tvProdSelDescricao = (ETextView) findViewById(R.id.tvProdDesc);
		tvProdSelQuant = (ETextView) findViewById(R.id.tvQuant);
		tvProdSelPreco = (ETextView) findViewById(R.id.tvPrecoAplic);
		tvProdSelValLinha = (ETextView) findViewById(R.id.tvValLinha);
		tvProdSelObsLinha = (ETextView) findViewById(R.id.tvObsLinha);
		
		butMais = (EPicBotao) findViewById(R.id.butMais);
		butMais.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				setIncrementaQuant(mLastLinha, 1);
				
			}
		});
		butDel = (EPicBotao) findViewById(R.id.butDel);
		butDel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Deletion needs a saved line and an idle screen. FtTouch_EliminaLinha
						// receives pgLoading, and its completion only hides the panel.
						if (mLastLinha==null) {
							return;
						}
						
						if (pgLoading.getVisibility()==View.VISIBLE) {
							return;
						}
						
						FtTouch_EliminaLinha eliminalinha = new FtTouch_EliminaLinha(mctx, mTipoMov, mCliente, mLastLinha, pgLoading);
						eliminalinha.setOnTerminouListener(new EAsyncTask.onTerminouListener() {
							
							@Override
							public void onTerminou() {
								loProdSel.setVisibility(View.GONE);
								
								
							}
						});
						eliminalinha.execute();
					}
				});
		butMenos = (EPicBotao) findViewById(R.id.butMenos);
		butMenos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setIncrementaQuant(mLastLinha, -1);
				
			}
		});
		
		// Looked up after the listeners are attached. This works because those listeners only read
		// pgLoading when clicked, which happens after onCreate has finished.
		pgLoading = (ProgressBar) findViewById(R.id.pgLoading);
		
		
		
		// Starts the chain: loading the groups checks a group button, which in turn loads the
		// products.
		new LoadPatamares().execute();
	
		
	}

	/**
	 * Adds quant, either 1 or -1, to the given line through FtTouch_IncrementaQuant. Nothing
	 * happens while pgLoading is VISIBLE.
	 */
	private void setIncrementaQuant(FtTouch_DocLinha linha, int quant) {
		

		if (pgLoading.getVisibility()==View.VISIBLE) {
			return;
		}
		

		FtTouch_IncrementaQuant incrementaQuant = new FtTouch_IncrementaQuant(mctx, mTipoMov, mCliente, quant, linha, pgLoading);
		incrementaQuant.setOnIncrementaQuantResultListener(new FtTouch_IncrementaQuant.onIncrementaQuantResultListener() {
			
			@Override
			public void OnIncrementaQuant(RetDiversos result, List<FtTouch_DocLinha> linhas, List<Totalizadores> Totais) {
				// On success the panel shows the first returned line's quantity (with CasaDecQuant
				// digits) and total (with CasaDec digits). mValoresLinhaEdit.Quant is synced so a
				// later edit dialog starts from the new quantity.
				if (result.boolResult) {
					

					tvProdSelQuant.setText(Funcoes.string_FDNum(linhas.get(0).QuantNormal, MainMod.config_ParamGeral.CasaDecQuant));
					tvProdSelValLinha.setText(Funcoes.string_FDNum(linhas.get(0).getTotalLinha(), MainMod.config_ParamGeral.CasaDec));
					mValoresLinhaEdit.Quant = linhas.get(0).QuantNormal;
				}
				else {
						// On failure pgLoading is hidden only when the alert's button is pressed,
						// so the screen stays blocked until then.
						EAlert alert = new EAlert(mctx);
						alert.setCancelable(false);
						alert.setOnClicouListener(new EAlert.onClicouListener() {
							
							@Override
							public void Clicou(Context ctx1, int Button, String TagString,
									String Description, String ObservEntregas, Object Objecto) {
								
								pgLoading.setVisibility(View.GONE);
								
							}
						});
						
						// The message shown starts at the fifth character of strResult. For
						// example, a strResult of "ERR:No stock" shows "No stock".
						alert.e_ShowInfoAlert("Atenção", result.strResult.substring(4), "Ok", null);
					
				}
				
			}
		});
		incrementaQuant.execute();
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-applies MATCH_PARENT width and height to the grid's buttons whenever the
		// configuration changes.
		gridProdutos.E_SetButtonWidth_Height(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
		
	}
	
	/**
	 * Shows the panel and fills description, quantity, price and notes from mProduto and
	 * mValoresLinhaEdit, so both must already be set. The line value field is left to the caller.
	 */
	private void setValoresLoProdSel() {
		
		loProdSel.setVisibility(View.VISIBLE);
		
		tvProdSelDescricao.setText(mProduto.Descricao);
		tvProdSelQuant.setText(Funcoes.string_FDNum(mValoresLinhaEdit.Quant, MainMod.config_ParamGeral.CasaDecQuant));
		tvProdSelPreco.setText(Funcoes.string_FDNum(mValoresLinhaEdit.Preco, MainMod.config_ParamGeral.CasaDecPreco));
		tvProdSelObsLinha.setText(mValoresLinhaEdit.ObsLinha);
		
		// The image is decoded from the cache directory under the name returned by
		// GetProdutoImgFileName. A blank name falls back to the edit_64 drawable. decodeFile
		// returns null for a missing file, which leaves the button without a bitmap.
		String imgName = Funcoes.GetProdutoImgFileName(mctx, mProduto.Codigo);
		butProdSel.setPadding(20, 20, 20, 20);
		butProdSel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		if (imgName.trim().length()>0) {
			String imgpath = mctx.getCacheDir().getPath()+ "/" + imgName;
			Bitmap bmp = BitmapFactory.decodeFile(imgpath);
			butProdSel.setImageBitmap(bmp);
		}
		else {
			Bitmap bmp = BitmapFactory.decodeResource(mctx.getResources(), R.drawable.edit_64);
			butProdSel.setImageBitmap(bmp);
		}
		
		
		
	}
	
	/**
	 * Record number of the last saved line, passed to the edit dialog and to FtTouch_GravaLinha.
	 * It is 0 after a new selection, a product reload, or a compound product save.
	 */
	private int mLastNumRegisto = 0;
	
	/**
	 * Takes a product code and shows the busy bar. In the background it asks the server to fill
	 * the VerProduto database for that code, client, warehouse, movement and date, then reads the
	 * results into mValoresLinhaEdit and mProduto. The outcome decides the next step in
	 * onPostExecute.
	 */
	private class SelProduto extends EAsyncTask<String, Void, RetDiversos> {

		/**
		 * Set only after a successful server call. When true, onPostExecute shows the validation
		 * messages instead of continuing the selection.
		 */
		private boolean msgParaSair = false;
		
		@Override
		protected void onPreExecute() {
			setProgressBar(true);
			super.onPreExecute();
		}
		
		@Override
		protected RetDiversos doInBackground(String... params) {
			
			// A fresh object is created on the background thread before the request, so even a
			// failed selection discards the previous line's edit values.
			mValoresLinhaEdit = new FtTouch_DadosLinhaEdit();
			String Codigo = params[0];
			
			RetDiversos result = new RetDiversos();
			ServiceConnect Serv = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);
			DB_Transf dbt = new DB_Transf(mctx, mLocalVerProdutoDBName);
			
			try {

				result = Serv.Get_Server_VerProduto(mLocalVerProdutoDBName, Codigo, m_armazem, mCliente.Codigo, mTipoMov.Codigo, m_data, "");
				
				if (result.boolResult) {
					
					dbt.open();
					
					msgParaSair = Funcoes.verProduto_CheckMensagensParaSair(mctx);
					
					// Only the first row is read. If the table is empty, every value keeps the
					// FtTouch_DadosLinhaEdit default.
					Cursor c = dbt.rawQuery_COLLATE("Select * from VerProduto", null);
					if (c.moveToNext()) {
						mValoresLinhaEdit.OutUnicod = c.getString(c.getColumnIndex("OU_UltCod"));
						// Integer flags count as true only when they equal 1. Any other value,
						// including 2, reads as false.
						mValoresLinhaEdit.TemComposicao = c.getInt(c.getColumnIndex("Composicao"))==1;
						mValoresLinhaEdit.Diversos = c.getInt(c.getColumnIndex("Diversos"));
						
						mValoresLinhaEdit.Descricao = c.getString(c.getColumnIndex("Descricao"));
						mValoresLinhaEdit.Descricao_Enabled = c.getInt(c.getColumnIndex("lblProduto_Enabled"))==1;
						mValoresLinhaEdit.Descricao_Locked = c.getInt(c.getColumnIndex("lblProduto_Locked"))==1;
						mValoresLinhaEdit.Preco = c.getDouble(c.getColumnIndex("Preco"));
						mValoresLinhaEdit.PrecoEnabled = c.getInt(c.getColumnIndex("evalPreco_E"))==1;
						mValoresLinhaEdit.Quant = c.getDouble(c.getColumnIndex("Quantidade"));
						mValoresLinhaEdit.QuantEnabled = c.getInt(c.getColumnIndex("evalQuantidade_E"))==1;
						mValoresLinhaEdit.Desc1 = c.getDouble(c.getColumnIndex("D1"));
						mValoresLinhaEdit.Desc1Enabled = c.getInt(c.getColumnIndex("evalDesconto1_E"))==1;
						mValoresLinhaEdit.Desc2 = c.getDouble(c.getColumnIndex("D2"));
						mValoresLinhaEdit.Desc2Enabled = c.getInt(c.getColumnIndex("evalDesconto2_E"))==1;
						mValoresLinhaEdit.Desc3 = c.getDouble(c.getColumnIndex("D3"));
						mValoresLinhaEdit.Desc3Enabled = c.getInt(c.getColumnIndex("evalDesconto3_E"))==1;
						mValoresLinhaEdit.IvaTab = c.getString(c.getColumnIndex("IvaVendas"));
						mValoresLinhaEdit.IvaTaxa = c.getDouble(c.getColumnIndex("IvaVendasTaxa"));
						mValoresLinhaEdit.IvaTabEnabled = c.getInt(c.getColumnIndex("txtIva_E"))==1;
						mValoresLinhaEdit.EntraLote = c.getInt(c.getColumnIndex("EntraLote"));
						mValoresLinhaEdit.UnidadeEnabled = c.getInt(c.getColumnIndex("txtUnidVend_E"))==1;
						mValoresLinhaEdit.ObsLinha = c.getString(c.getColumnIndex("ObsLinha"));
						mValoresLinhaEdit.ObsLinhaEnabled = c.getInt(c.getColumnIndex("txtObsLinha_E"))==1;
						mValoresLinhaEdit.Localizacao = c.getString(c.getColumnIndex("Localizacao"));
						mValoresLinhaEdit.MarcaPreco = c.getInt(c.getColumnIndex("chkMarcaPreco_Value"))==1;
						mValoresLinhaEdit.MarcaPrecoEnabled = c.getInt(c.getColumnIndex("chkMarcaPreco_E"))==1;
						mValoresLinhaEdit.MarcaDesconto = c.getInt(c.getColumnIndex("chkMarcaDescontos_Value"))==1;
						mValoresLinhaEdit.MarcaDescontoEnabled = c.getInt(c.getColumnIndex("chkMarcaDescontos_E"))==1;
						mValoresLinhaEdit.ExistenciaArmLoc = c.getDouble(c.getColumnIndex("ExistArm"));
						mValoresLinhaEdit.ExistenciaTot = c.getDouble(c.getColumnIndex("ExistGeral"));
						mValoresLinhaEdit.PromoPrecoValor = c.getString(c.getColumnIndex("PromocaoPrecoValor"));
						mValoresLinhaEdit.Precario = c.getInt(c.getColumnIndex("Precario"));
						
						
						// VendDef chooses the salesperson source. "P" takes it from the row, "C"
						// from the client, and "U" from the user configuration. Any other value
						// leaves Vendedor at its default.
						if (MainMod.config_UtilConfGeral.VendDef.equals("P")) {
							mValoresLinhaEdit.Vendedor = c.getString(c.getColumnIndex("Vendedor"));
						}
						else if (MainMod.config_UtilConfGeral.VendDef.equals("C")) {
							mValoresLinhaEdit.Vendedor = mCliente.Vendedor;
						}
						else if (MainMod.config_UtilConfGeral.VendDef.equals("U")) {
							mValoresLinhaEdit.Vendedor = MainMod.config_UtilConfGeral.VendedorUtil;
						}
						mValoresLinhaEdit.VendedorEnabled = c.getInt(c.getColumnIndex("txtVendedor_E"))==1;
						
						mValoresLinhaEdit.PromoCaption = c.getString(c.getColumnIndex("PromocaoCaption")); 
						
						mValoresLinhaEdit.Especial = c.getInt(c.getColumnIndex("Especial"));

					}
					c.close();
					
					// The product record comes from the same local database, so it always matches
					// the row read above.
					mProduto = new TBL_Produtos();
					mProduto.LoadLocalDBRecord(mctx, mLocalVerProdutoDBName);
					
					mValoresLinhaEdit.Unidade = mProduto.UnidadeVenda;
					
					// For a product with neither references nor lots, the stock shown is replaced
					// by MExistencia for the same code, warehouse and location. When no matching
					// row exists, the ExistArm value stays.
					if ((mProduto.Referencia.equals("0")) && (mProduto.Lote==0)) {
						// EXISTENCIA MATRIZ
						c = dbt.rawQuery_COLLATE("Select MExistencia from Localizacoes Where Codigo = ? and Armazem=? and Localizacao=?", new String[] {mProduto.Codigo, m_armazem, mValoresLinhaEdit.Localizacao});
						if (c.moveToFirst()) {
							mValoresLinhaEdit.ExistenciaArmLoc = c.getDouble(c.getColumnIndex("MExistencia"));
						}
						c.close();
					}
					
					if (mProduto.FitoFarmaceutico==1) {
						mValoresLinhaEdit.FitoFarmaceutico_Aplicador = mCliente.FitoFarma_NAplicador;
					}
					
					// SAFT_SerialNumber selects where the serial number comes from. "fixo" uses
					// the product's fixed text. "lote" is handled in showLoteDialog, field names
					// are handled in showReferenciasDialog, and "nolanca" forces the edit dialog
					// in checkShowDialog.
					if (mProduto.SAFT_SerialNumber.toLowerCase().equals("fixo")) {
						mValoresLinhaEdit.SaftSerialNumber = mProduto.SAFT_SerialNumberT;
					}
					
					if (mProduto.Codigo.equals(MainMod.config_ParamGeral.ProdDiversos) || mProduto.Codigo.equals(MainMod.config_ParamGeral.ProdDiversos2)) {
						mProduto.Diversos = 1;
					}
					
					// Quantity discounts apply only when PromoPrecoValor is neither "T" nor "D"
					// and PermiteDefPrecoDescCliPro is 0. Because of short-circuit evaluation,
					// TemDescProQuant queries the database only when those earlier tests pass.
					boolean aplicaDescProQuant = !mValoresLinhaEdit.PromoPrecoValor.equals("T")
							&& !mValoresLinhaEdit.PromoPrecoValor.equals("D")
							&&
							(MainMod.config_UtilConfGeral.PermiteDefPrecoDescCliPro==0)
							&&
							(MainMod.TemDescProQuant(mctx, mLocalVerProdutoDBName));
					
					if (aplicaDescProQuant) {
						mValoresLinhaEdit.TemDescProQuant=true;
						// The discounts are computed for the row's quantity. If GetDescProQuant
						// fails, the row's D1 to D3 stay, but TemDescProQuant remains true.
						RetDiversos descQuant = MainMod.GetDescProQuant(mctx, mLocalVerProdutoDBName, mValoresLinhaEdit.Quant);
						if (descQuant.boolResult) {
							mValoresLinhaEdit.Desc1 = descQuant.d1;
							mValoresLinhaEdit.Desc2 = descQuant.d2;
							mValoresLinhaEdit.Desc3 = descQuant.d3;
						}
						
					}
				}
				
				
				
			}
			catch (Exception ex) {
				// The exception is logged and the selection is reported as failed.
				Log.e("SelProduto", ex.getMessage(), ex);
				result.boolResult = false;
				result.strResult = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			}
			finally {
				
				// The local database is closed whether reading succeeded or threw. The checks skip
				// the close when there is no open database.
				if (dbt.Database()!=null)
					if (dbt.Database().isOpen())
						dbt.Database().close();
				
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			
			// On success pgLoading is left VISIBLE here on purpose. It blocks grid, photo, plus, minus
			// and delete clicks until a lot, reference, edit, validation or save callback hides it.
			if (msgParaSair) {
				// On this path the validation dialog's listener does nothing, so the selection
				// stops here. No lot, reference or edit dialog follows.
				setProgressBar(false);
				Dlg_Validacoes dlgv = new Dlg_Validacoes(mctx);
				dlgv.set_DBName(mLocalVerProdutoDBName);
				dlgv.setOnValidouListener(new Dlg_Validacoes.onValidouListener() {
					
					@Override
					public void onValidou(boolean valido) {
													
					}
				});
				dlgv.show();
			}
			else {
				if (result.boolResult) {
					PreparaLoSelProduto();
				}
				else {
					// A failed selection hides the panel, clears the busy flag, shows the server
					// or exception text, and drops mProduto.
					loProdSel.setVisibility(View.GONE);
					setProgressBar(false);
					new EAlert(mctx).e_ShowInfoAlert("Atenção", result.strResult, "Ok", null);
					mProduto = null;
					
				}
			}
				
			
		}
		
		
	}

	/**
	 * Lot-managed products (Lote equals 1) take precedence. Products with Referencia "1" go
	 * through the references dialog. All others go straight to checkShowDialog.
	 */
	private void PreparaLoSelProduto() {
		
		if (mProduto.Lote==1) {
			showLoteDialog();
		}
		else if (mProduto.Referencia.equals("1")) {
			showReferenciasDialog();
		}
		else {
			checkShowDialog();
		}
	}

	/**
	 * Lets the user choose a lot for mProduto. The lot then drives the price lookup before
	 * checkShowDialog decides how the line is finished.
	 */
	private void showLoteDialog() {
		
		// Assumir que o Tab_Produtos já está carregado com o registo do produto
		
		frmFaturaCli1_dlgLotes dialog = new frmFaturaCli1_dlgLotes(mctx, mProduto);
		dialog.SetOnSelectListener(new frmFaturaCli1_dlgLotes.onSelectListener() {
			
			@Override
			public void onSelect(String Lote, String DataFabrico, String DataValidade, String Localizacao, double Existencia) {
				
				// A blank lot means the dialog was cancelled. The panel and busy flag are cleared
				// and no line is created.
				if (Lote.trim().length()==0) {
					loProdSel.setVisibility(View.GONE);
					pgLoading.setVisibility(View.GONE);
					return;
				}
				
				mValoresLinhaEdit.Lote = Lote;
				mValoresLinhaEdit.LoteDataFabrico = DataFabrico;
				mValoresLinhaEdit.LoteDataValidade = DataValidade;
				mValoresLinhaEdit.Localizacao = Localizacao;
				mValoresLinhaEdit.ExistenciaArmLoc = Existencia;
				
				if (mProduto.SAFT_SerialNumber.toLowerCase().equals("lote")) {
					mValoresLinhaEdit.SaftSerialNumber = Lote;
				}

				// The lot price lookup receives pgLoading and the promotion price value. The busy
				// flag is shown after the lookup is started and is hidden in its completion
				// callback.
				PrecosLotes precos = new PrecosLotes(mctx, mLocalVerProdutoDBName, pgLoading, null, mProduto, Lote, m_armazem, mValoresLinhaEdit.PromoPrecoValor);
				precos.setOnPrecosLotesCompletedListener(new PrecosLotes.onPrecosLotesCompletedListener() {
					
					@Override
					public void onPrecosLotesCompleted(boolean Success, TBL_Produtos Produto, int MultiploModo, double PrecoLote) {
						pgLoading.setVisibility(View.GONE);
						
						if (Success) {
							// Precario 1 to 7 picks the matching PrecoVenda from the returned
							// product, and any other value keeps the row's price. If MultiploModo
							// is 1, PrecoLote then overrides it. For example, Precario 3 with
							// MultiploModo 0 uses PrecoVenda3.
							if (mValoresLinhaEdit.Precario==1) {
								mValoresLinhaEdit.Preco = Produto.PrecoVenda1;
							}
							else if (mValoresLinhaEdit.Precario==2) {
								mValoresLinhaEdit.Preco = Produto.PrecoVenda2;
							}
							else if (mValoresLinhaEdit.Precario==3) {
								mValoresLinhaEdit.Preco = Produto.PrecoVenda3;
							}
							else if (mValoresLinhaEdit.Precario==4) {
								mValoresLinhaEdit.Preco = Produto.PrecoVenda4;
							}
							else if (mValoresLinhaEdit.Precario==5) {
								mValoresLinhaEdit.Preco = Produto.PrecoVenda5;
							}
							else if (mValoresLinhaEdit.Precario==6) {
								mValoresLinhaEdit.Preco = Produto.PrecoVenda6;
							}
							else if (mValoresLinhaEdit.Precario==7) {
								mValoresLinhaEdit.Preco = Produto.PrecoVenda7;
							}
							if (Success)
								if (MultiploModo==1)
									mValoresLinhaEdit.Preco = PrecoLote;
						}
						
						
						// Runs even when Success is false, so a failed lot price lookup continues
						// with the price read in SelProduto.
						checkShowDialog();
						
						
					}
				});
				precos.ProcessaPrecosLotes();
				pgLoading.setVisibility(View.VISIBLE);
				
				
			}
		});
		dialog.show();
		
		
		
		
	}
	
	/**
	 * The dialog starts from the reference fields in mValoresLinhaEdit. After SelProduto, only
	 * Localizacao among them has been read from the server row.
	 */
	private void showReferenciasDialog() {
		
		frmFaturaCli1_dlgReferencias dlgRef = new frmFaturaCli1_dlgReferencias(mctx, mValoresLinhaEdit.Estacao,
				mValoresLinhaEdit.Sexo, mValoresLinhaEdit.Referencia, mValoresLinhaEdit.Modelo, mValoresLinhaEdit.Cor,
				mValoresLinhaEdit.Tamanho, mValoresLinhaEdit.Comprimento, mValoresLinhaEdit.Fornecedor, mValoresLinhaEdit.Localizacao,
				mLocalVerProdutoDBName, false);
		dlgRef.SetOnSelectListener(new frmFaturaCli1_dlgReferencias.onSelectListener() {

			@Override
			public void onSelect(boolean Selected, String Estacao, String Sexo,
					String Referencia, String Modelo, String Cor, String Tamanho,
					String Comprimento, String Fornecedor, String Localizacao) {
				
				// Not selecting anything cancels the product the same way as a blank lot.
				if (!Selected) {
					loProdSel.setVisibility(View.GONE);
					pgLoading.setVisibility(View.GONE);
					return;
				}
				
				mValoresLinhaEdit.Estacao = Estacao;
				mValoresLinhaEdit.Sexo = Sexo;
				mValoresLinhaEdit.Referencia = Referencia;
				mValoresLinhaEdit.Modelo = Modelo;
				mValoresLinhaEdit.Cor = Cor;
				mValoresLinhaEdit.Tamanho = Tamanho;
				mValoresLinhaEdit.Comprimento = Comprimento;
				mValoresLinhaEdit.Fornecedor = Fornecedor;
				mValoresLinhaEdit.Localizacao = Localizacao;
				
				// The lowercased SAFT_SerialNumber names the chosen field to use as the serial
				// number. For example, "Cor" copies the chosen colour. Other values leave the
				// serial number unchanged.
				String Campo = mProduto.SAFT_SerialNumber.toLowerCase();
				if (Campo.equals("estacao")) mValoresLinhaEdit.SaftSerialNumber = Estacao;
				else if (Campo.equals("sexo")) mValoresLinhaEdit.SaftSerialNumber = Sexo;
				else if (Campo.equals("referencia")) mValoresLinhaEdit.SaftSerialNumber = Referencia;
				else if (Campo.equals("modelo")) mValoresLinhaEdit.SaftSerialNumber = Modelo;
				else if (Campo.equals("cor")) mValoresLinhaEdit.SaftSerialNumber = Cor;
				else if (Campo.equals("tamanho")) mValoresLinhaEdit.SaftSerialNumber = Tamanho;
				else if (Campo.equals("comprimento")) mValoresLinhaEdit.SaftSerialNumber = Comprimento;
				else if (Campo.equals("fornecedor")) mValoresLinhaEdit.SaftSerialNumber = Fornecedor;
				else if (Campo.equals("localizacao")) mValoresLinhaEdit.SaftSerialNumber = Localizacao;
				
				
				checkShowDialog();
				
			}
		});
		dlgRef.show();
		
	}

	/**
	 * Decides whether the line needs the edit dialog (true) or can be validated and saved directly
	 * (false). For example, a product with OutUnidades and Cubicagem both "0", no composition,
	 * FitoFarmaceutico 0, serial mode "fixo", Especial 0, and a movement classified outside NC,
	 * DA, TD and CC yields false and goes to InicioGravaLinha.
	 */
	private void checkShowDialog() {

		boolean result = false;
		if (mValoresLinhaEdit.Diversos==1) result = true;
		if (mProduto.OutUnidades.equals("1")) result = true;
		if (mProduto.Cubicagem.equals("1")) {
			// Cubage products also copy QtyConverteEtiquetas into the line before the dialog
			// opens.
			mValoresLinhaEdit.Cub_Quant = mProduto.QtyConverteEtiquetas;
			result = true;
		}
		if (mValoresLinhaEdit.TemComposicao) result = true;
		// Phytopharmaceutical products need the dialog only when the client has no applicator
		// number.
		if (mProduto.FitoFarmaceutico==1) {
			if (mCliente.FitoFarma_NAplicador.trim().length()==0) {
				result = true;
			}
		}
		
		if (mProduto.SAFT_SerialNumber.toLowerCase().equals("nolanca")) {
			result = true;
		}
		
		if (mValoresLinhaEdit.Especial==1) {
			result = true;
		}
		
		// Movements classified NC, DA, TD or CC always go through the edit dialog.
		if (mTipoMov.TipoMovClassifica.equals("NC") || mTipoMov.TipoMovClassifica.equals("DA") || mTipoMov.TipoMovClassifica.equals("TD") || mTipoMov.TipoMovClassifica.equals("CC")) {
			result = true;
		}
		
		Grava_ShowEditDialog(result);
		
	}
	
	/**
	 * With show true, opens the edit dialog, unless one is already open, in which case it only
	 * clears the busy flag. With show false, starts validation and saving.
	 */
	private void Grava_ShowEditDialog(boolean show) {
		
		if (show) {
			
			if (frmFtTouch_DlgEditProduto.E_IsShown) {
				pgLoading.setVisibility(View.GONE);
				return;
			}
			
			frmFtTouch_DlgEditProduto dlgEdit = new frmFtTouch_DlgEditProduto(mctx, mCliente, mTipoMov, mProduto, mValoresLinhaEdit, m_armazem, m_data, mLastNumRegisto, mLocalVerProdutoDBName);
			dlgEdit.setOnLancouListener(new frmFtTouch_DlgEditProduto.onLancouListener() {
				
				@Override
				public void onLancou(FtTouch_DocLinha linha, FtTouch_DadosLinhaEdit dadoslinha, List<Totalizadores> totais, boolean executaGravaLinha) {
					pgLoading.setVisibility(View.GONE);
					if (linha!=null) {
						
						mLastLinha = linha;
						mValoresLinhaEdit = dadoslinha;
						mLastNumRegisto = linha.NumRegisto;
						setValoresLoProdSel();
						tvProdSelValLinha.setText(Funcoes.string_FDNum(linha.getTotalLinha(), MainMod.config_ParamGeral.CasaDec));
						
						// Compound products are not kept in the panel after saving. The stored
						// line and record number are cleared, so the next save starts a new line,
						// and a toast confirms the save.
						if (mValoresLinhaEdit.TemComposicao==true) {
							loProdSel.setVisibility(View.GONE);
							mLastNumRegisto = 0;
							mLastLinha = null;
							Toast.makeText(mctx, "Linha gravada com sucesso", Toast.LENGTH_SHORT).show();
						}
						
						
					}
					else {
						loProdSel.setVisibility(View.GONE);
					}
					
				}
			});
			dlgEdit.show();
		}
		else {
			InicioGravaLinha();
		}
		
	}
	
	
	/**
	 * Clears the last-line state and hides the panel. In the background it sends the current
	 * selection and local product data to the server, updates product images, and rebuilds the
	 * grid records from ProdutosSel. onPostExecute binds the grid or shows the error.
	 */
	private class LoadProdutos extends EAsyncTask<Void,Void,Void>{
		
		private String mLastErrorMsg = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SetProgressDialog("Aguarde por favor", "Carregando produtos...");
			mLastNumRegisto = 0;
			mLastLinha=null;
			loProdSel.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String currentProds = Funcoes.getProdutosZippedString(mctx);
			
			ServiceConnect Serv = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);
			
			RetDiversos result = Serv.WeFatLine_FtTouch_GetDadosProdutos(mLocalProdutosDbName, mCliente.Codigo, mCampoPatamar, mCampoPatamarSel, mCampoSubPatamar, mCampoSubPatamarSel, currentProds, m_armazem, mTipoMov.Codigo);
			
			if (result.boolResult) {
				
				DB_Transf dbt = new DB_Transf(mctx, mLocalProdutosDbName);
				try {
					
					dbt.open();
					
					// Rows with an updated photo are processed before the listing loop, so the
					// image file lookups below run after ProcessProdImg has handled them.
					Cursor c = dbt.rawQuery_COLLATE("Select Codigo, FotoUpd, DataSys from ProdutosSel Where FotoUpd Is not null", null);
					while (c.moveToNext()) {
						Funcoes.ProcessProdImg(mctx, c, "DataSys", "Codigo", "FotoUpd");
					}
					c.close();
					
					gridProdutos.E_ClearRecords();
					gridProdutos.E_ClearBitmaps();
					
					
					c = dbt.rawQuery_COLLATE("Select Descricao, Codigo, PrecoVenda, FotoVazia from ProdutosSel Order By Descricao", null);
					while (c.moveToNext()) {
						
						String Codigo = c.getString(c.getColumnIndex("Codigo"));
						
						int fotoVazia = c.getInt(c.getColumnIndex("FotoVazia"));
						// For FotoVazia rows, LimpaImgFileName is called before the name lookup,
						// so the lookup sees the cleared state.
						if (fotoVazia==1) {
							Funcoes.LimpaImgFileName(mctx, c.getString(c.getColumnIndex("Codigo")));
						}
							
						String ImgName = Funcoes.GetProdutoImgFileName(mctx, c.getString(c.getColumnIndex("Codigo")));
						
						// Each grid record holds code, description, price (with CasaDecPreco
						// digits) and image name, in description order.
						gridProdutos.E_AddRecord(c.getString(c.getColumnIndex("Codigo")), c.getString(c.getColumnIndex("Descricao")), 
								Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("PrecoVenda")), MainMod.config_ParamGeral.CasaDecPreco),
								ImgName, null);
						
						// Only products with an image name get a bitmap. decodeFile returns null
						// when the cached file is missing.
						if (ImgName.trim().length()>0) {
							
							String imgpath = getCacheDir()+ "/" + ImgName;
							Bitmap bmp = BitmapFactory.decodeFile(imgpath);
							
							gridProdutos.E_AddBitmap(ImgName, bmp);
						}
						
					}
					c.close();
				}
				catch (Exception ex) {
					Log.e("LoadProdutos", ex.getMessage(), ex);
					mLastErrorMsg = ex.getMessage();
				}
				finally {
					if (dbt.Database().isOpen()) {
						dbt.Database().close();
					}
				}
				
				
			}
			else {
				mLastErrorMsg = result.strResult;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResetProgressDialog();
			
			// Records are built in the background but reach the grid only through E_SetAdapter on
			// the UI thread, and that call is skipped when an error message exists.
			if (mLastErrorMsg.trim().length()>0) {
				new EAlert(mctx).e_ShowInfoAlert("Atenção", mLastErrorMsg, "Ok", null);
			}
			else {
				gridProdutos.E_SetAdapter();
			}
		}

		
	}
	
	/**
	 * Hiding uses INVISIBLE, unlike the GONE used elsewhere. Both pass the busy checks.
	 */
	private void setProgressBar(boolean show) {
		
		if (show) {
			pgLoading.setVisibility(View.VISIBLE);
		}
		else {
			pgLoading.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * A single dialog reference is shared by LoadPatamares and LoadProdutos. A new call replaces
	 * the reference without dismissing the old dialog.
	 */
	private void SetProgressDialog(String Title, String Msg) {
		mPgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, Title, Msg);
	}

	/**
	 * Safe to call repeatedly, since it does nothing once the reference is null.
	 */
	private void ResetProgressDialog() {
		if (mPgDialog!=null) {
			mPgDialog.e_dismiss();
			mPgDialog = null;
		}
	}
	
	
	
	/**
	 * Builds the server-side line validation from the current edit values, with a discount field
	 * fixed at 0.0. When validation passes, the panel is shown and the line is saved. When it
	 * fails, both the panel and the busy flag are hidden.
	 */
	private void InicioGravaLinha() {
		
		FtTouch_ValidaLinha servicevalidacoes = new FtTouch_ValidaLinha(mctx, pgLoading,
				"Faturação", mTipoMov.Codigo, m_armazem, mCliente.Codigo, m_data, 0.0,
				mValoresLinhaEdit.TipoDevolve, mValoresLinhaEdit.NumDevolve, mValoresLinhaEdit.AnoDevolve, mProduto.Codigo,
				mValoresLinhaEdit.Quant, mValoresLinhaEdit.Preco, mValoresLinhaEdit.Desc1, mValoresLinhaEdit.Desc2, mValoresLinhaEdit.Desc3, mValoresLinhaEdit.Lote, mValoresLinhaEdit.Unidade,
				"", "", mValoresLinhaEdit.PromoPrecoValor);
		
		servicevalidacoes.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
			
			@Override
			public void onValidou(String Mensagem, boolean Validou) {

				if (!Validou) {
					pgLoading.setVisibility(View.GONE);
					loProdSel.setVisibility(View.GONE);
					return;
				}
				
				pgLoading.setVisibility(View.GONE);
				setValoresLoProdSel();
				SetFtTouch_ValidaGravaLinha();
				
				
			}
		});
		
		
	}
	
	/**
	 * Saves the line with mLastNumRegisto. A saved line updates the panel's value, quantity and
	 * applied price, and becomes the target of plus, minus and delete. A null result hides the
	 * panel.
	 */
	private void SetFtTouch_ValidaGravaLinha() {
		FtTouch_GravaLinha ValidaGravaLinha = new FtTouch_GravaLinha(mctx, pgLoading,
				mProduto,
				mCliente,
				mTipoMov.Codigo,
				m_armazem,
				mValoresLinhaEdit,
				mLastNumRegisto
				);

		ValidaGravaLinha.setOnGravouFinishedListener(new FtTouch_GravaLinha.onGravouFinished() {

			@Override
			public void onGravouFinished(FtTouch_DocLinha linha,
					List<Totalizadores> totais) {
				if (linha != null) {

					tvProdSelValLinha.setText(Funcoes.string_FDNum(linha.getTotalLinha(), MainMod.config_ParamGeral.CasaDec));
					tvProdSelQuant.setText(Funcoes.string_FDNum(linha.QuantNormal, MainMod.config_ParamGeral.CasaDecQuant));
					tvProdSelPreco.setText(Funcoes.string_FDNum(linha.PrecoAplicado, MainMod.config_ParamGeral.CasaDecPreco));
					mLastNumRegisto = linha.NumRegisto;
					mLastLinha = linha;
					
				} else {
					loProdSel.setVisibility(View.GONE);
				}

			}
		});
		ValidaGravaLinha.execute();
	}
	
	
	/**
	 * In the background it groups ProdutosPatamar rows into Patamar nodes. On the UI thread it
	 * turns those nodes into radio buttons and checks the remembered group, or the first one if
	 * nothing is remembered.
	 */
	private class LoadPatamares extends EAsyncTask<Void,Void, Void> {

		private String mLastErrorMsg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			SetProgressDialog("Aguarde por favor", "Carregando agrupamentos...");
			
			radPatamar.removeAllViews();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			DB_Transf dbt = new DB_Transf(mctx, mLocalDBName);
			try {

				dbt.open();
				
				mTemSubPatamares = false;
				
				
				
				mPatamares = new ArrayList<frmFtTouch_SelProd.Patamar>();
				
				// Sorting by PatamarDesc then Patamar keeps each group's rows adjacent, which the
				// comparison with lastPatamar depends on. For example, rows (A,sub1), (A,sub2),
				// (B,blank) give group A with two sub-levels and group B with none.
				Cursor c = dbt.rawQuery_COLLATE("Select " + 
						"CampoPatamar, Patamar, PatamarDesc, PatamarDefault, CampoSubPatamar, SubPatamar, SubPatamarDesc " + 
						"From ProdutosPatamar " + 
						"Order By PatamarDesc, Patamar, SubPatamarDesc, SubPatamar", null);
				
				Patamar lastPatamar = null;
				while(c.moveToNext()) {
					
					// These are overwritten on every row, so LoadProdutos sends the field names
					// from the last row.
					mCampoPatamar = c.getString(c.getColumnIndex("CampoPatamar"));
					mCampoSubPatamar = c.getString(c.getColumnIndex("CampoSubPatamar"));
					
					String patamar = c.getString(c.getColumnIndex("Patamar"));
					
					if (lastPatamar==null) {
						lastPatamar = new Patamar(patamar, c.getString(c.getColumnIndex("PatamarDesc")));
						mPatamares.add(lastPatamar);
					}
					
					else {
						
						if (!lastPatamar.codigo.equals(patamar)) {
							lastPatamar = new Patamar(patamar, c.getString(c.getColumnIndex("PatamarDesc")));
							mPatamares.add(lastPatamar);
						}
						
					}
					
					String subPatamar = c.getString(c.getColumnIndex("SubPatamar"));
					// A blank SubPatamar adds the group without a sub-level.
					if (subPatamar.trim().length()>0) {
						lastPatamar.subPatamares.add(new Patamar(subPatamar, c.getString(c.getColumnIndex("SubPatamarDesc"))));
						mTemSubPatamares = true;
					}
					
					c.getInt(c.getColumnIndex("PatamarDefault"));
					
				}
				
				c.close();
			}
			catch (Exception ex) {
				// Errors are only logged. Groups read before the failure still become buttons.
				Log.e("LoadPatamares", ex.getMessage(), ex);
			}
			finally {
				if (dbt.Database().isOpen()) {
					dbt.Database().close();
				}
			}
			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The progress dialog is dismissed before any button is clicked below, so the dialog
			// created by the LoadProdutos run that follows is not the one dismissed here.
			ResetProgressDialog();
			
			if (!mTemSubPatamares) {
				radSubPatamar.setVisibility(View.GONE);
			}
			
			LayoutInflater li = LayoutInflater.from(mctx);
			
			// Each group becomes a styled radio button tagged with its Patamar. The generated id
			// lets the RadioGroup keep only one button checked. Padding and width limits are given
			// in sp and converted to pixels.
			for(int c=0; c < mPatamares.size(); c++) {
				ERatioButton_But rb = (ERatioButton_But) li.inflate(R.layout.eradiobutton_but_baseimplementation, null, false);
				rb.setId(View.generateViewId());
				rb.setText(mPatamares.get(c).descricao);
				rb.setTag(mPatamares.get(c));
				RadioGroup.LayoutParams Lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
				Lp.setMargins(10, 0, 0, 0);
				rb.setPadding(Funcoes.sp_to_pixel(mctx, 10), 0, Funcoes.sp_to_pixel(mctx, 10), 0);
				rb.setMinWidth(Funcoes.sp_to_pixel(mctx, 80));
				rb.setMaxWidth(Funcoes.sp_to_pixel(mctx, 120));
				
				radPatamar.addView(rb, Lp);
			
				rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// The static MainMod field keeps the last group across screens. The
							// remembered sub-level is cleared only when the group changes, so
							// returning to the same group restores it.
							if (!MainMod.FtTouch_LastPatamarSelected.equals(((Patamar)buttonView.getTag()).codigo)) {
								MainMod.FtTouch_LastPatamarSelected = ((Patamar)buttonView.getTag()).codigo;
								MainMod.FtTouch_LastSubPatamarSelected = "";
							}
							
							
							mCampoPatamarSel = ((Patamar)buttonView.getTag()).codigo;
							
							if (mTemSubPatamares) {
								// The sub-level buttons are rebuilt for the checked group.
								// Checking one stores its code and loads products for it.
								radSubPatamar.removeAllViews();
								
								Patamar subPatamar = (Patamar) buttonView.getTag();
								
								LayoutInflater li = LayoutInflater.from(mctx);
								
								for(int c=0; c < subPatamar.subPatamares.size(); c++) {
									ERatioButton_But rb = (ERatioButton_But) li.inflate(R.layout.eradiobutton_but_baseimplementation, null, false);
									rb.setId(View.generateViewId());
									rb.setText(subPatamar.subPatamares.get(c).descricao);
									rb.setTag(subPatamar.subPatamares.get(c));
									RadioGroup.LayoutParams Lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
									Lp.setMargins(10, 0, 0, 0);
									rb.setPadding(Funcoes.sp_to_pixel(mctx, 10), 0, Funcoes.sp_to_pixel(mctx, 10), 0);
									rb.setMinWidth(Funcoes.sp_to_pixel(mctx, 80));
									rb.setMaxWidth(Funcoes.sp_to_pixel(mctx, 120));
									
									radSubPatamar.addView(rb, Lp);
									
									rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										
										@Override
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
											
											if (isChecked) {
												MainMod.FtTouch_LastSubPatamarSelected = ((Patamar)buttonView.getTag()).codigo;
												mCampoSubPatamarSel = ((Patamar)buttonView.getTag()).codigo;
												new LoadProdutos().execute();
											}
											
										}
									});
									
								}
								// The remembered sub-level is clicked and scrolled into view. If
								// it is not in this group, no sub-level is checked. With nothing
								// remembered, the first sub-level is checked.
								if (MainMod.FtTouch_LastSubPatamarSelected.trim().length()>0) {
									
									for(int c=0; c < radSubPatamar.getChildCount(); c++) {
										if (((Patamar)radSubPatamar.getChildAt(c).getTag()).codigo.equals(MainMod.FtTouch_LastSubPatamarSelected)) {
											radSubPatamar.getChildAt(c).performClick();
											new ScrollSubPatamar((CompoundButton) radSubPatamar.getChildAt(c)).execute();
											break;
										}
									}
								}
								else if (radSubPatamar.getChildCount()>0) {
									radSubPatamar.getChildAt(0).performClick();
								}
								
							}
							
							// A group without sub-levels loads its own products.
							if (((Patamar)buttonView.getTag()).subPatamares.size()==0) {
								mCampoSubPatamarSel = "";
								new LoadProdutos().execute();
							}
							
						}
						
					}
				});
			}
			
			// performClick checks the remembered group's button, which runs its listener and loads
			// its products. If that code no longer exists, nothing is checked and no products
			// load.
			if (MainMod.FtTouch_LastPatamarSelected.trim().length()>0) {
				
				for(int c=0; c < radPatamar.getChildCount(); c++) {
					if (((Patamar)radPatamar.getChildAt(c).getTag()).codigo.equals(MainMod.FtTouch_LastPatamarSelected)) {
						radPatamar.getChildAt(c).performClick();
						new ScrollPatamar((CompoundButton) radPatamar.getChildAt(c)).execute();
						break;
					}
				}
			}
			else {
				if (radPatamar.getChildCount()>0) {
					radPatamar.getChildAt(0).performClick();
				}
			}
			
		}
		
	}
	
	private ArrayList<Patamar> mPatamares;
	/**
	 * A tree node. Top-level groups hold their sub-levels in subPatamares, while sub-level nodes
	 * keep an empty list.
	 */
	private class Patamar {

		String codigo;
		String descricao;
		ArrayList<Patamar> subPatamares;
		
		public Patamar(String codigo, String descricao) {
			this.codigo = codigo;
			this.descricao = descricao;
			subPatamares = new ArrayList<frmFtTouch_SelProd.Patamar>();
		}
		
	}
	
	/**
	 * Waits 500 ms off the UI thread, then scrolls the sub-level strip so the button's left edge
	 * sits 10 px from the start. For example, a button at left 250 scrolls to x 240. The delay
	 * lets the newly added buttons be laid out before getLeft is read.
	 */
	private class ScrollSubPatamar extends EAsyncTask<Void,Void, Void> {

		private CompoundButton mView;
		
		public ScrollSubPatamar (CompoundButton view) {
			mView = view;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hsSubPatamar.smoothScrollTo(mView.getLeft()-10, 0);
			
		}
		
	}
	
	/**
	 * Same delayed scroll as ScrollSubPatamar, applied to the group strip for the restored group
	 * button.
	 */
	private class ScrollPatamar  extends EAsyncTask<Void,Void, Void> {

		private CompoundButton mView;
		
		public ScrollPatamar (CompoundButton view) {
			mView = view;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hsPatamar.smoothScrollTo(mView.getLeft()-10, 0);
			
		}
		
	}

}
