package pt.elsif.wefatline;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.elsif.wefatline.host.Start;
import standin.server.StandInServer;

/**
 * What the job tests share: the app's static state as a fresh process has it, the device's
 * permissions, the stand-in server, a company configured as frmConfig saves it, and a user's
 * taps on the views and dialogs the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	/** How long a step may take (server calls, background tasks). */
	protected static final long ESPERA = 20000;
	/** The stand-in company's name, as its server gives it (ParamGeral). */
	protected static final String EMPRESA = "Distribuidora Alimentar do Sul, Lda.";

	@Before
	public void processoNovo() throws Exception
	{
		// Robolectric keeps the app's classes loaded from one test to the next: a new process
		// starts with these as the classes declare them.
		EActivity.mOpenedActivities.clear();
		EActivity.mCreatedActivities.clear();
		EActivity.mOnPauseResume.clear();
		EDialog.mDialogs.clear();
		EDialog.dialog_listeners.clear();
		EDialog.E_IsShown = false;
		CarregaConfiguracoesIniciais.IsExecuting = false;
		// a picker's dialog left open would make every picker ignore its taps
		java.lang.reflect.Field picker = CTabPesq_Base.class.getDeclaredField("mClicouBotaoTitulo");
		picker.setAccessible(true);
		picker.setBoolean(null, false);
		MainMod.m_maincontext = null;
		MainMod.Last_OpenedActivity = null;
		MainMod.USER_LOGGEDIN = false;
		MainMod.STOP_KEEP_ALIVE_TASK = false;
		MainMod.ParaSair = false;
		// the keep-alive tasks of earlier tests go on (the app never ends them): with no user they only wait
		MainMod.config_Utilizador = "";
		MainMod.config_Utilizador_Descricao = "";
		MainMod.LOCK_KEY_USER_LOGIN = "";
		MainMod.config_Acessos = null;
		MainMod.config_ParamGeral = null;
		MainMod.config_UtilConfGeral = null;
		MainMod.config_ParamGeral_OutrosDados = null;
		MainMod.config_ParamGeral_LimRetFonte = null;
		MainMod.config_WeFatLine = null;
		MainMod.config_tamanhotexto = 14;
		MainMod.lastVersion = "";
		MainMod.DB_EmpresaName = "";
		StandIn.url();
		Start.prepareDevice();
	}

	private String partilhado;

	/**
	 * For a test class whose documents would show in what the other tests read: a stand-in server
	 * of its own (the seed's data afresh), one per class, which the company configured in its
	 * tests points at. The shared server comes back after each test.
	 */
	protected void usaServidorProprio()
	{
		partilhado = StandIn.url();
		String chave = "standin.url." + getClass().getSimpleName();
		String proprio = System.getProperty(chave);
		if (proprio == null)
			System.setProperty(chave, proprio = StandIn.novo());
		System.setProperty("standin.url", proprio);
	}

	@After
	public void servidorPartilhado()
	{
		if (partilhado != null)
			System.setProperty("standin.url", partilhado);
	}

	/**
	 * The app's background tasks of a test end with it: what one posts later would land in the next test's app,
	 * its state reset. The keep-alive tasks never end (see processoNovo).
	 */
	@After
	public void tarefasTerminadas() throws InterruptedException
	{
		long fim = System.currentTimeMillis() + ESPERA;
		while (System.currentTimeMillis() < fim && Thread.getAllStackTraces().entrySet().stream()
				.anyMatch(t -> t.getKey() != Thread.currentThread() && tarefa(t.getValue())))
			Thread.sleep(50);
	}

	private static boolean tarefa(StackTraceElement[] pilha)
	{
		boolean app = false;
		for (StackTraceElement f : pilha)
		{
			if (f.getClassName().startsWith(WMenu.Locks_Keep_Alive.class.getName()))
				return false;
			app |= f.getClassName().startsWith(EAsyncTask.class.getName());
		}
		return app;
	}

	/** The screen on top. */
	protected static Activity ecra()
	{
		return EActivity.mCreatedActivities.get(EActivity.mCreatedActivities.size() - 1);
	}

	/**
	 * The company prints on an ESC/POS 80 mm Bluetooth printer, as frmConfig saves it (PDF
	 * allowed beside it when pdf), and Bluetooth is on.
	 */
	protected static void impressoraBluetooth(boolean pdf)
	{
		DB_Config db = new DB_Config(RuntimeEnvironment.getApplication(), MainMod.DB_ConfigName);
		db.open();
		db.ExecSQL("Update Configura Set PrinterModel = 1");
		db.close();
		SaveSettings.setStringSetting(RuntimeEnvironment.getApplication(), "zprinter", "00:11:22:33:44:55");
		SaveSettings.setIntSetting(RuntimeEnvironment.getApplication(), "podegerarpdf", pdf ? 1 : 0);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** What the Bluetooth printer printed: the job files in this test's files folder, in printing order. */
	protected static String impresso()
	{
		File[] jobs = RuntimeEnvironment.getApplication().getFilesDir().listFiles((d, n) -> n.startsWith("impressao_"));
		if (jobs == null)
			return "";
		java.util.Arrays.sort(jobs);
		StringBuilder sb = new StringBuilder();
		try
		{
			for (File j : jobs)
				sb.append(new String(java.nio.file.Files.readAllBytes(j.toPath()), java.nio.charset.StandardCharsets.UTF_8));
		}
		catch (java.io.IOException e)
		{
			throw new AssertionError(e);
		}
		return sb.toString();
	}

	/**
	 * The stand-in's company, saved in Configura as frmConfig's Gravar saves a new company (the
	 * same columns, the name its service check gave), so that a job starts where a configured
	 * device starts, without going through frmConfig and the restart that follows it each time.
	 * The company's creation through frmConfig is WMenuTest's empresas test.
	 */
	protected static void empresaConfigurada()
	{
		DB_Config db = new DB_Config(RuntimeEnvironment.getApplication(), MainMod.DB_ConfigName);
		db.open();
		ContentValues v = new ContentValues();
		v.put("Activo", 1);
		v.put("TamanhoTexto", 14);
		v.put("NomeEmpresa", EMPRESA);
		v.put("ServerAddress", StandIn.url());
		v.put("SQLServer", StandInServer.SQL_SERVER);
		v.put("SQLLogin", StandInServer.SQL_LOGIN);
		v.put("SQLPassword", StandInServer.SQL_PASSWORD);
		v.put("SQLDatabase", StandInServer.SQL_DATABASE);
		v.put("SQLServerLic", StandInServer.SQL_SERVER);
		v.put("SQLLoginLic", StandInServer.SQL_LOGIN);
		v.put("SQLPasswordLic", StandInServer.SQL_PASSWORD);
		v.put("LastActivo", 0);
		v.put("VibraAlertas", 0);
		v.put("TocaAlertas", 0);
		v.put("PrinterModel", pt.elsif.bluetoothprinterlib.BluetoothPrinter.modPDFDocument);
		v.put("PesqProTresNiveis", 0);
		v.put("TamanhoTouch", 140);
		v.put("FileName", "WeFatLine20240101120000000.db");
		db.Insert("Configura", v);
		db.close();
	}

	/** Starts the app from the launcher and lets it run until cond holds. */
	protected static Activity abrir(BooleanSupplier cond) throws Exception
	{
		return esperar(Start.launch(WMenu.class), cond);
	}

	/** Lets the app run (tasks, new screens, results) until cond holds; the screen on top. */
	protected static Activity esperar(Activity top, BooleanSupplier cond) throws Exception
	{
		top = Start.settle(top, ESPERA, cond);
		assertTrue("the app did not get there; on screen: " + Start.texts(top), cond.getAsBoolean());
		return top;
	}

	/**
	 * Whether the closing screen of a document is on top and loaded: its number, and the client's country and the
	 * transport's postal codes and countries, each read back from the server on its own.
	 */
	protected static boolean fechoCarregado()
	{
		if (!(ecra() instanceof frmFaturaCli1_Fecho) || EProgressDialog.E_IsShown())
			return false;
		frmFaturaCli1_Fecho f = (frmFaturaCli1_Fecho) ecra();
		return f.m_txtNumero.length() > 0 && !f.m_ctabPesqPais._isVazio() && !f.m_ctabCarga_CodPostal._isVazio()
				&& !f.m_ctabCarga_Pais._isVazio() && !f.m_ctabDescarga_CodPostal._isVazio() && !f.m_ctabDescarga_Pais._isVazio();
	}

	/** The text of a view of that screen. */
	protected static String texto(Activity top, int id)
	{
		return ((TextView) top.findViewById(id)).getText().toString();
	}

	/** The dialog on show that holds this text, or null. */
	protected static EDialog dialogo(String texto)
	{
		for (EDialog d : EDialog.mDialogs)
			if (d.isShowing() && vista(d.getWindow().getDecorView(), texto) != null)
				return d;
		return null;
	}

	/** The dialog on show that holds the view with this id, or null. */
	protected static EDialog dialogo(int id)
	{
		for (EDialog d : EDialog.mDialogs)
			if (d.isShowing() && d.findViewById(id) != null)
				return d;
		return null;
	}

	/**
	 * Whether a progress dialog is on show: the app's busy flag (EProgressDialog.E_IsShown) drops when any dialog
	 * goes, while another may still be loading.
	 */
	protected static boolean ocupado()
	{
		for (EDialog d : EDialog.mDialogs)
			if (d.isShowing() && d.findViewById(R.id.progress_bar) != null)
				return true;
		return false;
	}

	/** Whether a dialog on show holds this text. */
	protected static boolean mostra(String texto)
	{
		return dialogo(texto) != null;
	}

	/** The shown view under root whose text (or hint) holds this text. */
	protected static View vista(View root, String texto)
	{
		if (!root.isShown())
			return null;
		if (root instanceof TextView && (((TextView) root).getText().toString().contains(texto)
				|| ((TextView) root).getText().length() == 0 && String.valueOf(((TextView) root).getHint()).contains(texto)))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				View v = vista(((ViewGroup) root).getChildAt(i), texto);
				if (v != null)
					return v;
			}
		return null;
	}

	/** A tap on the view with this text, on the screen or in the dialog on show that holds it. */
	protected static void tocar(Activity top, String texto)
	{
		EDialog d = dialogo(texto);
		View v = vista(d != null ? d.getWindow().getDecorView() : top.getWindow().getDecorView(), texto);
		assertNotNull("nothing on screen reads " + texto + ": " + Start.texts(top), v);
		Rect r = noEcra(v, texto);
		// a finger on its middle, at its place in the window
		View raiz = v.getRootView();
		long t = android.os.SystemClock.uptimeMillis();
		for (int accao : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
		{
			MotionEvent e = MotionEvent.obtain(t, t, accao, r.exactCenterX(), r.exactCenterY(), 0);
			raiz.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The part of v in its window (the window's coordinates), once the screen is laid out and scrolled to v as a user scrolls to it; a view
	 * not shown at a size above zero is refused, as a finger could not tap it.
	 */
	private static Rect noEcra(View v, String texto)
	{
		shadowOf(Looper.getMainLooper()).idle();
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		Rect r = new Rect();
		assertTrue(texto + " is not on screen at a size a finger can tap (" + v.getWidth() + " x " + v.getHeight() + ")",
				v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(r) && !r.isEmpty());
		return r;
	}

	/** Types into the text box whose text or hint holds campo. */
	protected static void escrever(View root, String campo, String texto)
	{
		View v = vista(root, campo);
		assertNotNull("no field " + campo, v);
		((TextView) v).setText(texto);
	}

	/**
	 * A tap (or a long press) on the row of a list under root that shows this text, as the list
	 * gets it from a finger.
	 */
	protected static void tocarLinha(View root, String texto, boolean longo)
	{
		AdapterView<?> lista = lista(root);
		assertNotNull("no list on screen", lista);
		for (int i = 0; i < lista.getAdapter().getCount(); i++)
		{
			View linha = lista.getChildAt(i - lista.getFirstVisiblePosition());
			if (linha != null && vista(linha, texto) != null)
			{
				noEcra(linha, texto);
				if (longo)
					lista.showContextMenuForChild(linha);
				else
					lista.performItemClick(linha, i, lista.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row reads " + texto);
	}

	/** The texts of the text views under v (shown or not, empty ones too), each followed by '|'. */
	protected static String textos(View v)
	{
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(textos(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The dialog of the picker (CTabPesq_Base) on show, or null. */
	protected static CTabPesq_BaseDlg pesquisa()
	{
		for (EDialog d : EDialog.mDialogs)
			if (d instanceof CTabPesq_BaseDlg && d.isShowing())
				return (CTabPesq_BaseDlg) d;
		return null;
	}

	/**
	 * Picks, in the picker of this id, the row that reads linha (from the whole list when the picker opens
	 * on its letters); waits until the dialog is gone and the picker shows the row.
	 */
	protected static Activity escolher(Activity top, int picker, String linha) throws Exception
	{
		CTabPesq_Base p = (CTabPesq_Base) top.findViewById(picker);
		p._ShowPesquisa();
		top = esperar(top, () -> pesquisa() != null && pesquisa().findViewById(R.id.pgLoading).getVisibility() != View.VISIBLE);
		if (vista(pesquisa().findViewById(R.id.lvwTabela), linha) == null)
			pesquisa().findViewById(R.id.butList).performClick();
		top = esperar(top, () -> vista(pesquisa().findViewById(R.id.lvwTabela), linha) != null);
		tocarLinha(pesquisa().findViewById(R.id.lvwTabela), linha, false);
		return esperar(top, () -> pesquisa() == null && textos(p).contains(linha));
	}

	protected static AdapterView<?> lista(View v)
	{
		if (v instanceof AdapterView && v.isShown())
			return (AdapterView<?>) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				AdapterView<?> l = lista(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** The app started from WMenu and the user logged in there: the menu, showing him by name and code. */
	protected static Activity menu(String nome, String codigo, String password) throws Exception
	{
		Activity top = entrar(abrir(() -> mostra("Utilizador - Clique para selecionar")), nome, password);
		return esperar(top, () -> !mostra("Palavra-passe") && vista(top.getWindow().getDecorView(), nome + " (" + codigo + ")") != null);
	}

	/**
	 * Logs in through the login dialog as a user does: the user picker's list from the server,
	 * the password, Entrar. Returns the screen on top once the dialog is gone.
	 */
	protected static Activity entrar(Activity top, String nome, String password) throws Exception
	{
		top = esperar(top, () -> mostra("Utilizador - Clique para selecionar"));
		tocar(top, "Utilizador - Clique para selecionar");
		top = esperar(top, () -> dialogo("Pesquisa de Utilizadores") != null && lista(dialogo("Pesquisa de Utilizadores").getWindow().getDecorView()) != null
				&& vista(dialogo("Pesquisa de Utilizadores").getWindow().getDecorView(), nome) != null);
		tocarLinha(dialogo("Pesquisa de Utilizadores").getWindow().getDecorView(), nome, false);
		top = esperar(top, () -> mostra(" - " + nome));
		escrever(dialogo("Palavra-passe").getWindow().getDecorView(), "Palavra-passe", password);
		tocar(top, "Entrar");
		return top;
	}
}
