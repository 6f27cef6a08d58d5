package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A long press on the menu's company name lists the server's line observations; the one chosen shows as a Toast. */
public class ObservacoesTest extends AppTest
{
	@Test
	public void escolheObservacao() throws Exception
	{
		empresaConfigurada();
		Activity top = menu("Administrador", "01", "admin");
		top.findViewById(R.id.WMenu_txtEmpresa).performLongClick();
		top = esperar(top, () -> mostra("Oferta de campanha: não cobrar"));

		tocar(top, "Selecionar");
		top = esperar(top, () -> mostra("Não selecionou nenhuma observação!"));
		tocar(top, "Ok");

		// The row's check box is the button the list puts first in the row (id 0).
		View linha = vista(dialogo("Oferta de campanha").getWindow().getDecorView(), "Oferta de campanha");
		while (linha.findViewById(0) == null)
			linha = (View) linha.getParent();
		linha.findViewById(0).performClick();
		tocar(top, "Selecionar");
		top = esperar(top, () -> !mostra("Oferta de campanha"));
		assertEquals("Oferta de campanha: não cobrar", ShadowToast.getTextOfLatestToast());
	}
}
