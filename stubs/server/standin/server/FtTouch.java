// Stand-in for the company's server: touch invoicing (frmFtTouch_0 and its client and product grids). The open
// document is Faturacao's (MovProduto lines with Fechado 'N', one per user, type and client); here the grids get
// which miscellaneous clients have one open, the products of a family or subfamily with the photos the device
// lacks, and a line is stored, its quantity stepped, its selection for closing set or the line deleted, each
// answered with the line and the document's totals as DataSet XML.
package standin.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

public class FtTouch
{
	/** The product columns the grid may be grouped by. */
	static final List<String> AGRUPAMENTOS = Arrays.asList("Grupo", "Familia", "SubFamilia");

	/**
	 * The miscellaneous clients (Diversos '1') that have an open document: "codigo<#>talões<#>users<@>...", the
	 * users who have it open joined by ','. No provisional ticket (talão) of an open document is printed here, so
	 * their count is 0.
	 */
	public static String WeFatLine_GetEstadoCliDiv(Pedido p) throws Exception
	{
		Map<String, String> abertos = new LinkedHashMap<>();
		for (Object[] l : BaseDados.consulta("", "Select Distinct MovProduto.Terceiro, MovProduto.Utilizador from MovProduto inner join Clientes "
				+ "on Clientes.Codigo = MovProduto.Terceiro Where MovProduto.Fechado = 'N' and MovProduto.CliFor = 'C' and Clientes.Diversos = '1' "
				+ "Order by MovProduto.Terceiro, MovProduto.Utilizador").linhas)
			abertos.merge(Tabela.texto(l[0]), Tabela.texto(l[1]), (a, b) -> a + "," + b);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : abertos.entrySet())
			sb.append(sb.length() > 0 ? "<@>" : "").append(e.getKey()).append("<#>0<#>").append(e.getValue());
		return sb.toString();
	}

	/**
	 * ProdutosSel: the products whose campoPatamar is patamarSel (and campoSubPatamar subPatamarSel, when one is
	 * chosen), at the client's price list, each with its photo (FotoUpd) unless the device holds that version of it
	 * (currentProds: the names of its photo files, "<|>"-separated, GZIP and Base64), FotoVazia 1 when it has none,
	 * and DataSys the photo's version (a checksum of it), which names the device's file.
	 */
	public static String WeFatLine_FtTouch_GetDadosProdutos(Pedido p) throws Exception
	{
		String campo = p.s("campoPatamar").trim(), sub = p.s("campoSubPatamar").trim();
		for (String c : new String[] {campo, sub})
			if (!c.isEmpty() && !AGRUPAMENTOS.contains(c))
				return "exp_Os produtos não se agrupam por " + c + ".";
		if (campo.isEmpty())
			return "exp_Não indicou o agrupamento dos produtos.";
		boolean comSub = !sub.isEmpty() && !p.s("subPatamarSel").trim().isEmpty();
		Object precario = BaseDados.valor("Select PrecoStock from Clientes Where Codigo = ?", p.s("cliente"));
		String preco = "PrecoVenda" + (Tabela.texto(precario).trim().matches("[1-7]") ? Tabela.texto(precario).trim() : "1");
		List<Object[]> prods = comSub
				? BaseDados.consulta("", "Select Codigo, Descricao, " + preco + ", Foto from Produtos Where " + campo + " = ? and " + sub + " = ?",
						p.s("patamarSel"), p.s("subPatamarSel")).linhas
				: BaseDados.consulta("", "Select Codigo, Descricao, " + preco + ", Foto from Produtos Where " + campo + " = ?", p.s("patamarSel")).linhas;
		String tem = "<|>" + fotos(p.s("currentProds")).toLowerCase();
		Tabela t = new Tabela("ProdutosSel", "Codigo", "Descricao", "PrecoVenda REAL", "FotoVazia INTEGER", "FotoUpd BLOB", "DataSys");
		for (Object[] r : prods)
		{
			byte[] foto = (byte[]) r[3];
			String versao = "";
			if (foto != null)
			{
				CRC32 crc = new CRC32();
				crc.update(foto);
				versao = Long.toHexString(crc.getValue());
			}
			// the device's file: <prefix>_<code>_<version>.png, in lower case
			String ficheiro = "_" + Tabela.texto(r[0]).replaceAll("[\\\\/:*?\"<>|\\s]", "_") + "_" + versao + ".png<|>";
			t.linha(r[0], r[1], Faturacao.num(r[2]), foto == null ? 1 : 0, foto == null || tem.contains(ficheiro.toLowerCase()) ? null : foto, versao);
		}
		return BaseDados.db3(Arrays.asList(t));
	}

	/** The names the device sends: GZIP of the text, in Base64 ("" when none). */
	private static String fotos(String zip) throws Exception
	{
		if (zip.trim().isEmpty())
			return "";
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(zip.trim()))))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Stores the line (Faturacao.gravaLinha's parameters); the line and the totals. */
	public static String WeFatLine_FtTouch_GravaLinha(Pedido p) throws Exception
	{
		String id = Faturacao.gravaLinha(p);
		if (id.startsWith("exp_"))
			return id;
		return documento(p.utilizador(), p.s("tipoMov"), p.s("cliente"), "Identifica = ?", id);
	}

	/** Adds quantInc to the quantity of the open line identifica and works out its values again. */
	public static String WeFatLine_FtTouch_IncrementaQuant(Pedido p) throws Exception
	{
		String u = p.utilizador(), tipo = p.s("tipo"), cliente = p.s("cliente");
		List<Object[]> l = BaseDados.consulta("", "Select NumRegisto, QuantNormal, PrecoAplicado, DescontoPer1, DescontoPer2, DescontoPer3, IvaTaxa "
				+ "from MovProduto Where Identifica = ? and " + Faturacao.ABERTO, p.s("identifica"), u, tipo, cliente).linhas;
		if (l.isEmpty())
			return "exp_A linha " + p.s("identifica") + " já não está no documento aberto.";
		Object[] r = l.get(0);
		double quant = Faturacao.num(r[1]) + p.i("quantInc");
		if (quant <= 0)
			return "exp_A quantidade tem que ser maior do que zero.";
		double[] v = Faturacao.valores(quant, Faturacao.num(r[2]), Faturacao.num(r[3]), Faturacao.num(r[4]), Faturacao.num(r[5]), Faturacao.num(r[6]));
		BaseDados.executa("Update MovProduto Set QuantNormal = ?, ValorIliq = ?, TotalDesconto = ?, ValorIva = ? Where NumRegisto = ?", quant, v[0], v[1], v[2],
				r[0]);
		Faturacao.retencao("NumRegisto = ?", r[0]);
		return documento(u, tipo, cliente, "NumRegisto = ?", r[0]);
	}

	/** Ticks (selecFecha 1) or unticks the open line numRegisto for closing. */
	public static String WeFatLine_FtTouch_SelFecha(Pedido p) throws Exception
	{
		String u = p.utilizador(), tipo = p.s("tipo"), cliente = p.s("cliente");
		Faturacao.selecciona(u, tipo, cliente, p.i("numRegisto") + ":" + p.i("selecFecha"));
		return documento(u, tipo, cliente, "NumRegisto = ?", p.i("numRegisto"));
	}

	/** Deletes the open line identifica; the totals of its document. */
	public static String WeFatLine_FtTouch_EliminaLinha(Pedido p) throws Exception
	{
		List<Object[]> l = BaseDados.consulta("", "Select Utilizador, Tipo, Terceiro from MovProduto Where Identifica = ? and Fechado = 'N'",
				p.s("identifica")).linhas;
		if (l.isEmpty() || !Faturacao.eliminaLinha(p.s("identifica")))
			return "exp_A linha " + p.s("identifica") + " já não está no documento aberto.";
		Object[] r = l.get(0);
		return Tabela.xml(Arrays.asList(Faturacao.totalizadores(Tabela.texto(r[0]), Tabela.texto(r[1]), Tabela.texto(r[2]))));
	}

	/** The open line that onde picks (DocAberto) and its document's totals (Totalizadores). */
	private static String documento(String u, String tipo, String cliente, String onde, Object valor) throws SQLException
	{
		return Tabela.xml(Arrays.asList(Faturacao.linhas("DocAberto", onde + " and " + Faturacao.ABERTO, valor, u, tipo, cliente),
				Faturacao.totalizadores(u, tipo, cliente)));
	}
}
