/*
 * Wraps the generic search control for VAT exemption reasons. _Init points the base class at a
 * layout and a local database file, then ThisInit sets up the SQL, list columns, filter dialog and
 * the selection and clear callbacks. A row picked in the list, or a code set from outside, is
 * loaded into a new TBL_MotivoIseIva. Its onLoaded callback stores the record in mConteudo,
 * updates the title text and passes the record to the onClicou listeners. Each listener is tagged
 * with thisInstance when added, and only tags matching the current thisInstance fire, so listeners
 * should be added after _Init.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqMotivosIseIvaNew extends CTabPesq_Base {

	//Triggers
	public static interface onClicouListener {
		public void onClicou(TBL_MotivoIseIva Conteudo);
	}
	/**
	 * Each entry pairs a listener with the thisInstance value that was current when it was added.
	 */
	private ArrayList<CTabPesqMotivosIseIvaNewEventListeners> mListeners = new ArrayList<CTabPesqMotivosIseIvaNewEventListeners>();
	private CTabPesqMotivosIseIvaNew thisInstance;

	private class CTabPesqMotivosIseIvaNewEventListeners {
		public CTabPesqMotivosIseIvaNew instance;
		public onClicouListener listener;
	}

	/**
	 * Called from both onLoaded callbacks. Hands the current mConteudo to each non-null listener
	 * whose tag equals thisInstance. An entry added before ThisInit ran carries null, so it is
	 * skipped from then on.
	 */
	private void fireOnClicou() {
		for (CTabPesqMotivosIseIvaNewEventListeners iListener1 : mListeners) {
			if (iListener1.instance != thisInstance) continue;
			if (iListener1.listener != null)
				iListener1.listener.onClicou(mConteudo);
		}
	}

	/**
	 * Entries are only appended, never removed or deduplicated, so adding the same listener twice
	 * makes it fire twice.
	 */
	public void setOnClicouListener(onClicouListener aListener) {
		CTabPesqMotivosIseIvaNewEventListeners iListener = new CTabPesqMotivosIseIvaNewEventListeners();
		iListener.instance = thisInstance;
		iListener.listener = aListener;
		this.mListeners.add(iListener);
	}
	
	/**
	 * Starts as an empty record so _isVazio and _getConteudo have something to read before any
	 * load.
	 */
	private TBL_MotivoIseIva mConteudo = new TBL_MotivoIseIva();

	public CTabPesqMotivosIseIvaNew(Context context) {
		super(context);
	}

	public CTabPesqMotivosIseIvaNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void _Init(Context context, boolean dyn, boolean hasFiltros, boolean hasAll) {
		// Default database file name, used when the caller gives none.
		_Init(context, dyn, hasFiltros, hasAll, "PesqMotivosIseIva.db3");
	}
	
	public void _Init(Context context, boolean dyn, boolean hasFiltros, boolean hasAll, String acDBFileName) {
		// The base init must run first, passing the motivos filter layout and 0 as the last
		// argument. ThisInit then sets thisInstance and this entity's title, SQL and columns.
		this._Init(context, dyn, hasFiltros, hasAll, R.layout.ctabpesq_basedlg_filtrosmotivosise, acDBFileName, 0);
		this.ThisInit();

	}

	private void ThisInit() {
		
		// Set here rather than in the constructors, which is why listeners added before _Init do
		// not match the tag check.
		thisInstance = this;
		// ***********************************************
		// *** Init Generico
		// ***********************************************
		
		this.setDialogTitle("Pesquisa de Motivos de Isenção do IVA");
		// This is also the text put back on the title when a load finds nothing and no code was
		// requested.
		this._SetInicialText("Motivos de Isenção - Clique para selecionar");

		// ***********************************************
		// *** Init específico para DataSet
		// ***********************************************
		this.setTableName("TabMotivosIseIva");
		// Each letter is the first three characters of Mencao in upper case, so a reason starting
		// "isento" gives "ISE".
		this.setSQLLetras("Select distinct upper(SUBSTRING(TabMotivosIseIva.Mencao,1,3)) as Letra"
				+ "  from TabMotivosIseIva With (NoLock)"
				+ " WHERE TabMotivosIseIva.NumRegisto>0 ");
		// The base and list queries select the same four columns, but only the base query carries
		// the NOLOCK hint. Both keep rows with NumRegisto>0, and the filter clauses added later
		// begin with " and ".
		this.setSQLBase("Select TabMotivosIseIva.NumRegisto, TabMotivosIseIva.Codigo, TabMotivosIseIva.Mencao, TabMotivosIseIva.Norma"
				+ " from TabMotivosIseIva With (NoLock)" + " Where TabMotivosIseIva.NumRegisto>0 ");
		this.setSQLLista("Select TabMotivosIseIva.NumRegisto, TabMotivosIseIva.Codigo, TabMotivosIseIva.Mencao, TabMotivosIseIva.Norma"
				+ " from TabMotivosIseIva" + " Where TabMotivosIseIva.NumRegisto>0 ");
		this.setOrderBase(" Order by TabMotivosIseIva.Mencao ");
		this.setCampoDescricao("TabMotivosIseIva.Mencao");

		// ***********************************************
		// *** Init específico para Dialog a 2 Vistas
		// ***********************************************
		this.setDialogTitle("Pesquisa de Motivos de Isenção");
		// column1 is reused for the first and third columns so each can get its own padding. The
		// three widths are 90, 550 and 300.
		ListViewColumn column1;
		column1 = new ListViewColumn("Codigo", "Código", 90, 0, 0, "", 0);
		column1.paddingLeft = 10;
		listViewColumns.add(column1);
		
		listViewColumns.add(new ListViewColumn("Mencao", "Menção", 550, 0, 0, "", 0));
		
		column1 = new ListViewColumn("Norma", "Norma", 300, 0, 0, "", 0);
		column1.paddingRight = 10;
		listViewColumns.add(column1);

		// FILTROS ESPECIFICOS DESTA ENTIDADE
		this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg aDlg) {
				// Filtrar especificos para esta tabela
				// **********************************************
				StringBuilder sb = new StringBuilder();

				// " and TabMotivosIseIva.Codigo like '%xxx%' "
				{
					// Looks the box up in dlgPesq by id. The cast requires txtCodigo in the filter
					// layout to be an ETextBox.
					ETextBox tmpTextBox = (ETextBox) dlgPesq
							.findViewById(R.id.txtCodigo);
					// A blank or whitespace-only box adds no clause. Single quotes are doubled, so
					// typing A'1 appends " and TabMotivosIseIva.Codigo like '%A''1%'".
					if (tmpTextBox.getText().toString().trim().length() > 0) {
						sb.append(" and TabMotivosIseIva.Codigo like '%"
								+ tmpTextBox.getText().toString().trim().replace("'", "''") + "%'");
					}
				}
				
				// " and TabMotivosIseIva.Mencao like '%xxx%' "
				{
					ETextBox tmpTextBox = (ETextBox) dlgPesq
							.findViewById(R.id.txtMencao);
					// Same rule for the Mencao box. Both clauses are joined with AND, so a row
					// must match both filters.
					if (tmpTextBox.getText().toString().trim().length() > 0) {
						sb.append(" and TabMotivosIseIva.Mencao like '%"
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
				// Reloads the chosen key through _setConteudo(String), so the title and listeners
				// only change once the load reports back.
				CTabPesqMotivosIseIvaNew.this._setConteudo(acChave);
			}
		});

		this.setOnClicouClearListener_usointerno(new onClearListener() {
			
			// Clearing only swaps in an empty record. No onClicou listener is notified here.
			@Override
			public void onClear() {
				// Limpar o conteúdo
				CTabPesqMotivosIseIvaNew.this.mConteudo = new TBL_MotivoIseIva();
				
			}
		});
	}
	
	// **************************************************************************************************
	// ********************* GETTERS E SETTERS ***********************************************
	// **************************************************************************************************

	public boolean _isVazio() {
		// Empty means the held code is empty or only whitespace, which also covers a code that was
		// not found.
		return this.mConteudo.Codigo.trim().length() == 0;
	}


	/**
	 * Replaces a null mConteudo with an empty record so callers never receive null.
	 */
	public TBL_MotivoIseIva _getConteudo() {
		if (this.mConteudo == null)
			this.mConteudo = new TBL_MotivoIseIva();
		return this.mConteudo;
	}

	public void _setConteudo(String acCodigo) {
		// Swapped in before loading, so until onLoaded runs the control holds an empty record
		// instead of the previous one.
		this.mConteudo = new TBL_MotivoIseIva();
		this.mConteudo.setOnLoadedListener(new TBL_MotivoIseIva.onLoadedListener() {
			@Override
			public void onLoaded(TBL_MotivoIseIva aConteudo) {
				// A null result is treated as not found by turning it into an empty record.
				if (aConteudo == null)
					aConteudo = new TBL_MotivoIseIva();

				CTabPesqMotivosIseIvaNew.this.mConteudo = aConteudo;
				
				// A loaded code shows "code - mencao". If nothing loaded but the requested code
				// was non-blank, the title shows the not-found message with that code. A blank
				// request restores the initial text.
				if (CTabPesqMotivosIseIvaNew.this.mConteudo.Codigo.length() > 0){
					CTabPesqMotivosIseIvaNew.this.setTextoTitulo(CTabPesqMotivosIseIvaNew.this.mConteudo.Codigo + " - " + CTabPesqMotivosIseIvaNew.this.mConteudo.Mencao);
				} else if (acCodigo.trim().length() > 0) {
					CTabPesqMotivosIseIvaNew.this.setTextoTitulo("Motivo não encontrado: " + acCodigo);
				} else {
					CTabPesqMotivosIseIvaNew.this.setTextoTitulo(CTabPesqMotivosIseIvaNew.this.mInitialText);
				}

				// Listeners fire in every case, including not found, and may receive an empty
				// record.
				fireOnClicou();
			}
		});
		
		// Whether onLoaded runs before this call returns depends on TBL_MotivoIseIva.LoadDB.
		this.mConteudo.LoadDB(this.getContext(), acCodigo);
	}

	// Loads by code and exemption reason; without a reason, loads by code only
	public void _setConteudo(String pcTaxeCode, String pcTaxExemptionReason) {
		// A blank code returns at once, leaving mConteudo, the title and the listeners untouched.
		if (pcTaxeCode.trim().length() == 0) return;
		
		// Unlike the one-argument overload, mConteudo keeps its previous record until this load
		// reports back.
		TBL_MotivoIseIva aRegisto = new TBL_MotivoIseIva();
		
		aRegisto.setOnLoadedListener(new TBL_MotivoIseIva.onLoadedListener() {
			
			@Override
			public void onLoaded(TBL_MotivoIseIva record) {
				if (record == null) record = new TBL_MotivoIseIva();
				
				CTabPesqMotivosIseIvaNew.this.mConteudo = record;

				if (record.Codigo.trim().length() > 0){
					CTabPesqMotivosIseIvaNew.this.setTextoTitulo(CTabPesqMotivosIseIvaNew.this.mConteudo.Codigo + " - " + CTabPesqMotivosIseIvaNew.this.mConteudo.Mencao);
				} else if (pcTaxeCode.trim().length() > 0) {
					CTabPesqMotivosIseIvaNew.this.setTextoTitulo("O Código (" + pcTaxeCode + ") não foi encontrado!");
				} else {
					CTabPesqMotivosIseIvaNew.this.setTextoTitulo(CTabPesqMotivosIseIvaNew.this.mInitialText);
				}

				fireOnClicou();
				
			}
		});

		// With a blank reason the work goes to _setConteudo(String), and aRegisto and its callback
		// are not used.
		if (pcTaxExemptionReason.trim().length() > 0) {
			aRegisto.LoadDB(getContext(), pcTaxeCode, pcTaxExemptionReason);
		} else {
			_setConteudo(pcTaxeCode);
		}

	}

}
