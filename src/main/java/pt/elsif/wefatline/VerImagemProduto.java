/*
 * Fetches and shows a product's photo. onPreExecute opens a progress dialog. doInBackground asks
 * the web service to fill the local SQLite file ImagemProduto.db3, table Produto, with the Foto
 * column for the product code. onPostExecute then reads that local file and shows an alert, or
 * opens the image dialog. When the image dialog reports a selection, the onFechou listener is
 * told, so set that listener before execute to receive it.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

public class VerImagemProduto extends EAsyncTask<Void, Void, RetDiversos> {
    Context mctx;
    String m_produto;
    String m_descricao;
    EProgressDialog m_dlg;
    String m_dbname;
    private onFechou mOnFechouListener;

    public VerImagemProduto(Context ctx, String produto, String descricao) {
        // The download, TemImagem and the image dialog all use this file name, so they must agree
        // on it.
        m_dbname= "ImagemProduto.db3";
        mctx=ctx;
        m_produto=produto;
        m_descricao=descricao;
    }

    public void setOnFechouListener(onFechou l) {
        mOnFechouListener = l;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        m_dlg = EProgressDialog.e_CreateProgressDialog(mctx,false,"Obtendo Foto","Aguarde por favor...");
    }

    @Override
    protected RetDiversos doInBackground(Void... voids) {
        String sqlPesquisa="";

        // single quotes are doubled so the product code cannot break out of the SQL literal
        sqlPesquisa="Select Foto from Produtos With (NoLock) Where Codigo='"+String.valueOf(m_produto).replace("'", "''")+"'";

        // The context is cast to Activity, so the task must be built with an Activity or it fails
        // in the background thread.
        return new ServiceConnect((Activity) mctx,mctx,MainMod.WS_Service_ServerAddress).Get_Server_Data_DB3(m_dbname, "Produto", sqlPesquisa+"");
    }

    @Override
    protected void onPostExecute(RetDiversos result) {
        super.onPostExecute(result);
        if(m_dlg!=null){
            m_dlg.e_dismiss();
        }
        // A false boolResult means the server call failed, and its message is shown with a full
        // stop added.
        if(!result.boolResult){
            new EAlert(mctx).e_ShowInfoAlert("Atenção",result.strResult+".","Ok",null);
        }
        else{
            // The server call can succeed while returning no photo, so the local copy is checked
            // before the dialog is opened.
            if(!TemImagem()){
                new EAlert(mctx).e_ShowInfoAlert("Atenção","Produto sem Foto!","Ok",null);
            }
            else {
                frmFaturaCli1_dlgImagemProduto dlg = new frmFaturaCli1_dlgImagemProduto(mctx, m_dbname,m_produto, m_descricao, null);
                dlg.SetOnSelectListener(new frmFaturaCli1_dlgImagemProduto.onSelectListener() {
                    @Override
                    public void onSelect() {
                        if(mOnFechouListener!=null){
                            mOnFechouListener.onFechou();
                        }
                    }
                });
                dlg.show();
            }

        }
    }

    /**
     * Opens the downloaded file and reads Foto from its first row. It returns true only when that
     * blob is non-null and longer than zero bytes. An empty table, a null blob or any exception
     * gives false.
     */
    private boolean TemImagem(){
        boolean tem=false;
        DB_Transf m_DBConf=new DB_Transf(mctx, m_dbname);
        Cursor cur_IMC=null;
        try {
            m_DBConf.open();
            cur_IMC=m_DBConf.rawQuery_COLLATE("Select Foto from Produto Limit 1 ",null);
            if(cur_IMC!=null){
                if(cur_IMC.moveToFirst()){
                    byte[] byteArray = cur_IMC.getBlob(0);
                    if(byteArray!=null){
                        if(byteArray.length!=0)
                            tem=true;
                    }
                }
                // The cursor is set to null after closing so the finally block does not close it
                // again. The finally block still closes it if an exception came first, and it
                // always closes the database.
                cur_IMC.close();
                cur_IMC=null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cur_IMC!=null){
                cur_IMC.close();
            }
            m_DBConf.close();
        }
        return tem;
    }



    public interface onFechou {
        public void onFechou();
    }
}
