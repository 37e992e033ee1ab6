package com.eg.intf3.listener;

import com.eg.intf3.msg.DeviceDescription;

import java.util.List;

/**
 * Lookups by address or by controller UUID plus device code return null when nothing matches.
 */
public interface DeviceDescriptionMatcher
{
	/**
	 * 根据设备地址寻找设备详细信息
	 * @param deviceAddr 设备所在地址
	 * @return 设备详细信息，如果不存在返回null
	 */
	DeviceDescription findByAddr(final String deviceAddr);
	
	/**
	 * 根据控制器UUID 和 设备编号，从而寻找设备详细信息
	 * @param ctrlUUID  控制器UUID
	 * @param deviceCode   设备的code码
	 * @return 设备详细信息，如果不存在则返回null
	 */
	DeviceDescription findByCtrlUUIDandCode(
			final String ctrlUUID , int deviceCode);
	
	/**
	 * 获得所有设备的列表信息
	 * @return 所有设备列表组成的List集合； 目前还没有设备（或者查询失败则返回null）
	 */
	List<DeviceDescription> findAll();  
}
