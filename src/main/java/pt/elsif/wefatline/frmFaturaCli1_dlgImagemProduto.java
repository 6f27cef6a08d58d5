/*
 * Shows a product picture in a large dialog titled with the product code and description. The
 * constructor displays the image bytes it receives and, only when those are null, calls LoadImagem
 * to read a Foto blob from the database named by dbname. Either way an image is set only if it
 * decodes to a drawable with positive width and height; otherwise the ImageView keeps what the
 * layout gives it.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class frmFaturaCli1_dlgImagemProduto extends EDialog {
         
    private onSelectListener mListener;       
    /**
     * Assigned in the constructor before LoadImagem can run, since LoadImagem opens the database
     * by this name.
     */
    private String m_dbname = "";        
    private Context mctx;
            
    EProgressDialog m_pgDialog;
    
    private TBL_Produtos m_produto;
    private ImageView m_imagem;
    private ETextView m_titulo;   
    
    //contrutor
    public frmFaturaCli1_dlgImagemProduto(final Context ctx, String dbname,String codigo,String descricao,byte []foto) 
    {        
           super(ctx);            
           mctx = ctx;                                  
                      
           //Resize do dialogo                         
           e_set_Perc_height(0.80f);
           e_set_Perc_width(0.90f);
           
           //layout
           setContentView(R.layout.frmfaturacli1_imagem_produto);
           
           m_dbname = dbname;
           
           m_titulo = (ETextView) findViewById(R.id.frmFaturacli1_ImagemProduto_tvTitulo);
           // For code "A12" and description "Pen" the title reads "(A12) Pen".
           m_titulo.setText("(" + codigo+ ") " + descricao);
           
           m_imagem = (ImageView) findViewById(R.id.frmFaturacli1_ImagemProduto_imgFoto);
           
           //sair
           EBotao m_butFechar= (EBotao) findViewById(R.id.frmFaturacli1_ImagemProduto_butFechar);
           m_butFechar.setOnClickListener(new View.OnClickListener(){  
           @Override  
           public void onClick(View view) {
                dismiss();
           }});            
           
           //mostrar foto           
           if (foto != null) {
                if (foto!= null) {
                    Drawable drawable = Funcoes.drawable_bytearray2Drawable(mctx, foto);
                    if (drawable != null) {
                        // Drawables with zero or negative intrinsic size are not set, so bytes
                        // that decode to an empty image leave the view unchanged.
                        if ((drawable.getIntrinsicHeight() > 0) & (drawable.getIntrinsicWidth() > 0)) 
                            m_imagem.setImageDrawable(drawable);
                    }
                }
           }else LoadImagem();
    }
    
    //callback
    public void SetOnSelectListener(onSelectListener listener) {
     this.mListener = listener;
    }
    
    //envento callback
    public interface onSelectListener {
     public void onSelect();
    }
        
   //load imagem se nao for lida na lista
   private void LoadImagem() {       
       // Reads the Foto blob of the first row the query returns from the Produto table; no code
       // filter is applied.
       DB_Transf db = new DB_Transf(mctx, m_dbname);
       try {           
                       
          db.open();
          
          Cursor cursor = null;
          String sql = "Select Foto from Produto Limit 1 ";
          cursor = db.rawQuery_COLLATE(sql,null);
          if (cursor != null) {            
              if(cursor.moveToFirst()) {
                      byte[] foto = null;
                      foto = cursor.getBlob(0);

                      if (foto!= null) {
                          Drawable drawable = Funcoes.drawable_bytearray2Drawable(mctx, foto);
                          if (drawable != null) {
                              if ((drawable.getIntrinsicHeight() > 0) & (drawable.getIntrinsicWidth() > 0)) 
                                  m_imagem.setImageDrawable(drawable);
                          }
                      }                                        
              }
              cursor.close();
           }                  
           
        } catch (Exception e) {         
           // Any exception while opening, querying or decoding is only printed, leaving the dialog
           // without an image; the finally block closes the database in every case.
           e.printStackTrace();        
        }finally{
          db.close(); 
        }           
    }               
}
