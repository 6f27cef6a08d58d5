package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;

import pt.elsif.wefatline.host.Start;

/** Issue 7's joins: values set in one place reach the code that reads them. */
public class LigacoesTest extends AppTest
{
	/** The report chooser starts the client statement with the user logged in. */
	@Test
	public void extratoRecebeUtilizador() throws Exception
	{
		empresaConfigurada();
		Activity top = menu("Administrador", "01", "admin");
		top.findViewById(R.id.frmmenu_butListDiv).performClick();
		top = esperar(top, () -> mostra("Indique a listagem pretendida:"));
		tocarLinha(dialogo("Indique a listagem pretendida:").getWindow().getDecorView(), "Extrato de Conta", false);
		tocar(top, "Selecionar");
		top = esperar(top, () -> EActivity.isActivityCreated(frmImpExtratoCliente.class));
		assertEquals("01", ((frmImpExtratoCliente) top).m_utilizador);
	}

	/** The user's ConfigWeFatLine rows, loaded at login, limit user 05's client list to her own clients. */
	@Test
	public void filtroPorUtilizador() throws Exception
	{
		empresaConfigurada();
		Activity top = menu("Joana Martins", "05", "vendas5");
		top.findViewById(R.id.frmmenu_butClientes).performClick();
		top = esperar(top, () -> EActivity.isActivityCreated(frmClientes.class)
				&& vista(EActivity.mCreatedActivities.get(EActivity.mCreatedActivities.size() - 1).getWindow().getDecorView(), "Restaurante O Lagar") != null);
		String ecra = Start.texts(top).toString();
		assertFalse(ecra, ecra.contains("Manuel Joaquim Fernandes"));
		assertFalse(ecra, ecra.contains("Consumidor Final"));
	}
}
