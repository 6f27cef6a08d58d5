package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;
import pt.elsif.wefatline.host.Start;
import standin.server.Correio;

/**
 * Client orders and their printing, run from WMenu as user 01 runs them, against the
 * stand-in server. The server is shared by the whole test run: each test makes its own orders, and only
 * reads the seed's open order 00000002.
 */
public class EncomendasTest extends AppTest
{
	/** The order screen, reached from the menu after logging in as 01, with the printer model given. */
	private static Activity encomendas(int modeloImpressora) throws Exception
	{
		empresaConfigurada();
		DB_Config db = new DB_Config(RuntimeEnvironment.getApplication(), MainMod.DB_ConfigName);
		db.open();
		ContentValues v = new ContentValues();
		v.put("PrinterModel", modeloImpressora);
		db.Database().update("Configura", v, null, null);
		db.close();
		Activity top = menu("Administrador", "01", "admin");
		top.findViewById(R.id.frmmenu_butEncomendas).performClick();
		return esperar(top, () -> EActivity.isActivityCreated(frmEncCli0.class) && !ocupado());
	}

	/**
	 * Picks a row in the picker's dialog that abrir opens through its letter buttons (the row may lie past the
	 * screen's end in the whole list).
	 */
	private static Activity escolherPorLetras(Activity top, Runnable abrir, String linha, String... letras) throws Exception
	{
		abrir.run();
		for (String l : letras)
		{
			top = esperar(top, () -> pesquisa() != null && letra(pesquisa().getWindow().getDecorView(), l) != null);
			letra(pesquisa().getWindow().getDecorView(), l).performClick();
		}
		top = esperar(top, () -> vista(pesquisa().findViewById(R.id.lvwTabela), linha) != null);
		tocarLinha(pesquisa().findViewById(R.id.lvwTabela), linha, false);
		return esperar(top, () -> pesquisa() == null && !ocupado());
	}

