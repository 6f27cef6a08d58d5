/*
 * A search field for vehicle registrations (Matricula) drawn from MovCliente, built on
 * CTabPesq_Base. _Init passes the filter layout and search database to the base class, then
 * ThisInit sets the SQL, the single list column and the callbacks. A chosen row's registration
 * text becomes the content directly, with no database load. The title is updated and onClicou
 * listeners are notified only for a non-empty value. mConteudo holds the current TBL_Matricula and
 * is reset to an empty one on clear.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqMatriculasNew extends CTabPesq_Base{


	private CTabPesqMatriculasNew thisInstance;

	public interface onClicouListener{
		public void onClicou(TBL_Matricula conteudo);
	}

	private ArrayList<CTabPesqMatriculasNewEventListeners> mListeners = new ArrayList<CTabPesqMatriculasNewEventListeners>();
	private class CTabPesqMatriculasNewEventListeners {
		public onClicouListener listener;
		public CTabPesqMatriculasNew instance;
	}

	/**
	 * Only entries stored with this control's instance are called, each receiving mConteudo.
	 */
	private void fireOnClicou(){
		for (CTabPesqMatriculasNewEventListeners item : mListeners) {
			if (item.instance == thisInstance)
				if (item.listener != null)
					item.listener.onClicou(mConteudo);
		}
	}

	/**
	 * Entries accumulate with no removal; an entry stored before _Init has a null instance and
	 * never matches afterwards.
	 */
	public void setOnClicouListener(onClicouListener pListener){
		CTabPesqMatriculasNewEventListeners item = new CTabPesqMatriculasNewEventListeners();
		item.instance = thisInstance;
		item.listener = pListener;
		mListeners.add(item);
	}


	// *********************************************************
	// ** Construtores
	// *********************************************************
	public CTabPesqMatriculasNew(Context context){
		super(context);
	}

	public CTabPesqMatriculasNew(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Uses "PesqMatriculas.db3" as the search database when no name is given.
	 */
	public void _Init(Context pContext, boolean paramComRegistoNulo, boolean paramComAdicionar, boolean paramComPesquisar){
		_Init(pContext, paramComRegistoNulo, paramComAdicionar, paramComPesquisar, "PesqMatriculas.db3");
	}
	public void _Init(Context pContext, boolean paramComRegistoNulo, boolean paramComAdicionar, boolean paramComPesquisar, String pPesqDB) {
		super._Init(pContext, paramComRegistoNulo, paramComAdicionar, paramComPesquisar,
							R.layout.ctabpesq_basedlg_filtrosmatricula, pPesqDB,
							0);

		ThisInit();
	}

	private TBL_Matricula mConteudo = new TBL_Matricula();

	/**
	 * A registration of only spaces counts as empty.
	 */
	public boolean _isVazio(){
		return (mConteudo.Matricula.trim().length()==0);
	}
	public TBL_Matricula _getConteudo(){
		if (mConteudo == null) mConteudo = new TBL_Matricula();
		return mConteudo;
	}

	/**
	 * The key itself becomes the record, so pChave must be non-null. A non-empty key such as
	 * "AA-00-BB" becomes the title and fires the listeners. An empty key restores the initial text
	 * without notifying anyone.
	 */
	public void _setConteudo(String pChave) {
		mConteudo = new TBL_Matricula();
		mConteudo.Matricula = pChave;
		if (mConteudo.Matricula.length()>0){
			setTextoTitulo(mConteudo.Matricula);
			fireOnClicou();
		} else
		if (pChave.trim().length()>0){
			setTextoTitulo("Matrícula não encontrada " + pChave);
		} else {
			setTextoTitulo(mInitialText);
		}
	}


	private void ThisInit()  {
		thisInstance = this;
		
		setDialogTitle("Pesquisa de Matrículas");
		_SetInicialText("Matrículas - Clique para selecionar");
		// Records are identified and listed by the Matricula text itself rather than a numeric
		// record number.
		setTableName("MovCliente");
		setSQLLetras("Select distinct Upper(SUBSTRING(Matricula,1,2)) as Letra "
				+ " from MovCliente With (NoLock) "
				+ "WHERE NumRegisto>0 ");
		// Distinct keeps each registration once even when MovCliente holds several rows for it;
		// the list query instead drops empty registrations.
		setSQLBase("Select Distinct Matricula from MovCliente With (NoLock) "
						+ "Where MovCliente.NumRegisto>0 ");
		setSQLLista("Select Matricula from MovCliente Where MovCliente.Matricula <> '' ");
		setOrderBase(" Order by MovCliente.Matricula ");
		setCampoDescricao("MovCliente.Matricula");
		setDialogTitle("Pesquisa de Matrículas");
		setCampoChaveLista("Matricula");
		
		setFieldForRecordID("Matricula");
		
		ListViewColumn item = new ListViewColumn("Matricula", "Matrícula", 90, 0, 0, "", 0); item.paddingLeft = 10; 
		listViewColumns.add(item);

		// Adds one like-clause for the typed registration, with single quotes doubled; an empty
		// box leaves the filter empty.
		setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg pDialog) {
				StringBuilder sb = new StringBuilder();
				ETextBox txt = (ETextBox) dlgPesq.findViewById(R.id.txtMatricula);
				if ((txt.getText().toString().trim().length()>0))
					sb.append(" and MovCliente.Matricula like '%" + txt.getText().toString().trim().replace("'", "''")+"%'");
				
				pDialog.setFiltrosAndLoad(sb.toString());
			}
		});
		
		
		setOnClicouDialogListaListener(new onClicouDialogListaListener() {

			@Override
			public void onClicouDialogLista(String columnValue, int numRegisto,	long wKey, double redeAssoc) {
				_setConteudo(columnValue);
			}
		});
		
		// Clearing only resets the stored record; the title and listeners are left alone here.
		setOnClicouClearListener_usointerno(new onClearListener() {
			
			@Override
			public void onClear() {
				mConteudo = new TBL_Matricula();
			}
		});


	}


}
