package pt.elsif.wefatline;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints reports on the Bluetooth printer from the DBImpDocs.db3 database, using the date, group,
 * family, subfamily, product and sort filters held in the m_ fields, which must be set before
 * printing.
 */
public class ImprimeDocs {
    private BluetoothPrinter zprinter;
    private String mDbImprimeTransf = "DBImpDocs.db3";
    private String m_lastError = "";
    Context m_ctx;
    String m_dataini = "";
    String m_datafim = "";
    String m_grupo = "";
    String m_familia = "";
    String m_subfamilia = "";
    boolean m_sodocsutil=false;
    String m_ordenacao="";
    String m_produto="";

    CPrestacaoContas m_cpc;
    int m_portes;
    int m_servicos;

    // imprimir diario de movimentos
    private boolean ImprimeDiario58mm() {
        Cursor curs;
        CTotalizador totalizador;
        boolean tem;
        boolean result=false;
        DB_Transf dbtransf = new DB_Transf(m_ctx, mDbImprimeTransf);
        dbtransf.open();

        try {
            totalizador = new CTotalizador();
            curs = getDiarioCursor(dbtransf);
            // A null cursor prints nothing and returns false.
            if (curs == null) return result;
            tem = curs.moveToFirst();
            // Returns true only when the period has at least one row. An empty period prints
            // nothing, not even the header.
            result = tem;
            if (tem) {
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                zprinter.SetBold(2);
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                zprinter.SetBold(0);
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.L("Diario de Movimentos ");
                zprinter.NewLine();
                zprinter.SetBold(0);
                zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
                zprinter.NewLine();
                zprinter.L("Emissao a: [" + Funcoes.string_getCurrentDateTime() + "]");
                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                zprinter.NewLine();
                zprinter.L("Data");
                // These column offsets must match the ones used for the data rows below, or the
                // values will not sit under their headings.
                zprinter.L("Tipo", 10);
                zprinter.L("Numero", 14);
                zprinter.R("Total");
                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                do {
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_gDataAno2(FuncoesDB.cs(curs, "Data")));
                    zprinter.L(FuncoesDB.cs(curs, "Tipo"), 10);
                    zprinter.L(FuncoesDB.cs(curs, "Numero"), 14);

                    double tot = curs.getDouble(curs.getColumnIndex("TotalDoc"));
                    if (FuncoesDB.cs(curs, "Estado").equals("A"))
                        tot = 0; // Se o documento estiver anulado forçamos o valor a ZERO
                    zprinter.R(Funcoes.string_FDNum(tot, MainMod.config_ParamGeral.CasaDec));
                    // Groups the rows by Tipo. Each key gets a description of the form "TOTAL de
                    // (Tipo) TipoDesc" and is printed once in the summary below.
                    totalizador.setValue(curs.getString(curs.getColumnIndex("Tipo")), "TOTAL de (" + curs.getString(curs.getColumnIndex("Tipo")) + ") " + curs.getString(curs.getColumnIndex("TipoDesc")), curs.getDouble(curs.getColumnIndex("TotalDoc")), "total");
                }
                while (curs.moveToNext());

                zprinter.NewLine();
                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                zprinter.SetBold(1);
                zprinter.NewLine();

                // Prints one description line and one right-aligned total line per type, in the
                // order the totalizador map returns them.
                for (Map.Entry<String, Map<String, Double>> entry : totalizador.values().entrySet()) {
                    zprinter.L(totalizador.getDesc(entry.getKey()));
                    zprinter.NewLine();
                    zprinter.R(Funcoes.string_FDNum(entry.getValue().get("total"), MainMod.config_ParamGeral.CasaDec));
                    zprinter.NewLine();
                }
            }
            curs.close();
            // The paper feed at the end only happens when a report was printed.
            if (tem) {
                zprinter.NewLine();
                zprinter.SetBold(0);
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
            m_lastError = e.getMessage();
        }
        finally {
            // Runs on every path, including the early return on a null cursor and after a
            // swallowed exception, so the database is closed once per call.
            if(dbtransf.Database().isOpen()) dbtransf.close();
        }
        return result;
    }


