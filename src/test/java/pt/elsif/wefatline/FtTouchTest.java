package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pt.elsif.wefatline.host.Start;

/**
 * Touch invoicing (and the printing of its documents) from WMenu as user 01, against a stand-in server of its own, on a
 * phone tall enough that the touch screen's content fits without scrolling (where its scroll view stretches it).
 */
@Config(qualifiers = "h900dp")
public class FtTouchTest extends AppTest
{
	/** The documents closed here would show in what other tests read: a server of their own, the seed's data afresh. */
	@Before
	public void servidorProprio()
	{
		usaServidorProprio();
		// the family and subfamily the product grid last showed, as a new process has them
		MainMod.FtTouch_LastPatamarSelected = "";
		MainMod.FtTouch_LastSubPatamarSelected = "";
	}

	/** Logs in as user 01 and opens touch invoicing from the menu, with the user's warehouse and an invoice-receipt. */
	private static Activity touch() throws Exception
	{
		Activity top = menu("Administrador", "01", "admin");
		top.findViewById(R.id.frmmenu_butFaturacaoTouch).performClick();
		top = esperar(top, () -> ecra() instanceof frmFtTouch_0 && !EProgressDialog.E_IsShown()
				&& vista(ecra().getWindow().getDecorView(), "01 - Armazém Central") != null);
		return escolher(top, R.id.frmfttouch0_ctabTipoMov, "Fatura-recibo");
	}

	/** The client grid, loaded. */
	private static EGridBotoes clientes(Activity top) throws Exception
	{
		tocar(top, "Selecionar Cliente");
		esperar(top, () -> mostra("Consumidor Final") && !EProgressDialog.E_IsShown());
		return (EGridBotoes) dialogo("Consumidor Final").findViewById(R.id.gridClientes);
	}

