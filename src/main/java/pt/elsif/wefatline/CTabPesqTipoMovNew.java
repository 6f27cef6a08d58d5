/*
 * Configures the base search control to pick a movement type from TabTipoMov and shows its module
 * and Afecta flags as columns. _Init sets up the base and runs ThisInit; one overload also passes
 * an Especial value to the base. A dialog pick reaches _setConteudo. For the text ENCOM it builds
 * a record in code and fires at once; for any other text it loads a TBL_TabTipoMov and fires from
 * onLoaded. Listeners are tagged with thisInstance, so _Init must run before setOnClicouListener.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CTabPesqTipoMovNew extends CTabPesq_Base {

	//essencial: define a instância da classe, usada nos listeners
	private CTabPesqTipoMovNew thisInstance; 
	
	// s_eventos
	private ArrayList<CTabPesqTipoMovNewEventListeners> mListeners = new ArrayList<CTabPesqTipoMovNewEventListeners>();
	public interface onClicouListener {
		void onClicou(TBL_TabTipoMov conteudo);
	}
	private class CTabPesqTipoMovNewEventListeners {
		public CTabPesqTipoMovNew instance;
		public onClicouListener listener;
	}

	 public CTabPesqTipoMovNew(Context context) {
		 super(context);
	 }
	  
	 public CTabPesqTipoMovNew(Context context, AttributeSet attrs) {
		 super(context,attrs);
	 }
	 
	 private void fireOnClicou() {
		// dispara o evento
		for (CTabPesqTipoMovNewEventListeners listenercombo : mListeners) {
			if ((listenercombo.instance == thisInstance) && (listenercombo.listener != null)) {
				// Passes mConteudo, which is either the built ENCOM record, the loaded row or an
				// empty record.
				listenercombo.listener.onClicou(mConteudo);
			}
		}
	}

	public void setOnClicouListener(onClicouListener listener) {
		CTabPesqTipoMovNewEventListeners cls = new CTabPesqTipoMovNewEventListeners();
		cls.instance = thisInstance;
		cls.listener = listener;
		// Each call adds an entry, so a duplicate registration runs twice.
		mListeners.add(cls);
	}

	public void _Init(Context ctx, boolean semAcentos, boolean comDefinicoes, boolean n_first) {
		// Uses PesqTipoMov.db3 when no file is given.
		this._Init(ctx, semAcentos, comDefinicoes, n_first, "PesqTipoMov.db3");
	}
	
	public void _Init(Context ctx, boolean semAcentos, boolean comDefinicoes, boolean n_first, int Especial) {
		// Runs the full init with the default file first, then hands Especial to the base.
		this._Init(ctx, semAcentos, comDefinicoes, n_first, "PesqTipoMov.db3");
		super.setEspecial(Especial);
	}
	
	public void _Init(Context ctx, boolean semAcentos, boolean comDefinicoes, boolean n_first, String FchBD) {
		//layout
		super._Init(ctx, semAcentos, comDefinicoes, n_first, R.layout.ctabpesq_basedlg_filtroscoddesc, FchBD, 0);
		ThisInit();
	}
	
	private void ThisInit() {
		this.thisInstance = this;
		
		this.setDialogTitle("Pesquisa de Tipos de Movimento");
		this._SetInicialText("Tipo de Movimento - Clique para selecionar");
		
		this.setTableName("TabTipoMov");

		// Two-character prefixes here, e.g. 'Fatura' gives 'FA', selected together with each row's
		// Situacao.
		this.setSQLLetras("Select distinct upper(SUBSTRING(TabTipoMov.Descricao,1,2)) as Letra,TabTipoMov.Situacao "
				+" from TabTipoMov with(nolock) "
				+"Inner Join TabSituacao with(nolock) on TabSituacao.Codigo = TabTipoMov.Situacao "
				+"WHERE TabTipoMov.NumRegisto>0 ");
		
		// Every row gets a constant Ordem of 1. The TabSituacao join lets the blocked filter's
		// Movimenta condition resolve.
		this.setSQLBase("Select 1 as Ordem, "
				+"TabTipoMov.NumRegisto, "
				+"TabTipoMov.Codigo, "
				+"TabTipoMov.Descricao, "
				+"TabTipoMov.Modulo, "
				+"TabTipoMov.Observa, "
				+"TabTipoMov.AfectaCli, "
				+"TabTipoMov.AfectaFor, "
				+"TabTipoMov.AfectaStk, "
				+"TabTipoMov.AfectaCaixa,"
				+"TabTipoMov.AfectaIva,"
				+"TabTipoMov.AfectaBan, "
				+"TabTipoMov.TipoMovClassifica "

				+"from TabTipoMov with(nolock) "
				+"Inner Join TabSituacao with(nolock) on TabSituacao.Codigo = TabTipoMov.Situacao "
				+"Where TabTipoMov.NumRegisto>0 ");
		
		// Reads every column and row, with no NumRegisto>0 condition and no join.
		this.setSQLLista("Select * from TabTipoMov");
			
		this.setSQLFiltraBloq(" and TabSituacao.Movimenta = 1 ");
		
		this.setOrderBase(" Order by TabTipoMov.Ordem, TabTipoMov.Descricao ");
		this.setCampoDescricao("TabTipoMov.Descricao");
		
		this.setDialogTitle("Pesquisa de Tipos de Movimento");
		ListViewColumn lvcc = new ListViewColumn("Codigo","Código", 90, 0, 0,"", 0);
		lvcc.paddingLeft=10;
		this.listViewColumns.add(lvcc);
		this.listViewColumns.add(new ListViewColumn("Descricao","Descrição", 250, 0, 0,"", 0));
		this.listViewColumns.add(new ListViewColumn("Observa","Observações", 200, 0, 0,"", 0));
		this.listViewColumns.add(new ListViewColumn("Modulo","Módulo", 80, 0, 0,"", 0));
		this.listViewColumns.add(new ListViewColumn("AfectaCli","Af.Cli", 100, 0, 0,"", 0));
		this.listViewColumns.add(new ListViewColumn("AfectaFor","Af.For", 100, 0, 0,"", 0));
		this.listViewColumns.add(new ListViewColumn("AfectaStk","Af.Stk", 100, 0, 0,"", 0));
		this.listViewColumns.add(new ListViewColumn("AfectaCaixa","Af.Cx", 100, 0, 0,"", 0));
		this.listViewColumns.add(new ListViewColumn("AfectaBan","Af.Ban", 100, 0, 0,"", 0));
		// AfectaIva uses the longer constructor with the MainMod.Lista_SimNao list. Its right
		// padding mirrors the left padding of the first column.
		lvcc = new ListViewColumn("AfectaIva","Af.IVA", 100, 0, 3,MainMod.Lista_SimNao,2,false,true);
		lvcc.paddingRight=10;
		this.listViewColumns.add(lvcc);
		
		
		//listener para dar hipótese de mudar a query e o número de selecção
		this.setonClicouFiltrosdialogListener(new onClicouFiltrosdialogListener() {
			@Override
			public void onClicouFiltrosDialog(CTabPesq_BaseDlg thisDlg) {
				// The Codigo and Descricao boxes each add a like clause when non-blank, with
				// quotes doubled; e.g. 'VD' gives and TabTipoMov.Codigo like '%VD%'.
				StringBuilder filtros_adicionais = new StringBuilder();
				
				ETextBox tb;
				
				//get refêrencia do txtCodigo
				tb = (ETextBox)dlgPesq.findViewById(R.id.txtCodigo);
				if (tb.getText().toString().trim().length()>0) {
					filtros_adicionais.append(" and TabTipoMov.Codigo like '%"+tb.getText().toString().trim().replace("'", "''")+"%'");
				}
				//get refêrencia do txtDesc
				tb = (ETextBox)dlgPesq.findViewById(R.id.txtDescricao);
				if (tb.getText().toString().trim().length()>0) {
					filtros_adicionais.append(" and TabTipoMov.Descricao like '%"+tb.getText().toString().trim().replace("'", "''")+"%' ");
				}
				
				//chamar a função que faz um set 
				thisDlg.setFiltrosAndLoad(filtros_adicionais.toString());
			}
		});
		
		this.setOnClicouDialogListaListener(new onClicouDialogListaListener() {
			@Override
			public void onClicouDialogLista(String newText, int id,
					long numregisto, double numselecao) {
				// Loads the picked type by its text, which may be ENCOM.
				_setConteudo(newText);
			}
		});
		
		this.setOnClicouClearListener_usointerno(new onClearListener() {
			@Override
			public void onClear() {
				// Only resets the held record; no listener is called and this code sets no title.
				mConteudo = new TBL_TabTipoMov();
			}
		});
		
	}
	
	private TBL_TabTipoMov mConteudo = new TBL_TabTipoMov();
	
	// funções públicas
	public boolean _isVazio() {
		// True when the code is blank, as after a clear or a failed lookup.
		return mConteudo.Codigo.trim().length()==0;
	}
	
	public TBL_TabTipoMov _getConteudo() {
		if (mConteudo==null) {
			mConteudo = new TBL_TabTipoMov();
		}
		return mConteudo;
	}
	
	public void _setConteudo(final String text) {
		// Replaced first, so both branches start from an empty record.
		mConteudo = new TBL_TabTipoMov();
		
		// tipo de movimento fixo para encomendas, não lido da base de dados
		if (text.equals("ENCOM")) {
			// Fields not set here, such as AfectaFor and AfectaIva, keep whatever a new
			// TBL_TabTipoMov holds.
			mConteudo.Codigo = "ENCOM";
			mConteudo.Descricao = "Encomendas";
			mConteudo.Modulo = "EC";
			mConteudo.AfectaCli = "NA";
			mConteudo.AfectaStk = "NA";
			mConteudo.AfectaCaixa = "NA";
			mConteudo.TipoMovClassifica = "NE";
			mConteudo.AfectaBan = "NA";
			mConteudo.PedeDadosTransp = 0;
			mConteudo.GuiaTransp = 0;
			mConteudo.TipoDesconto = "";
			mConteudo.MotivoIseIVA = "";
			setTextoTitulo(mConteudo.Codigo+" - "+mConteudo.Descricao);
			// Unlike the database path, this fires before _setConteudo returns.
			fireOnClicou();
		} else {
			mConteudo.setOnLoadedListener(new TBL_TabTipoMov.onLoadedListener() {
				@Override
				public void onLoaded(TBL_TabTipoMov resultado) {
					// A null result becomes an empty record, so the Codigo check below always has
					// an object to read.
					if (resultado==null) {
						resultado = new TBL_TabTipoMov();
					}
					
					mConteudo = resultado;
					
					// Found gives 'Codigo - Descricao'. Not found with text 'ZZ' gives 'Tipo de
					// Movimento não encontrado: ZZ'. Blank text shows the initial text.
					if (mConteudo.Codigo.length()>0) {
						setTextoTitulo(mConteudo.Codigo+" - "+mConteudo.Descricao);
					} else if (text.trim().length()>0) {
						setTextoTitulo("Tipo de Movimento não encontrado: "+text);
					} else {
						setTextoTitulo(mInitialText);
					}
					
					//disparar o listener do código (select)
					fireOnClicou();
				}
			});
			// Only starts the load; the title and event come later in onLoaded.
			mConteudo.LoadDB(this.getContext(), text);
		}
	}
	
}
