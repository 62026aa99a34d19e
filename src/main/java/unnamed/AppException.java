package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Carries a title in the message field, while getMessage returns the detail text passed to the
 * superclass.
 */
public final class AppException extends Exception
{
	public String message;
	public final AlertType alertType;

	public AppException(String title, String message, AlertType alertType_n)
	{
		super(message);
		this.message = title;
		alertType = alertType_n;
	}

	public AppException(String title, String message)
	{
		this(title, message, AlertType.ERROR);
	}

	public AppException(String message)
	{
		this("Error!", message);
	}
}
