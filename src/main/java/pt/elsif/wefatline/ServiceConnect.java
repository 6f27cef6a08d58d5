/*
 * Wraps each operation of a SOAP service in a Java method that passes through call. call pairs a
 * comma-separated name list with positional values, adds the connection and user fields from
 * MainMod unless the list already names them, and turns the reply or any exception into a
 * RetDiversos. Methods built on db3 take a successful reply as a server file name and run
 * download, which fetches the file in chunks into a private part file, merges or renames it into
 * the local database under a process-wide lock, and then removes the server copy. SendFileToServer
 * and SendFileChuk carry uploads the other way. parseSoapXml and setFieldValue are static helpers
 * that fill objects from row-shaped XML by reflection.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app's SOAP client for the company's server (namespace http://tempuri.org/, action
 * http://tempuri.org/IAndroidImport/Method). Every method calls the server method of the same name
 * with its arguments as named parameters, plus the connection data (i_ser, i_db, i_l, i_p) and the
 * user (utilizador). Numbers go as text with '.' decimals, booleans as true/false, byte arrays in
 * Base64, objects as one XML row of their fields.
 * A reply is success unless it starts with an error prefix ("exp_", "exx_", "ex1_", ...); "exi_" is a
 * warning carried by a successful reply. A SOAP fault or a network error becomes "exp_" + its message.
 * On failure the text goes to strResult, retMsg and lastErrorMsg. Nothing throws except
 * SendFileToServer, whose callers catch.
 * A method whose first argument is a local .db3 name gets back a server file name, downloads that
 * file in Base64 chunks (GetFileSize, GetFileChuk, KillFile) and puts its tables into
 * ctx.getDatabasePath(name): they replace the same-named tables there, and the file's other tables
 * stay (several screens fetch different tables into one file). A file that isn't there yet becomes
 * the downloaded one.
 */
public class ServiceConnect
{
	private static final String NAMESPACE = "http://tempuri.org/";
	/**
	 * call appends the method name to this prefix for the action header, so Lock_Create is sent
	 * with the action SOAP_ACTION + "Lock_Create"; each Java method must pass the server
	 * operation's exact name.
	 */
	private static final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/";
	/**
	 * Milliseconds, so two minutes, applied to each HTTP request on its own; a db3 download of n
	 * chunks makes n + 3 requests (the method, GetFileSize, each chunk, KillFile), and each one
	 * gets the full two minutes.
	 */
	private static final int TIMEOUT = 120000;

	private Activity m_activity;
	/**
	 * Used only to resolve paths: getDatabasePath in db3 and getCacheDir in WeFatLine_PrintPDFDoc.
	 */
	private Context m_ctx;
	private String m_url;

	/**
	 * Written only when something fails; a later success leaves the old text in place. Every
	 * failing call on this instance overwrites it, so a caller must read it before making its next
	 * call on the same object.
	 */
	public String lastErrorMsg = "";

	public ServiceConnect(Activity activity, Context ctx, String serviceUrl)
	{
		m_activity = activity;
		m_ctx = ctx;
		// A null URL is stored as empty text; the transport error it causes later is caught in
		// call and comes back as an "exp_" reply.
		m_url = serviceUrl == null ? "" : serviceUrl;
	}

	//region generic helpers

	/** Calls method with the parameters named in names (comma separated), in order. */
	private RetDiversos call(String method, String names, Object... values)
	{
		RetDiversos ret = new RetDiversos();
		String txt;
		try
		{
			SoapObject request = new SoapObject(NAMESPACE, method);
			// The length check matters because "".split(",") returns one empty string, which would
			// add a parameter with an empty name; methods that take no arguments pass "".
			List<String> nomes = new ArrayList<>();
			if (names.length() > 0)
				for (String n : names.split(","))
					nomes.add(n.trim());
			// Names and values are paired by position. Extra values are ignored; too few values
			// throw ArrayIndexOutOfBoundsException, which the catch below turns into an "exp_"
			// reply. A parameter name can't contain a comma.
			for (int i = 0; i < nomes.size(); i++)
				addParam(request, nomes.get(i), values[i]);
			// The connection data and the user, unless the method names them itself
			String[] ctxNames = {"i_ser", "i_db", "i_l", "i_p", "utilizador"};
			// MainMod is read at every call, so a changed configuration applies from the next
			// request on.
			String[] ctxValues = {MainMod.WS_Service_SQLServer, MainMod.WS_Service_SQLDataBase, MainMod.WS_Service_SQLLogin, MainMod.WS_Service_SQLPassword, MainMod.config_Utilizador};
			// A name the caller gives overrides the context value. CheckService_GetNomeEmpresa
			// names i_ser to i_p, so only utilizador comes from MainMod; WEurogest_Login names all
			// five, so none do. Context parameters always follow the named ones.
			for (int i = 0; i < ctxNames.length; i++)
				if (!nomes.contains(ctxNames[i]))
					addParam(request, ctxNames[i], ctxValues[i]);

			// A process-wide JVM property, set again before every request; it stops
			// HttpURLConnection from reusing pooled connections, for all HTTP code in the app and
			// not just this class.
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Makes ksoap2 write the request in the form that .NET SOAP services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// Blocks until the reply arrives or the timeout passes; Android rejects network calls
			// on the main thread, so callers must run this on a background thread.
			new HttpTransportSE(m_url, TIMEOUT).call(SOAP_ACTION + method, envelope);
			Object resp = envelope.getResponse();
			// A null response counts as an empty, successful reply.
			txt = resp == null ? "" : resp.toString();
			// ksoap2 shows an empty reply element as this text; turning it into "" lets callers
			// test the length.
			if (txt.equals("anyType{}"))
				txt = "";
		}
		catch (Exception e)
		{
			// Exceptions without a message fall back to toString, which holds at least the class
			// name, so the reply is never just "exp_".
			txt = "exp_" + (e.getMessage() != null ? e.getMessage() : e.toString());
		}
		ret.strResult = txt;
		// strResult and retMsg get the same text; a warning such as "exi_..." stays in both, with
		// boolResult true.
		ret.retMsg = txt;
		ret.boolResult = !isError(txt);
		// Success does not clear lastErrorMsg, by design of this branch.
		if (!ret.boolResult)
			lastErrorMsg = txt;
		return ret;
	}

	static boolean isError(String txt)
	{
		// Checks only the first and fourth characters: "exp_timeout" and "ex1_x" are errors,
		// "exi_aviso" is not, and neither is "erro" (fourth char 'o') or "" (too short). Any text
		// of the form e??_ counts as an error.
		return txt.length() >= 4 && txt.charAt(0) == 'e' && txt.charAt(3) == '_' && !txt.startsWith("exi_");
	}

	private static void addParam(SoapObject request, String name, Object value)
	{
		String v;
		// The order matters: Double is tested before Number, so doubles go through
		// Funcoes.double2String_SOAP, while Integer and Long use toString (42 gives "42") and
		// Boolean gives "true" or "false". Objects that aren't strings, numbers, booleans or byte
		// arrays, such as TBL_Produtos, become an XML row.
		if (value == null) v = "";
		else if (value instanceof String) v = (String) value;
		else if (value instanceof Double) v = Funcoes.double2String_SOAP((Double) value);
		else if (value instanceof Number || value instanceof Boolean) v = value.toString();
		else if (value instanceof byte[]) v = Base64.encode((byte[]) value);
		else v = toXmlRow(value);
		// The property gets no type, so every value reaches the server as text.
		PropertyInfo pi = new PropertyInfo();
		pi.setName(name);
		pi.setValue(v);
		request.addProperty(pi);
	}

	/** An object as one XML row: an element per simple field, named after the class. */
	private static String toXmlRow(Object o)
	{
		// The wrapper element is the simple class name, so a TBL_Produtos becomes
		// <TBL_Produtos>...</TBL_Produtos>.
		StringBuilder sb = new StringBuilder("<" + o.getClass().getSimpleName() + ">");
		// Only fields declared by the class itself; inherited fields are left out. Elements follow
		// getDeclaredFields order, which Java does not specify.
		for (Field f : o.getClass().getDeclaredFields())
		{
			// Boxed types such as Integer are not primitive, so those fields are skipped together
			// with static ones, arrays and objects.
			if (Modifier.isStatic(f.getModifiers()) || !(f.getType().isPrimitive() || f.getType() == String.class))
				continue;
			try
			{
				// Needed for private fields; a field that still can't be read is skipped by the
				// empty catch, and the row is built without it.
				f.setAccessible(true);
				Object v = f.get(o);
				// & is escaped first so the &lt; and &gt; added after it are not escaped a second
				// time: "a<b&c" becomes "a&lt;b&amp;c". A null field gives an empty element.
				String s = v == null ? "" : v.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				sb.append("<").append(f.getName()).append(">").append(s).append("</").append(f.getName()).append(">");
			}
			catch (Exception e) { }
		}
		return sb.append("</").append(o.getClass().getSimpleName()).append(">").toString();
	}

