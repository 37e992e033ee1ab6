package com.eg.intf3;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.eg.intf3.listener.MessageTaskAdapter;
import com.eg.intf3.msg.DeviceMsg;
import com.eg.intf3.msg.DeviceStatusInfo;
import com.eg.intf3.msg.OnlineNotify;
import com.eg.intf3.msg.UploadAlertRecord;
import com.eg.intf3.msg.UploadOpenRecord;
import com.eg.intf3.smscat.SmsCatConsole;
import com.eg.intf3.task.Task;

import standin.DoorController;

/**
 * A Console started in a new working folder as Console.main starts it, and a listener that records what it
 * reports.
 */
public class ConsoleFixture extends MessageTaskAdapter {
	public final List<String> opened = new CopyOnWriteArrayList<String>();
	public final List<String> closed = new CopyOnWriteArrayList<String>();
	public final List<DeviceMsg> uploads = new CopyOnWriteArrayList<DeviceMsg>();
	public final List<Task> taskChanges = new CopyOnWriteArrayList<Task>();
	public Console console;
	public File dir;
	/** the controller stand-in connected by startWith, if any */
	public DoorController ctrl;

	/** start, then connect a controller stand-in as ctrlUUID */
	public static ConsoleFixture startWith(String ctrlUUID, String... fileNameAndContent) throws Exception {
		ConsoleFixture fixture = start(fileNameAndContent);
		fixture.ctrl = new DoorController("127.0.0.1", 2013, ctrlUUID);
		assertEquals(0, fixture.ctrl.connect());
		return fixture;
	}

	/** closes the controller stand-in first, so the server is not the side that closes, then stops */
	public void stop() throws Exception {
		if (ctrl != null)
			ctrl.close();
		Thread.sleep(200);
		console.stop();
	}

	/** fileNameAndContent: name, content, name, content ... written to the working folder first */
	public static ConsoleFixture start(String... fileNameAndContent) throws Exception {
		ConsoleFixture fixture = new ConsoleFixture();
		fixture.dir = Files.createTempDirectory("egintf3").toFile();
		for (int i = 0; i < fileNameAndContent.length; i += 2)
			Files.write(new File(fixture.dir, fileNameAndContent[i]).toPath(), fileNameAndContent[i + 1].getBytes());
		System.setProperty("user.dir", fixture.dir.getPath());
		fixture.console = new Console();
		fixture.console.useAppTcpServer();
		SmsCatConsole sms = new SmsCatConsole();
		sms.init();
		fixture.console.setMySMSSender(sms);
		fixture.console.addMessageTaskListener(fixture);
		fixture.console.start();
		Thread.sleep(800);
		return fixture;
	}

	/** waits up to 5 s for the list to hold n items */
	public static void await(List<?> list, int n) throws InterruptedException {
		for (int i = 0; i < 100 && list.size() < n; i++)
			Thread.sleep(50);
	}

	/** waits up to 5 s for n uploads of the type from the controller, and returns those there are */
	public <T extends DeviceMsg> List<T> uploadsOf(Class<T> type, String ctrlUUID, int n) throws InterruptedException {
		List<T> found = new java.util.ArrayList<T>();
		for (int i = 0; i < 100 && found.size() < n; i++) {
			Thread.sleep(50);
			found.clear();
			for (DeviceMsg msg : uploads)
				if (type.isInstance(msg) && ctrlUUID.equals(msg.getCtrlUUID()))
					found.add(type.cast(msg));
		}
		return found;
	}

	@Override
	public void onConnectionOpened(String remoteIP, int port, String ctrlUUID) {
		if (ctrlUUID != null)
			opened.add(ctrlUUID);
	}

	@Override
	public void onConnectionClosed(String remoteIP, int port, String ctrlUUID) {
		closed.add(ctrlUUID);
	}

	@Override
	public void onTaskStateChange(Task task) {
		taskChanges.add(task);
	}

	@Override
	public void onUploadStatus(DeviceStatusInfo statusInfo) {
		uploads.add(statusInfo);
	}

	@Override
	public void onUploadAlertRecord(UploadAlertRecord record) {
		uploads.add(record);
	}

	@Override
	public void onUploadOpenRecord(UploadOpenRecord record) {
		uploads.add(record);
	}

	@Override
	public void onOnlineNotify(OnlineNotify onlineNotify) {
		uploads.add(onlineNotify);
	}
}
