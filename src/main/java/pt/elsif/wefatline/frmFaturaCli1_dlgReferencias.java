/*
 * Lets the user pick one reference from the Referencias table of a database file chosen by the
 * caller. The row's Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, Comprimento, Fornece and
 * Localizacao values are returned through onSelectListener. The constructor builds the columns,
 * restores the saved state of the stock checkbox and loads the list through CarregaLvw. CarregaLvw
 * runs again each time the checkbox is clicked. The dialog closes only through its two buttons,
 * and both report to the listener: Selecionar with true and the row's values, Cancelar with false
 * and empty strings.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;

public class frmFaturaCli1_dlgReferencias extends EDialog {
	String m_estacao, m_sexo, m_referencia, m_modelo, m_cor, m_tamanho, m_comprimento, m_fornecedor,m_localizacao;
	
    private String mdata = "";
    private boolean bigscr=false;
    private String  m_tipo="", m_data="", m_cliente="", m_armazem="";    
    private onSelectListener mListener;
    private Context mctx;
    private ECheckBox m_chkVerSoRefsComExist;
    
    private ListViewManager m_lvwRef;
    EProgressDialog m_pgDialog;
    
	//Construtor
    public frmFaturaCli1_dlgReferencias(final Context context,String lv_estacao, String lv_sexo, String lv_referencia, String lv_modelo, 
			String lv_cor, String lv_tamanho, String lv_comprimento, String lv_fornecedor,String lv_localizacao, 
			String lv_dbFicheiro,boolean lv_esconderChkVerApenasComExistencia) {
        super(context);

    	m_estacao=lv_estacao;
    	m_sexo=lv_sexo;
    	m_referencia=lv_referencia;
    	m_modelo=lv_modelo;
    	m_cor=lv_cor;
    	m_tamanho=lv_tamanho;
    	m_comprimento=lv_comprimento;
    	m_fornecedor=lv_fornecedor;
    	m_localizacao=lv_localizacao;

        // The back key and touches outside do not close the dialog, so one of the two buttons
        // always ends it.
        setCancelable(false);	
        
    	mctx = context;
    	
        e_set_Perc_height(0.7f); //70% do altura do ecra
        e_set_Perc_width(0.9f); //90% da largura do ecra
        setContentView(R.layout.frmfaturacli1_referencias);
        
        m_chkVerSoRefsComExist = (ECheckBox)findViewById(R.id.frmfaturacli1_ins_referencias_chkVerApenasComExistencia);
        
        m_lvwRef = (ListViewManager) findViewById(R.id.frmfaturacli1_ins_referencias_lvwLista);
		
        ((EBotao)findViewById(R.id.frmfaturacli1_ins_referencias_butSelecionar)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// An empty list and a missing selection each get their own alert. In both cases
            	// the dialog stays open and the listener is not called.
            	if (m_lvwRef.e_getRecordCount()==0) {
            		new EAlert(mctx).e_ShowInfoAlert("Atenção", "Não existem referências disponíveis!", "OK", null);
            		return;
            	}
            	if (m_lvwRef.e_getSelectedRecordIndex()<0) {
            		new EAlert(mctx).e_ShowInfoAlert("Atenção", "Não selecionou nenhuma referência!", "OK", null);
            		return;
            	}

            	if (mListener != null) {
            		// Values are read by column name from the selected row, and the "Fornece"
            		// column fills the fornecedor argument.
            		mListener.onSelect(true, 
            				m_lvwRef.e_getStringColumnValue("Estacao"), 
            				m_lvwRef.e_getStringColumnValue("Sexo"), 
            				m_lvwRef.e_getStringColumnValue("Referencia"), 
            				m_lvwRef.e_getStringColumnValue("Modelo"), 
            				m_lvwRef.e_getStringColumnValue("Cor"), 
            				m_lvwRef.e_getStringColumnValue("Tamanho"), 
            				m_lvwRef.e_getStringColumnValue("Comprimento"), 
            				m_lvwRef.e_getStringColumnValue("Fornece"), 
            				m_lvwRef.e_getStringColumnValue("Localizacao"));            		
            		
            	}
            	
            	// The checkbox state is saved only while the checkbox is shown, so a dialog opened
            	// with it hidden leaves the stored preference as it was.
            	if (m_chkVerSoRefsComExist.getVisibility()==View.VISIBLE) {
            		SaveSettings.setIntSetting(mctx, "m_chkVerSoRefsComExist", m_chkVerSoRefsComExist.isChecked() == true ? 1 : 0);
            	}
            	
                dismiss();
            }
        });
        
        ((EBotao)findViewById(R.id.frmfaturacli1_ins_referencias_butCancelar)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (mListener != null) {
            		// Empty strings fill all value parameters, so the listener has one signature
            		// for both outcomes. Only selecionado false marks a cancel.
            		mListener.onSelect(false, "", "", "", "", "", "", "", "", "");
            	}
                dismiss();
            }
        });

        //Acerta a altura das linhas e cabeçalho da LISTVIEW
        m_lvwRef.e_setCabHeight(MainMod.config_alturacabvw); //Altura da linha do cabeçalho
        m_lvwRef.e_setRowHeight(50); //Altura da linha de dados


        // The click handler only reloads the list, and CarregaLvw reads the new checked state to
        // choose the query.
        m_chkVerSoRefsComExist.setVisibility(View.VISIBLE);
        m_chkVerSoRefsComExist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CarregaLvw();
            }
        });
        
        int intLargTamExistencia=100;
        int intLargTamLocalizacao=120;
        // With the flag set, the checkbox is removed and the Existência and Localização columns
        // get width 0. All other columns stay the same.
        if (lv_esconderChkVerApenasComExistencia==true) {//então não há filtro de REFERENCIAS
            m_chkVerSoRefsComExist.setVisibility(View.GONE);
            intLargTamExistencia=0;
            intLargTamLocalizacao=0;
        }
        
        ListViewColumn tColuna;
        // Existência is formatted with the configured quantity decimals. Most of the headers below
        // take their text from the general parameters.
        tColuna = new ListViewColumn("MExistencia", "Existência", intLargTamExistencia,1,2,"",MainMod.config_ParamGeral.CasaDecQuant);
        m_lvwRef.e_addColumn(tColuna);

        tColuna = new ListViewColumn("Localizacao", "Localização", intLargTamLocalizacao,0,0,"",0);
        tColuna.paddingLeft=10;
        m_lvwRef.e_addColumn(tColuna);

        tColuna = new ListViewColumn("Estacao", MainMod.config_ParamGeral.NomeEstacao, 90,0,0,"",0);
        m_lvwRef.e_addColumn(tColuna);
        tColuna = new ListViewColumn("Sexo", MainMod.config_ParamGeral.NomeSexo, 90,0,0,"",0);
        m_lvwRef.e_addColumn(tColuna);
        tColuna = new ListViewColumn("Referencia", MainMod.config_ParamGeral.NomeReferencia, 200,0,0,"",0);
        m_lvwRef.e_addColumn(tColuna);
        tColuna = new ListViewColumn("Modelo", MainMod.config_ParamGeral.NomeModelo, 170,0,0,"",0);
        m_lvwRef.e_addColumn(tColuna);
        tColuna = new ListViewColumn("Cor", MainMod.config_ParamGeral.NomeCor, 170,0,0,"",0);
        m_lvwRef.e_addColumn(tColuna);
        tColuna = new ListViewColumn("Tamanho", MainMod.config_ParamGeral.NomeTamanho, 110,0,0,"",0);
        m_lvwRef.e_addColumn(tColuna);
        tColuna = new ListViewColumn("Comprimento", MainMod.config_ParamGeral.NomeComprimento, 110,0,0,"",0);
        m_lvwRef.e_addColumn(tColuna);
        tColuna = new ListViewColumn("Fornece", "Fornecedor", 150,0,0,"",0);
        m_lvwRef.e_addColumn(tColuna);
        
        m_lvwRef.e_setFieldForRecordID("");
        m_lvwRef.e_setDbName(lv_dbFicheiro);
        m_lvwRef.e_setPermanentSelector(true);
        m_lvwRef.e_setCheckBoxes(false);
        
        // The saved setting is restored only when the checkbox is in use. A stored 1 checks it,
        // and any other value unchecks it, including the default 0 when nothing was saved.
        if (lv_esconderChkVerApenasComExistencia==false) {
	        int tageste=SaveSettings.getIntSetting(mctx, "m_chkVerSoRefsComExist",0);
	        if (tageste==1) {
	        	m_chkVerSoRefsComExist.setChecked(true);
	        } else {
	        	m_chkVerSoRefsComExist.setChecked(false);	        	
	        }
        }
        // The list loads last, after the columns, the database and the checkbox state are set,
        // because the query depends on the checkbox.
        CarregaLvw();

    }

 
    public void SetOnSelectListener(onSelectListener onselectitemlistener) {
        this.mListener = onselectitemlistener;
    }

    public interface onSelectListener {
        public void onSelect(boolean selecionado, String estacao,String sexo, String referencia, String modelo, String cor, String tamanho, String comprimento, String fornecedor,String localizacao);
    }
    
    
	private void CarregaLvw() {
		// Checked, the query keeps only rows with MExistencia>0, so references with zero or
		// negative stock are left out. Unchecked, it lists every row. Both queries keep table
		// order by rowid.
		if (m_chkVerSoRefsComExist.isChecked()) {
			m_lvwRef.e_setSQLStatement("Select * from Referencias Where MExistencia>0 Order by rowid");
		} else {
			m_lvwRef.e_setSQLStatement("Select * from Referencias Order by rowid");		
		}
        m_lvwRef.e_Load();		
	}
	//END Carrega LISTVIEW

}
