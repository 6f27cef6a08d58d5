/*
 * Shows an update banner inside a layout and runs an in-place app update through SOAP web service
 * calls. InitUpdateClient stores the connection and package settings and starts AskService.
 * AskService asks the service for the latest package details, and its UI callback then does one of
 * three things: it shows an update message with an enabled button, shows a red warning without the
 * button, or hides the view. Pressing the button asks for confirmation and hands off to the
 * registered ButUpdateClickedListener. BeginUpdate then runs UpdatePackage, which downloads the
 * APK in Base64 chunks to external storage, opens the system installer and ends the process.
 * BeginUpdate depends on mAvailableVersion, which only a check offering an update sets.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

@SuppressWarnings("HardCodedStringLiteral")
public class UpdateClient extends LinearLayout {

    /**
     * Root of the inflated layout; both its visibility and this view's decide whether the banner
     * shows.
     */
    private RelativeLayout lParent;
    private TextView vText;
    private Button bUpdate;
    /**
     * Activity used for dialogs, toasts, the FileProvider lookup and starting the installer; only
     * InitUpdateClient sets it, so UpdatePackage needs that call first.
     */
    private Activity mCallingActivity;
    /**
     * SOAP endpoint for every call here; a blank value stops InitUpdateClient from running the
     * check.
     */
    private String mWsAddress = "";
    private String msqlServer = "";
    private String msqlLogin = "";
    /**
     * Password as given to InitUpdateClient; it goes through MainMod.EncPass only when the check
     * request is built.
     */
    private String msqlPwd = "";
    private String mdbName = "";
    private String mAppPackage = "";
    private String mAppVersion = "";
    private String mAppName = "";
    /**
     * Version offered by the last check; UpdatePackage sends it as packageVersion, and it stays
     * empty until AskService reports canUpdate.
     */
    private String mAvailableVersion = "";
    /**
     * Receives the confirmed button press; while null, confirming the dialog does nothing.
     */
    private ButUpdateClickedListener mUpdateClickedListener = null;


    /**
     * Callback for a confirmed update request; it receives the context passed back by the
     * confirmation alert.
     */
    public interface ButUpdateClickedListener {
        void onButUpdate(Context view);
    }


    /**
     * Inflates R.layout.updateclientbase into this horizontal row and expects its first child to
     * be a RelativeLayout holding the message text and the button.
     */
    public UpdateClient(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutParams vParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(vParams);
        this.setOrientation(LinearLayout.HORIZONTAL);
        inflate(getContext(), R.layout.updateclientbase, this);
        //***********************************************************************
        lParent = (RelativeLayout) getChildAt(0);
        // At runtime the banner stays hidden until AskService decides what to show; in the layout
        // editor it stays visible with sample text.
        if (!isInEditMode()) lParent.setVisibility(INVISIBLE);
        vText = (TextView) lParent.findViewById(R.id.updClientTv);
        bUpdate = (Button) lParent.findViewById(R.id.updClientButon);
        if (isInEditMode()) {
            vText.setVisibility(VISIBLE);
            vText.setText("Update Client Messages");
        }
        //***********************************************************************
        if (!isInEditMode()) {
            // Outside edit mode, a press first asks for confirmation through EAlert before
            // anything else happens.
            bUpdate.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    EAlert alert = new EAlert(v.getContext());
                    alert.setOnClicouListener(new EAlert.onClicouListener() {
                        @Override
                        public void Clicou(Context context, int Btn, String msgBut1, String msgBut2, String msgBut3, Object Argument) {

                            // Only button value 1 from the alert forwards the request; any other
                            // value is ignored here.
                            if (Btn == 1) {
                                if (mUpdateClickedListener != null) {
                                    mUpdateClickedListener.onButUpdate(context);
                                }
                            }
                        }

                    });
                    // The body warns that the app will close during the update; the three button
                    // labels are passed as null, Ok and Cancelar.
                    alert.e_ShowMultiButtonAlert("Vai iniciar o processo de atualização:", "Confirma a atualização?\r\nDurante este processo a aplicação vai encerrar.\r\nDepois do diálogo de sistema, inicie a aplicação normalmente", null, "Ok", "Cancelar");

                }
            });
        }
        //***********************************************************************
    }

    //*********************************************************************************************
    public void setButUpdateClickedListener(ButUpdateClickedListener listener) {
        // Replaces any earlier listener; passing null turns forwarding off.
        mUpdateClickedListener = listener;
    }
    //*********************************************************************************************
    public void BeginUpdate(){
        // Starts a fresh download task on each call; it reads mAvailableVersion and
        // mCallingActivity, so InitUpdateClient and a check that offered an update must come
        // first.
        UpdatePackage updatePackage = new UpdatePackage();
        updatePackage.execute((Void) null);
    }
    //*********************************************************************************************

    public void InitUpdateClient(Activity CallingActivity, String WsAddress, String sqlServer, String Login, String Password, String dbName, String AppName, String AppPackage, String AppVersion) {
        // Every setting is stored before the check starts, because AskService reads these fields
        // from its background step.
        mCallingActivity = CallingActivity;
        mWsAddress = WsAddress;
        msqlServer = sqlServer;
        msqlLogin = Login;
        msqlPwd = Password;
        mdbName = dbName;
        mAppName = AppName;
        mAppPackage = AppPackage;
        mAppVersion = AppVersion;

        // The check runs only when both the installed version and the endpoint are non-blank, and
        // a null for either throws here. When the check does not run, the banner keeps the hidden
        // state the constructor set.
        if (!mAppVersion.trim().equals("") && !mWsAddress.trim().equals("")) {
            AskService askService = new AskService();
            askService.execute(null);
        }
    }

    /**
     * Result of one version check, filled in doInBackground and read by onPostExecute, which also
     * reads its private fields directly from within the same outer class.
     */
    public class UpdateClientRetValue {

        /**
         * Starts with no update and empty strings, so a result left untouched hides the banner.
         */
        public UpdateClientRetValue() {
            canUpdate = false;
            currentVersion = "";
            availableVersion = "";
            ParentVersion = "";
            ParentRequiredVersion = "";
            Message = "";
        }

        public boolean getCanUpdate() {
            return canUpdate;
        }

        public void setCanUpdate(boolean canUpdate) {
            this.canUpdate = canUpdate;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }

        public void setCurrentVersion(String currentVersion) {
            this.currentVersion = currentVersion;
        }

        public String getAvailableVersion() {
            return availableVersion;
        }

        public void setAvailableVersion(String availableVersion) {
            this.availableVersion = availableVersion;
        }

        public String getParentVersion() {
            return ParentVersion;
        }

        public void setParentVersion(String parentVersion) {
            ParentVersion = parentVersion;
        }

        public String getParentRequiredVersion() {
            return ParentRequiredVersion;
        }

        public void setParentRequiredVersion(String parentRequiredVersion) {
            ParentRequiredVersion = parentRequiredVersion;
        }

        public String getMessage() {
            return Message;
        }

        public void setMessage(String message) {
            Message = message;
        }

        private boolean canUpdate;
        private String currentVersion;
        private String availableVersion;
        private String ParentVersion;
        private String ParentRequiredVersion;
        private String Message;

    }

    /**
     * Background version check; its result picks one of three banner states.
     */
    private class AskService extends EAsyncTask<Void, Void, UpdateClientRetValue> {

        @Override
        protected void onPostExecute(UpdateClientRetValue result) {
            super.onPostExecute(result);

            // Update available: white text, an enabled button, and the version kept for
            // BeginUpdate.
            if (result.canUpdate) {
                setVisibility(VISIBLE);
                lParent.setVisibility(VISIBLE);
                vText.setTextColor(Color.WHITE);
                vText.setText(result.Message);
                bUpdate.setEnabled(true);
                bUpdate.setVisibility(VISIBLE);
                mAvailableVersion = result.availableVersion;
            } else {
                // No update but a message: the text is shown in red with the button removed from
                // the layout, which covers service errors and dependency warnings.
                if (!(result.getMessage().trim().length() == 0)) {
                    setVisibility(VISIBLE);
                    lParent.setVisibility(VISIBLE);
                    bUpdate.setVisibility(GONE);
                    vText.setTextColor(Color.argb(255, 255, 0, 50));
                    vText.setText(result.Message);
                } else {
                    // Nothing to report: the whole view is GONE, so it takes no space.
                    lParent.setVisibility(INVISIBLE);
                    setVisibility(GONE);
                }
            }

        }


        @Override
        protected UpdateClientRetValue doInBackground(Void... params) {

            UpdateClientRetValue Ret = new UpdateClientRetValue();

            final String NAMESPACE = "http://tempuri.org/";
            // The endpoint is read once here and used below with a 2500 ms timeout.
            final String WebService = mWsAddress;
            final String METHOD_NAME = "WeFatLine_GetListaActualizacoes";

            try {

                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

                PropertyInfo propSqlServer = new PropertyInfo();
                propSqlServer.setName("sqlServer");
                propSqlServer.setValue(msqlServer);
                request.addProperty(propSqlServer);

                PropertyInfo propDbName = new PropertyInfo();
                propDbName.setName("dbName");
                propDbName.setValue(mdbName);
                request.addProperty(propDbName);

                PropertyInfo propLogin = new PropertyInfo();
                propLogin.setName("uid");
                propLogin.setValue(msqlLogin);
                request.addProperty(propLogin);

                PropertyInfo propPass = new PropertyInfo();
                // The password is sent as MainMod.EncPass returns it, not as stored.
                String encPass = MainMod.EncPass(msqlPwd);
                propPass.setName("pwd");
                propPass.setValue(encPass);
                request.addProperty(propPass);

                PropertyInfo propPack = new PropertyInfo();
                propPack.setName("packagename");
                propPack.setValue(mAppPackage);
                request.addProperty(propPack);

                PropertyInfo propVers = new PropertyInfo();
                propVers.setName("packageversion");
                propVers.setValue(mAppVersion);
                request.addProperty(propVers);

                // Turns off HTTP keep-alive for URL connections across the whole process before
                // the call.
                System.setProperty("http.keepAlive", "false");
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet makes ksoap2 serialize the request in the form a .NET SOAP service
                // expects.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(WebService, 2500);
                // The SOAPAction is the namespace, the IAndroidImport contract and the method name
                // joined together; the server must expose that exact action.
                androidHttpTransport.call(NAMESPACE + "IAndroidImport/" + METHOD_NAME, envelope);
                Object response = envelope.getResponse();

                String ResponseValue = response.toString();

                // A reply starting with exp_ in any letter case is a service error; the text after
                // the four-character prefix becomes the red message.
                if (ResponseValue.toLowerCase().startsWith("exp_")) {
                    Ret.setCanUpdate(false);
                    Ret.setMessage(ResponseValue.substring(4));
                } else {

                    // A normal reply is fields joined by <@>: status, package name, version,
                    // parent name, parent version, parent required version, and then the required
                    // and current versions of the import service.
                    String[] Retornado = ResponseValue.split("<@>");

                    String RetStatus = Retornado[0];

                    String RetPackageName = "";//packagename
                    String RetPackageVERSION = ""; //packageversion
                    String RetPackageParentName = ""; //packageParentName
                    String RetPackageParentVERSION = ""; //packageParentVersion
                    String RetPackageParentRequiredVERSION = ""; //packageParentRequiredVersion
                    String RetPackageParentRequiredVERSIONAisEDOCS = ""; //packageRequiredAisEDOCS
                    String RetPackageParentVERSIONAisEDOCS = ""; //packageAisEDOCS

                    // the version comparison only runs when every field was returned
                    boolean lidos = false;

                    // Fewer than eight fields throw here and leave lidos false. String.split also
                    // drops trailing empty fields, so a reply ending in empty values counts as
                    // incomplete. Fields read before the failure keep their values for the
                    // messages below.
                    try {
                        RetPackageName = (Retornado[1]);
                        RetPackageVERSION = (Retornado[2]);
                        RetPackageParentName = (Retornado[3]);
                        RetPackageParentVERSION = (Retornado[4]);
                        RetPackageParentRequiredVERSION = (Retornado[5]);
                        RetPackageParentRequiredVERSIONAisEDOCS = (Retornado[6]);
                        RetPackageParentVERSIONAisEDOCS = (Retornado[7]);
                        lidos = true;
                    } catch (Exception ignored) {
                    }

                    // Defaults to no update and no message, so any case that sets nothing below
                    // hides the banner.
                    Ret.setCanUpdate(false);
                    Ret.setMessage("");

                    if (lidos) {
                        try {
                            // The version is the major part plus the minor part divided by 10000.
                            // If the parts convert to 2 and 15, the value is 2.0015, so 2.15 ranks
                            // above 2.3 (2.0003). A version without a dot makes substring throw,
                            // and the catch below swallows that, leaving canUpdate false.
                            double instalada = Funcoes.double_dr(mAppVersion.substring(0, mAppVersion.indexOf("."))) + Funcoes.double_dr(mAppVersion.substring(mAppVersion.indexOf(".") + 1)) / 10000;
                            double disponivel = Funcoes.double_dr(RetPackageVERSION.substring(0, RetPackageVERSION.indexOf("."))) + Funcoes.double_dr(RetPackageVERSION.substring(RetPackageVERSION.indexOf(".") + 1)) / 10000;
                            if (instalada != disponivel) {
                                // An update is offered only when the status is 1, the service
                                // version is higher, and the returned package name matches this
                                // app's package; otherwise the branches below choose the message.
                                if (RetStatus.equals("1") && instalada < disponivel && RetPackageName.equals(mAppPackage)) {
                                    Ret.setCanUpdate(true);
                                    Ret.setAvailableVersion(RetPackageVERSION);
                                    Ret.setMessage(String.format("Está disponível para download a versão %1$s desta aplicação.", RetPackageVERSION));
                                }
                            } else {
                                // same version installed: nothing to report
                                return Ret;
                            }
                        } catch (Exception ignored) {
                        }
                    }


                    // When no update is offered, the parent check takes precedence over the
                    // import-service check, which takes precedence over the generic message.
                    // Versions here are compared as strings with compareTo. Each message needs its
                    // version or name field to be non-blank; otherwise the message stays empty and
                    // the banner hides.
                    if (!Ret.getCanUpdate()) {

                        //resto dos casos
                        if (RetPackageParentVERSION.compareTo(RetPackageParentRequiredVERSION) < 0) {
                            //verificar versão da dependencia (ex: spEDOCS
                            if (RetPackageParentVERSION.trim().length() > 0) {
                                // Names the dependency and gives its current and required versions
                                // next to the version on offer.
                                Ret.setMessage(String.format("Está disponível para download a versão %1$s desta aplicação, mas não pode actualizar porque o %2$s não se encontra actualizado.\r\nVersão actual %3$s e versão necessária %4$s", RetPackageVERSION, RetPackageParentName, RetPackageParentVERSION, RetPackageParentRequiredVERSION));
                            }
                        } else if (RetPackageParentVERSIONAisEDOCS.compareTo(RetPackageParentRequiredVERSIONAisEDOCS) < 0) {
                            //verificar versão do AISEDOCS
                            if (RetPackageParentVERSIONAisEDOCS.trim().length() > 0) {
                                // Gives the import service's current and required versions next to
                                // the version on offer.
                                Ret.setMessage(String.format("A versão %1$s está disponível para download mas não pode actualizar porque  o Android Import Service está desactualizado.\r\nVersão actual %2$s e versão necessária %3$s", RetPackageVERSION, RetPackageParentVERSIONAisEDOCS, RetPackageParentRequiredVERSIONAisEDOCS));
                            }
                        } else {
                            //ver se está atualizado
                            if (RetPackageName.trim().length() > 0) {
                                // Also reached when the installed version is higher than the
                                // service's or the status is not 1, so a complete reply that
                                // offers nothing still shows this text in red.
                                Ret.setMessage(String.format("Não foi possível aceder à informação de actualização.\r\nPacote retornado %1$s\r\nVersão Retornada %2$s\r\nDependência retornada %3$s\r\nVersão da Dependência Actual %4$s\r\nVersão da Dependência necessária %5$s.", RetPackageName, RetPackageVERSION, RetPackageParentName, RetPackageParentVERSION, RetPackageParentRequiredVERSION));
                            }

                        }
                    }

                }


            } catch (java.net.ConnectException eConn) {
                // Connection and socket failures leave the message empty, so an unreachable server
                // hides the banner instead of showing an error.
                Ret.setCanUpdate(false);
                Ret.setMessage("");
            } catch (SocketException eSock) {
                Ret.setCanUpdate(false);
                Ret.setMessage("");
            } catch (Exception rawEx) {

                // Any other failure, including a null response, is shown in red with the exception
                // text.
                Ret.setCanUpdate(false);
                Ret.setMessage("Foi detectada uma excepção:\r\n" + rawEx.getMessage());

            }

            return Ret;
        }


    }

    /**
     * Downloads the offered APK in chunks and hands it to the installer; permOk, retError and
     * retUpdatePackage carry state from onPreExecute through doInBackground to onPostExecute.
     */
    private class UpdatePackage extends EAsyncTask<Void, String, Void> {

        /**
         * An empty string means success; onPostExecute shows any non-blank value as a toast
         * instead of installing.
         */
        private String retError = "";
        /**
         * Target APK file, assigned before the first chunk is written.
         */
        private File retUpdatePackage;
        EProgressDialog pgdial;
        /**
         * False when all-files access is missing on API 30 and above; the background and result
         * steps then do nothing.
         */
        boolean permOk = true;


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Without permission no progress dialog was created, so this return also avoids
            // dismissing a null dialog.
            if (!permOk) return;

            pgdial.e_dismiss();
            // retError can be null when an exception had no message; then the dialog closes and
            // neither a toast nor the installer appears.
            if (retError != null) {
                if (retError.trim().length() != 0) {
                    Toast.makeText(mCallingActivity, retError, Toast.LENGTH_LONG).show();
                } else {
                    try {

                        // The authority must match a FileProvider declared in the app manifest, or
                        // getUriForFile throws and the catch below only prints the trace.
                        String providerName = mCallingActivity.getApplicationContext().getPackageName() + ".GenericFileProvider";
                        // A content URI lets the installer read the file from this app's storage.
                        Uri path = FileProvider.getUriForFile(mCallingActivity, providerName, retUpdatePackage);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The APK MIME type makes Android hand the file to the package installer.
                        intent.setDataAndType(path, "application/vnd.android.package-archive");
                        mCallingActivity.startActivity(intent);
                        // After the installer starts, the user is logged out, and the process ends
                        // once LogOut_Utilizador reports that it has closed, matching the
                        // confirmation's warning that the app will close.
                        LogOut_Utilizador logout = new LogOut_Utilizador(mCallingActivity);
                        //disparar fecho do programa
                        logout.setOnFechouListener(new LogOut_Utilizador.onFechou() {
                            @Override
                            public void onFechou() {
                                System.exit(0);
                            }
                        });
                        logout.execute();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //verificar e pedir permissões
            if (Build.VERSION.SDK_INT >= 30) {
                if (!Environment.isExternalStorageManager()) {
                    EAlert alert = new EAlert(mCallingActivity);
                    alert.setOnClicouListener(new EAlert.onClicouListener() {
                        @Override
                        public void Clicou(Context context, int Btn, String msgBut1, String msgBut2, String msgBut3, Object Argument) {
                            Intent intent = new Intent();
                            // Opens the system screen for all-files access; the button value is
                            // not checked, so any button opens it.
                            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            mCallingActivity.startActivity(intent);
                        }
                    });

                    alert.e_ShowInfoAlert("Permissões adicionais necessárias:", "A versão do Android que está a utilizar requer permissões adicionais para que esta instalação possa continuar.\nPor favor conceda a permissão a esta aplicação para gerir os ficheiros do seu dispositivo no diálogo que se segue e tente novamente.", "Ok", null);
                    permOk = false;
                    return;
                }
            }

            // Non-cancelable dialog that shows download progress until onPostExecute dismisses it.
            pgdial = new EProgressDialog(mCallingActivity);
            pgdial.e_setCancelable(false);
            pgdial.e_setMessage("Download em curso");
            pgdial.e_setTitle("Aguarde por favor");
            pgdial.e_show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Only the first published string is shown.
            pgdial.e_setMessage(values[0]);
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (!permOk) return null;

            String Retornado = null;

            String webServ = mWsAddress;

            try {
                // Asks the service to prepare the package for the app name and the version from
                // the last check.
                SoapObject request = new SoapObject("http://tempuri.org/", "RequestDownload_New");

                PropertyInfo propNomeAPP = new PropertyInfo();
                propNomeAPP.setName("appName");
                propNomeAPP.setValue(mAppName);
                request.addProperty(propNomeAPP);

                PropertyInfo propVERSION = new PropertyInfo();
                propVERSION.setName("packageVersion");
                propVERSION.setValue(mAvailableVersion);
                request.addProperty(propVERSION);

                System.setProperty("http.keepAlive", "false");
                SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                sse.dotNet = true;
                sse.setOutputSoapObject(request);
                // Timeout of 600000 ms, ten minutes, for the prepare call.
                HttpTransportSE transporte = new HttpTransportSE(webServ, 600000);

                transporte.call("http://tempuri.org/IAndroidImport/RequestDownload_New", sse);


                Object response = sse.getResponse();
                Retornado = response.toString();

                // Unlike the version check, this prefix test is case-sensitive; the text after
                // exp_ becomes the toast.
                if (Retornado.startsWith("exp_")) {
                    retError = Retornado.substring(4);
                    retUpdatePackage = null;
                    return null;
                }

                // A reply starting with neither exp_ nor OK_ ends the download without writing a
                // file.
                if (!Retornado.startsWith("OK_")) return null;

                // The text after OK_ is the server-side file name used by the size and chunk
                // calls.
                String dbName = Retornado.substring(3);

                // Files go to a fixed folder at the root of external storage; mkdirs leaves an
                // existing folder as it is.
                String folder = Environment.getExternalStorageDirectory() + "/ElsifUpdate/";
                File reqFolder = new File(folder);
                reqFolder.mkdirs();

                // A failed size call returns 0 and usually sets retError, so the loop below never
                // runs and that error reaches the toast.
                long fs = GetFileSize(dbName);

                FileOutputStream fos = null;
                try {

                    // Named after mAppName; opening the stream truncates any earlier download of
                    // the same name.
                    retUpdatePackage = new File(folder + "/" + mAppName + ".apk");

                    fos = new FileOutputStream(retUpdatePackage);

                    // Chunk size comes from MainMod.FileGet_ChunkSize; only the last request is
                    // shortened.
                    long chunkLen = MainMod.FileGet_ChunkSize;
                    long SrcPos = 0;
                    long dstPos = 0;

                    int TentativasErradas = 0;

                    while (dstPos < fs) {

                        // Trims the final request to the remaining bytes: with fs at 2500 and
                        // chunks of 1000, requests start at 0, 1000 and 2000, and the last asks
                        // for 500.
                        if (SrcPos + chunkLen > fs) {
                            chunkLen = fs - SrcPos;
                        }

                        String chunk = GetFileChuk(dbName, SrcPos, chunkLen);

                        // On a good chunk, the source offset advances by the requested length and
                        // the destination offset by the decoded byte count; the loop ends when
                        // decoded bytes reach fs.
                        if (!ServiceConnect.isError(chunk.trim())) {
                            SrcPos += chunkLen;
                            byte[] bytes = Base64.decode(chunk);
                            fos.write(bytes);
                            dstPos += bytes.length;
                            // Clears any error left by an earlier failed chunk, so a download that
                            // recovers counts as success.
                            retError = "";

                            // With 1000 of 2500 bytes written, this gives 40.0.
                            double percent = ((double) (100 * dstPos) / (double) fs);
                            publishProgress("Download em curso (" + percent + "%)");
                        } else {
                            // A failed chunk retries the same offset. The count is never reset on
                            // success, so the fourth failure across the whole download stops it
                            // with that reply as the error.
                            TentativasErradas++;
                            if (TentativasErradas > 3) {
                                retError = chunk;
                                break;
                            }
                        }
                    }
                    fos.close();

                    Thread.sleep(1000);

                } catch (Exception eDownload) {
                    // Write or decode failures keep the exception message for the toast and close
                    // the partial file.
                    retError = eDownload.getMessage();
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ignored) {
                        }
                    }
                }

            } catch (Exception ex) {
                retError = ex.getMessage();
            }

            return null;

        }

        /**
         * Asks the service for the prepared file's length in bytes. Every failure returns 0, and
         * all of them except a failure to create the transport also record retError.
         */
        private long GetFileSize(String dbName) {

            String webServ = mWsAddress;
            final String NAMESPACE = "http://tempuri.org/";
            final String METHOD_NAME = "GetFileSize";


            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);


            PropertyInfo propDbName = new PropertyInfo();
            propDbName.setName("db_filename");
            propDbName.setValue(dbName);
            request.addProperty(propDbName);

            System.setProperty("http.keepAlive", "false");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = null;
            try {
                // Two-minute timeout for the size request.
                androidHttpTransport = new HttpTransportSE(webServ, 120000);

            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }

            try {
                androidHttpTransport.call(NAMESPACE + "IAndroidImport/" + METHOD_NAME, envelope);
                Object response = envelope.getResponse();

                String ResponseValue = response.toString();

                if (ResponseValue.toLowerCase().startsWith("exp_")) {
                    // Unlike the prepare call, this keeps the whole reply, exp_ included, as the
                    // error.
                    retError = ResponseValue;
                    return 0;
                }
                // The reply text goes through Funcoes.long_dr to give the byte count.
                return Funcoes.long_dr(ResponseValue);

            } catch (Exception ex) {
                ex.printStackTrace();
                // Falls back to toString when the exception has no message, so retError from this
                // catch is never null.
                retError = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                return 0;
            }

        }

        /**
         * Fetches one Base64 chunk of the prepared file starting at StartIndex; failures come back
         * as text starting with exp_, the same form as a service error.
         */
        private String GetFileChuk(String dbName, long StartIndex, long Length) {

            String webServ = mWsAddress;
            final String NAMESPACE = "http://tempuri.org/";
            final String METHOD_NAME = "GetUpdateChunk";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo propDbName = new PropertyInfo();
            propDbName.setName("filename");
            propDbName.setValue(dbName);
            request.addProperty(propDbName);

            PropertyInfo propStartIndex = new PropertyInfo();
            propStartIndex.setName("StartIndex");
            propStartIndex.setValue(StartIndex);
            request.addProperty(propStartIndex);

            PropertyInfo propLength = new PropertyInfo();
            propLength.setName("Length");
            propLength.setValue(Length);
            request.addProperty(propLength);

            System.setProperty("http.keepAlive", "false");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            // Ten-minute timeout for each chunk request.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(webServ, 600000);

            try {
                androidHttpTransport.call(NAMESPACE + "IAndroidImport/" + METHOD_NAME, envelope);
                Object response = envelope.getResponse();

                String ResponseValue = response.toString();

                // A service error is returned unchanged and also recorded in retError.
                if (ResponseValue.toLowerCase().startsWith("exp_")) {
                    retError = ResponseValue;
                }

                return ResponseValue;

            } catch (java.net.ConnectException e) {
                // A refused connection gets a fixed hint about the server settings instead of the
                // exception text.
                retError = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                return "exp_" + retError;
            } catch (Exception ex) {
                retError = ex.getMessage();
                return "exp_" + retError;
            }

        }
    }


}
