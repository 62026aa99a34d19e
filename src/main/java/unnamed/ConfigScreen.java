package unnamed;

import com.cellmate.CellmateMidlet;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The ConfigScreen class serves as a central starting point for users to
 * setup or configure their copy of Cellmate. It provides a means to
 * configure user name and cell number, which are both mandatory.
 */
public final class ConfigScreen extends BaseScreen implements CommandListener
{
	public final Command saveCommand = new Command("Save", Command.ITEM, 0);

	private final Form form;
	private final TextField nameField;
	private final TextField phoneField;

	/** Initialize with using state from the midlet parameter. */
	public ConfigScreen(CellmateMidlet midlet)
	{
		super(midlet);
		form = new Form("Configure Cellmate");
		form.append(new StringItem("Version ", "1.1"));
		nameField = new TextField("Your Cellmate Name ", null, 20, TextField.ANY);
		form.append(nameField);
		phoneField = new TextField("Phone No of this Cell ", null, 14, TextField.PHONENUMBER);
		form.append(phoneField);
		showItem(nameField);
		form.addCommand(saveCommand);
		form.setCommandListener(this);
	}

	/** Initialize form in display friendly mode (no editable fields). For
	 * usage from main menu only. */
	public ConfigScreen(MainMenu mainMenu)
	{
		super(mainMenu);
		this.form = new Form("About Cellmate");
		this.form.append(new StringItem("Version ", "1.1"));
		phoneField = nameField = null;
		this.form.append(new StringItem("Your Cellmate Name ", midlet.userName));
		this.form.append(new StringItem("Phone No of this Cell ", midlet.cellNumber));
		this.form.append(new StringItem("Registered On ", new DateFormatter().format(midlet.registeredOn, DateFormatter.dateFormat)));
		this.form.addCommand(okCommand);
		this.form.setCommandListener(this);
	}

	public final Displayable getDisplayable()
	{
		return form;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable == this.form)
		{
			// Save is only added by the editable constructor, so isValid never sees the null
			// fields.
			if (command == okCommand)
				goBack();
			else if (command == saveCommand && isValid())
			{
				saveSettings();
				// Opens the main menu even when saving failed and an error was shown.
				new MainMenu(super.midlet).show();
			}
		}
	}

	private boolean isValid()
	{
		if (isBlank(nameField.getString()) || isBlank(phoneField.getString()))
		{
			super.midlet.showAlert("Validation Failed!", "All fields are mandatory. You must fill in all the fields.", AlertType.ERROR);
			return false;
		}

		return true;
	}

	// Saves user's settings into the persistent store
	private void saveSettings()
	{
		try
		{
			ExposedByteStream buffer = new ExposedByteStream();
			DataOutputStream output = new DataOutputStream(buffer);

			// Write the configuration settings into settings store
			output.writeUTF(nameField.getString().trim());
			// Settings record layout: name, cell number, then registration time in milliseconds.
			output.writeUTF(phoneField.getString().trim());
			// Set the registration date
			output.writeLong(System.currentTimeMillis());
			// Save to persistent store
			RecordStores.addRecord(super.midlet.settingsStore, buffer.getBuffer(), buffer.size());
			// The buffer is reused for a second record holding only an int 0.
			buffer.reset();
			output.writeInt(0);
			RecordStores.addRecord(super.midlet.settingsStore, buffer.getBuffer(), buffer.size());
			// Reloading after both writes lets the midlet see the new name and cell number.
			super.midlet.reloadSettings();
		}
		catch (AppException p)
		{
			super.midlet.showError(p);
		}
		catch (IOException o)
		{
			super.midlet.showError("Input/Output Operation Error.", o);
		}
	}
}
