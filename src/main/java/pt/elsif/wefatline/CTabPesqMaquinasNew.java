/*
 * A search field for machine records, built on CTabPesq_Base. _Init hands the filter-dialog layout
 * and a local search database to the base class, then ThisInit sets the SQL, the list columns and
 * the dialog callbacks. Picking a row calls _setConteudo with that row's column value. That method
 * loads a TBL_Maquinas by key asynchronously, stores it in mConteudo, updates the title and
 * notifies the onClicou listeners. Register listeners after _Init: until then thisInstance is
 * null, and entries stored with it never match later.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqMaquinasNew extends CTabPesq_Base{

	private CTabPesqMaquinasNew thisInstance;


	public interface onClicouListener{
		public void onClicou(TBL_Maquinas conteudo);
	}

	private ArrayList<CTabPesqMaquinasNewEventListeners> mListeners = new ArrayList<CTabPesqMaquinasNewEventListeners>();
	private class CTabPesqMaquinasNewEventListeners {
		public onClicouListener listener;
		public CTabPesqMaquinasNew instance;
	}

	/**
	 * Calls each registered listener whose stored instance is this control, passing the current
	 * mConteudo. Entries with a null listener are skipped.
	 */
	private void fireOnClicou(){
		for (CTabPesqMaquinasNewEventListeners item : mListeners) {
			if (item.instance == thisInstance)
				if (item.listener != null)
					item.listener.onClicou(mConteudo);
		}
	}

	/**
	 * Each call appends a new entry and nothing removes one, so registering the same listener
	 * twice makes it fire twice.
	 */
	public void setOnClicouListener(onClicouListener pListener){
		CTabPesqMaquinasNewEventListeners item = new CTabPesqMaquinasNewEventListeners();
		item.instance = thisInstance;
		item.listener = pListener;
		mListeners.add(item);
	}


	// *********************************************************
	// ** Construtores
	// *********************************************************
	public CTabPesqMaquinasNew(Context context){
		super(context);
	}

	public CTabPesqMaquinasNew(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Uses "PesqMaquinas.db3" as the search database when no name is given.
	 */
	public void _Init(Context pContext, boolean paramComRegistoNulo, boolean paramComAdicionar, boolean paramComPesquisar){
		_Init(pContext, paramComRegistoNulo, paramComAdicionar, paramComPesquisar, "PesqMaquinas.db3");
	}

	/**
	 * ThisInit runs after the base setup, so the table, SQL and columns it sets are applied on top
	 * of it.
	 */
	public void _Init(Context pContext, boolean paramComRegistoNulo, boolean paramComAdicionar, boolean paramComPesquisar, String pPesqDB) {
		super._Init(pContext, paramComRegistoNulo, paramComAdicionar, paramComPesquisar,
				R.layout.ctabpesq_basedlg_filtrosmaquinas, pPesqDB,
				0);
		ThisInit();
	}


	private TBL_Maquinas mConteudo = new TBL_Maquinas();
	/**
	 * Trimming makes a code of only spaces count as empty; mConteudo is expected to be non-null
	 * here.
	 */
	public boolean _isVazio(){
		return (mConteudo.Codigo.trim().length()==0);
	}
	public TBL_Maquinas _getConteudo(){
		if (mConteudo == null) mConteudo = new TBL_Maquinas();
		return mConteudo;
	}

	public void _setConteudo(String pChave){

		mConteudo = new TBL_Maquinas();
		mConteudo.setOnLoadedListener(new TBL_Maquinas.onLoadedListener() {

			@Override
			public void onLoaded(TBL_Maquinas data) {

				// A null load result becomes an empty record; a searched key that is not found
				// then shows its own title.
				if (data == null)data = new TBL_Maquinas();
				mConteudo = data;
				_setConteudo(mConteudo);
				if (data.Codigo.length() == 0 && pChave != null && pChave.trim().length() > 0) {
					setTextoTitulo("Máquina não encontrada: " + pChave);
				}
			}
		});
		mConteudo.LoadDB(getContext(), pChave);

	}



	/**
	 * Picks the title from the record: a non-empty Codigo gives "Codigo - Descricao", e.g. "M01 -
	 * Trator"; an empty one falls back to mInitialText. Listeners fire in every branch, including
	 * for an empty record.
	 */
	public void _setConteudo(TBL_Maquinas pConteudo){
		mConteudo = pConteudo;
		if (mConteudo.Codigo.length()>0){
			setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Descricao);
		} else
		if (mConteudo.Codigo.trim().length()>0){
			setTextoTitulo("Máquina não encontrada: " + mConteudo.Codigo);
		} else {
			setTextoTitulo(mInitialText);
		}
		fireOnClicou();
	}

	private void ThisInit(){
		thisInstance = this;
		setDialogTitle("Pesquisa de Máquinas");
		
		_SetInicialText("Máquinas - Clique para selecionar");
		setTableName("TabMaquinas");
		// The letters query groups machines by the first two characters of Descricao, upper-cased.
		setSQLLetras( "Select distinct upper(SUBSTRING(Descricao,1,2)) as Letra "
				+ " from TabMaquinas WHERE Record>0 ");
		setSQLBase( "Select TabMaquinas.NumRegisto, TabMaquinas.Codigo, "
				+ "TabMaquinas.Descricao, TabMaquinas.Ano, TabMaquinas.Motor "
				+ "from TabMaquinas With (NoLock) "
				+ "Where TabMaquinas.NumRegisto>0 ");
		setSQLLista("Select TabMaquinas.NumRegisto, TabMaquinas.Codigo, TabMaquinas.Descricao, TabMaquinas.Ano, TabMaquinas.Motor from TabMaquinas Where TabMaquinas.NumRegisto>0 ");
		setOrderBase(" Order by TabMaquinas.Descricao ");
		setCampoDescricao("TabMaquinas.Descricao");
		setDialogTitle("Pesquisa de Máquinas");

		// The code column gets a left padding of 10; the widths 120, 380, 60 and 150 set the four
		// list columns.
		ListViewColumn item = new ListViewColumn("Codigo",  "Código",   120, 0, 0, "", 0); item.paddingLeft = 10;
		listViewColumns.add(item);
		listViewColumns.add(new ListViewColumn("Descricao", "Descrição",380, 0, 0, "", 0));
		listViewColumns.add(new ListViewColumn("Ano",       "Ano",       60, 0, 0, "", 0));
		listViewColumns.add(new ListViewColumn("Motor",     "Motor | Nº Série", 150, 0, 0, "", 0));

		setFieldForRecordID("NumRegisto");

		// Each non-empty filter field adds an "and ... like '%value%'" clause with single quotes
		// doubled. Example: Codigo "ab" and Ano "2010" give " and TabMaquinas.Codigo like '%ab%'
		// and TabMaquinas.Ano like '%2010%' ". With all fields empty the filter string is empty.
		setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {

			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg pDialog) {
				StringBuilder sb = new StringBuilder();
				ETextBox txt = (ETextBox) dlgPesq.findViewById(R.id.txtCodigo);
				if (txt.getText().toString().trim().length()>0)
					sb.append(" and TabMaquinas.Codigo like '%" + txt.getText().toString().trim().replace("'", "''") + "%'");
				txt = (ETextBox) dlgPesq.findViewById(R.id.txtDescricao);
				if (txt.getText().toString().trim().length()>0)
					sb.append(" and TabMaquinas.Descricao like '%" + txt.getText().toString().trim().replace("'", "''") + "%' ");
				txt = (ETextBox) dlgPesq.findViewById(R.id.txtAno);
				if (txt.getText().toString().trim().length()>0)
					sb.append(" and TabMaquinas.Ano like '%" + txt.getText().toString().trim().replace("'", "''") + "%' ");
				txt = (ETextBox) dlgPesq.findViewById(R.id.txtMotor);
				if (txt.getText().toString().trim().length()>0)
					sb.append(" and TabMaquinas.Motor like '%" + txt.getText().toString().trim().replace("'", "''") + "%' ");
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

		// Clearing only resets the stored record; it neither fires the listeners nor changes the
		// title here.
		setOnClicouClearListener_usointerno(new onClearListener() {

			@Override
			public void onClear() {
				mConteudo = new TBL_Maquinas();
			}
		});


	}



}
