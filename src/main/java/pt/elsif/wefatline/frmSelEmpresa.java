/*
 * Lets the user pick, create, edit, delete and export company configurations stored as rows of the
 * Configura table in the configuration database. A background load fills m_empresas, and the
 * adapter shows that list. A long press stores the chosen row in mLastEmpresaSelected, which the
 * select, edit, delete, clear-settings and export handlers then read. Creating and editing open
 * frmConfig for a result, and a successful return reloads the list; switching company sets
 * MainMod.ParaSair and restarts the app. Selecting and deleting keep the Activo and LastActivo
 * columns in step, so deleting the active company can fall back to the one that was active before
 * it.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Fields below are shared by the UI-thread listeners and by the two background tasks declared
 * inside this activity.
 */
public class frmSelEmpresa extends EActivity {

    private boolean bigscr = false;

    /**
     * Item ids compared against MenuItem.getItemId() in onContextItemSelected; they must stay
     * distinct for the if-else chain there to pick a single branch.
     */
    private static int mnuCriar = 1;
    private static int mnuEditar = 2;
    private static int mnuEliminar = 3;
    private static int mnuActivar = 4;
    private static int mnuLimpaSettings = 5;
    private static int mnuExportar = 6; // Exportar empresas

    private static int mnuQRCode = 7;

    private EmpresaAdapter m_adapter;
    /**
     * Replaced with a new list on the background thread by CarregaEmpresas; the adapter and the
     * long-press handler both index it by list position.
     */
    private ArrayList<Empresa> m_empresas = null;
    private ListView lvwEmpresas;
    /**
     * Row picked by the last long press; the select, edit, delete, clear and export handlers read
     * it when they run, not when their dialog was opened.
     */
    private Empresa mLastEmpresaSelected;

    /**
     * True from onCreate until the first load that finds no company, so the create form opens by
     * itself at most once per activity instance.
     */
    private boolean mFirstSel = true;
    /**
     * NumRegisto of the active row seen by the last load; it stays 0 until a row with Activo 1 is
     * read and lets a re-pick of the current company be ignored.
     */
    private int mNumRegSelAct=0;

    /**
     * Set to this activity in onCreate and used as Context by the anonymous listeners and the
     * tasks; EnviaDBTOSrv casts it to Activity.
     */
    Context mctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bigscr = Funcoes.boolean_IsBigDisplay();

        mctx = this;
        setContentView(R.layout.selempresas);

        MainMod.Aplica_Gradientes_Activity(this, R.id.frmselempresas_lo_base, true);

        // Appends the device id on a new line after whatever text the layout already placed in the
        // header.
        TextView tv = (TextView)findViewById(R.id.tvCabID);
        String stringvalue = tv.getText().toString();
        stringvalue += "\r\nID: " + MainMod.Device_ID;
        tv.setText(stringvalue);

        lvwEmpresas = (ListView) findViewById(R.id.selempresas_lvwEmpresas);

