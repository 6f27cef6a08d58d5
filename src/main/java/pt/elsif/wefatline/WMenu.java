/*
 * Main menu activity for a billing app: it gates entry on granted permissions, loads the active
 * company configuration from the local Configura table into MainMod static fields, and wires the
 * menu buttons to their screens. Each protected button follows the same path: isBusy, then
 * MainMod.CheckAcesso, then a CarregaConfiguracoesIniciais load for the logged-in user, and only
 * on success the target screen. LoadDados runs at start and after every activity result; when no
 * user is logged in it checks the server, wipes the local company databases and shows the login
 * dialog. After login, Locks_Keep_Alive pings the server until told to stop or until repeated
 * failures force a restart. ImportaDados downloads a company database from the SOAP service in
 * Base64 chunks and records its name and the app version in Configura.
 */
package pt.elsif.wefatline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Menu screen; most state it reads and writes lives in MainMod static fields shared with the other
 * screens.
 */
public class WMenu extends EActivity 
{
/**
 * Item id given to Menu.add in onCreateOptionsMenu.
 */
private static int mnuManutEmpresas=1;
private Context mctx;
/**
 * Shared progress dialog, reassigned by each button that loads configuration and by Login; each
 * onDone callback dismisses whatever dialog the field holds when it runs.
 */
EProgressDialog m_pgDialog;
/**
 * Assigned in ActDados once the server address from the active configuration row is known.
 */
ServiceConnect m_srv;

private String lastErrorMsg="";

/**
 * Set by ImportaDados while it runs, together with temporientation, so onConfigurationChanged can
 * re-request the orientation saved when the import started.
 */
private boolean isLoading = false;
private int temporientation = 0;
/**
 * These three are filled in onCreate and handed to updClient.InitUpdateClient when LoadDados
 * finishes.
 */
private String appname="";
private String apppackage="";
private String appversion="";

private UpdateClient updClient;

Activity m_activity;
Dlg_Login dlg;
private TextView txtEmpresa;
private TextView txtUtilizador;
VerticalScrollView vsc;
ETextView txtAppVer;

@Override
protected void onDestroy()
{
	super.onDestroy();
}

@Override
protected void onPause()
{
	super.onPause();
}

@Override
protected void onResume()
{
	super.onResume();
}

@Override
protected void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	
	setOnPauseResumeListener(new onPauseResumeListener()
	{
		@Override
		public void onPauseResume(boolean isPaused)
		{
		}
	});
	
	// Static reference to this activity, readable by any code through MainMod.
	MainMod.m_maincontext=this;
	mctx=this;
	
	MainMod.Densidade_Display = (mctx.getResources().getDisplayMetrics().density);

	MainMod.BAZ_HeightBig = 60;
	MainMod.BAZ_WidthBig = 70;

	MainMod.BAZ_Height = 60;
	MainMod.BAZ_Width = 70;
	
	// checkPermissions yields the permissions still missing; if there are any, the permission
	// screen takes over and the return stops the rest of setup on this finishing activity.
	int permsNotOk = MainMod.checkPermissions(mctx).length;	
	if (permsNotOk > 0)
	{
		startActivity(new Intent(mctx, CheckPermissions.class));
		finish();
		return;		
	}
	
	// Starts LoadDados asynchronously; its onPostExecute uses txtEmpresa and updClient, which are
	// looked up further down in this method.
	CarregaConfiguracoes();	
	CNotification.createNotificationChannel(this);
	
	m_activity=this;

	apppackage = mctx.getPackageName();
	appversion = "";
	
	MainMod.MsgAvisoAlteraClientesServer = false;
	