	/** A method whose first value is the local .db3 name: the server's file lands there. */
	private RetDiversos db3(String method, String names, Object... values)
	{
		RetDiversos ret = call(method, names, values);
		// values[0] must be the local database name as a String, which every db3 caller passes
		// first. The download runs only after a successful reply, whose strResult is taken as the
		// server file name.
		if (ret.boolResult && !download(ret.strResult, m_ctx.getDatabasePath((String) values[0]), ret))
		{
			ret.boolResult = false;
			// The server file name is replaced by the download error, so callers see failure text
			// rather than a file name.
			ret.strResult = lastErrorMsg;
			ret.retMsg = lastErrorMsg;
		}
		return ret;
	}

	/** Downloads the server file, puts its tables into dest (see merge) and removes it from the server. */
	private boolean download(String serverFile, File dest, RetDiversos ret)
	{
		// -1 means that either the call failed or the reply was not a whole number, and
		// GetFileSize has already put the reason in lastErrorMsg.
		long size = GetFileSize(serverFile);
		if (size < 0)
		{
			// The size error stays the one shown, whatever KillFile answers.
			String err = lastErrorMsg;
			KillFile(serverFile);
			// KillFile goes through call, which overwrites lastErrorMsg if it fails, so the size
			// error is saved and put back.
			lastErrorMsg = err;
			return false;
		}
		// The databases folder may not exist before the app's first database is created;
		// createTempFile below needs it.
		dest.getParentFile().mkdirs();
		File tmp = null;
		try
		{
			// The app's tasks may load into the same dest at once: each download has its own part file, and they are put into dest one at a time.
			tmp = File.createTempFile(dest.getName() + ".", ".part", dest.getParentFile());
			// Putting the part file in dest's own folder keeps it on the same file system, so
			// renameTo can move it into place.
			FileOutputStream fos = new FileOutputStream(tmp);
			try
			{
				// With size 2500 and a chunk size of 1000 the requests are (0, 1000), (1000, 1000)
				// and (2000, 500). A size of 0 sends no request and leaves an empty part file.
				for (long off = 0; off < size; off += MainMod.FileGet_ChunkSize)
				{
					String chunk = GetFileChuk(serverFile, off, Math.min(MainMod.FileGet_ChunkSize, size - off));
					// On a chunk error the inner finally closes the stream and the outer finally
					// deletes the part file and removes the server file, so nothing is left
					// behind.
					if (isError(chunk))
					{
						lastErrorMsg = chunk;
						return false;
					}
					// Each chunk is decoded by itself, so the server must send every chunk as
					// complete Base64.
					fos.write(Base64.decode(chunk));
				}
			}
			finally
			{
				// The stream must be closed before the rename or merge below reads the file.
				fos.close();
			}
			// The lock is on the class, so it holds across every ServiceConnect instance in the
			// process; downloads still run in parallel, and only the step that changes dest is
			// serialized.
			synchronized (ServiceConnect.class)
			{
				// An existing file is merged table by table; a new one is just the part file
				// renamed.
				if (dest.exists())
					merge(tmp, dest);
				else if (!tmp.renameTo(dest))
					throw new IOException("Não foi possível gravar " + dest.getName());
			}
			// Only the file name, not the path; callers rebuild the path themselves.
			ret.retFileName = dest.getName();
			return true;
		}
		catch (Exception e)
		{
			// Any failure, including a SQLite error from merge or a failed rename, is reported as
			// "exp_" followed by the exception's message.
			lastErrorMsg = "exp_" + e.getMessage();
			return false;
		}
		finally
		{
			// After a rename the part file no longer exists and delete does nothing; after a merge
			// or a failure, it removes the part file.
			if (tmp != null)
				tmp.delete();
			// Runs on every path once the size was read, so the server copy is removed whether or
			// not the download worked.
			KillFile(serverFile);
		}
	}

	/** Each table of the downloaded file replaces the same-named table of dest; dest's other tables stay. */
	private static void merge(File downloaded, File dest)
	{
		// dest must be a readable SQLite database; if it isn't, the open throws and download
		// reports "exp_".
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dest.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try
		{
			// SQLite refuses ATTACH inside a transaction, so it comes before beginTransaction; the
			// path is a bound argument, so no quoting is needed.
			db.execSQL("attach database ? as novo", new Object[] {downloaded.getPath()});
			// LIKE ignores case here, so sqlite_sequence and any other name starting with "sqlite"
			// are skipped. Only tables are copied; indexes, views and triggers in the downloaded
			// file are not.
			Cursor c = db.rawQuery("select name, sql from novo.sqlite_master where type = 'table' and name not like 'sqlite%'", null);
			// One transaction for all tables, so either every table is replaced or dest stays as
			// it was.
			db.beginTransaction();
			try
			{
				while (c.moveToNext())
				{
					// Quoting with doubled quotes handles any table name: My"Tab becomes
					// "My""Tab".
					String t = "\"" + c.getString(0).replace("\"", "\"\"") + "\"";
					db.execSQL("drop table if exists main." + t);
					// Runs the downloaded table's own CREATE TABLE text. It has no schema name, so
					// SQLite creates the table in main, where the old one was just dropped.
					db.execSQL(c.getString(1));
					// select * lines up with the new table because that table was just built from
					// the source table's own definition, with the same columns in the same order.
					db.execSQL("insert into main." + t + " select * from novo." + t);
				}
				// Without this call, endTransaction rolls back every drop and insert.
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
				// The cursor only reads novo, so it can stay open while main changes; it is closed
				// after the transaction ends.
				c.close();
			}
			// DETACH also can't run inside a transaction. If an exception skips it, db.close()
			// below ends the attachment along with the connection.
			db.execSQL("detach database novo");
		}
		finally
		{
			db.close();
		}
	}

	/** The packed table list: name<@Tab#Sep>sql joined by <@List#Sep>; one string is already packed. */
	private static String pack(String[] nameSql)
	{
		// A single argument is sent unchanged, since the caller already joined it with the
		// separators.
		if (nameSql.length == 1)
			return nameSql[0];
		StringBuilder sb = new StringBuilder();
		// Values go in (name, sql) pairs; with an odd count the last one is dropped, and no
		// arguments at all give "". {"A","q1","B","q2"} becomes A, TableSeparator, q1,
		// ListSeparator, B, TableSeparator, q2.
		for (int i = 0; i + 1 < nameSql.length; i += 2)
		{
			if (sb.length() > 0) sb.append(MainMod.Get_Server_Data_DB3_ListSeparator);
			sb.append(nameSql[i]).append(MainMod.Get_Server_Data_DB3_TableSeparator).append(nameSql[i + 1]);
		}
		return sb.toString();
	}

	//endregion

	//region data access

	public RetDiversos Get_Server_Data_XML(String... nameSql)
	{
		// Uses call, not db3: the reply text is the data itself, in strResult, and nothing is
		// downloaded.
		return call("Get_Server_Data_XML", "lista", pack(nameSql));
	}

	public RetDiversos Get_Server_Data_DB3(String localDb3, String... nameSql)
	{
		// The local file name must come first, because db3 reads values[0].
		return db3("Get_Server_Data_DB3", "db,lista", localDb3, pack(nameSql));
	}

	public RetDiversos WeFatLine_GetStringFieldValue(String sql)
	{
		return call("WeFatLine_GetStringFieldValue", "sql", sql);
	}

	public RetString WeFatLine_GetIntFieldValue(String sql)
	{
		// RetString can't carry an error, so a failure gives 0 just like a real 0; only
		// lastErrorMsg tells them apart.
		RetDiversos r = call("WeFatLine_GetIntFieldValue", "sql", sql);
		RetString ret = new RetString();
		// Parsed as a double so replies such as "12.0000" work; the cast cuts toward zero ("-3.7"
		// gives -3) and caps values outside the int range. Text that can't be parsed leaves 0.
		try { ret.intResult = r.boolResult ? (int) Double.parseDouble(r.strResult.trim()) : 0; } catch (Exception e) { }
		return ret;
	}

	//endregion

	//region file transfer

	/** "" on error (lastErrorMsg), one character while not ready, "name|size" when ready. */
	public String CheckFile(String token)
	{
		RetDiversos r = call("CheckFile", "token", token);
		// A warning reply (exi_...) counts as success and is returned as it is.
		return r.boolResult ? r.strResult : "";
	}

