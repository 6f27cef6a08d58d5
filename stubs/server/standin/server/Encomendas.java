// Stand-in for the company's server: the client-order methods that frmEncCli1 and its line entry and closing
// screens call, and the print checks and PDF of an issued document. An order is a CliMovEnc row with its
// CliMovEncLinhas, open while Situacao is ' ' and numbered from movement type ENCOM; closing it issues it as a
// process (MovProcessos 'ENCOM', the order's number) with its lines and totals, which is what gets printed.
package standin.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Encomendas
{
	/** The movement type that numbers orders and that an issued order is filed under. */
	static final String TIPO = "ENCOM";

	//region order lines

	/** Totalizadores, Clientes and EncAberta (the order's lines) of an order; none when numEnc is blank (a new order). */
	public static String WeFatLine_EncCli1_Ini(Pedido p) throws Exception
	{
		Tabela linhas = BaseDados.consulta("EncAberta", "Select * from CliMovEncLinhas Where NumEnc = ? and NumEnc <> '' Order By NumRegisto",
				p.s("numEnc").trim());
		Tabela clientes = BaseDados.consulta("Clientes", "Select Codigo, Descricao from Clientes Where Codigo = ?", p.s("cliente"));
		return BaseDados.db3(Arrays.asList(totalizadores(p.s("numEnc").trim()), clientes, linhas));
	}

	/**
	 * Deletes one line (numReg) or all of them (0): the order's number, or "" once it has no lines left, when the
	 * order goes and its number is given back if it was the last one issued.
	 */
	public static String WeFatLine_EncCli1_EliminaLinha(Pedido p) throws Exception
	{
		String numEnc = p.s("numEnc").trim();
		String erro = encomendaAberta(numEnc);
		if (erro != null)
			return "exi_" + erro + ".";
		int n = p.i("numReg") == 0 ? BaseDados.executa("Delete from CliMovEncLinhas Where NumEnc = ?", numEnc)
				: BaseDados.executa("Delete from CliMovEncLinhas Where NumEnc = ? and NumRegisto = ?", numEnc, p.i("numReg"));
		if (n == 0)
			return "exi_A linha indicada já não existe na encomenda nº " + numEnc + ".";
		if (BaseDados.valor("Select Top 1 NumRegisto from CliMovEncLinhas Where NumEnc = ?", numEnc) != null)
			return numEnc;
		BaseDados.executa("Delete from CliMovEnc Where NumEnc = ?", numEnc);
		BaseDados.executa("Update TabTipoMov Set Mov_UltNumero = ? Where Codigo = ? and Mov_UltNumero = ?",
				String.format("%08d", Long.parseLong(numEnc) - 1), TIPO, numEnc);
		return "";
	}

	/**
	 * The product (by code or barcode, or the line's) as the line entry shows it: VerProduto (the line's values: the client's
	 * price list and discounts, or the line's own when numRegisto names one), Produtos, TabDescProQuant and
	 * Mensagens (a product that doesn't exist or is inactive stops; one already in the order asks to go on).
	 */
	public static String WeFatLine_EncCli1_Ins_VerProduto(Pedido p) throws Exception
	{
		// a line being changed is opened without its product's code
		if (p.s("produto").trim().isEmpty() && p.i("numRegisto") > 0)
			p.param.put("produto", Tabela.texto(BaseDados.valor("Select CodProduto from CliMovEncLinhas Where NumRegisto = ? and NumEnc = ?",
					p.i("numRegisto"), p.s("numEnc").trim())));
		Tabela produtos = BaseDados.consulta("Produtos", "Select NumRegisto, Codigo, Descricao, Servico, Portes, Cubicagem, UnidadeVenda, "
				+ "PrecoVenda1, PrecoVenda2, PrecoVenda3, PrecoVenda4, PrecoVenda5, PrecoVenda6, PrecoVenda7, Referencia, OutUnidades, Lote, "
				+ "FormulaLote, PrecoVendaArm, PrecoVendaArmPVP, PrecoVendaArmPVPMax, FitoFarmaceutico, SAFT_SerialNumber, QtyConverteEtiquetas, "
				+ "Diversos from Produtos Where NumRegisto = (Select Min(NumRegisto) from Produtos Where Codigo = ? or (CodigoBarras = ? and CodigoBarras <> ''))",
				p.s("produto").trim(), p.s("produto").trim());
		Tabela msg = new Tabela("Mensagens", "NumRegisto INTEGER", "Titulo", "Msg", "Continua INTEGER", "Vista INTEGER", "Password", "B1_Cap", "B2_Cap");
		if (produtos.linhas.isEmpty())
		{
			msg.linha(1, "Produto", "O produto " + p.s("produto").trim() + " não existe.", 0, 0, "", "", "");
			return BaseDados.db3(Arrays.asList(new Tabela("VerProduto", "Produto"), produtos,
					BaseDados.consulta("TabDescProQuant", "Select * from TabDescProQuant Where Produto = ?", p.s("produto").trim()), msg));
		}
		Object[] pro = produtos.linhas.get(0);
		String codigo = Tabela.texto(pro[1]);
		Object[] pro2 = BaseDados.consulta("", "Select Situacao, IvaTabVenda from Produtos Where NumRegisto = ?", pro[0]).linhas.get(0);

		List<Object[]> cli = BaseDados.consulta("", "Select PrecoStock, Desconto1, Desconto2, Desconto3, Vendedor from Clientes Where Codigo = ?",
				p.s("cliente")).linhas;
		Object[] c = cli.isEmpty() ? new Object[] {"1", 0, 0, 0, ""} : cli.get(0);
		String precario = Tabela.texto(c[0]).trim().matches("[1-7]") ? Tabela.texto(c[0]).trim() : "1";
		Object quantDef = BaseDados.valor("Select QuantDef from UtilConfGeral Where Utilizador = ?", p.utilizador());
		Map<String, Object> vp = new LinkedHashMap<>();
		vp.put("NumRegisto", 0);
		vp.put("Produto", codigo);
		vp.put("Descricao", pro[2]);
		vp.put("Quantidade", quantDef == null || ((BigDecimal) quantDef).signum() <= 0 ? BigDecimal.ONE : quantDef);
		vp.put("Preco", pro[6 + Integer.parseInt(precario)]);
		vp.put("ExistGeral", BaseDados.valor("Select IsNull(Sum(QuantExiste), 0) from ProdutosExistencias Where Codigo = ?", codigo));
		vp.put("ExistArm", BaseDados.valor("Select IsNull(Sum(QuantExiste), 0) from ProdutosExistencias Where Codigo = ? and Armazem = ?",
				codigo, p.s("armazem")));
		vp.put("IvaVendas", pro2[1]);
		vp.put("IvaVendasTaxa", BaseDados.valor("Select Taxa from TabIva Where Codigo = ?", pro2[1]));
		for (int i = 1; i <= 7; i++)
			vp.put("PVP" + i, pro[6 + i]);
		for (String e : new String[] {"evalQuantidade_E", "evalPreco_E", "evalDesconto1_E", "evalDesconto2_E", "evalDesconto3_E", "txtUnidVend_E",
				"txtObsLinha_E", "txtVendedor_E", "eselPreco_E", "txtIva_E"})
			vp.put(e, 1);
		// a free-text product's description may be written
		vp.put("lblProduto_Enabled", pro[24]);
		vp.put("Diversos", pro[24]);
		vp.put("ObsLinha", "");
		vp.put("Vendedor", c[4]);
		vp.put("D1", c[1]);
		vp.put("D2", c[2]);
		vp.put("D3", c[3]);
		vp.put("Precario", precario);
		vp.put("PromocaoPrecoValor", "");
		vp.put("cliproval_Condicao", "");
		vp.put("CB_Interatividade", "");
		if (p.i("numRegisto") > 0)
		{
			Tabela lin = BaseDados.consulta("", "Select CliMovEncLinhas.NumRegisto, DescProduto as Descricao, Quantidade, PrecoVenda as Preco, IvaTabVenda as IvaVendas, "
					+ "TabIva.Taxa as IvaVendasTaxa, ObsLinha, Vendedor, Desc1 as D1, Desc2 as D2, Desc3 as D3, PrecoFixo as enc_alt_precofixo, "
					+ "UnidadeVenda as enc_alt_unidade, Estacao as enc_alt_estacao, Sexo as enc_alt_sexo, Referencia as enc_alt_referencia, "
					+ "Modelo as enc_alt_modelo, Cor as enc_alt_cor, Tamanho as enc_alt_tamanho, Comprimento as enc_alt_comprimento, "
					+ "Fornece as enc_alt_fornece, QuantConvert as enc_alt_quantconvert, Cubicagem1 as enc_alt_cub1, Cubicagem2 as enc_alt_cub2, "
					+ "Cubicagem3 as enc_alt_cub3, QuantCubicagem as enc_alt_quantcub, Paletes as enc_alt_paletes, Pecas as enc_alt_pecas, "
					+ "'' as enc_alt_numobra from CliMovEncLinhas Left Join TabIva on TabIva.Codigo = CliMovEncLinhas.IvaTabVenda "
					+ "Where CliMovEncLinhas.NumRegisto = ? and NumEnc = ?", p.i("numRegisto"), p.s("numEnc").trim());
			if (lin.linhas.isEmpty())
				return "exp_A linha indicada já não existe na encomenda nº " + p.s("numEnc").trim() + ".";
			for (int i = 0; i < lin.colunas.size(); i++)
				vp.put(lin.colunas.get(i), lin.linhas.get(0)[i]);
		}
		Tabela verProduto = new Tabela("VerProduto");
		for (Map.Entry<String, Object> e : vp.entrySet())
		{
			verProduto.colunas.add(e.getKey());
			verProduto.tipos.add(e.getValue() instanceof Integer ? "INTEGER" : e.getValue() instanceof Number ? "REAL" : "TEXT");
		}
		verProduto.linha(vp.values().toArray());

		if (!Tabela.texto(pro2[0]).trim().equals("0"))
			msg.linha(1, "Produto inactivo", "O produto " + codigo + " - " + pro[2] + " está inactivo e não pode ser encomendado.", 0, 0, "", "", "");
		else if (p.i("numRegisto") == 0 && BaseDados.valor("Select Top 1 NumRegisto from CliMovEncLinhas Where NumEnc = ? and NumEnc <> '' "
				+ "and CodProduto = ?", p.s("numEnc").trim(), codigo) != null)
			msg.linha(1, "Produto já encomendado", "O produto " + codigo + " - " + pro[2] + " já existe na encomenda nº "
					+ p.s("numEnc").trim() + ".", 1, 0, "", "Voltar", "Continuar");
		return BaseDados.db3(Arrays.asList(verProduto, produtos,
				BaseDados.consulta("TabDescProQuant", "Select * from TabDescProQuant Where Produto = ?", codigo), msg));
	}

	/**
	 * Saves a line (numRegisto 0 adds one) of the order numEnc; a blank numEnc opens a new order for the client under
	 * the next ENCOM number. "numEnc;dataPedido;dataPrevista".
	 */
	public static String WeFatLine_EncCli1_Ins_GravaLinha(Pedido p) throws Exception
	{
		String numEnc = p.s("numEnc").trim();
		Object produto = BaseDados.valor("Select Codigo from Produtos Where Codigo = ?", p.s("produto"));
		if (produto == null)
			return "exp_O produto " + p.s("produto") + " não existe.";
		if (numEnc.isEmpty())
		{
			List<Object[]> c = BaseDados.consulta("", "Select Descricao, Deferencia, Morada, Local, CodPost, Contribuinte, Vendedor from Clientes "
					+ "Where Codigo = ?", p.s("cliente")).linhas;
			if (c.isEmpty())
				return "exp_O cliente " + p.s("cliente") + " não existe.";
			numEnc = Faturacao.proximo(TIPO);
			BaseDados.executa("Update TabTipoMov Set Mov_UltNumero = ? Where Codigo = ?", numEnc, TIPO);
			String pedido = data(p.s("dataPedido"));
			Object[] k = c.get(0);
			BaseDados.executa("Insert into CliMovEnc (NumEnc, CodCliente, Descricao, Deferencia, Morada, Local, CodPostal, Contribuinte, DataPedido, "
					+ "DataPrevista, Situacao, Utilizador, Armazem, Vendedor) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ' ', ?, ?, ?)", numEnc,
					p.s("cliente"), k[0], k[1], k[2], k[3], k[4], k[5], java.sql.Date.valueOf(pedido),
					java.sql.Date.valueOf(p.s("dataPrevista").trim().isEmpty() ? pedido : data(p.s("dataPrevista"))), p.utilizador(),
					p.s("armazem"), p.s("vendedor").trim().isEmpty() ? k[6] : p.s("vendedor"));
		}
		else
		{
			String erro = encomendaAberta(numEnc);
			if (erro != null)
				return "exp_" + erro + ".";
		}
		Object[] enc = BaseDados.consulta("", "Select DataPedido, DataPrevista from CliMovEnc Where NumEnc = ?", numEnc).linhas.get(0);
		Object[] v = {p.s("produto"), p.s("descricaoProduto"), p.d("quantidade"), p.s("unidadeVenda"), p.d("preco"), p.d("preco"),
				p.i("precoFixo"), p.d("d1"), p.d("d2"), p.d("d3"), p.s("tabIva"), p.s("promocaoPrecoValor"), p.s("armazem"), p.s("vendedor"),
				p.s("observacoes"), enc[1], p.d("quantCub"), p.d("cub1"), p.d("cub2"), p.d("cub3"), p.d("quantConvert"), p.d("paletes"),
				p.d("pecas"), p.s("estacao"), p.s("sexo"), p.s("referencia"), p.s("modelo"), p.s("cor"), p.s("tamanho"), p.s("comprimento"),
				p.s("fornece"), numEnc, p.i("numRegisto")};
		String cols = "CodProduto, DescProduto, Quantidade, UnidadeVenda, PrecoVenda, PrecoAplic, PrecoFixo, Desc1, Desc2, Desc3, IvaTabVenda, "
				+ "Promocao, Armazem, Vendedor, ObsLinha, DataPrevista, QuantCubicagem, Cubicagem1, Cubicagem2, Cubicagem3, QuantConvert, Paletes, "
				+ "Pecas, Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, Comprimento, Fornece";
		if (p.i("numRegisto") > 0)
		{
			if (BaseDados.executa("Update CliMovEncLinhas Set " + cols.replace(",", " = ?,") + " = ? Where NumEnc = ? and NumRegisto = ?", v) == 0)
				return "exp_A linha indicada já não existe na encomenda nº " + numEnc + ".";
		}
		else
			BaseDados.executa("Insert into CliMovEncLinhas (" + cols + ", NumEnc) values (" + "?, ".repeat(31) + "?)", Arrays.copyOf(v, 32));
		return numEnc + ";" + enc[0] + ";" + enc[1];
	}

	/** The values a line shows in "Ver Tot.": iliquid<@>discount<@>net<@>VAT<@>total, as text. */
	public static String WeFatLine_FaturaCli1_TotaisLinha(Pedido p) throws Exception
	{
		Object taxa = BaseDados.valor("Select Taxa from TabIva Where Codigo = ?", p.s("tabIva"));
		BigDecimal[] v = linha(p.d("quant"), p.d("preco"), p.d("d1"), p.d("d2"), p.d("d3"), taxa == null ? 0 : ((BigDecimal) taxa).doubleValue());
		StringBuilder sb = new StringBuilder();
		for (BigDecimal x : new BigDecimal[] {v[0], v[1], v[0].subtract(v[1]), v[2], v[0].subtract(v[1]).add(v[2])})
			sb.append(sb.length() > 0 ? "<@>" : "").append(String.format(new Locale("pt", "PT"), "%,.2f", x));
		return sb.toString();
	}

	//endregion

	//region closing

	/**
	 * The closing screen's data: MsgErro (an order without lines), CliMovEnc (its header), MotivosIseIva (the exempt
	 * VAT tables of its lines with their reason), TabMotivosIseIva, EncCli0Ini (billing addresses, EDI).
	 */
	public static String WeFatLine_EncCli1_Fecho_Ini(Pedido p) throws Exception
	{
		String numEnc = p.s("numEncomenda").trim();
		Tabela msg = new Tabela("MsgErro", "Msg");
		if (BaseDados.valor("Select Top 1 NumRegisto from CliMovEncLinhas Where NumEnc = ? and NumEnc <> ''", numEnc) == null)
			msg.linha("A encomenda não tem lançamentos");
		Tabela enc = BaseDados.consulta("CliMovEnc", "Select RefInterna, Maquina, Observa, Descricao, Deferencia, Morada, Local, CodPostal, "
				+ "Contribuinte, NumEncCliente_EDI, CodigoFornecedor_EDI, EAN_Facturar_EDI from CliMovEnc Where NumEnc = ?", numEnc);
		Tabela motivos = BaseDados.consulta("MotivosIseIva", "Select distinct TabIva.Codigo as IvaTabVenda, TabIva.MotivoIseIva from CliMovEncLinhas "
				+ "Inner Join TabIva on TabIva.Codigo = CliMovEncLinhas.IvaTabVenda Where CliMovEncLinhas.NumEnc = ? and TabIva.Taxa = 0", numEnc);
		Object moradas = BaseDados.valor("Select Count(*) from ClientesMoradas Where Cliente = ? and TipoMorada = 'N'", p.s("cliente"));
		Tabela ini = new Tabela("EncCli0Ini", "TemMoradasAlt INTEGER", "EDI INTEGER").linha(((Number) moradas).intValue() > 0 ? 1 : 0, 0);
		return BaseDados.db3(Arrays.asList(msg, enc, motivos, BaseDados.consulta("TabMotivosIseIva", "Select * from TabMotivosIseIva"), ini));
	}

	/**
	 * Saves the order's closing data; unless it is left open, issues it: Situacao 'F' and the process ENCOM with the
	 * order's number, its lines and VAT totals. "ENCOM;number;year<@>ENCOM;number;year<@>ENC_text<@>e-mail flag".
	 */
	public static String WeFatLine_EncCli1_FechoDoc(Pedido p) throws Exception
	{
		String numEnc = p.s("numEncomenda").trim();
		if (numEnc.isEmpty())
			return "exp_A encomenda não tem lançamentos";
		String erro = encomendaAberta(numEnc);
		if (erro != null)
			return "exp_" + erro;
		Tabela linhas = BaseDados.consulta("", "Select CliMovEncLinhas.NumRegisto, CodProduto, DescProduto, Quantidade, UnidadeVenda, PrecoAplic, "
				+ "Desc1, Desc2, Desc3, IvaTabVenda, IsNull(TabIva.Taxa, 0), ObsLinha, Armazem from CliMovEncLinhas Left Join TabIva on "
				+ "TabIva.Codigo = CliMovEncLinhas.IvaTabVenda Where NumEnc = ? Order By CliMovEncLinhas.NumRegisto", numEnc);
		if (linhas.linhas.isEmpty())
			return "exp_A encomenda nº " + numEnc + " não tem lançamentos";
		Map<String, String> motivos = new LinkedHashMap<>();
		for (int i = 1; i <= 6; i++)
		{
			String[] k = p.s("chave_motivo_ise_" + i).split(";", -1);
			if (k.length == 2 && !k[1].trim().isEmpty())
				motivos.put(k[0].trim(), k[1].trim());
		}
		for (Object[] l : linhas.linhas)
			if (((BigDecimal) l[10]).signum() == 0 && !motivos.containsKey(Tabela.texto(l[9])))
				return "exp_Falta o motivo de isenção da taxa de IVA " + l[9];
		BaseDados.executa("Update CliMovEnc Set RefInterna = ?, Maquina = ?, Observa = ?, Descricao = ?, Deferencia = ?, Morada = ?, Local = ?, "
				+ "CodPostal = ?, Contribuinte = ?, NumEncCliente_EDI = ?, CodigoFornecedor_EDI = ?, EAN_Facturar_EDI = ? Where NumEnc = ?",
				p.s("refInterna"), p.s("maquina"), p.s("obsGerais"), p.s("nome"), p.s("defere"), p.s("morada"), p.s("local"), p.s("codPostal"),
				p.s("contribuinte"), p.s("RefNumeroEncomenda_EDI"), p.s("CodigoFornecedor_EDI"), p.s("EAN_Facturar_EDI"), numEnc);
		if (p.i("deixaEncomendaEmAberto") == 1)
			return "<@><@><@>0";

		Object[] enc = BaseDados.consulta("", "Select DataPedido, Utilizador, Armazem, Vendedor from CliMovEnc Where NumEnc = ?", numEnc).linhas.get(0);
		String data = Tabela.texto(enc[0]), ano = data.substring(0, 4);
		// the VAT slots, in the order the tables first appear
		Map<String, BigDecimal[]> slots = new LinkedHashMap<>();
		List<Object[]> procLinhas = new ArrayList<>();
		for (Object[] l : linhas.linhas)
		{
			BigDecimal[] v = linha(((BigDecimal) l[3]).doubleValue(), ((BigDecimal) l[5]).doubleValue(), ((BigDecimal) l[6]).doubleValue(),
					((BigDecimal) l[7]).doubleValue(), ((BigDecimal) l[8]).doubleValue(), ((BigDecimal) l[10]).doubleValue());
			BigDecimal[] s = slots.computeIfAbsent(Tabela.texto(l[9]), k -> new BigDecimal[] {(BigDecimal) l[10], BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
			for (int i = 0; i < 3; i++)
				s[i + 1] = s[i + 1].add(v[i]);
			procLinhas.add(new Object[] {TIPO, numEnc, ano, TIPO + numEnc + "." + (procLinhas.size() + 1), l[1], l[2], l[3], l[4], l[5], l[6], l[7],
					l[8], v[1], l[9], l[10], v[0], v[2], l[11], l[12]});
		}
		if (slots.size() > 6)
			return "exp_A encomenda tem mais de 6 taxas de IVA";
		List<Object> cab = new ArrayList<>(Arrays.asList(TIPO, numEnc, ano, data, new Timestamp(System.currentTimeMillis() / 1000 * 1000), p.s("cliente"),
				p.s("nome"), p.s("defere"), p.s("morada"), p.s("local"), p.s("codPostal"), p.s("contribuinte"), p.s("pais"), java.sql.Date.valueOf(data),
				numEnc, "N", enc[1], enc[2], enc[3], p.s("obsGerais"), p.s("refInterna"), p.s("maquina")));
		StringBuilder cols = new StringBuilder("Tipo, Numero, Ano, Data, DataSys, Entidade, Descricao, Deferencia, Morada, Localidade, CodPostal, "
				+ "Contribuinte, Pais, OrigemData, OrigemNumero, Estado, Utilizador, Armazem, Vendedor, Observa, RefInterna, Maquina");
		BigDecimal[] tot = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
		int n = 0;
		for (Map.Entry<String, BigDecimal[]> s : slots.entrySet())
		{
			n++;
			cols.append(", TabIva").append(n).append(", TabIva").append(n).append("MotivoIse, TaxIva").append(n).append(", Valor").append(n)
					.append(", Desconto").append(n).append(", ValIva").append(n);
			cab.addAll(Arrays.asList(s.getKey(), motivos.getOrDefault(s.getKey(), ""), s.getValue()[0], s.getValue()[1], s.getValue()[2], s.getValue()[3]));
			for (int i = 0; i < 3; i++)
				tot[i] = tot[i].add(s.getValue()[i + 1]);
		}
		cols.append(", Valor, Desconto, Iva, TotalDoc");
		cab.addAll(Arrays.asList(tot[0], tot[1], tot[2], tot[0].subtract(tot[1]).add(tot[2])));
		BaseDados.executa("Insert into MovProcessos (" + cols + ") values (" + "?, ".repeat(cab.size() - 1) + "?)", cab.toArray());
		for (Object[] l : procLinhas)
			BaseDados.executa("Insert into MovProcessosLinhas (Tipo, Numero, Ano, Identifica, Produto, Descricao, Quantidade, Unidade, Preco, DescontoPer1, "
					+ "DescontoPer2, DescontoPer3, ValorDesconto, TabIva, TaxaIva, ValorIliquido, ValorIva, ObsLinha, Armazem) values ("
					+ "?, ".repeat(18) + "?)", l);
		BaseDados.executa("Update CliMovEnc Set Situacao = 'F' Where NumEnc = ?", numEnc);
		String doc = TIPO + ";" + numEnc + ";" + ano;
		return doc + "<@>" + doc + "<@>ENC_" + TIPO + " " + numEnc + "/" + ano + "<@>0";
	}

	//endregion

	//region printing an issued document (a process such as an order, or a client document)

	/** "" when the document can be printed; "exp_" when it doesn't exist or was cancelled. */
	public static String WeFatLine_VerificacoesImpressao(Pedido p) throws Exception
	{
		Object[] doc = documento(p.s("tipo").split(";")[0], p.s("numero").split(";")[0], p.s("data"));
		if (doc == null)
			return "exp_O documento " + p.s("tipo").split(";")[0] + " nº " + p.s("numero").split(";")[0] + " não existe";
		if (Tabela.texto(doc[1]).equals("A"))
			return "exp_O documento " + p.s("tipo").split(";")[0] + " nº " + p.s("numero").split(";")[0] + " está anulado";
		return "";
	}

	/** The print dialog's data: TempTabTipoMov (the type's layouts and copies) and SelPrinters (the server's printers). */
	public static String WeFatLine_GetDadosPrintDialog(Pedido p) throws Exception
	{
		Tabela tipo = BaseDados.consulta("TempTabTipoMov", "Select TabTipoMov.Codigo, TabTipoMov.ImpDoc, TabTipoMov.Vias, Case When TabTipoMov.RecebePorEmailPDF = 1 "
				+ "and IsNull(Clientes.RecebePorEMailPDF, 0) = 1 and IsNull(Clientes.Email, '') <> '' Then 1 Else 0 End as RecebePorEmailPDF, "
				+ "TabTipoMov.ImpDoc2Via from TabTipoMov Left Join Clientes on Clientes.Codigo = ? Where TabTipoMov.Codigo = ?", p.s("cliente"), p.s("tipo"));
		return BaseDados.db3(Arrays.asList(tipo, BaseDados.consulta("SelPrinters", "Select NumRegisto, Nome as PrinterName, Defeito as DefaultPrt "
				+ "from ImpressorasServidor")));
	}

	/**
	 * The document as a PDF in the files folder, its name the answer; or sent to one of the server's printers (a job
	 * in ImpressoesServidor), or by e-mail to the client's address (Correio, the mail server's stand-in), and then "".
	 */
	public static String WeFatLine_PrintPDFDoc(Pedido p) throws Exception
	{
		String tipo = p.s("tipo").split(";")[0], numero = p.s("numero").split(";")[0];
		Object[] doc = documento(tipo, numero, p.s("data"));
		if (doc == null)
			return "exp_O documento " + tipo + " nº " + numero + " não existe";
		if (p.b("directToPrinter") && BaseDados.valor("Select Nome from ImpressorasServidor Where Nome = ?", p.s("printer").trim()) == null)
			return "exp_A impressora \"" + p.s("printer").trim() + "\" não está instalada no servidor.";
		if (p.b("sendMail") && Tabela.texto(BaseDados.valor("Select Top 1 EMail_SMTPServer from ParamGeral")).trim().isEmpty())
			return "exp_O servidor de email (SMTP) da empresa não está configurado";
		List<String> texto = new ArrayList<>();
		texto.add(Tabela.texto(BaseDados.valor("Select Top 1 NomeEmpresa from ParamGeral")));
		texto.add("Contribuinte: " + BaseDados.valor("Select Top 1 ContribuinteEmpresa from ParamGeral"));
		texto.add("");
		String documento = BaseDados.valor("Select Descricao from TabTipoMov Where Codigo = ?", tipo) + " " + tipo + " " + numero + "/" + doc[2];
		texto.add(documento + (p.s("papel").isEmpty() ? "" : "  (" + p.s("papel") + ")"));
		texto.add("Data: " + doc[3] + "   Cliente: " + doc[4] + " - " + doc[5] + "   NIF: " + doc[6]);
		texto.add("");
		boolean processo = doc[0].equals("P");
		for (Object[] l : BaseDados.consulta("", processo
				? "Select Produto, Descricao, Quantidade, Unidade, Preco, DescontoPer1, ValorIliquido - ValorDesconto, TabIva from MovProcessosLinhas "
						+ "Where Tipo = ? and Numero = ? and Ano = ? Order By NumRegisto"
				: "Select Codigo, Descricao, QuantNormal, Unidade, PrecoAplicado, DescontoPer1, ValorIliq - TotalDesconto, IvaTabela from MovProduto "
						+ "Where Tipo = ? and Numero = ? and Ano = ? Order By NumRegisto", tipo, numero, doc[2]).linhas)
			texto.add(String.format(new Locale("pt", "PT"), "%-8s %-32.32s %8.2f %-3s x %9.2f -%5.2f%% %10.2f %s", l[0], l[1], l[2], l[3], l[4], l[5], l[6], l[7]));
		texto.add("");
		if (Faturacao.num(doc[11]) != 0 || Faturacao.num(doc[12]) != 0)
			texto.add(String.format(new Locale("pt", "PT"), "Desconto financeiro %,.2f   Retenção na fonte %,.2f", doc[11], doc[12]));
		texto.add(String.format(new Locale("pt", "PT"), "Mercadoria %,.2f   Desconto %,.2f   IVA %,.2f   Total %,.2f EUR", doc[7], doc[8], doc[9], doc[10]));
		String nome = tipo + "_" + numero + "_" + doc[2] + "_" + UUID.randomUUID().toString().substring(0, 8) + ".pdf";
		if (p.b("directToPrinter"))
		{
			BaseDados.executa("Insert Into ImpressoesServidor (Impressora, Documento, Paginas, Utilizador, DataSys) Values (?, ?, ?, ?, Current_Timestamp)",
					p.s("printer").trim(), nome, (texto.size() + 61) / 62, p.utilizador());
			return "";
		}
		if (p.b("sendMail"))
		{
			String email = Tabela.texto(BaseDados.valor("Select Email from Clientes Where Codigo = ?", doc[4])).trim();
			if (email.isEmpty())
				return "exp_O cliente " + doc[4] + " não tem endereço de email";
			String empresa = texto.get(0);
			Correio.enviar(Tabela.texto(BaseDados.valor("Select Top 1 EmailEmpresa from ParamGeral")), email, documento + " - " + empresa,
					"Junto enviamos o documento " + documento + " em PDF.\n\n" + empresa, tipo + "_" + numero + "_" + doc[2] + ".pdf",
					Listagens.pdf(texto), nome.replace(".pdf", ".eml"));
			return "";
		}
		Files.write(BaseDados.ficheiro(nome).toPath(), Listagens.pdf(texto));
		return nome;
	}

	/**
	 * {source (P process, C client document), Estado, Ano, Data, client, name, taxpayer, Valor, Desconto, Iva, TotalDoc,
	 * DescontoFinanceiro, ValorIRS} of a document, by its type, number and the year that data starts with; null when there is none.
	 */
	private static Object[] documento(String tipo, String numero, String data) throws SQLException
	{
		String ano = data.length() >= 4 ? data.substring(0, 4) : data;
		List<Object[]> l = BaseDados.consulta("", "Select 'P', Estado, Ano, Data, Entidade, Descricao, Contribuinte, Valor, Desconto, Iva, TotalDoc, 0, 0 "
				+ "from MovProcessos Where Tipo = ? and Numero = ? and Ano = ?", tipo, numero, ano).linhas;
		if (l.isEmpty())
			l = BaseDados.consulta("", "Select 'C', Estado, Ano, Data, Codigo, Descricao, Contribuinte, Valor, Desconto, Iva, TotalDoc, "
					+ "IsNull(DescontoFinanceiro, 0), IsNull(ValorIRS, 0) from MovCliente Where Tipo = ? and Numero = ? and Ano = ?", tipo, numero, ano).linhas;
		return l.isEmpty() ? null : l.get(0);
	}

	//endregion

	//region helpers

	/** Why the order can't be changed (it doesn't exist, or was issued), or null when it is open. */
	private static String encomendaAberta(String numEnc) throws SQLException
	{
		Object situacao = BaseDados.valor("Select Situacao from CliMovEnc Where NumEnc = ? and NumEnc <> ''", numEnc);
		if (situacao == null)
			return "A encomenda nº " + numEnc + " não existe";
		if (!situacao.toString().equals(" "))
			return "A encomenda nº " + numEnc + " já foi emitida e não pode ser alterada";
		return null;
	}

	/** One line's goods value, discount (the three in cascade) and VAT, each rounded to cents. */
	static BigDecimal[] linha(double quant, double preco, double d1, double d2, double d3, double taxa)
	{
		BigDecimal valor = BigDecimal.valueOf(quant).multiply(BigDecimal.valueOf(preco)).setScale(2, RoundingMode.HALF_UP);
		BigDecimal liquido = valor;
		for (double d : new double[] {d1, d2, d3})
			liquido = liquido.multiply(BigDecimal.ONE.subtract(BigDecimal.valueOf(d).movePointLeft(2)));
		BigDecimal desconto = valor.subtract(liquido).setScale(2, RoundingMode.HALF_UP);
		BigDecimal iva = valor.subtract(desconto).multiply(BigDecimal.valueOf(taxa).movePointLeft(2)).setScale(2, RoundingMode.HALF_UP);
		return new BigDecimal[] {valor, desconto, iva};
	}

	/** The order's totals per VAT table, the document's totals (TOT_*) repeated on each row. */
	private static Tabela totalizadores(String numEnc) throws SQLException
	{
		Tabela t = new Tabela("Totalizadores", "TabIva", "TaxaIva REAL", "Incidencia REAL", "Desconto REAL", "ValorIva REAL", "Valor REAL",
				"TOT_Iliq REAL", "TOT_Iva REAL", "TOT_IRS REAL", "TOT_Desc REAL", "TOT_DescFin REAL", "TOT_OImp REAL", "TOT_Tot REAL", "TIPO_RETENCAO");
		Map<String, BigDecimal[]> taxas = new LinkedHashMap<>();
		for (Object[] l : BaseDados.consulta("", "Select IvaTabVenda, IsNull(TabIva.Taxa, 0), Quantidade, PrecoAplic, Desc1, Desc2, Desc3 "
				+ "from CliMovEncLinhas Left Join TabIva on TabIva.Codigo = CliMovEncLinhas.IvaTabVenda Where NumEnc = ? and NumEnc <> '' "
				+ "Order By IvaTabVenda", numEnc).linhas)
		{
			BigDecimal[] v = linha(((BigDecimal) l[2]).doubleValue(), ((BigDecimal) l[3]).doubleValue(), ((BigDecimal) l[4]).doubleValue(),
					((BigDecimal) l[5]).doubleValue(), ((BigDecimal) l[6]).doubleValue(), ((BigDecimal) l[1]).doubleValue());
			BigDecimal[] s = taxas.computeIfAbsent(Tabela.texto(l[0]), k -> new BigDecimal[] {(BigDecimal) l[1], BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
			for (int i = 0; i < 3; i++)
				s[i + 1] = s[i + 1].add(v[i]);
		}
		BigDecimal[] tot = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
		for (BigDecimal[] s : taxas.values())
			for (int i = 0; i < 3; i++)
				tot[i] = tot[i].add(s[i + 1]);
		for (Map.Entry<String, BigDecimal[]> e : taxas.entrySet())
		{
			BigDecimal[] s = e.getValue();
			t.linha(e.getKey(), s[0], s[1].subtract(s[2]), s[2], s[3], s[1], tot[0], tot[2], 0, tot[1], 0, 0, tot[0].subtract(tot[1]).add(tot[2]), "");
		}
		return t;
	}

	/** "yyyy-MM-dd" of a date the app sends (the first ten characters). */
	private static String data(String d)
	{
		return d.trim().length() >= 10 ? d.trim().substring(0, 10) : d.trim();
	}

	//endregion
}
