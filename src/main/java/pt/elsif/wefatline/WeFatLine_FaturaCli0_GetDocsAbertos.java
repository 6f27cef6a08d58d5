/*
 * Loads this user's open customer documents and lets the user pick one. The background step builds
 * a SQL Server query over MovProduto and has the service store the rows as table DocsAbertos in
 * the local file MainMod.DB_TransfName2. The UI step opens frmFaturaCli0_dlgDocAberto on that
 * data. The user's choice is forwarded to the onSelDocAberto listener.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;

public class WeFatLine_FaturaCli0_GetDocsAbertos extends  EAsyncTask<Void, Void, RetDiversos> {
    Context mctx;
    String mtipo;
    String marmazem;
    String mcliente;
    String mdata;
    EProgressDialog m_pgDialog;
    private String mErro;

    public void setmOnSelDocAbertoListener(onSelDocAberto mOnSelDocAbertoListener) {
        this.mOnSelDocAbertoListener = mOnSelDocAbertoListener;
    }

    private onSelDocAberto mOnSelDocAbertoListener;

    public void setmOnFacturaCliValidaListener(FaturaCli_Valida.onFacturaCliValida mOnFacturaCliValidaListener) {
        this.mOnFacturaCliValidaListener = mOnFacturaCliValidaListener;
    }

    private FaturaCli_Valida.onFacturaCliValida mOnFacturaCliValidaListener;
    /**
     * The dialog passed in is replaced by the one created in onPreExecute.
     */
    public WeFatLine_FaturaCli0_GetDocsAbertos(Context ctx, EProgressDialog dialog, String tipo, String armazem, String cliente, String data ){
        mctx= ctx;
        mtipo=tipo;
        marmazem=armazem;
        mcliente=cliente;
        mdata=data;
        m_pgDialog=dialog;
    }

    public interface onSelDocAberto {
        void onSelDoc(String tipo, String numeroDoc, String ano,String armazem);
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Carregando dados", "Aguarde por favor!");
    }

    @Override
    protected RetDiversos doInBackground(Void... voids) {
        RetDiversos _ret = null;
        try {
            // The context is cast to Activity, so a non-Activity context throws here. The catch
            // below then turns that into the error alert.
            ServiceConnect sc = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);

            String queryReadSql="";

            // single quotes are doubled so the user name cannot break out of the SQL literal
            String utilWhere_ServersSide = " and MovProduto.Utilizador='"+ String.valueOf(MainMod.config_UtilConfGeral.Utilizador).replace("'", "''")+"'";
            String clientesWhere_ServersSide = "";
            // Appended straight after the CliFor condition, so this configured fragment must be
            // empty or a valid continuation of the WHERE clause.
            clientesWhere_ServersSide = Funcoes.string_ConfigWeFatLineBuildWhere("Clientes");

            // Covers open ('N') customer ('C') documents. Data is the latest date of the open
            // documents with the same type, user and customer, and Armazem is the warehouse of the
            // one with the lowest NumRegisto. With DISTINCT, rows sharing type, customer, user and
            // year collapse into one.
            queryReadSql="select distinct " +
                    " (Select Top 1 Data From MovProduto as MP with(nolock) Where MP.Tipo=MovProduto.Tipo and MP.utilizador=MovProduto.utilizador and MP.Terceiro=MovProduto.Terceiro and MP.Clifor='C' and MP.fechado='N' order by Data desc) as Data ," +
                    " (Select Top 1 Armazem From MovProduto as MP with(nolock) Where MP.Tipo=MovProduto.Tipo and MP.utilizador=MovProduto.utilizador and MP.Terceiro=MovProduto.Terceiro and MP.Clifor='C' and MP.fechado='N' order by NumRegisto) as Armazem, " +
                    "MovProduto.Tipo as Tipo,TabTipoMov.Descricao as TipoDesc,MovProduto.Terceiro as Terceiro ," +
                    "MovProduto.Utilizador as Utilizador, substring(MovProduto.Data,1,4) as Ano,Clientes.Descricao as CliNome from MovProduto with(nolock) left outer join Clientes with(nolock) on Clientes.Codigo=MovProduto.Terceiro " +
                    "left outer join TabTipoMov with(nolock) on TabTipoMov.Codigo=MovProduto.Tipo " +
                    "where MovProduto.Fechado='N'"+utilWhere_ServersSide+" and MovProduto.CliFor='C' "+clientesWhere_ServersSide+" order by MovProduto.Terceiro";

            _ret = sc.Get_Server_Data_DB3(MainMod.DB_TransfName2, "DocsAbertos", queryReadSql);

        } catch (Exception e) {
            // Keeps the message, or the exception's own text when there is no message. The null
            // result then sends onPostExecute to the error alert.
            mErro = String.valueOf(e.getMessage() != null ? e.getMessage() : e);
        }
        return _ret;
    }

    @Override
    protected void onPostExecute(RetDiversos result) {
        super.onPostExecute(result);

        if (m_pgDialog != null) {
            m_pgDialog.e_dismiss();
        }

        if (result == null) {
            new EAlert(mctx).e_ShowInfoAlert("Atenção", "Não foi possível obter os dados: " + mErro + ".", "Ok", null);
        } else if (!result.boolResult) {
            new EAlert(mctx).e_ShowInfoAlert("Atenção", result.strResult + ".", "Ok", null);
        } else {

            frmFaturaCli0_dlgDocAberto _dlg = new frmFaturaCli0_dlgDocAberto(mctx,mdata);
            _dlg.SetOnSelectListener(new frmFaturaCli0_dlgDocAberto.onSelectListener() {
                @Override
                public void onSelect(String ano, String tipo, String armazem, String numeroDoc) {
                    if(mOnSelDocAbertoListener!=null){
                        // The dialog reports (ano, tipo, armazem, numeroDoc), and here they are
                        // reordered to (tipo, numeroDoc, ano, armazem) for the listener.
                        mOnSelDocAbertoListener.onSelDoc(tipo,numeroDoc,ano,armazem);
                    }
                }
            });
            _dlg.show();
        }
    }
}
