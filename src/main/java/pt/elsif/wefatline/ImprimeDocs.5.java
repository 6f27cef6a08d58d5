package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

// ============== Classe para imprimir alguns documentos
public class ImprimeDocs {

	// ============================= Vars Locais

	private BluetoothPrinter zprinter;
	private String mDbImprimeTransf = "DBImpDocs.db3";
	private String m_lastError = "";
	private String m_tipo, m_numero, m_ano;
	private int m_via = 0;

	Context m_ctx;

	// Query p/ recibo
	private String getReciboSQL() {
		String WhereCondition = "Where MovCliente.Tipo='" + m_tipo + "'"
				+ " and MovCliente.Numero='" + m_numero + "'"
				+ " and MovCliente.Ano='" + m_ano
				+ "'";

		String SQL = "Select IsNull(MovCliente.ATCUD,'') as ATCUD, "
				+ "IsNull(MovCliente.QRCode,'') as QRCode, "
				+ "IsNull(MovCliente.NumDocAT,'') as NumDocAT, "
				+ "MovCliente.NumRegisto, "
				+ "MovCliente.Codigo, "
				+ "MovCliente.Descricao, "
				+ "MovCliente.Deferencia, "
				+ "MovCliente.Morada, "
				+ "MovCliente.Carga, "
				+ "MovCliente.Descarga, "
				+ "MovCliente.Local, "
				+ "MovCliente.CodPostal, "
				+ "v_TabPostal.Descricao as CodPostalDesc "
				+ ", MovCliente.Contribuinte, "
				+ "MovCliente.Data, "
				+ "MovCliente.Tipo, "
				+ "TabTipoMov.Descricao As TipoDesc "
				+ ", TabTipoMov.TipoMovClassifica, "
				+ "TabTipoMov.AutoFacturacao, "
				+ "TabTipoMov.IvaCaixa, "
				+ "TabTipoMov.TipoMovClassifica, "
				+ "MovCliente.Numero, "
				+ "MovCliente.DataSys, "
				+ "MovCliente.Observa, "
				+ "MovCliente.Vendedor, "
				+ "IsNull(TabVendedor.Descricao,'') as VendedorDesc, "
				+ "IsNull(MovCliente.Atribuicoes,'') as Atribuicoes, "
				+ "MovCliente.Valor, "
				+ "MovCliente.Iva, "
				+ "MovCliente.Desconto, "
				+ "MovCliente.TotalDoc, "
				+ "NotaCertificacao, "
				+ "MovCliente.Afecta, "
				+ "IsNull(PagaComo.Descricao,'') as PagaComoDesc "
				+ " From MovCliente Inner Join v_TabPostal "
				+ " on v_TabPostal.Codigo = MovCliente.CodPostal "
				+ "Inner Join TabTipoMov  on TabTipoMov.Codigo = MovCliente.Tipo "
				+ "Left Outer Join TabVendedor "
				+ " on TabVendedor.Codigo = MovCliente.Vendedor "
				+ "Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo "
				+ "Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo="
				+ "MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano "
				+ WhereCondition;

		return SQL;
	}

	private String getReciboPagaComoSQL() {
		return "Select PagaComo.Descricao, ValorTotal " + " From MovCaixa "
				+ "Inner Join PagaComo on PagaComo.Codigo = MovCaixa.PagaComo "
				+ " Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=? ";
	}

	// Query p/ mostrar o resumo do IVA de caixa
	private String getReciboIvaCaixaSQL() {
		return "Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo" + " Where Tipo0=? and Num0=? " + "and Ano0=? Order by TabIva ";
	}

