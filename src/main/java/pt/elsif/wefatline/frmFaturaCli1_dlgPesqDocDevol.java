/*
 * Dialog for choosing an earlier document to reference in a return, filtered by client, date range
 * and the product given at construction. Showing the dialog, and each press of the search button,
 * builds an async task that asks the web service to fill the local database DocsRefDev.db3. When
 * that succeeds, the list reloads from that database's Docs table. The shared progress dialog is
 * shown when a task is built and hidden when loading ends or the call fails. Selecting a row
 * passes its type, number and the first four characters of its date to the registered listener,
 * then closes the dialog.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class frmFaturaCli1_dlgPesqDocDevol extends EDialog {
	
	private CTabPesqClientesNew m_ctabpesqcliente;
	private ListViewManager m_lvwDocs;
	private Edata m_dataini;
	private Edata m_datafim;
	private Context mctx;
	EProgressDialog m_pgDialog;
    /**
     * May stay null, in which case the select button only closes the dialog.
     */
    private onSelectListener mListener;
   
    public void SetOnSelectListener(onSelectListener listener)
    {
    	mListener = listener;
    }
    
   	/**
   	 * The product is sent with every search; the client seeds the client picker and the automatic
   	 * first search.
   	 */
   	private String m_produto;
   	private String m_cliente;
   	
	/**
	 * Only stores arguments; the layout does not exist until onCreate, so no view may be touched
	 * here.
	 */
	public frmFaturaCli1_dlgPesqDocDevol(Context context,String cliente,String produto) 
	{
		super(context);
		m_produto = produto;
	    m_cliente = cliente;
		mctx = context;
	}

	private String mdata = "";
	private boolean bigscr = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		e_set_Perc_height(0.7f);
		e_set_Perc_width((float)0.9);

		// Created once and reused by every task, whose constructor shows it, so it must exist
		// before any task is built.
		m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Carregando", "Aguarde por favor...");
		
		//=============================================================================
		//CARREGAR LAYOUT
		setContentView(R.layout.frmfaturacli1_docref_dev);
		//=============================================================================
		
		m_ctabpesqcliente = (CTabPesqClientesNew) findViewById(R.id.frmfaturacli1_doc_ref_dev_ctabpesqClientes);
		m_ctabpesqcliente._Init(mctx,true,true,false);
		m_ctabpesqcliente._setConteudo(m_cliente);
		
    	m_datafim = (Edata) findViewById(R.id.frmfaturacli1_doc_ref_dev_edatDataFim);
    	m_datafim.e_setDataNow();
    	m_datafim.e_setTitle("Data Final");
    	
    	// Data inicial: 60 dias antes da data atual
    	String dataIniAMD = Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", -60, Funcoes.string_getCurrentDateAMD()));
    	// The start date is today minus 60 days, converted to the AMD string form that
    	// e_setDataAMD takes.
    	m_dataini = (Edata) findViewById(R.id.frmfaturacli1_doc_ref_dev_edatDataIni);
    	m_dataini.e_setDataAMD(dataIniAMD);
    	m_dataini.e_setTitle("Data Inicial");
    	
    	String data = m_dataini.e_getDataAMD();
    	Funcoes.gregoriancalendar_DateAdd("d", -60, data);
    	
    	EPicBotao butPesquisar = (EPicBotao)findViewById(R.id.frmfaturacli1_doc_ref_dev_butPesquisar);
    	butPesquisar.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			// Values are read at click time, so changes made after opening are used; the
    			// client here is the picker's Codigo, not the constructor argument.
    			String cliente = m_ctabpesqcliente._getConteudo().Codigo;
    			String dataini = m_dataini.e_getDataAMD();
    			String datafim = m_datafim.e_getDataAMD();
    			WeFatLine_FaturaCli1_GetDocsRefDev task = new WeFatLine_FaturaCli1_GetDocsRefDev(mctx,cliente,dataini,datafim,m_produto);
    			task.execute();
			}
    	});
    	
    	
    	//GRELHA
    	m_lvwDocs = (ListViewManager) findViewById(R.id.frmfaturacli1_doc_ref_dev_lvwLista);
    	
    	EBotao butSelecionar = (EBotao) findViewById(R.id.frmfaturacli1_doc_ref_dev_butSelecionar);
    	butSelecionar.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			if (m_lvwDocs.e_getSelectedRecordIndex() < 0)
        			return;
    			
    			if (m_lvwDocs.e_getSelectedRecordIndex() >= 0)
    			{
    				String tipo = m_lvwDocs.e_getStringColumnValue("Tipo");
	    			String numero = m_lvwDocs.e_getStringColumnValue("Numero");
	    			String data = m_lvwDocs.e_getStringColumnValue("Data");
	    			
	    			if (null != mListener)
	    				mListener.onSelect(tipo, numero, data.substring(0,4));
	    			// Closes whether or not a listener is set.
	    			dismiss();
    			}
    			else
    			{
    				new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o", "N\u00e3o selecionou nenhuma localiza\u00e7\u00e3o!", "OK", null);
    			}
			}
    	});
    	
    	EBotao butCancelar = (EBotao) findViewById(R.id.frmfaturacli1_doc_ref_dev_butCancelar);
    	butCancelar.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
	    			dismiss();
			}
    	});
        	
    	//DEFINIR ALTURA CAB E LINHAS
    	m_lvwDocs.e_setCabHeight(MainMod.config_alturacabvw);
        m_lvwDocs.e_setRowHeight(50);
        
        //DEFINIR COLUNA E PROPRIEDADES
        ListViewColumn lvcFatura = new ListViewColumn("Tipo", "Tipo", 80,0,0,"",0);
        m_lvwDocs.e_addColumn(lvcFatura);
 
        ListViewColumn lvcNumero = new ListViewColumn("Numero", "N\u00famero", 100,0,0,"",0);
        m_lvwDocs.e_addColumn(lvcNumero);
        
        ListViewColumn lvcData = new ListViewColumn("Data", "Data", 100,0,1,"",0);
        m_lvwDocs.e_addColumn(lvcData);
        
        ListViewColumn lvcCliente = new ListViewColumn("Terceiro", "Cliente", 100,0,0,"",0);
        m_lvwDocs.e_addColumn(lvcCliente);
        
        
        // Its decimal places come from MainMod.config_ParamGeral.CasaDecQuant.
        ListViewColumn lvcQty = new ListViewColumn("QuantNormal", "Qty", 100,1,2,"",MainMod.config_ParamGeral.CasaDecQuant,false,true);
        m_lvwDocs.e_addColumn(lvcQty);
        
        //DEFINIR QUERY E BD
        m_lvwDocs.e_setDbName("DocsRefDev.db3");
        m_lvwDocs.e_setPermanentSelector(true);
        m_lvwDocs.e_setCheckBoxes(false);
        m_lvwDocs.e_setFieldForRecordID("");
        // Reads the same DocsRefDev.db3 file that the task's service call is given, so the two
        // names must stay equal.
        m_lvwDocs.e_setSQLStatement("Select * from Docs ");
        m_lvwDocs.e_setSorted(true);
    	
    	
    	// The first search runs when the dialog is shown, using the constructor's client code and
    	// the default dates.
    	setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				WeFatLine_FaturaCli1_GetDocsRefDev task = new WeFatLine_FaturaCli1_GetDocsRefDev(mctx,m_cliente,m_dataini.e_getDataAMD(),m_datafim.e_getDataAMD(),m_produto);
		    	task.execute();
			}
		});
	}
	
	/**
	 * Calls the web service off the UI thread and then reloads the list, working through the outer
	 * dialog's m_pgDialog and m_lvwDocs.
	 */
	private class WeFatLine_FaturaCli1_GetDocsRefDev extends EAsyncTask<Void, Void, RetDiversos> {

		Context mctx;
		String mcliente, mdataini, mdatafim, mproduto;
		
		public WeFatLine_FaturaCli1_GetDocsRefDev(Context context, String cliente,String dataini,String datafim,String produto)
		{
			mctx = context;
			mcliente = cliente;
			mdataini = dataini;
			mdatafim = datafim;
			mproduto = produto;
			
			// Shown here, so progress appears as soon as a task object is built, before execute.
			m_pgDialog.e_show();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
			m_pgDialog.e_show();
		}
		
		@Override
		protected RetDiversos doInBackground(Void... params) {
			// This leads to onProgressUpdate, which shows the progress dialog again.
			publishProgress();
			
			// The dialog's context must be an Activity, or this cast throws ClassCastException.
			ServiceConnect sc = new ServiceConnect((Activity) mctx,mctx,MainMod.WS_Service_ServerAddress);
			RetDiversos ret;
			ret = sc.WeFatLine_FaturaCli1_GetDocsRefDev("DocsRefDev.db3",mcliente,mdataini,mdatafim,mproduto);
						
			return ret;
		}
		
		@Override
		protected void onPostExecute(RetDiversos result) {
			super.onPostExecute(result);
			
	        // On success the database holds the results, and e_Load reads them; the listener hides
	        // progress and selects the first row if there is any.
	        if (result.boolResult)
			{
	    		m_lvwDocs.e_Load();
	    		
	    		m_lvwDocs.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
	    		    @Override
	    		    public void onLoadFinished(int count) {
	    		        // Executado quando o ListView terminar de carregar.
	    		    	
	    		    	if (m_pgDialog != null)
	    		    		m_pgDialog.e_dismiss();
	    		    	
	    		    	if (count > 0)
	        				m_lvwDocs.e_setSelectedItemIndex(0);
	    		    	
	    		    }
	    		});
	    		
	        }
			else
			{
				if (m_pgDialog != null)
		    		m_pgDialog.e_dismiss();
				
				EAlert alert = new EAlert(mctx);
				// The first four characters are dropped and the rest is shown with a period added;
				// a nine-character result shows its last five. A result of four characters or
				// fewer shows no alert.
				if (result.strResult.length() > 4)
					alert.e_ShowInfoAlert("Aten\u00e7\u00e3o", result.strResult.substring(4) + ".", "Ok", null);
			}
			
		}
		
		
	}
	
	public interface onSelectListener
	{
		 public void onSelect(String tipo, String numero, String data);
	}


}
