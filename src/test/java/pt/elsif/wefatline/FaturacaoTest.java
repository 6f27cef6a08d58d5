package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import pt.elsif.wefatline.host.Start;

/** Client invoicing (and the printing of invoices) from WMenu as user 01, against the stand-in server. */
public class FaturacaoTest extends AppTest
{
	/** The documents these tests issue today would show in what other tests read: a server of their own. */
	@Before
	public void servidorProprio()
	{
		usaServidorProprio();
	}

	/** Logs in as user 01 and opens invoicing from the menu. */
	static Activity faturacao() throws Exception
	{
		Activity top = menu("Administrador", "01", "admin");
		top.findViewById(R.id.frmmenu_butFaturacao).performClick();
		return esperar(top, () -> EActivity.isActivityCreated(frmFaturaCli0.class) && !EProgressDialog.E_IsShown()
				&& vista(top(), "01 - Armazém Central") != null);
	}

	/** The decor view of the screen on top. */
	static View top()
	{
		return ecra().getWindow().getDecorView();
	}

	/**
	 * Picks a row of the search dialog that a tap on campo opens (the product search, or a row past the list's
	 * end, which AppTest.escolher doesn't reach): its letters' buttons first when it lists by letter, then the row.
	 */
	static Activity escolher(Activity top, View campo, String pesquisa, String linha) throws Exception
	{
		campo.performClick();
		// the letters' buttons narrow the list down: the row's first letter, then its first two, ...
		for (int k = 1; k <= 3; k++)
		{
			String letras = linha.substring(0, k).toUpperCase();
			top = esperar(top, () -> dialogo(pesquisa) != null && (lista(dialogo(pesquisa).getWindow().getDecorView()) != null
					|| igual(dialogo(pesquisa).getWindow().getDecorView(), letras) != null));
			if (lista(dialogo(pesquisa).getWindow().getDecorView()) != null)
				break;
			igual(dialogo(pesquisa).getWindow().getDecorView(), letras).performClick();
		}
		linha(dialogo(pesquisa).getWindow().getDecorView(), linha);
		return esperar(top, () -> dialogo(pesquisa) == null && vista(top(), linha) != null);
	}

	/** Starts a document of that type for that client in frmFaturaCli0: the lines screen, loaded. */
	static Activity novoDocumento(Activity top, String tipo, String cliente) throws Exception
	{
		top = escolher(top, R.id.frmfaturacli0_ctabTipoMov, tipo);
		// the client by its letters (the whole list runs past the dialog's end)
		top = escolher(top, vista(top.findViewById(R.id.frmfaturacli0_ctabCliente), "0 - Consumidor Final"), "Pesquisa de Clientes", cliente);
		tocar(top, "Lançamentos");
		return esperar(top, () -> EActivity.isActivityCreated(frmFaturaCli1.class) && !EProgressDialog.E_IsShown());
	}

	/**
	 * In the line screen: the product's code (none: one picked already), its data from the server, and taps on
	 * "+" up to the quantity.
	 */
	static Activity produto(Activity top, String codigo, int quantidade) throws Exception
	{
		if (codigo != null)
		{
			((TextView) top.findViewById(R.id.frmFaturaCli1_Ins_txtProduto)).setText(codigo);
			top.findViewById(R.id.frmFaturaCli1_Ins_butVerProduto).performClick();
		}
		Activity ins = top;
		top = esperar(top, () -> carregada(ins));
		for (int i = 0; i < quantidade; i++)
			top.findViewById(R.id.frmFaturaCli1_Ins_evalQuantidade).findViewById(R.id.butMais).performClick();
		return top;
	}

	/** Whether the line screen shows a product with its VAT rate, unit and seller loaded. */
	private static boolean carregada(Activity ins)
	{
		return !EProgressDialog.E_IsShown() && ((TextView) ins.findViewById(R.id.frmFaturaCli1_Ins_txtDescricaoProduto)).length() > 0
				&& !((CTabPesqTabIvaNew) ins.findViewById(R.id.frmFaturaCli1_Ins_ctabPesqIva))._isVazio()
				&& !((CTabPesqDefaultNew) ins.findViewById(R.id.frmFaturaCli1_Ins_ctabPesqUnidade))._isVazio()
				&& !((CTabPesqDefaultNew) ins.findViewById(R.id.frmFaturaCli1_Ins_ctabPesqVendedor))._isVazio();
	}

