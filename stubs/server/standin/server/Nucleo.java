// Stand-in for the company's server: its core methods (data access, file transfer, service check,
// login, locks, validations) and the licence checks, which always refuse.
package standin.server;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Nucleo
{
	//region data access

	public static String Get_Server_Data_XML(Pedido p) throws Exception
	{
		return Tabela.xml(BaseDados.consultas(p.s("lista")));
	}

	public static String Get_Server_Data_DB3(Pedido p) throws Exception
	{
		return BaseDados.db3(BaseDados.consultas(p.s("lista")));
	}

	public static String WeFatLine_GetStringFieldValue(Pedido p) throws Exception
	{
		return Tabela.texto(BaseDados.valor(p.s("sql")));
	}

	public static String WeFatLine_GetIntFieldValue(Pedido p) throws Exception
	{
		Object v = BaseDados.valor(p.s("sql"));
		return v == null ? "0" : String.valueOf(new BigDecimal(Tabela.texto(v).trim()).intValue());
	}

	//endregion

	//region file transfer: the files folder, by name

	public static String CheckFile(Pedido p)
	{
		File f = BaseDados.ficheiro(p.s("token"));
		return f.isFile() ? f.getName() + "|" + f.length() : "exp_O ficheiro " + p.s("token") + " não existe no servidor.";
	}

	public static String GetFileSize(Pedido p)
	{
		File f = BaseDados.ficheiro(p.s("db_filename"));
		return f.isFile() ? String.valueOf(f.length()) : "exp_O ficheiro " + p.s("db_filename") + " não existe no servidor.";
	}

	public static String GetFileChuk(Pedido p) throws Exception
	{
		File f = BaseDados.ficheiro(p.s("fileName"));
		if (!f.isFile())
			return "exp_O ficheiro " + p.s("fileName") + " não existe no servidor.";
		try (RandomAccessFile r = new RandomAccessFile(f, "r"))
		{
			long ini = (long) p.d("offset");
			byte[] b = new byte[(int) Math.max(0, Math.min((long) p.d("length"), r.length() - ini))];
			r.seek(ini);
			r.readFully(b);
			return Base64.getEncoder().encodeToString(b);
		}
	}

	public static String KillFile(Pedido p) throws Exception
	{
		Files.deleteIfExists(BaseDados.ficheiro(p.s("fileName")).toPath());
		return "";
	}

	public static String SendFileChuk(Pedido p) throws Exception
	{
		byte[] b = Base64.getMimeDecoder().decode(p.s("buffer"));
		try (RandomAccessFile r = new RandomAccessFile(BaseDados.ficheiro(p.s("fileName")), "rw"))
		{
			r.seek((long) p.d("offset"));
			r.write(b, 0, Math.min(b.length, p.i("length")));
		}
		return "";
	}

	//endregion

	//region service, login, locks

	public static String TestaServico(Pedido p)
	{
		return "ok";
	}

	/** Reached only when the connection data match (StandInServer.verificaLigacao). */
	public static String CheckService_GetNomeEmpresa(Pedido p) throws Exception
	{
		Object nome = BaseDados.valor("Select Top 1 NomeEmpresa from ParamGeral");
		return nome == null ? "exp_A base de dados não tem os parâmetros gerais da empresa." : nome.toString();
	}

	/** The locks: key -> {owner, last sign of life in ms}. */
	static final Map<String, Object[]> locks = new ConcurrentHashMap<>();
	/** A lock whose owner gave no sign of life for this long is free. */
	static final long LOCK_EXPIRA = 30000;

	/** Checks the user's password and takes the user's session lock (the key MainMod.Pre_Chave_Locks makes). */
	public static String WEurogest_Login(Pedido p) throws Exception
	{
		Tabela t = BaseDados.consulta("", "Select Password from Utilizador Where Codigo = ?", p.utilizador());
		if (t.linhas.isEmpty())
			return "exp_O utilizador " + p.utilizador() + " não existe.";
		if (!Tabela.texto(t.linhas.get(0)[0]).equals(p.s("password")))
			return "exp_Palavra-passe incorreta para o utilizador " + p.utilizador() + ".";
		String bd = p.s("i_db");
		locks.put("#WEUROGEST" + bd.substring(Math.max(0, bd.length() - 4)) + "_WEuroGest_" + p.utilizador(),
				new Object[] {p.utilizador(), System.currentTimeMillis()});
		return "1";
	}

	public static String Lock_Create(Pedido p)
	{
		Object[] l = locks.get(p.s("key"));
		if (l != null && !l[0].equals(p.utilizador()) && System.currentTimeMillis() - (Long) l[1] < LOCK_EXPIRA)
			return "exp_O registo está a ser usado pelo utilizador " + l[0] + ".";
		locks.put(p.s("key"), new Object[] {p.utilizador(), System.currentTimeMillis()});
		return "1";
	}

	public static String Lock_Delete(Pedido p)
	{
		locks.remove(p.s("key"));
		return "1";
	}

	/** Refreshes the user's locks; fails once the user's session lock is gone. */
	public static String Lock_Keep_Alive(Pedido p)
	{
		boolean sessao = false;
		for (Map.Entry<String, Object[]> e : locks.entrySet())
			if (e.getValue()[0].equals(p.utilizador()))
			{
				e.getValue()[1] = System.currentTimeMillis();
				sessao |= e.getKey().startsWith("#WEUROGEST");
			}
		return sessao ? "1" : "exp_A sessão do utilizador " + p.utilizador() + " terminou.";
	}

	//endregion

	//region validations

	/**
	 * The Validacoes.db3 the app reads: Mensagens (one row per rule in opcoesAValidar that the data
	 * break; Continua=0 stops), Autoriza (a credit limit that needs approval) and RetornoValidacoes.
	 */
	public static String WeFatLine_Validacoes(Pedido p) throws Exception
	{
		Set<String> opcoes = new HashSet<>(Arrays.asList(p.s("opcoesAValidar").toLowerCase().split(";")));
		Tabela msg = new Tabela("Mensagens", "NumRegisto INTEGER", "Titulo", "Msg", "Continua INTEGER", "Vista INTEGER", "Password", "B1_Cap", "B2_Cap");
		Tabela autoriza = new Tabela("Autoriza", "mensagem");
		String cliente = p.s("cliente");
		List<Object[]> cli = BaseDados.consulta("", "Select Clientes.Descricao, Clientes.Contribuinte, Clientes.Pais, Clientes.LimiteCredito, "
				+ "TabSituacao.Descricao, TabSituacao.Movimenta from Clientes Left Join TabSituacao On TabSituacao.Codigo = Clientes.Situacao "
				+ "Where Clientes.Codigo = ?", cliente).linhas;
		Object[] c = cli.isEmpty() ? null : cli.get(0);

		if (opcoes.contains("cliente_bloqueado") && c != null && c[5] != null && ((Number) c[5]).intValue() == 0)
			erro(msg, p, "O cliente " + cliente + " - " + c[0] + " está na situação \"" + c[4] + "\" e não pode ser movimentado.");
		if (opcoes.contains("codclienteexiste") && c != null)
			erro(msg, p, "Já existe um cliente com o código " + cliente + " (" + c[0] + ").");
		if (opcoes.contains("validacontribuinte"))
		{
			String nif = p.s("contribuinte").trim().length() > 0 || c == null ? p.s("contribuinte").trim() : Tabela.texto(c[1]).trim();
			String pais = p.s("pais").trim().length() > 0 || c == null ? p.s("pais").trim() : Tabela.texto(c[2]).trim();
			if (nif.length() > 0 && (pais.length() == 0 || pais.equalsIgnoreCase("PT")) && !nifValido(nif))
				erro(msg, p, "O número de contribuinte " + nif + " não é válido.");
		}
		if (opcoes.contains("limitedebito") && c != null && ((BigDecimal) c[3]).doubleValue() > 0)
		{
			double limite = ((BigDecimal) c[3]).doubleValue();
			double saldo = ((BigDecimal) BaseDados.valor("Select IsNull(Sum(Case When Afecta In ('D+', 'C-') Then TotalDoc "
					+ "When Afecta In ('D-', 'C+') Then -TotalDoc Else 0 End), 0) from MovCliente Where Codigo = ? and Estado <> 'A'", cliente)).doubleValue();
			if (saldo + p.d("valorDoc") > limite)
				autoriza.linha(String.format(new Locale("pt", "PT"), "O cliente %s - %s ultrapassa o limite de crédito de %,.2f € "
						+ "(saldo %,.2f €, documento %,.2f €).", cliente, c[0], limite, saldo, p.d("valorDoc")));
		}
		if (opcoes.contains("desconto_max_linhapro"))
		{
			List<Object[]> u = BaseDados.consulta("", "Select LimitaDescontos, LimitDesc1, LimitDesc2, LimitDesc3 from UtilConfGeral Where Utilizador = ?",
					p.utilizador()).linhas;
			for (int i = 1; i <= 3 && !u.isEmpty() && ((Number) u.get(0)[0]).intValue() == 1; i++)
				if (p.d("d" + i) > ((BigDecimal) u.get(0)[i]).doubleValue())
					erro(msg, p, String.format(new Locale("pt", "PT"), "O desconto %d (%,.2f%%) ultrapassa o limite de %,.2f%% do utilizador.",
							i, p.d("d" + i), ((BigDecimal) u.get(0)[i]).doubleValue()));
		}
		// a miscellaneous client's document whose taxpayer number is a registered client's: the closing offers to move it to him
		List<Object[]> outro = Collections.emptyList();
		if (opcoes.contains("clidiv_contrib") && p.s("contribuinte").trim().length() > 0
				&& "1".equals(Tabela.texto(BaseDados.valor("Select Diversos from Clientes Where Codigo = ?", cliente)).trim()))
			outro = BaseDados.consulta("", "Select Top 1 Clientes.Codigo, Clientes.Descricao from Clientes Left Join TabSituacao On TabSituacao.Codigo = Clientes.Situacao "
					+ "Where Clientes.Contribuinte = ? and IsNull(Clientes.Diversos, '') <> '1' Order by TabSituacao.Movimenta Desc, Clientes.NumRegisto Desc",
					p.s("contribuinte").trim()).linhas;
		Tabela retorno = new Tabela("RetornoValidacoes", "ProxNumero", "Perg_Muda_CliDiv INTEGER", "Perg_Muda_CliDiv_Cod", "Perg_Muda_CliDiv_Descr")
				.linha(p.s("numero"), outro.isEmpty() ? 0 : 1, outro.isEmpty() ? "" : outro.get(0)[0], outro.isEmpty() ? "" : outro.get(0)[1]);
		return BaseDados.db3(Arrays.asList(msg, autoriza, retorno));
	}

	/** A message that stops the validation (Continua=0). */
	private static void erro(Tabela msg, Pedido p, String texto)
	{
		msg.linha(msg.linhas.size() + 1, p.s("titulo"), texto, 0, 0, "", "", "");
	}

	/** A Portuguese taxpayer number: nine digits, the last a mod-11 check digit. */
	static boolean nifValido(String nif)
	{
		if (!nif.matches("\\d{9}"))
			return false;
		int soma = 0;
		for (int i = 0; i < 8; i++)
			soma += (nif.charAt(i) - '0') * (9 - i);
		int resto = soma % 11;
		return nif.charAt(8) - '0' == (resto < 2 ? 0 : 11 - resto);
	}

	//endregion

	//region licence checks: this stand-in holds no licence, so they always refuse

	public static String CheckReg(Pedido p)
	{
		return "exp_O dispositivo não está registado: a licença não pôde ser validada.";
	}

	public static String SQLToSQLite_WeFatLine(Pedido p)
	{
		return "exp_Licença inválida: não é possível exportar a base de dados da empresa.";
	}

	//endregion
}
