/*
 * Turns each chunk of bytes that MINA reads into one TransMsg, with no framing, so message
 * boundaries are the boundaries of the reads.
 */
package com.eg.intf3.tcp;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * 
 * @ 创建说明：TCP解码
 */
public class TransMsgDecoder implements ProtocolDecoder {

	@Override
	public void decode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {

		/* 取数 */
		IoBuffer buffer = IoBuffer.allocate(1024).setAutoExpand(true);
		// Drains all remaining input, so nothing is left for MINA to hand back. An empty read
		// produces no message.
		while (in.hasRemaining()) {
			buffer.put(in.get());
		}
		buffer.flip();

		/* 交付Out */
		if (buffer.limit() > 0) {
			byte[] data = new byte[buffer.limit()];
			buffer.get(data);
			out.write(new TransMsg(data));
		}
	}

	@Override
	public void dispose(IoSession session) throws Exception {

	}

	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
			throws Exception {
		// do nothing
	}

}
