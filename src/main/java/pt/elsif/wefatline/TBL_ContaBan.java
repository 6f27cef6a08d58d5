/*
 * Holds one bank account record and fetches it from the remote service by a combined bank and
 * account key. LoadDB starts a LoadDBTask whose query compares Banco + Conta with the given
 * string. The task parses the XML reply and hands the first record, or null, to the listener set
 * through setOnLoadedListener. The fields of the calling instance are not filled.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.util.List;

public class TBL_ContaBan {

    private onLoadedListener onLoaded	= null;

    public void setOnLoadedListener(onLoadedListener onLoadedListener) {
        onLoaded = onLoadedListener;
    }

    int NumRegisto = 0;
    String Banco = "";
    String Conta = "";
    String Descricao = "";
    String TipoConta = "";
    String Nib = "";
    double Plafom = 0;
    String GestorConta ="";
    String Contabil = "";
    String Observa = "";
    String Utilizador = "";
    String DataSys = "";
    String Situacao = "";
    int ConfPassa= 0;
    int Defeito = 0;
    String PagaComo = "";
    String LocalEmissao = "";
    String ContabilSNC = "";
    String TipoExporta = "";
    int ValidadeDoc = 0;
    int SequenciaCCB = 0;
    String BIC = "";
    String IBAN = "";
    String IDSepa = "";
    int 	IncluiPurpNaLinhaSEPA = 0;

    public void LoadDB(Context ctx, String bancoContra) {
        LoadDBTask loadDBTask = new LoadDBTask(ctx, bancoContra);
        loadDBTask.execute();
    }

    private class LoadDBTask extends EAsyncTask<String, Void, TBL_ContaBan> {

        private Context m_ctx;
        private String m_bancoconta;

        public LoadDBTask(Context ctx, String bancoConta) {
            m_ctx = ctx;
            m_bancoconta = bancoConta;
        }

        @Override
        protected TBL_ContaBan doInBackground(String... params) {
            ServiceConnect serviceConnect = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);
            // The query joins Banco and Conta before comparing, so the caller passes both as one
            // string; for example, bank 0035 with account 123 is looked up as 0035123. Quotes are
            // doubled to keep the key inside the literal.
            String selectQuery = "Select * from ContaBan Where Banco +  Conta='" + String.valueOf(m_bancoconta).replace("'", "''") + "'", tblName = "TBL_ContaBan";

            RetDiversos res = serviceConnect.Get_Server_Data_XML(tblName, selectQuery);
            if(res.boolResult){
                List<TBL_ContaBan> tmpList = ServiceConnect.parseSoapXml(res.retMsg, tblName, TBL_ContaBan.class);
                if(tmpList.size() > 0){
                    return tmpList.get(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_ContaBan tbl_contaBan) {
            super.onPostExecute(tbl_contaBan);
            // Without a listener the result is discarded. With one, the listener may receive null
            // when the request fails or no account matches.
            if(thisInstance.onLoaded == null){
                return;
            }
            thisInstance.onLoaded.onLoaded(tbl_contaBan);
        }
    }

    public interface onLoadedListener {
        public abstract void onLoaded(TBL_ContaBan contaBan);
    }

    /**
     * Outer-object reference that onPostExecute uses to reach the current listener.
     */
    private TBL_ContaBan thisInstance = this;
}