	/** Lançar, and the line screen cleared for the next line. */
	static Activity lancar(Activity top) throws Exception
	{
		tocar(top, "Lançar");
		Activity ins = top;
		return esperar(top, () -> !EProgressDialog.E_IsShown() && ((TextView) ins.findViewById(R.id.frmFaturaCli1_Ins_txtProduto)).length() == 0);
	}

	/** Adicionar on the lines screen, a line of that product launched, and back on the lines screen, which shows that one line. */
	static Activity umaLinha(Activity top, String produto, int quantidade) throws Exception
	{
		tocar(top, "Adicionar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmFaturaCli1_Ins.class));
		return voltar(lancar(produto(top, produto, quantidade)), 1);
	}

	/** Back from the line screen to the reloaded lines. */
	static Activity voltar(Activity top, int linhas) throws Exception
	{
		tocar(top, "Voltar");
		return esperar(top, () -> top() == topo(frmFaturaCli1.class) && !EProgressDialog.E_IsShown() && linhas(top()) == linhas);
	}

	private static View topo(Class<?> c)
	{
		Activity a = EActivity.mCreatedActivities.get(EActivity.mCreatedActivities.size() - 1);
		return c.isInstance(a) ? a.getWindow().getDecorView() : null;
	}

	/** The shown view under root whose text is this text. */
	private static View igual(View root, String texto)
	{
		if (root.isShown() && root instanceof TextView && ((TextView) root).getText().toString().equals(texto))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				View v = igual(((ViewGroup) root).getChildAt(i), texto);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The rows of the shown list under root. */
	static int linhas(View root)
	{
		AdapterView<?> l = lista(root);
		return l == null || l.getAdapter() == null ? -1 : l.getAdapter().getCount();
	}

	/** A tap on the row of the list under root that shows this text, whether it is scrolled into view or not. */
	private static void linha(View root, String texto) throws Exception
	{
		AdapterView<?> l = esperarLista(root, texto);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
		{
			View v = l.getAdapter().getView(i, null, (ViewGroup) l);
			if (temTexto(v, texto))
			{
				l.performItemClick(v, i, l.getAdapter().getItemId(i));
				return;
			}
		}
	}

	/** The list under root, once a row of it shows this text. */
	private static AdapterView<?> esperarLista(View root, String texto) throws Exception
	{
		esperar(ecra(), () -> {
			AdapterView<?> l = lista(root);
			for (int i = 0; l != null && l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
				if (temTexto(l.getAdapter().getView(i, null, (ViewGroup) l), texto))
					return true;
			return false;
		});
		return lista(root);
	}

	/** Whether a view not yet on show (a list's row) holds this text. */
	private static boolean temTexto(View v, String texto)
	{
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(texto))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (temTexto(((ViewGroup) v).getChildAt(i), texto))
					return true;
		return false;
	}

	/** A tap on the check box of the list row that shows this text. */
	static void marcar(View root, String texto)
	{
		AdapterView<?> l = lista(root);
		for (int i = 0; i < l.getChildCount(); i++)
			if (vista(l.getChildAt(i), texto) != null)
			{
				l.getChildAt(i).findViewById(0).performClick();
				return;
			}
		throw new AssertionError("no row reads " + texto);
	}

	/** Ok on the alert that shows this text, which must be on show. */
	static void ok(Activity top, String mensagem)
	{
		assertTrue("no alert reads " + mensagem + ": " + Start.texts(top), mostra(mensagem));
		View b = vista(dialogo(mensagem).getWindow().getDecorView(), "Ok");
		(b != null ? b : vista(dialogo(mensagem).getWindow().getDecorView(), "OK")).performClick();
	}

	/** Picks, in "Documentos em aberto", the document user 01 has open for client 3; the lines screen then loads it. */
	static Activity reabreDocumento(Activity top) throws Exception
	{
		tocar(top, "Documentos em aberto");
		top = esperar(top, () -> mostra("Manuel Joaquim Fernandes"));
		tocarLinha(dialogo("Manuel Joaquim Fernandes").getWindow().getDecorView(), "Manuel Joaquim Fernandes", false);
		tocar(top, "Selecionar");
		return top;
	}

	/** An open document of the user is reopened from "Documentos em aberto", with its lines and totals. */
	@Test
	public void reabreDocumentoAberto() throws Exception
	{
		empresaConfigurada();
		Activity top = faturacao();
		top = reabreDocumento(top);
		top = esperar(top, () -> EActivity.isActivityCreated(frmFaturaCli1.class) && !EProgressDialog.E_IsShown() && linhas(top()) == 2);
		assertEquals("3 - Manuel Joaquim Fernandes", texto(top, R.id.frmFaturaCli1_txtCliente));
		assertEquals("FT - Fatura", texto(top, R.id.frmFaturaCli1_txtTipoMovimento));
		assertNotNull(vista(top.getWindow().getDecorView(), "Azeite Virgem Extra Alentejo 750 ml"));
		assertNotNull(vista(top.getWindow().getDecorView(), "Chouriço de Porco Preto"));
		// 6 x 6,90 + 2 x 15,80 at 6% VAT
		assertEquals("77.38", texto(top, R.id.frmFaturaCli1_lblTotalDoc).replace(',', '.'));
	}

	/** The start screen refuses a missing type, no open document picked, and a client that can't move. */
	@Test
	public void inicioRecusado() throws Exception
	{
		empresaConfigurada();
		Activity top = faturacao();
		tocar(top, "Lançamentos");
		ok(top, "Não definiu o tipo de movimento!");

		tocar(top, "Documentos em aberto");
		top = esperar(top, () -> mostra("Manuel Joaquim Fernandes"));
		tocar(top, "Selecionar");
		assertTrue(mostra("Não selecionou nenhum documento!"));
		vista(dialogo("Não selecionou nenhum documento!").getWindow().getDecorView(), "OK").performClick();
		tocar(top, "Cancelar");

		// an invoice left open for a client that has since been blocked
		tocar(top, "Documentos em aberto");
		top = esperar(top, () -> mostra("Café Avenida - Rui Batista"));
		tocarLinha(dialogo("Café Avenida - Rui Batista").getWindow().getDecorView(), "Café Avenida - Rui Batista", false);
		tocar(top, "Selecionar");
		top = esperar(top, () -> mostra("não pode ser movimentado"));
		assertTrue(mostra("O cliente 4 - Café Avenida - Rui Batista está na situação \"Bloqueado\""));
		assertFalse(EActivity.isActivityCreated(frmFaturaCli1.class));
	}

	/**
	 * A line is entered (product found by its barcode, the client's price list and discount, the line's
	 * totals) after the line screen's refusals, then changed; the document is left empty.
	 */
	@Test
	public void lancaEAlteraLinha() throws Exception
	{
		empresaConfigurada();
		Activity top = novoDocumento(faturacao(), "Fatura", "Restaurante O Lagar");
		assertEquals(0, linhas(top.getWindow().getDecorView()));
		tocar(top, "Adicionar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmFaturaCli1_Ins.class));
		tocar(top, "Lançar");
		ok(top, "Produto não selecionado.");
		tocar(top, "Ver Tot.");
		ok(top, "Não selecionou nenhum produto!");
		((TextView) top.findViewById(R.id.frmFaturaCli1_Ins_txtProduto)).setText("ZZ999");
		top.findViewById(R.id.frmFaturaCli1_Ins_butVerProduto).performClick();
		top = esperar(top, () -> mostra("O produto ZZ999 não existe."));
		ok(top, "O produto ZZ999 não existe.");

		// a product from the product picker: the client's price list (2) and discount
		top = escolher(top, top.findViewById(R.id.frmFaturaCli1_Ins_butPesqProduto), "Seleção de Produtos", "Arroz Carolino 1 kg");
		top = produto(top, null, 0);
		assertEquals("AR001", texto(top, R.id.frmFaturaCli1_Ins_txtProduto));
		assertEquals(1.35, ((EValor) top.findViewById(R.id.frmFaturaCli1_Ins_evalPreco)).e_getValor(), 0.001);
		assertEquals(5, ((EValor) top.findViewById(R.id.frmFaturaCli1_Ins_evalDesc1)).e_getValor(), 0.001);
		tocar(top, "Lançar");
		ok(top, "Quantidade não pode ser 0.");
		// the same product by its barcode
		top = produto(top, "5607123000037", 2);
		assertEquals("Arroz Carolino 1 kg", texto(top, R.id.frmFaturaCli1_Ins_txtDescricaoProduto));
		tocar(top, "Ver Tot.");
		top = esperar(top, () -> mostra("Fechar") && ((TextView) dialogo("Fechar").findViewById(R.id.frmfaturacli1_totais_linha_lblLinTotal)).length() > 0);
		// 2 x 1,35 less 5%, plus 6% VAT
		assertEquals("2,71", ((TextView) dialogo("Fechar").findViewById(R.id.frmfaturacli1_totais_linha_lblLinTotal)).getText().toString());
		tocar(top, "Fechar");
		top = lancar(top);
		top = voltar(top, 1);
		assertNotNull(vista(top.getWindow().getDecorView(), "Arroz Carolino 1 kg"));
		assertEquals("2.71", texto(top, R.id.frmFaturaCli1_lblTotalDoc).replace(',', '.'));

		// the line, changed to 3
		tocar(top, "Alterar");
		top = esperar(top, () -> ecra() instanceof frmFaturaCli1_Ins && "AR001".equals(texto(ecra(), R.id.frmFaturaCli1_Ins_txtProduto))
				&& carregada(ecra()));
		assertEquals(2, ((EMaisMenos) top.findViewById(R.id.frmFaturaCli1_Ins_evalQuantidade)).e_getValor(), 0.001);
		assertFalse(top.findViewById(R.id.frmFaturaCli1_Ins_txtProduto).isEnabled());
		top.findViewById(R.id.frmFaturaCli1_Ins_evalQuantidade).findViewById(R.id.butMais).performClick();
		tocar(top, "Lançar");
		top = esperar(top, () -> topo(frmFaturaCli1.class) != null && !EProgressDialog.E_IsShown() && vista(top(), "3.00") != null);
		// 3 x 1,35 = 4,05, less 0,20, plus 0,23 VAT
		assertEquals("4.08", texto(top, R.id.frmFaturaCli1_lblTotalDoc).replace(',', '.'));

		tocar(top, "Eliminar tudo");
		tocar(top, "Sim");
		esperar(top, () -> !EProgressDialog.E_IsShown() && linhas(top()) == 0);
	}

	/**
	 * The lines grid with its totals, which follow the lines ticked for closing, a closing with none
	 * ticked refused, and the deletion of one line and then of all.
	 */
	@Test
	public void linhasDoDocumento() throws Exception
	{
		empresaConfigurada();
		Activity top = novoDocumento(faturacao(), "Fatura", "Mercearia Central de Beja");
		tocar(top, "Adicionar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmFaturaCli1_Ins.class));
		top = lancar(produto(top, "AZ001", 1));
		top = lancar(produto(top, "VI001", 2));
		top = voltar(top, 2);
		// 6,90 + 6% and 2 x 4,20 + 13%
		assertEquals("16.80", texto(top, R.id.frmFaturaCli1_lblTotalDoc).replace(',', '.'));

		marcar(top.getWindow().getDecorView(), "Vinho Tinto Alentejano");
		Activity l = top;
		top = esperar(top, () -> l.findViewById(R.id.frmFaturaCli1_pgLoading).getVisibility() != View.VISIBLE
				&& texto(l, R.id.frmFaturaCli1_lblTotalDoc).replace(',', '.').equals("7.31"));
		marcar(top.getWindow().getDecorView(), "Azeite Virgem Extra");
		top = esperar(top, () -> l.findViewById(R.id.frmFaturaCli1_pgLoading).getVisibility() != View.VISIBLE
				&& texto(l, R.id.frmFaturaCli1_lblTotalDoc).replace(',', '.').equals("0.00"));
		tocar(top, "Encerrar");
		ok(top, "Não pode encerrar um documento sem produtos selecionados!");

		// the last line is the selected one
		tocar(top, "Eliminar");
		assertTrue(mostra("Deseja eliminar o produto selecionado?"));
		tocar(top, "Sim");
		top = esperar(top, () -> !EProgressDialog.E_IsShown() && linhas(top()) == 1);
		assertNotNull(vista(top.getWindow().getDecorView(), "Azeite Virgem Extra"));
		tocar(top, "Eliminar tudo");
		assertTrue(mostra("Deseja eliminar todos os produto lançados?"));
		tocar(top, "Sim");
		top = esperar(top, () -> !EProgressDialog.E_IsShown() && linhas(top()) == 0);
		assertEquals("0.00", texto(top, R.id.frmFaturaCli1_lblTotalDoc).replace(',', '.'));
	}

	/** An invoice-receipt closed with its payment (no change while less is handed over), then printed on the Bluetooth printer. */
	@Test
	public void encerraEImprime() throws Exception
	{
		// the closing screen: the type's next number, the total, paid as the client pays (Numerário)
		Activity top = fechoFaturaRecibo();
		String numero = texto(top, R.id.frmFaturaCli1_Fecho_txtNumero);
		assertTrue(numero, numero.matches("\\d{8}"));
		assertNotNull(vista(top.getWindow().getDecorView(), "26.39"));
		// less handed over than the total gives no change
		EValor entregou = top.findViewById(R.id.frmFaturaCli1_Fecho_evalEntregou);
		entregou.e_setValor(20.0);
		assertEquals(0.0, ((EValor) top.findViewById(R.id.frmFaturaCli1_Fecho_evalTroco)).e_getValor(), 0.001);
		entregou.e_setValor(26.39);
		tocar(top, "Continuar");
		top = esperar(top, () -> ecra() instanceof frmFaturaCli0 && impresso().contains("[[cut]]"));
		String impresso = impresso();
		assertTrue(impresso, impresso.contains("Fatura-recibo"));
		assertTrue(impresso, impresso.contains("FR " + java.time.LocalDate.now().getYear() + "/" + Integer.parseInt(numero)));
		assertTrue(impresso, impresso.contains("Manuel Joaquim Fernandes") && impresso.contains("Queijo Serpa DOP"));
		assertTrue(impresso, impresso.matches("(?s).*TOTAL GERAL +26\\.39.*") && impresso.matches("(?s).*Numerário +26\\.39.*"));
	}

	/**
	 * A simplified invoice to the final consumer, refused without a taxpayer number, closed, then
	 * made into a PDF by the server and handed to a PDF viewer.
	 */
	@Test
	public void encerraEGeraPDF() throws Exception
	{
		empresaConfigurada();
		Activity top = faturaSimplificada("CE001", 1);
		tocar(top, "Encerrar");
		top = esperar(top, () -> fechoCarregado() && vista(top(), "Numerário") != null);
		String numero = texto(top, R.id.frmFaturaCli1_Fecho_txtNumero);
		((TextView) top.findViewById(R.id.frmFaturaCli1_Fecho_txtContribuinte)).setText("");
		tocar(top, "Continuar");
		ok(top, "Não definiu o Contribuinte!");
		((TextView) top.findViewById(R.id.frmFaturaCli1_Fecho_txtContribuinte)).setText("999999990");
		tocar(top, "Continuar");
		// back at the start screen, the print dialog with the type's layout
		top = esperar(top, () -> ecra() instanceof frmFaturaCli0 && !EProgressDialog.E_IsShown() && mostra("FT80 - Fatura - talão 80 mm") && mostra("EUR - EUR"));
		tocar(top, "Imprimir");
		File pasta = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		top = esperar(top, () -> !mostra("FT80 - Fatura - talão 80 mm") && pasta.list() != null && pasta.list().length > 0);
		File[] pdfs = pasta.listFiles((d, n) -> n.startsWith("FS_" + numero + "_") && n.endsWith(".pdf"));
		assertEquals(1, pdfs.length);
		String pdf = new String(Files.readAllBytes(pdfs[0].toPath()), Charset.forName("windows-1252"));
		assertTrue(pdf.startsWith("%PDF-"));
		assertTrue(pdf, pdf.contains("Fatura simplificada FS " + numero + "/") && pdf.contains("Cerveja 33 cl") && pdf.contains("Total 4,80 EUR"));
	}

	/** A simplified invoice to the final consumer, started from the menu with one line of that product: its lines screen. */
	static Activity faturaSimplificada(String produto, int quantidade) throws Exception
	{
		Activity top = escolher(faturacao(), R.id.frmfaturacli0_ctabTipoMov, "Fatura simplificada");
		tocar(top, "Lançamentos");
		top = esperar(top, () -> EActivity.isActivityCreated(frmFaturaCli1.class) && !EProgressDialog.E_IsShown());
		return umaLinha(top, produto, quantidade);
	}

	/** An invoice-receipt for client 3 with one Queijo Serpa DOP, to be printed on the Bluetooth printer: its closing screen, loaded, paid as the client pays. */
	static Activity fechoFaturaRecibo() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(false);
		Activity top = umaLinha(novoDocumento(faturacao(), "Fatura-recibo", "Manuel Joaquim Fernandes"), "QU001", 1);
		tocar(top, "Encerrar");
		return esperar(top, () -> fechoCarregado() && vista(top(), "Numerário") != null);
	}

	/** Closes the document of the lines screen, from the closing screen as it opens: the number it got. */
	static String encerrar(Activity top) throws Exception
	{
		tocar(top, "Encerrar");
		top = esperar(top, AppTest::fechoCarregado);
		String numero = texto(top, R.id.frmFaturaCli1_Fecho_txtNumero);
		tocar(top, "Continuar");
		return numero;
	}

	/**
	 * A credit note settles the client's invoice it refers to: the return's reference is asked for, and
	 * after closing the client's open documents are offered for the credit's amount.
	 */
	@Test
	public void notaDeCreditoRegulariza() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(false);
		Activity top = faturacao();
		// a row past the list's end
		top = escolher(top, vista(top.getWindow().getDecorView(), "Tipo de Movimento - Clique para selecionar"), "Pesquisa de Tipos de Movimento",
				"Nota de crédito");
		top = escolher(top, vista(top.findViewById(R.id.frmfaturacli0_ctabCliente), "0 - Consumidor Final"), "Pesquisa de Clientes",
				"Restaurante O Lagar");
		tocar(top, "Lançamentos");
		top = esperar(top, () -> ecra() instanceof frmFaturaCli1 && !EProgressDialog.E_IsShown());
		tocar(top, "Adicionar");
		top = esperar(top, () -> ecra() instanceof frmFaturaCli1_Ins);
		top = produto(top, "AZ001", 1);
		tocar(top, "Lançar");
		ok(top, "Tem que preencher o número da devolução.");
		// client 1's invoice 2, of 25 days ago, still open
		((TextView) top.findViewById(R.id.frmFaturaCli1_Ins_txtTipoDevolucao)).setText("FT");
		((TextView) top.findViewById(R.id.frmFaturaCli1_Ins_txtNumeroDevolucao)).setText("2");
		((TextView) top.findViewById(R.id.frmFaturaCli1_Ins_txtAnoDevolucao)).setText(String.valueOf(java.time.LocalDate.now().minusDays(25).getYear()));
		top = voltar(lancar(top), 1);
		String nota = encerrar(top);
		// 6,90 less 5%, plus 6%: offered to the invoice, which still owes 349,54
		top = esperar(ecra(), () -> mostra("Valor a atribuir: 6.94") && vista(dialogo("Valor a atribuir").getWindow().getDecorView(), "349.54") != null);
		marcar(dialogo("Valor a atribuir").getWindow().getDecorView(), "00000002");
		assertTrue(mostra("Valor por atribuir: 0.00"));
		tocar(top, "Processar");
		// its printout names the invoice it settles
		top = esperar(top, () -> ecra() instanceof frmFaturaCli0 && impresso().contains("Referente a:"));
		assertTrue(impresso(), impresso().matches("(?s).*Nota de credito +NC \\d{4}/" + Integer.parseInt(nota) + "\n.*Referente a:FT 00000002\n.*"));
	}

	/**
	 * A document that takes the client over his credit limit is not closed; the approval request goes
	 * to the server and the document stays open.
	 */
	@Test
	public void limiteDeCredito() throws Exception
	{
		empresaConfigurada();
		Activity top = novoDocumento(faturacao(), "Fatura", "Mercearia Central de Beja");
		// 25 x 32,50 + 6%: 861,25 on a balance of 147,26, over the limit of 1.000,00
		top = umaLinha(top, "AZ002", 25);
		tocar(top, "Encerrar");
		top = esperar(top, () -> mostra("Enviar para Aprovação?"));
		assertTrue(mostra("O cliente 2 - Mercearia Central de Beja, Unipessoal Lda. ultrapassa o limite de crédito"));
		tocar(top, "Sim");
		// the request is filed while the document reloads
		top = esperar(top, () -> !mostra("Enviar para Aprovação?") && !ocupado() && ecra() instanceof frmFaturaCli1 && linhas(top()) == 1);
		assertFalse(EActivity.isActivityCreated(frmFaturaCli1_Fecho.class));

		tocar(top, "Eliminar tudo");
		tocar(top, "Sim");
		esperar(top, () -> !EProgressDialog.E_IsShown() && linhas(top()) == 0);
	}

	/**
	 * A simplified invoice over its limit must be converted: refused until the invoice and
	 * receipt types are chosen, it is issued as an invoice settled by a receipt, and both are printed.
	 */
	@Test
	public void faturaSimplificadaConvertida() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(false);
		Activity top = faturaSimplificada("AZ002", 31);
		tocar(top, "Encerrar");
		top = esperar(top, () -> fechoCarregado() && vista(top(), "ultrapassa o limite") != null);
		tocar(top, "Continuar");
		ok(top, "Não definiu o tipo de movimento FATURA da conversão em Fatura Recibo!");
		top = escolher(top, R.id.frmFaturaCli1_Fecho_ctabTipoMov_FS_Venda, "Fatura");
		top = escolher(top, R.id.frmFaturaCli1_Fecho_ctabTipoMov_FS_Recibo, "Recibo");
		tocar(top, "Continuar");
		// the invoice (original and duplicate) and its receipt printed
		top = esperar(top, () -> ecra() instanceof frmFaturaCli0 && impresso().contains("Referente a:FT "));
		java.util.regex.Matcher fatura = java.util.regex.Pattern.compile("Fatura +FT \\d{4}/(\\d+)").matcher(impresso());
		assertTrue(impresso(), fatura.find());
		assertTrue(impresso(), impresso().matches("(?s).*TOTAL GERAL +1,067\\.95.*") && impresso().matches("(?s).*Recibo +RE \\d{4}/\\d+.*")
				&& impresso().matches("(?s).*Numerário +1,067\\.95.*"));
		assertTrue(impresso(), impresso().contains("Referente a:FT " + String.format("%08d", Integer.parseInt(fatura.group(1)))));
	}

	/**
	 * A final discount of 10% on the closing screen: Calcular gives the total with it (VAT on what is
	 * left), and the invoice-receipt is issued and printed with it.
	 */
	@Test
	public void descontoFinal() throws Exception
	{
		Activity top = fechoFaturaRecibo();
		((EValor) top.findViewById(R.id.frmFaturaCli1_Fecho_evalDescFinalPerc)).e_setValor(10.0);
		top.findViewById(R.id.frmFaturaCli1_Fecho_butCalcularTotais).performClick();
		Activity fecho = top;
		// 24,90 less 2,49, plus 6% VAT on 22,41
		top = esperar(top, () -> !EProgressDialog.E_IsShown() && ((EValor) fecho.findViewById(R.id.frmFaturaCli1_Fecho_evalTotalDocumento)).e_getValor() == 23.75);
		assertEquals(2.49, ((EValor) top.findViewById(R.id.frmFaturaCli1_Fecho_evalDescFinalVal)).e_getValor(), 0.001);
		tocar(top, "Continuar");
		top = esperar(top, () -> ecra() instanceof frmFaturaCli0 && impresso().contains("[[cut]]"));
		assertTrue(impresso(), impresso().matches("(?s).*Desconto Financeiro +2\\.49\n.*TOTAL GERAL +23\\.75.*") && impresso().matches("(?s).*Numerário +23\\.75.*"));
	}

	/**
	 * A service sold to client 1, who withholds IRS: the lines' totals take off 23% of its net value;
	 * under the limit, closing offers to waive it, and Sim takes it off the document, which is issued without it.
	 */
	@Test
	public void retencaoNaFonteAnulada() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(false);
		Activity top = novoDocumento(faturacao(), "Fatura", "Restaurante O Lagar");
		top = umaLinha(top, "SV001", 2);
		// 2 x 40,00 less 5%: 76,00, plus 17,48 VAT, less 17,48 withheld
		assertEquals("17.48", texto(top, R.id.frmFaturaCli1_incidencias_lblTotalIRS).replace(',', '.'));
		assertEquals("76.00", texto(top, R.id.frmFaturaCli1_lblTotalDoc).replace(',', '.'));
		tocar(top, "Encerrar");
		top = esperar(top, () -> mostra("Pretende anular a retenção na fonte?"));
		tocar(top, "Sim");
		top = esperar(top, () -> mostra("Indicar referências a documentos de transporte/outros?"));
		tocar(top, "Não");
		top = esperar(top, () -> fechoCarregado() && vista(top(), "93.48") != null);
		String numero = texto(top, R.id.frmFaturaCli1_Fecho_txtNumero);
		tocar(top, "Continuar");
		top = esperar(top, () -> ecra() instanceof frmFaturaCli0 && impresso().contains("[[cut]]"));
		assertTrue(impresso(), impresso().contains("FT " + java.time.LocalDate.now().getYear() + "/" + Integer.parseInt(numero))
				&& impresso().matches("(?s).*TOTAL GERAL +93\\.48.*") && !impresso().contains("Reten. Fonte"));
	}

