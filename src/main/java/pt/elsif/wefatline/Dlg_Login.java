/*
 * Shows a login dialog with a user picker, preloaded with the last saved login code, and a
 * password box. OK builds a lock key for the chosen user and, if one is returned, runs ValidaUtil,
 * which checks the code and password against the web service. On success it saves the code,
 * notifies onEntrou and closes. On failure it shows the service message, and the alert's click
 * forwards that message to onLicErro. Cancel ends the whole process.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class Dlg_Login extends EDialog {

	/**
	 * Its _getConteudo().Codigo is the user code used for the lock key, the service login and the
	 * saved setting.
	 */
	CTabPesqUtilizadorNew pesqU;
	Esel eselUtilizador;
	ETextBox txtPassword;

	Context m_ctx;
	
	// Listeners para informar de açao
	public interface onLicErroListener {
		abstract void onLicErro(String erro_lic);
	}
	
	public interface onEntrouListener {
		abstract void onEntrou(String utilizador, String nome_utilizador);
	}

	private onLicErroListener onLicErro = null;
	private onEntrouListener onEntrou = null;

	public void setOnLicErroListener(onLicErroListener _event) {
		onLicErro = _event;
	}
	
	public void setOnEntrouListener(onEntrouListener _event) {
		onEntrou = _event;
	}

	
	public Dlg_Login(Context ctx) {
		super(ctx);

		this.m_ctx = ctx;
		
		setContentView(R.layout.frmlogin);

		e_DO_setLayout(false);

		pesqU = (CTabPesqUtilizadorNew) findViewById(R.id.login_ctabpesqUtilizador);
		pesqU._Init(m_ctx, false, true, false, MainMod.DB_TransfName);

		txtPassword = (ETextBox) findViewById(R.id.login_txtPassword);
		
		// The dialog cannot be dismissed with back, so the user leaves it only by a successful
		// login or by Cancel.
		setCancelable(false);

		EBotao botOk = (EBotao)findViewById(R.id.login_but_ok);
		botOk.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Cria a chave de lock do utilizador
				MainMod.LOCK_KEY_USER_LOGIN = MainMod.Pre_Chave_Locks(0, pesqU._getConteudo().Codigo);
				
				// If Pre_Chave_Locks returns null, the click does nothing and no validation runs.
				if (MainMod.LOCK_KEY_USER_LOGIN != null)
					(new ValidaUtil()).execute();
			}
			
		});

		EBotao botCancelar = (EBotao)findViewById(R.id.login_but_cancelar);
		// Cancel calls System.exit(0) instead of dismissing, which terminates the process rather
		// than returning to a screen without a login.
		botCancelar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Fecha a app
				System.exit(0);
			}
			
		});

		// The code saved after the last successful login preselects the user; with no saved value
		// the picker keeps its default.
		String last_login = SaveSettings.getStringSetting(m_ctx, "Login", "");
		if (last_login.length() > 0)
			pesqU._setConteudo(last_login);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		e_set_Perc_height((float)0.8);
		e_set_Perc_width((float)0.8);


	}
	
	/**
	 * srv is kept in a field so that onPostExecute and the alert callback can read its
	 * lastErrorMsg after the call.
	 */
	private class ValidaUtil extends EAsyncTask<Void, Void, Boolean> {

		ServiceConnect srv;

		@Override
		protected Boolean doInBackground(Void... params) {
			// The context is cast to Activity, so the dialog must be created with an Activity
			// context.
			srv = new ServiceConnect((Activity)m_ctx, m_ctx, MainMod.WS_Service_ServerAddress);
			return srv.WEurogest_Login(
					MainMod.WS_Service_SQLServer, 
					MainMod.WS_Service_SQLDataBase,
					MainMod.WS_Service_SQLLogin,
					MainMod.WS_Service_SQLPassword,
					pesqU._getConteudo().Codigo,
					txtPassword.getText().toString());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {

				String user =  pesqU._getConteudo().Codigo;
				String nome =  pesqU._getConteudo().Login;

				// Save user login value for next time
				SaveSettings.setStringSetting(m_ctx, "Login", user);
				
				// The listener runs before dismiss, while the dialog is still showing.
				if (onEntrou != null) {
					onEntrou.onEntrou(user, nome);
					dismiss();
				}
				else
					dismiss();
				
			}
			else
			{
				EAlert alert = new EAlert(m_ctx);
				alert.setOnClicouListener(new EAlert.onClicouListener() {
					@Override
					public void Clicou(Context ctx, int OpcaoEscolhida,
							String Texto1, String Texto2, String Texto3,
							Object Params) {
						// The listener receives the message with any prefix still attached, while
						// the alert shows the stripped text.
						if (onLicErro != null)
							onLicErro.onLicErro(srv.lastErrorMsg);					
					}
				});
				String erro ;
				erro = srv.lastErrorMsg;
				// A four-character prefix is removed for display; for example, "ex1_Falha" is
				// shown as "Falha".
				if (erro.startsWith("exp_") || erro.startsWith("ex1_"))
					erro = srv.lastErrorMsg.substring(4);
				alert.e_ShowInfoAlert("Atenção", erro, "OK", null);
			}

		}
	}


}
