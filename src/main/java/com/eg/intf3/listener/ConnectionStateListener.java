package com.eg.intf3.listener;

//监听打开连接通道是否成功
public interface ConnectionStateListener
{
	
}
