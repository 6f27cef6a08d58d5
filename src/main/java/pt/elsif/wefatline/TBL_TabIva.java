package pt.elsif.wefatline;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

/**
 * Description: Pequena L√≥gica da TabIva
 */
public class TBL_TabIva implements Serializable {

    public interface onLoadedListener {
        void onLoaded(TBL_TabIva t);
    }

    private onLoadedListener onLoaded = null;

    public void setOnLoadedListener(onLoadedListener onLoaded) {
        this.onLoaded = onLoaded;
    }

    // Nome Funcional
    int NumRegisto = 0;
    String Codigo = "";
    String Descricao = "";
    double Taxa = 0.0;
    int Incluido = 0;   // 0 - N√£o, 1 - Sim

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
    private class LoadDBTask extends EAsyncTask<String, Void, TBL_TabIva> {
        private Context m_ctx = null;
        private String m_codigo = "";

        public LoadDBTask(Context ctx, String codigo) {
            m_ctx = ctx;
            m_codigo = codigo;
        }

        @Override
        protected TBL_TabIva doInBackground(String... strings) {

            // Criar a liga√ß√£o ao servidor
            ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);

            // Obter os dados do servidor (plicas escapadas no literal SQL)
            String sql = "Select NumRegisto,Codigo,Descricao,Taxa,Incluido " + "from TabIva Where Codigo='" + String.valueOf(m_codigo).replace("'", "''") + "'";

            RetDiversos res = sc.Get_Server_Data_XML("TBL_TabIva", sql);
            if (res.boolResult) {
                // Parse do resultado e loop aos registos
                List<?> ivaList = sc.parseSoapXml(res.retMsg, "TBL_TabIva", TBL_TabIva.class);
                if (ivaList.size() > 0) return (TBL_TabIva) ivaList.get(0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_TabIva value) {
            super.onPostExecute(value);

            if (onLoaded != null) {
                onLoaded.onLoaded(value);
            }
        }
    }

    // Auto-Instancia

    /** @noinspection FieldCanBeLocal*/
    private TBL_TabIva thisInstance = this;
}
