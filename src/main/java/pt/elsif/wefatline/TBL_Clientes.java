/*
 * Holds one customer record, loads it from the remote service or from a local database, and checks
 * Portuguese taxpayer numbers with a static method. The Context overload of LoadDB starts a
 * LoadDBTask. That task sends a SQL select through ServiceConnect, parses the XML reply into
 * TBL_Clientes objects and passes the first one, or null, to the listener set by
 * setOnLoadedListener. The DB_Transf overload queries the local TBL_Clientes table instead and
 * copies the first row into this object without calling the listener. CheckSujeitoPassivo combines
 * the SujeitoPassivo field with the global ObrigaSujPassivo setting.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TBL_Clientes implements Serializable {

    /**
     * Receives the result of the remote load. It stays null until setOnLoadedListener is called,
     * and while it is null the loaded record is discarded.
     */
    private onLoadedListener 	onLoaded = null;

    /**
     * Reference to the outer object that LoadDBTask.onPostExecute uses to read the listener, so
     * the listener that counts is the one set when the task finishes, not when it started.
     */
    private TBL_Clientes 		thisInstance = this;

    public void setOnLoadedListener(onLoadedListener onLoadedListener) {
        onLoaded = onLoadedListener;
    }

    int NumRegisto = 0;
    String Codigo = "";
    String Descricao = "";
    String Diversos = "";
    String Deferencia ="";
    String Morada ="";

    String Local = "";

    String CodPost = "";

    String Contribuinte = "";
    String Vendedor = "";
    double CondPag = 0;

    double Desconto1 = 0;
    double Desconto2 = 0;
    double Desconto3 = 0;

    int ArreTotalGeral= 0;
    int DecTotalGeral = 0;

    String PagaComo = "";

    int ClienteIRS = 0;

    String Cobrador = "";

    String DescricaoOutra = "";

    String Pais = "";

    double TaxaAgravamento = 0;

    /**
     * When the global setting demands it, a value of -1 makes CheckSujeitoPassivo fail; the
     * default 0 passes.
     */
    int 	SujeitoPassivo = 0;

    String TipoRetencao = "";

    String FitoFarma_NAplicador = "";
    String FitoFarma_DataValidade = "";

    // ------------------------------------

    public static String ValidaContribuinte(String Pais, String codcontrib) {
        // Returns an empty string when the number is accepted and an error message otherwise, so
        // callers test for the empty result. An empty number is rejected first, whatever the
        // country. Any country other than PT is then accepted unchecked. A PT number must be
        // exactly nine digits, must not start with 0 and must end in the mod-11 check digit.
        String mCheckDigit, d, msgErro, sPais;
        int check, checkDigit, mSoma = 0, P, x, Pot;
        char c;

        // Em primeiro lugar se o contribuinte não estiver preenchido significa que está inválido

        if (codcontrib.trim().length() == 0) {

            return "Um contribuinte não preenchido é inválido!";

        }

        // Pais is trimmed and then compared case-sensitively, so "pt" is treated as foreign and
        // skips the check.
        sPais = Pais.trim();

        if (! sPais.equals("PT") ) {

            return "";  // Não é feito o controlo para países estrangeiros

        }

        if (codcontrib.trim().length() < 9) {

            return "Um número de contribuinte Português tem que ter 9 caracteres numéricos.\n" +
                    "O número introduzido / definido na entidade selecionada tem " +
                    String.valueOf(codcontrib.length()) + " caracteres!";

        }

        if (codcontrib.trim().length() > 9) {

            return "Um número de contribuinte Português tem que ter 9 caracteres numéricos.\n" +
                    "O número introduzido / definido na entidade selecionada tem " +
                    String.valueOf(codcontrib.length()) + " caracteres!";

        }

        // P - (x + 1) gives the weights 9 down to 2 for the first eight digits.
        P = 10;
        msgErro = "O número de contribuinte (" + codcontrib + ") não está correcto.\n" +
                "Este controlo é válido apenas para números de contribuinte Portugueses.\n";

        d = codcontrib.substring(0,1);

        if (d.equals("0")) {    // Um contribuinte nacional tem que ser superior a zero!

            return msgErro + "Um contribuinte nacional tem que começar por um número superior a zero.";

        }

        // Runs over the string as given, so leading or trailing spaces that passed the trimmed
        // length test are reported here as non-numeric characters.
        for (x = 0; x < codcontrib.length(); x++) {
            c = codcontrib.charAt(x);
            if (c < '0' || c > '9') {
                return "O número de contribuinte (" + codcontrib + ") não está correcto pois contém caracteres não numéricos.";
            }
        }

        // Volta a controlar apenas os primeiros 8 caracteres!
        for (x = 0; x < codcontrib.length() - 1; x++) {
            c = codcontrib.charAt(x);
            try {
                // Worked example for 123456789: 1*9 + 2*8 + 3*7 + 4*6 + 5*5 + 6*4 + 7*3 + 8*2 =
                // 156.
                mSoma += Integer.parseInt(String.valueOf(c)) * (P - (x + 1));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Subtracting Pot * 11 leaves the remainder; for the example, 156 - 14*11 = 2.
        Pot = mSoma / 11;
        check = mSoma - (Pot * 11);				// Resto da divisão por 11
        // Remainder 2 gives 11 - 2 = 9, which matches the last digit of 123456789. Remainders 0
        // and 1 both map to 0, so the digit is always in the range 0 to 9.
        if (check > 1) {							// Apenas se o modulo for superior a 1 é deduzido 11
            Pot = 11;
            checkDigit = Pot - check;
        } else {
            checkDigit = 0;
        }

        mCheckDigit = String.valueOf(checkDigit);

        // Compares the ninth character with the computed digit as text. This works because the
        // digit is always a single character.
        if (! codcontrib.substring(8,9).equals(mCheckDigit)) {

            return msgErro + "Validação do Check-Digit";

        }

        return "";

    }

    public boolean CheckSujeitoPassivo() {

        // With the setting at 0, any SujeitoPassivo value passes; otherwise only -1 fails.
        if (MainMod.config_ParamGeral.ObrigaSujPassivo == 0) {
            return true;    // Nada para fazer!
        }

        if (SujeitoPassivo == -1) {
            return false;    // Deve ser selecionado
        } else {
            return true;    // Nada para fazer!
        }

    }


    // ------------------------------------

    public void LoadDB(Context ctx, String codigo) {
        // The result arrives through the listener, not through this object, because the task never
        // assigns this instance's fields.
        LoadDBTask loadDBTask = new LoadDBTask(ctx, codigo);
        loadDBTask.execute();
    }

    private class LoadDBTask extends EAsyncTask<String, Void, TBL_Clientes> {

        private Context     m_ctx;
        private String      m_codigo;

        public LoadDBTask(Context ctx, String codigo) {
            m_ctx = ctx;
            m_codigo = codigo;
        }

        @Override
        protected TBL_Clientes doInBackground(String... params) {
            ServiceConnect serviceConnect = new ServiceConnect(MainMod.Last_OpenedActivity, m_ctx, MainMod.WS_Service_ServerAddress);
            // Single quotes in the code are doubled so the value stays inside the SQL string
            // literal, and String.valueOf turns a null code into the text null. NumRegisto and
            // TipoRetencao are not in the column list. The same tblName goes to the request and to
            // the parser, so the two must agree.
            String tblName = "TBL_Clientes", selectQuery = "Select Codigo,Descricao,Diversos,Deferencia,Morada,Local,CodPost," +
                    "Contribuinte,Vendedor,Desconto1,Desconto2,Desconto3,PagaComo, CondPag, ClienteIRS,DescricaoOutra," +
                    "Pais,TaxaAgravamento,SujeitoPassivo, FitoFarma_NAplicador, FitoFarma_DataValidade,DecTotalGeral" +
                    ",ArreTotalGeral, Cobrador  from Clientes Where Codigo='" + String.valueOf(m_codigo).replace("'", "''") + "'";

            RetDiversos res = serviceConnect.Get_Server_Data_XML(tblName, selectQuery);
            // A failed request and an empty result both end in null, so the listener has to handle
            // null.
            if(res.boolResult){
                List<TBL_Clientes> tmpList = ServiceConnect.parseSoapXml(res.retMsg, tblName, TBL_Clientes.class);
                if(tmpList.size() > 0){
                    return tmpList.get(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TBL_Clientes tbl_clientes) {
            super.onPostExecute(tbl_clientes);
            // With no listener set, the fetched record is simply dropped.
            if(thisInstance.onLoaded == null){
                return;
            }
            thisInstance.onLoaded.onLoaded(tbl_clientes);
        }
    }

    public interface onLoadedListener {
        public abstract void onLoaded(TBL_Clientes obras);
    }

    /**
     * Reads the local table through DB_Transf and copies the first row into this object's own
     * fields; the listener is not called. Any exception is swallowed, so the caller gets no signal
     * that loading failed.
     */
    public void LoadDB(DB_Transf db_transf, String codigo) {

        try {
            String selectQuery = "Select * from TBL_Clientes";

            List<String> listStrParam = new ArrayList<String>();

            // A blank codigo leaves out the Where clause, so the first row of the whole table is
            // loaded. A non-blank codigo is bound to the ? placeholder instead of being
            // concatenated.
            if (codigo.trim().length() > 0) {
                selectQuery = "Select * from TBL_Clientes Where Codigo=?";
                listStrParam.add(codigo);
            }

            Cursor c = db_transf.rawQuery_COLLATE(selectQuery, listStrParam.toArray(new String[listStrParam.size()]));

            // On a fresh cursor, moveToNext moves to the first row; when there are no rows nothing
            // is copied and the fields keep their current values.
            if (c.moveToNext()) {
                Funcoes.void_LoadCursor2Class(this, c);
            }

            c.close();

        } catch (Exception e) {
            // Apanha a excepção
        }
    }

    // ------------------------------------

}
