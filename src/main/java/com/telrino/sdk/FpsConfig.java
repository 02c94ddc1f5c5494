/*
 * Holds the finger count, threshold and time-out given at construction and returns them unchanged;
 * nothing here checks or clamps them.
 */
package com.telrino.sdk;

/**
 * Capture settings handed to the FPS methods. FPS checks the ranges itself and answers -3
 * (PARAMETER_ERROR) for a value outside them.
 */
public class FpsConfig
{
	/**
	 * No setters exist, so the finger count and threshold keep their constructor values for the
	 * object's life.
	 */
	private int iNoOfFinger;
	private int iThreshold;
	/** The time-out byte, read directly by FPS. */
	byte byTimeOut;

	/**
	 * @param iNoOfFinger 0 or 1
	 * @param iThreshold 0 to 100
	 * @param byTimeOut time-out, 0 to 120
	 */
	public FpsConfig(int iNoOfFinger, int iThreshold, byte byTimeOut)
	{
		this.iNoOfFinger = iNoOfFinger;
		this.iThreshold = iThreshold;
		this.byTimeOut = byTimeOut;
	}

	public int getNoOfFinger()
	{
		return iNoOfFinger;
	}

	public int getThreshold()
	{
		return iThreshold;
	}

	public byte getTimeOut()
	{
		return byTimeOut;
	}
}
