/*
 * Configures the base search control to pick client templates from Clientes. The list shows
 * TemplateDescricao and contact columns, and the control offers group, family and subfamily
 * queries next to the letter index. _Init sets up the base and then runs ThisInit. A pick in the
 * dialog reaches _setConteudo, which loads a TBL_Clientes; its onLoaded callback sets the title
 * and fires onClicou whether or not a record was found. Clearing only resets the held record,
 * because this control has no clear callback of its own.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqTemplatesClientesNew extends CTabPesq_Base {

	//essencial: define a instância da classe, usada nos listeners
	private CTabPesqTemplatesClientesNew thisInstance; 
	
	// s_eventos
	private ArrayList<CTabPesqClientesNewEventListeners> mListeners = new ArrayList<CTabPesqClientesNewEventListeners>();
	public interface onClicouListener {
		void onClicou(TBL_Clientes conteudo);
	}
	private class CTabPesqClientesNewEventListeners {
		public CTabPesqTemplatesClientesNew instance;
		public onClicouListener listener;
	}

	public CTabPesqTemplatesClientesNew(Context context) {
		 super(context);
	}
	  
	public CTabPesqTemplatesClientesNew(Context context, AttributeSet attrs) {
		 super(context,attrs);
	}
	
	private void fireOnClicou() {
		// dispara o evento
		for (CTabPesqClientesNewEventListeners listenercombo : mListeners) {
			if ((listenercombo.instance == thisInstance) && (listenercombo.listener != null)) {
				// Hands over mConteudo; after a failed lookup this is an empty TBL_Clientes, not
				// null.
				listenercombo.listener.onClicou(mConteudo);
			}
		}
	}

	public void setOnClicouListener(onClicouListener listener) {
		CTabPesqClientesNewEventListeners cls = new CTabPesqClientesNewEventListeners();
		cls.instance = thisInstance;
		cls.listener = listener;
		// Duplicates are kept, and each one runs once per fire.
		mListeners.add(cls);
	}

	public void _Init(Context ctx, boolean semAcentos, boolean comDefinicoes, boolean n_first) {
		// Uses PesqClientes.db3 unless another file is given.
		this._Init(ctx, semAcentos, comDefinicoes, n_first, "PesqClientes.db3");
	}
	
	public void _Init(Context ctx, boolean semAcentos, boolean comDefinicoes, boolean n_first, String FchBD) {
		//layout
		super._Init(ctx, semAcentos, comDefinicoes, n_first, R.layout.ctabpesq_basedlg_filtroscoddesc, FchBD, 0);
		ThisInit();
	}
	
	private void ThisInit() {
		this.thisInstance = this;

		this.setDialogTitle("Pesquisa de Templates de Clientes");
		this._SetInicialText("Templates Clientes - Clique para selecionar");
		
		this.setTableName("Clientes");

		// The prefix length follows getPesq3Letras(): true takes three characters, e.g. 'Modelo'
		// gives 'MOD', and false gives 'MO'. Grupo, Familia, SubFamilia and Situacao are selected
		// with each prefix.
		String SQLLetrasTabs = "Select distinct upper(SUBSTRING(Clientes.TemplateDescricao,1,"+(this.getPesq3Letras()?"3":"2")+")) as Letra,Clientes.Grupo,Clientes.Familia,Clientes.SubFamilia,Clientes.Situacao from Clientes With (NoLock)  ";
		// The TabSituacao join makes that table's columns available to conditions such as the
		// blocked filter; the config-built where text is appended last.
		this.setSQLLetras(SQLLetrasTabs+"Inner Join TabSituacao on TabSituacao.Codigo = Clientes.Situacao "+"WHERE Clientes.NumRegisto>0 "+Funcoes.string_ConfigWeFatLineBuildWhere("Clientes"));
		
		//Grupos
		this.setSQLGrupos("Select NumRegisto, Codigo, Descricao from TabGrupoCli With (NoLock)"+" Where 1 "
		+" = 1 "+
		Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "Grupo", "TabGrupoCli", "Codigo")+
		"Order By TabGrupoCli.Descricao");
		
		//Famílias
		this.setSQLFamilias("Select TabFamCli.NumRegisto, TabFamCli.Codigo, TabFamCli.Descricao from TabFamCli With (NoLock)"+" Where 1=1 "+
		Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "Familia", "TabFamCli", "Codigo")+
		"Order By TabFamCli.Descricao");
		
		//Sub-Famílias
		this.setSQLSubFamilias("Select TabSubFamCli.NumRegisto, TabSubFamCli.Codigo, TabSubFamCli.Descricao from TabSubFamCli With (NoLock)"+" Where 1=1 "+
		Funcoes.string_ConfigWeFatLineBuildWhere("Clientes", "SubFamilia", "TabSubFamCli", "Codigo")+
		"Order By TabSubFamCli.Descricao");
		
		// Base and lista read the same eight columns; only the base query joins TabSituacao and
		// adds the config where text.
		this.setSQLBase("Select Clientes.NumRegisto, Clientes.Codigo, Clientes.TemplateDescricao, Clientes.Contribuinte, Clientes.Telefone, Clientes.Telemovel, Clientes.Fax, Clientes.Email from Clientes With (NoLock)"
				+" Inner Join TabSituacao on TabSituacao.Codigo = Clientes.Situacao "
				+"Where Clientes.NumRegisto>0 "+
				Funcoes.string_ConfigWeFatLineBuildWhere("Clientes"));
		
		this.setSQLLista("Select Clientes.NumRegisto, Clientes.Codigo, Clientes.TemplateDescricao, Clientes.Contribuinte, Clientes.Telefone, Clientes.Telemovel, Clientes.Fax, Clientes.Email from Clientes "+"Where Clientes.NumRegisto>0 ");
			
		// The fragment names TabSituacao.Movimenta, which resolves only in queries that join
		// TabSituacao, as the base and letter queries do; the lista query has no such join.
		this.setSQLFiltraBloq(" and TabSituacao.Movimenta=1 ");
		
		this.setOrderBase(" Order by Clientes.TemplateDescricao ");
		this.setCampoDescricao("Clientes.TemplateDescricao");
		
		this.setDialogTitle("Pesquisa de Templates de Clientes");
		// Each column key matches a column name selected in the base query, e.g.
		// TemplateDescricao.
		ListViewColumn lvcc = new ListViewColumn("Codigo","Código", 120, 0, 0,"", 0);
		lvcc.paddingLeft=10;
		this.listViewColumns.add(lvcc);
		this.listViewColumns.add(new ListViewColumn("TemplateDescricao","Descrição", 500, 0, 0,"", 0));
		this.listViewColumns.add(new ListViewColumn("Contribuinte","Contribuinte", 170, 0, 0,"", 0));
		this.listViewColumns.add(new ListViewColumn("Telefone","Telefone", 150, 0, 0,"", 0));
		this.listViewColumns.add(new ListViewColumn("Telemovel","Telemóvel", 150, 0, 0,"", 0));
		this.listViewColumns.add(new ListViewColumn("Fax","Fax", 150, 0, 0,"", 0));
		this.listViewColumns.add(new ListViewColumn("Email","Email", 200, 0, 0,"", 0));
		
		
		//listener para dar hipótese de mudar a query e o número de selecção
		this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg thisDlg) {
				// The Codigo and TemplateDescricao boxes each add a like clause when non-blank,
				// with quotes doubled; e.g. 'Loja' gives and Clientes.TemplateDescricao like
				// '%Loja%'.
				StringBuilder filtros_adicionais = new StringBuilder();
				
				ETextBox tb;
				
				//get refêrencia do txtCodigo
				tb = (ETextBox)dlgPesq.findViewById(R.id.txtCodigo);
				if (tb.getText().toString().trim().length()>0) {
					filtros_adicionais.append(" and Clientes.Codigo like '%"+tb.getText().toString().trim().replace("'", "''")+"%'");
				}
				//get refêrencia do txtDesc
				tb = (ETextBox)dlgPesq.findViewById(R.id.txtDescricao);
				if (tb.getText().toString().trim().length()>0) {
					filtros_adicionais.append(" and Clientes.TemplateDescricao like '%"+tb.getText().toString().trim().replace("'", "''")+"%' ");
				}
				
				//chamar a função que faz um set 
				thisDlg.setFiltrosAndLoad(filtros_adicionais.toString());
			}
		});
		
		this.setOnClicouDialogListaListener(new onClicouDialogListaListener() {
			@Override
			public void onClicouDialogLista(String newText, int id,
					long numregisto, double numselecao) {
				// Loads the picked template by its text; onClicou follows when the load ends.
				_setConteudo(newText);
			}
		});
		
		this.setOnClicouClearListener_usointerno(new onClearListener() {
			@Override
			public void onClear() {
				// Only resets the held record; no listener is called here.
				mConteudo = new TBL_Clientes();
			}
		});
		
	}
	
	private TBL_Clientes mConteudo = new TBL_Clientes();

	// funções públicas
	public boolean _isVazio() {
		// True when the code is blank, as after a clear or a lookup that found nothing.
		return mConteudo.Codigo.trim().length()==0;
	}
	
	public TBL_Clientes _getConteudo() {
		if (mConteudo==null) {
			mConteudo = new TBL_Clientes();
		}
		return mConteudo;
	}
	
	public void _setConteudo(final String text) {//Depois de um clique
		// Replaced before loading, so reads made during the load see an empty record.
		mConteudo = new TBL_Clientes();
		mConteudo.setOnLoadedListener(new TBL_Clientes.onLoadedListener() {
			@Override
			public void onLoaded(TBL_Clientes resultado) {
				if (resultado==null) {
					resultado = new TBL_Clientes();
				}
				
				mConteudo = resultado;
				
				// Found gives 'Codigo - Descricao'. Not found with text 'C99' gives 'Template não
				// encontrado: C99'. Blank text shows the initial text again.
				if (mConteudo.Codigo.length()>0) {
					setTextoTitulo(mConteudo.Codigo+" - "+mConteudo.Descricao);
				} else if (text.trim().length()>0) {
					setTextoTitulo("Template não encontrado: "+text);
				} else {
					setTextoTitulo(mInitialText);
				}
				
				//disparar o listener do código (select)
				fireOnClicou();
			}
		});
		// Only starts the load. onClicou fires from onLoaded on every load, found or not, because
		// this method has no flag to suppress it.
		mConteudo.LoadDB(this.getContext(), text);
	}
	
}
