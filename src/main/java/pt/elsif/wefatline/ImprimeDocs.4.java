package pt.elsif.wefatline;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

import static pt.elsif.wefatline.FuncoesDB.cd;
import static pt.elsif.wefatline.FuncoesDB.ci;
import static pt.elsif.wefatline.FuncoesDB.cs;

/**
 * Prints a stored invoice on a 58 mm Bluetooth printer. It reads from the DB_Transf database
 * DBImpDocs.db3. m_tipo, m_numero and m_ano identify the document in the cash-regime IVA query,
 * and m_via picks the copy label.
 */
public class ImprimeDocs {
    private String m_ano;
    private String m_numero;
    private String m_tipo;
    private int m_via;
    private BluetoothPrinter zprinter;

    Context m_ctx;

    private String mDbImprimeTransf = "DBImpDocs.db3";

    private String m_lastError = "";


    /**
     * Builds the receipt from three sources: the header lines in ConfigArmazens, one ImpFaturacao
     * row per product line, and the payment rows in MovCaixa. Document-level fields are taken from
     * the first ImpFaturacao row, so they must be repeated on every row.
     */
    private boolean ImprimeFatura58mm() {
        DB_Transf db;
        Cursor c,cc,c0;
        int i;

        try {
            db = new DB_Transf(m_ctx, mDbImprimeTransf);
            db.open();
            try {


                String Linha1 = "";
                String Linha2 = "";
                String Linha3 = "";
                String Linha4 = "";
                String Linha5 = "";
                String Linha6 = "";
                String Linha7 = "";

                c0 = db.rawQuery_COLLATE("Select * from ConfigArmazens",null);
                if (c0.moveToNext()) {
                    Linha1 = c0.getString(c0.getColumnIndex("Linha1"));
                    Linha2 = c0.getString(c0.getColumnIndex("Linha2"));
                    Linha3 = c0.getString(c0.getColumnIndex("Linha3"));
                    Linha4 = c0.getString(c0.getColumnIndex("Linha4"));
                    Linha5 = c0.getString(c0.getColumnIndex("Linha5"));
                    Linha6 = c0.getString(c0.getColumnIndex("Linha6"));
                    Linha7 = c0.getString(c0.getColumnIndex("Linha7"));
                }
                c0.close();

                double dSaldoCli = 0;
                boolean bImpSaldoCli = false;
                // The client balance is printed only when the flag is exactly 1. Only the first
                // SaldoCli row is read, and an empty table prints 0.
                if (MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1) {
                    bImpSaldoCli = true;
                    c0 = db.rawQuery_COLLATE("Select SaldoCli from SaldoCli ",null);
                    if (c0.moveToNext())
                        dSaldoCli = c0.getDouble(0);

                    c0.close();
                }

                // A DecimaisImpTaloes of 0 means "use the general settings". For example, 3 gives
                // 3 decimals for both prices and values, while 0 with CasaDecPreco 4 and CasaDec 2
                // gives prices with 4 decimals and values with 2.
                int nDecPrecoTal = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
                int nDecVal = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
                if (MainMod.config_UtilConfGeral.DecimaisImpTaloes==0) {
                    nDecPrecoTal = MainMod.config_ParamGeral.CasaDecPreco;
                    nDecVal = MainMod.config_ParamGeral.CasaDec;
                }


                // Ordering by NumRegisto prints the product lines in the order they were
                // registered.
                c = db.rawQuery_COLLATE("Select * from ImpFaturacao Order by NumRegisto",null);

                String Expedicao = "";
                String TipoMovClassifica = "";
                String TipoDesc = "";
                String Afecta = "";

                String PagaComoDesc = "";
                String QRCode = "";
                boolean DocConferencia = false;
                String Contribuinte = "";

                String Codigo = "";
                String Morada = "";
                String CodPostal = "";
                String CodPostalAux = "";
                String Descricao = "";
                String Deferencia = "";
                String Data = "";

                String Carga_Morada = "";
                String Carga_CodPostal = "";
                String Carga_Localidade = "";
                String Descarga_Morada = "";
                String Descarga_CodPostal = "";
                String Descarga_Localidade = "";
                String Data_Inicio = "";
                String Hora_Inicio = "";
                String Data_Fim = "";
                String Hora_Fim = "";
                String Matricula = "";

                String Observa = "";

                String NotaCertificacao = "";

                double Valor = 0;
                double Desconto = 0;
                double Iva = 0;
                double TotalDoc = 0;
                double Entregou = 0;

                double dValorMB = 0;
                String sReferenciaMB = "";
                String sEntidadeMB = "";
                String sValidadeMB = "";

                double dValorIRS = 0;
                double DescFinanceiro = 0;

                double OutrosImpTotSIva = 0;

                String AfectaCaixa = "";

                String ATCUD = "";

                String GuiaRef;

                boolean IvaCaixa = false;

                String DocNaoFatura = "";

                boolean AutoFatura = false;
                String Atribuicoes = "";
                String ATDocCodeID = "";


                // There is one slot per TabIva1..TabIva6 column group. The loop below indexes i -
                // 1, so exactly six entries must exist before it runs. A slot whose Codigo stays
                // empty is left out of the IVA summary.
                ArrayList<DocIva> LIva = new ArrayList<>();

                LIva.add(new DocIva());
                LIva.add(new DocIva());
                LIva.add(new DocIva());
                LIva.add(new DocIva());
                LIva.add(new DocIva());
                LIva.add(new DocIva());

                String strVia = "";

                // A value outside 0 to 4 leaves strVia empty, which prints a blank right-aligned
                // line. A value of 4 or more also triggers the circulation-copy notice further
                // down.
                switch(m_via) {
                    case 0:strVia = "Segunda Via"; break;
                    case 1:strVia = "Original"; break;
                    case 2:strVia = "Duplicado"; break;
                    case 3:strVia = "Triplicado"; break;
                    case 4:strVia = "Quadruplicado"; break;
                }

                if (c!=null) {

                    if (c.moveToFirst()) {

                        AutoFatura = (ci(c, "AutoFacturacao") == 1);
                        Atribuicoes = cs(c, "Atribuicoes");
                        ATDocCodeID = cs(c, "ATDoccodeID");
                        // A trimmed ID longer than 20 characters is discarded, so no "Id. AT" line
                        // is printed for it.
                        if (ATDocCodeID.trim().length() > 20)
                            ATDocCodeID = "";


                        Expedicao = cs(c, "ExpedicaoDesc");
                        TipoMovClassifica = cs(c, "TipoMovClassifica");

                        for (i = 1; i <= 6; i++) {

                            LIva.get(i - 1).Codigo = cs(c, "TabIva" + String.valueOf(i));
                            LIva.get(i - 1).Desconto = cd(c, "Desconto" + String.valueOf(i));
                            LIva.get(i - 1).Incidencia = cd(c, "Valor" + String.valueOf(i));
                            LIva.get(i - 1).Taxa = cd(c, "TaxIva" + String.valueOf(i));
                            LIva.get(i - 1).ValIva = cd(c, "ValIva" + String.valueOf(i));
                            LIva.get(i - 1).MotivoIse = cs(c, "TabIva"+ String.valueOf(i) + "MotivoIse");

                        }

                        TipoDesc = Funcoes.string_TiraAcentos(cs(c, "TipoDesc"));
                        Afecta = cs(c, "Afecta");
                        Carga_Morada = cs(c, "Carga_Morada");
                        PagaComoDesc = Funcoes.string_TiraAcentos(cs(c, "PagaComoDesc"));
                        Carga_Localidade = cs(c, "Carga_Localidade");
                        QRCode = cs(c, "QRCode");

                        DocConferencia = (ci(c,"DocConferencia")!=0);
                        DocNaoFatura = cs(c, "DocNaoFatura");

                        Deferencia = Funcoes.string_TiraAcentos(cs(c, "Deferencia"));
                        sReferenciaMB = cs(c, "ReferenciaMB");
                        sEntidadeMB = cs(c, "EntidadeMB");
                        dValorMB = cd(c, "ValorMB");
                        sValidadeMB = cs(c, "ValidadeMB");

                        Valor = cd(c, "Valor");


                        Desconto = cd(c, "Desconto");
                        Iva = cd(c, "Iva");
                        Contribuinte = cs(c, "Contribuinte");

                        OutrosImpTotSIva = cd(c, "OutImpTotSIva");
                        TotalDoc = cd(c, "TotalDoc");
                        Entregou = cd(c, "Entregou");
                        Matricula = cs(c, "Matricula");

                        dValorIRS = cd(c, "ValorIRS");
                        DescFinanceiro = cd(c, "DescontoFinanceiro");

                        Codigo = cs(c, "Codigo");
                        Descricao = Funcoes.string_TiraAcentos(cs(c, "Descricao"));
                        Morada = Funcoes.string_TiraAcentos(cs(c, "Morada"));
                        CodPostal = cs(c, "CodPostal");
                        CodPostalAux = Funcoes.string_TiraAcentos(cs(c, "CodPostalDesc"));
                        Data = cs(c, "Data");

                        NotaCertificacao = cs(c,"NotaCertificacao");

                        IvaCaixa = (ci(c, "IvaCaixa") == 1);

                        Carga_CodPostal = cs(c, "Carga_CodPostal");
                        Data_Inicio = cs(c, "Data_Inicio");
                        Hora_Inicio = cs(c, "Hora_Inicio");
                        Descarga_Morada = cs(c, "Descarga_Morada");
                        Descarga_CodPostal = cs(c, "Descarga_CodPostal");
                        Descarga_Localidade = cs(c, "Descarga_Localidade");
                        Data_Fim = cs(c, "Data_Fim");
                        Hora_Fim = cs(c, "Hora_Fim");
                        Observa = cs(c, "Observa");
                        AfectaCaixa = cs(c, "AfectaCaixa");
                        ATCUD = cs(c, "ATCUD");
                        // The prefix is added only to a non-empty value. The result is passed as
                        // the caption of the QR code, so it stays empty when there is no ATCUD.
                        if (ATCUD.trim().length() > 0)
                            ATCUD = "ATCUD:" + ATCUD;

                        //Cabecalho
                        zprinter.PFont(zprinter.ZFONT_Warwick_P4, 1);
                        zprinter.SetBold(2);
                        zprinter.L(Funcoes.string_TiraAcentos(Linha1), 0, zprinter.getPrintCols());
                        zprinter.NewLine();

                        zprinter.PFont(zprinter.ZFONT_Warwick_P4, 0);

                        zprinter.SetBold(0);
                        zprinter.L(Funcoes.string_TiraAcentos(Linha2));
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_TiraAcentos(Linha3));
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_TiraAcentos(Linha4));
                        zprinter.NewLine();

                        if (Linha5.trim().length() > 0) {
                            zprinter.L(Funcoes.string_TiraAcentos(Linha5));
                            zprinter.NewLine();
                        }
                        if (Linha6.trim().length() > 0) {
                            zprinter.L(Funcoes.string_TiraAcentos(Linha6));
                            zprinter.NewLine();
                        }
                        if (Linha7.trim().length() > 0) {
                            zprinter.L(Funcoes.string_TiraAcentos(Linha7));
                            zprinter.NewLine();
                        }

                        zprinter.SetBold(1);
                        zprinter.R(strVia);
                        zprinter.NewLine();
                        zprinter.SetBold(0);

                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        zprinter.NewLine();

                        zprinter.L(Deferencia);

                        // The code line is printed only for codes of at most 10 characters. Values
                        // on these label lines start at column 11.
                        if (Codigo.length() <= 10) {
                            zprinter.NewLine();
                            zprinter.SetBold(1);
                            zprinter.L("Código :");
                            zprinter.L(Codigo, 11);
                        }

                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L("NOME :");
                        zprinter.L(Descricao, 11);
                        zprinter.NewLine();
                        zprinter.SetBold(0);

                        zprinter.L("Contrib.:");
                        zprinter.L(GetContribImpDocCliRapid(Contribuinte), 11);

                        zprinter.NewLine();

                        zprinter.L("Morada:");
                        zprinter.L(Morada, 11);

                        // A postal code of all zeros is treated as absent, and the line is
                        // omitted.
                        if (!CodPostal.equals("0000000000")) {
                            zprinter.NewLine();
                            zprinter.L("C.Post.:");
                            zprinter.L(CodPostal + " " + CodPostalAux, 11);
                        }

                        if (bImpSaldoCli) {
                            zprinter.NewLine();
                            zprinter.L("Sld. Cli. (a Dt.):");
                            zprinter.R(Funcoes.string_FDNum(dSaldoCli, nDecVal));

                        }

                        zprinter.NewLine();

                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        zprinter.NewLine();
                        // This is read again from the cursor without passing through the TipoDesc
                        // variable, so the text is the same as TipoDesc.
                        zprinter.L(Funcoes.string_TiraAcentos(cs(c, "TipoDesc")));
                        zprinter.NewLine();
                        zprinter.L(cs(c, "NumDocAT"));

                        if (MainMod.config_UtilConfGeral.ImpVendedorTalao == 1) {
                            zprinter.NewLine();
                            String VendedorDesc = Funcoes.string_TiraAcentos(cs(c, "VendedorDesc"));
                            // The vendor name is cut to 25 characters, so "Vend.:" plus the name
                            // fits on a single line.
                            if (VendedorDesc.length() > 25)
                                VendedorDesc = VendedorDesc.substring(0, 25);

                            zprinter.L("Vend.:" + VendedorDesc);
                        }

                        zprinter.NewLine();
                        zprinter.L("Util.:" + c.getString(c.getColumnIndex("Login")));
                        zprinter.NewLine();
                        zprinter.L("Data: " + cs(c, "Data"));


                        int i_ImpTextoSimultaneo = MainMod.config_UtilConfGeral.ImpTexto_Simultaneo.trim().length();
                        // The shared text prints only for Afecta "S+" or "NA" combined with
                        // classification VD, FR or FS.
                        if (i_ImpTextoSimultaneo>0) {
                            if ( (Afecta.equals("S+") || Afecta.equals("NA")) &&
                                    (TipoMovClassifica.equals("VD") || TipoMovClassifica.equals("FR") || TipoMovClassifica.equals("FS"))
                                ) {
                                zprinter.NewLine();
                                zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_UtilConfGeral.ImpTexto_Simultaneo), 0, zprinter.getPrintCols());
                            }

                        }

                        // contains() does a substring search on this semicolon-joined list, so any
                        // listed two-letter code matches. An empty classification matches as well,
                        // because every string contains the empty string.
                        String TalaoCopia = "CM;FC;CC;FO;NE;OU;OR;PF;DC";
                        if (TalaoCopia.contains(c.getString(c.getColumnIndex("TipoMovClassifica")))) {
                            zprinter.NewLine();
                            zprinter.L("Emitido em: " + c.getString(c.getColumnIndex("DataSys")));
                        } else {
                            // Types not in the list get the circulation notice only from the
                            // fourth copy (m_via >= 4) upward.
                            if (m_via >= 4) {
                                zprinter.L("Cópia de Documento não válida para os fins");
                                zprinter.NewLine();
                                zprinter.L("previstos no Regime de Bens em Circulação");
                                zprinter.NewLine();
                            }
                        }

                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
                        zprinter.NewLine();


                        // Column layout: the description takes up to width - 18, the line total is
                        // right-aligned to end at width - 5, and the bracketed tax code fills the
                        // last columns.
                        zprinter.L("Produto");
                        zprinter.R("Total", zprinter.getPrintCols() - 5);
                        zprinter.R("IVA");
                        zprinter.NewLine();

                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                        // This value is overwritten at the start of every loop pass, so each
                        // product line shows its own reference.
                        GuiaRef = cs(c, "GuiaRef").trim();

                        // moveToFirst already positioned the cursor, so a do-while is needed to
                        // print the first row before advancing.
                        do {

                            zprinter.NewLine();
                            GuiaRef = cs(c, "GuiaRef").trim();


                            String Unidade = Funcoes.string_TiraAcentos(cs(c, "Unidade"));
                            // The unit is cut to 4 characters to fit its slot on the quantity
                            // line.
                            if (Unidade.length() > 4) {
                                Unidade = Unidade.substring(0, 4);
                            }


                            zprinter.L(Funcoes.string_TiraAcentos(cs(c, "ProdutoDesc")), 0, zprinter.getPrintCols() - 18);


                            // The line total includes discount and IVA: ValorIliq - TotDescPro +
                            // ValorIvaPro. For example, 10.00 - 1.00 + 2.07 prints 11.07.
                            zprinter.R(Funcoes.string_FDNum(cd(c, "ValorIliq") - cd(c, "TotDescPro") + cd(c, "ValorIvaPro"), nDecVal), zprinter.getPrintCols() - 5);
                            zprinter.R("[" + cs(c, "IvaTabela") + "]");

                            // The quantity-times-price line is shown only when the quantity is not
                            // exactly 1, which includes fractional and negative quantities.
                            if (cd(c, "QuantNormal") != 1) {
                                zprinter.NewLine();
                                zprinter.R(Funcoes.string_FDNum(cd(c, "QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim(), 10);
                                zprinter.L(Unidade, 12, 3);
                                zprinter.L("X", 16);
                                zprinter.R(Funcoes.string_FDNum(cd(c, "PrecoAplicado"), nDecPrecoTal), zprinter.getPrintCols() - 5);
                            }

                            String Lote = cs(c, "Lote").trim();
                            // The batch and expiry lines appear only when the batch is non-empty
                            // after trimming.
                            if (!Lote.equals("")) {
                                zprinter.NewLine();
                                Lote = "(Lote: " + cs(c, "Lote").trim() + ")";
                                zprinter.L(" " + Funcoes.string_TiraAcentos(Lote), 0, zprinter.getPrintCols());

                                zprinter.NewLine();
                                Lote = "(Validade: " + cs(c, "DataValidade").trim() + ")";
                                zprinter.L(" " + Funcoes.string_TiraAcentos(Lote), 0, zprinter.getPrintCols());
                            }



                            // This is skipped when the three percentages sum to zero. Non-zero
                            // percentages are joined with "+". For example, DescontoPer1 10 and
                            // DescontoPer3 5 print two values with a "+" between them, and the
                            // zero DescontoPer2 is left out.
                            if (c.getDouble(c.getColumnIndex("DescontoPer1")) +
                                    c.getDouble(c.getColumnIndex("DescontoPer2")) +
                                    c.getDouble(c.getColumnIndex("DescontoPer3")) != 0) {
                                String sDescPer = "";
                                if (c.getDouble(c.getColumnIndex("DescontoPer1")) != 0) {
                                    sDescPer = Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("DescontoPer1")), 2);
                                }
                                if (c.getDouble(c.getColumnIndex("DescontoPer2")) != 0) {
                                    // A "+" is added only after a value already printed, so it
                                    // never leads the list.
                                    if (sDescPer.trim().length() > 0)
                                        sDescPer = sDescPer + "+";

                                    sDescPer = sDescPer + Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("DescontoPer2")), 2);
                                }
                                if (c.getDouble(c.getColumnIndex("DescontoPer3")) != 0) {
                                    if (sDescPer.trim().length() > 0)
                                        sDescPer = sDescPer + "+";

                                    sDescPer = sDescPer + Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("DescontoPer3")), 2);
                                }

