package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * The menu's four reports, run from WMenu as user 01 against the stand-in's documents (dated
 * in the last 40 days from today): the filter screen, the preview, the Bluetooth printout, the PDF
 * and the server's printer; and the checks of the filter screens.
 */
public class ListagensTest extends AppTest
{
	/** The report chosen in the menu's Listagens dialog: its filter screen, once ready. */
	private static Activity listagem(Activity menu, String nome) throws Exception
	{
		// back on the menu, it reloads its settings first
		tocar(esperar(menu, () -> !EDialog.E_IsShown), "Listagens");
		Activity top = esperar(menu, () -> mostra("Indique a listagem pretendida:"));
		tocarLinha(dialogo("Indique a listagem pretendida:").getWindow().getDecorView(), nome, false);
		tocar(top, "Selecionar");
		return esperar(top, () -> MainMod.Last_OpenedActivity != menu && !mostra("Recolhendo informação"));
	}

	/** Picks a client in the screen's picker: the first letter of its name, then the first two, then its row. */
	private static Activity cliente(Activity top, String nome) throws Exception
	{
		tocar(top, "lique para selecionar");
		top = esperar(top, () -> mostra("Pesquisa de Clientes") && vista(dialogo("Pesquisa de Clientes").getWindow().getDecorView(), nome.substring(0, 1)) != null);
		tocar(top, nome.substring(0, 1));
		top = esperar(top, () -> vista(dialogo("Pesquisa de Clientes").getWindow().getDecorView(), nome.substring(0, 2).toUpperCase()) != null);
		tocar(top, nome.substring(0, 2).toUpperCase());
		top = esperar(top, () -> vista(dialogo("Pesquisa de Clientes").getWindow().getDecorView(), nome) != null);
		tocarLinha(dialogo("Pesquisa de Clientes").getWindow().getDecorView(), nome, false);
		Activity ecra = top;
		return esperar(top, () -> !mostra("Pesquisa de Clientes") && vista(ecra.getWindow().getDecorView(), " - " + nome) != null);
	}

