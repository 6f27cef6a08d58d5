package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The product query, run from WMenu as a user runs it, against the stand-in server, on a phone's screen. */
@Config(qualifiers = "w411dp-h891dp")
public class ProdutosTest extends AppTest
{
	/** Logged in as 01, on the product query screen. */
	private static Activity consulta() throws Exception
	{
		empresaConfigurada();
		Activity top = menu("Administrador", "01", "admin");
		top.findViewById(R.id.frmmenu_butConsultasProdutos).performClick();
		return esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmConsultaProdutos);
	}

	/** Searches with this description; waits until the list or a message shows. */
	private static Activity pesquisar(Activity top, String descricao, String espera) throws Exception
	{
		((android.widget.TextView) top.findViewById(R.id.frmconsultaprodutos_txtDescricao)).setText(descricao);
		top.findViewById(R.id.frmconsultaprodutos_butPesquisar).performClick();
		Activity ecra = top;
		return esperar(top, () -> mostra(espera) || vista(ecra.findViewById(R.id.frmconsultaprodutos_lvwProdutos), espera) != null);
	}

	/** The product's detail screen, once its lists are loaded. */
	private static Activity dados(Activity top, String produto) throws Exception
	{
		return esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmConsultaProdutos_DadosProd
				&& vista(MainMod.Last_OpenedActivity.findViewById(R.id.frmconsultaprodutos_dadosprod_lvwExisteArm), "Armazém") != null
				&& vista(MainMod.Last_OpenedActivity.getWindow().getDecorView(), produto + " - ") != null);
	}

	/** The texts of one list of the screen. */
	private static String lista(Activity top, int id)
	{
		List<String> t = new java.util.ArrayList<>();
		recolhe(top.findViewById(id), t);
		return String.join("|", t);
	}

	private static void recolhe(View v, List<String> out)
	{
		if (!v.isShown())
			return;
		if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0)
			out.add(((android.widget.TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				recolhe(((android.view.ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * A description search lists the products that match; a tapped row opens the product's data: unit, VAT,
	 * observations, the price lists with and without VAT, the stock per warehouse, and its photo.
	 */
	@Test
	public void pesquisaDadosEFoto() throws Exception
	{
		Activity top = pesquisar(consulta(), "azeite", "AZ002");
		String produtos = lista(top, R.id.frmconsultaprodutos_lvwProdutos);
		assertTrue(produtos, produtos.contains("CO001|Atum em Azeite 120 g") && produtos.contains("AZ001|Azeite Virgem Extra Alentejo 750 ml"));
		assertFalse(produtos, produtos.contains("AR001"));

		tocarLinha(top.findViewById(R.id.frmconsultaprodutos_lvwProdutos), "AZ001", false);
		top = dados(top, "AZ001");
		View ecra = top.getWindow().getDecorView();
		assertNotNull(vista(ecra, "(UN) Unidade"));
		assertNotNull(vista(ecra, "Taxa IVA: (RED) 6.0 % (Exc.)"));
		assertNotNull(vista(ecra, "Azeite do Alentejo, acidez inferior a 0,5%"));
		String precos = lista(top, R.id.frmconsultaprodutos_dadosprod_lvwPrecos);
		assertTrue(precos, precos.contains("Preço Venda 1|6.900|7.314|7.314") && precos.contains("Preço Venda 3|8.490|8.999|8.999"));
		assertFalse(precos, precos.contains("Preço Venda 4"));
		assertEquals("Armazém|Existência|01|240.00|02|96.00", lista(top, R.id.frmconsultaprodutos_dadosprod_lvwExisteArm));

		top.findViewById(R.id.frmconsultaprodutos_dadosprod_butImagem).performClick();
		top = esperar(top, () -> mostra("(AZ001) Azeite Virgem Extra Alentejo 750 ml"));
		assertNotNull(((ImageView) dialogo("Fechar").findViewById(R.id.frmFaturacli1_ImagemProduto_imgFoto)).getDrawable());
		tocar(top, "Fechar");
		assertFalse(mostra("Fechar"));
	}

	/**
	 * A long press on the code opens the scanner; the barcode in front of the camera is searched as an exact
	 * code, and its one product opens at once.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void leituraDoCodigoDeBarras() throws Exception
	{
		Activity top = consulta();
		BitMatrix m = new EAN13Writer().encode("5607123000068", BarcodeFormat.EAN_13, 380, 160);
		Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
		try (FileOutputStream out = new FileOutputStream(new File(top.getFilesDir(), CameraSource.LENS_FILE)))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		top.findViewById(R.id.frmconsultaprodutos_txtCodigo).performLongClick();
		top = dados(top, "QU001");
		assertEquals("5607123000068", ((android.widget.TextView) EActivity.mCreatedActivities.stream().filter(a -> a instanceof frmConsultaProdutos)
				.findFirst().get().findViewById(R.id.frmconsultaprodutos_txtCodigo)).getText().toString());
		assertNotNull(vista(top.getWindow().getDecorView(), "QU001 - Queijo Serpa DOP"));
	}

	/**
	 * A search needs a text; a group narrows it; with stock asked for in warehouse 02 only, a product without
	 * stock is not found, and a product's data show that warehouse's stock alone.
	 */
	@Test
	public void grupoEExistenciasPorArmazem() throws Exception
	{
		Activity top = consulta();
		top.findViewById(R.id.frmconsultaprodutos_butPesquisar).performClick();
		assertTrue(mostra("Tem que introduzir pelo menos 1 caractere na pesquisa"));
		tocar(top, "Ok");

		top = escolher(top, R.id.frmconsultaprodutos_pesqGrupoPro, "Bebidas");
		top = pesquisar(top, "l", "VI001");
		String produtos = lista(top, R.id.frmconsultaprodutos_lvwProdutos);
		assertTrue(produtos, produtos.contains("SU001") && !produtos.contains("AZ001"));
		((CTabPesq_Base) top.findViewById(R.id.frmconsultaprodutos_pesqGrupoPro))._Clear();

		tocar(top, "Sem controlo de existência");
		top = esperar(top, () -> mostra("Selecionar") && vista(dialogo("Selecionar").getWindow().getDecorView(), "Armazém de Évora") != null);
		View dlg = dialogo("Selecionar").getWindow().getDecorView();
		((View) vista(dlg, "Armazém de Évora").getParent()).findViewById(0).performClick();
		tocar(top, "Selecionar");
		assertNotNull(vista(top.getWindow().getDecorView(), "Apenas produtos com exist.:02;"));

		top = pesquisar(top, "diverso", "Nenhum produto encontrado!");
		tocar(top, "Ok");
		top = pesquisar(top, "queijo", "QU001");
		top = dados(top, "QU001");
		assertEquals("Armazém|Existência|02|12.00", lista(top, R.id.frmconsultaprodutos_dadosprod_lvwExisteArm));
	}
}