	// The device-id database is opened and closed only when the SQLCipher flag is unset; an open
	// failure is printed and ignored, and the finally block closes it only if it reports being
	// open.
	if(!MainMod.SQLCipherLoadLibs)
	{
		DB_DeviceID m_db = new DB_DeviceID(mctx);
		
		try
		{
			try
			{
				m_db.open();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
		finally
		{
			if(m_db.Database().isOpen()) m_db.close(); 
		}
	}
	
	//CHECK VERSION CODE
	try
	{
		// Mov_AppVersion is string_Zerar(major, 4) + "0000" + string_Zerar(rest, 4), where rest is
		// everything after the first dot, so "3.12.1" gives major "3" and rest "12.1". A version
		// name with no dot makes indexOf return -1, substring throws, appversion falls back to
		// empty and Mov_AppVersion keeps its previous value.
		appversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;			
		String StrParte1 = appversion.substring(0,appversion.indexOf("."));
		String StrParte2 = appversion.substring(appversion.indexOf(".")+1);
		StrParte2 = Funcoes.string_Zerar(StrParte2, 4);
		MainMod.Mov_AppVersion = Funcoes.string_Zerar(StrParte1, 4) + "0000"+StrParte2;
	}
	catch (Exception e)
	{
		appversion = "";
	}	
		
	appname = getResources().getString(R.string.app_name);  	
	setTitle(appname + " - v"+appversion);
	
	setContentView(R.layout.frmwmenu);
	
	
	MainMod.Aplica_Gradientes_Activity(this, R.id.frmmenu_lo_base);

	 txtEmpresa = ((TextView) findViewById(R.id.WMenu_txtEmpresa));
	 // Long-pressing the company name opens frmObsLin_dlg and toasts the chosen text; returning
	 // false leaves the long click unconsumed.
	 txtEmpresa.setOnLongClickListener(new View.OnLongClickListener()
	 {
		@Override
		public boolean onLongClick(View v) 
		{
			frmObsLin_dlg dlg = new frmObsLin_dlg(mctx);
			
			dlg.setOnSelecionouListener(new frmObsLin_dlg.onSelecionouListener()
			{
				@Override
				public void onSelecionou(String observ)
				{
					Toast.makeText(mctx, observ, Toast.LENGTH_LONG).show();				
				}
			});
			
			dlg.show();
			return false;
		}
	 });
	
	txtUtilizador = ((TextView) findViewById(R.id.WMenu_txtUtilizador));
	
	txtAppVer = (ETextView) findViewById(R.id.WMenu_AppVer);
	txtAppVer.setText("v"+appversion);
	
	vsc = (VerticalScrollView)findViewById(R.id.scrollview1);
	
	updClient = (UpdateClient)findViewById(R.id.updClientMenu);
	// The update button only starts BeginUpdate; the client's server and app details are set later
	// by InitUpdateClient in LoadDados.
	updClient.setButUpdateClickedListener(new UpdateClient.ButUpdateClickedListener()
	{
		@Override
		public void onButUpdate(Context ctx)
		{
			updClient.BeginUpdate();
		}
	});
	
	
	EBotao frmmenu_butConsultasProdutos =((EBotao) findViewById(R.id.frmmenu_butConsultasProdutos));
	frmmenu_butConsultasProdutos.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// isBusy refuses while a dialog, a configuration load or another screen is active; the
			// access check then uses the form key and title passed to CheckAcesso.
			if(isBusy(frmConsultaProdutos.class)) return;
			
			if(!MainMod.CheckAcesso("frmConsultaProdutos", "Consulta de Produtos", ""))
			{
				EAlert m_Alert = new EAlert(mctx);
				m_Alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
				return;
			}
			
			// Product lookup needs no per-user configuration load, unlike the billing buttons
			// below.
			Intent it = frmConsultaProdutos.GetBaseIntent(mctx);
			startActivity(it);		
		}
	});
	
	EBotao frmmenu_butClientes =((EBotao) findViewById(R.id.frmmenu_butClientes));
	frmmenu_butClientes.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(isBusy(frmClientes.class)) return;
			
			if(!MainMod.CheckAcesso("frmClientes", "Ficha de Clientes", ""))
			{
				EAlert m_Alert = new EAlert(mctx);
				m_Alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
				return;				
			}
			
			Intent it = frmClientes.getBaseIntent(mctx);
			startActivity(it);
		}
	});
	
	EBotao frmmenu_butEncomendas =((EBotao) findViewById(R.id.frmmenu_butEncomendas));
	frmmenu_butEncomendas.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// The busy check uses frmEncCli0 while the access check uses the key "frmEncCli1".
			if(isBusy(frmEncCli0.class)) return;
			
			if(!MainMod.CheckAcesso("frmEncCli1", "Encomendas de Clientes", ""))
			{
				EAlert m_Alert = new EAlert(mctx);
				m_Alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
				return;				
			}
			
			// The progress dialog is stored in m_pgDialog so the onDone callback below can dismiss
			// it after the background load.
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Aguarde por favor", "Carregando configurações da faturação...");
			
			CarregaConfiguracoesIniciais AsyTskCarregaConfig = new CarregaConfiguracoesIniciais(mctx, MainMod.config_Utilizador);
			AsyTskCarregaConfig.setOnDoneListener(new CarregaConfiguracoesIniciais.onDoneListener() 
			{					
				@Override
				public void onDone(RetDiversos Ret)
				{
					if(m_pgDialog != null) m_pgDialog.e_dismiss();
					
					// On a failed configuration load the error text is shown with a trailing
					// period; pressing Ok opens company selection.
					if(!Ret.boolResult)
					{					
						EAlert xx = new EAlert(mctx);
						xx.setOnClicouListener(new EAlert.onClicouListener()
						{
							@Override
							public void Clicou(Context ctx, int opcao,	String chave, String grupo, String coment, Object itemObject)
							{
								Intent it = new Intent(mctx, frmSelEmpresa.class);
								// Started with request code FRMENCLI0; the empty-user check in
								// onActivityResult tests only FRMSELEMPRESAS, but LoadDados still
								// runs again on return.
								startActivityForResult(it,MainMod.FRMENCLI0);									
							}
						});						
						xx.e_ShowInfoAlert("Atenção", Ret.strResult+".", "Ok", null);
						return;
					}
				
					Intent it = frmEncCli0.GetBaseIntent(mctx);
					startActivity(it);				
				}
			});
			AsyTskCarregaConfig.execute();
		}
	});
	
	EBotao frmmenu_butRecibos =((EBotao) findViewById(R.id.frmmenu_butRecibos));
	frmmenu_butRecibos.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			if(isBusy(frmRecibos.class)) return;
			
			if(!MainMod.CheckAcesso("frmRecibos", "Processamento de Recibos", ""))
			{
				EAlert m_Alert = new EAlert(mctx);
				m_Alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
				return;				
			}
			
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Aguarde por favor", "Carregando configurações do processamento de recibos...");
			
			CarregaConfiguracoesIniciais AsyTskCarregaConfig = new CarregaConfiguracoesIniciais(mctx, MainMod.config_Utilizador);
			AsyTskCarregaConfig.setOnDoneListener(new CarregaConfiguracoesIniciais.onDoneListener() 
			{					
				@Override
				public void onDone(RetDiversos Ret) 
				{
					if(m_pgDialog != null) m_pgDialog.e_dismiss();
					
					if(!Ret.boolResult)
					{					
						EAlert xx = new EAlert(mctx);
						xx.setOnClicouListener(new EAlert.onClicouListener()
						{
							@Override
							public void Clicou(Context ctx, int opcao,	String chave, String grupo, String coment, Object itemObject)
							{
								Intent it = new Intent(mctx, frmSelEmpresa.class);
								startActivityForResult(it,MainMod.FRMSELEMPRESAS);									
							}
						});						
						xx.e_ShowInfoAlert("Atenção", Ret.strResult+".", "Ok", null);
						return;
					}
				
					Intent it = new Intent(mctx, frmRecibos.class);
					// Receipts are started for a result, so returning from them triggers
					// onActivityResult and a fresh LoadDados.
					startActivityForResult(it, MainMod.FRMRECIBOS);
				}
			});
			AsyTskCarregaConfig.execute();
		}
	});


	EBotao frmmenu_butEmpresas =((EBotao) findViewById(R.id.frmmenu_butEmpresas));
	frmmenu_butEmpresas.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Company selection has no busy or access check; its result is handled by the
			// FRMSELEMPRESAS branch of onActivityResult.
			Intent it = new Intent(mctx, frmSelEmpresa.class);
			startActivityForResult(it,MainMod.FRMSELEMPRESAS);				
		}
	});
	
	EBotao frmmenu_butLogoff =((EBotao) findViewById(R.id.frmmenu_butLogoff));
	frmmenu_butLogoff.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Logoff first runs LogOut_Utilizador; when it closes, LimpaLixo_e_chama_Login deletes
			// the company databases and shows the login dialog.
			LogOut_Utilizador  lu = new LogOut_Utilizador(mctx);
			lu.setOnFechouListener(new LogOut_Utilizador.onFechou()
			{
				@Override
				public void onFechou()
				{
					new LimpaLixo_e_chama_Login(mctx).execute();
				}
			});
			
			lu.execute();
		}
	});
	
	EBotao frmmenu_butFaturacao =((EBotao) findViewById(R.id.frmmenu_butFaturacao));		
	frmmenu_butFaturacao.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Busy check on frmFaturaCli0, access key "frmFaturaCli1"; the rest matches the orders
			// button, with the screen opened by a plain startActivity.
			if(isBusy(frmFaturaCli0.class)) return;			
			
			if(!MainMod.CheckAcesso("frmFaturaCli1", "Faturação de Clientes", ""))
			{
				EAlert m_Alert = new EAlert(mctx);
				m_Alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
				return;				
			}
			
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Aguarde por favor", "Carregando configurações da faturação...");
			
			CarregaConfiguracoesIniciais AsyTskCarregaConfig = new CarregaConfiguracoesIniciais(mctx, MainMod.config_Utilizador);
			AsyTskCarregaConfig.setOnDoneListener(new CarregaConfiguracoesIniciais.onDoneListener() 
			{					
				@Override
				public void onDone(RetDiversos Ret)
				{
					if(m_pgDialog != null) m_pgDialog.e_dismiss();
					
					if(!Ret.boolResult)
					{					
						EAlert xx = new EAlert(mctx);
						xx.setOnClicouListener(new EAlert.onClicouListener()
						{
							@Override
							public void Clicou(Context ctx, int opcao,	String chave, String grupo, String coment, Object itemObject)
							{
								Intent it = new Intent(mctx, frmSelEmpresa.class);
								startActivityForResult(it,MainMod.FRMSELEMPRESAS);									
							}
						});						
						xx.e_ShowInfoAlert("Atenção", Ret.strResult+".", "Ok", null);
						return;
					}
				
					Intent intent = new Intent(mctx, frmFaturaCli0.class);
					startActivity(intent);	
				}
			});
			AsyTskCarregaConfig.execute();			
		}
	});
	

	EBotao frmmenu_butFaturacaoTouch =((EBotao) findViewById(R.id.frmmenu_butFaturacaoTouch));		
	frmmenu_butFaturacaoTouch.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Touch billing: same flow, opened through frmFtTouch_0.getBaseIntent.
			if(isBusy(frmFtTouch_0.class)) return;			
			
			if(!MainMod.CheckAcesso("frmFtTouch_0", "Faturação de Clientes (Touch)", ""))
			{
				EAlert m_Alert = new EAlert(mctx);
				m_Alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
				return;				
			}
			
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Aguarde por favor", "Carregando configurações da faturação...");
			
			CarregaConfiguracoesIniciais AsyTskCarregaConfig = new CarregaConfiguracoesIniciais(mctx, MainMod.config_Utilizador);
			AsyTskCarregaConfig.setOnDoneListener(new CarregaConfiguracoesIniciais.onDoneListener() 
			{					
				@Override
				public void onDone(RetDiversos Ret)
				{
					if(m_pgDialog != null) m_pgDialog.e_dismiss();
					
					if(!Ret.boolResult)
					{					
						EAlert xx = new EAlert(mctx);
						xx.setOnClicouListener(new EAlert.onClicouListener()
						{
							@Override
							public void Clicou(Context ctx, int opcao,	String chave, String grupo, String coment, Object itemObject)
							{
								Intent it = new Intent(mctx, frmSelEmpresa.class);
								startActivityForResult(it,MainMod.FRMSELEMPRESAS);									
							}
						});						
						xx.e_ShowInfoAlert("Atenção", Ret.strResult+".", "Ok", null);
						return;
					}
				
					Intent it = frmFtTouch_0.getBaseIntent(mctx);
					startActivity(it);				
				}
			});
			AsyTskCarregaConfig.execute();			
		}
	});
	
	EBotao frmmenu_but2Via =((EBotao) findViewById(R.id.frmmenu_but2Via));		
	frmmenu_but2Via.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Document copies: busy check on frmFacturaCli_2Via, access key "frm2Vias", same
			// configuration load.
			if(isBusy(frmFacturaCli_2Via.class)) return;
			
			if(!MainMod.CheckAcesso("frm2Vias", "2ªs Vias de Documentos", ""))
			{
				EAlert m_Alert = new EAlert(mctx);
				m_Alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
				return;				
			}
			
			m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Aguarde por favor", "Carregando configurações da faturação...");
			
			CarregaConfiguracoesIniciais AsyTskCarregaConfig = new CarregaConfiguracoesIniciais(mctx, MainMod.config_Utilizador);
			AsyTskCarregaConfig.setOnDoneListener(new CarregaConfiguracoesIniciais.onDoneListener() 
			{					
				@Override
				public void onDone(RetDiversos Ret)
				{
					if(m_pgDialog != null) m_pgDialog.e_dismiss();
					
					if(!Ret.boolResult)
					{					
						EAlert xx = new EAlert(mctx);
						xx.setOnClicouListener(new EAlert.onClicouListener()
						{
							@Override
							public void Clicou(Context ctx, int opcao,	String chave, String grupo, String coment, Object itemObject)
							{
								Intent it = new Intent(mctx, frmSelEmpresa.class);
								startActivityForResult(it,MainMod.FRMSELEMPRESAS);									
							}
						});						
						xx.e_ShowInfoAlert("Atenção", Ret.strResult+".", "Ok", null);
						return;
					}
				
					Intent intent = new Intent(mctx, frmFacturaCli_2Via.class);
					startActivity(intent);	
				}
			});
			AsyTskCarregaConfig.execute();			
		}
	});
	
	EBotao frmmenu_butListDiv =((EBotao) findViewById(R.id.frmmenu_butListDiv));		
	frmmenu_butListDiv.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Null class: only the dialog, configuration-load and activity-count tests can report
			// busy, since the final opened-activity test needs a class.
			if(isBusy(null)) return;
			
			final EAlert E_Dlg = new EAlert(mctx); 
			E_Dlg.setOnClicouListener(new EAlert.onClicouListener()
			{
				@Override
				public void Clicou(Context ctx, int opcao, String chave, String grupo, String coment, Object itemObject)
				{
					// chave is the selected option's key; the values "1" to "4" match the numeric
					// prefixes of the option list passed to e_ShowSingleSelDialog.
					if(chave==null) return;
					
					Intent it = null;
					
					if(chave.equals("1"))
					{
						// Each listing has its own access key, checked only after the user picks
						// it.
						if(!MainMod.CheckAcesso("frmExtrato", "Extrato de Conta", ""))
						{
							EAlert m_Alert = new EAlert(mctx);
							m_Alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
							return;				
						}
						it = frmImpExtratoCliente.GetBaseIntent(mctx, MainMod.config_Utilizador);
						startActivity(it);
					}
					else if(chave.equals("2"))
					{
						if(!MainMod.CheckAcesso("frmDiario", "Diário de Movimentos", ""))
						{
							EAlert m_Alert = new EAlert(mctx);
							m_Alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
							return;				
						}
						it = frmImpDiarioMov.GetBaseIntent(mctx);
						startActivity(it);
					}
					else if(chave.equals("3"))
					{
						if(!MainMod.CheckAcesso("frmPrestCont", "Prestação de Contas", ""))
						{
							EAlert m_Alert = new EAlert(mctx);
							m_Alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
							return;				
						}
						it = frmImpMapaPrestacaoContas.GetBaseIntent(mctx);
						startActivity(it);
					}
					else if(chave.equals("4"))
					{
						if(!MainMod.CheckAcesso("frmHistMov", "Hist. de Mov. Cliente/Produto", ""))
						{
							EAlert m_Alert = new EAlert(mctx);
							m_Alert.e_ShowInfoAlert("Atenção", "Acesso negado!", "Ok", null);
							return;				
						}
						it = frmImpHistoricoMov.GetBaseIntent(mctx, MainMod.config_Utilizador, "", "");
						startActivity(it);
					}
				}
			});
			
			E_Dlg.setDoVibraSounds(false);
			
			// Options are written as "key:label;" pairs; vibration and sounds are turned off for
			// this dialog before it is shown.
			E_Dlg.e_ShowSingleSelDialog("Indique a listagem pretendida:", "Selecionar", "Voltar", "1:Extrato de Conta;2:Diário de Movimentos;3:Prestação de Contas;4:Hist. de Mov. Cliente/Produto;", "", null);				

		}
	});
	
	vsc._setScrollableListviews(false);
}



