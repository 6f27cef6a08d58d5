package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

public class Funcoes2
{
	/**
	 * Backslashes are stripped because the prefix becomes part of cache file names. For example,
	 * server "HOST\SQL" and database "DB1" give "HOSTSQLDB1".
	 */
	private static String getFilePrefix()
	{
		String filePrefix = MainMod.WS_Service_SQLServer + MainMod.WS_Service_SQLDataBase;
		filePrefix = filePrefix.replace("\\", "");
		return filePrefix;
	}

	/**
	 * Joins the lowercased names of cache files that start with the prefix. Each name is followed
	 * by "<|>", and the result is zipped. Returns "" when nothing matches or zipping fails.
	 */
	public static String getProdutosZippedString(Context ctx)
	{
		String filePrefix = getFilePrefix();
		StringBuilder prodImgs = new StringBuilder();
		File dir = new File(ctx.getCacheDir(), "");
		if(dir.exists())
		{
			for(File f : dir.listFiles())
			{
				String fName = f.getName().toLowerCase();
				if(fName.startsWith(filePrefix.toLowerCase()))
				{
					prodImgs.append(fName).append("<|>");
				}
			}
		}
		if(prodImgs.length() > 0)
		{
			try { return Funcoes.string_ZipString(prodImgs.toString()); }
			catch(IOException ioe) { Log.e("LoadProdutos - zipString", ioe.getMessage(), ioe); return ""; }
		}
		return "";
	}

	/**
	 * Writes the blob to cache as prefix_name_versao.png, all lowercase, where name has been
	 * passed through string_checkFileName. Spaces, "-" and ":" in versao become "_". For example,
	 * versao "A-1 B" gives "..._a_1_b.png".
	 */
	public static void ProcessProdImg(Context ctx, Cursor cProdutosImg, String campoVersao, String campoNome, String nomeCampoImgBlob)
	{
		String filePrefix = getFilePrefix();
		String versao = cProdutosImg.getString(cProdutosImg.getColumnIndex(campoVersao)).replace(" ", "_").replace("-", "_").replace(":", "_");
		String fileName = filePrefix + "_" + Funcoes.string_checkFileName(cProdutosImg.getString(cProdutosImg.getColumnIndex(campoNome))) + "_" + versao + ".png";
		// Only the name is lower-cased: the cache folder's path may hold capitals.
		String fullFileName = ctx.getCacheDir().getPath() + "/" + fileName.toLowerCase();
		String removePrefix = filePrefix + "_" + Funcoes.string_checkFileName(cProdutosImg.getString(cProdutosImg.getColumnIndex(campoNome)));
		removePrefix = removePrefix.toLowerCase();
		File dir = new File(ctx.getCacheDir(), "");
		// Deletion must happen before the write, because the new file also starts with
		// removePrefix and would otherwise be removed. Every earlier file for this name is
		// dropped, whatever its version.
		for(File f : dir.listFiles())
		{
			String fName = f.getName().toLowerCase();
			if(fName.startsWith(removePrefix))
			{
				f.delete();
			}
		}
		byte[] imgAsBytes = cProdutosImg.getBlob(cProdutosImg.getColumnIndex(nomeCampoImgBlob));
		Funcoes.ByteArrayToFile_exactLocation(imgAsBytes, fullFileName);
	}

	/**
	 * Returns the lowercased bare name of the first cache file starting with prefix_codigo, or ""
	 * when there is none.
	 */
	public static String GetProdutoImgFileName(Context ctx, String codigo)
	{
		codigo = codigo.toLowerCase();
		String filePrefix = getFilePrefix().toLowerCase();
		String prodPrefix = filePrefix + "_" + Funcoes.string_checkFileName(codigo);
		for(File f : new File(ctx.getCacheDir(), "").listFiles())
		{
			String fName = f.getName().toLowerCase();
			if(fName.startsWith(prodPrefix))
			{
				return fName;
			}
		}
		return "";
	}

	public static void LimpaImgFileName(Context ctx, String codigo)
	{
		codigo = codigo.toLowerCase();
		String filePrefix = getFilePrefix().toLowerCase();
		String prodPrefix = filePrefix + "_" + Funcoes.string_checkFileName(codigo);
		for(File f : new File(ctx.getCacheDir(), "").listFiles())
		{
			String fName = f.getName().toLowerCase();
			if(fName.startsWith(prodPrefix))
			{
				// Only the first matching file is deleted.
				f.delete();
				break;
			}
		}
	}

	/**
	 * Copies only the fields declared on c, not inherited ones, and passes each value as a string.
	 * doNotCopyFields is case-insensitive and each name needs a trailing ";", e.g. "Id;Nome;". A
	 * failure is logged and the next field is tried. A field that can't be read is passed as "".
	 */
	public static void CopyMembers(Object origem, Object destino, Class c, String doNotCopyFields)
	{
		doNotCopyFields = doNotCopyFields.toLowerCase();
		Field[] fields = c.getDeclaredFields();
		for(Field field : fields)
		{
			if(!doNotCopyFields.contains(field.getName().toLowerCase() + ";"))
			{
				field.setAccessible(true);
				Object obj = "";
				try { obj = field.get(origem); }
				catch(Exception e) { Log.e("CopyMembers", e.getMessage(), e); }
				try { ServiceConnect.setFieldValue(field, destino, obj == null ? "" : obj.toString()); }
				catch(Exception e) { Log.e("CopyMembers", e.getMessage(), e); }
			}
		}
	}

	/**
	 * pixels is the corner radius on both axes. The opaque rounded rectangle is a mask, and SRC_IN
	 * then keeps source pixels only inside it. Only the paint's alpha matters.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels)
	{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(output);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
