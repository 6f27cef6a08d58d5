/*
 * Shows a dialog that the user cannot cancel by tapping outside it. The dialog lists observation
 * texts and lets the user tick several of them, then passes their text back. The constructor sets
 * up a checkbox list whose rows are identified by NumRegisto and sorted by Observa, wires the two
 * buttons and starts LoadDBObs. That task shows a progress dialog, downloads HistoricoObs into the
 * local ObsLin.db3 and, on success, fills the list from that local table. Select joins the ticked
 * rows' Observa values and gives the string to the registered listener before closing.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;

public class frmObsLin_dlg extends EDialog {
	
	/**
	 * Shared with LoadDBObs, which creates it in onPreExecute and dismisses it in onPostExecute.
	 */
	EProgressDialog m_pgDialog;
	
	ListViewManager m_lvwLista;
	
	public interface onSelecionouListener {
	    void onSelecionou(String observacoes);
	}

	private onSelecionouListener onSelecionou = null;
	
	private Context mctx;
	
	frmObsLin_dlg thisinstance = this;
	
	public frmObsLin_dlg(Context context) {
		super(context);

		mctx = context;
		
		this.setCancelable(false); 
		e_set_Perc_height(0.7f);
		e_set_Perc_width(0.9f);
		
				
	    setContentView(R.layout.frmobslin_dlg);
	    
	    Funcoes.void_SizeDialog_Perc(mctx, this, .6f, 0.75);
	            
	    m_lvwLista = (ListViewManager) findViewById(R.id.lvwLista);
		ListViewColumn col;
		col = new ListViewColumn("Observa", "Observação", 50, 0, 0, "", 0, false, true);
		m_lvwLista.e_addColumn(col);
			
		// NumRegisto is the column that e_setFieldForRecordID names as the row identity; Observa
		// is the text that is collected on select.
		col = new ListViewColumn("NumRegisto", "", 0, 0, 4, "", 0);
		m_lvwLista.e_addColumn(col);
	    	    
	    m_lvwLista.e_setDbName("ObsLin.db3");
	    m_lvwLista.e_setPermanentSelector(true);
	    m_lvwLista.e_setFieldForRecordID("NumRegisto");
	    m_lvwLista.e_setSorted(true);
	    m_lvwLista.e_setSortkey("Observa");
	    m_lvwLista.e_setCheckBoxes(true);
	    // Tick state is bound to the Sel field, which the download query sets to 0 for every row,
	    // so the list opens with nothing ticked.
	    m_lvwLista.e_SetFieldForCheckbox("Sel");
	    
	    EBotao but = (EBotao) findViewById(R.id.butSelecionar);
	    but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				// With nothing ticked the dialog stays open and the listener is not called.
				if (m_lvwLista.e_getCheckedCount() == 0) {
					EAlert alert = new EAlert(mctx);
					alert.e_ShowInfoAlert("Atenção", "Não selecionou nenhuma observação!", "Ok", null);
					
					return;
				}
				
				StringBuilder observacoes = new StringBuilder();
				for (int i=0;i<m_lvwLista.e_getRecordCount();i++) {
					if (m_lvwLista.e_getItemChecked(i)) {
						// The separator goes only between entries, so ticked rows "A" and "C" give
						// "A\nC" with no trailing newline.
						if (observacoes.length() > 0)
							observacoes.append("\n");
						observacoes.append(m_lvwLista.e_getStringColumnValue(i, "Observa"));
					}
				}
				
				// The listener is optional; without one the selection is dropped, but the dialog
				// still closes.
				if (onSelecionou != null)
					onSelecionou.onSelecionou(observacoes.toString());

				dismiss();
			}
		});
	    but = (EBotao) findViewById(R.id.butCancelar);
	    but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	    
	    // Loading starts as soon as the dialog is built, so the list stays empty until
	    // onPostExecute runs.
	    new LoadDBObs(mctx).execute();
	}
	
	public void setOnSelecionouListener(onSelecionouListener l) {
	    onSelecionou = l;
	}
	
	private class LoadDBObs extends EAsyncTask<Void, Void, RetDiversos> {
		
		private Context m_ctx;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			 m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false,
		                "Carregando Observações", "Aguarde por favor...");
			
		}
		
		public LoadDBObs(Context ctx) {
			m_ctx = ctx;
		}
		
		@Override
		protected RetDiversos doInBackground(Void... arg0) {
			ServiceConnect wsoap = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);
			// The server-side query cuts Observa to 8000 characters and adds a constant Sel
			// column. It fills the same file and table that the list reads back in onPostExecute.
			return wsoap.Get_Server_Data_DB3("ObsLin.db3", "HistoricoObs",
					"Select 0 as Sel,NumRegisto,Codigo, Substring(Observa,1,8000) as Observa from HistoricoObs Order by Substring(Observa,1,8000)");
			
		}
		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			
			if (m_pgDialog != null)
				m_pgDialog.e_dismiss();
			
			// The error text loses an "exp_" prefix before it is shown, so "exp_Timeout" is
			// displayed as "Timeout". The list is not loaded on failure.
			if (!result.boolResult) {
				EAlert alert = new EAlert(mctx);
				String errmsg = result.strResult;
				if (errmsg.startsWith("exp_")) 
					errmsg = errmsg.substring(4);
				alert.e_ShowInfoAlert("Atenção", errmsg, "Ok", null);
			}
			else {
				// Reads the local copy just downloaded. The ordering repeats the one already used
				// in the server query.
				m_lvwLista.e_setSQLStatement("Select * from HistoricoObs order by Observa");
				m_lvwLista.e_Load();
			} 
		}
	}

}
