/*
 * Region-set card whose user data is the system code followed by the building, floor, region and
 * door IDs. The IDs default to 0 and can be set through the constructor or the setters.
 * gnrUserData reads them when toWriteCardArray runs, so they must be set before that call.
 */
package com.eg.intf3.writecard;

import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;

public class RegionSetCard extends WriteCard {

	public RegionSetCard(String systemKey) {
		super(WriteCard.CardType_RegionSetCard, systemKey);
	}
	
	public RegionSetCard(String systemKey, int buildingID, int floorID, int regionID, int doorID) {
		super(WriteCard.CardType_RegionSetCard, systemKey);
		this.buildingID = buildingID;
		this.floorID = floorID;
		this.regionID = regionID;
		this.doorID = doorID;
	}
	
	private int buildingID = 0;
	private int floorID = 0;
	private int regionID = 0;
	private int doorID = 0;

	@Override
	protected byte[] gnrUserData() {

		ByteBuffer buffer = new ByteBuffer();
		// UserData 系统暗码
		buffer.add(gnrSystemCode());
		// The order is fixed: building, floor, region, door, each 4 bytes, adding 16 bytes after
		// the system code. For example, IDs 1, 2, 3, 4 become four 4-byte fields holding 1, 2, 3
		// and 4 in that order.
		buffer.add(ByteUtils.getArrayFromLong(buildingID, 4));
		buffer.add(ByteUtils.getArrayFromLong(floorID, 4));
		buffer.add(ByteUtils.getArrayFromLong(regionID, 4));
		buffer.add(ByteUtils.getArrayFromLong(doorID, 4));
		
		return buffer.toArrayAndClose();
	}

	public int getBuildingID() {
		return buildingID;
	}

	public void setBuildingID(int buildingID) {
		this.buildingID = buildingID;
	}

	public int getFloorID() {
		return floorID;
	}

	public void setFloorID(int floorID) {
		this.floorID = floorID;
	}

	public int getRegionID() {
		return regionID;
	}

	public void setRegionID(int regionID) {
		this.regionID = regionID;
	}

	public int getDoorID() {
		return doorID;
	}

	public void setDoorID(int doorID) {
		this.doorID = doorID;
	}
}
