/*
 * Provides a user-picker control. It fills the shared search-button base with the Utilizador
 * table's queries, columns and filter handling, and keeps the chosen user record. A row picked in
 * the search dialog reaches _setConteudo as its key, which loads a TBL_Utilizadores, updates the
 * caption and then notifies the listeners registered for this instance. The eraser button resets
 * the held record to an empty one. _Init must run before listeners are registered, since it builds
 * the base buttons and sets thisInstance.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqUtilizadorNew extends CTabPesq_Base {

	public interface onClicouListener { void onClicou(TBL_Utilizadores record); };

	/**
	 * Listeners are appended and never replaced, so each call to setOnClicouListener adds one more
	 * callback that fires on every selection.
	 */
	private ArrayList<CTabPesqUtilizadorNewEventListeners> mListeners = new ArrayList<>();
	
	private class CTabPesqUtilizadorNewEventListeners {
		public onClicouListener listener;
		public CTabPesqUtilizadorNew instance;
	}
	
	/**
	 * Only entries whose stored instance equals thisInstance fire. An entry registered before
	 * _Init stored a null instance and is skipped from then on.
	 */
	private void fireOnClicou() {
		for(CTabPesqUtilizadorNewEventListeners l : mListeners)
			if (l.instance == thisInstance)
				if (l.listener!= null)
					l.listener.onClicou(mConteudo);
	}	
	
	public void setOnClicouListener(onClicouListener listener) {
		CTabPesqUtilizadorNewEventListeners newi = new CTabPesqUtilizadorNewEventListeners();
		newi.instance = thisInstance;
		newi.listener = listener;
		mListeners.add(newi);
	}	
	
	private TBL_Utilizadores mConteudo = new TBL_Utilizadores();

	/**
	 * Null until _Init assigns it.
	 */
	private CTabPesqUtilizadorNew thisInstance;
	
	// Creator =========================

	public CTabPesqUtilizadorNew(Context context) {
		super(context);
	}

	public CTabPesqUtilizadorNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public void _Init(Context context, boolean initLetras, boolean filtraBloq, boolean pesq3Letras) {
		_Init(context,initLetras, filtraBloq, pesq3Letras, "PesqUtilizador.db3");
	}

	public void _Init(Context context, boolean initLetras, boolean filtraBloq, boolean pesq3Letras , String p_DB_TransfName) {
		// Passes the code/description filter layout, and 0 as the add-record fragment.
		super._Init(context, initLetras, filtraBloq , pesq3Letras , R.layout.ctabpesq_basedlg_filtroscoddesc , p_DB_TransfName , 0);
	
		// This must follow super._Init, and ThisInit must follow both: ThisInit calls
		// _SetInicialText, which writes to the title button that the base creates in _Init.
		thisInstance = this;

		ThisInit();
	}

	// Init =========================
	
	private void ThisInit() {

		setDialogTitle("Pesquisa de Utilizadores");

		_SetInicialText("Utilizador - Clique para selecionar");
		setTableName("Utilizador");
		setSQLLetras("Select distinct upper(SUBSTRING(Utilizador.Login,1,3)) as Letra  from Utilizador With (NoLock) WHERE Utilizador.NumRegisto>0 ");
		// setSQLBase rewrites this query to add a TOP limit, while the list query below is stored
		// unchanged.
		setSQLBase("Select Utilizador.NumRegisto, Utilizador.Codigo, Utilizador.Login from Utilizador With (NoLock) Where Utilizador.NumRegisto>0 ");
		setSQLLista("Select Utilizador.NumRegisto, Utilizador.Codigo, Utilizador.Login from Utilizador Where Utilizador.NumRegisto>0 ");
		setOrderBase(" Order by Utilizador.Login ");

		setCampoDescricao("Utilizador.Login");

		// Init Particular
		setDialogTitle("Pesquisa de Utilizadores");

		ListViewColumn lvwColumn = new ListViewColumn("Codigo", "Código",90, 0, 0, "", 0);
		lvwColumn.paddingLeft = 10;
		listViewColumns.add(lvwColumn);

		listViewColumns.add(new ListViewColumn("Login", "Login",260, 0, 0, "", 0));

		// Builds extra AND clauses from the code and login boxes; with both empty the dialog
		// reloads with an empty filter. For example, code 12 and login ana give " and
		// Utilizador.Codigo like '%12%' and Utilizador.Login like '%ana%' ".
		setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg dlgFiltros) {

				StringBuilder sbWhereAdicional = new StringBuilder();

				// Quotes are doubled so the typed text stays inside the SQL literal
				ETextBox txt = (ETextBox) dlgPesq.findViewById(R.id.txtCodigo);
				if (txt.getText().toString().trim().length() > 0) sbWhereAdicional.append(" and Utilizador.Codigo like '%" + txt.getText().toString().trim().replace("'", "''") + "%'");
				txt = (ETextBox) dlgPesq.findViewById(R.id.txtDescricao);
				if (txt.getText().toString().trim().length() > 0) sbWhereAdicional.append(" and Utilizador.Login like '%" + txt.getText().toString().trim().replace("'", "''") + "%' ");

				dlgFiltros.setFiltrosAndLoad(sbWhereAdicional.toString());
			}
		});
		
		// The clicked row's list value is used as the lookup key, and the other arguments are
		// ignored.
		setOnClicouDialogListaListener(new onClicouDialogListaListener() {
			@Override
			public void onClicouDialogLista(String valorlista  , int especial , long numregisto , double totliq) {
				_setConteudo(valorlista);
			}
		});		
		
		setOnClicouClearListener_usointerno(new onClearListener() {
			@Override
			public void onClear() {
				// This runs before the base clears the caption, so the held record is already
				// empty when any public clear listener runs.
				mConteudo = new TBL_Utilizadores();
			}
		});
	}

	/**
	 * True when the held record's code is blank, as after a clear or after a lookup that found
	 * nothing.
	 */
	public boolean _isVazio() {
		return (mConteudo.Codigo.trim().length()==0);
	}
	
	public TBL_Utilizadores _getConteudo() {
		if (mConteudo == null) mConteudo = new TBL_Utilizadores();
		return mConteudo ;
	}
	
	public void _setConteudo(String chave) {
		// The previous record is dropped at once, so until onLoaded runs the control holds an
		// empty record.
		mConteudo = new TBL_Utilizadores();
		mConteudo.setOnLoadedListener(new TBL_Utilizadores.onLoadedListener() {
			@Override
			public void onLoaded(TBL_Utilizadores record) {
			if (record == null) record = new TBL_Utilizadores();
				
				mConteudo = record;

				// Found gives "Codigo - Login". Not found with a non-blank key gives the not-found
				// text with that key. A blank key restores the initial text.
				if(mConteudo.Codigo.length() > 0)
					setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Login);
				else  {
					if (chave.trim().length()>0)
						setTextoTitulo("Utilizador não encontrado: " +  chave);
					else
						setTextoTitulo(mInitialText);
				}
				
				// Listeners fire whether or not the user was found, so callers should check
				// _isVazio or the record's code.
				fireOnClicou();
			}
		});
		mConteudo.LoadDB(getContext(), chave);
	}
	
}
