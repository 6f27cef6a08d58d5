/*
 * Wraps the shared search control so the user can pick a payment method. _Init passes the dialog
 * layout and database name to the base class, then ThisInit sets the SQL texts, the list columns
 * and three handlers. Picking a row in the dialog passes its NumRegisto to _setConteudo. That
 * method loads a TBL_PagaComo through LoadDB, updates the title text and raises onClicou for
 * listeners tied to this instance. Clearing swaps in a blank record and raises onLimpou.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqPagaComoNew extends CTabPesq_Base
{
	//##########################################################
	//## Eventos
	//##########################################################
	
	private onLimpouListener mOnLimpou = null;
	/**
	 * Each entry pairs a listener with the value thisInstance had when it was registered; entries
	 * are only ever added.
	 */
	private ArrayList<CTabPesqPagaComoNewEventListeners> mListeners = new ArrayList<CTabPesqPagaComoNewEventListeners>();
	
	public interface onLimpouListener { void onLimpou(); }
	public interface onClicouListener { void onClicou(TBL_PagaComo oReg); }
	private class CTabPesqPagaComoNewEventListeners
	{
		public CTabPesqPagaComoNew instance;
		public onClicouListener listener;
	}
	
	//Paga Como
	private CTabPesqPagaComoNew thisInstance;
	private TBL_PagaComo mConteudo = new TBL_PagaComo();

	public CTabPesqPagaComoNew(Context context) {
		super(context);
	}
	public CTabPesqPagaComoNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLimpouListener(onLimpouListener pNovoEventListener) {
		mOnLimpou = pNovoEventListener;
	}
	/**
	 * Calls the listeners in registration order with the current record. It skips any entry whose
	 * stored instance is not thisInstance, so a listener registered before _Init set thisInstance
	 * is never called.
	 */
	private void fireOnClicou(){
		for (CTabPesqPagaComoNewEventListeners lItem : mListeners) {
			if (lItem.instance!=thisInstance)
				continue;
			if (lItem.listener==null) continue;
			lItem.listener.onClicou(mConteudo);
		}
	}
	
	public void setOnClicouListener(onClicouListener pNovoEventListener) {
		CTabPesqPagaComoNewEventListeners eventItem = new CTabPesqPagaComoNewEventListeners();
		eventItem.instance = thisInstance;
		eventItem.listener = pNovoEventListener;
		mListeners.add(eventItem);
	}
	//#endregion Eventos
	
	public void _Init(Context pCtx, boolean pVisivelTituloOuFiltros, boolean pVisivelListaBtDialog, boolean pHabilitarClickInBtDialog){
		// Uses the default database name when the caller gives none.
		_Init(pCtx, pVisivelTituloOuFiltros, pVisivelListaBtDialog, pHabilitarClickInBtDialog, "PesqPagaComo.db3" );
	}
	public void _Init(Context pCtx, boolean pVisivelTituloOuFiltros, boolean pVisivelListaBtDialog, boolean pHabilitarClickInBtDialog, String pNomeBaseDados ){
		super._Init(pCtx, 
					pVisivelTituloOuFiltros //pVisivelTituloOuFiltros
				,	pVisivelListaBtDialog //pVisivelListaBtDialog
				,	pHabilitarClickInBtDialog //pHabilitarClickInBtDialog
				,	R.layout.ctabpesq_basedlg_filtroscoddesc //pLayoutDialog
				,	pNomeBaseDados //pNomeBaseDados
				,  0 //pLayoutAdicionar
				);
		// thisInstance is set only here, so listener registration must come after _Init.
		ThisInit();
	}
	
	private void ThisInit(){
		thisInstance = this;
		
		setDialogTitle ( "Pesquisa de Formas de Pagamento");
		
		_SetInicialText ( "Formas de Pagamento - Clique para selecionar");
		
		setTableName("PagaComo");
		// All three queries keep only rows with NumRegisto>0. The letters query returns the
		// distinct first three characters of Descricao in upper case. The base and list queries
		// return the four fields that the columns below display.
		setSQLLetras("Select distinct upper(SUBSTRING(PagaComo.Descricao,1,3)) as Letra  from PagaComo With (NoLock) WHERE PagaComo.NumRegisto>0 ");
		setSQLBase("Select PagaComo.NumRegisto, PagaComo.Codigo, PagaComo.Descricao, PagaComo.Reembolso from PagaComo With (NoLock) Where PagaComo.NumRegisto>0 ");
		setSQLLista("Select PagaComo.NumRegisto, PagaComo.Codigo, PagaComo.Descricao, PagaComo.Reembolso from PagaComo Where PagaComo.NumRegisto>0 ");
		
		setOrderBase(" Order by PagaComo.Descricao ");
		setCampoDescricao("PagaComo.Descricao");
		
		setDialogTitle ( "Pesquisa de Formas de Pagamento");
		
		//ListView com campo Codigo
		ListViewColumn oCol = new ListViewColumn("Codigo","Código", 90, 0, 0, "", 0);
		oCol.paddingLeft = 10;
		listViewColumns.add(oCol);
		listViewColumns.add(new ListViewColumn("Descricao","Descrição", 400, 0, 0, "", 0));
		listViewColumns.add(new ListViewColumn("Reembolso","Reembolso", 80, 0, 3, "0:N\u00E3o;1:Sim;", 0));
		
		// Builds extra WHERE clauses from the dialog fields, doubling single quotes. Example: code
		// a'b gives " and PagaComo.Codigo like '%a''b%'". Empty fields add nothing, so an empty
		// string means no filter.
		setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg Pesq) {
				StringBuilder querySQL = new StringBuilder();
				
				//Filtro do Campo código
				ETextBox txtCodigo = (ETextBox) dlgPesq.findViewById(R.id.txtCodigo);
				if( txtCodigo.getText().toString().trim().length()>0 ){
					querySQL.append(" and PagaComo.Codigo like '%" + txtCodigo.getText().toString().trim().replace("'", "''") + "%'");
				}
				
				//Filtro do Campo descricao
				ETextBox txtDescricao = (ETextBox) dlgPesq.findViewById(R.id.txtDescricao);
				if( txtDescricao.getText().toString().trim().length()>0 ){
					querySQL.append(" and PagaComo.Descricao like '%" + txtDescricao.getText().toString().trim().replace("'", "''") + "%' ");
				}
				
				Pesq.setFiltrosAndLoad(querySQL.toString());
			}
		});
		
		setOnClicouDialogListaListener(new onClicouDialogListaListener() {
			@Override
			public void onClicouDialogLista(String pNumRegisto, int pPos, long pId, double pValor) {
				// Only the record number is used: the record is reloaded from the database, which
				// then raises onClicou.
				_setConteudo(pNumRegisto);
			}
		});
		
		setOnClicouClearListener_usointerno(new onClearListener() {
			@Override
			public void onClear() {
				// A blank record makes _isVazio return true after a clear.
				mConteudo = new TBL_PagaComo();
				if (mOnLimpou!=null){
					mOnLimpou.onLimpou();
				}
			}
		});
		
	}
	
	//Controle
	public boolean _isVazio(){
		// A code that is blank or only spaces counts as empty.
		return (mConteudo.Codigo.trim().length()==0);
	}
	
	//Forma de Pagamento
	public TBL_PagaComo _getConteudo() {
		if (mConteudo==null){ mConteudo = new TBL_PagaComo(); }
		return mConteudo;
	}
	public void _setConteudo(String pNumRegistoFormaPagamento){ 
		_setConteudo(pNumRegistoFormaPagamento, true);
	}
	public void _setConteudo(final String pNumRegistoFormaPagamento, final boolean pFireClicou){ 
		// The held record is replaced before loading starts, so until onLoaded runs, _getConteudo
		// returns a blank record.
		mConteudo = new TBL_PagaComo();
		mConteudo.setOnLoadedListener ( new TBL_PagaComo.onLoadedListener() {
			@Override
			public void onLoaded(TBL_PagaComo pConteudoForma) {
				if (pConteudoForma==null){ pConteudoForma=new TBL_PagaComo(); }
				mConteudo = pConteudoForma;
				// Example: code 01 with description Cash shows "01 - Cash". An unknown number 7
				// shows the not-found text with 7. An empty number restores the initial text.
				if (mConteudo.Codigo.length()>0 ){
					setTextoTitulo ( mConteudo.Codigo + " - " + mConteudo.Descricao);
				} else {
					if (pNumRegistoFormaPagamento.trim().length()>0){
						setTextoTitulo ( "Forma de Pagamento não encontrada: " + pNumRegistoFormaPagamento);
					} else {
						setTextoTitulo ( mInitialText);
					}
				}
				// Passing false lets a caller preload a value without notifying listeners.
				if (pFireClicou)
					fireOnClicou();
			}
		});
		mConteudo.LoadDB(getContext(), pNumRegistoFormaPagamento);
	}
	
}
