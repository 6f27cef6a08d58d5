/*
 * Looks up a measure row on the remote service, either by code or by its numeric Medida value,
 * each lookup in its own background task. The found row, or null, goes to the one shared listener.
 * Both tasks report through the same onLoaded field, so two loads started together reach the same
 * callback with nothing to tell them apart. The result is a new parsed instance; the caller's own
 * Codigo and Medida stay as they were.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public class TBL_TabMedidas implements Serializable {
    // Tabela Medidas

    public interface onLoadedListener {
        void onLoaded(TBL_TabMedidas t);
    }

    // Listener quando os dados est√£o carregados
    private onLoadedListener onLoaded = null;

    // Get|Set
    public void setOnLoadedListener(onLoadedListener onLoaded) {
        this.onLoaded = onLoaded;
    }

    // Campos da Tabela
    public String Codigo = "";
    /**
     * Starts at 1 rather than 0, so an instance not yet filled reads as measure 1.
     */
    public double Medida = 1;

    // Load BD
    public void LoadDB(Context ctx, String p_codigo) {
        LoadDBTask ld = new LoadDBTask(ctx, p_codigo);
        ld.execute();
    }

    // Load By Medida BD
    public void LoadDBByMedida(Context ctx, double p_medida) {
        LoadDBTaskByMedida ld = new LoadDBTaskByMedida(ctx, p_medida);
        ld.execute();
    }

    // Class: Execute Task
    private class LoadDBTaskByMedida extends EAsyncTask<Void, Void, TBL_TabMedidas> {
        private Context m_ctx = null;
        private double m_medida = 1;

        public LoadDBTaskByMedida(Context ctx, double p_medida) {
            m_ctx = ctx;
            m_medida = p_medida;
        }

        @Override
        protected TBL_TabMedidas doInBackground(Void... params) {
            // Criar a liga√ß√£o ao servidor
            ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);

            // Obter os dados do servidor
            String sql = "Select * from TabMedidas ";

            // Fetches the whole table with no filter; the match on m_medida is made on the device
            // afterwards.
            RetDiversos res = sc.Get_Server_Data_XML("TBL_TabMedidas", sql);
            if (res.boolResult) {
                // Parse do resultado e loop aos registos
                List<?> dtList = sc.parseSoapXml(res.retMsg, "TBL_TabMedidas", TBL_TabMedidas.class);
                for (int i = 0; i < dtList.size(); i++) {
                    // This is exact double equality. A stored 0.5 matches a request of 0.5, but a
                    // computed value such as 0.1+0.2 will not match a stored 0.3.
                    if (((TBL_TabMedidas) dtList.get(i)).Medida == m_medida) {
                        return (TBL_TabMedidas) dtList.get(i);
                    }
                }
                // With no exact match, the lookup falls back to the first row: asking for 0.75
                // from rows 1.0 and 0.5 returns the 1.0 row. Only an empty table or a failed call
                // gives null.
                if (dtList.size() > 0) {
                    // Devolver "Primeira Medida"
                    return (TBL_TabMedidas) dtList.get(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_TabMedidas value) {
            super.onPostExecute(value);

            // A missing listener silently discards the result.
            if (onLoaded != null) {
                onLoaded.onLoaded(value);
            }
        }
    }

    // Class: Execute Task
    private class LoadDBTask extends EAsyncTask<String, Void, TBL_TabMedidas> {
        private Context m_ctx = null;
        private String m_codigo = "";

        public LoadDBTask(Context ctx, String p_codigo) {
            m_ctx = ctx;
            m_codigo = p_codigo;
        }

        @Override
        protected TBL_TabMedidas doInBackground(String... strings) {
            // Criar a liga√ß√£o ao servidor
            ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);

            // Obter os dados do servidor (plicas escapadas no literal SQL)
            String sql = "Select * from TabMedidas Where Codigo='" + String.valueOf(m_codigo).replace("'", "''") + "'";

            // Quotes in the code were doubled before embedding, so O'X is sent as 'O''X'. Only the
            // first matching row is returned at the next step.
            RetDiversos res = sc.Get_Server_Data_XML("TBL_TabMedidas", sql);
            if (res.boolResult) {
                // Parse do resultado e loop aos registos
                List<?> dtList = sc.parseSoapXml(res.retMsg, "TBL_TabMedidas", TBL_TabMedidas.class);

                if (dtList.size() > 0) {
                    // Devolver
                    return (TBL_TabMedidas) dtList.get(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_TabMedidas value) {
            super.onPostExecute(value);

            if (onLoaded != null) {
                onLoaded.onLoaded(value);
            }
        }
    }

    // Auto-Instancia
    /** @noinspection FieldCanBeLocal*/
    private TBL_TabMedidas thisInstance = this;

}