        EPicBotao butCriarEmpresa = (EPicBotao) findViewById(R.id.butCriarEmpresa);
        butCriarEmpresa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode "N" with record number 0 asks frmConfig for a new company; its result
                // returns through onActivityResult under MainMod.FRMCONFIG.
                Intent mi = frmConfig.GetBaseIntent(mctx,"N",0);
                startActivityForResult(mi, MainMod.FRMCONFIG);
            }
        });

        // Instead of filling the ContextMenu, the long-press hook opens a custom EDialog whose
        // four buttons all act on mLastEmpresaSelected.
        lvwEmpresas.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                // Get selected item
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The adapter position matches m_empresas, because getView and getItem read that
                // list by the same index.
                int pos = info.position;

                mLastEmpresaSelected = m_empresas.get(pos);

                EDialog dlg = new EDialog(mctx);
                dlg.setContentView(R.layout.frmselempresas_ct_menu);
                dlg.setTitle("Opções diversas");
                dlg.setCancelable(true);
                // The dialog is shown first; the buttons below are then looked up inside the
                // content view set on it.
                dlg.show();

                EBotao butSelecionar = (EBotao) dlg.findViewById(R.id.frmselempresas_butSelecionar);
                EBotao butAlterar = (EBotao) dlg.findViewById(R.id.frmselempresas_butAlterar);
                EBotao butEliminar = (EBotao) dlg.findViewById(R.id.frmselempresas_butEliminar);
                EBotao butLimpar = (EBotao) dlg.findViewById(R.id.frmselempresas_butLimpar);


                butSelecionar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        // Only a company other than the one the last load saw as active is
                        // switched; picking the current one just closes the dialog.
                        if (mLastEmpresaSelected.getNumRegisto() != mNumRegSelAct) {
                            SetEmpresaSeleccionada();
                            // With ParaSair set, onActivityResult finishes this screen with
                            // RESULT_OK instead of reloading the list.
                            MainMod.ParaSair=true;

                            // Alterou a empresa!!
                            final EAlert bx_ = new EAlert(mctx);
                            bx_.setOnClicouListener(new EAlert.onClicouListener() {
                                @Override
                                public void Clicou(Context context, int BtnPressionado, String caption, String selec_id, String selec_ids, Object ExtraObject) {
                                    // Whatever button closes the info alert, the callback restarts
                                    // the app through MainMod.restartApp.
                                    MainMod.restartApp(mctx);
                                }
                            });
                            bx_.e_ShowInfoAlert("Atenção", "Ao alterar a empresa selecionada a aplicação vai ser reiniciada!", "OK", null);
                        }

                    }
                });



                butAlterar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();

                        // Mode "A" with the row's NumRegisto opens that company in frmConfig for
                        // editing.
                        Intent mci = frmConfig.GetBaseIntent(mctx,"A",mLastEmpresaSelected.getNumRegisto());
                        startActivityForResult(mci, MainMod.FRMCONFIG);
                    }
                });

                butEliminar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        // Elimina Empresa!
                        final EAlert bx_ = new EAlert(mctx);
                        bx_.setOnClicouListener(new EAlert.onClicouListener() {
                            @Override
                            public void Clicou(Context context, int BtnPressionado, String caption, String selec_id, String selec_ids, Object ExtraObject) {
                                // Button 1 is "Sim"; any other answer leaves the company
                                // untouched.
                                if ((BtnPressionado == 1)) {
                                    EliminaEmpresa();
                                }
                            }
                        });
                        bx_.e_ShowMultiButtonAlert("Eliminar Empresa:", "Confirma a eliminação da empresa selecionada?", null, "Sim", "Não");
                    }
                });

                butLimpar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        final EAlert bx_ = new EAlert(mctx);
                        bx_.e_ShowMultiButtonAlert("Limpar Preferências:", "Confirma a limpeza  das preferências do dispositivo?", null, "Sim", "Não");
                        bx_.setOnClicouListener(new EAlert.onClicouListener() {
                            @Override
                            public void Clicou(Context context, int BtnPressionado, String caption, String selec_id, String selec_ids, Object ExtraObject) {
                                // Case 1 ("Sim") empties the whole settings table of the
                                // configuration database; case 2 ("Não") does nothing.
                                switch (BtnPressionado) {
                                    case 1: {
                                        // Elimina Config!
                                        if ((BtnPressionado == 1)) {
                                            DB_Config dbconfig = new DB_Config(mctx, MainMod.DB_ConfigName);
                                            dbconfig.open();
                                            dbconfig.Database().execSQL("delete from settings");
                                            dbconfig.close();
                                        }
                                        break;
                                    }
                                    case 2: {
                                        break;
                                    }
                                }
                            }
                        });


                    }
                });
            }
        });

        // Reset so that an empty list on this first load opens the create form automatically.
        mFirstSel = true;
        RefreshEmpresas();
    }

    /**
     * Each call starts a new LoadEmpresasClass: the list is detached, reloaded off the UI thread
     * and reattached with a fresh adapter.
     */
    private void RefreshEmpresas() {
        new LoadEmpresasClass().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When MainMod.ParaSair is set (this class sets it on a company switch), any returning
        // child closes this screen with RESULT_OK, returning before super.onActivityResult and
        // without reloading.
        if (MainMod.ParaSair == true) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        else {
            // Only a frmConfig result of RESULT_OK reloads; a cancelled create or edit keeps the
            // list as it is.
            if ((requestCode == MainMod.FRMCONFIG) && (resultCode == RESULT_OK)) {
                // Refresh Empresas...
                RefreshEmpresas();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Removes the company held in mLastEmpresaSelected: its database files, its Configura row and,
     * if needed, moves the active flag to another row, all Configura changes inside one
     * transaction.
     */
    private void EliminaEmpresa() {
        DB_Config dbconfig = new DB_Config(mctx, MainMod.DB_ConfigName);
        dbconfig.open();
        dbconfig.Database().beginTransaction();
        try {
            // Como está a activo.. vamos usar os valores do bak para ver qual fica ACTIVO
            if (mLastEmpresaSelected.getActivo() == 1) {
                dbconfig.ExecSQL("Update Configura Set Activo=1 Where LastActivo=1");
                dbconfig.ExecSQL("Update Configura Set LastActivo=0");
            }
            // Paths are built from the package name and the row's FileName; the main file, then
            // its _Ev and _Ob siblings are removed. File removals sit outside the SQLite
            // transaction, so a rollback later does not restore them.
            File fdb = new File("//data/data/" + mctx.getPackageName() + "/databases/" + mLastEmpresaSelected.getFileName());
            try {
                fdb.delete();
            } catch (Exception ex) {
            }
            // ImportandoEventos is set through a second DB_Config connection, and any error there
            // is swallowed so the deletion carries on.
            DB_Config dbconfig_up = new DB_Config(mctx, MainMod.DB_ConfigName);
            try {
                dbconfig_up.open();
                FuncoesDB.ExecStatement(dbconfig_up.Database(), "Update Configura Set ImportandoEventos=1 Where NumRegisto=" + mLastEmpresaSelected.getNumRegisto());
            } catch (Exception ex) {

            } finally {
                dbconfig_up.close();
            }

            File fdb_ev = new File("//data/data/" + mctx.getPackageName() + "/databases/" + mLastEmpresaSelected.getFileName() + "_Ev");
            try {
                fdb_ev.delete();
            } catch (Exception ex) {
                Log.e("DeleteEmpresa_Eventos", ex.getMessage(), ex);
            }

            File fdb_ob = new File("//data/data/" + mctx.getPackageName() + "/databases/" + mLastEmpresaSelected.getFileName() + "_Ob");
            try {
                fdb_ob.delete();
            } catch (Exception ex) {
                Log.e("DeleteEmpresa_Obras", ex.getMessage(), ex);
            }

            String[] whereArgs = new String[]{String.valueOf(mLastEmpresaSelected.getNumRegisto())};

            // Removes the company row itself; the updates above already moved Activo away from it
            // when it was the active one.
            dbconfig.Database().delete("Configura", "NumRegisto=?", whereArgs);

            // Procura se foi eliminado o empresa Activa!!! E Erase o activo...
            // Se não ficou nenhuma activa, activa a primeira
            int contaac=0;
            // If no row is active after the delete, the first row SQLite returns (Limit 1 with no
            // ORDER BY) becomes active. On an empty table prim_NumRegisto stays 0 and the update
            // targets NumRegisto 0.
            Cursor cur= dbconfig.rawQuery_COLLATE("Select count(*) as conta from Configura where Activo=1",null);
            if (cur!=null) {
                if (cur.moveToFirst()) {
                    contaac = cur.getInt(cur.getColumnIndex("conta"));
                }
                cur.close();
            }
            if (contaac==0) {
                cur= dbconfig.rawQuery_COLLATE("Select NumRegisto from Configura Limit 1",null);
                if (cur!=null) {
                    int prim_NumRegisto=0;
                    if (cur.moveToFirst()) {
                        prim_NumRegisto = cur.getInt(cur.getColumnIndex("NumRegisto"));
                    }
                    cur.close();
                    ContentValues args = new ContentValues();
                    args.put("Activo", 1);

                    String[] whereArgsPrim = new String[]{String.valueOf(prim_NumRegisto)};
                    dbconfig.Database().update("Configura", args, "NumRegisto=?", whereArgsPrim);
                }
            }

            // An exception skips this line and shows its message in a Toast; endTransaction then
            // rolls back every Configura change made above.
            dbconfig.Database().setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(mctx, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        dbconfig.Database().endTransaction();
        dbconfig.close();
        // Reload so the removed row disappears and the icons show the new active company.
        RefreshEmpresas();
    }

    /**
     * Copies the current Activo flags into LastActivo before clearing them, which is what
     * EliminaEmpresa falls back on. Example: row 3 active, row 5 chosen; afterwards row 3 has
     * Activo 0 and LastActivo 1, and row 5 has Activo 1.
     */
    private void SetEmpresaSeleccionada() {
        DB_Config dbconfig = new DB_Config(mctx, MainMod.DB_ConfigName);
        dbconfig.open();
        try {
            dbconfig.Database().beginTransaction();
            dbconfig.Database().execSQL("Update Configura Set LastActivo=0");

            dbconfig.Database().execSQL("Update Configura Set LastActivo=Activo");
            dbconfig.Database().execSQL("Update Configura Set Activo=0");
            dbconfig.Database().execSQL("Update Configura Set Activo=1 Where NumRegisto=" + mLastEmpresaSelected.getNumRegisto());

            dbconfig.Database().setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If any update threw, setTransactionSuccessful was skipped and endTransaction rolls all
        // four updates back, leaving the previous company active.
        dbconfig.Database().endTransaction();
        dbconfig.close();
        RefreshEmpresas();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the mnu ids; every branch acts on mLastEmpresaSelected, and the item is
        // always passed on to the superclass at the end.
        if (item.getItemId() == mnuActivar) {
            // Seleciona a empresa!
            if (mLastEmpresaSelected.getNumRegisto() != mNumRegSelAct) {
                SetEmpresaSeleccionada();
                MainMod.ParaSair=true;
            }
        } else if (item.getItemId() == mnuEditar) {
                    Intent mi = frmConfig.GetBaseIntent(mctx,"A",mLastEmpresaSelected.getNumRegisto());
                    startActivityForResult(mi, MainMod.FRMCONFIG);
        } else if (item.getItemId() == mnuEliminar) {
                    // Elimina Empresa!
                    final EAlert bx_ = new EAlert(mctx);
                    bx_.setOnClicouListener(new EAlert.onClicouListener() {
                        @Override
                        public void Clicou(Context context, int BtnPressionado, String caption, String selec_id, String selec_ids, Object ExtraObject) {
                            if ((BtnPressionado == 1)) {
                                EliminaEmpresa();
                            }
                        }
                    });
                    bx_.e_ShowMultiButtonAlert("Eliminar Empresa:", "Confirma a eliminação da empresa selecionada?", null, "Sim", "Não");
        }else if (item.getItemId() == mnuLimpaSettings) {
                    // Elimina Config!
                    final EAlert bx_ = new EAlert(mctx);
                    bx_.setOnClicouListener(new EAlert.onClicouListener() {
                        @Override
                        public void Clicou(Context context, int BtnPressionado, String caption, String selec_id, String selec_ids, Object ExtraObject) {
                            if ((BtnPressionado == 1)) {
                                DB_Config dbconfig = new DB_Config(mctx, MainMod.DB_ConfigName);
                                dbconfig.open();
                                dbconfig.Database().execSQL("delete from settings");
                                dbconfig.close();
                            }
                        }
                    });
                    bx_.e_ShowMultiButtonAlert("Limpar Preferências_", "Confirma a limpeza  das preferências do dispositivo?", null, "Sim", "Não");
                } else if (item.getItemId() == mnuExportar) {
                    final EAlert bx_ = new EAlert(mctx);
                    bx_.setOnClicouListener(new EAlert.onClicouListener() {
                        @Override
                        public void Clicou(Context context, int BtnPressionado, String caption, String selec_id, String selec_ids, Object ExtraObject) {
                            if ((BtnPressionado == 1)) {
                                // Enviar para o SRV
                                new EnviaDBTOSrv().execute(mLastEmpresaSelected.getFileName());
                            }
                        }
                    });
                    bx_.e_ShowMultiButtonAlert("Exportar Base de Dados", "Confirma a exportação da empresa selecionada?", null, "Sim", "Não");
                }
                return super.onContextItemSelected(item);
            }

    /**
     * Reloads m_empresas from Configura off the UI thread, with a progress dialog shown meanwhile
     * and a new adapter attached afterwards.
     */
    private class LoadEmpresasClass extends EAsyncTask<Void, Void, Void> {
        EProgressDialog pgdial;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // m_empresas is replaced on the background thread, so the list lets go of it until onPostExecute.
            lvwEmpresas.setAdapter(null);
            pgdial = EProgressDialog.e_CreateProgressDialog(mctx,false,"Carregando Empresas","Aguarde por favor!");
        }

        @Override
        protected Void doInBackground(Void... params) {
            CarregaEmpresas();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            m_adapter = new EmpresaAdapter();
            lvwEmpresas.setAdapter(m_adapter);
            if (pgdial != null) {
                pgdial.e_dismiss();
            }
            // Opens the create form only when no company exists and this is the first load since
            // onCreate; after that an empty list simply stays empty.
            if ((m_empresas.size() == 0) && (mFirstSel == true)) {
                // So Procura 1 vez...
                mFirstSel = false;


                Intent mi = frmConfig.GetBaseIntent(mctx,"N",0);
                startActivityForResult(mi, MainMod.FRMCONFIG);
            }
        }

        /**
         * Runs on the background thread. The new list is assigned first, so an exception swallowed
         * below leaves m_empresas holding the rows read so far (possibly none) rather than null.
         */
        private void CarregaEmpresas() {
            try {
                m_empresas = new ArrayList<Empresa>();
                DB_Config dbconfig = new DB_Config(mctx, MainMod.DB_ConfigName);
                dbconfig.open();
                String msql = "Select rowid _id,SQLServer,SQLDatabase,Activo,NomeEmpresa,NumRegisto, FileName, Utilizador from Configura";
                Cursor cur = dbconfig.rawQuery_COLLATE(msql, null);
                Empresa emp;
                while (cur.moveToNext()) {
                    emp = new Empresa();

                    emp.setSQLServer(cur.getString(cur.getColumnIndex("SQLServer")));
                    emp.setSQLDatabase(cur.getString(cur.getColumnIndex("SQLDatabase")));
                    emp.setActivo(cur.getInt(cur.getColumnIndex("Activo")));
                    emp.setNumRegisto(cur.getInt(cur.getColumnIndex("NumRegisto")));
                    emp.setNomeEmpresa(cur.getString(cur.getColumnIndex("NomeEmpresa")));
                    emp.setFileName(cur.getString(cur.getColumnIndex("FileName")));
                    emp.setUtilizador(cur.getString(cur.getColumnIndex("Utilizador")));

                    m_empresas.add(emp);
                    // If several rows have Activo 1, the last one read wins; if none does,
                    // mNumRegSelAct keeps its earlier value.
                    if (emp.getActivo() == 1) {
                        mNumRegSelAct = emp.getNumRegisto();
                    }
                }
                cur.close();
                dbconfig.close();
            } catch (Exception e) {
            }

        }

    }

    /**
     * Takes a company's database file name, sends a copy of that file to the server in chunks and
     * reports the outcome in an alert.
     */
    private class EnviaDBTOSrv extends EAsyncTask<String, String, Void> {
        private final EProgressDialog dialog = new EProgressDialog(frmSelEmpresa.this);
        /**
         * Empty means success; any text longer than one character after trimming counts as an
         * error here and in onPostExecute, so a one-character message passes as success.
         */
        String lasterror = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the screen on during the upload; onPostExecute clears the flag again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            dialog.e_setTitle("Exportar DB (" + mLastEmpresaSelected.getNomeEmpresa()+")");
            dialog.e_setMessage("Enviando Base de Dados Local");
            dialog.e_show();
        }

        @Override
        protected Void doInBackground(String... FileName) {
            ServiceConnect sc = new ServiceConnect((Activity) mctx, mctx, MainMod.WS_Service_ServerAddress);
            String FileToSend = FileName[0];
            // sc.KillFile is called with the file name before any chunk is sent.
            sc.KillFile(FileToSend);

            publishProgress("Preparando dados para enviar");

            File fdb;
            fdb = new File("//data/data/" + getPackageName() + "/databases/" + FileToSend);
            // Data is read from a _seg copy of the database file, not the file itself; if the copy
            // throws, the task stops with the exception message as its error.
            String newfile = "//data/data/" + getPackageName() + "/databases/" + FileToSend + "_seg";

            try {
                Funcoes.boolean_CopyFile(mctx, fdb.toString(), newfile);
            } catch (Exception e) {
                e.printStackTrace();
                lasterror = e.getMessage();
                return null;
            }

            File fdbc = new File(fdb.toString() + "_seg");
            FileInputStream fis = null;
            try {

                // Envia o ficheiro em blocos de no máximo FileGet_ChunkSize bytes
                byte[] ByteArray;
                // The buffer holds one chunk: MainMod.FileGet_ChunkSize bytes, or the whole file
                // when the file is smaller.
                if (fdbc.length() > MainMod.FileGet_ChunkSize) {
                    ByteArray = new byte[MainMod.FileGet_ChunkSize];
                } else {
                    ByteArray = new byte[(int) fdbc.length()];
                }

                long Bytes_Lidos = 0;

                long bytesreais=0;
                long tmplen = fdbc.length();

                fis = new FileInputStream(fdbc);

                double perc = 0;
                // With a chunk size of 1000 and a 2500-byte copy, reads return 1000, 1000 and 500,
                // sent at offsets 0, 1000 and 2000, and the channel position gives 40%, 80% and
                // 100%. The buffer is reused, so on the last read only the first bytesreais bytes
                // are new; that count is passed alongside.
                while ((bytesreais = fis.read(ByteArray)) != -1) {
                    perc = ((double) (fis.getChannel().position() * 100) / (double) (tmplen));

                    publishProgress("Enviando (" + perc + "%)");
                    lasterror = sc.SendFileChuk(FileToSend, Bytes_Lidos, bytesreais, ByteArray);
                    Bytes_Lidos += bytesreais;
                    // Stops at the first chunk whose reply is a non-blank error, keeping that text
                    // in lasterror.
                    if (lasterror.trim().length() > 1) {
                        // Falhou...
                        break;
                    }
                }
                // Fecha!
                fis.close();
            } catch (Exception ex) {
                lasterror = ex.getMessage();
            } finally {
                // Closes again in case an exception skipped the close inside the try.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception exc) {
                    }
                }
                // Apaga o SEG...
                try {
                    // The _seg copy is deleted whether the upload finished or failed.
                    publishProgress("Concluíndo processo de envio!");
                    fdbc.delete();
                } catch (Exception exx) {
                    lasterror = exx.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            // e_show is called on each update before the message text is set.
            dialog.e_show();
            dialog.e_setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialog != null) {
                dialog.e_dismiss();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            EAlert bx = new EAlert(mctx);
            // Shows either lasterror or a completion notice, once the progress dialog is gone and
            // the keep-screen-on flag cleared.
            if (lasterror.trim().length() > 1) {
                // Se esta variavel for <>'' é porque houve erro
                bx.e_ShowInfoAlert("ERRO", lasterror, "OK", null);
            } else {
                bx.e_ShowInfoAlert("Exportação", "Exportação Concluída", "OK", null);
            }
        }
    }

    /**
     * Shows m_empresas read directly by position; LoadEmpresasClass creates a new instance after
     * each load.
     */
    private class EmpresaAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            // A row is inflated only when the ListView has no recycled view to reuse.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.selempresascols, null);
            }
            Empresa empres = m_empresas.get(position);
            if (empres != null) {
                StringBuilder sqlent = new StringBuilder();
                try {
                    // The top line uses NomeEmpresa when it is non-null and non-empty, otherwise
                    // SQLServer.SQLDatabase; a null name with server "srv" and database "gest"
                    // shows "Empresa: srv.gest".
                    if (empres.getNomeEmpresa() != null) {
                        if (empres.getNomeEmpresa().length() == 0) {
                            sqlent.append(empres.getSQLServer());
                            sqlent.append(".");
                            sqlent.append(empres.getSQLDatabase());
                        } else {
                            sqlent.append(empres.getNomeEmpresa());
                        }
                    } else {
                        sqlent.append(empres.getSQLServer());
                        sqlent.append(".");
                        sqlent.append(empres.getSQLDatabase());
                    }
                } catch (Exception ex) {
                }

                ETextView toptext = (ETextView) v.findViewById(R.id.toptext);
                ETextView bottomtext = (ETextView) v.findViewById(R.id.bottomtext);
                ImageView img = (ImageView) v.findViewById(R.id.icon);


                if (toptext != null) {
                    toptext.setText("Empresa: " + sqlent.toString());
                }
                if (bottomtext != null) {
                    bottomtext.setText(empres.getSQLServer()+"."+empres.getSQLDatabase());
                }
                // The icon marks the row with Activo 1 as the current company; every other row
                // gets the plain icon.
                if (empres.getActivo() == 1) {
                    if (img != null) {
                        img.setImageResource(R.drawable.data_ok_64);
                    }
                } else {
                    if (img != null) {
                        img.setImageResource(R.drawable.data_64);
                    }
                }
            }
            return v;
        }

        @Override
        public int getCount() {
            return m_empresas.size();
        }

        @Override
        public Object getItem(int position) {
            return m_empresas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids carry no meaning across reloads.
            return position;
        }
    }
}
