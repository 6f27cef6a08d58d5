/*
 * Dialog that lists open documents from the DocsAbertos table of the database named by
 * MainMod.DB_TransfName2. The constructor sizes the dialog, wires the buttons, declares the list
 * columns and loads the rows. Choosing a row and pressing the select button closes the dialog and
 * passes that row's values to the listener registered with SetOnSelectListener.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;

public class frmFaturaCli0_dlgDocAberto extends EDialog {
	
	
	// Generico
	
	
	private boolean bigscr=false;
	
	private Context mctx;
	
	
	// Objectos
	
	private  ListViewManager m_lvwDocsAbertos;
    
	// Dados
	
	private String mdata="";
	
	
	/**
	 * All setup, including the database load, happens here, so the list shows the table as it was
	 * when the dialog was built.
	 */
	public frmFaturaCli0_dlgDocAberto(final Context ctx,final String strTitulo) {
		super(ctx);
		
		
		mctx=ctx;
		
		// Definir 0.7 da altura do ecra
		
		e_set_Perc_height(0.7f);
		
		// Inflate view
		
		setContentView(R.layout.frmfaturacli0_dlgdocabertos);
		
		
		// Obter objectos
		
		m_lvwDocsAbertos=(ListViewManager)findViewById(R.id.frmfaturacli0_verdocabertos_lvwLista);
		
		// Botões
		
		EBotao butOK;
		
		butOK=(EBotao)findViewById(R.id.frmfaturacli0_verdocabertos_butSelecionar);
		butOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A negative index means no row is selected; the dialog then stays open and shows
				// an alert.
				if (m_lvwDocsAbertos.e_getSelectedRecordIndex()<0){
					
					EAlert ealert=new EAlert(mctx);
					ealert.e_ShowInfoAlert("Atenção", "Não selecionou nenhum documento!", "OK", null);
					
					
				}else{
					
					// Fechar
					dismiss();
					
					// Retornar
					String strTipo=m_lvwDocsAbertos.e_getStringColumnValue("Tipo");
					// The Terceiro column's value is what travels as the listener's first
					// argument, p_numerodoc.
					String strNumero=m_lvwDocsAbertos.e_getStringColumnValue("Terceiro");
					String strAno=m_lvwDocsAbertos.e_getStringColumnValue("Ano");
					String strData=m_lvwDocsAbertos.e_getStringColumnValue("Data");
					String strArmazem=m_lvwDocsAbertos.e_getStringColumnValue("Armazem");
					
					// Without a registered listener, the selection is discarded after the dialog
					// closes.
					if (mListener!=null){
						mListener.onSelect(strNumero, strTipo, strData, strArmazem);
					}
					
					
				}
				
			}
		});
		
		
		EBotao butCancelar;
		
		butCancelar=(EBotao)findViewById(R.id.frmfaturacli0_verdocabertos_butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();	
				
			}
		});
		
		
		
		// Inicializar lista
		
		m_lvwDocsAbertos.e_setCabHeight(MainMod.config_alturacabvw);
		m_lvwDocsAbertos.e_setRowHeight(50);
		
		ListViewColumn lvcol_tipodoc = new ListViewColumn("Tipo","Tipo",60,0,0,"",0);
		m_lvwDocsAbertos.e_addColumn(lvcol_tipodoc);
		
		// Col1
		
		ListViewColumn lvcol_tipodocdesc = new ListViewColumn("TipoDesc","Descrição",250,0,0,"",0);
		m_lvwDocsAbertos.e_addColumn(lvcol_tipodocdesc);
		
		// Col2
		
		ListViewColumn lvcol_ano = new ListViewColumn("Ano","Ano",60,0,0,"",0);
		m_lvwDocsAbertos.e_addColumn(lvcol_ano);
		
		// Col3
		
		ListViewColumn lvcol_numdoc = new ListViewColumn("Terceiro","Cliente",100,0,0,"",0);
		m_lvwDocsAbertos.e_addColumn(lvcol_numdoc);
		
		// Col4
		
		ListViewColumn lvcol_desc = new ListViewColumn("CliNome","Descrição",250,0,0,"",0);
		m_lvwDocsAbertos.e_addColumn(lvcol_desc);
		
		// Data (invisivel !)
		
		ListViewColumn  lvcol_data  = new ListViewColumn("Data","Data",0,0,0,"",0);
		m_lvwDocsAbertos.e_addColumn(lvcol_data);	
		
		// Armazem 
		ListViewColumn  lvcol_armazem  = new ListViewColumn("Armazem","Armazem",0,0,0,"",0);
		m_lvwDocsAbertos.e_addColumn(lvcol_armazem);	
		
		m_lvwDocsAbertos.e_setPermanentSelector(true);
		m_lvwDocsAbertos.e_setSorted(false);
		m_lvwDocsAbertos.e_setCheckBoxes(false);
		// Rows are identified by their Tipo value.
		m_lvwDocsAbertos.e_setFieldForRecordID("Tipo"); 
		m_lvwDocsAbertos.e_setSortkey("Terceiro");  // Qual o campo principal para ordenação
		
		m_lvwDocsAbertos.e_setSQLStatement("select * from DocsAbertos");
		m_lvwDocsAbertos.e_setDbName(MainMod.DB_TransfName2);
		
		// Called last, after the columns, query and database name are in place.
		m_lvwDocsAbertos.e_Load();
		
	}
	
	public static interface onSelectListener {
		public  void onSelect(String p_numerodoc,String p_tipodoc, String p_data, String p_armazem);
	}
	
	/**
	 * Set through SetOnSelectListener and null until then, which is why the select handler checks
	 * it.
	 */
	private onSelectListener mListener;
	
	public void SetOnSelectListener(onSelectListener listener){
		mListener=listener;
	}


}
