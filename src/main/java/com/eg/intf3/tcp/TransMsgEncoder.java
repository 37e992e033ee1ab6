/*
 * Writes a TransMsg's bytes to the session unchanged, adding no length or delimiter. Any other
 * object is dropped without being sent.
 */
package com.eg.intf3.tcp;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 
 * @ 创建说明：TCP编码
 */
public class TransMsgEncoder implements ProtocolEncoder {

	public void dispose(IoSession session) throws Exception {
	}

	@Override
	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {
		if (!(message instanceof TransMsg))
			return;

		TransMsg msg = (TransMsg) message;

		/* 交付 */
		IoBuffer buffer = IoBuffer.allocate(1024).setAutoExpand(true);
		buffer.put(msg.getData());
		// Flip sets the limit to the bytes written and the position to 0, so the whole payload
		// goes out.
		buffer.flip();
		out.write(buffer);
	}

}
