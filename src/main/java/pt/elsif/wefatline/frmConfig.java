/*
 * Edits one connection record in the local SQLite table Configura, plus printer, PDF and scanner
 * flags kept in app settings. GetBaseIntent packs a mode and a record number, and onCreate reads
 * them back after binding every view. LoadDados then fills the fields, either from that record or
 * from template values when the mode is "N". A scanned QR code can overwrite the server fields
 * through onActivityResult. Saving runs in order: an asynchronous service call fetches the company
 * name, then SaveDados0 may warn, SaveDados validates and writes, and the screen restarts the app
 * or finishes.
 */
package pt.elsif.wefatline;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * The screen state sits in fields bound in onCreate; m_modo and m_numreg decide whether SaveDados
 * inserts a new row or updates an existing one.
 */
public class frmConfig extends EActivity {

	private Context mctx;

	private EPicBotao butQRConfig;
	private Button butPrintersDialog;

	private ETextBox txtServerAddress,txtSQLServer,txtSQLLogin,txtSQLPassword,txtSQLDatabase,txtSQLServerLIC,txtSQLLoginLIC,txtSQLPasswordLIC;
	private ETextBox txtBlueAddr;
	private ECheckBox conf_PesqProTresNiveis;
	/**
	 * Holds the licensing server as loaded, so SaveDados0 can detect a change; in mode "N" it
	 * stays empty, and since SaveDados rejects an empty licensing server, a new record always
	 * reaches the restart alert unless the text size also changed.
	 */
	private String temp_LicServer="";

	/**
	 * Snapshot of SQL server plus database as loaded, e.g. "srv1" and "db1" give "srv1db1";
	 * SaveDados compares the current pair against it to detect a switch of company.
	 */
	private StringBuilder tempSQL = new StringBuilder();

	/**
	 * Set only when the service check succeeds, and written into NomeEmpresa by SaveDados.
	 */
	private String m_nomeempresa_do_servico ="";
	/**
	 * Upper-cased mode from the intent: "N" inserts a new row and "A" updates row m_numreg.
	 */
	private String m_modo="";
	private int m_numreg=0;


	private Esel eselModeloImpressora;
	private EMaisMenos evalTamanhoTouch;
	private MinMaxSeekBar mmMaxRegGrelhas;

