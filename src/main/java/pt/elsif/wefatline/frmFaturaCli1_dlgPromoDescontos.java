/*
 * Lists the discount promotions read from TabDescontos in the database named by
 * MainMod.DB_TransfName and lets the user pick one. Processar refuses to go on without a selected
 * row. Otherwise it sends that row's Codigo to the listener and closes the dialog. Cancelar closes
 * without calling the listener at all, so a caller only hears about a confirmed choice.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;

public class frmFaturaCli1_dlgPromoDescontos extends EDialog {
	
    private String mdata = "";
    private boolean bigscr=false;
    private String  m_tipo="", m_data="", m_cliente="", m_armazem="";
    
    private onSelectListener mListener;
    private Context mctx;

    
    private ListViewManager m_lvwPromos;
    EProgressDialog m_pgDialog;
    
	//Construtor
    public frmFaturaCli1_dlgPromoDescontos(final Context context) {
        super(context);
    	mctx = context;
    	
        e_set_Perc_height(0.7f); //70% do altura do ecra
        e_set_Perc_width(0.9f); //90% da largura do ecra
        setContentView(R.layout.frmfaturacli1_promo_descontos);
        
        m_lvwPromos = (ListViewManager) findViewById(R.id.frmfaturacli1_promo_descontos_lvwLista);
		
        ((EBotao)findViewById(R.id.frmfaturacli1_promo_descontos_butProcessar)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// A negative index means no row is selected, and the dialog stays open after the
            	// alert.
            	if (m_lvwPromos.e_getSelectedRecordIndex() < 0) {  
            		new EAlert(mctx).e_ShowInfoAlert("Atenção", "Não selecionou nenhuma promoção!", "OK", null);
            		return;
            	}

            	if (mListener != null) {
            		// The code is read from the selected row by column name, so the name must
            		// match the "Codigo" column defined below.
            		mListener.onSelect( m_lvwPromos.e_getStringColumnValue(m_lvwPromos.e_getSelectedRecordIndex(),"Codigo"));
            	}
                dismiss();
            }
        });
        
        ((EBotao)findViewById(R.id.frmfaturacli1_promo_descontos_butCancelar)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        //Acerta a altura das linhas e cabeçalho da LISTVIEW
        m_lvwPromos.e_setCabHeight(MainMod.config_alturacabvw); //Altura da linha do cabeçalho
        m_lvwPromos.e_setRowHeight(50); //Altura da linha de dados

        // Columns are added before the SQL is set and e_Load runs, so the loaded rows fill these
        // columns. The first argument is the field name and the second is the header text.
        ListViewColumn tColuna = new ListViewColumn("Codigo","Codigo", 160,0,0,"",0);
        m_lvwPromos.e_addColumn(tColuna);

        tColuna = new ListViewColumn("Descricao", "Descrição", 250,0,0,"",0);
        tColuna.fillToEnd = false;
        m_lvwPromos.e_addColumn(tColuna);

        tColuna = new ListViewColumn("DataInicial", "Dt.Inicial", 120,0,1,"",0);
        m_lvwPromos.e_addColumn(tColuna);
        tColuna = new ListViewColumn("DataFinal", "Dt.Final", 120,0,1,"",0);
        m_lvwPromos.e_addColumn(tColuna);
        
        m_lvwPromos.e_setDbName(MainMod.DB_TransfName);
        m_lvwPromos.e_setPermanentSelector(true);
        m_lvwPromos.e_setCheckBoxes(false);
        // There is no WHERE clause, so every row in the table is listed whatever its start and end
        // dates are.
        m_lvwPromos.e_setSQLStatement("Select * from TabDescontos");
        m_lvwPromos.e_Load();		

    }

 
    public void SetOnSelectListener(onSelectListener onselectitemlistener) {
        this.mListener = onselectitemlistener;
    }

    public interface onSelectListener {
        public void onSelect(String codigo);
    }

}
