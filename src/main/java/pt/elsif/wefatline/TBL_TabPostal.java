/*
 * Fetches one postal-code row by code from the remote service in a background task. It passes the
 * parsed row to the registered listener, or null when the call fails or nothing matches. The
 * two-argument constructor fills only Codigo and Descricao, leaving Rua and Distrito empty. The
 * delivered row is a new instance; LoadDB does not change the fields of the object it was called
 * on.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.util.List;

public class TBL_TabPostal {

    public interface onLoadedListener {
        void onLoaded(TBL_TabPostal t);
    }

    private onLoadedListener onLoaded = null;

    public void setOnLoadedListener(onLoadedListener onLoaded) {
        this.onLoaded = onLoaded;
    }

    // Nome Funcional
    int NumRegisto = 0;
    String Codigo = "";
    String Descricao = "";
    String Rua = "";
    String Distrito = "";


    /**
     * Construc
     */
    public TBL_TabPostal() {
    }

    /**
     * Construc
     */
    public TBL_TabPostal(String p_codigo, String p_descr) {
        Codigo = p_codigo;
        Descricao = p_descr;
    }

    /**
     * Loader da Base de Dados
     *
     * @param ctx    - Contexto (this)
     * @param codigo - Codigo desejado
     */
    public void LoadDB(Context ctx, String codigo) {
        LoadDBTask lt = new LoadDBTask(ctx, codigo);
        lt.execute();
    }

    // Class AsyncTask () DoModel
    private class LoadDBTask extends EAsyncTask<String, Void, TBL_TabPostal> {
        private Context m_ctx = null;
        private String m_codigo = "";

        public LoadDBTask(Context ctx, String codigo) {
            m_ctx = ctx;
            m_codigo = codigo;
        }

        @Override
        protected TBL_TabPostal doInBackground(String... strings) {

            // Criar a liga√ß√£o ao servidor
            ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);

            // Obter os dados do servidor (plicas escapadas no literal SQL)
            String sql = "Select NumRegisto, Codigo, Descricao, Distrito, Rua " + "from TabPostal Where Codigo='" + String.valueOf(m_codigo).replace("'", "''") + "'";

            // Quotes in the code were doubled, so O'X is sent as 'O''X'. The selected column names
            // Rua and Distrito match the field names.
            RetDiversos res = sc.Get_Server_Data_XML("TBL_TabPostal", sql);
            if (res.boolResult) {
                // Parse do resultado e loop aos registos
                List<?> dtList = sc.parseSoapXml(res.retMsg, "TBL_TabPostal", TBL_TabPostal.class);
                // Only the first row is used; an empty list falls through to null.
                if (dtList.size() > 0) return (TBL_TabPostal) dtList.get(0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_TabPostal value) {
            super.onPostExecute(value);

            // The listener must be set before the task ends, or the result is lost.
            if (onLoaded != null) {
                onLoaded.onLoaded(value);
            }
        }
    }

    // Auto-Instancia
    /** @noinspection FieldCanBeLocal*/
    private TBL_TabPostal thisInstance = this;

}
