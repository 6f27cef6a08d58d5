/*
 * Non-cancelable dialog that lists the rows of the Localizacoes table in VerProduto.db3, ordered
 * by location, and returns the chosen location code through onSelectListener. Selecionar requires
 * a selected row. When the general setting NaoLancLocZero is 1 and more than one location exists,
 * it refuses location "0". Cancelar closes the dialog and passes an empty string to the listener,
 * so "" means nothing was chosen. Once the list finishes loading, the first row is preselected.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;

public class frmFaturaCli1_dlgLocalizacoes extends EDialog {
         
    /**
     * Optional; both buttons check it for null, so without a listener the dialog still closes but
     * the choice goes nowhere.
     */
    private onSelectListener mListener;       
    private String mdata = "";        
    private boolean bigscr = false;       
    private Context mctx;
            
    EProgressDialog m_pgDialog;
 
    private ListViewManager m_lvwLocalizacoes;
    
    //contrutor
    public frmFaturaCli1_dlgLocalizacoes(final Context ctx) 
    {        
           super(ctx);
           
           mctx = ctx;
           
           //não cancelavel
           setCancelable(false);
           
           //Resize do dialogo                         
           e_set_Perc_height(0.70f);
           e_set_Perc_width(0.90f);
           
           //layout
           setContentView(R.layout.frmfaturacli1_localizacoes);
           
           //Manipulador da lista
           m_lvwLocalizacoes = (ListViewManager) findViewById(R.id.frmfaturacli1_localizacoes_lvwLista);           
           
           //Selecionar
           EBotao m_butSelecionar= (EBotao) findViewById(R.id.frmfaturacli1_localizacoes_butSelecionar);
           m_butSelecionar.setOnClickListener(new View.OnClickListener(){  
           @Override  
           public void onClick(View view) {               
               // A negative index means no row is selected, which leads to the alert in the else
               // branch.
               if(m_lvwLocalizacoes.e_getSelectedRecordIndex()>=0) {  
                  String localizacao=m_lvwLocalizacoes.e_getStringColumnValue("localizacao");
                  if(MainMod.config_UtilConfGeral.NaoLancLocZero==1) {
                      // Location "0" is still accepted when it is the list's only row, so a
                      // single-location list can always be confirmed.
                      if (m_lvwLocalizacoes.e_getRecordCount() > 1) {
                         if(localizacao.equals("0")) {
                            EAlert m_Alert = new EAlert(mctx);
                            m_Alert.e_ShowInfoAlert("Atenção", "Não pode selecionar a localização (0)!","OK",null);
                            return;
                         }  
                      }
                  }                 
                  // The listener runs before dismiss here, while Cancelar dismisses first and then
                  // reports "".
                  if(mListener!=null) mListener.onSelect(localizacao);
                  dismiss();          
               }else {
                   EAlert m_Alert = new EAlert(mctx);
                   m_Alert.e_ShowInfoAlert("Atenção", "Não selecionou nenhuma localização!","OK",null);
               } 
           }});
           //Cancelar
           EBotao m_butCancelar= (EBotao) findViewById(R.id.frmfaturacli1_localizacoes_butCancelar);
           m_butCancelar.setOnClickListener(new View.OnClickListener(){  
           @Override  
           public void onClick(View view) {
               dismiss();
               if(mListener!=null) mListener.onSelect("");                                   
           }});
           
           //campos grelha
           m_lvwLocalizacoes.e_setCabHeight(MainMod.config_alturacabvw);
           
           m_lvwLocalizacoes.e_setRowHeight(50); 
           ListViewColumn lvwcolumn;
           lvwcolumn = new ListViewColumn("localizacao", "Localização", 140, 0, 0, "", 0);
           m_lvwLocalizacoes.e_addColumn(lvwcolumn);
           lvwcolumn = new ListViewColumn("Descricao", "Descrição", 220, 0, 0, "", 0);
           m_lvwLocalizacoes.e_addColumn(lvwcolumn);
           lvwcolumn = new ListViewColumn("MExistencia", "Existência",120,1,2,"",MainMod.config_ParamGeral.CasaDecQuant, false, true);
           m_lvwLocalizacoes.e_addColumn(lvwcolumn);
           
           //configura parametros do datambanager
           m_lvwLocalizacoes.e_setDbName("VerProduto.db3");
           m_lvwLocalizacoes.e_setPermanentSelector(true);    
           m_lvwLocalizacoes.e_setCheckBoxes(false);
           m_lvwLocalizacoes.e_setFieldForRecordID("");
           // Ordering by Localizacao makes the preselected first row the lowest location in the
           // table's sort order.
           m_lvwLocalizacoes.e_setSQLStatement("Select * from Localizacoes Order by Localizacao");
         
           //carregar lista
           m_lvwLocalizacoes.e_Load();
           
           //selecionar a primeira linha
           m_lvwLocalizacoes.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {            
                    @Override
                    public void onLoadFinished(int recordcount) {                
                        // With at least one record, Selecionar can be pressed at once; with an
                        // empty table nothing is selected and Selecionar shows the "nenhuma
                        // localização" alert.
                        if(recordcount>0)
                          m_lvwLocalizacoes.e_setSelectedItemIndex(0);
                    }           
           });
    }
    
    //callback
    public void SetOnSelectListener(onSelectListener listener) {
     this.mListener = listener;
    }
    
    //envento callback
    public interface onSelectListener {
     public void onSelect(String localiz);
    }
    
}
