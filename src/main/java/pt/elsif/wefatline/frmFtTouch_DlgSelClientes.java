/*
 * Lets the user pick a customer, either through the customer search window or from a grid of
 * customers grouped by tier in the local ClientesDiv table. The constructor calls InitDialog,
 * which either opens the search at once or starts LoadPatamares. LoadPatamares reads the tiers,
 * builds one radio per tier and clicks the chosen one. Checking a radio starts LoadClientes, which
 * asks the web service for customer state, lists that tier's customers and gives each an icon.
 * Every choice reports a code and description to the listener, and cancelling reports two empty
 * strings. Both tasks share m_pgDialog, so one progress dialog can span the tier load and the
 * first customer load.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Janela para selecção dos clientes
 * 
 */
public class frmFtTouch_DlgSelClientes extends EDialog {

	private Context mctx;
	private String mDb3Name; // Nome da base de dados da empresa
	private EBotao butPesqCli;
	private RadioGroup radPatamares;
	private EGridBotoes gridClientes;

	private EProgressDialog m_pgDialog; // Dialog de progresso

	/**
	 * Every result goes through this listener; while it is null, search and grid choices are
	 * ignored and the dialog stays open.
	 */
	private onSelClienteResultListener mListener; // Listener de resultado da
													// seleção do cliente

	private String mCliAct; // Cliente actual

	/**
	 * Tier code to check once the tiers are loaded, taken from the current customer or else from
	 * the tier flagged as default.
	 */
	private String mSelPatamar = ""; // Patamar seleccionado

	/**
	 * When true, LoadPatamares clears mSelPatamar instead of looking up the current customer, so
	 * the default tier is used.
	 */
	private boolean mFirstSel = false; // Se activo, ignora o patamar do cliente actual
	private boolean mSemCliDiv; // Sem clientes diversos: abre directamente a pesquisa de clientes
	
	//Tamanho dos botoes
	private double mButWidth = 120;
	private double mButHeight = 120;

