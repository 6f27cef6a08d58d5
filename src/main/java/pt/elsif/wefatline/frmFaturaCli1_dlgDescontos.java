/*
 * Lets the user set three percentage discounts and apply them to the lines of a billing document
 * identified by type, number, year, order number and customer. The constructor wires the widgets
 * and then runs CarregarDescontos, which reads the current lines from the local Documento.db3,
 * prefills each field and disables any field whose value differs between lines. Confirming
 * range-checks the three values and sends them to ServiceValidacoes. Only a positive validation
 * starts the LancaDescontos task, which posts the discounts through ServiceConnect. On success the
 * dialog closes and the onSelectListener is told; on failure an alert shows the server message.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

public class frmFaturaCli1_dlgDescontos extends EDialog {
         
    /**
     * Called only after the server reports success in LancaDescontos; when null, a successful
     * update happens without any notification.
     */
    private onSelectListener mListener;       
    private String mdata = "";        
    private boolean bigscr = false;       
    private Context mctx;
    /**
     * These document keys are read only by the server call in LancaDescontos.doInBackground; the
     * validation call uses the constructor parameters directly.
     */
    private String m_tipo;
    private String m_numero;
    private String m_ano;
    private String m_numenc;
    private String m_cliente;
            
    /**
     * Shared with the LancaDescontos inner task, which creates it in onPreExecute and dismisses it
     * in onPostExecute.
     */
    EProgressDialog m_pgDialog;
    
    private EValor m_evalD1; 
    private EValor m_evalD2; 
    private EValor m_evalD3; 
    private ETextView lblDesc1; 
    private ETextView lblDesc2;   
    private ETextView lblDesc3;   
    
    //contrutor
    public frmFaturaCli1_dlgDescontos(final Context ctx, final String tipo,final String numero,final String ano,final String numenc,final String cliente) 
    {        
           super(ctx);
           
           m_tipo=tipo; 
           m_cliente=cliente;
           mctx = ctx;           
           m_numero=numero;
           m_ano=ano;
           m_numenc=numenc;
                      
           //Resize do dialogo                         
           e_set_Perc_height(0.60f);
           e_set_Perc_width(0.70f);
           
           //layout
           setContentView(R.layout.frmfaturacli1_descontos);
           
           m_evalD1 = (EValor) findViewById(R.id.frmFaturaCli1_Descontos_DescLin_evalDesconto1);
           m_evalD1.e_setNumDec(4);
           m_evalD2 = (EValor) findViewById(R.id.frmFaturaCli1_Descontos_DescLin_evalDesconto2);
           m_evalD2.e_setNumDec(4);
           m_evalD3 = (EValor) findViewById(R.id.frmFaturaCli1_Descontos_DescLin_evalDesconto3);
           m_evalD3.e_setNumDec(4);

           lblDesc1 = (ETextView) findViewById(R.id.frmFaturaCli1_Descontos_DescLin_lblDesconto1);
           m_evalD1.e_setTituloDialogEdit("% Desconto 1");
           
           lblDesc2 = (ETextView) findViewById(R.id.frmFaturaCli1_Descontos_DescLin_lblDesconto2);
           m_evalD2.e_setTituloDialogEdit("% Desconto 2");
           
           lblDesc3 = (ETextView) findViewById(R.id.frmFaturaCli1_Descontos_DescLin_lblDesconto3);
           m_evalD3.e_setTituloDialogEdit("% Desconto 3");
           
           //Lancar descontos
           EBotao m_butConfirmar = (EBotao) findViewById(R.id.frmFaturaCli1_Descontos_DescLin_butProcessar);
           m_butConfirmar.setOnClickListener(new View.OnClickListener(){  
           @Override  
           public void onClick(View view) {
               double dLanca1 = m_evalD1.e_getValor();
               double dLanca2 = m_evalD2.e_getValor();
               double dLanca3 = m_evalD3.e_getValor();
               
               // The three checks run in order and stop at the first value outside 0..100,
               // focusing that field and sending nothing; both 0 and 100 pass, so 100, 2.5 and 0
               // are accepted while 120 in field 1 raises the discount 1 alert.
               if(dLanca1<0 || dLanca1>100) {
                   EAlert m_Alert = new EAlert(mctx);
                   m_Alert.e_ShowInfoAlert("Atenção", "O desconto 1 não pode ser negativo ou maior que 100!","Ok",null);
                   m_evalD1.requestFocus();
                   return;
               }
               if(dLanca2<0 || dLanca2>100) {
                   EAlert m_Alert = new EAlert(mctx);
                   m_Alert.e_ShowInfoAlert("Atenção", "O desconto 2 não pode ser negativo ou maior que 100!","Ok",null);
                   m_evalD2.requestFocus();
                   return;
               }
               if(dLanca3<0 || dLanca3>100) {
                   EAlert m_Alert = new EAlert(mctx);
                   m_Alert.e_ShowInfoAlert("Atenção", "O desconto 3 não pode ser negativo ou maior que 100!","Ok",null);
                   m_evalD3.requestFocus();
                   return;
               }
               //desconto desativado nao e alterado
               if(m_evalD1.isEnabled()==false) dLanca1=-1;
               if(m_evalD2.isEnabled()==false) dLanca2=-1;
               if(m_evalD3.isEnabled()==false) dLanca3=-1;
               
               // These copies are needed because dLanca1..3 are reassigned above, so the anonymous
               // callback below cannot capture them.
               final double dValida1 = dLanca1;
               final double dValida2 = dLanca2;
               final double dValida3 = dLanca3;
               
               ServiceValidacoes sGrava = new ServiceValidacoes(mctx);
               // The callback ignores strmsg and does nothing when bOk is false, so the dialog
               // simply stays open for another try.
               sGrava.setOnValidouListener(new ServiceValidacoes.onValidouListener() {            
                   @Override
                   public void onValidou(String strmsg,boolean bOk) { 
                       if(bOk==true) {
                           //lancar
                           new LancaDescontos(mctx,dValida1,dValida2,dValida3).execute();
                       }                      
                   }           
               });         
               // Besides the literal "Faturação", tipo, cliente, mdata, the three discounts and
               // the rule tag "desconto_max_botaodescontos;", every positional argument is an
               // empty string or zero.
               sGrava.Valida("Faturação",tipo,
                       "","",cliente,mdata,
                       0.0,"","","","",0.0,0.0,dLanca1,dLanca2,dLanca3,"","","","","desconto_max_botaodescontos;",
                       0.0,"","","","","","","","","","",0,"","","","","","","","","");
           }  });  
           // Cancelar
           EBotao m_butCancelar= (EBotao) findViewById(R.id.frmFaturaCli1_Descontos_DescLin_butCancelar);
           m_butCancelar.setOnClickListener(new View.OnClickListener(){  
           @Override  
           public void onClick(View view) {
                // Cancel only closes the dialog; nothing is written and the listener is not
                // called.
                dismiss();
           }});
           
           //load descontos
           CarregarDescontos();
    }
    
    //callback
    public void SetOnSelectListener(onSelectListener listener) {
     this.mListener = listener;
    }
    
    //envento callback
    public interface onSelectListener {
     public void onSelect();
    }
    
    //carregar descontos das linhas
    private void CarregarDescontos() {
        // dDesc1..3 keep the values of the first line read, and every later line is compared
        // against them rather than against the previous line.
        double dDesc1=0,dDesc2=0,dDesc3=0;
        String mPromocao;
        boolean bcarregados=false;
        Cursor cursor;

        DB_Transf db = new DB_Transf(mctx, "Documento.db3");
        db.open();
        
        //Selecionar linhas do documento
        String sql = "Select DescontoPer1,DescontoPer2,DescontoPer3,IfNull(Promocao,'')"
                + " as MPromocao from MovProduto"
                + " Where QuantNormal>0 And Preco<>0 ";
        // Only lines with a positive normal quantity and a non-zero price are read; if the cursor
        // is null or returns no rows, the fields keep their initial values and all stay enabled.
        cursor = db.rawQuery_COLLATE(sql, null); 
        if(cursor!=null) {
            while(cursor.moveToNext()) {
                mPromocao=cursor.getString(cursor.getColumnIndex("MPromocao"));                                           
                // Lines with Promocao "D" or "T" are skipped, so they neither set the starting
                // values nor disable a field; IfNull in the query gives them a string to compare
                // instead of null.
                if(mPromocao.equals("D") || mPromocao.equals("T")) 
                    continue;
                
                if(bcarregados==false) {
                   dDesc1 = cursor.getDouble(cursor.getColumnIndex("DescontoPer1"));
                   dDesc2 = cursor.getDouble(cursor.getColumnIndex("DescontoPer2"));
                   dDesc3 = cursor.getDouble(cursor.getColumnIndex("DescontoPer3"));
                   m_evalD1.e_setValor(dDesc1);
                   m_evalD2.e_setValor(dDesc2);
                   m_evalD3.e_setValor(dDesc3);
                   bcarregados=true;
                }else { //ver se é igual em todas as linha para desativar
                    // Once a field is disabled the isEnabled test stops further comparisons for
                    // it. Example: DescontoPer1 values 5, 5, 7 leave field 1 at 5 after two rows,
                    // then the 7 sets it to 0, disables it and shows lblDesc1, while fields 2 and
                    // 3 are unaffected.
                    if(m_evalD1.isEnabled()==true && dDesc1!=cursor.getDouble(cursor.getColumnIndex("DescontoPer1"))) {
                        m_evalD1.e_setValor(0);
                        m_evalD1.setEnabled(false);
                        lblDesc1.setVisibility(View.VISIBLE);                                
                    }
                    if(m_evalD2.isEnabled()==true && dDesc2!=cursor.getDouble(cursor.getColumnIndex("DescontoPer2"))) {
                        m_evalD2.e_setValor(0);
                        m_evalD2.setEnabled(false);
                        lblDesc2.setVisibility(View.VISIBLE);                                
                    }
                    if(m_evalD3.isEnabled()==true && dDesc3!=cursor.getDouble(cursor.getColumnIndex("DescontoPer3"))) {
                        m_evalD3.e_setValor(0);
                        m_evalD3.setEnabled(false);
                        lblDesc3.setVisibility(View.VISIBLE);                                                            
                    }
                }
            }        
            cursor.close();
        }
        db.close();  
        
        // Focus goes to the first field still enabled; if all three were disabled none receives
        // focus.
        if(m_evalD1.isEnabled()) m_evalD1.requestFocus();
        else
            if(m_evalD2.isEnabled()) m_evalD2.requestFocus();
            else
               if(m_evalD3.isEnabled()) m_evalD3.requestFocus();
    }

  //Registra os descontos a todos os Produtos
    private class LancaDescontos extends EAsyncTask<Void, Void, RetDiversos> {   
        /**
         * doInBackground casts this context to Activity, so the dialog must be built with an
         * Activity context or that cast throws ClassCastException.
         */
        Context mctx;              
        String m_listaBonus = "";
        double m_d1,m_d2,m_d3;
        
        public LancaDescontos(Context ctx,double d1,double d2,double d3) {            
            mctx = ctx;  
            m_d1=d1;m_d2=d2;m_d3=d3;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the outer m_pgDialog so onPostExecute can dismiss it.
            m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false,
                    "Lançando Descontos", "Aguarde por favor...");
            
        }

        @Override
        protected RetDiversos doInBackground(Void... params) {          
            ServiceConnect serv = new ServiceConnect((Activity)mctx,mctx,MainMod.WS_Service_ServerAddress);            
            return serv.WeFatLine_FaturaCli1_LancaDescontos(m_tipo,m_numero,m_ano,m_numenc,m_cliente,m_d1,m_d2,m_d3);            
        }
        
        @Override
        protected void onPostExecute(RetDiversos result) {
            super.onPostExecute(result);  
            if (m_pgDialog != null)
                m_pgDialog.e_dismiss();
            
            //sair do Dialog
            dismiss();  

            // The dialog is closed before either branch, so on failure the alert appears over the
            // calling screen and the dialog must be reopened to try again.
            if(result.boolResult==true) {
                if(mListener!=null) 
                 mListener.onSelect();   
            }else {
                EAlert m_Alert = new EAlert(mctx);
                // The first four characters of strResult are dropped and a period is appended
                // before it is shown.
                m_Alert.e_ShowInfoAlert("Atenção", result.strResult.substring(4)+".","Ok",null);                
            }
        }
    }    
}
