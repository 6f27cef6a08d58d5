/*
 * Holds one customer address record and loads it from the remote service. LoadDB starts a
 * LoadDBTask that selects from ClientesMoradas by customer and address code, optionally narrowed
 * by address type. The task parses the XML reply and passes the first record, or null, to the
 * listener set through setOnLoadedListener. The loaded record is a separate object: the instance
 * that started the load keeps its own field values.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.util.List;

public class TBL_ClientesMoradas {

    /**
     * Read only in onPostExecute, so the listener in place when the task completes is the one that
     * receives the record.
     */
    private onLoadedListener onLoaded	= null;

    public void setOnLoadedListener(onLoadedListener onLoadedListener) {
        onLoaded = onLoadedListener;
    }

    int NumRegisto = 0;
    String Cliente = "";
    String Codigo = "";
    String Descricao = "";
    String Deferencia ="";
    String Morada ="";

    String Local = "";

    String CodPost = "";

    String Telefone = "";
    String Fax = "";

    String Utilizador = "";
    String DataSys = "";
    String Observa = "";
    String Telemovel = "";
    String Rua = "";
    String Policia = "";
    String Latitude = "";
    String Longitude = "";
    String Altitude = "";

    String TipoMorada = "";

    public void LoadDB(Context ctx, String cliente, String codigo, String tipoMorada) {
        LoadDBTask loadDBTask = new LoadDBTask(ctx, cliente, codigo, tipoMorada);
        loadDBTask.execute();
    }

    private class LoadDBTask extends EAsyncTask<String, Void, TBL_ClientesMoradas> {

        private Context m_ctx;
        private String m_cliente;
        private String m_codigo;
        private String m_tipoMorada;

        public LoadDBTask(Context ctx, String cliente, String codigo, String tipoMorada) {
            m_ctx = ctx;
            m_cliente = cliente;
            m_codigo = codigo;
            m_tipoMorada  = tipoMorada;
        }

        @Override
        protected TBL_ClientesMoradas doInBackground(String... params) {
            ServiceConnect serviceConnect = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);
            // Quotes are doubled so each value stays inside its SQL literal. A null cliente or
            // codigo becomes the text null through String.valueOf.
            String selectQuery = "Select * from ClientesMoradas Where Cliente='" + String.valueOf(m_cliente).replace("'", "''")
                    + "' and Codigo='" + String.valueOf(m_codigo).replace("'", "''") + "'", tblName = "TBL_ClientesMoradas";

            // Unlike the other two arguments, tipoMorada is not passed through String.valueOf, so
            // a null value throws on trim(). A blank value adds no type filter.
            if(m_tipoMorada.trim().length() > 0){
                selectQuery += " and TipoMorada='"+m_tipoMorada.replace("'", "''")+"'";
            }

            RetDiversos res = serviceConnect.Get_Server_Data_XML(tblName, selectQuery);
            if(res.boolResult){
                List<TBL_ClientesMoradas> tmpList = ServiceConnect.parseSoapXml(res.retMsg, tblName, TBL_ClientesMoradas.class);
                // When several rows match, only the first parsed record is returned.
                if(tmpList.size() > 0){
                    return tmpList.get(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_ClientesMoradas tbl_clientesmoradas) {
            super.onPostExecute(tbl_clientesmoradas);
            if(thisInstance.onLoaded == null){
                return;
            }
            thisInstance.onLoaded.onLoaded(tbl_clientesmoradas);
        }
    }

    public interface onLoadedListener {
        public abstract void onLoaded(TBL_ClientesMoradas obras);
    }

    /**
     * Declared last, but field initializers run during construction, before LoadDB can start a
     * task, so onPostExecute always finds this set.
     */
    private TBL_ClientesMoradas thisInstance = this;
}
