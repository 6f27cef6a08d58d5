/*
 * A search field for measure records (TabMedidas), built on CTabPesq_Base. _Init passes the filter
 * layout and a local search database to the base class, then ThisInit sets the SQL, the two list
 * columns and the dialog callbacks. A chosen row's column value goes to _setConteudo, which loads
 * a TBL_TabMedidas by that key asynchronously. The loaded record is kept in mConteudo, sets the
 * title and is passed to every onClicou listener. The clear callback resets mConteudo to an empty
 * record.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqMedidasNew extends CTabPesq_Base{


	private CTabPesqMedidasNew thisInstance;

	public interface onClicouListener{
		public void onClicou(TBL_TabMedidas conteudo);
	}
	public interface onFalhouListener{
		public void onFalhou();
	}

	private ArrayList<CTabPesqMedidasNewEventListeners> mListeners = new ArrayList<CTabPesqMedidasNewEventListeners>();
	private class CTabPesqMedidasNewEventListeners {
		public onClicouListener listener;
		public CTabPesqMedidasNew instance;
	}

	/**
	 * Calls each listener whose stored instance equals thisInstance, passing mConteudo.
	 */
	private void fireOnClicou(){
		for (CTabPesqMedidasNewEventListeners item : mListeners) {
			if (item.instance == thisInstance)
				if (item.listener != null)
					item.listener.onClicou(mConteudo);
		}
	}

	/**
	 * thisInstance is never assigned in this class, so it is null both here and in fireOnClicou,
	 * and the comparison there still matches. Entries accumulate with no removal.
	 */
	public void setOnClicouListener(onClicouListener pListener){
		CTabPesqMedidasNewEventListeners item = new CTabPesqMedidasNewEventListeners();
		item.instance = thisInstance;
		item.listener = pListener;
		mListeners.add(item);
	}

	private onFalhouListener onFalhou = null;
	/**
	 * Stores a single listener; a later call replaces the earlier one.
	 */
	public void setOnFalhouListener(onFalhouListener pListener){
		onFalhou = pListener;
	}

	// *********************************************************
	// ** Construtores
	// *********************************************************
	public CTabPesqMedidasNew(Context context){
		super(context);
	}

	public CTabPesqMedidasNew(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Uses "PesqMedidas.db3" as the search database when no name is given.
	 */
	public void _Init(Context pContext, boolean paramComRegistoNulo, boolean paramComAdicionar, boolean paramComPesquisar){
		_Init(pContext, paramComRegistoNulo, paramComAdicionar, paramComPesquisar, "PesqMedidas.db3");
	}

	public void _Init(Context pContext, boolean paramComRegistoNulo, boolean paramComAdicionar, boolean paramComPesquisar, String pPesqDB) {
		super._Init(pContext, paramComRegistoNulo, paramComAdicionar, paramComPesquisar,
							R.layout.ctabpesq_basedlg_filtrosmedidas, pPesqDB,
							0);

		ThisInit();
	}

	private TBL_TabMedidas mConteudo = new TBL_TabMedidas();
	/**
	 * A code of only spaces counts as empty; mConteudo is expected to be non-null here.
	 */
	public boolean _isVazio(){
		return (mConteudo.Codigo.trim().length()==0);
	}
	public TBL_TabMedidas _getConteudo(){
		if (mConteudo == null) mConteudo = new TBL_TabMedidas();
		return mConteudo;
	}

	/**
	 * Puts a blank record in place at once; the loaded result arrives later in onLoaded.
	 */
	public void _setConteudo(String pChave){

		mConteudo = new TBL_TabMedidas();
		mConteudo.setOnLoadedListener(new TBL_TabMedidas.onLoadedListener() {
			
			@Override
			public void onLoaded(TBL_TabMedidas data) {
				
				// A null result becomes an empty record, so the Codigo checks below do not fail.
				if (data == null){
					data = new TBL_TabMedidas();
				}
				
				mConteudo = data;
				
				// Picks the title from the result: a found code shows the code. A missing one with
				// a non-blank key, e.g. "205/55", shows "Media não encontrada: 205/55". A blank
				// key restores the initial text. Listeners fire in all three cases.
				if (mConteudo.Codigo.length()>0){
					setTextoTitulo(mConteudo.Codigo);
				} else
				if (pChave.trim().length()>0){
					setTextoTitulo("Media não encontrada: " + pChave);
				} else {
					setTextoTitulo(mInitialText);
				}
				fireOnClicou();
			}
		});
		mConteudo.LoadDB(getContext(), pChave);
		
		
	}




	private void ThisInit()  {
		setDialogTitle("Pesquisa de Medidas");
		_SetInicialText("Medidas - Clique para selecionar");
		setTableName("TabMedidas");
		// The letters query groups measures by the first two characters of Codigo, upper-cased.
		setSQLLetras("Select distinct upper(SUBSTRING(TabMedidas.Codigo,1,2)) as Letra "
				+ "from TabMedidas With (NoLock) "
				+ "WHERE TabMedidas.NumRegisto>0 ");

		setSQLBase("Select TabMedidas.NumRegisto, TabMedidas.Codigo, TabMedidas.Medida "
				+ "from TabMedidas With (NoLock) "
				+ "Where TabMedidas.NumRegisto>0 ");
		setSQLLista("Select TabMedidas.NumRegisto, TabMedidas.Codigo, TabMedidas.Medida from TabMedidas Where TabMedidas.NumRegisto>0 ");
		
		setOrderBase(" Order by TabMedidas.Codigo ");
		setCampoDescricao("TabMedidas.Codigo");
		setDialogTitle("Pesquisa de Medidas");

		ListViewColumn item = new ListViewColumn("Codigo",  "Código",   190, 0, 0, "", 0);
		item.paddingLeft = 10;
		listViewColumns.add(item);
		// The Medida column is 250 wide and, unlike the code column, takes non-zero values in the
		// other constructor arguments.
		listViewColumns.add(new ListViewColumn("Medida", "Medida", 250, 1, 2, "", 10));
		
		// Only the code is filtered, using the txtMedida box as a like-clause with single quotes
		// doubled. An empty box gives an empty filter.
		setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg pDialog) {
				StringBuilder sb = new StringBuilder();
				ETextBox txt = (ETextBox) dlgPesq.findViewById(R.id.txtMedida);
				if (txt.getText().toString().trim().length()>0)
					sb.append(" and TabMedidas.Codigo like '%" + txt.getText().toString().trim().replace("'", "''") + "%'");
				
				pDialog.setFiltrosAndLoad(sb.toString());
			}
		});
		
		
		// The chosen row's column value is used as the key for a fresh database load.
		setOnClicouDialogListaListener(new onClicouDialogListaListener() {

			@Override
			public void onClicouDialogLista(String columnValue, int numRegisto,	long wKey, double redeAssoc) {
				_setConteudo(columnValue);
			}
		});
		
		// Clearing only resets the stored record, without firing listeners or changing the title
		// here.
		setOnClicouClearListener_usointerno(new onClearListener() {
			
			@Override
			public void onClear() {
				mConteudo = new TBL_TabMedidas();
			}
		});
		

	}

	
	
}