	/** The size in bytes, or -1 on error (lastErrorMsg). */
	public long GetFileSize(String token)
	{
		// The server parameter is db_filename, although download passes a server file name here.
		RetDiversos r = call("GetFileSize", "db_filename", token);
		// Long.parseLong rejects decimals, so a reply such as "1.5" gives -1 with lastErrorMsg set
		// to "exp_1.5".
		try { return r.boolResult ? Long.parseLong(r.strResult.trim()) : -1; }
		catch (Exception e) { lastErrorMsg = "exp_" + r.strResult; return -1; }
	}

	/** Base64 of the bytes [offset, offset+length), or "exp_" and the error. */
	public String GetFileChuk(String fileName, long offset, long length)
	{
		// offset and length are Longs, so they go as plain digits. An error comes back as its own
		// text and download tests it with isError.
		return call("GetFileChuk", "fileName,offset,length", fileName, offset, length).strResult;
	}

	public void KillFile(String fileName)
	{
		// The result is discarded; a failure shows only in lastErrorMsg.
		call("KillFile", "fileName", fileName);
	}

	/** Writes length bytes of buffer at offset of the server file: "" when done, else the error. */
	public String SendFileChuk(String fileName, long offset, long length, byte[] buffer)
	{
		byte[] b = buffer;
		// SendFileToServer reuses one buffer, so the last chunk is often shorter: a 1000-byte
		// buffer holding 300 read bytes is copied to 300 bytes, so only real data is
		// Base64-encoded.
		if (length < buffer.length)
		{
			// The int cast requires length to fit in an int, which holds here because length is
			// smaller than the buffer.
			b = new byte[(int) length];
			System.arraycopy(buffer, 0, b, 0, (int) length);
		}
		// Returns strResult whether or not the call failed.
		return call("SendFileChuk", "fileName,offset,length,buffer", fileName, offset, length, b).strResult;
	}

	/** Uploads localDir + fileName under the same name (removing the old one first when killFirst) and returns that name. */
	public String SendFileToServer(String localDir, String fileName, boolean killFirst) throws IOException
	{
		// The removal's result is not checked; the upload goes ahead either way.
		if (killFirst)
			KillFile(fileName);
		// A missing local file throws FileNotFoundException, an IOException, to the caller.
		FileInputStream fis = new FileInputStream(new File(localDir, fileName));
		try
		{
			// One buffer of FileGet_ChunkSize bytes is reused for every chunk.
			byte[] buf = new byte[MainMod.FileGet_ChunkSize];
			long off = 0;
			int n;
			// read returns the bytes it actually got, which may be fewer than the buffer holds; -1
			// ends the loop. An empty file sends no chunk at all.
			while ((n = fis.read(buf)) > 0)
			{
				String err = SendFileChuk(fileName, off, n, buf);
				// Only a reply longer than one character after trimming counts as an error, so ""
				// and a single-character reply both mean done; any other text is thrown as the
				// exception's message.
				if (err.trim().length() > 1)
					throw new IOException(err);
				// The offset moves by the bytes actually read, so short reads still leave the
				// chunks next to each other on the server.
				off += n;
			}
		}
		finally
		{
			fis.close();
		}
		return fileName;
	}

	//endregion

	//region service, login, locks

	public void TestaServico()
	{
		// The result is discarded; a caller has to look at lastErrorMsg to learn of a failure.
		call("TestaServico", "");
	}

	public RetDiversos CheckService_GetNomeEmpresa(String sqlServer, String database, String login, String password)
	{
		// These four names replace the MainMod connection values, so an unsaved server can be
		// tried; utilizador still comes from MainMod.
		return call("CheckService_GetNomeEmpresa", "i_ser,i_db,i_l,i_p", sqlServer, database, login, password);
	}

	public boolean WEurogest_Login(String sqlServer, String database, String login, String password, String utilizador, String passwordUtilizador)
	{
		// All five context names are given, so nothing comes from MainMod; passwordUtilizador goes
		// to the server as the parameter "password". Only the success flag is returned, and the
		// reason for a failure is in lastErrorMsg.
		return call("WEurogest_Login", "i_ser,i_db,i_l,i_p,utilizador,password", sqlServer, database, login, password, utilizador, passwordUtilizador).boolResult;
	}

	public RetDiversos Lock_Create(String key)
	{
		return call("Lock_Create", "key", key);
	}

	public RetDiversos Lock_Delete(String key)
	{
		return call("Lock_Delete", "key", key);
	}

	public RetDiversos Lock_Keep_Alive(String utilizador)
	{
		// Naming utilizador replaces the configured user with the one passed here.
		return call("Lock_Keep_Alive", "utilizador", utilizador);
	}

	//endregion

	//region invoicing

	public RetDiversos Get_Server_GetTotais(String db, String tipo, String cliente, String armazem, String data, String listaSelFecha)
	{
		// The same pattern as every db3 method: the first argument is the local database file that
		// receives the server's tables.
		return db3("Get_Server_GetTotais", "db,tipo,cliente,armazem,data,listaSelFecha", db, tipo, cliente, armazem, data, listaSelFecha);
	}

	public RetDiversos Get_Server_GetTotais_Descontos_Fim(String db, String tipo, String cliente, String armazem, String data, String lista, double descFinPerc, double descFinVal, double totalDocumento)
	{
		// The three doubles go through Funcoes.double2String_SOAP, while the strings go as they
		// are.
		return db3("Get_Server_GetTotais_Descontos_Fim", "db,tipo,cliente,armazem,data,lista,descFinPerc,descFinVal,totalDocumento", db, tipo, cliente, armazem, data, lista, descFinPerc, descFinVal, totalDocumento);
	}

	public RetDiversos Get_Server_GET_Doc(String db, String tipo, String cliente, String armazem, String data)
	{
		return db3("Get_Server_GET_Doc", "db,tipo,cliente,armazem,data", db, tipo, cliente, armazem, data);
	}

	public RetDiversos Get_Server_GET_Bonus(String db, String tipo, String cliente, int origem, String numEncom, String numero, String ano, String dataRef)
	{
		// origem is an int, so it is sent as its decimal digits.
		return db3("Get_Server_GET_Bonus", "db,tipo,cliente,origem,numEncom,numero,ano,dataRef", db, tipo, cliente, origem, numEncom, numero, ano, dataRef);
	}

	public RetDiversos Get_MovProGuias(String db, String tipo, String cliente)
	{
		return db3("Get_MovProGuias", "db,tipo,cliente", db, tipo, cliente);
	}

	public RetDiversos GetDocumentos_Guias(String db, String tipo, String numero, String ano, String cliente, String dataIni, String dataFim)
	{
		return db3("GetDocumentos_Guias", "db,tipo,numero,ano,cliente,dataIni,dataFim", db, tipo, numero, ano, cliente, dataIni, dataFim);
	}

	public RetDiversos GetDocumentos_Atribuicoes(String db, String tipo, String afectaCli, String cliente, String lista)
	{
		return db3("GetDocumentos_Atribuicoes", "db,tipo,afectaCli,cliente,lista", db, tipo, afectaCli, cliente, lista);
	}

	public RetDiversos Get_Server_VerProduto(String db, String produto, String armazem, String cliente, String tipo, String data, String codPromocao)
	{
		return db3("Get_Server_VerProduto", "db,produto,armazem,cliente,tipo,data,codPromocao", db, produto, armazem, cliente, tipo, data, codPromocao);
	}

	public RetDiversos WeFatLine_FaturaCli1_Ins_AlteraProduto(String db, int numRegisto)
	{
		// numRegisto is an int, sent as digits; the reply's file is merged into db.
		return db3("WeFatLine_FaturaCli1_Ins_AlteraProduto", "db,numRegisto", db, numRegisto);
	}

	public RetDiversos WeFatLine_FaturaCli1_Fecho_Ini(String db, String armazem, String tipo, String cliente, String data, String listaValidaFS)
	{
		return db3("WeFatLine_FaturaCli1_Fecho_Ini", "db,armazem,tipo,cliente,data,listaValidaFS", db, armazem, tipo, cliente, data, listaValidaFS);
	}

	public RetDiversos WeFatLine_FaturaCli1_GetDocsRefDev(String db, String cliente, String dataIni, String dataFim, String produto)
	{
		return db3("WeFatLine_FaturaCli1_GetDocsRefDev", "db,cliente,dataIni,dataFim,produto", db, cliente, dataIni, dataFim, produto);
	}

	public RetDiversos WeFatLine_GetTotais_DS(String tipo, String cliente, String data, String armazem)
	{
		// Uses call, not db3: no local database is named and nothing is downloaded.
		return call("WeFatLine_GetTotais_DS", "tipo,cliente,data,armazem", tipo, cliente, data, armazem);
	}