    // cursor da lista de existencias filtradas
    private Cursor getExistenciasCursorSQL(DB_Empresa dbempresa) {
        // Each filter adds its value to al in the same order as its ? in the SQL. Reordering these
        // blocks without moving the add() calls would bind values to the wrong columns.
        ArrayList<String> al = new ArrayList<>();
        String sql = " Select ProdutosExistencias.*, Produtos.Descricao, Produtos.Referencia as pref, Produtos.Lote as Lot " +
                " from ProdutosExistencias Inner Join Produtos on Produtos.Codigo=ProdutosExistencias.Codigo";

        // A filter that is empty or only blanks is skipped. When it is not skipped, the untrimmed
        // value is bound.
        if (m_produto.trim().length() > 0) {
            al.add(m_produto);
            sql += " and ProdutosExistencias.Codigo=? ";
        }

        if (m_grupo.trim().length() > 0) {
            al.add(m_grupo);
            sql += " and Produtos.Grupo=? ";
        }
        if (m_familia.trim().length() > 0) {
            al.add(m_familia);
            sql += " and Produtos.Familia=? ";
        }

        if (m_subfamilia.trim().length() > 0) {
            al.add(m_subfamilia);
            sql += " and Produtos.SubFamilia=? ";
        }
        // When the flag is 0, products with Portes set are left out. A null Portes counts as '0'
        // and is kept.
        if (m_portes == 0) {
            sql += " and ifnull(Produtos.Portes,'0')='0' ";
        }
        if (m_servicos == 0) {
            sql += " and ifnull(Produtos.Servico,'0')='0' ";
        }

        // Only stock rows with NumRegisto above zero are listed.
        sql += " Where ProdutosExistencias.NumRegisto>0 ";

        // m_ordenacao is placed into the SQL as it stands. It must hold a valid ORDER BY
        // expression, and an empty value leaves "Order by" with nothing after it.
        sql = sql + " Order by " + m_ordenacao;
        return dbempresa.rawQuery_COLLATE(sql, Funcoes.stringarray_ArrayList2Array(al));

    }

