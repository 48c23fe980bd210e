package ru.renvito.help.tools;

/**
 * A name/value pair, used for request properties and form parameters.
 */
public class NVPair
{
	private final String name;
	private final String value;

	/**
	 * Both parts are kept exactly as given. Neither is checked for null.
	 */
	public NVPair(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
