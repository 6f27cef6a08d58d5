package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints documents prepared in the database file named by mDbImprimeTransf on zprinter. Accented
 * text is passed through string_TiraAcentos before printing.
 */
public class ImprimeDocs {
    Context m_ctx;
    private String mDbImprimeTransf = "DBImpDocs.db3";

    private int m_via=0;

    private String m_lastError="";

    private BluetoothPrinter zprinter;

    /**
     * String.replace substitutes every occurrence, including inside longer words. "Processado por"
     * becomes "Proc. p/".
     */
    private String ShrinkNotaCert( String m_notacert) {
        m_notacert=m_notacert.replace("Processado","Proc.");
        m_notacert=m_notacert.replace("por","p/");

        return m_notacert;
    }

    /**
     * Prints the ImpEncomenda data as one document: company header, customer block, item lines,
     * VAT summary, totals and QR code.
     */
    private boolean ImprimeEnc58mm() {
        Cursor mCursorG;
        Cursor mCursorEnc;

        String Linha1="",Linha2="",Linha3="",Linha4="",Linha5="",Linha6="",Linha7="";

        DB_Empresa DbE = new DB_Empresa(m_ctx, this.mDbImprimeTransf);
        DbE.open();

        try {

            mCursorG = DbE.rawQuery_COLLATE(
                    "Select * from ConfigArmazens", null);
            // Only the first ConfigArmazens row is used. With no row, all seven header lines stay
            // "".
            if (mCursorG.moveToNext()) {
                Linha1=mCursorG.getString(mCursorG.getColumnIndex("Linha1"));
                Linha2=mCursorG.getString(mCursorG.getColumnIndex("Linha2"));
                Linha3=mCursorG.getString(mCursorG.getColumnIndex("Linha3"));
                Linha4=mCursorG.getString(mCursorG.getColumnIndex("Linha4"));
                Linha5=mCursorG.getString(mCursorG.getColumnIndex("Linha5"));
                Linha6=mCursorG.getString(mCursorG.getColumnIndex("Linha6"));
                Linha7=mCursorG.getString(mCursorG.getColumnIndex("Linha7"));
            }
            mCursorG.close();

            double m_saldoCli=0;
            if (MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1) {
                mCursorG = DbE.rawQuery_COLLATE(
                        "Select SaldoCli from SaldoCli ", null);
                if (mCursorG.moveToNext()) {
                    m_saldoCli=mCursorG.getDouble(0);
                }
                mCursorG.close();
            }

            int m_DecimaisImpTaloes=MainMod.config_UtilConfGeral.DecimaisImpTaloes;

            m_DecimaisImpTaloes=MainMod.config_UtilConfGeral.DecimaisImpTaloes;
            if (m_DecimaisImpTaloes==0) {
                m_DecimaisImpTaloes=MainMod.config_ParamGeral.CasaDecPreco;
                m_DecimaisImpTaloes=MainMod.config_ParamGeral.CasaDec;
            }

            // one entry per VAT table column set (TabIva1..TabIva6)
            ArrayList<DocIva> ListaTotsIva = new ArrayList<DocIva>();
            ListaTotsIva.add(new DocIva());
            ListaTotsIva.add(new DocIva());
            ListaTotsIva.add(new DocIva());
            ListaTotsIva.add(new DocIva());
            ListaTotsIva.add(new DocIva());
            ListaTotsIva.add(new DocIva());

            String m_via_desc="";
            // Maps m_via to the copy label printed right-aligned under the header. Values outside
            // 0..4 leave the label empty.
            if (m_via==0) {
                m_via_desc="Segunda Via";
            } else if (m_via==1) {
                m_via_desc="Original";
            } else if (m_via==2) {
                m_via_desc="Duplicado";
            } else if (m_via==3) {
                m_via_desc="Triplicado";
            } else if (m_via==4) {
                m_via_desc="Quadruplicado";
            }

            mCursorEnc = DbE.rawQuery_COLLATE(
                    "Select * from ImpEncomenda "
                    +"Order By NumRegisto ",
                    null);
            // With no rows in ImpEncomenda nothing is printed, and the method still returns true.
            if (mCursorEnc != null && mCursorEnc.moveToFirst()) {
                // AutoFacturacao is read once, from the first row, and adds the self-billing note
                // after the total.
                int m_AutoFact=FuncoesDB.ci(mCursorEnc,"AutoFacturacao");
                // Runs only once, since it always ends in the break at the bottom. Header, item
                // list and totals are printed a single time for the whole result set.
                while (true) {

                    for (int i=1; i<=6; i++) {
                        ListaTotsIva.get(i-1).Codigo=FuncoesDB.cs(mCursorEnc,"TabIva"+String.valueOf(i));
                        ListaTotsIva.get(i-1).Desconto=FuncoesDB.cd(mCursorEnc,"Desconto"+String.valueOf(i));
                        ListaTotsIva.get(i-1).Incidencia=FuncoesDB.cd(mCursorEnc,"Valor"+String.valueOf(i));
                        ListaTotsIva.get(i-1).Taxa=FuncoesDB.cd(mCursorEnc,"TaxIva"+String.valueOf(i));
                        ListaTotsIva.get(i-1).ValIva=FuncoesDB.cd(mCursorEnc,"ValIva"+String.valueOf(i));
                        ListaTotsIva.get(i-1).MotivoIse=FuncoesDB.cs(mCursorEnc,"TabIva"+String.valueOf(i)+"MotivoIse");
                    }

                    // Totals and VAT columns are captured from the first row into locals. After
                    // the item loop the cursor rests on the last row, and only these locals are
                    // used for the footer.
                    double m_ValorIliq=FuncoesDB.cd(mCursorEnc,"Valor");
                    double m_Desconto=FuncoesDB.cd(mCursorEnc,"Desconto");
                    double m_ValorIva=FuncoesDB.cd(mCursorEnc,"Iva");
                    double m_TotalImpostos=FuncoesDB.cd(mCursorEnc,"OutImpTotSIva");

                    double m_TotalDoc=FuncoesDB.cd(mCursorEnc,"TotalDoc");

                    String p_QRCodeDoc=FuncoesDB.cs(mCursorEnc,"QRCode");

                    String p_CliCod=FuncoesDB.cs(mCursorEnc,"Codigo");
                    String p_CliDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"Descricao"));
                    String p_CliMorada=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"Morada"));
                    String p_CliCodPostal=FuncoesDB.cs(mCursorEnc,"CodPostal");
                    String p_CliCodPostalDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"CodPostalDesc"));
                    String p_CliContribuinte=FuncoesDB.cs(mCursorEnc,"Contribuinte");

                    String p_TipoDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"TipoDesc"));
                    String p_Deferencia=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"Deferencia"));

                    String p_Data=FuncoesDB.cs(mCursorEnc,"Data");
                    String p_NotaCert=FuncoesDB.cs(mCursorEnc,"NotaCertificacao");

                    String p_TipoMovClassificaGuia=FuncoesDB.cs(mCursorEnc,"TipoMovClassifica");
                    String p_Carga_Morada=FuncoesDB.cs(mCursorEnc,"Carga_Morada");
                    String p_Carga_CodPostal=FuncoesDB.cs(mCursorEnc,"Carga_CodPostal");
                    String p_Carga_Localidade=FuncoesDB.cs(mCursorEnc,"Carga_Localidade");
                    String p_Data_Inicio=FuncoesDB.cs(mCursorEnc,"Data_Inicio");
                    String p_Hora_Inicio=FuncoesDB.cs(mCursorEnc,"Hora_Inicio");
                    String p_Descarga_Morada=FuncoesDB.cs(mCursorEnc,"Descarga_Morada");
                    String p_Descarga_CodPostal=FuncoesDB.cs(mCursorEnc,"Descarga_CodPostal");
                    String p_Descarga_Localidade=FuncoesDB.cs(mCursorEnc,"Descarga_Localidade");
                    String p_Data_Fim=FuncoesDB.cs(mCursorEnc,"Data_Fim");
                    String p_Hora_Fim=FuncoesDB.cs(mCursorEnc,"Hora_Fim");

                    String p_observa=FuncoesDB.cs(mCursorEnc,"Observa");
                    String p_ATCUD=FuncoesDB.cs(mCursorEnc,"ATCUD");

                    // The prefix is added only to a non-blank ATCUD, which is then passed as the
                    // caption of the QR code.
                    if (p_ATCUD.trim().length()>0) {
                        p_ATCUD="ATCUD: "+p_ATCUD;
                    }

                    // The first header line is printed in the larger font and bold. Both are reset
                    // to 0 before the remaining lines.
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                    zprinter.SetBold(2);
                    zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(Linha1)));
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    zprinter.L(Funcoes.string_TiraAcentos(Linha2));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_TiraAcentos(Linha3));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_TiraAcentos(Linha4));
                    zprinter.NewLine();

                    if (Linha5.trim().length()>0) {
                        zprinter.L(Funcoes.string_TiraAcentos(Linha5));
                        zprinter.NewLine();
                    }

                    if (Linha6.trim().length()>0) {
                        zprinter.L(Funcoes.string_TiraAcentos(Linha6));
                        zprinter.NewLine();
                    }

                    if (Linha7.trim().length()>0) {
                        zprinter.L(Linha7);
                        zprinter.NewLine();
                    }

                    zprinter.SetBold(1);
                    zprinter.R(m_via_desc);
                    zprinter.NewLine();
                    zprinter.SetBold(0);

                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    zprinter.NewLine();

                    zprinter.L(p_Deferencia);

                    // The customer code is printed only when it is at most 10 characters long.
                    // Otherwise the block goes straight to the name.
                    if (p_CliCod.length()<=10) {
                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L("Código:");
                        zprinter.L(p_CliCod,11);
                    }

                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L( "NOME:");
                    zprinter.L(p_CliDesc,11);
                    zprinter.NewLine();
                    zprinter.SetBold(0);

                    zprinter.L("Contrib.:");
                    zprinter.L(GetContribImpDocCliRapid(p_CliContribuinte),11);

                    zprinter.NewLine();
                    zprinter.L("Morada:");
                    zprinter.L(p_CliMorada,11);

                    // The postal code line is skipped when the code equals this literal.
                    if (!p_CliCodPostal.equals("0000000000")) {
                        zprinter.NewLine();
                        zprinter.L("C.Post.:");
                        zprinter.L(p_CliCodPostal+" "+p_CliCodPostalDesc,11);
                    }

                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"TipoDesc")));
                    zprinter.NewLine();

                    zprinter.L(FuncoesDB.cs(mCursorEnc,"NumDocAT"));
                    zprinter.NewLine();

                    String p_VendDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc,"VendedorDesc"));
                    // The vendor name is capped at 25 characters, so with the "Vend.: " prefix the
                    // line is at most 32.
                    if (p_VendDesc.length()>25) {
                        p_VendDesc=p_VendDesc.substring(0,25);
                    }

                    zprinter.L( "Vend.: "+ p_VendDesc);
                    zprinter.NewLine();
                    zprinter.L( "Data: "+ FuncoesDB.cs(mCursorEnc,"Data"));
                    zprinter.NewLine();
                    zprinter.L( "Emitido em: "+ mCursorEnc.getString(mCursorEnc.getColumnIndex("DataSys")));
                    zprinter.NewLine();
                    zprinter.L( "Número Interno: "+ mCursorEnc.getString(mCursorEnc.getColumnIndex("Numero")));
                    zprinter.NewLine();
                    zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
                    zprinter.NewLine();

                    zprinter.SetBold(1);

                    zprinter.L(p_NotaCert);
                    zprinter.SetBold(0);
                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L("Produto");
                    // These column offsets (cols-5 for Total, right edge for IVA) must match the
                    // item rows below, or the figures will not line up under their headings.
                    zprinter.R("Total",zprinter.getPrintCols()-5);
                    zprinter.R("IVA");
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

                    // Each ImpEncomenda row carries the document header columns plus one product
                    // line. This loop walks every row, so all header reads from the cursor must
                    // stay above it, while the cursor still sits on the first row.
                    while (true) {
                        zprinter.NewLine();

                        String unidade = Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc, "Unidade"));
                        // The unit is capped at 4 characters so it fits the slot between the
                        // quantity and "Prc:".
                        if (unidade.length() > 4) {
                            unidade = unidade.substring(0, 4);
                        }

                        zprinter.L( Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc, "ProdutoDesc")),0,zprinter.getPrintCols()-18);

                        // Line value is net of discount and VAT-inclusive. For example, 10.00 -
                        // 1.00 + 2.07 prints as 11.07.
                        double m_ValLiquido = FuncoesDB.cd(mCursorEnc, "ValorIliq") -
                                FuncoesDB.cd(mCursorEnc, "TotDescPro") + FuncoesDB.cd(mCursorEnc, "ValorIvaPro");

                        zprinter.R(Funcoes.string_FDNum(m_ValLiquido, MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-5);
                        zprinter.R("["+FuncoesDB.cs(mCursorEnc,"IvaTabela")+"]");


                        // The quantity/unit/price line is omitted when the quantity is exactly 1.
                        if (FuncoesDB.cd(mCursorEnc, "QuantNormal") != 1) {
                            zprinter.NewLine();

                            zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursorEnc, "QuantNormal"),
                                            MainMod.config_ParamGeral.CasaDecQuant).trim(),
                                    8);

                            zprinter.L(unidade, 10);
                            zprinter.L("Prc:", 15);
                            zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursorEnc, "PrecoAplicado"),
                                            MainMod.config_ParamGeral.CasaDecPreco),
                                    zprinter.getPrintCols()-5);
                        }

                        double m_ValDescontoLinha1 = mCursorEnc.getDouble(mCursorEnc.getColumnIndex("DescontoPer1"));
                        double m_ValDescontoLinha2 = mCursorEnc.getDouble(mCursorEnc.getColumnIndex("DescontoPer2"));
                        double m_ValDescontoLinha3 = mCursorEnc.getDouble(mCursorEnc.getColumnIndex("DescontoPer3"));

                        // The discount line is printed only when the three percentages do not sum
                        // to zero.
                        if ((m_ValDescontoLinha1+m_ValDescontoLinha2+m_ValDescontoLinha3) != 0) {
                            String p_LinhaDesc="";

                            if (m_ValDescontoLinha1!=0) {
                                p_LinhaDesc+=Funcoes.string_FDNum(mCursorEnc.getDouble(mCursorEnc.getColumnIndex("DescontoPer1")),2);
                            }

                            if (m_ValDescontoLinha2!=0) {
                                // A "+" is added only when a value is already present, so a zero
                                // first percentage leaves no leading separator. With the first and
                                // third set, the result reads "Desc. % <p1>+<p3>".
                                if (p_LinhaDesc.trim().length()>0) {p_LinhaDesc+="+";}
                                p_LinhaDesc+=Funcoes.string_FDNum(mCursorEnc.getDouble(mCursorEnc.getColumnIndex("DescontoPer2")),2);
                            }

                            if (m_ValDescontoLinha3!=0) {
                                if (p_LinhaDesc.trim().length()>0) {p_LinhaDesc+="+";}
                                p_LinhaDesc+=Funcoes.string_FDNum(mCursorEnc.getDouble(mCursorEnc.getColumnIndex("DescontoPer3")),2);
                            }
                            p_LinhaDesc="Desc. % "+p_LinhaDesc;

                            zprinter.NewLine();
                            zprinter.L(p_LinhaDesc,5);
                        }

                        if (FuncoesDB.cs(mCursorEnc, "OutrosImpLinha").trim().length()>0) {
                            zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc, "OutrosImpLinha")),true);
                        }


                        if (FuncoesDB.cs(mCursorEnc, "ObsLinha").trim().length()>0) {
                            zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursorEnc, "ObsLinha")),true);
                        }

                        if (!mCursorEnc.moveToNext()) {
                            break;
                        }
                    }

                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();

                    zprinter.L("IVA");
                    // Heading offsets cols-21, cols-9 and the right edge must stay in step with
                    // the VAT rows printed in the loop that follows.
                    zprinter.R("Taxa",zprinter.getPrintCols()-21);
                    zprinter.R("Incidencia",zprinter.getPrintCols()-9);
                    zprinter.R("Valor",zprinter.getPrintCols());

                    for (DocIva d: ListaTotsIva) {
                        // Each of the six slots is refilled from the TabIvaN columns. Only slots
                        // with a non-blank code are printed.
                        if (d.Codigo.trim().length()>0) {
                            zprinter.NewLine();
                            zprinter.L("[" + d.Codigo+"]");
                            zprinter.R(Funcoes.string_FDNum(d.Taxa, 2) + "%", zprinter.getPrintCols()-21);
                            // Incidence is printed net of its discount. For example, Valor 100 and
                            // Desconto 10 print as 90.
                            zprinter.R(Funcoes.string_FDNum(d.Incidencia - d.Desconto,
                                                    MainMod.config_ParamGeral.CasaDec),
                                    zprinter.getPrintCols()-9);
                            zprinter.R( Funcoes.string_FDNum(d.ValIva,
                                            MainMod.config_ParamGeral.CasaDec));

                            // The exemption reason is printed only for zero-rate entries that have
                            // one.
                            if (d.Taxa==0) {
                                if (d.MotivoIse.trim().length()>0) {
                                    zprinter.NewLine();
                                    zprinter.L(" -" + d.MotivoIse);
                                }
                            }

                        }
                    }

                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    if (p_observa.trim().length()>0) {
                        zprinter.NewLine();
                        zprinter.LMultiLine(Funcoes.string_TiraAcentos(p_observa),false);
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    }

                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L("Total Iliquido");
                    zprinter.R( Funcoes.string_FDNum(m_ValorIliq, m_DecimaisImpTaloes));

                    zprinter.NewLine();
                    zprinter.L("Total Desconto");
                    zprinter.R( Funcoes.string_FDNum(m_Desconto, m_DecimaisImpTaloes));

                    zprinter.NewLine();
                    zprinter.L("Total Iva");
                    zprinter.R( Funcoes.string_FDNum(m_ValorIva,m_DecimaisImpTaloes));

                    if (m_TotalImpostos!=0) {
                        zprinter.NewLine();
                        zprinter.L("Total Out. Imp. (n/ suj. IVA)");
                        zprinter.R( Funcoes.string_FDNum(m_TotalImpostos, m_DecimaisImpTaloes));
                    }

                    zprinter.NewLine();
                    // Only the grand total uses the larger font. It is switched back right after.
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                    zprinter.L("TOTAL GERAL");
                    zprinter.R( Funcoes.string_FDNum(m_TotalDoc, m_DecimaisImpTaloes));
                    zprinter.NewLine();

                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

                    if (m_AutoFact==1) {
                        zprinter.NewLine();
                        zprinter.SetBold(0);
                        zprinter.L("Documento de Autofaturacao");
                        zprinter.NewLine();
                    }

                    // With no QR code, three blank lines take its place. Three more feed lines
                    // always follow, so the paper advances past the tear bar either way.
                    if (p_QRCodeDoc.trim().length() == 0) {
                        zprinter.NewLine();
                        zprinter.NewLine();
                        zprinter.NewLine();
                    } else {
                        zprinter.NewLine();
                        zprinter.printQRCode(p_QRCodeDoc, 37, p_ATCUD);
                    }
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();

                    break;
                }
            }
        } catch (Exception ee) {
            // The exception message is kept in m_lastError and may be null. Printing stops at the
            // failing step.
            ee.printStackTrace();
            m_lastError=ee.getMessage();
        } finally {

            // Runs on success and on failure, so the database is closed whenever it is still open.
            if (DbE.Database().isOpen()) {
                DbE.close();
            }

        }

        // Always returns true. Failures show up only through m_lastError.
        return true;
    }

}
