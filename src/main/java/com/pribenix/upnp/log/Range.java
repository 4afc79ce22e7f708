/*
 * Inclusive integer range built from a start and a length. For example, Range(10, 5) ends at 14
 * and reports length 5. A length of zero or below gives end equal to start, so getLength reports
 * 1.
 */
package com.pribenix.upnp.log;

public class Range
{
	private int start = 0;
	private int end = 0;

	public Range(int start, int length)
	{
		this.start = start;
		this.end = length > 0 ? start + length - 1 : start;
	}

	public int getStart()
	{
		return start;
	}
	public int getEnd()
	{
		return end;
	}
	public int getLength()
	{
		return end - start + 1;
	}
}
