/*
 * Tests ServiceConnect against a separate server process that StandIn starts and points MainMod
 * at. The tests cover the static parseSoapXml, which maps DataSet XML rows onto objects, and the
 * instance calls for query results, copying tables into a local SQLite file, and login. Each
 * call's result comes back in a RetDiversos: boolResult for success, strResult for the failure
 * text, and retMsg for the XML.
 */
package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ServiceConnect's DataSet parsing, and its calls to the running stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceConnectTest
{
	private Context ctx;
	/**
	 * Built in setUp from MainMod's server address, so StandIn.ligar must run first.
	 */
	private ServiceConnect sc;

	@Before
	public void setUp()
	{
		ctx = RuntimeEnvironment.getApplication();
		StandIn.ligar();
		// The current user is a MainMod static that outlives a single test, so it is reset to "01"
		// each time.
		MainMod.config_Utilizador = "01";
		sc = new ServiceConnect(null, ctx, MainMod.WS_Service_ServerAddress);
	}

	@Test
	public void parseSoapXml_fillsFieldsByNameAndTypeAndToleratesBrokenInput()
	{
		// The first row has lower-case numregisto holding "12.0000", an escaped ampersand, and an
		// element with no matching field. The second row gives the boolean as "1" and the double
		// in exponent form.
		String xml = "<NewDataSet><DocAberto><numregisto>12.0000</numregisto><Codigo>A&amp;B</Codigo><QuantNormal>2.5</QuantNormal>"
				+ "<SelecFecha>false</SelecFecha><Desconhecido>x</Desconhecido></DocAberto>"
				+ "<DocAberto><SelecFecha>1</SelecFecha><QuantNormal>1.0E-5</QuantNormal></DocAberto><DocAbertoX><Codigo>Z</Codigo></DocAbertoX></NewDataSet>";
		List<FtTouch_DocLinha> l = ServiceConnect.parseSoapXml(xml, "DocAberto", FtTouch_DocLinha.class);
		// Only the two DocAberto elements count. DocAbertoX, whose name merely begins with the
		// tag, is not a row.
		assertEquals(2, l.size());
		// Names match regardless of case, and the decimal text 12.0000 still fills the int field
		// with 12.
		assertEquals(12, l.get(0).NumRegisto);
		assertEquals("A&B", l.get(0).Codigo);
		assertEquals(2.5, l.get(0).QuantNormal, 0);
		assertFalse(l.get(0).SelecFecha);
		// a field the row lacks keeps its default
		assertEquals("", l.get(1).Codigo);
		assertEquals(0, l.get(1).NumRegisto);
		// "1" reads as true, just as "false" read as false in the first row.
		assertTrue(l.get(1).SelecFecha);
		assertEquals(0.00001, l.get(1).QuantNormal, 1e-12);

		// Unclosed XML, the exp_ error text a service call can hand back, and null each give an
		// empty list rather than an exception.
		assertTrue(ServiceConnect.parseSoapXml("<NewDataSet><DocAberto><Codigo>A", "DocAberto", FtTouch_DocLinha.class).isEmpty());
		assertTrue(ServiceConnect.parseSoapXml("exp_Erro", "DocAberto", FtTouch_DocLinha.class).isEmpty());
		assertTrue(ServiceConnect.parseSoapXml(null, "DocAberto", FtTouch_DocLinha.class).isEmpty());
	}

	@Test
	public void getServerDataXml_givesParamGeralRows()
	{
		// Two table and query pairs go in one call. retMsg carries the XML that parseSoapXml reads
		// back by table name.
		RetDiversos r = sc.Get_Server_Data_XML("ParamGeral", "Select  Top 1 * from ParamGeral With (NoLock) ",
				"ParamGeral_LimRetFonte", "Select  * from ParamGeral_LimRetFonte With (NoLock) ");
		// strResult is the assertion message, so a failure shows the server's answer.
		assertTrue(r.strResult, r.boolResult);
		List<TBL_ParamGeral> pg = ServiceConnect.parseSoapXml(r.retMsg, "ParamGeral", TBL_ParamGeral.class);
		assertEquals(1, pg.size());
		assertEquals("Distribuidora Alimentar do Sul, Lda.", pg.get(0).NomeEmpresa);
		assertEquals(2, pg.get(0).CasaDec);
		assertEquals(1.0, pg.get(0).ValCambioDef, 0);

		// An unknown column fails on the server, and that failure text starts with exp_.
		r = sc.Get_Server_Data_XML("ParamGeral", "Select NaoExiste from ParamGeral");
		assertFalse(r.boolResult);
		assertTrue(r.strResult, r.strResult.startsWith("exp_"));
	}

	@Test
	public void getServerDataDb3_replacesTheSameNamedTablesAndKeepsTheOthers()
	{
		assertTrue(sc.Get_Server_Data_DB3("Teste.db3", "Clientes", "Select Codigo, Descricao from Clientes").boolResult);
		RetDiversos r = sc.Get_Server_Data_DB3("Teste.db3", "Utilizador",
				"Select Utilizador.NumRegisto, Utilizador.Codigo, Utilizador.Login from Utilizador With (NoLock) Where Utilizador.NumRegisto>0 ");
		assertTrue(r.strResult, r.boolResult);
		// This replaces Clientes with a narrower, filtered query while Utilizador stays as copied.
		assertTrue(sc.Get_Server_Data_DB3("Teste.db3", "Clientes", "Select Codigo from Clientes Where Codigo='2'").boolResult);

		DB_Transf db = new DB_Transf(ctx, "Teste.db3");
		db.open();
		Cursor c = db.Query("Select Codigo, Login from Utilizador Order by Codigo");
		// Two users have NumRegisto above 0. Ordered by Codigo, "01" (Administrador) comes first.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("01", c.getString(0));
		assertEquals("Administrador", c.getString(1));
		c.close();
		c = db.Query("Select * from Clientes");
		assertEquals(1, c.getCount());
		// One column, not two, shows that the table was rebuilt from the new query's columns and
		// not just emptied.
		assertEquals(1, c.getColumnCount());
		c.moveToFirst();
		assertEquals("2", c.getString(0));
		c.close();
		db.close();
	}

	@Test
	public void login_acceptsTheRightPasswordOnly()
	{
		assertTrue(sc.WEurogest_Login(MainMod.WS_Service_SQLServer, MainMod.WS_Service_SQLDataBase, MainMod.WS_Service_SQLLogin,
				MainMod.WS_Service_SQLPassword, "05", "vendas5"));

		assertFalse(sc.WEurogest_Login(MainMod.WS_Service_SQLServer, MainMod.WS_Service_SQLDataBase, MainMod.WS_Service_SQLLogin,
				MainMod.WS_Service_SQLPassword, "05", "errada"));
		// After a refused login, lastErrorMsg holds the server's reason.
		assertTrue(sc.lastErrorMsg, sc.lastErrorMsg.startsWith("exp_Palavra-passe incorreta"));

		// A database the server does not know fails, and the failure text names it.
		RetDiversos r = sc.CheckService_GetNomeEmpresa(MainMod.WS_Service_SQLServer, "EuroGestOutra", MainMod.WS_Service_SQLLogin,
				MainMod.WS_Service_SQLPassword);
		assertFalse(r.boolResult);
		assertTrue(r.strResult, r.strResult.contains("EuroGestOutra"));
	}
}
