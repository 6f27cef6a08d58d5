// Stand-in for the Bluetooth receipt printer (a device), written for this project: each print job
// goes to a plain-text file in the app's files folder, laid out in the model's columns.
package pt.elsif.bluetoothprinterlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text is placed on the current line by column (L at a column, R right-aligned to a column, C
 * centred) and the line goes to the job's file at NewLine; a line longer than the paper wraps as
 * on the device. Bold and font changes, QR codes, images and cuts are written as marked lines
 * "[[...]]". Sunmi V2 prints on 58 mm paper (32 columns), every other model on 80 mm (48).
 */
public class BluetoothPrinter {

	public static final int modSunmiV2 = 2;
	public static final int modPDFDocument = 3;
	/** "key:text;" records of the printer models (keys are the model numbers). */
	public static final String ListaModeloImpressora = "0:Zebra 80 mm;1:ESC/POS 80 mm;2:Sunmi V2 58 mm;";
	public static final String ListaModeloImpressora_Adic1 = "3:Documento PDF;";
	public static final int ZFONT_Warwick_P4 = 4;

	private static File sLastJobFile;
	private static int sJobs;

	public interface onPrinterReadyListener {
		void onPrinterReady(boolean ok, int printerModel, String errorMessage);
	}

	private final Context mCtx;
	private final int mModel;
	private final String mAddress;
	private onPrinterReadyListener mListener;
	private String mLastError = "";
	private Writer mJob;
	private final StringBuilder mLine = new StringBuilder();
	private int mBold;
	private int mFont = -1;
	private int mFontSize;

	public BluetoothPrinter(Context ctx, int printerModel, String address) {
		mCtx = ctx;
		mModel = printerModel;
		mAddress = address == null ? "" : address.trim();
	}

	/** The file of the last print job, so that what was printed can be read back. */
	public static File getLastJobFile() {
		return sLastJobFile;
	}

	public void setOnPrinterReadyListener(onPrinterReadyListener listener) {
		mListener = listener;
	}

	/** Connects, as far as a stand-in can: the address must be a Bluetooth address. */
	public void InitPrinter() {
		EndPrinterTask();
		boolean ok = mAddress.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
		mLastError = ok ? "" : "Endereço Bluetooth da impressora inválido: \"" + mAddress + "\"";
		if (mListener != null) mListener.onPrinterReady(ok, mModel, mLastError);
	}

	public int getPrinterModel() {
		return mModel;
	}

	public String getLastErrorMessage() {
		return mLastError;
	}

	/** Paper width in mm. */
	public int getPaperWidth() {
		return mModel == modSunmiV2 ? 58 : 80;
	}

	public int getPrintCols() {
		return mModel == modSunmiV2 ? 32 : 48;
	}

	public void L(String text) {
		L(text, 0);
	}

	public void L(String text, int col) {
		put(text, col, Integer.MAX_VALUE);
	}

	/** At col, cut to len characters. */
	public void L(String text, int col, int len) {
		put(text, col, len);
	}

	/** Right-aligned to the end of the line. */
	public void R(String text) {
		R(text, getPrintCols());
	}

	/** Right-aligned so that it ends before column endCol. */
	public void R(String text, int endCol) {
		if (text == null) text = "";
		put(text, endCol - text.length(), Integer.MAX_VALUE);
	}

	/** Centred in the len columns from col. */
	public void C(String text, int col, int len) {
		if (text == null) text = "";
		if (text.length() > len) text = text.substring(0, Math.max(0, len));
		put(text, col + (len - text.length()) / 2, len);
	}

	/** Breaks the text at spaces into lines of the paper's width, so that no word is cut. */
	public String JustNaoCorta(String text) {
		if (text == null) return "";
		int cols = getPrintCols();
		StringBuilder out = new StringBuilder();
		for (String para : text.split("\n", -1)) {
			if (out.length() > 0) out.append('\n');
			StringBuilder line = new StringBuilder();
			for (String word : para.trim().split(" +")) {
				if (line.length() > 0 && line.length() + 1 + word.length() > cols) {
					out.append(line).append('\n');
					line.setLength(0);
				}
				if (line.length() > 0) line.append(' ');
				line.append(word);
			}
			out.append(line);
		}
		return out.toString();
	}

	/** Text over several lines, from a new line when newLineFirst; the last line stays open. */
	public void LMultiLine(String text, boolean newLineFirst) {
		if (newLineFirst) NewLine();
		String[] lines = JustNaoCorta(text).split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) NewLine();
			L(lines[i]);
		}
	}

	public void NewLine() {
		String line = mLine.toString().replaceAll("\\s+$", "");
		mLine.setLength(0);
		int cols = getPrintCols();
		do {
			write(line.substring(0, Math.min(cols, line.length())));
			line = line.length() > cols ? line.substring(cols) : "";
		} while (!line.isEmpty());
	}

	public void PFont(int font, int size) {
		if (font == mFont && size == mFontSize) return;
		mFont = font;
		mFontSize = size;
		write("[[font " + font + " size " + size + "]]");
	}

	/** 0 normal, 1 bold, 2 bold and large. */
	public void SetBold(int bold) {
		if (bold == mBold) return;
		mBold = bold;
		write("[[bold " + bold + "]]");
	}

	public void printQRCode(String data, int size, String caption) {
		flushLine();
		write("[[qrcode " + size + ": " + data + "]]");
		if (caption != null && !caption.isEmpty()) {
			C(caption, 0, getPrintCols());
			NewLine();
		}
	}

	public void PrintImage(Bitmap image, int offset) {
		flushLine();
		write("[[image " + (image == null ? "none" : image.getWidth() + "x" + image.getHeight()) + " at " + offset + "]]");
	}

	/** Prints what was sent so far; feed leaves a blank line, cut marks where the paper is cut. */
	public void ShowList(boolean feed, boolean cut) {
		flushLine();
		if (feed) write("");
		if (cut) write("[[cut]]");
	}

	/** Ends the print job: the rest of the text is printed and the job's file closed. */
	public void EndPrinterTask() {
		flushLine();
		if (mJob == null) return;
		try {
			mJob.close();
		} catch (IOException e) {
			Log.e("BluetoothPrinter", "closing " + sLastJobFile, e);
		}
		mJob = null;
	}

	private void flushLine() {
		if (mLine.length() > 0) NewLine();
	}

	/** Places text on the current line from col (at least 0), cut to len characters. */
	private void put(String text, int col, int len) {
		if (text == null) text = "";
		col = Math.max(0, col);
		String[] parts = text.split("\n", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) NewLine();
			String s = parts[i].length() > len ? parts[i].substring(0, Math.max(0, len)) : parts[i];
			while (mLine.length() < col + s.length()) mLine.append(' ');
			mLine.replace(col, col + s.length(), s);
		}
	}

	/** One line of the job; the job's file is opened at its first line. */
	private void write(String line) {
		try {
			if (mJob == null) {
				String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
				// the jobs' names sort in the order they were printed
				File f = new File(mCtx.getFilesDir(), "impressao_" + stamp + "_" + String.format(Locale.ROOT, "%05d", ++sJobs) + ".txt");
				mJob = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
				sLastJobFile = f;
				Log.i("BluetoothPrinter", "print job: " + f);
			}
			mJob.write(line);
			mJob.write('\n');
			mJob.flush();
		} catch (IOException e) {
			mLastError = e.getMessage();
			Log.e("BluetoothPrinter", "writing " + sLastJobFile, e);
		}
	}
}
