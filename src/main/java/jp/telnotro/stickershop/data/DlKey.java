/*
 * Holds a single key string; toString prints the class name and then the key, for example "DlKey,
 * dlKey : null" before setDlKey runs.
 */
package jp.telnotro.stickershop.data;

public class DlKey extends BaseItem {

	private String dl_key;

	public void setDlKey(String dl_key) {
		this.dl_key = dl_key;
	}

	public String getDlKey() {
		return this.dl_key;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(DlKey.class.getSimpleName());
		sb.append(", dlKey : " + dl_key);
		return sb.toString();
	}

}
