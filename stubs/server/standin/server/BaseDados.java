// Stand-in for the company's server: its database (H2 in memory, MODE=MSSQLServer, made at each start
// from seed.sql), the app's T-SQL run on it, and the folder of the files it hands out and receives.
package standin.server;

import org.h2.tools.RunScript;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseDados
{
	static Connection con;
	/** Files made for the app to download, and files the app uploads. */
	static File pasta;

	static void iniciar() throws Exception
	{
		con = DriverManager.getConnection("jdbc:h2:mem:eurogest;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;NON_KEYWORDS=VALUE");
		con.createStatement().execute("create alias isnumeric for \"standin.server.BaseDados.isnumeric\"");
		try (InputStream in = BaseDados.class.getResourceAsStream("seed.sql"))
		{
			RunScript.execute(con, new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		pasta = Files.createTempDirectory("standin-server").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			File[] fs = pasta.listFiles();
			if (fs != null)
				for (File f : fs)
					f.delete();
			pasta.delete();
		}));
	}

	/** T-SQL's isnumeric: 1 when the text reads as a number. */
	public static int isnumeric(String s)
	{
		try
		{
			new BigDecimal(s.trim());
			return 1;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** Runs a query (T-SQL as the app sends it, or new SQL with its values as parameters) into a table. */
	static synchronized Tabela consulta(String nome, String sql, Object... valores) throws SQLException
	{
		sql = tsql(sql);
		try (PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < valores.length; i++)
				ps.setObject(i + 1, valores[i]);
			Tabela t = Tabela.de(nome, ps.executeQuery());
			// SQL Server names a result column as the query spells its alias, or else the column; H2 as the table does
			Map<String, String> alias = new HashMap<>(), palavra = new HashMap<>();
			Matcher m = IDENTIFICADOR.matcher(sql);
			while (m.find())
				if (m.group(2) != null)
					(m.group(1) != null ? alias : palavra).putIfAbsent(m.group(2).toLowerCase(), m.group(2));
			t.colunas.replaceAll(c -> alias.getOrDefault(c.toLowerCase(), palavra.getOrDefault(c.toLowerCase(), c)));
			return t;
		}
	}

	/** A word of a query outside its quoted texts (group 2), after "as" (group 1) when it is an alias. */
	private static final Pattern IDENTIFICADOR = Pattern.compile("'(?:[^']|'')*'|(?i)(\\bas\\s+)?([A-Za-z_][A-Za-z0-9_]*)");

	/** Runs an insert, update or delete with its values as parameters; the rows it touched. */
	static synchronized int executa(String sql, Object... valores) throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < valores.length; i++)
				ps.setObject(i + 1, valores[i]);
			return ps.executeUpdate();
		}
	}

	/** The first column of the first row, null when there is none. */
	static Object valor(String sql, Object... valores) throws SQLException
	{
		Tabela t = consulta("", sql, valores);
		return t.linhas.isEmpty() ? null : t.linhas.get(0)[0];
	}

	/** The app's list "name<@Tab#Sep>sql" joined by "<@List#Sep>", each query run into its table. */
	static List<Tabela> consultas(String lista) throws SQLException
	{
		List<Tabela> ts = new ArrayList<>();
		for (String par : lista.split(Pattern.quote("<@List#Sep>")))
		{
			int k = par.indexOf("<@Tab#Sep>");
			if (k > 0)
				ts.add(consulta(par.substring(0, k).trim(), par.substring(k + "<@Tab#Sep>".length())));
		}
		return ts;
	}

	/** Writes the tables into a new .db3 in the files folder and gives its name. */
	static String db3(List<Tabela> tabelas) throws SQLException
	{
		String nome = "WF" + UUID.randomUUID().toString().replace("-", "") + ".db3";
		Tabela.db3(tabelas, new File(pasta, nome));
		return nome;
	}

	/** A file of the files folder; the name loses any folder part. */
	static File ficheiro(String nome)
	{
		String n = new File(nome.trim()).getName();
		return new File(pasta, n.isEmpty() ? "_" : n);
	}

	private static final Pattern ALIAS = Pattern.compile("^\\s*(\\[[^\\]]+\\]|[A-Za-z_][A-Za-z0-9_]*)\\s*=(?![=<>])\\s*(.*?)\\s*$", Pattern.DOTALL);
	private static final Pattern PALAVRA = Pattern.compile("(?i)(select|from|where|group|order|having|union|into)\\b");
	private static final Pattern INICIO_LISTA = Pattern.compile("(?i)\\s*(distinct\\s+)?(top\\s*(\\(\\s*\\d+\\s*\\)|\\d+)\\s+)?");

	/**
	 * T-SQL that H2 does not take as it is: the alias form "Select X = expr" becomes "Select expr as X", and a
	 * number written against the next word ("= 1Order By") is two tokens, as SQL Server reads it.
	 */
	static String tsql(String sql)
	{
		sql = separaNumeros(sql);
		for (int[] item = itemAlias(sql); item != null; item = itemAlias(sql))
		{
			Matcher m = ALIAS.matcher(sql.substring(item[0], item[1]));
			m.matches();
			sql = sql.substring(0, item[0]) + " " + m.group(2) + " as " + m.group(1) + " " + sql.substring(item[1]);
		}
		return sql;
	}

	/** A space after each number that a word follows directly, outside quotes and brackets. */
	private static String separaNumeros(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			if (ch == '\'' || ch == '[' || ch == '"')
			{
				char fecho = ch == '[' ? ']' : ch;
				int j = s.indexOf(fecho, i + 1);
				j = j < 0 ? s.length() - 1 : j;
				sb.append(s, i, j + 1);
				i = j;
			}
			else if (Character.isDigit(ch) && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)) && "_.@#$".indexOf(s.charAt(i - 1)) < 0))
			{
				int j = i;
				while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'))
					j++;
				sb.append(s, i, j);
				// not an exponent (1E5) nor a binary literal (0x1F)
				if (j < s.length() && (Character.isLetter(s.charAt(j)) || s.charAt(j) == '_')
						&& !((s.charAt(j) == 'e' || s.charAt(j) == 'E') && j + 1 < s.length() && "+-0123456789".indexOf(s.charAt(j + 1)) >= 0)
						&& !(s.charAt(j) == 'x' && j == i + 1 && ch == '0'))
					sb.append(' ');
				i = j - 1;
			}
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	/** The last select-list item (start, end) written "name = expr", or null. */
	private static int[] itemAlias(String s)
	{
		int[] ultimo = null;
		List<int[]> listas = new ArrayList<>(); // open select lists: {depth, item start}
		int fundo = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			char ch = i < s.length() ? s.charAt(i) : ')';
			int fimItem = -1;
			if (i == s.length())
				fundo = -1;
			if (ch == '\'' || ch == '[')
			{
				char fecho = ch == '[' ? ']' : '\'';
				for (i++; i < s.length() && s.charAt(i) != fecho; i++) { }
				continue;
			}
			if (ch == '(')
				fundo++;
			else if (ch == ')')
			{
				if (i < s.length()) fundo--;
				while (!listas.isEmpty() && listas.get(listas.size() - 1)[0] > fundo)
				{
					int[] l = listas.remove(listas.size() - 1);
					ultimo = alias(s, l[1], i, ultimo);
				}
			}
			else if (ch == ',' && !listas.isEmpty() && listas.get(listas.size() - 1)[0] == fundo)
				fimItem = i;
			else if ((i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)) && s.charAt(i - 1) != '_'))
			{
				Matcher m = PALAVRA.matcher(s).region(i, s.length());
				if (m.lookingAt())
				{
					if (!listas.isEmpty() && listas.get(listas.size() - 1)[0] == fundo)
						ultimo = alias(s, listas.remove(listas.size() - 1)[1], i, ultimo);
					if (m.group(1).equalsIgnoreCase("select"))
					{
						Matcher t = INICIO_LISTA.matcher(s).region(m.end(), s.length());
						t.lookingAt();
						listas.add(new int[] {fundo, t.end()});
					}
					i = m.end() - 1;
				}
			}
			if (fimItem >= 0)
			{
				int[] l = listas.get(listas.size() - 1);
				ultimo = alias(s, l[1], fimItem, ultimo);
				l[1] = fimItem + 1;
			}
		}
		return ultimo;
	}

	private static int[] alias(String s, int ini, int fim, int[] ultimo)
	{
		if (ALIAS.matcher(s.substring(ini, fim)).matches() && (ultimo == null || ini > ultimo[0]))
			return new int[] {ini, fim};
		return ultimo;
	}
}
