/*
 * Shows the components of a product being invoiced and lets the user pick which ones go on the
 * invoice. The constructor lays out the dialog and starts LoadComposicao. That task reads the
 * Composicao table in the background into two shared structures: mRetComposicao, the result handed
 * back, and mrecs, the groups shown by lvwProAdapter. Checkbox and radio listeners change the
 * Lanca flag of the shown records. OK checks mandatory groups with CheckProLanca, copies the flags
 * into mRetComposicao through getListaProLanca and reports to the listener. When the loaded
 * settings call for no question, the dialog is never shown and the same result is reported at
 * once.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class frmFaturaCli1_dlgComposicao 
		extends EDialog
{
	private Context mctx;
	private frmFaturaCli1_dlgComposicao thisInstance;
	
	private TBL_Produtos m_Produto;
	private EBotao butCancelar;
	private EBotao butOk;
	private ListView lvwComposicao;
	private ETextView tvComposicaoDesc;

	/**
	 * Quantity step and message flag. Every loaded row overwrites them, so the last row's values
	 * decide how quantities are scaled and whether the dialog is shown.
	 */
	private double mQtyCtrl = 0;
	private int mInibirMsgAviso = 0;
	private boolean mShowDialog = true;
	private boolean mLoadingComp = true;
	
	private OnDialogComposicaoResultListener mResultListener = null;
	/**
	 * Gets OK=false on cancel or load failure, and true once selections are copied. The price
	 * argument is -1 unless getListaProLanca took ValorFinal.
	 */
	public interface OnDialogComposicaoResultListener {
	    public void OnDialogComposicao(boolean OK, CComposicao Retorno, double m_precoaplicado_composicao_vigora);
	}
	
	private boolean mRet = false;
	
	/**
	 * -1 means no composition price applies. getListaProLanca replaces it with ValorFinal only
	 * when the header PrecoVigora is 0.
	 */
	private double m_precoaplicado_composicao_vigora = -1; 
	
	/**
	 * Quantity entered for the parent product. It scales each component's Quantidade during the
	 * load.
	 */
	private double m_quantidadelancada = 0;
	
	/**
	 * Result passed to the listener: header price data plus one CComposicaoProd per loaded row.
	 * getListaProLanca fills in their Lanca flags.
	 */
	private CComposicao mRetComposicao = new CComposicao ();
	
    /**
     * Database file that LoadComposicao opens when its background work runs.
     */
    private String mVerProdutoDBName = "VerProduto.db3";
    
    public void setVerProdutoDBName(String value) {
    	this.mVerProdutoDBName = value;
    }
    public String getVerProdutoDBName() { return(this.mVerProdutoDBName); }
    
	/**
	 * Builds the dialog and starts loading at once. The dialog is shown only later, from
	 * LoadComposicao.onPostExecute, and only if user input is needed.
	 */
	public frmFaturaCli1_dlgComposicao(Context _ctx, double quantidadelancada , TBL_Produtos _rec ) {
		super(_ctx);
		
		this.mctx = _ctx;
		thisInstance = this;
		
		m_Produto = _rec;
		
		m_quantidadelancada =  quantidadelancada;
		
		InitDialog();
	}
	
	public void setOnDialogResultListener(OnDialogComposicaoResultListener listener) {
	    this.mResultListener = listener;
	}
	
	/**
	 * Wires the layout, the product description and both buttons before starting the load, so the
	 * list and buttons exist when onPostExecute runs.
	 */
	private void InitDialog()
	{
        int IDLayout = R.layout.frmfaturacli1_dlg_composicao;
        int ID_lvwComposicao = R.id.lvwComposicao;
        int ID_tvComposicaoDesc = R.id.tvComposicaoDesc;
		
		setContentView(IDLayout);

		butCancelar = (EBotao) findViewById(R.id.butCancelarComposicao);
		butOk = (EBotao) findViewById(R.id.butSelecionarComposicao);
		
		lvwComposicao = (ListView) findViewById(ID_lvwComposicao);
		
		tvComposicaoDesc = (ETextView) findViewById(ID_tvComposicaoDesc);
		tvComposicaoDesc.setText(m_Produto.Descricao);
		
		butCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// Cancel reports false without copying selections, so the ProdLanca entries keep
				// the Lanca 0 set at load.
				mRet = false;
				
				if (thisInstance.mResultListener != null)
	        	{
					thisInstance.mResultListener.OnDialogComposicao(mRet, mRetComposicao, m_precoaplicado_composicao_vigora);
	        	}
				
				thisInstance.dismiss();
			}
		});

		butOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				
				// Every G2 group must have a chosen product before the result can be built.
				if ( !CheckProLanca() ){
					new EAlert(mctx).e_ShowInfoAlert("Seleção de Produtos da Composição", "Existem agrupamentos obrigatórios sem produtos indicados!", "Voltar", null);
				}else{
					
					// Copies the on-screen selections into mRetComposicao before it goes to the
					// listener.
					getListaProLanca();
					
					mRet = true;
					
					if (thisInstance.mResultListener != null)
		        	{
						thisInstance.mResultListener.OnDialogComposicao(mRet, mRetComposicao, m_precoaplicado_composicao_vigora);
		        	}

					thisInstance.dismiss();
				}
			}
		});
		
		LoadComposicao load = new LoadComposicao();
		load.execute();
	}
	
	/**
	 * Loads the composition off the UI thread behind a progress dialog. Afterwards it either shows
	 * the dialog or completes it without asking.
	 */
	private class LoadComposicao 
		extends EAsyncTask<Void, Void, Void>
	{
		private EProgressDialog diag = null;
		private boolean mFalhaCarga = false;
		
		protected void onPreExecute() 
		{
			diag = EProgressDialog.e_CreateProgressDialog(mctx, false, "Aguarde por favor", "Carregando Produtos...");
			
			// The adapter is cleared here; onPostExecute sets a new one over mrecs.
			madapter = null;

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) 
		{
			RecComposicao recComp;
			AgrupComposicao grupoComp;
			
			CComposicaoProd compProd;
			
			// mrecs is rebuilt from scratch, and the adapter reads it only after this method
			// returns.
			mrecs = new ArrayList<frmFaturaCli1_dlgComposicao.AgrupComposicao>();

	        String qry_sql = "";
	        
	        DB_Transf dbt = new DB_Transf(mctx, mVerProdutoDBName);
	        dbt.open();
	        try
	        {
	        	Funcoes.string_getCurrentDateAMD();
	        	
	        	// Ordering by Agrupamento, then Condicao, keeps each group's rows together.
	        	// NumRegisto fixes the product order inside each group.
	        	qry_sql = "Select Armazem, QtyCtrl, InibirMensagemAviso, "
	        				+" NumRegisto,ProdutoComp, ProdutoCompDesc, "
	        				+" PrecoVenda1,PrecoVenda2,PrecoVenda3,PrecoVenda4,PrecoVenda5,PrecoVenda6,PrecoVenda7, " 
	        				+" Quantidade, PrecoVigora_Comp, PrecoVigora, PrecoValor, Preco, "
	        				+" Condicao, Agrupamento, ValorFinal "
	        				+" From Composicao "
	        				+ "Order By Agrupamento, Condicao, NumRegisto ";
	        	
	            Cursor c = dbt.rawQuery_COLLATE(qry_sql, null);
	        	boolean FirstRow = true;
	            while (c.moveToNext())
	            {
	            	// The header price fields are taken from the first row only.
	            	if(FirstRow){
	            		mRetComposicao.PrecoVigora = c.getInt(c.getColumnIndex("PrecoVigora"));
	            		mRetComposicao.ValorFinal = c.getDouble( c.getColumnIndex("ValorFinal") );
	            		FirstRow = false;
	            	}
	            	
	            	// One CComposicaoProd per row, starting unselected. getListaProLanca later
	            	// sets its Lanca from the RecComposicao with the same code.
	            	compProd = new CComposicaoProd();
	        		
	        		compProd.Armazem	 = c.getString(c.getColumnIndex("Armazem"));
	        		compProd.Produto	 = c.getString(c.getColumnIndex("ProdutoComp"));
	        		compProd.PrecoVigora = c.getInt(c.getColumnIndex("PrecoVigora_Comp"));
	        		compProd.Preco 		 = c.getString(c.getColumnIndex("Preco"));
	        		compProd.PrecoValor = c.getDouble(c.getColumnIndex("PrecoValor"));
	        		compProd.Quantidade = c.getDouble(c.getColumnIndex("Quantidade"));
	        		
	        		compProd.Lanca = 0;
					mRetComposicao.ProdLanca.add(compProd);
	        		
	        		mQtyCtrl = c.getDouble(c.getColumnIndex("QtyCtrl"));
	        		mInibirMsgAviso = c.getInt(c.getColumnIndex("InibirMensagemAviso"));
	        		
	            	recComp = new RecComposicao();
	            	recComp.Armazem = c.getString(c.getColumnIndex("Armazem"));
	            	recComp.PrecoVigora = c.getDouble(c.getColumnIndex("PrecoVigora_Comp"));
	            	recComp.Codigo = c.getString(c.getColumnIndex("ProdutoComp"));
	            	recComp.Descricao = c.getString(c.getColumnIndex("ProdutoCompDesc"));
	            	
	            	// With a positive QtyCtrl, Quantidade is multiplied by the number of whole
	            	// QtyCtrl steps in the entered quantity. Quantidade 2, entered 7, QtyCtrl 3
	            	// gives 2 * (int)(7/3) = 4, and entered 2 gives 2 * 0 = 0. Otherwise it scales
	            	// directly: 2 * 7 = 14.
	            	if(mQtyCtrl >0){
	            		recComp.Quant = c.getDouble(c.getColumnIndex("Quantidade")) * (int)( m_quantidadelancada / mQtyCtrl );
	            	}else{
	            		recComp.Quant = c.getDouble(c.getColumnIndex("Quantidade")) * m_quantidadelancada;
	            	}
	            	// The returned product carries the scaled quantity, replacing the raw
	            	// Quantidade read above.
	            	compProd.Quantidade = recComp.Quant;
	            	
	            	// Starting selection by condition: PF and PO start selected, G1, G2 and G3
	            	// start unselected, and any other code keeps the default 1.
	            	recComp.Lanca = 1;
	            	
	            	String strVarCondicao = c.getString(c.getColumnIndex("Condicao"));
	            	String strVarAgrupamento = c.getString(c.getColumnIndex("Agrupamento"));
	            	// Groups are keyed by agrupamento text followed by condition, so one
	            	// agrupamento with two conditions forms two groups.
	            	String strSortKey = strVarAgrupamento + strVarCondicao;
	            	
					if(!strVarCondicao.equals("PF")){
						if(strVarCondicao.equals("PO")){
		            		recComp.Lanca = 1;
		            	}else if(strVarCondicao.equals("G3")){
		            		recComp.Lanca = 0;
		            	}else if(strVarCondicao.equals("G2")){
		            		recComp.Lanca = 0;
		            	}else if(strVarCondicao.equals("G1")){
		            		recComp.Lanca = 0;
		            	}
	            	}
					
	            	grupoComp = null;
	            	// Linear search for an existing group. A new group is appended in first-seen
	            	// order, which is also the display order.
	            	for(AgrupComposicao gc : mrecs){
	            		if(gc.sortKey.equals(strSortKey) && gc.AgrupOp.equals(strVarCondicao) ){
	            			grupoComp = gc;
	            			break;
	            		}
	            	}
	            	if(grupoComp == null){
	            		grupoComp = new AgrupComposicao();
	            		grupoComp.Agrup = strVarAgrupamento;
	            		grupoComp.AgrupOp = strVarCondicao;
	            		// All four branches set the same transparent background and white text.
	            		if(strVarCondicao.equals("G2")){
	            			grupoComp.AgrupBack	= Color.TRANSPARENT;
	            			grupoComp.AgrupFore	= Color.WHITE;
		            	}else if(strVarCondicao.equals("G1")){
		            		grupoComp.AgrupBack	= Color.TRANSPARENT;
	            			grupoComp.AgrupFore	= Color.WHITE;
		            	}else if(strVarCondicao.equals("G3")){
		            		grupoComp.AgrupBack	= Color.TRANSPARENT;
	            			grupoComp.AgrupFore	= Color.WHITE;
		            	}else{
		            		grupoComp.AgrupBack	= Color.TRANSPARENT;
	            			grupoComp.AgrupFore	= Color.WHITE;
		            	}
	            		grupoComp.sortKey = strSortKey;
	            		mrecs.add(grupoComp);
	            	}
	            	grupoComp.prodComp.add(recComp);
	            }
	            
	            c.close();
	            
	            // When there is more than one group, every product of each G2 group is reset to
	            // unselected.
	            if(mrecs.size() > 1){
	            	for(AgrupComposicao gc : mrecs){
	            		if(gc.AgrupOp.equals("G2")){
	            			for(RecComposicao rc : gc.prodComp){
	            				rc.Lanca = 0;
	            			}
	            		}
	            	}
	            }
	            
	        }
	        catch (SQLException e) {
				// This runs off the UI thread, so a query failure is only flagged here and
				// reported to the user in onPostExecute.
				e.printStackTrace();
				mFalhaCarga = true;
			}
	        finally
	        {
	    		// The database is closed whether or not the load failed.
	    		if (dbt.Database().isOpen()) { dbt.close(); }
	        }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute( result );

			// The adapter is attached even on failure, so the list shows whatever groups were
			// built before the error.
			madapter = new lvwProAdapter();			
			lvwComposicao.setAdapter(madapter);		

			if (diag != null)
			{
				diag.e_dismiss();
			}
	        
	        // On failure the caller gets OK=false and the dialog closes without ever being shown.
	        if (mFalhaCarga) {
	        	mLoadingComp = false;
	        	new EAlert(mctx).e_ShowInfoAlert("Seleção de Produtos da Composição", "Não foi possível carregar a composição do produto!", "Voltar", null);
	        	mRet = false;
	        	if (thisInstance.mResultListener != null)
	        	{
	        		thisInstance.mResultListener.OnDialogComposicao(mRet, mRetComposicao, m_precoaplicado_composicao_vigora);
	        	}
	        	dismiss();
	        	return;
	        }
	        
	        mShowDialog = true;
	        // No question is asked when the entered quantity is below QtyCtrl or warnings are
	        // inhibited. With a positive QtyCtrl, the first case means every scaled quantity was
	        // 0; for example, entered 2 with QtyCtrl 3 skips the dialog.
	        if( m_quantidadelancada < mQtyCtrl ){
	        	mShowDialog = false;
	        }else if(mInibirMsgAviso == 1){
	        	mShowDialog = false;
	        }
	        
	        mLoadingComp = false;
	        
	        if(mShowDialog){
		        show();
	        }else{
	        	
	        	// Accepts the selections made at load time, with no user input.
	        	getListaProLanca();
	        	
	        	mRet = true;
	        	
	        	if (thisInstance.mResultListener != null)
	        	{
	        		thisInstance.mResultListener.OnDialogComposicao(mRet, mRetComposicao, m_precoaplicado_composicao_vigora);
	        	}
	        	
	        	dismiss();
	        }
			
		}
	}
	
	/**
	 * Copies each shown record's Lanca into every ProdLanca entry with the same product code.
	 * Matching is by code, not position, so when a code appears in several records the last one in
	 * group order wins. When the header PrecoVigora is 0, the applied price becomes ValorFinal;
	 * otherwise it keeps its value.
	 */
	private void getListaProLanca(){

		if( mRetComposicao.PrecoVigora == 0){
        	m_precoaplicado_composicao_vigora = mRetComposicao.ValorFinal;
        }
        
		for (int i = 0; i < mrecs.size(); i++) {
			
			for (int j = 0; j < mrecs.get(i).prodComp.size(); j++) {
				
				for (int k = 0; k < mRetComposicao.ProdLanca.size(); k++) {
					if( mRetComposicao.ProdLanca.get(k).Produto.equals( ( mrecs.get(i).prodComp.get(j).Codigo ) )){
						mRetComposicao.ProdLanca.get(k).Lanca = mrecs.get(i).prodComp.get(j).Lanca;
					}
				}
			}
		}
	}
	
	/**
	 * Returns false once a G2 group has no product with Lanca set; setting i to the size ends the
	 * outer loop early. With no G2 groups it returns true.
	 */
	private boolean CheckProLanca(){
		
		boolean verifica = true;
		
		for (int i = 0; i < mrecs.size(); i++) {
			
			if(mrecs.get(i).AgrupOp.equals("G2")){
									
				int countSelected = 0;
				for (int j = 0; j < mrecs.get(i).prodComp.size(); j++) {
					countSelected += mrecs.get(i).prodComp.get(j).Lanca;
				}
				if(countSelected == 0){
					verifica = false;
					i = mrecs.size();
				}
			}
		}
		
		return verifica;
	}
	
	/**
	 * One list row: the agrupamento text, its condition code, its colours and the records shown
	 * under it. The loader replaces the default colours.
	 */
	private class AgrupComposicao {
		public String Agrup = "";
		public String AgrupOp = "";
		public int AgrupBack = Color.argb(0xFF, 0x00, 0x00, 0x00);
		public int AgrupFore = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
		public String sortKey = "";
		public ArrayList<RecComposicao> prodComp = new ArrayList<RecComposicao>();
	}
	
	/**
	 * One component as shown. Lanca is 1 when chosen and 0 when not, and CheckProLanca sums it.
	 */
	private class RecComposicao {
		public String Armazem = "";
		public String Codigo = "";
		public String Descricao = "";
		public double Quant = 0;
		public double PrecoVigora = 0;
		public int Lanca = 1;
	}

	private lvwProAdapter madapter;
	private ArrayList<AgrupComposicao> mrecs;
	/**
	 * Shows one row per group, with one checkbox or radio line per component inside it.
	 */
	private class lvwProAdapter extends BaseAdapter 
	{
		@Override
		public int getCount() {
			return mrecs.size();
		}

		@Override
		public Object getItem(int position) {
			return mrecs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = null;
			// A recycled view is emptied and then dropped, so a fresh group row is inflated on
			// every call.
			if(	(row = convertView) != null)
			{
			    ((LinearLayout) row).removeAllViews();
			    row = null;
			}
			
			if (row == null)
			{
				LayoutInflater inflater = 
					(LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate
						(R.layout.frmfaturacli1_dlgcomp_rowagrup, null);
				row.setId(position);
			}

			AgrupComposicao rec = mrecs.get(position);
			
			row.setBackgroundColor(rec.AgrupBack);
			
			ETextView tvRowAgrupDesc = (ETextView) row.findViewById(R.id.tvRowAgrupDesc);
			tvRowAgrupDesc.setTextColor(rec.AgrupFore);
			
			String AgrupamentoText = "";
			// PO gets no label text, since no branch covers it.
			if(rec.AgrupOp.equals("PF")){
				AgrupamentoText = "(Fixo)";
			}else if(rec.AgrupOp.equals("G3")){
				AgrupamentoText = (rec.Agrup.trim().length() == 0 ) ? "(Facultativo)" : rec.Agrup + " " + "(Facultativo)";
			}else if(rec.AgrupOp.equals("G2")){
				AgrupamentoText = rec.Agrup + " " + "(Obrigatório - Escolha um do grupo)";
			}else if(rec.AgrupOp.equals("G1")){
				AgrupamentoText = (rec.Agrup.trim().length() == 0 ) ? "(Escolha um do grupo)" : rec.Agrup + " " + "(Escolha um do grupo)";
			}
			tvRowAgrupDesc.setText(AgrupamentoText);
			
			LinearLayout rowProduto = null;
			long rowProdutoId = 0;
			LinearLayout rowComp = (LinearLayout) row.findViewById(R.id.rowCompAgrup);
			for (int x = 0; x < rec.prodComp.size(); x++) {
				final RecComposicao recProd = rec.prodComp.get(x);
				
				// Row id built from the zero-padded group and product positions
				rowProdutoId = Long.parseLong( 
						Funcoes.string_Zerar( String.valueOf(position), 10) + 
						Funcoes.string_Zerar( String.valueOf(x), 10) );
				
				// The id is looked up inside this group's container. If it is not found, a product
				// line is inflated, given the id and added.
				rowProduto = (LinearLayout) rowComp.findViewById(	(int) rowProdutoId );
				if (rowProduto == null)
				{
					LayoutInflater inflater = 
						(LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							rowProduto = (LinearLayout) inflater.inflate
									(R.layout.frmfaturacli1_dlgcomp_rowproduto, null);
							rowProduto.setId( (int) rowProdutoId );
							rowComp.addView(rowProduto);
				}
	
				CheckBox cbProduto = (CheckBox) rowProduto.findViewById(R.id.rowCompCheck);
				cbProduto.setTextColor( rec.AgrupFore );
				// The tag holds the group position, so the listeners can find their group in
				// mrecs.
				cbProduto.setTag( String.valueOf(position) );
				
				RadioButton rbProduto = (RadioButton) rowProduto.findViewById(R.id.rowCompOpt);
				rbProduto.setTextColor( rec.AgrupFore );
				rbProduto.setTag( String.valueOf(position) );
				
				TextView tvRowCompTvQty = (TextView) rowProduto.findViewById(R.id.rowCompTvQty);
				tvRowCompTvQty.setText(Funcoes.string_FDNum(recProd.Quant, MainMod.config_ParamGeral.CasaDecQuant) );
				tvRowCompTvQty.setTextColor( rec.AgrupFore );
				
				// PF shows a disabled checkbox, so fixed components cannot be unticked. G2 is the
				// only condition that uses the radio button.
				if(rec.AgrupOp.equals("PO")){
					rbProduto.setVisibility(View.GONE);
					cbProduto.setVisibility(View.VISIBLE);
					cbProduto.setChecked(Funcoes.boolean_IntToBool( recProd.Lanca) );
					cbProduto.setEnabled(true);
					cbProduto.setText( recProd.Descricao );
				}else if(rec.AgrupOp.equals("PF")){
					rbProduto.setVisibility(View.GONE);
					cbProduto.setVisibility(View.VISIBLE);
					cbProduto.setChecked(Funcoes.boolean_IntToBool( recProd.Lanca) );
					cbProduto.setEnabled(false);
					cbProduto.setText( recProd.Descricao );
				}else if(rec.AgrupOp.equals("G3")){
					rbProduto.setVisibility(View.GONE);
					cbProduto.setVisibility(View.VISIBLE);
					cbProduto.setChecked(Funcoes.boolean_IntToBool( recProd.Lanca  ));
					cbProduto.setEnabled(true);
					cbProduto.setText( recProd.Descricao );
				}else if(rec.AgrupOp.equals("G2")){
					cbProduto.setVisibility(View.GONE);
					rbProduto.setVisibility(View.VISIBLE);
					rbProduto.setChecked(Funcoes.boolean_IntToBool( recProd.Lanca  ));
					rbProduto.setEnabled(true);
					rbProduto.setText( recProd.Descricao );
				}else if(rec.AgrupOp.equals("G1")){
					rbProduto.setVisibility(View.GONE);
					cbProduto.setVisibility(View.VISIBLE);
					cbProduto.setChecked(Funcoes.boolean_IntToBool( recProd.Lanca  ));
					cbProduto.setEnabled(true);
					cbProduto.setText( recProd.Descricao );
				}
				
				// Attached after setChecked, so filling the row does not fire it. G1 clears the
				// whole group before applying the new state, so at most one product is chosen and
				// unchecking leaves none. G3, PO and other codes toggle only their own product.
				cbProduto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						AgrupComposicao item = (frmFaturaCli1_dlgComposicao.this.mrecs.get(Integer.valueOf(buttonView.getTag().toString())));
						if(item.AgrupOp.equals("G3")){
							recProd.Lanca = Funcoes.int_BoolToInt(isChecked);
						}else if(item.AgrupOp.equals("G1")){
							for (int y = 0; y < item.prodComp.size(); y++) {
								item.prodComp.get( y).Lanca = 0;
			        		}
							recProd.Lanca = Funcoes.int_BoolToInt(isChecked);
						}else{
							recProd.Lanca = Funcoes.int_BoolToInt(isChecked);
						}
						// Redraws the list so the other lines of the group show the cleared flags.
						lvwProAdapter.this.notifyDataSetChanged();
					}
				});
				
				// Clears every product of the group, then sets this one, so a checked G2 group has
				// exactly one choice.
				rbProduto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						AgrupComposicao item = (frmFaturaCli1_dlgComposicao.this.mrecs.get(Integer.valueOf(buttonView.getTag().toString())));
						for (int y = 0; y < item.prodComp.size(); y++) {
							item.prodComp.get( y).Lanca = 0;
		        		}
						recProd.Lanca = Funcoes.int_BoolToInt(isChecked);
						lvwProAdapter.this.notifyDataSetChanged();
					}
				});
			}

			
			return row;
		}
	}
	
}