	/**
	 * The same service with no withholding limit in force on the date: closing goes on to the transport
	 * references and the closing screen, the withholding kept.
	 */
	@Test
	public void retencaoSemLimiteEmVigor() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(false);
		Activity top = umaLinha(novoDocumento(faturacao(), "Fatura", "Restaurante O Lagar"), "SV001", 2);
		MainMod.config_ParamGeral_LimRetFonte.clear();
		tocar(top, "Encerrar");
		top = esperar(top, () -> mostra("Indicar referências a documentos de transporte/outros?"));
		tocar(top, "Não");
		esperar(top, () -> fechoCarregado() && vista(top(), "76.00") != null);
	}

	/**
	 * A simplified invoice to the final consumer with client 3's taxpayer number: closing offers to move the
	 * document to him; Sim moves its lines, and closing again issues it to client 3.
	 */
	@Test
	public void documentoMudaDeCliente() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(false);
		Activity top = faturaSimplificada("CE001", 1);
		tocar(top, "Encerrar");
		top = esperar(top, () -> fechoCarregado() && vista(top(), "Numerário") != null);
		((TextView) top.findViewById(R.id.frmFaturaCli1_Fecho_txtContribuinte)).setText("218745303");
		tocar(top, "Continuar");
		top = esperar(top, () -> mostra("Mudar o documento para o cliente encontrado?"));
		assertTrue(mostra("Código : 3\r\nDescrição : Manuel Joaquim Fernandes"));
		tocar(top, "Sim");
		top = esperar(top, () -> ecra() instanceof frmFaturaCli1 && !EProgressDialog.E_IsShown() && linhas(top()) == 1
				&& texto(ecra(), R.id.frmFaturaCli1_txtCliente).equals("3 - Manuel Joaquim Fernandes"));
		String numero = encerrar(top);
		top = esperar(ecra(), () -> ecra() instanceof frmFaturaCli0 && impresso().contains("[[cut]]"));
		assertTrue(impresso(), impresso().contains("FS " + java.time.LocalDate.now().getYear() + "/" + Integer.parseInt(numero))
				&& impresso().contains("Manuel Joaquim Fernandes") && impresso().contains("218745303"));
	}
}
