// Stand-in for the company's server: one call's parameters, by name (case ignored).
package standin.server;

import java.util.Map;
import java.util.TreeMap;

public class Pedido
{
	final Map<String, String> param = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/** The parameter's text, "" when absent. */
	public String s(String nome)
	{
		String v = param.get(nome);
		return v == null ? "" : v;
	}

	public double d(String nome)
	{
		String v = s(nome).trim();
		return v.length() == 0 ? 0 : Double.parseDouble(v);
	}

	public int i(String nome)
	{
		return (int) d(nome);
	}

	public boolean b(String nome)
	{
		return s(nome).trim().equalsIgnoreCase("true") || s(nome).trim().equals("1");
	}

	/** The user who makes the call. */
	public String utilizador()
	{
		return s("utilizador");
	}
}
