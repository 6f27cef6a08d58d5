package pt.elsif.wefatline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The menu's update banner shows the server's newer version; Ok downloads it and hands it to the installer. */
public class ActualizacaoTest extends AppTest
{
	@Test
	public void descarregaEEntregaAoInstalador() throws Exception
	{
		// Robolectric's device has no shared storage volume until one is added; the all-files access that
		// UpdateClient asks about is among the permissions the user granted (prepareDevice).
		ShadowEnvironment.addExternalDir("emulated");
		empresaConfigurada();
		Activity top = menu("Administrador", "01", "admin");
		Activity menu = top;
		top = esperar(top, () -> vista(menu.getWindow().getDecorView(), "Está disponível para download a versão 3.2 desta aplicação.") != null);
		tocar(top, "Atualizar");
		top = esperar(top, () -> mostra("Confirma a atualização?"));
		tocar(top, "Ok");

		// One message of the main looper at a time, up to the hand-over: after it the app logs off and calls
		// System.exit, which the host must not run.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		Intent instalar = null;
		for (long fim = System.currentTimeMillis() + ESPERA; instalar == null && System.currentTimeMillis() < fim; )
		{
			if (!looper.isIdle())
				looper.runOneTask();
			else
				Thread.sleep(10);
			instalar = shadowOf(top).getNextStartedActivity();
		}
		assertNotNull("no installer started", instalar);
		assertEquals(Intent.ACTION_VIEW, instalar.getAction());
		assertEquals("application/vnd.android.package-archive", instalar.getType());
		assertEquals("content://pt.elsif.wefatline.GenericFileProvider/external/ElsifUpdate/WeFatLine.apk", instalar.getData().toString());
		File pacote = new File(Environment.getExternalStorageDirectory(), "ElsifUpdate/WeFatLine.apk");
		assertTrue(new String(Files.readAllBytes(pacote.toPath()), StandardCharsets.UTF_8).contains("pt.elsif.wefatline versão 3.2"));

		// The log-off ran on the server; its result, which ends the app, waits on the main looper: drop it.
		Handler fecho = null;
		for (long fim = System.currentTimeMillis() + ESPERA; fecho == null && System.currentTimeMillis() < fim; Thread.sleep(10))
			for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
				if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(EAsyncTask.class.getName()))
					fecho = m.getTarget();
		assertNotNull("the app did not log off", fecho);
		fecho.removeCallbacksAndMessages(null);
	}
}
