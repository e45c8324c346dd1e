// Stand-in for link.SMILink of the vendor's native SMI flash-controller library (not served):
// it behaves as a machine with no SMI device (no drive, no reserved area, nothing read or written).
package link;

public class SMILink {

	public char[] getSysInfo(String a, String b) {
		return new char[0];
	}

	public char[] getCDROMLetter() {
		return new char[0];
	}

	public DiskStatus getDiskCurrentMode(char letter) {
		return new DiskStatus();
	}

	public String getSerialNumber(char letter) {
		return null;
	}

	public boolean checkReservFileExist(char letter, String path) {
		return false;
	}

	public byte[] readFileReservToBuffer(char letter, String path, String a, String b) {
		return null;
	}

	public boolean writeFileFromBufferToReserv(char letter, byte[] buffer, String path, String a) {
		return false;
	}
}
