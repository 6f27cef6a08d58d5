/*
 * Holds one TabMaquinas row and loads it from the remote service by Codigo. LoadDB starts a
 * LoadDBTask that builds the select, parses the XML reply and passes the first record, or null, to
 * the listener set by setOnLoadedListener. The record handed over is the parsed one; the fields of
 * the calling instance stay as they were.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.util.List;

public class TBL_Maquinas {

    private onLoadedListener onLoaded		= null;

    public void setOnLoadedListener(onLoadedListener onLoadedListener) {
        onLoaded = onLoadedListener;
    }

    int NumRegisto = 0;

    String Codigo = "";
    String Descricao = "";
    String Ano = "";
    String Motor = "";
    String Carrocaria = "";
    String Peso = "";
    String Pneumaticos = "";
    String Cilindrada = "";
    String Utilizador = "";
    String DataSys = "";
    String Marca = "";
    String Modelo = "";
    String Cor = "";
    String Situacao = "";
    String SituacaoObserva = "";
    String TipoMaquina = "";
    String DataRegisto = "";

    int AvisoEmail = 0;
    int AvisoSMS = 0;

    public void LoadDB(Context ctx, String codigo) {
        LoadDBTask loadDBTask = new LoadDBTask(ctx, codigo);
        loadDBTask.execute();
    }

    private class LoadDBTask extends EAsyncTask<String, Void, TBL_Maquinas> {

        private Context m_ctx;
        private String mCodigo;

        public LoadDBTask(Context ctx, String codigo) {
            m_ctx = ctx;
            mCodigo = codigo;
        }

        @Override
        protected TBL_Maquinas doInBackground(String... params) {
            ServiceConnect serviceConnect = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);
            // Only NumRegisto, Codigo, Descricao, Ano and Motor are requested, so this query
            // supplies no value for any other field. Quotes are doubled to keep the code inside
            // the literal.
            String selectQuery = "Select NumRegisto, Codigo, Descricao, Ano, Motor from TabMaquinas Where Codigo='" + String.valueOf(mCodigo).replace("'", "''") + "'", tblName = "TBL_Maquinas";

            RetDiversos res = serviceConnect.Get_Server_Data_XML(tblName, selectQuery);
            if(res.boolResult){
                List<TBL_Maquinas> tmpList = ServiceConnect.parseSoapXml(res.retMsg, tblName, TBL_Maquinas.class);
                if(tmpList.size() > 0){
                    // When several rows match, only the first parsed record is used.
                    return tmpList.get(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_Maquinas tbl_maquinas) {
            super.onPostExecute(tbl_maquinas);
            // The listener may be absent, in which case the result is lost. When present, it must
            // accept null for a failed or empty lookup.
            if(thisInstance.onLoaded == null){
                return;
            }
            thisInstance.onLoaded.onLoaded(tbl_maquinas);
        }
    }

    public interface onLoadedListener {
        public abstract void onLoaded(TBL_Maquinas obras);
    }

    private TBL_Maquinas thisInstance = this;
}
