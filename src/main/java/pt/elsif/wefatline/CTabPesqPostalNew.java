/*
 * Wraps the shared search control so the user can pick a postal code, and adds a form for creating
 * new codes. Picking a row reloads the record by NumRegisto and goes through the object overload
 * of _setConteudo, which sets the title and raises onClicou. Gravar checks the add form and runs
 * CriaCodPostal in the background. That task asks the web service to create the code, parses the
 * returned record and sets it as the content. On success it also empties the form and closes the
 * dialog. Listeners are filtered by thisInstance, which is set only during _Init.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class CTabPesqPostalNew extends CTabPesq_Base
{
	private CTabPesqPostalNew thisInstance;
	/**
	 * Looked up on each Gravar press and kept as fields so that CriaCodPostal can empty them once
	 * the save succeeds.
	 */
	private ETextBox txtAddCodigo;
	private ETextBox txtAddDescricao;
	private ETextBox txtAddRua; 
	private ETextBox txtAddDistrito;
	private TBL_TabPostal mConteudo = new TBL_TabPostal();
	
	//#region Eventos
	
	public interface onClicouListener { void onClicou(TBL_TabPostal oReg); }
	private class CTabPesqPostalNewEventListeners
	{
		public CTabPesqPostalNew instance;
		public onClicouListener listener;
	}
	private ArrayList<CTabPesqPostalNewEventListeners> mListeners = new ArrayList<CTabPesqPostalNewEventListeners>();
	
	/**
	 * Calls, in registration order, each listener registered after _Init, passing the current
	 * record.
	 */
	private void fireOnClicou(){
		for (CTabPesqPostalNewEventListeners lItem : mListeners) {
			if (lItem.instance!=thisInstance)
				continue;
			if (lItem.listener==null) continue;
			lItem.listener.onClicou(mConteudo);
		}
	}
	public void setOnClicouListener(onClicouListener pNovoEventListener) {
		CTabPesqPostalNewEventListeners eventItem = new CTabPesqPostalNewEventListeners();
		eventItem.instance = thisInstance;
		eventItem.listener = pNovoEventListener;
		mListeners.add(eventItem);
	}
	
	//#endregion Eventos
	
	public CTabPesqPostalNew(Context context) {
		super(context);
	}
	public CTabPesqPostalNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	//#region Inicialization
	public void _Init(Context pCtx, boolean pVisivelTituloOuFiltros, boolean pVisivelListaBtDialog, boolean pHabilitarClickInBtDialog){
		// Uses the default database name when the caller gives none.
		_Init(pCtx, pVisivelTituloOuFiltros, pVisivelListaBtDialog, pHabilitarClickInBtDialog, "PesqTabPostal.db3" );
	}
	public void _Init(Context pCtx, boolean pVisivelTituloOuFiltros, boolean pVisivelListaBtDialog, boolean pHabilitarClickInBtDialog, String pNomeBaseDados ){
		super._Init(pCtx, 
					pVisivelTituloOuFiltros //pusarFiltrosAoInves
				,	pVisivelListaBtDialog //pHabilitarBtDialog
				,	pHabilitarClickInBtDialog //pUsarBtDialogMenuSubstitui
				,	R.layout.ctabpesq_basedlg_filtrostabpostal //pLayoutDialog
				,	pNomeBaseDados //pNomeBaseDados
				,  R.layout.ctabpesq_basedlg_adicionar_tabpostal //pLayoutAdicionar
				);
		ThisInit();
	}
	
	private void ThisInit(){
		
		thisInstance = this;
		
		setDialogTitle ( "Pesquisa de Códigos Postais");
		
		_SetInicialText ( "Códigos Postais - Clique para selecionar");
		
		setTableName("TabPostal");
		
		// Shows the add form whose layout was handed to the base as the last _Init argument.
		setShowAdicionar(true);

		setSQLLetras("Select distinct upper(SUBSTRING(TabPostal.Descricao,1,3)) as Letra  from TabPostal With (NoLock) WHERE TabPostal.NumRegisto>0 ");
		setSQLBase("Select TabPostal.NumRegisto, TabPostal.Codigo, TabPostal.Descricao, TabPostal.Rua from TabPostal With (NoLock) Where TabPostal.NumRegisto>0 ");
		setSQLLista("Select TabPostal.NumRegisto, TabPostal.Codigo, TabPostal.Descricao, TabPostal.Rua from TabPostal Where TabPostal.NumRegisto>0 ");
		
		// Ordering by Rua after Descricao keeps entries that share a description in street order.
		setOrderBase(" Order by TabPostal.Descricao, TabPostal.Rua ");
		setCampoDescricao("TabPostal.Descricao");
		
		//ListView com campo Codigo
		setDialogTitle ( "Pesquisa de Códigos Postais");
		ListViewColumn oCol = new ListViewColumn("Codigo","Código", 90, 0, 0, "", 0);
		oCol.paddingLeft = 10;
		listViewColumns.add(oCol);
		listViewColumns.add(new ListViewColumn("Descricao","Descrição", 250, 0, 0, "", 0));
		oCol = new ListViewColumn("Rua","Rua", 600, 0, 0, "", 0);
		oCol.paddingRight = 10;
		listViewColumns.add(oCol);
		
		// Adds one LIKE clause for each filled field, doubling single quotes. Example: filling
		// only Rua with Sol gives " and TabPostal.Rua like '%Sol%' ". With all fields empty, the
		// filter string is empty.
		setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg Pesq) {
				StringBuilder querySQL = new StringBuilder();
				
				//Filtro do Campo código
				ETextBox txtCodigo = (ETextBox) dlgPesq.findViewById(R.id.txtCodigo);
				if( txtCodigo.getText().toString().trim().length()>0 ){
					querySQL.append(" and TabPostal.Codigo like '%" + txtCodigo.getText().toString().trim().replace("'", "''") + "%'");
				}
				
				//Filtro do Campo descricao
				ETextBox txtDescricao = (ETextBox) dlgPesq.findViewById(R.id.txtDescricao);
				if( txtDescricao.getText().toString().trim().length()>0 ){
					querySQL.append(" and TabPostal.Descricao like '%" + txtDescricao.getText().toString().trim().replace("'", "''") + "%' ");
				}
				
				//Filtro do Campo rua
				ETextBox txtRua = (ETextBox) dlgPesq.findViewById(R.id.txtRua);
				if( txtRua.getText().toString().trim().length()>0 ){
					querySQL.append(" and TabPostal.Rua like '%" + txtRua.getText().toString().trim().replace("'", "''") + "%' ");
				}
				
				Pesq.setFiltrosAndLoad(querySQL.toString());
			}
		});
		
		setOnClicouDialogListaListener(new onClicouDialogListaListener() {
			@Override
			public void onClicouDialogLista(String pNumRegisto, int pPos, long pId, double pValor) {
				_setConteudo(pNumRegisto);
			}
		});
		
		// Unlike the payment picker, clearing only resets the record and notifies no one.
		setOnClicouClearListener_usointerno(new onClearListener() {
			@Override
			public void onClear() { mConteudo = new TBL_TabPostal(); }
		});
		
		//Adicionar código postal
		setonClicouDialogGravarListener(new CTabPesq_Base.onClicouDialogGravarListener(){
			@Override
			public void onClicouDialogGravar() {
				txtAddCodigo = (ETextBox) dlgPesq.findViewById(R.id.txtAddCodigo);
				txtAddDescricao = (ETextBox) dlgPesq.findViewById(R.id.txtAddDescricao);
				txtAddRua = (ETextBox) dlgPesq.findViewById(R.id.txtAddRua);
				txtAddDistrito = (ETextBox) dlgPesq.findViewById(R.id.txtAddDistrito);
				
				String nvCodigo = txtAddCodigo.getText().toString().trim();
				String nvDescricao = txtAddDescricao.getText().toString().trim();
				String nvRua = txtAddRua.getText().toString().trim();
				String nvDistrito = txtAddDistrito.getText().toString().trim();
				
				if (nvCodigo.length()==0){
					EAlert oAlert = new EAlert(getContext());
					oAlert.e_ShowInfoAlert("Atenção", "Não preencheu o código!", "OK", null);
					return;
				}

				if (nvDescricao.length()==0){
					EAlert oAlert = new EAlert(getContext());
					oAlert.e_ShowInfoAlert("Atenção", "Não preencheu a descrição!", "OK", null);
					return;
				}

				CriaCodPostal oCria = new CriaCodPostal(nvCodigo,nvDescricao, nvRua, nvDistrito);
				oCria.execute();
			}
		});
	}
	//#endregion Inicialization
	
	//#region JobTasks
	private class CriaCodPostal extends EAsyncTask<Void, Void, RetDiversos> {
		private String mCodigo = "";
		private String mDescricao = "";
		private String mRua = "";
		private String mDistrito = "";
		/**
		 * Starts as a blank record, so if the reply holds no TBL_TabPostal element, a blank record
		 * is what gets set as content.
		 */
		private TBL_TabPostal mConteudoRet = new TBL_TabPostal();

		public CriaCodPostal(String pCodigo, String pDescricao, String pRua, String pDistrito){
			mCodigo = pCodigo;
			mDescricao = pDescricao;
			mRua = pRua;
			mDistrito = pDistrito;
		}
		@Override protected void onPreExecute(){
			super.onPreExecute();
			dlgPesq.pgLoading.setVisibility(VISIBLE);
		}
		/**
		 * The service reply carries the new record as XML in retMsg. Only the first TBL_TabPostal
		 * element parsed is kept.
		 */
		@Override protected RetDiversos doInBackground(Void... params){
			ServiceConnect oConn = new ServiceConnect(MainMod.Last_OpenedActivity, getContext(), MainMod.WS_Service_ServerAddress);
			String strResultXML="";
			
			try{
				RetDiversos oRet = oConn.WeFatLine_CriaCodPostal(mCodigo, mDescricao, mRua, mDistrito);
				strResultXML = oRet.retMsg;
				List Conteudo = ServiceConnect.parseSoapXml(strResultXML, "TBL_TabPostal", TBL_TabPostal.class);
				if (Conteudo.size()>0){
					mConteudoRet = (TBL_TabPostal) Conteudo.get(0);
				}
				return oRet;
			} catch (Exception e) {
				// Any exception becomes a failed result carrying its message, so onPostExecute
				// always receives an object.
				RetDiversos oRet = new RetDiversos();
				oRet.strResult = e.getMessage();
				oRet.boolResult = false;
				e.printStackTrace();
				return oRet;
			}
		}
		
		/**
		 * On success: empties the add form, sets the returned record (which raises onClicou) and
		 * closes the dialog. On failure: shows the error text and leaves the dialog open so the
		 * input can be corrected.
		 */
		@Override protected void onPostExecute(RetDiversos e){
			super.onPostExecute(e);
			dlgPesq.pgLoading.setVisibility(GONE);
			if (e.boolResult){
				txtAddCodigo.setText("");
				txtAddDescricao.setText("");
				txtAddRua.setText("");
				txtAddDistrito.setText("");
				if (e.boolResult){
					if (mConteudoRet!=null){
						_setConteudo(mConteudoRet);
					}
					dlgPesq.dismiss();
				}
			} else {
				String retErro = e.strResult == null ? "" : e.strResult;
				// A leading "exp_" is stripped before display; a text "exp_Duplicado" shows as
				// "Duplicado". A null message shows an empty alert.
				if (retErro.startsWith("exp_")){
					retErro = retErro.substring(4);
				}
				EAlert oAlert = new EAlert(getContext());
				oAlert.e_ShowInfoAlert("Atenção", retErro, "OK", null);
			}
		}
	}
	//#endregion JobTasks
	
	//#region Controle
	public boolean _isVazio(){
		// A code that is blank or only spaces counts as empty.
		return (mConteudo.Codigo.trim().length()==0);
	}
	//#endregion Controle
	
	//#region Conteudo
	public TBL_TabPostal _getConteudo() {
		if (mConteudo==null){ mConteudo = new TBL_TabPostal(); }
		return mConteudo;
	}
	/**
	 * A null argument becomes a blank record, which restores the initial title. This overload
	 * always raises onClicou.
	 */
	public void _setConteudo(TBL_TabPostal pConteudoTabPostal){ 
		if (pConteudoTabPostal==null){ 
			pConteudoTabPostal=new TBL_TabPostal(); 
		}
		mConteudo = pConteudoTabPostal;
		if (mConteudo.Codigo.length()>0 ){
			setTextoTitulo ( mConteudo.Codigo + " - " + mConteudo.Descricao);
		} else {
			setTextoTitulo ( mInitialText);
		}
		fireOnClicou();
	}
	public void _setConteudo(String pNumRegistoTabPostal){ 
		// Until onLoaded runs, _getConteudo returns this blank record. An unknown number loads as
		// blank and shows the initial text, with no not-found message.
		mConteudo = new TBL_TabPostal();
		mConteudo.setOnLoadedListener ( new TBL_TabPostal.onLoadedListener() {
			@Override public void onLoaded(TBL_TabPostal pConteudoTabPostal) {
				if (pConteudoTabPostal==null){ pConteudoTabPostal=new TBL_TabPostal(); }
				mConteudo = pConteudoTabPostal;
				_setConteudo(mConteudo);
			}
		});
		mConteudo.LoadDB(getContext(), pNumRegistoTabPostal);
	}
	//#endregion Conteudo
}