	/** The parameters that a line's save sends, the same in invoicing and in touch invoicing. */
	private static final String GRAVA_LINHA = "produto,tipoMov,cliente,armazem,numRegisto,quantidade,d1,d2,d3,cub1,cub2,cub3,quantCub,quantConvert,"
			+ "obsLin,localizacao,lote,loteDataValidade,loteDataFabrico,estacao,sexo,referencia,modelo,cor,tamanho,comprimento,fornecedor,"
			+ "utilizador,vendedor,ivaTabVenda,ivaTaxaVenda,ivaIncluido,unidadeVenda,produtoServicos,produtoDiversos,clienteIRS,clienteIRSTaxa,"
			+ "outUniCod,outUniQuant,promocaoPrecoValor,preco,pCusto,pCompra,actualizaCustosPDiversos,codBarras,SAFT_SerialNumber,UDI,paletes,pecas,"
			+ "tipoDev,numeroDev,anoDev,marcaPreco,marcaDesconto,act_precos_lote,listaComposicao,fitoFarmaceutico_Aplicador,precario,medida,factor,saftReason";

	public RetDiversos WeFatLine_FaturaCli1_Ins_GravaLinha(TBL_Produtos produto, String tipoMov, String cliente, String armazem, int numRegisto,
			double quantidade, double d1, double d2, double d3, double cub1, double cub2, double cub3, double quantCub, double quantConvert,
			String obsLin, String localizacao, String lote, String loteDataValidade, String loteDataFabrico,
			String estacao, String sexo, String referencia, String modelo, String cor, String tamanho, String comprimento, String fornecedor,
			String utilizador, String vendedor, String ivaTabVenda, double ivaTaxaVenda, int ivaIncluido, String unidadeVenda,
			int produtoServicos, int produtoDiversos, int clienteIRS, double clienteIRSTaxa, String outUniCod, double outUniQuant,
			String promocaoPrecoValor, double preco, double pCusto, double pCompra, int actualizaCustosPDiversos, ConteudoCodBarras codBarras,
			String SAFT_SerialNumber, String UDI, double paletes, double pecas, String tipoDev, String numeroDev, String anoDev,
			int marcaPreco, int marcaDesconto, int act_precos_lote, String listaComposicao, String fitoFarmaceutico_Aplicador,
			String precario, String medida, double factor, String saftReason, int edi,
			String edi_quantidadePorEmbalagem, String edi_tipoEmbalagem, String edi_tipoDesconto, String edi_tipoPercentagem)
	{
		// GRAVA_LINHA is followed by five edi names, so the values here must keep that order
		// exactly: call pairs them by position, and a missing value makes the whole call fail.
		// produto and codBarras go as XML rows of their simple fields. Because utilizador is
		// named, the argument is sent instead of the configured user.
		return call("WeFatLine_FaturaCli1_Ins_GravaLinha", GRAVA_LINHA + ",edi,edi_quantidadePorEmbalagem,edi_tipoEmbalagem,edi_tipoDesconto,edi_tipoPercentagem",
				produto, tipoMov, cliente, armazem, numRegisto, quantidade, d1, d2, d3, cub1, cub2, cub3, quantCub, quantConvert,
				obsLin, localizacao, lote, loteDataValidade, loteDataFabrico, estacao, sexo, referencia, modelo, cor, tamanho, comprimento, fornecedor,
				utilizador, vendedor, ivaTabVenda, ivaTaxaVenda, ivaIncluido, unidadeVenda, produtoServicos, produtoDiversos, clienteIRS, clienteIRSTaxa,
				outUniCod, outUniQuant, promocaoPrecoValor, preco, pCusto, pCompra, actualizaCustosPDiversos, codBarras, SAFT_SerialNumber, UDI, paletes, pecas,
				tipoDev, numeroDev, anoDev, marcaPreco, marcaDesconto, act_precos_lote, listaComposicao, fitoFarmaceutico_Aplicador, precario, medida, factor,
				saftReason, edi, edi_quantidadePorEmbalagem, edi_tipoEmbalagem, edi_tipoDesconto, edi_tipoPercentagem);
	}

	public RetDiversos WeFatLine_FtTouch_GravaLinha(TBL_Produtos produto, String tipoMov, String cliente, String armazem, int numRegisto,
			double quantidade, double d1, double d2, double d3, double cub1, double cub2, double cub3, double quantCub, double quantConvert,
			String obsLin, String localizacao, String lote, String loteDataValidade, String loteDataFabrico,
			String estacao, String sexo, String referencia, String modelo, String cor, String tamanho, String comprimento, String fornecedor,
			String utilizador, String vendedor, String ivaTabVenda, double ivaTaxaVenda, int ivaIncluido, String unidadeVenda,
			int produtoServicos, int produtoDiversos, int clienteIRS, double clienteIRSTaxa, String outUniCod, double outUniQuant,
			String promocaoPrecoValor, double preco, double pCusto, double pCompra, int actualizaCustosPDiversos, ConteudoCodBarras codBarras,
			String SAFT_SerialNumber, String UDI, double paletes, double pecas, String tipoDev, String numeroDev, String anoDev,
			int marcaPreco, int marcaDesconto, int act_precos_lote, String listaComposicao, String fitoFarmaceutico_Aplicador,
			String precario, String medida, double factor, String saftReason)
	{
		// The same shared list without the edi names, so the values end at saftReason; a list and
		// its values that fall out of step send fields under the wrong names.
		return call("WeFatLine_FtTouch_GravaLinha", GRAVA_LINHA,
				produto, tipoMov, cliente, armazem, numRegisto, quantidade, d1, d2, d3, cub1, cub2, cub3, quantCub, quantConvert,
				obsLin, localizacao, lote, loteDataValidade, loteDataFabrico, estacao, sexo, referencia, modelo, cor, tamanho, comprimento, fornecedor,
				utilizador, vendedor, ivaTabVenda, ivaTaxaVenda, ivaIncluido, unidadeVenda, produtoServicos, produtoDiversos, clienteIRS, clienteIRSTaxa,
				outUniCod, outUniQuant, promocaoPrecoValor, preco, pCusto, pCompra, actualizaCustosPDiversos, codBarras, SAFT_SerialNumber, UDI, paletes, pecas,
				tipoDev, numeroDev, anoDev, marcaPreco, marcaDesconto, act_precos_lote, listaComposicao, fitoFarmaceutico_Aplicador, precario, medida, factor, saftReason);
	}

	public RetDiversos WeFatLine_FtTouch_IncrementaQuant(String tipo, String cliente, String identifica, int quantInc)
	{
		// quantInc is an int and is sent as digits.
		return call("WeFatLine_FtTouch_IncrementaQuant", "tipo,cliente,identifica,quantInc", tipo, cliente, identifica, quantInc);
	}

	public RetDiversos WeFatLine_FtTouch_SelFecha(String tipo, String cliente, int numRegisto, int selecFecha)
	{
		return call("WeFatLine_FtTouch_SelFecha", "tipo,cliente,numRegisto,selecFecha", tipo, cliente, numRegisto, selecFecha);
	}

	public RetDiversos WeFatLine_FtTouch_EliminaLinha(String identifica, boolean ignoraAvisos)
	{
		// ignoraAvisos is sent as "true" or "false".
		return call("WeFatLine_FtTouch_EliminaLinha", "identifica,ignoraAvisos", identifica, ignoraAvisos);
	}

	public RetDiversos WeFatLine_FtTouch_GetDadosProdutos(String db, String cliente, String campoPatamar, String patamarSel, String campoSubPatamar, String subPatamarSel, String currentProds, String armazem, String tipo)
	{
		return db3("WeFatLine_FtTouch_GetDadosProdutos", "db,cliente,campoPatamar,patamarSel,campoSubPatamar,subPatamarSel,currentProds,armazem,tipo", db, cliente, campoPatamar, patamarSel, campoSubPatamar, subPatamarSel, currentProds, armazem, tipo);
	}

	public RetDiversos WeFatLine_FaturaCli1_DocAb(String utilizador, String tipo, String cliente, boolean ignoraAvisos)
	{
		// utilizador is named here, so the argument replaces the configured user.
		return call("WeFatLine_FaturaCli1_DocAb", "utilizador,tipo,cliente,ignoraAvisos", utilizador, tipo, cliente, ignoraAvisos);
	}

	public RetDiversos WeFatLine_FaturaCli1_Elimina_Prod(String identifica)
	{
		return call("WeFatLine_FaturaCli1_Elimina_Prod", "identifica", identifica);
	}

