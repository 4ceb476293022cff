/*
 * One queued scene lookup; the constructor takes the user id first.
 */
package models.db;

class SceneParams {
	public int PhysicalAdr = 0;
	public int UserId = 0;

	public SceneParams(int userid, int physicaladr) {
		this.PhysicalAdr = physicaladr;
		this.UserId = userid;
	}
}
