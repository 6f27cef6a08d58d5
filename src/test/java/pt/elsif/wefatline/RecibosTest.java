package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Receipts and second copies, from WMenu against the stand-in server, printed to the Bluetooth stand-in or to PDF. */
@Config(qualifiers = "w411dp-h891dp")
public class RecibosTest extends AppTest
{
	/**
	 * A receipt for client 1's open invoice with the prompt-payment discount of the documents not yet due;
	 * once closed, the invoice is no longer open, and the receipt (original and duplicate) and its PP document print.
	 */
	@Test
	public void reciboComDescontoPP() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(false);
		Activity top = recibos();
		top = escolher(top, R.id.frmRecibos_ctabTipoMov, "Recibo");
		top = escolher(top, R.id.frmRecibos_ctabCliente, "Restaurante O Lagar");
		frmRecibos recibos = (frmRecibos) top;
		top = esperar(top, () -> vista(recibos.m_lvwDocs, "00000002") != null);
		marcar(recibos.m_lvwDocs, "00000002");
		assertEquals("Total a receber: 349.54   Desconto PP: 0.00", recibos.m_tvTotais.getText().toString());
		top.findViewById(R.id.frmRecibos_butDescontoPP).performClick();
		tocar(top, "Não vencidos");
		// 2% of 349,54
		assertEquals("Total a receber: 342.55   Desconto PP: 6.99", recibos.m_tvTotais.getText().toString());

		top.findViewById(R.id.frmRecibos_butFecharRecibo).performClick();
		top = esperar(top, () -> fecho() && vista(ecra().getWindow().getDecorView(), "DP - ") != null);
		String numero = ((TextView) top.findViewById(R.id.frmRecibos_Fecho_txtNumero)).getText().toString();
		assertEquals(342.55, ((EValor) top.findViewById(R.id.frmRecibos_Fecho_evalTotalDocumento)).e_getValor(), 0.001);
		top.findViewById(R.id.frmRecibos_Fecho_butContinuar).performClick();