	public RetDiversos WeFatLine_DocAberto_RepoeQuant(String tipo, String cliente)
	{
		return call("WeFatLine_DocAberto_RepoeQuant", "tipo,cliente", tipo, cliente);
	}

	public RetDiversos WeFatLine_FaturaCli1_AnulaRetencaoFonte(String armazem, String tipo, String data, String cliente, String tipoRetencao)
	{
		return call("WeFatLine_FaturaCli1_AnulaRetencaoFonte", "armazem,tipo,data,cliente,tipoRetencao", armazem, tipo, data, cliente, tipoRetencao);
	}

	public RetDiversos WeFatLine_FaturaCli1_PedeAutorizacaoLimiteCredito(String tipo, String cliente, String msg)
	{
		return call("WeFatLine_FaturaCli1_PedeAutorizacaoLimiteCredito", "tipo,cliente,msg", tipo, cliente, msg);
	}

	public RetDiversos WeFatLine_FaturaCli1_Calcula_Valor_Combustiveis(String cliente, String produto, String tabIva, double preco, double valorCombustiveis, String promocaoDescontoValor)
	{
		return call("WeFatLine_FaturaCli1_Calcula_Valor_Combustiveis", "cliente,produto,tabIva,preco,valorCombustiveis,promocaoDescontoValor", cliente, produto, tabIva, preco, valorCombustiveis, promocaoDescontoValor);
	}

	public RetDiversos WeFatLine_FaturaCli1_TotaisLinha(String tipo, String cliente, String produto, double quant, double preco, double d1, double d2, double d3, String tabIva)
	{
		return call("WeFatLine_FaturaCli1_TotaisLinha", "tipo,cliente,produto,quant,preco,d1,d2,d3,tabIva", tipo, cliente, produto, quant, preco, d1, d2, d3, tabIva);
	}

	public RetDiversos WeFatLine_FaturaCli1_LancaBonus(String tipo, String numero, String ano, String numEnc, String cliente, String listaBonus)
	{
		return call("WeFatLine_FaturaCli1_LancaBonus", "tipo,numero,ano,numEnc,cliente,listaBonus", tipo, numero, ano, numEnc, cliente, listaBonus);
	}

	public RetDiversos WeFatLine_FaturaCli1_LancaDescontos(String tipo, String numero, String ano, String numEnc, String cliente, double d1, double d2, double d3)
	{
		return call("WeFatLine_FaturaCli1_LancaDescontos", "tipo,numero,ano,numEnc,cliente,d1,d2,d3", tipo, numero, ano, numEnc, cliente, d1, d2, d3);
	}

	public RetDiversos WeFatLine_FaturaCli1_LancaAtrib(String tipo, String numero, String data, String cliente, String listaAtrib)
	{
		return call("WeFatLine_FaturaCli1_LancaAtrib", "tipo,numero,data,cliente,listaAtrib", tipo, numero, data, cliente, listaAtrib);
	}

	public RetDiversos WeFatLine_FaturaCli1_LancaImportDocs(String armazem, String tipo, String numero, String data, String cliente, String lista, String saftReason)
	{
		return call("WeFatLine_FaturaCli1_LancaImportDocs", "armazem,tipo,numero,data,cliente,lista,saftReason", armazem, tipo, numero, data, cliente, lista, saftReason);
	}

	public RetDiversos WeFatLine_FaturaCli1_MovProGuias_Grava(String lista, int chkPropoe, String tipo, String numero, String ano)
	{
		// chkPropoe is an int, sent as digits, not as a boolean.
		return call("WeFatLine_FaturaCli1_MovProGuias_Grava", "lista,chkPropoe,tipo,numero,ano", lista, chkPropoe, tipo, numero, ano);
	}

	public RetDiversos WeFatLine_FaturaCli1_MudaCliente_Doc(String tipo, String oldCliente, String newCliente, String ano, String caption)
	{
		return call("WeFatLine_FaturaCli1_MudaCliente_Doc", "tipo,oldCliente,newCliente,ano,caption", tipo, oldCliente, newCliente, ano, caption);
	}

	public RetDiversos WeFatLine_FaturaCli1_FechoDoc(String tipo, String data, String numero, String listaPagaComo, int condPag, String cae,
			String contribuinte, String cliente, String defere, String nome, String morada, String local, String codPostal, String pais,
			String rgpd, String sujeitoPassivo, String data_inicio, String hora_inicio, String data_fim, String hora_fim,
			String data_recepcao, String data_entrega, double descFinalPerc, double descFinalVal, double totalDocumento, double entregou,
			double troco, String obsExtrato, String obsGeral,
			String carga_armazem, String carga_armazemDescricao, String carga_localizacao, String carga_codPostal, String carga_rua,
			String carga_policia, String carga_morada, String carga_localidade, String carga_distrito, String carga_pais,
			String carga_expedicao, String carga_matricula,
			String descarga_armazem, String descarga_armazemDescricao, String descarga_localizacao, String descarga_codPostal,
			String descarga_rua, String descarga_policia, String descarga_morada, String descarga_localidade, String descarga_distrito,
			String descarga_pais, String descarga_entregaID, String tipo_FS_Venda, String tipo_FS_Recibo,
			String chave_motivo_ise_1, String chave_motivo_ise_2, String chave_motivo_ise_3, String chave_motivo_ise_4,
			String chave_motivo_ise_5, String chave_motivo_ise_6, String codigo_morada, String tipo_desconto_final,
			String banco, String conta_banco, String tipo_banco, String pagacomo_banco, String aordem_banco, String emissao_banco,
			String obsgerais_banco, String TextoLivre1_EDI, String TextoLivre2_EDI, String TextoLivre3_EDI, String TextoLivre4_EDI,
			String TextoLivre5_EDI, String Referencia1_EDI, String Referencia2_EDI, String Referencia3_EDI, String Referencia4_EDI,
			String Referencia5_EDI, String RefNumeroEncomenda_EDI, String RefNumeroFactura_EDI, String Departamento_EDI,
			String NumeroAvisoExpedicao_EDI, String CodigoLocalEntrega_EDI, String CodigoPais_EDI, String FormaPagamento_EDI,
			String TipoDesconto_EDI, String TipoPercentagem_EDI, String CargaLocal_EDI, String CargaData_EDI, String DescargaLocal_EDI,
			String DescargaData_EDI, String CodigoFornecedor_EDI, String EAN_Facturar_EDI, String atribs_autofac)
	{
		// The name list and the values follow the same order; condPag is sent as digits and the
		// four doubles through Funcoes.double2String_SOAP.
		return call("WeFatLine_FaturaCli1_FechoDoc", "tipo,data,numero,listaPagaComo,condPag,cae,contribuinte,cliente,defere,nome,morada,local,codPostal,pais,"
				+ "rgpd,sujeitoPassivo,data_inicio,hora_inicio,data_fim,hora_fim,data_recepcao,data_entrega,descFinalPerc,descFinalVal,totalDocumento,entregou,"
				+ "troco,obsExtrato,obsGeral,carga_armazem,carga_armazemDescricao,carga_localizacao,carga_codPostal,carga_rua,carga_policia,carga_morada,"
				+ "carga_localidade,carga_distrito,carga_pais,carga_expedicao,carga_matricula,descarga_armazem,descarga_armazemDescricao,descarga_localizacao,"
				+ "descarga_codPostal,descarga_rua,descarga_policia,descarga_morada,descarga_localidade,descarga_distrito,descarga_pais,descarga_entregaID,"
				+ "tipo_FS_Venda,tipo_FS_Recibo,chave_motivo_ise_1,chave_motivo_ise_2,chave_motivo_ise_3,chave_motivo_ise_4,chave_motivo_ise_5,chave_motivo_ise_6,"
				+ "codigo_morada,tipo_desconto_final,banco,conta_banco,tipo_banco,pagacomo_banco,aordem_banco,emissao_banco,obsgerais_banco,"
				+ "TextoLivre1_EDI,TextoLivre2_EDI,TextoLivre3_EDI,TextoLivre4_EDI,TextoLivre5_EDI,Referencia1_EDI,Referencia2_EDI,Referencia3_EDI,"
				+ "Referencia4_EDI,Referencia5_EDI,RefNumeroEncomenda_EDI,RefNumeroFactura_EDI,Departamento_EDI,NumeroAvisoExpedicao_EDI,"
				+ "CodigoLocalEntrega_EDI,CodigoPais_EDI,FormaPagamento_EDI,TipoDesconto_EDI,TipoPercentagem_EDI,CargaLocal_EDI,CargaData_EDI,"
				+ "DescargaLocal_EDI,DescargaData_EDI,CodigoFornecedor_EDI,EAN_Facturar_EDI,atribs_autofac",
				tipo, data, numero, listaPagaComo, condPag, cae, contribuinte, cliente, defere, nome, morada, local, codPostal, pais,
				rgpd, sujeitoPassivo, data_inicio, hora_inicio, data_fim, hora_fim, data_recepcao, data_entrega, descFinalPerc, descFinalVal,
				totalDocumento, entregou, troco, obsExtrato, obsGeral, carga_armazem, carga_armazemDescricao, carga_localizacao,
				carga_codPostal, carga_rua, carga_policia, carga_morada, carga_localidade, carga_distrito, carga_pais, carga_expedicao,
				carga_matricula, descarga_armazem, descarga_armazemDescricao, descarga_localizacao, descarga_codPostal, descarga_rua,
				descarga_policia, descarga_morada, descarga_localidade, descarga_distrito, descarga_pais, descarga_entregaID,
				tipo_FS_Venda, tipo_FS_Recibo, chave_motivo_ise_1, chave_motivo_ise_2, chave_motivo_ise_3, chave_motivo_ise_4,
				chave_motivo_ise_5, chave_motivo_ise_6, codigo_morada, tipo_desconto_final, banco, conta_banco, tipo_banco,
				pagacomo_banco, aordem_banco, emissao_banco, obsgerais_banco, TextoLivre1_EDI, TextoLivre2_EDI, TextoLivre3_EDI,
				TextoLivre4_EDI, TextoLivre5_EDI, Referencia1_EDI, Referencia2_EDI, Referencia3_EDI, Referencia4_EDI, Referencia5_EDI,
				RefNumeroEncomenda_EDI, RefNumeroFactura_EDI, Departamento_EDI, NumeroAvisoExpedicao_EDI, CodigoLocalEntrega_EDI,
				CodigoPais_EDI, FormaPagamento_EDI, TipoDesconto_EDI, TipoPercentagem_EDI, CargaLocal_EDI, CargaData_EDI,
				DescargaLocal_EDI, DescargaData_EDI, CodigoFornecedor_EDI, EAN_Facturar_EDI, atribs_autofac);
	}

