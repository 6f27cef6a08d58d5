/*
 * Checks that the service answers for the given server and database, and returns the company name
 * it reports. A progress dialog appears in onPreExecute and is dismissed in onPostExecute before
 * the listener is called. When the update flag is set and the check succeeds, the name is also
 * written to the active row of the local Configura table.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;

public class CheckService_GetNomeEmpresa extends EAsyncTask<Void, Void, RetDiversos> {

    Context m_ctx;
    String m_sqlserver;
    String m_wcfserver;
    String m_database;
    String m_login;
    String m_password;
    /**
     * Boxed Boolean, filled from the primitive constructor argument, so it is never null here.
     */
    Boolean m_updateconfig;
    EProgressDialog m_dlg;

    private onConnectListener onConnect = null;

    public interface onConnectListener{
        public abstract void onConnect(RetDiversos ret);
    }

    public CheckService_GetNomeEmpresa(Context ctx, String wcfserver, String sqlserver, String database, String login, String password, boolean update){
        m_ctx = ctx;
        m_sqlserver = sqlserver;
        m_wcfserver = wcfserver;
        m_database = database;
        m_login = login;
        m_password = password;
        m_updateconfig = update;
    }

    public void setOnConnectListener(onConnectListener listener) {
        onConnect = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        //region ########## CRIA PROGRESSO ##########

        m_dlg = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Verificando estado do serviço", "Aguarde por favor...");

        //endregion
    }

    @Override
    protected RetDiversos doInBackground(Void... params) {
        // Connects to the address given to the constructor, not MainMod.WS_Service_ServerAddress,
        // so a candidate server can be tested.
        ServiceConnect wcf = new ServiceConnect((Activity)(m_ctx), m_ctx, m_wcfserver);
        RetDiversos ret = wcf.CheckService_GetNomeEmpresa(m_sqlserver, m_database, m_login, m_password);
        // The local write happens only when the caller asked for it and the check succeeded. The
        // result itself is returned unchanged either way.
        if (m_updateconfig){
            if (ret.boolResult){
                DB_Config db_config = new DB_Config(m_ctx, MainMod.DB_ConfigName);
                try{
                    db_config.open();
                    // Only rows with Activo=1 are updated, and the bound parameter holds the
                    // returned name as it came from the service.
                    db_config.Database().execSQL("UPDATE Configura SET NomeEmpresa = ? Where Activo=1", new Object[]{ret.strResult});
                }catch (Exception ex){
                    // A failed local write is only logged, and the service result is still
                    // reported as it came back.
                    ex.printStackTrace();
                }finally{
                    if (db_config.Database().isOpen()){
                        db_config.close();
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(RetDiversos result) {
        super.onPostExecute(result);

        //region ########## DESTRÓI PROGRESSO ##########

        if (this.m_dlg != null){
            // The dialog is dismissed before the listener runs, so a listener can show its own UI.
            this.m_dlg.e_dismiss();
        }

        //endregion
        if (onConnect != null){
            onConnect.onConnect(result);
        }
    }
}