/**
 * Uses the no-argument LoadDados constructor, so the last-version warning is enabled.
 */
private void CarregaConfiguracoes()
{
	LoadDados t = new LoadDados();
	t.execute();
}

@Override
public void onBackPressed() 
{
	// Confirmation before leaving; option 1 ends the whole process with System.exit rather than
	// just finishing this activity.
	EAlert xx = new EAlert(mctx);
	xx.e_ShowMultiButtonAlert("Atenção", "Confirma a saida da aplicação?", null, "Sim", "Não");
	xx.setOnClicouListener(new EAlert.onClicouListener()
	{		
		@Override
		public void Clicou(Context ctx, int opcao, String chave, String grupo,
				String coment, Object itemObject) 
		{
			if(opcao == 1) System.exit(0);						
		}
	});	
}

@Override
public void onConfigurationChanged(Configuration newConfig) 
{
	super.onConfigurationChanged(newConfig);
	
	// While ImportaDados is running, a configuration change re-requests the orientation that was
	// saved when the import began.
	if(isLoading)
	{
		setRequestedOrientation(temporientation);
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	MenuItem mnu1 = menu.add(1, mnuManutEmpresas, 1, "Manutenção de Empresas");
	mnu1.setIcon(R.drawable.data_64);		
		
	return true;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) 
{
	super.onActivityResult(requestCode, resultCode, data);
	
	// Coming back from company selection with no user set closes every activity and shuts the app
	// down, skipping the reload below.
	if(requestCode==MainMod.FRMSELEMPRESAS && (MainMod.config_Utilizador.trim().length()==0))
	{		
		E_FechaTodasActivities(this); 
		new FechaApp(this).execute();
		return;
	}
	
	// ParaSair is set by the failure alerts in Login and LoadDados before they open company
	// selection, so the return from there restarts the app; the flag is then cleared and the
	// configuration reloaded.
	if(MainMod.ParaSair)
	{
		MainMod.restartApp(mctx);
	}
	
	MainMod.ParaSair = false;
	
	LoadDados t = new LoadDados();
	t.execute();	
}

private void Login()
{
	// Clears the logged-in state and sets STOP_KEEP_ALIVE_TASK, which makes any running
	// Locks_Keep_Alive loop exit at its next check without reporting an error.
	MainMod.USER_LOGGEDIN=false;	
	MainMod.config_Utilizador="";
	MainMod.STOP_KEEP_ALIVE_TASK=true;
	dlg = new Dlg_Login(mctx);
	
	// Created before the dialog is shown; it is dismissed in the onDone callback after a
	// successful login.
	m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Aguarde por favor", "Autenticando...");
	
	
	dlg.setOnLicErroListener( new Dlg_Login.onLicErroListener()
	{
		@Override
		public void onLicErro(String msgErro)
		{			
			msgErro.startsWith("ex1_");
		}
	});

	dlg.setOnEntrouListener(new Dlg_Login.onEntrouListener()
	{		
		@Override
		public void onEntrou(String utilizador, String Utilizador_Nome)
		{					
			// Login state is set and the keep-alive stop flag cleared before the configuration
			// load, so the keep-alive task started after it does not exit at once.
			MainMod.USER_LOGGEDIN=true;
			MainMod.config_Utilizador = utilizador;
			MainMod.config_Utilizador_Descricao = Utilizador_Nome;
			MainMod.STOP_KEEP_ALIVE_TASK=false;
			
			CarregaConfiguracoesIniciais AsyTskCarregaConfig  = new CarregaConfiguracoesIniciais(mctx, utilizador);
			AsyTskCarregaConfig.setOnDoneListener(new CarregaConfiguracoesIniciais.onDoneListener() 
			{					
				@Override
				public void onDone(RetDiversos Ret)
				{
					m_pgDialog.e_dismiss();
					if(!Ret.boolResult)
					{					
						EAlert xx = new EAlert(mctx);
						xx.setOnClicouListener(new EAlert.onClicouListener()
						{
							@Override
							public void Clicou(Context ctx, int opcao,	String chave, String grupo, String coment, Object itemObject)
							{
								Intent it = new Intent(mctx, frmSelEmpresa.class);
								// Marks the app for restart when company selection returns.
								MainMod.ParaSair = true;
								startActivityForResult(it,MainMod.FRMSELEMPRESAS);									
							}
						});						
						xx.e_ShowInfoAlert("Atenção", Ret.strResult+".", "Ok", null);
						return;
					}

					// Label format: "Utilizador - <name> (<user code>)".
					txtUtilizador.setText("Utilizador - "+MainMod.config_Utilizador_Descricao+" ("+MainMod.config_Utilizador+")");
					
					// The keep-alive task starts only once the user's configuration has loaded
					// successfully.
					Locks_Keep_Alive lka = new Locks_Keep_Alive();
					lka.execute();		
				}
			});
			AsyTskCarregaConfig.execute();

		}
	});
	
	dlg.show();
}

// Another dialog, a configuration load or another screen is already in progress
private boolean isBusy(Class<?> c)
{
	// Tests run in order and the first that holds returns true.
	if(EDialog.E_IsShown) return true;
	if(CarregaConfiguracoesIniciais.IsExecuting) return true;
	if(EActivity.isActivityCreated(c)) return true;
	if(EActivity.getCreatedActivitiesCount() > 1) return true;
	
	return c != null && EActivity.isActivityOpened(c);
}


/**
 * Calls TestaServico once on a background thread and ignores its outcome.
 */
public class TestaServicoTask extends EAsyncTask<Void, String, Void> 
{
	boolean erro = false;
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();		
	}
	
	@Override
	protected Void doInBackground(Void... params) 
	{
		new ServiceConnect(((Activity)mctx),mctx,MainMod.WS_Service_ServerAddress).TestaServico();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
	}
}