	public RetDiversos WeFatLine_FaturaCli0_Ini(String db)
	{
		// The only argument is the local database name, so the server knows the request only from
		// the context parameters call adds.
		return db3("WeFatLine_FaturaCli0_Ini", "db", db);
	}

	//endregion

	//region receipts, orders, clients, e-invoice, product query

	public RetDiversos WeFatLine_Recibos_Fecho_Ini(String db, String tipo, String cliente, double totalDoc, double valDescPP)
	{
		// totalDoc and valDescPP are doubles, formatted with '.' decimals.
		return db3("WeFatLine_Recibos_Fecho_Ini", "db,tipo,cliente,totalDoc,valDescPP", db, tipo, cliente, totalDoc, valDescPP);
	}

	public RetDiversos WeFatLine_Recibos_PreparaDadosTransporte(String db, String tipo, String cliente, String armazem, String data)
	{
		return db3("WeFatLine_Recibos_PreparaDadosTransporte", "db,tipo,cliente,armazem,data", db, tipo, cliente, armazem, data);
	}

	public RetDiversos WeFatLine_Recibos_FechoDoc(String data, String tipo, String numero, String listaPagaComo, String totalDocumento,
			String valDescPP, String cobrador, String vendedor, String armazem, String obsExtrato, String obsGerais, String contribuinte,
			String cliente, String defere, String nome, String morada, String local, String codPostal, String pais,
			String carga_armazem, String carga_armazemDescricao, String carga_localizacao, String carga_codPostal, String carga_rua,
			String carga_policia, String carga_morada, String carga_localidade, String carga_distrito, String carga_pais,
			String carga_expedicao, String carga_matricula,
			String descarga_armazem, String descarga_armazemDescricao, String descarga_localizacao, String descarga_codPostal,
			String descarga_rua, String descarga_policia, String descarga_morada, String descarga_localidade, String descarga_distrito,
			String descarga_pais, String descarga_entregaID, String data_inicio, String hora_inicio, String data_fim, String hora_fim,
			String data_recepcao, String data_entrega, String motivo_ise, String codigoMorada, String sujeitoPassivo, String tipo_descpp,
			int calculaSemIva, String banco, String conta_banco, String tipo_banco, String pagacomo_banco, String aordem_banco,
			String emissao_banco, String obsgerais_banco, String listaDocumentos)
	{
		// Here totalDocumento and valDescPP are Strings and go exactly as the caller wrote them,
		// not through the double formatting the invoicing close uses; calculaSemIva is an int.
		return call("WeFatLine_Recibos_FechoDoc", "data,tipo,numero,listaPagaComo,totalDocumento,valDescPP,cobrador,vendedor,armazem,obsExtrato,"
				+ "obsGerais,contribuinte,cliente,defere,nome,morada,local,codPostal,pais,carga_armazem,carga_armazemDescricao,carga_localizacao,"
				+ "carga_codPostal,carga_rua,carga_policia,carga_morada,carga_localidade,carga_distrito,carga_pais,carga_expedicao,carga_matricula,"
				+ "descarga_armazem,descarga_armazemDescricao,descarga_localizacao,descarga_codPostal,descarga_rua,descarga_policia,descarga_morada,"
				+ "descarga_localidade,descarga_distrito,descarga_pais,descarga_entregaID,data_inicio,hora_inicio,data_fim,hora_fim,data_recepcao,"
				+ "data_entrega,motivo_ise,codigoMorada,sujeitoPassivo,tipo_descpp,calculaSemIva,banco,conta_banco,tipo_banco,pagacomo_banco,"
				+ "aordem_banco,emissao_banco,obsgerais_banco,listaDocumentos",
				data, tipo, numero, listaPagaComo, totalDocumento, valDescPP, cobrador, vendedor, armazem, obsExtrato,
				obsGerais, contribuinte, cliente, defere, nome, morada, local, codPostal, pais, carga_armazem, carga_armazemDescricao, carga_localizacao,
				carga_codPostal, carga_rua, carga_policia, carga_morada, carga_localidade, carga_distrito, carga_pais, carga_expedicao, carga_matricula,
				descarga_armazem, descarga_armazemDescricao, descarga_localizacao, descarga_codPostal, descarga_rua, descarga_policia, descarga_morada,
				descarga_localidade, descarga_distrito, descarga_pais, descarga_entregaID, data_inicio, hora_inicio, data_fim, hora_fim, data_recepcao,
				data_entrega, motivo_ise, codigoMorada, sujeitoPassivo, tipo_descpp, calculaSemIva, banco, conta_banco, tipo_banco, pagacomo_banco,
				aordem_banco, emissao_banco, obsgerais_banco, listaDocumentos);
	}

	public RetDiversos WeFatLine_EncCli1_Ini(String db, String cliente, String numEnc, String dataPedido)
	{
		// db comes first as the local file name; the other values are plain text.
		return db3("WeFatLine_EncCli1_Ini", "db,cliente,numEnc,dataPedido", db, cliente, numEnc, dataPedido);
	}

	public RetDiversos WeFatLine_EncCli1_EliminaLinha(String numEnc, int numReg)
	{
		return call("WeFatLine_EncCli1_EliminaLinha", "numEnc,numReg", numEnc, numReg);
	}

	public RetDiversos WeFatLine_EncCli1_Ins_VerProduto(String db, String produto, String armazem, String cliente, String dataPedido, String numEnc, int numRegisto)
	{
		// numRegisto is last and an int; only the first value matters to db3.
		return db3("WeFatLine_EncCli1_Ins_VerProduto", "db,produto,armazem,cliente,dataPedido,numEnc,numRegisto", db, produto, armazem, cliente, dataPedido, numEnc, numRegisto);
	}

	public RetDiversos WeFatLine_EncCli1_Ins_GravaLinha(int numRegisto, String numEnc, String dataPedido, String dataPrevista, String cliente,
			String produto, String descricaoProduto, String armazem, double quantidade, double preco, int precoFixo, double d1, double d2,
			double d3, double cub1, double cub2, double cub3, double quantCub, double quantConvert, double paletes, double pecas,
			String numObra, String departamento, String observacoes, String estacao, String sexo, String referencia, String modelo,
			String cor, String tamanho, String comprimento, String fornece, String vendedor, String tabIva, double taxaIva,
			String unidadeVenda, String pvp, String promocaoPrecoValor, String listaComposicao)
	{
		// The first value is numRegisto, an int rather than a database name, so this uses call and
		// downloads nothing.
		return call("WeFatLine_EncCli1_Ins_GravaLinha", "numRegisto,numEnc,dataPedido,dataPrevista,cliente,produto,descricaoProduto,armazem,"
				+ "quantidade,preco,precoFixo,d1,d2,d3,cub1,cub2,cub3,quantCub,quantConvert,paletes,pecas,numObra,departamento,observacoes,"
				+ "estacao,sexo,referencia,modelo,cor,tamanho,comprimento,fornece,vendedor,tabIva,taxaIva,unidadeVenda,pvp,promocaoPrecoValor,listaComposicao",
				numRegisto, numEnc, dataPedido, dataPrevista, cliente, produto, descricaoProduto, armazem,
				quantidade, preco, precoFixo, d1, d2, d3, cub1, cub2, cub3, quantCub, quantConvert, paletes, pecas, numObra, departamento, observacoes,
				estacao, sexo, referencia, modelo, cor, tamanho, comprimento, fornece, vendedor, tabIva, taxaIva, unidadeVenda, pvp, promocaoPrecoValor, listaComposicao);
	}