    // imprime prestacao de contas
    private boolean ImprimePrestacaoContas80mm() {
        // Always returns true. Only an exception stops the printout.
        boolean result=true;
        Cursor curs;
        DB_Transf dbtransf = new DB_Transf(m_ctx, mDbImprimeTransf);
        dbtransf.open();
        curs = getExtratoCursor_ParArm(dbtransf);

        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
        zprinter.SetBold(2);
        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
        curs.close();
        dbtransf.close();

        zprinter.NewLine();
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
        zprinter.SetBold(0);
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.SetBold(1);
        zprinter.L("Prestacao de Contas ");
        zprinter.NewLine();
        zprinter.SetBold(0);
        zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));

        String entidade = "";
        if (m_grupo.trim().length() > 0) {
            CTabDefault ctabdefault = new CTabDefault();
            if (ctabdefault._LoadDB(m_ctx, "TabGrupoCli", m_grupo, mDbImprimeTransf)) {
                entidade = ctabdefault.Codigo + " " + ctabdefault.Descricao;
            } else entidade = "";
        } else entidade = "Todos os Grupos";
        zprinter.NewLine();
        zprinter.L("Grupo :");
        zprinter.L(Funcoes.string_TiraAcentos(entidade), 15);

        entidade = "";
        // A family code not found in TabFamCli leaves the name empty. The subfamily block below
        // does the same with TabSubFamCli.
        if (m_familia.trim().length() > 0) {
            CTabDefault ctabdefault = new CTabDefault();
            if (ctabdefault._LoadDB(m_ctx, "TabFamCli", m_familia, mDbImprimeTransf)) {
                entidade = ctabdefault.Codigo + " " + ctabdefault.Descricao;
            }
        } else entidade = "Todas as Familias";
        zprinter.NewLine();
        zprinter.L("Familia:");
        zprinter.L(Funcoes.string_TiraAcentos(entidade), 15);

        entidade = "";
        if (m_subfamilia.trim().length() > 0) {
            CTabDefault ctabdefault = new CTabDefault();
            if (ctabdefault._LoadDB(m_ctx, "TabSubFamCli", m_subfamilia, mDbImprimeTransf)) {
                entidade = ctabdefault.Codigo + " " + ctabdefault.Descricao;
            }
        } else entidade = "Todas as Subfamilias";
        zprinter.NewLine();
        zprinter.L("Subfamilia:");
        zprinter.L(Funcoes.string_TiraAcentos(entidade), 15);
        zprinter.NewLine();


        zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
        zprinter.NewLine();

        // Shows the current user's name only when the report is limited to that user's documents.
        if (m_sodocsutil) {
            zprinter.L("Utilizador [" + MainMod.config_Utilizador_Descricao + "]");
        } else {
            zprinter.L("Utilizador [Todos]");
        }
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        zprinter.NewLine();
        zprinter.SetBold(0);
        zprinter.L("TIPOS");
        // Offsets are computed from getPrintCols so the layout follows the paper width. With 48
        // columns this header is placed at 48-14 = 34, and each data row below uses the same
        // offset.
        zprinter.R("Docs. Emi.", zprinter.getPrintCols() - 14);
        zprinter.R("VALOR");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        // All figures come from m_cpc, which must already be filled. This method only prints them.
        for (CPrestacaoContas.CTotTiposMov ttm : m_cpc.TotaisTipoMov) {
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(ttm.TipoMov + " " + ttm.TipoMovDesc), 0, zprinter.getPrintCols() - 15);
            zprinter.R(String.valueOf(ttm.Contagem), zprinter.getPrintCols() - 14);
            zprinter.R(Funcoes.string_FDNum(ttm.TotalMov, MainMod.config_ParamGeral.CasaDec));

        }
        zprinter.NewLine();

        zprinter.NewLine();

        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        zprinter.NewLine();
        zprinter.L("CONTAGENS DE CLIENTES");
        zprinter.R("TOTAL");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        for (CPrestacaoContas.CCountClientes cc : m_cpc.TotaisClientes) {
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(cc.ItemDesc));
            // Counts are printed with 0 decimals.
            zprinter.R(Funcoes.string_FDNum(cc.Count, 0));

        }
        zprinter.NewLine();
        zprinter.NewLine();

        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        zprinter.NewLine();
        zprinter.L("RESUMO DE IVA VENDAS");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("T.IVA");
        // With 48 columns the offsets are 10, 22 and 36. The rows and the TOTAIS line must keep
        // the same offsets.
        zprinter.R("TX", zprinter.getPrintCols() - 38);
        zprinter.R("DESCONTO", zprinter.getPrintCols() - 26);
        zprinter.R("INCIDENC.", zprinter.getPrintCols() - 12);
        zprinter.R("MONTANTE");

        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        // totiva adds up Incidencia, not the tax amount. For example, two rates with incidence 100
        // and 50 give 150.
        double totdesc = 0, totiva = 0, totger = 0;

        for (Map.Entry<String, CPrestacaoContas.CResIva> ri : m_cpc.TotaisIva.entrySet()) {

            zprinter.NewLine();
            zprinter.L("(" + ri.getValue().Codigo + ") ");
            // The rate always uses 2 decimals, while money amounts use CasaDec.
            zprinter.R(Funcoes.string_FDNum(ri.getValue().Taxa, 2), zprinter.getPrintCols() - 38);
            zprinter.R(Funcoes.string_FDNum(ri.getValue().Desconto, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 26);
            zprinter.R(Funcoes.string_FDNum(ri.getValue().Incidencia, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 12);
            zprinter.R(Funcoes.string_FDNum(ri.getValue().Valor, MainMod.config_ParamGeral.CasaDec));

            totiva += ri.getValue().Incidencia;
            totger += ri.getValue().Valor;
            totdesc += ri.getValue().Desconto;
        }
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.SetBold(1);
        zprinter.L("TOTAIS");
        zprinter.R(Funcoes.string_FDNum(totdesc, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 26);
        zprinter.R(Funcoes.string_FDNum(totiva, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 12);
        zprinter.R(Funcoes.string_FDNum(totger, MainMod.config_ParamGeral.CasaDec));

        zprinter.NewLine();
        zprinter.SetBold(0);


        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("FORMAS PAGAMENTO");
        zprinter.R("PAGAMENTO", zprinter.getPrintCols() - 12);
        zprinter.R("RECEBIMENTO");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        for (Map.Entry<String, CPrestacaoContas.CResPagaComo> pc : m_cpc.TotaisPagaComo.entrySet()) {

            zprinter.NewLine();
            zprinter.L("(" + pc.getValue().Codigo + ") " + pc.getValue().Descricao);
            zprinter.R(Funcoes.string_FDNum(pc.getValue().Pag, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 12);
            zprinter.R(Funcoes.string_FDNum(pc.getValue().Rec, MainMod.config_ParamGeral.CasaDec));


        }
        zprinter.NewLine();
        zprinter.NewLine();

        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("PRODUTOS VENDIDOS");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));


        zprinter.NewLine();
        zprinter.L("PRODUTO/TIPO");
        zprinter.R("ILIQ.", zprinter.getPrintCols() - 30);
        zprinter.R("DESC.", zprinter.getPrintCols() - 20);
        zprinter.R("IVA", zprinter.getPrintCols() - 10);
        zprinter.R("TOTAL");


        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        for (Map.Entry<String, CPrestacaoContas.CResProd> rpd : m_cpc.TotaisProd.entrySet()) {
            zprinter.NewLine();
            zprinter.L("(" + rpd.getValue().Codigo + ") " + rpd.getValue().Descricao);

            // Each product line is followed by one line per movement type, indented by its code.
            for (Map.Entry<String, CPrestacaoContas.CResProdTipoMov> rptm : rpd.getValue().TiposMov.entrySet()) {
                zprinter.NewLine();
                zprinter.L("(" + rptm.getValue().Codigo + ")");
                zprinter.R(Funcoes.string_FDNum(rptm.getValue().ValorIliq, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 30);
                zprinter.R(Funcoes.string_FDNum(rptm.getValue().TotalDesc, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 20);
                zprinter.R(Funcoes.string_FDNum(rptm.getValue().ValIva, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 10);
                zprinter.R(Funcoes.string_FDNum(rptm.getValue().Tot, MainMod.config_ParamGeral.CasaDec));

            }

            zprinter.NewLine();

        }

        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();

        return result;

    }
}
