package pt.elsif.wefatline;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

/**
 * Description: Importar a TabSituacao do servidor
 */
public class TBL_TabSituacao implements Serializable {
    private static final long serialVersionUID = 400079287816892620L;

    public interface onLoadedListener {
        void onLoaded(TBL_TabSituacao tblTabSituacao);
    }

    // Listener quando os dados estão carregados
    private onLoadedListener onLoaded = null;

    // Get|Set
    public void setOnLoadedListener(onLoadedListener onLoaded) {
        this.onLoaded = onLoaded;
    }

    // Inicio
    int NumRegisto = 0;
    String Codigo = "";
    String Descricao = "";
    int Movimenta = 0; // 0=Não, 1=Sim

    /**
     * Loader da Base de Dados
     * @param ctx - Contexto
     * @param codigo - Codigo desejado
     */
    public void LoadDB(Context ctx, String codigo) {
        LoadDBTask lt = new LoadDBTask(ctx, codigo);
        lt.execute();
    }

    // Class: Execute Task
    private class LoadDBTask extends EAsyncTask<String, Void, TBL_TabSituacao> {
        private Context m_ctx = null;
        private String m_codigo = "";

        public LoadDBTask(Context ctx, String p_codigo) {
            m_ctx = ctx;
            m_codigo = p_codigo;
        }

        @Override
        protected TBL_TabSituacao doInBackground(String... strings) {
            // Criar a ligação ao servidor
            ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);

            // Obter os dados do servidor (plicas escapadas no literal SQL)
            String sql = "Select NumRegisto, Codigo, Descricao, Movimenta " +
                    "from TabSituacao With (NoLock) Where Codigo='" + String.valueOf(m_codigo).replace("'", "''") + "'";

            RetDiversos res = sc.Get_Server_Data_XML("TBL_TabSituacao", sql);
            if (res.boolResult) {
                // Parse do resultado e loop aos registos
                List<?> dtList = sc.parseSoapXml(res.retMsg, "TBL_TabSituacao", TBL_TabSituacao.class);
                if (dtList.size() > 0) return (TBL_TabSituacao) dtList.get(0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_TabSituacao value) {
            super.onPostExecute(value);

            if (onLoaded != null) {
                onLoaded.onLoaded(value);
            }
        }
    }

    // Auto-Instancia
    /** @noinspection FieldCanBeLocal*/
    private TBL_TabSituacao thisInstance = this;
}
