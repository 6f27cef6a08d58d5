/*
 * Shows a dialog for choosing warehouses from a checkbox list. The constructor sets up two columns
 * and starts SelArmazens, which downloads the warehouse table into the local armazens.db3 behind a
 * progress dialog. After the download it loads the list and checks each row whose code appears in
 * the semicolon-separated list passed in. Continue closes the dialog and reports the checked codes
 * in that same format, and Cancel reports false with an empty string. m_dialog is shared between
 * the task's pre- and post-execution steps.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public class Dlg_SelArmazens extends EDialog  {

	Context m_ctx;
	EBotao m_butCancelar;
	EBotao m_butContinuar;
	ListViewManager m_lvwLista;
	
	// Listener para informar de açao
	public interface onValidouListener {
		abstract void onValidou(boolean aceitou, String lista_armazens);
	}

	private onValidouListener onValidou = null;
	/**
	 * Semicolon-separated warehouse codes to pre-check, such as "01;03".
	 */
	String m_lista_armazens = "";

	public void setOnValidouListener(onValidouListener _event) {
		onValidou = _event;
	}
	
	EProgressDialog m_dialog;
	
	public Dlg_SelArmazens(Context ctx, String lista_armazens) {
		super(ctx);
		
		// The height and width fractions are set in the constructor, before the content view is
		// attached.
		e_set_Perc_height((float)0.65);
		e_set_Perc_width((float)0.8);

		
		m_ctx = ctx;
		
		setContentView(R.layout.frmselarmazens);

		e_DO_setLayout(true);

		setCancelable(false);
		
		m_lista_armazens  = lista_armazens;

		m_lvwLista = (ListViewManager) findViewById(R.id.frmselarmazens_lvwLista);

		m_lvwLista.e_setCabHeight(MainMod.config_alturacabvw);
		m_lvwLista.e_setRowHeight(50);
		
		// This listener only selects the first row; after a successful download it is replaced,
		// before e_Load, by one that also pre-checks the rows.
		m_lvwLista.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {

			public void onLoadFinished(int NumberOfRegistos) {				
				
				if (NumberOfRegistos > 0)
					m_lvwLista.e_setSelectedItemIndex(0);
			}
		});
		
		
		m_butContinuar = (EBotao)findViewById(R.id.frmselarmazens_butSelecionar);
		m_butContinuar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				dismiss();
				
				// The dialog is dismissed first, but the checked rows are still read from
				// m_lvwLista afterwards; the list is built only when a listener is set.
				if (onValidou != null) {
					String lista_armazens = CriaListaArmazens();
					onValidou.onValidou(true, lista_armazens);
				}
				
			}			
		});

		m_butCancelar = (EBotao)findViewById(R.id.frmselarmazens_butCancelar);
		m_butCancelar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				dismiss();
				
				if (onValidou != null) {
					onValidou.onValidou(false, "");
				}				
			}			
		});

		
		
		// The column keys "Codigo" and "Descricao" must match the query's column names, because
		// rows are read back by these keys.
		ListViewColumn CodigoArm = new ListViewColumn("Codigo", "Código", 150, 0,0,"",0);
		CodigoArm.fillToEnd = false;
		m_lvwLista.e_addColumn(CodigoArm);
		ListViewColumn DenominacaoArm = new ListViewColumn("Descricao", "Descrição", 350,0,0,"",0);
		m_lvwLista.e_addColumn(DenominacaoArm);
		m_lvwLista.e_setDbName("armazens.db3");
		m_lvwLista.e_setPermanentSelector(true);
		m_lvwLista.e_setCheckBoxes(true);
		m_lvwLista.e_setFieldForRecordID("");
		// Checkbox state comes from the "Sel" field, which the load query supplies as the constant
		// 0, so every row starts unchecked.
		m_lvwLista.e_SetFieldForCheckbox("Sel");
		
		SelArmazens lStk = new SelArmazens(m_ctx);
		lStk.execute();		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	//Almacen association data download
	private class SelArmazens extends EAsyncTask<Void, Void, RetDiversos> {
		/**
		 * This field shadows the dialog's m_ctx, so the task uses the context passed to its own
		 * constructor.
		 */
		private Context m_ctx;
		public SelArmazens(Context ctx) {    
			m_ctx = ctx;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The progress dialog is kept in the dialog's m_dialog so that onPostExecute can close
			// it.
			m_dialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Dados do Produto" , "Carregando armazéns...");

		}

		@Override
		protected RetDiversos doInBackground(Void... params) {

			ServiceConnect srvArmazens = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);
			// The whole armazens table, ordered by Codigo, is fetched into the local armazens.db3
			// that the list then reads.
			return srvArmazens.Get_Server_Data_DB3("armazens.db3", "armazens", "select * from armazens order by Codigo");
		}

		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);

			// The progress dialog closes before either the error alert or the list load.
			if ( (m_dialog != null) )
				m_dialog.e_dismiss();

			// On failure, an "exp_" prefix is stripped for display and the list is not loaded.
			if (!result.boolResult) {
				EAlert alert = new EAlert(m_ctx);
				String erro = result.strResult;
				if ( erro.startsWith("exp_"))
					erro = erro.substring(4);
				alert.e_ShowInfoAlert("Atenção", erro, "Ok", null);
			}
			else {
	
				m_lvwLista.e_setDbName("armazens.db3");
				m_lvwLista.e_setSQLStatement("Select 0 as Sel, Armazens.* from Armazens order by Codigo");
				m_lvwLista.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {

					@Override
					public void onLoadFinished(int NumberOfRegistos) {
						
						// For example, with m_lista_armazens "01;03" and rows coded 01, 02 and 03,
						// rows 0 and 2 are checked and row 1 stays unchecked.
						String[] tokens = m_lista_armazens.split(";");
						
						for (int ii=0;ii<NumberOfRegistos;ii++)
						{
							String codigo = m_lvwLista.e_getStringColumnValue(ii, "Codigo");
							List<String> alist = Arrays.asList(tokens);
							if (alist.contains(codigo))
								m_lvwLista.e_setItemChecked(ii, true, false);
						}
						if (NumberOfRegistos > 0)
							m_lvwLista.e_setSelectedItemIndex(0);
					}
					
				});
				m_lvwLista.e_Load();
			}

		}
	}

	/**
	 * Appends the code of each checked row followed by ";", so checked rows 01 and 03 give
	 * "01;03;", and no checked rows give an empty string.
	 */
	private String CriaListaArmazens() {
		
		StringBuilder lista = new StringBuilder();
		
		int nLinhas = m_lvwLista.e_getRecordCount();
		for (int ii=0;ii<nLinhas;ii++)
		{
			if (m_lvwLista.e_getItemChecked(ii)) {
				
				String codigo = m_lvwLista.e_getStringColumnValue(ii, "Codigo");
				String descricao = m_lvwLista.e_getStringColumnValue(ii, "Descricao");
				lista.append(codigo);
				lista.append(";");				
			}
		}
		
		return lista.toString();

	}
}
