/*
 * Holds the app's custom service permission name as a constant.
 */
package ru.renvito.help;

public final class Manifest
{
	public final static class permission
			{
				public static final java.lang.String USE_SERVICE = "ru.renvito.help.USE_SERVICE";
			}
}