	/** The letter button under root that reads exactly l, or null. */
	private static View letra(View root, String l)
	{
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(l))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				View v = letra(((ViewGroup) root).getChildAt(i), l);
				if (v != null)
					return v;
			}
		return null;
	}

	/** A new order for the client (picked by its letters): frmEncCli1, empty. */
	private static Activity novaEncomenda(Activity top, String cliente, String... letras) throws Exception
	{
		CTabPesqClientesNew picker = (CTabPesqClientesNew) top.findViewById(R.id.pesqCliente);
		top = escolherPorLetras(top, picker::_ShowPesquisa, cliente, letras);
		top = esperar(top, () -> picker._getConteudo().Codigo.length() > 0);
		tocar(top, "Lançamentos");
		return esperar(top, () -> EActivity.isActivityCreated(frmEncCli1.class) && !ocupado());
	}

	/**
	 * The product looked up in the line entry by what a user types in its code field; once found, its VAT and
	 * unit are loaded into their pickers.
	 */
	private static Activity verProduto(Activity top, String codigo, boolean existe) throws Exception
	{
		escrever(top.getWindow().getDecorView(), "Produto", codigo);
		top.findViewById(R.id.butVerProduto).performClick();
		Activity a = top;
		return esperar(top, () -> a.findViewById(R.id.pgLoading).getVisibility() != View.VISIBLE && !ocupado() && (!existe || carregado(a)));
	}

	/** Whether the line entry shows a product, with its VAT and unit loaded into their pickers. */
	private static boolean carregado(Activity ins)
	{
		return texto(ins, R.id.txtProduto).length() > 0 && !((CTabPesqTabIvaNew) ins.findViewById(R.id.ctabPesqIva))._isVazio()
				&& !((CTabPesqDefaultNew) ins.findViewById(R.id.ctabPesqUnidade))._isVazio();
	}

	/** Types a quantity in the line entry, as into the field that has the focus. */
	private static void quantidade(Activity top, String q)
	{
		EValor v = ((EMaisMenos) top.findViewById(R.id.evalQuantidade)).e_getValorCtrl();
		v.requestFocus();
		v.setText(q);
	}

	/** Lança: the line is saved and the entry cleared for the next one. */
	private static Activity lancar(Activity top) throws Exception
	{
		tocar(top, "Lançar");
		Activity a = top;
		return esperar(top, () -> ((TextView) a.findViewById(R.id.txtProduto)).getText().length() == 0
				&& a.findViewById(R.id.pgLoading).getVisibility() != View.VISIBLE);
	}

	/** Adds the lines (code, quantity) to the order on screen and comes back to its list. */
	private static Activity linhas(Activity top, String... codQuant) throws Exception
	{
		tocar(top, "Adicionar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmEncCli1_Ins.class));
		for (int i = 0; i < codQuant.length; i += 2)
		{
			top = verProduto(top, codQuant[i], true);
			quantidade(top, codQuant[i + 1]);
			top = lancar(top);
		}
		tocar(top, "Voltar");
		return esperar(top, () -> !EActivity.isActivityCreated(frmEncCli1_Ins.class) && EActivity.isActivityCreated(frmEncCli1.class)
				&& !ocupado());
	}

	/** A new order needs a client; an occasional client is flagged; an open order is reopened from the list. */
	@Test
	public void reabreEncomendaAberta() throws Exception
	{
		Activity top = encomendas(BluetoothPrinter.modPDFDocument);
		tocar(top, "Lançamentos");
		assertTrue(mostra("Não indicou o cliente!"));
		tocar(top, "Ok");
		top = escolher(top, R.id.pesqCliente, "Consumidor Final");
		top = esperar(top, () -> mostra("Cliente diversos!"));
		tocar(top, "Ok");

		tocar(top, "Encomendas em aberto");
		top = esperar(top, () -> mostra("Mercearia Central de Beja") && !ocupado());
		tocar(top, "Selecionar");
		assertTrue(mostra("Não selecionou nenhum documento!"));
		tocar(top, "OK");
		tocarLinha(dialogo("Selecionar").getWindow().getDecorView(), "00000002", false);
		tocar(top, "Selecionar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmEncCli1.class) && !ocupado());
		assertEquals("2 - Mercearia Central de Beja, Unipessoal Lda.", texto(top, R.id.txtCliente));
		assertTrue(texto(top, R.id.txtNumEncData).startsWith("Encomenda nº. 00000002 de "));
		String ecra = Start.texts(top).toString();
		assertTrue(ecra, ecra.contains("Arroz Carolino 1 kg") && ecra.contains("Atum em Azeite 120 g") && ecra.contains("Água Mineral Natural 1,5 L"));
		// 40.50 + 38.16 + 16.80 of goods and their 6% VAT
		assertEquals("101.19", texto(top, R.id.lblTotalDoc));
		assertFalse(top.findViewById(R.id.lblIva1).isShown());
		top.findViewById(R.id.loLblTotal).performClick();
		assertEquals("RED", texto(top, R.id.lblIva1));
		assertEquals("5.73", texto(top, R.id.lblMontantes1));
	}

	/**
	 * A line's product by code or barcode, its checks, the quantity-band discount, a product already in the
	 * order, and a line changed from the list.
	 */
	@Test
	public void lancaEAlteraLinhas() throws Exception
	{
		Activity top = novaEncomenda(encomendas(BluetoothPrinter.modPDFDocument), "Manuel Joaquim Fernandes", "M", "MA");
		tocar(top, "Adicionar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmEncCli1_Ins.class));
		tocar(top, "Lançar");
		assertTrue(mostra("Produto não selecionado."));
		tocar(top, "Ok");
		top = verProduto(top, "XPTO", false);
		assertTrue(mostra("O produto XPTO não existe."));
		tocar(top, "Voltar");

		// the rice by its barcode, at the client's price list, with its stock in the user's warehouse
		top = verProduto(top, "5607123000037", true);
		assertEquals("AR001", texto(top, R.id.txtProduto));
		assertEquals("Arroz Carolino 1 kg", texto(top, R.id.txtDescricaoProduto));
		assertEquals("1.350", texto(top, R.id.evalPreco));
		assertEquals("800.00", texto(top, R.id.lblExistenciaArmazem));
		quantidade(top, "0");
		tocar(top, "Lançar");
		assertTrue(mostra("Quantidade não pode ser 0."));
		tocar(top, "Ok");
		// 150 falls in the 100-499 band, 2% off: the line is checked against it, and its button applies it
		quantidade(top, "150");
		tocar(top, "Lançar");
		assertTrue(mostra("Os descontos aplicados são diferentes dos configurados em relação à quantidade lançada?"));
		tocar(top, "Não");
		top.findViewById(R.id.butDescProQuant).performClick();
		assertEquals("2.0000", texto(top, R.id.evalDesc1));
		tocar(top, "Ver Tot.");
		top = esperar(top, () -> mostra("198,45") && !ocupado());
		assertTrue(mostra("202,50") && mostra("4,05") && mostra("11,91") && mostra("210,36"));
		tocar(top, "Fechar");
		top = lancar(top);

		top = verProduto(top, "AR001", false);
		top = esperar(top, () -> mostra("já existe na encomenda"));
		tocar(top, "Voltar");
		assertEquals("", texto(top, R.id.txtProduto));
		tocar(top, "Voltar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmEncCli1.class) && !EActivity.isActivityCreated(frmEncCli1_Ins.class)
				&& !ocupado());
		// 202.50 less 4.05, and 6% VAT
		assertEquals("210.36", texto(top, R.id.lblTotalDoc));
		String numero = texto(top, R.id.txtNumEncData);
		assertTrue(numero, numero.matches("Encomenda nº\\. \\d{8} de \\d\\d/\\d\\d/\\d{4}"));

		tocar(top, "Alterar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmEncCli1_Ins.class) && !ocupado()
				&& carregado(EActivity.mCreatedActivities.get(EActivity.mCreatedActivities.size() - 1)));
		assertEquals("AR001", texto(top, R.id.txtProduto));
		assertEquals("150.00", ((EMaisMenos) top.findViewById(R.id.evalQuantidade)).e_getValorCtrl().getText().toString());
		quantidade(top, "200");
		top = lancar(top);
		tocar(top, "Voltar");
		top = esperar(top, () -> !EActivity.isActivityCreated(frmEncCli1_Ins.class) && !ocupado());
		assertEquals(numero, texto(top, R.id.txtNumEncData));
		// 270.00 less 5.40, and 6% VAT
		assertEquals("280.48", texto(top, R.id.lblTotalDoc));
	}

	/** One line deleted, then all, which ends the order; an order with no lines can't be closed. */
	@Test
	public void eliminaLinhas() throws Exception
	{
		Activity top = novaEncomenda(encomendas(BluetoothPrinter.modPDFDocument), "Manuel Joaquim Fernandes", "M", "MA");
		top = linhas(top, "AZ001", "1", "LE001", "12");
		assertEquals("17.36", texto(top, R.id.lblTotalDoc));

		tocar(top, "Eliminar");
		assertTrue(mostra("Confirma a eliminação?"));
		tocar(top, "Não");
		tocar(top, "Eliminar");
		tocar(top, "Sim");
		Activity lista = top;
		top = esperar(top, () -> !ocupado() && texto(lista, R.id.lblTotalDoc).equals("7.31"));
		String ecra = Start.texts(top).toString();
		assertFalse(ecra, ecra.contains("Leite UHT"));

		tocar(top, "Eliminar tudo");
		assertTrue(mostra("Ao eliminar todos os lançamentos, poderá ser atribuido um novo número de encomenda!"));
		tocar(top, "Sim");
		top = esperar(top, () -> !ocupado() && texto(lista, R.id.lblTotalDoc).equals("0.00"));
		assertEquals("", texto(top, R.id.txtNumEncData));

		tocar(top, "Processar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmEncCli1_Fecho.class) && mostra("A encomenda não tem lançamentos."));
		tocar(top, "Ok");
		assertFalse(mostra("A encomenda não tem lançamentos."));
		tocar(top, "Continuar");
		top = esperar(top, () -> mostra("A encomenda não tem lançamentos."));
		assertTrue(EActivity.isActivityCreated(frmEncCli1_Fecho.class));
	}

	/**
	 * An order left open with its closing data, then closed and printed on the Bluetooth printer; it
	 * leaves the open orders.
	 */
	@Test
	public void fechaEImprime() throws Exception
	{
		SaveSettings.setStringSetting(RuntimeEnvironment.getApplication(), "zprinter", "00:11:22:33:44:55");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		File antes = BluetoothPrinter.getLastJobFile();
		Activity top = novaEncomenda(encomendas(1), "Restaurante O Lagar, Lda.", "R", "RE");
		top = linhas(top, "AZ002", "2");
		String numero = texto(top, R.id.txtNumEncData).substring("Encomenda nº. ".length(), "Encomenda nº. ".length() + 8);

		// closing data saved with the order left open: nothing is issued nor printed
		tocar(top, "Processar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmEncCli1_Fecho.class) && !ocupado());
		escrever(top.getWindow().getDecorView(), "Referência interna", "PED-77");
		tocar(top, "Deixar a encomenda em aberto");
		tocar(top, "Continuar");
		top = esperar(top, () -> !EActivity.isActivityCreated(frmEncCli1.class) && !ocupado());
		assertTrue(top instanceof frmEncCli0);
		assertTrue(BluetoothPrinter.getLastJobFile() == antes);

		// reopened later, and closed
		tocar(top, "Encomendas em aberto");
		top = esperar(top, () -> mostra(numero) && !ocupado());
		tocarLinha(dialogo("Selecionar").getWindow().getDecorView(), numero, false);
		tocar(top, "Selecionar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmEncCli1.class) && !ocupado());
		tocar(top, "Processar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmEncCli1_Fecho.class) && !ocupado());
		assertEquals("PED-77", texto(top, R.id.frmEncCli1_Fecho_txtRefInterna));
		tocar(top, "Continuar");
		top = esperar(top, () -> mostra("Envio do Documento à AT (Webservice)"));
		assertTrue(mostra("ENCOM " + numero + "/"));
		tocar(top, "OK");
		top = esperar(top, () -> BluetoothPrinter.getLastJobFile() != null && BluetoothPrinter.getLastJobFile() != antes
				&& !ocupado());
		assertTrue(top instanceof frmEncCli0);

		String talao = new String(Files.readAllBytes(BluetoothPrinter.getLastJobFile().toPath()), StandardCharsets.UTF_8);
		assertTrue(talao, talao.contains("Nota de Encomenda") && talao.contains("Número Interno: " + numero));
		assertTrue(talao, talao.contains("Restaurante O Lagar, Lda.") && talao.contains("Azeite Virgem Extra 5 L"));
		// 2 x 32.50 at the client's 5% discount, and 6% VAT
		assertTrue(talao, talao.matches("(?s).*Total Desconto +3\\.25.*TOTAL GERAL +65\\.46.*"));

		tocar(top, "Encomendas em aberto");
		top = esperar(top, () -> mostra("Mercearia Central de Beja") && !ocupado());
		assertFalse(Start.texts(top).toString().contains(numero));
	}

	/**
	 * A line's product from the picker and its VAT changed to an exempt rate, whose reason the
	 * order needs before it closes; the order then goes to PDF, which needs a layout.
	 */
	@Test
	public void fechoPedeMotivoDeIsencaoEGeraPdf() throws Exception
	{
		Activity top = novaEncomenda(encomendas(BluetoothPrinter.modPDFDocument), "Manuel Joaquim Fernandes", "M", "MA");
		tocar(top, "Adicionar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmEncCli1_Ins.class));
		// the cheese from the product picker
		Activity ins = top;
		top = escolherPorLetras(top, ins.findViewById(R.id.butPesqProduto)::performClick, "Queijo Serpa DOP", "Q", "QU");
		top = esperar(top, () -> carregado(ins));
		assertEquals("QU001", texto(top, R.id.txtProduto));
		CTabPesqTabIvaNew iva = (CTabPesqTabIvaNew) top.findViewById(R.id.ctabPesqIva);
		top = escolher(top, R.id.ctabPesqIva, "EXP");
		top = esperar(top, () -> iva._getConteudo().Codigo.equals("EXP"));
		top = lancar(top);
		tocar(top, "Voltar");
		top = esperar(top, () -> !EActivity.isActivityCreated(frmEncCli1_Ins.class) && !ocupado());
		assertEquals("24.90", texto(top, R.id.lblTotalDoc));

		tocar(top, "Processar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmEncCli1_Fecho.class) && !ocupado());
		tocar(top, "Continuar");
		assertTrue(mostra("Tem que preencher os motivos de isenção!"));
		tocar(top, "OK");
		CTabPesqMotivosIseIvaNew motivo = (CTabPesqMotivosIseIvaNew) top.findViewById(R.id.frmEncCli1_Fecho_ctabPesqMotivo1);
		top = escolher(top, R.id.frmEncCli1_Fecho_ctabPesqMotivo1, "M16");
		top = esperar(top, () -> motivo._getConteudo().Codigo.equals("M16"));
		tocar(top, "Continuar");
		top = esperar(top, () -> mostra("Envio do Documento à AT (Webservice)"));
		tocar(top, "OK");

		top = esperar(top, () -> mostra("EC80 - Nota de encomenda - talão 80 mm") && mostra("EUR - EUR") && !ocupado());
		// the client has no e-mail address: the PDF can't be sent to him
		assertFalse(dialogo("Imprimir").findViewById(R.id.chkEnviarEmail).isEnabled());
		// the layout cleared with the picker's clear button, then put back by Original
		CTabPesqDocumentosNew layout = (CTabPesqDocumentosNew) dialogo("Imprimir").findViewById(R.id.cTabPesqDocumentos);
		((ViewGroup) layout).getChildAt(1).performClick();
		tocar(top, "Imprimir");
		assertTrue(mostra("Não pode imprimir sem selecionar um documento!"));
		tocar(top, "Ok");
		tocar(top, "Original");
		top = esperar(top, () -> layout._getConteudo().Codigo.equals("EC80"));
		tocar(top, "Imprimir");
		top = esperar(top, () -> !mostra("EC80 - Nota de encomenda") && !ocupado());
		File[] pdfs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, n) -> n.startsWith("ENCOM_"));
		assertNotNull(pdfs);
		assertEquals(1, pdfs.length);
		String pdf = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("Encomendas ENCOM ") && pdf.contains("Queijo Serpa DOP")
				&& pdf.contains("Total 24,90 EUR"));
	}

	/**
	 * An order of client 5, who receives PDFs by e-mail: the print dialog offers to send it, and Imprimir
	 * leaves the message in the stand-in's mail folder, to the client's address with the order's PDF attached; the PDF
	 * is not handed to another app.
	 */
	@Test
	public void enviaPorEmail() throws Exception
	{
		File correio = Correio.pasta(new java.net.URL(StandIn.url()).getPort());
		java.util.List<String> antes = java.util.Arrays.asList(correio.list() != null ? correio.list() : new String[0]);
		Activity top = novaEncomenda(encomendas(BluetoothPrinter.modPDFDocument), "Talho Planície, Lda.", "T", "TA");
		top = linhas(top, "AZ002", "1");
		String numero = texto(top, R.id.txtNumEncData).substring("Encomenda nº. ".length(), "Encomenda nº. ".length() + 8);
		tocar(top, "Processar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmEncCli1_Fecho.class) && !ocupado());
		tocar(top, "Continuar");
		top = esperar(top, () -> mostra("Envio do Documento à AT (Webservice)"));
		tocar(top, "OK");
		top = esperar(top, () -> mostra("EC80 - Nota de encomenda - talão 80 mm") && mostra("EUR - EUR") && !ocupado());
		ECheckBox email = (ECheckBox) dialogo("Imprimir").findViewById(R.id.chkEnviarEmail);
		assertTrue(email.isEnabled() && email.isChecked());
		tocar(top, "Imprimir");
		top = esperar(top, () -> !mostra("EC80 - Nota de encomenda") && !ocupado());
		File[] pdfs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, n) -> n.startsWith("ENCOM_"));
		assertTrue(pdfs == null || pdfs.length == 0);

		// one new message: the order's
		File[] mensagens = correio.listFiles((d, n) -> !antes.contains(n));
		assertEquals(1, mensagens.length);
		String eml = new String(Files.readAllBytes(mensagens[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(eml, mensagens[0].getName().startsWith("ENCOM_" + numero + "_") && eml.contains("\r\nTo: talhoplanicie@mail.pt\r\n")
				&& eml.contains("\r\nSubject: Encomendas ENCOM " + numero + "/"));
		// the attachment, in base64
		String anexo = eml.replaceAll("(?s).*filename=\"ENCOM_" + numero + "_\\d{4}\\.pdf\".*?\r\n\r\n(.*?)\r\n--.*", "$1");
		String pdf = new String(Base64.getMimeDecoder().decode(anexo), StandardCharsets.ISO_8859_1);
		// 32.50 and 6% VAT
		assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("Encomendas ENCOM " + numero) && pdf.contains("Talho Planície")
				&& pdf.contains("Total 34,45 EUR"));
	}
}
