/*
 * Fetches one discount-table row by code from the remote service in a background task and hands it
 * to a registered listener. LoadDB builds a LoadDBTask: its doInBackground queries and parses, and
 * its onPostExecute passes the result on. The listener must be set before the task finishes, or
 * the result is dropped. The loaded row arrives as a separate parsed instance, so the fields of
 * the object that called LoadDB stay unchanged.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public class TBL_TabDescontosTabelados implements Serializable {
    // Tabela Descontos Tabelados

    public interface onLoadedListener {
        void onLoaded(TBL_TabDescontosTabelados tblTabDescontosTabelados);
    }

    // Listener quando os dados est√£o carregados
    private onLoadedListener onLoaded = null;

    private static final long serialVersionUID = -5931691750072242124L;

    // Get|Set
    public void setOnLoadedListener(onLoadedListener onLoaded) {
        this.onLoaded = onLoaded;
    }

    // Campos da Tabela
    int NumRegisto = 0;
    String Codigo = "";
    String Descricao = "";
    double Desconto1 = 0;
    double Desconto2 = 0;
    double Desconto3 = 0;

    // Load BD
    public void LoadDB(Context ctx, String p_codigo) {
        LoadDBTask ld = new LoadDBTask(ctx, p_codigo);
        ld.execute();
    }

    // Class: Execute Task
    private class LoadDBTask extends EAsyncTask<String, Void, TBL_TabDescontosTabelados> {
        private Context m_ctx = null;
        private String m_codigo = "";

        public LoadDBTask(Context ctx, String p_codigo) {
            m_ctx = ctx;
            m_codigo = p_codigo;
        }

        @Override
        protected TBL_TabDescontosTabelados doInBackground(String... strings) {
            // Criar a liga√ß√£o ao servidor
            ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);

            // Obter os dados do servidor (plicas escapadas no literal SQL)
            String sql = "Select NumRegisto, Codigo, Descricao, Desconto1, Desconto2, Desconto3 " + "from TabDescontosTabelados With (NoLock) Where Codigo='" + String.valueOf(m_codigo).replace("'", "''") + "'";

            RetDiversos res = sc.Get_Server_Data_XML("TBL_TabDescontosTabelados", sql);
            if (res.boolResult) {
                // Parse do resultado e loop aos registos
                List<?> dtList = sc.parseSoapXml(res.retMsg, "TBL_TabDescontosTabelados", TBL_TabDescontosTabelados.class);

                // Only the first parsed row is returned; any later rows with the same code are
                // ignored.
                if (dtList.size() > 0) {
                    // Devolver
                    return (TBL_TabDescontosTabelados) dtList.get(0);
                }
            } else {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_TabDescontosTabelados value) {
            super.onPostExecute(value);

            // With no listener the result is discarded, including the null from a failed call or
            // an empty result.
            if (onLoaded != null) {
                onLoaded.onLoaded(value);
            }
        }
    }

    // Auto-Instancia
    /** @noinspection FieldCanBeLocal*/
    private TBL_TabDescontosTabelados thisInstance = this;

}
