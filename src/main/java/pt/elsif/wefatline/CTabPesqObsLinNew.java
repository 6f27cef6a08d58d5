/*
 * Sets up the generic search control to pick an observation text from HistoricoObs. _Init gives
 * the base class the code/description filter layout and a local database file. ThisInit then sets
 * the SQL, two columns with taller rows, the filter dialog and the selection and clear callbacks.
 * A chosen row is not reloaded from the database: the key string the list reports is copied
 * straight into a new TBL_ObsLin, shown as the title and passed to the onClicou listeners.
 * Listeners are tagged with thisInstance when added, so only those added after _Init fire.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import java.util.ArrayList;

public class CTabPesqObsLinNew extends CTabPesq_Base {

	//Triggers
	public static interface onClicouListener {
		public void onClicou(TBL_ObsLin Conteudo);
	}
	/**
	 * Each entry pairs a listener with the thisInstance value current when it was added.
	 */
	private ArrayList<CTabPesqObsLinNewEventListeners> mListeners = new ArrayList<CTabPesqObsLinNewEventListeners>();
	private CTabPesqObsLinNew thisInstance;

	private class CTabPesqObsLinNewEventListeners {
		public CTabPesqObsLinNew instance;
		public onClicouListener listener;
	}

	/**
	 * Gives mConteudo to each non-null listener whose tag equals thisInstance. Entries added
	 * before ThisInit carry null and are skipped.
	 */
	private void fireOnClicou() {
		for (CTabPesqObsLinNewEventListeners iListener1 : mListeners) {
			if (iListener1.instance != thisInstance) continue;
			if (iListener1.listener != null)
				iListener1.listener.onClicou(mConteudo);
		}
	}

	/**
	 * Appends only, so a listener added twice fires twice.
	 */
	public void setOnClicouListener(onClicouListener aListener) {
		CTabPesqObsLinNewEventListeners iListener = new CTabPesqObsLinNewEventListeners();
		iListener.instance = thisInstance;
		iListener.listener = aListener;
		this.mListeners.add(iListener);
	}

	private TBL_ObsLin mConteudo = new TBL_ObsLin();

	public CTabPesqObsLinNew(Context context) {
		super(context);
	}

	public CTabPesqObsLinNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void _Init(Context context, boolean dyn, boolean hasFiltros, boolean hasAll) {
		_Init(context, dyn, hasFiltros, hasAll, "PesqObsLin.db3");
	}
	
	public void _Init(Context context, boolean dyn, boolean hasFiltros, boolean hasAll, String acDBFileName) {
		// Base init runs first with the shared code/description filter layout, then ThisInit sets
		// thisInstance and the observation settings.
		this._Init(context, dyn, hasFiltros, hasAll, R.layout.ctabpesq_basedlg_filtroscoddesc, acDBFileName, 0);
		this.ThisInit();

	}

	private void ThisInit() {
		
		thisInstance = this;
		// ***********************************************
		// *** Init Generico
		// ***********************************************
		
		this._SetInicialText("Observações - Clique para selecionar");

		// ***********************************************
		// *** Init específico para DataSet
		// ***********************************************
		this.setTableName("HistoricoObs");
		// Each letter is the first three characters of Observa in upper case.
		this.setSQLLetras("Select distinct upper(SUBSTRING(HistoricoObs.Observa,1,3)) as Letra"
				+ "  from HistoricoObs With (NoLock)"
				+ " WHERE HistoricoObs.NumRegisto>0 ");
		// The base query cuts Observa to its first 8000 characters with substring. The list query
		// returns the column whole.
		this.setSQLBase("Select HistoricoObs.NumRegisto, HistoricoObs.Codigo,  substring(HistoricoObs.Observa,1,8000) as Observa"
				+ " from HistoricoObs With (NoLock)" + " Where HistoricoObs.NumRegisto>0 ");
		this.setSQLLista("Select HistoricoObs.NumRegisto, HistoricoObs.Codigo, HistoricoObs.Observa"
				+ " from HistoricoObs" + " Where HistoricoObs.NumRegisto>0 ");
		this.setOrderBase(" Order by HistoricoObs.Observa ");
		this.setCampoDescricao("HistoricoObs.Observa");

		// ***********************************************
		// *** Init específico para Dialog a 2 Vistas
		// ***********************************************
		this.setDialogTitle("Pesquisa de Observações");
		// Observa is the key column. Rows are 100 high and the Observa column is centred
		// vertically and aligned left.
		this.setCampoChaveLista("Observa");
		this.setLvwRowHeight(100);
		ListViewColumn column1;
		column1 = new ListViewColumn("Codigo", "Código", 90, 0, 0, "", 0);
		column1.paddingLeft = 10;
		listViewColumns.add(column1);
		
		column1 = new ListViewColumn("Observa", "Observação", 400, 0, 0, "", 0);
		column1.fieldGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		listViewColumns.add(column1);

		// FILTROS ESPECIFICOS DESTA ENTIDADE
		this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg aDlg) {
				// Filtrar especificos para esta tabela
				// **********************************************
				StringBuilder sb = new StringBuilder();

				// " and HistoricoObs.Codigo like '%xxx%' "
				{
					ETextBox tmpTextBox = (ETextBox) dlgPesq
							.findViewById(R.id.txtCodigo);
					// A blank box adds nothing. Quotes are doubled, so typing B'2 appends " and
					// HistoricoObs.Codigo like '%B''2%'".
					if (tmpTextBox.getText().toString().trim().length() > 0) {
						sb.append(" and HistoricoObs.Codigo like '%"
								+ tmpTextBox.getText().toString().trim().replace("'", "''") + "%'");
					}
				}
				
				// " and HistoricoObs.Observa like '%xxx%' "
				{
					// The txtDescricao box filters the Observa column.
					ETextBox tmpTextBox = (ETextBox) dlgPesq
							.findViewById(R.id.txtDescricao);
					if (tmpTextBox.getText().toString().trim().length() > 0) {
						sb.append(" and HistoricoObs.Observa like '%"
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

				// There is no database load: the key string goes into both Observa and Codigo. The
				// title shows the key and the listeners fire at once.
				CTabPesqObsLinNew.this.mConteudo = new TBL_ObsLin();
				
				CTabPesqObsLinNew.this.mConteudo.Observa = acChave;
				CTabPesqObsLinNew.this.mConteudo.Codigo = acChave;
				
				CTabPesqObsLinNew.this.setTextoTitulo(acChave);
				
				CTabPesqObsLinNew.this.fireOnClicou();
				
			}
		});

		this.setOnClicouClearListener_usointerno(new onClearListener() {
			
			// Clearing only swaps in an empty record, without notifying listeners.
			@Override
			public void onClear() {
				// Limpar o conteúdo
				CTabPesqObsLinNew.this.mConteudo = new TBL_ObsLin();
				
			}
		});
	}
	
	// **************************************************************************************************
	// ********************* GETTERS E SETTERS ***********************************************
	// **************************************************************************************************

	public boolean _isVazio() {
		// Checks Codigo, which after a selection holds the same text as Observa, so any non-blank
		// key counts as a value.
		return this.mConteudo.Codigo.trim().length() == 0;
	}

	/**
	 * Replaces a null mConteudo with an empty record so callers never receive null.
	 */
	public TBL_ObsLin _getConteudo() {
		if (this.mConteudo == null)
			this.mConteudo = new TBL_ObsLin();
		return this.mConteudo;
	}

}