		// back on the list, which no longer holds the settled invoice; the receipt prints, then its PP document
		File pasta = RuntimeEnvironment.getApplication().getFilesDir();
		top = esperar(top, () -> ecra() == recibos && vista(recibos.m_lvwDocs, "00000002") == null && EDialog.mDialogs.isEmpty()
				&& impressoes(pasta).length == 2 && impressoes(pasta)[1].contains("[[cut]]"));
		assertEquals("Total a receber: 0.00   Desconto PP: 0.00", recibos.m_tvTotais.getText().toString());
		String recibo = impressoes(pasta)[0], pp = impressoes(pasta)[1];
		String ano = recibo.replaceAll("(?s).*Data: (\\d{4})-.*", "$1");
		assertTrue(recibo, recibo.contains("Original") && recibo.contains("Duplicado") && recibo.contains("NOME :     Restaurante O Lagar, Lda.")
				&& recibo.matches("(?s).*\nRecibo +RE " + ano + "/" + Long.parseLong(numero) + "\n.*")
				&& recibo.matches("(?s).*Desconto PP +6\\.99\n.*") && recibo.matches("(?s).*TOTAL GERAL +342\\.55\n.*")
				&& recibo.contains("Referente a:FT 00000002"));
		assertTrue(pp, pp.contains("Desconto de pronto pagamento") && pp.matches("(?s).*TOTAL GERAL +6\\.99\n.*"));
	}

	/**
	 * The messages on a user's mistakes, in the list, the amount dialogs and the closing; then a receipt of part of
	 * client 2's invoice, spread by Atribuir valor, without discount: the invoice stays open for the rest.
	 */
	@Test
	public void reciboParcialEErrosDoUtilizador() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(false);
		Activity top = recibos();
		top.findViewById(R.id.frmRecibos_butFecharRecibo).performClick();
		top = ok(top, "Não definiu o tipo de movimento!");
		top = escolher(top, R.id.frmRecibos_ctabTipoMov, "Recibo");
		top.findViewById(R.id.frmRecibos_butFecharRecibo).performClick();
		top = ok(top, "Não definiu o cliente!");
		top.findViewById(R.id.frmRecibos_butAtribValor).performClick();
		top = ok(top, "Não definiu o cliente!");
		top = escolher(top, R.id.frmRecibos_ctabCliente, "Mercearia Central");
		frmRecibos recibos = (frmRecibos) top;
		top = esperar(top, () -> vista(recibos.m_lvwDocs, "00000003") != null);
		top.findViewById(R.id.frmRecibos_butFecharRecibo).performClick();
		top = ok(top, "Não atribuiu valores aos documentos!");

		top.findViewById(R.id.frmRecibos_butAtribValor).performClick();
		top = esperar(top, () -> dialogo(R.id.frmRecibos_Atrib_ant_sal_butGravar) != null);
		tocar(top, "Gravar");
		top = ok(top, "O valor tem que ser maior que zero!");
		tocar(top, "Cancelar");

		// the document's amounts: its balance is 147,26
		tocarLinha(recibos.m_lvwDocs, "00000003", false);
		top = esperar(top, () -> dialogo(R.id.frmRecibos_Atrib_butGravar) != null);
		top = atribui(top, "-1", "0", "0", "Não pode atribuir valores negativos!");
		top = atribui(top, "200", "0", "0", "Não pode atribuir valor superior ao saldo do documento!");
		top = atribui(top, "100", "0", "160", "O valor do desconto PP não pode ser superior ao saldo do documento!");
		top = atribui(top, "100", "0", "60", "O valor a atribuir mais o desconto de pronto pagamento não pode ser superior ao saldo do documento!");
		top = atribui(top, "100", "150", "10", "O desconto PP não pode ser superior a 100%!");
		top = atribui(top, "100", "2", "10", null);
		assertEquals("Total a receber: 100.00   Desconto PP: 10.00", recibos.m_tvTotais.getText().toString());

		// a PP discount asks for its movement type
		top.findViewById(R.id.frmRecibos_butFecharRecibo).performClick();
		top = esperar(top, () -> fecho() && vista(ecra().getWindow().getDecorView(), "DP - ") != null);
		limpar(top.findViewById(R.id.frmRecibos_ctabTipoMovDescPP));
		top.findViewById(R.id.frmRecibos_Fecho_butContinuar).performClick();
		top = ok(top, "Tem que preencher o tipo de movimento (Desconto PP)!");
		tocar(top, "Cancelar");
		top = esperar(top, () -> ecra() == recibos);
		assertEquals("Total a receber: 100.00   Desconto PP: 10.00", recibos.m_tvTotais.getText().toString());

		// the amount received, spread over the documents; the discount is dropped
		top.findViewById(R.id.frmRecibos_butAtribValor).performClick();
		top = esperar(top, () -> dialogo(R.id.frmRecibos_Atrib_ant_sal_butGravar) != null);
		((TextView) dialogo(R.id.frmRecibos_Atrib_ant_sal_butGravar).findViewById(R.id.frmRecibos_Atrib_ant_sal_evalTotalRecibo)).setText("50");
		tocar(top, "Gravar");
		assertEquals("Total a receber: 50.00   Desconto PP: 0.00", recibos.m_tvTotais.getText().toString());
		top.findViewById(R.id.frmRecibos_butFecharRecibo).performClick();
		top = esperar(top, () -> fecho());
		assertFalse(top.findViewById(R.id.frmRecibos_Fecho_loTipoMovDescPP).isShown());
		top.findViewById(R.id.frmRecibos_Fecho_butContinuar).performClick();
		File pasta = RuntimeEnvironment.getApplication().getFilesDir();
		top = esperar(top, () -> ecra() == recibos && !EProgressDialog.E_IsShown() && vista(recibos.m_lvwDocs, "97.26") != null
				&& EDialog.mDialogs.isEmpty() && impressoes(pasta).length == 1 && impressoes(pasta)[0].contains("Duplicado"));
		String recibo = impressoes(pasta)[0];
		assertTrue(recibo, recibo.matches("(?s).*TOTAL GERAL +50\\.00\n.*") && !recibo.contains("Desconto PP") && recibo.contains("Referente a:FT 00000003"));
	}

	/**
	 * The user's documents of the day, the filters' checks, a cancelled receipt in red that can't be printed,
	 * and a second copy of a receipt as a PDF and on the Bluetooth printer (the print dialog offers both).
	 */
	@Test
	public void segundaVia() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(true);
		ShadowEnvironment.addExternalDir("emulated");
		Activity top = menu("Administrador", "01", "admin");
		top.findViewById(R.id.frmmenu_but2Via).performClick();
		top = esperar(top, () -> EActivity.isActivityOpened(frmFacturaCli_2Via.class) && !EProgressDialog.E_IsShown()
				&& vista(((frmFacturaCli_2Via) ecra()).m_lvwDocs, "00000003") != null);
		frmFacturaCli_2Via vias = (frmFacturaCli_2Via) top;
		top.findViewById(R.id.frmFacturaCli_2via_butImprimir).performClick();
		top = ok(top, "Não selecionou nenhum registo para imprimir!");

		// no filter at all; a type with no documents, orders left out; then the receipts of any user and date
		top = limpaData(top, R.id.frmFacturaCli_2via_edatDataInicial);
		top = limpaData(top, R.id.frmFacturaCli_2via_edatDataFinal);
		top.findViewById(R.id.frmFacturaCli_2via_butPesquisar).performClick();
		top = ok(top, "Tem que preencher pelo menos um dos filtros!");
		vista(top.findViewById(R.id.frmFacturaCli_2via_eselEncomendas), "Incluir Encomendas").performClick();
		top = esperar(top, () -> mostra("Excluir Encomendas"));
		tocarLinha(dialogo("Excluir Encomendas").getWindow().getDecorView(), "Excluir Encomendas", false);
		top = esperar(top, () -> !mostra("Ver Apenas Encomendas") && vista(ecra().getWindow().getDecorView(), "Excluir Encomendas") != null);
		top = escolher(top, R.id.frmFacturaCli_2via_ctabTipoMov, "Recibo por transferência");
		top.findViewById(R.id.frmFacturaCli_2via_butPesquisar).performClick();
		top = esperar(top, () -> !EProgressDialog.E_IsShown() && vias.m_lvwDocs.e_getRecordCount() == 0);
		top.findViewById(R.id.frmFacturaCli_2via_butImprimir).performClick();
		top = ok(top, "Não tem registos para imprimir!");
		limpar(top.findViewById(R.id.frmFacturaCli_2via_ctabTipoMov));
		top = escolher(top, R.id.frmFacturaCli_2via_ctabTipoMov, "Recibo");
		top.findViewById(R.id.frmFacturaCli_2via_chkVerDocUtil).performClick();
		top.findViewById(R.id.frmFacturaCli_2via_butPesquisar).performClick();
		top = esperar(top, () -> !EProgressDialog.E_IsShown() && vista(vias.m_lvwDocs, "446.12") != null && vista(vias.m_lvwDocs, "Doc. ELIMINADO") != null);

		TextView anulado = (TextView) vista(vias.m_lvwDocs, "Doc. ELIMINADO");
		assertEquals(0xFFFF0000, anulado.getCurrentTextColor());
		tocarLinha(vias.m_lvwDocs, "Doc. ELIMINADO", false);
		top.findViewById(R.id.frmFacturaCli_2via_butImprimir).performClick();
		top = ok(top, "Não pode imprimir documentos anulados!\nImprima este documento no BackOffice do WEuroGest.");
		top.findViewById(R.id.frmFacturaCli_2via_butEliminar).performClick();
		top = ok(top, "Este documento já foi anulado!");
		tocarLinha(vias.m_lvwDocs, "446.12", false);

		// as a PDF: the print dialog opens on the type's layout for second copies
		top.findViewById(R.id.frmFacturaCli_2via_butImprimir).performClick();
		top = esperar(top, () -> mostra("RE80 - Recibo - talão 80 mm") && mostra("EUR - EUR") && !EProgressDialog.E_IsShown());
		tocar(top, "Imprimir");
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		top = esperar(top, () -> !mostra("RE80 - Recibo") && !EProgressDialog.E_IsShown());
		File[] pdfs = downloads.listFiles();
		assertEquals(1, pdfs.length);
		String pdf = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("RE 00000001/") && pdf.contains("Mercearia Central de Beja"));

		// on the Bluetooth printer, as a second copy
		top.findViewById(R.id.frmFacturaCli_2via_butImprimir).performClick();
		top = esperar(top, () -> mostra("RE80 - Recibo - talão 80 mm") && mostra("EUR - EUR") && !EProgressDialog.E_IsShown());
		tocar(top, "ESC/POS");
		top = esperar(top, () -> mostra("Impressão de Documentos"));
		tocar(top, "Continuar");
		File pasta = RuntimeEnvironment.getApplication().getFilesDir();
		top = esperar(top, () -> EDialog.mDialogs.isEmpty() && impressoes(pasta).length == 1);
		String via = impressoes(pasta)[0];
		assertTrue(via, via.contains("Segunda Via") && via.contains("NOME :     Mercearia Central de Beja") && via.contains("Cheque")
				&& via.matches("(?s).*TOTAL GERAL +446\\.12\n.*") && via.contains("Referente a:FT 00000001"));
	}

	//region steps

	/** A login as 01 and the receipts screen. */
	private static Activity recibos() throws Exception
	{
		Activity top = menu("Administrador", "01", "admin");
		top.findViewById(R.id.frmmenu_butRecibos).performClick();
		return esperar(top, () -> EActivity.isActivityOpened(frmRecibos.class) && !EProgressDialog.E_IsShown());
	}

	/**
	 * The receipt's closing screen, loaded: its number, the client's payment method chosen, and the client's country
	 * and the transport's postal codes and countries, which Continuar checks, back from the server.
	 */
	private static boolean fecho()
	{
		if (!(ecra() instanceof frmRecibos_Fecho) || EProgressDialog.E_IsShown())
			return false;
		frmRecibos_Fecho f = (frmRecibos_Fecho) ecra();
		return ((TextView) f.findViewById(R.id.frmRecibos_Fecho_txtNumero)).length() > 0 && f.m_ctabPagaComoSel._getSelecionados().size() > 0
				&& !f.m_ctabPesqPais._isVazio() && !f.m_ctabCarga_CodPostal._isVazio() && !f.m_ctabCarga_Pais._isVazio()
				&& !f.m_ctabDescarga_CodPostal._isVazio() && !f.m_ctabDescarga_Pais._isVazio();
	}

	/** The alert with this message is shown; its button closes it. */
	private static Activity ok(Activity top, String msg) throws Exception
	{
		top = esperar(top, () -> mostra(msg));
		View raiz = dialogo(msg).getWindow().getDecorView();
		View b = vista(raiz, "OK") != null ? vista(raiz, "OK") : vista(raiz, "Ok");
		b.performClick();
		return esperar(top, () -> !mostra(msg));
	}

	/** The amounts typed in the document's dialog, then Gravar: the message it refuses them with, or none. */
	private static Activity atribui(Activity top, String valor, String perc, String desconto, String msg) throws Exception
	{
		EDialog d = dialogo(R.id.frmRecibos_Atrib_butGravar);
		((TextView) d.findViewById(R.id.frmRecibos_Atrib_evalAAtribuir)).setText(valor);
		((TextView) d.findViewById(R.id.frmRecibos_Atrib_evalPercDescPP)).setText(perc);
		((TextView) d.findViewById(R.id.frmRecibos_Atrib_evalValDescPP)).setText(desconto);
		d.findViewById(R.id.frmRecibos_Atrib_butGravar).performClick();
		if (msg == null)
			return esperar(top, () -> dialogo(R.id.frmRecibos_Atrib_butGravar) == null);
		return ok(top, msg);
	}

	/** A tap on a picker's clear button (the one beside its title, which shows a picture). */
	private static void limpar(View picker)
	{
		for (int i = 0; i < ((android.view.ViewGroup) picker).getChildCount(); i++)
			if (((TextView) ((android.view.ViewGroup) picker).getChildAt(i)).length() == 0)
				((android.view.ViewGroup) picker).getChildAt(i).performClick();
	}

	/** A tap on the check box of the list row that shows this text. */
	private static void marcar(View lista, String texto)
	{
		View linha = vista(lista, texto);
		while (linha.findViewById(0) == null)
			linha = (View) linha.getParent();
		linha.findViewById(0).performClick();
	}

	/** A date field emptied through its dialog's Limpar. */
	private static Activity limpaData(Activity top, int id) throws Exception
	{
		top.findViewById(id).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.edata_butLimpar).performClick();
		return esperar(top, () -> ((TextView) ecra().findViewById(id)).getText().toString().equals("Não Definida"));
	}

	/** The print jobs written to the printer stand-in's files, oldest first. */
	private static String[] impressoes(File pasta)
	{
		File[] fs = pasta.listFiles((d, n) -> n.startsWith("impressao_"));
		Arrays.sort(fs, (a, b) -> a.getName().compareTo(b.getName()));
		String[] t = new String[fs.length];
		for (int i = 0; i < fs.length; i++)
			try
			{
				t[i] = new String(Files.readAllBytes(fs[i].toPath()), StandardCharsets.UTF_8);
			}
			catch (java.io.IOException e)
			{
				throw new AssertionError(e);
			}
		return t;
	}

	//endregion
}
