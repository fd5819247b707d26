/*
 * Pairs a long id with a double rank, exposed through public fields and accessors.
 */
package com.taldelin.cookn.core.util.adjust;

public class RankType 
{
    public long        uid; 
    public double      rank; 
	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		this.uid = uid;
	} 
	public double getRank() {
		return rank;
	}
	public void setRank(double rank) {
		this.rank = rank;
	}
     
}
