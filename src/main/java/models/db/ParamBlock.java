/*
 * Carries one queued access event from processValue to the DB writer, which binds its fields to
 * INSERTACT.
 */
package models.db;

/**
 * paraméterfolyam egy eleme
 * 
 */
class ParamBlock {

	public int PhysicalAdr = 0;
	public int SlotId = 0;
	public int UserId = 0;
	public int ActionTime = 0;
	public String Code = "";

	public ParamBlock(int physicaladr, int slotid, int userid, String code,
			int time) {
		this.PhysicalAdr = physicaladr;
		this.SlotId = slotid;
		this.UserId = userid;
		this.ActionTime = time;
		this.Code = code;
	}

	/**
	 * Formats the block for the debug log, for example (12,3,45,'A',100); a null code prints as
	 * 'null'.
	 */
	public String toString() {
		StringBuffer SB = new StringBuffer();
		SB.append("(").append(this.PhysicalAdr);
		SB.append(",").append(this.SlotId);
		SB.append(",").append(this.UserId);
		SB.append(",'").append(this.Code);
		SB.append("',").append(this.ActionTime);
		SB.append(")");

		return SB.toString();
	}
}