	/** Sets a date field to n days from today (as its dialog's buttons would). */
	private static void data(Activity top, int id, int n)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, n);
		((Edata) top.findViewById(id)).e_setDataAMD(String.format(Locale.ROOT, "%tF", c));
	}

	/** Clears a date field with its dialog's Limpar. */
	private static void limpar(Activity top, int id)
	{
		top.findViewById(id).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.edata_butLimpar).performClick();
	}

	/** Taps Imprimir, then the printer chosen in "Impressora a utilizar" (the Bluetooth one, or PDF). */
	private static Activity imprimir(Activity top, boolean pdf) throws Exception
	{
		tocar(top, "Imprimir");
		top = esperar(top, () -> mostra("Impressora a utilizar") && !mostra("Recolhendo"));
		tocarLinha(dialogo("Impressora a utilizar").getWindow().getDecorView(), pdf ? "Documento PDF" : "ESC/POS", false);
		tocar(top, "Selecionar");
		return top;
	}

	/** What the Bluetooth printer printed after the job antes, once it holds fim. */
	private static String impresso(Activity top, File antes, String fim) throws Exception
	{
		esperar(top, () -> BluetoothPrinter.getLastJobFile() != antes && ler(BluetoothPrinter.getLastJobFile()).contains(fim));
		return ler(BluetoothPrinter.getLastJobFile());
	}

	private static String ler(File f)
	{
		try
		{
			return f == null ? "" : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		}
		catch (java.io.IOException e)
		{
			return "";
		}
	}

	/** The chooser of an app that the screen started, if any. */
	private static Intent escolha(Activity top)
	{
		for (ShadowActivity.IntentForResult i; (i = shadowOf(top).getNextStartedActivityForResult()) != null; )
			if (Intent.ACTION_CHOOSER.equals(i.intent.getAction()))
				return i.intent;
		return null;
	}

	/** The PDF handed to another app: the chooser the screen started, and the text of the file it names in Downloads. */
	private static String pdf(Activity top) throws Exception
	{
		Intent[] escolha = new Intent[1];
		esperar(top, () -> escolha[0] != null || (escolha[0] = escolha(top)) != null);
		Intent ver = escolha[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", ver.getType());
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ver.getData().getLastPathSegment());
		String s = new String(Files.readAllBytes(f.toPath()), "windows-1252");
		assertTrue(s.startsWith("%PDF-") && s.trim().endsWith("%%EOF"));
		return s;
	}

	/** The rows of a preview's list, each as its columns' values joined by "|" (a column named with "#" holds a number). */
	private static java.util.List<String> linhas(Activity top, int id, String... colunas)
	{
		ListViewManager l = top.findViewById(id);
		java.util.List<String> r = new java.util.ArrayList<>();
		for (int i = 0; i < l.e_getRecordCount(); i++)
		{
			StringBuilder sb = new StringBuilder();
			for (String c : colunas)
				sb.append(c == colunas[0] ? "" : "|").append(c.endsWith("#") ? String.format(Locale.ROOT, "%.2f", l.e_getDoubleColumnValue(i,
						c.substring(0, c.length() - 1))) : l.e_getStringColumnValue(i, c));
			r.add(sb.toString());
		}
		return r;
	}

	/** The last job the server's printers got: printer and document. */
	private static String trabalhoServidor(Activity top)
	{
		RetDiversos r = new ServiceConnect(top, top, StandIn.url()).WeFatLine_GetStringFieldValue(
				"Select Top 1 Impressora + ': ' + Documento from ImpressoesServidor Order By NumRegisto Desc");
		return r.strResult;
	}

	/**
	 * Client 2's statement from 30 days ago: the balance before (the invoice of 40 days ago), the
	 * credit note and the receipt that settle it, and today's invoice; previewed, printed on the
	 * Bluetooth printer from the preview, and as a PDF.
	 */
	@Test
	public void extrato() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(true);
		Activity top = cliente(listagem(menu("Administrador", "01", "admin"), "Extrato de Conta"), "Mercearia Central de Beja");
		data(top, R.id.edatDataInicial, -30);
		tocar(top, "Ver");
		top = esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmImpExtratoClientePreview && !mostra("Recolhendo informação"));
		assertEquals(java.util.Arrays.asList("|Saldo Anterior|460.75|0.00|460.75", "NC Nota de crédito||0.00|14.63|446.12",
				"RE Recibo|FT 00000001|0.00|446.12|0.00", "FT Fatura||147.26|0.00|147.26", "|Saldo Final|608.01|460.75|147.26"),
				linhas(top, R.id.frmExtratoCli_Preview_lvwTabela, "Tipo", "ObservaExt", "Debito#", "Credito#", "Saldo#"));

		File antes = BluetoothPrinter.getLastJobFile();
		top = imprimir(top, false);
		String txt = impresso(top, antes, "Saldo Final");
		assertTrue(txt, txt.contains("NOME :     Mercearia Central de Beja") && txt.contains("Extrato de Conta de Clientes")
				&& txt.matches("(?s).*Saldo anterior +460\\.75\n.*RE  00000001 +-446\\.12 +0\\.00\n.*Saldo Final +147\\.26\n.*"));

		top = imprimir(top, true);
		String pdf = pdf(top);
		assertTrue(pdf, pdf.contains("(Cliente: 2 - Mercearia Central de Beja") && pdf.matches("(?s).*\\( +Saldo final +608,01 +460,75 +147,26\\)'.*"));
	}

	/**
	 * The journal of the last 20 days of user 01's documents (user 05's credit note and receipt left
	 * out), with a total per type; printed from the preview; then sent straight to the server's default
	 * printer as a PDF, which then isn't handed to another app.
	 */
	@Test
	public void diario() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(true);
		Activity top = listagem(menu("Administrador", "01", "admin"), "Diário de Movimentos");
		data(top, R.id.edatDataInicial, -20);
		tocar(top, "Só documentos do utilizador");
		tocar(top, "Ver");
		top = esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmImpDiarioMovPreview && !mostra("Carregando registos"));
		assertEquals(java.util.Arrays.asList("FS|00000001|Consumidor Final|12.05", "FR|00000001|Manuel Joaquim Fernandes|60.15",
				"FT|00000003|Mercearia Central de Beja, Unipessoal Lda.|147.26", "||TOTAL de (FR) Fatura-recibo|60.15",
				"||TOTAL de (FS) Fatura simplificada|12.05", "||TOTAL de (FT) Fatura|147.26"),
				linhas(top, R.id.frmImpDiarioMovPreview_lvwTabela, "Tipo", "Numero", "ClienteDesc", "TotalDoc#"));

		File antes = BluetoothPrinter.getLastJobFile();
		top = imprimir(top, false);
		String txt = impresso(top, antes, "TOTAL de (FT)");
		assertTrue(txt, txt.contains("Diario de Movimentos") && txt.matches("(?s).*FR   00000001 3 +60\\.15\n.*TOTAL de \\(FT\\) Fatura +147\\.26\n.*"));

		tocar(top, "Fechar");
		top = esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmImpDiarioMov);
		tocar(top, "Enviar directamente para a impressora");
		top = imprimir(top, true);
		Activity ecra = esperar(top, () -> !mostra("Impressora a utilizar"));
		esperar(top, () -> trabalhoServidor(ecra).startsWith("Escritório - HP LaserJet: Diario_"));
		assertNull(escolha(top));
	}

	/**
	 * The accountability map of the last 10 days: documents per type, client counts, VAT, payments
	 * and products, in the preview; printed from the preview; and as a PDF from the filter screen.
	 */
	@Test
	public void prestacaoContas() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(true);
		Activity top = listagem(menu("Administrador", "01", "admin"), "Prestação de Contas");
		data(top, R.id.edatDataInicial, -10);
		tocar(top, "Ver");
		top = esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmImpMapaPrestacaoContasPreview && !mostra("Recolhendo informação"));
		java.util.List<String> l = linhas(top, R.id.lvwTabela, "Col1", "Col2", "Col3", "Col4", "Col5");
		for (String s : new String[] {"FR Fatura-recibo|1|||60.15", "FS Fatura simplificada|1|||12.05", "FT Fatura|1|||147.26",
				"Nº de Clientes com Documentos Emitidos||||3", "[RED] Taxa reduzida|6.00|0.00|175.64|10.54", "TOTAIS||0.00|204.74|14.72",
				"[MB] Multibanco|||0.00|60.15", "[NU] Numerário|||0.00|12.05", "[AR001] Arroz Carolino 1 kg||||", "[FT] Fatura|27.00|0.00|1.62|28.62"})
			assertTrue(s + " in " + l, l.contains(s));

		File antes = BluetoothPrinter.getLastJobFile();
		top = imprimir(top, false);
		String txt = impresso(top, antes, "(VI001)");
		assertTrue(txt, txt.contains("Prestacao de Contas") && txt.matches("(?s).*FT Fatura +1 +147\\.26\n.*TOTAIS +0\\.00 +204\\.74 +14\\.72\n.*"));

		tocar(top, "Fechar");
		top = esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmImpMapaPrestacaoContas);
		top = imprimir(top, true);
		String pdf = pdf(top);
		assertTrue(pdf, pdf.contains("(Mapa de Prestação de Contas)") && pdf.contains("([NU] Numerário"));
	}

	/**
	 * Client 2's product lines of the last 40 days, of every user's documents, in the preview; with
	 * a Bluetooth printer only, printed from the filter screen.
	 */
	@Test
	public void historico() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(false);
		Activity top = cliente(listagem(menu("Administrador", "01", "admin"), "Hist. de Mov. Cliente/Produto"), "Mercearia Central de Beja");
		data(top, R.id.edatDataInicial, -40);
		tocar(top, "Só movimentos do utilizador");
		tocar(top, "Ver");
		top = esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmImpHistoricoMovPreview && !mostra("Recolhendo dados"));
		assertEquals(java.util.Arrays.asList("FT|00000001|AZ001|24.00", "FT|00000001|AR001|50.00", "FT|00000001|VI001|36.00",
				"FT|00000001|SU001|24.00", "NC|00000001|AZ001|2.00", "FT|00000003|AR001|20.00", "FT|00000003|MA001|40.00", "FT|00000003|CO001|48.00"),
				linhas(top, R.id.lvwMovs, "Tipo", "Numero", "Codigo", "QuantNormal#"));

		tocar(top, "Fechar");
		top = esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmImpHistoricoMov);
		File antes = BluetoothPrinter.getLastJobFile();
		tocar(top, "Imprimir");
		String txt = impresso(top, antes, "Atum em Azeite 120 g");
		assertTrue(txt, txt.contains("Histórico de produtos por cliente") && txt.contains("Nome    :Mercearia Central de Beja")
				&& txt.matches("(?s).*NC   00000001 AZ001\nAzeite Virgem Extra Alentejo 750 ml\n +-2\\.00 +6\\.900\n.*"));
	}

	/**
	 * Product lines with the PDF printer model: the server's printers are listed; with "Enviar directamente para a
	 * impressora" the history goes to the default one and no PDF is handed on; without it, the PDF is.
	 */
	@Test
	public void historicoImpressoraServidor() throws Exception
	{
		empresaConfigurada();
		Activity top = cliente(listagem(menu("Administrador", "01", "admin"), "Hist. de Mov. Cliente/Produto"), "Mercearia Central de Beja");
		top = esperar(top, () -> ((ListViewManager) MainMod.Last_OpenedActivity.findViewById(R.id.lvwPrinters)).e_getRecordCount() == 2);
		tocar(top, "Enviar directamente para a impressora");
		tocar(top, "Imprimir");
		Activity ecra = top;
		esperar(top, () -> trabalhoServidor(ecra).startsWith("Escritório - HP LaserJet: Historico_2_"));
		assertNull(escolha(top));

		tocar(top, "Enviar directamente para a impressora");
		tocar(top, "Imprimir");
		String pdf = pdf(top);
		assertTrue(pdf, pdf.contains("(Cliente: 2 - Mercearia Central de Beja") && pdf.contains("Atum em Azeite 120 g"));
	}

	/** What the filter screens refuse: a statement or a history without a client, a period without its start or its end. */
	@Test
	public void verificacoes() throws Exception
	{
		empresaConfigurada();
		Activity menu = menu("Administrador", "01", "admin");
		Activity top = listagem(menu, "Extrato de Conta");
		tocar(top, "Ver");
		assertTrue(mostra("Não pode imprimir sem indicar o cliente!"));
		tocar(top, "Ok");
		top = cliente(top, "Mercearia Central de Beja");
		limpar(top, R.id.edatDataInicial);
		top.findViewById(R.id.butImprimir).performClick();
		assertTrue(mostra("Não pode imprimir sem indicar a data inicial!"));
		tocar(top, "Ok");
		data(top, R.id.edatDataInicial, -30);
		limpar(top, R.id.edatDataFinal);
		tocar(top, "Ver");
		assertTrue(mostra("Não pode imprimir sem indicar a data final!"));
		tocar(top, "Ok");
		tocar(top, "Fechar");
		top = esperar(top, () -> MainMod.Last_OpenedActivity == menu);

		top = listagem(top, "Diário de Movimentos");
		limpar(top, R.id.edatDataInicial);
		limpar(top, R.id.edatDataFinal);
		tocar(top, "Ver");
		assertTrue(mostra("Não pode imprimir sem indicar a data inicial!"));
		tocar(top, "Ok");
		data(top, R.id.edatDataInicial, 0);
		tocar(top, "Imprimir");
		assertTrue(mostra("Não pode imprimir sem indicar a data final!"));
		tocar(top, "Ok");
		tocar(top, "Fechar");
		top = esperar(top, () -> MainMod.Last_OpenedActivity == menu);

		top = listagem(top, "Hist. de Mov. Cliente/Produto");
		tocar(top, "Imprimir");
		assertTrue(mostra("Não pode imprimir sem indicar o cliente!"));
		assertTrue(EActivity.isActivityOpened(frmImpHistoricoMov.class) && !EActivity.isActivityOpened(frmImpHistoricoMovPreview.class));
	}

	/** A user without the rights to a report (05, for the accountability map) is refused it in the menu. */
	@Test
	public void acessoNegado() throws Exception
	{
		empresaConfigurada();
		Activity menu = menu("Joana Martins", "05", "vendas5"), top = menu;
		tocar(top, "Listagens");
		top = esperar(top, () -> mostra("Indique a listagem pretendida:"));
		tocarLinha(dialogo("Indique a listagem pretendida:").getWindow().getDecorView(), "Prestação de Contas", false);
		tocar(top, "Selecionar");
		top = esperar(top, () -> mostra("Acesso negado!"));
		assertTrue(MainMod.Last_OpenedActivity == menu);
	}
}
