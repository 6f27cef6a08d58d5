package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The client list and a client's record, run from WMenu as a user runs them, against the stand-in server. */
@Config(qualifiers = "w411dp-h891dp")
public class ClientesTest extends AppTest
{
	/** Logged in as 01, on the client list once it is loaded. */
	private static Activity clientes() throws Exception
	{
		empresaConfigurada();
		Activity top = menu("Administrador", "01", "admin");
		top.findViewById(R.id.frmmenu_butClientes).performClick();
		return esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmClientes
				&& vista(MainMod.Last_OpenedActivity.findViewById(R.id.lvwTabela), "Consumidor Final") != null);
	}

	/** The client record screen, new or of the selected client, once loaded. */
	private static Activity ficha(Activity top, String botao) throws Exception
	{
		tocar(top, botao);
		return esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmClientesIns
				&& MainMod.Last_OpenedActivity.findViewById(R.id.pgLoading).getVisibility() == View.GONE
				&& MainMod.Last_OpenedActivity.findViewById(R.id.txtDescricao).isEnabled());
	}

	private static void escreve(Activity top, int id, String texto)
	{
		((TextView) top.findViewById(id)).setText(texto);
	}

	/** A client's columns on the server, joined by '|'. */
	private static String servidor(Activity top, String codigo, String colunas) throws Exception
	{
		RetDiversos r = new ServiceConnect(top, top, StandIn.url()).Get_Server_Data_XML("C", "Select " + colunas + " from Clientes Where Codigo = '" + codigo + "'");
		assertTrue(r.strResult, r.boolResult);
		return r.retMsg;
	}

	/** Gravar, then the alert that reads msg, closed with its button. */
	private static Activity recusa(Activity top, String msg, String ok) throws Exception
	{
		tocar(top, "Gravar");
		top = esperar(top, () -> mostra(msg));
		tocar(top, ok);
		return top;
	}

	/** The texts of the client list. */
	private static String lista(Activity top)
	{
		return textos(top.findViewById(R.id.lvwTabela));
	}

	/** Whether the client list is on top and done loading. */
	private static boolean carregada()
	{
		return MainMod.Last_OpenedActivity instanceof frmClientes
				&& MainMod.Last_OpenedActivity.findViewById(R.id.pgLoading).getVisibility() != View.VISIBLE;
	}

	/** Whether the record's country, group, family, subfamily and seller pickers hold a value. */
	private static boolean escolhidos(Activity ecra)
	{
		for (int id : new int[] {R.id.ctabPesqPais, R.id.ctabPesqGrupo, R.id.ctabPesqFamilia, R.id.ctabPesqSubFamilia, R.id.ctabPesqVendedor})
			if (((CTabPesqDefaultNew) ecra.findViewById(id))._isVazio())
				return false;
		return true;
	}

	/** The list holds the clients; the search dialog's fields and flags narrow it; Atualizar brings all back. */
	@Test
	public void listaEPesquisa() throws Exception
	{
		Activity top = clientes();
		assertTrue(lista(top), lista(top).contains("|1|Restaurante O Lagar, Lda.|508412617|266 700 120|||olagar@mail.pt|0|"));
		assertTrue(lista(top).contains("|MOD1|Modelo de cliente de restauração|"));

		tocar(top, "Pesquisar");
		EDialog dlg = dialogo("Apenas clientes template");
		((TextView) dlg.findViewById(R.id.txtDescricao)).setText("lagar");
		tocar(top, "Pesquisar");
		top = esperar(top, () -> carregada() && !lista(MainMod.Last_OpenedActivity).contains("Consumidor Final"));
		assertTrue(lista(top), lista(top).contains("Restaurante O Lagar") && !lista(top).contains("Mercearia"));

		tocar(top, "Pesquisar");
		dlg = dialogo("Apenas clientes template");
		((TextView) dlg.findViewById(R.id.txtDescricao)).setText("");
		tocar(top, "Apenas clientes template");
		tocar(top, "Pesquisar");
		top = esperar(top, () -> carregada() && !lista(MainMod.Last_OpenedActivity).contains("Restaurante O Lagar"));
		assertTrue(lista(top), lista(top).contains("|MOD1|"));

		tocar(top, "Atualizar");
		top = esperar(top, () -> carregada() && lista(MainMod.Last_OpenedActivity).contains("Restaurante O Lagar"));
		assertTrue(lista(top).contains("Consumidor Final") && lista(top).contains("|MOD1|"));
	}

	/**
	 * A new client made from a template client, with the fields the template leaves to fill, is created
	 * on the server; the record clears for the next one, and back on the list the new client is there, selected.
	 */
	@Test
	public void novoCliente() throws Exception
	{
		Activity top = ficha(clientes(), "Novo");
		assertEquals("6", ((TextView) top.findViewById(R.id.txtCodigo)).getText().toString());
		top = escolher(top, R.id.cTabPesqClientesTemplate, "MOD1");
		Activity ecra = top;
		top = esperar(top, () -> textos(ecra.findViewById(R.id.ctabPesqSubFamilia)).contains("RES - Restaurantes")
				&& ecra.findViewById(R.id.pgLoading).getVisibility() == View.GONE);
		assertEquals("6", ((TextView) top.findViewById(R.id.txtCodigo)).getText().toString());
		assertFalse(((android.widget.CheckBox) top.findViewById(R.id.chkTemplate)).isChecked());
		escreve(top, R.id.txtDescricao, "Tasca do Rossio, Lda.");
		escreve(top, R.id.txtContribuinte, "516241389");
		escreve(top, R.id.txtRua, "Rua dos Cavalos");
		escreve(top, R.id.txtPolicia, "7");
		escreve(top, R.id.txtMorada, "Rua dos Cavalos, 7");
		escreve(top, R.id.txtLocal, "Serpa");
		escreve(top, R.id.txtDistrito, "Beja");
		top = escolher(top, R.id.ctabPesqCodPost, "7830-301");
		tocar(top, "Gravar");
		top = esperar(top, () -> ((TextView) ecra.findViewById(R.id.txtCodigo)).getText().toString().equals("7")
				&& ((TextView) ecra.findViewById(R.id.txtDescricao)).isEnabled());
		assertEquals("", ((TextView) top.findViewById(R.id.txtDescricao)).getText().toString());
		assertEquals("<NewDataSet><C><Descricao>Tasca do Rossio, Lda.</Descricao><Contribuinte>516241389</Contribuinte><CodPost>7830-301</CodPost>"
				+ "<Pais>PT</Pais><Situacao>0</Situacao><Grupo>HOR</Grupo><SubFamilia>RES</SubFamilia><PagaComo>TR</PagaComo><PrecoStock>2</PrecoStock>"
				+ "<LimiteCredito>1000.0000</LimiteCredito><Template>0</Template><Rua>Rua dos Cavalos</Rua><Policia>7</Policia><Distrito>Beja</Distrito>"
				+ "<CriadoPeloUtilizador>01</CriadoPeloUtilizador><DataCriacao>" + Funcoes.string_getCurrentDateAMD() + "</DataCriacao></C></NewDataSet>",
				servidor(top, "6", "Descricao, Contribuinte, CodPost, Pais, Situacao, Grupo, SubFamilia, PagaComo, PrecoStock, LimiteCredito, Template, "
				+ "Rua, Policia, Distrito, CriadoPeloUtilizador, DataCriacao"));

		top.onBackPressed();
		top = esperar(top, () -> carregada() && lista(MainMod.Last_OpenedActivity).contains("Tasca do Rossio"));
		assertEquals("6", ((ListViewManager) top.findViewById(R.id.lvwTabela)).e_getStringColumnValue("Codigo"));
	}

	/**
	 * A client with movements is changed: its code, taxpayer number and country are locked; an address
	 * left incomplete is saved as it is when the user says so; the list comes back with the client selected.
	 */
	@Test
	public void alterarCliente() throws Exception
	{
		Activity top = clientes();
		tocarLinha(top.findViewById(R.id.lvwTabela), "Manuel Joaquim Fernandes", false);
		top = ficha(top, "Alterar");
		assertEquals("Manuel Joaquim Fernandes", ((TextView) top.findViewById(R.id.txtDescricao)).getText().toString());
		assertFalse(top.findViewById(R.id.txtCodigo).isEnabled());
		assertFalse(top.findViewById(R.id.txtContribuinte).isEnabled());
		assertFalse(top.findViewById(R.id.ctabPesqPais).isEnabled());
		Activity ecra = top;
		// the pickers that Gravar checks load the client's values from the server, each on its own
		esperar(top, () -> textos(ecra.findViewById(R.id.ctabPesqCodPost)).contains("7830-301 - SERPA")
				&& textos(ecra.findViewById(R.id.ctabPesqSituacao)).contains("0 - Activo") && escolhidos(ecra));

		escreve(top, R.id.txtTelefone, "962 114 999");
		tocar(top, "Gravar");
		top = esperar(top, () -> mostra("Não preencheu todos os da identificação da morada."));
		tocar(top, "Continuar sem preencher");
		top = esperar(top, () -> carregada() && lista(MainMod.Last_OpenedActivity).contains("962 114 999"));
		assertEquals("3", ((ListViewManager) top.findViewById(R.id.lvwTabela)).e_getStringColumnValue("Codigo"));
		assertEquals("<NewDataSet><C><Descricao>Manuel Joaquim Fernandes</Descricao><Telefone>962 114 999</Telefone><Morada>Monte da Várzea</Morada>"
				+ "<Rua></Rua><CodPost>7830-301</CodPost><Contribuinte>218745303</Contribuinte><DataCriacao>2023-01-20</DataCriacao></C></NewDataSet>",
				servidor(top, "3", "Descricao, Telefone, Morada, Rua, CodPost, Contribuinte, DataCriacao"));
	}

	/**
	 * What the record refuses, in the order it checks: code, name, postal code (created from its picker,
	 * which wants a code and a name), taxpayer number, country, e-mail for invoices by e-mail, situation; an
	 * incomplete address asks first, and may be filled with 'Desconhecido'; then the server refuses a code in
	 * use and an invalid taxpayer number, and nothing is saved.
	 */
	@Test
	public void errosNaFicha() throws Exception
	{
		Activity top = ficha(clientes(), "Novo");
		escreve(top, R.id.txtCodigo, "");
		top = recusa(top, "Tem que indicar o código do cliente!", "Ok");
		escreve(top, R.id.txtCodigo, "1");
		top = recusa(top, "Tem que indicar a descrição do cliente!", "Ok");
		escreve(top, R.id.txtDescricao, "Talho Central de Pias");
		top = recusa(top, "Tem que indicar o código postal!", "Ok");

		((CTabPesq_Base) top.findViewById(R.id.ctabPesqCodPost))._ShowPesquisa();
		top = esperar(top, () -> pesquisa() != null);
		CTabPesq_BaseDlg dlg = pesquisa();
		dlg.findViewById(R.id.butAdicionar).performClick();
		dlg.findViewById(R.id.butGravar).performClick();
		top = esperar(top, () -> mostra("Não preencheu o código!"));
		tocar(top, "OK");
		((TextView) dlg.findViewById(R.id.txtAddCodigo)).setText("7830-150");
		dlg.findViewById(R.id.butGravar).performClick();
		top = esperar(top, () -> mostra("Não preencheu a descrição!"));
		tocar(top, "OK");
		((TextView) dlg.findViewById(R.id.txtAddDescricao)).setText("PIAS");
		((TextView) dlg.findViewById(R.id.txtAddRua)).setText("Rua de Moura");
		((TextView) dlg.findViewById(R.id.txtAddDistrito)).setText("Beja");
		dlg.findViewById(R.id.butGravar).performClick();
		Activity ecra = top;
		top = esperar(top, () -> pesquisa() == null && textos(ecra.findViewById(R.id.ctabPesqCodPost)).contains("7830-150 - PIAS"));

		top = recusa(top, "Tem que indicar o nº. de contribuinte!", "Ok");
		escreve(top, R.id.txtContribuinte, "123456780");
		top = recusa(top, "Tem que indicar o país!", "Ok");
		top = escolher(top, R.id.ctabPesqPais, "Portugal");
		tocar(top, "Recebe fatura por e-mail");
		top = recusa(top, "Não definiu o e-mail!", "Ok");
		tocar(top, "Recebe fatura por e-mail");
		top = recusa(top, "Tem que indicar a situação!", "Ok");
		top = escolher(top, R.id.ctabPesqSituacao, "Activo");
		top = escolher(top, R.id.ctabPesqGrupo, "Retalho");
		top = escolher(top, R.id.ctabPesqFamilia, "Distrito de Beja");
		top = escolher(top, R.id.ctabPesqSubFamilia, "Mercearias");
		top = escolher(top, R.id.ctabPesqVendedor, "Vendas - Sede");
		escreve(top, R.id.txtMorada, "Rua de Moura, 12");

		top = recusa(top, "Não preencheu todos os da identificação da morada.", "Voltar e preencher");
		assertTrue(((TextView) top.findViewById(R.id.txtRua)).getText().length() == 0);
		tocar(top, "Gravar");
		top = esperar(top, () -> mostra("Continuar preenchendo com 'Desconhecido'"));
		tocar(top, "Continuar preenchendo com 'Desconhecido'");
		assertEquals("Desconhecido", ((TextView) top.findViewById(R.id.txtRua)).getText().toString());
		assertEquals("Rua de Moura, 12", ((TextView) top.findViewById(R.id.txtMorada)).getText().toString());
		top = esperar(top, () -> mostra("Já existe um cliente com o código 1 (Restaurante O Lagar, Lda.)."));
		tocar(top, "Continuar");
		top = esperar(top, () -> mostra("O número de contribuinte 123456780 não é válido."));
		tocar(top, "Continuar");
		top = esperar(top, () -> !mostra("Continuar") && MainMod.Last_OpenedActivity.findViewById(R.id.pgLoading).getVisibility() == View.GONE);
		assertEquals("Talho Central de Pias", ((TextView) top.findViewById(R.id.txtDescricao)).getText().toString());
		assertTrue(servidor(top, "1", "Descricao").contains("Restaurante O Lagar, Lda."));
		RetDiversos postal = new ServiceConnect(top, top, StandIn.url()).Get_Server_Data_XML("P", "Select Descricao, Rua, Distrito from TabPostal Where Codigo = '7830-150'");
		assertEquals("<NewDataSet><P><Descricao>PIAS</Descricao><Rua>Rua de Moura</Rua><Distrito>Beja</Distrito></P></NewDataSet>", postal.retMsg);
	}
}
