// Stand-in for the company's server (the ERP's SOAP service that the app calls through ServiceConnect):
// a small SOAP 1.1 server on 127.0.0.1 that answers the app's calls from its own H2 database.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves http://127.0.0.1:PORT/AndroidImportService (PORT the first argument or -Dstandin.port, else a free
 * one) and prints
 * that URL when ready. A call is the SOAP body's first element: its name is the method and its
 * children, matched by name whatever their namespace, the parameters. The answer is
 * MethodResponse/MethodResult with the method's text; an exception becomes a SOAP Fault.
 * A call carrying connection data (i_ser, i_db, i_l, i_p) must name this server's one company.
 */
public class StandInServer
{
	/** The connection data of the one company (frmConfig requires a database name starting "eurogest"). */
	public static final String SQL_SERVER = "SERVIDOR\\SQLEXPRESS";
	public static final String SQL_DATABASE = "EuroGestDemo";
	public static final String SQL_LOGIN = "wefatline";
	public static final String SQL_PASSWORD = "Demo#2024";

	/** The classes whose public static String Method(Pedido) answer the calls. */
	static final Class<?>[] METODOS = {Nucleo.class, Actualizacoes.class, Listagens.class, Produtos_Clientes.class, Encomendas.class, Recibos.class, Faturacao.class,
		FaturacaoExtras.class, FtTouch.class};

	public static void main(String[] args) throws Exception
	{
		BaseDados.iniciar();
		int porta = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 0);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		http.createContext("/AndroidImportService", StandInServer::atender);
		http.start();
		Correio.pasta = Correio.pasta(http.getAddress().getPort());
		System.out.println("http://127.0.0.1:" + http.getAddress().getPort() + "/AndroidImportService");
		System.out.flush();
	}

	private static void atender(HttpExchange ex)
	{
		String metodo = "";
		String corpo;
		int estado = 200;
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
			Element pedido = filho(filho(doc.getDocumentElement(), "Body"), null);
			metodo = pedido.getLocalName();
			Pedido p = new Pedido();
			for (Node n = pedido.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					p.param.put(n.getLocalName(), n.getTextContent());
			corpo = "<" + metodo + "Response xmlns=\"http://tempuri.org/\"><" + metodo + "Result>" + Tabela.esc(responder(metodo, p))
					+ "</" + metodo + "Result></" + metodo + "Response>";
		}
		catch (Throwable e)
		{
			Throwable c = e instanceof InvocationTargetException ? e.getCause() : e;
			String msg = c.getMessage() != null ? c.getMessage() : c.toString();
			System.err.println("standin: " + metodo + ": " + msg);
			msg = msg.split("\n")[0];
			estado = 500;
			corpo = "<s:Fault><faultcode>s:Server</faultcode><faultstring>" + Tabela.esc(msg) + "</faultstring></s:Fault>";
		}
		try
		{
			byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ corpo + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(estado, b.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(b); }
		}
		catch (Exception e)
		{
			System.err.println("standin: " + e);
		}
		finally
		{
			ex.close();
		}
	}

	/** The first child element with that local name (any, when null). */
	private static Element filho(Element e, String nome)
	{
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (nome == null || nome.equals(n.getLocalName())))
				return (Element) n;
		throw new IllegalArgumentException("Pedido SOAP inválido");
	}

	static String responder(String metodo, Pedido p) throws Exception
	{
		if (p.param.containsKey("i_db"))
		{
			String erro = verificaLigacao(p);
			if (erro != null)
				return erro;
		}
		for (Class<?> c : METODOS)
		{
			Method m;
			try { m = c.getMethod(metodo, Pedido.class); }
			catch (NoSuchMethodException e) { continue; }
			return (String) m.invoke(null, p);
		}
		return "exp_O método " + metodo + " não está disponível neste servidor.";
	}

	/** SQL Server's answer when the connection data don't match: null when they do. */
	static String verificaLigacao(Pedido p)
	{
		if (!p.s("i_ser").equalsIgnoreCase(SQL_SERVER))
			return "exp_Não foi possível estabelecer ligação ao servidor SQL '" + p.s("i_ser") + "'.";
		if (!p.s("i_l").equalsIgnoreCase(SQL_LOGIN) || !p.s("i_p").equals(SQL_PASSWORD))
			return "exp_Falha no início de sessão do utilizador '" + p.s("i_l") + "'.";
		if (!p.s("i_db").equalsIgnoreCase(SQL_DATABASE))
			return "exp_Não é possível abrir a base de dados '" + p.s("i_db") + "' pedida pelo início de sessão.";
		return null;
	}
}
