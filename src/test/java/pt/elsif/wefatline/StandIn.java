package pt.elsif.wefatline;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import standin.server.StandInServer;

/**
 * Starts the stand-in server once per test JVM, in its own process (stopped when the JVM exits), and
 * points MainMod's connection data at it; another one on request. The URL is kept in a system property,
 * which Robolectric's sandboxes share.
 */
public final class StandIn
{
	private StandIn() { }

	public static synchronized String url()
	{
		String url = System.getProperty("standin.url");
		if (url == null)
			System.setProperty("standin.url", url = novo());
		return url;
	}

	/**
	 * Starts another server, with the seed's data afresh, for tests whose documents would show in what other
	 * tests read from the shared one; its URL.
	 */
	public static String novo()
	{
		try
		{
			Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-cp", System.getProperty("java.class.path"), StandInServer.class.getName())
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			String url = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			if (url == null)
				throw new IllegalStateException("the stand-in server did not start");
			return url;
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** MainMod's company set to the stand-in's, as frmConfig would save it. */
	public static void ligar()
	{
		MainMod.WS_Service_ServerAddress = url();
		MainMod.WS_Service_SQLServer = StandInServer.SQL_SERVER;
		MainMod.WS_Service_SQLDataBase = StandInServer.SQL_DATABASE;
		MainMod.WS_Service_SQLLogin = StandInServer.SQL_LOGIN;
		MainMod.WS_Service_SQLPassword = StandInServer.SQL_PASSWORD;
	}
}
