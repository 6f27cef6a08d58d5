/*
 * Orders strings by comparing their NFKD-normalized forms with String.compareTo, so each accented
 * letter is decomposed into its base letter followed by a combining mark.
 */
package pt.elsif.wefatline;

import java.text.Normalizer;
import java.util.Comparator;

public class PTStringComparer implements Comparator<String> {
	@Override
	public int compare(String o1, String o2) {
		return Normalizer.normalize(o1,Normalizer.Form.NFKD).compareTo(Normalizer.normalize(o2,Normalizer.Form.NFKD));
	}
}
