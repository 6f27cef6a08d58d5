// Stand-in for the company's server: client invoicing. A document is open while its lines stand in MovProduto
// with Fechado 'N' (one per user, type and client); the screens add, change, select and delete those lines, get
// their totals, and close the selected ones into a numbered document (MovCliente, MovCaixa, DadosTransporte),
// which then settles other documents (AtribuicoesCli). Its printing is Encomendas' (any issued document).
package standin.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Faturacao
{
	//region the open document: its lines, their values and totals (also for touch invoicing, imports, discounts, bonuses)

	/** The open lines of one user, type and client (parameters in that order). */
	static final String ABERTO = "Fechado = 'N' and CliFor = 'C' and Utilizador = ? and Tipo = ? and Terceiro = ?";

	/** The date a document was opened with, until it has lines (whose date then rules): "user|type|client" -> date. */
	static final Map<String, String> datas = new ConcurrentHashMap<>();

	/** Remembers the date a user opens a document with. */
	static void abre(String utilizador, String tipo, String cliente, String data)
	{
		if (data.trim().length() >= 10)
			datas.put(utilizador + "|" + tipo + "|" + cliente, data.trim().substring(0, 10));
	}

	/** The open document's date: that of its lines, else the one it was opened with, else today. */
	static String data(String utilizador, String tipo, String cliente) throws SQLException
	{
		Object d = BaseDados.valor("Select Top 1 Data from MovProduto Where " + ABERTO + " Order by NumRegisto", utilizador, tipo, cliente);
		if (d != null)
			return d.toString();
		String a = datas.get(utilizador + "|" + tipo + "|" + cliente);
		return a != null ? a : LocalDate.now().toString();
	}

	/** The open lines as the lines grid and the line editor read them. */
	static Tabela linhas(String nome, String onde, Object... valores) throws SQLException
	{
		return BaseDados.consulta(nome, "Select NumRegisto, Tipo, Numero, Ano, Data, Terceiro, Utilizador, Armazem, Identifica, Codigo, Descricao, "
				+ "QuantNormal, Unidade, OutUniCod, OutUniQuant, Preco, PrecoAplicado, PVPAplicado, DescontoPer1, DescontoPer2, DescontoPer3, "
				+ "TotalDesconto, IvaTabela, IvaTaxa, ValorIliq, ValorIva, ValorIliq - TotalDesconto + ValorIva as MTOTAL, TaxaIRS, IncidIRS, ValorIRS, "
				+ "0.0 as MImp_IncidIVA, 0.0 as MImp_IVA, 0.0 as MImp_NaoSujIVA, ObsLinha, Localizacao, Lote, DataFabrico, DataValidade, Vendedor, "
				+ "GuiaRef, TipoGuia, NumGuia, DataGuia, Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, Comprimento, Fornece, DataDisposicao, "
				+ "ChaveDevolucao, Ordem_EDI, SelecFecha, Bonus, Promocao, UPCusto, UPCompra, QuantCubicagem, Cubicagem1, Cubicagem2, Cubicagem3, "
				+ "Paletes, Pecas, '' as Saft_SerialNumber, '' as Saft_Reason, '' as FitoFarmaceutico_Aplicador "
				+ "from MovProduto Where " + onde + " Order by NumRegisto", valores);
	}

	/** The open document's lines. */
	static Tabela linhas(String utilizador, String tipo, String cliente) throws SQLException
	{
		return linhas("MovProduto", ABERTO, utilizador, tipo, cliente);
	}

	/**
	 * The totals of the lines selected for closing, one row per VAT table (as the screens read them: TabIva,
	 * TaxaIva, Valor, Desconto, Incidencia, ValorIva), each row also carrying the document's totals (TOT_*) and the
	 * client's withholding type.
	 */
	static Tabela totalizadores(String utilizador, String tipo, String cliente) throws SQLException
	{
		return totalizadores(utilizador, tipo, cliente, 0);
	}

	/**
	 * The totals with a final discount of the fraction descFin of the lines' net value: each VAT table's discount
	 * takes its share (TOT_DescFin the whole), and its VAT and the withholding are on what is left.
	 */
	static Tabela totalizadores(String utilizador, String tipo, String cliente, double descFin) throws SQLException
	{
		List<Object[]> l = BaseDados.consulta("", "Select IvaTabela, Max(IvaTaxa), Sum(ValorIliq), Sum(TotalDesconto), Sum(ValorIva), Sum(ValorIRS) "
				+ "from MovProduto Where " + ABERTO + " and SelecFecha = 1 Group by IvaTabela Order by IvaTabela", utilizador, tipo, cliente).linhas;
		double iliq = 0, desc = 0, fin = 0, iva = 0, irs = 0;
		for (Object[] r : l)
		{
			iliq += num(r[2]);
			desc += num(r[3]);
			fin += arr((num(r[2]) - num(r[3])) * descFin);
			iva += arr(num(r[4]) * (1 - descFin));
			irs += num(r[5]);
		}
		irs = arr(irs * (1 - descFin));
		Object retencao = BaseDados.valor("Select TipoRetencao from Clientes Where Codigo = ? and ClienteIRS = 1", cliente);
		Tabela t = new Tabela("Totalizadores", "TabIva", "TaxaIva REAL", "Valor REAL", "Desconto REAL", "Incidencia REAL", "ValorIva REAL",
				"TOT_Iliq REAL", "TOT_Desc REAL", "TOT_Iva REAL", "TOT_IRS REAL", "TOT_DescFin REAL", "TOT_OImp REAL", "TOT_Tot REAL", "TIPO_RETENCAO");
		for (Object[] r : l)
		{
			double f = arr((num(r[2]) - num(r[3])) * descFin);
			t.linha(r[0], num(r[1]), num(r[2]), arr(num(r[3]) + f), arr(num(r[2]) - num(r[3]) - f), arr(num(r[4]) * (1 - descFin)),
					arr(iliq), arr(desc), arr(iva), irs, arr(fin), 0.0, arr(iliq - desc - fin + iva - irs), retencao == null ? "" : retencao);
		}
		return t;
	}

	/**
	 * A final discount as a fraction of the net value of the totals' lines: the percentage perc, else the value
	 * val, else what brings the document's total to total.
	 */
	static double descontoFinal(Tabela tot, double perc, double val, double total)
	{
		if (tot.linhas.isEmpty())
			return 0;
		Object[] t0 = tot.linhas.get(0);
		if (total > 0)
			return num(t0[12]) == 0 ? 0 : 1 - total / num(t0[12]);
		if (val > 0)
			return num(t0[6]) - num(t0[7]) == 0 ? 0 : val / (num(t0[6]) - num(t0[7]));
		return perc / 100;
	}

	/** Each open line's withholding (where, with its values): on its net value, at its rate TaxaIRS. */
	static void retencao(String onde, Object... valores) throws SQLException
	{
		BaseDados.executa("Update MovProduto Set IncidIRS = Case When IsNull(TaxaIRS, 0) = 0 Then 0 Else ValorIliq - TotalDesconto End, "
				+ "ValorIRS = Round((ValorIliq - TotalDesconto) * IsNull(TaxaIRS, 0) / 100, 2) Where " + onde, valores);
	}

	/** The line counts of the open document: all of them and those selected for closing. */
	static Tabela contagem(String utilizador, String tipo, String cliente) throws SQLException
	{
		return BaseDados.consulta("ContaLinhasDoc", "Select Count(*) as ContagemTotal, IsNull(Sum(SelecFecha), 0) as ContagemSelecFecha "
				+ "from MovProduto Where " + ABERTO, utilizador, tipo, cliente);
	}

	/**
	 * Stores a line of the open document (a new one when numRegisto is 0, else that line) from the parameters the
	 * line screens send: produto (the product as an XML row), tipoMov, cliente, armazem, quantidade, preco, d1-d3,
	 * ivaTabVenda, ivaIncluido, unidadeVenda, vendedor, obsLin and the other line data. Returns the line's
	 * Identifica, or "exp_" and the reason.
	 */
	static String gravaLinha(Pedido p) throws SQLException
	{
		String u = p.s("utilizador"), tipo = p.s("tipoMov"), cliente = p.s("cliente");
		String codigo = campo(p.s("produto"), "Codigo"), descricao = campo(p.s("produto"), "Descricao");
		List<Object[]> prod = BaseDados.consulta("", "Select Descricao from Produtos Where Codigo = ?", codigo).linhas;
		if (prod.isEmpty())
			return "exp_O produto " + codigo + " não existe.";
		List<Object[]> tm = BaseDados.consulta("", "Select AfectaStk, AfectaCli from TabTipoMov Where Codigo = ?", tipo).linhas;
		if (tm.isEmpty())
			return "exp_O tipo de movimento " + tipo + " não existe.";
		Object taxa = BaseDados.valor("Select Taxa from TabIva Where Codigo = ?", p.s("ivaTabVenda"));
		if (taxa == null)
			return "exp_A tabela de IVA " + p.s("ivaTabVenda") + " não existe.";
		double tx = num(taxa), preco = p.d("preco");
		if (p.i("ivaIncluido") == 1)
			preco = BigDecimal.valueOf(preco / (1 + tx / 100)).setScale(casas("CasaDecPreco"), RoundingMode.HALF_UP).doubleValue();
		double[] v = valores(p.d("quantidade"), preco, p.d("d1"), p.d("d2"), p.d("d3"), tx);
		String devolucao = p.s("tipoDev").trim().length() > 0 ? p.s("tipoDev") + ";" + p.s("numeroDev") + ";" + p.s("anoDev") : "";
		String data = data(u, tipo, cliente);
		Object[] dados = {codigo, descricao.trim().length() > 0 ? descricao : prod.get(0)[0], p.s("armazem"), p.d("quantidade"),
				p.s("unidadeVenda"), p.s("outUniCod"), p.d("outUniQuant"), preco, preco, num(p.s("precario")), p.d("d1"), p.d("d2"), p.d("d3"), v[1],
				p.s("ivaTabVenda"), tx, v[0], v[2], p.s("vendedor"), p.s("obsLin"), p.s("localizacao"), p.s("lote"), p.s("loteDataFabrico"),
				p.s("loteDataValidade"), p.s("estacao"), p.s("sexo"), p.s("referencia"), p.s("modelo"), p.s("cor"), p.s("tamanho"),
				p.s("comprimento"), p.s("fornecedor"), devolucao, p.i("edi"), p.s("promocaoPrecoValor"), p.d("pCusto"), p.d("pCompra"),
				p.d("quantCub"), p.d("cub1"), p.d("cub2"), p.d("cub3"), p.d("paletes"), p.d("pecas"), taxaRetencao(codigo, cliente, data)};
		String colunas = "Codigo, Descricao, Armazem, QuantNormal, Unidade, OutUniCod, OutUniQuant, Preco, PrecoAplicado, PVPAplicado, "
				+ "DescontoPer1, DescontoPer2, DescontoPer3, TotalDesconto, IvaTabela, IvaTaxa, ValorIliq, ValorIva, Vendedor, ObsLinha, Localizacao, "
				+ "Lote, DataFabrico, DataValidade, Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, Comprimento, Fornece, ChaveDevolucao, Ordem_EDI, "
				+ "Promocao, UPCusto, UPCompra, QuantCubicagem, Cubicagem1, Cubicagem2, Cubicagem3, Paletes, Pecas, TaxaIRS";
		if (p.i("numRegisto") > 0)
		{
			Object id = BaseDados.valor("Select Identifica from MovProduto Where NumRegisto = ? and " + ABERTO, p.i("numRegisto"), u, tipo, cliente);
			if (id == null)
				return "exp_A linha " + p.i("numRegisto") + " já não está no documento aberto.";
			List<Object> l = new ArrayList<>(Arrays.asList(dados));
			l.add(p.i("numRegisto"));
			BaseDados.executa("Update MovProduto Set " + colunas.replace(",", " = ?,") + " = ? Where NumRegisto = ?", l.toArray());
			retencao("NumRegisto = ?", p.i("numRegisto"));
			return id.toString();
		}
		String identifica = tipo + "." + u + "." + cliente + "." + (ultimo(u, tipo, cliente) + 1);
		List<Object> l = new ArrayList<>(Arrays.asList(tipo, "", data.substring(0, 4), LocalDate.parse(data), LocalDateTime.now(), identifica,
				cliente, u, tm.get(0)[0], tm.get(0)[1]));
		l.addAll(Arrays.asList(dados));
		BaseDados.executa("Insert into MovProduto (Tipo, Numero, Ano, Data, DataSys, Identifica, Terceiro, Utilizador, AfectaSTK, AfectaCli, " + colunas
				+ ", CliFor, Fechado, SelecFecha, Bonus, Estado, Aplic) values (" + "?, ".repeat(l.size()) + "'C', 'N', 1, 0, 'N', 'FC')", l.toArray());
		retencao("Identifica = ? and Fechado = 'N'", identifica);
		return identifica;
	}

	/** The withholding rate of a product for a client: a service sold to a client who withholds, at his type's rate in force on that date. */
	private static double taxaRetencao(String produto, String cliente, String data) throws SQLException
	{
		return num(BaseDados.valor("Select Top 1 r.Taxa from Clientes c Join Produtos pr on pr.Codigo = ? and pr.Servico = '1' "
				+ "Join ParamGeral_LimRetFonte r on r.TipoRetencao = c.TipoRetencao and r.DataIni <= ? and (r.DataFim = '' or r.DataFim >= ?) "
				+ "Where c.Codigo = ? and c.ClienteIRS = 1", produto, data, data, cliente));
	}

	/** The highest n of the open document's lines (Identifica type.user.client.n). */
	private static int ultimo(String u, String tipo, String cliente) throws SQLException
	{
		String prefixo = tipo + "." + u + "." + cliente + ".";
		int ultimo = 0;
		for (Object[] id : BaseDados.consulta("", "Select Identifica from MovProduto Where " + ABERTO, u, tipo, cliente).linhas)
			if (id[0].toString().startsWith(prefixo) && id[0].toString().substring(prefixo.length()).matches("\\d+"))
				ultimo = Math.max(ultimo, Integer.parseInt(id[0].toString().substring(prefixo.length())));
		return ultimo;
	}

	/** A line's values for quantity, price, discounts and VAT rate: {ValorIliq, TotalDesconto, ValorIva}. */
	static double[] valores(double quant, double preco, double d1, double d2, double d3, double taxa)
	{
		double iliq = arr(quant * preco);
		double desc = arr(iliq * (1 - (1 - d1 / 100) * (1 - d2 / 100) * (1 - d3 / 100)));
		return new double[] {iliq, desc, arr((iliq - desc) * taxa / 100)};
	}

	/** Deletes one open line; false when it is not there. */
	static boolean eliminaLinha(String identifica) throws SQLException
	{
		return BaseDados.executa("Delete from MovProduto Where Identifica = ? and Fechado = 'N'", identifica) > 0;
	}

	/** Deletes the open document's lines; how many. */
	static int eliminaDocumento(String utilizador, String tipo, String cliente) throws SQLException
	{
		datas.remove(utilizador + "|" + tipo + "|" + cliente);
		return BaseDados.executa("Delete from MovProduto Where " + ABERTO, utilizador, tipo, cliente);
	}

	/** Marks which lines will be closed, from "NumRegisto:0|1;..." */
	static void selecciona(String utilizador, String tipo, String cliente, String lista) throws SQLException
	{
		for (String par : lista.split(";"))
		{
			String[] nv = par.split(":");
			if (nv.length == 2 && nv[0].trim().matches("\\d+"))
				BaseDados.executa("Update MovProduto Set SelecFecha = ? Where NumRegisto = ? and " + ABERTO, nv[1].trim().equals("1") ? 1 : 0,
						Integer.parseInt(nv[0].trim()), utilizador, tipo, cliente);
		}
	}

	/**
	 * Closes the open document (user, type tipo, client)'s selected lines into a document of type emitido (tipo, or
	 * the invoice a simplified invoice over its limit becomes) of that date: numbered (numero, when given for that
	 * type, else the type's next), with its header in MovCliente (the client's data as given in doc), per VAT table
	 * totals, its payments "code;value<@>..." in MovCaixa when the type moves the cash, and its transport data.
	 * With a receipt type, a receipt of that type settles it and takes the payments. Returns {numero, ano,
	 * receipt's numero or ""}, or {"exp_..."}.
	 */
	static String[] fecha(String utilizador, String tipo, String cliente, String emitido, String recibo, String data, String numero,
			Map<String, String> doc, String pagamentos, Map<String, String> transporte) throws SQLException
	{
		synchronized (BaseDados.class)
		{
			Connection con = BaseDados.con;
			con.setAutoCommit(false);
			try
			{
				String[] r = fechaNaTransacao(utilizador, tipo, cliente, emitido, recibo, data, numero, doc, pagamentos, transporte);
				if (r.length > 1) con.commit(); else con.rollback();
				return r;
			}
			catch (SQLException | RuntimeException e)
			{
				con.rollback();
				throw e;
			}
			finally
			{
				con.setAutoCommit(true);
			}
		}
	}

	private static String[] fechaNaTransacao(String u, String tipo, String cliente, String emitido, String recibo, String data, String numero,
			Map<String, String> doc, String pagamentos, Map<String, String> transporte) throws SQLException
	{
		// the final discount that the closing screen gives (tipo_desconto_final: P percentage, V value, T the total)
		Tabela tot = totalizadores(u, tipo, cliente);
		String desc = doc.get("tipo_desconto_final");
		tot = totalizadores(u, tipo, cliente, descontoFinal(tot, "P".equals(desc) ? num(doc.get("descFinalPerc")) : 0,
				"V".equals(desc) ? num(doc.get("descFinalVal")) : 0, "T".equals(desc) ? num(doc.get("totalDocumento")) : 0));
		if (tot.linhas.isEmpty())
			return new String[] {"exp_O documento não tem linhas selecionadas para encerrar."};
		if (tot.linhas.size() > 6)
			return new String[] {"exp_O documento não pode ter mais de 6 tabelas de IVA."};
		String ano = data.substring(0, 4);
		Object[] t0 = tot.linhas.get(0);
		double total = num(t0[12]);
		Object vendedor = BaseDados.valor("Select Top 1 Vendedor from MovProduto Where " + ABERTO + " and SelecFecha = 1 Order by NumRegisto", u, tipo, cliente);
		List<Object> v = new ArrayList<>(Arrays.asList(LocalDate.parse(data).plusDays((long) num(doc.get("condPag"))), doc.get("matricula"),
				num(doc.get("condPag")), t0[6], t0[7], t0[8], t0[9], t0[10], doc.get("expedicao"), doc.get("obsGeral")));
		StringBuilder iva = new StringBuilder();
		for (int i = 0; i < 6; i++)
		{
			Object[] t = i < tot.linhas.size() ? tot.linhas.get(i) : new Object[] {"", 0.0, 0.0, 0.0, 0.0, 0.0};
			iva.append(", TabIva").append(i + 1).append(", TaxIva").append(i + 1).append(", Valor").append(i + 1).append(", Desconto")
					.append(i + 1).append(", ValIva").append(i + 1).append(", TabIva").append(i + 1).append("MotivoIse");
			v.addAll(Arrays.asList(t[0], t[1], t[2], t[3], t[5], motivo(doc.get("motivo" + (i + 1)), Tabela.texto(t[0]))));
		}
		String[] d = documento(emitido, tipo.equals(emitido) ? numero : "", data, u, cliente, doc, vendedor, total, num(doc.get("entregou")),
				recibo.isEmpty() ? pagamentos : "", "", "DataVenc, Matricula, CondPag, Valor, Desconto, Iva, ValorIRS, DescontoFinanceiro, Expedicao, Observa" + iva, v);
		if (d.length == 1)
			return d;
		// the lines join the document, numbered as its own (Tipo + Numero + "." + order)
		List<Object[]> linhas = BaseDados.consulta("", "Select NumRegisto from MovProduto Where " + ABERTO + " and SelecFecha = 1 Order by NumRegisto",
				u, tipo, cliente).linhas;
		for (int i = 0; i < linhas.size(); i++)
			BaseDados.executa("Update MovProduto Set Tipo = ?, Numero = ?, Ano = ?, Data = ?, Identifica = ?, Fechado = 'S', Estado = 'N', "
					+ "AfectaCli = (Select AfectaCli from TabTipoMov Where Codigo = ?) Where NumRegisto = ?",
					emitido, d[0], ano, LocalDate.parse(data), emitido + d[0] + "." + (i + 1), emitido, linhas.get(i)[0]);
		List<Object> dt = new ArrayList<>(Arrays.asList(emitido, d[0], ano, cliente));
		dt.addAll(transporte.values());
		BaseDados.executa("Insert into DadosTransporte (Tipo, Numero, Ano, Terceiro, CliFor, " + String.join(", ", transporte.keySet()) + ") values (?, ?, ?, ?, 'C', "
				+ "?, ".repeat(transporte.size()).replaceAll(", $", ")"), dt.toArray());
		String nr = "";
		if (!recibo.isEmpty())
		{
			// the receipt settles the whole invoice and takes its payments
			String[] r = documento(recibo, "", data, u, cliente, doc, vendedor, total, total, pagamentos, emitido + " " + d[0],
					"Valor, ValorAtribuido", new ArrayList<>(Arrays.asList(total, total)));
			if (r.length == 1)
				return r;
			nr = r[0];
			BaseDados.executa("Insert into AtribuicoesCli (Tipo, Numero, Ano, TipoDoc, NumeroDoc, AnoDoc, Valor) values (?, ?, ?, ?, ?, ?, ?)", recibo, nr, ano,
					emitido, d[0], ano, total);
			BaseDados.executa("Update MovCliente Set ValorAtribuido = ? Where Tipo = ? and Numero = ? and Ano = ?", total, emitido, d[0], ano);
		}
		datas.remove(u + "|" + tipo + "|" + cliente);
		return new String[] {d[0], ano, nr};
	}

	/**
	 * Issues a document header of type tipo (numbered numero when given, else the type's next) in MovCliente
	 * with the given columns and values besides those every document has, and its payments in MovCaixa when the
	 * type moves the cash. Returns {numero, ano}, or {"exp_..."}.
	 */
	private static String[] documento(String tipo, String numero, String data, String u, String cliente, Map<String, String> doc, Object vendedor,
			double total, double entregou, String pagamentos, String atribuicoes, String colunas, List<Object> valores) throws SQLException
	{
		List<Object[]> tm = BaseDados.consulta("", "Select Mov_UltNumero, AfectaCli, TipoMovClassifica, AfectaCaixa, Modulo from TabTipoMov "
				+ "Where Codigo = ?", tipo).linhas;
		if (tm.isEmpty())
			return new String[] {"exp_O tipo de movimento " + tipo + " não existe."};
		String ano = data.substring(0, 4);
		int ultimo = Tabela.texto(tm.get(0)[0]).trim().matches("\\d+") ? Integer.parseInt(Tabela.texto(tm.get(0)[0]).trim()) : 0;
		int n = numero.trim().matches("\\d+") ? Integer.parseInt(numero.trim()) : ultimo + 1;
		numero = String.format("%08d", n);
		if (BaseDados.valor("Select NumRegisto from MovCliente Where Tipo = ? and Numero = ? and Ano = ?", tipo, numero, ano) != null)
			return new String[] {"exp_Já existe o documento " + tipo + " " + numero + " de " + ano + "."};
		// the document's number as the tax authority knows it (type, series, number) and its ATCUD when the series is registered
		List<Object[]> serie = BaseDados.consulta("", "Select Serie, CodigoValidacao from TabTipoMovSeriesAT Where Tipo = ? and Ano = ?", tipo, ano).linhas;
		String numDocAT = tipo + " " + (serie.isEmpty() || Tabela.texto(serie.get(0)[0]).trim().isEmpty() ? ano : Tabela.texto(serie.get(0)[0]).trim()) + "/" + n;
		String atcud = serie.isEmpty() || Tabela.texto(serie.get(0)[1]).trim().isEmpty() ? "" : Tabela.texto(serie.get(0)[1]).trim() + "-" + n;
		List<Object> v = new ArrayList<>(Arrays.asList(tipo, numero, ano, LocalDate.parse(data), LocalDateTime.now(), cliente, doc.get("nome"),
				doc.get("defere"), doc.get("morada"), doc.get("local"), doc.get("codPostal"), doc.get("contribuinte"), doc.get("pais"), vendedor,
				total, entregou, tm.get(0)[1], tm.get(0)[4], tm.get(0)[2], u, doc.get("armazem"), pagamentos.split(";")[0], atribuicoes, numDocAT,
				atcud));
		v.addAll(valores);
		BaseDados.executa("Insert into MovCliente (Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Deferencia, Morada, Local, CodPostal, Contribuinte, Pais, "
				+ "Vendedor, TotalDoc, Entregou, Afecta, Modulo, TipoMovClassifica, Utilizador, Armazem, PagaComo, Atribuicoes, NumDocAT, ATCUD, "
				+ colunas + ", Estado) values (" + "?, ".repeat(v.size()) + "'N')", v.toArray());
		for (String pg : Tabela.texto(tm.get(0)[3]).equals("NA") ? new String[0] : pagamentos.split("<@>"))
		{
			String[] cv = pg.split(";");
			if (cv.length == 2 && cv[0].trim().length() > 0 && num(cv[1]) != 0)
				BaseDados.executa("Insert into MovCaixa (Tipo, Numero, Ano, Data, Utilizador, Armazem, Caixa, PagaComo, ValorTotal) values (?, ?, ?, ?, ?, ?, "
						+ "(Select Caixa from UtilConfGeral Where Utilizador = ?), ?, ?)", tipo, numero, ano, LocalDate.parse(data), u,
						doc.get("armazem"), u, cv[0].trim(), num(cv[1]));
		}
		if (n > ultimo)
			BaseDados.executa("Update TabTipoMov Set Mov_UltNumero = ? Where Codigo = ?", numero, tipo);
		return new String[] {numero, ano};
	}

	/** The exemption reason of a VAT table from the closing screen's "table;reason" pairs. */
	private static String motivo(String par, String tabIva)
	{
		String[] tm = (par == null ? "" : par).split(";");
		return tm.length == 2 && tm[0].trim().equals(tabIva) ? tm[1].trim() : "";
	}

	//endregion

	//region starting an invoice (frmFaturaCli0)

	/**
	 * FaturaCli0Ini: which of date, warehouse, client and type the user may change (UtilConfGeral's ParaData,
	 * AltArmazem and AltTipoMov) and the warehouse and type he starts with (NULL keeps the screen's); MsgErro.
	 */
	public static String WeFatLine_FaturaCli0_Ini(Pedido p) throws Exception
	{
		List<Object[]> l = BaseDados.consulta("", "Select ParaData, AltArmazem, AltTipoMov, Armazem, TipoFac from UtilConfGeral Where Utilizador = ?",
				p.utilizador()).linhas;
		Tabela ini = new Tabela("FaturaCli0Ini", "Data_Enabled INTEGER", "Armazem_Enabled INTEGER", "Cliente_Enabled INTEGER",
				"TipoMov_Enabled INTEGER", "Data_Value", "Armazem_Value", "Cliente_Value", "TipoMov_Value");
		Tabela msg = new Tabela("MsgErro", "Msg");
		if (l.isEmpty())
			msg.linha("O utilizador " + p.utilizador() + " não tem a configuração geral definida");
		else
		{
			Object[] c = l.get(0);
			ini.linha(sim(c[0]), sim(c[1]), 1, Tabela.texto(c[2]).trim().equals("0") ? 0 : 1, null, vazio(c[3]), null, vazio(c[4]));
		}
		return BaseDados.db3(Arrays.asList(ini, msg));
	}

	//endregion

	//region the open document's lines and totals (frmFaturaCli1)

	/** The open document (MovProduto), its totals (Totalizadores) and whether bonuses apply (TabBonus). */
	public static String Get_Server_GET_Doc(Pedido p) throws Exception
	{
		String u = p.utilizador(), tipo = p.s("tipo"), cliente = p.s("cliente");
		abre(u, tipo, cliente, p.s("data"));
		return BaseDados.db3(Arrays.asList(linhas(u, tipo, cliente), totalizadores(u, tipo, cliente),
				FaturacaoExtras.tabBonus()));
	}

	/** Marks the lines to close (listaSelFecha) and gives their totals. */
	public static String Get_Server_GetTotais(Pedido p) throws Exception
	{
		selecciona(p.utilizador(), p.s("tipo"), p.s("cliente"), p.s("listaSelFecha"));
		return BaseDados.db3(Arrays.asList(totalizadores(p.utilizador(), p.s("tipo"), p.s("cliente"))));
	}

	/** The totals, the line counts and the document's warehouse, as DataSet XML. */
	public static String WeFatLine_GetTotais_DS(Pedido p) throws Exception
	{
		String u = p.utilizador(), tipo = p.s("tipo"), cliente = p.s("cliente");
		Object arm = BaseDados.valor("Select Top 1 Armazem from MovProduto Where " + ABERTO + " Order by NumRegisto", u, tipo, cliente);
		return Tabela.xml(Arrays.asList(totalizadores(u, tipo, cliente), contagem(u, tipo, cliente), BaseDados.consulta("Armazens",
				"Select NumRegisto, Codigo, Descricao, ObsGerais from Armazens Where Codigo = ?", arm != null ? arm : p.s("armazem"))));
	}

	/** Takes the withholding off the open document's lines (they keep none until they are saved again). */
	public static String WeFatLine_FaturaCli1_AnulaRetencaoFonte(Pedido p) throws Exception
	{
		BaseDados.executa("Update MovProduto Set TaxaIRS = 0, IncidIRS = 0, ValorIRS = 0 Where " + ABERTO, p.utilizador(), p.s("tipo"), p.s("cliente"));
		return "1";
	}

	public static String WeFatLine_FaturaCli1_Elimina_Prod(Pedido p) throws Exception
	{
		return eliminaLinha(p.s("identifica")) ? "1" : "exp_A linha " + p.s("identifica") + " já não está no documento aberto";
	}

	public static String WeFatLine_FaturaCli1_DocAb(Pedido p) throws Exception
	{
		eliminaDocumento(p.s("utilizador"), p.s("tipo"), p.s("cliente"));
		return "1";
	}

	//endregion

	//region a line (frmFaturaCli1_Ins)

	/** The product's line data (VerProduto, Produtos, stock by location, quantity discounts, Mensagens). */
	public static String Get_Server_VerProduto(Pedido p) throws Exception
	{
		abre(p.utilizador(), p.s("tipo"), p.s("cliente"), p.s("data"));
		List<Tabela> t = produto(p.utilizador(), p.s("produto"), p.s("armazem"), p.s("cliente"));
		return t == null ? "exp_O produto " + p.s("produto").trim() + " não existe" : BaseDados.db3(t);
	}

	/** An open line to change (MovProduto) with its product's data. */
	public static String WeFatLine_FaturaCli1_Ins_AlteraProduto(Pedido p) throws Exception
	{
		Tabela linha = linhas("MovProduto", "NumRegisto = ? and Fechado = 'N' and Utilizador = ?", p.i("numRegisto"), p.utilizador());
		if (linha.linhas.isEmpty())
			return "exp_A linha " + p.i("numRegisto") + " já não está no documento aberto";
		Object[] l = linha.linhas.get(0);
		List<Tabela> t = produto(p.utilizador(), Tabela.texto(l[linha.colunas.indexOf("Codigo")]), Tabela.texto(l[linha.colunas.indexOf("Armazem")]),
				Tabela.texto(l[linha.colunas.indexOf("Terceiro")]));
		if (t == null)
			return "exp_O produto " + l[linha.colunas.indexOf("Codigo")] + " não existe";
		String[] dev = (Tabela.texto(l[linha.colunas.indexOf("ChaveDevolucao")]) + ";;").split(";", -1);
		Object[] vp = t.get(0).linhas.get(0);
		vp[t.get(0).colunas.indexOf("ChaveDev_Tipo")] = dev[0];
		vp[t.get(0).colunas.indexOf("ChaveDev_Numero")] = dev[1];
		vp[t.get(0).colunas.indexOf("ChaveDev_Ano")] = dev[2];
		t.add(linha);
		return BaseDados.db3(t);
	}

	/** Stores the line; "1", or "exp_" and the reason. */
	public static String WeFatLine_FaturaCli1_Ins_GravaLinha(Pedido p) throws Exception
	{
		String r = gravaLinha(p);
		return r.startsWith("exp_") ? r : "1";
	}

	/** A line's values as the totals dialog shows them: net, discount, net of discount, VAT, total. */
	public static String WeFatLine_FaturaCli1_TotaisLinha(Pedido p) throws Exception
	{
		Object taxa = BaseDados.valor("Select Taxa from TabIva Where Codigo = ?", p.s("tabIva"));
		double[] v = valores(p.d("quant"), p.d("preco"), p.d("d1"), p.d("d2"), p.d("d3"), num(taxa));
		return String.join("<@>", euros(v[0]), euros(v[1]), euros(v[0] - v[1]), euros(v[2]), euros(v[0] - v[1] + v[2]));
	}

	/** Nothing is held back while a line is edited here, so there is nothing to give back. */
	public static String WeFatLine_DocAberto_RepoeQuant(Pedido p)
	{
		return "1";
	}

	/**
	 * The tables of a product line: VerProduto (price of the client's price list, the client's discounts, the
	 * user's editable fields, stock, Especial '1' for fuel sold by amount), Produtos, Localizacoes, TabDescProQuant
	 * and Mensagens; null when the code (or barcode) is no product's.
	 */
	static List<Tabela> produto(String utilizador, String codigo, String armazem, String cliente) throws SQLException
	{
		Tabela prod = BaseDados.consulta("Produtos", "Select * from Produtos Where Codigo = ? or (CodigoBarras = ? and CodigoBarras <> '')",
				codigo.trim(), codigo.trim());
		if (prod.linhas.isEmpty())
			return null;
		Object[] pr = prod.linhas.get(0);
		String cod = Tabela.texto(pr[prod.colunas.indexOf("Codigo")]);
		List<Object[]> cl = BaseDados.consulta("", "Select PrecoStock, Desconto1, Desconto2, Desconto3 from Clientes Where Codigo = ?", cliente).linhas;
		List<Object[]> uc = BaseDados.consulta("", "Select ParaQuant, ParaPreco, ParaDesc1, ParaDesc2, ParaDesc3, ParaUniVenda, ParaObsLin, ParaIva, "
				+ "ParaVend, AltDescritPro, QuantDef from UtilConfGeral Where Utilizador = ?", utilizador).linhas;
		Object[] c = cl.isEmpty() ? new Object[] {"1", 0, 0, 0} : cl.get(0);
		Object[] f = uc.isEmpty() ? new Object[] {"1", "1", "1", "1", "1", "1", 1, "1", "1", "1", 0} : uc.get(0);
		int precario = Tabela.texto(c[0]).trim().matches("[1-7]") ? Integer.parseInt(Tabela.texto(c[0]).trim()) : 1;
		int diversos = (int) num(pr[prod.colunas.indexOf("Diversos")]);
		Tabela loc = BaseDados.consulta("Localizacoes", "Select Armazem, Localizacao, QuantExiste as MExistencia from ProdutosExistencias "
				+ "Where Codigo = ? Order by Armazem, Localizacao", cod);
		double arm = 0, geral = 0;
		String localizacao = "";
		for (Object[] l : loc.linhas)
		{
			geral += num(l[2]);
			if (Tabela.texto(l[0]).equals(armazem))
			{
				arm += num(l[2]);
				localizacao = localizacao.isEmpty() ? Tabela.texto(l[1]) : localizacao;
			}
		}
		Tabela vp = new Tabela("VerProduto", "Produto", "Descricao", "Preco REAL", "Quantidade REAL", "D1 REAL", "D2 REAL", "D3 REAL", "Precario INTEGER",
				"IvaVendas", "IvaVendasTaxa REAL", "Vendedor", "ObsLinha", "Localizacao", "ExistArm REAL", "ExistGeral REAL", "Diversos INTEGER",
				"EntraLote INTEGER", "Composicao INTEGER", "Especial", "EDI INTEGER", "OU_UltCod", "evalQuantidade_E INTEGER", "evalPreco_E INTEGER",
				"evalDesconto1_E INTEGER", "evalDesconto2_E INTEGER", "evalDesconto3_E INTEGER", "txtUnidVend_E INTEGER", "txtObsLinha_E INTEGER",
				"txtIva_E INTEGER", "txtVendedor_E INTEGER", "lblProduto_Locked INTEGER", "lblProduto_Enabled INTEGER", "optPVP1 INTEGER",
				"optPVP2 INTEGER", "optPVP3 INTEGER", "optPVP4 INTEGER", "optPVP5 INTEGER", "optPVP6 INTEGER", "optPVP7 INTEGER", "PromocaoPrecoValor",
				"PromocaoCaption", "cliproval_Condicao", "cliproval_Preco REAL", "cliproval_Desc1 REAL", "cliproval_Desc2 REAL", "cliproval_Desc3 REAL",
				"chkMarcaPreco_Value INTEGER", "chkMarcaPreco_E INTEGER", "chkMarcaDescontos_Value INTEGER", "chkMarcaDescontos_E INTEGER",
				"CB_Ref_Lot_654321 INTEGER", "CB_Estacao", "CB_Sexo", "CB_Referencia", "CB_Modelo", "CB_Cor", "CB_Tamanho", "CB_Comprimento", "CB_Fornece",
				"CB_Lote", "CB_DataFabrico", "CB_DataValidade", "CB_Interatividade INTEGER", "CB_Precario INTEGER", "CB_Preco REAL",
				"CB_CodBarasQuant REAL", "ChaveDev_Tipo", "ChaveDev_Numero", "ChaveDev_Ano");
		List<Object> v = new ArrayList<>(Arrays.asList(cod, pr[prod.colunas.indexOf("Descricao")], num(pr[prod.colunas.indexOf("PrecoVenda" + precario)]),
				num(f[10]), num(c[1]), num(c[2]), num(c[3]), precario, pr[prod.colunas.indexOf("IvaTabVenda")], num(BaseDados.valor(
				"Select Taxa from TabIva Where Codigo = ?", pr[prod.colunas.indexOf("IvaTabVenda")])), "", "", localizacao, arm, geral, diversos,
				(int) num(pr[prod.colunas.indexOf("Lote")]), 0, pr[prod.colunas.indexOf("Especial")], 0, "", sim(f[0]), sim(f[1]), sim(f[2]), sim(f[3]), sim(f[4]),
				sim(f[5]), sim(f[6]), sim(f[7]), sim(f[8]), 0, sim(f[9]) == 1 || diversos == 1 ? 1 : 0));
		for (int i = 1; i <= 7; i++)
			v.add(num(pr[prod.colunas.indexOf("PrecoVenda" + i)]) > 0 ? 1 : 0);
		v.addAll(Arrays.asList("", "", "", 0.0, 0.0, 0.0, 0.0, 0, 0, 0, 0, 0, "", "", "", "", "", "", "", "", "", "", "", 0, -1, 0.0, 0.0, "", "", ""));
		vp.linha(v.toArray());
		return new ArrayList<>(Arrays.asList(vp, prod, loc,
				BaseDados.consulta("TabDescProQuant", "Select * from TabDescProQuant Where Produto = ? Order by QuantIni", cod),
				new Tabela("Mensagens", "NumRegisto INTEGER", "Titulo", "Msg", "Continua INTEGER", "Vista INTEGER", "Password", "B1_Cap", "B2_Cap")));
	}

	//endregion

	//region closing (PreparaFechoDoc, frmFaturaCli1_Fecho)

	/** Whether the closing asks for transport-guide references (FaturacaoExtras.movProGuias), and the document's lines. */
	public static String Get_MovProGuias(Pedido p) throws Exception
	{
		return BaseDados.db3(Arrays.asList(FaturacaoExtras.movProGuias(p.utilizador(), p.s("tipo"), p.s("cliente")),
				linhas(p.utilizador(), p.s("tipo"), p.s("cliente"))));
	}

	/**
	 * What the closing screen starts with: the next number (FaturaCli1_Fecho), the totals and VAT tables, the
	 * payment methods, the transport data (loading at the warehouse, unloading at the client's unloading or own
	 * address), whether the document then takes e-invoice data (FaturacaoExtras.temEInvoice) and the code tables its
	 * pickers read.
	 */
	public static String WeFatLine_FaturaCli1_Fecho_Ini(Pedido p) throws Exception
	{
		String u = p.utilizador(), tipo = p.s("tipo"), cliente = p.s("cliente");
		String prox = proximo(tipo);
		Tabela fecho = new Tabela("FaturaCli1_Fecho", "ProxNumTabTipoMov", "PedeRGPD INTEGER", "FS_Converte INTEGER", "FS_Mensagem", "FS_TipoVenda",
				"FS_TipoRecibo", "TemMoradasAlt INTEGER", "EDI INTEGER", "NumEncCli_EDI", "CodigoFornecedor_EDI", "EAN_Facturar_EDI", "Departamento_EDI",
				"CodigoLocalEntrega_EDI", "Tem_eInvoice INTEGER");
		// a simplified invoice over ParamGeral's limit must be converted into an invoice and its receipt
		Tabela tot = totalizadores(u, tipo, cliente);
		List<Object[]> lim = BaseDados.consulta("", "Select FS_AplicaLimites, FS_LimiteBens, FS_LimitesComIVA, "
				+ "(Select TipoMovClassifica from TabTipoMov Where Codigo = ?) from ParamGeral", tipo).linhas;
		Object[] l = lim.get(0), t0 = tot.linhas.isEmpty() ? null : tot.linhas.get(0);
		double valor = t0 == null ? 0 : num(l[2]) == 1 ? num(t0[12]) : num(t0[6]) - num(t0[7]);
		boolean converte = "FS".equals(Tabela.texto(l[3])) && num(l[0]) == 1 && num(l[1]) > 0 && valor > num(l[1]);
		String mensagem = converte ? "O valor da fatura simplificada (" + euros(valor) + " EUR) ultrapassa o limite de " + euros(num(l[1]))
				+ " EUR: o documento é emitido como fatura e recibo." : "";
		Object venda = converte ? BaseDados.valor("Select Top 1 Codigo from TabTipoMov Where Modulo = 'FC' and AfectaCli = 'D+' "
				+ "and TipoMovClassifica = 'FT' Order by Codigo") : "";
		Object recibo = converte ? BaseDados.valor("Select Top 1 Codigo from TabTipoMov Where Modulo = 'CL' and AfectaCli like 'C%' and Recibo = 1 "
				+ "Order by Codigo") : "";
		fecho.linha(prox, 0, converte ? 1 : 0, mensagem, venda, recibo,
				num(BaseDados.valor("Select Count(*) from ClientesMoradas Where Cliente = ? and TipoMorada = 'N'", cliente)) > 0 ? 1 : 0,
				0, "", "", "", "", "", FaturacaoExtras.temEInvoice(cliente));
		String data = p.s("data").trim().length() >= 10 ? p.s("data").trim().substring(0, 10) : data(u, tipo, cliente);
		return BaseDados.db3(Arrays.asList(fecho, tot, dadosTransporte(tipo, cliente, p.s("armazem"), data),
				new Tabela("MsgErro", "Msg"),
				BaseDados.consulta("TabIva", "Select Codigo, Descricao, Taxa, Incluido, MotivoIseIva from TabIva"),
				BaseDados.consulta("PagaComo", "Select Codigo, Descricao, Reembolso, Foto from PagaComo"),
				BaseDados.consulta("TabPais", "Select Codigo, Descricao from TabPais"),
				BaseDados.consulta("TabPostal", "Select Codigo, Descricao, Rua, Distrito from TabPostal"),
				BaseDados.consulta("TabCAE", "Select Codigo, Descricao, CAEPrinc from TabCAE"),
				BaseDados.consulta("TabExpedicoes", "Select Codigo, Descricao from TabExpedicoes"),
				BaseDados.consulta("TabMotivosIseIva", "Select Codigo, Mencao, Norma, MotivoOficial from TabMotivosIseIva")));
	}

	/** The next number of a type (8 digits, TBL_TabTipoMov.GetProxNumero). */
	static String proximo(String tipo) throws SQLException
	{
		String ult = Tabela.texto(BaseDados.valor("Select Mov_UltNumero from TabTipoMov Where Codigo = ?", tipo)).trim();
		return String.format("%08d", (ult.matches("\\d+") ? Long.parseLong(ult) : 0) + 1);
	}

	/** The transport data a closing starts with. */
	static Tabela dadosTransporte(String tipo, String cliente, String armazem, String data) throws SQLException
	{
		List<Object[]> a = BaseDados.consulta("", "Select Codigo, Descricao, Morada, Local, CodPost, (Select PaisEmpresa from ParamGeral) from Armazens "
				+ "Where Codigo = ?", armazem).linhas;
		Object[] arm = a.isEmpty() ? new Object[] {"", "", "", "", "", ""} : a.get(0);
		List<Object[]> d = BaseDados.consulta("", "Select Codigo, Descricao, Morada, Local, CodPost, Rua, Policia, "
				+ "(Select Pais from Clientes Where Codigo = ?) from ClientesMoradas Where Cliente = ? and TipoMorada = 'T' "
				+ "union all Select '', '', Morada, Local, CodPost, Rua, Policia, Pais from Clientes Where Codigo = ? and Morada <> ''", cliente, cliente, cliente).linhas;
		Object[] des = d.isEmpty() ? new Object[] {"", arm[1], arm[2], arm[3], arm[4], "", "", arm[5]} : d.get(0);
		return new Tabela("DadosTransporte", "Tipo", "Numero", "Ano", "Terceiro", "CliFor", "ModoExpedicao", "Data_Inicio", "Hora_Inicio", "Data_Fim",
				"Hora_Fim", "Data_Recepcao", "Data_Entrega", "Carga_Armazem", "Carga_ArmazemDescricao", "Carga_Localizacao", "Carga_CodPostal", "Carga_Rua",
				"Carga_Policia", "Carga_Morada", "Carga_Localidade", "Carga_Distrito", "Carga_Pais", "Descarga_Armazem", "Descarga_ArmazemDescricao",
				"Descarga_Localizacao", "Descarga_CodPostal", "Descarga_Rua", "Descarga_Policia", "Descarga_Morada", "Descarga_Localidade",
				"Descarga_Distrito", "Descarga_Pais", "Descarga_EntregaID")
				.linha(tipo, "", data.substring(0, 4), cliente, "C", "", data, LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")), "", "", "", "",
						arm[0], arm[1], "", arm[4], "", "", arm[2], arm[3], distrito(arm[4]), arm[5], "", des[1], "", des[4], des[5], des[6], des[2], des[3],
						distrito(des[4]), des[7], des[0]);
	}

	private static Object distrito(Object codPostal) throws SQLException
	{
		Object d = BaseDados.valor("Select Distrito from TabPostal Where Codigo = ?", codPostal);
		return d == null ? "" : d;
	}

	/**
	 * Closes the document with the closing screen's data (FaturaCli1_FechaDoc's parameters). Answers
	 * "tipo;numero;data<@>receipt tipo;numero;data<@>message on the document<@>message on the receipt": a receipt
	 * when a simplified invoice was converted (tipo_FS_Venda, tipo_FS_Recibo); no document goes to the tax
	 * authority from here (ParamGeral.ModoEnvioAT), so both messages are empty.
	 */
	public static String WeFatLine_FaturaCli1_FechoDoc(Pedido p) throws Exception
	{
		String data = p.s("data").trim();
		if (!data.matches("\\d{4}-\\d{2}-\\d{2}"))
			return "exp_Não definiu a data de encerramento";
		Map<String, String> doc = new java.util.HashMap<>();
		for (String k : new String[] {"nome", "defere", "morada", "local", "codPostal", "contribuinte", "pais", "entregou", "condPag", "obsExtrato",
				"obsGeral", "tipo_desconto_final", "descFinalPerc", "descFinalVal", "totalDocumento"})
			doc.put(k, p.s(k));
		doc.put("matricula", p.s("carga_matricula"));
		doc.put("expedicao", p.s("carga_expedicao"));
		for (int i = 1; i <= 6; i++)
			doc.put("motivo" + i, p.s("chave_motivo_ise_" + i));
		Object arm = BaseDados.valor("Select Top 1 Armazem from MovProduto Where " + ABERTO + " Order by NumRegisto", p.utilizador(), p.s("tipo"),
				p.s("cliente"));
		doc.put("armazem", arm == null ? "" : arm.toString());
		// the transport data, each in its column of DadosTransporte (whose names differ only in case)
		Map<String, String> transporte = new java.util.LinkedHashMap<>();
		for (String k : new String[] {"data_inicio", "hora_inicio", "data_fim", "hora_fim", "data_recepcao", "data_entrega", "carga_armazem",
				"carga_armazemDescricao", "carga_localizacao", "carga_codPostal", "carga_rua", "carga_policia", "carga_morada", "carga_localidade",
				"carga_distrito", "carga_pais", "descarga_armazem", "descarga_armazemDescricao", "descarga_localizacao", "descarga_codPostal",
				"descarga_rua", "descarga_policia", "descarga_morada", "descarga_localidade", "descarga_distrito", "descarga_pais", "descarga_entregaID"})
			transporte.put(k, p.s(k));
		transporte.put("ModoExpedicao", p.s("carga_expedicao"));
		// a simplified invoice over its limit is issued as the invoice type chosen, settled by a receipt
		String emitido = p.s("tipo_FS_Venda").trim().isEmpty() ? p.s("tipo") : p.s("tipo_FS_Venda").trim();
		String recibo = p.s("tipo_FS_Venda").trim().isEmpty() ? "" : p.s("tipo_FS_Recibo").trim();
		String[] r = fecha(p.utilizador(), p.s("tipo"), p.s("cliente"), emitido, recibo, data, p.s("numero"), doc, p.s("listaPagaComo"), transporte);
		if (r.length == 1)
			return r[0];
		return emitido + ";" + r[0] + ";" + data + "<@>" + (recibo.isEmpty() ? ";;" : recibo + ";" + r[2] + ";" + data) + "<@>inf_<@>inf_";
	}

	/**
	 * The closing's totals with a final discount (descFinPerc %, else the value descFinVal, else what brings the
	 * total to totalDocumento): DescontosValores (the total, the discount as percentage and value, a message when
	 * it can't be given) and Totalizadores.
	 */
	public static String Get_Server_GetTotais_Descontos_Fim(Pedido p) throws Exception
	{
		String u = p.utilizador(), tipo = p.s("tipo"), cliente = p.s("cliente");
		double f = descontoFinal(totalizadores(u, tipo, cliente), p.d("descFinPerc"), p.d("descFinVal"), p.d("totalDocumento"));
		String mensagem = f < 0 || f >= 1 ? "O desconto final tem que ser de 0 a 100% do valor do documento" : "";
		Tabela tot = totalizadores(u, tipo, cliente, mensagem.isEmpty() ? f : 0);
		Object[] t0 = tot.linhas.isEmpty() ? new Object[13] : tot.linhas.get(0);
		Tabela valores = new Tabela("DescontosValores", "TotalDocumento REAL", "DescFinPerc REAL", "DescFinVal REAL", "Mensagem")
				.linha(num(t0[12]), mensagem.isEmpty() ? BigDecimal.valueOf(f * 100).setScale(4, RoundingMode.HALF_UP).doubleValue() : 0, num(t0[10]), mensagem);
		return BaseDados.db3(Arrays.asList(valores, tot));
	}

	/**
	 * Moves the user's open document of type tipo from oldCliente to newCliente, its lines after any that
	 * newCliente's has; the closing then goes on for newCliente.
	 */
	public static String WeFatLine_FaturaCli1_MudaCliente_Doc(Pedido p) throws Exception
	{
		String u = p.utilizador(), tipo = p.s("tipo"), antigo = p.s("oldCliente"), novo = p.s("newCliente");
		if (BaseDados.valor("Select Codigo from Clientes Where Codigo = ?", novo) == null)
			return "exp_O cliente " + novo + " não existe";
		int n = ultimo(u, tipo, novo);
		for (Object[] l : BaseDados.consulta("", "Select NumRegisto, Codigo, Data from MovProduto Where " + ABERTO + " Order by NumRegisto", u, tipo, antigo).linhas)
			BaseDados.executa("Update MovProduto Set Terceiro = ?, Identifica = ?, TaxaIRS = ? Where NumRegisto = ?", novo, tipo + "." + u + "." + novo + "." + ++n,
					taxaRetencao(Tabela.texto(l[1]), novo, l[2].toString()), l[0]);
		retencao(ABERTO, u, tipo, novo);
		String data = datas.remove(u + "|" + tipo + "|" + antigo);
		if (data != null)
			datas.putIfAbsent(u + "|" + tipo + "|" + novo, data);
		return "1";
	}

	/** Files the credit-limit approval request that the validations asked for (PedidosAutorizacao). */
	public static String WeFatLine_FaturaCli1_PedeAutorizacaoLimiteCredito(Pedido p) throws Exception
	{
		BaseDados.executa("Insert into PedidosAutorizacao (DataSys, Utilizador, Tipo, Cliente, Mensagem, Estado) values (?, ?, ?, ?, ?, 'P')",
				LocalDateTime.now(), p.utilizador(), p.s("tipo"), p.s("cliente"), p.s("msg"));
		return "1";
	}

	/** The client's documents that a credit (or debit) just issued may settle, with what each still owes. */
	public static String GetDocumentos_Atribuicoes(Pedido p) throws Exception
	{
		String sinal = p.s("afectaCli").startsWith("C") ? "D" : "C";
		return BaseDados.db3(Arrays.asList(BaseDados.consulta("Docs", "Select 0 as Sel, Tipo, Numero, Ano, Data as DataLanc, DataVenc, "
				+ "Row_Number() over (Order by Data, NumRegisto) as Ordem, TotalDoc, TotalDoc - ValorAtribuido as PorAtribuir, 0.0 as AAtribuir, "
				+ "Contribuinte from MovCliente Where Codigo = ? and Estado <> 'A' and Afecta in (?, ?) and TotalDoc - ValorAtribuido > 0 "
				+ "Order by Data, NumRegisto", p.s("cliente"), sinal + "+", (sinal.equals("D") ? "C" : "D") + "-")));
	}

	/** Settles the listed documents ("Tipo;Numero;Data;amount<@>") with the document just issued. */
	public static String WeFatLine_FaturaCli1_LancaAtrib(Pedido p) throws Exception
	{
		String ano = p.s("data").trim().length() >= 4 ? p.s("data").trim().substring(0, 4) : "";
		Object doc = BaseDados.valor("Select TotalDoc - ValorAtribuido from MovCliente Where Tipo = ? and Numero = ? and Ano = ? and Codigo = ?",
				p.s("tipo"), p.s("numero"), ano, p.s("cliente"));
		if (doc == null)
			return "exp_O documento " + p.s("tipo") + " " + p.s("numero") + " não existe";
		double resto = num(doc);
		List<String[]> lista = new ArrayList<>();
		for (String a : p.s("listaAtrib").split("<@>"))
		{
			String[] f = a.split(";");
			if (f.length < 4 || num(f[3]) == 0)
				continue;
			Object saldo = BaseDados.valor("Select TotalDoc - ValorAtribuido from MovCliente Where Tipo = ? and Numero = ? and Ano = ? and Codigo = ?",
					f[0], f[1], f[2].trim().substring(0, Math.min(4, f[2].trim().length())), p.s("cliente"));
			if (saldo == null)
				return "exp_O documento " + f[0] + " " + f[1] + " não existe";
			if (num(f[3]) > num(saldo) + 0.005)
				return "exp_O valor atribuído ao documento " + f[0] + " " + f[1] + " é maior que o seu saldo";
			resto -= num(f[3]);
			lista.add(f);
		}
		if (resto < -0.005)
			return "exp_O valor atribuído é maior que o total disponível para atribuir";
		StringBuilder texto = new StringBuilder();
		for (String[] f : lista)
		{
			String anoDoc = f[2].trim().substring(0, 4);
			BaseDados.executa("Insert into AtribuicoesCli (Tipo, Numero, Ano, TipoDoc, NumeroDoc, AnoDoc, Valor) values (?, ?, ?, ?, ?, ?, ?)", p.s("tipo"),
					p.s("numero"), ano, f[0], f[1], anoDoc, num(f[3]));
			BaseDados.executa("Update MovCliente Set ValorAtribuido = ValorAtribuido + ? Where Tipo = ? and Numero = ? and Ano = ?", num(f[3]), f[0], f[1], anoDoc);
			BaseDados.executa("Update MovCliente Set ValorAtribuido = ValorAtribuido + ? Where Tipo = ? and Numero = ? and Ano = ?", num(f[3]), p.s("tipo"),
					p.s("numero"), ano);
			texto.append(texto.length() > 0 ? ", " : "").append(f[0]).append(" ").append(f[1]);
		}
		BaseDados.executa("Update MovCliente Set Atribuicoes = ? Where Tipo = ? and Numero = ? and Ano = ?", texto.toString(), p.s("tipo"), p.s("numero"), ano);
		return "1";
	}

	//endregion

	//region helpers
	/** A field of an object sent as one XML row ("<TBL_Produtos><Codigo>AZ001</Codigo>..."). */
	static String campo(String linha, String nome)
	{
		Matcher m = Pattern.compile("<" + nome + ">(.*?)</" + nome + ">", Pattern.DOTALL).matcher(linha);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
	}

	static double num(Object v)
	{
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		String s = v == null ? "" : v.toString().trim();
		return s.isEmpty() ? 0 : Double.parseDouble(s);
	}

	/** Rounded to cents. */
	static double arr(double v)
	{
		return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	static int casas(String campo) throws SQLException
	{
		return (int) num(BaseDados.valor("Select " + campo + " from ParamGeral"));
	}

	/** 1 for a setting "1", else 0. */
	private static int sim(Object v)
	{
		return Tabela.texto(v).trim().equals("1") ? 1 : 0;
	}

	/** A text, or NULL when blank. */
	private static String vazio(Object v)
	{
		return Tabela.texto(v).trim().isEmpty() ? null : Tabela.texto(v).trim();
	}

	/** An amount as the screens show it: 1.234,56 */
	static String euros(double v)
	{
		java.text.DecimalFormatSymbols s = new java.text.DecimalFormatSymbols();
		s.setDecimalSeparator(',');
		s.setGroupingSeparator('.');
		return new java.text.DecimalFormat("#,##0.00", s).format(v);
	}

	//endregion
}
