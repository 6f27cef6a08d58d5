/*
 * Holds one movement-type record, loaded either from the remote service or from the local
 * DB_Transf store, and derives values from it. The Context overload of LoadDB runs a background
 * query and hands a new parsed instance, or null, to the listener, leaving this object unchanged.
 * The DB_Transf overload runs synchronously and copies the first local row into this object.
 * getCAE, GetProxNumero and GetPedeSujeitoPassivo read fields that either path fills.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TBL_TabTipoMov implements Serializable {
    public interface onLoadedListener {
        void onLoaded(TBL_TabTipoMov tblTabTipoMov);
    }

    // Listener quando os dados estÃ£o carregados
    private onLoadedListener onLoaded = null;

    // Campos da Tabela
    public String Codigo = "";
    public String Descricao = "";
    public String Modulo = ""; // "FC", "CL" ...
    public String AfectaCli = "";
    public String AfectaStk = "";
    public String AfectaBan = "";
    public String AfectaCaixa = "";
    String TipoMovClassifica = "";

    private String CaePrinc = "";
    private String CaeTipo = "";
    private String Mov_UltNumero = "";
    public boolean Mov_PodeMexerNumero = false;
    public int PedeDadosTransp = 0;
    public int GuiaTransp = 0; // 0 - NÃ£o, 1 - Sim
    String TipoDesconto = "";
    String MotivoIseIVA = "";


    /**
     * Set Listener
     */
    public void setOnLoadedListener(onLoadedListener onLoaded) {
        this.onLoaded = onLoaded;
    }

    // Load BD
    public void LoadDB(Context ctx, String p_codigo) {
        LoadDBTask ld = new LoadDBTask(ctx, p_codigo);
        ld.execute();
    }

    /**
     * Class: Execute Task
     */
    private class LoadDBTask extends EAsyncTask<String, Void, TBL_TabTipoMov> {
        private Context m_ctx = null;
        private String m_codigo = "";

        public LoadDBTask(Context ctx, String p_codigo) {
            m_ctx = ctx;
            m_codigo = p_codigo;
        }

        @Override
        protected TBL_TabTipoMov doInBackground(String... strings) {
            // Criar a ligaÃ§Ã£o ao servidor
            ServiceConnect sc = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);

            // Obter os dados do servidor (plicas escapadas no literal SQL)
            String sql = "Select TabTipoMov.*," + "TabTipoMov.Cae as CaeTipo,(Select IsNull(TabCae.Codigo,'') from TabCAE With (NoLock) Where CaePrinc=1) " +
                    " as CaePrinc  from TabTipoMov With (NoLock) Where Codigo='" + String.valueOf(m_codigo).replace("'", "''") + "'";

            // The query aliases TabTipoMov.Cae as CaeTipo and adds CaePrinc from the TabCAE row
            // marked CaePrinc=1, so the result columns carry the names of both private fields.
            // IsNull turns a null code in that row into an empty string.
            RetDiversos res = sc.Get_Server_Data_XML("TBL_TabTipoMov", sql);
            if (res.boolResult) {
                // Parse do resultado e loop aos registos
                List<?> dtList = sc.parseSoapXml(res.retMsg, "TBL_TabTipoMov", TBL_TabTipoMov.class);
                if (dtList.size() > 0) return (TBL_TabTipoMov) dtList.get(0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_TabTipoMov value) {
            super.onPostExecute(value);

            if (onLoaded != null) {
                onLoaded.onLoaded(value);
            }
        }
    }

    // Devolve CAEPrinc
    public String getCAEPrinc() {
        return CaePrinc;
    }

    // Devolve Cae Tipo, senÃ£o Devolve CaePrinc
    public String getCAE() {
        // Because of trim, a blank CaeTipo such as three spaces counts as absent, and getCAE then
        // returns CaePrinc.
        if (CaeTipo.trim().length() > 0) return CaeTipo;
        return CaePrinc;
    }

    // Pede Sujeito Passivo
    public boolean GetPedeSujeitoPassivo() {
        // The comparisons are case-sensitive, so a Modulo of fc or a TipoMovClassifica of fs gives
        // false.
        return ((Modulo.equals("FC") || Modulo.equals("CL")) && TipoMovClassifica.equals("FS"));
    }

    // Devolve o próximo número com 8 Dígitos
    public String GetProxNumero() {
        if (Mov_UltNumero.length() == 0) return Funcoes.string_Zerar("1", 8, "0");
        // For Mov_UltNumero 41 the next value is 42, handed to string_Zerar with width 8 and pad
        // 0. Text that is not a whole number makes parseInt throw NumberFormatException.
        return Funcoes.string_Zerar(String.valueOf(Integer.parseInt(Mov_UltNumero) + 1), 8, "0");
    }


    /**
     * Carregar DADOS da BD Local
     */
    public void LoadDB(DB_Transf dbTransf, String codigo) {
        try {
            // Selecionar dbTransferenÃ§ias
            String sql = "Select * from TBL_TabTipoMov";
            Cursor dt;
            ArrayList<String> arrFil = new ArrayList<String>();

            // Com CÃ³digo?
            if (codigo.trim().length() > 0) {
                // An empty or blank codigo keeps the unfiltered query, so the first row of the
                // whole local table is loaded. Otherwise the code is bound as a parameter rather
                // than embedded in the text.
                sql = "Select * from TBL_TabTipoMov Where Codigo=?";
                arrFil.add(codigo);
            }

            // Executar o Select
            dt = dbTransf.rawQuery_COLLATE(sql, arrFil.toArray(new String[arrFil.size()]));
            // Only the first row is copied; with no row, the fields keep their current values. Any
            // exception, including a null codigo at trim, is logged and swallowed.
            if (dt.moveToNext()) {
                // Carregar os dados para class
                Funcoes.void_LoadCursor2Class(this, dt);
            }
            dt.close();

        }
        catch (Exception e) {
            Log.e("TBL_TabTipoMov", "LoadDB", e);
        }
    }

    // Auto-Instancia
    /** @noinspection FieldCanBeLocal*/
    private TBL_TabTipoMov thisInstance = this;
}
