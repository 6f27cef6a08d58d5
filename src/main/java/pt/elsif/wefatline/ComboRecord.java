/*
 * Plain key/value pair whose fields both start as empty strings.
 */
package pt.elsif.wefatline;

public class ComboRecord {
	public String key = "";
	public String value = "";
}
