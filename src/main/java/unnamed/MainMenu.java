package unnamed;

import com.cellmate.CellmateMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The main menu: the inbox, a new group, the group features (each opened through a
 * GroupListScreen in its own mode), Tell A Friend and About.
 */
public final class MainMenu extends BaseScreen implements CommandListener
{
	/**
	 * Order matters: index 0, index 1 and the last two entries are handled apart, and indexes 2 to
	 * 10 map to modes[index - 2]. Nine middle entries therefore need nine modes.
	 */
	private static final String[] entries = { "Inbox", "New Cellmate Group", "Send Message",
			"Spread The Word", "Create Poll", "Create Checklist", "Add New Members", "Remove Members",
			"Resend Group", "Group Reminder", "View Group", "Tell A Friend", "About" };

	/** GroupListScreen modes of the entries from "Send Message" to "View Group". */
	private static final int[] modes = { 1, 2, 3, 4, 5, 6, 7, 8, 10 };

	private final List list;

	public MainMenu(CellmateMidlet midlet)
	{
		super(midlet);
		list = new List("Cellmate", List.IMPLICIT, entries, null);
		list.setSelectCommand(selectCommand);
		list.addCommand(exitCommand);
		list.setCommandListener(this);
	}

	public final Displayable getDisplayable()
	{
		return list;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == exitCommand)
			exit();
		else if (command == selectCommand)
		{
			int index = list.getSelectedIndex();
			BaseScreen screen;

			// The inbox is the MIDlet's one shared screen; every other entry builds a new screen
			// each time it is picked.
			if (index == 0)
				screen = super.midlet.inbox;
			else if (index == 1)
				screen = new GroupEditForm(this);
			else if (index == entries.length - 2)
				screen = new TellFriendScreen(this);
			else if (index == entries.length - 1)
				screen = new ConfigScreen(this);
			else
				screen = new GroupListScreen(this, modes[index - 2]);

			screen.show();
		}
	}
}
