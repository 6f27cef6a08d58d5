// Stand-in for the company's server: what invoicing adds to the open document besides the lines the user enters
// (lines imported from earlier documents, discounts on the whole document, bonuses by the bonus rules of TabBonus and
// TabBonusProdutos), the earlier documents a line or a document refers to (a return's invoice, transport guides), and
// the e-invoice data of an issued document: the client's e-invoice processes (eInvoice_Processos), their attached
// files (eInvoice_Docs) and the documents sent under each (eInvoice_Documentos). The open document itself is
// Faturacao's. Also the quantity of fuel that the amount a client pays buys.
package standin.server;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaturacaoExtras
{
	//region importing lines of earlier documents (frmFaturaCli1_dlgImportDocs)

	/**
	 * Adds to the open document (user, type tipo, client) the listed lines of issued documents ("NumRegisto<@>
	 * quantity<§>..."), each with the quantity given and its own price, discounts and VAT, in the document's
	 * warehouse (armazem). A line imported into a return (a type that brings stock back) keeps the document it
	 * returns.
	 */
	public static String WeFatLine_FaturaCli1_LancaImportDocs(Pedido p) throws Exception
	{
		String u = p.utilizador(), tipo = p.s("tipo"), cliente = p.s("cliente");
		Faturacao.abre(u, tipo, cliente, p.s("data"));
		boolean devolucao = "S-".equals(BaseDados.valor("Select AfectaStk from TabTipoMov Where Codigo = ?", tipo));
		List<Tabela> linhas = new ArrayList<>();
		List<Double> quantidades = new ArrayList<>();
		for (String item : p.s("lista").split("<§>"))
		{
			String[] nq = item.split("<@>");
			if (nq.length < 2 || !nq[0].trim().matches("\\d+"))
				continue;
			Tabela l = BaseDados.consulta("", "Select * from MovProduto Where NumRegisto = ? and Fechado = 'S'", Integer.parseInt(nq[0].trim()));
			if (l.linhas.isEmpty())
				return "exp_A linha " + nq[0].trim() + " já não existe";
			linhas.add(l);
			quantidades.add(Faturacao.num(nq[1].replace(',', '.')));
		}
		if (linhas.isEmpty())
			return "exp_Não selecionou nenhum produto";
		for (int i = 0; i < linhas.size(); i++)
		{
			Tabela t = linhas.get(i);
			Object[] l = t.linhas.get(0);
			double q = quantidades.get(i), base = Faturacao.num(campo(t, l, "QuantNormal"));
			Pedido g = linha(p, campo(t, l, "Codigo"), campo(t, l, "Descricao"), q, campo(t, l, "Preco"));
			for (String[] c : new String[][] {{"d1", "DescontoPer1"}, {"d2", "DescontoPer2"}, {"d3", "DescontoPer3"}, {"ivaTabVenda", "IvaTabela"},
					{"unidadeVenda", "Unidade"}, {"vendedor", "Vendedor"}, {"obsLin", "ObsLinha"}, {"localizacao", "Localizacao"}, {"lote", "Lote"},
					{"loteDataFabrico", "DataFabrico"}, {"loteDataValidade", "DataValidade"}, {"estacao", "Estacao"}, {"sexo", "Sexo"},
					{"referencia", "Referencia"}, {"modelo", "Modelo"}, {"cor", "Cor"}, {"tamanho", "Tamanho"}, {"comprimento", "Comprimento"},
					{"fornecedor", "Fornece"}, {"precario", "PVPAplicado"}, {"outUniCod", "OutUniCod"}})
				g.param.put(c[0], campo(t, l, c[1]));
			g.param.put("outUniQuant", String.valueOf(base == 0 ? 0 : Faturacao.num(campo(t, l, "OutUniQuant")) * q / base));
			if (devolucao)
			{
				g.param.put("tipoDev", campo(t, l, "Tipo"));
				g.param.put("numeroDev", campo(t, l, "Numero"));
				g.param.put("anoDev", campo(t, l, "Ano"));
			}
			String r = Faturacao.gravaLinha(g);
			if (r.startsWith("exp_"))
				return r;
		}
		return "1";
	}

	/** A line for Faturacao.gravaLinha: the open document of p's user, type and client, in p's warehouse. */
	private static Pedido linha(Pedido p, String codigo, String descricao, double quantidade, Object preco)
	{
		Pedido g = new Pedido();
		g.param.put("utilizador", p.utilizador());
		g.param.put("tipoMov", p.s("tipo"));
		g.param.put("cliente", p.s("cliente"));
		g.param.put("armazem", p.s("armazem"));
		g.param.put("produto", "<TBL_Produtos><Codigo>" + Tabela.esc(codigo) + "</Codigo><Descricao>" + Tabela.esc(descricao) + "</Descricao></TBL_Produtos>");
		g.param.put("quantidade", String.valueOf(quantidade));
		g.param.put("preco", Tabela.texto(preco));
		return g;
	}

	private static String campo(Tabela t, Object[] linha, String coluna)
	{
		return Tabela.texto(linha[t.colunas.indexOf(coluna)]);
	}

	//endregion

	//region discounts on the whole document (frmFaturaCli1_dlgDescontos)

	/**
	 * Gives every line of the open document (user, type tipo, client) with a quantity and a price, except
	 * promotions ('D', 'T') and bonuses, the discounts d1, d2 and d3; one that is -1 stays as each line has it.
	 */
	public static String WeFatLine_FaturaCli1_LancaDescontos(Pedido p) throws Exception
	{
		double[] d = {p.d("d1"), p.d("d2"), p.d("d3")};
		for (double x : d)
			if (x > 100 || x < 0 && x != -1)
				return "exp_Os descontos têm que estar entre 0 e 100";
		for (Object[] l : BaseDados.consulta("", "Select NumRegisto, QuantNormal, Preco, DescontoPer1, DescontoPer2, DescontoPer3, IvaTaxa from MovProduto "
				+ "Where " + Faturacao.ABERTO + " and IsNull(Promocao, '') not in ('D', 'T') and IsNull(Bonus, 0) = 0 and QuantNormal > 0 and Preco <> 0",
				p.utilizador(), p.s("tipo"), p.s("cliente")).linhas)
		{
			double[] n = new double[3];
			for (int i = 0; i < 3; i++)
				n[i] = d[i] == -1 ? Faturacao.num(l[3 + i]) : d[i];
			double[] v = Faturacao.valores(Faturacao.num(l[1]), Faturacao.num(l[2]), n[0], n[1], n[2], Faturacao.num(l[6]));
			BaseDados.executa("Update MovProduto Set DescontoPer1 = ?, DescontoPer2 = ?, DescontoPer3 = ?, ValorIliq = ?, TotalDesconto = ?, ValorIva = ? "
					+ "Where NumRegisto = ?", n[0], n[1], n[2], v[0], v[1], v[2], l[0]);
		}
		Faturacao.retencao(Faturacao.ABERTO, p.utilizador(), p.s("tipo"), p.s("cliente"));
		return "1";
	}

	//endregion

	//region fuel sold by amount (frmFaturaCli1_Ins, frmFtTouch_DlgEditProduto)

	/**
	 * The quantity of fuel (a product with Especial '1') that the amount valorCombustiveis buys, VAT included, at the
	 * price given (without VAT) and the rate of the VAT table tabIva, less the client's line discounts:
	 * "quantity<@>d1<@>d2<@>d3", the quantity rounded to the quantities' decimal places (ParamGeral.CasaDecQuant), the
	 * discounts -1 when the client has none (the line keeps its own).
	 */
	public static String WeFatLine_FaturaCli1_Calcula_Valor_Combustiveis(Pedido p) throws Exception
	{
		if (p.d("preco") <= 0)
			return "exp_O preço tem que ser maior que zero";
		double taxa = Faturacao.num(BaseDados.valor("Select Taxa from TabIva Where Codigo = ?", p.s("tabIva")));
		List<Object[]> cl = BaseDados.consulta("", "Select Desconto1, Desconto2, Desconto3 from Clientes Where Codigo = ?", p.s("cliente")).linhas;
		Object[] c = cl.isEmpty() ? new Object[] {0, 0, 0} : cl.get(0);
		double[] d = {-1, -1, -1};
		// what the discounts leave of the price
		double resto = 1;
		if (Faturacao.num(c[0]) != 0 || Faturacao.num(c[1]) != 0 || Faturacao.num(c[2]) != 0)
			for (int i = 0; i < 3; i++)
			{
				d[i] = Faturacao.num(c[i]);
				resto *= 1 - d[i] / 100;
			}
		double q = p.d("valorCombustiveis") / (p.d("preco") * resto * (1 + taxa / 100));
		return BigDecimal.valueOf(q).setScale(Faturacao.casas("CasaDecQuant"), RoundingMode.HALF_UP).toPlainString() + "<@>" + d[0] + "<@>" + d[1]
				+ "<@>" + d[2];
	}

	//endregion

	//region bonuses (frmFaturaCli1_dlgBonus)

	/** TabBonus of Documento.db3: whether bonuses are applied to documents (AplicaPercDeduz_Conta). */
	static Tabela tabBonus() throws SQLException
	{
		return BaseDados.consulta("TabBonus", "Select AplicaPercDeduz_Conta from TabBonus");
	}

	/**
	 * The bonuses the open document (user, type tipo, client) earns (Bonus): for each rule in force on the
	 * document's date for a product of its lines (bonus lines aside), the rule's bonus quantity for every
	 * minimum quantity bought, with the stock and first location of the bonus product in the document's warehouse.
	 */
	public static String Get_Server_GET_Bonus(Pedido p) throws Exception
	{
		String u = p.utilizador(), tipo = p.s("tipo"), cliente = p.s("cliente"), data = Faturacao.data(u, tipo, cliente);
		Tabela bonus = new Tabela("Bonus", "NumRegisto INTEGER", "ProdutoBonus", "Descricao", "Bonus REAL", "Existencia REAL", "Localizacao", "Lote",
				"DataFabrico", "DataValidade", "Produto", "ComDeducao", "Armazem");
		for (Object[] r : BaseDados.consulta("", "Select r.Produto, r.ProdutoBonus, Floor(Sum(m.QuantNormal) / r.QuantMinima) * r.Bonus, r.ComDeducao, "
				+ "Min(m.Armazem), (Select Descricao from Produtos Where Codigo = Case When r.ProdutoBonus = '' Then r.Produto Else r.ProdutoBonus End) "
				+ "from TabBonusProdutos r Inner Join MovProduto m on m.Codigo = r.Produto and m.Fechado = 'N' and m.CliFor = 'C' and m.Utilizador = ? "
				+ "and m.Tipo = ? and m.Terceiro = ? and IsNull(m.Bonus, 0) = 0 "
				+ "Where r.QuantMinima > 0 and (r.Cliente = '' or r.Cliente = ?) and (r.DataIni = '' or r.DataIni <= ?) and (r.DataFim = '' or r.DataFim >= ?) "
				+ "Group by r.NumRegisto, r.Produto, r.ProdutoBonus, r.QuantMinima, r.Bonus, r.ComDeducao Having Sum(m.QuantNormal) >= r.QuantMinima "
				+ "Order by r.NumRegisto", u, tipo, cliente, cliente, data, data).linhas)
		{
			String produto = Tabela.texto(r[1]).isEmpty() ? Tabela.texto(r[0]) : Tabela.texto(r[1]);
			List<Object[]> stock = BaseDados.consulta("", "Select Localizacao, QuantExiste from ProdutosExistencias Where Codigo = ? and Armazem = ? "
					+ "Order by Localizacao", produto, r[4]).linhas;
			double existe = 0;
			for (Object[] s : stock)
				existe += Faturacao.num(s[1]);
			bonus.linha(bonus.linhas.size() + 1, r[1], r[5], Faturacao.num(r[2]), existe, stock.isEmpty() ? "" : stock.get(0)[0], "", "", "", r[0], r[3], r[4]);
		}
		return BaseDados.db3(Arrays.asList(bonus));
	}

	/**
	 * Adds the chosen bonuses ("ProdutoBonus<@>Armazem<@>Bonus<@>Localizacao<@>Lote<@>DataFabrico<@>DataValidade<@>
	 * Produto<@>ComDeducao<@>END<§>...") to the open document as bonus lines, free of charge: with deduction ('S') at
	 * the client's price less 100%, else at price 0.
	 */
	public static String WeFatLine_FaturaCli1_LancaBonus(Pedido p) throws Exception
	{
		String u = p.utilizador(), tipo = p.s("tipo"), cliente = p.s("cliente");
		for (String item : p.s("listaBonus").split("<§>"))
		{
			String[] f = item.split("<@>", -1);
			if (f.length < 9 || Faturacao.num(f[2]) <= 0)
				continue;
			String codigo = f[0].trim().isEmpty() ? f[7].trim() : f[0].trim();
			List<Tabela> t = Faturacao.produto(u, codigo, f[1], cliente);
			if (t == null)
				return "exp_O produto " + codigo + " não existe";
			Tabela vp = t.get(0), pr = t.get(1);
			Object[] v = vp.linhas.get(0);
			boolean deduz = f[8].trim().equalsIgnoreCase("S");
			Pedido g = linha(p, codigo, campo(vp, v, "Descricao"), Faturacao.num(f[2]), deduz ? v[vp.colunas.indexOf("Preco")] : 0.0);
			g.param.put("armazem", f[1]);
			g.param.put("d1", deduz ? "100" : "0");
			g.param.put("ivaTabVenda", campo(vp, v, "IvaVendas"));
			g.param.put("unidadeVenda", campo(pr, pr.linhas.get(0), "UnidadeVenda"));
			g.param.put("localizacao", f[3]);
			g.param.put("lote", f[4]);
			g.param.put("obsLin", "Bónus " + f[7].trim());
			g.param.put("vendedor", Tabela.texto(BaseDados.valor("Select Top 1 Vendedor from MovProduto Where " + Faturacao.ABERTO + " and Codigo = ? "
					+ "Order by NumRegisto", u, tipo, cliente, f[7].trim())));
			String id = Faturacao.gravaLinha(g);
			if (id.startsWith("exp_"))
				return id;
			BaseDados.executa("Update MovProduto Set Bonus = 1 Where Identifica = ? and Fechado = 'N'", id);
		}
		return "1";
	}

	//endregion

	//region earlier documents a line or a document refers to (frmFaturaCli1_dlgPesqDocDevol, _dlgSelGuias, _dlgPesqDocs)

	/** The client's sales (stock exits other than transport guides) of the product between the dates: DocsRefDev.db3 Docs. */
	public static String WeFatLine_FaturaCli1_GetDocsRefDev(Pedido p) throws Exception
	{
		List<Object> v = new ArrayList<>(Arrays.asList(p.s("cliente"), p.s("produto").trim()));
		String sql = "Select m.Tipo, m.Numero, m.Data, m.Terceiro, Sum(m.QuantNormal) as QuantNormal from MovProduto m "
				+ "Inner Join TabTipoMov t on t.Codigo = m.Tipo Where m.Fechado = 'S' and IsNull(m.Estado, 'N') = 'N' and m.CliFor = 'C' "
				+ "and m.Terceiro = ? and m.Codigo = ? and t.AfectaStk = 'S+' and t.GuiaTransp = 0" + datas(p, "m.Data", v)
				+ " Group by m.Tipo, m.Numero, m.Ano, m.Data, m.Terceiro Order by m.Data desc, m.Tipo, m.Numero";
		return BaseDados.db3(Arrays.asList(BaseDados.consulta("Docs", sql, v.toArray())));
	}

	/** " and column between the dates dataIni and dataFim" (each when given), its values added to v. */
	private static String datas(Pedido p, String coluna, List<Object> v)
	{
		String s = "";
		if (p.s("dataIni").trim().length() >= 10)
		{
			s += " and " + coluna + " >= ?";
			v.add(LocalDate.parse(p.s("dataIni").trim().substring(0, 10)));
		}
		if (p.s("dataFim").trim().length() >= 10)
		{
			s += " and " + coluna + " <= ?";
			v.add(LocalDate.parse(p.s("dataFim").trim().substring(0, 10)));
		}
		return s;
	}

	/**
	 * MovProGuias of mpguias.db3: whether the closing asks for transport-guide references (the user's
	 * UtilConfGeral.PedirNumGuia, 1 always, 2 asking first) when a sale (a stock exit that is no guide) is closed
	 * for a client with guides that no issued line refers to yet; and the reference the user asked to be
	 * proposed on the next document.
	 */
	static Tabela movProGuias(String utilizador, String tipo, String cliente) throws SQLException
	{
		Object pede = BaseDados.valor("Select u.PedirNumGuia from UtilConfGeral u, TabTipoMov t Where u.Utilizador = ? and t.Codigo = ? "
				+ "and t.AfectaStk = 'S+' and t.GuiaTransp = 0 and exists (Select 1 from MovCliente g Inner Join TabTipoMov tg on tg.Codigo = g.Tipo "
				+ "Where tg.GuiaTransp = 1 and g.Codigo = ? and g.Estado <> 'A' and not exists (Select 1 from MovProduto l Where l.Fechado = 'S' "
				+ "and l.GuiaRef = g.NumDocAT))", utilizador, tipo, cliente);
		List<Object[]> prop = BaseDados.consulta("", "Select Tipo, Numero, Ano from PropostaGuias Where Utilizador = ?", utilizador).linhas;
		Object[] r = prop.isEmpty() ? new Object[] {"", "", ""} : prop.get(0);
		return new Tabela("MovProGuias", "intMostraSelGuias INTEGER", "strTipo", "strNumero", "strAno", "chkPropoeDadosNoPrxDoc INTEGER")
				.linha((int) Faturacao.num(pede), r[0], r[1], r[2], prop.isEmpty() ? 0 : 1);
	}

	/**
	 * The transport guides (of type tipo, number numero and year ano, for the client, when given) issued between
	 * the dates, the last 90 days when none are given: mpguias_docs.db3 Docs, and Inicio with the dates searched.
	 */
	public static String GetDocumentos_Guias(Pedido p) throws Exception
	{
		if (p.s("dataIni").trim().isEmpty() && p.s("dataFim").trim().isEmpty())
		{
			p.param.put("dataIni", LocalDate.now().minusDays(90).toString());
			p.param.put("dataFim", LocalDate.now().toString());
		}
		List<Object> v = new ArrayList<>();
		StringBuilder sql = new StringBuilder("Select m.Tipo, t.Descricao as TipoDescricao, m.Numero, m.Data, m.TotalDoc, m.Descricao, m.Contribuinte, "
				+ "m.Codigo as MCodigo from MovCliente m Inner Join TabTipoMov t on t.Codigo = m.Tipo Where t.GuiaTransp = 1 and m.Estado <> 'A'");
		String[][] filtros = {{"tipo", "m.Tipo"}, {"numero", "m.Numero"}, {"ano", "m.Ano"}, {"cliente", "m.Codigo"}};
		for (String[] f : filtros)
			if (p.s(f[0]).trim().length() > 0)
			{
				sql.append(" and ").append(f[1]).append(" = ?");
				v.add(f[0].equals("numero") && p.s(f[0]).trim().matches("\\d+") ? String.format("%08d", Long.parseLong(p.s(f[0]).trim())) : p.s(f[0]).trim());
			}
		sql.append(datas(p, "m.Data", v)).append(" Order by m.Data desc, m.Tipo, m.Numero");
		return BaseDados.db3(Arrays.asList(BaseDados.consulta("Docs", sql.toString(), v.toArray()),
				new Tabela("Inicio", "NumRegisto INTEGER", "DataIni", "DataFim").linha(1, p.s("dataIni").trim(), p.s("dataFim").trim())));
	}

	/**
	 * Stores the guide references of the open document's lines ("NumRegisto:reference;...") and, when chkPropoe is
	 * 1, the guide (tipo, numero, ano) to propose on the user's next document.
	 */
	public static String WeFatLine_FaturaCli1_MovProGuias_Grava(Pedido p) throws Exception
	{
		for (String par : p.s("lista").split(";"))
		{
			int k = par.indexOf(':');
			if (k > 0 && par.substring(0, k).trim().matches("\\d+"))
				BaseDados.executa("Update MovProduto Set GuiaRef = ? Where NumRegisto = ? and Fechado = 'N' and Utilizador = ?", par.substring(k + 1).trim(),
						Integer.parseInt(par.substring(0, k).trim()), p.utilizador());
		}
		BaseDados.executa("Delete from PropostaGuias Where Utilizador = ?", p.utilizador());
		if (p.i("chkPropoe") == 1)
			BaseDados.executa("Insert into PropostaGuias (Utilizador, Tipo, Numero, Ano) values (?, ?, ?, ?)", p.utilizador(), p.s("tipo").trim(),
					p.s("numero").trim(), p.s("ano").trim());
		return "1";
	}

	//endregion

	//region e-invoice data of an issued document (frmEInvoice)

	/** The columns of a process as the screen reads and sends them (eInv_Movimentos). */
	private static final String PROCESSO = "NumProcesso, Descricao, Observa, DataInicial, DataFinal, PeriodoFactura, RefAvisoEnvio, NumAvisoRecRef, "
			+ "NumContrato, NumCompromisso, NumRequisicao, NumAcordoQuadro, NumCabimento, TermosPagamento, Ref_Encomenda, Ref_OrdemVenda, Ref_Fatura, "
			+ "Ref_NotaDebito, Ref_NotaCredito, InfoAdicional_Descricao1, InfoAdicional_Valor1, InfoAdicional_Descricao2, InfoAdicional_Valor2, "
			+ "InfoAdicional_Descricao3, InfoAdicional_Valor3, InfoAdicional_Descricao4, InfoAdicional_Valor4, ObsFixaFAC, ObsFixaND, ObsFixaNC, "
			+ "CodigoComprador, LocalEntregaGLN, Recebe_Id, Recebe_Nome, Recebe_RegConserv, Cliente, TipoPaga, TipoPaga_IBAN, TipoPaga_SWIFT, "
			+ "TipoPaga_IDConta, TipoPaga_ContaPrinc, TipoPaga_NomeTitCart, TipoPaga_TipoCartao, TipoPaga_NumMandato, TipoPaga_ContaDebitar, "
			+ "RepLegFor_Nome, RepLegFor_Contrib, RepLegFor_Morada1, RepLegFor_Morada2, RepLegFor_Morada3, RepLegFor_CodPost, RepLegFor_Distrito, "
			+ "RepLegFor_Pais, MontantePrePago, Email, EntidadeEnvio, Obriga_NumCompromisso, Obriga_Ref_Encomenda, AplicaDatas";

	/** Whether the client's documents carry e-invoice data (the client has e-invoice processes): 1 or 0. */
	static int temEInvoice(String cliente) throws SQLException
	{
		return Faturacao.num(BaseDados.valor("Select Count(*) from eInvoice_Processos Where Cliente = ?", cliente)) > 0 ? 1 : 0;
	}

	/**
	 * EInvoice_ini.db3 for the issued document: eInvoice_Ini (which fixed note the type takes, by its
	 * classification, and, for a credit or debit note, the invoices its lines return), eInv_Movimentos (the
	 * client's processes) and eInv_Docs (their files).
	 */
	public static String WeFatLine_eInvoice_Ini(Pedido p) throws Exception
	{
		String tipo = p.s("tipo"), ano = p.s("data").trim().length() >= 4 ? p.s("data").trim().substring(0, 4) : "";
		String classe = Tabela.texto(BaseDados.valor("Select TipoMovClassifica from TabTipoMov Where Codigo = ?", tipo)).trim();
		StringBuilder faturas = new StringBuilder();
		for (Object[] d : BaseDados.consulta("", "Select Distinct IsNull(c.NumDocAT, '') from MovProduto m Inner Join MovCliente c "
				+ "on m.ChaveDevolucao = c.Tipo + ';' + c.Numero + ';' + c.Ano Where m.Tipo = ? and m.Numero = ? and m.Ano = ? and m.Fechado = 'S'",
				tipo, p.s("numero"), ano).linhas)
			faturas.append(faturas.length() > 0 ? ", " : "").append(d[0]);
		Tabela ini = new Tabela("eInvoice_Ini", "txtObsFixaFAC_Enabled INTEGER", "txtObsFixaND_Enabled INTEGER", "txtObsFixaNC_Enabled INTEGER",
				"txtRef_Fatura_Text", "TipoMovClassifica").linha(Arrays.asList("FT", "FS", "FR").contains(classe) ? 1 : 0, classe.equals("ND") ? 1 : 0,
				classe.equals("NC") ? 1 : 0, faturas.toString(), classe);
		return BaseDados.db3(Arrays.asList(ini,
				BaseDados.consulta("eInv_Movimentos", "Select " + PROCESSO + " from eInvoice_Processos Where Cliente = ? Order by NumProcesso", p.s("cliente")),
				BaseDados.consulta("eInv_Docs", "Select d.NumProcesso, d.NomeFicheiro, d.NomeFicheiro as Filename, d.Ficheiro, d.Chave, d.CHK, "
						+ "0 as RegistoLocal from eInvoice_Docs d Inner Join eInvoice_Processos e on e.NumProcesso = d.NumProcesso Where e.Cliente = ? "
						+ "Order by d.NumRegisto", p.s("cliente"))));
	}

	/**
	 * Stores the process numProcesso as the uploaded copy of EInvoice_ini.db3 (serverFileName) holds it: its data
	 * (eInv_Movimentos), the files added on the device (eInv_Docs with RegistoLocal 1) and which files go with it
	 * (CHK); the document (tipo, numero, data) is sent under that process. Answers "" (nothing to show).
	 */
	public static String WeFatLine_FaturaCli1_eInvoice_Grava(Pedido p) throws Exception
	{
		File f = BaseDados.ficheiro(p.s("serverFileName"));
		if (!f.isFile())
			return "exp_O ficheiro " + p.s("serverFileName") + " não existe no servidor";
		String np = p.s("numProcesso");
		if (BaseDados.valor("Select NumRegisto from eInvoice_Processos Where NumProcesso = ?", np) == null)
			return "exp_O processo " + np + " não existe";
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getPath()))
		{
			List<String> cols = new ArrayList<>(Arrays.asList(PROCESSO.split(", ")));
			cols.remove("NumProcesso");
			try (PreparedStatement ps = c.prepareStatement("Select " + String.join(", ", cols) + " from eInv_Movimentos Where NumProcesso = ?"))
			{
				ps.setString(1, np);
				ResultSet rs = ps.executeQuery();
				if (!rs.next())
					return "exp_O processo " + np + " não foi enviado";
				List<Object> v = new ArrayList<>();
				for (int i = 1; i <= cols.size(); i++)
					v.add(rs.getObject(i) == null ? "" : rs.getObject(i));
				v.add(np);
				BaseDados.executa("Update eInvoice_Processos Set " + String.join(" = ?, ", cols) + " = ? Where NumProcesso = ?", v.toArray());
			}
			try (PreparedStatement ps = c.prepareStatement("Select NomeFicheiro, Ficheiro, Chave, CHK, RegistoLocal from eInv_Docs Where NumProcesso = ?"))
			{
				ps.setString(1, np);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					if (rs.getInt(5) == 1)
						BaseDados.executa("Insert into eInvoice_Docs (NumProcesso, NomeFicheiro, Ficheiro, Chave, CHK) values (?, ?, ?, ?, ?)", np,
								rs.getString(1), rs.getBytes(2), rs.getString(3), rs.getInt(4));
					else
						BaseDados.executa("Update eInvoice_Docs Set CHK = ? Where Chave = ? and NumProcesso = ?", rs.getInt(4), rs.getString(3), np);
			}
		}
		f.delete();
		String data = p.s("data").trim();
		BaseDados.executa("Insert into eInvoice_Documentos (Tipo, Numero, Ano, NumProcesso, DataSys) values (?, ?, ?, ?, current_timestamp)", p.s("tipo"),
				p.s("numero"), data.length() >= 4 ? data.substring(0, 4) : "", np);
		return "";
	}

	//endregion
}
