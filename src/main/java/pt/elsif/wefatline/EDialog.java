/*
 * Extends the platform Dialog with shared static registries, a gradient-background root, sizing by
 * screen percentage and keyboard detection. The constructor registers an empty focus-listener
 * entry and attaches a global-layout listener that reports when the keyboard opens or closes.
 * show() sizes the window, paints the root layout, starts a 500 ms poll that resizes the dialog
 * when the screen size changes, and lists the dialog in mDialogs. dismiss() and hide() both go
 * through removeDialogsFromLists, which clears E_IsShown, unlists the dialog and may notify the
 * last opened activity's pause/resume listeners; hide() keeps the focus-listener entries so they
 * fire on the next show.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class EDialog extends Dialog {
    ETextView m_titulo;

    /**
     * Called from onWindowFocusChanged each time the dialog's window gains focus, with the dialog
     * itself as argument.
     */
    public interface E_DialogGotFocusListener {
        void E_DialogGotFocus(EDialog dialog);
    }
    private OnKeyboardVisibilityChangedListener mKeyboardListener;

    public void setOnKeyboardVisibilityChangedListener(OnKeyboardVisibilityChangedListener listener) {
        mKeyboardListener = listener;
    }

    /**
     * Receives true when the keyboard becomes visible and false when it goes away; it is called
     * only on a change, not on every layout pass.
     */
    public interface OnKeyboardVisibilityChangedListener {
        void onKeyboardVisibilityChanged(boolean visible);
    }

    /**
     * Pairs a dialog with its focus listener in the static dialog_listeners list; a dialog can own
     * several entries and the listener may be null.
     */
    public class EDialogListeners{
        EDialog instance;
        E_DialogGotFocusListener listener;
    }
    /**
     * Shared by every EDialog; entries are added by the constructor and
     * setOnDialogGotFocusListener and removed per dialog in removeDialogsFromLists.
     */
    public static ArrayList<EDialogListeners> dialog_listeners = new ArrayList<EDialogListeners>();

    /**
     * The constructor registers an entry with a null listener, so the first call fills that slot.
     * A new entry is added only when this dialog has none, which is the case after
     * dismiss() removed it.
     */
    public void setOnDialogGotFocusListener(E_DialogGotFocusListener listener){
        boolean found = false;
        for (EDialogListeners l : dialog_listeners){
            if(l.instance == this){
                found = true;
                if (l.listener == null){
                    l.listener = listener;
                    break;
                }
            }
        }
        if(!found){
            EDialogListeners l = new EDialogListeners();
            l.instance = this;
            l.listener = listener;
            dialog_listeners.add(l);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each entry belonging to this dialog with a non-null listener is called; the null
        // placeholders added by the constructor are skipped.
        if (hasFocus) {
            // Chama o método desejado quando o foco é obtido
            for (EDialogListeners l : dialog_listeners){
                if(l.instance == this){
                    if (l.listener != null)
                        l.listener.E_DialogGotFocus(this);
                }
            }
        }
    }

    boolean first=true;

    private int mn_dialog_root_id = 0;
    /**
     * Fractions of the screen used by show() and the resize poll; a negative value is used as-is
     * as a layout size instead.
     */
    private double perc_width  = MainMod.dlg_width_perc();
    private double perc_height = MainMod.dlg_height_perc();
    /**
     * Last screen size seen by the resize poll; 0,0 means the poll has not run yet, so its first
     * pass always applies the layout.
     */
    private int mWidth=0,mHeight=0;
    /**
     * When false, show() and the poll leave the window size alone and only the background is set.
     */
    private boolean m_do_setlayout=true;
    private int m_cor_gra_ini;
    private int m_cor_grad_fim;;
    GradientDrawable.Orientation m_grad_ori;
    private int m_raio;
    Activity m_activity;
    public EDialog(Context context) {
        super(context);
        // Must run before any content is set on the dialog, since window features cannot be
        // requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_cor_gra_ini = MainMod.ctrls_gradiente_cor_ini_default();
        m_cor_grad_fim = MainMod.ctrls_gradiente_cor_fim_default();
        m_grad_ori = Funcoes.mapGradientOrientation(MainMod.ctrls_gradient_orientation_default());
        m_raio = MainMod.ctrls_raio_default();
        // A Context that is not an Activity throws ClassCastException here, and the dialog then
        // uses MainMod.Last_OpenedActivity for the display metrics in show().
        try{
            m_activity = (Activity)context;
        }
        catch (Exception e){
            m_activity = MainMod.Last_OpenedActivity;
        }
        // Clears the shared static flag, so creating any dialog turns the pause/resume
        // notification in removeDialogsFromLists back on.
        isOnProgressDialog = false;
        // Placeholder entry with no listener; setOnDialogGotFocusListener fills it later.
        EDialogListeners l = new EDialogListeners();
        l.instance = this;
        l.listener = null;
        dialog_listeners.add(l);

        // Obtém o layout raiz do diálogo

        final View decorView = getWindow().getDecorView();

        // Configura o ouvinte de layout para detectar a visibilidade do teclado
        mKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean wasOpened = false;
            Rect r = new Rect();
            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(r);
                int screenHeight = decorView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.height();
                // The keyboard counts as open when it hides more than 15% of the root height: with
                // a 2000 px root and a 1200 px visible frame, 800 > 300 gives true.
                boolean isOpen = keypadHeight > screenHeight * 0.15;

                // wasOpened starts false, so a first pass with the keyboard closed reports
                // nothing.
                if (isOpen != wasOpened) {
                    wasOpened = isOpen;
                    if (mKeyboardListener != null) {
                        mKeyboardListener.onKeyboardVisibilityChanged(isOpen);
                    }
                }
            }
        };

        // Adiciona o ouvinte de layout à árvore de visualização do diálogo
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardLayoutListener);

        // Remove o ouvinte quando o diálogo é fechado
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardLayoutListener);
            }
        });
    }
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardLayoutListener;

    public void e_set_gra_ori(GradientDrawable.Orientation grad_ori) {
        m_grad_ori = grad_ori;
    }
    public void e_set_cor_gra_ini(int cor) {
        m_cor_gra_ini = cor;
    }
    public void e_set_cor_grad_fim(int cor) {
        m_cor_grad_fim = cor;
    }
    public void e_set_raio(int raio) {
        m_raio = raio;
    }
    public void e_set_Perc_height(double perc) {
        perc_height = perc;
    }
    public void e_set_Perc_width(double perc) {
        perc_width = perc;
    }
    public void e_DO_setLayout(boolean lay) {
        m_do_setlayout = lay;
    }

    public static boolean E_IsShown = false;

    public static ArrayList<EDialog> mDialogs = new ArrayList<EDialog>();

    /**
     * True only when more than one dialog is listed and current_dlg is among them; with only
     * current_dlg listed it returns false.
     */
    public static boolean E_OtherDialogsShown(EDialog current_dlg){
        if (mDialogs.size() > 1)
            if (mDialogs.contains(current_dlg)){
                return true;
            }
        return false;
    }

    /**
     * Static, so all dialogs share it; while it is true, closing a dialog does not notify the
     * activity's pause/resume listeners.
     */
    private static boolean isOnProgressDialog = false;

    public static void setIsOnProgressDialog(boolean b){
        isOnProgressDialog = b;
    }

    /**
     * Common cleanup for hide() and dismiss(); it walks the list backwards so that removing by
     * index does not skip the next entry.
     */
    private void removeDialogsFromLists(){
        E_IsShown = false;
        mDialogs.remove(this);
        for (int i=dialog_listeners.size()-1;i>=0;i--){
            EDialogListeners l = dialog_listeners.get(i);
            if (l.instance == this){
                dialog_listeners.remove(i);
            }
        }
        // Notifies with true each EActivity.mOnPauseResume entry registered for
        // MainMod.Last_OpenedActivity.
        if (isOnProgressDialog == false) {
            for (EActivity.EActivityEvents e : EActivity.mOnPauseResume) {
                if (e.instance == MainMod.Last_OpenedActivity) {
                    e.listener.onPauseResume(true);
                }
            }
        }
    }

    @Override
    public void hide(){
        super.hide();
        // The entries are copied before cleanup and appended again afterwards, so a hidden dialog
        // keeps its focus listeners, now at the end of the list.
        ArrayList<EDialogListeners> kept = new ArrayList<EDialogListeners>();
        for (EDialogListeners l : dialog_listeners){
            if (l.instance == this) kept.add(l);
        }
        removeDialogsFromLists();
        dialog_listeners.addAll(kept);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        removeDialogsFromLists();
    }

    @Override
    public void show(){
        // Checked before super.show() because it decides below whether to start a new resize poll
        // and add the dialog to mDialogs; a dialog shown twice without dismiss or hide gets
        // neither again.
        boolean wasListed = mDialogs.contains(this);
        super.show();
        ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
        // Removing first keeps the keyboard listener registered once, whether it is still attached
        // from the constructor or was removed by a dismiss.
        vto.removeOnGlobalLayoutListener(mKeyboardLayoutListener);
        vto.addOnGlobalLayoutListener(mKeyboardLayoutListener);

        // Negative percentages are passed through as raw layout params
        double wd = (((m_activity.getResources().getDisplayMetrics().heightPixels) * perc_height));
        // Height comes from heightPixels and width from widthPixels: on a 1080x1920 screen with
        // 0.9 width and 0.5 height the window becomes 972x960.
        double wl = (((m_activity.getResources().getDisplayMetrics().widthPixels) * perc_width));
        // Window.setLayout reads negative sizes as layout constants, for instance -2 as
        // WRAP_CONTENT.
        if (perc_width < 0){
            wl = perc_width;
        }
        if (perc_height < 0){
            wd = perc_height;
        }

        Window window = this.getWindow();
        if (window != null){
            // A transparent window background lets the rounded gradient of the root layout show as
            // the dialog's shape.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            if (m_do_setlayout){
                window.setLayout((int)wl, (int)wd);
            }
        }

        LinearLayout base = null;
        RelativeLayout base3 = null;

        // findViewById casts to the target type, so a RelativeLayout root makes the first
        // assignment throw ClassCastException and the second try picks it up; an id that is not
        // found leaves both null.
        try {
            base = this.findViewById(R.id.base_lo);
        }catch (Exception ex){
            try{
                base3 = this.findViewById(R.id.base_lo);
            }
            catch (Exception e){
                // root is neither a LinearLayout nor a RelativeLayout
            }
        }
        if (base != null) {
            GradientDrawable gd = new GradientDrawable(m_grad_ori, new int[]{
                    m_cor_gra_ini, m_cor_grad_fim});
            gd.setCornerRadius(m_raio);
            base.setBackground(gd);
        }
        else if (base3 != null){
            GradientDrawable gd = new GradientDrawable(m_grad_ori, new int[]{
                    m_cor_gra_ini, m_cor_grad_fim});
            gd.setCornerRadius(m_raio);
            base3.setBackground(gd);
        }else{
            System.err.println("Dialog root layout not found!");
        }

        // Resize the dialog whenever the screen size changes (e.g. rotation)
        final Handler handler = new Handler(Looper.getMainLooper());
        // The poll starts only when the dialog was not already listed, so repeated show() calls do
        // not stack pollers.
        if (!wasListed)
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The poll ends once the dialog is no longer showing, because it is reposted only
                // inside this branch.
                if (isShowing()) {
                    DisplayMetrics dm = new DisplayMetrics();
                    m_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // The first pass records the size and falls through to apply the layout; later
                    // passes resize only when the width or height changed, and otherwise just
                    // reschedule.
                    if (mWidth == 0 && mHeight == 0) {
                        mWidth = dm.widthPixels;
                        mHeight = dm.heightPixels;
                    }else if(mWidth != dm.widthPixels || mHeight != dm.heightPixels){
                        mWidth = dm.widthPixels;
                        mHeight = dm.heightPixels;
                    }else{
                        handler.postDelayed(this, 500);
                        return;
                    }

                    int width, height;
                    mWidth = dm.widthPixels;
                    mHeight = dm.heightPixels;

                    // dialog size from the screen width and height
                    width = (int) (dm.widthPixels * perc_width);
                    height = (int) (dm.heightPixels * perc_height);
                    if (perc_width < 0) {
                        width = (int) perc_width;
                    }
                    if (perc_height < 0) {
                        height = (int) perc_height;
                    }
                    if (m_do_setlayout) {
                        EDialog.this.getWindow().setLayout(width, height);
                    }
                    mWidth = dm.widthPixels;
                    mHeight = dm.heightPixels;
                    handler.postDelayed(this, 500);
                }
            }
        }, 500);
        // The dialog is listed once, however often show is called.
        E_IsShown = true;
        if (!wasListed)
            mDialogs.add(this);
    }
}