	public RetDiversos WeFatLine_EncCli1_Fecho_Ini(String db, String cliente, String numEncomenda)
	{
		return db3("WeFatLine_EncCli1_Fecho_Ini", "db,cliente,numEncomenda", db, cliente, numEncomenda);
	}

	public RetDiversos WeFatLine_EncCli1_FechoDoc(int deixaEncomendaEmAberto, String numEncomenda, String data, String maquina,
			String refInterna, String cliente, String defere, String nome, String morada, String local, String codPostal, String pais,
			String contribuinte, String obsGerais, String chave_motivo_ise_1, String chave_motivo_ise_2, String chave_motivo_ise_3,
			String chave_motivo_ise_4, String chave_motivo_ise_5, String chave_motivo_ise_6, String codigoMorada,
			String RefNumeroEncomenda_EDI, String CodigoFornecedor_EDI, String EAN_Facturar_EDI)
	{
		// deixaEncomendaEmAberto is an int, so it is sent as digits.
		return call("WeFatLine_EncCli1_FechoDoc", "deixaEncomendaEmAberto,numEncomenda,data,maquina,refInterna,cliente,defere,nome,morada,local,"
				+ "codPostal,pais,contribuinte,obsGerais,chave_motivo_ise_1,chave_motivo_ise_2,chave_motivo_ise_3,chave_motivo_ise_4,"
				+ "chave_motivo_ise_5,chave_motivo_ise_6,codigoMorada,RefNumeroEncomenda_EDI,CodigoFornecedor_EDI,EAN_Facturar_EDI",
				deixaEncomendaEmAberto, numEncomenda, data, maquina, refInterna, cliente, defere, nome, morada, local,
				codPostal, pais, contribuinte, obsGerais, chave_motivo_ise_1, chave_motivo_ise_2, chave_motivo_ise_3, chave_motivo_ise_4,
				chave_motivo_ise_5, chave_motivo_ise_6, codigoMorada, RefNumeroEncomenda_EDI, CodigoFornecedor_EDI, EAN_Facturar_EDI);
	}

	public RetDiversos WeFatLine_CriaCli(String serverFileName, String codigo, String modo, String template)
	{
		// serverFileName is sent only as text; this method uploads nothing.
		return call("WeFatLine_CriaCli", "serverFileName,codigo,modo,template", serverFileName, codigo, modo, template);
	}

	public RetDiversos WeFatLine_CriaCodPostal(String codigo, String descricao, String rua, String distrito)
	{
		return call("WeFatLine_CriaCodPostal", "codigo,descricao,rua,distrito", codigo, descricao, rua, distrito);
	}

	public RetDiversos WeFatLine_eInvoice_Ini(String db, String tipo, String numero, String data, String cliente, double totalDoc)
	{
		// totalDoc is formatted through Funcoes.double2String_SOAP.
		return db3("WeFatLine_eInvoice_Ini", "db,tipo,numero,data,cliente,totalDoc", db, tipo, numero, data, cliente, totalDoc);
	}

	public RetDiversos WeFatLine_FaturaCli1_eInvoice_Grava(String serverFileName, String numProcesso, String tipo, String numero, String data)
	{
		return call("WeFatLine_FaturaCli1_eInvoice_Grava", "serverFileName,numProcesso,tipo,numero,data", serverFileName, numProcesso, tipo, numero, data);
	}

	public RetDiversos WeFatLine_CP_ListaProdutos(String db, String produto, String descricao, String listaArmazens, int codigoExato, String grupo, String familia, String subfamilia)
	{
		// codigoExato is an int and is sent as digits.
		return db3("WeFatLine_CP_ListaProdutos", "db,produto,descricao,listaArmazens,codigoExato,grupo,familia,subfamilia", db, produto, descricao, listaArmazens, codigoExato, grupo, familia, subfamilia);
	}

	public RetDiversos WeFatLine_CP_DadosProduto(String db, String produto, String cliente)
	{
		return db3("WeFatLine_CP_DadosProduto", "db,produto,cliente", db, produto, cliente);
	}

	public RetDiversos WeFatLine_GetEstadoCliDiv()
	{
		// Takes no arguments of its own; only the context parameters are sent.
		return call("WeFatLine_GetEstadoCliDiv", "");
	}

	//endregion

	//region validations, printing, reports

	public RetDiversos WeFatLine_Validacoes(String db, String titulo, String tipo, String numero, String armazem, String cliente, String data,
			double valorDoc, String tipoDev, String numeroDev, String anoDev, String produto, double quantidade, double preco,
			double d1, double d2, double d3, String lote, String unidade, String contribuinte, String pais, String tipoGuia,
			String numeroGuia, String anoGuia, String opcoesAValidar, double descFin, String promocaoPrecoValor, String cae,
			String motIse1, String motIse2, String motIse3, String motIse4, String motIse5, String motIse6,
			String fs_tipoFatura, String fs_tipoRecibo, int numRegisto, String estacao, String sexo, String referencia,
			String modelo, String cor, String tamanho, String comprimento, String fornece, String numEnc)
	{
		// All the fields to check go as text, and the reply file's tables are merged into db like
		// any db3 result.
		return db3("WeFatLine_Validacoes", "db,titulo,tipo,numero,armazem,cliente,data,valorDoc,tipoDev,numeroDev,anoDev,produto,quantidade,"
				+ "preco,d1,d2,d3,lote,unidade,contribuinte,pais,tipoGuia,numeroGuia,anoGuia,opcoesAValidar,descFin,promocaoPrecoValor,cae,"
				+ "motIse1,motIse2,motIse3,motIse4,motIse5,motIse6,fs_tipoFatura,fs_tipoRecibo,numRegisto,estacao,sexo,referencia,modelo,"
				+ "cor,tamanho,comprimento,fornece,numEnc",
				db, titulo, tipo, numero, armazem, cliente, data, valorDoc, tipoDev, numeroDev, anoDev, produto, quantidade,
				preco, d1, d2, d3, lote, unidade, contribuinte, pais, tipoGuia, numeroGuia, anoGuia, opcoesAValidar, descFin, promocaoPrecoValor, cae,
				motIse1, motIse2, motIse3, motIse4, motIse5, motIse6, fs_tipoFatura, fs_tipoRecibo, numRegisto, estacao, sexo, referencia, modelo,
				cor, tamanho, comprimento, fornece, numEnc);
	}

	public RetDiversos WeFatLine_VerificacoesImpressao(String tipo, String numero, String data, String papel, boolean ignoraAvisos)
	{
		// ignoraAvisos is sent as "true" or "false".
		return call("WeFatLine_VerificacoesImpressao", "tipo,numero,data,papel,ignoraAvisos", tipo, numero, data, papel, ignoraAvisos);
	}

	/** The server answers with the PDF's file name, which lands in the app's PDF folder (retFileName), or "" when it printed or mailed it. */
	public RetDiversos WeFatLine_PrintPDFDoc(String utilizador, String tipo, String numero, String data, String cliente, String papel,
			String printer, String cambio, boolean directToPrinter, boolean sendMail)
	{
		RetDiversos ret = call("WeFatLine_PrintPDFDoc", "utilizador,tipo,numero,data,cliente,papel,printer,cambio,directToPrinter,sendMail",
				utilizador, tipo, numero, data, cliente, papel, printer, cambio, directToPrinter, sendMail);
		// An empty successful reply means there is no file to fetch.
		if (ret.boolResult && ret.strResult.length() > 0)
		{
			// The download goes to the cache folder under the server's file name, and that file is
			// deleted in the finally below.
			File tmp = new File(m_ctx.getCacheDir(), ret.strResult);
			try
			{
				// download strips nothing itself, so the "exp_" is removed before wrapping; the
				// catch adds it back once: "exp_timeout" becomes "exp_timeout", not
				// "exp_exp_timeout".
				if (!download(ret.strResult, tmp, ret))
					throw new IOException(lastErrorMsg.startsWith("exp_") ? lastErrorMsg.substring(4) : lastErrorMsg);
				// The whole PDF is read into memory, so its size must fit in an int.
				byte[] pdf = new byte[(int) tmp.length()];
				FileInputStream fis = new FileInputStream(tmp);
				try { fis.read(pdf); } finally { fis.close(); }
				// The bytes are handed to Funcoes.ByteArrayToFile under the same name as the
				// temporary file.
				Funcoes.ByteArrayToFile(m_ctx, pdf, tmp.getName());
			}
			catch (Exception e)
			{
				ret.boolResult = false;
				// One message goes to all three places, so a failure here reads the same as a call
				// failure.
				ret.strResult = ret.retMsg = lastErrorMsg = "exp_" + e.getMessage();
			}
			finally
			{
				// Runs on success too; only the copy written by Funcoes.ByteArrayToFile remains.
				tmp.delete();
			}
		}
		return ret;
	}

