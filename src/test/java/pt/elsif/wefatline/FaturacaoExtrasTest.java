package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.elsif.wefatline.FaturacaoTest.faturacao;
import static pt.elsif.wefatline.FaturacaoTest.lancar;
import static pt.elsif.wefatline.FaturacaoTest.reabreDocumento;
import static pt.elsif.wefatline.FaturacaoTest.linhas;
import static pt.elsif.wefatline.FaturacaoTest.marcar;
import static pt.elsif.wefatline.FaturacaoTest.novoDocumento;
import static pt.elsif.wefatline.FaturacaoTest.ok;
import static pt.elsif.wefatline.FaturacaoTest.produto;
import static pt.elsif.wefatline.FaturacaoTest.top;
import static pt.elsif.wefatline.FaturacaoTest.umaLinha;
import static pt.elsif.wefatline.FaturacaoTest.voltar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * What invoicing adds to an open document (lines imported from earlier documents, discounts on the whole
 * document, bonuses), the earlier documents a return or a closing refers to, and the e-invoice data of an issued
 * invoice, from WMenu as user 01, on a server of their own (the seed's data afresh).
 */
public class FaturacaoExtrasTest extends AppTest
{
	@Before
	public void servidorProprio()
	{
		usaServidorProprio();
	}

	/** A tap on the view of this id in the dialog on show that holds it. */
	private static void tocar(int id)
	{
		dialogo(id).findViewById(id).performClick();
	}

	private static void escrever(int id, String texto)
	{
		((TextView) dialogo(id).findViewById(id)).setText(texto);
	}

	/** Whether the lines screen is on top with nothing loading (it ignores taps until then). */
	private static boolean pronto()
	{
		return ecra() instanceof frmFaturaCli1 && !EProgressDialog.E_IsShown()
				&& ecra().findViewById(R.id.frmFaturaCli1_pgLoading).getVisibility() != View.VISIBLE;
	}

	private static String total()
	{
		return texto(ecra(), R.id.frmFaturaCli1_lblTotalDoc).replace(',', '.');
	}

	/** "Eliminar tudo" on the lines screen, confirmed. */
	private static void eliminarTudo(Activity top) throws Exception
	{
		top = esperar(top, FaturacaoExtrasTest::pronto);
		tocar(top, "Eliminar tudo");
		tocar(top, "Sim");
		esperar(top, () -> pronto() && linhas(top()) == 0);
	}

	/**
	 * The document's discounts (none yet) are shown, one over 100% is refused, then 10% and 5% go to every
	 * line and the totals follow; the dialog then shows them.
	 */
	@Test
	public void descontosNoDocumento() throws Exception
	{
		empresaConfigurada();
		Activity top = faturacao();
		top = reabreDocumento(top);
		top = esperar(top, () -> pronto() && linhas(top()) == 2);
		assertEquals("77.38", total());

		tocar(top, "Descontos");
		top = esperar(top, () -> dialogo(R.id.frmFaturaCli1_Descontos_DescLin_evalDesconto1) != null);
		EDialog d = dialogo(R.id.frmFaturaCli1_Descontos_DescLin_evalDesconto1);
		EValor d1 = (EValor) d.findViewById(R.id.frmFaturaCli1_Descontos_DescLin_evalDesconto1);
		EValor d3 = (EValor) d.findViewById(R.id.frmFaturaCli1_Descontos_DescLin_evalDesconto3);
		assertEquals(0, d1.e_getValor(), 0.0001);
		d1.e_setValor(120);
		tocar(R.id.frmFaturaCli1_Descontos_DescLin_butProcessar);
		ok(top, "O desconto 1 não pode ser negativo ou maior que 100!");
		d1.e_setValor(10);
		d3.e_setValor(5);
		tocar(R.id.frmFaturaCli1_Descontos_DescLin_butProcessar);
		// 41,40 and 31,60 less 14,5% (10% then 5%), plus 6% VAT
		top = esperar(top, () -> dialogo(R.id.frmFaturaCli1_Descontos_DescLin_evalDesconto1) == null && pronto()
				&& total().equals("66.16"));

		tocar(top, "Descontos");
		top = esperar(top, () -> dialogo(R.id.frmFaturaCli1_Descontos_DescLin_evalDesconto1) != null);
		d = dialogo(R.id.frmFaturaCli1_Descontos_DescLin_evalDesconto1);
		assertEquals(10, ((EValor) d.findViewById(R.id.frmFaturaCli1_Descontos_DescLin_evalDesconto1)).e_getValor(), 0.0001);
		assertEquals(5, ((EValor) d.findViewById(R.id.frmFaturaCli1_Descontos_DescLin_evalDesconto3)).e_getValor(), 0.0001);
		tocar(R.id.frmFaturaCli1_Descontos_DescLin_butCancelar);
	}

	/**
	 * An invoice takes lines of earlier documents: the dialog's checks before a search and with nothing
	 * ticked; a guide's line with its quantity lowered (not above the quantity sent) and an invoice's line whole,
	 * each at its own price and discount.
	 */
	@Test
	public void importaLinhas() throws Exception
	{
		empresaConfigurada();
		Activity top = novoDocumento(faturacao(), "Fatura-recibo", "Restaurante O Lagar");
		tocar(top, "Importar");
		top = esperar(top, () -> dialogo(R.id.frmFaturaCli1_ImportDocs_butProcessar) != null);
		tocar(R.id.frmFaturaCli1_ImportDocs_butProcessar);
		ok(top, "Não tem registos para processar!");
		tocar(R.id.frmFaturaCli1_ImportDocs_butAltQuant);
		ok(top, "Não tem registos para alterar!");

		// the products coded AZ00... of the last 30 days' documents: guide GR 1 and invoice FT 2
		escrever(R.id.frmFaturaCli1_ImportDocs_txtCodDescPro, "AZ00");
		tocar(R.id.frmFaturaCli1_ImportDocs_butPesquisar);
		View lista = dialogo(R.id.frmFaturaCli1_ImportDocs_lvwLinhas).findViewById(R.id.frmFaturaCli1_ImportDocs_lvwLinhas);
		top = esperar(top, () -> !EProgressDialog.E_IsShown() && linhas(lista) == 2);
		tocar(R.id.frmFaturaCli1_ImportDocs_butProcessar);
		ok(top, "Não selecionou nenhum produto!");
		marcar(lista, "AZ002");
		tocarLinha(lista, "AZ001", false);
		tocar(R.id.frmFaturaCli1_ImportDocs_butAltQuant);
		top = esperar(top, () -> dialogo(R.id.frmFaturaCli1_ImportDocs_AltQuant_evalQuantidadeTransitar) != null);
		EValor base = (EValor) dialogo(R.id.frmFaturaCli1_ImportDocs_AltQuant_evalQuantidadeBase).findViewById(R.id.frmFaturaCli1_ImportDocs_AltQuant_evalQuantidadeBase);
		EValor transitar = (EValor) base.getRootView().findViewById(R.id.frmFaturaCli1_ImportDocs_AltQuant_evalQuantidadeTransitar);
		assertEquals(12, base.e_getValor(), 0.001);
		transitar.e_setValor(15);
		tocar(R.id.frmFaturaCli1_ImportDocs_AltQuant_butGravar);
		ok(top, "Não pode introduzir quantidades superiores à quantidade base!");
		transitar.e_setValor(10);
		tocar(R.id.frmFaturaCli1_ImportDocs_AltQuant_butGravar);
		tocar(R.id.frmFaturaCli1_ImportDocs_butProcessar);
		top = esperar(top, () -> mostra("Confirma a integração dos produtos selecionados?"));
		tocar(top, "Sim");
		// 10 x 6,90 and 4 x 32,50, both less 5%, plus 6% VAT
		top = esperar(top, () -> dialogo(R.id.frmFaturaCli1_ImportDocs_butProcessar) == null && pronto() && linhas(top()) == 2
				&& total().equals("200.39"));
		assertTrue(vista(top(), "Azeite Virgem Extra 5 L") != null && vista(top(), "10.00") != null);
		eliminarTudo(top);
	}

	/**
	 * Lines imported for a return: a credit note imports only the client's invoiced lines, each keeping the invoice
	 * it returns, which the line shows and which the search of a return's document finds again.
	 */
	@Test
	public void importaDevolucao() throws Exception
	{
		empresaConfigurada();
		Activity top = faturacao();
		top = FaturacaoTest.escolher(top, vista(top.getWindow().getDecorView(), "Tipo de Movimento - Clique para selecionar"),
				"Pesquisa de Tipos de Movimento", "Nota de crédito");
		top = FaturacaoTest.escolher(top, vista(top.findViewById(R.id.frmfaturacli0_ctabCliente), "0 - Consumidor Final"), "Pesquisa de Clientes",
				"Restaurante O Lagar");
		tocar(top, "Lançamentos");
		top = esperar(top, FaturacaoExtrasTest::pronto);
		tocar(top, "Importar");
		top = esperar(top, () -> dialogo(R.id.frmFaturaCli1_ImportDocs_butProcessar) != null);
		assertTrue(dialogo(R.id.frmFaturaCli1_ImportDocs_txtSAFT_Reason).findViewById(R.id.frmFaturaCli1_ImportDocs_txtSAFT_Reason).isShown());
		tocar(R.id.frmFaturaCli1_ImportDocs_butPesquisar);
		View lista = dialogo(R.id.frmFaturaCli1_ImportDocs_lvwLinhas).findViewById(R.id.frmFaturaCli1_ImportDocs_lvwLinhas);
		// invoice FT 2's four lines; the guide, which settled nothing, is no invoice to return
		top = esperar(top, () -> !EProgressDialog.E_IsShown() && linhas(lista) == 4);
		assertTrue(vista(lista, "GR") == null);
		marcar(lista, "QU001");
		escrever(R.id.frmFaturaCli1_ImportDocs_txtSAFT_Reason, "Produto danificado");
		tocar(R.id.frmFaturaCli1_ImportDocs_butProcessar);
		top = esperar(top, () -> mostra("Confirma a integração dos produtos selecionados?"));
		tocar(top, "Sim");
		// 2,5 x 24,90 less 5%, plus 6% VAT
		top = esperar(top, () -> dialogo(R.id.frmFaturaCli1_ImportDocs_butProcessar) == null && pronto() && linhas(top()) == 1
				&& total().equals("62.69"));

		tocar(top, "Alterar");
		top = esperar(top, () -> ecra() instanceof frmFaturaCli1_Ins && "QU001".equals(texto(ecra(), R.id.frmFaturaCli1_Ins_txtProduto))
				&& !EProgressDialog.E_IsShown());
		String ano = String.valueOf(java.time.LocalDate.now().minusDays(25).getYear());
		assertEquals("FT|00000002|" + ano, texto(top, R.id.frmFaturaCli1_Ins_txtTipoDevolucao) + "|" + texto(top, R.id.frmFaturaCli1_Ins_txtNumeroDevolucao)
				+ "|" + texto(top, R.id.frmFaturaCli1_Ins_txtAnoDevolucao));
		for (int id : new int[] {R.id.frmFaturaCli1_Ins_txtTipoDevolucao, R.id.frmFaturaCli1_Ins_txtNumeroDevolucao, R.id.frmFaturaCli1_Ins_txtAnoDevolucao})
			((TextView) top.findViewById(id)).setText("");
		// the client's sales of the product in the last 60 days
		top.findViewById(R.id.frmFaturaCli1_Ins_butPesqDevolucao).performClick();
		top = esperar(top, () -> dialogo(R.id.frmfaturacli1_doc_ref_dev_lvwLista) != null && !EProgressDialog.E_IsShown()
				&& linhas(dialogo(R.id.frmfaturacli1_doc_ref_dev_lvwLista).findViewById(R.id.frmfaturacli1_doc_ref_dev_lvwLista)) == 1);
		tocar(R.id.frmfaturacli1_doc_ref_dev_butSelecionar);
		assertEquals("FT|00000002|" + ano, texto(top, R.id.frmFaturaCli1_Ins_txtTipoDevolucao) + "|" + texto(top, R.id.frmFaturaCli1_Ins_txtNumeroDevolucao)
				+ "|" + texto(top, R.id.frmFaturaCli1_Ins_txtAnoDevolucao));
		top = voltar(top, 1);
		eliminarTudo(top);
	}

	/**
	 * Bonuses earned by the quantities bought (one olive oil for every 12, two waters for every 6 wines); none
	 * ticked is refused; applied, they are lines free of charge; a second run is refused.
	 */
	@Test
	public void aplicaBonus() throws Exception
	{
		empresaConfigurada();
		Activity top = escolher(faturacao(), R.id.frmfaturacli0_ctabTipoMov, "Fatura simplificada");
		tocar(top, "Lançamentos");
		top = esperar(top, FaturacaoExtrasTest::pronto);
		tocar(top, "Adicionar");
		top = esperar(top, () -> ecra() instanceof frmFaturaCli1_Ins);
		top = lancar(produto(top, "AZ001", 12));
		top = lancar(produto(top, "VI001", 6));
		top = voltar(top, 2);
		// 12 x 6,90 + 6% and 6 x 4,20 + 13%
		assertEquals("116.25", total());

		tocar(top, "Bónus");
		top = esperar(top, () -> dialogo(R.id.frmfaturacli1_bonus_lvwLista) != null
				&& linhas(dialogo(R.id.frmfaturacli1_bonus_lvwLista).findViewById(R.id.frmfaturacli1_bonus_lvwLista)) == 2);
		View lista = dialogo(R.id.frmfaturacli1_bonus_lvwLista).findViewById(R.id.frmfaturacli1_bonus_lvwLista);
		assertTrue(vista(lista, "Água Mineral Natural 1,5 L") != null && vista(lista, "VI001") != null);
		marcar(lista, "Azeite Virgem Extra");
		marcar(lista, "Água Mineral");
		tocar(R.id.frmfaturacli1_bonus_butProcessar);
		ok(top, "Não assinalou nenhum bónus!");
		marcar(lista, "Azeite Virgem Extra");
		marcar(lista, "Água Mineral");
		tocar(R.id.frmfaturacli1_bonus_butProcessar);
		top = esperar(top, () -> mostra("Confirma a integração dos bónus selecionados?"));
		tocar(top, "Sim");
		top = esperar(top, () -> dialogo(R.id.frmfaturacli1_bonus_lvwLista) == null && pronto() && linhas(top()) == 4);
		assertEquals("116.25", total());
		assertTrue(vista(top(), "Água Mineral Natural 1,5 L") != null);

		// the button (the bonus lines' observations also read "Bónus")
		top.findViewById(R.id.frmFaturaCli1_butBonus).performClick();
		ok(top, "Já existem bónus aplicados neste documento!\nDeve primeiro eliminar os bónus existentes e reprocessar novamente.");
		eliminarTudo(top);
	}

	/**
	 * A line of fuel sold by amount: the diesel's line takes what the client pays, and Calcular gives the litres it buys at
	 * his price and discount; the line is saved, and the invoice-receipt closed with its payment prints it.
	 */
	@Test
	public void combustivelPorValor() throws Exception
	{
		empresaConfigurada();
		impressoraBluetooth(false);
		Activity top = novoDocumento(faturacao(), "Fatura-recibo", "Restaurante O Lagar");
		tocar(top, "Adicionar");
		top = esperar(top, () -> ecra() instanceof frmFaturaCli1_Ins);
		top = produto(top, "GA001", 0);
		View calcular = top.findViewById(R.id.frmFaturaCli1_Ins_butCalculaCombustiveis);
		assertTrue(calcular.isShown() && calcular.getHeight() > 0);
		((EValor) top.findViewById(R.id.frmFaturaCli1_Ins_evalValorTotalCombustiveis)).e_setValor(40);
		calcular.performClick();
		// 40,00 at 1,300 the litre less 5%, plus 23% VAT
		EMaisMenos quantidade = (EMaisMenos) top.findViewById(R.id.frmFaturaCli1_Ins_evalQuantidade);
		top = esperar(top, () -> quantidade.e_getValor() == 26.33);
		top = voltar(lancar(top), 1);
		assertTrue(vista(top(), "Gasóleo rodoviário") != null && vista(top(), "26.33") != null);
		assertEquals("40.00", total());

		tocar(top, "Encerrar");
		top = esperar(top, () -> mostra("Indicar referências a documentos de transporte/outros?"));
		tocar(top, "Não");
		top = esperar(top, () -> fechoCarregado() && vista(top(), "Transferência bancária") != null);
		tocar(top, "Continuar");
		top = esperar(top, () -> ecra() instanceof frmFaturaCli0 && impresso().contains("[[cut]]"));
		// the printer's text has no accents
		assertTrue(impresso(), impresso().matches("(?s).*Gasoleo rodoviario\n +26\\.33 X +1\\.30 +34\\.23.*TOTAL GERAL +40\\.00.*"));
	}

	/**
	 * Closing a sale for a client with a transport guide not invoiced yet asks for the guide it refers to:
	 * no type is refused; the guide is found among the client's guides and its reference given to the lines.
	 */
	@Test
	public void referenciaGuias() throws Exception
	{
		empresaConfigurada();
		Activity top = novoDocumento(faturacao(), "Fatura", "Restaurante O Lagar");
		top = umaLinha(top, "AR001", 2);
		tocar(top, "Encerrar");
		top = esperar(top, () -> mostra("Indicar referências a documentos de transporte/outros?"));
		tocar(top, "Sim");
		top = esperar(top, () -> dialogo(R.id.butAplicar) != null && linhas(dialogo(R.id.butAplicar).findViewById(R.id.lvwProdutos)) == 1);
		tocar(R.id.butAplicar);
		ok(top, "Não pode continuar sem indicar o tipo!");

		escrever(R.id.txtTipo, "GR");
		dialogo(R.id.butAplicar).findViewById(R.id.butPesquisarDocs).performClick();
		top = esperar(top, () -> dialogo(R.id.butSelecionar) != null && vista(dialogo(R.id.butSelecionar).findViewById(R.id.lvwDocumentos),
				"Restaurante O Lagar, Lda.") != null);
		tocar(R.id.butSelecionar);
		String ano = String.valueOf(java.time.LocalDate.now().minusDays(12).getYear());
		EDialog guias = dialogo(R.id.butAplicar);
		assertEquals("00000001|" + ano, ((TextView) guias.findViewById(R.id.txtNumero)).getText() + "|" + ((TextView) guias.findViewById(R.id.txtAno)).getText());
		tocar(R.id.butAplicar);
		top = esperar(top, () -> vista(guias.findViewById(R.id.lvwProdutos), "GR " + ano + "/1") != null);
		tocar(R.id.butGravar);
		top = esperar(top, () -> ecra() instanceof frmFaturaCli1_Fecho && !EProgressDialog.E_IsShown());
		RetDiversos r = new ServiceConnect(top, top, StandIn.url()).Get_Server_Data_XML("L", "Select GuiaRef from MovProduto Where Fechado = 'N' "
				+ "and Utilizador = '01' and Tipo = 'FT' and Terceiro = '1'");
		assertTrue(r.retMsg, r.retMsg.contains("<GuiaRef>GR " + ano + "/1</GuiaRef>"));

		tocar(top, "Cancelar");
		top = esperar(top, FaturacaoExtrasTest::pronto);
		eliminarTudo(top);
	}

	/**
	 * An invoice to a client with e-invoices is closed, then its e-invoice data asked for: no process, a
	 * process that wants the order's reference, a bad e-mail are refused; saved, the process keeps the reference
	 * and the invoice goes under it, then to printing.
	 */
	@Test
	public void dadosEInvoice() throws Exception
	{
		empresaConfigurada();
		Activity top = novoDocumento(faturacao(), "Fatura", "Mercearia Central de Beja");
		top = umaLinha(top, "QU001", 1);
		String numero = FaturacaoTest.encerrar(top);
		top = esperar(top, () -> ecra() instanceof frmEInvoice && !EProgressDialog.E_IsShown());
		frmEInvoice e = (frmEInvoice) ecra();
		tocar(e, "Gravar");
		ok(e, "Não definiu o processo!");

		((android.view.ViewGroup) e.findViewById(R.id.eselNumeroProcesso)).getChildAt(0).performClick();
		top = esperar(top, () -> mostra("MCB-01 - Fornecimentos de mercearia"));
		tocarLinha(dialogo("MCB-01 - Fornecimentos de mercearia").getWindow().getDecorView(), "MCB-01", false);
		top = esperar(top, () -> texto(e, R.id.txtDescricao).equals("Fornecimentos de mercearia"));
		assertEquals("Pagamento a 30 dias", texto(e, R.id.txtTermosPagamento));
		assertTrue(((android.widget.RadioButton) e.findViewById(R.id.optTipoPaga_IBAN)).isChecked());
		assertTrue(vista(e.findViewById(R.id.lvwDocumentos), "Acordo de fornecimento.pdf") != null);
		// a file attached from the device's documents (an empty one is refused)
		anexar(e, "content://documentos/vazio.pdf", new byte[0]);
		assertEquals("Este ficheiro está vazio", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		anexar(e, "content://documentos/Guia%20de%20entrega.pdf", "%PDF-1.4".getBytes());
		assertTrue(vista(e.findViewById(R.id.lvwDocumentos), "Guia de entrega.pdf") != null);
		tocar(e, "Gravar");
		ok(e, "Tem que preencher a referência da encomenda!");
		((TextView) e.findViewById(R.id.txtRef_Encomenda)).setText("ENC-2291");
		((TextView) e.findViewById(R.id.txtEmail)).setText("faturas@mcbeja");
		tocar(e, "Gravar");
		ok(e, "O email não é válido!");
		((TextView) e.findViewById(R.id.txtEmail)).setText("faturas@mcbeja.pt");
		tocar(e, "Gravar");
		// back at the start screen, the invoice goes to printing
		top = esperar(top, () -> ecra() instanceof frmFaturaCli0 && !EProgressDialog.E_IsShown() && mostra("FT80 - Fatura - talão 80 mm"));
		RetDiversos r = new ServiceConnect(top, top, StandIn.url()).Get_Server_Data_XML("E", "Select p.Ref_Encomenda, d.Numero from eInvoice_Processos p "
				+ "Inner Join eInvoice_Documentos d on d.NumProcesso = p.NumProcesso Where d.Tipo = 'FT'");
		assertTrue(r.retMsg, r.retMsg.contains("<Ref_Encomenda>ENC-2291</Ref_Encomenda><Numero>" + numero + "</Numero>"));
		r = new ServiceConnect(top, top, StandIn.url()).Get_Server_Data_XML("D", "Select NomeFicheiro from eInvoice_Docs Where NumProcesso = 'MCB-01'");
		assertTrue(r.retMsg, r.retMsg.contains("Acordo de fornecimento.pdf") && r.retMsg.contains("Guia de entrega.pdf"));
	}

	/** Picks a file in the document picker that the add button opens: the file at uri, holding these bytes. */
	private static void anexar(frmEInvoice e, String uri, byte[] conteudo) throws Exception
	{
		Uri u = Uri.parse(uri);
		shadowOf(e.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(conteudo));
		e.findViewById(R.id.cmdDocs_ADD).performClick();
		shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(u));
		esperar(e, () -> true);
	}
}
