/*
 * Holds one Obras row (NumRegisto, NumObra, Descricao) and loads it from the remote service by
 * NumObra. LoadDB starts a LoadDBTask that builds the select and parses the XML reply. The task
 * gives the first record, or null when the request fails or nothing matches, to the listener from
 * setOnLoadedListener. The fields of this instance stay as they were.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.util.List;

public class TBL_Obras {

    int NumRegisto = 0;
    String NumObra = "";
    String Descricao = "";

    private onLoadedListener onLoaded		= null;

    public void setOnLoadedListener(onLoadedListener onLoadedListener) {
        onLoaded = onLoadedListener;
    }

    public void LoadDB(Context ctx, String numobra) {
        LoadDBTask loadDBTask = new LoadDBTask(ctx, numobra);
        loadDBTask.execute();
    }

    private class LoadDBTask extends EAsyncTask<String, Void, TBL_Obras> {

        private Context m_ctx;
        private String mNumObra;

        public LoadDBTask(Context ctx, String numobra) {
            m_ctx = ctx;
            mNumObra = numobra;
        }

        @Override
        protected TBL_Obras doInBackground(String... params) {
            ServiceConnect serviceConnect = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);
            // Quotes in the number are doubled to keep it inside the SQL literal, and a null
            // number becomes the text null.
            String selectQuery = "Select NumRegisto, NumObra, Descricao from Obras Where NumObra='" + String.valueOf(mNumObra).replace("'", "''") + "'", tblName = "TBL_Obras";

            RetDiversos res = serviceConnect.Get_Server_Data_XML(tblName, selectQuery);
            if(res.boolResult){
                List<TBL_Obras> tmpList = ServiceConnect.parseSoapXml(res.retMsg, tblName, TBL_Obras.class);
                if(tmpList.size() > 0){
                    return tmpList.get(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_Obras tbl_obras) {
            super.onPostExecute(tbl_obras);
            // With no listener set, the loaded record is simply discarded.
            if(thisInstance.onLoaded == null){
                return;
            }
            thisInstance.onLoaded.onLoaded(tbl_obras);
        }
    }

    public interface onLoadedListener {
        public abstract void onLoaded(TBL_Obras obras);
    }

    /**
     * Lets onPostExecute read the listener of the object that started the task.
     */
    private TBL_Obras thisInstance = this;
}
