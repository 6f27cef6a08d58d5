/*
 * Sets up a letter-tabbed search control over the ClientesMoradas table, limited to the client and
 * address type given to _Init. _Init stores those two values and passes the layout and database
 * name to the base class. ThisInit then registers the SQL texts, the list columns and three
 * callbacks. Picking a row in the list dialog calls _setConteudo, which loads the record through
 * TBL_ClientesMoradas; its loaded callback updates mConteudo and the title, then calls
 * fireOnClicou. mConteudo is the shared current selection, replaced on each load and by the clear
 * callback.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqClientesMoradasNew extends CTabPesq_Base { 
	
	private CTabPesqClientesMoradasNew thisInstance;
	/**
	 * Registrations made by setOnClicouListener, each pairing a callback with the thisInstance
	 * value current when it was added. Entries are only ever appended, so registering the same
	 * callback twice makes it run twice per selection.
	 */
	private ArrayList<CTabPesqClientesMoradasNew.CTabPesqClientesMoradasNewEventListeners> mListeners = new ArrayList<CTabPesqClientesMoradasNew.CTabPesqClientesMoradasNewEventListeners>();	 
	public interface onClicouListener {
		void onClicou(TBL_ClientesMoradas conteudo);
	}
	private class CTabPesqClientesMoradasNewEventListeners {
		public CTabPesqClientesMoradasNew instance;
		public CTabPesqClientesMoradasNew.onClicouListener listener;
	}
    
  //region "Variaveis"
    private String mCliente = "";   
    private String mTipoMorada = "";   
    /**
     * Current selection, read by _isVazio and _getConteudo and replaced by _setConteudo, by its
     * loaded callback and by the clear callback.
     */
    private TBL_ClientesMoradas mConteudo = new TBL_ClientesMoradas();    
    //endregion
    
    public CTabPesqClientesMoradasNew(Context context) {      
        super(context);
    }

    public CTabPesqClientesMoradasNew(Context context, AttributeSet attrs) {        
        super(context, attrs);        
    }
    
    //region "Protected override/Listeners/Threads/..."
    
    private void fireOnClicou() {
    	CTabPesqClientesMoradasNew.CTabPesqClientesMoradasNewEventListeners eventListener;
		// Calls, in registration order, only the entries whose stored instance equals the present
		// thisInstance and whose callback is non-null, each with the same mConteudo.
		for (CTabPesqClientesMoradasNew.CTabPesqClientesMoradasNewEventListeners listener : mListeners) {
			eventListener = listener;
			if (eventListener.instance==thisInstance && eventListener.listener != null) {
				eventListener.listener.onClicou(mConteudo);
			}
		}
    }
    
    public void setOnClicouListener(CTabPesqClientesMoradasNew.onClicouListener listener) {
		CTabPesqClientesMoradasNew.CTabPesqClientesMoradasNewEventListeners iL = new CTabPesqClientesMoradasNew.CTabPesqClientesMoradasNewEventListeners();
		iL.instance = thisInstance;
		iL.listener = listener;
		mListeners.add(iL);
	}   

    //endregion
    
    //region "Public Metodos"
    
    public void _Init(Context context, String cliente, String tipoMorada, boolean showButtonBloqueado, boolean showButtonNovo, boolean useInternalCRUD) {
    	// Supplies the default local database file name; the seven-argument overload does the
    	// work.
    	_Init(context, cliente, tipoMorada, showButtonBloqueado, showButtonNovo, useInternalCRUD, "PesqClientesMoradas.db3");
    }

    public void _Init(Context context, String cliente, String tipoMorada, boolean showButtonBloqueado, boolean showButtonNovo, boolean useInternalCRUD, String dataBaseName) {
    	// Stored before super._Init and ThisInit because ThisInit builds its WHERE clauses from
    	// these two values.
    	mCliente = cliente;
    	mTipoMorada = tipoMorada;
		super._Init(context, showButtonBloqueado, showButtonNovo, useInternalCRUD, R.layout.ctabpesq_basedlg_filtroscoddesc, dataBaseName, 0);
		ThisInit();
	}    

    private void ThisInit() {
    	
    	String strTmp = "";
    	CTabPesqClientesMoradasNew objThis = this;
    	
    	super.setDialogTitle("Pesquisa de Morada Alternativa do Cliente");
    	super._SetInicialText("Morada Alternativa do Cliente - Clique para selecionar");
    	super.setTableName("ClientesMoradas");

		// sqlTexto doubles single quotes, so a client a'b is written as 'a''b'. A null value
		// concatenates as the text null.
		String strFiltroCliente = " and ClientesMoradas.Cliente='" + sqlTexto(mCliente) + "' ";
		String strFiltroTipoMorada = " and ClientesMoradas.TipoMorada='" + sqlTexto(mTipoMorada) + "' ";
	    	  	
	    // Define SQL para a tabela de letras do Tab
	    strTmp = "Select distinct upper(SUBSTRING(ClientesMoradas.Descricao,1,2)) as Letra  from ClientesMoradas With (NoLock) WHERE ClientesMoradas.NumRegisto>0 ";
	    // Only the letter query gets the client and address-type clauses inline; the base and list
	    // queries get them through _setAdditionalAndSQL below.
	    strTmp = strTmp + strFiltroCliente + strFiltroTipoMorada;
	    super.setSQLLetras(strTmp);
		
	    // Define SQL base para o Tab
	    strTmp = "Select NumRegisto,Codigo,Descricao,Deferencia,Morada,Local,CodPost,Telefone,Fax,Telemovel,Rua,Policia,Latitude,Longitude,Altitude from ClientesMoradas With (NoLock) Where NumRegisto>0 ";	  
	    super.setSQLBase(strTmp);    
	    
	    // Define SQL base para a Lista do Dialog
	    strTmp = "Select NumRegisto,Codigo,Descricao,Deferencia,Morada,Local,CodPost,Telefone,Fax,Telemovel,Rua,Policia,Latitude,Longitude,Altitude from ClientesMoradas Where NumRegisto>0 ";
	    super.setSQLLista(strTmp);
	      
	    // Filtros adicionais de cliente e tipo de morada
		super._setAdditionalAndSQL("  and ClientesMoradas.Cliente='" + sqlTexto(mCliente) + "' and ClientesMoradas.TipoMorada='" + sqlTexto(mTipoMorada) + "' ");

	    // SQL Base de Ordincao
	    super.setOrderBase(" Order by ClientesMoradas.Codigo ");
	    
	    // Define o campo de descricao da tabela ClientesMoradas
	    super.setCampoDescricao("ClientesMoradas.Descricao");
	    
	      // Passes a second, shorter title after the one set at the start of ThisInit, so this is
	      // the last value passed.
	      super.setDialogTitle("Pesquisa de Moradas");
	      ListViewColumn newColumn;
	      // The first argument of each column matches a column name in the SELECT lists above.
	      // Only the first column gets a left padding of 10.
	      newColumn = new ListViewColumn("Codigo","Código", 90,0,0,"",0); newColumn.paddingLeft = 10; listViewColumns.add(newColumn);
	      listViewColumns.add(new ListViewColumn("Descricao","Descrição", 200,0,0,"",0));
	      listViewColumns.add(new ListViewColumn("Deferencia","Defer.", 150,0,0,"",0));
	      listViewColumns.add(new ListViewColumn("Morada","Morada", 250,0,0,"",0));
	      listViewColumns.add(new ListViewColumn("Local","Local", 200,0,0,"",0));
	      listViewColumns.add(new ListViewColumn("CodPost","Cod.Post.", 150,0,0,"",0));
	      listViewColumns.add(new ListViewColumn("Telefone","Telefone", 150,0,0,"",0));
	      listViewColumns.add(new ListViewColumn("Fax","Fax", 150,0,0,"",0));
	      listViewColumns.add(new ListViewColumn("Telemovel","Telemóvel", 150,0,0,"",0));
	      listViewColumns.add(new ListViewColumn("Rua","Rua/Avenida", 250,0,0,"",0));
	      listViewColumns.add(new ListViewColumn("Policia","NºPolícia", 100,0,0,"",0));
	      listViewColumns.add(new ListViewColumn("Latitude","Latitude", 120,0,0,"",0));
	      listViewColumns.add(new ListViewColumn("Longitude","Longitude", 120,0,0,"",0));
	      listViewColumns.add(new ListViewColumn("Altitude","Altitude", 120,0,0,"",0));
   
	      this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg dlg) {
								
	    		// Builds AND clauses from the code and description boxes. Blank or whitespace-only
	    		// boxes add nothing; the others become a substring LIKE with quotes doubled.
	    		// Example: a code of " 12 " gives " and ClientesMoradas.Codigo like '%12%'"; with
	    		// both boxes empty an empty string is passed on.
	    		StringBuilder strFiltros = new StringBuilder();
	    		
	    		//Codigo
	    		ETextBox strCodigo = (ETextBox) dlgPesq.findViewById(R.id.txtCodigo);
	    		if (strCodigo.getText().toString().trim().length() > 0) {
	    			strFiltros.append(" and ClientesMoradas.Codigo like '%" + strCodigo.getText().toString().trim().replace("'", "''") + "%'");
	    		}  
	    		
	    		//Descricao
	    		ETextBox strDescricao = (ETextBox) dlgPesq.findViewById(R.id.txtDescricao);
	    		if (strDescricao.getText().toString().trim().length() > 0) {
	    			strFiltros.append(" and ClientesMoradas.Descricao like '%" + strDescricao.getText().toString().trim().replace("'", "''") + "%' ");
	    		}    		
		    	
	    		// The clause text, possibly empty, is handed to the dialog, which applies it and
	    		// reloads.
	    		dlg.setFiltrosAndLoad(strFiltros.toString());			    		
			}
		});
	      
	      this.setOnClicouDialogListaListener(new onClicouDialogListaListener() {
			@Override
			public void onClicouDialogLista(String strNumRegistoSelecionado, int intItensLidos, long longTempoLeitura,double doublePercLido) {
				// The selected record number is passed as the code argument, along with the stored
				// client and an empty address type.
				objThis._setConteudo(mCliente, strNumRegistoSelecionado, "");
			}
		});	      
	      
	      this.setOnClicouClearListener_usointerno(new onClearListener(){
			@Override
			public void onClear() {
				// Resets the selection without calling the onClicou listeners, unlike a load
				// through _setConteudo.
				objThis.mConteudo = new TBL_ClientesMoradas();
			}	    	  
	      });
	       
    }
    
    private static String sqlTexto(String valor) {
    	// Doubles each single quote so the value can sit inside a quoted SQL literal; null is
    	// returned as null.
    	return valor == null ? null : valor.replace("'", "''");
    }
    
    public boolean _isVazio() {
    	// True when the current selection's Codigo is empty or only whitespace.
    	return this.mConteudo.Codigo.trim().length() == 0;
    }
    
    public TBL_ClientesMoradas _getConteudo() {
    	// Replaces a null selection with an empty record, so callers always receive an object.
    	if (this.mConteudo == null) {
    		this.mConteudo = new TBL_ClientesMoradas();
    	}
    	return this.mConteudo;  	
    }
    
    public void _setConteudo(String pCliente, String pCodigo, String pTipoMorada) {
    	// A fresh object is installed before loading, so until the loaded callback runs,
    	// _getConteudo returns this unloaded instance and not the previous selection.
    	mConteudo = new TBL_ClientesMoradas();
    	mConteudo.setOnLoadedListener(new TBL_ClientesMoradas.onLoadedListener() {
			@Override
			public void onLoaded(TBL_ClientesMoradas loadedItem) {
				TBL_ClientesMoradas tabActual = loadedItem;
		    	// A null result becomes an empty record, so the checks below and the listeners
		    	// never see null.
		    	if (tabActual == null) tabActual = new TBL_ClientesMoradas();
		    	mConteudo = tabActual;
		    	// Chooses the title: a loaded Codigo shows "Codigo - Descricao". Otherwise a
		    	// non-blank requested code shows the not-found message with that code, and a blank
		    	// request restores the initial text.
		    	if (mConteudo.Codigo.length() > 0) {
		    		setTextoTitulo(mConteudo.Codigo + " - " + mConteudo.Descricao);
		    	} else
	    		if (pCodigo.trim().length() > 0) {
	    			setTextoTitulo("Morada não encontrada: " + pCodigo);
		    	} else {
		    		setTextoTitulo(mInitialText);
		    	}
		    	// Listeners run only after mConteudo and the title are updated, so they see the
		    	// final result, including the empty record on a miss.
		    	fireOnClicou();
			}
		});
    	mConteudo.LoadDB(getContext(), pCliente, pCodigo, pTipoMorada);
    }
    
    //endregion   
}
