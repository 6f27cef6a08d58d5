// Stand-in for the company's server: the app-update methods that the menu's UpdateClient calls.
// The package it serves is NOT a real APK: RequestDownload_New makes a small text file that names the
// package and version, so that the download and the hand-over to the installer can run.
package standin.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Actualizacoes
{
	/** This service's version, which a package may require (the reply's last field). */
	static final String VERSAO_SERVICO = "2024.06";
	/** The Blowfish key of the app's MainMod.EncPass (MainMod.AssemblyKeyP), for the SQL password. */
	static final String CHAVE_PASSWORD = "<ENCPASS_KEY_PLACEHOLDER>";

	/**
	 * status<@>package<@>version<@>dependency<@>its version<@>its required version<@>required service version<@>service
	 * version, from the Actualizacoes row of the package; status 1 when that version is newer than the one asked
	 * about and what it requires is in place.
	 */
	public static String WeFatLine_GetListaActualizacoes(Pedido p) throws Exception
	{
		Pedido ligacao = new Pedido();
		ligacao.param.put("i_ser", p.s("sqlServer"));
		ligacao.param.put("i_db", p.s("dbName"));
		ligacao.param.put("i_l", p.s("uid"));
		ligacao.param.put("i_p", password(p.s("pwd")));
		String erro = StandInServer.verificaLigacao(ligacao);
		if (erro != null)
			return erro;
		List<Object[]> l = BaseDados.consulta("", "Select Pacote, Versao, Dependencia, VersaoDependencia, VersaoDependenciaNecessaria, "
				+ "VersaoServicoNecessaria from Actualizacoes Where Pacote = ?", p.s("packagename")).linhas;
		if (l.isEmpty())
			return "0<@><@><@><@><@><@><@>";
		Object[] a = l.get(0);
		boolean novo = versao(Tabela.texto(a[1])) > versao(p.s("packageversion"))
				&& Tabela.texto(a[3]).compareTo(Tabela.texto(a[4])) >= 0 && VERSAO_SERVICO.compareTo(Tabela.texto(a[5])) >= 0;
		StringBuilder sb = new StringBuilder(novo ? "1" : "0");
		for (Object o : a)
			sb.append("<@>").append(Tabela.texto(o));
		return sb.append("<@>").append(VERSAO_SERVICO).toString();
	}

	/** Makes the package file of that app and version in the files folder: "OK_" and its name. */
	public static String RequestDownload_New(Pedido p) throws Exception
	{
		Object pacote = BaseDados.valor("Select Pacote from Actualizacoes Where Aplicacao = ? and Versao = ?", p.s("appName"), p.s("packageVersion"));
		if (pacote == null)
			return "exp_A versão " + p.s("packageVersion") + " da aplicação " + p.s("appName") + " não está disponível para download.";
		File f = BaseDados.ficheiro(p.s("appName") + "_" + p.s("packageVersion") + ".apk");
		Files.write(f.toPath(), ("Pacote de substituição do servidor de teste (não é um APK): " + pacote + " versão "
				+ p.s("packageVersion") + "\n").getBytes(StandardCharsets.UTF_8));
		return "OK_" + f.getName();
	}

	public static String GetUpdateChunk(Pedido p) throws Exception
	{
		Pedido q = new Pedido();
		q.param.put("fileName", p.s("filename"));
		q.param.put("offset", p.s("StartIndex"));
		q.param.put("length", p.s("Length"));
		return Nucleo.GetFileChuk(q);
	}

	/** "major.minor" as a number, as UpdateClient compares them. */
	private static double versao(String v)
	{
		int k = v.indexOf('.');
		return k < 0 ? Double.parseDouble(v) : Double.parseDouble(v.substring(0, k)) + Double.parseDouble(v.substring(k + 1)) / 10000;
	}

	/** The SQL password as MainMod.EncPass sends it: Blowfish (ECB, ISO 10126 padding) in Base64. */
	private static String password(String enc) throws Exception
	{
		Cipher c = Cipher.getInstance("Blowfish/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CHAVE_PASSWORD.getBytes(StandardCharsets.UTF_8), "Blowfish"));
		byte[] b = c.doFinal(Base64.getMimeDecoder().decode(enc));
		return new String(b, 0, b.length - (b[b.length - 1] & 0xff), StandardCharsets.UTF_8);
	}
}
