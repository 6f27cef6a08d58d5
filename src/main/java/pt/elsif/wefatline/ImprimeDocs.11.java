package pt.elsif.wefatline;
import android.content.Context;
import android.database.Cursor;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

    Context m_ctx;

    private BluetoothPrinter zprinter;
    private String mDbImprimeTransf = "DBImpDocs.db3";
    private String m_lastError = "";

    String m_dataini = "";
    String m_datafim = "";

    boolean m_impsalper = false;  // Imprime o saldo do período no extrato

    /**
     * Prints the customer account statement: header, customer block, one line per movement, and
     * the final balance. Returns true only when the statement cursor has at least one row. The
     * database is closed in finally on every path, including the early null return.
     */
    private boolean ImprimeExtrato58mm() {

        boolean bRet = false;

        DB_Transf dbc = new DB_Transf(m_ctx, mDbImprimeTransf);
        dbc.open();

        try {

            Cursor dCursor = getExtratoCursor(dbc);
            Cursor dCursor_DadosCli = getExtratoCursor_DadosCli(dbc); // Variaveis de apoio a impressão
            Cursor dCursor_ParArm = getExtratoCursor_ParArm(dbc);     // Variaveis de apoio a impressão

            // A null statement cursor ends the method before anything is sent to the printer.
            if (dCursor == null) {
                return bRet;
            }

            if (dCursor.moveToFirst()) {

                // Only the first row of the customer and parameter cursors is used.
                dCursor_DadosCli.moveToFirst();
                dCursor_ParArm.moveToFirst();

                bRet = true;

                String codPost = FuncoesDB.cs(dCursor_DadosCli, "CodPost");
                String codPostDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(dCursor_DadosCli, "CodPostDesc"));

                ExtSaldoAnt extSaldoAnt = new ExtSaldoAnt(dbc);

                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);                                                  // [EMPRESA] Header
                zprinter.SetBold(2);
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                zprinter.SetBold(0);
                zprinter.L(Funcoes.string_TiraAcentos(dCursor_ParArm.getString(dCursor_ParArm.getColumnIndex("Linha2"))));
                zprinter.NewLine();
                zprinter.L(Funcoes.string_TiraAcentos(dCursor_ParArm.getString(dCursor_ParArm.getColumnIndex("Linha3"))));
                zprinter.NewLine();
                zprinter.L(Funcoes.string_TiraAcentos(dCursor_ParArm.getString(dCursor_ParArm.getColumnIndex("Linha4"))));
                zprinter.NewLine();


                // Linha5 and Linha6 are optional; blank or whitespace-only values print nothing,
                // so no empty rows appear.
                String linha5 = dCursor_ParArm.getString(dCursor_ParArm.getColumnIndex("Linha5"));
                if (linha5.trim().length() > 0) {
                    zprinter.L(Funcoes.string_TiraAcentos(linha5));
                    zprinter.NewLine();
                }

                String linha6 = dCursor_ParArm.getString(dCursor_ParArm.getColumnIndex("Linha6"));
                if (linha6.trim().length() > 0) {
                    zprinter.L(Funcoes.string_TiraAcentos(linha6));
                    zprinter.NewLine();
                }

                zprinter.L("<Chamada para a rede fixa nacional>");
                zprinter.NewLine();
                zprinter.L("<Chamada para rede móvel nacional>");
                zprinter.NewLine();

                zprinter.SetBold(0);

                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));                    // [Cliente]
                zprinter.NewLine();

                zprinter.L(dCursor_DadosCli.getString(dCursor_DadosCli.getColumnIndex("Deferencia")));
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.L("NOME :");
                zprinter.L(dCursor_DadosCli.getString(dCursor_DadosCli.getColumnIndex("Descricao")), 11);
                zprinter.NewLine();
                zprinter.SetBold(0);
                zprinter.L("Contrib.:");
                zprinter.L(GetContribImpDocCliRapid(dCursor_DadosCli.getString(dCursor_DadosCli.getColumnIndex("Contribuinte"))), 11);
                zprinter.NewLine();
                zprinter.L("Morada:");
                zprinter.L(dCursor_DadosCli.getString(dCursor_DadosCli.getColumnIndex("Morada")), 11);
                // A CodPost of ten zeros counts as no postal code and the line is skipped.
                if (!codPost.equals("0000000000")) {
                    zprinter.NewLine();
                    zprinter.L("C.Post.:");
                    zprinter.L((codPost + " " + codPostDesc), 11);
                }

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                zprinter.NewLine();

                // Cab -> Movs
                zprinter.L("Extrato de Conta de Clientes");
                zprinter.NewLine();
                zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
                zprinter.NewLine();
                zprinter.L("Emissao a: [" + Funcoes.string_getCurrentDateTime() + "]");
                zprinter.NewLine();

                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                zprinter.NewLine();

                zprinter.L("Data");
                // The offsets 10 and 14 match the ones used on each movement row, so the values
                // line up under this header.
                zprinter.L("Tp.", 10);
                zprinter.L("Numero", 14);
                zprinter.R("Valor");

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));


                double docValorAnt;
                double saldoPeriodo = 0.0;
                double newSaldo;

                // The running balance starts from the balance before the period, while
                // saldoPeriodo starts at zero and holds only this period's movements.
                double saldo = extSaldoAnt.saldoAnt;
                double credito = extSaldoAnt.credAnt;
                double debito = extSaldoAnt.debAnt;

                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.L("Saldo anterior");
                zprinter.R(Funcoes.string_FDNum(saldo, MainMod.config_ParamGeral.CasaDec));

                while (true) {

                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_gDataAno2(FuncoesDB.cs(dCursor, "Data")));
                    zprinter.L(FuncoesDB.cs(dCursor, "Tipo"), 10);
                    zprinter.L(FuncoesDB.cs(dCursor, "Numero"), 14);


                    // docValorAnt keeps the stored amount, so an annulled document still prints
                    // its value while adding nothing to the balances.
                    docValorAnt = dCursor.getDouble(dCursor.getColumnIndex("TotalDoc")); // Valor Antes de Manipulações

                    // Documentos anulados não afetam o saldo
                    double docValor = docValorAnt;
                    if (FuncoesDB.cs(dCursor, "Estado").equals("A")) {
                        docValor = 0.0;
                    }

                    // Afecta's last character gives the direction: + gives 1, - gives -1, and
                    // anything else gives 0, which leaves both balances unchanged. Its first
                    // character selects debit or credit.
                    int add = 0;
                    String afecta = dCursor.getString(dCursor.getColumnIndex("Afecta"));

                    if (afecta.endsWith("+")) {
                        add = 1;
                    } else if (afecta.endsWith("-")) {
                        add = -1;
                    }

                    double valor = (docValor * add);

                    // Debits add the signed value and credits subtract it. Example: TotalDoc 50
                    // with "C+" gives valor 50 and saldo drops by 50. With "D-", valor is -50 and
                    // saldo also drops by 50. Rows starting with "S" never change either balance.
                    if (afecta.startsWith("D")) {
                        saldo = (saldo + valor);
                        saldoPeriodo = (saldoPeriodo + valor);

                    } else if (afecta.startsWith("C")) {
                        saldo = (saldo - valor);
                        saldoPeriodo = (saldoPeriodo - valor);
                    } else if (afecta.startsWith("S")) {
                        // Suspenso: não afeta o saldo
                    }

                    // Sinal do valor impresso
                    int sinal = 0;
                    // The printed sign follows the same pairs, so D+ and C- print positive and C+
                    // and D- print negative. S rows still print with a sign although they do not
                    // move the balance. An Afecta matching none of these prints 0.
                    if (
                            afecta.startsWith("D+") ||
                                    afecta.startsWith("C-") ||
                                    afecta.startsWith("S+")
                    ) {
                        sinal = 1;
                    } else if (
                            afecta.startsWith("C+") ||
                                    afecta.startsWith("D-") ||
                                    afecta.startsWith("S-")
                    ) {
                        sinal = -1;
                    }

                    // saldo is rounded to CasaDec after every row so floating-point error does not
                    // build up over many movements. saldoPeriodo is rounded only once, after the
                    // loop.
                    saldo = Funcoes.double_Arredonda(saldo, MainMod.config_ParamGeral.CasaDec);

                    zprinter.NewLine();
                    zprinter.R(Funcoes.string_FDNum(docValorAnt * sinal, MainMod.config_ParamGeral.CasaDec));

                    // Advancing after printing keeps the first row, already positioned by
                    // moveToFirst, from being skipped.
                    if (!dCursor.moveToNext()) {
                        break;
                    }

                }

                zprinter.NewLine();

                zprinter.SetBold(1);
                zprinter.NewLine();
                zprinter.L("Saldo Final");
                zprinter.R(Funcoes.string_FDNum(saldo, MainMod.config_ParamGeral.CasaDec));

                newSaldo = Funcoes.double_Arredonda(saldoPeriodo, MainMod.config_ParamGeral.CasaDec);

                // The period balance line is printed only when m_impsalper is set.
                if (m_impsalper == true) {
                    zprinter.NewLine();
                    zprinter.L("Saldo do Periodo");
                    zprinter.R(Funcoes.string_FDNum(newSaldo, MainMod.config_ParamGeral.CasaDec));

                }
            }

            dCursor.close();

            // The trailing feed lines are sent only when a statement was printed.
            if (bRet) {
                zprinter.NewLine();  // pular linha
                zprinter.SetBold(0);
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine(); // cortar apos 4 linhas
            }

        } catch (Exception e) {
            // Errors are not rethrown; the message is kept in m_lastError for the caller.
            e.printStackTrace();
            m_lastError = e.getMessage();
        } finally {
            if (dbc.Database().isOpen()) {
                dbc.close();
            }
        }

        return bRet;
    }

    /**
     * Returns only documents whose Estado is not 'A', ordered by date, type and number.
     */
    private Cursor getDiarioCursor(DB_Transf dbc) {

        String SQL = "";

        SQL = "Select MovDiario.* ";
        SQL += "from MovDiario ";
        SQL += "Where Estado <> 'A' ";

        // Order By
        SQL += "Order by MovDiario.Data, MovDiario.Tipo,MovDiario.Numero ";
        return dbc.rawQuery_COLLATE(SQL, null);
    }

    /**
     * Prints the movement diary with one line per document and a total per document type. Returns
     * true only when at least one movement was read; the database is closed in finally.
     */
    private boolean ImprimeDiario80mm() {

        boolean bRet = false;

        DB_Transf dbc = new DB_Transf(m_ctx, mDbImprimeTransf);
        dbc.open();

        try {

            CTotalizador sumMap = new CTotalizador();
            Cursor dCursor = getDiarioCursor(dbc);

            if (dCursor == null) {
                return bRet;
            }

            if (dCursor.moveToFirst()) {

                bRet = true;

                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);                                                    // [EMPRESA] Header
                zprinter.SetBold(2);
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                zprinter.SetBold(0);

                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));                                 // [Cab]
                zprinter.NewLine();

                zprinter.SetBold(1);
                zprinter.L("Diario de Movimentos ");
                zprinter.NewLine();
                zprinter.SetBold(0);

                zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
                zprinter.NewLine();

                zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
                zprinter.NewLine();

                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));                                 // [Corpo -> Default]

                zprinter.NewLine();
                zprinter.L("Data");
                zprinter.L("Tipo", 12);
                zprinter.L("Numero", 17);
                zprinter.L("Cliente", 26);
                zprinter.R("Total");

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                while (true) {

                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_gData(FuncoesDB.cs(dCursor, "Data")));
                    zprinter.L(FuncoesDB.cs(dCursor, "Tipo"), 12);
                    zprinter.L(FuncoesDB.cs(dCursor, "Numero"), 17);
                    zprinter.L(FuncoesDB.cs(dCursor, "Codigo"), 26);

                    double total = dCursor.getDouble(dCursor.getColumnIndex("TotalDoc"));

                    if (FuncoesDB.cs(dCursor, "Estado").equals("A")) {
                        total = 0;
                    }

                    zprinter.R(Funcoes.string_FDNum(total, MainMod.config_ParamGeral.CasaDec));

                    // Totals accumulate under the Tipo key, with a description built from Tipo and
                    // TipoDesc, summing TotalDoc as read from the row.
                    sumMap.setValue(
                            dCursor.getString(dCursor.getColumnIndex("Tipo")),
                            "TOTAL de (" + dCursor.getString(dCursor.getColumnIndex("Tipo")) + ") " + dCursor.getString(dCursor.getColumnIndex("TipoDesc")),
                            dCursor.getDouble(dCursor.getColumnIndex("TotalDoc")),
                            "total"
                    );

                    if (!dCursor.moveToNext()) {
                        break;
                    }
                }

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                zprinter.SetBold(1);
                zprinter.NewLine();

                // One total line per type follows the movement lines, in the iteration order of
                // sumMap.values().
                for (
                        Map.Entry<String, Map<String, Double>> row : sumMap.values().entrySet()
                ) {

                    zprinter.L(sumMap.getDesc(row.getKey()));
                    zprinter.R(Funcoes.string_FDNum(row.getValue().get("total"), MainMod.config_ParamGeral.CasaDec));
                    zprinter.NewLine();
                }
            }

            dCursor.close();

            if (bRet) {
                zprinter.NewLine();  // pular linha
                zprinter.SetBold(0);
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine(); // cortar apos 4 linhas
            }

        } catch (Exception e) {
            e.printStackTrace();
            m_lastError = e.getMessage();
        } finally {
            if (dbc.Database().isOpen()) {
                dbc.close();
            }
        }

        return bRet;
    }

}