	/*********************************************************************
	 * 
	 * Chamada do Dialogo pai
	 * 
	 *********************************************************************/
	public void setOnSelClienteResultListner(onSelClienteResultListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Interface de transferencia do codigo e descrição do cliente selecionado
	 */
	public interface onSelClienteResultListener {
		public void OnSelCliente(frmFtTouch_DlgSelClientes dialog, String codigo, String descricao);
	}

	/**
	 * cliAct must not be null, since LoadPatamares trims it; an empty string means there is no
	 * current customer to preselect.
	 */
	public frmFtTouch_DlgSelClientes(Context context, String mDb3Name, boolean semCliDiv, String cliAct) {
		super(context);
		this.mctx = context;
		this.mDb3Name = mDb3Name;
		this.mSemCliDiv = semCliDiv;
		this.mCliAct = cliAct;
		InitDialog();
	}
	
	/*********************************************************************
	 * 
	 * Inicialização dos componentes do dialogo
	 * 
	 *********************************************************************/
	private void InitDialog() {
		this.e_set_Perc_height(0.9f);
		this.e_set_Perc_width(0.9f);
		setContentView(R.layout.frmfttouch_dlgselclientes);
		// Cancelling sends empty code and description, which lets the caller tell a cancellation
		// apart from a real choice.
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null)
					mListener.OnSelCliente(frmFtTouch_DlgSelClientes.this, "", "");
			}
		});
		setTitle("Seleção de Clientes");
		butPesqCli = (EBotao) findViewById(R.id.butPesqCli);
		butPesqCli.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CTabPesqClientesNew cli = new CTabPesqClientesNew(mctx);
				cli._Init(mctx,true, true, false);
				cli.setOnClicouListener(new CTabPesqClientesNew.onClicouListener() {
					
					@Override
					public void onClicou(TBL_Clientes tabclientes) {
						
						/**
						 * Apenas recebe o resultado de descrição outra se o campo existir preenchido
						 */
						if(tabclientes != null)
						{
							if( mListener != null)
							{
								String cliDescricao = tabclientes.Descricao;
								// A blank DescricaoOutra falls back to Descricao; for example "  "
								// trims to length 0, so Descricao is sent.
								String cliDescricaoSel = tabclientes.DescricaoOutra.trim().length() > 0 ? tabclientes.DescricaoOutra : cliDescricao;
								// The dialog closes before the listener is called, as in the grid
								// handler.
								dismiss();
								mListener.OnSelCliente(frmFtTouch_DlgSelClientes.this, tabclientes.Codigo, cliDescricaoSel);
							}
						}
					}
				});
				cli._ShowPesquisa();
			}
		});
		radPatamares = (RadioGroup) findViewById(R.id.radPatamares);
		
		//Sem clientes diversos abre directamente a pesquisa de clientes
		if(mSemCliDiv)
			butPesqCli.performClick();
		else
			new LoadPatamares().execute();
		
		// The grid is set up after LoadPatamares starts, which works because that task's result,
		// and any LoadClientes it triggers, is only handled after InitDialog returns.
		this.gridClientes = (EGridBotoes)findViewById(R.id.gridClientes);
		this.gridClientes.setPercentScreenSize(0.9f);
		this.gridClientes.E_setOnClickListener(new EGridBotoes.onItemClickListener() {
			
			@Override
			public void onItemClick(int pos, String cod, String desc,String icon) {
				
				if(mListener != null)
				{
					dismiss();
					mListener.OnSelCliente(frmFtTouch_DlgSelClientes.this, cod, desc);
				}
			}
		});
		
	}
	
	/**
	 * 
	 * Classe com dados do cli
	 *
	 */
	private class cliValues
	{
		String codigo = "";
		int contaTaloes = 0;
		String listaUtil = "";
	}
	
	
	/*******************************************************************
	 * 
	 * 
	 * Task assincrona para carregar os patamares
	 *
	 ********************************************************************/
	private class LoadPatamares extends EAsyncTask<Void, Void, RetDiversos>
	{

		/**
		 * Filled on the background thread and read in onPostExecute to build the radios.
		 */
		private ArrayList<CodDesc> patamares = new ArrayList<CodDesc>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressDialog();
		}

		@Override
		protected RetDiversos doInBackground(Void... params) {
			RetDiversos ret = new RetDiversos();
			ret.boolResult = true;
			
			DB_Transf db_transf = new DB_Transf(mctx, mDb3Name);
			try {
				db_transf.open();
				//Procura o patamar do cliente actual
				//Se não existir assume o patamar default
				if(!mFirstSel)
				{
					if(mCliAct.trim().length() > 0)
					{
						String sql = "Select Patamar, PatamarDesc from ClientesDiv " +
								"Where Codigo=?";
						Cursor v = db_transf.rawQuery_COLLATE(sql, new String[]{mCliAct});
						if(v.moveToNext())
						{
							mSelPatamar = v.getString(v.getColumnIndex("Patamar"));
						}
						v.close();
					}
				}
				else
				{
					mSelPatamar = "";
				}
				
				// Ordering by PatamarDesc makes the radios appear in description order.
				String sql = "Select distinct Patamar, PatamarDesc, PatamarDefault from ClientesDiv " +
						"Order By PatamarDesc";
				Cursor v = db_transf.rawQuery_COLLATE(sql, null);
				while(v.moveToNext())
				{
					CodDesc codDesc = new CodDesc(v.getString(v.getColumnIndex("Patamar")), 
							v.getString(v.getColumnIndex("PatamarDesc")), 
							v.getInt(v.getColumnIndex("PatamarDefault")));
					
					//Se nao tiver patamar seleccionado
					if(mSelPatamar.length() == 0)
					{
						//Assume o default
						if(codDesc.getDefault() == 1)
							mSelPatamar = codDesc.getCodigo();
					}
					patamares.add(codDesc);
				}
				v.close();
			}catch (Exception e) {
				ret.boolResult = false;
				ret.retMsg = e.getMessage();
			}finally
			{
				if(db_transf.Database().isOpen())
					db_transf.close();
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(RetDiversos result) {

			super.onPostExecute(result);
			if(!result.boolResult)
				Toast.makeText(mctx, result.retMsg, Toast.LENGTH_LONG).show();
			// Clearing first keeps a repeated load from adding duplicate radios.
			radPatamares.removeAllViews();
			LayoutInflater infl = LayoutInflater.from(mctx);
			if(patamares.size() > 0)
			{
				for(int i = 0; i < patamares.size(); i++)
				{
					ERatioButton_But radio = (ERatioButton_But)infl.inflate(R.layout.eradiobutton_but_baseimplementation, null, false);
					radio.setText(patamares.get(i).getDescricao());
					// The tag carries the tier code, used both by the check listener and by the
					// match against mSelPatamar.
					radio.setTag(patamares.get(i).getCodigo());
					radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked)
							{
								// Each radio that becomes checked starts its own LoadClientes for
								// that tier.
								new LoadClientes(buttonView.getTag().toString()).execute();
							}
						}
					});
					RadioGroup.LayoutParams param = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
					param.setMargins(10, 0, 0, 0);
					radio.setPadding(Funcoes.sp_to_pixel(mctx, 10), 0, Funcoes.sp_to_pixel(mctx, 10), 0);
					radio.setMinWidth(Funcoes.sp_to_pixel(mctx, 80));
					radio.setMaxWidth(Funcoes.sp_to_pixel(mctx, 120));
					radPatamares.addView(radio,param);
				}
				
				//Activa o patamar selecionado
				if(mSelPatamar.length() > 0)
				{
					for(int i = 0; i < radPatamares.getChildCount(); i++)
					{
						ERatioButton_But radEx = (ERatioButton_But)radPatamares.getChildAt(i);
						if(radEx.getTag().toString().equals(mSelPatamar))
						{
							// The click checks the radio, and its listener starts LoadClientes,
							// which later closes the progress dialog that is still open.
							radEx.performClick();
							break;
						}
					}
				}
				else //Seleciona o primeiro rádio
				{
					ERatioButton_But radEx = (ERatioButton_But)radPatamares.getChildAt(0);
					if(radEx != null)
					{
						radEx.performClick();
					}
				}
			}
			else
			{
				// With no tiers no LoadClientes will run, so the progress dialog must be closed
				// here.
				if(m_pgDialog != null)
				{
					m_pgDialog.e_dismiss();
				}
				
				m_pgDialog = null;
			}
		}
	}
	
	/**
	 * Task de carregamento dos clientes conforme o patamar selecionado
	 *
	 */
	private class LoadClientes extends EAsyncTask<Void, Void, Boolean>
	{
		private String mPatamarLoad;
		private String mLastErrorMsg = "";
		
		public LoadClientes(String patamar) 
		{
			this.mPatamarLoad = patamar;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressDialog();
			// The grid is detached and emptied before records are added on the background thread,
			// and E_SetAdapter reattaches it in onPostExecute.
			gridClientes.E_DisconnectAdapter();
			gridClientes.E_ClearRecords();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean boolResult = false;
			RetDiversos ret = new RetDiversos();
			String infoClientes = "";
			ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, mctx, MainMod.WS_Service_ServerAddress);
			try {
				ret = sc.WeFatLine_GetEstadoCliDiv();
				boolResult = ret.boolResult;
				if(!ret.boolResult)
					mLastErrorMsg = ret.retMsg;
				infoClientes = ret.strResult;
				// A reply of "anyType{}" is treated as an empty customer list.
				if(infoClientes.equals("anyType{}"))
					infoClientes = "";
			}catch (Exception e) {
				mLastErrorMsg = e.getMessage();
			}
			
			//Se foi extraido alguma informação dos clientes 
			if(boolResult)
			{
				
				HashMap<String, cliValues> mMapClientes = new HashMap<String, cliValues>();
				
				//Preenche o hashmap com a lista de clientes
				if(infoClientes.length() > 0)
				{
					String[] clientes = infoClientes.split("<@>");
					for(int i = 0; i < clientes.length; i++)
					{
						// Limit -1 keeps trailing empty fields, so "C01<#>2<#>" still gives three
						// parts with an empty list field.
						String[] detCliente = clientes[i].split("<#>", -1);
						cliValues c = new cliValues();
						c.codigo = detCliente[0];
						c.contaTaloes = Integer.valueOf(detCliente[1]);
						c.listaUtil = detCliente[2];
						// If a code appears twice, the later entry replaces the earlier one.
						mMapClientes.put(c.codigo, c);
					}
				}
				
				//Carrega os icones dos clientes
				gridClientes.E_AddBitmap("cli_livre_64", BitmapFactory.decodeResource(mctx.getResources(), R.drawable.cli_livre_64));
				gridClientes.E_AddBitmap("cli_cheio_64", BitmapFactory.decodeResource(mctx.getResources(), R.drawable.cli_cheio_64));
				gridClientes.E_AddBitmap("cli_cheio_talao_64", BitmapFactory.decodeResource(mctx.getResources(), R.drawable.cli_cheio_talao_64));
				DB_Transf db_transf = new DB_Transf(mctx, mDb3Name);
				try {
					db_transf.open();
					//Selecciona lista de clientes conforme patamar
					String sql = "Select * from ClientesDiv " +
							"Where Patamar=? " +
							"Order By Descricao";
					Cursor v = db_transf.rawQuery_COLLATE(sql, new String[]{this.mPatamarLoad});
					while(v.moveToNext())
					{
						String imgCli = "";
						// Icon rule: a customer not in the reply, or with an empty list, gets
						// cli_livre_64; a non-empty list with count 0 gets cli_cheio_64, for
						// example "C01<#>0<#>L1"; a count above 0 gets cli_cheio_talao_64.
						if(mMapClientes.containsKey(v.getString(v.getColumnIndex("Codigo"))))
						{
							cliValues cliVal = mMapClientes.get(v.getString(v.getColumnIndex("Codigo")));
							if(cliVal.listaUtil.length() > 0) //Talão com lista associada
							{
								if(cliVal.contaTaloes == 0)
									imgCli = "cli_cheio_64";
								else
									imgCli = "cli_cheio_talao_64";
							}
							else
								imgCli = "cli_livre_64";
						}
						else
						{
							imgCli = "cli_livre_64";
						}
						gridClientes.E_AddRecord(v.getString(v.getColumnIndex("Codigo")), 
								v.getString(v.getColumnIndex("Descricao")), 
								imgCli);
					}
					v.close();
				}catch (Exception e) {
					mLastErrorMsg = e.getMessage();
					boolResult = false;
				}finally
				{
					if(db_transf.Database().isOpen())
						db_transf.close();
				}
			}
			
			return boolResult;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The adapter is reattached even on failure, so the grid shows whatever records were
			// added.
			gridClientes.E_SetAdapter();
			if(!result)
				Toast.makeText(mctx, mLastErrorMsg, Toast.LENGTH_LONG).show();
			// Marks the current customer in the grid, if that customer is among the loaded
			// records.
			gridClientes.E_SetSelected(mCliAct, true);
			if(m_pgDialog != null)
			{
				m_pgDialog.e_dismiss();
			}
			
			// Clearing the reference makes the next setProgressDialog create a new progress
			// dialog.
			m_pgDialog = null;
		}
	}

	
	/**
	 * Fabrica dialogo de progresso de dados
	 */
	private void setProgressDialog() {
		// An existing progress dialog is reused, so tasks that run back to back share a single
		// one.
		if (m_pgDialog == null) {
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Aguarde por favor",
					"Carregando...");
		}
	}

}
