package pt.elsif.wefatline;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {
    
    Context m_ctx;
    /**
     * File name of the sqlite database that every print query reads; DB_Empresa opens it anew for
     * each print.
     */
    private String mDbImprimeTransf = "DBImpDocs.db3";  // Base de dados sqlite da impressao 
    private BluetoothPrinter zprinter;

    /**
     * Copy label: 0 Segunda Via, 1 Original, 2 Duplicado, 3 Triplicado, 4 Quadruplicado; any other
     * value prints an empty label.
     */
    private int m_via;
    
    /**
     * Message of the last exception caught while printing, since the print method's return value
     * does not signal failure.
     */
    private String m_lastError = "";
    
	/**
	 * Prints the order from ImpEncomenda on 80mm paper: the header from ConfigArmazens, one block
	 * per row in NumRegisto order, then the VAT summary, totals and QR code. It returns true on
	 * every path, even when there are no rows or an exception is caught. Errors are reported only
	 * through m_lastError, and the database is closed in finally.
	 */
	private boolean ImprimeEnc80mm() {
		Cursor l_cur = null;
		DB_Empresa l_txBase = new DB_Empresa (m_ctx, mDbImprimeTransf);
		l_txBase.open();
		
		try {
	        //----------------------------------------------------------------------------------
	        // Cabecalho Documento
	        //----------------------------------------------------------------------------------

			String l_descEmp1 = "";
			String l_descEmp2 = "";
			String l_descEmp3 = "";
			String l_descEmp4 = "";
			String l_descEmp5 = "";
			String l_descEmp6 = "";
			String l_descEmp7 = "";
			double l_saldoCli = 0.0;
			
	        l_cur = l_txBase.rawQuery_COLLATE("Select * from ConfigArmazens", null);
	        
			if (l_cur.moveToNext()) {
                l_descEmp1 = l_cur.getString(l_cur.getColumnIndex("Linha1"));
                l_descEmp2 = l_cur.getString(l_cur.getColumnIndex("Linha2"));
                l_descEmp3 = l_cur.getString(l_cur.getColumnIndex("Linha3"));
                l_descEmp4 = l_cur.getString(l_cur.getColumnIndex("Linha4"));
                l_descEmp5 = l_cur.getString(l_cur.getColumnIndex("Linha5"));
                l_descEmp6 = l_cur.getString(l_cur.getColumnIndex("Linha6"));
                l_descEmp7 = l_cur.getString(l_cur.getColumnIndex("Linha7"));
			}
			l_cur.close();
			
			// The client balance query runs only when ImpSaldoClienteTalao is 1; otherwise
			// l_saldoCli stays 0.0.
			if (MainMod.config_UtilConfGeral.ImpSaldoClienteTalao==1){
		        l_cur = l_txBase.rawQuery_COLLATE("Select SaldoCli from SaldoCli ", null);
		        
				if (l_cur.moveToNext()) {
                    l_saldoCli = l_cur.getDouble(0);
				}
				l_cur.close();
			}

			int l_casasDecImpressam = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			int l_casasDecImpressam2 = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			// The totals block keeps DecimaisImpTaloes unless it is 0; in that case a ParamGeral
			// decimal setting is used instead.
			if (l_casasDecImpressam == 0) {
				l_casasDecImpressam2 = MainMod.config_ParamGeral.CasaDecPreco;
				l_casasDecImpressam2 = MainMod.config_ParamGeral.CasaDec;
			}
		
			//------------------------------------------------------------------
			// Array com as taxas de IVA do documento
			//------------------------------------------------------------------
			ArrayList<DocIva> l_ivas = new ArrayList<DocIva>();
			// Exactly six slots, matching columns TabIva1..TabIva6 and the rest; slot i is stored
			// at index i - 1, so the loop below needs all six entries to exist.
			l_ivas.add(new DocIva());
            l_ivas.add(new DocIva());
            l_ivas.add(new DocIva());
            l_ivas.add(new DocIva());
            l_ivas.add(new DocIva());
            l_ivas.add(new DocIva());
			
			String l_viaDoc = "";
			if (m_via == 0) {
				// Segunda Via
				l_viaDoc = "Segunda Via";
			} else if (m_via == 1) {
				// Original
				l_viaDoc = "Original";
			} else if (m_via == 2) {
				// Duplicado
				l_viaDoc = "Duplicado";
			} else if (m_via == 3) {
				// Triplicado
				l_viaDoc = "Triplicado";
            } else if (m_via == 4) {
				// Quadriplicado
				l_viaDoc = "Quadruplicado";
            }

	        //----------------------------------------------------------------------------------
		    // Procura pelos dados do documento
	        //----------------------------------------------------------------------------------
	        l_cur = l_txBase.rawQuery_COLLATE("Select * from ImpEncomenda Order By NumRegisto ", null);
	        // A null cursor is treated as an SQL error and ends printing with true, before
	        // anything is sent to the printer.
	        if (l_cur == null) {
	        	return true;	// erro sql
	        }
            // The VAT slots, totals and client data are read while the cursor is still on the
            // first row, before the line loop advances it.
            if (l_cur != null && l_cur.moveToFirst()) {
				// Taxas de IVA 1 a 6 do documento
				for (int i = 1; i <= 6; i++) {
					l_ivas.get(i - 1).Codigo = FuncoesDB.cs(l_cur, "TabIva" + String.valueOf(i));
					l_ivas.get(i - 1).Desconto = FuncoesDB.cd(l_cur, "Desconto" + String.valueOf(i));
					l_ivas.get(i - 1).Incidencia = FuncoesDB.cd(l_cur, "Valor" + String.valueOf(i));
					l_ivas.get(i - 1).Taxa = FuncoesDB.cd(l_cur, "TaxIva" + String.valueOf(i));
					l_ivas.get(i - 1).ValIva = FuncoesDB.cd(l_cur, "ValIva" + String.valueOf(i));
					l_ivas.get(i - 1).MotivoIse = FuncoesDB.cs(l_cur, "TabIva" + String.valueOf(i) + "MotivoIse");
				}
            	//----------------------------------------------------------------------------------
				// Dados Gerais Do Documento
				//----------------------------------------------------------------------------------
				double l_valor = FuncoesDB.cd(l_cur, "Valor");					// total iliquido
                double l_desconto = FuncoesDB.cd(l_cur, "Desconto");			// total desconto
                double l_valorIva = FuncoesDB.cd(l_cur, "Iva");				// total iva
                double l_outrasImpTotSIva = FuncoesDB.cd(l_cur, "OutImpTotSIva");

                double l_totalDoc = FuncoesDB.cd(l_cur, "TotalDoc");
                String l_qrtCode = FuncoesDB.cs(l_cur, "QRCode");
                String l_codigo = FuncoesDB.cs(l_cur, "Codigo");				// Codigo do cliente do documento
				String l_descricao =  Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "Descricao"));			// Descricao do cliente do documento
				String l_morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "Morada"));				// Morada do cliente do documento
				String l_codPostal = FuncoesDB.cs(l_cur, "CodPostal");
				String l_codPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "CodPostalDesc"));
                String l_contrib = FuncoesDB.cs(l_cur, "Contribuinte");
                Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "TipoDesc"));
                String l_diferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "Deferencia"));
                FuncoesDB.cs(l_cur, "Data");
                String l_notaCertificacao  = FuncoesDB.cs(l_cur, "NotaCertificacao");
                FuncoesDB.cs(l_cur, "TipoMovClassifica");
                FuncoesDB.cs(l_cur, "Carga_Morada");
                FuncoesDB.cs(l_cur, "Carga_CodPostal");
                FuncoesDB.cs(l_cur, "Carga_Localidade");
                FuncoesDB.cs(l_cur, "Data_Inicio");
                FuncoesDB.cs(l_cur, "Hora_Inicio");
                FuncoesDB.cs(l_cur, "Descarga_Morada");
                FuncoesDB.cs(l_cur, "Descarga_CodPostal");
                FuncoesDB.cs(l_cur, "Descarga_Localidade");
                FuncoesDB.cs(l_cur, "Data_Fim");
                FuncoesDB.cs(l_cur, "Hora_Fim");
				String l_observa = FuncoesDB.cs(l_cur, "Observa");
				String l_atcud = FuncoesDB.cs(l_cur, "ATCUD");
				// The prefix is added only to a non-blank code, so an empty ATCUD prints no
				// caption under the QR code.
				if (l_atcud.trim().length()>0){
					l_atcud = "ATCUD: "+l_atcud;
				}
				boolean l_isAutoFacturacao = false;
				if (FuncoesDB.ci(l_cur, "AutoFacturacao") == 1) {
					l_isAutoFacturacao = true;
				}
                //-------------------------------------------------------------------------------
				// Inicia a impressao do documento
				//-------------------------------------------------------------------------------
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);  // @formatter:off
				zprinter.SetBold(2);
				zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(l_descEmp1)));
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
				zprinter.SetBold(0);
				zprinter.L(Funcoes.string_TiraAcentos(l_descEmp2));
				zprinter.NewLine();
				zprinter.L(Funcoes.string_TiraAcentos(l_descEmp3));
				zprinter.NewLine();
				zprinter.L(Funcoes.string_TiraAcentos(l_descEmp4));
				zprinter.NewLine();
				if (l_descEmp5.trim().length() > 0) {
					zprinter.L(Funcoes.string_TiraAcentos(l_descEmp5));
					zprinter.NewLine();
				}
				if (l_descEmp6.trim().length() > 0) {
					zprinter.L(Funcoes.string_TiraAcentos(l_descEmp6));
					zprinter.NewLine();
				}
				if (l_descEmp7.trim().length() > 0) {
					zprinter.L(l_descEmp7);
					zprinter.NewLine();
				}
				zprinter.SetBold(1);
				zprinter.R(l_viaDoc);
				zprinter.NewLine();
				zprinter.SetBold(0);
				//-------------------------------------------------------------------------------
				// "Dados da entidade"
				//-------------------------------------------------------------------------------
				zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.L(l_diferencia);
				// The client code line is printed only when the code fits in 10 characters.
				if (l_codigo.length()<=10){
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("C\u00f3digo:");
					zprinter.L(l_codigo,11);
				}
				zprinter.NewLine();
				zprinter.SetBold(1);
				zprinter.L("NOME:");
				zprinter.L(l_descricao,11);
				zprinter.NewLine();
				zprinter.SetBold(0);
				zprinter.L("Contrib.:");
				zprinter.L(GetContribImpDocCliRapid(l_contrib),11);
				zprinter.NewLine();
				zprinter.L("Morada:");
				zprinter.L(l_morada,11);
				// A postal code of all zeros is treated as absent, and the C.Post. line is
				// skipped.
				if (!l_codPostal.equals("0000000000")) {
					zprinter.NewLine();
					zprinter.L("C.Post.:");
					zprinter.L(l_codPostal + " " + l_codPostalDesc,11);
				}
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "TipoDesc")));

				zprinter.R(FuncoesDB.cs(l_cur, "NumDocAT"));
				zprinter.NewLine();
				String strVendedor = Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "VendedorDesc"));
				// The salesperson name is cut to 25 characters so it shares the line with the
				// right-aligned date; a 30-character name keeps its first 25.
				if (strVendedor.length() > 25){
					strVendedor = strVendedor.substring(0,25);
				}
				zprinter.L("Vend.: "+strVendedor);
				zprinter.R("Data: "+FuncoesDB.cs(l_cur, "Data"));
				zprinter.NewLine();
				zprinter.L("Emitido em: "+l_cur.getString(l_cur.getColumnIndex("DataSys")));
				zprinter.NewLine();
				zprinter.L("N\u00famero Interno: "+l_cur.getString(l_cur.getColumnIndex("Numero")));
				zprinter.NewLine();
				zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
				zprinter.NewLine();
				zprinter.SetBold(1);
				zprinter.L(l_notaCertificacao);
				zprinter.SetBold(0);
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.L("Produto");
				zprinter.NewLine();
				// Column positions are counted back from getPrintCols() so that headers and values
				// line up at any paper width. The same offsets (39, 37, 24, 11) must be used for
				// each product line. With 48 columns they give 9, 11, 24 and 37.
				zprinter.R("Qt.",zprinter.getPrintCols()-39);
				zprinter.L("Uni.",zprinter.getPrintCols()-37);
				zprinter.R("P.U.",zprinter.getPrintCols()-24);
				zprinter.R("Total",zprinter.getPrintCols()-11);
				zprinter.R("IVA");
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				// The loop starts on the row that moveToFirst positioned and prints each row once;
				// it ends when moveToNext returns false.
				boolean l_next = true;
				while (l_next) {
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "ProdutoDesc")), 0,zprinter.getPrintCols());
					zprinter.NewLine();
					zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(l_cur, "QuantNormal"),MainMod.config_ParamGeral.CasaDecQuant).trim(),zprinter.getPrintCols()-39);
					zprinter.L(FuncoesDB.cs(l_cur, "Unidade"),zprinter.getPrintCols()-37);
					zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(l_cur, "PrecoAplicado"),MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-24);
					// Line total includes VAT: gross value minus line discount plus line VAT, e.g.
					// 100.00 - 10.00 + 20.70 = 110.70.
					double l_TotalProdFinal = FuncoesDB.cd(l_cur, "ValorIliq") - FuncoesDB.cd(l_cur, "TotDescPro") + FuncoesDB.cd(l_cur, "ValorIvaPro");
					zprinter.R(Funcoes.string_FDNum(l_TotalProdFinal,MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-11);
					zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(l_cur, "IvaTaxa"),2) + "%" + "[" + FuncoesDB.cs(l_cur, "IvaTabela") + "]");

                    // The discount line appears only when the three percentages add to a non-zero
                    // value. Zero percentages are left out and the rest are joined with "+", so
                    // 10, 0 and 5 print as the formatted 10 and 5 joined by "+".
                    if (l_cur.getDouble(l_cur.getColumnIndex("DescontoPer1")) + l_cur.getDouble(l_cur.getColumnIndex("DescontoPer2")) + l_cur.getDouble(l_cur.getColumnIndex("DescontoPer3")) != 0) {
						String l_percentagens = "";
						if (l_cur.getDouble(l_cur.getColumnIndex("DescontoPer1")) != 0) {
                            l_percentagens = Funcoes.string_FDNum(l_cur.getDouble(l_cur.getColumnIndex("DescontoPer1")), 2);
						}
						if (l_cur.getDouble(l_cur.getColumnIndex("DescontoPer2")) != 0) {
							if (l_percentagens.trim().length()>0)
                                l_percentagens += "+";
                            l_percentagens = l_percentagens + Funcoes.string_FDNum(l_cur.getDouble(l_cur.getColumnIndex("DescontoPer2")), 2);
						}
						if (l_cur.getDouble(l_cur.getColumnIndex("DescontoPer3")) != 0) {
							if (l_percentagens.trim().length()>0)
                                l_percentagens += "+";
                            l_percentagens = l_percentagens + Funcoes.string_FDNum(l_cur.getDouble(l_cur.getColumnIndex("DescontoPer3")), 2);
						}
                        l_percentagens = "Desc. % " + l_percentagens;
                        zprinter.NewLine();
                        zprinter.L(l_percentagens,5);
                    }

					if (FuncoesDB.cs(l_cur, "OutrosImpLinha").trim().length()>0){
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "OutrosImpLinha")),true);
					}
					
					if (FuncoesDB.cs(l_cur, "ObsLinha").trim().length()>0){
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(l_cur, "ObsLinha")),true);
					}

					//-----------------------------------------------------------------------------------------
					// Proximo Registo
					//-----------------------------------------------------------------------------------------
					l_next = l_cur.moveToNext();
				} // while

				// Quadro de IVA resumo
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.L("IVA");
				// These offsets (32, 16) must match the ones used for each VAT row below.
				zprinter.R("Taxa",zprinter.getPrintCols()-32);
				zprinter.R("Incidencia",zprinter.getPrintCols()-16);
				zprinter.R("Valor",zprinter.getPrintCols());

                // Dados para impressao do IVA da factura
                for (int i = 0; i < l_ivas.size(); i++) {
                    // Slots with a blank code are skipped, so unused slots among the six print
                    // nothing.
                    if (l_ivas.get(i).Codigo.trim().length() > 0 ){
                        zprinter.NewLine();
                        zprinter.L("["+l_ivas.get(i).Codigo+"]");
                        zprinter.R(Funcoes.string_FDNum(l_ivas.get(i).Taxa, 2) + "%",zprinter.getPrintCols()-32);
                        // Incidence is printed net of the slot's discount, e.g. 200.00 with a
                        // 20.00 discount prints 180.00.
                        zprinter.R(Funcoes.string_FDNum(l_ivas.get(i).Incidencia - l_ivas.get(i).Desconto,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);
                        zprinter.R(Funcoes.string_FDNum(l_ivas.get(i).ValIva,MainMod.config_ParamGeral.CasaDec));
                        // The exemption reason is printed only for a 0% rate that has a reason.
                        if (l_ivas.get(i).Taxa == 0 && l_ivas.get(i).MotivoIse.trim().length() > 0) {
                            zprinter.NewLine();
							zprinter.L(" -"+l_ivas.get(i).MotivoIse);
						}
                    }
                }

				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				if (l_observa.trim().length()>0){
					zprinter.NewLine();
					zprinter.LMultiLine(Funcoes.string_TiraAcentos(l_observa),false);
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
				}
				zprinter.NewLine();
                zprinter.SetBold(1);

                zprinter.L("Total Iliquido");
				zprinter.R(Funcoes.string_FDNum(l_valor,l_casasDecImpressam2));
				zprinter.NewLine();
                zprinter.L("Total Desconto");
				zprinter.R(Funcoes.string_FDNum(l_desconto,l_casasDecImpressam2));
				zprinter.NewLine();
				// Totais de IVA
                zprinter.L("Total Iva");
				zprinter.R(Funcoes.string_FDNum(l_valorIva, l_casasDecImpressam2));
				if (l_outrasImpTotSIva != 0) {
					zprinter.NewLine();
					zprinter.L("Total Out. Imp. (n/ suj. IVA)");
					zprinter.R(Funcoes.string_FDNum(l_outrasImpTotSIva, l_casasDecImpressam2));
				}
				zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                zprinter.L("TOTAL GERAL");
				zprinter.R(Funcoes.string_FDNum(l_totalDoc, l_casasDecImpressam2));
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
                if (l_isAutoFacturacao) {
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L("Documento de Autofaturacao");
					zprinter.NewLine();
                }
				// Without a QR code, three blank lines are fed instead. With one, the code is
				// printed with the ATCUD text as its caption.
				if (l_qrtCode.trim().length() == 0) { 
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				} else {
					zprinter.NewLine();
					zprinter.printQRCode(l_qrtCode, 37, l_atcud);
				}
				return true;
            }
            // fim - procura documentos
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // The exception is not rethrown; its message is kept for the caller, and the method
            // still returns true.
            m_lastError = e.getMessage();
        } 
        finally
        {
            // Closing is checked against isOpen and runs after a normal return, an exception, or
            // an empty result.
            if (l_txBase.Database().isOpen()) {
                l_txBase.close(); 
            }
        }
		return true;
	} // ImprimeEnc80mm
    
}
