// Stand-in for the GSM modem driver GSMModem.GSMModem_2 (a device driver we don't have): a plain stand-in
// that connects once device, baud rate and SN are set, logs each SMS it is asked to send and reports it sent.
package GSMModem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSMModem_2 {
	private static final Logger logger = LoggerFactory.getLogger(GSMModem_2.class);

	public static final int ENCodeing_BINARY = 4;
	public static final int ENCodeing_GB2312 = 15;

	private String device;
	private String baudrate;
	private String sn;
	private boolean conn;
	private String errorMsg = "";

	public void setDevice(String device) {
		this.device = device;
	}

	public void setBaudrate(String baudrate) {
		this.baudrate = baudrate;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public boolean GSMModemInit() {
		conn = device != null && !device.isEmpty() && baudrate != null && sn != null && !sn.isEmpty();
		errorMsg = conn ? "" : "device, baudrate or sn not set";
		return conn;
	}

	public boolean GSMModemIsConn() {
		return conn;
	}

	public String GSMModemGetErrorMsg() {
		return errorMsg;
	}

	public boolean GSMModemSMSsend(String port, String smsc, int encoding, byte[] data, String phone, boolean report) {
		logger.info("GSMModem " + device + " send binary SMS to " + phone + ": " + ssin.util.MyConverter.showByteArray16(data));
		return conn;
	}

	public boolean GSMModemSMSsend(String smsc, int encoding, String text, String phone, boolean report) {
		logger.info("GSMModem " + device + " send SMS to " + phone + ": " + text);
		return conn;
	}

	public void GSMModemRelease() {
		conn = false;
	}
}