/**
 * Background loop that pings the server's lock keep-alive for the current user every
 * LOCK_KEEPALIVE_TIME and restarts the app after repeated failures.
 */
public class Locks_Keep_Alive extends EAsyncTask<Void, String, Void> 
{
	boolean erro = false;
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();		
	}
	
	@Override
	protected Void doInBackground(Void... params) 
	{
		ServiceConnect m_srv = new ServiceConnect(((Activity)mctx),mctx,MainMod.WS_Service_ServerAddress);
		
		RetDiversos retRet = null;
		
		// Failure counter: it starts at 1 and rises on each failed ping, so five failures in a row
		// take it from 1 to 6, which passes the > 5 test; any success resets it to 1.
		int cont = 1;
		
		boolean continua = true;
		
		while(continua && !MainMod.STOP_KEEP_ALIVE_TASK)
		{
			// With no user set, no ping is sent and the loop just sleeps until a user appears or
			// the stop flag is raised.
			if(MainMod.config_Utilizador.trim().length() > 0)
			{			
				try
				{
					retRet = m_srv.Lock_Keep_Alive(MainMod.config_Utilizador);
				}
				catch(Exception e)
				{
					// On an exception in the first call retRet is still null, so a fresh result is
					// created; later exceptions reuse the previous response object with its flag
					// cleared.
					if(retRet==null) retRet = new RetDiversos();
					retRet.boolResult=false;
				}
			
				if (!retRet.boolResult) 
				{
					cont++;
					if(cont > 5) 
					{
						erro = true;
						break;
					}
				} 
				else 
				{
					cont = 1;
				}
			}
			
			try 
			{
				// Sleeps between checks on every pass, including passes without a ping; an
				// interrupt only shortens the wait.
				Thread.sleep(MainMod.LOCK_KEEPALIVE_TIME);
			}catch (InterruptedException e) {}			
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
		
		// Only the failure break sets erro; a loop ended by STOP_KEEP_ALIVE_TASK finishes
		// silently.
		if(erro)
		{			
			MainMod.config_Utilizador="";
			E_FechaTodasActivities(WMenu.this);
			
			final EAlert m_Alert = new EAlert(mctx);
			m_Alert.setOnClicouListener(new EAlert.onClicouListener()
			{
				@Override
				public void Clicou(Context ctx, int opcao, String chave, String grupo, String coment, Object itemObject)
				{
					// Option 1 of the alert restarts the app after every activity has already been
					// closed.
					if(opcao==1) MainMod.restartApp(mctx);
				}
			});
			
			m_Alert.e_ShowInfoAlert("Atenção", MainMod.MSG_SRV_DOWN + "\r\n\r\n" + "A aplicação vai reiniciar.", "Ok", null);			
		}
	}
}

