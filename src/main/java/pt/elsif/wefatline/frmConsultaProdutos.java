/*
 * Android screen that searches products by code or description, optionally narrowed by group,
 * family, subfamily and a list of warehouses, and lists the matches. onCreate sets up the controls
 * and restores the last filters through lesettings. The search button saves the filters with
 * guardasettings, then getProdutos starts GetListaProdutos, which asks the web service to fill the
 * local database file "lista_cp_produtos.db3" in the background; the list then loads from that
 * file. Tapping a row, or getting exactly one match, runs CDadosProduto for that code. A long
 * press on the code field opens the scanner, and a scanned code is searched with the exact-code
 * flag set to 1.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class frmConsultaProdutos extends EActivity
	{
	
	/**
	 * Holds the activity itself; the listeners and the task use it as context, and doInBackground
	 * casts it back to Activity.
	 */
	Context mctx;
	/**
	 * Shared with GetListaProdutos: it is created in onPreExecute and dismissed in onPostExecute.
	 */
	EProgressDialog m_dialog;

	// ---- controlos do User Interface
	EBotao m_butSelArmazens;
	EPicBotao m_butPesquisar;
	ListViewManager m_lvwProdutos;
	ETextBox m_txtProduto;
	ETextBox m_txtDescricao;
	CTabPesqDefaultNew m_pesqGrupo;
	CTabPesqDefaultNew m_pesqFam;
	CTabPesqDefaultNew m_pesqSubFam;
	
	/**
	 * Selected warehouses from Dlg_SelArmazens, passed unchanged to the service and to
	 * CDadosProduto; an empty or blank value shows "Sem controlo de existência" on the button.
	 */
	private String m_lista_armazens_sel = "";

	
	public static Intent GetBaseIntent(Context ctx)
		{
		Intent it = new Intent(ctx, frmConsultaProdutos.class);
		
		Bundle bundle = new Bundle();
		it.putExtras(bundle);
		
		return it;
		}
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		mctx = this;
		
		setTitle("Consultas de Produtos");
		this.setContentView(R.layout.frmconsultaprodutos);
		MainMod.Aplica_Gradientes_Activity(this, R.id.frmconsultaprodutos_lo_base, false);

		Bundle bundle = this.getIntent().getExtras();
		
		m_txtProduto = (ETextBox) findViewById(R.id.frmconsultaprodutos_txtCodigo);
		// The scan result comes back in onActivityResult under MainMod.FRMSCANNER_0; returning
		// false leaves the long click unconsumed.
		m_txtProduto.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
					{
						Intent it = frmScanner_0.GetBaseIntent(mctx);
						startActivityForResult(it, MainMod.FRMSCANNER_0);                	                
		                return false;
					}
			});


		m_txtDescricao= (ETextBox) findViewById(R.id.frmconsultaprodutos_txtDescricao);

		m_pesqGrupo = (CTabPesqDefaultNew) findViewById(R.id.frmconsultaprodutos_pesqGrupoPro);
		m_pesqGrupo._Init(mctx, "TabGrupoPro", "Grupos", false, false, false);
		// Adds an extra SQL condition to the lookup, built by Funcoes from Produtos.Grupo against
		// TabGrupoPro.Codigo; the family and subfamily lookups below follow the same pattern.
		m_pesqGrupo._setAdditionalAndSQL(
				Funcoes.string_ConfigWeFatLineBuildWhere("Produtos", "Grupo", "TabGrupoPro", "Codigo"));
		m_pesqGrupo._SetInicialText("Todos os Grupos - Clique para selecionar");


		m_pesqFam = (CTabPesqDefaultNew) findViewById(R.id.frmconsultaprodutos_pesqFamPro);
		m_pesqFam._Init(mctx, "TabFamPro", "Famílias", false, false, false);
		m_pesqFam._setAdditionalAndSQL(
				Funcoes.string_ConfigWeFatLineBuildWhere("Produtos", "Familia", "TabFamPro", "Codigo"));
		m_pesqFam._SetInicialText("Todas as Famílias - Clique para selecionar");



		m_pesqSubFam = (CTabPesqDefaultNew) findViewById(R.id.frmconsultaprodutos_pesqSubFamPro);
		m_pesqSubFam._Init(mctx, "TabSubFamPro", "Subfamílias", false, false, false);
		m_pesqSubFam._setAdditionalAndSQL(
				Funcoes.string_ConfigWeFatLineBuildWhere("Produtos", "SubFamilia", "TabSubFamPro", "Codigo"));
		m_pesqSubFam._SetInicialText("Todas as Subfamílias - Clique para selecionar");



		
		m_butPesquisar = (EPicBotao) findViewById(R.id.frmconsultaprodutos_butPesquisar);
		m_butPesquisar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
					{
					// Code or description must hold at least one character; group, family or
					// subfamily alone cannot start a search.
					if (m_txtProduto.getText().length() == 0 && 
							m_txtDescricao.getText().length() == 0)
						{
						EAlert al = new EAlert(mctx);
						al.e_ShowInfoAlert("Atenção", "Tem que introduzir pelo menos 1 caractere na pesquisa", "Ok", null);
						return;
						}
					
					// Filters are saved before the search runs, so they are restored next time
					// even if the search fails.
					guardasettings();
					getProdutos(0);
					}
			});		

		
		m_butSelArmazens = (EBotao) findViewById(R.id.frmconsultaprodutos_butSelArmazem);
		m_butSelArmazens.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
					{
					// The dialog opens with the current selection, and only a validated result
					// (teste true) replaces it.
					Dlg_SelArmazens dlgarms = new Dlg_SelArmazens(mctx, m_lista_armazens_sel);
					dlgarms.setOnValidouListener(new Dlg_SelArmazens.onValidouListener()
						{
							@Override
							public void onValidou(boolean teste, String lista_arms)
								{
								if (teste)
									{
									m_lista_armazens_sel = lista_arms;
									setTextArms(lista_arms);									
									}
								}
						});

					dlgarms.show();
					}
			});			
		
		
		m_lvwProdutos = (ListViewManager) findViewById(R.id.frmconsultaprodutos_lvwProdutos);				
		m_lvwProdutos.e_setCabHeight(MainMod.config_alturacabvw);
		m_lvwProdutos.e_setRowHeight(50);
		// NumRegisto has width 0 and is used below as the record id field and the sort key.
		ListViewColumn colunanr = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
		m_lvwProdutos.e_addColumn(colunanr);
		ListViewColumn colunacodigo = new ListViewColumn("Codigo", "Código", 150, 0, 0, "", 0);
		m_lvwProdutos.e_addColumn(colunacodigo);
		ListViewColumn colunadesc = new ListViewColumn("Descricao", "Descrição", 250, 0, 0, "", 0);
		m_lvwProdutos.e_addColumn(colunadesc);
		ListViewColumn colunaDescAgemar = new ListViewColumn("DescricaoAgemar", "Outra Descrição", 250, 0, 0, "", 0);
		m_lvwProdutos.e_addColumn(colunaDescAgemar);
		m_lvwProdutos.e_setPermanentSelector(true);
		m_lvwProdutos.e_setFieldForRecordID("NumRegisto");
		m_lvwProdutos.e_setSorted(true);
		m_lvwProdutos.e_setSortkey("NumRegisto");
		m_lvwProdutos.e_setCheckBoxes(false);

		// Must run after the lookups are initialised and m_butSelArmazens is found, because it
		// calls _setConteudo and setTextArms.
		lesettings();
		}
	
	
	private void lesettings()
		{
		// Each setting defaults to "" when nothing has been saved yet.
		String lista_armazens = SaveSettings.getStringSetting(mctx, "frmconsultaprodutos_armazens", "");
		m_lista_armazens_sel = lista_armazens;

		String settinggr = SaveSettings.getStringSetting(mctx, "frmconsultaprodutos_grupo", "");
		m_pesqGrupo._setConteudo(settinggr);

		String settingfam = SaveSettings.getStringSetting(mctx, "frmconsultaprodutos_familia", "");
		m_pesqFam._setConteudo(settingfam);

		String settingsubfam = SaveSettings.getStringSetting(mctx, "frmconsultaprodutos_subfamilia", "");
		m_pesqSubFam._setConteudo(settingsubfam);
		setTextArms(lista_armazens);
		}


	private void guardasettings()
		{
		SaveSettings.setStringSetting(mctx, "frmconsultaprodutos_armazens", m_lista_armazens_sel);
		// Only the Codigo of each lookup is stored; lesettings passes it back through
		// _setConteudo.
		SaveSettings.setStringSetting(mctx, "frmconsultaprodutos_grupo", m_pesqGrupo._getConteudo().Codigo);
		SaveSettings.setStringSetting(mctx, "frmconsultaprodutos_familia", m_pesqFam._getConteudo().Codigo);
		SaveSettings.setStringSetting(mctx, "frmconsultaprodutos_subfamilia", m_pesqSubFam._getConteudo().Codigo);
		}

	
	private void setTextArms(String arms)
		{
		// trim makes a whitespace-only list count as no warehouses; otherwise the list is appended
		// with no space, so "A" becomes "Apenas produtos com exist.:A".
		if (arms.trim().length() == 0)
			{
			m_butSelArmazens.setText("Sem controlo de existência");
			return;
			}

		String texto = "Apenas produtos com exist.:";		
		texto = texto + arms;
		m_butSelArmazens.setText(texto);
		}
	
	
	
	/**
	 * The button passes 0 and a scan passes 1; the current field and lookup values are copied into
	 * the task here, so later edits do not change a running search.
	 */
	private void getProdutos(int codigoexato)
		{
		GetListaProdutos lista = new GetListaProdutos(mctx, m_txtProduto.getText().toString(), 
				m_txtDescricao.getText().toString(), 
				m_lista_armazens_sel, 
				codigoexato,
				m_pesqGrupo._getConteudo().Codigo,
				m_pesqFam._getConteudo().Codigo,
				m_pesqSubFam._getConteudo().Codigo
				
				);
		lista.execute();
		}
	
	
	
	/**
	 * Runs the service call off the UI thread and fills the product list from the database file it
	 * writes.
	 */
	private class GetListaProdutos extends EAsyncTask <Void, Void, RetDiversos>
		{

		private Context mctx;
		private String m_produto;
		private String m_descricao;
		private String m_lista_armazens;
		private int m_codigoexato;
		private String m_grupo, m_familia, m_subfamilia;
		
		public GetListaProdutos(Context ctx, String codigo, 
				String descricao, String lista_armazens, int ce,
				String m_grupo, String m_familia, String m_subfamilia)
			{
			mctx = ctx;
			m_lista_armazens = lista_armazens;
			m_produto = codigo;
			m_descricao = descricao;
			m_codigoexato = ce;
			this.m_grupo = m_grupo;
			this.m_familia = m_familia;
			this.m_subfamilia = m_subfamilia;
			}


		@Override
		protected void onPreExecute()
			{
			super.onPreExecute();
			
			m_dialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Pesquisando Produtos", "Aguarde por favor...");
			}


		@Override
		protected RetDiversos doInBackground(Void... params)
			{
			RetDiversos ret = new RetDiversos();
			ret.boolResult = true;
			ret.strResult = "";
			
			// mctx must be an Activity or this cast throws.
			ServiceConnect obj = new ServiceConnect(((Activity) mctx), mctx, MainMod.WS_Service_ServerAddress);
			// The service writes its results to "lista_cp_produtos.db3"; onPostExecute reads the
			// same file name, so both must stay in step.
			ret = obj.WeFatLine_CP_ListaProdutos("lista_cp_produtos.db3", 
					m_produto, m_descricao, m_lista_armazens, m_codigoexato,
					m_grupo, m_familia, m_subfamilia);
			
			return ret;
			}

		
		@Override
		protected void onPostExecute(RetDiversos result)
			{
			super.onPostExecute(result);
			// Dismissed before the result check, so the dialog closes on failure too.
			m_dialog.e_dismiss();
			
			if (result.boolResult == false)
				{
				EAlert al = new EAlert(mctx);
				al.e_ShowInfoAlert("Atenção", result.strResult + ".", "Ok", null);
				return;
				}

			m_lvwProdutos.e_setDbName("lista_cp_produtos.db3");
			// The list shows every row the service wrote to the Produtos table.
			m_lvwProdutos.e_setSQLStatement(
					"Select * from Produtos  Order By Descricao");			
			// Both listeners are registered again on every search, before e_Load.
			m_lvwProdutos.setOnListClickListener(new ListViewManager.onListClickListener()
				{
					@Override
					public void onListClick(int position, long id)
						{
						String codigo = m_lvwProdutos.e_getStringColumnValue(position, "Codigo");
						
						CDadosProduto obj = new CDadosProduto(mctx, codigo, "", m_lista_armazens_sel);
						obj.execute();
						}
				});
			m_lvwProdutos.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener()
				{
					@Override
					public void onLoadFinished(int registos)
						{
						// No rows show an alert, one row opens its details at once, and more rows
						// wait for the user to tap one.
						if (registos == 0)
							{
							EAlert al = new EAlert(mctx);
							al.e_ShowInfoAlert("Atenção", "Nenhum produto encontrado!", "Ok", null);
							return;
							}
						
						if (registos == 1)
							{
							String codigo = m_lvwProdutos.e_getStringColumnValue(0, "Codigo");
							
							CDadosProduto obj = new CDadosProduto(mctx, codigo, "", m_lista_armazens_sel);
							obj.execute();							
							}
						}
				});
			// Loading ends by calling onLoadFinished with the row count.
			m_lvwProdutos.e_Load();
			}
			
		}
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed scanner returns are ignored.
		if (resultCode == RESULT_OK)
			{
			// Retorno da activity Scanner
			try
				{
				if (requestCode == MainMod.FRMSCANNER_0)
					{
					// A null intent or missing extras throws here; the catch below logs it instead
					// of crashing.
					Bundle extras = data.getExtras();
	                String barcode = extras.getString("barcode");
	                
	                m_txtProduto.setText(barcode);
	                // The scanned code replaces the field text and is searched with the exact-code
	                // flag 1, bypassing the empty-field check on the button.
	                getProdutos(1);
	                return;
					}
				}
			catch (Exception ex)
				{
				Log.e("Scan", ex.getMessage(), ex);
				}
			}
		}

	}
