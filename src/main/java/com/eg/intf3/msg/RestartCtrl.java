/*
 * Restart message whose fromArray and toArray only print a trace line to standard output. toArray
 * returns null instead of bytes, and isValid always reports true.
 */
package com.eg.intf3.msg;

public class RestartCtrl extends BasicMsg {

	private static final long serialVersionUID = -1663138862595982365L;

	@Override
	public void fromArray(byte[] dat) {
		System.out.println("RestartCtrl->fromArray");
	}

	@Override
	public byte[] toArray() {
		System.out.println("RestartCtrl->toArray");
		return null;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("RestartCtrl [");
		buffer.append("ctrlUUID=" + ctrlUUID);
		buffer.append(", taskID=" + taskID);
		buffer.append("]");
		return buffer.toString();
	}

}
