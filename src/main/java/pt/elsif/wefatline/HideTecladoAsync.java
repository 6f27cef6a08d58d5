/*
 * Waits half a second on a background thread, then hides the soft keyboard for the target view on
 * the UI thread.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;

public class HideTecladoAsync extends EAsyncTask<Void, Void, Void>
{
	private Context mctx;
	private View mTarget;

	public HideTecladoAsync(Context ctx, View target)
	{
		mctx = ctx;
		mTarget = target;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// The 500 ms delay postpones hiding the keyboard. An interrupt only cuts the wait short.
		try { Thread.sleep(500); } catch(InterruptedException e) { e.printStackTrace(); }
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		Funcoes.void_FechaTeclado(mctx, mTarget);
	}
}