	public RetDiversos WeFatLine_GetDadosPrintDialog(String db, String tipo, String cliente)
	{
		return db3("WeFatLine_GetDadosPrintDialog", "db,tipo,cliente", db, tipo, cliente);
	}

	/** The server's printers, one "name<#>isDefault" per row, rows joined by "<@>". */
	public RetDiversos WeFatLine_GetPrinters()
	{
		RetDiversos ret = call("WeFatLine_GetPrinters", "");
		// The list is always set, so an error gives an empty list, never null.
		ret.retServerPrinters = new ArrayList<>();
		if (ret.boolResult)
			for (String row : ret.strResult.split("<@>"))
			{
				String[] f = row.split("<#>");
				if (f[0].trim().length() == 0)
					continue;
				RetServerPrinters p = new RetServerPrinters();
				// The name is kept untrimmed, exactly as the server sent it.
				p.printerName = f[0];
				// Only "1", after trimming, marks the default; a row with no second field gets 0.
				p.isDefault = f.length > 1 && f[1].trim().equals("1") ? 1 : 0;
				ret.retServerPrinters.add(p);
			}
		return ret;
	}

	public RetDiversos WeFatLine_GetDadosDiario(String db, boolean createPDF, boolean fillTables, String tipo, String dataIni, String dataFim,
			boolean soMovsUtil, String printerName, boolean directToPrinter)
	{
		// The four boolean flags go as "true" or "false", and the returned file's tables are
		// merged into db.
		return db3("WeFatLine_GetDadosDiario", "db,createPDF,fillTables,tipo,dataIni,dataFim,soMovsUtil,printerName,directToPrinter",
				db, createPDF, fillTables, tipo, dataIni, dataFim, soMovsUtil, printerName, directToPrinter);
	}

	public RetDiversos WeFatLine_GetDadosExtracto(String db, boolean createPDF, boolean fillTables, String cliente, String dataIni, String dataFim,
			boolean impSaldoPer, boolean excVendaPronto, String printerName, boolean directToPrinter)
	{
		// Same reply handling as the other report methods: db3 downloads and merges the server's
		// file.
		return db3("WeFatLine_GetDadosExtracto", "db,createPDF,fillTables,cliente,dataIni,dataFim,impSaldoPer,excVendaPronto,printerName,directToPrinter",
				db, createPDF, fillTables, cliente, dataIni, dataFim, impSaldoPer, excVendaPronto, printerName, directToPrinter);
	}

	public RetDiversos WeFatLine_GetDadosHistMovProCli(String db, boolean createPDF, boolean fillTables, String cliente, String dataIni, String dataFim,
			String produto, boolean soMovsUtil, String printerName, boolean directToPrinter)
	{
		// produto is sent as plain text with the rest of the filter.
		return db3("WeFatLine_GetDadosHistMovProCli", "db,createPDF,fillTables,cliente,dataIni,dataFim,produto,soMovsUtil,printerName,directToPrinter",
				db, createPDF, fillTables, cliente, dataIni, dataFim, produto, soMovsUtil, printerName, directToPrinter);
	}

	public RetDiversos WeFatLine_GetDadosPrestaContas(String db, boolean createPDF, boolean fillTables, String grupo, String familia, String subfamilia,
			String dataIni, String dataFim, boolean soMovsUtil, String printerName, boolean directToPrinter)
	{
		// Booleans are sent as text and the tables land in db.
		return db3("WeFatLine_GetDadosPrestaContas", "db,createPDF,fillTables,grupo,familia,subfamilia,dataIni,dataFim,soMovsUtil,printerName,directToPrinter",
				db, createPDF, fillTables, grupo, familia, subfamilia, dataIni, dataFim, soMovsUtil, printerName, directToPrinter);
	}

	//endregion

	//region DataSet XML

	/**
	 * One T per element named elementName (at any depth), its fields set from the child elements of
	 * the same name (case ignored). Empty or broken input gives an empty list.
	 */
	public static <T> List<T> parseSoapXml(String xml, String elementName, Class<T> c)
	{
		List<T> list = new ArrayList<>();
		if (xml == null || xml.trim().length() == 0)
			return list;
		try
		{
			// Lowercased keys make the match ignore case; if two fields differ only by case, the
			// one read later wins. Only fields declared by c itself are included.
			Map<String, Field> fields = new HashMap<>();
			for (Field f : c.getDeclaredFields())
				fields.put(f.getName().toLowerCase(), f);
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DefaultHandler ignores warnings and ordinary errors but still throws on fatal ones,
			// so badly formed XML reaches the catch below.
			builder.setErrorHandler(new DefaultHandler());
			// The default factory is not namespace-aware, so tag names are matched as written,
			// prefix included.
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			// Matches at any depth, in document order.
			NodeList rows = doc.getElementsByTagName(elementName);
			for (int i = 0; i < rows.getLength(); i++)
			{
				// c needs a no-argument constructor; setAccessible lets a private one work as
				// well.
				java.lang.reflect.Constructor<T> k = c.getDeclaredConstructor();
				k.setAccessible(true);
				T item = k.newInstance();
				// Only the direct child elements of the row are read; text nodes and comments are
				// skipped.
				for (Node n = rows.item(i).getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (!(n instanceof Element))
						continue;
					Field f = fields.get(n.getNodeName().toLowerCase());
					if (f != null)
					{
						f.setAccessible(true);
						// getTextContent joins the text of every descendant, so a nested child
						// element is read as its flattened text.
						setFieldValue(f, item, n.getTextContent());
					}
				}
				list.add(item);
			}
		}
		catch (Exception e)
		{
			// Any failure, even in a later row, empties the whole list, so the result is all rows
			// or none.
			list.clear();
		}
		return list;
	}

	/**
	 * Sets a simple field from text (.NET or Java form: "12.5000", "1.0E-5", "true"); static, final
	 * and other-typed fields are left alone, as is a number that can't be read.
	 */
	public static void setFieldValue(Field field, Object target, String value) throws IllegalAccessException
	{
		int mod = field.getModifiers();
		// Statics and finals are never written, even when an element matches their name.
		if (Modifier.isStatic(mod) || Modifier.isFinal(mod))
			return;
		String v = value == null ? "" : value.trim();
		Class<?> t = field.getType();
		if (t == String.class)
		{
			// Strings keep their original spacing, and only null becomes "".
			field.set(target, value == null ? "" : value);
			return;
		}
		// b is true for "true" in any case or for "1"; it matters only for boolean fields.
		boolean b = v.equalsIgnoreCase("true") || v.equals("1");
		double d = 0;
		// "true" gives 1 for number fields; "false" and "" leave d at 0.
		if (v.equalsIgnoreCase("true")) d = 1;
		else if (v.length() > 0 && !v.equalsIgnoreCase("false"))
		{
			// A comma becomes a point, so "12,5" reads as 12.5. Text with both marks, such as
			// "1.234,5", becomes "1.234.5", fails to parse and leaves the field unchanged, as does
			// "yes".
			try { d = Double.parseDouble(v.replace(',', '.')); }
			catch (NumberFormatException e) { return; }
		}
		// The casts cut toward zero, so "12.9" gives 12 in an int or long field.
		if (t == int.class || t == Integer.class) field.set(target, (int) d);
		else if (t == long.class || t == Long.class) field.set(target, (long) d);
		else if (t == double.class || t == Double.class) field.set(target, d);
		else if (t == float.class || t == Float.class) field.set(target, (float) d);
		else if (t == short.class || t == Short.class) field.set(target, (short) d);
		else if (t == boolean.class || t == Boolean.class) field.set(target, b || d != 0);
	}

	//endregion
}