/**
 * Reloads the active configuration into MainMod, fetches the server's first ParamGeral row, then
 * routes the user to company selection, a welcome alert or the login flow.
 */
private class LoadDados extends EAsyncTask<Void, Void, Void>
{
	private EProgressDialog pgDial;			
	/**
	 * Per-run results of ActDados, read by onPostExecute on the UI thread.
	 */
	private boolean mNaoExistemEmpresas  = false;
	private boolean mJaImportouEmpresa=false;	
	private String mNomeEmpresa = "";
	private String mtxtGuia="";
	private String mtxtVendedor = "";
	private int mTemImagens=0;
	/**
	 * mcontrolaver decides whether the last-version warning may appear; the no-argument
	 * constructor enables it.
	 */
	private boolean mcontrolaver;
	public LoadDados(){ mcontrolaver = true;}
	public LoadDados(boolean controlaver){ mcontrolaver = controlaver;}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		pgDial = EProgressDialog.e_CreateProgressDialog(mctx, false, "Aguarde por favor", "Carregando Configurações...");		

	}

	@SuppressLint({ "UseValueOf", "NewApi" })
	@Override
	protected Void doInBackground(Void... ps)
	{
		ActDados();
		
		// Uses the server address ActDados just loaded; a failed query leaves
		// MainMod.config_ParamGeral unchanged, as does an empty result list.
		RetDiversos Ret = new ServiceConnect((Activity)mctx, mctx, MainMod.WS_Service_ServerAddress).Get_Server_Data_XML("ParamGeral", "Select  Top 1 * from ParamGeral ");
		
		if(Ret.boolResult)
		{
			List<?> list =  ServiceConnect.parseSoapXml(Ret.retMsg, "ParamGeral",TBL_ParamGeral.class);
			if (list.size() > 0) MainMod.config_ParamGeral = (TBL_ParamGeral) list.get(0);
		}	
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		if(pgDial!=null) pgDial.e_dismiss();
		
		txtEmpresa.setText(mNomeEmpresa);		
		
		updClient.InitUpdateClient((Activity)mctx, MainMod.WS_Service_ServerAddress, MainMod.WS_Service_SQLServer, MainMod.WS_Service_SQLLogin, MainMod.WS_Service_SQLPassword, MainMod.WS_Service_SQLDataBase, appname, apppackage, appversion);
		
		// CheckLastVersion is consulted only when this task was built with version control on.
		if (mcontrolaver && !MainMod.CheckLastVersion())
		{
			EAlert m_Alert = new EAlert(mctx);
			m_Alert.e_ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok", null);
		}
		
		// Without a configured company the user goes straight to company selection and the
		// remaining checks, including login, are skipped.
		if(!MainMod.ExisteEmpresaConfig(mctx))
		{
			Intent it = new Intent(mctx, frmSelEmpresa.class);
			startActivityForResult(it,MainMod.FRMSELEMPRESAS);		
			return;
		}		
		
		// The welcome alert is non-blocking, so the Bluetooth and login steps below still run
		// while it is shown.
		if(mNaoExistemEmpresas)
		{
			final EAlert m_Alert = new EAlert(mctx);
			m_Alert.setOnClicouListener(new EAlert.onClicouListener()
			{
				@Override
				public void Clicou(Context ctx, int opcao, String chave, String grupo, String coment, Object itemObject)
				{
					Intent it = new Intent(mctx, frmSelEmpresa.class);
					startActivityForResult(it,MainMod.FRMSELEMPRESAS);						
				}
			});
			m_Alert.e_ShowInfoAlert("Bem Vindo ao WeFatLine Android", "Para começar a trabalhar, crie uma empresa.", "Ok", null);			
		}
		
		
		// Bluetooth is checked for every printer model except the PDF document model.
		if(MainMod.config_PrinterModel!=BluetoothPrinter.modPDFDocument)
		{
			Funcoes.CheckBluetoothEnabled((Activity)mctx);
		}
		
		
		// Login is started only when no user is logged in; a successful service check leads to
		// LimpaLixo_e_chama_Login, a failure to company selection with ParaSair set.
		if(!MainMod.USER_LOGGEDIN)
		{
			CheckService_GetNomeEmpresa t = new CheckService_GetNomeEmpresa(
					mctx,
					MainMod.WS_Service_ServerAddress,
					MainMod.WS_Service_SQLServer,
					MainMod.WS_Service_SQLDataBase,
					MainMod.WS_Service_SQLLogin,
					MainMod.WS_Service_SQLPassword,
					true);
			
			t.setOnConnectListener(new CheckService_GetNomeEmpresa.onConnectListener() 
			{				
				@Override
				public void onConnect(RetDiversos Ret) 
				{
					if(Ret.boolResult)
					{						
						LimpaLixo_e_chama_Login diria_tudo_e_chama_o_login = new  LimpaLixo_e_chama_Login(mctx);
						diria_tudo_e_chama_o_login.execute();
					}
					else
					{
						EAlert a = new EAlert(mctx);
						a.setOnClicouListener(new EAlert.onClicouListener()
						{
							@Override
							public void Clicou(Context ctx, int opcao, String chave, String grupo, String coment, Object itemObject)
							{
								Intent it = new Intent(mctx, frmSelEmpresa.class);
								MainMod.ParaSair = true;
								startActivityForResult(it,MainMod.FRMSELEMPRESAS);									
							}
						});
						a.e_ShowInfoAlert("Atenção", Ret.strResult, "Ok", null);
					}
				}
			});	

			t.execute();					
		}
	}


	@SuppressLint("CutPasteId")
	private void ActDados()
	{
		// Every MainMod server field is cleared first, so a missing row or a failed open leaves
		// empty values instead of those of the previous company.
		mNaoExistemEmpresas = true;
		mJaImportouEmpresa =false;
		MainMod.config_PodeGerarPDF=0;
		
		DB_Config dbConf = new DB_Config(mctx, MainMod.DB_ConfigName);
		String NomeEmpresa="";
		
		MainMod.WS_Service_ServerAddress="";			
		MainMod.WS_Service_SQLServer = "";
		MainMod.WS_Service_SQLLogin = "";
		MainMod.WS_Service_SQLPassword = "";
		MainMod.WS_Service_SQLDataBase = "";			
		MainMod.LastUserSelected = "";

		try
		{
			dbConf.open();
			// mNaoExistemEmpresas ends true if the open throws or if no row has activo=1; only the
			// first active row is used.
			mNaoExistemEmpresas = false;
			Cursor curs = dbConf.rawQuery_COLLATE("Select TamanhoTexto, NomeEmpresa, ServerAddress, SQLServer, SQLLogin, SQLPassword, SQLDatabase, LastUserSelected, FileName, Utilizador, MaxRegGrelhas, VibraAlertas, TocaAlertas, IFNull(PrinterModel,0) as PrinterModel,SQLServerLic, SQLLoginLic, SQLPasswordLic , PesqProTresNiveis , LastVersion , ImgSize, FontSize, TamanhoTouch  From Configura  where activo=1 ", null);
			if(curs.moveToNext())
			{
				NomeEmpresa = curs.getString(curs.getColumnIndex("NomeEmpresa"));
				MainMod.WS_Service_ServerAddress = curs.getString(curs.getColumnIndex("ServerAddress"));
				MainMod.WS_Service_SQLServer = curs.getString(curs.getColumnIndex("SQLServer"));
				MainMod.WS_Service_SQLLogin = curs.getString(curs.getColumnIndex("SQLLogin"));
				MainMod.WS_Service_SQLPassword = curs.getString(curs.getColumnIndex("SQLPassword"));
				MainMod.WS_Service_SQLDataBase = curs.getString(curs.getColumnIndex("SQLDatabase"));
				MainMod.LastUserSelected = curs.getString(curs.getColumnIndex("LastUserSelected"));
				MainMod.DB_EmpresaName = curs.getString(curs.getColumnIndex("FileName"));
				VibraSounds.TocaSonsAlerta = curs.getInt(curs.getColumnIndex("TocaAlertas"));
				VibraSounds.VibraAlerta = curs.getInt(curs.getColumnIndex("VibraAlertas"));
				MainMod.config_PrinterModel = curs.getInt(curs.getColumnIndex("PrinterModel"));
				MainMod.WS_Service_SQLServerLIC = curs.getString(curs.getColumnIndex("SQLServerLic"));
				MainMod.WS_Service_SQLLoginLIC = curs.getString(curs.getColumnIndex("SQLLoginLic"));
				MainMod.WS_Service_SQLPasswordLIC = curs.getString(curs.getColumnIndex("SQLPasswordLic"));
				MainMod.PesqProTresNiveis = curs.getInt(curs.getColumnIndex("PesqProTresNiveis"));
				MainMod.lastVersion = curs.getString(curs.getColumnIndex("LastVersion"));
				MainMod.config_ImgSize = curs.getInt(curs.getColumnIndex("ImgSize"));
				MainMod.config_FontSize = curs.getInt(curs.getColumnIndex("FontSize"));
				MainMod.config_tamanhotexto = curs.getInt(curs.getColumnIndex("TamanhoTexto"));
				// The list-view text size is derived as the base text size plus 2, e.g. 14 gives
				// 16.
				MainMod.config_tamanhotextocablvw = MainMod.config_tamanhotexto+2;
				MainMod.config_TamanhoTouch = curs.getInt(curs.getColumnIndex("TamanhoTouch"));

			}
			else
			{
				mNaoExistemEmpresas = true;
			}
			
			curs.close();
			dbConf.close();			

			m_srv = new ServiceConnect(m_activity, mctx, MainMod.WS_Service_ServerAddress);
			
			// With no stored company name the label becomes "<SQLServer>.<SQLDataBase>"; with no
			// active row both are empty and the label is ".".
			if(NomeEmpresa.trim().length()==0)
			{
				mNomeEmpresa = MainMod.WS_Service_SQLServer + "." + MainMod.WS_Service_SQLDataBase;
			}
			else
			{
				mNomeEmpresa = NomeEmpresa ;
			}
			
			// Closes any open company database and drops the reference.
			if(MainMod.dbEmp_IsOpen())
			{
				MainMod.dbEmp.close();
				MainMod.dbEmp=null;
			}		
			
			// Stored zeros mean unset: font size defaults to 1 and image size to 120.
			if(MainMod.config_FontSize==0) MainMod.config_FontSize = 1;
			if(MainMod.config_ImgSize==0) MainMod.config_ImgSize = 120;
		}
		catch(Exception e1)
		{
			if(dbConf.Database().isOpen()) dbConf.close(); 
			e1.printStackTrace();
		}

		// These two settings come from SaveSettings and are read even when the configuration
		// database failed.
		MainMod.UsaScannerCom = SaveSettings.getIntSetting(mctx, "UsaScannerCom",0);
		MainMod.config_PodeGerarPDF = SaveSettings.getIntSetting(mctx,"podegerarpdf",0);		
	}	

}


