// Stand-in for link.DiskStatus of the vendor's native SMI flash-controller library (not served).
package link;

public class DiskStatus {

	public long reservAreaLBA;

}
