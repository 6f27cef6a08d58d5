// Stand-in for the company's server: the menu's four reports (client account statement, movement journal,
// accountability map, client/product movement history), each as the .db3 tables that the app's previews and
// printing read, made from the documents in the database; with, when asked, the report as a small PDF (DocPDF),
// and that PDF sent to one of the server's printers (a job recorded in ImpressoesServidor); and the list of those
// printers.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Listagens
{
	/** The server's printers, one "name<#>1" (the default) or "name<#>0" per row, rows joined by "<@>". */
	public static String WeFatLine_GetPrinters(Pedido p) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (Object[] l : BaseDados.consulta("", "Select Nome, Defeito from ImpressorasServidor Order By Nome").linhas)
			sb.append(sb.length() > 0 ? "<@>" : "").append(l[0]).append("<#>").append(Tabela.texto(l[1]));
		return sb.toString();
	}

	//region the reports

	/**
	 * The client's statement for the period: MovExtracto (the documents that move the client's account; a sale paid
	 * on issue as 'S+', on both sides, unless excVendaPronto leaves it out), DadosCli, ParsArmazens (the heading of the
	 * user's warehouse) and SaldoAnt (debits and credits before the period: before its year, and in its year).
	 */
	public static String WeFatLine_GetDadosExtracto(Pedido p) throws Exception
	{
		String[] per = periodo(p);
		String cli = p.s("cliente");
		String afecta = "Case When m.Afecta <> 'NA' Then m.Afecta When t.AfectaCaixa = 'D+' Then 'S+' When t.AfectaCaixa = 'C+' Then 'S-' Else 'NA' End";
		Tabela mov = BaseDados.consulta("MovExtracto", "Select * from (Select m.Data, m.DataSys, m.Tipo, t.Descricao as TipoDesc, m.Numero, "
				+ "Case When IsNull(m.Atribuicoes, '') <> '' Then m.Atribuicoes Else IsNull(m.Observa, '') End as ObservaExt, m.TotalDoc, m.Estado, "
				+ afecta + " as Afecta from " + MOVS + " m Inner Join TabTipoMov t on t.Codigo = m.Tipo "
				+ "Where m.Codigo = ? and m.Data between ? and ? and t.Modulo In ('FC', 'CL')) x "
				+ "Where x.Afecta <> 'NA'" + (p.b("excVendaPronto") ? " and x.Afecta Not Like 'S%'" : "") + " Order By x.Data, x.DataSys",
				cli, per[0], per[1]);
		Tabela dados = BaseDados.consulta("DadosCli", "Select c.Descricao, c.Deferencia, c.Morada, c.CodPost, IsNull(cp.Descricao, '') as CodPostDesc, "
				+ "c.Contribuinte from Clientes c Left Join TabPostal cp on cp.Codigo = c.CodPost Where c.Codigo = ?", cli);
		if (dados.linhas.isEmpty())
			return "exp_O cliente " + cli + " não existe.";
		Tabela arm = armazem(p);
		String anoIni = per[0].substring(0, 4) + "-01-01";
		String deb = "Case When m.Afecta = 'D+' Then m.TotalDoc When m.Afecta = 'D-' Then -m.TotalDoc Else 0 End";
		String cred = "Case When m.Afecta = 'C+' Then m.TotalDoc When m.Afecta = 'C-' Then -m.TotalDoc Else 0 End";
		Tabela saldo = BaseDados.consulta("SaldoAnt", "Select IsNull(Sum(Case When m.Data < ? Then " + deb + " Else 0 End), 0) as DebAnosAnt, "
				+ "IsNull(Sum(Case When m.Data < ? Then " + cred + " Else 0 End), 0) as CredAnosAnt, "
				+ "IsNull(Sum(Case When m.Data >= ? Then " + deb + " Else 0 End), 0) as DebAntAnoAct, "
				+ "IsNull(Sum(Case When m.Data >= ? Then " + cred + " Else 0 End), 0) as CredAntAnoAct "
				+ "from MovCliente m Where m.Codigo = ? and m.Estado <> 'A' and m.Data < ?", anoIni, anoIni, anoIni, anoIni, cli, per[0]);

		Object[] c = dados.linhas.get(0);
		Object[] s = saldo.linhas.get(0);
		double debAnt = d(s[0]) + d(s[2]), credAnt = d(s[1]) + d(s[3]), saldoAct = debAnt - credAnt, totDeb = 0, totCred = 0;
		List<String> l = cabecalho("Extrato de Conta");
		l.add("Cliente: " + cli + " - " + c[0] + "   Contribuinte: " + c[5]);
		l.add("De " + data(per[0]) + " a " + data(per[1]));
		l.add("");
		l.add(esq("Data", 11) + esq("Tipo", 6) + esq("Número", 10) + esq("Observações", 24) + dir("Débito", 14) + dir("Crédito", 14) + dir("Saldo", 14));
		l.add(esq("", 27) + esq("Saldo anterior", 24) + dir(num(debAnt), 14) + dir(num(credAnt), 14) + dir(num(saldoAct), 14));
		for (Object[] m : mov.linhas)
		{
			String af = Tabela.texto(m[8]);
			double v = "A".equals(m[7]) ? 0 : d(m[6]) * (af.endsWith("+") ? 1 : af.endsWith("-") ? -1 : 0);
			double vd = af.startsWith("C") ? 0 : v, vc = af.startsWith("D") ? 0 : v;
			totDeb += vd;
			totCred += vc;
			saldoAct += af.startsWith("D") ? v : af.startsWith("C") ? -v : 0;
			l.add(esq(data(m[0]), 11) + esq(Tabela.texto(m[2]), 6) + esq(Tabela.texto(m[4]), 10) + esq(Tabela.texto(m[5]), 24)
					+ dir(vd != 0 ? num(vd) : "", 14) + dir(vc != 0 ? num(vc) : "", 14) + dir(num(saldoAct), 14));
		}
		l.add(esq("", 27) + esq("Saldo final", 24) + dir(num(totDeb + debAnt), 14) + dir(num(totCred + credAnt), 14) + dir(num(saldoAct), 14));
		if (p.b("impSaldoPer"))
			l.add(esq("", 27) + esq("Saldo do período", 24) + dir(num(totDeb), 14) + dir(num(totCred), 14) + dir(num(totDeb - totCred), 14));
		return resposta(p, "Extrato_" + cli + "_" + per[1].replace("-", "") + ".pdf", l, mov, dados, arm, saldo);
	}

	/** The documents of the period (invoicing and client account; of one type, of the user), cancelled ones included. */
	public static String WeFatLine_GetDadosDiario(Pedido p) throws Exception
	{
		String[] per = periodo(p);
		List<Object> v = new ArrayList<>(Arrays.asList(per[0], per[1]));
		String filtro = "";
		if (p.s("tipo").trim().length() > 0)
		{
			filtro += " and m.Tipo = ?";
			v.add(p.s("tipo").trim());
		}
		if (p.b("soMovsUtil"))
		{
			filtro += " and m.Utilizador = ?";
			v.add(p.utilizador());
		}
		Tabela mov = BaseDados.consulta("MovDiario", "Select m.Data, m.Tipo, t.Descricao as TipoDesc, m.Numero, m.Codigo, m.Descricao as ClienteDesc, "
				+ "m.Estado, m.Valor, m.Desconto, m.Iva, m.ValorIRS, IsNull((Select Sum(i.Imposto) from ImpostosMovProduto i Where i.Tipo = m.Tipo "
				+ "and i.Numero = m.Numero and i.Ano = m.Ano and i.TabIva = ''), 0) as OINaoSuj, m.DescontoFinanceiro, m.TotalDoc from " + MOVS + " m "
				+ "Inner Join TabTipoMov t on t.Codigo = m.Tipo Where m.Data between ? and ? and t.Modulo In ('FC', 'CL')" + filtro
				+ " Order By m.Data, m.Tipo, m.Numero", v.toArray());

		List<String> l = cabecalho("Diário de Movimentos");
		l.add("De " + data(per[0]) + " a " + data(per[1]) + (p.s("tipo").trim().length() > 0 ? "   Tipo: " + p.s("tipo") : ""));
		l.add("");
		l.add(esq("Data", 11) + esq("Tipo", 6) + esq("Número", 10) + esq("Cliente", 30) + dir("Ilíquido", 12) + dir("IVA", 11) + dir("Total", 12));
		Map<String, double[]> tot = new LinkedHashMap<>();
		for (Object[] m : mov.linhas)
		{
			boolean anulado = "A".equals(m[6]);
			l.add(esq(data(m[0]), 11) + esq(Tabela.texto(m[1]), 6) + esq(Tabela.texto(m[3]), 10) + esq(m[4] + " " + m[5], 30)
					+ (anulado ? dir("ANULADO", 35) : dir(num(d(m[7])), 12) + dir(num(d(m[9])), 11) + dir(num(d(m[13])), 12)));
			if (!anulado)
			{
				double[] t = tot.computeIfAbsent(m[1] + " " + m[2], k -> new double[3]);
				t[0] += d(m[7]);
				t[1] += d(m[9]);
				t[2] += d(m[13]);
			}
		}
		l.add("");
		for (Map.Entry<String, double[]> t : tot.entrySet())
			l.add(esq("TOTAL de " + t.getKey(), 57) + dir(num(t.getValue()[0]), 12) + dir(num(t.getValue()[1]), 11) + dir(num(t.getValue()[2]), 12));
		return resposta(p, "Diario_" + per[0].replace("-", "") + "_" + per[1].replace("-", "") + ".pdf", l, mov);
	}

	/**
	 * The seller's accountability map for the period and the clients of a group, family and subfamily (of the user's
	 * documents): documents issued per type (orders too), client counts, sales VAT per rate and product lines per
	 * product and type (from the issued documents' lines), payments per method (P: paid out, R: received); and the
	 * heading of the user's warehouse and the client groups, families and subfamilies that the printout names.
	 */
	public static String WeFatLine_GetDadosPrestaContas(Pedido p) throws Exception
	{
		String[] per = periodo(p);
		List<Object> vc = new ArrayList<>();
		String cli = "";
		for (String[] f : new String[][] {{"Grupo", "grupo"}, {"Familia", "familia"}, {"SubFamilia", "subfamilia"}})
			if (p.s(f[1]).trim().length() > 0)
			{
				cli += " and c." + f[0] + " = ?";
				vc.add(p.s(f[1]).trim());
			}
		boolean util = p.b("soMovsUtil");
		// per query: the period, the user when asked, the client filter
		Tabela tipos = BaseDados.consulta("MovPrestaContas", "Select x.Tipo, t.Descricao, Count(*) as Contagem, t.AfectaCli as Afecta, t.Modulo, "
				+ "Sum(x.TotalDoc) as TotalMov from (Select m.Tipo, m.TotalDoc from MovCliente m Inner Join Clientes c on c.Codigo = m.Codigo "
				+ "Where m.Estado <> 'A' and m.Data between ? and ?" + (util ? " and m.Utilizador = ?" : "") + cli
				+ " Union All Select m.Tipo, m.TotalDoc from MovProcessos m Inner Join Clientes c on c.Codigo = m.Entidade "
				+ "Where m.Estado <> 'A' and m.Data between ? and ?" + (util ? " and m.Utilizador = ?" : "") + cli + ") x "
				+ "Inner Join TabTipoMov t on t.Codigo = x.Tipo Group By x.Tipo, t.Descricao, t.AfectaCli, t.Modulo Order By x.Tipo",
				valores(p, per, util, vc, 2));
		Tabela contagens = BaseDados.consulta("ContagensClientes", "Select (Select Count(*) from Clientes Where Template = 0) as TotClientes, "
				+ "(Select Count(*) from Clientes c Where c.Template = 0" + cli + ") as TotClientesFiltro, "
				+ "(Select Count(Distinct m.Codigo) from MovCliente m Inner Join Clientes c on c.Codigo = m.Codigo Where m.Estado <> 'A' "
				+ "and m.Data between ? and ?" + (util ? " and m.Utilizador = ?" : "") + cli + ") as TotCliMovCli, "
				+ "(Select Count(Distinct e.CodCliente) from CliMovEnc e Inner Join Clientes c on c.Codigo = e.CodCliente "
				+ "Where e.DataPedido between ? and ?" + (util ? " and e.Utilizador = ?" : "") + cli + ") as TotCliMovEnc",
				concat(vc, valores(p, per, util, vc, 2)));
		String linhas = "from MovProduto mp Inner Join Clientes c on c.Codigo = mp.Terceiro Where mp.CliFor = 'C' and mp.Fechado = 'S' "
				+ "and mp.Estado <> 'A' and mp.Data between ? and ?" + (util ? " and mp.Utilizador = ?" : "") + cli;
		Tabela iva = BaseDados.consulta("ResIva", "Select mp.IvaTabela as TabIva, IsNull(v.Descricao, '') as TabIvaDesc, mp.AfectaSTK as Afecta, "
				+ "mp.IvaTaxa as TaxIva, Sum(mp.ValorIliq - mp.TotalDesconto) as Incidencia, Sum(mp.TotalDesconto) as Desconto, "
				+ "Sum(mp.ValorIva) as ValIva " + linhas.replace(" Where ", " Left Join TabIva v on v.Codigo = mp.IvaTabela Where ")
				+ " Group By mp.IvaTabela, v.Descricao, mp.AfectaSTK, mp.IvaTaxa Order By mp.IvaTaxa, mp.IvaTabela", valores(p, per, util, vc, 1));
		Tabela pro = BaseDados.consulta("ResPro", "Select mp.Codigo, mp.Descricao, mp.Tipo, t.Descricao as TipoDesc, Sum(mp.ValorIliq) as ValorIliq, "
				+ "Sum(mp.TotalDesconto) as TotalDesconto, Sum(mp.ValorIva) as ValorIva "
				+ linhas.replace(" Where ", " Inner Join TabTipoMov t on t.Codigo = mp.Tipo Where ")
				+ " Group By mp.Codigo, mp.Descricao, mp.Tipo, t.Descricao Order By mp.Codigo, mp.Tipo", valores(p, per, util, vc, 1));
		Tabela caixa = BaseDados.consulta("ResCaixa", "Select cx.PagaComo, IsNull(pc.Descricao, '') as Descricao, "
				+ "Case t.AfectaCaixa When 'D+' Then 'R+' When 'D-' Then 'R-' When 'C+' Then 'P+' When 'C-' Then 'P-' Else 'NA' End as Afecta, "
				+ "Sum(cx.ValorTotal) as ValorTotal from MovCaixa cx Inner Join TabTipoMov t on t.Codigo = cx.Tipo "
				+ "Inner Join MovCliente m on m.Tipo = cx.Tipo and m.Numero = cx.Numero and m.Ano = cx.Ano "
				+ "Inner Join Clientes c on c.Codigo = m.Codigo Left Join PagaComo pc on pc.Codigo = cx.PagaComo "
				+ "Where m.Estado <> 'A' and cx.Data between ? and ?" + (util ? " and cx.Utilizador = ?" : "") + cli
				+ " Group By cx.PagaComo, pc.Descricao, t.AfectaCaixa Order By cx.PagaComo", valores(p, per, util, vc, 1));
		List<Tabela> ts = new ArrayList<>(Arrays.asList(tipos, contagens, iva, pro, caixa, armazem(p)));
		for (String tab : new String[] {"TabGrupoCli", "TabFamCli", "TabSubFamCli"})
			ts.add(BaseDados.consulta(tab, "Select Codigo, Descricao from " + tab + " Order By Codigo"));

		List<String> l = cabecalho("Mapa de Prestação de Contas");
		l.add("De " + data(per[0]) + " a " + data(per[1]) + "   Grupo: " + todos(p.s("grupo")) + "   Família: " + todos(p.s("familia"))
				+ "   Subfamília: " + todos(p.s("subfamilia")));
		l.add("Utilizador: " + (util ? p.utilizador() : "Todos"));
		l.add("");
		l.add(esq("TIPOS DE MOVIMENTO", 50) + dir("DOCS. EMITIDOS", 16) + dir("VALOR", 16));
		for (Object[] t : tipos.linhas)
			l.add(esq(t[0] + " " + t[1], 50) + dir(Tabela.texto(t[2]), 16) + dir(num(d(t[5])), 16));
		Object[] n = contagens.linhas.get(0);
		l.add("");
		l.add("CONTAGENS DE CLIENTES");
		String[] nomes = {"Nº Total de Clientes", "Nº de Clientes do Filtro", "Nº de Clientes com Documentos Emitidos", "Nº de Clientes com Encomendas Efetuadas"};
		for (int i = 0; i < 4; i++)
			l.add(esq(nomes[i], 66) + dir(Tabela.texto(n[i]), 16));
		l.add("");
		l.add(esq("TAB. IVA", 30) + dir("TAXA", 10) + dir("DESCONTO", 14) + dir("INCIDÊNCIA", 14) + dir("MONTANTE", 14));
		Map<String, double[]> taxas = new LinkedHashMap<>();
		for (Object[] i : iva.linhas)
		{
			double[] t = taxas.computeIfAbsent("[" + i[0] + "] " + i[1], k -> new double[] {d(i[3]), 0, 0, 0});
			for (int k = 1; k < 4; k++)
				t[k] += d(i[k == 1 ? 5 : k == 2 ? 4 : 6]) * sinal(Tabela.texto(i[2]));
		}
		for (Map.Entry<String, double[]> t : taxas.entrySet())
			l.add(esq(t.getKey(), 30) + dir(num(t.getValue()[0]), 10) + dir(num(t.getValue()[1]), 14) + dir(num(t.getValue()[2]), 14)
					+ dir(num(t.getValue()[3]), 14));
		l.add("");
		l.add(esq("FORMA PAGAMENTO", 54) + dir("PAGAM.", 14) + dir("RECEB.", 14));
		for (Object[] x : caixa.linhas)
		{
			String af = Tabela.texto(x[2]);
			double val = d(x[3]) * (af.endsWith("-") ? -1 : 1);
			l.add(esq("[" + x[0] + "] " + x[1], 54) + dir(af.startsWith("P") ? num(val) : "", 14) + dir(af.startsWith("R") ? num(val) : "", 14));
		}
		l.add("");
		l.add(esq("PRODUTO/TIPO", 42) + dir("ILÍQUIDO", 10) + dir("DESCONTO", 10) + dir("IVA", 10) + dir("TOTAL", 10));
		Object prod = null;
		for (Object[] x : pro.linhas)
		{
			if (!x[0].equals(prod))
				l.add("[" + x[0] + "] " + x[1]);
			prod = x[0];
			l.add(esq("   [" + x[2] + "] " + x[3], 42) + dir(num(d(x[4])), 10) + dir(num(d(x[5])), 10) + dir(num(d(x[6])), 10)
					+ dir(num(d(x[4]) - d(x[5]) + d(x[6])), 10));
		}
		return resposta(p, "PrestacaoContas_" + per[0].replace("-", "") + "_" + per[1].replace("-", "") + ".pdf", l, ts.toArray(new Tabela[0]));
	}

	/** The client's issued product lines of the period (of one product, of the user's documents), numbered by date. */
	public static String WeFatLine_GetDadosHistMovProCli(Pedido p) throws Exception
	{
		String[] per = periodo(p);
		List<Object> v = new ArrayList<>(Arrays.asList(p.s("cliente"), per[0], per[1]));
		String filtro = "";
		if (p.s("produto").trim().length() > 0)
		{
			filtro += " and mp.Codigo = ?";
			v.add(p.s("produto").trim());
		}
		if (p.b("soMovsUtil"))
		{
			filtro += " and mp.Utilizador = ?";
			v.add(p.utilizador());
		}
		Tabela mov = BaseDados.consulta("MovProHist", "Select Row_Number() Over (Order By mp.Data, mp.DataSys, mp.NumRegisto) as NumRegisto, "
				+ "mp.AfectaSTK as AfectaStk, mp.Data, mp.Tipo, mp.Numero, mp.Codigo, mp.Descricao, mp.QuantNormal, mp.Preco, mp.DescontoPer1, "
				+ "mp.DescontoPer2, mp.DescontoPer3 from MovProduto mp Where mp.Terceiro = ? and mp.CliFor = 'C' and mp.Fechado = 'S' "
				+ "and mp.Estado <> 'A' and mp.Data between ? and ?" + filtro + " Order By 1", v.toArray());
		Object nome = BaseDados.valor("Select Descricao from Clientes Where Codigo = ?", p.s("cliente"));

		List<String> l = cabecalho("Histórico de Movimentos Cliente/Produto");
		l.add("Cliente: " + p.s("cliente") + " - " + (nome == null ? "" : nome) + "   Produto: " + todos(p.s("produto")));
		l.add("De " + data(per[0]) + " a " + data(per[1]));
		l.add("");
		l.add(esq("Data", 11) + esq("Tipo", 6) + esq("Número", 10) + esq("Produto", 10) + esq("Descrição", 30) + dir("Quant.", 9) + dir("Preço", 10)
				+ dir("Desc. %", 8));
		for (Object[] m : mov.linhas)
			l.add(esq(data(m[2]), 11) + esq(Tabela.texto(m[3]), 6) + esq(Tabela.texto(m[4]), 10) + esq(Tabela.texto(m[5]), 10)
					+ esq(Tabela.texto(m[6]), 30) + dir(("S-".equals(m[1]) ? "-" : "") + num(d(m[7])), 9) + dir(num(d(m[8])), 10)
					+ dir(num(d(m[9])), 8));
		return resposta(p, "Historico_" + p.s("cliente") + "_" + per[1].replace("-", "") + ".pdf", l, mov);
	}

	//endregion

	//region shared

	/** A cancelled document (Estado 'A') is kept apart, in log_movcliente. */
	private static final String MOVS = "(Select * from MovCliente Union All Select * from log_movcliente Where Estado = 'A')";

	/** dataIni and dataFim ("yyyy-MM-dd"); one left empty leaves that end open. */
	private static String[] periodo(Pedido p)
	{
		String ini = p.s("dataIni").trim(), fim = p.s("dataFim").trim();
		return new String[] {ini.isEmpty() ? "1900-01-01" : ini, fim.isEmpty() ? "9999-12-31" : fim};
	}

	/** The values of a query whose parts each take the period, the user when asked, then the client filter. */
	private static Object[] valores(Pedido p, String[] per, boolean util, List<Object> cli, int partes)
	{
		List<Object> v = new ArrayList<>();
		for (int i = 0; i < partes; i++)
		{
			v.add(per[0]);
			v.add(per[1]);
			if (util)
				v.add(p.utilizador());
			v.addAll(cli);
		}
		return v.toArray();
	}

	private static Object[] concat(List<Object> a, Object[] b)
	{
		List<Object> v = new ArrayList<>(a);
		v.addAll(Arrays.asList(b));
		return v.toArray();
	}

	/**
	 * The .db3 of the report: its tables (empty unless fillTables) and DocPDF, which holds the PDF when createPDF
	 * asks for it; with directToPrinter the PDF also goes to the server printer named.
	 */
	private static String resposta(Pedido p, String nomePdf, List<String> linhas, Tabela... tabelas) throws Exception
	{
		List<Tabela> ts = new ArrayList<>(Arrays.asList(tabelas));
		if (!p.b("fillTables"))
			for (Tabela t : ts)
				t.linhas.clear();
		Tabela doc = new Tabela("DocPDF", "FileName", "File BLOB");
		if (p.b("createPDF"))
		{
			byte[] pdf = pdf(linhas);
			doc.linha(nomePdf, pdf);
			if (p.b("directToPrinter"))
			{
				String imp = p.s("printerName").trim();
				if (BaseDados.valor("Select Nome from ImpressorasServidor Where Nome = ?", imp) == null)
					return "exp_A impressora \"" + imp + "\" não está instalada no servidor.";
				synchronized (BaseDados.class)
				{
					try (PreparedStatement ps = BaseDados.con.prepareStatement("Insert Into ImpressoesServidor (Impressora, Documento, Paginas, "
							+ "Utilizador, DataSys) Values (?, ?, ?, ?, Current_Timestamp)"))
					{
						ps.setString(1, imp);
						ps.setString(2, nomePdf);
						ps.setInt(3, paginas(linhas.size()));
						ps.setString(4, p.utilizador());
						ps.executeUpdate();
					}
				}
			}
		}
		ts.add(doc);
		return BaseDados.db3(ts);
	}

	/** ParsArmazens: the heading lines of the user's warehouse, which the printed reports start with. */
	private static Tabela armazem(Pedido p) throws Exception
	{
		return BaseDados.consulta("ParsArmazens", "Select a.Linha1, a.Linha2, a.Linha3, a.Linha4, a.Linha5, a.Linha6, a.Linha7 from Armazens a "
				+ "Inner Join UtilConfGeral u on u.Armazem = a.Codigo Where u.Utilizador = ?", p.utilizador());
	}

	/** The report's first lines: the company and the title. */
	private static List<String> cabecalho(String titulo) throws Exception
	{
		List<String> l = new ArrayList<>();
		l.add(Tabela.texto(BaseDados.valor("Select Top 1 NomeEmpresa from ParamGeral")));
		l.add(titulo);
		return l;
	}

	private static double d(Object v)
	{
		return v == null ? 0 : v instanceof BigDecimal ? ((BigDecimal) v).doubleValue() : ((Number) v).doubleValue();
	}

	/** The sign of an amount by what its type moves: S+, D+, C- add; S-, D-, C+ take away; NA is nothing. */
	private static int sinal(String afecta)
	{
		return Arrays.asList("S+", "D+", "C-").contains(afecta) ? 1 : Arrays.asList("S-", "D-", "C+").contains(afecta) ? -1 : 0;
	}

	private static String num(double v)
	{
		return String.format(new Locale("pt", "PT"), "%,.2f", v + 0.0);
	}

	/** "yyyy-MM-dd..." as "dd/MM/yyyy". */
	private static String data(Object v)
	{
		String s = Tabela.texto(v);
		return s.length() >= 10 ? s.substring(8, 10) + "/" + s.substring(5, 7) + "/" + s.substring(0, 4) : s;
	}

	private static String todos(String codigo)
	{
		return codigo.trim().isEmpty() ? "Todos" : codigo.trim();
	}

	/** Left-aligned in w columns (cut to w - 1, so that a space follows). */
	private static String esq(String s, int w)
	{
		s = s.length() > w - 1 ? s.substring(0, w - 1) : s;
		return String.format("%-" + w + "s", s);
	}

	private static String dir(String s, int w)
	{
		return String.format("%" + w + "s", s);
	}

	//endregion

	//region PDF

	private static final Charset WINANSI = Charset.forName("windows-1252");
	private static final int LINHAS_PAGINA = 62;

	private static int paginas(int linhas)
	{
		return Math.max(1, (linhas + LINHAS_PAGINA - 1) / LINHAS_PAGINA);
	}

	/** A PDF of the lines in 9-point Courier on A4 pages: catalog, page tree, font, then each page and its text. */
	static byte[] pdf(List<String> linhas) throws IOException
	{
		int n = paginas(linhas.size());
		List<byte[]> obj = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < n; i++)
			kids.append(4 + 2 * i).append(" 0 R ");
		obj.add(ascii("<</Type/Catalog/Pages 2 0 R>>"));
		obj.add(ascii("<</Type/Pages/Kids[" + kids + "]/Count " + n + ">>"));
		obj.add(ascii("<</Type/Font/Subtype/Type1/BaseFont/Courier/Encoding/WinAnsiEncoding>>"));
		for (int i = 0; i < n; i++)
		{
			StringBuilder s = new StringBuilder("BT /F1 9 Tf 12 TL 40 802 Td");
			for (String l : linhas.subList(i * LINHAS_PAGINA, Math.min(linhas.size(), (i + 1) * LINHAS_PAGINA)))
				s.append("\n(").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(")'");
			byte[] texto = s.append("\nET").toString().getBytes(WINANSI);
			obj.add(ascii("<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 3 0 R>>>>/Contents " + (5 + 2 * i) + " 0 R>>"));
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			c.write(ascii("<</Length " + texto.length + ">>\nstream\n"));
			c.write(texto);
			c.write(ascii("\nendstream"));
			obj.add(c.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ascii("%PDF-1.4\n"));
		StringBuilder xref = new StringBuilder("xref\n0 " + (obj.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < obj.size(); i++)
		{
			xref.append(String.format("%010d 00000 n \n", out.size()));
			out.write(ascii((i + 1) + " 0 obj\n"));
			out.write(obj.get(i));
			out.write(ascii("\nendobj\n"));
		}
		int inicio = out.size();
		out.write(ascii(xref + "trailer\n<</Size " + (obj.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + inicio + "\n%%EOF\n"));
		return out.toByteArray();
	}

	private static byte[] ascii(String s)
	{
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	//endregion
}
