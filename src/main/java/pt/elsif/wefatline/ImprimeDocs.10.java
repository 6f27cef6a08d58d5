package pt.elsif.wefatline;
import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

    private BluetoothPrinter zprinter;
    private String mDbImprimeTransf = "DBImpDocs.db3";
    private String m_lastError = "";
    Context m_ctx;
    String m_dataini = "";
    String m_datafim = "";
    boolean m_impsalper = false;

    /**
     * Returns the taxpayer number to print, swapped for the configured destination number only
     * when substitution is on (ImpSubsContrib == 1) and the number equals the configured origin.
     */
    private String GetContribImpDocCliRapid(String pCodContrib){
        String zret = pCodContrib;
        if(MainMod.config_ParamGeral.ImpSubsContrib==1 &&
                MainMod.config_ParamGeral.ImpSubsContrib_Origem.equals(pCodContrib)){
            zret = MainMod.config_ParamGeral.ImpSubsContrib_Destino;
        }
        return zret;
    }



    private Cursor getExtratoCursor(DB_Transf pdb){
        String sSql;
        sSql = "Select * from MovExtracto " +
                " Order by MovExtracto.Data, MovExtracto.DataSys ";
        return pdb.rawQuery_COLLATE(sSql, null);
    }

    private Cursor getExtratoCursor_DadosCli(DB_Transf pdb){
        String sSql;
        sSql = "Select * from DadosCli ";
        return pdb.rawQuery_COLLATE(sSql, null);
    }
    private Cursor getExtratoCursor_ParArm(DB_Transf pdb){
        String sSql;
        sSql = "Select * from ParsArmazens ";
        return pdb.rawQuery_COLLATE(sSql, null);
    }

    /**
     * Prints the customer account statement from the MovExtracto, DadosCli and ParsArmazens
     * tables. Returns true only when MovExtracto has at least one row; with no rows nothing is
     * printed and false is returned.
     */
    private boolean ImprimeExtrato80mm() {
        boolean retimp = false;
        DB_Transf dbimprimir = new DB_Transf(m_ctx, mDbImprimeTransf);
        dbimprimir.open();
        try {
            double saldoAnt;
            double saldoPeriodo;

            Cursor c = getExtratoCursor(dbimprimir);
            Cursor cdc = getExtratoCursor_DadosCli(dbimprimir);
            Cursor carm = getExtratoCursor_ParArm(dbimprimir);
            if(c==null){
                return false;
            }

            retimp = false;
            // The header comes from the first row of DadosCli and ParsArmazens, so those tables
            // are read as single-row tables.
            if (c.moveToFirst()) {
                cdc.moveToFirst();
                carm.moveToFirst();
                retimp = true;

                String cp_cod = FuncoesDB.cs(cdc, "CodPost");
                String cp_desc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cdc,"CodPostDesc"));

                ExtSaldoAnt extsal = new ExtSaldoAnt(dbimprimir);

                this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                this.zprinter.SetBold(2);
                this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                this.zprinter.NewLine();


                this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                this.zprinter.SetBold(0);
                this.zprinter.L(Funcoes.string_TiraAcentos(carm.getString(carm.getColumnIndex("Linha2"))));
                this.zprinter.NewLine();
                this.zprinter.L(Funcoes.string_TiraAcentos(carm.getString(carm.getColumnIndex("Linha3"))));
                this.zprinter.NewLine();
                this.zprinter.L(Funcoes.string_TiraAcentos(carm.getString(carm.getColumnIndex("Linha4"))));
                this.zprinter.NewLine();

                String mtxt = carm.getString(carm.getColumnIndex("Linha5"));
                if (mtxt.trim().length() > 0) {
                    this.zprinter.L(Funcoes.string_TiraAcentos(mtxt));
                    this.zprinter.NewLine();
                }
                mtxt = carm.getString(carm.getColumnIndex("Linha6"));
                if (mtxt.trim().length() > 0) {
                    this.zprinter.L(Funcoes.string_TiraAcentos(mtxt));
                    this.zprinter.NewLine();
                }

                this.zprinter.L("<Chamada para a rede fixa nacional>");
                this.zprinter.NewLine();
                this.zprinter.L("<Chamada para rede móvel nacional>");
                this.zprinter.NewLine();

                this.zprinter.SetBold(0);
                this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
                this.zprinter.NewLine();
                this.zprinter.L(cdc.getString(cdc.getColumnIndex("Deferencia")));
                this.zprinter.NewLine();

                this.zprinter.SetBold(1);
                this.zprinter.L("NOME :");
                this.zprinter.L(cdc.getString(cdc.getColumnIndex("Descricao")), 11);
                this.zprinter.NewLine();
                this.zprinter.SetBold(0);
                this.zprinter.L("Contrib.:");
                this.zprinter.L(GetContribImpDocCliRapid(cdc.getString(cdc.getColumnIndex("Contribuinte"))), 11);
                this.zprinter.NewLine();
                this.zprinter.L("Morada:");
                this.zprinter.L(cdc.getString(cdc.getColumnIndex("Morada")), 11);
                // A postcode of all zeros is treated as unset and its line is left out.
                if (!cp_cod.equals("0000000000")) {
                    this.zprinter.NewLine();
                    this.zprinter.L("C.Post.:");
                    this.zprinter.L(cp_cod + " " + cp_desc, 11);
                }


                this.zprinter.NewLine();
                this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));

                this.zprinter.NewLine();
                this.zprinter.L("Extrato de Conta de Clientes");
                this.zprinter.NewLine();
                this.zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
                this.zprinter.NewLine();
                this.zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
                this.zprinter.NewLine();
                this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
                this.zprinter.NewLine();
                this.zprinter.L("Data");
                this.zprinter.L("Tp.", 12);
                this.zprinter.L("Numero", 16);
                // Valor is right-aligned to end 13 columns before the right edge, which leaves
                // those 13 columns for the Saldo column.
                this.zprinter.R("Valor", this.zprinter.getPrintCols() - 13);
                this.zprinter.R("Saldo");
                this.zprinter.NewLine();
                this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));

                // saldoAnt starts as the balance before the period and then serves as the running
                // balance for every row.
                saldoAnt = extsal.saldoAnt;
                double creddeb = extsal.credAnt;
                creddeb = extsal.debAnt;
                saldoPeriodo = 0;


                this.zprinter.NewLine();
                this.zprinter.SetBold(1);
                this.zprinter.L("Saldo anterior");
                this.zprinter.R(Funcoes.string_FDNum(saldoAnt, MainMod.config_ParamGeral.CasaDec));


                do {
                    this.zprinter.NewLine();
                    this.zprinter.L(Funcoes.string_gData(FuncoesDB.cs(c, "Data")));
                    this.zprinter.L(FuncoesDB.cs(c, "Tipo"), 12);
                    this.zprinter.L(FuncoesDB.cs(c, "Numero"), 16);
                    double ltotVal = c.getDouble(c.getColumnIndex("TotalDoc"));
                    // annulled documents do not count towards the balance
                    double lValSaldo = ltotVal;
                    if (FuncoesDB.cs(c, "Estado").equals("A")) {
                        lValSaldo = 0;
                    }
                    String affectaTipo = c.getString(c.getColumnIndex("Afecta"));
                    int mxsc = 0;

                    if (affectaTipo.endsWith("+")) {
                        mxsc = 1;
                    } else if (affectaTipo.endsWith("-")) {
                        mxsc = -1;
                    } else {
                        mxsc = 0;
                    }
                    // The sign of the balance movement comes from the last character of Afecta.
                    // For example, a "D+" document of 50 adds 50, a "D-" document of 50 adds -50,
                    // and any other ending adds nothing.
                    lValSaldo = lValSaldo * mxsc;

                    // Debits raise the balance and credits lower it. Types starting with "S" leave
                    // both the running and the period balance unchanged. For example, a "C+"
                    // document of 30 lowers the balance by 30.
                    if (affectaTipo.startsWith("D")) {
                        saldoAnt += lValSaldo;
                        saldoPeriodo += lValSaldo;
                    } else if (affectaTipo.startsWith("C")) {
                        saldoAnt -= lValSaldo;
                        saldoPeriodo -= lValSaldo;
                    } else if (affectaTipo.startsWith("S")) {
                    }

                    // sign used to show the document value in the listing
                    mxsc = 0;
                    // The printed value uses its own sign and ignores Estado, so an annulled
                    // document still shows its amount even though it did not move the balance. For
                    // example, a "C+" document of 30 is shown as -30.
                    if (affectaTipo.startsWith("D+")) {
                        mxsc = 1;
                    } else if (affectaTipo.startsWith("C-")) {
                        mxsc = 1;
                    } else if (affectaTipo.startsWith("S+")) {
                        mxsc = 1;
                    } else if (affectaTipo.startsWith("C+")) {
                        mxsc = -1;
                    } else if (affectaTipo.startsWith("D-")) {
                        mxsc = -1;
                    } else if (affectaTipo.startsWith("S-")) {
                        mxsc = -1;
                    }

                    // Rounding on every row keeps the running balance from drifting, so the
                    // printed Saldo column adds up. The period balance is rounded only once, after
                    // the loop.
                    saldoAnt = Funcoes.double_Arredonda(saldoAnt, MainMod.config_ParamGeral.CasaDec);
                    double vTot = ltotVal * mxsc;
                    this.zprinter.R(Funcoes.string_FDNum(vTot, MainMod.config_ParamGeral.CasaDec), this.zprinter.getPrintCols() - 13);
                    this.zprinter.R(Funcoes.string_FDNum(saldoAnt, MainMod.config_ParamGeral.CasaDec));
                } while (c.moveToNext());

                this.zprinter.NewLine();
                this.zprinter.SetBold(1);
                this.zprinter.NewLine();
                this.zprinter.L("Saldo Final");
                this.zprinter.R(Funcoes.string_FDNum(saldoAnt, MainMod.config_ParamGeral.CasaDec));
                saldoPeriodo = Funcoes.double_Arredonda(saldoPeriodo, MainMod.config_ParamGeral.CasaDec);
                // The period balance is printed only when m_impsalper is set.
                if(m_impsalper) {
                    this.zprinter.NewLine();
                    this.zprinter.L("Saldo do Periodo");
                    this.zprinter.R(Funcoes.string_FDNum(saldoPeriodo, MainMod.config_ParamGeral.CasaDec));
                }
            }

            c.close();
            cdc.close();
            carm.close();

            // Blank lines feed the paper past the tear bar, and only after a statement was
            // actually printed.
            if (retimp) {
                this.zprinter.NewLine();
                this.zprinter.SetBold(0);
                this.zprinter.NewLine();
                this.zprinter.NewLine();
                this.zprinter.NewLine();
                this.zprinter.NewLine();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            m_lastError = ex.getMessage();
        } finally {
            // The database is closed here so it is released on both the normal path and the
            // exception path.
            if (dbimprimir.Database().isOpen()) {
                dbimprimir.close();
            }
        }
        return retimp;
    }
}
