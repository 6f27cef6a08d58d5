// Stand-in for the company's server: receipts. What the receipt's closing screen starts with (next number, payment
// methods, transport data, code tables); the receipt itself, stored and numbered in MovCliente with its payments
// (MovCaixa), settling the client's documents it lists (AtribuicoesCli, MovCliente.ValorAtribuido), with its
// prompt-payment (PP) discount as a document of its own. (Printing an issued document is Encomendas'.)
package standin.server;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Recibos
{
	/**
	 * What the AT part of a closing's answer holds for a document that goes to no tax-authority web service (a
	 * receipt is not a transport document): the 4-character prefix alone, which the app doesn't show.
	 */
	static final String SEM_ENVIO_AT = "inf_";

	//region closing a receipt

	/** ReciboFecho_Ini.db3: Recibos_Fecho (next number, server date), MsgErro, DadosTransporte and the code tables. */
	public static String WeFatLine_Recibos_Fecho_Ini(Pedido p) throws Exception
	{
		String hoje = LocalDate.now().toString();
		Object armazem = BaseDados.valor("Select Armazem from UtilConfGeral Where Utilizador = ?", p.utilizador());
		return BaseDados.db3(Arrays.asList(new Tabela("Recibos_Fecho", "ProxNumTabTipoMov", "DataServer").linha(Faturacao.proximo(p.s("tipo")), hoje),
				new Tabela("MsgErro", "Msg"), Faturacao.dadosTransporte(p.s("tipo"), p.s("cliente"), Tabela.texto(armazem), hoje),
				BaseDados.consulta("PagaComo", "Select Codigo, Descricao, Foto from PagaComo"),
				BaseDados.consulta("TabPais", "Select Codigo, Descricao from TabPais"),
				BaseDados.consulta("TabPostal", "Select Codigo, Descricao from TabPostal"),
				BaseDados.consulta("TabExpedicoes", "Select Codigo, Descricao from TabExpedicoes")));
	}

	/** Recibos_dadostransporte.db3: the transport data for another warehouse or date, with the code tables. */
	public static String WeFatLine_Recibos_PreparaDadosTransporte(Pedido p) throws Exception
	{
		String data = p.s("data").trim().length() >= 10 ? p.s("data").trim().substring(0, 10) : LocalDate.now().toString();
		return BaseDados.db3(Arrays.asList(Faturacao.dadosTransporte(p.s("tipo"), p.s("cliente"), p.s("armazem"), data),
				BaseDados.consulta("TabPais", "Select Codigo, Descricao from TabPais"),
				BaseDados.consulta("TabPostal", "Select Codigo, Descricao from TabPostal"),
				BaseDados.consulta("TabExpedicoes", "Select Codigo, Descricao from TabExpedicoes")));
	}

	/**
	 * Stores the receipt: each listed document ("Tipo;Numero;Data;amount;PP discount<@>") is settled by its amount
	 * (AtribuicoesCli from the receipt) and by its PP discount (from the PP document of tipo_descpp, issued when the
	 * discounts add up to more than 0). Answers "rec;num;data<@>pp;num;data<@>AT<@>AT", the PP part empty without
	 * a PP document.
	 */
	public static String WeFatLine_Recibos_FechoDoc(Pedido p) throws Exception
	{
		String data = p.s("data").trim(), tipo = p.s("tipo"), cliente = p.s("cliente"), u = p.utilizador();
		if (!data.matches("\\d{4}-\\d{2}-\\d{2}"))
			return "exp_Não definiu a data de encerramento";
		String ano = data.substring(0, 4);
		synchronized (BaseDados.class)
		{
			List<Object[]> t = BaseDados.consulta("", "Select AfectaCli, AfectaCaixa, TipoMovClassifica from TabTipoMov Where Codigo = ? and Modulo = 'CL'",
					tipo).linhas;
			if (t.isEmpty())
				return "exp_O tipo de movimento " + tipo + " não é um tipo de recibo";
			// the documents and what each takes
			List<Object[]> docs = new ArrayList<>();
			double descPP = 0;
			StringBuilder atrib = new StringBuilder();
			for (String d : p.s("listaDocumentos").split("<@>"))
			{
				String[] f = d.split(";");
				if (f.length < 5)
					continue;
				String anoDoc = f[2].trim().substring(0, Math.min(4, f[2].trim().length()));
				double valor = Double.parseDouble(f[3]), desc = Double.parseDouble(f[4]);
				Object saldo = BaseDados.valor("Select TotalDoc - ValorAtribuido from MovCliente Where Tipo = ? and Numero = ? and Ano = ? and Codigo = ? "
						+ "and Estado <> 'A' and Afecta in ('D+', 'C-')", f[0], f[1], anoDoc, cliente);
				if (saldo == null)
					return "exp_O documento " + f[0] + " " + f[1] + " de " + anoDoc + " não está em aberto para o cliente " + cliente;
				if (valor + desc > Faturacao.num(saldo) + 0.005)
					return String.format(new Locale("pt", "PT"), "exp_O documento %s %s tem %,.2f em aberto: não pode receber %,.2f", f[0], f[1], Faturacao.num(saldo),
							valor + desc);
				docs.add(new Object[] {f[0], f[1], anoDoc, valor, desc});
				descPP += desc;
				atrib.append(atrib.length() > 0 ? ", " : "").append(f[0]).append(" ").append(f[1]);
			}
			if (docs.isEmpty())
				return "exp_O recibo não tem documentos a liquidar";
			String tipoPP = p.s("tipo_descpp").trim();
			if (descPP > 0.005 && BaseDados.valor("Select Codigo from TabTipoMov Where Codigo = ? and Modulo = 'CL'", tipoPP) == null)
				return "exp_Tem que preencher o tipo de movimento (Desconto PP)";
			String numero = p.s("numero").trim().length() > 0 ? p.s("numero").trim() : Faturacao.proximo(tipo);
			if (BaseDados.valor("Select NumRegisto from MovCliente Where Tipo = ? and Numero = ? and Ano = ?", tipo, numero, ano) != null)
				return "exp_Já existe o documento " + tipo + " " + numero + " de " + ano;

			double total = p.d("totalDocumento");
			String[] pagamentos = p.s("listaPagaComo").split("<@>");
			Object[] caixa = BaseDados.consulta("", "Select Armazem, Caixa from UtilConfGeral Where Utilizador = ?", u).linhas.stream().findFirst()
					.orElse(new Object[] {"", ""});
			String armazem = p.s("armazem").trim().length() > 0 ? p.s("armazem").trim() : Tabela.texto(caixa[0]);
			BaseDados.con.setAutoCommit(false);
			try
			{
				documento(p, tipo, numero, data, total + descPP, descPP, total, Tabela.texto(t.get(0)[0]), Tabela.texto(t.get(0)[2]), armazem,
						pagamentos[0].split(";")[0], atrib.toString());
				if (!Tabela.texto(t.get(0)[1]).equals("NA"))
					for (String pg : pagamentos)
					{
						String[] f = pg.split(";");
						if (f.length == 2 && f[0].trim().length() > 0)
							BaseDados.executa("Insert into MovCaixa (Tipo, Numero, Ano, Data, Utilizador, Armazem, Caixa, PagaComo, ValorTotal) values "
									+ "(?, ?, ?, ?, ?, ?, ?, ?, ?)", tipo, numero, ano, data, u, armazem, caixa[1], f[0], Double.parseDouble(f[1]));
					}
				String numeroPP = "";
				if (descPP > 0.005)
				{
					numeroPP = Faturacao.proximo(tipoPP);
					documento(p, tipoPP, numeroPP, data, descPP, 0, descPP, Tabela.texto(BaseDados.valor("Select AfectaCli from TabTipoMov Where Codigo = ?",
							tipoPP)), Tabela.texto(BaseDados.valor("Select TipoMovClassifica from TabTipoMov Where Codigo = ?", tipoPP)), armazem, "",
							atrib.toString());
				}
				for (Object[] d : docs)
				{
					settle(tipo, numero, ano, d, (Double) d[3]);
					if (descPP > 0.005)
						settle(tipoPP, numeroPP, ano, d, (Double) d[4]);
				}
				BaseDados.con.commit();
				return tipo + ";" + numero + ";" + data + "<@>" + (descPP > 0.005 ? tipoPP + ";" + numeroPP + ";" + data : "") + "<@>" + SEM_ENVIO_AT
						+ "<@>" + SEM_ENVIO_AT;
			}
			catch (Exception e)
			{
				BaseDados.con.rollback();
				throw e;
			}
			finally
			{
				BaseDados.con.setAutoCommit(true);
			}
		}
	}

	/**
	 * One client document of the closing (the receipt or its PP document), numbered in its type, with the number it
	 * has for the tax authority ("RE 2026/3"); fully allocated.
	 */
	private static void documento(Pedido p, String tipo, String numero, String data, double valor, double desconto, double total, String afecta,
			String classifica, String armazem, String pagaComo, String atribuicoes) throws SQLException
	{
		BaseDados.executa("Insert into MovCliente (Tipo, Numero, Ano, Data, DataSys, DataVenc, Codigo, Descricao, Deferencia, Morada, Local, CodPostal, "
				+ "Contribuinte, Pais, Vendedor, Valor, Desconto, TotalDoc, ValorAtribuido, Atribuicoes, Afecta, Estado, Modulo, TipoMovClassifica, "
				+ "Utilizador, Armazem, PagaComo, Entregou, Observa, NumDocAT) values (?, ?, ?, ?, current_timestamp, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
				+ "?, ?, ?, ?, 'N', 'CL', ?, ?, ?, ?, ?, ?, ?)", tipo, numero, data.substring(0, 4), data, data, p.s("cliente"), p.s("nome"), p.s("defere"),
				p.s("morada"), p.s("local"), p.s("codPostal"), p.s("contribuinte"), p.s("pais"), p.s("vendedor"), valor, desconto, total, total,
				atribuicoes, afecta, classifica, p.utilizador(), armazem, pagaComo, pagaComo.isEmpty() ? 0 : total, p.s("obsGerais"),
				tipo + " " + data.substring(0, 4) + "/" + Long.parseLong(numero));
		BaseDados.executa("Update TabTipoMov Set Mov_UltNumero = ? Where Codigo = ? and (Mov_UltNumero = '' or Mov_UltNumero < ?)", numero, tipo, numero);
	}

	/** What document doc {Tipo, Numero, Ano} takes from the document (tipo, numero, ano). */
	private static void settle(String tipo, String numero, String ano, Object[] doc, double valor) throws SQLException
	{
		if (valor <= 0)
			return;
		BaseDados.executa("Insert into AtribuicoesCli (Tipo, Numero, Ano, TipoDoc, NumeroDoc, AnoDoc, Valor) values (?, ?, ?, ?, ?, ?, ?)", tipo, numero, ano,
				doc[0], doc[1], doc[2], valor);
		BaseDados.executa("Update MovCliente Set ValorAtribuido = ValorAtribuido + ? Where Tipo = ? and Numero = ? and Ano = ?", valor, doc[0], doc[1], doc[2]);
	}

	//endregion
}
