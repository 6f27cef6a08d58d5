/*
 * Sets up a letter-tabbed search control over the Clientes table, with group, family and subfamily
 * filter lists and a filter that hides blocked clients. _Init passes the layout and database name
 * to the base class. ThisInit records this instance for listener matching, registers every SQL
 * text and the list columns, and installs the filter, pick and clear callbacks. A pick calls
 * _setConteudo, which loads the client through TBL_Clientes; its loaded callback stores the result
 * in mConteudo, sets the title and calls fireOnClicou.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqClientesNew extends CTabPesq_Base { 
	
	/**
	 * Assigned in ThisInit. setOnClicouListener copies its current value into each registration,
	 * so a listener added before _Init keeps null and is skipped by fireOnClicou once _Init has
	 * run. Listeners must therefore be registered after _Init.
	 */
	private CTabPesqClientesNew thisInstance;
	/**
	 * Registrations from setOnClicouListener, appended in call order with no duplicate check.
	 */
	private ArrayList<CTabPesqClientesNew.CTabPesqClientesNewEventListeners> mListeners = new ArrayList<CTabPesqClientesNew.CTabPesqClientesNewEventListeners>();	 
	public interface onClicouListener {
		void onClicou(TBL_Clientes conteudo);
	}
	private class CTabPesqClientesNewEventListeners {
		public CTabPesqClientesNew instance;
		public CTabPesqClientesNew.onClicouListener listener;
	}
    
  //region "Variaveis"
    
    private TBL_Clientes mConteudo = new TBL_Clientes();    
    //endregion
    
    public CTabPesqClientesNew(Context context) {      
        super(context);
    }

    public CTabPesqClientesNew(Context context, AttributeSet attrs) {        
        super(context, attrs);        
    }
    
    //region "Protected override/Listeners/Threads/..."
    
    private void fireOnClicou() {
    	CTabPesqClientesNew.CTabPesqClientesNewEventListeners eventListener;
		for (CTabPesqClientesNew.CTabPesqClientesNewEventListeners listener : mListeners) {
			eventListener = listener;
			// Runs only the entries recorded with the present thisInstance and a non-null
			// callback, passing each the same mConteudo.
			if (eventListener.instance==thisInstance && eventListener.listener != null) {
				eventListener.listener.onClicou(mConteudo);
			}
		}
    }
    
    public void setOnClicouListener(CTabPesqClientesNew.onClicouListener listener) {
		CTabPesqClientesNew.CTabPesqClientesNewEventListeners iL = new CTabPesqClientesNew.CTabPesqClientesNewEventListeners();
		iL.instance = thisInstance;
		iL.listener = listener;
		mListeners.add(iL);
	}   

    //endregion
    
    //region "Public Metodos"
    
    public void _Init(Context context, boolean showButtonBloqueado, boolean showButtonNovo, boolean useInternalCRUD) {
    	// Uses the default database file name and delegates to the five-argument overload.
    	_Init(context, showButtonBloqueado, showButtonNovo, useInternalCRUD, "PesqClientes.db3");
    }

    public void _Init(Context context, boolean showButtonBloqueado, boolean showButtonNovo, boolean useInternalCRUD, String dataBaseName) {
		super._Init(context, showButtonBloqueado, showButtonNovo, useInternalCRUD, R.layout.ctabpesq_basedlg_filtrosclientes, dataBaseName, 0);
		ThisInit();
	}    

    private void ThisInit() {
    	
    	String strTmp = "";
    	// From this point, new listener registrations record this instance and fireOnClicou
    	// matches against it.
    	thisInstance = this;
    	
    	super.setDialogTitle("Pesquisa de Clientes");
    	super._SetInicialText("Clientes - Clique para selecionar");
    	super.setTableName("Clientes");
	    	
	    // Define SQL para a tabela de letras do Tab
	    strTmp = "Select distinct upper(SUBSTRING(Clientes.Descricao,1," + (getPesq3Letras() ? "3" : "2") + ")) as Letra,Clientes.Grupo,Clientes.Familia,Clientes.SubFamilia,Clientes.Situacao ";
	    strTmp = strTmp + "from Clientes With (NoLock)  ";
	    strTmp = strTmp + "Inner Join TabSituacao on TabSituacao.Codigo = Clientes.Situacao ";
	    strTmp = strTmp + "WHERE Clientes.NumRegisto>0 ";
	    // Appends the clause built by Funcoes.string_ConfigWeFatLineBuildWhere for Clientes; the
	    // base query below ends with the same call.
	    strTmp = strTmp + Funcoes.string_ConfigWeFatLineBuildWhere("Clientes");
	    super.setSQLLetras(strTmp);
		
	    // Define SQL para a tabela de filtro de grupos do Tab
	    strTmp = "Select NumRegisto, Codigo, Descricao from TabGrupoCli With (NoLock) ";
	    // 1 = 1 gives the appended helper text a condition to follow, as NumRegisto>0 does in the
	    // Clientes queries.
	    strTmp = strTmp + "Where 1  = 1 ";
	    strTmp = strTmp + Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "Grupo", "TabGrupoCli", "Codigo");
	    strTmp = strTmp + "Order By TabGrupoCli.Descricao";	    
	    super.setSQLGrupos(strTmp);
	    	    
	    // Define SQL para a tabela de filtro de familia do Tab
	    strTmp = "Select TabFamCli.NumRegisto, TabFamCli.Codigo, TabFamCli.Descricao from TabFamCli With (NoLock) ";
	    strTmp = strTmp + "Where 1=1 ";
	    strTmp = strTmp + Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "Familia", "TabFamCli", "Codigo");
	    strTmp = strTmp + "Order By TabFamCli.Descricao";	    	    	    
	    super.setSQLFamilias(strTmp);
	    
	    // Define SQL para a tabela de subfamilia do Tab
	    strTmp = "Select TabSubFamCli.NumRegisto, TabSubFamCli.Codigo, TabSubFamCli.Descricao from TabSubFamCli With (NoLock) ";
	    strTmp = strTmp + "Where 1=1 ";
	    strTmp = strTmp + Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "SubFamilia", "TabSubFamCli", "Codigo");
	    strTmp = strTmp + "Order By TabSubFamCli.Descricao";	    	    	    
	    super.setSQLSubFamilias(strTmp);
	    
	    // The base query joins TabSituacao, which the blocked-client filter set below refers to by
	    // name.
	    strTmp = "Select Clientes.NumRegisto, Clientes.Codigo, Clientes.Descricao, Clientes.Contribuinte, Clientes.Telefone, Clientes.Telemovel, Clientes.Fax, Clientes.Email from Clientes With (NoLock) ";
	    strTmp = strTmp + "Inner Join TabSituacao on TabSituacao.Codigo = Clientes.Situacao ";
	    strTmp = strTmp + "Where Clientes.NumRegisto>0 ";
	    strTmp = strTmp + Funcoes.string_ConfigWeFatLineBuildWhere("Clientes");
	    super.setSQLBase(strTmp);
	    
	    // Unlike the base query, this list query has neither the TabSituacao join nor the helper
	    // clause, although the Movimenta=1 filter set next names TabSituacao.
	    strTmp = "Select Clientes.NumRegisto, Clientes.Codigo, Clientes.Descricao, Clientes.Contribuinte, Clientes.Telefone, Clientes.Telemovel, Clientes.Fax, Clientes.Email from Clientes Where Clientes.NumRegisto>0 ";
	    super.setSQLLista(strTmp);	 	   
	    	    
	    // Filtro para excluir clientes bloqueados
	    super.setSQLFiltraBloq(" and TabSituacao.Movimenta=1 ");
	    
	    // SQL Base de Ordincao
	    super.setOrderBase(" Order by Clientes.Descricao ");
	    
	    // Define o campo de descricao da tabela Clientes
	    super.setCampoDescricao("Clientes.Descricao");
	    
	    super.setDialogTitle("Pesquisa de Clientes");	    
	    ListViewColumn newColumn;
	    // The first argument of each column matches a column name in the SELECT lists above. Only
	    // the first column gets a left padding of 10.
	    newColumn = new ListViewColumn("Codigo","Código", 120,0,0,"",0); newColumn.paddingLeft = 10; listViewColumns.add(newColumn);
	    listViewColumns.add(new ListViewColumn("Descricao","Descrição", 500,0,0,"",0));
	    listViewColumns.add(new ListViewColumn("Contribuinte","Contribuinte", 170,0,0,"",0));
	    listViewColumns.add(new ListViewColumn("Telefone","Telefone", 150,0,0,"",0));
	    listViewColumns.add(new ListViewColumn("Telemovel","Telemóvel", 150,0,0,"",0));
	    listViewColumns.add(new ListViewColumn("Fax","Fax", 150,0,0,"",0));
	    listViewColumns.add(new ListViewColumn("Email","Email", 200,0,0,"",0));
	    
	    this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg dlg) {
								
	    		// Collects AND clauses from the filter dialog; blank or whitespace-only inputs add
	    		// nothing. Text boxes become substring LIKE matches with quotes doubled. Example:
	    		// a Contribuinte of " 50 " adds " and Clientes.Contribuinte like '%50%' ".
	    		StringBuilder strFiltros = new StringBuilder();
	    		
	    		//Codigo
	    		ETextBox strCodigo = (ETextBox) dlgPesq.findViewById(R.id.txtCodigo);
	    		if (strCodigo.getText().toString().trim().length() > 0) {
	    			strFiltros.append(" and Clientes.Codigo like '%" + strCodigo.getText().toString().trim().replace("'", "''") + "%'");
	    		}
	    		
	    		//Descricao
	    		ETextBox strDescricao = (ETextBox) dlgPesq.findViewById(R.id.txtDescricao);
	    		if (strDescricao.getText().toString().trim().length() > 0) {
	    			strFiltros.append(" and Clientes.Descricao like '%" + strDescricao.getText().toString().trim().replace("'", "''") + "%' ");
	    		}		    	
		    	
		    	//Contribuinte
	    		ETextBox strContribuinte = (ETextBox) dlgPesq.findViewById(R.id.txtContribuinte);
	    		if (strContribuinte.getText().toString().trim().length() > 0) {
	    			strFiltros.append(" and Clientes.Contribuinte like '%" + strContribuinte.getText().toString().trim().replace("'", "''") + "%' ");
	    		}
	    		
	    		//Grupo
	    		Esel eselGrupoCliente = (Esel) dlgPesq.findViewById(R.id.eselGrupo);
	    		// Group, family and subfamily use an exact match on the selector's trimmed key,
	    		// not LIKE; an empty key leaves that filter out.
	    		if (eselGrupoCliente.e_getChave().trim().length() > 0) {
	    			strFiltros.append(" and Clientes.Grupo='" + eselGrupoCliente.e_getChave().trim().replace("'", "''") + "' ");
	    		}
	    		
	    		//Familia
	    		Esel eselFamiliaCliente = (Esel) dlgPesq.findViewById(R.id.eselFamilia);
	    		if (eselFamiliaCliente.e_getChave().trim().length() > 0) {
	    			strFiltros.append(" and Clientes.Familia='" + eselFamiliaCliente.e_getChave().trim().replace("'", "''") + "' ");
	    		}
	    		
	    		//Sub Familia
	    		Esel eselSubFamiliaCliente = (Esel) dlgPesq.findViewById(R.id.eselSubFamilia);
	    		if (eselSubFamiliaCliente.e_getChave().trim().length() > 0) {
	    			strFiltros.append(" and Clientes.SubFamilia='" + eselSubFamiliaCliente.e_getChave().trim().replace("'", "''") + "' ");
	    		}

	    		// The combined clause text, empty when nothing was filled in, is handed to the
	    		// dialog, which applies it and reloads.
	    		dlg.setFiltrosAndLoad(strFiltros.toString());			    		
			}
		});
	    
	    this.setOnClicouDialogListaListener(new onClicouDialogListaListener() {
			@Override
			public void onClicouDialogLista(String strNumRegistoSelecionado, int intItensLidos, long longTempoLeitura,double doublePercLido) {
				// The selected record number is passed to _setConteudo as its code argument.
				_setConteudo(strNumRegistoSelecionado);								
			}
		});

	    this.setOnClicouClearListener_usointerno(new onClearListener(){
			@Override
			public void onClear() {
				// Resets the selection without calling the onClicou listeners.
				mConteudo = new TBL_Clientes();
			}	    	  
	    });
	    
    }
    
    public boolean _isVazio() {
    	// True when the current client's Codigo is empty or only whitespace.
    	return this.mConteudo.Codigo.trim().length() == 0;
    }
    
    public TBL_Clientes _getConteudo() {
    	// Guards against a null selection so callers always receive an object.
    	if (this.mConteudo == null) {
    		this.mConteudo = new TBL_Clientes();
    	}
    	return this.mConteudo;  	
    }
    
    public void _setConteudo(String pCodigo) {
    	// The new empty object replaces the old selection at once, so reads before the loaded
    	// callback see it and not the previous client.
    	mConteudo = new TBL_Clientes();
    	mConteudo.setOnLoadedListener(new TBL_Clientes.onLoadedListener() {
			@Override
			public void onLoaded(TBL_Clientes loadedItem) {
				TBL_Clientes tabActual = loadedItem;
		    	// A null load result becomes an empty client, so the checks below and the
		    	// listeners never see null.
		    	if (tabActual == null) tabActual = new TBL_Clientes();
		    	mConteudo = tabActual;
		    	// Found: the title is "Codigo - Descricao". Not found with a non-blank request,
		    	// for example "123": the title becomes "Cliente não encontrado: 123". A blank
		    	// request restores mInitialText.
		    	if (mConteudo.Codigo.length() > 0) {
		    		setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Descricao);
		    	} else
	    		if (pCodigo.trim().length() > 0) {
	    			setTextoTitulo("Cliente não encontrado: " + pCodigo);
		    	} else {
		    		setTextoTitulo(mInitialText);
		    	}
		    	// Fired last, after mConteudo and the title are settled.
		    	fireOnClicou();
			}
		});
    	// Starts the load; all handling of the result happens in the listener set above.
    	mConteudo.LoadDB(getContext(), pCodigo);
    }
    
    //endregion   
}
