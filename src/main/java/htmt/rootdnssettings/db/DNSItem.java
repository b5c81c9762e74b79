/*
 * One DNS profile's name, two addresses and description, with id -1 until setId gives it a row id.
 */
package htmt.rootdnssettings.db;

public class DNSItem {
	long id = -1;
	String name, dns1, dns2, description;

	public DNSItem(String name, String dns1, String dns2, String description) {
		this.name = name;
		this.dns1 = dns1;
		this.dns2 = dns2;
		this.description = description;
	}

	public void setId(long id) {
		this.id = id;
	}
}