	private boolean ImprimeRecibo80mm() {
		DB_Transf dbTransf = new DB_Transf(m_ctx, mDbImprimeTransf);
		dbTransf.open();
		try {
			int zDecimais = MainMod.config_UtilConfGeral.DecimaisImpTaloes;
			if (zDecimais == 0)
				zDecimais = MainMod.config_ParamGeral.CasaDec;
			String recLn1= "", recLn2 = "", recLn3 = "", recLn4 = "", recLn5 = "", recLn6 = "",recLn7 = "";
			// Cabecalho c/ 7 linhas
			Cursor cur = dbTransf.rawQuery_COLLATE("Select * from ConfigArmazens", null);
            if( cur.moveToNext()){
                recLn1 = cur.getString(cur.getColumnIndex("Linha1"));
                recLn2 = cur.getString(cur.getColumnIndex("Linha2"));
                recLn3 = cur.getString(cur.getColumnIndex("Linha3"));
                recLn4 = cur.getString(cur.getColumnIndex("Linha4"));
                recLn5 = cur.getString(cur.getColumnIndex("Linha5"));
                recLn6 = cur.getString(cur.getColumnIndex("Linha6"));
                recLn7 = cur.getString(cur.getColumnIndex("Linha7"));
            }
			cur.close();
			// -----------------
			cur = dbTransf.rawQuery_COLLATE("Select * from ImpRecibo", null);
			String zReciboTipoDesc = "";
			if (m_via == 0)
				zReciboTipoDesc = "Segunda Via";
			else if (m_via == 1)
				zReciboTipoDesc = "Original";
			else if (m_via == 2)
				zReciboTipoDesc = "Duplicado";
			else if (m_via == 3)
				zReciboTipoDesc = "Triplicado";
			else if (m_via == 4)
				zReciboTipoDesc = "Quadruplicado";
			// -----------------
			double zTotalDoc = 0;
			double zDesconto = 0;
			String zCliCodigo = "";
			String zCliContrib = "";
			String zCliDescri = "";
			String zCliMorada = "";
			String zCliCodPostal = "";
			String zCliCodPostalDesc = "";
			String zReciboDeferencia = "";
			String zReciboData = "";
			String zNotaCertif = "";
			boolean zMostraSaldoCli = false;
			String zVendedorDesc = "";
			String zIVACAIXATIpoMov = "";
			int zIvaCaixa = 0;
			String zTipoMov = "";
			String zObserva = "";
			int autoFactura = 0;
			String QRCode="";
			String recATCUD="";
			String recAfecta="";
			String recAtribuicoes="";
			String recPagaComoDesc="";
			double vSaldoAtualCli = 0.00;
			if (cur != null) {
				if (cur.moveToFirst()) {
					// Obtem dados do Cursor
					autoFactura = FuncoesDB.ci(cur, "AutoFacturacao");
					recAtribuicoes = FuncoesDB.cs(cur, "Atribuicoes");
					if (MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1") && m_via == 0 && recAtribuicoes.trim().length() == 0) {
						m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
						// Fecha a BD Transaccionada
						cur.close();
						dbTransf.close();
						return true;
					}
					QRCode = FuncoesDB.cs(cur, "QRCode");
					recAfecta = FuncoesDB.cs(cur, "Afecta");
					recPagaComoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur, "PagaComoDesc"));
					zTotalDoc = FuncoesDB.cd(cur, "TotalDoc");
					zDesconto = FuncoesDB.cd(cur, "Desconto");
					zCliCodigo = FuncoesDB.cs(cur, "Codigo");
					zCliDescri = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur, "Descricao"));
					zCliMorada = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur, "Morada"));
					zCliCodPostal = FuncoesDB.cs(cur, "CodPostal");
					zCliCodPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur, "CodPostalDesc"));
					zCliContrib = FuncoesDB.cs(cur,"Contribuinte");
					zTipoMov = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur,"TipoDesc"));
					zReciboDeferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur, "Deferencia"));
					zReciboData = FuncoesDB.cs(cur,"Data");
					zNotaCertif = FuncoesDB.cs(cur, "NotaCertificacao");
					zIvaCaixa = FuncoesDB.ci(cur, "IvaCaixa");
					zIVACAIXATIpoMov = FuncoesDB.cs(cur, "TipoMovClassifica");
					zObserva = FuncoesDB.cs(cur, "Observa");
					recATCUD = FuncoesDB.cs(cur, "ATCUD");
					if (recATCUD.trim().length() > 0) recATCUD = "ATCUD:" + recATCUD;
					// Mostra saldo a data no recibo?
					if (MainMod.config_UtilConfGeral.ImpSaldoClienteTalao == 1 && !recAfecta.startsWith("S") && !recAfecta.equals("NA")) {
						zMostraSaldoCli = true;
						// Vai buscar saldo a data
						Cursor curSaldo = dbTransf.rawQuery_COLLATE("Select SaldoCli from SaldoCli ", null);
						if (curSaldo.moveToNext())
							vSaldoAtualCli = curSaldo.getDouble(0);
						curSaldo.close();
					}
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.SetBold(2);
					zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(recLn1)));
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L(Funcoes.string_TiraAcentos(recLn2));
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(recLn3));
					zprinter.NewLine();
					if( recLn4.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(recLn4));
						zprinter.NewLine();
					}
					if( recLn5.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(recLn5));
						zprinter.NewLine();
					}
					if( recLn6.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(recLn6));
						zprinter.NewLine();
					}
					if( recLn7.trim().length()>0) {
						zprinter.L(Funcoes.string_TiraAcentos(recLn7));
						zprinter.NewLine();
					}
					zprinter.SetBold(1);
					zprinter.R(zReciboTipoDesc);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(zReciboDeferencia);
					if (zCliCodigo.length() <= 10) {
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Código :");
						zprinter.L(zCliCodigo, 11);
					}
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(zCliDescri, 11);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(zCliContrib), 11);
					zprinter.NewLine();
					zprinter.L("Morada:");
					zprinter.L(zCliMorada, 11);
					if (!zCliCodPostal.equals("0000000000")) {
						zprinter.NewLine();
						zprinter.L("C.Post.:");
						zprinter.L(zCliCodPostal + " " + zCliCodPostalDesc, 11);
					}
					// saldo c/a data
					if (zMostraSaldoCli) {
						zprinter.NewLine();
						zprinter.L("Saldo do Cliente (a Data):");
						zprinter.R(Funcoes.string_FDNum(vSaldoAtualCli, zDecimais));
					}
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L(zTipoMov);
					zprinter.R(FuncoesDB.cs(cur, "NumDocAT"));
					zprinter.NewLine();
					zVendedorDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cur, "VendedorDesc"));
					if (zVendedorDesc.length() > 25)
						zVendedorDesc = zVendedorDesc.substring(0, 25);
					zprinter.L("Vend.:" + zVendedorDesc);
					zprinter.R("Data: " + FuncoesDB.cs(cur, "Data"));
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
					String zOBS3 = "Recebemos de V. Exas. o montante de ";
					String zExtenso = Funcoes.string_Extenso(zTotalDoc, "EUROS", "M");
					zOBS3 = zOBS3 + zExtenso;
					zprinter.NewLine();
					zprinter.LMultiLine(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(zOBS3)), false);
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					if (zObserva.trim().length() > 0) {
						zprinter.NewLine();
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(zObserva), false);
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					}
				}
				cur.close();
				// --- Linhas do Recibo
				zprinter.NewLine();
				zprinter.SetBold(0);
				cur = dbTransf.rawQuery_COLLATE("Select * from MovCaixa", null);
				if (cur != null) {
					if (cur.moveToFirst()) {
						zprinter.L("Pagamento :");
						do {
							String zDescri = FuncoesDB.cs(cur, "Descricao");
							zprinter.L(zDescri, 15);
							zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "ValorTotal"), zDecimais));
							zprinter.NewLine();
						} while (cur.moveToNext());
					} else {
						// Dados do PagaComo no Cabecalho da Venda
						if (recAfecta.startsWith("S") || recAfecta.equals("NA")) {
							zprinter.L("Pagamento :");
							zprinter.L(recPagaComoDesc, 15);
							zprinter.R(Funcoes.string_FDNum(zTotalDoc, zDecimais));
							zprinter.NewLine();
						}
					}
					cur.close();
				}
				zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.SetBold(1);
				zprinter.L(zNotaCertif);
				zprinter.NewLine();
				if (zDesconto != 0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.L("Desconto PP");
					zprinter.R(Funcoes.string_FDNum(zDesconto, zDecimais));
				}
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
				zprinter.L("TOTAL GERAL");
				zprinter.R(Funcoes.string_FDNum(zTotalDoc, zDecimais));
				if (autoFactura == 1) {
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("Documento de Autofaturacao");
				}
				// Atribuicoes
				if (recAtribuicoes.trim().length() > 0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("Referente a:" + recAtribuicoes);
					zprinter.NewLine();
				}
				// IVA de caixa
				if (zIvaCaixa == 1) {
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					zprinter.L("IVA - regime de caixa");
					// Verificar apenas se for recibo
					if (zIVACAIXATIpoMov.equals("RC")) {
						cur = dbTransf.rawQuery_COLLATE(getReciboIvaCaixaSQL(), new String[] { m_tipo, m_numero, m_ano });
						if (cur != null) {
							if (cur.moveToFirst()) {
								zprinter.NewLine();
								zprinter.SetBold(0);
								zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
								zprinter.NewLine();
								zprinter.R("IVA", zprinter.getPrintCols() - 32);
								zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
								zprinter.R("Valor", zprinter.getPrintCols());
								do {
									zprinter.NewLine();
									zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "TaxIva"), 2), zprinter.getPrintCols() - 32);
									zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "Incidencia"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16);
									zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cur, "Montante"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
								} while (cur.moveToNext());
								zprinter.NewLine();
								zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
							}
							cur.close();
						}
					}
				}
				if (QRCode.trim().length() == 0) {
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				}
				// Imprimir QRCode, se existir
				if (QRCode.trim().length() > 0) {
					zprinter.printQRCode(QRCode, 30, recATCUD);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			m_lastError = ex.getMessage();
		} finally {
			if (dbTransf.Database().isOpen())
				dbTransf.close();
		}
		return true;
	}

} // Fim da Classe
