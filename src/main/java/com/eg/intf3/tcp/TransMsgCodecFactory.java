/*
 * Gives MINA the same encoder and decoder for every session, each created once with the factory.
 * Any state kept in their fields is therefore shared by all connections, not held per session.
 */
package com.eg.intf3.tcp;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 
 * @ 创建说明：TCP编解码工厂
 */
public class TransMsgCodecFactory implements ProtocolCodecFactory {
	private final TransMsgEncoder encoder = new TransMsgEncoder();
	private final TransMsgDecoder decoder = new TransMsgDecoder();

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
}
