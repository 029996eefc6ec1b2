package com.telteno.fsa.product;

/**
 * Defines different platforms.
 * 
 * It is not supposed to be instantiated.
 */
public final class Platform
{
	
	/**
	 * Host uses these types for its platformType and platformArchitecture defaults.
	 */
	public enum Type
	{
		UNKNOWN, WORKSTATION, SERVER
	}
	
	public enum Architecture
	{
		UNKNOWN, X86, X64
	}
	
	/**
	 * The private constructor prevents instances. The class serves only as a namespace for the
	 * enums.
	 */
	private Platform()
	{
	}
	
}
