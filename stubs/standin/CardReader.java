// Stand-in for an EG card reader (a device we don't have): connects to the card-reader server, answers each
// <EgCardReader> request (ReadCardNo, ReadCardData, WriteCardData) with the Response XML the server reads, and
// keeps the link open. A write stores its bytes on the card, so a later read returns them; a read or write that
// does not fit the card is answered with succ=false.
// Run: java standin.CardReader [host] [port]   (default 127.0.0.1 4016)
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.w3c.dom.Element;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

public class CardReader {
	private final Socket socket;
	/** the card on the reader */
	public long cardNo = 3001002003L;
	public final byte[] card = new byte[64];

	public CardReader(String host, int port) throws Exception {
		socket = new Socket(host, port);
		Thread reader = new Thread(this::readLoop, "CardReader");
		reader.setDaemon(true);
		reader.start();
	}

	public static void main(String[] args) throws Exception {
		new CardReader(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 4016);
		System.out.println("card reader connected");
		Thread.sleep(Long.MAX_VALUE);
	}

	public void close() throws Exception {
		socket.close();
	}

	private void readLoop() {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String pending = "";
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				pending += new String(buffer, 0, n);
				for (int end; (end = pending.indexOf("</EgCardReader>")) >= 0;) {
					String xml = pending.substring(pending.indexOf("<EgCardReader"), end + 15);
					pending = pending.substring(end + 15);
					out.write(answer(XmlUtils.parseXml(xml).getDocumentElement()).getBytes());
				}
			}
		} catch (Exception e) {
			// link closed
		}
	}

	private String answer(Element request) {
		String name = request.getAttribute("name");
		String result = "";
		boolean succ = true;
		if (name.equals("ReadCardNo")) {
			result = "<cardNo>" + cardNo + "</cardNo>";
		} else {
			int start = Integer.parseInt(XmlUtils.findElementByTag(request, "start").getTextContent());
			if (name.equals("ReadCardData")) {
				int length = Integer.parseInt(XmlUtils.findElementByTag(request, "length").getTextContent());
				succ = start >= 0 && length >= 0 && start + length <= card.length;
				if (succ)
					result = "<data>" + ByteUtils.byteArrayToHex(ByteUtils.gnrNewArray(card, start, length)) + "</data>";
			} else {
				byte[] data = ByteUtils.hexToByteArray(XmlUtils.findElementByTag(request, "data").getTextContent());
				succ = start >= 0 && start + data.length <= card.length;
				if (succ)
					System.arraycopy(data, 0, card, start, data.length);
			}
		}
		return "<EgCardReader name=\"Response\"><pkgId>" + XmlUtils.findElementByTag(request, "pkgId").getTextContent()
				+ "</pkgId><request>" + name + "</request><succ>" + succ + "</succ>" + result + "</EgCardReader>";
	}
}