/**
 * Deletes the local company databases, then opens the login dialog on the UI thread.
 */
private class LimpaLixo_e_chama_Login extends EAsyncTask<Void, String, Void>
{
	/**
	 * Shadows the activity's mctx with the context given to the constructor.
	 */
	Context mctx;
	public LimpaLixo_e_chama_Login(Context m_mctx)
	{
		mctx = m_mctx;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) 
	{
		// java.io.File collapses the doubled leading slash, giving
		// /data/data/<package>/databases/; listFiles returns null if the folder is missing, and
		// then nothing is deleted.
		File dirBasesDados = new File("//data/data/"+mctx.getPackageName()+"/databases/");
		File fileArr[] =  dirBasesDados.listFiles();
		
		if(fileArr != null)
		{
			for (File f : fileArr)
			{
				if (f.isFile())
				{
					String fname = f.getName();
					
					// Case-insensitive prefix test: "WeFatLineConfig.db" and "db_device" are kept,
					// any other plain file such as "Empresa1" is deleted; subfolders are left
					// alone.
					if( !fname.toLowerCase().startsWith("wefatlineconfig") && !fname.toLowerCase().startsWith("db_dev") )
					{
						f.delete();						
					}
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
		
		// Runs after the deletions finish, so the login starts with only the configuration and
		// device databases left.
		Login();
	}	
}

/**
 * Asks the SOAP service to export the company data, polls until the export file is ready,
 * downloads it in Base64 chunks over the local company database file, then records the company
 * name and app version in the active Configura row.
 */
public class ImportaDados extends EAsyncTask<Void, String, Boolean>
{
	public Context Ctx;
	private  EProgressDialog pgdial;
	private String lastErrorMsg ="";
	private String relatInconsist ="";
	
	protected void onProgressUpdate(String... values) 
	{
		// pgdial is created in onPreExecute, before any progress can be published.
		pgdial.e_setMessage(values[0]); 
		super.onProgressUpdate(values);
	}	
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// The screen is kept on and the orientation saved for the whole import; both are released
		// in onPostExecute.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		pgdial = EProgressDialog.e_CreateProgressDialog(mctx, false, "Aguarde por favor", "Importando dados...");
		
		temporientation = getRequestedOrientation();
		isLoading = true;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);	
	
		if(pgdial != null)pgdial.e_dismiss();
		
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		
		// Success and failure both end in CarregaConfiguracoes, on failure only after the error
		// alert is acknowledged.
		if(!result)
		{			
			EAlert xx = new EAlert(mctx);
			xx.setOnClicouListener(new EAlert.onClicouListener()
			{
				@Override
				public void Clicou(Context ctx, int opcao, String chave, String grupo, String coment, Object itemObject) 
				{
					CarregaConfiguracoes();
				}
			});
			
			xx.e_ShowInfoAlert("Erro", lastErrorMsg, "Ok", null);
		}
		else
		{
			if(relatInconsist.length() > 0)
			{			
				new EAlert(mctx).e_ShowInfoAlert("ALERTA IMPORTANTE!", "Foram detetadas as inconsistências seguintes: \r\n"+relatInconsist, "Ok", null);
			}
			CarregaConfiguracoes();
		}
		
		isLoading = false;
	}

	@SuppressLint({ "UseValueOf", "SdCardPath" })
	@Override
	protected Boolean doInBackground(Void... params)
	{
		boolean ret = false;
		lastErrorMsg ="";
			
		String SOAP_ACTION = "http://tempuri.org/IAndroidImport/SQLToSQLite_WeFatLine";
		String METHOD_NAME = "SQLToSQLite_WeFatLine";

		String url = MainMod.WS_Service_ServerAddress;;
		// Each PropertyInfo becomes a named child of the request in the order added; the names
		// must match the service operation's parameters.
		SoapObject request = new SoapObject("http://tempuri.org/",METHOD_NAME);

		PropertyInfo pi = new PropertyInfo();
		pi.setName("i_pp");
		pi.setValue("<SERVICE_PIN>");
		request.addProperty(pi);			
		
		pi = new PropertyInfo();
		pi.setName("i_ser");
		pi.setValue(MainMod.WS_Service_SQLServer);
		request.addProperty(pi);	

		pi = new PropertyInfo();
		pi.setName("i_db");
		pi.setValue(MainMod.WS_Service_SQLDataBase);
		request.addProperty(pi);	

		pi = new PropertyInfo();
		pi.setName("i_l");
		pi.setValue(MainMod.WS_Service_SQLLogin);
		request.addProperty(pi);
		
		pi = new PropertyInfo();
		pi.setName("i_p");
		pi.setValue(MainMod.WS_Service_SQLPassword);
		request.addProperty(pi);			

		pi = new PropertyInfo();
		pi.setName("utilizador");
		pi.setValue(MainMod.config_Utilizador);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("deviceid");
		pi.setValue(MainMod.Device_ID);
		request.addProperty(pi);		
		
		pi = new PropertyInfo();
		pi.setName("ls");
		pi.setValue(MainMod.WS_Service_SQLServerLIC);
		request.addProperty(pi);			

		pi = new PropertyInfo();
		pi.setName("lu");
		pi.setValue(MainMod.WS_Service_SQLLoginLIC);
		request.addProperty(pi);			

		pi = new PropertyInfo();
		pi.setName("lp");
		pi.setValue(MainMod.WS_Service_SQLPasswordLIC);
		request.addProperty(pi);		
		
		pi = new PropertyInfo();
		pi.setName("appversion");
		pi.setValue(Funcoes.String_getManifestVersion(mctx));
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("androidversion");
		pi.setValue(Funcoes.String_getAndroidVersion());
		request.addProperty(pi);


		// Turns off HTTP keep-alive connection reuse for the whole process, not just this call.
		System.setProperty("http.keepAlive", "false");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		// dotNet makes ksoap2 serialize the request in the form a .NET service expects.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);			

		HttpTransportSE androidHttpTransport=null;

		try
		{
			// Timeout of 120000 ms, i.e. two minutes per call; if the transport cannot be built
			// the task returns false with no message.
			androidHttpTransport = new HttpTransportSE(url,120000);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return ret;
		}

		long FFileLen=0;
		long ExtrFileSize=0;

		try 
		{
			publishProgress("Preparando dados!");
			androidHttpTransport.call(SOAP_ACTION, envelope);			

			String strRet = envelope.getResponse().toString();
			
			// The first response is a handle to the export file, unless it starts with "exp_" in
			// any case, which marks an error text.
			if(strRet.toLowerCase().startsWith("exp_"))
			{
				lastErrorMsg=strRet;
				return false;
			}
			
			ServiceConnect srv = new ServiceConnect(m_activity, mctx, MainMod.WS_Service_ServerAddress);
			
			String nomeficheiro = "";
			
			// Poll until the server has the exported file ready ("name|size")
			while(true)
			{
				// CheckFile result: empty means an error (its message comes from srv), length 1
				// means not ready yet and waits 2 seconds, anything longer is "name|size", e.g.
				// "x|150000" gives nomeficheiro "x" and ExtrFileSize 150000.
				String chkRet = srv.CheckFile(strRet);
				
				if(chkRet.length()==0)
				{
					lastErrorMsg = srv.lastErrorMsg;
					return false;
				}
				
				if(chkRet.length() > 1 )
				{
					// FFileLen, in decoded bytes, ends the download loop, while ExtrFileSize
					// bounds the chunk offsets within the server file.
					FFileLen = srv.GetFileSize(strRet);
					
					publishProgress("Copiando dados!");
					
					// The company database is closed before its file is overwritten.
					if (MainMod.dbEmp_IsOpen()) MainMod.dbEmp.close();
					
					nomeficheiro = chkRet.substring(0,chkRet.indexOf("|") );
					ExtrFileSize = Funcoes.long_Parse( chkRet.substring(chkRet.indexOf("|") + 1) );
																			
					break;
				}
				else
				{
					Thread.sleep(2000);					
				}
			}
			
			

			int cont=0;			
			FileOutputStream fos = null;

			try 
			{
				fos = new FileOutputStream(new File("//data/data/"+mctx.getPackageName()+"/databases/" + MainMod.DB_EmpresaName));
				long BytesTransfered=0;	
				long BlockSize = MainMod.FileGet_ChunkSize;
				
				long TransferedSize=0;

				String FileChunk="";
				byte decodedBytes[] =null;

				while(BytesTransfered<FFileLen)
				{	
					// The last block is trimmed to fit: with ExtrFileSize 150000 and chunk size
					// 65536, offsets run 0, 65536, 131072 and the third block asks for 150000 -
					// 131072 = 18928.
					if (TransferedSize + BlockSize > ExtrFileSize) BlockSize = ExtrFileSize - TransferedSize;
					
					FileChunk = srv.GetFileChuk(nomeficheiro, TransferedSize, BlockSize);
					
					// A chunk that ServiceConnect.isError takes for server error text is not
					// written. The same offset is requested again because TransferedSize is not advanced.
					if (!ServiceConnect.isError(FileChunk.trim()))
					{
						// The offset advances by the requested block size, the loop counter by the
						// decoded byte count.
						TransferedSize+=BlockSize;

						decodedBytes = Base64.decode(FileChunk);
						
						fos.write(decodedBytes);

						BytesTransfered+=decodedBytes.length;

						// Progress is a raw double, e.g. 65536 of 150000 bytes shows
						// 43.690666666666665%.
						publishProgress("Copiando dados (" + Double.valueOf(100 * BytesTransfered) / Double.valueOf(FFileLen) +"%)");
					}
					else
					{
						// Error chunks are counted over the whole download and never reset; the
						// fourth one aborts with its text as the message.
						cont++;
						if(cont>3) 
						{
							lastErrorMsg = FileChunk;
							break;
						}
					}			
				}

				fos.close();

				// An aborted download returns before KillFile, so the server copy is not deleted.
				if(cont>3) return false;

				srv.KillFile(nomeficheiro);
				publishProgress("Verificando base de dados !");
				
				String NomeEmp="";
				DB_Empresa dbEmpresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				// A failure reading the name only sets lastErrorMsg; the import goes on and writes
				// an empty company name.
				try
				{
					dbEmpresa.open();
					Cursor c = dbEmpresa.rawQuery_COLLATE("Select NomeEmpresa from ParamGeral", null);
					if(c.moveToFirst())
					{
						NomeEmp = c.getString(c.getColumnIndex("NomeEmpresa"));
					}
					c.close();
					dbEmpresa.close();
				}catch (Exception e) {lastErrorMsg = e.getMessage();}

				DB_Config dbConfig = new DB_Config(mctx,MainMod.DB_ConfigName);
				dbConfig.open();			
				 Calendar Dcalend = new GregorianCalendar();	
	             Funcoes.string_getCalendarDate(Dcalend);
			
				ContentValues cv;

				cv = new ContentValues();
				cv.put("NomeEmpresa", NomeEmp);
				cv.put("LastVersion", MainMod.Mov_AppVersion);
				
				// Updates the row(s) with activo=1; ActDados later reads LastVersion back into
				// MainMod.lastVersion.
				dbConfig.Database().update("Configura", cv, "activo=1", null);

				dbConfig.close();

				dbEmpresa.open();

				dbEmpresa.close();
				ret=true;
			} 
			catch (Exception ex) 
			{
				// Closes the output stream if copying or the steps after it fail.
				if(fos != null) try { fos.close(); } catch (Exception e2) {}
				lastErrorMsg = ex.getMessage();
				ret=false;
			}

		} 
		catch (ConnectException ex)
		{
			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			ret=false;
		}
		catch (SocketTimeoutException ex) 
		{
			lastErrorMsg = ex.getMessage();
			ret=false;
		}		
		catch (SocketException ex) 
		{
			lastErrorMsg = ex.getMessage();
			ret=false;
		}		
		catch (Exception ex) 
		{
			lastErrorMsg = ex.getMessage();
			ret=false;
		}		

		return ret;
	}
}


}