	/** A tap on the grid's button that shows this text (on the screen on top or in the dialog that holds it). */
	private static void botao(String texto)
	{
		EDialog d = dialogo(texto);
		View v = vista(d != null ? d.getWindow().getDecorView() : ecra().getWindow().getDecorView(), texto);
		assertNotNull("no button reads " + texto + ": " + Start.texts(ecra()), v);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	/** The final consumer picked in the client grid: the product grid, on the olive oils of the groceries. */
	private static Activity produtos(Activity top) throws Exception
	{
		clientes(top);
		botao("Consumidor Final");
		top = esperar(top, () -> ecra() instanceof frmFtTouch_SelProd && !EProgressDialog.E_IsShown() && vista(ecra().getWindow().getDecorView(), "Mercearia") != null);
		tocar(top, "Mercearia");
		top = esperar(top, () -> !EProgressDialog.E_IsShown() && vista(ecra().getWindow().getDecorView(), "Azeites") != null);
		tocar(top, "Azeites");
		return esperar(top, () -> !EProgressDialog.E_IsShown() && vista(ecra().getWindow().getDecorView(), "Azeite Virgem Extra 5 L") != null);
	}

	/** Whether the product grid's line panel is idle and shows that quantity and line total. */
	private static boolean linha(Activity top, String quant, String total)
	{
		return top.findViewById(R.id.pgLoading).getVisibility() != View.VISIBLE && top.findViewById(R.id.loProdSel).getVisibility() == View.VISIBLE
				&& texto(top, R.id.tvQuant).equals(quant) && texto(top, R.id.tvValLinha).equals(total);
	}

	/** Back from the product grid to the touch screen, its document reloaded with this many lines. */
	private static Activity voltar(Activity top, int linhas) throws Exception
	{
		top.onBackPressed();
		return esperar(top, () -> ecra() instanceof frmFtTouch_0 && !EProgressDialog.E_IsShown()
				&& texto(ecra(), R.id.frmfttouch0_lblTotais).startsWith("Linhas: " + linhas));
	}

	/** Ok on the alert that shows this text. */
	private static void ok(String mensagem)
	{
		assertTrue("no alert reads " + mensagem + ": " + Start.texts(ecra()), mostra(mensagem));
		vista(dialogo(mensagem).getWindow().getDecorView(), "Ok").performClick();
	}

	/**
	 * A quick sale to the final consumer from the grids (the 5 L olive oil, one more), its totals on
	 * return, closed as an invoice-receipt paid in cash and printed on the Bluetooth printer.
	 */
	@Test
	public void vendaRapidaEncerradaEImpressa() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(false);
		Activity top = touch();
		tocar(top, "Encerrar Documento");
		ok("Não definiu o cliente!");

		top = produtos(top);
		// the olive oil's photo came with the grid and is kept for the next time
		EGridBotoes grelha = (EGridBotoes) top.findViewById(R.id.gridProdutos);
		assertEquals("Azeite Virgem Extra 5 L", grelha.E_getRecord(0).getDescricao());
		assertTrue(grelha.E_getRecord(1).getBitmapKey().contains("_az001_"));
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), grelha.E_getRecord(1).getBitmapKey()).isFile());
		// the user's default quantity (none), then one
		botao("Azeite Virgem Extra 5 L");
		Activity sel = top;
		top = esperar(top, () -> linha(sel, "0.00", "0.00"));
		top.findViewById(R.id.butMais).performClick();
		top = esperar(top, () -> linha(sel, "1.00", "34.45"));
		top = voltar(top, 1);
		assertTrue(texto(top, R.id.frmfttouch0_lblCliente).startsWith("Cliente: 0 - Consumidor Final"));
		// 32,50 plus 6% VAT
		assertTrue(texto(top, R.id.frmfttouch0_lblTotais), texto(top, R.id.frmfttouch0_lblTotais).endsWith("Total: 34.45"));

		tocar(top, "Encerrar Documento");
		top = esperar(top, () -> fechoCarregado() && vista(ecra().getWindow().getDecorView(), "Numerário") != null);
		String numero = texto(top, R.id.frmFaturaCli1_Fecho_txtNumero);
		tocar(top, "Continuar");
		top = esperar(top, () -> ecra() instanceof frmFtTouch_0 && impresso().contains("[[cut]]"));
		assertEquals("Cliente: (nenhum)", texto(top, R.id.frmfttouch0_lblCliente));
		String impresso = impresso();
		assertTrue(impresso, impresso.contains("Fatura-recibo") && impresso.contains("FR " + java.time.LocalDate.now().getYear() + "/" + Integer.parseInt(numero)));
		assertTrue(impresso, impresso.contains("Consumidor Final") && impresso.contains("Azeite Virgem Extra 5 L"));
		assertTrue(impresso, impresso.matches("(?s).*TOTAL GERAL +34\\.45.*") && impresso.matches("(?s).*Numerário +34\\.45.*"));
	}

	/**
	 * The product grid (a family without subfamilies) and its line: +, − (refused below one), the line
	 * editor's checks in one alert, the line changed there, deleted; the client grid shows the final consumer's
	 * open document, which is then discarded.
	 */
	@Test
	public void linhaDaGrelhaEDescarte() throws Exception
	{
		empresaConfigurada();
		Activity top = produtos(touch());
		// a family without subfamilies shows its own products
		tocar(top, "Diversos");
		top = esperar(top, () -> !EProgressDialog.E_IsShown() && vista(ecra().getWindow().getDecorView(), "Artigo diverso") != null
				&& vista(ecra().getWindow().getDecorView(), "Azeites") == null);
		tocar(top, "Mercearia");
		top = esperar(top, () -> !EProgressDialog.E_IsShown() && vista(ecra().getWindow().getDecorView(), "Azeites") != null);
		tocar(top, "Azeites");
		top = esperar(top, () -> !EProgressDialog.E_IsShown() && vista(ecra().getWindow().getDecorView(), "Azeite Virgem Extra Alentejo 750 ml") != null);
		botao("Azeite Virgem Extra Alentejo 750 ml");
		Activity sel = top;
		top = esperar(top, () -> linha(sel, "0.00", "0.00"));
		top.findViewById(R.id.butMais).performClick();
		top = esperar(top, () -> linha(sel, "1.00", "7.31"));
		top.findViewById(R.id.butMenos).performClick();
		top = esperar(top, () -> mostra("A quantidade tem que ser maior do que zero."));
		ok("A quantidade tem que ser maior do que zero.");
		assertTrue(linha(top, "1.00", "7.31"));

		// the line editor: no seller, a negative price and no quantity, all told at once
		top.findViewById(R.id.butEditProduto).performClick();
		top = esperar(top, () -> mostra("Observações da linha")
				&& !((CTabPesqDefaultNew) dialogo("Observações da linha").findViewById(R.id.ctabPesqVendedor))._isVazio());
		EDialog editor = dialogo("Observações da linha");
		CTabPesqDefaultNew vendedor = (CTabPesqDefaultNew) editor.findViewById(R.id.ctabPesqVendedor);
		vendedor._Clear();
		((EValor) editor.findViewById(R.id.evalPreco)).e_setValor(-1.0);
		((EMaisMenos) editor.findViewById(R.id.evalQuantidade)).e_setValor(0.0);
		editor.findViewById(R.id.butOk).performClick();
		ok("A quantidade não pode ser zero.\nTem que selecionar o Vendedor.\nO preço tem que ser maior do que zero.");
		((EValor) editor.findViewById(R.id.evalPreco)).e_setValor(6.5);
		((EMaisMenos) editor.findViewById(R.id.evalQuantidade)).e_setValor(3.0);
		// the seller from his picker
		vendedor._ShowPesquisa();
		top = esperar(top, () -> pesquisa() != null && vista(pesquisa().findViewById(R.id.lvwTabela), "Joana Martins") != null);
		tocarLinha(pesquisa().findViewById(R.id.lvwTabela), "Joana Martins", false);
		top = esperar(top, () -> pesquisa() == null && textos(vendedor).contains("05 - Joana Martins"));
		editor.findViewById(R.id.butOk).performClick();
		// 3 x 6,50 plus 6%
		top = esperar(top, () -> !editor.isShowing() && linha(sel, "3.00", "20.67"));
		assertEquals("6.500", texto(top, R.id.tvPrecoAplic));
		top.findViewById(R.id.butDel).performClick();
		top = esperar(top, () -> sel.findViewById(R.id.pgLoading).getVisibility() != View.VISIBLE && sel.findViewById(R.id.loProdSel).getVisibility() == View.GONE);

		botao("Azeite Virgem Extra 5 L");
		top = esperar(top, () -> linha(sel, "0.00", "0.00"));
		top = voltar(top, 1);
		// the final consumer now has a document open
		assertEquals("cli_cheio_64", clientes(top).E_getRecord(0).getBitmapKey());
		dialogo("Consumidor Final").cancel();
		tocar(top, "Eliminar Documento");
		assertTrue(mostra("Deseja eliminar todos os produto lançados?"));
		tocar(top, "Sim");
		top = esperar(top, () -> !EProgressDialog.E_IsShown() && texto(ecra(), R.id.frmfttouch0_lblTotais).startsWith("Linhas: 0"));
		assertEquals("cli_livre_64", clientes(top).E_getRecord(0).getBitmapKey());
		assertFalse(mostra("Atenção"));
	}
}
