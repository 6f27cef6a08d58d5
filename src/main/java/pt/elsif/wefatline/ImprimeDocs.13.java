package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/*
 * Prints the application's reports on a Bluetooth printer.
 */
public class ImprimeDocs {

	Context m_ctx;
	private String mDbImprimeTransf = "DBImpDocs.db3";
	private BluetoothPrinter zprinter;

	private String m_lastError = "";


	boolean m_sodocsutil = false;
	CPrestacaoContas m_cpc;

	/**
	 * Prints the 58 mm account summary from the totals already held in m_cpc and from the
	 * m_dataini, m_datafim, m_grupo, m_familia and m_subfamilia fields. It always returns true.
	 * m_cpc, zprinter and the filter strings must be non-null, because trim() is called on them.
	 */
	private boolean ImprimePrestacaoContas58mm()
	{
		DB_Transf dbtf;
		dbtf = new DB_Transf(m_ctx, mDbImprimeTransf);
		dbtf.open();

		Cursor cur;
		cur = getExtratoCursor_ParArm(dbtf);

		String strAux ="";

		zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
		zprinter.SetBold(2);
		strAux	= zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa));
		zprinter.L(strAux);
		// The cursor and database are closed at this point. Everything printed below comes from
		// m_cpc and the fields, not from the database.
		cur.close();
		dbtf.close();

		zprinter.NewLine();
		zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
		zprinter.SetBold(0);
		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		zprinter.SetBold(1);

		zprinter.L("Prestacao de Contas ");
		zprinter.NewLine();

		zprinter.SetBold(0);
		zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));



		String strGrupo		="";
		String strFamilia	="";
		String strSubfamilia="";

		// A blank code means no filter, so the "all" label is printed. If the code is set but no
		// row is found, the label stays empty and only "Grupo :" is printed.
		if (m_grupo.trim().length()>0)
		{
			CTabDefault td;
			td = new CTabDefault();
			if (td._LoadDB(m_ctx, "TabGrupoCli", m_grupo, mDbImprimeTransf)) {
				strGrupo	= td.Codigo + " " + td.Descricao;
			}
		}
		else
			strGrupo	= "Todos os Grupos";

		zprinter.NewLine();
		zprinter.L("Grupo :");
		zprinter.L(Funcoes.string_TiraAcentos(strGrupo),12);



		if (m_familia.trim().length()>0)
		{
			CTabDefault td;
			td = new CTabDefault();
			if (td._LoadDB(m_ctx, "TabFamCli", m_familia, mDbImprimeTransf)) {
				strFamilia	= td.Codigo + " " + td.Descricao;
			}
		}
		else
			strFamilia	= "Todas as Familias";

		zprinter.NewLine();
		zprinter.L("Familia:");
		zprinter.L(Funcoes.string_TiraAcentos(strFamilia),12);


		if (m_subfamilia.trim().length()>0)
		{
			CTabDefault td;
			td = new CTabDefault();
			if (td._LoadDB(m_ctx, "TabSubFamCli", m_subfamilia, mDbImprimeTransf)) {
				strSubfamilia	= td.Codigo + " " + td.Descricao;
			}
		}
		else
			strSubfamilia	= "Todas as Subfamilias";

		zprinter.NewLine();
		zprinter.L("Subfamilia:");
		zprinter.L(Funcoes.string_TiraAcentos(strSubfamilia),12);
		

		zprinter.NewLine();
		zprinter.L("Emissao:   [" + Funcoes.string_getCurrentDateTime() +"]");

		zprinter.NewLine();
		// When m_sodocsutil is false the report covers every user, not only the current one.
		if (m_sodocsutil)
			zprinter.L("Utilizador [" + MainMod.config_Utilizador_Descricao + "]");
		else
			zprinter.L("Utilizador [Todos]");
		
		zprinter.NewLine();
		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);

		zprinter.NewLine();

		zprinter.SetBold(0);
		zprinter.L("TIPOS");
		// This offset matches the count column in the rows below, so header and values line up.
		// With 32 columns, both end at column 18.
		zprinter.R("Docs. Emi.", (zprinter.getPrintCols() - 14));
		zprinter.R("VALOR");

		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		String strTemp;

		for(CPrestacaoContas.CTotTiposMov totTipoMov: m_cpc.TotaisTipoMov) {

			zprinter.NewLine();
			zprinter.L(Funcoes.string_TiraAcentos(totTipoMov.TipoMov + " "+ totTipoMov.TipoMovDesc), 0, (zprinter.getPrintCols() - 18));

			strTemp	= String.valueOf(totTipoMov.Contagem);
			zprinter.R(strTemp, (zprinter.getPrintCols() - 14));
			strTemp	= Funcoes.string_FDNum(totTipoMov.TotalMov, MainMod.config_ParamGeral.CasaDec);
			zprinter.R(strTemp);
		}
		zprinter.NewLine();
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		
		zprinter.L("CONTAGENS DE CLIENTES");
		zprinter.R("TOTAL");
		zprinter.NewLine();


		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);

		for(CPrestacaoContas.CCountClientes countClientes: m_cpc.TotaisClientes) {

			zprinter.NewLine();
			zprinter.L(Funcoes.string_TiraAcentos(countClientes.ItemDescAbrev));
			zprinter.R(Funcoes.string_FDNum(countClientes.Count,0));

		}
		zprinter.NewLine();
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();


		zprinter.L("RESUMO DE IVA VENDAS");
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		zprinter.L("T.IVA");
		// These header offsets (cols-22, cols-10, end) must stay in step with the row offsets
		// below.
		zprinter.R("TX", (zprinter.getPrintCols() - 22));
		zprinter.R("INCIDENC.", (zprinter.getPrintCols() - 10));
		zprinter.R("MONTANTE");

		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);

		double incid	=0;
		double montante	=0;
		double valor_liq=0;

		for(Map.Entry<String,CPrestacaoContas.CResIva> map: m_cpc.TotaisIva.entrySet()) {

			zprinter.NewLine();
			zprinter.L("(" + map.getValue().Codigo + ") ");
			zprinter.R(Funcoes.string_FDNum(map.getValue().Taxa, 2), (zprinter.getPrintCols() - 22));
			// Incidence is printed net of discount. For example, incidence 100 with discount 10
			// prints 90.
			zprinter.R(Funcoes.string_FDNum((double) (map.getValue().Incidencia - map.getValue().Desconto), MainMod.config_ParamGeral.CasaDec), (zprinter.getPrintCols() - 10));
			zprinter.R(Funcoes.string_FDNum((double) (map.getValue().Valor), MainMod.config_ParamGeral.CasaDec));

			// Gross incidence and discount are summed separately. The total line subtracts them
			// once, so it equals the sum of the net rows. For example, 100-10 and 50-0 give 150-10
			// = 140.
			incid		 += map.getValue().Incidencia;
			montante	 += map.getValue().Valor;
			valor_liq	 += map.getValue().Desconto;
		}

		zprinter.NewLine();

		strAux = Funcoes.string_getString("-",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		zprinter.SetBold(1);
		zprinter.L("TOTAIS");
		zprinter.R(Funcoes.string_FDNum((double)(incid-valor_liq),MainMod.config_ParamGeral.CasaDec), (zprinter.getPrintCols() - 10));
		zprinter.R(Funcoes.string_FDNum((double)(montante),MainMod.config_ParamGeral.CasaDec));
		zprinter.NewLine();
		zprinter.SetBold(0);

		zprinter.NewLine();
		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		zprinter.L("FORMAS PAGAMENTO");
		zprinter.NewLine();
		zprinter.R("PAGAMENTO", (zprinter.getPrintCols() - 15));
		zprinter.R("RECEBIMENTO");
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);

		for(Map.Entry<String,CPrestacaoContas.CResPagaComo> map: m_cpc.TotaisPagaComo.entrySet()) {

			zprinter.NewLine();
			zprinter.L("(" + map.getValue().Codigo + ") " + map.getValue().Descricao);
			zprinter.NewLine();

			zprinter.R(Funcoes.string_FDNum(map.getValue().Pag, MainMod.config_ParamGeral.CasaDec), (zprinter.getPrintCols() - 16));
			zprinter.R(Funcoes.string_FDNum((double) (map.getValue().Rec), MainMod.config_ParamGeral.CasaDec));
		}

		zprinter.NewLine();
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		zprinter.L("PRODUTOS VENDIDOS");
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);
		zprinter.NewLine();
		zprinter.L("PRODUTO/TIPO");
		zprinter.NewLine();
		// These offsets match the LIQ./IVA/TOTAL values in the per-movement-type rows.
		zprinter.R("LIQ.", zprinter.getPrintCols() - 22);
		zprinter.R("IVA", zprinter.getPrintCols() - 12);
		zprinter.R("TOTAL");
		zprinter.NewLine();

		strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
		zprinter.L(strAux);

		for(Map.Entry<String,CPrestacaoContas.CResProd> mapProd: m_cpc.TotaisProd.entrySet()) {

			zprinter.NewLine();
			zprinter.L("(" + mapProd.getValue().Codigo + ") " + mapProd.getValue().Descricao);


			for(Map.Entry<String,CPrestacaoContas.CResProdTipoMov> mapTipoMov: mapProd.getValue().TiposMov.entrySet()) {

				zprinter.NewLine();
				zprinter.L("(" + mapTipoMov.getValue().Codigo + " - " + mapTipoMov.getValue().Descricao + ")");
				zprinter.NewLine();

				zprinter.R(Funcoes.string_FDNum(mapTipoMov.getValue().ValorIliq - mapTipoMov.getValue().TotalDesc, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 22);
				zprinter.R(Funcoes.string_FDNum(mapTipoMov.getValue().ValIva, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 12);
				zprinter.R(Funcoes.string_FDNum((double)(mapTipoMov.getValue().Tot), MainMod.config_ParamGeral.CasaDec));

			}

			zprinter.NewLine();
		}

		zprinter.NewLine();
		zprinter.NewLine();

		zprinter.NewLine();
		zprinter.NewLine();
		zprinter.NewLine();
		return true;
	}

	/**
	 * There is no WHERE clause, so every row of MovProHist is returned in NumRegisto order.
	 */
	private Cursor getHistoricoProCliCursorSQL(DB_Transf dbtf)
	{
		String strSQL	= "";

		strSQL	 = " Select * from MovProHist";
		strSQL	+= " Order By NumRegisto";

		return dbtf.rawQuery_COLLATE(strSQL,null);
	}

	/**
	 * An empty m_grupo, m_familia or m_subfamilia selects all of them in the 58 mm report.
	 */
	String m_cliente			= "";
	String m_nomecliente		= "";
	String m_dataini			= "";
	String m_datafim			= "";
	String m_grupo				= "";
	String m_familia			= "";
	String m_subfamilia			= "";

	/**
	 * Prints the product history for m_cliente from MovProHist. It returns false when the cursor
	 * is null, has no rows, or fails before the first row. Errors are stored in m_lastError, not
	 * thrown.
	 */
	private boolean ImprimeHistoricoProCli80mm()
	{
		try
		{
			DB_Transf dbtf;
			dbtf = new DB_Transf(m_ctx, mDbImprimeTransf);
			dbtf.open();

			String strAux ="";
			// true when the cursor had rows and the report was printed
			boolean bImprimiu = false;

			try
			{

				new CTotalizador();

				// Procurar dados no Cursor
				Cursor cur = getHistoricoProCliCursorSQL(dbtf);
				// With a null or empty cursor nothing at all is sent to the printer, not even the
				// header.
				if (cur != null)
				{
					if (cur.moveToFirst())
					{
						bImprimiu = true;
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.SetBold(2);
						strAux	= zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa));
						zprinter.L(strAux);

						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						zprinter.SetBold(0);
						strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
						zprinter.L(strAux);
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Histórico de produtos por cliente ");
						zprinter.NewLine();

						zprinter.SetBold(0);
						zprinter.L("De " + Funcoes.string_gData(m_dataini) + " até " + Funcoes.string_gData(m_datafim));

						zprinter.NewLine();

						zprinter.L("Cliente :" + m_cliente);

						zprinter.NewLine();

						zprinter.L("Nome    :" + m_nomecliente);

						zprinter.NewLine();
						zprinter.L("Data de emissão :[" + Funcoes.string_getCurrentDateTime() + "]");
						zprinter.NewLine();

						strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
						zprinter.L(strAux);

						//Colunas
						zprinter.NewLine();
						zprinter.L("Data");
						zprinter.L("Tipo", 12);
						zprinter.L("Numero", 17);

						zprinter.L("Produto", 26);

						zprinter.NewLine();
						zprinter.L("Descrição");
						zprinter.NewLine();
						// Header positions mirror the row fields: quantity at cols-31, price at
						// cols-18 and discounts flush right.
						zprinter.R("Descontos", zprinter.getPrintCols());
						zprinter.R("Preço", zprinter.getPrintCols() - 18);
						zprinter.R("Quant.", zprinter.getPrintCols() - 31);

						zprinter.NewLine();

						strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
						zprinter.L(strAux);

						do {
							// Rows whose AfectaStk is "S-" get their quantity printed with a
							// leading minus sign.
							strAux = FuncoesDB.cs(cur, "AfectaStk").equals("S-") ? "-" : "";

							zprinter.NewLine();

							zprinter.L(Funcoes.string_gData(FuncoesDB.cs(cur, "Data")));
							zprinter.L(FuncoesDB.cs(cur, "Tipo"), 12);
							zprinter.L(FuncoesDB.cs(cur, "Numero"), 17);
							zprinter.L(FuncoesDB.cs(cur, "Codigo"), 26);
							zprinter.NewLine();
							zprinter.L(FuncoesDB.cs(cur, "Descricao"));
							zprinter.NewLine();

							zprinter.R(strAux + Funcoes.string_FDNum(cur.getDouble(cur.getColumnIndex("QuantNormal")), MainMod.config_ParamGeral.CasaDecQuant), zprinter.getPrintCols() - 31);
							zprinter.R(Funcoes.string_FDNum(cur.getDouble(cur.getColumnIndex("Preco")), MainMod.config_ParamGeral.CasaDecPreco), zprinter.getPrintCols() - 18);
							zprinter.R(Funcoes.DescontosToStringComMais(cur.getDouble(cur.getColumnIndex("DescontoPer1")),
									cur.getDouble(cur.getColumnIndex("DescontoPer2")),
									cur.getDouble(cur.getColumnIndex("DescontoPer3"))));
						} while (cur.moveToNext());

						zprinter.NewLine();

						strAux = Funcoes.string_getString("=",zprinter.getPrintCols());
						zprinter.L(strAux);

						zprinter.SetBold(1);
						zprinter.NewLine();
					}
					else
						bImprimiu = false;
					cur.close();
					// The trailing blank lines are fed only when a report was actually printed.
					if (bImprimiu) {
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}
				}
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				// If the failure happens after printing has started, bImprimiu is already true, so
				// the method still returns true even though the output is partial.
				m_lastError	= e1.getMessage();
			}
			finally {
				// The database is closed only while it is still open, so a failure before or after
				// the query both end with the database closed.
				if (dbtf.Database().isOpen()) {
					dbtf.close();
				}
			}


			return bImprimiu;
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
}