                                zprinter.NewLine();
                                sDescPer ="Desc. % " + sDescPer;
                                zprinter.L(sDescPer,5);

                            }

                            if (cs(c, "OutrosImpLinha").trim().length()>0) {
                                zprinter.NewLine();
                                zprinter.LMultiLine(Funcoes.string_TiraAcentos(cs(c,"OutrosImpLinha")),false);
                            }


                            if (cs(c, "ObsLinha").trim().length()>0) {
                                zprinter.NewLine();
                                zprinter.LMultiLine(Funcoes.string_TiraAcentos(cs(c,"ObsLinha")),false);
                            }

                            // The guide reference is printed only when the current row carries
                            // one.
                            if (GuiaRef.length() > 0) {
                                zprinter.NewLine();
                                zprinter.L(" -Ref. a " + Funcoes.string_TiraAcentos(GuiaRef), 0);
                            }

                        } while (c.moveToNext());


                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                        zprinter.NewLine();
                        zprinter.L("IVA");

                        // The summary columns are right-aligned to end at width - 21 (rate), width
                        // - 9 (incidence) and the right edge (amount).
                        zprinter.R("Taxa", zprinter.getPrintCols() - 21);
                        zprinter.R("Incidencia", zprinter.getPrintCols() - 9);
                        zprinter.R("Valor", zprinter.getPrintCols());

                        for (DocIva dociva : LIva) {

                            if (dociva.Codigo.trim().length() > 0) {

                                zprinter.NewLine();
                                zprinter.L("[" + dociva.Codigo + "]");
                                zprinter.R(Funcoes.string_FDNum(dociva.Taxa, 2) + "%", zprinter.getPrintCols() - 21);
                                // Incidence is printed net of its discount. For example,
                                // Incidencia 100 and Desconto 10 print 90.
                                zprinter.R(Funcoes.string_FDNum(dociva.Incidencia - dociva.Desconto, nDecVal), zprinter.getPrintCols() - 9);
                                zprinter.R(Funcoes.string_FDNum(dociva.ValIva, nDecVal));

                                // The exemption reason is printed only for a zero rate that has a
                                // reason text.
                                if (dociva.Taxa == 0) {
                                    if (dociva.MotivoIse.trim().length() > 0) {
                                        zprinter.NewLine();
                                        zprinter.L(" -" + dociva.MotivoIse);
                                    }
                                }

                            }

                        }

                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                        if (Observa.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.LMultiLine(Funcoes.string_TiraAcentos(Observa),false);
                            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        }

                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L("Total Iliquido");
                        zprinter.R(Funcoes.string_FDNum(Valor, nDecVal));

                        zprinter.NewLine();
                        zprinter.L("Total Desconto");
                        zprinter.R(Funcoes.string_FDNum(Desconto, nDecVal));

                        zprinter.NewLine();
                        zprinter.L("Total Iva");
                        zprinter.R(Funcoes.string_FDNum(Iva, nDecVal));

                        // Other taxes, withholding and financial discount lines appear only when
                        // their value is non-zero.
                        if (OutrosImpTotSIva != 0) {
                            zprinter.NewLine();
                            zprinter.L("Total Out. Imp. (n/ suj. IVA)");
                            zprinter.R(Funcoes.string_FDNum(OutrosImpTotSIva, nDecVal));
                        }

                        if (dValorIRS != 0 ) {
                            zprinter.NewLine();
                            zprinter.L("Reten. Fonte");
                            zprinter.R(Funcoes.string_FDNum(dValorIRS, nDecVal));
                        }


                        if (DescFinanceiro != 0 ) {
                            zprinter.NewLine();
                            zprinter.L("Desconto Financeiro");
                            zprinter.R(Funcoes.string_FDNum(DescFinanceiro, nDecVal));
                        }


                        zprinter.NewLine();
                        // The grand total uses the larger font. The font is reset right after, so
                        // later lines print at normal size.
                        zprinter.PFont(zprinter.ZFONT_Warwick_P4, 1);

                        zprinter.L("TOTAL GERAL");
                        zprinter.R(Funcoes.string_FDNum(TotalDoc, nDecVal));
                        zprinter.NewLine();

                        zprinter.PFont(zprinter.ZFONT_Warwick_P4, 0);

                        // An AfectaCaixa of "NA" suppresses the whole payment block.
                        if (!AfectaCaixa.equals("NA")) {
                            //Pagamentos
                            cc = db.rawQuery_COLLATE("Select * from MovCaixa",null);
                            if (cc!=null) {
                                // Each MovCaixa row prints as one payment line. When the table has
                                // no rows, a single line built from PagaComoDesc and Entregou is
                                // printed instead, but only for an Afecta starting with "S" or
                                // equal to "NA".
                                if (cc.moveToFirst()) {
                                    zprinter.NewLine();
                                    zprinter.L("Pagamento:");

                                    do {
                                        zprinter.L(cs(cc,"Descricao"), 15);
                                        zprinter.R(Funcoes.string_FDNum(cd(cc,"ValorTotal"), nDecVal));

                                        zprinter.NewLine();

                                    } while (cc.moveToNext());

                                    // Change is shown only when the amount handed over exceeds the
                                    // total. For example, 20.00 - 17.35 prints 2.65.
                                    if (Entregou > TotalDoc) {
                                        zprinter.L("Entregou:");
                                        zprinter.R(Funcoes.string_FDNum(Entregou, nDecVal));
                                        zprinter.NewLine();

                                        zprinter.L("Troco:");
                                        zprinter.R(Funcoes.string_FDNum(Entregou - TotalDoc, nDecVal));
                                        zprinter.NewLine();

                                    }


                                } else if (Afecta.startsWith("S") || Afecta.equals("NA")) {


                                    zprinter.NewLine();
                                    zprinter.PFont(zprinter.ZFONT_Warwick_P4, 0);
                                    zprinter.L("Pagamento:");

                                    zprinter.L(PagaComoDesc, 15);
                                    zprinter.R(Funcoes.string_FDNum(Entregou, nDecVal));
                                    zprinter.NewLine();

                                    if (Entregou > TotalDoc) {
                                        zprinter.L("Entregou:");
                                        zprinter.R(Funcoes.string_FDNum(Entregou, nDecVal));
                                        zprinter.NewLine();

                                        zprinter.L("Troco:");

                                        zprinter.L(PagaComoDesc, 15);
                                        zprinter.R(Funcoes.string_FDNum(Entregou - TotalDoc, nDecVal));
                                        zprinter.NewLine();

                                    }

                                }
                                cc.close();
                            }

                        }

                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L(NotaCertificacao);
                        zprinter.NewLine();
                        zprinter.SetBold(0);

                        if (MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.LMultiLine(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_OutrosDados.DC1442015_Informacao), false);
                        }


                        // Load, unload, plate and dispatch details are left off conference
                        // documents.
                        if (!DocConferencia) {

                            if (Carga_Morada.trim().length()>0) {
                                zprinter.NewLine();
                                zprinter.L("Carga");
                                zprinter.L(Carga_Morada, 11);
                                zprinter.NewLine();

                                zprinter.L(Carga_CodPostal + " " + Carga_Localidade, 11);
                                zprinter.NewLine();

                                zprinter.L("Dt/Hr " + Data_Inicio + " " + Hora_Inicio, 11);

                            }
                            if (Descarga_Morada.trim().length() > 0) {
                                zprinter.NewLine();
                                zprinter.L("Descarga");
                                zprinter.L(Descarga_Morada, 11);
                                zprinter.NewLine();

                                zprinter.L(Descarga_CodPostal + " " + Descarga_Localidade, 11);
                                zprinter.NewLine();

                                zprinter.L("Dt/Hr " + Data_Fim + " " + Hora_Fim, 11);
                            }

                            if (Matricula.trim().length() > 0) {
                                zprinter.NewLine();
                                zprinter.L("Matricula");
                                zprinter.L(Funcoes.string_TiraAcentos(Matricula), 11);
                            }
                            if (Expedicao.trim().length() > 0) {
                                zprinter.NewLine();
                                zprinter.L("Expedicao");
                                zprinter.L(Funcoes.string_TiraAcentos(Expedicao), 11);
                            }

                        }

                        if (DocNaoFatura.length() > 0) {
                            zprinter.NewLine();
                            zprinter.L(DocNaoFatura);
                        }

                        // One extra blank line separates the footer observations when at least one
                        // of them is non-empty.
                        if (MainMod.config_UtilConfGeral.Obs1.trim().length()+MainMod.config_UtilConfGeral.Obs2.trim().length()+MainMod.config_UtilConfGeral.Obs3.trim().length()>0)
                            zprinter.NewLine();

                        if (MainMod.config_UtilConfGeral.Obs1.trim().length()>0) {
                            zprinter.NewLine();
                            zprinter.L(MainMod.config_UtilConfGeral.Obs1);
                        }
                        if (MainMod.config_UtilConfGeral.Obs2.trim().length()>0) {
                            zprinter.NewLine();
                            zprinter.L(MainMod.config_UtilConfGeral.Obs2);
                        }
                        if (MainMod.config_UtilConfGeral.Obs3.trim().length()>0) {
                            zprinter.NewLine();
                            zprinter.L(MainMod.config_UtilConfGeral.Obs3);
                        }

                        zprinter.NewLine();

                        zprinter.NewLine();

                        // Each of these closing notes prints only when its field is set, in normal
                        // weight.
                        if (AutoFatura) {
                            zprinter.NewLine();
                            zprinter.SetBold(0);
                            zprinter.L("Documento de Autofaturacao");
                        }

                        if (Atribuicoes.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.SetBold(0);
                            zprinter.L("Referente a:" + Atribuicoes);
                        }
                        if (ATDocCodeID.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.SetBold(0);
                            zprinter.L("Id. AT: " + ATDocCodeID);
                        }

                        //Regime Caixa
                        if (IvaCaixa) {
                            zprinter.NewLine();
                            zprinter.SetBold(1);
                            zprinter.L("IVA - regime de caixa");
                            // The per-rate cash-regime table is queried only for RC documents. The
                            // bind order must match Tipo0, Num0, Ano0.
                            if (TipoMovClassifica.equals("RC")) {
                                cc = db.rawQuery_COLLATE(
                                        "Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo Where " +
                                        "Tipo0=? and Num0=? and Ano0=? Order by TabIva ", new String[]{m_tipo,m_numero,m_ano});

                                if (cc!=null) {
                                    if (cc.moveToFirst()) {
                                        zprinter.NewLine();
                                        zprinter.SetBold(0);
                                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                                        zprinter.NewLine();
                                        zprinter.R("IVA", zprinter.getPrintCols() - 32);
                                        zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
                                        zprinter.R("Valor", zprinter.getPrintCols());

                                        do {
                                            zprinter.NewLine();
                                            zprinter.R(Funcoes.string_FDNum(cd(cc, "TaxIva"), 2), zprinter.getPrintCols() - 32);
                                            zprinter.R(Funcoes.string_FDNum(cd(cc, "Incidencia"), nDecVal), zprinter.getPrintCols() - 16);
                                            zprinter.R(Funcoes.string_FDNum(cd(cc, "Montante"), nDecVal), zprinter.getPrintCols());

                                        } while (cc.moveToNext());
                                        zprinter.NewLine();
                                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                                    }
                                    cc.close();
                                }

                            }

                        }


                        if (QRCode.trim().length() > 0) {
                            zprinter.printQRCode(QRCode, 37, ATCUD);
                        }


                        // The Multibanco payment block prints only for Afecta "D+" documents that
                        // have a reference. The trailing blank lines feed paper.
                        if (Afecta.equals("D+")) {
                            if (sReferenciaMB.trim().length() > 0) {
                                zprinter.C("Pagamento por Multibanco", 0, zprinter.getPrintCols());
                                zprinter.NewLine();
                                zprinter.NewLine();
                                zprinter.L("Entidade :", 2);
                                zprinter.L(sEntidadeMB, 15);
                                zprinter.NewLine();

                                zprinter.L("Referência :", 2);
                                zprinter.L(sReferenciaMB, 15);
                                zprinter.NewLine();

                                zprinter.L("Montante :", 2);
                                zprinter.L(Funcoes.string_FDNum(dValorMB, 2), 15);
                                zprinter.NewLine();

                                zprinter.L("Validade :", 2);
                                zprinter.L(sValidadeMB, 15);
                                zprinter.NewLine();
                                zprinter.NewLine();
                                zprinter.NewLine();
                                zprinter.NewLine();

                            }
                        }

                    }
                    // The product cursor is closed only when it is non-null. The blank lines feed
                    // the paper past the cutter.
                    c.close();


                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();

                }


            }catch (Exception e) {
                e.printStackTrace();
                m_lastError = e.getMessage();
                // The isOpen() check here and in finally keeps close() from running on a database
                // already closed by this block.
                if (db.Database().isOpen())
                    db.close();

                return true;

            }finally {
                if (db.Database().isOpen())
                    db.close();

            }

        } catch (Throwable t) {
            throw rethrow$(t);
        }

        return true;

    }

}
