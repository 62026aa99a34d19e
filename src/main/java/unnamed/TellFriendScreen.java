/*
 * A form asking for a friend's phone number to send an invitation to. OK checks that the field is
 * not blank, hands the trimmed number and a new TellFriendRecord to the midlet, then calls goBack;
 * Cancel calls goBack at once.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TellFriendScreen extends BaseScreen implements CommandListener
{
    private final Form form;
    private final TextField phoneField;

    public TellFriendScreen(MainMenu menu)
    {
        super(menu);
        
        form=new Form("Tell A Friend");
        // Up to 14 characters, entered with the phone-number input constraint.
        phoneField=new TextField("Your friend's cell#",null,14,TextField.PHONENUMBER);
        
        form.append(phoneField);
        form.append(new StringItem(null,
                "Connect with your friend with Cellmate!" +
                " Send SMS to your friend to tell her/him about Cellmate"));

        showItem(phoneField);
        
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
    }
    
    public final Displayable getDisplayable()
    {
        return form;
    }

    public final void commandAction(Command command,Displayable d)
    {
        if(d==form)
        {
            if(command==okCommand)
            {
                // A blank field shows an error alert and leaves the form open.
                if(validatePhone())
                {
                    sendInvite();
                }
            }
            else
            if(command==cancelCommand)
            {
                goBack();
            }
        }
    }

    private boolean validatePhone()
    {
        if(isBlank(phoneField.getString()))
        {
            midlet.showAlert(
                    "Validation Failed!",
                    "Mandatory field is empty: Phone Number",
                    AlertType.ERROR);
            return false;
        }
        return true;
    }
    
    private void sendInvite()
    {
        try
        {
            // Trimmed so surrounding spaces are not sent; a NumberFormatException from this call
            // shows an error and keeps the form open, skipping goBack.
            midlet.sendTellFriend(new TellFriendRecord(),phoneField.getString().trim());
            goBack();
        }
        catch(NumberFormatException e)
        {
            midlet.showError("Invalid number specified: ",e);
            return;
        }        
    }    
}
