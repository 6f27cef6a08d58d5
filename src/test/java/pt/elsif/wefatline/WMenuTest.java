package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** The start-up jobs, run from WMenu as a user runs them, against the stand-in server. */
public class WMenuTest extends AppTest
{
	private static TextView rotulo(int id)
	{
		return (TextView) ((Activity) MainMod.m_maincontext).findViewById(id);
	}

	/** Without the permissions, WMenu hands over to CheckPermissions; once granted, the app goes on. */
	@Test
	public void permissoes() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_PHONE_STATE", "android.permission.CAMERA",
				"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.POST_NOTIFICATIONS");
		String[] pedidas = MainMod.checkPermissions(RuntimeEnvironment.getApplication());

		Activity top = abrir(() -> EActivity.mOpenedActivities.isEmpty());
		assertTrue(top instanceof CheckPermissions);
		assertEquals(java.util.Arrays.asList(pedidas), java.util.Arrays.asList(shadowOf(top).getLastRequestedPermission().requestedPermissions));

		// the user allows them all in the system's dialogs
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pedidas);
		responder(top, pedidas, new int[pedidas.length]);
		top = esperar(top, () -> EActivity.isActivityOpened(frmSelEmpresa.class));
		assertTrue(EActivity.isActivityOpened(WMenu.class));
	}

	/** The system's answer to the permission request, as it reaches the activity. */
	private static void responder(Activity a, String[] permissoes, int[] resultados)
	{
		shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", 10, Activity.RESULT_OK, new android.content.Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissoes)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", resultados));
	}

	/** Permissions refused three times are explained, and the app closes. */
	@Test
	public void permissoesRecusadas() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.CAMERA");
		Activity top = abrir(() -> EActivity.mOpenedActivities.isEmpty());
		for (int i = 0; i < 3; i++)
		{
			assertNull(dialogo("Não concedeu todas as permissões"));
			responder(top, new String[] {"android.permission.CAMERA"}, new int[] {-1});
		}
		assertNotNull(dialogo("Não concedeu todas as permissões"));
		tocar(top, "Ok");
		assertTrue(top.isFinishing());
	}

	/** The active company is loaded, its service checked, its name shown, and the login offered. */
	@Test
	public void arranque() throws Exception
	{
		empresaConfigurada();
		Activity top = abrir(() -> mostra("Utilizador - Clique para selecionar"));
		assertTrue(top instanceof WMenu);
		assertEquals(EMPRESA, rotulo(R.id.WMenu_txtEmpresa).getText().toString());
		assertEquals("v3.1", rotulo(R.id.WMenu_AppVer).getText().toString());
		assertEquals(StandIn.url(), MainMod.WS_Service_ServerAddress);
		assertEquals(EMPRESA, MainMod.config_ParamGeral.NomeEmpresa);
	}

	/** The user is picked from the server's list; a wrong password shows the server's refusal, the right one logs in. */
	@Test
	public void login() throws Exception
	{
		empresaConfigurada();
		Activity top = entrar(abrir(() -> true), "Administrador", "errada");
		top = esperar(top, () -> mostra("Palavra-passe incorreta para o utilizador 01."));
		tocar(top, "OK");
		assertFalse(MainMod.USER_LOGGEDIN);

		escrever(dialogo("Entrar").getWindow().getDecorView(), "errada", "admin");
		tocar(top, "Entrar");
		top = esperar(top, () -> rotulo(R.id.WMenu_txtUtilizador).getText().length() > 0);
		assertEquals("Utilizador - Administrador (01)", rotulo(R.id.WMenu_txtUtilizador).getText().toString());
		assertNull(dialogo("Entrar"));
		assertTrue(MainMod.USER_LOGGEDIN);
		assertEquals("#WEUROGESTDemo_WEuroGest_01", MainMod.LOCK_KEY_USER_LOGIN);
		// the session lock the keep-alive refreshes is held
		assertTrue(new ServiceConnect(top, top, StandIn.url()).Lock_Keep_Alive("01").boolResult);
	}

	/** Log off frees the session and asks for a login again. */
	@Test
	public void terminarSessao() throws Exception
	{
		empresaConfigurada();
		Activity top = entrar(abrir(() -> true), "Joana Martins", "vendas5");
		top = esperar(top, () -> MainMod.USER_LOGGEDIN && rotulo(R.id.WMenu_txtUtilizador).getText().length() > 0);

		tocar(top, "Terminar Sessão");
		top = esperar(top, () -> mostra("05 - Joana Martins") && mostra("Entrar"));
		assertFalse(MainMod.USER_LOGGEDIN);
		assertEquals("", MainMod.config_Utilizador);
		assertFalse(new ServiceConnect(top, top, StandIn.url()).Lock_Keep_Alive("05").boolResult);
	}

	/** Back on the menu asks to confirm leaving; Não keeps the menu. */
	@Test
	public void sair() throws Exception
	{
		empresaConfigurada();
		Activity top = entrar(abrir(() -> true), "Administrador", "admin");
		top = esperar(top, () -> MainMod.USER_LOGGEDIN && rotulo(R.id.WMenu_txtUtilizador).getText().length() > 0);

		top.onBackPressed();
		assertNotNull(dialogo("Confirma a saida da aplicação?"));
		tocar(top, "Não");
		assertNull(dialogo("Confirma a saida da aplicação?"));
		assertFalse(top.isFinishing());
	}

	/**
	 * On a fresh install the app goes to company selection and a new company's
	 * configuration; a field left out is refused, the stand-in's company is saved, active, with
	 * the name its service gives; after the restart the list shows it active, and it can be
	 * edited and deleted.
	 */
	@Test
	public void empresas() throws Exception
	{
		Activity top = abrir(() -> MainMod.Last_OpenedActivity instanceof frmConfig);
		assertTrue(EActivity.isActivityOpened(frmSelEmpresa.class));
		View ecra = top.getWindow().getDecorView();
		escrever(ecra, "nomedoservidor", StandIn.url());
		escrever(ecra, "SQL Server", StandInServer.SQL_SERVER);
		escrever(ecra, "EuroGestXXXX", StandInServer.SQL_DATABASE);
		escrever(ecra, "Login de acesso ao servidor", StandInServer.SQL_LOGIN);
		escrever(ecra, "Palavra-passe de acesso ao servidor", StandInServer.SQL_PASSWORD);
		tocar(top, "Gravar");
		top = esperar(top, () -> ShadowToast.getLatestToast() != null);
		assertEquals("Não pode gravar sem indicar o SQL Server de Licenciamento!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, empresas(null));

		escrever(ecra, "SQL Server de licenciamento", StandInServer.SQL_SERVER);
		escrever(ecra, "Login do servidor de licenciamento", StandInServer.SQL_LOGIN);
		tocar(top, "Gravar");
		// a new company's text size and licence server take a restart (its Ok ends the process)
		top = esperar(top, () -> mostra("A aplicação vai reiniciar."));
		assertEquals(1, empresas("Activo=1 and NomeEmpresa='" + EMPRESA + "' and ServerAddress='" + StandIn.url() + "' and FileName like 'WeFatLine%.db'"));

		processoNovo();
		top = entrar(abrir(() -> true), "Administrador", "admin");
		top = esperar(top, () -> MainMod.USER_LOGGEDIN && rotulo(R.id.WMenu_txtUtilizador).getText().length() > 0);
		assertEquals(EMPRESA, rotulo(R.id.WMenu_txtEmpresa).getText().toString());
		tocar(top, "Empresas");
		top = esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmSelEmpresa && vista(MainMod.Last_OpenedActivity.getWindow().getDecorView(), "Empresa: " + EMPRESA) != null);
		ImageView activa = (ImageView) ((View) vista(top.getWindow().getDecorView(), "Empresa: " + EMPRESA).getParent().getParent()).findViewById(R.id.icon);
		assertEquals(R.drawable.data_ok_64, shadowOf(activa.getDrawable()).getCreatedFromResId());

		tocarLinha(top.getWindow().getDecorView(), EMPRESA, true);
		tocar(top, "Alterar");
		top = esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmConfig && vista(MainMod.Last_OpenedActivity.getWindow().getDecorView(), StandInServer.SQL_SERVER) != null);
		tocar(top, "Vibrar nos alertas");
		tocar(top, "Usa scanner COM");
		tocar(top, "Gravar");
		// the list reloads on its own task once frmConfig answers
		top = esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmSelEmpresa && empresas("VibraAlertas=1") == 1
				&& !mostra("Carregando Empresas") && vista(MainMod.Last_OpenedActivity.getWindow().getDecorView(), "Empresa: " + EMPRESA) != null);
		// the ticks are there when the company is opened again
		tocarLinha(top.getWindow().getDecorView(), EMPRESA, true);
		tocar(top, "Alterar");
		top = esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmConfig && vista(MainMod.Last_OpenedActivity.getWindow().getDecorView(), StandInServer.SQL_SERVER) != null);
		assertTrue(((android.widget.CheckBox) vista(top.getWindow().getDecorView(), "Vibrar nos alertas")).isChecked());
		assertTrue(((android.widget.CheckBox) vista(top.getWindow().getDecorView(), "Usa scanner COM")).isChecked());
		tocar(top, "Gravar");
		top = esperar(top, () -> MainMod.Last_OpenedActivity instanceof frmSelEmpresa && !mostra("Carregando Empresas")
				&& vista(MainMod.Last_OpenedActivity.getWindow().getDecorView(), "Empresa: " + EMPRESA) != null);

		tocarLinha(top.getWindow().getDecorView(), EMPRESA, true);
		tocar(top, "Eliminar");
		tocar(top, "Sim");
		top = esperar(top, () -> empresas(null) == 0 && vista(MainMod.Last_OpenedActivity.getWindow().getDecorView(), "Empresa: ") == null);
	}

	/** How many companies Configura holds that meet the condition. */
	private static int empresas(String onde)
	{
		DB_Config db = new DB_Config(RuntimeEnvironment.getApplication(), MainMod.DB_ConfigName);
		db.open();
		try (Cursor c = db.Database().rawQuery("Select count(*) from Configura" + (onde == null ? "" : " Where " + onde), null))
		{
			c.moveToFirst();
			return c.getInt(0);
		}
		finally
		{
			db.close();
		}
	}
}
