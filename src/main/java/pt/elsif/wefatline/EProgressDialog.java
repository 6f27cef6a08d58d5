/*
 * Wraps an EDialog holding a title, a message and a progress bar in a modal that neither the back
 * button nor an outside touch dismisses. The bar starts indeterminate and becomes determinate the
 * first time a progress value or maximum is set. The static factory fills in default texts, builds
 * the dialog and shows it in one call.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

public class EProgressDialog {

    private EDialog dialog;
    private ProgressBar progressBar;
    private ETextView textView, txtTitulo;

    public EProgressDialog(Context context) {
        // Create the custom EDialog
        dialog = new EDialog(context);
        dialog.setCancelable(false); // Prevent cancel by back button
        dialog.setCanceledOnTouchOutside(false); // Prevent cancel by outside touch
        dialog.e_DO_setLayout(false);
        // Sets a flag shared by all EDialog instances, not only this one.
        EDialog.setIsOnProgressDialog(true);

        // Inflate the custom layout
        View dialogView =
                LayoutInflater.from(context).inflate(R.layout.eprogressdialog, null);
        dialog.setContentView(dialogView);

        // Initialize views
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
        textView = (ETextView) dialogView.findViewById(R.id.progress_text);
        txtTitulo = (ETextView) dialogView.findViewById(R.id.progress_titulo);
        progressBar.setIndeterminate(true); // Default to indeterminate mode
    }


    /**
     * titulo and msg must not be null, since trim is called on them. Blank or whitespace-only
     * values get the default texts, and the dialog is always made non-cancelable.
     */
    public static EProgressDialog e_CreateProgressDialog(Context pctx, boolean cancelavel, final String titulo,
                                                         String msg) {
        String t_final = titulo.trim().length() == 0 ? "Recolhendo informação" : titulo;
        String m_final = msg.trim().length() == 0 ? "Aguarde por favor..." : msg;
        final EProgressDialog progressDialog;
        progressDialog = new EProgressDialog(pctx);
        progressDialog.e_setCancelable(false);
        progressDialog.e_setTitle(t_final);
        progressDialog.e_setMessage(m_final);
        progressDialog.e_show();
        return progressDialog;
    }

    public static boolean E_IsShown() {
        // Reads a static EDialog field rather than the state of this instance's dialog.
        return EDialog.E_IsShown;
    }

    public void e_setTitle(String pTitulo) {
        txtTitulo.setText(pTitulo);
    }

    /**
     * Shows the dialog only if it is hidden, so it can be called again to update the message;
     * e_show() calls show without that check.
     */
    public void e_show(String message) {
        textView.setText(message);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void e_show() {
        dialog.show();
    }

    public void e_dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public void e_setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void e_setProgress(int progress) {
        // The first call leaves indeterminate mode and sets the maximum to 100, so
        // e_setProgress(40) shows 40 percent. A maximum set earlier with e_setMax has already left
        // indeterminate mode, so it is kept.
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(100); // Ensure max is set when switching
        }
        progressBar.setProgress(progress);
    }

    public void e_setMax(int max) {
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
        progressBar.setMax(max);
    }

    public void e_setMessage(String message) {
        textView.setText(message);
    }

    public boolean e_isShowing() {
        // Null-safe in the same way as e_dismiss.
        return dialog != null && dialog.isShowing();
    }

}
