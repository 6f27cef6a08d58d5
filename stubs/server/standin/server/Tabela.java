// Stand-in for the company's server: a result table, written as .NET DataSet XML or as a table of a
// SQLite (.db3) file.
package standin.server;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class Tabela
{
	final String nome;
	final List<String> colunas = new ArrayList<>();
	/** INTEGER, REAL, TEXT or BLOB, per column */
	final List<String> tipos = new ArrayList<>();
	final List<Object[]> linhas = new ArrayList<>();

	/** A table built in code; each column as "Name TYPE". */
	public Tabela(String nome, String... colunas)
	{
		this.nome = nome;
		for (String c : colunas)
		{
			String[] p = c.trim().split("\\s+");
			this.colunas.add(p[0]);
			tipos.add(p.length > 1 ? p[1].toUpperCase() : "TEXT");
		}
	}

	public Tabela linha(Object... valores)
	{
		linhas.add(valores);
		return this;
	}

	/** The rows of a query, dates as "yyyy-MM-dd" and times as "yyyy-MM-dd HH:mm:ss". */
	public static Tabela de(String nome, ResultSet rs) throws SQLException
	{
		Tabela t = new Tabela(nome);
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		for (int i = 1; i <= n; i++)
		{
			// A repeated column name gets a number, as a DataTable does: Codigo, Codigo1
			String c = md.getColumnLabel(i), nomeCol = c;
			for (int k = 1; t.temColuna(nomeCol); k++)
				nomeCol = c + k;
			t.colunas.add(nomeCol);
			switch (md.getColumnType(i))
			{
				case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
					t.tipos.add("INTEGER"); break;
				case Types.NUMERIC: case Types.DECIMAL:
					t.tipos.add(md.getScale(i) == 0 ? "INTEGER" : "REAL"); break;
				case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
					t.tipos.add("REAL"); break;
				case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
					t.tipos.add("BLOB"); break;
				default:
					t.tipos.add("TEXT");
			}
		}
		while (rs.next())
		{
			Object[] l = new Object[n];
			for (int i = 1; i <= n; i++)
			{
				Object v = rs.getObject(i);
				if (v instanceof Blob) v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
				else if (v instanceof Clob) v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
				else if (v instanceof java.util.Date || v instanceof java.time.temporal.Temporal)
				{
					String s = v.toString().replace('T', ' ');
					v = s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
				}
				l[i - 1] = v;
			}
			t.linhas.add(l);
		}
		rs.close();
		return t;
	}

	boolean temColuna(String c)
	{
		for (String x : colunas)
			if (x.equalsIgnoreCase(c))
				return true;
		return false;
	}

	/** A value as the answer's text: numbers with '.' decimals, booleans true/false, bytes in Base64. */
	static String texto(Object v)
	{
		if (v == null) return "";
		if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
		if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue()).toPlainString();
		if (v instanceof byte[]) return Base64.getEncoder().encodeToString((byte[]) v);
		return v.toString();
	}

	static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}

	/** The tables as a DataSet: one element per row named after its table; NULL columns left out. */
	public static String xml(List<Tabela> tabelas)
	{
		StringBuilder sb = new StringBuilder("<NewDataSet>");
		for (Tabela t : tabelas)
			for (Object[] l : t.linhas)
			{
				sb.append('<').append(t.nome).append('>');
				for (int i = 0; i < l.length; i++)
					if (l[i] != null)
					{
						String c = t.colunas.get(i);
						sb.append('<').append(c).append('>').append(esc(texto(l[i]))).append("</").append(c).append('>');
					}
				sb.append("</").append(t.nome).append('>');
			}
		return sb.append("</NewDataSet>").toString();
	}

	/** Writes the tables, one SQLite table each, into a new file. */
	public static void db3(List<Tabela> tabelas, File ficheiro) throws SQLException
	{
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + ficheiro.getPath()))
		{
			c.setAutoCommit(false);
			for (Tabela t : tabelas)
			{
				StringBuilder cols = new StringBuilder(), marcas = new StringBuilder();
				for (int i = 0; i < t.colunas.size(); i++)
				{
					cols.append(i > 0 ? ", " : "").append('"').append(t.colunas.get(i)).append("\" ").append(t.tipos.get(i));
					marcas.append(i > 0 ? ", ?" : "?");
				}
				try (Statement st = c.createStatement())
				{
					st.execute("create table \"" + t.nome + "\" (" + cols + ")");
				}
				try (PreparedStatement ps = c.prepareStatement("insert into \"" + t.nome + "\" values (" + marcas + ")"))
				{
					for (Object[] l : t.linhas)
					{
						for (int i = 0; i < l.length; i++)
						{
							Object v = l[i];
							if (v instanceof Boolean) v = (Boolean) v ? 1 : 0;
							else if (v instanceof BigDecimal) v = t.tipos.get(i).equals("INTEGER") ? (Object) ((BigDecimal) v).longValue() : (Object) ((BigDecimal) v).doubleValue();
							ps.setObject(i + 1, v);
						}
						ps.executeUpdate();
					}
				}
			}
			c.commit();
		}
	}
}
