/*
 * Remote contract: one call sends a RmiTransData and returns a reply string.
 */
package com.eg.intf3.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRmiOper extends Remote {

	public String trans(RmiTransData data) throws RemoteException;

}
