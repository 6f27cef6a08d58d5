/*
 * Non-cancelable dialog listing the lots in the Lotes table of VerProduto.db3 in rowid order, from
 * which the user picks one for the product given to the constructor. When that product's
 * FormulaLote is 1 (FIFO) or 2 (LIFO), only the first row may be chosen; any other row raises an
 * alert and the dialog stays open. A valid pick sends the lot, manufacturing date, expiry date,
 * location and Existência value to onSelectListener. Cancelar sends empty strings and 0.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;

public class frmFaturaCli1_dlgLotes extends EDialog {
         
    private onSelectListener mListener;       
    private String mdata = "";        
    private boolean bigscr = false;       
    private Context mctx;
    private String m_tipo="";
    private String m_data="";
    private String m_cliente="";
    private String m_armazem="";
            
    EProgressDialog m_pgDialog;
    /**
     * Only its FormulaLote is read here, to decide whether the lot choice is restricted to the
     * first row.
     */
    TBL_Produtos m_produto;
    private ListViewManager m_lvwLotes;
    
    //contrutor
    public frmFaturaCli1_dlgLotes(final Context ctx,TBL_Produtos produto) 
    {        
           super(ctx);
           
           mctx = ctx;
           m_produto = produto;
           
           //Resize do dialogo                         
           e_set_Perc_height(0.70f);
           e_set_Perc_width(0.90f);
           
           //não cancelavel
           setCancelable(false);
           
           //layout
           setContentView(R.layout.frmfaturacli1_lotes);
           
           //Manipulador da lista
           m_lvwLotes = (ListViewManager) findViewById(R.id.frmfaturacli1_lotes_lvwLista);           
           
           //Selecionar
           EBotao m_butSelecionar= (EBotao) findViewById(R.id.frmfaturacli1_lotes_butSelecionar);
           m_butSelecionar.setOnClickListener(new View.OnClickListener(){  
           @Override  
           public void onClick(View view) {               
               if(m_lvwLotes.e_getSelectedRecordIndex()>=0) {  
                  //verificar se e forçar com FIFO E LIFO
                  if(m_produto.FormulaLote==1 || m_produto.FormulaLote==2) {
                    // The rule relies on row 0 of the rowid ordering being the lot the message
                    // asks for, the oldest for FIFO or the newest for LIFO; nothing here sorts by
                    // date. Example: with FormulaLote 1 and the third row selected (index 2), the
                    // FIFO alert shows and the listener is not called.
                    if(m_lvwLotes.e_getSelectedRecordIndex()>0) { //nao e o primeiro
                        EAlert m_Alert = new EAlert(mctx);
                        if(m_produto.FormulaLote==1) 
                            m_Alert.e_ShowInfoAlert("Atenção", "Este produto está com controlo de FIFO!"+"\n"+"Tem que selecionar o lote com data mais antiga.","OK",null);
                        else
                           m_Alert.e_ShowInfoAlert("Atenção", "Este produto está com controlo de LIFO!"+"\n"+"Tem que selecionar o lote com data mais recente.","OK",null);
                        return;
                    }                       
                  }                 
                  // Values are read by column name from the selected row, so each name must match
                  // a column returned by "Select * from Lotes"; MExistencia is read as a double.
                  if(mListener!=null) mListener.onSelect(m_lvwLotes.e_getStringColumnValue("Lote"),m_lvwLotes.e_getStringColumnValue("DataFabrico"),
                          m_lvwLotes.e_getStringColumnValue("DataValidade"),m_lvwLotes.e_getStringColumnValue("Localizacao"),
                          m_lvwLotes.e_getDoubleColumnValue("MExistencia"));
                  dismiss();          
               }else {
                   EAlert m_Alert = new EAlert(mctx);
                   m_Alert.e_ShowInfoAlert("Atenção", "Não selecionou nenhum lote!","OK",null);
               } 
           }});
           //Cancelar
           EBotao m_butCancelar= (EBotao) findViewById(R.id.frmfaturacli1_lotes_butCancelar);
           m_butCancelar.setOnClickListener(new View.OnClickListener(){  
           @Override  
           public void onClick(View view) {
               // Cancel reports empty strings and 0.00 before dismissing, so the caller also gets
               // a callback on this path and can tell it apart by the empty lot.
               if(mListener!=null) mListener.onSelect("","","","",0.00);
               dismiss();    
           }});
           
           //campos grelha
           m_lvwLotes.e_setCabHeight(MainMod.config_alturacabvw);
           
           m_lvwLotes.e_setRowHeight(50); 
           ListViewColumn lvwcolumn;
           lvwcolumn = new ListViewColumn("Lote", "Lote", 170, 0, 0, "", 0);
           m_lvwLotes.e_addColumn(lvwcolumn);
           lvwcolumn = new ListViewColumn("DataFabrico", "Dt.Fabrico", 100, 0, 1, "", 0);
           m_lvwLotes.e_addColumn(lvwcolumn);
           lvwcolumn = new ListViewColumn("DataValidade", "Dt.Validade", 105, 0, 1, "", 0);
           m_lvwLotes.e_addColumn(lvwcolumn);
           lvwcolumn = new ListViewColumn("MExistencia", "Existência",90,1,2,"",MainMod.config_ParamGeral.CasaDecQuant);
           m_lvwLotes.e_addColumn(lvwcolumn);
           lvwcolumn = new ListViewColumn("Localizacao", "Localização", 120, 0, 0, "", 0);
           m_lvwLotes.e_addColumn(lvwcolumn);        
           
           //configura parametros do datambanager
           m_lvwLotes.e_setFieldForRecordID("");
           m_lvwLotes.e_setDbName("VerProduto.db3");
           m_lvwLotes.e_setPermanentSelector(true);    
           m_lvwLotes.e_setCheckBoxes(false);                        
           m_lvwLotes.e_setSQLStatement("Select * from Lotes Order by rowid");                     
           m_lvwLotes.e_Load();                      
    }
    
    //callback
    public void SetOnSelectListener(onSelectListener listener) {
     this.mListener = listener;
    }
    
    //envento callback
    public interface onSelectListener {
     public void onSelect(String lote,String dataf,String datav,String loc,double exist);
    }               
}
