// Stand-in for the company's server: the product query (a product list by code, barcode, description, group
// and stock; one product's data with its price lists, stock per warehouse and sales) and the client record (a
// client created or changed from the SQLite file the app uploads, a new postal code).
package standin.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Produtos_Clientes
{
	//region product query

	/**
	 * Produtos(NumRegisto, Codigo, Descricao, DescricaoAgemar): the products whose code holds produto (equals
	 * it, when codigoExato is 1) or whose barcode is produto, whose description holds descricao, of the group,
	 * family and subfamily given, with stock in one of the warehouses of listaArmazens ("01;02;") when given.
	 */
	public static String WeFatLine_CP_ListaProdutos(Pedido p) throws Exception
	{
		StringBuilder sql = new StringBuilder("Select NumRegisto, Codigo, Descricao, DescricaoAgemar from Produtos Where 1 = 1");
		List<Object> v = new ArrayList<>();
		String produto = p.s("produto").trim();
		if (produto.length() > 0)
		{
			sql.append(p.i("codigoExato") == 1 ? " and (Codigo = ? or CodigoBarras = ?)" : " and (Codigo like ? or CodigoBarras = ?)");
			v.add(p.i("codigoExato") == 1 ? produto : "%" + produto + "%");
			v.add(produto);
		}
		if (p.s("descricao").trim().length() > 0)
		{
			sql.append(" and Descricao like ?");
			v.add("%" + p.s("descricao").trim() + "%");
		}
		for (String campo : new String[] {"Grupo", "Familia", "SubFamilia"})
			if (p.s(campo).trim().length() > 0)
			{
				sql.append(" and ").append(campo).append(" = ?");
				v.add(p.s(campo).trim());
			}
		List<String> armazens = new ArrayList<>();
		for (String a : p.s("listaArmazens").split(";"))
			if (a.trim().length() > 0)
				armazens.add(a.trim());
		if (!armazens.isEmpty())
		{
			sql.append(" and exists (Select 1 from ProdutosExistencias e Where e.Codigo = Produtos.Codigo and e.QuantExiste > 0 and e.Armazem in (?")
					.append(", ?".repeat(armazens.size() - 1)).append("))");
			v.addAll(armazens);
		}
		return BaseDados.db3(Arrays.asList(BaseDados.consulta("Produtos", sql.append(" Order By Descricao").toString(), v.toArray())));
	}

	/**
	 * The product's data: Produtos (one row, FotoLen the photo's size), TabIva, TabUnidades,
	 * Dados_Produto_Precos (the seven sale prices, without VAT, with VAT, and with VAT and other taxes, of which
	 * this company has none), ExisteArm (per warehouse, by code: stock and the quantity sold from it) and the
	 * sales of the product to the client when one is given, per month (Vendas) and per document line (VendasDoc).
	 */
	public static String WeFatLine_CP_DadosProduto(Pedido p) throws Exception
	{
		String produto = p.s("produto");
		String cliente = p.s("cliente").trim();
		Tabela pro = BaseDados.consulta("Produtos", "Select NumRegisto, Codigo, Descricao, DescricaoAgemar, Observa, Situacao, "
				+ "Grupo, Familia, SubFamilia, UnidadeVenda, IvaTabVenda, IvaTaxaVenda, CodigoBarras, IsNull(octet_length(Foto), 0) as FotoLen, "
				+ "PrecoVenda1, PrecoVenda2, PrecoVenda3, PrecoVenda4, PrecoVenda5, PrecoVenda6, PrecoVenda7 from Produtos Where Codigo = ?", produto);
		if (pro.linhas.isEmpty())
			return "exp_O produto " + produto + " não existe";
		Object[] linha = pro.linhas.get(0);
		BigDecimal iva = BigDecimal.ONE.add(((BigDecimal) linha[pro.colunas.indexOf("IvaTaxaVenda")]).movePointLeft(2));
		Tabela precos = new Tabela("Dados_Produto_Precos", "NumRegisto INTEGER", "Descricao", "PrecoSI REAL", "PrecoCI REAL", "PrecoCI_IMP REAL");
		for (int i = 1; i <= 7; i++)
		{
			BigDecimal si = (BigDecimal) linha[pro.colunas.indexOf("PrecoVenda" + i)];
			BigDecimal ci = si.multiply(iva).setScale(4, RoundingMode.HALF_UP);
			precos.linha(i, "Preço Venda " + i, si, ci, ci);
		}

		// The product's sale lines: issued documents that move stock (a return counts against)
		String vendas = " from MovProduto Where Codigo = ? and CliFor = 'C' and Fechado = 'S' and IsNull(Estado, '') <> 'A' "
				+ "and AfectaSTK in ('S+', 'S-') and (? = '' or Terceiro = ?)";
		String qtd = "Case When AfectaSTK = 'S-' Then -QuantNormal Else QuantNormal End";
		Tabela existe = BaseDados.consulta("ExisteArm", "Select a.Codigo as Armazem, IsNull((Select Sum(" + qtd + ")" + vendas
				+ " and Armazem = a.Codigo), 0) as MVendasQty, IsNull((Select Sum(QuantExiste) from ProdutosExistencias e "
				+ "Where e.Codigo = ? and e.Armazem = a.Codigo), 0) as MExistencia from Armazens a Order By a.Codigo",
				produto, cliente, cliente, produto);
		// Without a client the sales lists stay empty
		Tabela porMes = BaseDados.consulta("Vendas", "Select cast(year(Data) as varchar(4)) as Ano, formatdatetime(Data, 'MM') as Mes, "
				+ "Sum(" + qtd + ") as MVendasQty, year(Data) * 100 + month(Data) as MPer" + vendas + " and ? <> '' "
				+ "Group By year(Data), month(Data), formatdatetime(Data, 'MM') Order By MPer Desc", produto, cliente, cliente, cliente);
		Tabela porDoc = BaseDados.consulta("VendasDoc", "Select Data, Tipo, Numero, " + qtd + " as Quantidade, Preco, DescontoPer1, DescontoPer2, "
				+ "DescontoPer3, NumRegisto as MPer" + vendas + " and ? <> '' Order By Data Desc, NumRegisto Desc", produto, cliente, cliente, cliente);

		return BaseDados.db3(Arrays.asList(pro,
				BaseDados.consulta("TabIva", "Select Codigo, Descricao, Taxa, Incluido from TabIva"),
				BaseDados.consulta("TabUnidades", "Select Codigo, Descricao from TabUnidades"),
				precos, existe, porMes, porDoc));
	}

	//endregion

	//region client record

	/** The client's columns that the server sets itself, and those that the record doesn't edit, which a change keeps. */
	private static final Set<String> SERVIDOR = new TreeSet<>(String.CASE_INSENSITIVE_ORDER), CRIACAO = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	static
	{
		SERVIDOR.addAll(Arrays.asList("NumRegisto", "Utilizador", "DataSys", "CriadoPeloUtilizador"));
		CRIACAO.addAll(Arrays.asList("DataCriacao", "AutoFacturacao", "ConfPassa"));
	}

	/**
	 * Creates (modo "N") or changes (modo "A") the client codigo from the one Clientes row of the uploaded
	 * file serverFileName: each of its columns that the client table has, but those the server sets: the record
	 * number, the user and the time of the change; a change keeps the creation date and what the record doesn't
	 * edit. The record carries what it took from a template client.
	 */
	public static String WeFatLine_CriaCli(Pedido p) throws Exception
	{
		String codigo = p.s("codigo");
		java.io.File f = BaseDados.ficheiro(p.s("serverFileName"));
		if (!f.isFile())
			return "exp_O ficheiro " + p.s("serverFileName") + " não existe no servidor";
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		Set<String> existentes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		existentes.addAll(BaseDados.consulta("", "Select * from Clientes Where 1 = 0").colunas);
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + f.getPath());
				PreparedStatement ps = db.prepareStatement("Select * from Clientes Where Codigo = ?"))
		{
			ps.setString(1, codigo);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return "exp_O ficheiro enviado não tem os dados do cliente " + codigo;
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
			{
				String c = md.getColumnName(i);
				if (existentes.contains(c) && !SERVIDOR.contains(c) && !(CRIACAO.contains(c) && !p.s("modo").equals("N")) && !cols.contains(c))
				{
					cols.add(c);
					vals.add(rs.getObject(i));
				}
			}
		}
		finally
		{
			f.delete();
		}
		cols.addAll(Arrays.asList("Utilizador", "DataSys"));
		vals.addAll(Arrays.asList(p.utilizador(), new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())));

		boolean existe = BaseDados.valor("Select Count(*) from Clientes Where Codigo = ?", codigo) instanceof Number n && n.intValue() > 0;
		if (p.s("modo").equals("N"))
		{
			if (existe)
				return "exp_Já existe um cliente com o código " + codigo;
			cols.add("CriadoPeloUtilizador");
			vals.add(p.utilizador());
			BaseDados.executa("Insert into Clientes (" + String.join(", ", cols) + ") values (?" + ", ?".repeat(cols.size() - 1) + ")", vals.toArray());
		}
		else
		{
			if (!existe)
				return "exp_O cliente " + codigo + " não existe";
			vals.add(codigo);
			BaseDados.executa("Update Clientes Set " + String.join(" = ?, ", cols) + " = ? Where Codigo = ?", vals.toArray());
		}
		return codigo;
	}

	/** Adds a postal code unless the code is there already; the new TabPostal row as DataSet XML (TBL_TabPostal). */
	public static String WeFatLine_CriaCodPostal(Pedido p) throws Exception
	{
		String codigo = p.s("codigo").trim();
		Tabela t = BaseDados.consulta("TBL_TabPostal", "Select NumRegisto, Codigo, Descricao, Rua, Distrito from TabPostal Where Codigo = ?", codigo);
		if (!t.linhas.isEmpty())
			return "exp_O código postal " + codigo + " já existe (" + t.linhas.get(0)[2] + ")";
		BaseDados.executa("Insert into TabPostal (Codigo, Descricao, Rua, Distrito) values (?, ?, ?, ?)",
				codigo, p.s("descricao").trim(), p.s("rua").trim(), p.s("distrito").trim());
		return Tabela.xml(Arrays.asList(BaseDados.consulta("TBL_TabPostal", "Select NumRegisto, Codigo, Descricao, Rua, Distrito from TabPostal "
				+ "Where Codigo = ?", codigo)));
	}

	//endregion

}
