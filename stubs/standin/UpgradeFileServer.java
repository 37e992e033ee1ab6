// Stand-in for the upgrade-file server module (another module of the system, which we don't have): runs
// RmiService in the server role with a processor answering "GetFileCRC32" (args: fileUUID; answer
// "crc32=<int>") and "GetFileContent" (args: "fileUUID|offset|size"; answer "content=<hex>") from the files
// of one folder, each known by its file name.
// Run: java standin.UpgradeFileServer folder [rmiPort]   (default port 4015, on 127.0.0.1)
package standin;

import java.io.File;

import com.eg.intf3.rmi.RmiService;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.UpgradFileManager;

public class UpgradeFileServer {

	public static void main(String[] args) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		for (File file : new File(args[0]).listFiles())
			UpgradFileManager.put(file.getName(), file);
		RmiService rmi = RmiService.getInstance();
		rmi.setLocalIP("127.0.0.1");
		rmi.setLocalPort(args.length > 1 ? Integer.parseInt(args[1]) : 4015);
		rmi.setProcessor(data -> {
			String request = new String(data.getData());
			if (data.getDataUUID().equals("GetFileCRC32"))
				return "crc32=" + UpgradFileManager.getFileCRC32(request);
			if (data.getDataUUID().equals("GetFileContent")) {
				String[] part = request.split("\\|");
				return "content=" + ByteUtils.byteArrayToHex(
						UpgradFileManager.readFileData(part[0], Integer.parseInt(part[1]), Integer.parseInt(part[2])));
			}
			return "unknown request " + data.getDataUUID();
		});
		rmi.start();
		System.out.println("upgrade file server " + (rmi.isStarted() ? "running" : "failed") + " on port " + rmi.getLocalPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
