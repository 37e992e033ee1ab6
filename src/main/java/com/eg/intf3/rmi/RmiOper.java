/*
 * Remote object bound by RmiService that passes each incoming packet to the singleton's processor
 * and returns its reply string.
 */
package com.eg.intf3.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class RmiOper extends UnicastRemoteObject implements IRmiOper {

	private static final long serialVersionUID = -4585177718412212640L;

	protected RmiOper() throws RemoteException {
	}

	@Override
	public String trans(RmiTransData data) throws RemoteException {
		return RmiService.getInstance().processRmiTransData(data);
	}

}
