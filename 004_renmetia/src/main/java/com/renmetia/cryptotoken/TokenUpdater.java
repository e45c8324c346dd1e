/*
 * Running main calls update(true), which has an empty body.
 */
package com.renmetia.cryptotoken;

@Deprecated
public final class TokenUpdater
{
	public static void main(final String[] args)
	{
		TokenUpdater.update(true);
	}

	public static void update(final boolean visible)
	{
	}
}
