package pt.elsif.wefatline;

import android.content.Context;

import java.util.List;

/**
 * Description: Importar uma tabela Codigo/Descricao do servidor
 */
public class TBL_TabelaCD {

    public interface onLoadedListener {
        void onLoaded(TBL_TabelaCD tblTabelaCD);
    }

    // Listener quando os dados est√£o carregados
    private onLoadedListener onLoaded = null;

    // Get|Set
    public void setOnLoadedListener(onLoadedListener onLoaded) {
        this.onLoaded = onLoaded;
    }

    // Inicio
    public String Codigo = "";
    public String Descricao = "";
    private String m_tabela = "";


    /**
     * Construc
     */
    public TBL_TabelaCD() {
    }

    /**
     * Construc
     */
    public TBL_TabelaCD(String p_codigo, String p_descr) {
        Codigo = p_codigo;
        Descricao = p_descr;
    }


    /**
     * Loader da Base de Dados
     *
     * @param ctx          - Contexto
     * @param tabela       - Nome da tabela
     * @param codigo_pgCom - Codigo desejado
     */
    public void LoadDB(Context ctx, String tabela, String codigo_pgCom) {
        LoadDBTask lt = new LoadDBTask(ctx, tabela, codigo_pgCom);
        lt.execute();
    }

    // Class: Execute Task
    private class LoadDBTask extends EAsyncTask<String, Void, TBL_TabelaCD> {
        private Context m_ctx = null;
        private String m_codigo = "";

        public LoadDBTask(Context ctx, String p_tabela, String p_codigo) {
            m_ctx = ctx;
            m_codigo = p_codigo;
            m_tabela = p_tabela;
        }

        @Override
        protected TBL_TabelaCD doInBackground(String... strings) {
            // Criar a liga√ß√£o ao servidor
            ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);

            // Obter os dados do servidor (plicas escapadas no literal SQL)
            String sql = "Select * from " + m_tabela + " Where Codigo='" + String.valueOf(m_codigo).replace("'", "''") + "'";

            RetDiversos res = sc.Get_Server_Data_XML(m_tabela, sql);
            if (res.boolResult) {
                // Parse do resultado e loop aos registos
                List<?> dtList = sc.parseSoapXml(res.retMsg, m_tabela, TBL_TabelaCD.class);
                if (dtList.size() > 0) return (TBL_TabelaCD) dtList.get(0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_TabelaCD value) {
            super.onPostExecute(value);

            if (onLoaded != null) {
                onLoaded.onLoaded(value);
            }
        }
    }

    // Auto-Instancia
    /** @noinspection FieldCanBeLocal*/
    private TBL_TabelaCD thisInstance = this;
}