	/**
	 * pModo must not be null because it is upper-cased here; onCreate upper-cases it again on
	 * read.
	 */
	public static Intent GetBaseIntent(Context packageContext,String pModo,int pNumReg) {
		Intent dIntent = new Intent(packageContext, frmConfig.class);
		Bundle b = new Bundle();
		b.putString("modo", pModo.toUpperCase());
		b.putInt("numreg", pNumReg);
		dIntent.putExtras(b);
		return dIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Boolean lBigScr = Funcoes.boolean_IsBigDisplay();
		// Kept so the save listener can pass the activity, since inside the anonymous class "this"
		// is the listener.
		final Context lThis = this;
		mctx = this;
		setContentView(R.layout.frmconfig);

		MainMod.Aplica_Gradientes_Activity(this,R.id.frmconfig_lo_base);

		butQRConfig = (EPicBotao) findViewById(R.id.butQRConfig);
		butQRConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scanned text comes back in onActivityResult under request code
				// MainMod.FRMSCANNER_0.
				Intent dIntent = frmScanner_0.GetBaseIntent(mctx);
				startActivityForResult(dIntent, MainMod.FRMSCANNER_0);
			}
		});

		txtServerAddress = (ETextBox) findViewById(R.id.conf_txtServerAddress);
		txtSQLServer = (ETextBox) findViewById(R.id.conf_txtSQLServer);
		txtSQLLogin = (ETextBox) findViewById(R.id.conf_txtSQLLogin);
		txtSQLPassword = (ETextBox) findViewById(R.id.conf_txtSQLPassword);
		txtSQLDatabase = (ETextBox) findViewById(R.id.conf_txtSQLDatabase);

		txtSQLServerLIC = (ETextBox) findViewById(R.id.conf_txtSQLServerLic);
		txtSQLLoginLIC = (ETextBox) findViewById(R.id.conf_txtSQLLoginLic);
		txtSQLPasswordLIC = (ETextBox) findViewById(R.id.conf_txtSQLPasswordLic);

		eselTamanhoTexto = (Esel) findViewById(R.id.conf_eselTamanhoTexto);
		eselTamanhoTexto.e_setLista(MainMod.lista_TamanhoTexto);
		eselTamanhoTexto.e_setTitle("Tamanho do Texto",false);

		eselModeloImpressora = (Esel) findViewById(R.id.conf_eselModeloImpressora);
		// The selector gets the two model lists joined into one string.
		eselModeloImpressora.e_setLista(BluetoothPrinter.ListaModeloImpressora+BluetoothPrinter.ListaModeloImpressora_Adic1);
		eselModeloImpressora.e_setTitle("Modelo de Impressora",false);

		eselModeloImpressora.setOnClicouListener(new Esel.onClicouListener() {
			@Override
			public void onClicou(Esel.Record pRecord) {
				// The record key is parsed as an integer, so a non-numeric key would throw
				// NumberFormatException.
				int lModelo = Integer.valueOf(pRecord.key);
				// Re-enabled first, so that moving away from the PDF model gives the checkbox
				// back.
				chkPodeGerarPDF.setEnabled(true);
				if (lModelo == BluetoothPrinter.modSunmiV2) {
					// For the modSunmiV2 model a fixed printer address is written into the address
					// field.
					txtBlueAddr.setText("00:11:22:33:44:55");
				} else if (lModelo == BluetoothPrinter.modPDFDocument) {
					// With the PDF document model the separate PDF option is cleared and locked.
					chkPodeGerarPDF.setChecked(false);
					chkPodeGerarPDF.setEnabled(false);
				}
			}
		});

		chkVibraAlertas = (ECheckBox) findViewById(R.id.conf_chkVibraAlertas);
		chkTocaAlertas = (ECheckBox) findViewById(R.id.conf_chkTocaAlertas);
		txtBlueAddr = (ETextBox) findViewById(R.id.conf_txtBlueAddr);
		chkPodeGerarPDF = (ECheckBox) findViewById(R.id.conf_chkPodeGerarPDF);
		chkUsaScannerCom = (ECheckBox) findViewById(R.id.conf_chkUsaScannerCom);
		evalTamanhoTouch = (EMaisMenos) findViewById(R.id.conf_evalTamanhoTouch);
		// Touch size is a whole number limited to 20 through 200.
		evalTamanhoTouch.e_setDecimais(0);
		evalTamanhoTouch.e_setMinMax(20, 200);

		butGravar = (EBotao) findViewById(R.id.conf_butGravar);
		// Saving waits for the service to return the company name; only a successful result
		// reaches InicioGravar, and any other result shows an alert and writes nothing.
		butGravar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// GETNOME EMPRESA
				final CheckService_GetNomeEmpresa lCheckService_GetNomeEmpresa = new CheckService_GetNomeEmpresa(lThis,txtServerAddress.getText().toString(),txtSQLServer.getText().toString(),txtSQLDatabase.getText().toString(),txtSQLLogin.getText().toString(),txtSQLPassword.getText().toString(),false);
				lCheckService_GetNomeEmpresa.setOnConnectListener(new CheckService_GetNomeEmpresa.onConnectListener() {
					@Override
					public void onConnect(RetDiversos pRetDiversos) {
						if (pRetDiversos.boolResult) {
							m_nomeempresa_do_servico = pRetDiversos.strResult;
							InicioGravar();
						} else {
							m_nomeempresa_do_servico = "";
							EAlert la = new EAlert(mctx);
							// Messages with the "exp_" prefix are shown without its four
							// characters, e.g. "exp_Timeout" becomes "Timeout".
							la.e_ShowInfoAlert("Atenção", pRetDiversos.strResult.startsWith("exp_") ? pRetDiversos.strResult.substring(4) : pRetDiversos.strResult, "Ok", null);
						}
					}
				});
				lCheckService_GetNomeEmpresa.execute();
			}
		});

		butPrintersDialog=(Button)findViewById(R.id.butPrintersDialog);
		butPrintersDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog starts from the current address, and only a positive result replaces
				// it.
				PrintersDialog dialog = new PrintersDialog(mctx, txtBlueAddr.getText().toString());
				dialog.setCancelable(true);
				dialog.setOnPrintersDialogResultListener(new PrintersDialog.OnPrintersDialogResultListener() {
					@Override
					public void OnPrintersDialog(Boolean pResult, String pNewPrinterAddress) {
						if (pResult) {
							txtBlueAddr.setText(pNewPrinterAddress);
						}
					}
				});
				dialog.show();
			}
		});

		// With no extras, m_modo stays "" and m_numreg stays 0, so LoadDados takes the query
		// branch for record 0.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("modo")) {
				m_modo = extras.getString("modo");
				m_modo =  m_modo.toUpperCase();
			}
			if (extras.containsKey("numreg")) {
				m_numreg = extras.getInt("numreg");
			}
		}

		// Bound before LoadDados, because LoadDados sets this checkbox; every view must be bound
		// before that call.
		conf_PesqProTresNiveis = (ECheckBox)findViewById(R.id.conf_PesqProTresNiveis);


		LoadDados();
	}



	private void InicioGravar() {
		SaveDados0();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// -1 is the value of Activity.RESULT_OK.
			if (resultCode == -1) { // RESULT_OK
				if (requestCode == MainMod.FRMSCANNER_0) {
					// A null data intent throws here and lands in the outer catch, which only logs
					// it.
					Bundle b = data.getExtras();
					String lcodebar = b.getString("barcode");
					// QRCodeConfig parses the scanned text, and each field is then read by its
					// key.
					QRCodeConfig lQRCodeConfig = new QRCodeConfig("WEuroGest");
					lQRCodeConfig.Init(lcodebar);
					try {
						txtServerAddress.setText("http://"+lQRCodeConfig.getValue("WS_Address")+":"+lQRCodeConfig.getValue("WS_Port")+"/AndroidImportService");
						txtSQLServer.setText(lQRCodeConfig.getValue("WS_SQLServer"));
						txtSQLLogin.setText(lQRCodeConfig.getValue("WS_SQLLogin"));
						txtSQLPassword.setText(lQRCodeConfig.getValue("WS_SQLPassword"));
						txtSQLDatabase.setText(lQRCodeConfig.getValue("WS_SQLDB"));
						txtSQLServerLIC.setText(lQRCodeConfig.getValue("WS_SQLServerLIC"));
						txtSQLLoginLIC.setText(lQRCodeConfig.getValue("WS_SQLLoginLIC"));
						txtSQLPasswordLIC.setText(lQRCodeConfig.getValue("WS_SQLPasswordLIC"));
					} catch (Exception e) {
						// Fields set before a failing key keep their new values; only the toast
						// reports the failure.
						Toast.makeText(mctx,"Não foi possível ler o conteúdo do QRCode",Toast.LENGTH_LONG).show();
					};
				}
			}
		} catch (Exception e) {
			Log.e("Scan", e.getMessage(), e);
		};
	}


	/**
	 * Bound in onCreate, loaded in LoadDados and read in SaveDados.
	 */
	ECheckBox chkVibraAlertas,chkTocaAlertas,chkPodeGerarPDF,chkUsaScannerCom;

	Esel eselTamanhoTexto;

	private void SaveDados0() {
		// A "/" in the SQL server name first asks for confirmation, and the save continues only
		// when the listener reports button 1.
		if (txtSQLServer.getText().toString().contains("/")) {
			EAlert ln = new EAlert(mctx);
			ln.setOnClicouListener(new EAlert.onClicouListener() {
				@Override
				public void Clicou(Context pBase,int pQualbotao, String pQualOp, String pStrRetornada, String pVlrRetornado, Object pOjectoRetornado) {
					if (pQualbotao==1) {
						if (SaveDados()) {
							// The selector key is compared with the text size in use; if they
							// differ, the app restarts instead of returning to the caller.
							if (Funcoes.int_dr(eselTamanhoTexto.e_getChave()) != MainMod.config_tamanhotexto) {
								EAlert ln = new EAlert(mctx);
								ln.setOnClicouListener(new EAlert.onClicouListener() {
									@Override
									public void Clicou(Context pBase,int pQualbotao, String pQualOp, String pStrRetornada, String pVlrRetornado, Object pOjectoRetornado) {
										MainMod.restartApp(mctx);
									}
								});
								ln.e_ShowInfoAlert("Atenção","Alterou o tamanho do texto.\r\nA aplicação vai reiniciar.","Ok",null);
							} else {
								// Returns RESULT_OK to the activity that opened this screen.
								setResult(RESULT_OK);
								finish();
							}
						}
					}
				}
			});
			ln.e_ShowMultiButtonAlert("Atenção", "A definição do servidor de SQL contêm / no seu nome.\nO que normalmente é usado para várias instâncias de SQL seria \\.", null, "Continuar", "Cancelar");
		} else {
			if (SaveDados()) {
				if (Funcoes.int_dr(eselTamanhoTexto.e_getChave()) != MainMod.config_tamanhotexto) {
					EAlert ln = new EAlert(mctx);
					ln.setOnClicouListener(new EAlert.onClicouListener() {
						@Override
						public void Clicou(Context pBase,int pQualbotao, String pQualOp, String pStrRetornada, String pVlrRetornado, Object pOjectoRetornado) {
							MainMod.restartApp(mctx);
						}
					});
					ln.e_ShowInfoAlert("Atenção","Alterou o tamanho do texto.A aplicação vai reiniciar.","Ok",null);
				} else {
					// A changed licensing server also leads to a restart, but only when the alert
					// listener reports button 1.
					if (!temp_LicServer.equals(txtSQLServerLIC.getText().toString())) {
						EAlert ln = new EAlert(mctx);
						ln.setOnClicouListener(new EAlert.onClicouListener() {
							@Override
							public void Clicou(Context pBase,int pQualbotao, String pQualOp, String pStrRetornada, String pVlrRetornado, Object pOjectoRetornado) {
								if (pQualbotao==1) {
									MainMod.restartApp(mctx);
								}
							}
						});
						ln.e_ShowInfoAlert("Atenção", "Alterou o servidor de licenciamento.\r\nA aplicação vai reiniciar.", "Ok", null);
					} else {
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		}
	}


	/**
	 * Fills the form for the current mode, then loads the shared settings and snapshots server
	 * plus database into tempSQL; any exception ends loading with no message, leaving the
	 * remaining fields untouched.
	 */
	private void LoadDados() {
		DB_Config lDBConfig = new DB_Config(mctx,MainMod.DB_ConfigName);
		try {
			lDBConfig.open();
			if (m_modo.equals("N")) {
				txtServerAddress.setText("http://nomedoservidor:porta/androidimportservice");
				txtSQLDatabase.setText("EuroGestXXXX");
			} else {
				// IFNull turns a missing PrinterModel into 0; if no row matches NumRegisto, the
				// fields keep their layout contents.
				Cursor cr = lDBConfig.rawQuery_COLLATE("Select TamanhoTexto, ServerAddress, SQLServer, SQLLogin, SQLPassword, SQLDatabase, Utilizador, VibraAlertas, TocaAlertas, IFNull(PrinterModel,0) as PrinterModel, SQLServerLic,SQLLoginLic,SQLPasswordLic, PesqProTresNiveis, TamanhoTouch  From Configura  Where NumRegisto=?", new String[]{String.valueOf(m_numreg)});
				if (cr.moveToFirst()) {
					txtServerAddress.setText(cr.getString(cr.getColumnIndex("ServerAddress")));
					txtSQLServer.setText(cr.getString(cr.getColumnIndex("SQLServer")));
					txtSQLLogin.setText(cr.getString(cr.getColumnIndex("SQLLogin")));
					txtSQLPassword.setText(cr.getString(cr.getColumnIndex("SQLPassword")));
					txtSQLDatabase.setText(cr.getString(cr.getColumnIndex("SQLDatabase")));
					temp_LicServer = cr.getString(cr.getColumnIndex("SQLServerLic"));
					txtSQLServerLIC.setText(temp_LicServer);
					txtSQLLoginLIC.setText(cr.getString(cr.getColumnIndex("SQLLoginLic")));
					txtSQLPasswordLIC.setText(cr.getString(cr.getColumnIndex("SQLPasswordLic")));

					// The stored integer becomes the string key the selector matches on.
					eselTamanhoTexto.e_setChave(String.valueOf(cr.getInt(cr.getColumnIndex("TamanhoTexto"))));
					chkVibraAlertas.setChecked(cr.getInt(cr.getColumnIndex("VibraAlertas")) == 1);
					chkTocaAlertas.setChecked(cr.getInt(cr.getColumnIndex("TocaAlertas")) == 1);

					eselModeloImpressora.e_setChave(String.valueOf(cr.getString(cr.getColumnIndex("PrinterModel"))));
					// Raising the click runs the model listener, so the printer address and PDF
					// rules apply to the loaded model too.
					eselModeloImpressora.e_RaiseSelClick();

					conf_PesqProTresNiveis.setChecked(Funcoes.boolean_IntToBool(cr.getInt(cr.getColumnIndex("PesqProTresNiveis"))));


					// Touch size is read as a double because EMaisMenos takes a double value.
					evalTamanhoTouch.e_setValor(cr.getDouble(cr.getColumnIndex("TamanhoTouch")));

				}
				cr.close();
			}
			lDBConfig.close();
			txtBlueAddr.setText(SaveSettings.getStringSetting(mctx,"zprinter",""));
			chkUsaScannerCom.setChecked(SaveSettings.getIntSetting(mctx,"UsaScannerCom",0)==1);

			chkPodeGerarPDF.setChecked(SaveSettings.getIntSetting(mctx, "podegerarpdf", 0)==1);

			// Taken after the fields are filled, so in mode "N" the snapshot holds the template
			// database name.
			tempSQL.append(txtSQLServer.getText().toString());
			tempSQL.append(txtSQLDatabase.getText().toString());

		} catch(Exception E) {

		}
	}

	/**
	 * Validates in a fixed order; the first failing field gets focus, a fail sound and a toast,
	 * and the method returns false before opening the database. Trimming makes a value of only
	 * spaces count as empty.
	 */
	private boolean SaveDados() {

		String pSQLDatabase = txtSQLDatabase.getText().toString();
		String pSQLServer = txtSQLServer.getText().toString();
		String pSQLLogin = txtSQLLogin.getText().toString();
		String pSQLServerESERVICE = txtServerAddress.getText().toString();
		String pSQLLoginLIC = txtSQLLoginLIC.getText().toString();
		String pSQLServerLIC = txtSQLServerLIC.getText().toString();

		if (pSQLServer.trim().equals("")) {
			txtSQLServer.requestFocus();
			VibraSounds.Play_Fail(mctx);
			Toast.makeText(mctx, "Não pode gravar sem indicar o SQL Server!",Toast.LENGTH_SHORT).show();
			return false;	
		}

		if (pSQLServerLIC.trim().equals("")) {
			txtSQLServerLIC.requestFocus();
			VibraSounds.Play_Fail(mctx);
			Toast.makeText(mctx, "Não pode gravar sem indicar o SQL Server de Licenciamento!",Toast.LENGTH_SHORT).show();
			return false;	
		}

		if (pSQLDatabase.trim().equals("")) {
			VibraSounds.Play_Fail(mctx);
			txtSQLDatabase.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Nome da Base de Dados!",Toast.LENGTH_SHORT).show();
			return false;	
		}

		// The database name must start with the fixed prefix, ignoring case and surrounding
		// spaces.
		if (!pSQLDatabase.trim().toLowerCase().startsWith("eurogest")) {
			VibraSounds.Play_Fail(mctx);
			txtSQLDatabase.requestFocus();
			Toast.makeText(mctx, "A Base de Dados tem que pertencer ao aplicativo WEuroGest !",Toast.LENGTH_SHORT).show();
			return false;	
		}

		if (pSQLLogin.trim().equals("")) {
			VibraSounds.Play_Fail(mctx);
			txtSQLLogin.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Login de Acesso ao Servidor!",Toast.LENGTH_SHORT).show();
			return false;	
		}

		if (pSQLLoginLIC.trim().equals("")) {
			VibraSounds.Play_Fail(mctx);
			txtSQLLoginLIC.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Login de Acesso ao Servidor de Licenciamento!",Toast.LENGTH_SHORT).show();
			return false;	
		}

		if (pSQLServerESERVICE.trim().equals("")) {
			VibraSounds.Play_Fail(mctx);
			txtServerAddress.setText("http://"+pSQLServer+":porta/androidimportservice");
			Toast.makeText(mctx, "Não pode gravar sem indicar o endereço do Servidor de Transferência de dados!",Toast.LENGTH_SHORT).show();
			txtServerAddress.requestFocus();
			return false;	
		}

		int lChkTocaAlertas = (chkTocaAlertas.isChecked()) ? 1 : 0;
		int lChkVibraAlertas = (chkVibraAlertas.isChecked()) ? 1 : 0;

		// A different server or database than the one loaded logs the user out and clears the
		// cached configuration objects, so they are rebuilt for the new company.
		if (!(txtSQLServer.getText().toString()+txtSQLDatabase.getText().toString()).equals(tempSQL.toString())) {
			MainMod.USER_LOGGEDIN=false;
			MainMod.config_ParamGeral=null;
			MainMod.config_UtilConfGeral=null;
			MainMod.config_ParamGeral_OutrosDados=null;
			MainMod.config_ParamGeral_LimRetFonte=null;
		}

		int lModeloImpressora = Funcoes.int_dr(eselModeloImpressora.e_getChave());

		DB_Config lDBConfig = new DB_Config(mctx,MainMod.DB_ConfigName);
		lDBConfig.open();

		int lTamanhoTexto = Funcoes.int_dr(eselTamanhoTexto.e_getChave());

		try {
			// A duplicate is another record with the same server and database; this record's own
			// number is excluded, so an update does not match itself.
			Cursor cr_tmp = lDBConfig.rawQuery_COLLATE("Select NumRegisto from Configura Where SQLServer=? and SQLDatabase=? and NumRegisto <>?", new String[] { pSQLServer,pSQLDatabase,String.valueOf(m_numreg) });
			if ((cr_tmp.getCount()==0)) { // NAO ENCONTROU DUPLICADOS. PODE PROSSEGUIR
				cr_tmp.close();
				// Eliminar os outros activos
			} else {
				cr_tmp.close();
				lDBConfig.close();
				txtSQLServer.requestFocus();
				VibraSounds.Play_Fail(mctx);
				EAlert lEAlert = new EAlert(mctx);
				lEAlert.e_ShowInfoAlert("Atenção","Já existe a empresa " + pSQLDatabase+ " para o servidor " + pSQLServer+ "!","Ok",null);
				return false;
			}

			// Inside one transaction, each row's Activo is copied into LastActivo before all rows
			// are deactivated; the saved row then gets Activo 1 and LastActivo 0.
			lDBConfig.Database().beginTransaction();
			lDBConfig.Database().execSQL("Update Configura Set LastActivo=0");
			lDBConfig.Database().execSQL("Update Configura Set LastActivo=Activo");
			lDBConfig.Database().execSQL("Update Configura Set Activo=0");

			ContentValues values = new ContentValues();
			values.put("Activo", 1);
			if (m_modo.equals("N")) {
				values.put("NomeEmpresa", "");
			}
			values.put("TamanhoTexto", lTamanhoTexto);
			values.put("NomeEmpresa", m_nomeempresa_do_servico);
			values.put("ServerAddress", pSQLServerESERVICE);
			values.put("SQLServer", pSQLServer);
			values.put("SQLLogin", pSQLLogin);
			values.put("SQLPassword", txtSQLPassword.getText().toString());
			values.put("SQLDatabase", pSQLDatabase);
			values.put("SQLServerLic", pSQLServerLIC);
			values.put("SQLLoginLic", pSQLLoginLIC);
			values.put("SQLPasswordLic", txtSQLPasswordLIC.getText().toString());
			values.put("LastActivo", 0);
			values.put("VibraAlertas", lChkVibraAlertas);
			values.put("TocaAlertas", lChkTocaAlertas);
			values.put("PrinterModel", lModeloImpressora);
			values.put("PesqProTresNiveis", Funcoes.int_BoolToInt(conf_PesqProTresNiveis.isChecked()));
			values.put("TamanhoTouch",evalTamanhoTouch.e_getValor());

			if (m_modo.equals("N")) {
				// Only new records get a FileName, built from the current date and time with "-"
				// and ":" removed; updates keep their existing file name.
				values.put("FileName", "WeFatLine"+Funcoes.string_getCurrentDateAMD().replace("-","")+Funcoes.string_getCurrentTimeMS().replace(":","")+".db");
				lDBConfig.Insert("Configura", values);
			} else if (m_modo.equals("A")) {
				lDBConfig.Database().update("Configura", values, "numregisto=?",new String[]{String.valueOf(m_numreg)});
			}

			// The transaction commits only if it gets here; a caught exception leaves it unmarked,
			// so endTransaction rolls it back.
			lDBConfig.Database().setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		lDBConfig.Database().endTransaction();
		lDBConfig.close();
		// Printer address, PDF and scanner flags live in app settings under fixed keys, so they are shared
		// by all records.
		SaveSettings.setStringSetting(mctx,"zprinter",txtBlueAddr.getText().toString());
		SaveSettings.setIntSetting(mctx,"podegerarpdf",Funcoes.int_BoolToInt(chkPodeGerarPDF.isChecked()));
		SaveSettings.setIntSetting(mctx,"UsaScannerCom",Funcoes.int_BoolToInt(chkUsaScannerCom.isChecked()));
		return true;
	}


	/**
	 * Bound in onCreate to the save button.
	 */
	private EBotao butGravar;

}
