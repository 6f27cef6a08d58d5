/*
 * Holds the app's shared static state and helpers: configuration fields, default UI colours and
 * sizes, database handles and file names, option lists in "key:value;" form, and routines for
 * database presence checks, permission gathering, discount and tax-exemption rules, access checks,
 * sharing files by e-mail, device identification and restarting. The sizing helpers convert sp to
 * pixels through m_maincontext, so it must be assigned before any of them runs. The business rules
 * read config_ParamGeral, config_Acessos and config_Utilizador, which must be loaded first. Each
 * database check opens and closes its own handle, while dbEmp and dbConfig are long-lived handles
 * created by the init methods.
 */
package pt.elsif.wefatline;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class MainMod {

    /**
     * Context used by every sp-to-pixel helper below; calling them while this is still null passes
     * a null context to Funcoes.sp_to_pixel.
     */
    public static Context m_maincontext;

    public static byte[] GlobalCache = "<GLOBAL_CACHE_KEY_PLACEHOLDER>".getBytes(StandardCharsets.UTF_8);
    /**
     * Bytes decoded as UTF-8 by EncPass to form the Blowfish key.
     */
    public static byte[] AssemblyKeyP = "<ENCPASS_KEY_PLACEHOLDER>".getBytes(StandardCharsets.UTF_8);

    public static String Device_ID = "";

    public static String MsgBloqMovDepoisTransf = "Por imposição das configurações do vendedor não pode efectuar qualquer operação depois de enviar os dados sem primeiro importar novamente os dados do servidor!";
    public static String MSG_SRV_DOWN = "Verifique os parâmetros de ligação ao servidor e se o serviço de controlo está disponível.";
    public static int MBWay_Timeout_Pagamento_Secs = 50;    // em segundos

    public static boolean ParaSair = false;

    public static int  config_PodeGerarPDF = 0;
    public static int config_FontSize = 1;
    public static int config_tamanhoTextoDefault = 14;
    /**
     * A value of 0 here makes ctrls_textsize_default fall back to 14 sp instead of converting 0.
     */
    public static int config_tamanhotexto = 14;        // em SP->o Display é calculado internamente
    public static int config_ImgSize = 120;
    public static int config_TamanhoTouch = 140;
    public static int config_tamanhotextocablvw = 16;
    public static int config_alturacabvw = 45;
    public static int config_PrinterModel = 0;

    public static String ListaTipoCodBarras = "0:Tipo 1 (Mais usado);1:Tipo 2 (Otimizado para códigos de barras 1D);2:Tipo 3 (Otimizado para códigos de barras 2D);";

    public static EActivity Last_OpenedActivity;
    public static String Mov_AppVersion = "";

    public static int BAZ_Height;
    public static int BAZ_HeightBig;
    public static int BAZ_Width;
    public static int BAZ_WidthBig;
    public static int ButPesqAAZZTextSizeBigScr = 24;

    public static float ctrls_butAZ_height() {return Funcoes.sp_to_pixel(m_maincontext, 60);}
    public static float ctrls_butAZ_width() {return ctrls_butAZ_width(false);}
    /**
     * The wider 80 sp button applies only when both isPesquisa is true and PesqProTresNiveis is 1;
     * every other combination gets 60 sp.
     */
    public static float ctrls_butAZ_width(boolean isPesquisa) {if (isPesquisa && PesqProTresNiveis == 1) return Funcoes.sp_to_pixel(m_maincontext, 80); return Funcoes.sp_to_pixel(m_maincontext, 60);}

    public static int ctrls_border_width_default_txt() {return 1;}                      // em pixeis
    public static int ctrls_border_width_default_but() {return 1;}                      // em pixeis
    public static int ctrls_border_width_default_cmb() {return 1;}                      // em pixeis
    public static int ctrls_border_width_default_tv() {return 0;}                       // em pixeis
    public static int ctrls_border_width_default_chk() {return 1;}                      // em pixeis
    public static int ctrls_border_width_default_lvwcab() {return 1;}                      // em pixeis

    public static int ctrls_checkmark_width_default() {return 8;}                       // em pixeis
    /**
     * Android colour ints are ARGB, so 0xffffffff is opaque white.
     */
    public static int ctrls_checkmark_color_default() {return 0xffffffff;}              // igual a #FFFFFFFF

    public static boolean ctrls_copy_colors_to_dialog_buts_default() {return true;}
    public static boolean ctrls_view_calendar_in_dialog_default() {return false;}

    /**
     * Fraction of the screen a dialog should cover: 0.8 means 80% of the width.
     */
    public static float dlg_width_perc() {return 0.8f;}
    public static float dlg_height_perc() {return 0.8f;}

    public static float ctrls_lists_min_height () {return Funcoes.sp_to_pixel(m_maincontext, 60);}

    /**
     * A zero setting is treated as "not configured" and uses 14 sp, e.g. config_tamanhotexto 0
     * gives sp_to_pixel(context, 14) and 16 gives sp_to_pixel(context, 16).
     */
    public static float ctrls_textsize_default() {if (config_tamanhotexto==0)  return Funcoes.sp_to_pixel(m_maincontext, 14); else return Funcoes.sp_to_pixel(m_maincontext, config_tamanhotexto);}
    public static float ctrls_listview_cabtextsize_default() {
        // Zero falls back to 17 sp here, not to the field's initial 16.
        if (config_tamanhotextocablvw == 0)
            return Funcoes.sp_to_pixel(m_maincontext, 17);
        else
            return Funcoes.sp_to_pixel(m_maincontext, config_tamanhotextocablvw);
    }
    /**
     * Corner radius for rounded backgrounds, also applied to dialog gradients in
     * Aplica_Gradientes_Dialog.
     */
    public static int ctrls_raio_default() {return Funcoes.sp_to_pixel(m_maincontext, 8);}

    public static int ctrls_cor_backcolor_default() {return  0xff5e87ab;}                      // igual a #FF5E87AB
    public static int ctrls_cor_background_txt_default() {return  0xff5e87ab;}                 // igual a #FF5E87AB
    public static int ctrls_cor_border_default() {return  0xffe0e0e0;}                         // igual a #FFE0E0E0
    public static int ctrls_cor_pressed_default() {return  0xffd0ebf7;}                        // igual a #FFD0EBF7
    public static int ctrls_cor_textcolor_default() {return  0xffffffff;}                      // igual a #FFFFFFFF

    public static int ctrls_cor_backcolor_selector_default() {return  0xffd0ebf7;}                      // igual a #FFD0EBF7

    public static int ctrls_cor_backcolor_listviewcab() {return  0xffd7d8db;}       // igual a #D7D8DB
    public static int ctrls_cor_forecolor_listviewcab() {return  0xff1e4468;}       // igual a #1E4468

    public static int ctrls_listview_cor_backcolor_default() {return  0xffd0ebf7;}                      // igual a #FFD0EBF7
    public static int ctrls_listview_cor_textcolor_default() {return  0xff5e87ab;}                      // igual a #FF5E87AB

    /**
     * The top (alpha) byte is zero, so this colour is fully transparent whatever its RGB part.
     */
    public static int ctrls_cor_backcolor_textview_default() {return  0x000000ff;}                      // igual a #000000FF

    public static int ctrls_shape_default() {return 0;}                       // 0 - Rectângulo, 1 – Oval

    public static int ctrls_gradiente_cor_ini_default() {return  0xff5e87ab;}                      // igual a #FF5E87AB
    public static int ctrls_gradiente_cor_fim_default() {return  0xffc0c0c0;}                      // igual a #FFC0C0C0
    /**
     * Passed through Funcoes.mapGradientOrientation to obtain the GradientDrawable orientation for
     * every gradient built in this class.
     */
    public static int ctrls_gradient_orientation_default() {return 0;}

    public static TBL_ParamGeral config_ParamGeral;
    public static List<TBL_ParamGeral_LimRetFonte> config_ParamGeral_LimRetFonte;
    public static TBL_ParamGeral_OutrosDados config_ParamGeral_OutrosDados;
    public static List<TBL_Acessos> config_Acessos;

    public static boolean MsgAvisoAlteraClientesServer = false;

    public static TBL_UtilConfGeral config_UtilConfGeral;
    public static boolean USER_LOGGEDIN = false;
    /**
     * Its unit is not shown here; if it is milliseconds, 2000 is two seconds.
     */
    public static int LOCK_KEEPALIVE_TIME = 2000;
    public static String LOCK_KEY_USER_LOGIN = "";
    public static boolean STOP_KEEP_ALIVE_TASK = false;
    public static List<TBL_ConfigWeFatLine> config_WeFatLine;

    public static boolean SQLCipherLoadLibs;

    public static float Densidade_Display;

    public static String config_Utilizador = "";
    public static String config_Utilizador_Descricao = "";

    /**
     * When 1, search buttons use the wider width in ctrls_butAZ_width(true).
     */
    public static int PesqProTresNiveis = 0;

    public static DB_Config dbConfig;
    public static DB_Empresa dbEmp;

    /**
     * Matches the keys of Lista_TamanhoEcra: 1 large, 0 medium, 2 small, so the initial 2 is the
     * small screen size.
     */
    public static int displaySize = 2;

    /**
     * Builds a lock key from a fixed prefix, the last four characters of WS_Service_SQLDataBase
     * and the given key; any tipo other than 0 returns an empty string.
     */
    public static String Pre_Chave_Locks(int tipo, String chave) {
        if (tipo == 0) {
            String baseDados = WS_Service_SQLDataBase;
            // WS_Service_SQLDataBase must hold at least four characters, otherwise substring
            // throws StringIndexOutOfBoundsException; for a name "ABCDEF" the segment taken is
            // "CDEF".
            return "#WEUROGEST" + baseDados.substring(baseDados.length() - 4) + "_WEuroGest_" + chave;
        }
        return "";
    }

    /**
     * Treats the company database as present when a query on ParamGeral returns a cursor at all;
     * rows are not counted, so an empty table still yields true.
     */
    public static boolean ExisteEmpresa(Context icontext) {
        boolean result = false;

        DB_Empresa db = new DB_Empresa(icontext, DB_EmpresaName);
        try {
            db.open();
            String Sql = "Select * from ParamGeral";
            Cursor dr = db.rawQuery_COLLATE(Sql, null);
            if (dr != null) {
                result = true;

                dr.close();
            }
            db.close();
        } catch (Exception ex) {
            result = false;
            db.close();
        }
        return result;
    }

    /**
     * Returns true unless Configura has zero rows or the query throws SQLException; a null cursor
     * leaves the result true.
     */
    public static boolean ExisteEmpresaConfig(Context icontext) {
        boolean result = false;
        DB_Config db = new DB_Config(icontext, DB_ConfigName);
        // Opened outside the try, so a failure to open propagates to the caller instead of
        // returning false.
        db.open();

        try {
            String Sql = "Select count(*) as conta from Configura ";
            Cursor dr = db.rawQuery_COLLATE(Sql, null);
            result = true;
            if (dr != null) {
                // A count of exactly 0 flips the result to false; any positive count keeps true.
                if (dr.moveToFirst() && dr.getInt(dr.getColumnIndex("conta")) == 0) {
                    result = false;
                }
                dr.close();
            }
        } catch (SQLException ex) {
            result = false;
        }

        db.close();

        return result;
    }

    /**
     * Convenience overload that always redraws after marking.
     */
    public static void PoeEliminadosAVermelho(int i_pos, ListViewManager listViewManager, String fromcolumn, String tocolumn) {
        MainMod.PoeEliminadosAVermelho0(i_pos, listViewManager, fromcolumn, tocolumn, true);
    }

    public static void PoeEliminadosAVermelho(int i_pos, ListViewManager listViewManager, String fromcolumn, String tocolumn, boolean redraw) {
        MainMod.PoeEliminadosAVermelho0(i_pos, listViewManager, fromcolumn, tocolumn, redraw);
    }

    /**
     * With a negative position every row whose fromcolumn holds "A" (the cancelled state in
     * Lista_EstadoDoc) is marked; with a position of zero or more that single row is marked
     * without checking its column.
     */
    private static void PoeEliminadosAVermelho0(int i_pos, ListViewManager listViewManager, String fromcolumn, String tocolumn, boolean redraw) {
        if (i_pos < 0) {
            for (int nRecord = 0; nRecord < listViewManager.e_getRecordCount(); nRecord++) {
                if (listViewManager.e_getStringColumnValue(nRecord, fromcolumn).equals("A")) {
                    // Keeps the row's current background and only turns the text red, then writes
                    // the cancelled label into tocolumn.
                    listViewManager.e_setItemColors(listViewManager.e_getItemBackColor(nRecord), Color.RED, nRecord, redraw);
                    listViewManager.e_setColumnValue(nRecord, tocolumn, "Doc. ELIMINADO", redraw);
                }
            }
        } else {
            listViewManager.e_setItemColors(listViewManager.e_getItemBackColor(i_pos), Color.RED, i_pos, redraw);
            listViewManager.e_setColumnValue(i_pos, tocolumn, "Doc. ELIMINADO", redraw);
        }
    }

    /**
     * Base permissions always checked; checkPermissions adds version-specific ones on top.
     */
    public static String[] permissionsToCheck = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA
    };

    /**
     * Returns only the permissions that are not yet granted, so an empty array means nothing needs
     * requesting; on API 33, for example, six permissions are checked (two base, three Bluetooth,
     * one notification).
     */
    public static String[] checkPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();
        List<String> permissionsToRequest = new ArrayList<>();

        // Add permissions that need to be checked
        List<String> requiredPermissions = new ArrayList<>();
        for (String permission : permissionsToCheck) {
            requiredPermissions.add(permission);
        }

        // On API levels lower than 30 (Android 11), we also need to check for WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT < 30) {
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // On API levels higher than 30 (Android 11), we need to check for new permissions
        if (Build.VERSION.SDK_INT > 30) {
            requiredPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            requiredPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            requiredPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        // From API 33 upward, where this permission was introduced.
        if (Build.VERSION.SDK_INT >= 33) requiredPermissions.add(Manifest.permission.POST_NOTIFICATIONS);

        // Iterate through the list of required permissions and check if they are granted
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // If any permission is not granted, add it to the list of missing permissions
                missingPermissions.add(permission);
            }
        }

        // Return the list of permissions to request
        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    /**
     * Defaults to a LinearLayout root; use the three-argument overload when the root is a
     * RelativeLayout, because the cast must match the real view type.
     */
    public static void Aplica_Gradientes_Activity(Activity activity, int layoutId) {
        Aplica_Gradientes_Activity(activity, layoutId, false);
    }

    public static void Aplica_Gradientes_Activity(Activity activity, int layoutId, boolean isRelativeLayout) {
        if (isRelativeLayout) {
            RelativeLayout layout = (RelativeLayout) activity.findViewById(layoutId);
            // Two-colour gradient from the start colour to the end colour, with the configured
            // orientation; a missing layout is silently skipped.
            GradientDrawable gd = new GradientDrawable(Funcoes.mapGradientOrientation(ctrls_gradient_orientation_default()),
                    new int[]{ctrls_gradiente_cor_ini_default(), ctrls_gradiente_cor_fim_default()});
            if (layout != null) layout.setBackground(gd);
        } else {
            LinearLayout layout = (LinearLayout) activity.findViewById(layoutId);
            GradientDrawable gd = new GradientDrawable(Funcoes.mapGradientOrientation(ctrls_gradient_orientation_default()),
                    new int[]{ctrls_gradiente_cor_ini_default(), ctrls_gradiente_cor_fim_default()});
            if (layout != null) layout.setBackground(gd);
        }
    }

    /**
     * Makes the dialog window transparent and paints its LinearLayout root with the rounded
     * gradient so only the rounded shape shows.
     */
    public static void Aplica_Gradientes_Dialog(EDialog dialog, int layoutId) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            LinearLayout layout = (LinearLayout) dialog.findViewById(layoutId);
            if (layout != null) {
                GradientDrawable gd = new GradientDrawable(Funcoes.mapGradientOrientation(ctrls_gradient_orientation_default()),
                        new int[]{ctrls_gradiente_cor_ini_default(), ctrls_gradiente_cor_fim_default()});
                gd.setCornerRadius(ctrls_raio_default());
                layout.setBackground(gd);
            } else {
                System.err.println("Dialog root layout not found!");
            }
        }

        // Repeats the gradient and transparency steps independently of the window check, so the
        // layout background is set even when getWindow returned null.
        LinearLayout layout = (LinearLayout) dialog.findViewById(layoutId);
        GradientDrawable gd = new GradientDrawable(Funcoes.mapGradientOrientation(ctrls_gradient_orientation_default()),
                new int[]{ctrls_gradiente_cor_ini_default(), ctrls_gradiente_cor_fim_default()});
        gd.setCornerRadius(ctrls_raio_default());
        if (layout != null) layout.setBackground(gd);

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Returns an error message when the selected exemption reason is M08 or M03 and the document
     * date is 2023-01-01 or later, otherwise an empty string; when limpa is true the invalid
     * selection is also cleared.
     */
    public static String ValidaMotivoIseIva(String dataDoc, CTabPesqMotivosIseIvaNew tabMotivo, boolean limpa) {
        String result = "";

        // M08 deixa de ser válido a partir de 2023-01-01
        if (tabMotivo._getConteudo().MotivoOficial.equals("M08") && dataDoc.compareTo("2023-01-01") >= 0) {
            // When the user's code differs from the official reason, the message names that code
            // so the user can find which entry maps to M08.
            if (!tabMotivo._getConteudo().Codigo.equals(tabMotivo._getConteudo().MotivoOficial)) {
                result = "O Motivo M08 - IVA - Autoliquidação utilizado no código " + tabMotivo._getConteudo().Codigo
                        + " não é válido a partir de " + Funcoes.string_gData("2023-01-01") + ".";
            } else {
                result = "O Motivo M08 - IVA - Autoliquidação  não é válido a partir de " + Funcoes.string_gData("2023-01-01") + ".";
            }
            if (limpa) {
                tabMotivo._setConteudo("");
                tabMotivo._Clear();
            }
        }

        // M03 deixa de ser válido a partir de 2023-01-01
        if (tabMotivo._getConteudo().MotivoOficial.equals("M03") && dataDoc.compareTo("2023-01-01") >= 0) {
            if (!tabMotivo._getConteudo().Codigo.equals(tabMotivo._getConteudo().MotivoOficial)) {
                result = "O Motivo M03 - Exigibilidade de caixa utilizado no código " + tabMotivo._getConteudo().Codigo
                        + " não é válido a partir de " + Funcoes.string_gData("2023-01-01") + ".";
            } else {
                result = "O Motivo M03 - Exigibilidade de caixa não é válido a partir de " + Funcoes.string_gData("2023-01-01") + ".";
            }
            if (limpa) {
                tabMotivo._setConteudo("");
                tabMotivo._Clear();
            }
        }

        return result;
    }

    /**
     * True only when limits and retailer mode are both enabled in config_ParamGeral, the movement
     * type is classified "FS" and the customer's Diversos flag is "1"; any other combination gives
     * false.
     */
    public static boolean PedeSujeitoPassivo(TBL_TabTipoMov tabTipoMov, TBL_Clientes cliente) {
        boolean result = config_ParamGeral.FS_AplicaLimites == 1 && config_ParamGeral.Retalhista == 1;

        if (!tabTipoMov.TipoMovClassifica.equals("FS")) result = false;
        if (!cliente.Diversos.equals("1")) return false;

        return result;
    }

    public static boolean PedeSujeitoPassivo_Ficha(TBL_Clientes cliente) {
        // SujeitoPassivo -1 is the "not defined" key of the Lista_SujeitoPassivo lists, so the
        // form asks only when the setting is mandatory and the customer has no value yet.
        return config_ParamGeral.ObrigaSujPassivo != 0 && cliente.SujeitoPassivo == -1;
    }

    /**
     * Opens the given transfer database and reports whether TabDescProQuant has at least one row;
     * any exception counts as false, and the finally block still closes the handle.
     */
    public static boolean TemDescProQuant(Context icontext, String dbFileName) {
        boolean result = false;
        DB_Transf db = new DB_Transf(icontext, dbFileName);

        try {
            db.open();
            Cursor dr = db.rawQuery_COLLATE("Select count(*) FROM TabDescProQuant ", null);
            if (dr != null) {
                result = dr.moveToFirst() && dr.getInt(0) > 0;
                dr.close();
            }
        } catch (Exception ex) {
            return false;
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Looks up the quantity-discount band containing quant, inclusive at both ends, and returns
     * its three percentages in d1, d2 and d3 with boolResult true; with no band, or on error,
     * boolResult stays false.
     */
    public static RetDiversos GetDescProQuant(Context icontext, String dbFileName, double quant) {
        RetDiversos result = new RetDiversos();
        DB_Transf db = new DB_Transf(icontext, dbFileName);

        try {
            db.open();
            // Overlapping bands are resolved by the lowest QuantIni: with bands 1-10 and 5-20, a
            // quantity of 5 takes the 1-10 row because only the first row is read.
            Cursor dr = db.rawQuery_COLLATE("Select * from TabDescProQuant Where QuantIni<=? and QuantFim>=? order by QuantIni",
                    new String[]{String.valueOf(quant), String.valueOf(quant)});
            if (dr != null) {
                if (dr.moveToFirst()) {
                    result.d1 = Funcoes.double_dr(dr.getDouble(dr.getColumnIndex("PerDesc1")));
                    result.d2 = Funcoes.double_dr(dr.getDouble(dr.getColumnIndex("PerDesc2")));
                    result.d3 = Funcoes.double_dr(dr.getDouble(dr.getColumnIndex("PerDesc3")));
                    result.boolResult = true;
                }
                dr.close();
            }
        } catch (Exception ex) {
            result.boolResult = false;
            return result;
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Prompt-payment discount: with tipoCalc 1 and a positive payment the base is valorBase,
     * prorated by valorDoc/totalDoc when the two differ; otherwise the base is valorDoc. The
     * result is rounded with the customer's total decimals and rounding mode.
     */
    public static double CalculaDescPP(int tipoCalc, double valorPago, double valorDoc, double totalDoc, double percDesc, double valorBase, TBL_Clientes cliente) {
        double base = valorDoc;

        if (tipoCalc == 1 && valorPago > 0) {
            if (valorDoc == totalDoc) {
                base = valorBase;
            } else {
                // Example: valorDoc 50 of a totalDoc 200 with valorBase 160 gives a base of 40,
                // and a percDesc of 2 then gives a discount of 0.8 before rounding.
                base = valorDoc / totalDoc * valorBase;
            }
        }
        return Funcoes.double_Arredonda(base * (percDesc / 100), cliente.DecTotalGeral, cliente.ArreTotalGeral);
    }

    /**
     * EBigDecimal counterpart of CalculaDescPP with the same branch rules, computed with
     * EBigDecimal divide, multiply and perc instead of double arithmetic.
     */
    public static EBigDecimal CalculaDescPP_(int tipoCalc, EBigDecimal valorPago, EBigDecimal valorDoc, EBigDecimal totalDoc, EBigDecimal percDesc, EBigDecimal valorBase, TBL_Clientes cliente) {
        EBigDecimal result = new EBigDecimal(0);
        EBigDecimal zero = new EBigDecimal(0);
        EBigDecimal fator = new EBigDecimal(0);

        if (tipoCalc == 1 && valorPago.compareTo(new EBigDecimal(0)) > 0) {
            if (valorDoc.compareTo(totalDoc) != 0) {
                fator = new EBigDecimal(0);
                fator = valorDoc.divide(totalDoc);
                valorBase = valorBase.multiply(fator);
            }
        } else {
            // Adds valorDoc to zero to produce the new base value used for the percentage.
            valorBase = zero.add(valorDoc);
        }

        result = valorBase.perc(percDesc);
        // Rounds with the customer's DecTotalGeral and ArreTotalGeral before returning, just as
        // the double version does.
        result.Arredonda(cliente.DecTotalGeral, cliente.ArreTotalGeral);
        return result;
    }

    /**
     * Builds a WHERE-clause fragment beginning with " and" that excludes the ten opening-balance
     * movement type codes held in config_ParamGeral; it must be appended to a query that already
     * has a WHERE on TabTipoMov.
     */
    public static String sqlExc_SaldIniciais() {
        String result = "";

        result += " and TabTipoMov.Codigo<>'" + config_ParamGeral.TipoSIBanC + "'";
        result += " and TabTipoMov.Codigo<>'" + config_ParamGeral.TipoSIBanD + "'";
        result += " and TabTipoMov.Codigo<>'" + config_ParamGeral.TipoSICaiC + "'";
        result += " and TabTipoMov.Codigo<>'" + config_ParamGeral.TipoSICaiD + "'";
        result += " and TabTipoMov.Codigo<>'" + config_ParamGeral.TipoSICliC + "'";
        result += " and TabTipoMov.Codigo<>'" + config_ParamGeral.TipoSICliD + "'";
        result += " and TabTipoMov.Codigo<>'" + config_ParamGeral.TipoSIForC + "'";
        result += " and TabTipoMov.Codigo<>'" + config_ParamGeral.TipoSIForD + "'";
        result += " and TabTipoMov.Codigo<>'" + config_ParamGeral.TipoSIPro + "'";
        result += " and TabTipoMov.Codigo<>'" + config_ParamGeral.TipoSIPro_Neg + "'";

        return result;
    }

    /**
     * Looks up the configured printer model in the combined model lists and shortens its name to
     * the text before the first space, or failing that the first hyphen.
     */
    public static String getPrinterNameAbrev() {
        String nome = Funcoes.string_eselChave(String.valueOf(config_PrinterModel),
                BluetoothPrinter.ListaModeloImpressora + BluetoothPrinter.ListaModeloImpressora_Adic1);

        // Spaces are checked before hyphens, so "X1-58 Mini" gives "X1-58", while "X1-58" gives
        // "X1".
        int pos = nome.indexOf(" ");
        if (pos >= 0) return nome.substring(0, pos);

        pos = nome.indexOf("-");
        if (pos >= 0) return nome.substring(0, pos);

        return nome;
    }

    /**
     * Maps a button caption to an icon: exact matches for short words, prefix matches for longer
     * phrases, and R.drawable.vazio when nothing matches.
     */
    public static int getImagemFromCaption(String caption) {
        int result;

        // Normalised first, so " Fechar janela " becomes "fechar janela", matches the "fechar"
        // prefix and gets fechar_64.
        caption = caption.toLowerCase().trim();

        if (caption.equals("ok")) {
            result = R.drawable.checkmark_bw_64;

        } else if (caption.equals("continuar")) {
            result = R.drawable.checkmark_bw_64;

        } else if (caption.equals("sim")) {
            result = R.drawable.checkmark_bw_64;

        } else if (caption.equals("selecionar")) {
            result = R.drawable.checkmark_bw_64;

        } else if (caption.equals("cancelar")) {
            result = R.drawable.fechar_64;

        } else if (caption.equals("não")) {
            result = R.drawable.fechar_64;

        } else if (caption.startsWith("fechar")) {
            result = R.drawable.fechar_64;

        } else if (caption.startsWith("voltar")) {
            result = R.drawable.arrow_left_blue_64;

        } else if (caption.startsWith("anula")) {
            result = R.drawable.delete_64;

        } else if (caption.startsWith("documento em ab")) {
            result = R.drawable.document_ok_64;

        } else if (caption.startsWith("só a documentos")) {
            result = R.drawable.consulta_64;

        } else if (caption.startsWith("a todos os documentos")) {
            result = R.drawable.list_64;

        } else {
            result = -1;
        }

        if (result == -1) result = R.drawable.vazio;

        return result;
    }

    /**
     * Builds content URIs for files to share; below API 30 the files are read from a WeFatLine
     * folder at the external storage root and tipoDir is ignored, while from API 30 they come from
     * the public directory named by tipoDir.
     */
    public static ArrayList<Uri> getUriArrayList_From_StringFilenameArray(Context icontext, String tipoDir, String[] stringArr) {
        ArrayList<Uri> uriArr = new ArrayList<>();

        for (String str : stringArr) {
            if (Build.VERSION.SDK_INT < 30) {
                File file = new File(Environment.getExternalStorageDirectory() + "/WeFatLine/" + str);
                // The authority is the package name plus ".GenericFileProvider", which must match
                // the provider declared for this app or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(icontext, icontext.getPackageName() + ".GenericFileProvider",file);
                uriArr.add(uri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(tipoDir), str);
                Uri uri = FileProvider.getUriForFile(icontext, icontext.getPackageName() + ".GenericFileProvider",file);
                uriArr.add(uri);
            }
        }

        return uriArr;
    }

    /**
     * Opens an e-mail composer with the attachments; the list must hold at least one URI, because
     * with an empty list get(0) throws IndexOutOfBoundsException.
     */
    public static void ComposeEmail(Activity activity, String[] addresses, String[] cc, String[] bcc, String subject, String body, ArrayList<Uri> attachmentUris) {
        Intent intent;

        // Create the intent based on the number of attachments
        if (attachmentUris.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
        }

        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        if (cc != null) intent.putExtra(Intent.EXTRA_CC, cc);
        if (bcc != null) intent.putExtra(Intent.EXTRA_BCC, bcc);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (attachmentUris.size() > 1) {
            // Several attachments are sent as an ArrayList of URIs under ACTION_SEND_MULTIPLE; a
            // single one is sent as one URI under ACTION_SEND.
            intent.putExtra(Intent.EXTRA_STREAM, attachmentUris);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, attachmentUris.get(0));
        }
        // Started with request code FRMEMAIL so the result can be recognised; if no app can handle
        // the intent, nothing is shown.
        if (intent.resolveActivity(activity.getPackageManager()) != null) activity.startActivityForResult(intent, FRMEMAIL);
    }

    /**
     * Null lastVersion counts as matching, a blank one as not matching, otherwise it must equal
     * Mov_AppVersion exactly; since lastVersion starts as "", the check fails until it is
     * assigned.
     */
    public static boolean CheckLastVersion() {
        boolean result;
        if (lastVersion == null) {
            result = true;
        } else if (lastVersion.trim().length() == 0) {
            result = false;
        } else  if (lastVersion.compareTo(Mov_AppVersion)==0) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public static void initDBEmp(Context icontext, String dbFileName) {
        dbEmp = new DB_Empresa(icontext, dbFileName);
    }

    /**
     * False when dbEmp was never created (the NullPointerException is caught) or when its database
     * is closed.
     */
    public static boolean dbEmp_IsOpen() {
        boolean result = false;
        try {
            result = dbEmp.Database().isOpen();
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    public static void initDBConfig(Context icontext, String dbFileName) {
        dbConfig = new DB_Config(icontext, dbFileName);
    }

    public static boolean dbConfig_IsOpen() {
        boolean result = false;
        try {
            result = dbConfig.Database().isOpen();
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Picks a device identifier in order: the telephony device ID, then the Wi-Fi MAC without
     * colons, then the wlan0 interface MAC, and finally ANDROID_ID; a SecurityException on the
     * first step skips both MAC steps.
     */
    public static String getDeviceID_SoUsarNoDB_DeviceID(Context context) {
        String Source = "", resp = "";
        boolean semAcessoDeviceId = false;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Obter o ID do dispositivo
        try {
            Source = tm.getDeviceId();
            if (Source == null) Source = "";
        } catch (SecurityException e) {
            // sem permissão passa diretamente para o ANDROID_ID
            semAcessoDeviceId = true;
        }

        // Se não conseguir obter o ID do dispositivo
        if (!semAcessoDeviceId) {
            try {
                if (Source.trim().length() == 0) {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wm_wifiInfo = wm.getConnectionInfo();

                    Source = wm_wifiInfo.getMacAddress();

                    if (Source == null) Source = "";
                    Source = Source.replace(":", "");
                }
                // 02:00:00:00:00:00 is the fixed MAC that Android reports when apps may not read
                // the real one, so the interface list is tried instead.
                if (Source.equals("020000000000")) {
                    Source = MainMod.getMacAddr6();
                    Source = Source.replace(":", "");
                }
            } catch (SecurityException e) {
                // ignorar
            }
        }

        // Se não conseguir obter o ID do dispositivo
        try {
            // Only an identifier that is still empty falls back to ANDROID_ID; a null ANDROID_ID
            // yields an empty result.
            if (Source.trim().length() == 0) {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId != null) Source = androidId; else Source = "";
            }

            resp = Source;
        } catch (SecurityException e) {
            // ignorar
            resp = Source;
        }

        return resp;
    }

    /**
     * Reads the hardware address of the interface named wlan0, case-insensitively, as
     * colon-separated uppercase hex; it returns "" when that interface has no address and
     * 02:00:00:00:00:00 when wlan0 is absent or enumeration fails.
     */
    public static String getMacAddr6() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                // Each byte becomes two hex digits plus a colon, and the trailing colon is
                // removed, so bytes 0x0A and 0xFF give "0A:FF".
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ignored) { }
        return "02:00:00:00:00:00";
    }

    /**
     * Strips a code prefix from an exception message: "exp_" or "e" plus two characters plus "_",
     * so "exp_Sem dados" and "e12_Sem dados" both give "Sem dados"; other text is returned
     * unchanged, and a null msg throws.
     */
    public static String FiltraMsgExcep(String msg) {
        String result = "";

        if (msg.startsWith("exp_")) {
            result = msg.substring(4);
        } else if (msg.startsWith("e") && msg.length() > 3 && msg.substring(3, 4).equals("_")) {
            result = msg.substring(4);
        } else {
            result = msg;
        }
        return result;
    }

    public static String Msg_lastVersionWarning = "A versão da aplicação é diferente da última registada na base de dados deste equipamento.\nDeve importar novamente os dados para que a base de dados do equipamento tenha total compatibilidade com a aplicação.";

    /**
     * Encrypts the text with CryptBlowFish using the key in AssemblyKeyP; any failure is rethrown
     * unchecked, so callers get either the encrypted string or an exception, never an empty
     * fallback.
     */
    public static String EncPass(String myString) {
        String result = "";

        try {
            result = CryptBlowFish.encrypt(myString, new String(AssemblyKeyP, "UTF8"));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * Users "00" and "01" are always allowed; otherwise access needs a loaded config_Acessos list,
     * and any key that is not found means denied.
     */
    public static boolean CheckAcesso(String MENU, String OPCAO, String SUBOPCAO) {
        boolean result = false;

        if (config_Utilizador.equals("00") || config_Utilizador.equals("01")) return true;

        if (config_Acessos==null) return false;

        String CHAVE1 = "WeFatLine" + MENU + OPCAO;
        String CHAVE2 = "";

        if (SUBOPCAO.trim().length() > 0) {
            // With MENU "Fat", OPCAO "01" and SUBOPCAO "Ins", CHAVE1 is "WeFatLineFat01" and
            // CHAVE2 is "WeFatLineFat01Fat_Ins"; a blank sub-option makes the two keys equal.
            CHAVE2 = "WeFatLine" + MENU + OPCAO + MENU + "_" + SUBOPCAO;
        } else {
            CHAVE2 = "WeFatLine" + MENU + OPCAO;
        }

        // The first matching entry in list order decides: a menu-level entry with Value 0 denies,
        // and a sub-option entry grants only when its Value is 1.
        for (TBL_Acessos tbl_acessos : config_Acessos) {
            if (tbl_acessos.Chave.equals(CHAVE1) && tbl_acessos.Value == 0) {
                result = false;
                break;
            }
            if (tbl_acessos.Chave.equals(CHAVE2)) {
                result = tbl_acessos.Value == 1;
                break;
            }
        }
        return result;
    }

    /**
     * Logs the user out first, and only when that task reports completion relaunches the launcher
     * activity in a new task and ends the process; with no launch intent the process keeps
     * running.
     */
    public static void restartApp(final Context icontext) {
        LogOut_Utilizador hl = new LogOut_Utilizador(icontext);
        hl.setOnFechouListener(new LogOut_Utilizador.onFechou() {
            @Override
            public void onFechou() {
                Intent mStartActivity = icontext.getPackageManager().getLaunchIntentForPackage(icontext.getPackageName());
                if (mStartActivity != null) {
                    Intent mIntent = Intent.makeRestartActivityTask(mStartActivity.getComponent());
                    icontext.startActivity(mIntent);
                    // Ends the current process after the restart intent is issued, so the app
                    // starts from a fresh state.
                    System.exit(0);
                }
            }
        });

        hl.execute();
    }

    public static void FechaApp(final EActivity act) {
        FechaApp hl = new FechaApp(act);
        hl.execute();
    }

    /**
     * Field and record separators of the "key:value;" lists below; the lists rely on these exact
     * characters.
     */
    public static String Esel_SepField = ":"; /*** não alterar****/
    public static String Esel_SepReg = ";"; /*** não alterar****/
    public static String Lista_SimNao = "1:Sim;0:Não;";
    public static String Lista_NaoSim = "0:Não;1:Sim;";

    public static String Lista_TipoArred = "1:Normal;2:Defeito;3:Excesso;";
    public static String Lista_TipoCli = "D:Apenas a Pronto;X:Apenas a Crédito;C:Ambos;";
    /**
     * Return codes keyed by the text before each colon, including negative keys, and looked up the
     * same way as the other lists.
     */
    public static String Lista_RetAT = "-1000:Falha no Envio;-99:Erro Interno (AT);-98:Integridade dos dados é inválida;-4:Entidade sem permissões para registo de documentos com o NIF indicado;-3:Documento duplicado;-2:Data de emissão inválida;-1:Utilizador não preenchido;2:Tamanho do utilizador incorreto;3:NIF Inválido;4:Utilizador com formato inválido;5:Sub-utilizador com formato inválido;6:Senha não preenchida;7:Codificação Base64 inválida;8:Cifra da chave pública inválida;9:Timestamp inválido;10:Validade da credencial expirada;11:Chave simétrica inválida;12:Chave simétrica repetida;13:Estrutura da senha inválida;99:Erro na validação da senha;";
    public static String Lista_SujeitoPassivo_Retalhista = "-1:Não Definido (De definição obrigatória);0:Não;1:Sim;";
    public static String Lista_SujeitoPassivo_NaoRetalhista = "-1:Não Definido;0:Não;1:Sim;";
    public static String Lista_TipoRetencao = "IRS:IRS;IRC:IRC;";
    public static String Lista_FormulaCalcIva = "0:Somatório do IVA das Várias Linhas (Produtos);1:Multiplicação das Respetivas Taxas pelo Somatório das Incidências das Várias Linhas (Produtos);";
    public static String Lista_Enc_Estado_Abrev = "-1:Aberto;0:Não process.;1:Parc. process.;2:Processada;3:Cancelada;";
    public static String Lista_EstadoDoc = "N:Normal;A:Anulado;";
    public static String ListaPaisesIgnoraFS = "CV;";


    //FORMS-----------------------------------------------------------------
    public static int FRMCONFIG = 0;

    public static int FRMSELEMPRESAS = 1;
    public static int FRMSENDAPP_PDF = 2;
    public static int FRMSCANNER_0 = 3;
    public static int FRMSCANNER_1_GGLE = 4;
    public static int FRMSCANNER_1_ZXING1D = 5;
    public static int FRMSCANNER_1_ZXINGAUTO = 6;
    public static int FRMEMAIL = 7;

    public static int FRMFATURACLI0 = 8;
    public static int FRMFATURACLI1 = 9;
    public static int FRMFATURACLI1_INS = 10;
    public static int frmFTTOUCH_SELPROD = 11;
    public static int FRMFATURACLI1_FECHO = 12;

    public static int FRMRECIBOS = 13;
    public static int FRMRECIBOS_FECHO = 14;

    public static int FRMENCLI0 = 15;
    public static int FRMENCLI1 = 16;
    public static int FRMENCLI1_INS = 17;
    public static int FRMENCLI1_FECHO = 18;

    public static int FRMCLIENTESINS = 19;

    public static int FRMEINVOICE = 20;

    public static boolean Zonerich_Done = false;
    /**
     * 30000 ms is 30 seconds.
     */
    public static int Zonerich_Done_Timeout_ms = 30000;

    public static int UsaScannerCom=0;

    public static String lastVersion = "";
    public static int RESULT_USER_2=2;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per chunk.
     */
    public static int FileGet_ChunkSize=5*1024*1024; /** 5 Megabytes*/
    public static String DB_ConfigName = "WeFatLineConfig";
    /**
     * Empty until a company database is chosen; ExisteEmpresa opens DB_Empresa under this name.
     */
    public static String DB_EmpresaName = "";
    public static String DB_TransfName = "WeFatLineTransf.db3";
    public static String DB_TransfName1 = "WeFatLineTransf1.db3";
    public static String DB_TransfName2 = "WeFatLineTransf2.db3";
    public static String DB_TransfName3 = "WeFatLineTransf3.db3";
    public static String DB_TRF_Pesq_GFS = "TRF_PSQ_GFS.db3";
    public static String DB_TRF_Fact_Lin = "TRF_FAC_LIN.db3";

    public static String WS_Service_ServerAddress = "";
    public static String WS_Service_SQLServer = "";
    public static String WS_Service_SQLLogin = "";
    public static String WS_Service_SQLPassword = "";
    /**
     * Its last four characters form part of every lock key built by Pre_Chave_Locks.
     */
    public static String WS_Service_SQLDataBase = "";
    public static String WS_Service_SQLServerLIC = "";
    public static String WS_Service_SQLLoginLIC = "";
    public static String WS_Service_SQLPasswordLIC = "";

    public static String LastUserSelected = "";

    public static String FtTouch_LastPatamarSelected = "";
    public static String FtTouch_LastSubPatamarSelected = "";

    public static String Lista_PrecoStock = "1:Preço Venda 1;2:Preço Venda 2;3:Preço Venda 3;4:Preço Venda 4;5:Preço Venda 5;6:Preço Venda 6;7:Preço Venda 7;";

    public static String Lista_EventosTabaco = "";

    public static String Get_Server_Data_DB3_ListSeparator = "<@List#Sep>";
    public static String Get_Server_Data_DB3_TableSeparator = "<@Tab#Sep>";

    public static String lista_Meses = "01:Janeiro;02:Fevereiro;03:Março;04:Abril;05:Maio;06:Junho;07:Julho;08:Agosto;09:Setembro;10:Outubro;11:Novembro;12:Dezembro;";

    public static String Lista_TipoLancamento_Obras = "S:Saida;D:Devolução;";

    public static String lista_TamanhoTexto = "10:10;11:11;12:12;13:13;14:14;15:15;16:16;17:17;18:18;19:19;20:20;";

    public static String Lista_SituacaoEncomenda = "A:Aguardar;N:Em Aberto;T:Todas;";

    public static String Lista_TamanhoEcra = "1:Grande;0:Médio;2:Pequeno;";

    public static String Lista_RGPD_Fichas = "0:Não definido;-1:O cliente não autoriza o tratamento de dados pessoais;1:O cliente autoriza o tratamento de dados pessoais;";

    /**
     * Distinct ids for the invert, select-all and deselect-all menu actions.
     */
    public static int cmnuInverte = 1;
    public static int cmnuLigaTodos = 2;
    public static int cmnuDesligaTodos = 3;

    public static String String_Teste_QRCode = "A:123456789*B:999999990*C:PT*D:FT*E:N*F:20191231*G:FT AB2019/0035*H:CSDF7T5H-0035*I1:PT*I2:12000.00*I3:15000.00*I4:900.00*I5:50000.00*I6:6500.00*I7:80000.00*I8:18400.00*J1:PT-AC*J2:10000.00*J3:25000.56*J4:1000.02*J5:75000.00*J6:6750.00*J7:100000.00*J8:18000.00*K1:PT-MA*K2:5000.00*K3:12500.00*K4:625.00*K5:25000.00*K6:3000.00*K7:40000.00*K8:8800.00*L:100.00*M:25.00*N:64000.02*O:513600.58*P:100.00*Q:kLp0*R:9999*S:TB;PT00000000000000000000000;513500.58";
    public static String String_Teste_QRCode_small = "A:123456789*B:999999990*C:PT*D:FT*E:N*F:20191231*G:FT AB2019/0035*H:CSDF7T5H-0035*I1:PT*I2:12000.00*I3:15000.00*I4:900.00*I5:50000.00*I6:6500.00*I7:80000.00*I8:18400.00*O:513600.58*Q:kLp0*R:9999";
}
