/*
 * Holds one row of TabMotivosIseIva and can load it in two ways. The Context-only LoadDB sends the
 * query to the remote service through a LoadDBTask and passes the first parsed record, or null, to
 * the listener. The overload with dbName opens a local DB_Transf database, copies the first
 * matching row into this very object, closes the database and calls the listener with this
 * instance on the calling thread. The remote path therefore delivers a parsed object, while the
 * local path fills and delivers the caller's own object.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

public class TBL_MotivoIseIva {

    int NumRegisto = 0;
    String Codigo = "";
    String Mencao = "";
    String MotivoOficial = "";
    String Norma = "";
    String DataSys = "";
    String Utilizador = "";

    private onLoadedListener onLoaded	= null;

    public void setOnLoadedListener(onLoadedListener onLoadedListener) {
        onLoaded = onLoadedListener;
    }

    public void LoadDB(Context ctx, String codigo) {
        LoadDBTask loadDBTask = new LoadDBTask(ctx, codigo);
        loadDBTask.execute();
    }

    /**
     * The listener is called even when no row matches; it then receives this object with its field
     * values unchanged.
     */
    public void LoadDB(Context ctx, String codigo, String dbName) {
        DB_Transf db_Transf = new DB_Transf(ctx, dbName);

        db_Transf.open();

        // The ? placeholder binds codigo as a value, so no quote doubling is needed here, unlike
        // in the remote query.
        String selectQuery = "Select * from TabMotivosIseIva Where Codigo=?";
        Cursor c = db_Transf.rawQuery_COLLATE(selectQuery, new String[] {codigo});
        // A null cursor is skipped, but the database is still closed afterwards.
        if(c != null){
            if (c.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, c);
            }
            c.close();
        }
        db_Transf.close();

        if(thisInstance.onLoaded != null){
            thisInstance.onLoaded.onLoaded(this);
        }

    }



    private class LoadDBTask extends EAsyncTask<String, Void, TBL_MotivoIseIva> {

        private Context m_ctx;
        private String m_codigo;

        public LoadDBTask(Context ctx, String codigo) {
            m_ctx = ctx;
            m_codigo = codigo;
        }

        @Override
        protected TBL_MotivoIseIva doInBackground(String... params) {
            ServiceConnect serviceConnect = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);
            // Quotes are doubled so the code stays inside the SQL literal, and a null code becomes
            // the text null.
            String selectQuery = "Select * from TabMotivosIseIva Where Codigo='" + String.valueOf(m_codigo).replace("'", "''") + "'", tblName = "TBL_MotivoIseIva";

            RetDiversos res = serviceConnect.Get_Server_Data_XML(tblName, selectQuery);
            if(res.boolResult){
                List<TBL_MotivoIseIva> tmpList = ServiceConnect.parseSoapXml(res.retMsg, tblName, TBL_MotivoIseIva.class);
                if(tmpList.size() > 0){
                    return tmpList.get(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_MotivoIseIva tbl_motivoIseIva) {
            super.onPostExecute(tbl_motivoIseIva);
            // Without a listener the remote result is discarded.
            if(thisInstance.onLoaded == null){
                return;
            }
            thisInstance.onLoaded.onLoaded(tbl_motivoIseIva);
        }
    }

    public interface onLoadedListener {
        public abstract void onLoaded(TBL_MotivoIseIva obras);
    }

    /**
     * Both load paths reach the listener through this reference to the outer object.
     */
    TBL_MotivoIseIva thisInstance = this;
}
