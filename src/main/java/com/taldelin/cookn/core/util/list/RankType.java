package com.taldelin.cookn.core.util.list;

/**
 * rank type is used for keeping track of progress during the 
 * ranking calculation.
 */
public class RankType
{
	/**
	 * unique id
	 */
	public long uid;

	/**
	 * rank value.
	 */
	public double rank;

	/**
	 * Plain accessors over the public uid and rank fields.
	 */
	public long getUid()
	{
		return uid;
	}

	public void setUid(long uid)
	{
		this.uid = uid;
	}

	public double getRank()
	{
		return rank;
	}

	public void setRank(double rank)
	{
		this.rank = rank;
	}
}
