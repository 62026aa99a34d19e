package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Carries a title, while getMessage returns the detail text passed to the superclass.
 */
public final class AppException extends Exception
{
	public String title;
	public final AlertType alertType;

	public AppException(String title, String message, AlertType alertType)
	{
		super(message);
		this.title = title;
		this.alertType = alertType;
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
