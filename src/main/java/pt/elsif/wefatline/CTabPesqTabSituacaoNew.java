/*
 * Wraps the base search control so the user can pick a situation from TabSituacao. _Init sets up
 * the base with a layout and database file, then ThisInit supplies the SQL, the list columns and
 * three internal listeners. A row picked in the dialog goes to _setConteudo as text. It loads a
 * TBL_TabSituacao, and the onLoaded callback updates the title and fires the registered onClicou
 * listeners. Clearing resets the held record and calls the optional onLimpou listener.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqTabSituacaoNew extends CTabPesq_Base {

	//essencial: define a instância da classe, usada nos listeners
	private CTabPesqTabSituacaoNew thisInstance; 
	
	/**
	 * Optional; while it is null, a clear notifies no one.
	 */
	private onLimpouListener mOnLimpou=null;

	// s_eventos
	private ArrayList<CTabPesqTabSituacaoNewEventListeners> mListeners = new ArrayList<CTabPesqTabSituacaoNewEventListeners>();
	public interface onClicouListener {
		void onClicou(TBL_TabSituacao conteudo);
	}
	public interface onLimpouListener {
		void onLimpou();
	}
	private class CTabPesqTabSituacaoNewEventListeners {
		public CTabPesqTabSituacaoNew instance;
		public onClicouListener listener;
	}

	 public CTabPesqTabSituacaoNew(Context context) {
		 super(context);
	 }
	  
	 public CTabPesqTabSituacaoNew(Context context, AttributeSet attrs) {
		 super(context,attrs);
	 }
	 
	 public void setOnLimpouListener(onLimpouListener listener) {
		 this.mOnLimpou=listener;
	 }
	
	 /**
	  * Passes the current mConteudo, so listeners get the record onLoaded stored, or an empty
	  * record when nothing matched.
	  */
	 private void fireOnClicou() {
		// dispara o evento
		for (CTabPesqTabSituacaoNewEventListeners listenercombo : mListeners) {
			if ((listenercombo.instance == thisInstance) && (listenercombo.listener != null)) {
				listenercombo.listener.onClicou(mConteudo);
			}
		}
	}

	/**
	 * Each call appends a new entry, so registering the same listener twice makes it run twice per
	 * selection. The entry keeps the value thisInstance has at call time, and that stays null
	 * until ThisInit runs, so call an _Init overload first or the entry never matches in
	 * fireOnClicou.
	 */
	public void setOnClicouListener(onClicouListener listener) {
		CTabPesqTabSituacaoNewEventListeners cls = new CTabPesqTabSituacaoNewEventListeners();
		cls.instance = thisInstance;
		cls.listener = listener;
		mListeners.add(cls);
	}

	/**
	 * Uses TabSituacao.db3 when no database file is given.
	 */
	public void _Init(Context ctx, boolean semAcentos, boolean comDefinicoes, boolean n_first) {
		this._Init(ctx, semAcentos, comDefinicoes, n_first, "TabSituacao.db3");
	}
	
	public void _Init(Context ctx, boolean semAcentos, boolean comDefinicoes, boolean n_first, String FchBD) {
		//layout
		super._Init(ctx, semAcentos, comDefinicoes, n_first, R.layout.ctabpesq_basedlg_filtroscoddesc, FchBD, 0);
		// This is the only place ThisInit runs, so thisInstance, the SQL and the columns exist
		// only after an _Init overload has been called.
		ThisInit();
	}
	
	private void ThisInit() {
		this.thisInstance = this;

		this.setDialogTitle("Pesquisa de Situações");
		this._SetInicialText("Situações - Clique para selecionar");
		
		this.setTableName("TabSituacao");

		// Collects the distinct first three characters of each description, upper-cased, e.g. 'Em
		// curso' gives 'EM '.
		this.setSQLLetras("Select distinct upper(SUBSTRING(TabSituacao.Descricao,1,3)) as Letra "
				+" from TabSituacao With (NoLock) "
				+"WHERE TabSituacao.NumRegisto>0 ");
		
		this.setSQLBase("Select "
				+"TabSituacao.NumRegisto, "
				+"TabSituacao.Codigo, "
				+"TabSituacao.Descricao, "
				+"TabSituacao.Movimenta "
				+"from TabSituacao With (NoLock) "
				+"Where TabSituacao.NumRegisto>0 ");
		
		this.setSQLLista("Select "
				+"TabSituacao.NumRegisto, "
				+"TabSituacao.Codigo, "
				+"TabSituacao.Descricao, "
				+"TabSituacao.Movimenta "
				+"from TabSituacao "
				+"Where TabSituacao.NumRegisto>0 ");
			
		this.setOrderBase(" Order by TabSituacao.Descricao ");
		this.setCampoDescricao("TabSituacao.Descricao");
		
		this.setDialogTitle("Pesquisa de Situações");
		ListViewColumn lvcc = new ListViewColumn("Codigo","Código", 90, 0, 0,"", 0);
		lvcc.paddingLeft=10;
		this.listViewColumns.add(lvcc);
		this.listViewColumns.add(new ListViewColumn("Descricao","Descrição", 400, 0, 0,"", 0));
		// The map string pairs the Movimenta values 0 and 1 with the labels Não and Sim.
		this.listViewColumns.add(new ListViewColumn("Movimenta","Mov.", 80, 0, 3,"0:Não;1:Sim;", 0));

		//listener para dar hipótese de mudar a query e o número de selecção
		this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg thisDlg) {
				// Each non-blank box adds an and-clause that matches anywhere in the field. Single
				// quotes are doubled so typed text stays inside the literal, e.g. O'Neil becomes
				// like '%O''Neil%'. With both boxes blank, an empty string is still passed on.
				StringBuilder filtros_adicionais = new StringBuilder();
				
				ETextBox tb;
				
				//get refêrencia do txtCodigo
				tb = (ETextBox)dlgPesq.findViewById(R.id.txtCodigo);
				if (tb.getText().toString().trim().length()>0) {
					filtros_adicionais.append(" and TabSituacao.Codigo like '%"+tb.getText().toString().trim().replace("'", "''")+"%'");
				}
				//get refêrencia do txtDesc
				tb = (ETextBox)dlgPesq.findViewById(R.id.txtDescricao);
				if (tb.getText().toString().trim().length()>0) {
					filtros_adicionais.append(" and TabSituacao.Descricao like '%"+tb.getText().toString().trim().replace("'", "''")+"%' ");
				}
				
				//chamar a função que faz um set 
				thisDlg.setFiltrosAndLoad(filtros_adicionais.toString());
			}
		});
		
		this.setOnClicouDialogListaListener(new onClicouDialogListaListener() {
			@Override
			public void onClicouDialogLista(String newText, int id,
					long numregisto, double numselecao) {
				// Loads the picked row by its text; onClicou fires once that load finishes.
				_setConteudo(newText);
			}
		});
		
		this.setOnClicouClearListener_usointerno(new onClearListener() {
			@Override
			public void onClear() {
				// Resets the record before notifying, so an onLimpou handler that calls
				// _getConteudo or _isVazio sees the cleared state.
				mConteudo = new TBL_TabSituacao();
				if (mOnLimpou!=null) {
					mOnLimpou.onLimpou();
				}
			}
		});
		
	}
	
	private TBL_TabSituacao mConteudo = new TBL_TabSituacao();
	
	// funções públicas
	public boolean _isVazio() {
		// True for a blank or whitespace-only code, as after a clear or a lookup that found
		// nothing.
		return mConteudo.Codigo.trim().length()==0;
	}
	
	public TBL_TabSituacao _getConteudo() {
		if (mConteudo==null) {
			mConteudo = new TBL_TabSituacao();
		}
		return mConteudo;
	}
	
	public void _setConteudo(final String text) {
		// This overload always fires onClicou after loading.
		_setConteudo(text,true);
	}
	
	public void _setConteudo(final String text, final boolean disparaevento) {
		// Replaces the held record at once, so until onLoaded runs, _getConteudo returns this
		// fresh record and not the previous pick.
		mConteudo = new TBL_TabSituacao();
		mConteudo.setOnLoadedListener(new TBL_TabSituacao.onLoadedListener() {
			@Override
			public void onLoaded(TBL_TabSituacao resultado) {
				// A null result becomes an empty record, so the Codigo checks below always have an
				// object to read.
				if (resultado==null) {
					resultado = new TBL_TabSituacao();
				}
				
				mConteudo = resultado;
				
				// Found gives 'Codigo - Descricao'. Not found with non-blank text, e.g. 'XYZ',
				// gives 'Situação não encontrada: XYZ'. Blank text restores the initial text.
				if (mConteudo.Codigo.length()>0) {
					setTextoTitulo(mConteudo.Codigo+" - "+mConteudo.Descricao);
				} else if (text.trim().length()>0) {
					setTextoTitulo("Situação não encontrada: "+text);
				} else {
					setTextoTitulo(mInitialText);
				}
				
				// False lets a caller set a value without notifying the onClicou listeners.
				if (disparaevento) {
					fireOnClicou();
				}
			}
		});
		// Only starts the load; the title and the event are handled in onLoaded.
		mConteudo.LoadDB(this.getContext(), text);
	}
	
}
