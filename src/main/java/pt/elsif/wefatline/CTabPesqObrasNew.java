/*
 * Sets up the generic search control for the Obras table. _Init gives the base class the obras
 * filter layout and a local database file. ThisInit then sets the SQL, two list columns, the
 * record-id and list-key fields, the filter dialog and the selection and clear callbacks. A chosen
 * key is loaded into a fresh TBL_Obras by _setConteudo(String), whose onLoaded callback hands the
 * record to _setConteudo(TBL_Obras). That overload stores the record, sets the title and notifies
 * the onClicou listeners. Listeners keep the thisInstance value from when they were added, so only
 * those added after _Init fire.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqObrasNew extends CTabPesq_Base {

	//Triggers
	public static interface onClicouListener {
		public void onClicou(TBL_Obras Conteudo);
	}
	/**
	 * Each entry pairs a listener with the thisInstance value current when it was added.
	 */
	private ArrayList<CTabPesqObrasNewEventListeners> mListeners = new ArrayList<CTabPesqObrasNewEventListeners>();
	private CTabPesqObrasNew thisInstance;

	private class CTabPesqObrasNewEventListeners {
		public CTabPesqObrasNew instance;
		public onClicouListener listener;
	}

	/**
	 * Passes mConteudo to each non-null listener whose tag equals thisInstance. Entries added
	 * before ThisInit carry null and never match afterwards.
	 */
	private void fireOnClicou() {
		for (CTabPesqObrasNewEventListeners iListener1 : mListeners) {
			if (iListener1.instance != thisInstance) continue;
			if (iListener1.listener != null)
				iListener1.listener.onClicou(mConteudo);
		}
	}

	/**
	 * Appends without removal or deduplication, so a listener added twice is called twice.
	 */
	public void setOnClicouListener(onClicouListener aListener) {
		CTabPesqObrasNewEventListeners iListener = new CTabPesqObrasNewEventListeners();
		iListener.instance = thisInstance;
		iListener.listener = aListener;
		this.mListeners.add(iListener);
	}

	private TBL_Obras mConteudo = new TBL_Obras();

	public CTabPesqObrasNew(Context context) {
		super(context);
	}

	public CTabPesqObrasNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void _Init(Context context, boolean dyn, boolean hasFiltros, boolean hasAll) {
		// Default database file name when the caller gives none.
		_Init(context, dyn, hasFiltros, hasAll, "PesqObras.db3");
	}
	
	public void _Init(Context context, boolean dyn, boolean hasFiltros, boolean hasAll, String acDBFileName) {
		// Base init runs first with the obras filter layout, then ThisInit sets thisInstance and
		// overrides the entity settings.
		this._Init(context, dyn, hasFiltros, hasAll, R.layout.ctabpesq_basedlg_filtrosobras, acDBFileName, 0);
		this.ThisInit();

	}

	private void ThisInit() {
		
		thisInstance = this;
		// ***********************************************
		// *** Init Generico
		// ***********************************************
		
		this.setDialogTitle("Pesquisa de Obras");
		this._SetInicialText("Obras - Clique para selecionar");

		// ***********************************************
		// *** Init específico para DataSet
		// ***********************************************
		this.setTableName("Obras");
		// Each letter is the first two characters of Descricao in upper case, so "ponte" gives
		// "PO".
		this.setSQLLetras("Select distinct upper(SUBSTRING(Descricao,1,2)) as Letra"
				+ "  from Obras"
				+ " WHERE Record>0 ");
		// Both queries select NumRegisto, NumObra and Descricao, and only the base query uses
		// NOLOCK. Filter clauses are appended after the NumRegisto>0 condition.
		this.setSQLBase("Select Obras.NumRegisto, Obras.NumObra, Obras.Descricao"
				+ " from Obras With (NoLock)" + " Where Obras.NumRegisto>0 ");
		this.setSQLLista("Select Obras.NumRegisto, Obras.NumObra, Obras.Descricao"
				+ " from Obras" + " Where Obras.NumRegisto>0 ");
		this.setOrderBase(" Order by Obras.Descricao ");
		this.setCampoDescricao("Obras.Descricao");

		// ***********************************************
		// *** Init específico para Dialog a 2 Vistas
		// ***********************************************
		this.setDialogTitle("Pesquisa de Obras");
		ListViewColumn column1;
		column1 = new ListViewColumn("NumObra", "Núm. Obra", 110, 0, 0, "", 0);
		column1.paddingLeft = 10;
		listViewColumns.add(column1);
		
		listViewColumns.add(new ListViewColumn("Descricao", "Descrição", 400, 0, 0, "", 0));
		
		// Names NumRegisto as the record-id field and NumObra as the list key column.
		this.setFieldForRecordID("NumRegisto");
		this.setCampoChaveLista("NumObra");

		// FILTROS ESPECIFICOS DESTA ENTIDADE
		this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg aDlg) {
				// Filtrar especificos para esta tabela
				// **********************************************
				StringBuilder sb = new StringBuilder();

				// " and Obras.NumObra like '%xxx%' "
				{
					ETextBox tmpTextBox = (ETextBox) dlgPesq
							.findViewById(R.id.txtNumObra);
					// A blank box adds nothing. Quotes are doubled, so typing 12'A appends " and
					// Obras.NumObra like '%12''A%'". Both boxes' clauses are joined with AND.
					if (tmpTextBox.getText().toString().trim().length() > 0) {
						sb.append(" and Obras.NumObra like '%"
								+ tmpTextBox.getText().toString().trim().replace("'", "''") + "%'");
					}
				}
				
				// " and Obras.Descricao like '%xxx%' "
				{
					ETextBox tmpTextBox = (ETextBox) dlgPesq
							.findViewById(R.id.txtDescricao);
					if (tmpTextBox.getText().toString().trim().length() > 0) {
						sb.append(" and Obras.Descricao like '%"
								+ tmpTextBox.getText().toString().trim().replace("'", "''") + "%' ");
					}
				}

				// ainda dei outro filtro à query ainda para repetir a pesquisa
				aDlg.setFiltrosAndLoad(sb.toString());
			}
		});

		this.setOnClicouDialogListaListener(new onClicouDialogListaListener() {
			@Override
			public void onClicouDialogLista(String acChave,
					int numRegisto, long dblRecord, double adblID) {

				// Passes the chosen key to _setConteudo(String), which loads the record and then
				// updates the title and listeners.
				CTabPesqObrasNew.this._setConteudo(acChave);
			}

		});

		this.setOnClicouClearListener_usointerno(new onClearListener() {
			
			// Only the held record is reset here. No listener is notified.
			@Override
			public void onClear() {
				// Limpar o conteúdo
				CTabPesqObrasNew.this.mConteudo = new TBL_Obras();
				
			}
		});
	}
	
	// **************************************************************************************************
	// ********************* GETTERS E SETTERS ***********************************************
	// **************************************************************************************************

	public boolean _isVazio() {
		// Empty when NumObra is empty or only whitespace.
		return this.mConteudo.NumObra.trim().length() == 0;
	}


	public TBL_Obras _getConteudo() {
		if (this.mConteudo == null)
			this.mConteudo = new TBL_Obras();
		return this.mConteudo;
	}

	public void _setConteudo(String acObrasCodigo) {
		// The control holds an empty record until onLoaded replaces it.
		this.mConteudo = new TBL_Obras();

		this.mConteudo.setOnLoadedListener(new TBL_Obras.onLoadedListener() {

			@Override
			public void onLoaded(TBL_Obras aConteudo) {
				// A null result becomes an empty record before it is passed on.
				if (aConteudo == null) aConteudo = new TBL_Obras();

				CTabPesqObrasNew.this.mConteudo = aConteudo;
				
				// Hands over to the record overload, which sets mConteudo again and does the title
				// and notification.
				CTabPesqObrasNew.this._setConteudo(aConteudo);
				
			}
		});
		
		this.mConteudo.LoadDB(this.getContext(), acObrasCodigo);
	}
	
	/**
	 * Can also be called directly with a record already loaded. pConteudo must be non-null,
	 * because its NumObra is read straight away. A non-empty NumObra gives a "NumObra - Descricao"
	 * title; otherwise the initial text is shown.
	 */
	public void _setConteudo(TBL_Obras pConteudo) {
		this.mConteudo = pConteudo;
		
		// Filtrar para dar a conhecer o resultado da pesquisa...
		if (this.mConteudo.NumObra.length() > 0){
			this.setTextoTitulo(this.mConteudo.NumObra + " - " + this.mConteudo.Descricao);
		} else if (this.mConteudo.NumObra.trim().length() > 0) {
			this.setTextoTitulo("Obra não encontrada: " + this.mConteudo.NumObra);
		} else {
			this.setTextoTitulo(this.mInitialText);
		}

		// Fires in every case, including when the record is empty.
		fireOnClicou();
	}

}
