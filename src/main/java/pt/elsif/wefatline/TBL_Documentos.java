/*
 * Holds one PDocumentos row (Record, Codigo, Nome) and loads it from the remote service by Codigo.
 * LoadDB starts a LoadDBTask that sends the select, parses the XML reply and gives the first
 * record, or null on failure or no match, to the listener from setOnLoadedListener. The calling
 * instance's own fields are left untouched.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public class TBL_Documentos implements Serializable {

    /**
     * A fixed serialVersionUID means Java does not derive the stream version from the class shape,
     * so field changes must be kept compatible by hand.
     */
    private static final long serialVersionUID = -840053624707014773L;

    private onLoadedListener onLoaded = null;

    public void setOnLoadedListener(onLoadedListener onLoadedListener) {
        onLoaded = onLoadedListener;
    }

    int Record = 0;
    String Codigo = "";
    String Nome = "";

    public void LoadDB(Context ctx, String codigo) {
        LoadDBTask loadDBTask = new LoadDBTask(ctx, codigo);
        loadDBTask.execute();
    }

    private class LoadDBTask extends EAsyncTask<String, Void, TBL_Documentos> {

        private Context m_ctx;
        private String m_codigo;

        public LoadDBTask(Context ctx, String codigo) {
            m_ctx = ctx;
            m_codigo = codigo;
        }

        @Override
        protected TBL_Documentos doInBackground(String... params) {
            ServiceConnect serviceConnect = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);
            // Only Record, Codigo and Nome are requested. Quotes in the code are doubled, and a
            // null code is searched as the text null.
            String selectQuery = "Select Record,Codigo,Nome from PDocumentos Where Codigo='" + String.valueOf(m_codigo).replace("'", "''") + "'", tblName = "TBL_Documentos";

            RetDiversos res = serviceConnect.Get_Server_Data_XML(tblName, selectQuery);
            if(res.boolResult){
                List<TBL_Documentos> tmpList = ServiceConnect.parseSoapXml(res.retMsg, tblName, TBL_Documentos.class);
                if(tmpList.size() > 0){
                    return tmpList.get(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_Documentos tbl_documentos) {
            super.onPostExecute(tbl_documentos);
            // No listener means the fetched record is dropped.
            if(thisInstance.onLoaded == null){
                return;
            }
            thisInstance.onLoaded.onLoaded(tbl_documentos);
        }
    }

    public interface onLoadedListener {
        public abstract void onLoaded(TBL_Documentos obras);
    }

    /**
     * Lets the inner task reach the listener field of the object that started the load.
     */
    private TBL_Documentos thisInstance = this;
}
